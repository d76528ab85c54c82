/*
 * Receives VIEW intents for settings and observing-list files and copies them into the app's own
 * storage. handleIntent sends http and https addresses through a background download into the
 * cache first. Every other data uri, and every successful download, ends in loadSettings.
 * loadSettings uses getFileType to sniff the first characters and pick the kind of file. Settings
 * files go to the saved-settings directory and a dialog offers to open them in SkySafariActivity.
 * Observing lists go to the observing-lists directory, but only when a CommonActivity edition flag
 * allows it. Only content and file uris are copied, and unrecognised data gets an alert.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportActivity extends Activity {

    /**
     * Reads at most 100 characters, from a single read, as UTF-8, trims them and matches the
     * version-header prefixes. An empty string comes back when no prefix matches, when nothing is
     * read, or when any IOException occurs. loadSettings treats that empty string as an
     * unrecognised file.
     */
    private String getFileType(Uri uri)
    {
        String fileType = "";
        try {
            char[] buffer = new char[100];
            InputStream istr = getContentResolver().openInputStream(uri);
            try {
                InputStreamReader isr = new InputStreamReader(istr, "UTF-8");
                StringBuilder builder = new StringBuilder();
                int inChars = isr.read(buffer);
                if (inChars > 0) {
                    builder.append(buffer, 0, inChars);
                    String buf = builder.toString().trim();
                    if (buf.startsWith("SkySafariSettingsVersion")) {
                        fileType = ".skyset";
                    } else if (buf.startsWith("SkySafariObservingListVersion")) {
                        fileType = ".skylist";
                    }
                }
                isr.close();
            } finally {
                istr.close();
            }
        } catch (IOException ignored) {
        }
        return fileType;
    }

    /**
     * The literals are on the left, so a null scheme simply fails the web test. A null data uri is
     * ignored.
     */
    private void handleIntent(final Intent intent) {
        // Load a settings file from the specified Uri, downloading it first if it is a web URL.
        String scheme = intent.getScheme();
        final Uri uri = intent.getData();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            new SettingsDownloader(uri).execute();
        }
        else if (uri != null) {
            loadSettings(uri);
        }
    }

    /**
     * Downloads the intent's web file into the cache directory behind a progress dialog. On
     * success it hands the local copy to loadSettings as a file uri; on failure it shows a toast.
     */
    private class SettingsDownloader extends AsyncTask<Void, Void, Boolean>
    {
        private Uri uri;
        private ProgressDialog progressDialog;
        private String destination;

        public SettingsDownloader(Uri uri)
        {
            super();
            this.uri = uri;
            // String.valueOf turns a missing last segment into the text "null", and getName keeps
            // only the final name part. For example, a url ending in /lists/messier.skylist is
            // saved as messier.skylist inside the cache directory.
            destination = getCacheDir().getAbsolutePath() + File.separator + new File(String.valueOf(uri.getLastPathSegment())).getName();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until the download finishes or
            // fails.
            progressDialog = ProgressDialog.show(ImportActivity.this, null, getString(R.string.generic_app_downloadingfile), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Utility.downloadURL(uri.toString(), destination, null);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            if (success)
            {
                // Passing the file uri rather than the web one sends loadSettings down its file
                // branch, so the imported name comes from the downloaded file name.
                loadSettings(Uri.fromFile(new File(destination)));
            }
            else
            {
                Toast.makeText(ImportActivity.this,  getString(R.string.generic_app_unabletodownloadfile), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Routes by detected content, not by extension or mime type. Both kinds of file follow the
     * same steps. A default name is built from a resource string plus a timestamp. For file uris
     * that name is replaced by the source file name minus its last extension. The data is then
     * copied and the user is told.
     */
    private void loadSettings(Uri uri)
    {
        String scheme = uri.getScheme();

        final String fileType = getFileType(uri);

        if (fileType.equals(".skyset")) {
            // Handle loading a settings file
            if (scheme != null && (scheme.equals("content") || scheme.equals("file")))
            {
                try {
                    Date currentDate = new Date();
                    // A content uri gives no file name here, so the default name carries the
                    // current time in brackets.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
                    String formattedDate = formatter.format(currentDate) ;
                    String filename = getString(R.string.import_savedSettingsName) + " [" + formattedDate + "]";
                    if (scheme.equals("file"))
                    {
                        String path = uri.getPath();
                        File file = new File(path);
                        filename = file.getName();
                        // Only the last extension is stripped, so m31.backup.skyset becomes
                        // m31.backup, and a name with no period stays whole.
                        int period = filename.lastIndexOf(".");
                        if (period >= 0)
                            filename = filename.substring(0, period);
                    }
                    // The extension is added back, so a source named night.skyset is saved as
                    // night.skyset.
                    final String outPath = Utility.savedSettingsDir().getAbsolutePath() + File.separator + filename + ".skyset";
                    System.out.println("Saving settings to: " + outPath);
                    // Copy the data to the output file.
                    Utility.copyToFile(getContentResolver().openInputStream(uri), new File(outPath));

                    // Switch to the SkySafari activity, and tell it to start with the settings file.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons share this listener. The View button opens
                            // SkySafariActivity on the saved copy with ViewSettingsMode set.
                            // Either choice then finishes this activity.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = new Intent(getBaseContext(), SkySafariActivity.class);
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.fromFile(new File(outPath)));
                                intent.putExtra("ViewSettingsMode", true);
                                startActivity(intent);
                            }
                            finish();
                        }
                    };

                    // The name without its extension fills the message's format placeholder.
                    String message = String.format(getString(R.string.import_settingsimportedsuccess), filename);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.import_settingsimported);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.generic_app_view, listener);
                    builder.setNegativeButton(R.string.generic_app_ok, listener);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    Utility.colorizeDialog(alertDialog);
                }
                catch (IOException exception) {
                    // Reached when the source cannot be opened or copied. The user gets a toast,
                    // and the activity is not finished.
                    System.out.println("Unable to import Settings File");
                    Toast.makeText(this, R.string.import_unabletoimport, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (fileType.equals(".skylist")) {
            // Handle loading an observing list file
            if (scheme != null && (scheme.equals("content") || scheme.equals("file")))
            {
                // Observing-list import is limited to editions where one of these CommonActivity
                // flags is true. Other editions get a not-supported alert and nothing is copied.
                if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
                    try {
                        Date currentDate = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String formattedDate = formatter.format(currentDate);
                        String filename = getString(R.string.import_importedlist) + formattedDate + "]";
                        if (scheme.equals("file")) {
                            String path = uri.getPath();
                            File file = new File(path);
                            filename = file.getName();
                            int period = filename.lastIndexOf(".");
                            if (period >= 0)
                                filename = filename.substring(0, period);
                        }

                        // The lists directory is created on first use so the copy has a place to
                        // write.
                        File dir = Utility.observingListsDirFromActivity(this);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        final String outPath = dir.getAbsolutePath() + File.separator + filename + ".skylist";
                        System.out.println("Saving observing list to: " + outPath);
                        // Copy the data to the output file.
                        Utility.copyToFile(getContentResolver().openInputStream(uri), new File(outPath));

                        // Only one acknowledgement is offered here, and this listener finishes the
                        // activity whatever button index it receives.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        };
                        String message = String.format(getString(R.string.import_observinglistimportedsuccessfully), filename);
                        Utility.showAlert(this, getString(R.string.import_observinglistimported), message, listener);
                    } catch (IOException exception) {
                        System.out.println(getString(R.string.import_observinglistunabletoimport));
                        Toast.makeText(this, R.string.import_observinglistunabletoimport, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String message = getString(R.string.import_datanotsupported);
                    Utility.showAlert(this, getString(R.string.import_importdata), message, null);
                }
            }
        }
        else {
            // Also shown when the data could not be read at all, because getFileType returns an
            // empty string in that case.
            String message = getString(R.string.import_unrecognizedfiletype);
            Utility.showAlert(this, getString(R.string.import_importdata), message, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only VIEW intents are handled. Started any other way, the activity does nothing further.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("android.intent.action.VIEW")) {
                handleIntent(intent);
            }
        }
    }
}
