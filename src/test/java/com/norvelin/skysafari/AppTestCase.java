package com.norvelin.skysafari;

import android.os.AsyncTask;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import webstub.WebServer;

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

    /** Runs the main thread until the app's background work has brought about a state. */
    protected static void waitFor(BooleanSupplier state) throws Exception {
        for (int i = 0; i < 400 && !state.getAsBoolean(); i++) {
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
    public void endProcess() {
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        if (server != null)
            server.stop();
        // the theme; the next test's app reads it anew
        CommonActivity.setAppTheme(0);
        // the engine's home (orbit mode) and place: a new process starts on the Earth, at Greenwich
        SkyObjectID earth = new SkyObjectID();
        SkyObjectID.setEarthSkyObjectID(earth);
        SkyChart.setHomeObjectID(earth);
        SkyChart.setLocation(0, Math.toRadians(51.4769), 0);
        SkyChart.setTimeZone(0);
        // Parse's set-up, which the next test's application starts again
        ParseReset.destroy();
    }
}
