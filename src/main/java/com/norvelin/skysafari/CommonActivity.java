package com.norvelin.skysafari;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Base of the app's activities. It holds the edition flags that MyApplication.checkAppFlavor sets,
 * the activity the app is showing, the app theme with its tint colour, and the remembered scroll
 * positions of the object lists.
 */
public class CommonActivity extends Activity {

    // Edition flags: at most one edition is set, once per process; the rest stay false.
    public static boolean SKY_SAFARI_LITE;
    public static boolean SKY_SAFARI_PLUS;
    public static boolean SKY_SAFARI_PRO;
    public static boolean PLUTO_SAFARI;
    public static boolean SKY_PORTAL;
    public static boolean STAR_SEEK;
    public static boolean STELLA_ACCESS;
    public static boolean SKY_WEEK;
    public static boolean SKY_BOX;
    public static boolean STARRY_NIGHT_HS;
    public static boolean STARRY_NIGHT_MS;
    public static boolean STARRY_NIGHT_COL;
    public static boolean STARRY_NIGHT_EDU;

    /** Running on a Chrome OS device. */
    public static boolean FOR_CHROME;

    public static String appName;
    public static int appID;

    /** The activity in front, or the main activity while it is being created. */
    public static Activity currentActivity;
    public static Activity lastCreatedActivity;

    /** Preference key: whether a red overlay covers a system keyboard in night vision. */
    public static final String SHOW_RED_KEYBOARD_OVERLAY = "ShowRedKeyboardOverlay";

    // First visible row and its pixel offset of each object list, by the list's row in its
    // parent list: built-in lists (kind 0) and observing lists (any other kind).
    static int[] subSearchTopForBuiltInLists;
    static int[] subSearchScrollPointsForBuiltInLists;
    static int[] subSearchTopForObsLists;
    static int[] subSearchScrollPointsForObsLists;

    /** App theme: 1 classic, 2 onyx, 3 night vision; 0 until read from the preferences. */
    private static int appTheme;
    /** Colour style the tint follows (0 default, 1 classic, 2 onyx); -1 until known. */
    private static int tintColorStyle = -1;

    public static String appName() {
        return appName;
    }

    /**
     * The theme comes from the "AppTheme" preference (2 when never set) on first use; later it is
     * what setAppTheme was given.
     */
    public static int getAppTheme() {
        if (appTheme == 0) {
            appTheme = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getInt("AppTheme", Settings.kOnyxAppTheme);
        }
        return appTheme;
    }

    /** The caller stores the theme in the "AppTheme" preference itself. */
    public static void setAppTheme(int theme) {
        appTheme = theme;
    }

    /**
     * Accent colour of controls, underlines and highlights: red in night vision, otherwise set by
     * the colour style (the one saved in the current settings until setWindowTintColor is given
     * one).
     */
    public static int getTintColor() {
        if (getAppTheme() == Settings.kNightVisionAppTheme) {
            return 0xffff0000;
        }
        if (tintColorStyle < 0) {
            tintColorStyle = Settings.readCurrentColorStyle();
        }
        if (tintColorStyle == Settings.kClassicAppTheme) {
            return 0xffffc040;
        } else if (tintColorStyle == Settings.kOnyxAppTheme) {
            return 0xffb0b0b0;
        }
        return 0xff3fa9f5;
    }

    /** Takes the colour style for the tint and applies the theme to the current activity. */
    public static void setWindowTintColor(int colorStyle) {
        tintColorStyle = colorStyle;
        if (currentActivity instanceof CommonActivity) {
            ((CommonActivity) currentActivity).setWindowTintColor();
        }
    }

    /** Colours the status bar like the app's own bars: dark red in night vision, black otherwise. */
    public void setWindowTintColor() {
        getWindow().setStatusBarColor(getAppTheme() == Settings.kNightVisionAppTheme ? 0xff200000 : 0xff000000);
    }

    public static int getLastSubSearchVisiblePos(int row, int kind) {
        return (kind == 0 ? subSearchScrollPointsForBuiltInLists : subSearchScrollPointsForObsLists)[row];
    }

    public static int getLastSubSearchTop(int row, int kind) {
        return (kind == 0 ? subSearchTopForBuiltInLists : subSearchTopForObsLists)[row];
    }

    public static void setLastSubSearchVisiblePos(int row, int pos, int kind) {
        (kind == 0 ? subSearchScrollPointsForBuiltInLists : subSearchScrollPointsForObsLists)[row] = pos;
    }

    public static void setLastSubSearchTop(int row, int top, int kind) {
        (kind == 0 ? subSearchTopForBuiltInLists : subSearchTopForObsLists)[row] = top;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastCreatedActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }
}
