package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvelin.skysafari.scparse.ObservingSite;
import com.parse.ParseGeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the screens: alerts and theming, timing, the app's folders and files,
 * the packaged data modules, network and store actions, and date helpers.
 */
public class Utility {

    private static final String TAG = "Utility";

    private static final int NIGHT_VISION_COLOR = 0xffff0000;

    /** The DSS image cache may hold this many bytes before it counts as overflowing. */
    private static final long DSS_CACHE_MAX_BYTES = 50L * 1024L * 1024L;

    /** Set to stop the download that downloadURL is running; each download clears it first. */
    public static boolean cancelDownload;

    /** While true, colorize and colorizeDialog leave edit fields as they are. */
    public static boolean dontColorizeEditText;

    /** Text colours that night vision replaced, given back when the day theme is applied. */
    private static final WeakHashMap<TextView, ColorStateList> dayTextColors = new WeakHashMap<>();

    ////////////////////////////////////////////////////////////////////
    // Alerts and dialogs
    ////////////////////////////////////////////////////////////////////

    /** Shows an alert with one OK button; the listener, if any, gets the OK press. */
    public static AlertDialog showAlert(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk).show();
        colorizeDialog(dialog);
        return dialog;
    }

    public static AlertDialog showAlert(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        return showAlert(activity, null, message, onOk);
    }

    /** The listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void showAlertOKCancel(Activity activity, String title, String message, String okLabel,
                                         String cancelLabel, DialogInterface.OnClickListener listener) {
        colorizeDialog(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(okLabel, listener).setNegativeButton(cancelLabel, listener).show());
    }

    /** Shows an alert without buttons that closes itself after the given milliseconds. */
    public static void showAlertWithoutButtons(Activity activity, String title, String message, int durationMs) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).show();
        colorizeDialog(dialog);
        runAfterDelay(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, durationMs);
    }

    /** Themes a dialog that is showing; in night vision its background is black. */
    public static void colorizeDialog(Dialog dialog) {
        if (SkySafariActivity.isNightVision()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        }
        colorize(dialog.getWindow().getDecorView(), true, false);
    }

    ////////////////////////////////////////////////////////////////////
    // View theming and lists
    ////////////////////////////////////////////////////////////////////

    /**
     * Colours a view and everything inside it for the app theme. With themeColors, backgrounds,
     * text and images turn red in night vision and get their own colours back otherwise, and
     * horizontal scroll bars are hidden. With tint, text and images take the tint colour. With
     * neither, as for separators, only backgrounds follow the theme.
     */
    public static void colorize(View view, boolean themeColors, boolean tint) {
        colorize(view, themeColors, tint, SkySafariActivity.isNightVision(), CommonActivity.getTintColor());
    }

    private static void colorize(View view, boolean themeColors, boolean tint, boolean nightVision, int tintColor) {
        if (dontColorizeEditText && view instanceof EditText) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                colorize(group.getChildAt(i), themeColors, tint, nightVision, tintColor);
            }
        }
        if (themeColors && view instanceof HorizontalScrollView) {
            setScrollBarsEnabled((HorizontalScrollView) view, false);
        }
        if ((themeColors || !tint) && view.getBackground() != null) {
            Drawable background = view.getBackground().mutate();
            if (nightVision) {
                background.setColorFilter(NIGHT_VISION_COLOR, PorterDuff.Mode.MULTIPLY);
            } else {
                background.clearColorFilter();
            }
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (tint) {
                textView.setTextColor(tintColor);
            } else if (themeColors && nightVision) {
                if (!dayTextColors.containsKey(textView)) {
                    dayTextColors.put(textView, textView.getTextColors());
                }
                textView.setTextColor(NIGHT_VISION_COLOR);
            } else if (themeColors && dayTextColors.containsKey(textView)) {
                textView.setTextColor(dayTextColors.remove(textView));
            }
            for (Drawable drawable : textView.getCompoundDrawables()) {
                colorizeDrawable(drawable, themeColors, tint, nightVision, tintColor);
            }
            if ((themeColors || tint) && view instanceof CompoundButton) {
                ((CompoundButton) view).setButtonTintList(ColorStateList.valueOf(nightVision ? NIGHT_VISION_COLOR : tintColor));
            }
        }
        if (view instanceof ImageView) {
            colorizeDrawable(((ImageView) view).getDrawable(), themeColors, tint, nightVision, tintColor);
        }
    }

    private static void colorizeDrawable(Drawable drawable, boolean themeColors, boolean tint, boolean nightVision, int tintColor) {
        if (drawable == null) {
            return;
        }
        if (tint) {
            drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        } else if (themeColors) {
            if (nightVision) {
                drawable.mutate().setColorFilter(NIGHT_VISION_COLOR, PorterDuff.Mode.MULTIPLY);
            } else {
                drawable.mutate().clearColorFilter();
            }
        }
    }

    public static void setScrollBarsEnabled(HorizontalScrollView view, boolean enabled) {
        view.setHorizontalScrollBarEnabled(enabled);
    }

    public static void removeOverscroll(ListView listView) {
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * The adapters keep no data set observers, so the list takes the adapter again; the rows in
     * view stay where they were, and checked rows stay checked.
     */
    public static void reloadListView(ListView listView, BaseAdapter adapter) {
        int position = listView.getFirstVisiblePosition();
        View firstRow = listView.getChildAt(0);
        int top = (firstRow == null) ? 0 : firstRow.getTop();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        checked = (checked == null) ? null : checked.clone();
        listView.setAdapter(adapter);
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i) && checked.keyAt(i) < adapter.getCount()) {
                listView.setItemChecked(checked.keyAt(i), true);
            }
        }
        listView.setSelectionFromTop(position, top);
    }

    /** Makes a list that does not scroll itself as tall as all of its rows. */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = listViewRowsHeight(listView);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /** Also makes the swipe-to-refresh wrapper of the list that tall. */
    public static void setListViewHeightBasedOnItems(ListView listView, SwipeRefreshLayout swipeLayout) {
        setListViewHeightBasedOnItems(listView);
        ViewGroup.LayoutParams params = swipeLayout.getLayoutParams();
        params.height = listView.getLayoutParams().height;
        swipeLayout.setLayoutParams(params);
        swipeLayout.requestLayout();
    }

    private static int listViewRowsHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        height += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        return height + listView.getPaddingTop() + listView.getPaddingBottom();
    }

    public static void hideKeyboard(Fragment fragment) {
        Activity activity = fragment.getActivity();
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = fragment.getView();
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Decodes a drawable at the largest power-of-two reduction still at least the given size. */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** The generic icon of the object's type from the Icons module, or null. */
    public static Bitmap findIconFor(SkyObjectID objectID) {
        SkyObject skyObject = SkyDatabase.getSkyObject(objectID);
        if (skyObject == null) {
            return null;
        }
        char type = skyObject.getType(skyObject.cSkyObjectPtr);
        String icon;
        if (type == SkyObject.TYPE_PLANET) {
            icon = "planet";
        } else if (type == SkyObject.TYPE_MOON) {
            icon = "moon";
        } else if (type == SkyObject.TYPE_ASTEROID) {
            icon = "minorplanet";
        } else if (type == SkyObject.TYPE_COMET) {
            icon = "comet";
        } else if (type == SkyObject.TYPE_SATELLITE || type == SkyObject.TYPE_SPACECRAFT) {
            icon = "satellite";
        } else if (type == SkyObject.TYPE_CONSTELLATION) {
            icon = "constellation";
        } else if (type == SkyObject.TYPE_ASTERISM) {
            icon = "asterism";
        } else if (type == SkyObject.TYPE_METEOR_SHOWER) {
            icon = "meteorshower";
        } else if (type == SkyObject.TYPE_DOUBLE_STAR || type == SkyObject.TYPE_BINARY_STAR) {
            icon = "doublestar";
        } else if (type == SkyObject.TYPE_VARIABLE_STAR || type == SkyObject.TYPE_DBL_VAR_STAR
                || type == SkyObject.TYPE_BIN_VAR_STAR) {
            icon = "variablestar";
        } else if (type >= SkyObject.TYPE_SINGLE_STAR && type < SkyObject.TYPE_NON_STAR) {
            icon = "star";
        } else if (type >= SkyObject.TYPE_NON_STAR && type < SkyObject.TYPE_NON_DEEP_SKY) {
            icon = "galaxy";
        } else {
            return null;
        }
        InputStream in = inputStreamForZipResource("Icons/Generic/generic_" + icon + ".png");
        if (in == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "findIconFor: " + e);
        }
        return bitmap;
    }

    /** Query suffix naming the style sheet for help and information pages. */
    public static String getCSSFileString() {
        return NightSkyNetworkFragment.getCSSFileString();
    }

    ////////////////////////////////////////////////////////////////////
    // Timing
    ////////////////////////////////////////////////////////////////////

    /** Runs the runnable on the main thread after the delay; the handler can cancel it. */
    public static Handler runAfterDelay(Runnable runnable, long delayMs) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayMs);
        return handler;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static double currentTimeInSeconds() {
        return System.currentTimeMillis() / 1000.0;
    }

    ////////////////////////////////////////////////////////////////////
    // Folders and files
    ////////////////////////////////////////////////////////////////////

    public static File getExternalFilesDirFromActivity(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getExternalFilesPathFromActivity(Activity activity) {
        return getExternalFilesDirFromActivity(activity).getAbsolutePath();
    }

    /** The app's own folder, named for the edition, inside its external files folder. */
    public static File getExternalStorageDirForSkySafari() {
        return appFolder(MyApplication.getAppContext());
    }

    private static File appFolder(Context context) {
        return new File(getExternalFilesDirFromActivity(context), SkySafariActivity.appExternalStorageName());
    }

    /** Documents folder: the app's folder, which also holds the history and equipment files. */
    public static String getDocsDir() {
        return getExternalStorageDirForSkySafari().getPath();
    }

    public static File savedSettingsDir() {
        return new File(getExternalStorageDirForSkySafari(), "Saved Settings");
    }

    public static File panoramasDir() {
        return new File(getExternalStorageDirForSkySafari(), "Horizon Panoramas");
    }

    public static String localSkyImagesDirectory() {
        return new File(getExternalStorageDirForSkySafari(), "SkyImages").getPath();
    }

    public static File observingListsDir() {
        return observingListsDirFromActivity(MyApplication.getAppContext());
    }

    public static File observingListsDirFromActivity(Context context) {
        return new File(appFolder(context), "Observing Lists");
    }

    public static long getExternalStorageDirAvailableBytes(Activity activity) {
        return new StatFs(getExternalFilesDirFromActivity(activity).getPath()).getAvailableBytes();
    }

    /** Copies the rest of the stream; the caller closes both streams. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        copyToFile(new FileInputStream(from), to);
    }

    /** Copies the stream into the file and closes both, also when the copy fails. */
    public static void copyToFile(InputStream in, File to) throws IOException {
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void deleteFile(File file) throws IOException {
        if (!file.delete()) {
            throw new IOException("Unable to delete " + file);
        }
    }

    /** Deletes the folder with everything in it. */
    public static void removeDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    removeDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /** Extracts the zip file into the folder; a failure is logged. */
    public static void unzip(String zipPath, String destDir) {
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(destDir, entry.getName());
                    if (!file.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
                        Log.e(TAG, "unzip " + zipPath + ": skipped entry outside folder " + entry.getName());
                        continue;
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        file.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            copy(zip, out);
                        } finally {
                            out.close();
                        }
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipPath + ": " + e);
        }
    }

    public static String readFileAsString(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return convertStreamToString(in);
        } finally {
            in.close();
        }
    }

    /** Reads the rest of the stream as UTF-8 text; the caller closes the stream. */
    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    public static void setLastModifiedTime(File file, long millis) {
        file.setLastModified(millis);
    }

    public static String lastPathComponent(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The name without its extension: "Mars.skyset" gives "Mars". */
    public static String removeExtention(String name) {
        int dot = name.lastIndexOf('.');
        return (dot > name.lastIndexOf('/')) ? name.substring(0, dot) : name;
    }

    /** Replaces the characters that file systems refuse with '_'. */
    public static String makeNameFileSystemSafe(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Keeps the DSS image cache within its size. Returns true when the cache was over it; with
     * deleteOldest the oldest images are then deleted until it fits again.
     */
    public static boolean flushDSSCache(boolean deleteOldest) {
        File[] files = new File(MyApplication.getAppContext().getCacheDir(), DSSViewerFragment.DSS_CACHE_NAME).listFiles();
        if (files == null) {
            return false;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= DSS_CACHE_MAX_BYTES) {
            return false;
        }
        if (deleteOldest) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (int i = 0; i < files.length && total > DSS_CACHE_MAX_BYTES; i++) {
                total -= files[i].length();
                files[i].delete();
            }
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////
    // Packaged data modules
    ////////////////////////////////////////////////////////////////////

    /** Opens the data modules, again after a download has brought new ones. */
    public static void initOBBAccess(Activity activity) {
        SkySafariData.getInstance().initialize(activity);
    }

    /** The path of a data file inside the modules, from its page URL. */
    public static String stripZip_Asset(String url) {
        String path = url;
        int start = path.indexOf(SkySafariData.SKYSAFARIDATA_PREFIX);
        if (start >= 0) {
            path = path.substring(start + SkySafariData.SKYSAFARIDATA_PREFIX.length());
        }
        int end = path.indexOf('?');
        return (end >= 0) ? path.substring(0, end) : path;
    }

    /** Opens a data file; null when it is not there. */
    public static AssetFileDescriptor getAssetFileDescriptor(String path) {
        return SkySafariData.getInstance().openFd(path);
    }

    public static boolean zipResourceExists(String path) {
        AssetFileDescriptor fd = getAssetFileDescriptor(path);
        if (fd == null) {
            return false;
        }
        try {
            fd.close();
        } catch (IOException e) {
            Log.e(TAG, "zipResourceExists: " + e);
        }
        return true;
    }

    /** A stream of a data file; null when it is not there. */
    public static InputStream inputStreamForZipResource(String path) {
        AssetFileDescriptor fd = getAssetFileDescriptor(path);
        if (fd == null) {
            return null;
        }
        try {
            return fd.createInputStream();
        } catch (IOException e) {
            Log.e(TAG, "inputStreamForZipResource " + path + ": " + e);
            return null;
        }
    }

    /** Copies a data file into the cache folder, for players that need a file; null on failure. */
    public static String copyOBBFileToTempFile(String path) {
        InputStream in = inputStreamForZipResource(path);
        if (in == null) {
            return null;
        }
        File tempFile = new File(MyApplication.getAppContext().getCacheDir(), lastPathComponent(path));
        try {
            try {
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "copyOBBFileToTempFile " + path + ": " + e);
            return null;
        }
        return tempFile.getAbsolutePath();
    }

    public static String loadStringFromRawResource(Resources res, int rawResId) {
        InputStream in = res.openRawResource(rawResId);
        try {
            try {
                return convertStreamToString(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "loadStringFromRawResource: " + e);
            return "";
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Network, store and help actions
    ////////////////////////////////////////////////////////////////////

    /** Whether a network is connected; with wifiOnly, only a Wi-Fi network counts. */
    public static boolean hasNetworkConnection(Activity activity, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return !wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the server answers the URL within the timeout. Not on the main thread. */
    public static boolean ping(String url, int timeoutMs) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            conn.disconnect();
            return code >= 200 && code < 400;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads the URL into the file on the calling thread, through DataDownloaderAsyncTask's
     * download, moving the progress dialog if one is given. Returns false on failure, and when
     * cancelDownload stopped it.
     */
    public static boolean downloadURL(String url, String targetPath, final ProgressDialog progressDialog) {
        cancelDownload = false;
        DataDownloaderAsyncTask download = new DataDownloaderAsyncTask() {
            @Override
            protected void onProgressUpdate(Long... bytesWritten) {
                if (cancelDownload) {
                    cancel(false);
                } else if (progressDialog != null && contentLength > 0) {
                    progressDialog.setProgress((int) (progressDialog.getMax() * bytesWritten[0] / contentLength));
                }
            }
        };
        return download.downloadURL(url, targetPath, 0) && !download.isCancelled();
    }

    /** The URL as it is: every Android that the app runs on (5.0 and later) reaches https servers. */
    public static String convertToHTTPIfNeeded(String url) {
        return url;
    }

    /**
     * A data page under ".../EN/" is given in the device's language when the modules hold that
     * translation; otherwise the URL is returned as it is.
     */
    public static String localizedUrl(String url) {
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
        if (language.equals("EN") || !url.startsWith(SkySafariData.SKYSAFARIDATA_PREFIX) || !url.contains("/EN/")) {
            return url;
        }
        String localized = url.replace("/EN/", "/" + language + "/");
        String path = stripZip_Asset(localized);
        int anchor = path.indexOf('#');
        return zipResourceExists(urlDecode(anchor >= 0 ? path.substring(0, anchor) : path)) ? localized : url;
    }

    /** Decodes %-escapes: "%20" becomes a space. */
    public static String urlDecode(String s) {
        return Uri.decode(s);
    }

    /** Escapes a file name for a URL, keeping its spaces. */
    public static String urlEncodeKeepingSpaces(String fileName) {
        return Uri.encode(fileName, " ");
    }

    /** The app's page in the store. */
    public static String getRatingURL() {
        return "https://play.google.com/store/apps/details?id=" + MyApplication.getAppContext().getPackageName();
    }

    /** Opens the app's page in the store app, or in the browser without one. */
    public static void rateApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getRatingURL())));
        }
    }

    /**
     * Writes the app's log to a file and sends it by e-mail; on Chrome OS the file is saved in
     * the documents folder instead, and its path is shown.
     */
    public static void emailLogFile(Activity activity) {
        File dir = CommonActivity.FOR_CHROME ? new File(getDocsDir()) : activity.getCacheDir();
        File logFile = new File(dir, CommonActivity.appName() + " Log.txt");
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-f", logFile.getAbsolutePath()});
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "emailLogFile: " + e);
            return;
        }
        if (CommonActivity.FOR_CHROME) {
            showAlert(activity, activity.getString(R.string.help_savelogfile), logFile.getAbsolutePath(), null);
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, logFile.getName());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/" + logFile.getName()));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.help_emaillogfile)));
        }
    }

    public static boolean userLoggedIn(Activity activity) {
        return LoginManager.isLoggedIn();
    }

    /** Plays a short sound from res/raw when sound effects are on in the settings. */
    public static void playSound(Activity activity, int rawResId, float volume, Settings settings) {
        if (!settings.isSoundEffects()) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(activity, rawResId);
        if (player == null) {
            return;
        }
        player.setVolume(volume, volume);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /** Whether the build signs are those of an emulator image. */
    public static boolean isRunningOnEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Resets every setting to its default, keeps that as the current settings and closes the
     * screens, showing the chart.
     */
    public static void revertToDefaults(Fragment fragment) {
        Settings settings = SkySafariActivity.currentInstance.settings;
        long rootSettings = CSettings.createCSettings("", "");
        if (rootSettings != 0) {
            settings.readFromCSettings(rootSettings);
            CSettings.destroyCSettings(rootSettings);
            settings.updateUIAfterReadingSettings(true);
            settings.saveToDefaults();
        }
        CommonFragment.popToFragmentNamed(null);
    }

    ////////////////////////////////////////////////////////////////////
    // Angles, dates and times
    ////////////////////////////////////////////////////////////////////

    public static double CLIP(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Compass point of an azimuth in radians: "northeast", or "NE" when abbreviated. */
    public static String azimuthToCardinalDirection(double azimuth, boolean abbreviated) {
        String[] names = abbreviated
                ? new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"}
                : new String[] {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        int point = (int) Math.floor(AstroLib.Mod2Pi(azimuth) / (Math.PI / 4) + 0.5);
        return names[point % 8];
    }

    /** Writes the other degree-like signs as the degree sign '°'. */
    public static String replaceDegreeSign(String s) {
        return s.replace('\u00BA', '\u00B0').replace('\u02DA', '\u00B0');
    }

    /** The chart's time zone in days, one hour more in daylight time. */
    public static double getAdjustedTimeZone() {
        return ObjectInfoFragment.getAdjustedTimeZone();
    }

    /**
     * The site's time zone in days at that Julian date, one hour more while the daylight time rule
     * of the site's place is in force; the chart's zone when there is no site.
     */
    public static double getAdjustedTimeZone(double jd, ObservingSite site) {
        if (site == null) {
            return getAdjustedTimeZone();
        }
        double timeZone = site.getTimezone() / 24.0;
        ParseGeoPoint location = site.getLocation();
        if (location != null) {
            int rule = SkyChart.daylightTimeRuleForLocation(AstroLib.DEG_TO_RAD(location.getLongitude()),
                    AstroLib.DEG_TO_RAD(location.getLatitude()));
            if (AstroLib.AADaylightSavingsTime(jd, timeZone, (short) rule)) {
                timeZone += 1 / 24d;
            }
        }
        return timeZone;
    }

    public static DateTime convertJDToDateTime(double jd) {
        return AstroLib.AAJDToDateTime(jd, getAdjustedTimeZone());
    }

    public static DateTime convertJDToDateTime(double jd, ObservingSite site) {
        return AstroLib.AAJDToDateTime(jd, getAdjustedTimeZone(jd, site));
    }

    /** Local date and time at the site, or at the chart's location when there is no site. */
    public static String formatLocalDateTime(double jd, ObservingSite site) {
        DateTime dt = convertJDToDateTime(jd, site);
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set((int) dt.year, dt.month - 1, (int) dt.day, dt.hour, dt.minute, (int) dt.second);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
