/*
 * Runs in two halves: doInBackground fetches the text off the main thread, and onPostExecute, on
 * the main thread, compares it with the saved one, saves it and shows it. urlStr must be set
 * before execute. A failed connection, a reply other than 200 or any exception gives null, and
 * then nothing is shown.
 */
package com.norvelin.skysafari;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the announcement text at urlStr and shows it once: an announcement equal to the last
 * one shown (kept in the settings) is not shown again.
 */
class AnnouncementChecker extends AsyncTask<Void, Void, String> {
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Set by the caller before execute; a null or malformed value throws inside doInBackground and
     * so gives null.
     */
    String urlStr;
    private final SkySafariActivity skySafari;

    AnnouncementChecker(SkySafariActivity skySafari) {
        this.skySafari = skySafari;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            String text = Utility.convertStreamToString(in);
            in.close();
            // Trimmed so that differing surrounding whitespace or line ends do not count as a new
            // announcement.
            return text.trim();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String announcement) {
        // Nothing is shown on a dialog-less finishing activity, and the saved announcement is left
        // unchanged, so it shows next time.
        if (announcement == null || announcement.length() == 0 || skySafari.isFinishing())
            return;
        Settings settings = skySafari.settings;
        if (announcement.equals(settings.getLastAnnouncement()))
            return;
        // Saved before the alert, so it counts as seen even if the alert is never dismissed.
        settings.setLastAnnouncement(announcement);
        Utility.showAlert(skySafari, SkySafariActivity.appName(), announcement, null);
    }
}
