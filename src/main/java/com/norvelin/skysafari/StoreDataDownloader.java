/*
 * Downloads a purchasable data product into the documents directory in the background, with a wake
 * lock held and a progress dialog shown. onPreExecute derives the URL and file names from
 * productId, checks free space, and either cancels with an alert or takes the wake lock and shows
 * the dialog. doInBackground downloads to a temporary name, and onPostExecute renames it into
 * place, then unzips it or reloads optional catalogs before notifying the listener. Because
 * onPreExecute reads both listener and productId, the caller must set them before execute.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.StatFs;

import com.norvelin.skysafari.gpbl.GPBLManager;

import java.io.File;

public class StoreDataDownloader extends AsyncTask<Void, Void, Boolean> {
    private String dataURL;
    private String filename;
    private String tempFilename;
    private PowerManager.WakeLock wakeLock;
    private SSProgressDialog progressDialog;
    StoreDownloadListener listener;
    String productId;

    /**
     * File.delete results are ignored, so calling this when neither file exists changes nothing.
     */
    private void deleteFiles() {
        File downloadedFile = new File(Utility.getDocsDir(), filename);
        downloadedFile.delete();
        File tempFile = new File(Utility.getDocsDir(), tempFilename);
        tempFile.delete();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File tempFile = new File(Utility.getDocsDir(), tempFilename);
        // Clearing both names first keeps an older final file from surviving, and writing to the
        // temporary name keeps a partial download off the final name.
        deleteFiles();
        return Utility.downloadURL(dataURL, tempFile.getAbsolutePath(), progressDialog);
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Reached when the user cancels from the dialog or when free space is too low. In the
        // second case the wake lock was never acquired, hence the null check.
        SkySafariActivity.currentInstance.ignoreBackButton = false;
        Utility.cancelDownload = true;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        deleteFiles();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // onPostExecute runs only when the task was not cancelled, which here means the space
        // check passed and the lock was acquired.
        wakeLock.release();
        SkySafariActivity.currentInstance.ignoreBackButton = false;
        if (success) {
            File realFile = new File(Utility.getDocsDir(), filename);
            File downloadFile = new File(Utility.getDocsDir(), tempFilename);
            downloadFile.renameTo(realFile);
            // Apollo missions content is unzipped into the documents directory, and then both the
            // archive and the temp file are deleted. For other products the file is kept, and the
            // UCAC5 or PGC flag is set only when productId matches that extension exactly.
            if (GPBLManager.isApolloMissions(productId)) {
                Utility.unzip(realFile.getAbsolutePath(), Utility.getDocsDir());
                deleteFiles();
            } else { // read optional catalogs
                boolean includeUCAC5;
                boolean includePGC;
                includeUCAC5 = productId.equals("com.norvelin.skysafari6pro.ucac5_extension");
                includePGC = productId.equals("com.norvelin.skysafari6pro.pgc_extension");
                SkyChart.readOptionalCatalogs(includeUCAC5,  includePGC);
            }
            listener.downloadFinished();
        } else {
            deleteFiles();
            Fragment fragment = listener.getFragment();
            String title, msg;
            title = fragment.getString(R.string.generic_app_downloadfailure);
            msg = fragment.getString(R.string.generic_app_unabletodownloadfile);
            Utility.showAlert(fragment.getActivity(),title,msg,null);
        }
    }

    @Override
    protected void onPreExecute() {
        Fragment fragment = listener.getFragment();;
        dataURL = GPBLManager.getDownloadURL(productId);
        System.out.println("Downloading data from: " + dataURL);
        // For example, "catalog.skydat" gets the temp name "catalog.download". Any other extension
        // leaves the temp name equal to the final name.
        filename = Utility.lastPathComponent(dataURL);
        if (filename.endsWith(".skydat")) {
            tempFilename = filename.replace(".skydat", ".download");
        } else if (filename.endsWith(".zip")) {
            tempFilename = filename.replace(".zip", ".download");
        } else {
            tempFilename = filename;
        }
        StatFs stat = new StatFs(Utility.getExternalFilesDirFromActivity(SkySafariActivity.currentInstance).getPath());
        // Both factors are cast to long before multiplying, because 1,000,000 blocks of 4096 bytes
        // (4,096,000,000) would overflow an int.
        long availBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        long requiredBytes = GPBLManager.getDownloadSizeForSKU(productId);
        if (requiredBytes > availBytes) {
            cancel(true);
            // Converts to whole mebibytes with truncation, so 157,286,400 bytes reports 150.
            long megs = requiredBytes / 1048576;
            String title, msg;
            title = fragment.getString(R.string.generic_app_downloadproblem);
            msg = String.format(fragment.getString(R.string.generic_app_notenoughspacemessage), megs);
            Utility.showAlert(fragment.getActivity(),title,msg,null);
        }
        else {
            PowerManager pm = (PowerManager)fragment.getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SkySafari Data Download:");
            wakeLock.acquire();
            // Cleared again in both onPostExecute and onCancelled.
            SkySafariActivity.currentInstance.ignoreBackButton = true;
            progressDialog = new SSProgressDialog(fragment.getActivity());
            progressDialog.handleBack = true;
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(fragment.getString(R.string.assetupdater_downloadingfiles));
            // Progress runs on a scale of 0 to 10000, and the empty number format hides the
            // numeric count.
            progressDialog.setMax(10000);
            progressDialog.setProgressNumberFormat("");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog interrupts the background download and routes the task
                    // to onCancelled for cleanup.
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }
}
