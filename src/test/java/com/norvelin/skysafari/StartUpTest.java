/*
 * Runs the app's start-up work under Robolectric and checks what a user would see: the dialogs the
 * activity shows, the files it writes under its external files directory and the preferences it
 * keeps. Where a test needs the network, a local WebServer answers the app's requests; the
 * first-run test also gives it the built data file. Tests call doPostLicenseTasks directly to act
 * as launches that passed the licence check, then run finishBackgroundTasks or idle so posted and
 * background work completes before asserting. Alerts are read through ShadowAlertDialog, rating
 * prompts are counted over every dialog shown, and a quit is caught through a SecurityManager.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import webstub.WebServer;

/**
 * The work the app does as it starts: the licence check, the first-run download of the data file,
 * the weekly orbital elements, the announcement and the rating prompt.
 */
public class StartUpTest extends AppTestCase {

    /**
     * The address the server is given the built data file under, so the bytes the app saves can be
     * compared with the built file by length.
     */
    private static final String OBB_URL = "https://data.example/Android_OBBs/main.68615.com.norvelin.skysafari5.obb";

    @Test
    public void refusedLicenceIsToldAndStopsThePostLicenceTasks() throws Exception {
        // The standard server is started with nothing added; the alert checked below must come
        // from the licence answer handled in the background tasks.
        server = WebServer.standard().start();
        startApp();
        finishBackgroundTasks();

        assertEquals(activity.getString(R.string.license_not_licensed_title), title(latestAlert()));
        // no announcement was shown, and the rating prompt counted no launch
        assertFalse(prefs().contains("LaunchCount"));
    }

    @Test
    public void downloadsTheDataFileOnFirstRun() throws Exception {
        File built = new File(System.getProperty("skysafari.obb"));
        server = WebServer.standard().put(OBB_URL, built).start();
        // The path below matches the link installDataFile makes, since it uses the same name as
        // the built file, so it is where the download must land.
        launchWithoutDataFile();
        File obb = new File(activity.getExternalFilesDir(null), "obb/" + built.getName());
        try {
            // Free space has to be registered before doPostLicenseTasks; without it the space
            // check shows the not-enough-space problem instead of the download prompt, as the next
            // test shows.
            roomForTheDataFile();
            activity.doPostLicenseTasks();
            AlertDialog prompt = latestAlert();
            assertEquals(activity.getString(R.string.generic_app_downloadneeded), title(prompt));
            assertTrue(message(prompt), message(prompt).contains("315 MB"));

            click(prompt, DialogInterface.BUTTON_POSITIVE);
            // After the positive button the newest dialog is the download's progress dialog, which
            // has to be showing while the download still waits to run.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            finishBackgroundTasks();

            assertFalse(progress.isShowing());
            // A finished download leaves the bar full: progress equals max.
            assertEquals(progress.getMax(), progress.getProgress());
            // Equal lengths show the whole built file reached the device path, not just part of
            // it.
            assertEquals(built.length(), obb.length());
            assertTrue(SkySafariData.getInstance().assetsDownloaded());
            AlertDialog done = latestAlert();
            assertEquals(activity.getString(R.string.assetupdater_additionaldatainuse), message(done));

            // its OK goes on to the orbital elements
            click(done, DialogInterface.BUTTON_POSITIVE);
            finishBackgroundTasks();
            assertTrue(new File(activity.getExternalFilesDir(null), "SkyData/SolarSystem.skydat").exists());
        } finally {
            // Removed even when an assert fails, because installDataFile only links the built file
            // when nothing is at this path, so a leftover download would be kept in its place.
            Files.deleteIfExists(obb.toPath());
        }
    }

    @Test
    public void firstRunPromptQuitsOrTellsWhatStopsTheDownload() throws Exception {
        launchWithoutDataFile();
        roomForTheDataFile();
        activity.doPostLicenseTasks();
        // With room and a network the prompt's neutral button quits the app with status -1.
        assertEquals(-1, exitStatusOf(latestAlert(), DialogInterface.BUTTON_NEUTRAL));

        // Clears the space registered above, so this launch finds no room and shows the problem
        // with 315 formatted into the message.
        ShadowStatFs.reset();
        launchWithoutDataFile();
        activity.doPostLicenseTasks();
        assertEquals(activity.getString(R.string.generic_app_downloadproblem), title(latestAlert()));
        assertEquals(String.format(activity.getString(R.string.generic_app_notenoughspacemessage), 315), message(latestAlert()));

        launchWithoutDataFile();
        // A null active network makes the connection check fail, and that prompt's neutral button
        // quits with -1 too.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.doPostLicenseTasks();
        assertEquals(activity.getString(R.string.assetupdater_connectionproblem), title(latestAlert()));
        assertEquals(-1, exitStatusOf(latestAlert(), DialogInterface.BUTTON_NEUTRAL));

        // without storage the start tells so, and the app can still be left
        controller.pause().stop().destroy();
        // The old activity is destroyed before unmounting so the next setup runs onCreate with
        // storage already missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        controller = Robolectric.buildActivity(SkySafariActivity.class).setup();
        activity = controller.get();
        assertEquals(activity.getString(R.string.skysafari_dataproblem), title(latestAlert()));
        // Leaves no activity running at the end of the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void fetchesTheOrbitalElementsOnceAWeekIntoTheEngine() throws Exception {
        server = WebServer.standard().start();
        startApp();
        finishBackgroundTasks();

        File elements = new File(activity.getExternalFilesDir(null), "SkyData/SolarSystem.skydat");
        assertTrue(elements.exists());
        // The last check is kept as a Julian date in a string, "0" when absent; a tolerance of
        // 0.01 day is about 14 minutes.
        double checked = Double.parseDouble(prefs().getString(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, "0"));
        assertEquals(AstroLib.AACurrentUTC(), checked, 0.01);
        // they reach the engine: the search screen's list of comets shows them
        activity.findViewById(R.id.toolbar_search).performClick();
        idle();
        ListView lists = activity.findViewById(R.id.search_mainList);
        // The adapter's rows sit one after the index in getTitlesOfLists, so the comet list's
        // title at index i is row i+1.
        int row = Arrays.asList(ObjectListMgr.getTitlesOfLists()).indexOf(ObjectListMgr.kCometList) + 1;
        lists.performItemClick(lists.getAdapter().getView(row, null, lists), row, row);
        idle();
        ListView comets = activity.findViewById(R.id.objectList_mainList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < comets.getAdapter().getCount(); i++)
            names.add(((TextView) comets.getAdapter().getView(i, null, comets).findViewById(R.id.objectListRow_mainText)).getText().toString());
        assertTrue(names.toString(), names.contains("29P/Schwassmann-Wachmann"));

        // within the week a start fetches nothing; after it, the next start fetches them again
        assertTrue(elements.delete());
        restartApp();
        finishBackgroundTasks();
        assertFalse(elements.exists());
        // A last check 7.1 days before the first one is more than a week old, so the next start
        // must fetch again.
        prefs().edit().putString(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, String.valueOf(checked - 7.1)).commit();
        restartApp();
        finishBackgroundTasks();
        assertTrue(elements.exists());
    }

