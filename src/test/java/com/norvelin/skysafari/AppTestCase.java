package com.norvelin.skysafari;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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

    @After
    public void stopCloud() {
        // Parse keeps its set-up in static fields, and the next test's application starts it again
        ParseReset.destroy();
    }
}
