package com.norvelin.skysafari;

import android.os.AsyncTask;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUserMgr;
import com.norvelin.skysafari.scparse.SavedSettings;
import com.norvelin.skysafari.scparse.UserData;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import webstub.WebServer;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app: each test starts it from its launcher activity, as Android
 * does, with the data file where the store puts it. The licence check runs and refuses, as it
 * does here; a test of a post-licence job calls doPostLicenseTasks as the licence's allow path
 * would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    protected ActivityController<SkySafariActivity> controller;
    protected SkySafariActivity activity;
    /** The stand-in for the app's web hosts, if the test starts it. */
    protected WebServer server;

    /** Starts the app and runs what its start posts to the main thread. */
    protected SkySafariActivity startApp() throws Exception {
        StartApp.installDataFile();
        controller = Robolectric.buildActivity(SkySafariActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Ends the app as Android ends it, and starts it again. */
    protected void restartApp() throws Exception {
        controller.pause().stop().destroy();
        startApp();
    }

    /** Starts the app past its licence check, and waits until the user's cloud data has loaded. */
    protected void startAndLoad() throws Exception {
        startApp();
        activity.doPostLicenseTasks();
        waitFor(() -> UserData.currentUserData().isLoaded());
    }

    /**
     * Ends the app as Android ends its process, and starts it again: what it keeps in static fields
     * starts again. The store's background work started before the end is given the moment that a
     * process outlives its screens by.
     */
    protected void restartProcess() throws Exception {
        controller.pause().stop().destroy();
        Thread.sleep(500);
        ParseReset.destroy();
        SCParseUserMgr.reset();
        Class<?> credentials = Class.forName("com.norvelin.skysafari.scparse.Credentials");
        for (String kept : new String[] {"username", "password"})
            ReflectionHelpers.setStaticField(credentials, kept, null);
        SCParse.onCreate(RuntimeEnvironment.getApplication());
        startAndLoad();
    }

    protected SavedSettingsFragment openSavedSettings() {
        return (SavedSettingsFragment) openSetting(R.string.setsaved_title);
    }

    /** Saves the current settings from the saved settings screen; the new entry's screen opens. */
    protected SavedSettingsEditFragment saveCurrent(SavedSettingsFragment screen) throws Exception {
        screen.saveNewBtn.performClick();
        waitFor(() -> topScreen() instanceof SavedSettingsEditFragment);
        return (SavedSettingsEditFragment) topScreen();
    }

    /** The titles of the saved settings entries, in the list's order. */
    protected static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (SavedSettings entry : UserData.currentUserData().getSavedSettings())
            titles.add(entry.getTitle());
        return titles;
    }

    /** Runs what is due on the main thread now. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** One touch event at (x, y) in the view, as a finger gives it. */
    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Waits until the app's background tasks started so far have ended (AsyncTask runs them one
     * after another), the main thread running meanwhile what they hand it, such as their progress.
     */
    protected static void finishBackgroundTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!last.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        last.get(0, TimeUnit.SECONDS);
        idle();
    }

    /** Moves the chart to the built-in city found by its name, and goes back to the chart. */
    protected void moveTo(String city) {
        openSetting(R.string.generic_location);
        activity.findViewById(R.id.settingsLocation_chooseLocationFromListBtn).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.locationGroups_searchTF)).setText(city);
        activity.findViewById(R.id.locationGroups_searchBtn).performClick();
        idle();
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
    }

    /** The screen shown over the chart, or null, once what is due on the main thread has run. */
    protected Fragment topScreen() {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.mainContentView);
    }

    /** The first object of the catalog found by its name. */
    protected static SkyObjectID find(String name) {
        SkyObjectID[] found = new SkyObjectID[1];
        assertEquals(1, SkyDatabase.findSkyObjects(name, found, 1));
        return found[0];
    }

    /** Selects the object, as a pick in the search or a list does. */
    protected void select(String name) {
        SkyChart.setSelectedObject(find(name));
        activity.updateSelectedObject();
        idle();
    }

    /** Draws the chart as the screen shows it. */
    protected Bitmap drawChart() {
        View chart = activity.chartView;
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The web view of the screen shown over the chart. */
    protected WebView webView() {
        return topScreen().getView().findViewById(R.id.webView_webView);
    }

    /** The app's own preferences. */
    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The message that an alert shows. */
    protected static String message(AlertDialog alert) {
        return String.valueOf(shadowOf(alert).getMessage());
    }

    /** The message of the latest alert while it shows, else null. */
    protected static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert.isShowing() ? message(alert) : null;
    }

    /** Opens a screen of the settings root from the chart: the Settings button, then its row. */
    protected Fragment openSetting(int titleId) {
        activity.findViewById(R.id.toolbar_settings).performClick();
        idle();
        ListView rows = activity.findViewById(R.id.helpList_mainList);
        for (int row = 0; row < rows.getCount(); row++) {
            View view = rows.getAdapter().getView(row, null, rows);
            TextView title = view.findViewById(R.id.observingListsRow_mainText);
            if (title != null && title.getText().toString().equals(activity.getString(titleId)))
                rows.performItemClick(view, row, row);
        }
        idle();
        return topScreen();
    }

    /**
     * Sets the chart's time as the app's time controls do: real time off, then the time, an
     * instant such as "2026-03-22T12:00:00Z".
     */
    protected void setChartTime(String instant) {
        activity.settings.setRealTime(false);
        activity.setJulianDate(2440587.5 + Instant.parse(instant).toEpochMilli() / 86400000.0);
    }

    /** Runs the main thread until the app's background work has brought about a state. */
    protected static void waitFor(BooleanSupplier state) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (!state.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(state.getAsBoolean());
    }

    /**
     * Ends the test as the end of the app's process would: the app closes, and what it keeps in
     * static fields is set back as a new process starts it.
     */
    @After
    public void endProcess() throws Exception {
        // what the app started in the background ends before the process, not in the next test
        finishBackgroundTasks();
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        if (server != null)
            server.stop();
        // the theme, and the compass that screens ask about: a new process starts with neither set
        CommonActivity.setAppTheme(0);
        SkySafariActivity.staticCompassOn = false;
        // the data file's state, which a new process looks up again
        SkySafariData.destroyInstance();
        // the engine: a new process starts on the Earth, at Greenwich, with nothing selected and
        // with no comets, asteroids or satellites until its first download
        SkyObjectID earth = new SkyObjectID();
        SkyObjectID.setEarthSkyObjectID(earth);
        SkyChart.setHomeObjectID(earth);
        SkyChart.setLocation(0, Math.toRadians(51.4769), 0);
        SkyChart.setTimeZone(0);
        SkyChart.setSelectedObject(null);
        File none = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.skydat");
        none.createNewFile();
        SkyChart.updateSolarSystemData(0, new MutableInt(), none.getPath());
        // Parse's set-up, which the next test's application starts again
        ParseReset.destroy();
    }
}