    @Test
    public void showsTheAnnouncementOnce() throws Exception {
        server = WebServer.standard().start();
        // The expected text is read from the web stub's own file and trimmed, so it matches the
        // message however the file ends.
        String text = new String(Files.readAllBytes(new File(System.getProperty("webstub.files"),
                "updates.example/updates/skysafari6/android/announcement.txt").toPath()), "UTF-8").trim();
        startApp();
        activity.doPostLicenseTasks();
        finishBackgroundTasks();
        AlertDialog shown = latestAlert();
        assertEquals(text, message(shown));
        // Dismissing the announcement before restarting; the second launch must then show some
        // other alert, or none.
        click(shown, DialogInterface.BUTTON_POSITIVE);

        restartApp();
        activity.doPostLicenseTasks();
        finishBackgroundTasks();
        assertNotEquals(text, message(latestAlert()));
    }

    @Test
    public void asksForARatingOnTheFifthLaunch() throws Exception {
        // No server is started here: only the launch count matters, and launches runs
        // doPostLicenseTasks without restarting the activity.
        startApp();
        launches(4);
        assertEquals(0, ratingPrompts());
        launches(1);
        // Counts are cumulative, since ratingPrompts looks at every dialog shown in the test: four
        // launches give 0, the fifth gives 1.
        assertEquals(1, ratingPrompts());

        // later asks again five launches on
        click(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        launches(4);
        assertEquals(1, ratingPrompts());
        launches(1);
        assertEquals(2, ratingPrompts());

        // rating opens the store's page, and the prompt does not come back
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The positive button must start an activity whose data is the store page for the app.
        assertEquals("market://details?id=com.norvelin.skysafari5",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        launches(10);
        // Ten more launches, twice the interval, show no new prompt after rating.
        assertEquals(2, ratingPrompts());
    }

    /** Launches that pass the licence check. */
    private void launches(int count) {
        for (int i = 0; i < count; i++)
            activity.doPostLicenseTasks();
    }

    private int ratingPrompts() {
        // The prompt is recognised by its title, built from the same format string and app name
        // the activity uses.
        String rate = String.format(activity.getString(R.string.generic_app_rateformat), CommonActivity.appName());
        int n = 0;
        // Covers every dialog shown since the test began, closed ones included, so the result only
        // grows.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && rate.equals(title((AlertDialog) dialog)))
                n++;
        return n;
    }

    /** Starts the app on a device where the data file has not been downloaded yet. */
    private void launchWithoutDataFile() throws Exception {
        // The previous activity, when there is one, is destroyed first so each call acts as a
        // fresh start.
        if (controller != null)
            controller.pause().stop().destroy();
        SkySafariData.destroyInstance();  // a new process: no download asked for yet
        // installDataFile mounts storage, sets the keyboard and links the built file; the link is
        // then deleted so the data file is missing at start. Files.delete fails if nothing is
        // there, which installDataFile rules out.
        StartApp.installDataFile();
        File obb = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "obb");
        Files.delete(new File(obb, new File(System.getProperty("skysafari.obb")).getName()).toPath());
        controller = Robolectric.buildActivity(SkySafariActivity.class).setup();
        activity = controller.get();
        // Lets work posted during setup run, so the start's dialogs exist before the test reads
        // them.
        idle();
    }

    /** A card with 4 GB free. */
    private void roomForTheDataFile() {
        // 1 << 20 is 1,048,576, used for total, free and available blocks alike.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into the text "null", so comparisons with equals
        // never meet a null.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs what the button's handler posted, such as the next dialog.
        idle();
    }

    /** The status that pressing the button quits the app with, stopped before the JVM ends. */
    @SuppressWarnings("removal")
    private static int exitStatusOf(AlertDialog dialog, int button) {
        // Kept so the JVM's former manager is restored whatever the click does.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so only exiting is blocked and the manager can still
            // be replaced in the finally block.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status travels as the exception's message: System.exit(-1) gives "-1",
                // parsed back to -1 below.
                throw new SecurityException(String.valueOf(status));
            }
        });
        try {
            click(dialog, button);
        } catch (SecurityException e) {
            return Integer.parseInt(e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Reached only when the click returned without asking to exit.
        fail("the app did not quit");
        return 0;
    }
}
