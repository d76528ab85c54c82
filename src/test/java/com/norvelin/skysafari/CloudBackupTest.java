package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.UserData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Cloud backup: the user's data kept on the app's cloud host, the Parse Server of
 * stubs/parse-server, on the PostgreSQL database that .ci/run sets up.
 */
public class CloudBackupTest extends AppTestCase {

    private static final String HOST = "http://127.0.0.1:1337/parse/";
    private static final String MASTER_KEY = "cloud-backup-test";

    private Process host;

    static {
        DeviceKeyStore.install();
    }

    /** Starts the cloud host's start script and waits until it answers. */
    private void startHost() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("node", "index.js")
                .directory(new File(System.getProperty("parse.host")))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PARSE_MASTER_KEY", MASTER_KEY);
        builder.environment().put("PARSE_DATABASE_URI", System.getProperty("parse.database"));
        host = builder.start();
        long end = System.currentTimeMillis() + 60000;
        while (!Utility.ping(HOST + "health", 1000)) {
            assertTrue("the cloud host did not start", host.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    @After
    public void stopHost() throws Exception {
        if (host != null) {
            host.destroy();
            host.waitFor();
        }
    }

    /** The server's REST API with the master key: the object that it answers. */
    private static JSONObject rest(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", BuildConfig.APPLICATION_ID);
            connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** The saved settings entries that the server holds for the user. */
    private static JSONArray savedSettingsOnServer(String userId) {
        String where = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}}";
        return rest("GET", "classes/SavedSettings?where=" + Uri.encode(where), null).optJSONArray("results");
    }

    /** Saves the chart's settings as a new entry: Settings, Saved settings, Save. */
    private void saveCurrentSettings() throws Exception {
        saveCurrent(openSavedSettings());
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
    }

    @Test
    public void theUsersDataIsBackedUpAndBroughtBackFromTheServer() throws Exception {
        startHost();
        startAndLoad();
        // the first start makes an opaque user on the server, and offers to sign up
        waitFor(() -> SCParseUser.currentUser().isOpaque());
        assertTrue(SCParse.inst().isParseServerConnected());
        String userId = SCParseUser.currentUser().getObjectId();
        assertEquals(SCParseUser.currentUser().getUsername(), rest("GET", "users/" + userId, null).getString("username"));
        // its login is kept on the device, encrypted
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        waitFor(() -> prefs.getString("livesky_username", null) != null);
        assertFalse(prefs.getString("livesky_username", null).contains(SCParseUser.currentUser().getUsername()));
        String signUpTitle = activity.getString(R.string.scparse_user_notsignedup);
        waitFor(() -> signUpTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog signUp = ShadowAlertDialog.getLatestAlertDialog();
        signUp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // an entry saved in the app reaches the server with its title and data
        saveCurrentSettings();
        waitFor(() -> savedSettingsOnServer(userId).length() == 1);
        JSONObject entry = savedSettingsOnServer(userId).getJSONObject(0);
        assertEquals("Current settings", entry.getString("title"));
        assertEquals(UserData.currentUserData().getSavedSettings().get(0).getSkysetData(), entry.getString("skysetData"));

        // a title changed on the server shows in the app after its next start
        rest("PUT", "classes/SavedSettings/" + entry.getString("objectId"), "{\"title\":\"Renamed in the cloud\"}");
        restartProcess();
        assertEquals(userId, SCParseUser.currentUser().getObjectId());
        waitFor(() -> titles().equals(List.of("Renamed in the cloud")));

        // with its session ended on the server, the next start logs in again with the kept login
        String session = SCParseUser.currentUser().getSessionToken();
        JSONObject sessions = rest("GET", "sessions?where=" + Uri.encode("{\"sessionToken\":\"" + session + "\"}"), null);
        rest("DELETE", "sessions/" + sessions.getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        restartProcess();
        waitFor(() -> !session.equals(SCParseUser.currentUser().getSessionToken()));
        assertEquals(userId, SCParseUser.currentUser().getObjectId());
    }

    @Test
    public void withoutTheServerTheDataStaysOnTheDevice() throws Exception {
        startAndLoad();
        finishBackgroundTasks();
        idle();
        assertFalse(SCParse.inst().isParseServerConnected());
        assertTrue(SCParseUser.currentUser().isAnonymous());
        saveCurrentSettings();
        assertEquals(List.of("Current settings"), titles());

        restartProcess();
        assertEquals(List.of("Current settings"), titles());
        assertTrue(SCParseUser.currentUser().isAnonymous());
    }
}
