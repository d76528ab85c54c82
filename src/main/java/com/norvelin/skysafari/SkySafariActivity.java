/*
 * Main activity of the sky-chart app, as far as shown: it keeps a set of per-edition identifiers
 * and feature switches, works out once whether the device has a tablet-sized screen, finds the
 * audio-tour and pronunciation files for the selected object, and routes "add to observing list"
 * either straight to the callback or through a picker fragment. The adjust* methods re-apply
 * visibility and color to the HUD, time-flow, toolbar and telescope views from the current
 * Settings, the app theme and orbit or telescope state. They dereference the view fields and
 * settings directly, so those must be assigned before any adjust* method runs. State shared across
 * instances lives in static fields, including the cached IS_TABLET result and the one-shot
 * shown/alert flags.
 */
package com.norvelin.skysafari;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Random;

/**
 * The class implements many listener and callback interfaces so one instance can be the target for
 * dialogs, media, clicks, layout, menus, permissions, user data and list picking;
 * addToObservingList, for example, hands itself to the picker fragment as its listener.
 */
public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener,
        UserDataListener, ElementsDownloaderCallback {

    public static final String TAG = "SkySafari";

    private static final String ASK_TO_RATE_LAUNCH_COUNT_KEY = "AskToRateLaunchCount";
    private static final String LAUNCH_COUNT_KEY = "LaunchCount";
    /**
     * Number of launches to wait between rating prompts, read together with the two launch-count
     * keys above.
     */
    private static final int LAUNCHES_BETWEEN_ASK_TO_RATE = 5;
    private static final String VOICE_CONTROL_ENABLED_KEY = "VoiceControlEnabled";
    public static final String LESSONS_HIDDEN_KEY = "LessonsHidden";
    public static final String SKY_WEEK_MODE = "SkyWeekMode";
    public static final String VIEW_SETTINGS_MODE = "ViewSettingsMode";
    public static final String CURRENT_SETTINGS_NAME = "[CurrentSettings].skyset";
    public static final String GUIDE_SETTINGS_NAME = "[GuideSettings].skyset";
    public static final String PANORAMAS_DIR = "Horizon Panoramas";
    /**
     * Request code for the location permission request; the permission result callback compares it
     * to tell this request apart from others.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 200;
    /**
     * One sixtieth of the field of view per scroll step; with a 60 degree field, one step moves 1
     * degree.
     */
    private static final double FRACTION_OF_FOV_PER_SCROLL = 0.016666666666666666;
    private static final boolean USE_CALENDAR = true;

    public static final int UPDATE_MILLIS = 1000;
    /**
     * A 50 ms tick gives 20 time-flow steps per second, against the 1000 ms general update
     * interval above.
     */
    public static final int TIME_FLOW_MILLIS = 50;

    // sounds
    public static final int LOCAL_NOTIFICATION_SND = R.raw.local_notification;
    public static final int SCOPE_CONNECTED_SND = R.raw.scope_connect;
    public static final int SCOPE_DISCONNECTED_SND = R.raw.scope_disconnect;
    public static final int SCOPE_ERROR_SND = R.raw.scope_error;
    public static final int SCOPE_GOTO_SND = R.raw.scope_go_to;
    public static final int SELECT_OBJECT_SND = R.raw.select_object;
    public static final int SELECT_OBJECT_SND_1 = R.raw.object_select_mod_1;
    public static final int SELECT_OBJECT_SND_2 = R.raw.object_select_mod_2;
    public static final int SELECT_OBJECT_SND_3 = R.raw.object_select_mod_3;
    public static final int SELECT_OBJECT_SND_4 = R.raw.object_select_mod_4;
    public static final int SELECT_OBJECT_SND_5 = R.raw.object_select_mod_5;
    public static final int SELECT_OBJECT_SND_6 = R.raw.object_select_mod_6;
    public static final int ZOOM_IN_SND = R.raw.zoom_in;
    public static final int ZOOM_OUT_SND = R.raw.zoom_out;

    /**
     * Static, so it outlives any one activity object and is shared by everything in the process.
     */
    public static SkySafariActivity currentInstance;

    /**
     * These statics keep their values while the process lives, so a "shown" flag set by one
     * activity instance also holds for the next one.
     */
    private static long lastShowNotificationTime;
    private static int telError = 0;
    private static boolean quickStartShown = false;
    private static boolean unlockShown = false;
    private static boolean brightMoonAlertShown = false;
    private static boolean userInformedDeviceIsIncompatible = false;
    private static boolean sFocuserWasCalibrating = false;

    private boolean reconnectScope;

    /**
     * Direction of time flow: negative runs backward, positive runs forward, zero leaves both
     * direction toggles unchecked in adjustTimeFlowBtns.
     */
    int timeFlowSign;

    View blackView;
    VideoView videoView;
    ImageView imageView;
    String expansionFileName;
    String expansionURL;
    long expansionFileSize;

    // hud buttons
    ImageButton recordBtn;
    ImageButton zoomInBtn;
    ImageButton zoomOutBtn;
    ImageButton flyInBtn;
    ImageButton flyOutBtn;
    ImageButton currentListBtn;
    ImageButton toggleToolbarBtn;
    ImageButton homeBtn;
    ImageButton skyBoxTonightBtn;
    ImageButton skyBoxScopeBtn;
    ImageButton skyBoxMenuBtn;
    ImageButton skyBoxSearchBtn;
    ImageButton onScreenInfoBtn;

    public Dialog currentDialog;

    Context context;
    DisplayMetrics metrics;
    Settings settings;

    RelativeLayout mainContentView;
    RelativeLayout chartViewHolder;
    ChartView chartView;
    View chartButtons;
    LinearLayout skyGuideHolder;
    HorizontalScrollView mainToolbar;
    ArrayList<Button> toolbarBtns;

    Handler timeFlowTimer;
    Runnable timeFlowTimerTask;
    boolean timeFlowTimerRunning;

    // timeflow and timestep UI
    private static final int TIMEFLOW_NUM_BUTTONS = 5;
    /**
     * Slot positions in timeFlowActionBtns; the backward and forward slots must hold ToggleButtons
     * because adjustTimeFlowBtns casts them.
     */
    private static final int TIMEFLOW_BACKWARD_INDEX = 0;
    private static final int TIMESTEP_BACKWARD_INDEX = 1;
    private static final int TIMEFLOW_NOW_INDEX = 2;
    private static final int TIMESTEP_FORWARD_INDEX = 3;
    private static final int TIMEFLOW_FORWARD_INDEX = 4;

    // the backward and forward entries are ToggleButtons
    Button[] timeFlowActionBtns = new Button[TIMEFLOW_NUM_BUTTONS];

    private boolean firstChar = true;
    private boolean trailingPeriod = false;
    /**
     * Prints up to eight fractional digits with no trailing zeros, so 2.50 becomes "2.5" and 3.0
     * becomes "3".
     */
    private DecimalFormat multiplierFormatter = new DecimalFormat("#.########");
    /**
     * Separator taken from the default locale when the activity is constructed, so it is ',' or
     * '.' according to the locale at that time.
     */
    private char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

    private TimeFlowUnitsController timeFlowUnitsController;

    UnderlinedButton timeFlowMultiplierBtn;
    Button timeFlowBtn;
    View timeFlowView;
    SelectableTimeLabel timeFlowTimeLabel;
    private double lastTimeFlowTime;

    View scopeSlewPadHolder;
    View scopeControlView;
    View scopeControlMainView;
    View scopeControlCEConnectView;
    View scopeControlCEAlignView;
    Button focuserBtn;
    Button scopeBtn;
    SplitSlewPad scopeLeftSlewPad;
    SplitSlewPad scopeRightSlewPad;
    SplitSlewPad scopeTiltToSlewBtn;
    Handler scopeUpdateTimer;
    Runnable scopeUpdateTimerTask;
    boolean scopeUpdateTimerRunning;
    boolean connectingScope;
    private String telComLog;

    Button searchBtn;
    Button calendarBtn;
    Button cosmosCollectionBtn;
    Button apolloMissionsBtn;
    Button liveSkyBtn;
    Button helpBtn;
    Button shareBtn;
    Button centerBtn;
    View centerBtnSpacer;
    Button compassBtn;
    Button infoBtn;
    Button nightVisionBtn;
    Button observeBtn;
    Button selectionBtn;
    Button settingsBtn;
    Button skyBoxInfoBtn;
    Button skyGuideBtn;
    Button tonightBtn;

    ScopeController scopeController;
    public static FocuserControlFragment focuserControlFragment;
    ObjectAnimator

    skyBoxScopeAnim;
    boolean doingLiveAdjust;
    TextView locationLabel;
    TextView centerCoordsLabel;
    TextView dateTimeLabel;
    TextView fovLabel;
    TextView fpsLabel;
    TextView statusInfoLabel;
    TextView skyBoxStatusLabel;
    View statusLabels;
    ViewAnimator statusBar;
    Handler updateTimer;
    Runnable updateTimerTask;
    boolean updateTimerRunning;
    private int failedUpdates;
    Handler meteorShowerTimer;
    Runnable meteorShowerTimerTask;
    boolean meteorShowerTimerRunning;
    Handler skyBoxStatusHandler;
    Runnable skyBoxStatusTask;
    ProgressDialog progressDialog;

    // fade animations
    Animation fadeInAnim;
    Animation fadeOutAnim;

    String audioTourFilePath;
    String pronounceFilePath;

    private static final int SHOW_LIST_IN_GALAXY_VIEW = 4;
    private static final int SELECT_NEXT_OBJECT = 2;
    private static final int SURPRISE_ME = 3;
    private static final int SHOW_CURRENT_LIST = 0;
    private static final int UNHIGHLIGHT_LIST = 1;

    public static final int NO_ACTION = 0;

    public static Bundle onResumeBundle;

    private static final String QUICK_CE_HELP_SHOWN = "QuickCEHelpShown";
    /**
     * Key name is built from the fixed hex constant printed in decimal with %d.
     */
    public static final String LAST_ORBIT_UPDATE_TIME_KEY = String.format("LastOrbitUpdateTime-%d", 0x06000000);
    public static final String HIGHLIGHTED_LIST_NAME_KEY = "HighlightedListName";
    public static final String DOCUMENTS_PREFIX = "${Documents}/";

    double lastSkyBoxHighlightedListSeconds;

    boolean slewToChartCenter;
    double targetCenterLatitude;
    double targetCenterLongitude;

    // sensors and compass
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    SensorFusion sensorFusion;
    double altitude;
    double azimuth;
    boolean compassOn;
    boolean compassOnFromButton;
    boolean oldCompassOn;
    long lastCompassTurnOnTime;
    long lastCompassUpdate;
    boolean lastFacingDown;
    long startFacingUpMillis;
    private long lastMoveTick;

    SkyObjectID oldSelectedObjID;
    boolean oldSelectedObjLocked;
    private boolean hasCurrentList;

    boolean hasSDCard;
    boolean haveCheckedLocationPermission;
    boolean haveDrawnChart;
    boolean ignoreBackButton;
    boolean isInForeground;
    boolean justCreated;
    boolean paused;
    boolean readyToDraw;
    boolean validLocation;
    boolean waitingForLayout;
    String settingsFileFromIntent;

    SkyBox skyBox;
    SkyGuideController skyGuideController;

    boolean skyWeekMode;
    boolean viewSettingsMode;
    private boolean loadingSettingsWithFade;

    /**
     * These widths are non-final statics, so code elsewhere can change them for every instance.
     */
    private static int SKY_GUIDE_WIDTH = 286;
    private static int TOOLBAR_BTN_WIDTH = 54;

    private LicenseChecker_LVL licenseChecker;

    Random rand = new Random();

    /**
     * Night vision means app theme value 3; adjustHudColor tests the same value directly instead
     * of calling this method.
     */
    public static boolean isNightVision() {
        return getAppTheme() == 3;
    }

    @Override
    public void elementsDownloadDone() {
        // Once the elements download finishes, the current user data's cached sky object
        // validations are cleared.
        UserData.currentUserData().clearSkyObjectValidations();
    }

    /**
     * Editions are checked in this order; an edition with none of these three flags falls back to
     * appName().
     */
    public static String appExternalStorageName() {

        if (SKY_SAFARI_LITE) {
            return "SkySafari";
        } else if (SKY_SAFARI_PLUS) {
            return "SkySafari 6 Plus";
        } else if (SKY_SAFARI_PRO) {
            return "SkySafari 6 Pro";
        } else {
            return appName();
        }

    }

    public static String flurryApplicationKey() {

        // Each edition gets its own key string; if no edition flag is set, the empty string is
        // returned.
        if (SKY_SAFARI_LITE) {
            return "YOUR_FLURRY_API_KEY_SKY_SAFARI_LITE";
        } else if (SKY_SAFARI_PLUS) {
            return "YOUR_FLURRY_API_KEY_SKY_SAFARI_PLUS";
        } else if (SKY_SAFARI_PRO) {
            return "YOUR_FLURRY_API_KEY_SKY_SAFARI_PRO";
        } else if (STARRY_NIGHT_COL) {
            return "YOUR_FLURRY_API_KEY_STARRY_NIGHT_COL";
        } else if (STARRY_NIGHT_HS) {
            return "YOUR_FLURRY_API_KEY_STARRY_NIGHT_HS";
        } else if (STARRY_NIGHT_MS) {
            return "YOUR_FLURRY_API_KEY_STARRY_NIGHT_MS";
        } else if (SKY_PORTAL) {
            return "YOUR_FLURRY_API_KEY_SKY_PORTAL";
        } else if (PLUTO_SAFARI) {
            return "YOUR_FLURRY_API_KEY_PLUTO_SAFARI";
        } else if (STAR_SEEK) {
            return "YOUR_FLURRY_API_KEY_STAR_SEEK";
        } else if (STELLA_ACCESS) {
            return "YOUR_FLURRY_API_KEY_STELLA_ACCESS";
        } else if (SKY_BOX) {
            return "YOUR_FLURRY_API_KEY_SKY_BOX";
        }

        return "";

    }

    public static boolean hasEquipmentAndFOVs() {

        // True only for the editions listed here.
        return SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS;
    }

    public static boolean hasPush() {
        return SKY_SAFARI_LITE || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS
                || STAR_SEEK || SKY_PORTAL || SKY_BOX || PLUTO_SAFARI || STARRY_NIGHT_EDU;
    }

    public static String getOneSignalApplicationId() {

        // Same edition-by-edition choice as the key method above; editions not listed get the
        // empty string.
        if (SKY_SAFARI_LITE) {
            return "YOUR_ONESIGNAL_APP_ID_SKY_SAFARI_LITE";

        } else if (SKY_SAFARI_PLUS) {
            return "YOUR_ONESIGNAL_APP_ID_SKY_SAFARI_PLUS";

        } else if (SKY_SAFARI_PRO) {
            return "YOUR_ONESIGNAL_APP_ID_SKY_SAFARI_PRO";

        } else if (SKY_PORTAL) {
            return "YOUR_ONESIGNAL_APP_ID_SKY_PORTAL";

        } else if (PLUTO_SAFARI) {
            return "YOUR_ONESIGNAL_APP_ID_PLUTO_SAFARI";

        } else if (STAR_SEEK) {
            return "YOUR_ONESIGNAL_APP_ID_STAR_SEEK";

        } else if (STELLA_ACCESS) {
            return "YOUR_ONESIGNAL_APP_ID_STELLA_ACCESS";

        } else if (SKY_BOX) {
            return "YOUR_ONESIGNAL_APP_ID_SKY_BOX";

        } else {
            return "";
        }
    }

    public static int getOnResumeAction() {
        return onResumeAction;
    }

    /**
     * Sets both path fields to a path relative to its folder ("SkyAudio" or "Pronunciations" plus
     * the file name), or leaves a field null when none of the object's names has a matching file.
     */
    private void getSoundFilesForSelectedObject() {

        // make sure we clear out the old file paths
        audioTourFilePath = null;
        pronounceFilePath = null;

        SkyObject obj = SkyChart.getSelectedObject();
        int nameCount;
        // Room for at most 16 names; nameCount is how many the chart actually filled.
        String[] nameArray = new String[16];

        nameCount = SkyChart.getSkyObjectNameArray(obj.cSkyObjectPtr, nameArray, nameArray.length);

        // Names are tried in order and a path is only searched for while it is still null, so the
        // first name that matches wins; with three names where only the second has an .mp4, the
        // audio path comes from the second name.
        for (int i = 0; i < nameCount; i++) {
            // these editions stop searching once both files have been found
            if ((SKY_PORTAL || SKY_SAFARI_PLUS || SKY_SAFARI_PRO)
                    && (audioTourFilePath != null) && (pronounceFilePath != null)) {
                return;
            }
            if (audioTourFilePath == null) {
                audioTourFilePath = ObjectInfoFragment.findFilenameForObjectInDirectory(nameArray[i], 0, "SkyAudio", "", ".mp4");
                // The finder's result is prefixed with its folder name and the platform separator.
                if (audioTourFilePath != null)
                    audioTourFilePath = "SkyAudio" + File.separator + audioTourFilePath;
            }
            if (pronounceFilePath == null) {
                pronounceFilePath = ObjectInfoFragment.findFilenameForObjectInDirectory(nameArray[i], 0, "Pronunciations", "", ".mp3");
                if (pronounceFilePath != null)
                    pronounceFilePath = "Pronunciations" + File.separator + pronounceFilePath;
            }
        }

    }

    /**
     * Uses the shared currentActivity, which must be set before this is called.
     */
    public static boolean isRunningOnTablet() {
        return isRunningOnTablet(currentActivity);
    }

    public static boolean isRunningOnTablet(Activity activity) {

        // IS_TABLET below zero means not yet computed; after the first call the cached 0 or 1 is
        // reused and later activities are not measured again.
        if (IS_TABLET < 0) {

            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Square of scaledDensity, so dividing squared pixel lengths by it gives the squared
            // diagonal in scaled units.
            float diagonalDpi =
                    metrics.scaledDensity * metrics.scaledDensity;
            Point size = new Point();
            display.getSize(size);

            // a screen diagonal of more than 1000 scaled pixels counts as a tablet
            IS_TABLET = (float) (size.x * size.x + size.y * size.y) / diagonalDpi > 1000*1000 ? 1 : 0;
        }

        return (IS_TABLET == 1);

    }

    public void addToObservingList() {
        // Does nothing unless SCParse reports it can parse.
        if (!SCParse.doesParse()) {
            return;
        }
        // with just one existing list the picker is skipped
        final ArrayList<ObservingList> observingLists = UserData.currentUserData().getObservingLists();
        // With exactly one list the object goes straight to observingListPicked; with zero or
        // several lists the picker fragment is shown, and it calls back into this activity.
        if (observingLists.size() == 1) {
            observingListPicked(observingLists.get(0));
        } else {
            ObservingListsFragment observingListsFragment = new ObservingListsFragment();
            observingListsFragment.listPickedListener = this;
            CommonFragment.addFragment(observingListsFragment, R.id.mainContentView);
        }

    }

    /**
     * Orbit mode swaps the zoom buttons for the fly-in and fly-out buttons; home shows only in
     * orbit, and the current-list button only outside orbit when there is a current list, both
     * hidden on a secondary viewer.
     */
    public void adjustButtonVisibility() {

        boolean inOrbit = SkyChart.inOrbitMode();

        zoomInBtn.setVisibility(inOrbit ? View.GONE : View.VISIBLE);
        zoomOutBtn.setVisibility(inOrbit ? View.GONE : View.VISIBLE);
        // Pluto Safari never changes the current-list button's visibility here.
        if (!PLUTO_SAFARI) currentListBtn.setVisibility(hasCurrentList && !inOrbit && !isSecondaryViewer() ? View.VISIBLE : View.GONE);
        flyInBtn.setVisibility(inOrbit ? View.VISIBLE : View.GONE);
        flyOutBtn.setVisibility(inOrbit ? View.VISIBLE : View.GONE);
        homeBtn.setVisibility(inOrbit && !isSecondaryViewer() ? View.VISIBLE : View.GONE);

    }

    /**
     * Picks one color for all HUD image buttons from the color style: in night vision style 2
     * gives 0xff000000 and any other style 0xffff0000; otherwise style 1 gives 0xffffffff, style 2
     * gives 0xff000000 and any other style the tint color.
     */
    public void adjustHudButtonColor() {

        int colorStyle = settings.getColorStyle();
        int color;
        if (isNightVision()) {
            color = colorStyle == 1 ? 0xffff0000 : colorStyle == 2 ? 0xff000000 : 0xffff0000;
        } else {
            color = colorStyle == 1 ? 0xffffffff : colorStyle == 2 ? 0xff000000 : getTintColor();
        }

        // MULTIPLY scales each icon pixel by the chosen color, so a white icon takes the color
        // exactly.
        toggleToolbarBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        recordBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        zoomInBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        zoomOutBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        flyInBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        flyOutBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        homeBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        currentListBtn.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Like adjustHudButtonColor but for the HUD as a whole; outside night vision a style other
     * than 0, 1 or 2 leaves the HUD color unchanged rather than falling back to the tint.
     */
    public void adjustHudColor() {

        int colorStyle = settings.getColorStyle();

        if (getAppTheme() == 3) {
            if (colorStyle == 2) setHudColor(0xff000000);
            else setHudColor(0xffff0000);
        } else {
            if (colorStyle == 0) setHudColor(getTintColor());
            else if (colorStyle == 1) setHudColor(0xffffffff);
            else if (colorStyle == 2) setHudColor(0xff000000);
        }
    }

    public void adjustTimeFlowColor() {
        Utility.colorize(timeFlowView, true, true);
        // The separator may not exist in every layout, hence the null check.
        View separatorView = findViewById(R.id.timeflow_multiplier_separator);

        if (separatorView != null) {
            Utility.colorize(separatorView, true, true);
        }
    }

    public void adjustTimeFlowBtns() {
        ToggleButton toggleBtn;

        toggleBtn = (ToggleButton) timeFlowActionBtns[TIMEFLOW_BACKWARD_INDEX];
        // The backward toggle is checked only while timeFlowSign is negative and the forward
        // toggle only while it is positive, so at most one is checked.
        toggleBtn.setChecked(timeFlowSign < 0);
        Utility.colorize(toggleBtn, true, true);

        toggleBtn = (ToggleButton) timeFlowActionBtns[TIMEFLOW_FORWARD_INDEX];
        toggleBtn.setChecked(timeFlowSign > 0);
        Utility.colorize(toggleBtn, true, true);
    }

    public void adjustTimeFlowUnits() {
        // Only forwards to updateTimeFlowUnitsBtn.
        updateTimeFlowUnitsBtn();
    }

    public void adjustToolbarColor() {

        Utility.colorize(mainToolbar, true, true);

        // In night vision this stops after colorizing, leaving the scroll bar and separator as
        // colorize set them.
        if (isNightVision()) return;

        // Outside night vision the scroll bars are turned back on and the separator's color filter
        // is removed, so it draws its own background color.
        Utility.setScrollBarsEnabled(mainToolbar, true);

        View toolbarSeparator = mainToolbar.findViewById(R.id.main_toolbar_separator);

        toolbarSeparator.getBackground().setColorFilter(null);
    }

    public void adjustScopeConnectView() {

        // The SKY_BOX edition leaves these views untouched.
        if (SKY_BOX) return;

        // For Celestron AUX the main controls show only while the telescope is open and the
        // connect view shows otherwise; the align view is always hidden here, for every scope
        // type.
        if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
            boolean isConnected = Telescope.isTelescopeOpen();
            scopeControlMainView.setVisibility(isConnected ? View.VISIBLE : View.GONE);
            scopeControlCEConnectView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            scopeControlCEAlignView.setVisibility(View.GONE);
        } else {
            scopeControlMainView.setVisibility(View.VISIBLE);
            scopeControlCEConnectView.setVisibility(View.GONE);
            scopeControlCEAlignView.setVisibility(View.GONE);
        }
    }

    private void adjustScopeControlColor() {
        // The controller may not exist yet, in which case there is nothing to recolor.
        if (scopeController != null) {
            scopeController.adjustScopeControlColor();
        }
    }

}
