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
 *
 * Drives the main chart screen. It applies the colour theme to the status bar, toolbar and overlay
 * controls, selects and centres sky objects, and runs telescope alignment and connection through
 * confirmation dialogs. Settings supplies the theme, scope type and animation choices. SkyChart
 * holds the selected object, which both centring and alignment read. Startup helpers check camera
 * support and record it in shared preferences before continuing to post-license tasks; others
 * check for announcements and expiry and delete temporary files. The toolbar is rebuilt from a
 * stored order string every time configureToolbar runs.
 *
 * Sets up the app's storage folders, records sky-object observations to the signed-in user's cloud
 * data, and finishes or tears down telescope connections. It also schedules orbital-element
 * refreshes, shows one-time startup prompts and the rating prompt, and steps simulated time. These
 * methods share the activity's settings, chartView, scopeController and SkyBox objects. Static
 * flags and telError outlive any single instance. Connection results reach finishConnectingScope
 * through telError. SharedPreferences counters (LaunchCount, AskToRateLaunchCount, the
 * orbit-update time) carry state between launches. The startup path runs doPostLicenseTasks, then
 * doPostDownloadSkyBoxTasks, then doRatingAlert.
 *
 * Runs the main sky chart screen: it holds the chart view, its overlay buttons, the status bar and
 * the loaded Settings, and keeps them in step as the location, login state, user data and incoming
 * files change. Incoming intents are sniffed by content, not by extension; settings files are
 * copied to the cache and then read into Settings, either at once or later once assets are
 * downloaded. Loading a settings file from the app goes through a black fade view, so the chart is
 * hidden while Settings is rewritten. Edition flags such as SKY_SAFARI_PRO and SKY_BOX choose the
 * toolbar layout, the magnitude limits and the label format.
 *
 * Runs the main chart screen. It keeps references to the chart, its buttons and labels, and a set
 * of mode flags. onClick sends each button tap to the matching feature method. onBackPressed
 * handles the back key across the fragment back stack, and onConfigurationChanged resizes the slew
 * pads and repositions open fragments after rotation. migrateFilesFrom moves user files from an
 * older directory into their current locations and rescans saved settings only at the end, so the
 * scan sees the moved files. Callbacks reach the activity through the static currentInstance.
 *
 * Builds the main sky chart screen when the activity is created and wires its controls to the
 * shared chart, telescope and settings state. onCreate runs in a fixed order: native and login
 * setup first, then four self-reposting Handler timers, then super.onCreate, the layout, and the
 * views for either the full toolbar layout or the SKY_BOX layout. After that it creates Settings,
 * handles a view intent, installs the chart view, starts the sensors and the license step, and
 * applies the per-edition chart limits. Registering for notifications and user data comes last.
 * Many fields stay null when their layout branch is not taken, so later code has to check which
 * layout is active.
 *
 * Hosts the main sky chart screen and ties the app's lifecycle, input, billing and media playback
 * to it. onStart and onResume start services, reload settings, restart timers, sensors and time
 * flow, and register a purchase listener. onPause and onDestroy save state and tear these down
 * again in the reverse direction. Key presses pan and zoom the chart through SkyChart and always
 * ask chartView to redraw. The static currentInstance and onResumeBundle, and flags such as
 * justCreated, paused and timeFlowSign, carry state between these callbacks, so their order
 * matters.
 *
 * Main sky-chart screen that keeps the chart's side controls in step with shared chart, settings
 * and telescope state. refreshHighlightedList loads the highlighted list into SkyChart and sets
 * hasCurrentList, which positionChartButtons then reads to size and lift the zoom/fly button
 * column above the telescope or time-flow panel. Time-flow methods push the multiplier from
 * settings into SkyChart's animation step and render the multiplier button's label with singular
 * or plural units. Other methods restart timers after an interruption, lock or free screen
 * rotation, step through the highlighted list, and open web, store and camera fragments in the
 * main content view.
 *
 * Opens the app's screens and menus over the sky chart. Most show methods build a fragment, set
 * its fields and add it to R.id.mainContentView. Several first call hideFragments() and open
 * nothing when it returns true, so a tap while something is already shown doesn't stack a second
 * screen. The Observe and selection menus are popups anchored above their buttons, and every item
 * dismisses its popup after acting. showImageInChart cross-fades a full-screen image over the
 * chart by sharing blackView and the two fade animations. showNotification works through the
 * static currentInstance after a delay.
 *
 * Drives the main chart screen: status labels, fragments for the calendar, tonight's summary and
 * unlocking, telescope slewing and connection, and several Handler-driven timers. Each timer pairs
 * a Handler, a Runnable and a running flag. Start methods post only when the flag is false and the
 * Handler exists, and stop methods clear the flag and remove the pending callback. Connecting
 * copies chart location and time plus settings into Telescope, retries the open, and hands the
 * result to finishConnectingScope on the UI thread, or to a mode-choice dialog that calls it
 * later. Callbacks reach the activity through the static currentInstance.
 *
 * Drives the main sky chart screen's controls. These cover random picks from the highlighted list,
 * the date label and time-flow animation (step size, typed multiplier, timer). They also toggle
 * the compass, measurement, theme, telescope panel, sky guide, toolbar and orbit mode. Most
 * methods change SkyChart's global state or the shared Settings and then call
 * chartView.setNeedsDisplay() to redraw. The time-flow and telescope panels are mutually
 * exclusive: opening one closes the other, and both then reposition the chart buttons. timeFlowAmt
 * computes the step in days and scales it by the settings multiplier before SkyChart uses it as
 * the animation step.
 *
 * Runs the main sky-chart screen's periodic work. In real-time mode it moves the chart's time
 * forward, and when the compass is on it steers the chart from the device's orientation sensors.
 * It fills the heads-up labels with the center coordinates and field of view, and it polls a
 * connected telescope. Work that changes the chart runs inside blocks synchronized on the chart
 * view's renderer. updateScope reads the scope position, keeps the focuser limits and position in
 * settings, reacts to StarSense alignment states with dialogs, and disconnects after repeated
 * failed reads. gravityChanged can turn the compass on when the device is tipped up from facing
 * down, and updateForCompass then turns the sensor rotation matrix into the chart center.
 *
 * Links the main chart screen's controls to the shared SkyChart state. Selecting an object updates
 * the scope controller, the meteor-shower timer, the optional SkyBox label and the history list.
 * Touch and click listeners change field angle, orbit distance and time flow while holding the
 * chart renderer's lock. The nested NotificationMgr cancels earlier alarms, moves the chart's
 * Julian date to now and then to one day later to collect rise and flare events, schedules exact
 * wake-up alarms for them, and restores the date. NotificationMgr reads the static
 * currentInstance, so it does nothing while that is null.
 */
package com.norvelin.skysafari;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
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
     *
     * A single static reference to the activity. configureToolbar reads the default button order
     * through it.
     *
     * Anonymous save callbacks reach the activity through this field rather than through a
     * captured reference, so it must be set before those callbacks fire.
     *
     * Read in onBackPressed and in the delayed rotation runnable to reach the fragment manager, so
     * it must point at the live activity whenever those run.
     *
     * Points to the most recent instance. It is assigned near the top of onCreate, before the
     * layout exists.
     *
     * Set in onStart and cleared in onDestroy only while it still points at this activity, so a
     * newer instance is never wiped by an older one's teardown.
     *
     * Static handle to the running activity, used here as the Context for reading preferences in
     * readExtensionDatabases.
     *
     * Set elsewhere; the delayed notification runnable acts on whatever instance this holds when
     * it runs, not on the instance that scheduled it.
     *
     * Read by dialog and Runnable callbacks instead of the enclosing instance, and checked for
     * null before the mode-choice dialog is built.
     *
     * Read by NotificationMgr, which returns at once while this is null.
     */
    public static SkySafariActivity currentInstance;

    /**
     * These statics keep their values while the process lives, so a "shown" flag set by one
     * activity instance also holds for the next one.
     *
     * Static, so the one-second notification debounce holds across activity instances.
     */
    private static long lastShowNotificationTime;
    /**
     * Result code consumed by finishConnectingScope: 0 is success, -10 selects the
     * wireless-connection message, and any other value is treated as a non-responding scope. The
     * Celestron AUX path overwrites it with the result of celestronOnConnect.
     *
     * Static and shared between the open loop and the mode-choice dialog callback, so a choice
     * made in the dialog overwrites the open result.
     */
    private static int telError = 0;
    /**
     * These three flags are static, so each SkyBox startup prompt is shown at most once per
     * process, even if the activity is recreated.
     */
    private static boolean quickStartShown = false;
    private static boolean unlockShown = false;
    private static boolean brightMoonAlertShown = false;
    /**
     * Static, so the incompatible-device alert is shown at most once per process, even if the
     * activity is recreated.
     */
    private static boolean userInformedDeviceIsIncompatible = false;
    /**
     * Static, so the value is shared by every instance of the activity. updateScope sets it while
     * the Celestron AUX focuser is calibrating and clears it on the first poll after calibration
     * ends, which is the poll that reads the calibrated limits back.
     */
    private static boolean sFocuserWasCalibrating = false;

    /**
     * Below zero until isRunningOnTablet(Activity) has measured the screen, then 1 or 0.
     */
    private static int IS_TABLET = -1;

    /**
     * Shared with other screens and with Settings: keepScreenOn is set by
     * Settings.setPreventAutoLock and applied to the window in onResume, staticCompassOn follows
     * compassOn for screens without the activity, and the lastSearch pair keeps the scroll
     * position of the search and list screens.
     */
    public static boolean keepScreenOn;
    public static boolean staticCompassOn;
    public static int lastSearchVisiblePos;
    public static int lastSearchTop;

    /**
     * When true, a failed open is retried every second until the deadline, and the post-open setup
     * of time, location, rate and read-back is skipped.
     */
    private boolean reconnectScope;

    // direction of time flow; 0 when stopped
    /**
     * Direction of time flow: negative runs backward, positive runs forward, zero leaves both
     * direction toggles unchecked in adjustTimeFlowBtns.
     *
     * Multiplier on the time-flow amount: its sign sets the direction of time, and 0 freezes the
     * date while animation still recomputes.
     *
     * Any nonzero value makes restartTimers resume time flow.
     *
     * Any non-zero value makes stopTimers call timeFlowStop.
     *
     * -1 flows backward, 1 flows forward, 0 means stopped.
     */
    int timeFlowSign;

    /**
     * Overlay that showImageInChart adds to chartViewHolder and fades in and out to hide the swap;
     * it is removed again when the fade-out ends.
     */
    View blackView;
    VideoView videoView;
    /**
     * Image shown over the chart; each showImageInChart call removes the previous one and builds a
     * new view.
     */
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
    /**
     * The fly and home buttons are hidden and the zoom buttons restored by goHomeToEarth when
     * leaving orbit mode.
     */
    ImageButton homeBtn;
    ImageButton skyBoxTonightBtn;
    ImageButton skyBoxScopeBtn;
    ImageButton skyBoxMenuBtn;
    ImageButton skyBoxSearchBtn;
    ImageButton onScreenInfoBtn;

    public Dialog currentDialog;

    Context context;
    DisplayMetrics metrics;
    /**
     * Display density (pixels per dp), set in onCreate from metrics.
     */
    float screenScale;
    Settings settings;

    RelativeLayout mainContentView;
    /** Keeps the red overlay over a system keyboard in night vision. */
    KeyboardLayoutListener keyboardLayoutListener = new KeyboardLayoutListener();
    // View ID's defined in layout
    RelativeLayout chartViewHolder;     // container for SkyChart
    /**
     * Chart drawing view; it is hidden while an image covers the chart, and some screens call
     * setNeedsDisplay on it before opening.
     */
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
    /**
     * Filled in order: flow back, step back, now, step forward, flow forward. All five share one
     * TimeFlowActionListener.
     *
     * Indices 0 to 4 are, in order: toggle backward flow, step back once, stop and return to real
     * time, step forward once, toggle forward flow.
     */
    Button[] timeFlowActionBtns = new Button[TIMEFLOW_NUM_BUTTONS];

    /**
     * True until the first key after setup, so that key replaces the displayed multiplier instead
     * of appending to it; a backspace also clears it.
     */
    private boolean firstChar = true;
    private boolean trailingPeriod = false;
    /**
     * Prints up to eight fractional digits with no trailing zeros, so 2.50 becomes "2.5" and 3.0
     * becomes "3".
     *
     * Writes up to eight decimals and drops trailing zeros, so 2.5 gives "2.5" and 3.0 gives "3".
     */
    private DecimalFormat multiplierFormatter = new DecimalFormat("#.########");
    /**
     * Separator taken from the default locale when the activity is constructed, so it is ',' or
     * '.' according to the locale at that time.
     *
     * Taken from the default locale, so typed multipliers use the same separator that
     * NumberFormat.getInstance() expects when parsing.
     */
    private char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

    private TimeFlowUnitsController timeFlowUnitsController;

    UnderlinedButton timeFlowMultiplierBtn;
    Button timeFlowBtn;
    View timeFlowView;
    SelectableTimeLabel timeFlowTimeLabel;
    /**
     * Wall-clock seconds at the previous real-time step; 0 means no earlier sample, so the first
     * real-time step is zero.
     */
    private double lastTimeFlowTime;

    View scopeSlewPadHolder;
    View scopeControlView;  //- begin scope control view references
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
    /**
     * Set as soon as a connection attempt starts, before the background thread runs.
     *
     * While true, updateScope skips all polling even if a telescope is open.
     */
    boolean connectingScope;
    /**
     * Holds the full path of the timestamped scope log file, or an empty string when log saving is
     * turned off in settings.
     */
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
    // media stuff
    Button skyGuideBtn;
    Button tonightBtn;

    // Scope
    ScopeController scopeController;
    /**
     * Set by showFocuserControl to the fragment it opens; it is replaced on each successful open
     * and never cleared here.
     *
     * Null when no focuser panel is shown; updateScope checks for null before calling refresh
     * after each focuser update.
     */
    public static FocuserControlFragment focuserControlFragment;
    ObjectAnimator

    skyBoxScopeAnim;
    /**
     * While true, restartTimers returns at once without restarting any timer.
     *
     * While true, showHUDIndicator changes no label visibility.
     *
     * While true, stopTimers leaves every timer and time flow running.
     */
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
    /**
     * Running flags make start calls idempotent and let stop calls skip removeCallbacks when
     * nothing is posted.
     */
    boolean updateTimerRunning;
    /**
     * Count of consecutive failed telescope reads; any successful read resets it to 0.
     */
    private int failedUpdates;
    Handler meteorShowerTimer;
    Runnable meteorShowerTimerTask;
    boolean meteorShowerTimerRunning;
    Handler skyBoxStatusHandler;
    Runnable skyBoxStatusTask;
    /**
     * Holds the spinner shown during alignment or calibration. Each new spinner replaces whatever
     * was stored here before.
     */
    ProgressDialog progressDialog;

    // fade animations
    /**
     * Shared by every showImageInChart call; each call replaces its listener, so an older call's
     * listener stops receiving events.
     */
    Animation fadeInAnim;
    Animation fadeOutAnim;

    /**
     * Filled by getSoundFilesForSelectedObject; null disables the selection menu's Audio Tour
     * item.
     */
    String audioTourFilePath;
    /**
     * Filled by getSoundFilesForSelectedObject; null disables the selection menu's Pronounce item.
     */
    String pronounceFilePath;

    private static final int SHOW_LIST_IN_GALAXY_VIEW = 4;
    private static final int SELECT_NEXT_OBJECT = 2;
    private static final int SURPRISE_ME = 3;
    private static final int SHOW_CURRENT_LIST = 0;
    private static final int UNHIGHLIGHT_LIST = 1;

    public static final int NO_ACTION = 0;
    private static int onResumeAction = NO_ACTION;

    /**
     * Read by onResume, which shows a notification only when this bundle carries the notification
     * title key.
     *
     * Cleared by showNotification every time it is called, including calls skipped by the
     * one-second debounce.
     */
    public static Bundle onResumeBundle;

    private static final String QUICK_CE_HELP_SHOWN = "QuickCEHelpShown";
    /**
     * Key name is built from the fixed hex constant printed in decimal with %d.
     *
     * Preference key under which the last orbital-element check time is kept as a string;
     * doOrbitalElementCheck parses it back as a double.
     */
    public static final String LAST_ORBIT_UPDATE_TIME_KEY = String.format("LastOrbitUpdateTime-%d", 0x06000000);
    public static final String HIGHLIGHTED_LIST_NAME_KEY = "HighlightedListName";
    public static final String DOCUMENTS_PREFIX = "${Documents}/";

    /**
     * Seconds timestamp compared in onResume. It starts at 0, so the first SkyBox resume always
     * counts as more than an hour old.
     *
     * Time in seconds of the last sky-box list highlight. Because it starts at 0, the first
     * updateChart sees a delta far above 3600 seconds and passes true to
     * highlightSkyBoxObjectList.
     */
    double lastSkyBoxHighlightedListSeconds;

    /**
     * When true, slews aim at the chart center instead of the selected object and skip the Sun
     * confirmation.
     */
    boolean slewToChartCenter;
    double targetCenterLatitude;
    double targetCenterLongitude;

    // sensors and compass
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * While this is null, gravityChanged never switches the compass on automatically.
     */
    private Sensor magnetometer;
    SensorFusion sensorFusion;
    double altitude;
    double azimuth;
    // Compass
    /**
     * When true, centring an object only shows its leader line and never pans the chart.
     *
     * When set, restartTimers forces the HUD on and registerSensorListeners passes 1 instead of 3.
     *
     * Picks the label of the selection menu's centre item: locate when true, centre when false.
     */
    boolean compassOn;				// true iff the compass is on
    /**
     * Set to true in onClick only when the compass button turns the compass on; turning it off
     * through the button does not clear it here.
     */
    boolean compassOnFromButton;
    boolean oldCompassOn;
    long lastCompassTurnOnTime;
    long lastCompassUpdate;
    /**
     * Facing-down state from the previous gravity sample. A change from true to false is what can
     * trigger the compass.
     */
    boolean lastFacingDown;
    /**
     * Time the device last stopped facing down, or 0 while it faces down; the compass waits more
     * than 500 ms after this time.
     */
    long startFacingUpMillis;
    /**
     * Time the current motion was last re-sent to the two scope types that need it; reset to 0 in
     * the else branch of that check.
     */
    private long lastMoveTick;

    /**
     * Selection saved on entering orbit mode and restored on leaving it.
     */
    SkyObjectID oldSelectedObjID;
    boolean oldSelectedObjLocked;
    /**
     * Decides whether goHomeToEarth shows currentListBtn again.
     *
     * Written only by refreshHighlightedList and read when deciding button visibility and the
     * button column's height.
     */
    private boolean hasCurrentList;

    /**
     * Holds a stored result, while hasSDCard(boolean) checks the current storage state each time
     * it is called.
     */
    boolean hasSDCard;
    boolean haveCheckedLocationPermission;
    /**
     * While false, a back press on the main UI exits at once without the exit confirmation dialog.
     */
    boolean haveDrawnChart;
    /**
     * When true, back presses made while fragments are on the back stack do nothing.
     */
    boolean ignoreBackButton;
    boolean isInForeground;
    /**
     * While true, onResume skips settings.readFromDefaults().
     */
    boolean justCreated; 			// cleared in onResume()
    /**
     * When true, flowTime returns without advancing the clock.
     *
     * While true, updateChart returns without touching the chart.
     */
    boolean paused;
    boolean readyToDraw;
    /**
     * Set to true at the end of every locationChanged call, whichever branch sets the label.
     */
    boolean validLocation;
    /**
     * One-shot flag: the next onLayoutChange consumes it, positions the chart buttons once, and
     * ignores later layout passes.
     */
    boolean waitingForLayout;
    /**
     * Cache path of an imported settings file kept when assets were not yet downloaded at import
     * time.
     */
    String settingsFileFromIntent;

    SkyBox skyBox;
    SkyGuideController skyGuideController;

    /**
     * Both modes are read from intent extras in handleIntent, and isSecondaryViewer reports
     * whether either is set.
     *
     * When true, setUpLocalNotifications returns before cancelling or scheduling any alarm;
     * viewSettingsMode has the same effect.
     */
    boolean skyWeekMode;            // set to true when running SkyWeek
    boolean viewSettingsMode;		// set to true when running the "View Settings" flavor of the app
    /**
     * Guards loadSettingsWithFade; it is true from the start of the fade-in until the fade-out has
     * finished.
     */
    private boolean loadingSettingsWithFade;

    /**
     * These widths are non-final statics, so code elsewhere can change them for every instance.
     *
     * Width of the sky guide panel before scaling; toggleSkyGuide multiplies it by the display's
     * scaledDensity, so 286 at a density of 2.0 gives 572 pixels.
     */
    private static int SKY_GUIDE_WIDTH = 286;
    /**
     * Width of one toolbar button in density-independent units; layoutToolbar scales it by
     * metrics.scaledDensity.
     *
     * Width in dp before scaling by screenScale. It is static and is changed to 80 for
     * STARRY_NIGHT_EDU inside the toolbar loop, so the new value lasts for the whole process.
     */
    private static int TOOLBAR_BTN_WIDTH = 54;

    private LicenseChecker_LVL licenseChecker;

    Random rand = new Random();

    /**
     * Night vision means app theme value 3; adjustHudColor tests the same value directly instead
     * of calling this method.
     */
    public static boolean isNightVision() {
        return getAppTheme() == Settings.kNightVisionAppTheme;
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

    public static void setOnResumeAction(int action) {
        onResumeAction = action;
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

        if (getAppTheme() == Settings.kNightVisionAppTheme) {
            if (colorStyle == 2) setHudColor(0xff000000);
            else setHudColor(0xffff0000);
        } else {
            if (colorStyle == 0) setHudColor(getTintColor());
            else if (colorStyle == 1) setHudColor(0xffffffff);
            else if (colorStyle == 2) setHudColor(0xff000000);
        }
    }

    /**
     * Colours the system navigation bar for the app theme, as the chart background: a very dark
     * red under night vision, black otherwise. Also called when the keyboard overlay hides.
     */
    public void adjustNavButtonsForTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(isNightVision() ? Color.rgb(32, 0, 0) : Color.BLACK);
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

	/**
	 * Works out a colour style, a foreground colour and a background colour, then pushes them to
	 * the chart and to whichever control set this build has. It finishes by redrawing the chart so
	 * the new style shows at once.
	 */
	public void adjustUIForAppTheme()
    {
        int colorStyle;
        int fgColor;
        int bgColor;

        // Night theme
        if (getAppTheme() == Settings.kNightVisionAppTheme)
        {
            // Under the night theme the style is fixed at 3, or 4 when the saved colour style is
            // 2. For example, a saved style of 2 gives 4, and any other saved style gives 3.
            colorStyle = 3;
            fgColor = Color.RED;
            bgColor = Color.BLACK;
            if (settings.getColorStyle() == 2)
            {
                colorStyle = 4;
            }
        }
        else
        {
            fgColor = Color.WHITE;
            // Outside the night theme the saved colour style is passed through unchanged, with
            // white text.
            colorStyle = settings.getColorStyle();
            bgColor = Color.BLACK;
        }

        if (isNightVision())
        {
            // Night vision overrides only the background with a very dark red. The foreground
            // chosen above is kept.
            bgColor = Color.rgb(32, 0, 0);
        }

        SkyChart.setColorTheme(colorStyle);

        // Builds without the SKY_BOX flag have the status bar, toolbar, HUD, time-flow and scope
        // controls. SKY_BOX builds only have their own buttons and status label, so only those are
        // coloured.
        if (!SKY_BOX)
        {
            statusBar.setBackgroundColor(bgColor);
            mainToolbar.setBackgroundColor(bgColor);
            dateTimeLabel.setTextColor(fgColor);
            locationLabel.setTextColor(fgColor);
            statusInfoLabel.setTextColor(fgColor);
            adjustHudColor();
            adjustHudButtonColor();
            adjustTimeFlowColor();
            adjustToolbarColor();
            adjustScopeControlColor();
        }
        else
        {
            Utility.colorize(skyBoxMenuBtn, true, true);
            Utility.colorize(skyBoxTonightBtn, true, true);
            Utility.colorize(skyBoxScopeBtn, true, true);
            Utility.colorize(skyBoxSearchBtn, true, true);
            Utility.colorize(skyBoxInfoBtn, true, true);
            skyBoxStatusLabel.setTextColor(fgColor);
        }

        if (SKY_SAFARI_LITE)
        {
            Utility.colorize(onScreenInfoBtn, true, false);
        }

        // The sky guide controller may not exist yet, so it is recoloured only when present.
        if (skyGuideController != null)
        {
            skyGuideController.adjustSkyGuideColor();
        }

        adjustNavButtonsForTheme();
        chartView.setNeedsDisplay();
    }

    /**
     * Fades the overlay controls to the given alpha over 500 ms. Each view is checked for null
     * because some of them are absent in certain builds or before a scope panel has been created.
     */
    private void adjustViewVisibilityForMenu(float alpha)
    {
        if (timeFlowView != null)
        {
            timeFlowView.animate().alpha(alpha).setDuration(500);
        }

        if (scopeControlView != null)
        {
            scopeControlView.animate().alpha(alpha).setDuration(500);
        }

        if (scopeController != null && scopeController.getSlewRatePanel() != null)
        {
            scopeController.getSlewRatePanel().animate().alpha(alpha).setDuration(500);
        }

        if (currentListBtn != null)
        {
            currentListBtn.animate().alpha(alpha).setDuration(500);
        }
    }

	/**
	 * Selects the object first so the HUD and leader reflect it. It then picks one way to bring
	 * the object into view: camera-tracking guidance, a compass leader, or an animated or instant
	 * pan.
	 */
	public void centerObject(SkyObjectID skyObjectID, boolean animate)
	{
	
		// Tracking state is read before the selection changes, and it can only be true when a
		// skyBox exists.
		boolean tracking = false;
		if (skyBox != null)
		{
			tracking = skyBox.isTrackingActive();
		}

		SkyChart.setSelectedObject(skyObjectID);
		updateSelectedObject();

		if (tracking)
		{
			// While tracking, the chart is never panned. A leader is shown only if the view is
			// aligned with the camera, and the user is told to follow the direction arrows.
			if (skyBox.alignedWithCamera())
			{
				SkyChart.showSelectedObjectLeader(true);
			}
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
						
			// Auto zoom defaults to on when the preference has never been set. Fake plate solving
			// defaults to off.
			boolean isChecked = sharedPreferences.getBoolean("SkyBoxAutoZoomKey", true);
			if (isChecked)
			{
				SkyChart.setSkyBoxAutoZoom(true);
			}

			boolean fakePlateSolve = sharedPreferences.getBoolean("SkyBoxFakePlateSolveKey", false);
			
			SkyBoxCameraUtility.showStatusWithDemoMode(
					 getString(R.string.SkyBoxStatusFollowDirectionArrows), fakePlateSolve);
		}
		else if (compassOn)
		{
			SkyChart.showSelectedObjectLeader(true);
		}
		else if (settings.isShowAnimation() && animate)
		{
			chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), true);
		}
		else
		{
			chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), false);
		}
			
		// The HUD is refreshed after the next draw, so it shows the position reached by the pan
		// rather than the old one.
		updateHUDAfterDraw();
		chartView.setNeedsDisplay();
	}

    public void centerCoordsChanged()
    {
        updateHUD();
    }

	/**
	 * Centring from the UI always asks for animation. Whether it animates is still up to the
	 * user's setting inside centerObject.
	 */
	public void centerSelectedObject()
	{
	
		SkyObjectID selectedObjID = SkyChart.getSelectedObjectID();
		centerObject(selectedObjID, true);
	}

    /**
     * Does nothing without a selected object. The ephemeris is computed first so the direction
     * vector matches the current time. The vector is converted to right ascension and declination,
     * and those are sent as an alignment point.
     */
    public void alignScope()
    {
        SkyObject skyObject = SkyChart.getSelectedObject();
        if (skyObject == null)
        {
            return;
        }

        SkyChart.computeObjectEphemeris(skyObject.cSkyObjectPtr);
        MutableDouble x, y, z;
        x = new MutableDouble();
        y = new MutableDouble();
        z = new MutableDouble();

        MutableDouble ascension = new MutableDouble();
        MutableDouble declination = new MutableDouble();

        skyObject.getDirection(skyObject.cSkyObjectPtr, x, y, z);
        // Turns the x, y, z direction into spherical angles. The last output is not needed, so
        // null is passed.
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ascension, declination, null);
        int error = Telescope.alignTelescope(ascension.value, declination.value);
        // Zero means success. Each known negative code selects a message. Any other non-zero code
        // still shows the failure alert and sound, but with an empty detail string.
        if (error != 0)
        {
            String errorString = "";
            if (error == -18)
            {
                errorString = getString(R.string.skysafari_tel_scopenotsupported);
            }
            if (error == -19)
            {
                errorString = getString(R.string.skysafari_tel_erroraligncoordinates);
            }
            if (error == -20)
            {
                errorString = getString(R.string.skysafari_tel_erroraligntarget);
            }
            if (error == -21 || error == -22)
            {
                errorString = getString(R.string.skysafari_tel_errorscoordinatesinvalid);
            }
            if (error == -24)
            {
                errorString = getString(R.string.skysafari_tel_erroralignmenttooclose);
            }
            if (error == -25)
            {
                errorString = getString(R.string.skysafari_tel_erroralignmenttoofar);
            }
            if (error == -26)
            {
                errorString = getString(R.string.skysafari_tel_erroralignmentrmserror);
            }

            String noticeStr = getString(R.string.skysafari_tel_commandfailure);

            Utility.showAlert(this, noticeStr, errorString, null);

            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        }

        // For this one scope type the alignment file is saved after every attempt, whether or not
        // an error was reported above.
        if (Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX)
        {
            if (scopeController != null)
            {
                scopeController.saveCelestronAuxAlignmentFile();
            }
        }
    }

    /**
     * Asks the user to confirm before aligning on the selected object and builds the buttons to
     * suit the scope. One scope type gets an align/calibrate dialog limited to ten stars. All
     * other types get an align dialog that can also restart encoder alignment.
     */
    public void alignScopeWithConfirm()
    {
        DialogInterface.OnClickListener listener = null;

        int index;
        String message;
        String alignTitle;
        String calibrateTitle = null;
        String cancelTitle = getString(R.string.generic_app_cancel);
        AlertDialog dialog;

        // A scope counts as encoder based when its type lies in the range from TANGENT_BBOX to
        // TAKAHASHI_SUPER_NAVIGATOR, or when it is SITECH_CONTROLLER.
        int type = settings.getScopeType();
        boolean encoderBased = false;
        if (type >= ScopeType.TANGENT_BBOX && type <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)
        {
            encoderBased = true;
        }
        if (type == ScopeType.SITECH_CONTROLLER)
        {
            encoderBased = true;
        }

        // The number of stars already used for alignment. The messages show index + 1 as the
        // number of the star about to be added, so 2 stars done gives "star 3".
        index = Telescope.getEncoderAlignmentStarCount();

        String selectedObjectStr = SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false);

        alignTitle = getString(R.string.skysafari_tel_align);

        if (settings.getScopeType() == ScopeType.CELESTRON_AUX)
        {
            DialogInterface.OnClickListener ceListener =
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichBtn)
                        {
                            // The alignment mode is read when the button is pressed, not when the
                            // dialog is built.
                            int alignMode = settings.getScopeCEAlignmentType();

                            if (whichBtn == AlertDialog.BUTTON_POSITIVE)
                            {
                                // In modes 3 and 4 the point is added through the controller's own
                                // align call behind a spinner, instead of through alignScope.
                                if (alignMode == 3 || alignMode == 4)
                                {
                                    progressDialog = new ProgressDialog(SkySafariActivity.this);
                                    progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                                    progressDialog.setMessage(getString(R.string.generic_app_aligningsuspensiondots));
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.show();
                                    Utility.colorizeDialog(progressDialog);
                                    Telescope.celestronAuxStarSenseAlignAdd();
                                }
                                else
                                {
                                    alignScope();
                                }
                                return;
                            }
                            // Calibrate repeats the ephemeris and coordinate conversion done in
                            // alignScope. It narrows the angles to float before sending them, and
                            // returns before the spinner appears if nothing is selected.
                            if (whichBtn == AlertDialog.BUTTON_NEUTRAL)
                            {
                                MutableDouble x, y, z;

                                x = new MutableDouble();
                                y = new MutableDouble();
                                z = new MutableDouble();
                                MutableDouble ascension = new MutableDouble();
                                MutableDouble declination = new MutableDouble();
                                SkyObject skyObject = SkyChart.getSelectedObject();
                                if (skyObject == null)
                                {
                                    return;
                                }

                                progressDialog = new ProgressDialog(SkySafariActivity.this);
                                progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                                progressDialog.setMessage(getString(R.string.generic_app_calibratingsuspensiondots));
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.show();
                                Utility.colorizeDialog(progressDialog);

                                SkyChart.computeObjectEphemeris(skyObject.cSkyObjectPtr);
                                skyObject.getDirection(skyObject.cSkyObjectPtr,x, y, z);
                                AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ascension, declination, null);
                                Telescope.celestronAuxStarSenseCalibrate((float)ascension.value, (float)declination.value);
                            }
                        }
                    };

            // At most 10 alignment stars
            if (index < 10)
            {
                // Only modes 3 and 4 get a Calibrate button. Their message fills the star number
                // and then the object name twice. The other message fills the name, then the
                // number, then the name again.
                if (settings.getScopeCEAlignmentType() == 3 ||
                        settings.getScopeCEAlignmentType() == 4)
                {
                    message = String.format(
                            getString(R.string.skysafari_tel_tapalignhelper) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            index + 1, selectedObjectStr, selectedObjectStr);
                    calibrateTitle = getString(R.string.generic_app_calibrate);
                }
                else
                {
                    message = String.format(getString(R.string.skysafari_tel_tapalignnewalignment) +
                            getString(R.string.skysafari_tel_centeredeyepiecehelper),
                            selectedObjectStr, index + 1, selectedObjectStr);
                }
            }
            else
            {
                // With 10 or more stars already aligned, the positive button is dropped, so the
                // dialog offers only Cancel.
                message = getString(R.string.skysafari_tel_maximumalignmentsreached);
                alignTitle = null;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.skysafari_tel_aligntelescopequestion);
            dialogBuilder.setMessage(message);
            dialogBuilder.setNegativeButton(cancelTitle, ceListener);
            if (alignTitle != null)
            {
                dialogBuilder.setPositiveButton(alignTitle, ceListener);
            }
            if (calibrateTitle != null)
            {
                dialogBuilder.setNeutralButton(calibrateTitle, ceListener);
            }
            dialog = dialogBuilder.create();
            dialog.show();
            Utility.colorizeDialog(dialog);
        }
        else
        {
            listener =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dlg, int pressedBtn)
                {
                    // Both Align and Restart end in alignScope. Restart first clears the encoder
                    // alignment, but only for encoder-based types.
                    if (pressedBtn == DialogInterface.BUTTON_POSITIVE)
                    {
                        alignScope();
                    }
                    else if (pressedBtn == DialogInterface.BUTTON_NEUTRAL)
                    {
                        int type = settings.getScopeType();
                        boolean encoderBased = false;
                        if (type >= ScopeType.TANGENT_BBOX && type <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)
                        {
                            encoderBased = true;
                        }
                        if (type == ScopeType.SITECH_CONTROLLER)
                        {
                            encoderBased = true;
                        }
                        if (encoderBased)
                        {
                            Telescope.resetEncoderAlignment();
                        }
                        alignScope();
                    }
                }
            };

            message = String.format(getString(R.string.skysafari_tel_alignareyousure), selectedObjectStr);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.skysafari_tel_aligntelescopequestion));
            dialogBuilder.setMessage(message);
            dialogBuilder.setNegativeButton(cancelTitle, listener);
            dialogBuilder.setPositiveButton(alignTitle, listener);
            // Restart is offered only when at least one encoder star has already been aligned.
            // Otherwise there is nothing to clear.
            if (encoderBased && index > 0)
            {
                dialogBuilder.setNeutralButton(R.string.skysafari_tel_restartalignment, listener);
            }
            dialog = dialogBuilder.create();
            dialog.show();
            Utility.colorizeDialog(dialog);
        }
    }

    /**
     * Prepares the log path on the UI thread, then runs startConnectingScope on a new background
     * thread, so this method returns before the connection finishes.
     */
    public void connectScope()
    {
        connectingScope = true;

        if (scopeController != null)
        {
            scopeController.updateScopeController();
        }

        if (settings.isScopeSaveLogFile())
        {
            File logFileDir = Utility.getExternalStorageDirForSkySafari();
            Calendar calendar = new GregorianCalendar();
            calendar.get(Calendar.YEAR);
            // Builds a sortable year-month-day-hour-minute-second stamp for the log file name. The
            // month gets +1 because Calendar counts months from 0.
            String timeStr = String.format("%d-%02d-%02d-%02d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH)+1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));

            telComLog = String.format("%s/SkySafariScopeLog-%s.txt", logFileDir.getAbsolutePath(), timeStr);
        }
        else
        {
            telComLog = "";
        }

        Runnable connectTask =
                new Runnable()
                {
                    public void run()
                    {
                        startConnectingScope();
                    }
                };
        new Thread(connectTask).start();
    }

    /**
     * Without camera permission nothing happens, and startup does not continue from here. Before
     * Lollipop the camera check is skipped and startup continues directly. Otherwise a temporary
     * camera controller is created only to check the support level and is then destroyed.
     */
    private void skyBoxDeviceCompatibilityCheckStart()
    {
        if (SkyBoxCameraUtility.checkPermissions(this) == false)
        {
            /* Only run if we have camera permission */
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                SkyBoxCameraUtility cameraUtility = new SkyBoxCameraUtility(this, 0, null, null);
                cameraUtility.determineCamera();
                cameraUtility.createCameraController();
                cameraUtility.checkSkyBoxSupportLevel(new StringBuilder(), true);
                cameraUtility.destroyCameraController();
            }
            else
            {
                doPostLicenseTasks();
            }
        }
    }

    /**
     * Compares the new support level with the one stored last time and shows an alert only when
     * needed. It then stores the new level, and continues startup once any alert is dismissed.
     */
    void skyBoxDeviceCompatibilityCheckInformUser(int support, boolean finishStartupSequence)
    {
        final int newSupportLevel = support;

        final boolean finishAfterDismissal = finishStartupSequence;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of -1 means a first run always differs from any new level, so level 1 or 2
        // shows its alert the first time.
        int curSupportLevel = sharedPreferences.getInt("SkyBoxSupportLevelKey", -1);

        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            /**
             * This method will be invoked when the dialog is dismissed.
             *
             * @param dialog The dialog that was dismissed will be passed into the method.
             */
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Startup continues only when requested and the device is supported. After level
                // 0, post-license tasks never run from here.
                if (finishAfterDismissal == true)
                {
                    if (newSupportLevel != 0)
                    {
                        doPostLicenseTasks();
                    }
                }
            }
        };
        AlertDialog dlg = null;

        Log.d("SkySafari", "skyBoxDeviceCompatibilityCheckInformUser: curSupportLevel = " + curSupportLevel + ", newSupportLevel = " + newSupportLevel);

        // Level 0 shows the incompatible alert once per process. Levels 1 and 2 show the tested or
        // untested alert only when they differ from the stored level. For example, stored 1 and
        // new 2 shows the untested alert.
        if (newSupportLevel == 0)
        {
            if (userInformedDeviceIsIncompatible == false) {
                userInformedDeviceIsIncompatible = true;
                Log.w("SkySafari", "SkyBox Support Level: Unsupported");
                dlg = Utility.showAlert(this, getString(R.string.skyBox_notCompatibleTitle), getString(R.string.skyBox_notCompatibleMsg), null);
            }
        }
        else
        {
            if (curSupportLevel != newSupportLevel)
            {
                if (newSupportLevel == 2)
                {
                    Log.d("SkySafari", "SkyBox Support Level: Untested Support");
                    dlg = Utility.showAlert(this, getString(R.string.skyBox_untestedTitle), getString(R.string.skyBox_untestedMsg), null);
                }
                else if (newSupportLevel == 1)
                {
                    Log.d("SkySafari", "SkyBox Support Level: Tested Support");
                    dlg = Utility.showAlert(this, getString(R.string.skyBox_testedTitle), getString(R.string.skyBox_testedMsg), null);
                }
            }
        }

        if (dlg != null)
        {
            dlg.setOnDismissListener(listener);
        }
        else
        {
            // When no alert was shown, the listener is called directly with null, so startup still
            // continues without waiting for a dismissal.
            listener.onDismiss(null);
        }

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt("SkyBoxSupportLevelKey", newSupportLevel);
        // commit writes the level synchronously, so the next check compares against it.
        sharedPreferencesEditor.commit();
    }

    /**
     * Deletes every file in the documents folder whose name starts with "temp". Subfolders with
     * that prefix are passed to delete as well.
     */
    public void cleanUpTempFiles()
    {
        File docsDirPath = new File(Utility.getDocsDir());
        File files[] = docsDirPath.listFiles();
        for (File aFile : files)
        {
            if (aFile.getName().startsWith("temp"))
            {
                aFile.delete();
            }
        }
    }

    /**
     * Rebuilds the toolbar from the saved order string, or from the default order if none is
     * saved. Each entry is separated by ";". Its first character is the visibility flag and the
     * rest is the button tag. For example, "1a;0b" adds button a and skips b.
     */
    public void configureToolbar()
    {
        // Disabled for SkyBox and for Pluto
        if (PLUTO_SAFARI == false && SKY_BOX == false)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String toolbarOrder = sharedPreferences.getString("ToolbarCustomization", currentInstance.getDefaultToolbarBtnOrder());
            String[] toolbarButtons = null;
            if (toolbarOrder != null)
            {
                toolbarButtons = toolbarOrder.split(";");
            }

            // First remove all existing toolbar buttons
            ViewGroup toolbarButtonsLayout = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
            // All buttons are removed first, so calling this again never adds a button twice.
            toolbarButtonsLayout.removeAllViews();

            // Loop through the toolbar buttons, and add the visible ones (first char in string == '1')
            for (int index = 0; toolbarButtons != null && index < toolbarButtons.length; index++)
            {
                String toolbarItem = toolbarButtons[index];
                if (toolbarItem.length() > 0)
                {
                    Button toolbarButton = toolbarButtonWithTag(toolbarItem.substring(1));
                    if (toolbarButton != null)
                    {
                        // Buttons whose alpha is 0 are never added, even if marked visible.
                        // Unknown tags and empty entries are skipped.
                        if ((toolbarButton.getAlpha() != 0) &&
                                (toolbarItem.startsWith("1")))
                        {
                            toolbarButtonsLayout.addView(toolbarButton);
                            toolbarButton.setVisibility(View.VISIBLE);
                            View spacerView = new View(SkySafariActivity.this);
                            // A zero-width spacer with weight 1 after each button spreads the
                            // buttons evenly across the row.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1f);
                            toolbarButtonsLayout.addView(spacerView, params);
                        }
                    }
                }
            }
        }
        // Layout and colouring run in every build, including those that skip the rebuild above.
        layoutToolbar();
        adjustToolbarColor();  // Color the buttons based on the theme

    }

	/**
	 * Chooses one announcement address from the build flags, taking the first flag that is set. If
	 * no flag matches, the address stays null and no check is started.
	 */
	private void checkForAnnouncement()
    {
        String urlStr = null;

        if (SKY_SAFARI_LITE)
        {
            urlStr = "https://updates.example/updates/skysafari6/android/announcement.txt";
        }
        else if (SKY_SAFARI_PLUS)
        {
            urlStr = "https://updates.example/updates/skysafari6plus/android/announcement.txt";
        }
        else if (SKY_SAFARI_PRO)
        {
            urlStr = "https://updates.example/updates/skysafari6pro/android/announcement.txt";
        }
        else if (STARRY_NIGHT_COL)
        {
            urlStr = "https://updates.example/updates/starrynightcol/android/announcement.txt";
        }
        else if (STARRY_NIGHT_HS)
        {
            urlStr = "https://updates.example/updates/starrynighths/android/announcement.txt";
        }
        else if (STARRY_NIGHT_MS)
        {
            urlStr = "https://updates.example/updates/starrynightms/android/announcement.txt";
        }
        else if (SKY_PORTAL)
        {
            urlStr = "https://updates.example/updates/skyportal/android/announcement.txt";
        }
        else if (STAR_SEEK)
        {
            urlStr = "https://updates.example/updates/starseek5/android/announcement.txt";
        }
        else if (STELLA_ACCESS)
        {
            urlStr = "https://news.updates.example/announcements/stellaaccess/android/announcement.txt";
        }

        else if (SKY_BOX)
        {
            urlStr = "https://news.updates.example/announcements/starsense/android/announcement.txt";
        }
		
        if (urlStr != null)
        {
            // The checker is given its address before execute is called, which starts the check.
            AnnouncementChecker checker = new AnnouncementChecker(this);
            checker.urlStr = urlStr;
            checker.execute();
        }

	}

	/**
	 * Compares today with a fixed cutoff. Once it has passed, an expiry alert is shown, and
	 * dismissing it finishes the activity.
	 */
	private void checkForExpiration()
	{
		Calendar calendar = new GregorianCalendar(2016, 7, 15);
		Date expirationDate = calendar.getTime();

		Date todayDate = new Date();

		if (todayDate.after(expirationDate))
		{
			DialogInterface.OnDismissListener listener =
					new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dlg) {finish();}
					};

			String msgStr = String.format(getString(R.string.skysafari_tel_versionexpired), appName());

			// The dismiss listener is attached to the dialog returned by showAlert, so the
			// activity closes however the alert is dismissed.
			Utility.showAlert(this, getString(R.string.generic_app_expired), msgStr, null).setOnDismissListener(listener);
		}
	}

    /**
     * Creates the external storage base folder and its subfolders. Content from the older
     * top-level folder is migrated first when the new layout is incomplete.
     */
    private void createDocumentsDir() {
        String appExtStorageName = appExternalStorageName();

        File baseDirFile = Utility.getExternalStorageDirForSkySafari();
        // The base folder must exist before any subfolder under it can be created.
        baseDirFile.mkdir();

        File savedSettingsDirFile = Utility.savedSettingsDir();
        File panoramasDirFile = Utility.panoramasDir();
        File localSkyDirFile = new File(Utility.localSkyImagesDirectory());

        File oldBaseDirFile = new File(Environment.getExternalStorageDirectory(), appExtStorageName);

        // All three subfolders existing is taken to mean migration already happened or is not
        // needed; any one missing triggers the check below.
        boolean newSubdirsExist = (
                savedSettingsDirFile.exists()
                &&
                panoramasDirFile.exists()
                &&
                localSkyDirFile.exists()
        );

        // Move files over from the old storage location if the new subdirectories are incomplete.
        if (!newSubdirsExist && oldBaseDirFile.exists()) {
            migrateFilesFrom(oldBaseDirFile);
        }

        // Subfolders are created only after migration, so that the migration check above still
        // sees them as missing. The local sky images folder is not created here.
        savedSettingsDirFile.mkdir();
        panoramasDirFile.mkdir();

        String prevExtStorageName = appExtStorageName.replace("6", "5");
        File prevDirFile = new File(Environment.getExternalStorageDirectory(), prevExtStorageName);
        if (!appExtStorageName.equals(prevExtStorageName) && prevDirFile.exists()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.skysafari_migratefilestitle)
                    .setMessage(R.string.skysafari_migratefilesmessage)
                    .setPositiveButton(R.string.generic_app_ok, new MigrateFilesListener(this))
                    .setNegativeButton(R.string.generic_app_cancel, null)
                    .show();
        }
    }

    /**
     * Creates an observation for the selected chart object, saves it asynchronously and then opens
     * it in an ObservationFragment. Does nothing when SCParse reports no parse support.
     */
    public void createNewObservation() {
        if (!SCParse.doesParse())
            return;

        SkyObjectID soid = SkyChart.getSelectedObjectID();
        SkyObjectHashMap sohm = SkyObjectHashMap.createWithSkyObjectID(soid);
        // The observation is tied to the highlighted list only when that list already contains the
        // object; otherwise it belongs to no list.
        ObservingList forHighlightedList = null;
        ObservingList hlList = ObservingListsMgr.getHighLightedList();
        if (hlList != null && hlList.contains(sohm)) {
            forHighlightedList = hlList;
        }

        final SkyObjectObservation finalSkyObjectObservation =
                createNewObservationFor(sohm, forHighlightedList);

        // The activity indicator stays up until the save callback runs, and the callback hides it
        // on success and on failure alike.
        showActivity(true);

        // Final copies so the anonymous SaveCallback can capture the activity and the list.
        final SkySafariActivity ssa = this;
        final ObservingList listForObservation = forHighlightedList;

        UserData.currentUserData().addObject(
                finalSkyObjectObservation,
                new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        showActivity(false);

                        if (e == null) {
                            ObservationFragment of = new ObservationFragment();
                            of.currentObservation = finalSkyObjectObservation;
                            CommonFragment.addFragment(of, R.id.mainContentView);

                            // The list is checked again by name after the save, because the
                            // highlighted list may have changed while the save was in flight.
                            if (listForObservation != null &&
                                    isListHighlighted(listForObservation.getListName())) {
                                currentInstance.refreshHighlightedList();
                            }
                        } else {
                            String selTitle = getString(
                                    R.string.observingList_createObservationAlertTitle
                            );

                            // The object name for the error message uses the catalog-then-common
                            // style.
                            String name = SkyObject.nameForObject(
                                    SkyChart.getCSkyChartPtr(),
                                    soid,
                                    SkyObject.kObjectNameStyleCatalogThenCommon
                            );

                            // The message is the formatted failure text, then a blank line, then
                            // the exception's localized message.
                            String selMessage = String.format(
                                    getString(R.string.observingList_cantCreateObservation),
                                    name
                            ) + "\n\n" + e.getLocalizedMessage();

                            Utility.showAlert(ssa, selTitle, selMessage, null);
                        }
                    }
                }
        );
    }

    /**
     * Builds an observation of the object. It reuses the most recent session when that session was
     * near here and recent enough, and otherwise starts a new untitled session. Returns at once,
     * before any new session has been saved.
     */
    public SkyObjectObservation createNewObservationFor(SkyObjectHashMap object,
                                                        ObservingList inList) {
        ObservingSession session = mostRecentSession();
        double jd = SkyChart.getJulianDate();

        if (session != null) {
            // The most recent session is reused only if it was at this site and around this time.
            boolean sessionMatches = false;

            try {
                // These Location objects exist only to use distanceTo; the chart's latitude and
                // longitude are stored in radians and converted to degrees.
                Location hereLocation = new Location("");
                hereLocation.setLatitude(AstroLib.RAD_TO_DEG(SkyChart.getLatitude()));
                hereLocation.setLongitude(AstroLib.RAD_TO_DEG(SkyChart.getLongitude()));

                Location siteLocation = new Location("");

                ObservingSite site = session.getSite();

                // With no site or no site location, sessionMatches stays false, so a new session
                // is started.
                if (site != null && site.getLocation() != null) {
                    siteLocation.setLatitude(site.getLocation().getLatitude());
                    siteLocation.setLongitude(site.getLocation().getLongitude());

                    //noinspection MagicNumber
                    final double METER_TOLERANCE = 500.0;
                    //noinspection MagicNumber
                    final double JD_TOLERANCE = 0.25;

                    // Worked example: a session runs from JD 100.5 to 100.7. At jd 100.9 the check
                    // passes, because 100.9 < 100.7 + 0.25 = 100.95. At jd 101.0 it fails. A jd
                    // exactly equal to the start also fails, because the comparisons are strict.
                    // Distance must be at most 500 m.
                    sessionMatches = hereLocation.distanceTo(siteLocation) <= METER_TOLERANCE && jd > session.getStartJD()
                            && jd < session.getEndJD() + JD_TOLERANCE;
                }
            } catch (Exception e) {
                Log.d("SCParse/.....DATA", "Could not get location for most recent session", e);
            }

            if (!sessionMatches) {
                session = null;
            } else {
                try {
                    // A matching session's end is only ever moved forward, for example from 100.7
                    // to 100.9 in the example above, and then persisted without a callback.
                    if (jd > session.getEndJD()) {
                        session.setEndJD(jd);
                        session.persistForUserData(null);
                    }
                } catch (Exception e) {
                    Log.d("SCParse/.....DATA", "Could not get location for most recent session", e);
                }
            }
        }

        // The session may still be null here; a newly created session is attached only after it
        // has been saved.
        final SkyObjectObservation observation = SkyObjectObservation.createObservation(
                object,
                session,
                inList,
                jd
        );

        // Because attaching happens in an asynchronous callback, the returned observation has no
        // session until that callback runs.
        if (session == null) {
            final ObservingSession newSession = ObservingSession.createObservingSessionNamed(
                    currentInstance.getString(R.string.generic_untitledSessionName)
            );

            newSession.addToUserData(SCParseUser.currentUser(), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // If saving the new session fails, the observation is left without a session.
                    if (e == null) {
                        observation.setSession(newSession);
                        observation.persistForUserData(null);
                    }
                }
            });
        }

        return observation;
    }

    /**
     * Closes an open telescope connection and undoes the chart, SkyBox and sensor state set by
     * finishConnectingScope. The controller's buttons are re-enabled even when no telescope was
     * open.
     */
    public void disconnectScope() {
        if (Telescope.isTelescopeOpen()) {
            // Tilt-to-slew is stopped before the connection is closed.
            if (settings.isScopeTiltToSlew()) {
                scopeTiltToSlewBtn.stopTiltToSlew();
            }

            Utility.playSound(this, R.raw.scope_disconnect, 1.0f, settings);
            Telescope.closeTelescope();

            // The scope timer is stopped after closing; finishConnectingScope starts it only when
            // a Celestron AUX mount needs alignment.
            stopScopeTimer();

            if (scopeController != null) {
                scopeController.connectionChanged();
                scopeController.updateScopeController();
            }

            // The telescope marker is unlocked and its RA/Dec reset to 0 so no stale position
            // remains on the chart.
            SkyChart.setTelescopeLocked(false);
            SkyChart.setTelescopeRA(0.0);
            SkyChart.setTelescopeDec(0.0);

            // Reverses the naked-eye-only switch that the Celestron AUX connect path turns off.
            if (SKY_PORTAL) {
                SkyChart.setDrawNakedEyeObjectsOnly(true);
            }

            chartView.setNeedsDisplay();

            // Mirrors the CELESTRON_SKY_BOX connect branch: the button is deselected, tracking is
            // stopped and the sensor listeners are unregistered.
            if (SKY_BOX) {
                SkyChart.showSelectedObjectLeader(false);
                skyBoxScopeBtn.setSelected(false);

                if (skyBox != null) {
                    skyBox.setTrackingActive(false);
                }

                unregisterSensorListeners();

                if (SkyChart.getTelescopeLocked()) {
                    SkyChart.setTelescopeLocked(false);
                }
            }
        }

        if (scopeController != null) {
            scopeController.enableButtons();
        }
    }

    /**
     * Starts an orbital-element download when none is running and the stored check time is more
     * than 7.0 behind AstroLib.AACurrentUTC. Otherwise it sets up local notifications after a
     * 10000 ms delay. With no stored value the default "0" makes the difference large, so the
     * first run downloads.
     */
    public void doOrbitalElementCheck() {
        if (PLUTO_SAFARI)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Double.parseDouble throws NumberFormatException if the stored string is not numeric.
        double lastTimeChecked =
                Double.parseDouble(prefs.getString(LAST_ORBIT_UPDATE_TIME_KEY, "0"));
        double nowUTC = AstroLib.AACurrentUTC();
        //noinspection ConstantConditions
        if (!ElementsDownloader.updatingOrbitData && nowUTC - lastTimeChecked > 7.0) {
            ElementsDownloader ed = new ElementsDownloader(false);
            // The callback is registered on the static downloader before execute so that it is in
            // place when the download reports back.
            ElementsDownloader.setCallback(this);
            ed.execute();
        } else {
            Utility.runAfterDelay(new Runnable() {
                public void run() {
                    NotificationMgr.setUpLocalNotifications();
                }
            }, 10000);
        }
    }

    /**
     * For SkyBox builds, highlights the object list when nothing or the Sun is selected. It then
     * shows at most one startup prompt per call, in priority order: quick start, then unlock, then
     * bright-Moon warning.
     */
    void doPostDownloadSkyBoxTasks() {
        if (SKY_BOX) {
            SkyObjectID curSel = SkyChart.getSelectedObjectID();

            if (SkyObjectID.isNullSkyObjectID(curSel)
                    || SkyObjectID.isSunSkyObjectID(curSel))
            {
                highlightSkyBoxObjectList(true);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int launchCount = prefs.getInt("LaunchCount", 0);

            // Example: with LaunchCount 2 the quick start shows once. A later call, or any launch
            // from 3 onward, falls through to the unlock check.
            if (launchCount < 3 && !quickStartShown) {
                quickStartShown = true;

                SkyBoxQuickStartFragment qf = new SkyBoxQuickStartFragment();
                qf.inStartupMode = true;
                CommonFragment.addFragment(qf, R.id.mainContentView);
            } else if (!unlockShown && !SkyBoxUnlockFragment.isUnlocked()) {
                unlockShown = true;

                showSkyBoxUnlockIfNeeded();
            } else if (!brightMoonAlertShown && SkyChart.isTheMoonBright()) {
                brightMoonAlertShown = true;

                Utility.showAlert(this,
                        getString(R.string.skyBox_brightMoonTitle),
                        getString(R.string.skyBox_brightMoonMsg), null
                );
            }
        }
    }

    /**
     * Kicks off the asset download if needed. The remaining tasks run only when assets are already
     * present and the network is reachable. Order matters: doPostDownloadSkyBoxTasks reads
     * LaunchCount before doRatingAlert increments it.
     */
    void doPostLicenseTasks() {
        SkySafariData.getInstance().assetDownloadStartIfNecessary(this);

        if (SkySafariData.getInstance().assetsDownloaded() &&
                Utility.hasNetworkConnection(this, false))
        {
            checkForAnnouncement();

            doPostDownloadSkyBoxTasks();

            // LaunchCount is incremented only inside doRatingAlert, so in these editions and modes
            // it does not advance through this method.
            boolean skipRating = (
                   STAR_SEEK
                   ||
                   STELLA_ACCESS
                   ||
                   SKY_WEEK
                   ||
                   this.viewSettingsMode
                   ||
                   this.skyWeekMode
                   ||
                   SKY_PORTAL
                   ||
                   STARRY_NIGHT_EDU
                   ||
                   PLUTO_SAFARI
            );

            if (!skipRating) {
                doRatingAlert();
            }
        }
    }

    /**
     * Increments LaunchCount on every call and shows the rating dialog once LaunchCount reaches
     * AskToRateLaunchCount. The button listener then moves that threshold.
     */
    private void doRatingAlert() {
        // Runs when a button is tapped, after the outer commit has already stored the incremented
        // LaunchCount. The value written here therefore replaces the threshold stored below.
        DialogInterface.OnClickListener ratePopupListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        SkySafariActivity.this);

                SharedPreferences.Editor ed = prefs.edit();

                if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                    // Integer.MAX_VALUE moves the threshold beyond any reachable launch count, so
                    // the prompt stops appearing. Rate Now does the same before opening the rating
                    // flow.
                    ed.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);
                } else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    ed.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);

                    Utility.rateApp(SkySafariActivity.this);
                } else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
                    prefs.getInt("AskToRateLaunchCount", 0);
                    int launchCount = prefs.getInt("LaunchCount", 0);
                    int newAskToRateLaunchCount = launchCount + LAUNCHES_BETWEEN_ASK_TO_RATE;
                    ed.putInt("AskToRateLaunchCount", newAskToRateLaunchCount);
                }

                ed.commit();
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        int launchCount = prefs.getInt("LaunchCount", 0);
        int askToRateLaunchCount = prefs.getInt("AskToRateLaunchCount", 0);

        ++launchCount;

        //noinspection MagicNumber
        final int ASK_TO_RATE_THRESHOLD = 5;

        // A zero threshold means it was never set; it is initialised to 5, so the first prompt
        // appears on the fifth call.
        if (askToRateLaunchCount == 0) {
            askToRateLaunchCount += ASK_TO_RATE_THRESHOLD;
            ed.putInt("AskToRateLaunchCount", askToRateLaunchCount);
        }

        // Example: first call, launchCount 0 becomes 1 and the threshold becomes 5, so no prompt;
        // on the fifth call 5 <= 5 and the dialog shows.
        if (askToRateLaunchCount <= launchCount) {
            String rateTitle = String.format(
                    getString(R.string.generic_app_rateformat),
                    appName()
            );

            String rateMessage = String.format(
                    getString(R.string.generic_app_pleaseratemessage),
                    appName()
            );

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(rateTitle);
            builder.setMessage(rateMessage);
            builder.setPositiveButton(R.string.generic_app_ratenow, ratePopupListener);
            builder.setNeutralButton(R.string.generic_app_asklater, ratePopupListener);
            builder.setNegativeButton(R.string.generic_app_dontaskagain, ratePopupListener);

            AlertDialog ad = builder.create();
            ad.show();

            // Colouring happens after show() because the dialog's views exist only once it is
            // shown.
            Utility.colorizeDialog(ad);
        }

        // Written even when no dialog is shown, so every call counts as a launch.
        ed.putInt("LaunchCount", launchCount);
        ed.commit();
    }

    @Override
    public void finish() {
        // For STARRY_NIGHT_EDU, a logged-in session is ended through LoginManager before the
        // activity finishes.
        if (STARRY_NIGHT_EDU) {
            if (LoginManager.isLoggedIn()) {
                LoginManager.execute("end");
            }
        }

        super.finish();
    }

    /**
     * Acts on the connection result in telError. On success it configures the mount by type:
     * Celestron AUX, Celestron SkyBox, or any other type, which just pans to the telescope. On
     * failure it alerts the user. It always clears the connecting flags and refreshes the
     * controller.
     */
    private void finishConnectingScope() {
        int errCode = telError;

        int scopeType = Telescope.getTelescopeType();

        if (errCode == 0) {
            boolean resetPrefs = false;

            // Encoder-based types, meaning the range TANGENT_BBOX through
            // TAKAHASHI_SUPER_NAVIGATOR plus SITECH_CONTROLLER, need both axes' steps per
            // revolution. A zero on either axis closes the connection and reports an error.
            if ((scopeType >= ScopeType.TANGENT_BBOX && scopeType <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR) || scopeType == ScopeType.SITECH_CONTROLLER) {
                if (Telescope.getAzmEncoderStepsPerRev() == 0 || Telescope.getAltEncoderStepsPerRev() == 0) {
                    resetPrefs = true;
                    String eMsg = appName() + getString(R.string.skysafari_encoderstepsrevolutionerror);

                    Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), eMsg, null);
                    Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
                    Telescope.closeTelescope();
                }
            }

            // resetPrefs here only marks that the connection was just closed for bad encoder
            // settings.
            if (!resetPrefs) {
                Utility.playSound(this, R.raw.scope_connect, 1.0f, settings);

                if (scopeController != null) {
                    scopeController.connectionChanged();
                }

                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    int trackingRate = settings.getScopeCETrackingRate();
                    boolean isTracking = trackingRate != 0;

                    int csTrackingRate;

                    // Setting-to-mount tracking mapping: 2 gives 1, 3 gives 2, everything else
                    // gives 0. Setting 1 therefore means tracking is on with mount rate 0, and
                    // setting 0 means tracking is off.
                    switch (trackingRate) {
                        case 2:
                            csTrackingRate = 1;
                            break;

                        case 3:
                            csTrackingRate = 2;
                            break;

                        default:
                            csTrackingRate = 0;
                            break;
                    }

                    int csAlignMode;
                    int alignType = settings.getScopeCEAlignmentType();
                    // Alignment type 0 gives mode 0; any other value gives mode 1.
                    if (alignType == 0) {
                        csAlignMode = 0;
                    } else {
                        csAlignMode = 1;
                    }

                    boolean csEnableSlewLimits = settings.isScopeCECordWrapEnabled();
                    float csSlewLimitMin = settings.getScopeCESlewLimitMin();
                    float csSlewLimitMax = settings.getScopeCESlewLimitMax();
                    boolean csTrackRAOnly = settings.isScopeCETrackRAOnly();
                    boolean useStarSense = false;

                    TelescopeConfig tc = new TelescopeConfig();
                    Telescope.getTelescopeConfiguration(tc);

                    // Mounts that report StarSense support take the StarSense wedge setting;
                    // others take the plain wedge-alignment setting.
                    if (tc.telCanDoStarSenseB) {
                        useStarSense = settings.isScopeCEStarSenseWedgeEnabled();
                    } else {
                        useStarSense = settings.getScopeCEWedgeAlignment();
                    }

                    telError = Telescope.celestronOnConnect(
                            isTracking,
                            csTrackingRate,
                            csAlignMode,
                            csEnableSlewLimits,
                            csSlewLimitMin,
                            csSlewLimitMax,
                            csTrackRAOnly,
                            useStarSense
                    );

                    scopeController.connectionChangedB();
                }

                if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    if (Telescope.doesFocusMotor()) {
                        MutableInt focusMotorMinPos = new MutableInt(0);
                        // Defaults of 0 and 60000 are passed in, and the call fills them with the
                        // focuser's own limits before they are saved to settings.
                        MutableInt focusMotorMaxPos = new MutableInt(60000);

                        Telescope.celestronAuxFocuserGetMinMaxPositions(
                                focusMotorMinPos,
                                focusMotorMaxPos
                        );

                        settings.setScopeFocusMotorPositionMin(focusMotorMinPos.value);
                        settings.setScopeFocusMotorPositionMax(focusMotorMaxPos.value);

                        // The stored focuser position is refreshed from the device only when
                        // calibrated; otherwise the saved value is kept.
                        if (Telescope.celestronAuxFocuserIsCalibrated()) {
                            MutableInt focusMotorPosition = new MutableInt(
                                    settings.getScopeFocusMotorPosition()
                            );
                            Telescope.celestronAuxFocuserGetPosition(focusMotorPosition);
                            settings.setScopeFocusMotorPosition(focusMotorPosition.value);
                        }

                        // The calibration prompt is skipped while a calibration is already
                        // running, so it is not offered twice.
                        boolean needsCalibration = (
                                !Telescope.celestronAuxFocuserIsCalibrated()
                                &&
                                !Telescope.celestronAuxFocuserIsCalibrating()
                        );

                        if (needsCalibration) {
                            DialogInterface.OnClickListener okListener =
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                                Telescope.celestronAuxFocuserStartCalibration();
                                            }
                                        }
                                    };

                            Utility.showAlertOKCancel(
                                    this,
                                    getString(R.string.focuser_not_calibrated_alert_title),
                                    getString(R.string.focuser_not_calibrated_alert_message),
                                    getString(R.string.focuser_not_calibrated_alert_ok_button),
                                    getString(R.string.focuser_not_calibrated_alert_cancel_button),
                                    okListener
                            );
                        }
                    }

                    settings.setScopeReadoutRate(2);

                    boolean needsAlignment = scopeController.getCENeedsAlignment();

                    // An unaligned mount gets an alignment-status update, an unlocked chart and
                    // the scope timer; an aligned one pans the chart to the telescope.
                    if (needsAlignment) {
                        scopeController.updateAlignStatus();
                        SkyChart.setTelescopeLocked(false);
                        startScopeTimer();
                    } else {
                        chartView.startPanToTelescope();
                    }

                    SkyChart.setDrawNakedEyeObjectsOnly(false);
                } else if (settings.getScopeType() == ScopeType.CELESTRON_SKY_BOX) {
                    if (SKY_BOX) {
                        skyBoxScopeBtn.setSelected(true);
                    }

                    // The SkyBox branch is the reverse of the SKY_BOX teardown in disconnectScope:
                    // tracking on, sensor listeners on, chart locked to the telescope.
                    if (skyBox != null) {
                        skyBox.setTrackingActive(true);
                    }

                    registerSensorListeners();

                    SkyChart.setSelectedObjectLocked(false);
                    chartView.setNeedsDisplay();
                    if (!SkyChart.getTelescopeLocked()) {
						SkyChart.setTelescopeLocked(true);
					}

					// Coordinates are set to 2 only if not already set, so an unchanged setting is
					// not written again.
					if(SkyChart.getCoordinates() != 2)
						SkyChart.setCoordinates(2);
					
					if(SkyBoxUnlockFragment.getSkyBoxTelescopeModel() != null) {
                        SkyBox.setSkyBoxTelescopeFields(SkyBoxUnlockFragment.getSkyBoxTelescopeModel());
                    } else {
                        Log.e("SkySafari", "No telescope model selected");
                    }
                } else {
                    chartView.startPanToTelescope();
                }
            }
        } else if (errCode == -10) {
            // For error -10 the wording depends on whether the configured scope is Celestron AUX
            // or uses the generic wireless message.
            String eMsg = settings.getScopeType() == ScopeType.CELESTRON_AUX ?
                    (appName() + getString(R.string.skysafari_wirelessconnperscopeerror))
                        :
                    (appName() + getString(R.string.skysafari_wirelessconnectionbluetootherror));

            Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), eMsg, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        } else {
            // Other error codes close the connection only if it is still open.
            if (Telescope.isTelescopeOpen()) {
                Telescope.closeTelescope();
            }

            String eMsg = appName() + getString(R.string.skysafari_scopenotrespondingerror);
            Utility.showAlert(this, getString(R.string.skysafari_connectionfailure), eMsg, null);
            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        }

        // Both flags are cleared on every path, so a later connect attempt is not blocked.
        reconnectScope = false;
        connectingScope = false;

        if (scopeController != null) {
            scopeController.enableButtons();
            scopeController.updateScopeController();
        }
    }

    /**
     * Advances the chart date by one time-flow step in the direction of timeFlowSign and flags the
     * chart for recomputation. It does nothing while paused.
     */
    private void flowTime() {
        if (paused) {
            return;
        }

        // Locking the renderer keeps the date change and recomputation flags from being seen
        // half-done by code holding the same lock.
        synchronized (chartView.renderer) {
            double absFlowAmt = timeFlowAmt(settings.getTimeFlowIndex());

            // Example: if timeFlowAmt returns 0.01 and timeFlowSign is -1, the Julian date drops
            // by 0.01 and the animation step is -0.01.
            double newJD = SkyChart.getJulianDate() + timeFlowSign * absFlowAmt;
            setJulianDate(newJD);

            SkyChart.setNeedsComputation(true);
            SkyChart.setAnimationTimeStep(timeFlowSign * absFlowAmt);
            SkyChart.updateObjectPaths(true);
        }
    }

    /**
     * Field-of-view changes only require the HUD to be redrawn.
     */
    public void fovChanged() {
        updateHUD();
    }

    /**
     * Each entry is a one-character flag, 1 or 0, followed by a button id string, and entries are
     * joined by semicolons. Editions that match none of the branches get an empty string.
     */
    public String getDefaultToolbarBtnOrder()
    {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS)
        {
            return "1" + getString(R.string.searchBtnId) + ";0" + getString(R.string.infoBtnId) + ";0" + getString(R.string.centerBtnId) +
                    ";1" + getString(R.string.selectionBtnId) + ";1" + getString(R.string.settingsBtnId) + ";1" + getString(R.string.observeBtnId) + ";1" +
                    getString(R.string.timeflowBtnId) + ";1" + getString(R.string.scopeBtnId) + ";0" + getString(R.string.focuserBtnId) + ";1" +
                    getString(R.string.tonightBtnId) + ";1" + getString(R.string.compassBtnId) + ";1" + getString(R.string.nightVisionBtnId) + ";1" +
                    getString(R.string.calendarBtnId) + ";1" + getString(R.string.shareBtnId) + ";1" + getString(R.string.liveskyBtnId) + ";1" + getString(R.string.helpBtnId);
        }
        else if (SKY_SAFARI_LITE)
        {
            return "1" + getString(R.string.apolloMissionsBtnId) + ";1" + getString(R.string.cosmosCollectionBtnId) +
                    ";1" + getString(R.string.searchBtnId) + ";0" + getString(R.string.infoBtnId) + ";0" + getString(R.string.centerBtnId) +
                    ";1" + getString(R.string.selectionBtnId) + ";1" + getString(R.string.settingsBtnId) + ";1" + getString(R.string.timeflowBtnId) + ";1" +
                    getString(R.string.compassBtnId) + ";1" + getString(R.string.tonightBtnId) + ";1" + getString(R.string.nightVisionBtnId) + ";1" +
                    getString(R.string.calendarBtnId) + ";1" + getString(R.string.helpBtnId);
        }
        else if (SKY_PORTAL)
        {
            return "1" + getString(R.string.searchBtnId) + ";1" + getString(R.string.infoBtnId) + ";1" + getString(R.string.centerBtnId) + ";1" +
                    getString(R.string.settingsBtnId) + ";1" + getString(R.string.compassBtnId) + ";1" + getString(R.string.scopeBtnId) + ";1" +
                    getString(R.string.focuserBtnId) + ";1" + getString(R.string.timeflowBtnId) + ";1" + getString(R.string.nightVisionBtnId) + ";1" + getString(R.string.helpBtnId);
        }
        return "";

    }

    /**
     * Reads at most the first 100 characters as UTF-8 and checks the trimmed text for a known
     * header. The result is ".skyset", ".skylist", or "" for an unknown header, an empty file, or
     * any IOException, including a stream that cannot be opened.
     */
    private String getFileType(Uri fileUri)
    {
        String fileType = "";
        InputStream inputStream = null;

        try
        {
            char[] buffer = new char[100];
            inputStream = getContentResolver().openInputStream(fileUri);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder s = new StringBuilder();
            // A single read may return fewer than 100 characters, so only the returned count is
            // appended.
            int len = inputStreamReader.read(buffer);
            // An empty file yields -1 here
            if (len > 0)
                s.append(buffer, 0, len);
            String firstTokens = s.toString().trim();

            if (firstTokens.startsWith("SkySafariSettingsVersion"))
            {
                fileType = ".skyset";
            }
            else if (firstTokens.startsWith("SkySafariObservingListVersion"))
            {
                fileType = ".skylist";
            }
            inputStreamReader.close();
            inputStream.close();
        }
        catch (IOException e)
        {
            Log.w(TAG, "Could not read file header", e);
        }
        finally
        {
            closeQuietly(inputStream);
        }
        return fileType;
    }

    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Returns the first space-separated token of the multiplier button text; for example "10x
     * faster" gives "10x". Empty button text gives "" because split returns one empty element, and
     * editions not listed always get "".
     */
    public String getTimeFlowMultiplierStr()
    {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STARRY_NIGHT_EDU || STAR_SEEK || STELLA_ACCESS || SKY_WEEK)
        {
            String mult = timeFlowMultiplierBtn.getText().toString();
            String[] elements = mult.split(" ");
            if (elements.length > 0)
                return elements[0];
        }
        return "";
    }

    /**
     * Does nothing unless the chart is in orbit mode.
     */
    private void goHomeToEarth()
    {
        if (SkyChart.inOrbitMode())
        {
            chartView.startPanToSelectedObject(null, settings.isShowAnimation());
            zoomInBtn.setVisibility(View.VISIBLE);
            zoomOutBtn.setVisibility(View.VISIBLE);
            // In the PLUTO_SAFARI edition the list button's visibility is left as it is.
            if (!PLUTO_SAFARI)
                currentListBtn.setVisibility(hasCurrentList ?View.VISIBLE : View.GONE);
            flyInBtn.setVisibility(View.GONE);
            flyOutBtn.setVisibility(View.GONE);
            homeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The first edition group is tested first, so it wins over SKY_SAFARI_PRO if both flags are
     * set: 15 for that group, 21 for PRO, 12 otherwise. The same order gives 12.5, 17.5 and 9.5 in
     * getMaxStarMagnitude.
     */
    public static float getMaxDeepSkyMagnitude()
    {
        return SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS ? 15.0f : SKY_SAFARI_PRO ? 21.0f : 12.0f;
    }

    public static float getMaxStarMagnitude()
    {
        return SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS ? 12.5f : SKY_SAFARI_PRO ? 17.5f : 9.5f;
    }

    public Settings getSettings()
    {
        return settings;
    }

    public View getStatusView()
    {
        return statusBar;
    }

    /**
     * Only DATA_LOAD_FINISHED is handled; other events are ignored.
     */
    @Override
    public void handleDataEvent(String event)
    {
        if (event.equals(UserData.DATA_LOAD_FINISHED))
        {
            refreshHighlightedList();
            ObservingListsMgr.scanForObservingLists();
            SavedSettingsMgr.scanForSavedSettings();
            // The legacy equipment and location imports need a Settings object, so they are
            // skipped if the event arrives before settings is set.
            if (settings != null)
            {
                settings.importLegacyEquipment();
                settings.importLegacyLocations();
            }
        }

    }

    /**
     * The two extras are read before the data is checked, so a mode flag is recorded even when the
     * attached file has an unknown type.
     */
    private void handleIntent(Intent intent)
    {
        String scheme = intent.getScheme();
        Uri fileUri = intent.getData();

        // Check for two special instructions that can be given to SkySafari
        viewSettingsMode = intent.getBooleanExtra("ViewSettingsMode", false);
        skyWeekMode = intent.getBooleanExtra("SkyWeekMode", false);

        String fileType = getFileType(fileUri);

        if (fileType.equals(".skyset"))
        {
            // -----------------------------------------------------------------------------------
            // The user has touched a settings file. Import it to the main SkyEngine. Copy the file
            // data to a temporary file that the CPP implementation can open and read.
            // -----------------------------------------------------------------------------------
            if (scheme.equals("content") || scheme.equals("file"))
            {
                try
                {
                    String tempSettingsPath = getCacheDir() + "/importedSettings.skyset";
                    Utility.copyToFile(getContentResolver().openInputStream(fileUri), new File(tempSettingsPath));
                    // If assets are not downloaded yet, Settings is not read here; the cache path
                    // is kept in settingsFileFromIntent and the temporary file is left in place.
                    if (SkySafariData.getInstance().assetsDownloaded())
                    {
                        File settingsFile = new File(tempSettingsPath);
                        settings.readFromFile(settingsFile);
                        // The temporary copy is removed once its contents have been read.
                        settingsFile.delete();
                    }
                    else
                    {
                        settingsFileFromIntent = tempSettingsPath;
                    }


                }
                catch (IOException e)
                {
                    // Any copy failure falls back to the default settings, which replace the
                    // current ones.
                    Toast.makeText(this, R.string.skysafari_nofilefoundusedefaults, Toast.LENGTH_LONG).show();
                    settings.readFromDefaults();
                }
            }
        }
        else if (fileType.equals(".skylist"))
        {
            // Observing list files need no handling here.
        }
        else
        {
            Utility.showAlert(this, getString(R.string.skysafari_importdata), getString(R.string.skysafari_unknownfiletype), null);
        }

    }

    private void handleListBtn()
    {
        PreferenceManager.getDefaultSharedPreferences(this).getString("HighlightedListName", "");

        // The popup theme follows night vision, so the menu matches the chart's current color
        // mode.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);
        PopupMenu popup = new PopupMenu(themedContext, currentListBtn);

        // Menu item ids 0 to 4 are the values the click listener receives.
        popup.getMenu().add(Menu.NONE, SHOW_CURRENT_LIST, 0, R.string.skysafari_showlist);
        popup.getMenu().add(Menu.NONE, UNHIGHLIGHT_LIST, 0, R.string.skysafari_unhilightlist);
        popup.getMenu().add(Menu.NONE, SELECT_NEXT_OBJECT, 0, R.string.skysafari_selectnextobject);
        popup.getMenu().add(Menu.NONE, SURPRISE_ME, 0, R.string.skysafari_surpriseobject);
        // The galaxy-view entry is added only in the PRO edition or when one of the two purchase
        // ids is owned.
        if (SKY_SAFARI_PRO || GPBLManager.isGPBLPurchased("com.norvelin.skysafari6plus.galaxyview")
                || GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.galaxyview"))
            popup.getMenu().add(Menu.NONE, 4, 0, R.string.skysafari_showlistingalaxyview);

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Order matters: a locked SkyBox only shows the unlock prompt, an open telescope is
     * disconnected, and only otherwise is the alignment dialog offered.
     */
    private void handleSkyBoxScopeBtn()
    {
        if (!SkyBoxUnlockFragment.isUnlocked())
        {
            showSkyBoxUnlockIfNeeded();
            return;
        }

        if (Telescope.isTelescopeOpen())
        {
            disconnectScope();
        }
        else
        {
            // Nothing to do while the SkyBox camera is already open.
            if ( SkyBoxCameraFragment.currentInstance == null)
            {
                // The button stays disabled while the dialog is up, so repeated taps cannot stack
                // dialogs; the dismiss listener enables it again after any choice, including
                // cancel.
                skyBoxScopeBtn.setEnabled(false);

                DialogInterface.OnClickListener OnDialogClick = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Positive connects with the current alignment, negative opens the camera
                        // to align again, and neutral does nothing beyond closing the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            connectScope();
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            showCamera(true);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(appName());
                builder.setMessage(getString(R.string.skyBox_needsAlignmentMsg));
                builder.setPositiveButton(getString(R.string.skyBox_stillAlignedButton), OnDialogClick);
                builder.setNegativeButton(getString(R.string.skyBox_needsAlignmentButton), OnDialogClick);
                builder.setNeutralButton(getString(R.string.generic_app_cancel), OnDialogClick);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        skyBoxScopeBtn.setEnabled(true);
                    }
                });

                AlertDialog dialog =  builder.create();
                dialog.show();
                Utility.colorizeDialog(dialog);
            }
        }
    }

    /**
     * Returns true only when the external storage state is MEDIA_MOUNTED. The error dialog does
     * not block, so the method returns false right away, and the dialog's only button ends the
     * process with status -1.
     */
    public boolean hasSDCard(boolean showError)
    {
        boolean isMounted = false;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            isMounted = true;
        }

        if (!isMounted && showError)
        {
            DialogInterface.OnClickListener quitlistener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichBtn)
                {
                    System.exit(-1);
                }
            };

            String dialogMessage = String.format(getString(R.string.skysafari_nosdcarderror));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.skysafari_dataproblem);
            builder.setMessage(dialogMessage);
            builder.setNeutralButton(R.string.generic_app_quit, quitlistener);
            AlertDialog dialog = builder.create();
            dialog.show();
            Utility.colorizeDialog(dialog);

        }
        return isMounted;
    }

    /**
     * The time flow panel is toggled off only when it is visible at the moment of the call.
     */
    private void hideButtonsAndTimeFlow()
    {
        zoomInBtn.setVisibility(View.GONE);
        zoomOutBtn.setVisibility(View.GONE);
        currentListBtn.setVisibility(View.GONE);
        flyInBtn.setVisibility(View.GONE);
        flyOutBtn.setVisibility(View.GONE);
        homeBtn.setVisibility(View.GONE);
        if (timeFlowView.getVisibility() == View.VISIBLE)
            toggleTimeFlow(false);
    }

    /**
     * Returns true when the back stack had at least one entry, after asking CommonFragment to pop
     * with a null name, and false when the stack was already empty.
     */
    private boolean hideFragments()
    {
        int stackCount = getFragmentManager().getBackStackEntryCount();
        if (stackCount > 0)
        {
            CommonFragment.popToFragmentNamed(null);
            return true;
        }
        return false;
    }

    /**
     * Clears the current highlights, then asks for up to 1000 best objects into a fixed array and
     * highlights them with circles and labels.
     */
    private void highlightSkyBoxObjectList(boolean selectSomething)
    {
        SkyBoxModelInfo modelInfo = new SkyBoxModelInfo();
        String skyBoxModel = SkyBoxUnlockFragment.getSkyBoxTelescopeModel();
        if (skyBoxModel != null)
        {
            SkyBox.getSkyBoxModelInfo(skyBoxModel, modelInfo);

        }

        SkyChart.setHilitedObjects(null, 0);

        SkyObjectID itemsIDs[] = new SkyObjectID[1000];
        int numItems = SkyChart.findSkyBoxBestObjects(1, itemsIDs, 1000);

        for (int i = 0; i < numItems; i++) {
            SkyObjectID item = itemsIDs[i];
            item.name = SkyChart.getSkyObjectName(item, true);
            SkyChart.setHilitedObjects(itemsIDs, numItems);
            SkyChart.setDrawHilitedObjectCircles(true);
            SkyChart.setDrawHilitedObjectLabels(true);
        }

        // Select the first item in this list that isn't the sun or moon
        SkyObject selectedObj = SkyChart.getSelectedObject();
        // By Java precedence this reads as (a selection exists and it is the sun or below zero
        // altitude) or selectSomething, so a forced call always tries to reselect.
        if (selectedObj != null && (SkyObjectID.isSunSkyObjectID(SkyChart.getSelectedObjectID()) || SkyChart.getObjectAltitude(selectedObj.getcSkyObjectPtr()) < AstroLib.DEG_TO_RAD(0)) || selectSomething)
        {
            SkyObjectID nextObject = SkyChart.getSelectedObjectID();
            boolean foundIt = false;
            // Takes the first entry that is neither sun nor moon; if there is none, or the list is
            // empty, the selection stays as it was.
            for (int i = 0; i < numItems; i++)
            {
                SkyObjectID tempObject = itemsIDs[i];
                if (!SkyObjectID.isSunSkyObjectID(tempObject) && !SkyObjectID.isMoonSkyObjectID(tempObject))
                {
                    // We don't want to select the sun or moon
                    nextObject = tempObject;
                    foundIt = true;
                    break;
                }
            }

            if (foundIt)
            {
                SkyChart.setSelectedObject(nextObject);
                updateSelectedObject();
            }
        }
    }

    /**
     * Index 0 puts the chart behind the holder's other children, so overlays and the fade view
     * added later stay on top.
     */
    public void installChartView(ChartView chartView)
    {
        this.chartView = chartView;

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Add the chart view to its holder in the "back" position.
        chartViewHolder.addView(this.chartView, 0, lp);
        this.chartView.renderer.shadersID = 0;
    }

    /**
     * Returns false for a null name and compares against the stored "HighlightedListName", which
     * defaults to "". It reads preferences through the static currentActivity, which must be set
     * when this is called.
     */
    public static boolean isListHighlighted(String listFileName)
    {
        if (listFileName != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentActivity);
            String highlightedList = prefs.getString("HighlightedListName", "");
            return listFileName.equals(highlightedList);
        }
        return false;
    }

    public boolean isSecondaryViewer()
    {
        return viewSettingsMode || skyWeekMode;
    }

    public boolean isTelescopeOpen()
    {
        return Telescope.isTelescopeOpen();
    }

    /**
     * Returns false when the units controller has not been created yet.
     */
    public boolean isTimeFlowUnitsViewVisible()
    {
        return ((timeFlowUnitsController != null) && timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE);
    }

    /**
     * Counts only visible Button children; ImageButton is not a Button subclass, so image buttons
     * are not counted. Example: 11 buttons at 54 with scaledDensity 2.0 need 1188 pixels, which is
     * more than a 1080-pixel-wide display, so the width becomes WRAP_CONTENT; with 10 buttons,
     * 1080 is not greater and the width is set to 1080. Requires metrics to be set before the
     * call.
     */
    private void layoutToolbar()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ViewGroup toolBarLayout = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
        if (toolBarLayout != null)
        {
            int visibleBtns = 0;
            int numItems = toolBarLayout.getChildCount();
            for (int i = 0; i < numItems; i++)
            {
                View view = toolBarLayout.getChildAt(i);
                if (view instanceof Button && view.getVisibility() == View.VISIBLE)
                    visibleBtns++;
            }

            ViewGroup.LayoutParams lp = toolBarLayout.getLayoutParams();
            if ((visibleBtns * TOOLBAR_BTN_WIDTH * metrics.scaledDensity) > size.x)
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                lp.width = size.x;
            toolBarLayout.setLayoutParams(lp);
        }
    }

    /**
     * Fades the chart to black, reads the settings file while the chart is covered, then fades
     * back in and runs onFinished. Both listeners are installed on the shared animation objects on
     * every call, so the loading flag stops a second call from replacing the listeners of a fade
     * that is still running.
     */
    public void loadSettingsWithFade(final String settingsPath, final Runnable onFinished)
    {
        if (loadingSettingsWithFade)
        {
            // TODO: implement queue of delayed settings loading calls, since more than two calls may overlap
            System.out.println(" !!!!!! Delayed loading of settings !!!!!!!");
            // An overlapping call is retried after 1000 ms, and again every second until the
            // running load clears the flag.
            Utility.runAfterDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    loadSettingsWithFade(settingsPath, onFinished);
                }
            }, 1000);
            return;
        }

        loadingSettingsWithFade = true;
        // The sky guide button stays disabled until the fade-out ends.
        skyGuideBtn.setEnabled(false);

        Animation.AnimationListener fadeInListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Settings are read only at the end of the fade-in, when the black view fully
                // covers the chart, and the fade-out starts right after.
                blackView.setAlpha(1.0f);
                chartView.setVisibility(View.VISIBLE);
                settings.readFromFile(new File(settingsPath));
                blackView.startAnimation(fadeOutAnim);
                removeImageInChart(false);
                removeMovieInChart(false);
            }
        };

        Animation.AnimationListener fadeOutListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                blackView.setAlpha(0.0f);
                // The black view is added for each load and removed when it ends, so each call
                // starts with a fresh addView.
                chartViewHolder.removeView(blackView);
                skyGuideBtn.setEnabled(true);
                if (onFinished != null)
                    onFinished.run();

                // The flag is cleared only after onFinished has run, so a retried call waiting in
                // its delay loop starts only after the callback.
                loadingSettingsWithFade = false;
            }
        };

        fadeInAnim.setAnimationListener(fadeInListener);
        fadeOutAnim.setAnimationListener(fadeOutListener);

        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.0f);
        blackView.startAnimation(fadeInAnim);
    }

    public void locationChanged()
    {
        // With no loaded settings, in orbit mode, or in the SKY_BOX edition, the label is cleared,
        // but the time, redraw and validLocation steps below still run.
        if (settings == null || !settings.isSettingsLoaded() || SkyChart.inOrbitMode() || SKY_BOX)
        {
            if (locationLabel != null)
                locationLabel.setText("");
        }
        else {
            String location = settings.getLocationName();

            SkyObject homeObject = SkyChart.getHomeObject();
            if (homeObject != null) {
                Planet planet = SkyObject.GetPlanetPtr(homeObject.cSkyObjectPtr);
                // A planet home object whose number is not 3 replaces the settings location name
                // with the planet's name.
                if (planet != null && planet.getNumber(planet.cSkyObjectPtr) != 3) {
                    location = planet.getName(planet.cSkyObjectPtr);
                }
            }

            double longitude = SkyChart.getLongitude();
            double latitude = SkyChart.getLatitude();
            // With automatic daylight time on, the rule is recomputed from the new longitude and
            // latitude before timeDateChanged runs.
            if (SkyChart.doAutoDaylightTime())
            {
                SkyChart.setDaylightTimeRule(SkyChart.daylightTimeRuleForLocation(longitude, latitude));
            }

            // An open telescope keeps its own longitude, latitude and zone; they are pushed only
            // while no telescope is open.
            if (!Telescope.isTelescopeOpen())
            {
                Telescope.setLonLatZone(longitude, latitude, SkyChart.getCurrentTimeZone());
            }
            if (!SKY_SAFARI_LITE)
            {
                if (isRunningOnTablet(this) || STARRY_NIGHT_EDU)
                {

                    // Bit 0 is cleared from each format value before formatting; for example a
                    // format of 5 becomes 4.
                    int formatLongitude = SkyChart.getLongitudeFormat() & ~1;
                    int formatLatitude = SkyChart.getLatitudeFormat() & ~1;
                    String longitudeStr = SkyChart.formatLongitude(longitude, formatLongitude);
                    String latitudeStr = SkyChart.formatLatitude(latitude, formatLatitude);

                    // Tablets and STARRY_NIGHT_EDU show the name followed by latitude and
                    // longitude; other devices and the lite edition show the name only.
                    locationLabel.setText(String.format("%s  %s %s", location, latitudeStr, longitudeStr));
                }
                else
                {
                    locationLabel.setText(location);
                }
            }
            else
                locationLabel.setText(location);

        }
        timeDateChanged();
        chartView.setNeedsDisplay();

        validLocation = true;

        // If we are showing a SkyBox, update the highlighted objects relative to the new location
        if (SKY_BOX)
            highlightSkyBoxObjectList(false);
    }

    @Override
    public void loginChanged()
    {
        // While logged out, the chart draws naked-eye objects only.
        SkyChart.setDrawNakedEyeObjectsOnly(!LoginManager.isLoggedIn());
    }

    final void migrateFiles()
    {
        // The old folder name is the current storage name with every "6" replaced by "5"; for
        // example "Foo6" becomes "Foo5".
        File oldSkySafariDir = new File(Environment.getExternalStorageDirectory(), SkySafariActivity.appExternalStorageName().replace("6", "5"));
        migrateFilesFrom(oldSkySafariDir);
    }

    /**
     * Each of the three folders is moved only when the old folder exists and the new one does not,
     * so an existing destination is never merged into. Files are copied then deleted one at a
     * time, and a failed delete leaves the original in place without stopping the loop.
     */
    private void migrateFilesFrom(File oldSkySafariDir) {
        try{
            File newDir;
            File oldDir;
            //move "Saved Settings" directory to the new location
            newDir = Utility.savedSettingsDir();
            oldDir = new File (oldSkySafariDir, "Saved Settings");
            if (oldDir.exists()&& !newDir.exists()){
                // mkdir creates only the last path level, so the parent of each destination must
                // already exist.
                newDir.mkdir();
                String[] list = oldDir.list();
                // Only the direct entries of the old folder are handled, each copied by name into
                // the new folder.
                for (int i=0; i<list.length; i++){
                    File file1 = new File(oldDir,list[i]);
                    File file2 = new File(newDir, list[i]);
                    Utility.copyFile(file1, file2);
                    try {
                        Utility.deleteFile(file1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //move "Horizon Panoramas" to the new location
            newDir = Utility.panoramasDir();
            oldDir = new File (oldSkySafariDir, "Horizon Panoramas");
            if (oldDir.exists()&& !newDir.exists()){
                newDir.mkdir();
                String[] list = oldDir.list();
                for (int i=0; i<list.length; i++){
                    File file1 = new File(oldDir,list[i]);
                    File file2 = new File(newDir, list[i]);
                    Utility.copyFile(file1, file2);
                    try {
                        Utility.deleteFile(file1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //move skyImages directory to the new location
            newDir = new File(Utility.localSkyImagesDirectory());
            oldDir = new File(oldSkySafariDir, "SkyImages");
            if (oldDir.exists()&& !newDir.exists()){
                newDir.mkdir();
                String[] list = oldDir.list();
                for (int i=0; i<list.length; i++){
                    File file1 = new File(oldDir,list[i]);
                    File file2 = new File(newDir, list[i]);
                    Utility.copyFile(file1, file2);
                    try {
                        Utility.deleteFile(file1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            //move Celestron.dat and History.txt file to the external storage
            newDir = Utility.getExternalStorageDirForSkySafari();
            // Unlike the folders, these two files are copied whenever they exist in the old
            // directory, with no check on whether the destination already holds them.
            String[]files = {"Celestron.dat", "History.txt"};
            for (int i=0; i< files.length; i++){
                File f1 = new File(oldSkySafariDir, files[i]);
                File f2 = new File (newDir, files[i]);
                if (f1.exists()){
                    Utility.copyFile(f1,f2);
                    try {
                        Utility.deleteFile(f1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            //lastly have SkySafari scan for saved settings files under the new location
            SavedSettingsMgr.scanForSavedSettings();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     *
     * @return ObservingSession which started most recently, relative to
     *         the chart's current date, or <code>null</code> if no session
     *         has yet begun or parsing is unavailable.
     */
    public ObservingSession mostRecentSession() {
        // Returns null before user data is touched when parsing is unavailable.
        if (!SCParse.doesParse())
            return null;
        ObservingSession mostRecent = null;
        // Uses the chart's Julian date rather than the wall clock, so moving the chart's time
        // changes which session counts as most recent.
        double now = SkyChart.getJulianDate();
        for (ObservingSession session : UserData.currentUserData().getObservingSessions()) {
            double start = session.getStartJD();
            if (start <= now) {
                // Keeps the latest start that is not after now. Example: with now 2460000.5 and
                // sessions starting at 2459990, 2459999 and 2460001, the last is skipped as future
                // and 2459999 wins. On equal starts the first one met is kept, because the test is
                // strictly greater.
                if (mostRecent == null || start > mostRecent.getStartJD())
                    mostRecent = session;
            }
        }
        return mostRecent;
    }

    /**
     * Called with the list the user chose. It adds the currently selected chart object to that
     * list or reports that it is already there.
     */
    public void observingListPicked(ObservingList list) {
        SkyObjectID objID = SkyChart.getSelectedObjectID();
        final SkyObjectHashMap record = SkyObjectHashMap.createWithSkyObjectID(objID);
        String name = SkyChart.getSkyObjectName(objID, true);
        // A pick that is already in the list is refused with an alert instead of being added a
        // second time.
        if (!list.contains(record)) {
            list.addSkyObject(record, true);
            // If the list is the one highlighted on the chart, it is refreshed so the newly added
            // object is marked too.
            if (isListHighlighted(list.getListName()))
                refreshHighlightedList();
            // Success uses a self-dismissing alert with no buttons, given 3000 as its duration
            // argument. Failure uses a regular titled alert.
            Utility.showAlertWithoutButtons(this, null,
                    String.format(getString(R.string.skysafari_addToListMsgSuccess),
                            name, list.getTitle()), 3000);
        } else {
            Utility.showAlert(this, getString(R.string.skysafari_addToListTitleFail),
                    String.format(getString(R.string.skysafari_addToListMsgFail),
                            name, list.getTitle()), null);
        }
    }

    protected void notImplemented() {
        Toast.makeText(this, R.string.skysafari_notImplemented, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // A count of zero means no fragment overlays the main chart UI.
        int stackCount = getFragmentManager().getBackStackEntryCount();
        if (stackCount == 0) { // back button pressed from main UI
            // In these modes the app exits at once, with no prompt and without disconnecting or
            // closing the telescope.
            if (SKY_WEEK || PLUTO_SAFARI || viewSettingsMode || skyWeekMode || !haveDrawnChart) {
                finish();
            } else {
                // Only the positive button acts; Cancel just dismisses the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        if (whichBtn == DialogInterface.BUTTON_POSITIVE) {
                            // Under SKY_BOX the scope is disconnected; otherwise the telescope is
                            // closed only if it is open. Either way this happens before finish.
                            if (SKY_BOX) disconnectScope();
                            else if (Telescope.isTelescopeOpen()) Telescope.closeTelescope();
                            finish();
                        }
                    }
                };
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.skysafari_exitapp);
                alertBuilder.setMessage(String.format(getString(R.string.skysafari_exitappdoublecheck), appName()));
                alertBuilder.setNegativeButton(getString(R.string.generic_app_cancel), listener);
                alertBuilder.setPositiveButton(R.string.generic_app_exit, listener);
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
                Utility.colorizeDialog(dialog);
            }
        } else if (!ignoreBackButton) {
            // With ignoreBackButton set, fragments stay open and back presses are swallowed.
            CommonFragment.popFragment();
            FragmentManager fragmentManager = currentInstance.getFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            // Checks the entry that is now on top after the pop.
            if (count > 0) {
                FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(count-1);
                String tag = backEntry.getName();
                if (tag != null) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof SettingsMainFragment) {
                        SettingsMainFragment mainFragment = (SettingsMainFragment) fragment;
                        // A SettingsMainFragment in master-child layout is popped as well, so one
                        // back press removes both it and the fragment above it.
                        if (mainFragment.isMasterChildLayout())
                            CommonFragment.popFragment();
                    }
                }
            }
        }
    }

    /**
     * Views are matched by identity and the first matching branch wins. tonightBtn is therefore
     * always handled by its earlier branch, and the later combined branch is reached only by
     * skyBoxTonightBtn.
     */
    public void onClick(View view) {
        if (view == skyGuideBtn) {
            // Does nothing until a sky guide controller exists.
            if (skyGuideController != null) toggleSkyGuide();
        } else if (view == cosmosCollectionBtn) showCosmosCollection();
        else if (view == apolloMissionsBtn) showApolloMissionsStore();
        else if (view == searchBtn || view == skyBoxSearchBtn) showSearch();
        else if (view == infoBtn) showObjectInfo();
        else if (view == selectionBtn) showSelectionMenu();
        else if (view == observeBtn) showObserveMenu();
        else if (view == settingsBtn) showSettings();
        else if (view == timeFlowBtn) toggleTimeFlow(true);
        else if (view == scopeBtn) toggleScopeControl(true);
        else if (view == focuserBtn) showFocuserControl();
        else if (view == centerBtn) centerSelectedObject();
        else if (view == nightVisionBtn) toggleNightVision();
        else if (view == compassBtn) {
            // The flag is set before toggling, while compassOn still reflects the old state.
            if (!compassOn) compassOnFromButton = true;
            toggleCompass(true);
        } else if (view == tonightBtn) showTonightAtAGlance();
        else if (view == helpBtn) showHelp();
        else if (view == calendarBtn) showCalendar();
        else if (view == tonightBtn || view == skyBoxTonightBtn) showTonightAtAGlance();
        else if (view == homeBtn) goHomeToEarth();
        else if (view == currentListBtn) {
            // Under PLUTO_SAFARI the list button toggles time flow instead of handling lists.
            if (PLUTO_SAFARI) toggleTimeFlow(true);
            else handleListBtn();
        } else if (view == toggleToolbarBtn) toggleToolbar();
        else if (view == recordBtn) { } // the record button does nothing here
        else if (view == centerCoordsLabel) {
            if (PLUTO_SAFARI) {
                // Under PLUTO_SAFARI the coordinates label opens a web page in the browser instead
                // of a popup panel.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.stargazing-app.example"));
                startActivity(browserIntent);
            } else {
                // The side popups open only on the primary viewer, outside live adjust, and only
                // under one of the four listed flags; otherwise the tap is ignored.
                if (!isSecondaryViewer() && !chartView.isDoingLiveAdjust()) {
                    if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                        LeftPopupController controller = new LeftPopupController(this);
                        controller.showLeftPopupPanel();
                    }
                }
            }
        } else if (view == fovLabel) {
            if (!isSecondaryViewer() && !chartView.isDoingLiveAdjust()) {
                if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                    RightPopupController controller = new RightPopupController(this);
                    controller.showRightPopupPanel();
                }
            }
        } else if (view == shareBtn) {
            // The progress dialog stays up until the bitmap callback runs, which dismisses it on
            // success and on failure alike.
            final ProgressDialog sharingProgress = ProgressDialog.show(this, null, getString(R.string.skysafari_screenshotpreparemsg));
            chartView.buildBitmapCache(new ChartView.BitmapBuiltListener() {
                public void onBitmapBuilt(String bitmapPath, boolean success) {
                    sharingProgress.dismiss();
                    // A failure flag or a null path both lead to the error alert.
                    if (success && bitmapPath != null) {
                        Uri imageUri = Uri.parse(bitmapPath);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The share intent carries the built image path as a stream of type
                        // image/png and is started as a new task.
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent.setType("image/png");
                        startActivity(shareIntent);
                    } else {
                        new AlertDialog.Builder(SkySafariActivity.this)
                                .setTitle(getString(R.string.skysafari_screenshoterrortitle))
                                .setMessage(getString(R.string.skysafari_screenshoterrormsg))
                                .setPositiveButton(getString(R.string.skysafari_screenshoterrorclosebutton), null)
                                .show();
                    }
                }
            });
        } else if (view == liveSkyBtn) showLiveSky();
        else if (view == onScreenInfoBtn || view == skyBoxInfoBtn) showObjectInfo();
        else if (view == skyBoxScopeBtn) handleSkyBoxScopeBtn();
        else if (view == skyBoxMenuBtn) showSkyBoxMenu();
    }

    public void onCompletion(MediaPlayer mp) {
        // When the video finishes, its view is removed from the holder and the chart is made
        // visible again.
        chartViewHolder.removeView(videoView);
        chartView.setVisibility(View.VISIBLE);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!hasSDCard)
            return;
        layoutToolbar();
        positionChartButtons();
        // Slew pad heights are changed only on phones, with tilt-to-slew off and outside SKY_BOX;
        // tablets keep their layout heights.
        if (!isRunningOnTablet(this) && !settings.isScopeTiltToSlew() && !SKY_BOX) {
            int size = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 140 : 260;
            // The base size is scaled by scaledDensity and truncated. For example, landscape 140
            // at density 2.0 gives 280 pixels and portrait 260 gives 520, applied to both pads.
            int padHeight = (int)(((float)size) * metrics.scaledDensity);
            ViewGroup.LayoutParams params = scopeLeftSlewPad.getLayoutParams();
            params.height = padHeight;
            scopeLeftSlewPad.setLayoutParams(params);
            params = scopeRightSlewPad.getLayoutParams();
            params.height = padHeight;
            scopeRightSlewPad.setLayoutParams(params);
        }
        // The delayed repositioning is scheduled only when at least one fragment is on the back
        // stack.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // give the UI a bit of time to adjust to the new screen orientation...
            Runnable doAdjustmentsRunnable = new Runnable() {
                public void run() {
                    FragmentManager fragmentManager = SkySafariActivity.currentInstance.getFragmentManager();
                    int count = fragmentManager.getBackStackEntryCount();
                    // Walks from the top entry down to the bottom, skipping unnamed entries and
                    // fragments that are not CommonFragment.
                    for (int i=count; i>0; i--) {
                        FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(i-1);
                        String tag = backEntry.getName();
                        if (tag != null) {
                            Fragment fragment = fragmentManager.findFragmentByTag(tag);
                            if (fragment != null && fragment instanceof CommonFragment) {
                                ((CommonFragment)fragment).adjustFragmentPositionOnScreen();
                            }
                        }
                    }
                }
            };
            Handler handler = new Handler();
            // A 100 ms delay on this thread's handler lets the new orientation settle before the
            // fragments are repositioned.
            handler.postDelayed(doAdjustmentsRunnable, 100);
        }
    }

    /**
     * Steps before super.onCreate only set static or native state and build timers, because no
     * content view exists yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        GPBLManager.initialize();

        Settings.setGuideSettings(false);

        // Both the static instance and the application context are set before any other step, so
        // code called below can already reach them.
        currentInstance = this;
        context = getApplicationContext();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (STARRY_NIGHT_EDU && FOR_CHROME) {
            File externalDir = new File(Utility.getExternalFilesDirFromActivity(this), "SkyData");
            if (!externalDir.exists()) {
                externalDir.mkdirs();
            }

            LoginManager.initialize();
        }

        Settings.setGuideSettings(false);
        setupSkyLanguage();

        updateTimer = new Handler();
        // Each timer task reposts itself only while its running flag is true. Clearing the flag
        // stops the loop after at most one more pending run, and setting it alone does not start
        // anything until the task is posted.
        updateTimerTask = new Runnable() {
            @Override
            public void run() {
                if (updateTimerRunning) {
                    updateChart();
                    // Refreshes the chart once per second.
                    updateTimer.postDelayed(updateTimerTask, UPDATE_MILLIS);
                }
            }
        };

        timeFlowTimer = new Handler();
        timeFlowTimerTask = new Runnable() {
            @Override
            public void run() {
                if (timeFlowTimerRunning) {
                    flowTime();
                    // A 50 ms delay gives about 20 time steps per second while time flow is
                    // active.
                    timeFlowTimer.postDelayed(timeFlowTimerTask, TIME_FLOW_MILLIS);
                }
            }
        };

        scopeUpdateTimer = new Handler();
        scopeUpdateTimerTask = new Runnable() {
            @Override
            public void run() {
                if (scopeUpdateTimerRunning) {
                    updateScope();
                    // Integer division turns the readout rate into a delay; a rate of 4 gives 250
                    // ms and a rate of 3 gives 333 ms. It reads settings, which is assigned
                    // further down in onCreate, so this task must only be posted after that.
                    scopeUpdateTimer.postDelayed(scopeUpdateTimerTask, 1000 / settings.getScopeReadoutRate());
                }
            }
        };

        meteorShowerTimer = new Handler();
        meteorShowerTimerTask = new Runnable() {
            @Override
            public void run() {
                if (meteorShowerTimerRunning) {
                    // Only requests a redraw; the chart view does the meteor drawing on each
                    // frame.
                    chartView.setNeedsDisplay();
                    //this is the delay between frames
                    meteorShowerTimer.postDelayed(meteorShowerTimerTask, 100);
                }
            }
        };

        currentActivity = this;
        setWindowTintColor();
        justCreated = true;
        // justCreated is set before super.onCreate, so anything super triggers can already tell
        // this is a fresh start.
        super.onCreate(savedInstanceState);

        // Fills metrics in place. The slew pad sizing below depends on it.
        getWindowManager().getDefaultDisplay().getMetrics(metrics = new DisplayMetrics());
        screenScale = metrics.density;

        hasSDCard = hasSDCard(true);
        // Without external storage onCreate stops here with no layout set. All view fields stay
        // null and readyToDraw stays false.
        if (!hasSDCard) return;

        createDocumentsDir();
        File externalDir = new File(Utility.getExternalFilesDirFromActivity(this), "SkyData");
        externalDir.mkdirs();
        Utility.initOBBAccess(this);

        // The SKY_BOX layout has different view ids, which is why the lookups below are split into
        // two branches.
        if (SKY_BOX)
            setContentView(R.layout.skybox);
        else
            setContentView(R.layout.skysafari);

        mainContentView = (RelativeLayout) findViewById(R.id.mainContentView);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks the sensor. A missing magnetometer
        // is checked further down to hide the compass button.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensorFusion = new SensorFusion(this);

        skyGuideHolder = (LinearLayout) findViewById(R.id.skyGuideHolder);

        chartViewHolder = (RelativeLayout) findViewById(R.id.chartViewHolder);
        chartButtons = findViewById(R.id.chart_buttons);
        // The chart view is created here but only attached to the layout later by
        // installChartView, after settings exist.
        chartView = new ChartView(this);


        // The native telescope handle is created once and passed to SkyChart before any drawing
        // starts.
        SkyChart.setTelescopeConnection(Telescope.nativeTelescopeInit());

        if (!SKY_BOX) {
            //---- for status box

            recordBtn = (ImageButton) findViewById(R.id.recordButton);
            toggleToolbarBtn = (ImageButton) findViewById(R.id.toggleToolbarButton);

            zoomInBtn = (ImageButton) findViewById(R.id.zoomInButton);
            zoomOutBtn = (ImageButton) findViewById(R.id.zoomOutButton);
            flyInBtn = (ImageButton) findViewById(R.id.flyInButton);
            flyOutBtn = (ImageButton) findViewById(R.id.flyOutButton);

            centerBtnSpacer = findViewById(R.id.centerBtnSpacer);

            homeBtn = (ImageButton) findViewById(R.id.homeButton);
            currentListBtn = (ImageButton) findViewById(R.id.currentListButton);

            statusBar = (ViewAnimator) findViewById(R.id.statusBar);
            statusLabels = findViewById(R.id.statusLabels);
            dateTimeLabel = (TextView) findViewById(R.id.dateTimeLabel);
            locationLabel = (TextView) findViewById(R.id.locationLabel);
            statusInfoLabel = (TextView) findViewById(R.id.quickInfoLabel);
            timeFlowView = findViewById(R.id.timeFlowView);
            centerCoordsLabel = (TextView) findViewById(R.id.centerCoordsLabel);
            fovLabel = (TextView) findViewById(R.id.fovLabel);
            fpsLabel = (TextView) findViewById(R.id.fpsLabel);
            timeFlowMultiplierBtn = (UnderlinedButton) timeFlowView.findViewById(R.id.timeflow_multiplier_button);
            timeFlowTimeLabel = (SelectableTimeLabel) timeFlowView.findViewById(R.id.timeflow_selectableTimeLabel);

            onScreenInfoBtn = (ImageButton) findViewById(R.id.onScreenInfoButton);

            //----------------------------------------------------------------------------------------

            //--- for toolbar

            mainToolbar = (HorizontalScrollView) findViewById(R.id.main_toolbar);
            cosmosCollectionBtn = (Button) findViewById(R.id.toolbar_cosmosCollection);
            apolloMissionsBtn = (Button) findViewById(R.id.toolbar_apolloMissions);
            searchBtn = (Button) findViewById(R.id.toolbar_search);
            infoBtn = (Button) findViewById(R.id.toolbar_info);
            settingsBtn = (Button) findViewById(R.id.toolbar_settings);
            timeFlowBtn = (Button) findViewById(R.id.toolbar_timeflow);
            scopeBtn = (Button) findViewById(R.id.toolbar_scope);
            focuserBtn = (Button) findViewById(R.id.toolbar_focuser);
            compassBtn = (Button) findViewById(R.id.toolbar_compass);
            centerBtn = (Button) findViewById(R.id.toolbar_center);
            nightVisionBtn = (Button) findViewById(R.id.toolbar_nightvision);
            tonightBtn = (Button) findViewById(R.id.toolbar_tonight);
            helpBtn = (Button) findViewById(R.id.toolbar_help);
            skyGuideBtn = (Button) findViewById(R.id.toolbar_skyguide);
            calendarBtn = (Button) findViewById(R.id.toolbar_calendar);
            shareBtn = (Button) findViewById(R.id.toolbar_share);
            liveSkyBtn = (Button) findViewById(R.id.toolbar_livesky);
            selectionBtn = (Button) findViewById(R.id.toolbar_selection);
            observeBtn = (Button) findViewById(R.id.toolbar_observe);

            //---- for scope arrow control

            scopeControlView = findViewById(R.id.scopeControlView);
            scopeControlMainView = findViewById(R.id.scopeControl_mainView);

            scopeControlCEConnectView = findViewById(R.id.scopeControl_ceConnectView);
            scopeControlCEAlignView = findViewById(R.id.scopeControl_ceAlignView);

            scopeSlewPadHolder = findViewById(R.id.scopeSlewPadHolder);
            scopeLeftSlewPad = (SplitSlewPad)findViewById(R.id.scopeLeftSlewPad);
            scopeRightSlewPad = (SplitSlewPad)findViewById(R.id.scopeRightSlewPad);
            // The left pad is marked so it can tell itself apart from the right one; both share
            // the SplitSlewPad class.
            scopeLeftSlewPad.isLeftPad = true;

            scopeTiltToSlewBtn = (SplitSlewPad) findViewById(R.id.scopeTiltToSlewBtn);
            scopeTiltToSlewBtn.isTiltToSlew = true;

            //------------------------------------------------------------------------------

            //- only Lite keeps the on screen info button
            if (SKY_SAFARI_LITE)
                onScreenInfoBtn.setOnClickListener(this);
            else
                ((ViewGroup) onScreenInfoBtn.getParent()).removeView(onScreenInfoBtn);

            //-  add click listeners to the center coords and field of view labels
            if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                centerCoordsLabel.setOnClickListener(this);
                fovLabel.setOnClickListener(this);
            } else if (PLUTO_SAFARI)
                centerCoordsLabel.setOnClickListener(this);

            //- color scope control elements to app ui tint color
            Utility.colorize(scopeControlView, false, true);

            //- size slew pads to metrics on the fly
            int splitWidth = (int)(metrics.scaledDensity*(isRunningOnTablet(this) ? 60 : 50));
            int splitHeight = (int)(metrics.scaledDensity*(isRunningOnTablet(this) ? 280 : 140));
            //this needs to be done dynamically to allow sizing on different devices.
            ViewGroup.LayoutParams params = scopeLeftSlewPad.getLayoutParams();
            params.height = splitHeight;
            params.width = splitWidth;
            scopeLeftSlewPad.setLayoutParams(params);
            // Each pad's own LayoutParams are fetched again, so the two pads never share one
            // params object.
            params = scopeRightSlewPad.getLayoutParams();
            params.height = splitHeight;
            params.width = splitWidth;
            scopeRightSlewPad.setLayoutParams(params);

            // Fly and home buttons start hidden and are shown elsewhere when needed.
            flyInBtn.setVisibility(View.GONE);
            flyOutBtn.setVisibility(View.GONE);
            homeBtn.setVisibility(View.GONE);
            // Reflects hasCurrentList as it stands at creation time.
            if (!PLUTO_SAFARI)
                currentListBtn.setVisibility(hasCurrentList ? View.VISIBLE : View.GONE);
            else {
                // Index 1 of getCompoundDrawables is the top drawable, so PLUTO_SAFARI reuses the
                // time flow button's icon on the current list button.
                Drawable btnIcon = timeFlowBtn.getCompoundDrawables()[1];
                currentListBtn.setImageDrawable(btnIcon);
            }

            // Switching between status bar children cross-fades over 500 ms each way.
            Animation inAnimation = new AlphaAnimation(0f, 1f);
            inAnimation.setDuration(500);
            Animation outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(500);
            statusBar.setInAnimation(inAnimation);
            statusBar.setOutAnimation(outAnimation);

            if (!STARRY_NIGHT_EDU)
                skyGuideBtn.setVisibility(View.GONE);

            if (STARRY_NIGHT_EDU) {
                scopeBtn.setVisibility(View.GONE);
                locationLabel.setTextSize(18);
                dateTimeLabel.setTextSize(18);
                centerCoordsLabel.setTextSize(20);
                fovLabel.setTextSize(20);
                fpsLabel.setTextSize(20);
            }

            if (PLUTO_SAFARI)
                centerCoordsLabel.setTextSize(16);

            // Alpha 0 makes the compass button invisible, but it still takes its place in the
            // toolbar and still gets its click listener in the loop below.
            if (magnetometer == null)
                compassBtn.setAlpha(0f);

            // Buttons hidden by the layout are still in this list, so they still get listeners and
            // width changes.
            toolbarBtns = new ArrayList<>();

            toolbarBtns.add(apolloMissionsBtn);
            toolbarBtns.add(cosmosCollectionBtn);

            toolbarBtns.add(searchBtn);
            toolbarBtns.add(selectionBtn);
            toolbarBtns.add(infoBtn);
            toolbarBtns.add(centerBtn);
            toolbarBtns.add(settingsBtn);
            toolbarBtns.add(observeBtn);
            toolbarBtns.add(timeFlowBtn);
            toolbarBtns.add(scopeBtn);
            toolbarBtns.add(focuserBtn);
            toolbarBtns.add(compassBtn);
            toolbarBtns.add(nightVisionBtn);
            toolbarBtns.add(tonightBtn);
            toolbarBtns.add(helpBtn);
            toolbarBtns.add(skyGuideBtn);
            toolbarBtns.add(calendarBtn);
            toolbarBtns.add(shareBtn);
            toolbarBtns.add(liveSkyBtn);

            for (Button btn : toolbarBtns) {
                btn.setHapticFeedbackEnabled(true);
                btn.setOnClickListener(this);

                if (STARRY_NIGHT_EDU) {
                    TOOLBAR_BTN_WIDTH = 80;

                    ViewGroup.LayoutParams paramsBtn = btn.getLayoutParams();
                    // The width is in dp scaled by screenScale; with screenScale 2.0 each
                    // STARRY_NIGHT_EDU button is 160 px wide.
                    paramsBtn.width = (int)(TOOLBAR_BTN_WIDTH * screenScale);
                    btn.setLayoutParams(paramsBtn);

                    float textSize = FOR_CHROME ? 16f : 13f;
                    btn.setTextSize(textSize);
                }
            }

            // configureToolbar runs after every button has its listener and size.
            configureToolbar();

            //-- early termination of apollo missions button

            Calendar calendar = new GregorianCalendar(2019, Calendar.AUGUST, 3);
            // The cutoff is checked once, against the device clock, when the activity is created.
            // A clock set earlier than the cutoff keeps the button visible.
            Date cutOffDate = calendar.getTime();
            Date currentDate = new Date();
            if (currentDate.after(cutOffDate))
                apolloMissionsBtn.setVisibility(View.GONE);

            zoomInBtn.setOnTouchListener(new ZoomListener(33));
            zoomOutBtn.setOnTouchListener(new ZoomListener(33));

            flyInBtn.setOnTouchListener(new ZoomListener(33));
            flyOutBtn.setOnTouchListener(new ZoomListener(33));

            homeBtn.setOnClickListener(this);
            currentListBtn.setOnClickListener(this);
            recordBtn.setOnClickListener(this);
            toggleToolbarBtn.setOnClickListener(this);


            // The lookups use timeFlowView rather than the activity, so the ids are resolved
            // inside the time flow panel.
            timeFlowActionBtns[TIMEFLOW_BACKWARD_INDEX] = (Button) timeFlowView.findViewById(R.id.timeflow_flow_back_button);
            timeFlowActionBtns[TIMESTEP_BACKWARD_INDEX] = (Button) timeFlowView.findViewById(R.id.timeflow_step_back_button);
            timeFlowActionBtns[TIMEFLOW_NOW_INDEX] = (Button) timeFlowView.findViewById(R.id.timeflow_now_button);
            timeFlowActionBtns[TIMESTEP_FORWARD_INDEX] = (Button) timeFlowView.findViewById(R.id.timeflow_step_forward_button);
            timeFlowActionBtns[TIMEFLOW_FORWARD_INDEX] = (Button) timeFlowView.findViewById(R.id.timeflow_flow_forward_button);

            // One listener serves all five action buttons and the multiplier button, so it has to
            // tell them apart by the view it receives.
            TimeFlowActionListener timeFlowActionListener = new TimeFlowActionListener();
            for (int i = 0; i < timeFlowActionBtns.length; i++) {
                timeFlowActionBtns[i].setHapticFeedbackEnabled(true);
                timeFlowActionBtns[i].setOnClickListener(timeFlowActionListener);
            }

            timeFlowMultiplierBtn.setHapticFeedbackEnabled(true);
            timeFlowMultiplierBtn.setOnClickListener(timeFlowActionListener);
        }
        else {
            skyBoxMenuBtn = (ImageButton) findViewById(R.id.skyBoxMenuButton);
            skyBoxTonightBtn = (ImageButton) findViewById(R.id.skyBoxTonightButton);
            skyBoxScopeBtn = (ImageButton) findViewById(R.id.skyBoxScopeButton);
            skyBoxSearchBtn = (ImageButton) findViewById(R.id.skyBoxSearchButton);
            skyBoxInfoBtn = (Button) findViewById(R.id.skyBoxInfoButton);
            skyBoxStatusLabel = (TextView) findViewById(R.id.skyBoxStatusLabel);

            skyBoxMenuBtn.setOnClickListener(this);
            skyBoxTonightBtn.setOnClickListener(this);
            skyBoxScopeBtn.setOnClickListener(this);
            skyBoxSearchBtn.setOnClickListener(this);
            skyBoxInfoBtn.setOnClickListener(this);

            // The status handler is created before the first showSkyBoxStatus call.
            skyBoxStatusHandler = new Handler();
            showSkyBoxStatus(getString(R.string.SkyBoxStatusReadyToObserve));
        }

        // Settings is created after the views and handed to the chart view before anything draws.
        // The scope timer task also reads it.
        settings = new Settings(this, true);
        chartView.settings = settings;

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // Only ACTION_VIEW intents are handled here, and before defaults are read. If handling
            // the intent or the constructor leaves settings loaded, readFromDefaults is skipped.
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                handleIntent(intent);
            }
        }

        if (!settings.isSettingsLoaded()) {
            settings.readFromDefaults();
        }

        // Attaches the chart view only now that it has settings.
        installChartView(chartView);

        //- a tap on the middle third of the status bar shows the object info
        View.OnTouchListener statusInfoLabelListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    float dpWidth = v.getWidth();
                    float xTouch = event.getX();

                    if (xTouch > dpWidth / 3.0f && xTouch < dpWidth * 2.0f / 3.0f)
                        showStatusObjectInfo(true);
                }
                return true;
            }
        };
        // statusBar is only found in the non-SKY_BOX layout, so it is null for SKY_BOX.
        if (statusBar != null) {
            statusBar.setOnTouchListener(statusInfoLabelListener);
        }

        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
            ObjectListMgr.loadHistory();
        }

        registerSensorListeners();

        // Drawing is enabled only after the layout, settings, chart view and sensors are in place.
        readyToDraw = true;
        chartView.setNeedsDisplay();

        adjustUIForAppTheme();

        // These builds and modes skip the license check. SKY_BOX instead runs its device
        // compatibility check 500 ms later, and the rest go straight to the post-license tasks.
        // Other builds also skip it on an emulator; otherwise LicenseChecker_LVL decides, and
        // doPostLicenseTasks is not called directly.
        if (STELLA_ACCESS || FOR_CHROME || SKY_WEEK || PLUTO_SAFARI || SKY_BOX || viewSettingsMode || skyWeekMode) {
            if (SKY_BOX) {
                Utility.runAfterDelay(new Runnable() {
                    @Override
                    public void run() {
                        skyBoxDeviceCompatibilityCheckStart();
                    }
                }, 500);
            }
            else
                doPostLicenseTasks();
        }
        else {
            //- no license check on the emulator
            if (Utility.isRunningOnEmulator() == true) {
                doPostLicenseTasks();
            }
            else {
                licenseChecker = new LicenseChecker_LVL();
                licenseChecker.checkLicense(this);
            }
        }

        if (SKY_WEEK || PLUTO_SAFARI || viewSettingsMode || skyWeekMode) {
            // Hides the whole toolbar content for these modes. The zoom buttons are only touched
            // for SKY_WEEK, which uses the non-SKY_BOX layout.
            View toolbarContent = findViewById(R.id.main_toolbar_content);
            toolbarContent.setVisibility(View.GONE);
            if (SKY_WEEK) {
                zoomInBtn.setVisibility(View.GONE);
                zoomOutBtn.setVisibility(View.GONE);
            }
        }

        // Quick help is shown only once the assets have been downloaded.
        if (SKY_PORTAL && SkySafariData.getInstance().assetsDownloaded()) {
            showCEQuickHelp();
        }

        // Called by hand so that layout rules depending on the current configuration apply at
        // startup, not only after a rotation.
        onConfigurationChanged(getResources().getConfiguration());

        if (SKY_PORTAL) {
            // With no open telescope the SKY_PORTAL chart draws naked-eye objects only.
            if (Telescope.isTelescopeOpen())
                SkyChart.setDrawNakedEyeObjectsOnly(false);
            else
                SkyChart.setDrawNakedEyeObjectsOnly(true);
        }

        // STARRY_NIGHT_EDU builds a full-screen black view and the 500 ms fade animations used
        // later. The login panel is shown when no user is logged in, and loginChanged is called
        // once so the UI matches the current login state.
        if (STARRY_NIGHT_EDU) {

            blackView = new View(this);
            blackView.setBackgroundColor(Color.BLACK);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            blackView.setLayoutParams(layoutParams);

            fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_500);
            fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_500);

            skyGuideController = new SkyGuideController(this);
            boolean isLoggedIn = LoginManager.isLoggedIn();
            skyGuideController.showLoginPanel(!isLoggedIn);

            cleanUpTempFiles();

            LoginManager.addLoginListener(this);
            loginChanged();
        }
        // waitingForLayout is set together with the listener so onLayoutChange can tell the first
        // layout pass of this instance.
        mainContentView.addOnLayoutChangeListener(this);
        waitingForLayout = true;
        mainContentView.addOnLayoutChangeListener(keyboardLayoutListener);

        if (skyWeekMode) {
            // The star limit is capped at 7; a limit of 8.5 becomes 7, while 6.0 is left as it is.
            // Deep sky drawing is limited to Messier objects.
            if (SkyChart.getStarMagnitudeLimit() > 7.)
                SkyChart.setStarMagnitudeLimit(7.f);
            SkyChart.setDrawMessierDeepSkyObjectsOnly(true);
        }

        if (CommonActivity.SKY_PORTAL) {
            SkyChart.setDrawMeridianLine(false);


        }

        // A launch from a local notification carries a title extra. The notification is shown only
        // when that title is present; other extras are ignored here.
        Bundle localNotificationBundle=this.getIntent().getExtras();
        if(localNotificationBundle!=null) {
            Log.i("NotificationMgr", "title = " + localNotificationBundle.getString("com.norvelin.skysafari.NotificationTitle", null));
        }
        if( (localNotificationBundle!=null) && (localNotificationBundle.getString("com.norvelin.skysafari.NotificationTitle", null)!=null) ){
            Log.i("NotificationMgr", "Showing notification from onCreate()");
            showNotification(localNotificationBundle);
        }

        // Only a primary viewer registers with SCParse and listens for the data-load-finished and
        // observing-list-complete keys.
        if( SCParse.doesParse() && !isSecondaryViewer() ) {    //a secondary viewer does not listen
            SCParse.inst().setActivity(this);
            UserData.currentUserData().addFetchedDataListenerForKey(this, UserData.DATA_LOAD_FINISHED);
            UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
        }

        // Syncs the selected object UI after settings and any intent have been applied.
        updateSelectedObject();

        // Five seconds later the chart is redrawn and given focus, after the startup work above
        // has had time to finish.
        Utility.runAfterDelay(new Runnable() {
            @Override
            public void run() {
                chartView.setNeedsDisplay();
                chartView.requestFocus();
            }
        }, 5000);
    }

    @Override
    public void onStart() {
        super.onStart();

        currentInstance = this;
        isInForeground = true;

        // The orbital element check runs only in full app flavours, and only once assets are
        // downloaded.
        if (!SKY_WEEK && !PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode)
        {
        	if (SkySafariData.getInstance().assetsDownloaded())
            {
        		doOrbitalElementCheck();
            }
        }

        // GPBL
        if (SKY_SAFARI_LITE || SKY_SAFARI_PLUS || SKY_SAFARI_PRO)
        {
            // The billing service is started only in the flavours that sell content.
            GPBLManager.initGPBLService();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        isInForeground = false;
    }

    @Override
	protected void onDestroy() {
        // Login session ends before teardown, and compass and timers stop before chartView is
        // destroyed.
        if (STARRY_NIGHT_EDU && LoginManager.isLoggedIn())
            LoginManager.execute("end");
        turnCompassOff();
        if (hasSDCard) {
            stopTimers(false);
            chartView.onDestroy();
        }
        keyboardLayoutListener.destroyKeyboardOverlay();
		
		if (licenseChecker != null)
			licenseChecker.onDestroy();


        // Clears the static reference only if no newer activity has replaced it.
        if (currentInstance == this)
		   currentInstance = null;
        

        SkySafariData.destroyInstance();
        
        // Removes exactly the two data listeners this activity registered as a UserDataListener,
        // and detaches SCParse from it, so no callbacks reach a destroyed activity.
        if (SCParse.doesParse() && !isSecondaryViewer() )
        {
        	UserData.currentUserData().removeFetchedDataListenerForKey(this, UserData.DATA_LOAD_FINISHED);
    		UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
    		SCParse.inst().setActivity(null);
        }        

        super.onDestroy();
	}

    // popup window dismissed
    @Override
    public void onDismiss()
    {
        // Alpha 1.0 restores full visibility of the views dimmed while the popup menu was open.
        adjustViewVisibilityForMenu(1.0f);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Only the tracked dialog clears currentDialog, so dismissing any other dialog leaves it
        // set for onResume to reshow.
        if (dialog == currentDialog)
        {
            currentDialog = null;
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // see what key went down
        KeyCharacterMap kmap = event.getKeyCharacterMap();
        // The display label is used for the zoom keys, so '-', '_', '=' and '+' match by printed
        // character rather than keycode.
        char ch = kmap.getDisplayLabel(keyCode);

        if (null != WebViewFragment.currentInstance)
        {
            // When a web view fragment is open it gets the key first; keys it does not consume go
            // to the superclass, never to chart panning or zooming.
            if (WebViewFragment.currentInstance.onKeyDown(keyCode, event))
            {
                return true;
            }
            else
            {
                return super.onKeyDown(keyCode, event);
            }
        }

        else if (!SKY_WEEK && !PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode && keyCode == KeyEvent.KEYCODE_MENU)
        {
            // set additional rendering to show chart in case this came down while it was hidden
            chartView.setNeedsDisplay();

            // hide/show toolbar
            View toolbarView = findViewById(R.id.main_toolbar_content);
            if (null != toolbarView)
            {
                // Toggles between VISIBLE and GONE, so the chart reclaims the toolbar's space
                // while it is hidden.
                int rule = (toolbarView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                toolbarView.setVisibility(rule);
            }

            // all done
            return true;
        }

        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            // arrow keys pan the center location across the sky
            double clLong, clLat, clSDAngle;
            clSDAngle = SkyChart.getFieldAngle();
            MutableDouble mLong = new MutableDouble(), mLat = new MutableDouble();
            SkyChart.getChartCenter(mLong, mLat);
            clLong = mLong.value;
            clLat = mLat.value;
            double h = chartView.getHeight(), w = chartView.getWidth();
            // Vertical field angle scales the field angle by the view's aspect ratio. Example: a
            // view 1000 wide and 500 high with a 60° field gives 30°, so an up press moves 0.5°
            // and a left press moves 1°.
            double vFieldAngle = h / w * clSDAngle;

            // fraction of the field angle to pan per key press
            double scrollMultiplier = 1.0/60.0;

            // pan is adjusted directly; longitude runs the other way in coordinate system 2
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            {
                clLong = SkyChart.getCoordinates() == 2 ? clLong - scrollMultiplier * clSDAngle : clLong + scrollMultiplier * clSDAngle;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                clLong = SkyChart.getCoordinates() == 2 ? clLong + scrollMultiplier * clSDAngle : clLong - scrollMultiplier * clSDAngle;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            {
                clLat = clLat + scrollMultiplier * vFieldAngle;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                clLat = clLat - scrollMultiplier * vFieldAngle;
            }
            // Longitude wraps into one full turn and latitude is clamped to ±π/2, so panning past
            // a pole stops there instead of flipping over.
            clLong = AstroLib.Mod2Pi(clLong);
            clLat = Utility.CLIP(clLat, -Math.PI / 2, Math.PI / 2);

            // synchronize with the renderer while moving the chart center
            synchronized (chartView.renderer)
            {
                // centerCoordsChanged runs after the new center is set, so it sees the updated
                // coordinates.
                SkyChart.setChartCenter(clLong, clLat);
                centerCoordsChanged();

                // rerender
                chartView.setNeedsDisplay();
            }

            // all done
            return true;
        }

        else if (ch == '_' || ch == '-' || ch == '=' || ch == '+')
        {
            // minus/plus zoom (change SD field angle)
            float factor = ((ch == '-') || (ch == '_')) ? 1.07f : 1.0f/1.07f;
            double newFOV = SkyChart.getFieldAngle() * factor;
            newFOV = Utility.CLIP(newFOV, AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum()));
            SkyChart.setFieldAngle(newFOV);
            fovChanged();
            chartView.setNeedsDisplay();

            // all done
            return true;
        }

        // use normal processing
        return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (waitingForLayout)
        {
            waitingForLayout = false;
            positionChartButtons();
            
            if (STARRY_NIGHT_EDU)
            {
            	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            	// Defaults to showing lessons; onPause writes this key from the lessons'
            	// visibility, so a user who hid them keeps them hidden.
            	boolean showLessons = !pref.getBoolean("LessonsHidden", false);
            	if (showLessons && !skyGuideController.lessonsVisible())
            	{
            		toggleSkyGuide();
            	}
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // handle item selection
        switch (item.getItemId())
        {
            // Item ids 0 to 4 are matched here, and every branch returns false whether or not it
            // handled the item.
            case (SHOW_CURRENT_LIST) :
            {
                showCurrentList();
                return false;
            }

            case (UNHIGHLIGHT_LIST) :
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Removing the stored list name and then calling refreshHighlightedList clears the
                // highlighted list. commit writes synchronously, so the key is gone before the
                // refresh runs.
                editor.remove("HighlightedListName");
                editor.commit();

                this.refreshHighlightedList();

                return false;
            }

            case (SELECT_NEXT_OBJECT) :
            {
                this.selectNextObjectInHighlightedList();
                return false;
            }

            case (SURPRISE_ME) :
            {
                this.surpriseMe();
                return false;
            }
            
            case (SHOW_LIST_IN_GALAXY_VIEW) :
            {
            	// Galaxy view is refused in orbit mode with an alert; otherwise it opens over the
            	// main content showing the highlighted list.
            	if (SkyChart.inOrbitMode())
            	{
            		Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
            	}
            	else
            	{
            		GalaxyViewFragment fragment = new GalaxyViewFragment();
            		fragment.showHighlightedList = true;
            		CommonFragment.addFragment (fragment, R.id.mainContentView);
            	}
            	return false;
            }

            default:
            {
                return false;
            }
        }
    }

	@Override
	protected void onPause()
	{
		paused = true;

		if (!hasSDCard)
		{
			super.onPause();
			return;
		}

		if (null != settings)
		{
			// The location service is paused here and resumed in onResume.
			settings.pauseLocationService();
		}

        chartView.onPause();

    	// Settings and history are saved only in full flavours, matching the flavour test used for
    	// the orbital check in onStart.
    	if (!SKY_WEEK && !PLUTO_SAFARI && !skyWeekMode && !viewSettingsMode)
    	{
    		settings.saveToDefaults();
    		ObjectListMgr.saveHistory();
    	}

		unregisterSensorListeners();

		// timeFlowSign is left untouched so onResume knows to restart the flow.
		if (timeFlowTimerRunning)
		{
			timeFlowStop();
		}

		// The chart updates once more before the timers that drive it stop.
		updateChart();

		stopTimers(false);

		if (STARRY_NIGHT_EDU)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			
			// Saves lessons visibility for onLayoutChange to read on the next launch.
			editor.putBoolean("LessonsHidden", !skyGuideController.lessonsVisible());
			editor.commit();
		}

		if (SCParse.doesParse() && !isSecondaryViewer() )
		{
			SCParse.inst().onPause();
		}  
		
		super.onPause();
	}

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        // 200 is the location request; 7000 is the SkyBox camera request.
        switch (requestCode)
        {
            // location permission
            case PERMISSIONS_REQUEST_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    settings.getCurrentLocationAfterPermission(this, true);
                }

                break;
            }
            
            // SkyBox permissions
            case SkyBoxCameraUtility.PERMISSION_REQUEST_CAMERA:
            {
            	// The compatibility check starts only when the helper reports the SkyBox
            	// permissions as handled successfully.
            	if (SkyBoxCameraUtility.handlePermissionsCheckResult(this, requestCode, permissions, grantResults))
            	{
            		skyBoxDeviceCompatibilityCheckStart();
            	}
            	
            	break;
            }

        }
    }

	@Override
	protected void onResume()
	{
        // Preferences are read once here and reused below for theme and voice control.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onResume();

        // Settings.setPreventAutoLock sets keepScreenOn; the window follows it on every resume.
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setupSkyLanguage();

        // The purchase listener is registered again on every resume, bound to this activity's
        // fragments.
        GPBLManager.setOnGPBLManagerListener(new GPBLManager.OnGPBLManagerListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (billingResult == null || (responseCode != BillingClient.BillingResponseCode.OK) || (purchases == null)) {
                    Log.d("SKY_BILLING", "[PURCHASE] FAILED");
                    return;
                }

                // Each purchase is handled on its own, then the billing state is reset once. Only
                // the first open store fragment, checked in this order, is told the purchase
                // completed.
                for (Purchase purchase : purchases) {
                    GPBLManager.handlePurchase(purchase);
                }
                GPBLManager.resetGPBLAfterPurchase();


                if (StoreFragment.currentInstance != null) {
                    StoreFragment.currentInstance.purchaseCompleted();
                } else if (CosmosCollectionFragment.currentInstance != null) {
                    CosmosCollectionFragment.currentInstance.purchaseCompleted();
                } else if (ApolloMissionsStoreFragment.currentInstance != null) {
                    ApolloMissionsStoreFragment.currentInstance.purchaseCompleted();
                }
                
                Log.d("SKY_BILLING", "[PURCHASE] OK");
            }
        });

        // Without an SD card everything below is skipped, including resuming the chart, timers and
        // sensors.
        if (!hasSDCard)
			return;    

        boolean vsm;
        Intent intent = getIntent();
        if (null == intent)
        {
        	vsm = false;
        }
        else
        {
        	vsm = intent.getBooleanExtra("ViewSettingsMode", false);
        }
        // Settings are re-read from defaults only on a return to the activity outside view
        // settings mode. Right after creation, or when the intent requests view settings mode, the
        // in-memory settings are kept.
        if (!justCreated && !vsm)
        {
        	settings.readFromDefaults();
        }

		if (null != settings)
		{
			settings.resumeLocationService();
		}

		chartView.onResume();

		// Cleared after the first resume so later resumes reload settings.
		justCreated = false;		

		if (null != scopeController)
		{
			scopeController.onResume();
		}
		
		if (null != skyGuideController)
		{
			skyGuideController.onResume();
		}

        paused = false;

        setupAllowRotation();

		// recompute visible objects
		SkyChart.setNeedsComputation(true);

		timeDateChanged();
		locationChanged();

		restartTimers();

		registerSensorListeners();

		if (timeFlowSign != 0)	// restart time flow if necessary
		{
			timeFlowStart();
		}

	    if (!SKY_BOX) {
            // The FPS label and HUD are managed only outside SkyBox; the HUD stays visible while
            // the compass is on even when the setting is off.
            fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.GONE);
            showHUDIndicator(settings.isShowHUDAlways() || compassOn);
            updateHUD();
        }

        // clear any pending on-resume action
        setOnResumeAction(NO_ACTION);

        // make sure the current dialog is showing, if there is one
        if (null != currentDialog)
        {
        	// hide followed by show brings the saved dialog back to the front after resuming.
        	currentDialog.hide();
        	currentDialog.show();
        }

        // handle app theme change
        int newAppTheme = prefs.getInt("AppTheme", Settings.kOnyxAppTheme);
        if (newAppTheme != this.getAppTheme()) {
            this.setAppTheme(newAppTheme);

            adjustUIForAppTheme();
        }

        if (!SKY_BOX)
        {
            if (scopeControlView.getVisibility() == View.VISIBLE)
            {
                adjustScopeConnectView();
            }
        }

        // show notification if necessary
        if (null != onResumeBundle && onResumeBundle.getString("com.norvelin.skysafari.NotificationTitle", null) != null)
        {
            Log.i("NotificationMgr", "Showing notification from onResume()");
            showNotification(onResumeBundle);
        }

	    if (!SKY_BOX)
        {
	    	// The record button is hidden unless voice control is enabled; the toolbar toggle is
	    	// removed entirely in view settings mode.
	    	if (prefs.getBoolean("VoiceControlEnabled", false) != true)
	        {
	            recordBtn.setVisibility (View.INVISIBLE);
	        }
	    	if (vsm == true)
	    	{
	    		toggleToolbarBtn.setVisibility(View.GONE);
	    	}
        }
        
        if (SKY_BOX)
        {
        	// Initialize SkyBox if needed
            if (null == skyBox)
            {
            	if (Build.VERSION.SDK_INT >= 21) {
                    skyBox = new SkyBox(this);
                } else {
	            	Log.e("SkySafari", "Minimum API level for SkyBox should be 21");
                }
            }
    		
			// SkyBox always forces its own scope type on resume.
			settings.setScopeType(ScopeType.CELESTRON_SKY_BOX);
			
			// start scope button animation if not already tracking
        	if (!skyBox.isTrackingActive())
        		startSkyBoxScopeButtonAnimation();
        	
        	// Highlight a new objects list if the last one is more than a minute old
        	double seconds = Utility.currentTimeInSeconds();
        	double secondsSinceLastList = seconds - lastSkyBoxHighlightedListSeconds;
        	// A new list is highlighted only after more than 60 seconds, and its first object is
        	// selected only after more than an hour. Example: 90 s away gives a new list with no
        	// selection; 4000 s gives a new list with its first object selected.
        	if (secondsSinceLastList > 60)
        	{
        		boolean selectFirst = secondsSinceLastList > 3600;
        		highlightSkyBoxObjectList(selectFirst);
        		lastSkyBoxHighlightedListSeconds = seconds;
        	}
        }

        if (SCParse.doesParse() && !isSecondaryViewer() )
        {
        	SCParse.inst().onResume();
        }
	}

	@Override
	public boolean onSearchRequested()
	{
		// Search opens only once assets are downloaded. Returning false tells the platform not to
		// start its own search UI.
		if (SkySafariData.getInstance().assetsDownloaded())
		{
			showSearch();
		}
		
		return false;
	}

    @Override
    public void onNewIntent(final Intent intent)
    {
		Log.i("NotificationMgr", "onNewIntent() called");

    	// handle notification
		Bundle bundle = intent.getExtras();
		// A notification is shown only when the new intent's extras carry the title key; other new
		// intents are only logged.
		if (bundle != null && bundle.getString("com.norvelin.skysafari.NotificationTitle", null) != null)
		{
			Log.i("NotificationMgr", "Showing notification from onNewIntent()");
			showNotification(bundle);
		}
	}

    public void orbitModeTapped()
    {
        // orbit mode is not available while a telescope is connected
        if (Telescope.isTelescopeOpen())
        {
            Utility.showAlert(this, getString(R.string.skysafari_orbitneedstelescopeconn), null);
            return;
        }

        SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
        // Objects that cannot serve as a home object get an alert titled with the object's name.
        if (!SkyChart.canBeHomeObjectID(selectedObjectID))
        {
            Utility.showAlert(this, SkyChart.getSkyObjectName(SkyChart.getSelectedObject().cSkyObjectPtr, false), getString(R.string.skysafari_orbitobjecterror), null);
            return;
        }

        SkyObject homeObject = SkyChart.getHomeObject();
        SkyObject selectedObject = SkyChart.getSelectedObject();
        // Orbit mode is entered only if no home object exists yet; in both cases the chart then
        // pans toward the target.
        if (homeObject == null)
        {
            transitionOrbitMode(true);
        }

        // for a planet feature, pan to the planet it belongs to
        SkyObjectID targetID;
        // A planet feature is resolved to its parent planet's ID, so the pan targets the planet
        // rather than the feature.
        if (selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_PLANET_FEATURE)
        {
            SkyObject featurePtr = SkyObject.GetPlanetFeaturePtr(selectedObject.cSkyObjectPtr);
            targetID = SkyData.getPlanetID(SkyDatabase.getFeaturePlanet(featurePtr.cSkyObjectPtr).cSkyObjectPtr);
        }
        else
        {
            targetID = selectedObjectID;
        }
        chartView.startPanToSelectedObject(targetID, settings.isShowAnimation());
    }

    private void playAudioTour()
    {
        showObjectInfo();

        // give the object info fragment time to appear
        Utility.runAfterDelay(new Runnable()
        {
            @Override
            public void run()
            {
                ObjectInfoFragment.currentInstance.playAudioTour();
            }
        }, 500L);
    }

    /**
     * Disables the sky guide button, fades a black overlay over the chart and swaps in a VideoView
     * playing urlStr. The overlay then fades out, and at its end the button is re-enabled,
     * completion runs and the buttons and time flow are hidden.
     */
    public void playMovieInChart(final String urlStr, final Runnable completion)
    {
    	// disable skyguidebtn
    	skyGuideBtn.setEnabled(false);
    	
        chartViewHolder.addView (blackView);
        blackView.setAlpha (1);
        
        // set up the animation listeners programmatically
        Animation.AnimationListener fadeInListener = new Animation.AnimationListener()
        {

			@Override
			public void onAnimationEnd(Animation animation)
			{
				blackView.setAlpha(1);
				
                // Any earlier image or movie is removed before the new VideoView is added.
                removeImageInChart (false);
                removeMovieInChart (false);
                
                // 	play the movie file using an in-view video player
                MediaController controller = new MediaController (SkySafariActivity.this);
                videoView = new VideoView (SkySafariActivity.this);
                // The video takes the chart's layout params and index 0 in the holder, so it sits
                // beneath blackView while the overlay fades out.
                videoView.setLayoutParams (chartView.getLayoutParams());
                chartView.setVisibility (View.GONE);
                chartViewHolder.addView (videoView, 0);
                // This activity receives playback completion as a
                // MediaPlayer.OnCompletionListener.
                videoView.setOnCompletionListener (SkySafariActivity.this);
                videoView.setMediaController (controller);
                controller.setAnchorView (videoView);
                videoView.setVideoPath (urlStr);
                videoView.start();
                
                blackView.startAnimation (fadeOutAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
        };
        
        Animation.AnimationListener fadeOutListener = new Animation.AnimationListener()
        {

			@Override
			public void onAnimationEnd(Animation animation)
			{
		        blackView.setAlpha(0);
		        chartViewHolder.removeView(blackView);
		        
		        skyGuideBtn.setEnabled(true);
		        
				if (completion != null)
				{
					completion.run();
				}
				
				hideButtonsAndTimeFlow();
			}

			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationStart(Animation animation) {}
        	
        };
        
        // fadeInAnim and fadeOutAnim are fields shared by all calls, so each call replaces their
        // listeners and closes over its own urlStr and completion.
        fadeInAnim.setAnimationListener(fadeInListener);
        fadeOutAnim.setAnimationListener(fadeOutListener);
        
        // fade to black; the listeners take it from there
        blackView.startAnimation (fadeInAnim);
    }

    /**
     * Position buttons with regards to Zoom in and Zoom out buttons
     */
    public void positionChartButtons() {
        // SkyBox builds and a chart that is not created yet skip all layout work.
        if (SKY_BOX || chartView == null) {
            return;
        }
        // Starts visible on every pass; one of the cramped cases below hides it again.
        centerBtnSpacer.setVisibility(View.VISIBLE);
        float scaleFactor = chartView.getScaleFactor();
        float defaultMargin = 10 * scaleFactor;
        int marginBottom = (int) defaultMargin;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int listBtnHeight = (int) (35 * scaleFactor);
        int zoomFlyBtnsWidth = zoomInBtn.getWidth();
        if (zoomFlyBtnsWidth == 0) {  // width is 0 until the button has been laid out
            zoomFlyBtnsWidth = flyInBtn.getWidth();
        }
        if (scopeControlView.getVisibility() == View.VISIBLE && !scopeController.doingCEAlignment()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int scopeContolsWidth = scopeControlView.getWidth();
            // True when the width left beside the panel is narrower than two zoom buttons plus one
            // margin. For example, a 1080 px screen, a 900 px panel, 100 px buttons and a 30 px
            // margin leave 180 < 230, so the buttons are raised by the panel height.
            boolean spaceAvailable = (size.x - scopeContolsWidth) < (2 * zoomFlyBtnsWidth + defaultMargin);
            View slewRatePanel = scopeController.getSlewRatePanel();
            int slewRatePanelHeight = 0;
            if (slewRatePanel.getVisibility() == View.VISIBLE) {
                slewRatePanelHeight = slewRatePanel.getHeight();
                // fudge factor, but the height can be 0 here
                if (slewRatePanelHeight == 0) {
                    // Forces a measure pass so a panel that is visible but not laid out yet still
                    // reports a usable height.
                    slewRatePanel.measure(2000, 2000);
                    slewRatePanelHeight = slewRatePanel.getMeasuredHeight();
                }
            }
            if (spaceAvailable) {
                marginBottom = scopeControlView.getHeight();
                if (hasCurrentList && slewRatePanelHeight > 0) {
                    height = slewRatePanelHeight + listBtnHeight + (int) (16 * scaleFactor);
                }
            } else {
                if (hasCurrentList) {
                    // In the other branch the column's height is stretched to cover the panel, the
                    // slew panel and the list button, and the spacer is dropped.
                    height = scopeControlView.getHeight() + slewRatePanelHeight + listBtnHeight;
                    centerBtnSpacer.setVisibility(View.GONE);
                }
            }
        } else if (timeFlowView.getVisibility() == View.VISIBLE) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int timeFlowWidth = timeFlowView.getWidth();
            boolean spaceAvailable = (size.x - timeFlowWidth) < (2 * zoomFlyBtnsWidth + defaultMargin);
            if (spaceAvailable) {
                marginBottom = timeFlowView.getHeight();
            } else {
                // Orbit mode also takes the taller layout even when there is no highlighted list.
                if (hasCurrentList || SkyChart.inOrbitMode()) {
                    height = timeFlowView.getHeight() + listBtnHeight;
                    centerBtnSpacer.setVisibility(View.GONE);
                }
            }
        }
        // Only the bottom margin and the height are changed. The holder must be asked to lay out
        // again for them to take effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chartButtons.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, marginBottom);
        layoutParams.height = height;
        chartViewHolder.requestLayout();
    }

    private void pronounceObject() {
        // Nothing plays unless pronounceFilePath was set beforehand. An IOException from opening
        // or preparing the asset is swallowed, so a missing sound just stays silent.
        MediaPlayer mpPronounce = new MediaPlayer();
        mpPronounce.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        try {
            if (pronounceFilePath != null) {
                AssetFileDescriptor fd = Utility.getAssetFileDescriptor(pronounceFilePath);
                try {
                    mpPronounce.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    closeQuietly(fd);
                }
                mpPronounce.prepare();
                mpPronounce.start();
            } else {
                mpPronounce.release();
            }
        } catch (IOException ignored) {
            mpPronounce.release();
        }
    }

    public void readExtensionDatabases() {
        // A purchase counts only if its "inactive" preference flag is not true. The two results
        // are passed straight to SkyChart to decide which optional catalogs get read.
        boolean ucac5Purchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.ucac5_extension");
        boolean pgcPurchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.pgc_extension");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentInstance);
        if (prefs.getBoolean("com.norvelin.skysafari6pro.ucac5_extension" + StoreFragment.INACTIVE_SUFFIX, false)) {
            ucac5Purchased = false;
        }
        if (prefs.getBoolean("com.norvelin.skysafari6pro.pgc_extension" + StoreFragment.INACTIVE_SUFFIX, false)) {
            pgcPurchased = false;
        }
        SkyChart.readOptionalCatalogs(ucac5Purchased, pgcPurchased);
    }

    void refreshHighlightedList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty or missing name clears the highlights. A name ending in ".skylist" is read as
        // an observing list, and any other name as an ObjectList.
        String listName = prefs.getString("HighlightedListName", "");
        SkyChart.setDrawHilitedObjectCircles(true);
        SkyChart.setDrawHilitedObjectLabels(true);
        if (listName == null || listName.length() == 0) {
            SkyChart.setHilitedObjects(null, 0);
            hasCurrentList = false;
        } else {
            SkyObjectID skyObjectIDs[] = null;
            int count = 0;
            if (listName.endsWith(".skylist")) {
                ObservingList list = ObservingListsMgr.getHighLightedList();
                if (list != null) {
                    ArrayList<SkyObjectHashMap> objects = list.getSortedAndFilteredObjects();
                    // If the observing list cannot be found, the IDs stay null and count stays 0,
                    // yet hasCurrentList still becomes true below.
                    skyObjectIDs = new SkyObjectID[objects.size()];
                    for (SkyObjectHashMap skyObjectHashMap : objects) {
                        skyObjectIDs[count] = skyObjectHashMap.getSkyObjectID();
                        count++;
                    }
                }
            } else {
                ObjectList list = ObjectListMgr.getList(listName, settings);
                skyObjectIDs = list.skyObjectIDs;
                count = list.count;
            }
            for (int i = 0; i < count; i++) {
                SkyObjectID id = skyObjectIDs[i];
                // Fills in each ID's display name before the array is passed to SkyChart.
                id.name = SkyChart.getSkyObjectName(id, true);
            }
            SkyChart.setHilitedObjects(skyObjectIDs, count);
            hasCurrentList = true;
        }
        if (!PLUTO_SAFARI) {
            // The list button stays hidden in orbit mode even when a list exists.
            currentListBtn.setVisibility(hasCurrentList && !SkyChart.inOrbitMode() ? View.VISIBLE : View.GONE);
        }
        // Must come after hasCurrentList is updated, because the button layout depends on it.
        positionChartButtons();
        chartView.setNeedsDisplay();
    }

    private void registerSensorListeners() {
        if (skyBox != null) {
            // Passes 3 only when the compass is off and SkyBox tracking is inactive, and 1
            // otherwise. Without a SkyBox, only the compass state decides.
            sensorFusion.registerListeners(!compassOn && !skyBox.isTrackingActive() ? 3 : 1);
        } else {
            sensorFusion.registerListeners(!compassOn ? 3 : 1);
        }
    }

    public void removeImageInChart(boolean animate) {
        // Does nothing if no image is shown. Clearing the field lets a later call skip the
        // removal.
        if (imageView != null) {
            chartViewHolder.removeView(imageView);
            imageView = null;
        }
    }

    public void removeMovieInChart(boolean animate) {
        if (videoView != null) {
            chartViewHolder.removeView(videoView);
            videoView = null;
        }
    }

    public void restartTimers() {
        if (doingLiveAdjust) {
            return;
        }
        // Order: HUD first, then the real-time update timer, time flow, the telescope timer in
        // builds with scope support, and finally the meteor-shower timer when the selected object
        // is a shower.
        showHUDIndicator(settings.isShowHUDAlways() || compassOn);
        if (settings.isRealTime()) {
            startUpdateTimer();
        }
        if (timeFlowSign != 0) {
            timeFlowStart();
        }
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SKY_PORTAL || STAR_SEEK || STELLA_ACCESS) {
            if (isTelescopeOpen()) {
                startScopeTimer();
            }
        }
        SkyObject selObject = SkyChart.getSelectedObject();
        if (selObject != null && selObject.getType(selObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER) {
            startMeteorShowerTimer();
        }
    }

    public void setAutoDST(boolean autoDST) {
        if (autoDST) {
            // With auto DST on, the rule comes from the chart's current longitude and latitude, so
            // it has to be set again if the location changes. Rule 0 is used when auto DST is off.
            SkyChart.setDaylightTimeRule(SkyChart.daylightTimeRuleForLocation(SkyChart.getLongitude(), SkyChart.getLatitude()));
        } else {
            SkyChart.setDaylightTimeRule(0);
        }
        timeDateChanged();
    }

    public void setHudColor(int hudTextColor) {
        centerCoordsLabel.setTextColor(hudTextColor);
        fovLabel.setTextColor(hudTextColor);
        fpsLabel.setTextColor(hudTextColor);
    }

    public void setJulianDate(double newJD) {
        // Chart and telescope get the same Julian date, and the chart is flagged to recompute
        // before timeDateChanged refreshes the display.
        SkyChart.setJulianDate(newJD);
        SkyChart.setNeedsComputation(true);
        Telescope.setJulianDate(newJD);
        timeDateChanged();
    }

    public void updateTimeFlowUnitsBtn() {
        boolean timeFlowUnitsVisible = timeFlowUnitsController != null && timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE;
        // While the units panel is open, its own multiplier string is shown. Otherwise the value
        // stored in settings is formatted.
        updateTimeFlowUnitsBtn(timeFlowUnitsVisible ? getTimeFlowMultiplierStr() : multiplierFormatter.format(settings.getTimeFlowMultiplier()));
    }

    public void updateTimeFlowUnitsBtn(String multiplierStr) {
        int timeFlowAmt = settings.getTimeFlowIndex();
        // A decimal point or comma marks a fractional multiplier, which takes the generic unit
        // label path instead of the singular/plural table.
        boolean hasList = multiplierStr.contains(".") || multiplierStr.contains(",");
        // index 100 is real time
        if (timeFlowAmt == 100) {
            timeFlowMultiplierBtn.setText(String.format(getString(R.string.skysafari_realtimeformat), multiplierStr));
        } else {
            if (!hasList) {
                // SINGULAR / PLURAL SUPPORT ADJUSTMENT
                NumberFormat defaultFormat = NumberFormat.getInstance();
                int multipler;
                try {
                    // Uses the default locale to parse, so grouping separators are accepted. A
                    // parse failure gives 0, which picks the plural form.
                    multipler = defaultFormat.parse(multiplierStr).intValue();
                } catch (Exception ignored) {
                    multipler = 0;
                }
                String unit = "";
                // Indices 0 to 12 each pick a unit, singular only when the multiplier is exactly
                // 1. For example, "1" at index 2 shows the singular day string, and "3" shows the
                // plural. Any other index leaves the unit empty.
                if (timeFlowAmt == 0) {
                    unit = getString(multipler == 1 ? R.string.generic_year : R.string.generic_years);
                } else if (timeFlowAmt == 1) {
                    unit = getString(multipler == 1 ? R.string.generic_month : R.string.generic_months);
                } else if (timeFlowAmt == 2) {
                    unit = getString(multipler == 1 ? R.string.generic_day : R.string.generic_days);
                } else if (timeFlowAmt == 3) {
                    unit = getString(multipler == 1 ? R.string.generic_hour : R.string.generic_hours);
                } else if (timeFlowAmt == 4) {
                    unit = getString(multipler == 1 ? R.string.generic_minute : R.string.generic_minutes);
                } else if (timeFlowAmt == 5) {
                    unit = getString(multipler == 1 ? R.string.generic_second : R.string.generic_seconds);
                } else if (timeFlowAmt == 6) {
                    unit = getString(multipler == 1 ? R.string.generic_siderealday : R.string.generic_siderealdays);
                } else if (timeFlowAmt == 7) {
                    unit = getString(multipler == 1 ? R.string.generic_siderealmonth : R.string.generic_siderealmonths);
                } else if (timeFlowAmt == 8) {
                    unit = getString(multipler == 1 ? R.string.generic_synodicmonth : R.string.generic_synodicmonths);
                } else if (timeFlowAmt == 9) {
                    unit = getString(multipler == 1 ? R.string.generic_lunaryear : R.string.generic_lunaryyears);
                } else if (timeFlowAmt == 10) {
                    unit = getString(multipler == 1 ? R.string.generic_julianyear : R.string.generic_julianyears);
                } else if (timeFlowAmt == 11) {
                    unit = getString(multipler == 1 ? R.string.generic_siderealyear : R.string.generic_siderealyears);
                } else if (timeFlowAmt == 12) {
                    unit = getString(multipler == 1 ? R.string.generic_saros : R.string.generic_saroses);
                }
                timeFlowMultiplierBtn.setText(multiplierStr + " " + unit);
            } else {
                String unit = TimeFlowUnitsController.unitLabelForTimeFlowIndex(settings.getTimeFlowIndex());
                String localLang = Locale.getDefault().getLanguage();
                // English joins the number and the unit label directly. Other languages use the
                // localized format with an empty second argument, so no unit label is shown.
                timeFlowMultiplierBtn.setText(localLang.equals("en") ? (multiplierStr + " " + unit) : String.format(getString(R.string.skysafari_unitsperstep), multiplierStr, ""));
            }
        }
        // The time label is optional. When present, it highlights the unit that matches the
        // current index.
        if (timeFlowTimeLabel != null) {
            timeFlowTimeLabel.setSelectedTimeUnit(timeFlowAmt);
        }
    }

    private void selectNextObjectInHighlightedList() {
        SkyObjectID selObjectID = SkyChart.getSelectedObjectID();
        // The selected object is compared against the list's sorted entries using this hash-map
        // form.
        SkyObjectHashMap shrinkedObject = SkyObjectHashMap.createWithSkyObjectID(selObjectID);
        int haveSelected = -1;
        String[] tmpString = new String[1];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String listName = prefs.getString("HighlightedListName", "");
        // Takes the observing-list path only when SCParse is enabled. Any other case, including a
        // ".skylist" name without SCParse, is looked up through ObjectListMgr.
        if (SCParse.doesParse() && listName != null && listName.endsWith(".skylist")) {
            ObservingList list = ObservingListsMgr.getHighLightedList();
            // Observations already loaded for this list. Objects that already have one are
            // skipped, so only unobserved objects are picked.
            final ArrayList<SkyObjectObservation> loadedObservations = list != null ? UserData.currentUserData().getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(list) : null;
            ArrayList<SkyObjectHashMap> objects = list != null ? list.getSortedObjects() : new ArrayList<SkyObjectHashMap>();
            int count = objects.size();
            for (int i = 0; i < count; i++) {
                // find the selected object in the sorted list
                if (shrinkedObject.isEqualToSkyObject(objects.get(i))) {
                    haveSelected = i;
                    break;
                }
            }
            if (haveSelected != -1) {
                int index = haveSelected;
                // Walks forward with wraparound and stops at the first candidate for which
                // getSkyObjectDescription returns true. With 5 objects and the selection at 3, it
                // tries 4, 0, 1 and 2, and coming back to 3 means none qualified, so the alert is
                // shown.
                while (true) {
                    index++;
                    if (index == count) {
                        index = 0;
                    }
                    if (index == haveSelected) {
                        String title = getString(R.string.skysafari_selectnextobject);
                        String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);
                        Utility.showAlert(this, title, message, null);
                        return;
                    } else {
                        SkyObjectHashMap obs = list.getSortedObjects().get(index);
                        if (list.findObservationForSkyObjectInObservations(obs, loadedObservations) == null) {
                            SkyObjectID id = obs.getSkyObjectID();
                            if (SkyChart.getSkyObjectDescription(id, tmpString)) {
                                SkyChart.setSelectedObject(id);
                                break;
                            }
                        }
                    }
                }
                // Reached only after a new object is selected. Centers the object and refreshes
                // the status info without the extra flag.
                centerSelectedObject();
                showStatusObjectInfo(false);
                return;
            }
        } else {
            ObjectList list = ObjectListMgr.getList(listName, settings);
            int count = list.count;
            for (int i = 0; i < count; i++) {
                if (SkyObjectID.skyObjectIDsEqual(selObjectID, list.skyObjectIDs[i])) {
                    haveSelected = i;
                    break;
                }
            }
            // Same wraparound search as above, but plain object lists have no observation filter.
            if (haveSelected != -1) {
                int index = haveSelected;
                while (true) {
                    index++;
                    if (index == count) {
                        index = 0;
                    }
                    if (index == haveSelected) {
                        String title = getString(R.string.skysafari_selectnextobject);
                        String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);
                        Utility.showAlert(this, title, message, null);
                        return;
                    } else {
                        SkyObjectID skyObjectID = list.skyObjectIDs[index];
                        if (SkyChart.getSkyObjectDescription(skyObjectID, tmpString)) {
                            SkyChart.setSelectedObject(skyObjectID);
                            break;
                        }
                    }
                }
                centerSelectedObject();
                showStatusObjectInfo(false);
                return;
            }
        }
        // Reached when the selected object is not in the list, or the observing list is not found.
        String title = getString(R.string.skysafari_selectnextobject);
        String message = getString(R.string.skysafari_selectedObjectNotInList);
        Utility.showAlert(this, title, message, null);
    }

    public void setTimeFlowMultiplier(float multiplier) {
        // Skipped in the SkySafariLite and SkyPortal builds
        if (SKY_SAFARI_LITE || SKY_PORTAL) {
            return;
        }
        settings.setTimeFlowMultiplier(multiplier);
        // Sets the animation step and requests a redraw while holding the renderer's lock, so no
        // other code that locks the same renderer runs in between.
        synchronized (chartView.renderer) {
            double timeFlow = timeFlowAmt(settings.getTimeFlowIndex());
            SkyChart.setAnimationTimeStep(timeFlow);
            chartView.setNeedsDisplay();
        }
    }

    private void setupSkyLanguage() {
        String iso = Locale.getDefault().getLanguage();
        String[] langs = {"en", "es", "fr", "de", "it", "pt", "ja", "ru"};
        // Numeric sky-language IDs, paired by position with the codes above, so "pt" maps to 7 and
        // "ru" to 5. Locales not in the table leave the current sky language unchanged.
        int[] ids = {0, 1, 2, 3, 4, 7, 6, 5};
        for (int i = 0; i < 8; i++) {
            if (iso.equals(langs[i])) {
                SkyData.setSkyLanguage(ids[i]);
                return;
            }
        }
    }

    /**
     * Sets the requested orientation from the build type, the rotation setting and the current rotation
     */
    public void setupAllowRotation() {
        if (STARRY_NIGHT_EDU) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }
        if (SKY_BOX) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        // An active Celestron AUX alignment view locks rotation the same way as turning the
        // rotation setting off.
        boolean celAlignActive = settings.getScopeType() == ScopeType.CELESTRON_AUX && scopeControlCEAlignView != null && scopeControlCEAlignView.getVisibility() == View.VISIBLE;
        if (celAlignActive || !settings.isAllowRotation()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            int orientation = getResources().getConfiguration().orientation;
            int activityOrientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Locks the screen in its current orientation. The display rotation decides
                // between the normal and reverse form, so ROTATION_0 or 90 in landscape keeps
                // normal landscape, and 180 or 270 gives reverse landscape.
                activityOrientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                activityOrientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            setRequestedOrientation(activityOrientation);
        } else {
            // With no lock needed, the system decides orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Display or not the activity spinner
     */
    public void showActivity(boolean showIt) {
        if (showIt) {
            // A dialog with no title and no message, given a transparent window and a bare
            // ProgressBar, so only the spinner shows.
            progressDialog = ProgressDialog.show(this, null, null);
            Window window = progressDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setContentView(new ProgressBar(this));
        } else {
            // Hiding when nothing is shown does nothing, because the field is cleared after
            // dismissal.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    public void showApolloMissions() {
        WebViewFragment fragment = new WebViewFragment();
        fragment.url = "https://apollo.stargazer.example/index.html";
        fragment.title = "Apollo Missions";
        // Pushes a web view with the settings-files option on, titled Apollo Missions, into the
        // main content view.
        fragment.showSettingsFiles = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showApolloMissionsStore() {
        ApolloMissionsStoreFragment fragment = new ApolloMissionsStoreFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    public void showCamera(boolean needsConnect) {
        // SkyBox tracking is switched off before the camera screen opens.
        if (skyBox != null && skyBox.isTrackingActive()) {
            skyBox.setTrackingActive(false);
        }
        // Only one camera fragment is added. A repeat call while one exists does not open a
        // second.
        if (SkyBoxCameraFragment.currentInstance == null) {
            SkyBoxCameraFragment fragment = new SkyBoxCameraFragment();
            fragment.setNeedsConnect(needsConnect);
            CommonFragment.addFragment(fragment, R.id.mainContentView);
        }
    }

    /**
     * Shows the quick start help once, and only when SKY_PORTAL is set and the assets are
     * downloaded. The flag is written only after the fragment is added, so while the assets are
     * missing later calls keep trying.
     */
    public void showCEQuickHelp() {
        if (SKY_PORTAL) {
            if (SkySafariData.getInstance().assetsDownloaded()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (!preferences.getBoolean("QuickCEHelpShown", false)) {
                    // The CSS string from Utility is appended to the help page path to form the
                    // URL the web fragment loads.
                    String url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Quick Start.html" + Utility.getCSSFileString();
                    final WebViewFragment fragment = new WebViewFragment();
                    fragment.url = url;
                    CommonFragment.addFragment(fragment, R.id.mainContentView);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("QuickCEHelpShown", true);
                    // commit() writes the flag synchronously, so the help is not shown again even
                    // if the app stops right after.
                    editor.commit();
                }
            }
        }
    }

    private void showCosmosCollection() {
        CosmosCollectionFragment fragment = new CosmosCollectionFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * Opens the list saved under HighlightedListName. An empty or missing name does nothing. If
     * SCParse.doesParse() and the name ends in .skylist, the user's observing lists are searched
     * by exact name. Otherwise the name is looked up among the ObjectListMgr titles. If nothing
     * matches, no fragment is opened.
     */
    private void showCurrentList() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String list = prefs.getString("HighlightedListName","");
            if (list != null && list.length() > 0) {
                if (SCParse.doesParse() && list.endsWith(".skylist")) {
                    ArrayList<ObservingList> observingLists = UserData.currentUserData().getObservingLists();
                    for (int i = 0; i < observingLists.size(); ++i) {
                        ObservingList observingList = observingLists.get(i);
                        // Only the first list with a matching name is opened.
                        if (observingList.getListName().equals(list)) {
                            // found it
                            ObservingListFragment fragment = new ObservingListFragment();
                            fragment.observingList = observingList;
                            CommonFragment.addFragment(fragment, R.id.mainContentView);
                            break;
                        }
                    }
                }
                else {
                    String[] listTitles = ObjectListMgr.getTitlesOfLists();
                    int searchRow = -1;
                    // The list's position among the titles becomes the fragment's searchRow; for
                    // titles {"A","B","C"} and a saved name "B", searchRow is 1.
                    for (int i = 0; i < listTitles.length; ++i) {
                        if (listTitles[i].equals(list)) {
                            searchRow = i;
                            break;
                        }
                    }
                    if (searchRow >= 0) {
                        ObjectList objectList = ObjectListMgr.getList(list, settings);

                        ObjectListFragment fragment = new ObjectListFragment();
                        fragment.objectList = objectList;
                        fragment.showSettings = false;
                        fragment.searchRow = searchRow;
                        CommonFragment.addFragment(fragment, R.id.mainContentView);
                    }
                }
            }
    }

    private void showEquipment() {
        CommonFragment.addFragment(new ScopeEquipmentFragment(),R.id.mainContentView);
    }

    /**
     * Opens the focuser screen only when a telescope is open and reports a focus motor; otherwise
     * it shows a not-found alert. The telescope check runs before hideFragments(), so the alert
     * can appear over an open screen.
     */
    public void showFocuserControl() {
        boolean telescopeOpen = Telescope.isTelescopeOpen();
        boolean ret = telescopeOpen && Telescope.doesFocusMotor();
        if (ret == false) {
            String s = getString(R.string.skysafari_focusernotfound) + "\n\n" +
                    getString(R.string.skysafari_celestronfocusernotfoundmessage);
            Utility.showAlert(this,s,null);
            return;
        }
        if (hideFragments()) {
            return;
        }
        FocuserControlFragment fragment = new FocuserControlFragment();
        focuserControlFragment = fragment;
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showGraph() {
        GraphFragment fragment;
        fragment = new GraphFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showHelp() {
        chartView.setNeedsDisplay();
        HelpMainFragment fragment = new HelpMainFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * Switches the centre-coordinates, field-of-view and FPS labels together. It uses only
     * centerCoordsLabel's visibility to decide whether anything needs to change, so repeated calls
     * with the same flag do nothing. The FPS label appears only if settings.isShowFPS() is set.
     */
    public void showHUDIndicator(boolean enable) {
        if (doingLiveAdjust || SKY_BOX) {
            return;
        }
        if (enable && centerCoordsLabel.getVisibility() != View.VISIBLE) {
            centerCoordsLabel.setVisibility(View.VISIBLE);
            fovLabel.setVisibility(View.VISIBLE);
            fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.INVISIBLE);
        } else if (!enable && centerCoordsLabel.getVisibility() == View.VISIBLE) {
            centerCoordsLabel.setVisibility(View.INVISIBLE);
            fovLabel.setVisibility(View.INVISIBLE);
            fpsLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cross-fades an image over the chart. blackView fades in, then in the fade-in's end callback
     * the old image and movie are removed, the new image is loaded and the chart is hidden.
     * blackView then fades out; when that ends the overlay is removed, the sky guide button is
     * re-enabled, runOnFinish runs and the buttons and time flow are hidden.
     */
    public void showImageInChart(final String imageFileName, final Runnable runOnFinish) {
        // The sky guide button stays disabled until the fade-out ends, so another transition can't
        // start during this one.
        skyGuideBtn.setEnabled(false);
        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.0f);
        Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps the overlay fully opaque while the views behind it are swapped.
                blackView.setAlpha(1.0f);
                removeImageInChart(false);
                removeMovieInChart(false);
                imageView = new ImageView(SkySafariActivity.this);
                imageView.setBackgroundColor(0xff000000);
                // Paths containing SKYSAFARIDATA_PREFIX are read from the app's assets after the
                // zip/asset prefix is stripped; any other path is treated as a file on disk.
                if (imageFileName.contains(SkySafariData.SKYSAFARIDATA_PREFIX)) {
                    // local file
                    String fileName = Utility.stripZip_Asset(imageFileName);
                    AssetFileDescriptor afd = Utility.getAssetFileDescriptor(fileName);
                    try {
                        InputStream inputStream = afd.createInputStream();
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            imageView.setImageBitmap(bitmap);
                        } finally {
                            closeQuietly(inputStream);
                            closeQuietly(afd);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Uri uri = Uri.fromFile(new File(imageFileName));
                    imageView.setImageURI(uri);
                }
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // blackView was added last, so inserting at childCount - 1 puts the image just
                // below it. For example, with 3 children the image goes to index 2 and blackView
                // moves to 3, so the overlay still covers the image as it fades out.
                int childCount = chartViewHolder.getChildCount();
                chartViewHolder.addView(imageView,childCount - 1,params);
                chartViewHolder.requestLayout();
                chartView.setVisibility(View.GONE);
                Utility.colorize(imageView,true,false);
                blackView.startAnimation(fadeOutAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blackView.setAlpha(0.0f);
                chartViewHolder.removeView(blackView);
                skyGuideBtn.setEnabled(true);
                if (runOnFinish != null) {
                    runOnFinish.run();
                }
                hideButtonsAndTimeFlow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        fadeInAnim.setAnimationListener(fadeInListener);
        fadeOutAnim.setAnimationListener(fadeOutListener);
        blackView.startAnimation(fadeInAnim);
    }

    private void showLiveSky() {
        SCParse.inst().goToWebPortal();
    }

    private void showInGalaxyView() {
        if (SkyChart.inOrbitMode()) {
            Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
        }
        else {
            GalaxyViewFragment fragment = new GalaxyViewFragment();
            CommonFragment.addFragment(fragment, R.id.mainContentView);
        }
    }

    /**
     * Shows the object carried in a notification's extras. Calls within one second of the last
     * accepted call are dropped. An accepted call waits one more second, then rebuilds the object
     * ID from the extras. It switches to real time, selects the object, sets a 90° field of view,
     * then refreshes the FOV and selection before centring.
     */
    public void showNotification(final Bundle extras) {
        long now = System.currentTimeMillis();
        // For example, calls at t=0 ms and t=400 ms: only the first runs its runnable, but both
        // clear onResumeBundle.
        if (now - lastShowNotificationTime > 1000) {
            lastShowNotificationTime = now;
            Utility.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    SkyObjectID objID = new SkyObjectID();
                    objID.file = extras.getLong("com.norvelin.skysafari.NotificationFile");
                    objID.region = extras.getLong("com.norvelin.skysafari.NotificationRegion");
                    objID.index = extras.getLong("com.norvelin.skysafari.NotificationIndex");
                    objID.catnum = extras.getLong("com.norvelin.skysafari.NotificationCatNum");
                    objID.name = extras.getString("com.norvelin.skysafari.NotificationName");
                    currentInstance.settings.setRealTime(true);
                    SkyChart.setSelectedObject(objID);
                    SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(90.0f));
                    currentInstance.fovChanged();
                    currentInstance.updateSelectedObject();
                    currentInstance.centerSelectedObject();
                }
            }, 1000);
        }
        onResumeBundle = null;
    }

    public void showObjectInfo() {
        chartView.setNeedsDisplay();
        ObjectInfoFragment fragment = new ObjectInfoFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showObservationsForSelectedObject() {
        ObservationsFragment fragment;
        fragment = new ObservationsFragment();
        fragment.skyObjectHashMap = SkyObjectHashMap.createWithSkyObjectID(SkyChart.getSelectedObjectID());
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    /**
     * Opens the Observe popup above observeBtn. The theme follows night vision, and every item
     * opens its screen, then dismisses the popup.
     */
    private void showObserveMenu() {
        if (hideFragments()) {
            return;
        }
        Context contextThemeWrapper = new ContextThemeWrapper(this, isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);

         // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(contextThemeWrapper);
        popupWindow.setOnDismissListener(this);

        // Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.observe_menu, null);
        final Button plannerBtn = customView.findViewById(R.id.observeMenu_plannerBtn);
        final Button observingListsBtn = customView.findViewById(R.id.observeMenu_observingListBtn);
        final Button observationsBth = customView.findViewById(R.id.observeMenu_observationsBtn);
        final Button sessionsBtn = customView.findViewById(R.id.observeMenu_sessionsBtn);
        final Button sitesBtn = customView.findViewById(R.id.observeMenu_sitesBtn);
        final Button scopeDisplayBtn = customView.findViewById(R.id.observeMenu_scopeDisplayBtn);
        final Button equipmentBtn = customView.findViewById(R.id.observeMenu_equipmentBtn);

        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == plannerBtn) {
                    showPlanner();
                }
                else if (view == observingListsBtn) {
                    showObservingLists();
                }
                else if (view == observationsBth) {
                    showObservingGroups();
                }
                else if (view == sessionsBtn) {
                    showSessions();
                }
                else if (view == sitesBtn) {
                    showObservingSites();
                }
                else if (view == scopeDisplayBtn) {
                    showScopeDisplay();
                }
                else if (view == equipmentBtn) {
                    showEquipment();
                }
                popupWindow.dismiss();
            }
        };
        plannerBtn.setOnClickListener(menuListener);
        observingListsBtn.setOnClickListener(menuListener);
        observationsBth.setOnClickListener(menuListener);
        sessionsBtn.setOnClickListener(menuListener);
        sitesBtn.setOnClickListener(menuListener);
        scopeDisplayBtn.setOnClickListener(menuListener);
        equipmentBtn.setOnClickListener(menuListener);
        // Set BG color of popup based on nightmode
        Utility.colorize(customView,true,true);
        // Set content view
        popupWindow.setContentView(customView);

        // Set content width and height
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Let taps outside popup also dismiss it
        popupWindow.setFocusable(true);

        // Finally, show the popup window on app
        customView.measure(0,0);
        // A drop-down sits below its anchor, so shifting it up by the popup height plus the button
        // height puts the popup's bottom at the button's top. For example, a 300 px popup over a
        // 60 px button gives a y offset of -360.
        int offset = customView.getMeasuredHeight() + observeBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0.0f);
        popupWindow.showAsDropDown(observeBtn,0,-offset, Gravity.TOP);
    }

    /**
     * Reuses the sessions screen with showObservationGroups set, which is how the Observations
     * item differs from Sessions.
     */
    private void showObservingGroups() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        fragment.showObservationGroups = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showObservingLists() {
        CommonFragment.addFragment(new ObservingListsFragment(),R.id.mainContentView);
    }

    private void showObservingSites() {
        SettingsLocationsFragment fragment;
        fragment = new SettingsLocationsFragment();
        // Opens the locations settings as a stand-alone screen starting at group 0.
        fragment.locationGroup = 0;
        fragment.standAlone = true;
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showPlanner() {
        PlannerFragment fragment;
        fragment = new PlannerFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showScopeDisplay() {
        CommonFragment.addFragment(new ScopeDisplayFragment(),R.id.mainContentView);
    }

    private void showSearch() {
        if (hideFragments()) {
            return;
        }

        chartView.setNeedsDisplay();
        SearchFragment fragment = new SearchFragment();
        // On tablets the search fragment gets searchBtn as its popOutButton.
        if (SkySafariActivity.isRunningOnTablet(this)) {
            fragment.popOutButton = searchBtn;
        }
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * Opens the popup of actions for the selected object, anchored above selectionBtn and placed
     * like the Observe menu.
     */
    private void showSelectionMenu() {
        if (hideFragments()) {
            return;
        }
        Context contextThemeWrapper = new ContextThemeWrapper(this, isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(contextThemeWrapper);
        popupWindow.setOnDismissListener(this);

        // Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.selection_menu, null);
        final Button infoBtn = customView.findViewById(R.id.selectionMenu_infoBtn);
        final Button centerBtn = customView.findViewById(R.id.selectionMenu_centerBtn);
        final Button graphBtn = customView.findViewById(R.id.selectionMenu_graphBtn);
        final Button orbitBtn = customView.findViewById(R.id.selectionMenu_orbitBtn);
        final Button galaxyViewBtn = customView.findViewById(R.id.selectionMenu_galaxyViewBtn);
        final Button pronounceBtn = customView.findViewById(R.id.selectionMenu_pronounceBtn);
        final Button audioTourBtn = customView.findViewById(R.id.selectionMenu_audioTourBtn);
        final Button measureFromBtn = customView.findViewById(R.id.selectionMenu_measureFromBtn);
        final View separatorView = customView.findViewById(R.id.selectionMenu_separator);
        final Button addToObservingListBtn = customView.findViewById(R.id.selectionMenu_addToObservingListBtn);
        final Button createNewObservationBtn = customView.findViewById(R.id.selectionMenu_createNewObservationBtn);
        final Button showObservationsBtn = customView.findViewById(R.id.selectionMenu_showObservationsBtn);

        centerBtn.setText(getString(compassOn ? R.string.skysafari_locateObject : R.string.skysafari_centerObject));

        // Orbit mode is shown in the Plus, Pro, STELLA_ACCESS and STAR_SEEK editions, or when the
        // orbit_mode purchase is owned.
        if (!SKY_SAFARI_PLUS && !SKY_SAFARI_PRO && !STELLA_ACCESS && !STAR_SEEK && !GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.orbit_mode")) {
            orbitBtn.setVisibility(View.GONE);
        }
        else {
            orbitBtn.setVisibility(View.VISIBLE);
        }
        // Without the cosmosbundle purchase, galaxy view, pronounce and audio tour are hidden in
        // every edition.
        if (!GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            galaxyViewBtn.setVisibility(View.GONE);
            pronounceBtn.setVisibility(View.GONE);
            audioTourBtn.setVisibility(View.GONE);
        }
        // Lite and SKY_PORTAL builds hide graphing, measure-from and all the observing-list and
        // observation items, including their separator.
        if (SKY_SAFARI_LITE || SKY_PORTAL) {
            graphBtn.setVisibility(View.GONE);
            measureFromBtn.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
            addToObservingListBtn.setVisibility(View.GONE);
            createNewObservationBtn.setVisibility(View.GONE);
            showObservationsBtn.setVisibility(View.GONE);
        }
        // The measure-from item toggles, so its label reads cancel while measuring from the
        // selected object is active.
        if (SkyChart.measureFromSelectedObject()) {
            measureFromBtn.setText(getString(R.string.skysafari_cancelMeasureFrom));
        }
        else {
            measureFromBtn.setText(getString(R.string.skysafari_measureFrom));
        }

        View.OnClickListener selectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == infoBtn) {
                    showObjectInfo();
                }
                else if (view == centerBtn) {
                    centerSelectedObject();
                }
                else if (view == graphBtn) {
                    showGraph();
                }
                else if (view == orbitBtn) {
                    orbitModeTapped();
                }
                else if (view == measureFromBtn) {
                    toggleMeasureFrom();
                }
                else if (view == galaxyViewBtn) {
                    showInGalaxyView();
                }
                else if (view == pronounceBtn) {
                    pronounceObject();
                }
                else if (view == audioTourBtn) {
                    playAudioTour();
                }
                else if (view == addToObservingListBtn) {
                    addToObservingList();
                }
                else if (view == createNewObservationBtn) {
                    createNewObservation();
                }
                else if (view == showObservationsBtn) {
                    showObservationsForSelectedObject();
                }
                else {
                    notImplemented();
                }
                popupWindow.dismiss();
            }
        };
        infoBtn.setOnClickListener(selectionListener);
        centerBtn.setOnClickListener(selectionListener);
        graphBtn.setOnClickListener(selectionListener);
        orbitBtn.setOnClickListener(selectionListener);
        galaxyViewBtn.setOnClickListener(selectionListener);
        pronounceBtn.setOnClickListener(selectionListener);
        audioTourBtn.setOnClickListener(selectionListener);
        measureFromBtn.setOnClickListener(selectionListener);
        addToObservingListBtn.setOnClickListener(selectionListener);
        createNewObservationBtn.setOnClickListener(selectionListener);
        showObservationsBtn.setOnClickListener(selectionListener);


        // check if we have audio files for this object, and if not, disable those buttons
        if (SKY_SAFARI_LITE && GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            getSoundFilesForSelectedObject();
            audioTourBtn.setEnabled(audioTourFilePath != null ? true : false);
            pronounceBtn.setEnabled(pronounceFilePath != null ? true : false);
        }
        // Set BG color of popup based on nightmode
        Utility.colorize(customView,true,true);
        // Set content view
        popupWindow.setContentView(customView);

        // Set content width and height
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Let taps outside popup also dismiss it
        popupWindow.setFocusable(true);

        // Finally, show the popup window on app
        customView.measure(0,0);
        int offset = customView.getMeasuredHeight() + selectionBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0.0f);
        popupWindow.showAsDropDown(selectionBtn,0,-offset, Gravity.TOP);
    }

    private void showSessions() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showSettings() {
        if (hideFragments()) {
            return;
        }
        chartView.setNeedsDisplay();
        SettingsMainFragment fragment = new SettingsMainFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * The sky box is handed to the menu only when one exists; otherwise the menu opens without it.
     */
    private void showSkyBoxMenu() {
        SkyBoxMenuFragment smavFragment;
        smavFragment = new SkyBoxMenuFragment();
        if (skyBox != null) {
            smavFragment.setSkyBox(skyBox);
        }
        CommonFragment.addFragment(smavFragment,R.id.mainContentView);
    }

    /**
     * A no-op unless SKY_BOX is set and the label exists.
     */
    public void setSkyBoxStatusVisible(boolean isVisible)
    {
        if (SKY_BOX)
        {
            if (skyBoxStatusLabel != null)
                skyBoxStatusLabel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posted to the UI thread so any thread may call it. With the status-message preference off,
     * the label is cleared and hidden whatever the message, and an empty message also hides it.
     */
    public void showSkyBoxStatus(final String statusMsg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!PreferenceManager.getDefaultSharedPreferences(currentInstance).getBoolean("SkyBoxShowStatusMessagesKey", true))
                {
                    skyBoxStatusLabel.setText("");
                    skyBoxStatusLabel.setVisibility(View.GONE);
                }
                else
                {
                    skyBoxStatusLabel.setText(statusMsg);
                    skyBoxStatusLabel.setVisibility((statusMsg.length() > 0) ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Disconnects before alerting. With no help URL a plain alert is shown; otherwise the positive
     * button opens the URL in a viewing activity, and a failure to start it is only printed.
     */
    public void stopSkyBoxTracking(final String alertMsg, final String helpURLString)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Disconnect first.
                disconnectScope();

                // Show the alert.
                if (helpURLString == null)
                {
                    Utility.showAlert(currentInstance, alertMsg, null);
                }
                else
                {
                    DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (whichButton == DialogInterface.BUTTON_POSITIVE)
                            {
                                Uri uri = Uri.parse(helpURLString);
                                try
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    currentInstance.startActivity(intent);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };

                    Utility.showAlertOKCancel(currentInstance, null, alertMsg,
                            getString(R.string.menu_help),
                            getString(R.string.generic_app_cancel),
                            callback);
                }
            }
        });
    }

    public void showSkyBoxUnlockIfNeeded()
    {
        if (SKY_BOX && !SkyBoxUnlockFragment.isUnlocked())
        {
            SkyBoxUnlockFragment f = new SkyBoxUnlockFragment();
            CommonFragment.addFragment(f, R.id.mainContentView);
        }
    }

    /**
     * Saves settings before the page opens, and the page theme follows night-vision mode.
     */
    private void showCalendar()
    {
        settings.saveToDefaults();
        WebViewFragment f = new WebViewFragment();
        f.showSettingsFiles = true;
        f.title = getString(R.string.titleCalendar);
        if (isNightVision())
            f.url = "https://data.example/calendar/prod/calendar.html?theme=nightvision";
        else
            f.url = "https://data.example/calendar/prod/calendar.html?theme=onyx";

        CommonFragment.addFragment(f, R.id.mainContentView);
    }

    /**
     * Sets the label to "name - description" for the selected object, or to a no-selection
     * message, then flips the status bar to it for four seconds. It returns early when SKY_BOX is
     * set.
     */
    public void showStatusObjectInfo(boolean tapped)
    {
        if (SKY_BOX)
            return;

        String wantDesc[] = new String[1];
        String objDesc;
        String objName;
        SkyObjectID objID;

        objID = SkyChart.getSelectedObjectID();
        if (objID != null)
        {
            // wantDesc is a one-element array used as an out parameter for the description.
            SkyChart.getSkyObjectDescription(objID, wantDesc, true, !isRunningOnTablet(this), false);
            objName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objID, SkyObject.kObjectNameStyleCommonThenCatalog);
            objDesc = String.format("%s - %s", objName, wantDesc[0]);
            statusInfoLabel.setText(objDesc);
        }
        else
        {
            statusInfoLabel.setText(R.string.skysafari_noobjectselected);
        }
        // The bar flips only when another view is showing, so repeated taps do not toggle it away.
        if (statusBar.getCurrentView() != statusInfoLabel)
        {
            statusBar.showNext();
            Utility.runAfterDelay(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Flips back only if the label is still current, because something else
                        // may have changed the bar in the meantime.
                        if (statusBar.getCurrentView() == statusInfoLabel)
                            statusBar.showNext();
                    }
                }, 4000L);
        }
    }

    public void showTonightAtAGlance()
    {
        // When hideFragments returns true, nothing new is added.
        if (hideFragments())
            return;
        TonightAtAGlanceFragment f = new TonightAtAGlanceFragment();
        if (isRunningOnTablet(this))
            f.popOutButton = tonightBtn;
        CommonFragment.addFragment(f, R.id.mainContentView);
    }

    /**
     * Returns 0 while the Sun warning is showing. The result of a slew made after confirmation
     * goes to the dialog listener and is not returned here.
     */
    public int slewScope()
    {
        // Confirm that it's okay to slew to the Sun.
        if (slewToChartCenter) {
            return slewScopeWithoutWarning();
        }
        else {
            if (SkyObjectID.isSunSkyObjectID(SkyChart.getSelectedObjectID()))
            {
                // Slew only if the user confirms.
                DialogInterface.OnClickListener buttonListener = new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (whichButton == DialogInterface.BUTTON_POSITIVE)
                                    slewScopeWithoutWarning();
                            }
                        };

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.generic_warning);
                alert.setMessage(R.string.skysafari_viewsundangerous);
                alert.setNegativeButton(getString(R.string.generic_app_cancel), buttonListener);
                alert.setPositiveButton(R.string.skysafari_gotosun, buttonListener);

                AlertDialog dialog = alert.create();
                dialog.show();
                Utility.colorizeDialog(dialog);

                return 0;
            } else
                return slewScopeWithoutWarning();
        }
    }

    /**
     * Returns 0 on success or when there is no selected object; otherwise it returns the error
     * code, with -19 produced locally for targets below the horizon.
     */
    public int slewScopeWithoutWarning()
    {
        int err = 0;
        String alertMessage = null;
        MutableDouble x = new MutableDouble(), y = new MutableDouble(), z = new MutableDouble();
        MutableDouble psi = new MutableDouble(), theta = new MutableDouble();
        SkyObject objPtr;

        if (slewToChartCenter)
        {
            XYZ chartCenter = new XYZ();
            SkyChart.getChartCenter(chartCenter);
            x.value = chartCenter.x;
            y.value = chartCenter.y;
            z.value = chartCenter.z;
        }
        else
        {
            objPtr = SkyChart.getSelectedObject();
            if (objPtr == null)
                return 0;

            SkyChart.computeObjectEphemeris(objPtr.cSkyObjectPtr);
            objPtr.getDirection(objPtr.cSkyObjectPtr, x, y, z);
        }

        // Converts the direction vector to spherical angles, which are then used both for the
        // horizon check and for the slew command.
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, psi, theta, null);

        // Check whether the coords are valid for slewing
        MutableDouble azimuth = new MutableDouble();
        MutableDouble altitude = new MutableDouble();
        Telescope.fundamental2Horizon(psi.value, theta.value, azimuth, altitude);
        // A negative altitude is rejected before any command reaches the telescope.
        if (altitude.value < 0.0)
        {
            // Slewing below the horizon, give an error.
            err = -19;
        }
        else
        {
            err = Telescope.slewTelescope(psi.value, theta.value);
        }
        // Error codes with no matching message are still returned, but they raise no alert or
        // sound.
        if (err != 0)
        {
            // Pick the message that matches the slewing error, if any.
            if (err == -19)
                alertMessage = getString(R.string.skysafari_scopeslewbelowhorizonerror);
            else if (err == -20)
                alertMessage = getString(R.string.skysafari_scopeslewoutofreachcoord);
            else
            {
                if (err == -21 || err == -22)
                    alertMessage = getString(R.string.skysafari_scopeslewcoordinvalid);
                else if (err == -18)
                    alertMessage = getString(R.string.skysafari_scopecommandnotsupportederror);
            }

            if (alertMessage != null)
            {
                Utility.showAlert(this, getString(R.string.skysafari_tel_commandfailure), alertMessage, null);
                Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
            }
        }
        else
        {
            // The go-to sound plays on success only when no telescope type is set, for example
            // during simulated slews.
            if (Telescope.getTelescopeType() == ScopeType.NO_TELESCOPE) {
                Utility.playSound(this, R.raw.scope_go_to, 1.0f, settings);
            }
        }

        return err;
    }

    /**
     * Written to run off the UI thread: it prepares a Looper, may sleep between retries, and posts
     * its finish back with runOnUiThread. Chart time and place are captured once at the start and
     * reused for the telescope's time and location later.
     */
    public void startConnectingScope()
    {
        double longitude = SkyChart.getLongitude();
        double latitude = SkyChart.getLatitude();
        double jdate = SkyChart.getJulianDate();
        double timeZone = SkyChart.getTimeZone();
        boolean isDST = SkyChart.isDaylightTime();
        int scopeType = settings.getScopeType();

        // Daylight time adds one hour (1/24 day) to the time zone.
        if (isDST) {
            // For example, a zone of -5/24 day becomes -4/24 day.
            double s = timeZone + 1.0 / 24.0;
            Telescope.setLonLatZone(longitude, latitude, s);
        } else {
            Telescope.setLonLatZone(longitude, latitude, timeZone);
        }
        Telescope.setJulianDate(jdate);

        Telescope.setTelescopeType(scopeType);
        Telescope.setTelescopeMountType(settings.getScopeMountType());

        // Zero steps per revolution are set when ticks are to be queried. After a successful first
        // open, non-zero values read back are saved into settings.
        if (settings.isScopeQueryEncoderTicks()) {
            Telescope.setAzmEncoderStepsPerRev(0L);
            Telescope.setAltEncoderStepsPerRev(0L);
        }
        else {
            Telescope.setAzmEncoderStepsPerRev(settings.getScopeRAEncoderTicksPerRev());
            Telescope.setAltEncoderStepsPerRev(settings.getScopeDecEncoderTicksPerRev());
        }

        // Comm method 0 clears the network address; any other method looks up an address and port.
        if (settings.getScopeCommMethod() == 0)
            Telescope.setTelescopeIPAddress(0L);
        else
        {
            long ipAddr = 0L;

            // This scope type forces its own type and mount, port 2000 and keep-alive.
            // Auto-detection falls back to the address in settings when no link is found.
            if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                Telescope.setTelescopeType(ScopeType.CELESTRON_AUX);
                Telescope.setTelescopeMountType(MountType.ALTAZ_GOTO_MOUNT);
                // If we connecting to SkyQ's Wifi Access Point, then autodetect its IP address.
                // Otherwise, use the fixed address 1.2.3.4.
                if (settings.isScopeSkyQUseAccessPoint()) {
                    String skyQLink = Telescope.autoDetectSkyQLink();
                    if (skyQLink != null) {
                        ipAddr = GUILib.GHostNameToIPAddress(skyQLink);
                    } else { // If not found, fall back to IP address from Settings
                        ipAddr = GUILib.GHostNameToIPAddress(settings.getScopeSkyQIPAddress());
                    }
                }
                else {
                    ipAddr = GUILib.GHostNameToIPAddress("1.2.3.4");
                }
                Telescope.setTelescopeIPAddress(ipAddr);
                Telescope.setTelescopePort(2000);
                // Keep alive
                Telescope.keepAlive(true);
            }
            else {
                // The address from settings is the default, and it is replaced only when
                // auto-detection finds a link.
                ipAddr = GUILib.GHostNameToIPAddress(settings.getScopeCommIPAddress());

                if (settings.isScopeAutoDetectSkyFi()) {
                    String skyFiLink = Telescope.autoDetectSkyFi(settings.getScopeSkyFiName());
                    if (skyFiLink != null) {
                        ipAddr = GUILib.GHostNameToIPAddress(skyFiLink);
                    }
                }
                Telescope.setTelescopeIPAddress(ipAddr);
                Telescope.setTelescopePort(settings.getScopeCommPortNum());
                Telescope.keepAlive(false);
            }
        }

        Telescope.setTelescopeReadRate(settings.getScopeReadoutRate());

        // Try opening the link for 15 seconds.
        Looper.prepare();
        // Deadline of 15,000 ms after now for the open attempts.
        long failTime = System.currentTimeMillis() + 15 * 1000;

        // With no telescope type, address and port are zeroed and the open is retried without
        // sleeping until the deadline. Otherwise the loop stops after the first failure unless
        // reconnecting, and then it retries once a second.
        while ((telError = Telescope.openTelescope(telComLog)) != 0)
        {
            if (Telescope.getTelescopeType() == ScopeType.NO_TELESCOPE)
            {
                Telescope.setTelescopeIPAddress(0L);
                Telescope.setTelescopePort(0);
            }
            else
            {
                if (!reconnectScope)
                    break;
                Utility.sleep(1000L);
            }

            if (System.currentTimeMillis() >= failTime)
                break;
        }

        // Astro-Physics: If du jour init mode required, show menu
        if ( telError == 0 && Telescope.getTelescopeType() == ScopeType.ASTROPHYSICS_GTO) {
            if ( Telescope.testAstroPhysicsGTOCP() == 0 ) {
                telError = Telescope.isAstroPhysicsGTOCP4Initialized();
                if ( telError == -14 &&  Telescope.isAstroPhysicsGTOCPEncoder() == 0 ) {
                    // UI-free encoder case just initializes with default
                    telError = Telescope.initAstrophysicsGTOCP4(0);
                } else if ( telError == -14) {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Do nothing in uninitialized (null) cases
                            if( currentInstance == null ) {
                                return;
                            }

                            DialogInterface.OnClickListener onReplyHmcModeListener =  new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Do nothing in uninitialized (null) cases
                                    if( currentInstance == null ) {
                                        return;
                                    }

                                    // List rows 0–2 select init modes 0, 3 and 4, and row 3 is
                                    // Cancel. Because the test is which <= 3,
                                    // finishConnectingScope also runs after a cancel, once the
                                    // scope is disconnected.
                                    if ( which == 0) {
                                        telError = Telescope.initAstrophysicsGTOCP4(0);
                                    } else if ( which == 1) {
                                        telError = Telescope.initAstrophysicsGTOCP4(3);
                                    } else if ( which == 2) {
                                        telError = Telescope.initAstrophysicsGTOCP4(4);
                                    } else {
                                        // Assuming cancel
                                        currentInstance.connectingScope = false;
                                        currentInstance.disconnectScope();
                                    }

                                    if ( which <= 3) {
                                        currentInstance.finishConnectingScope();
                                    }
                                }
                            };
                            AlertDialog.Builder alert = new AlertDialog.Builder(currentInstance);
                            alert.setTitle(R.string.scope_init_astro_physics_title);
                            alert.setItems(new String[]{currentInstance.getString(R.string.scope_unpark0_astro_physics),
                                    currentInstance.getString(R.string.scope_unpark3_astro_physics),
                                    currentInstance.getString(R.string.scope_unpark4_astro_physics),
                                    currentInstance.getString(R.string.generic_app_cancel)}, onReplyHmcModeListener);
                            AlertDialog dialog = alert.create();
                            dialog.show();
                            Utility.colorizeDialog( dialog );
                        }
                    });

                    // Wait for a response
                    return;
                } else if ( telError == 0 ) {
                    // Unpark and track so we are initialized
                    telError = Telescope.unparkAndTrackAstrophysicsGTOCP4( );
                }
            }
        }

        // Send time and location info to telescope if option selected.
        if (telError == 0 && !reconnectScope)  // Only if opening telescope succeeded.
        {
            if (settings.isScopeSendTimeAndLocation()) {
                Telescope.setTimeAndLocation(jdate, timeZone, isDST, longitude, latitude);
            }

            // Set high-precision mode for Meade telescopes.
            if (scopeType >= ScopeType.MEADE_LX200_CLASSIC && scopeType <= ScopeType.MEADE_LX90) {
                telError = Telescope.setMeadeHighPrecisionMode(true);
            }

            // Query encoder ticks per revolution if needed.
            if (settings.isScopeQueryEncoderTicks() &&
                    Telescope.getAzmEncoderStepsPerRev() != 0 && Telescope.getAltEncoderStepsPerRev() != 0) {
                settings.setScopeRAEncoderTicksPerRev(Telescope.getAzmEncoderStepsPerRev());
                settings.setScopeDecEncoderTicksPerRev(Telescope.getAltEncoderStepsPerRev());
            }

            // Set motion rate to centering speed.
            telError = Telescope.setMotionRate(settings.getScopeMotionRate());

            // Try reading the telescope, to make sure the comm was successful.
            telError = Telescope.readTelescope(new MutableDouble(), new MutableDouble());
        }
        
        // finish on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                finishConnectingScope();
            }
        });
    }

    /**
     * First tick comes 100 ms after starting; no-op if already running or no Handler exists.
     */
    public void startMeteorShowerTimer()
    {
        if (!meteorShowerTimerRunning)
        {
            if (meteorShowerTimer != null)
            {
                meteorShowerTimerRunning = true;
                meteorShowerTimer.postDelayed(meteorShowerTimerTask, 100);
            }
        }
    }

    /**
     * Built once and reused: alpha pulses 0.35→1.0 over one second, reverses, and repeats until
     * stopped.
     */
    public void startSkyBoxScopeButtonAnimation()
    {
        if (skyBoxScopeAnim == null)
        {
            skyBoxScopeAnim = ObjectAnimator.ofFloat(skyBoxScopeBtn, "alpha", 0.35f, 1.0f);
            skyBoxScopeAnim.setDuration(1000);
            skyBoxScopeAnim.setRepeatCount(ObjectAnimator.INFINITE);
            skyBoxScopeAnim.setRepeatMode(ObjectAnimator.REVERSE);
        }
        skyBoxScopeAnim.start();
    }

    public void stopSkyBoxScopeButtonAnimation()
    {
        if (skyBoxScopeAnim != null)
            skyBoxScopeAnim.end();
    }

    public void startScopeTimer()
    {
        if (!scopeUpdateTimerRunning)
        {
            if (scopeUpdateTimer != null)
            {
                scopeUpdateTimerRunning = true;
                // The delay is 1000 ms divided by the reads per second, in integer math; a rate of
                // 4 gives 250 ms, and the rate must be positive or the division throws.
                scopeUpdateTimer.postDelayed(scopeUpdateTimerTask, 1000 / settings.getScopeReadoutRate());
            }
        }
    }

    public void startUpdateTimer()
    {
        // Paused blocks starting, and the first tick runs immediately rather than after a delay.
        if (!updateTimerRunning && !paused)
        {
            if (updateTimer != null)
            {
                updateTimerRunning = true;
                updateTimer.post(updateTimerTask);
            }
        }
    }

    public void stopMeteorShowerTimer()
    {
        if (meteorShowerTimerRunning)
        {
            meteorShowerTimerRunning = false;
            meteorShowerTimer.removeCallbacks(meteorShowerTimerTask);
        }
    }

    public void stopScopeTimer()
    {
        if (scopeUpdateTimerRunning)
        {
            scopeUpdateTimerRunning = false;
            scopeUpdateTimer.removeCallbacks(scopeUpdateTimerTask);
        }
    }

    /**
     * Skipped entirely during live adjustment. The update timer is stopped only in real-time mode,
     * and the scope timer only for the listed builds with an open telescope. The HUD indicator is
     * shown only when stopping for a popup.
     */
    public void stopTimers(boolean stoppedForPopup)
    {
        if (!doingLiveAdjust)
        {
            if (timeFlowSign != 0)
                timeFlowStop();

            if (settings.isRealTime())
                stopUpdateTimer();

            if ((SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SKY_PORTAL
                    || STAR_SEEK || STELLA_ACCESS)
                    && isTelescopeOpen())
                stopScopeTimer();

            if (chartView.panTimerRunning)
                chartView.stopPanToSelectedObject(false);

            if (stoppedForPopup)
                showHUDIndicator(true);

            if (meteorShowerTimerRunning)
                stopMeteorShowerTimer();
        }
    }

    public void stopUpdateTimer()
    {
        if (updateTimerRunning)
        {
            updateTimerRunning = false;
            updateTimer.removeCallbacks(updateTimerTask);
        }
    }

	// picks a random, not yet observed object from the highlighted list, selects and centers it
	private void surpriseMe()
	{
		// Read before searching so that the current selection is never picked again.
		SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
		String listName = PreferenceManager.getDefaultSharedPreferences(this).getString("HighlightedListName", "");
		// Observing-list files need the parse-backed path, which also skips objects that already
		// have an observation; any other list name goes through ObjectListMgr.
		if (SCParse.doesParse() && listName != null && listName.endsWith(".skylist")) {
			ObservingList highlightedList = ObservingListsMgr.getHighLightedList();
			ArrayList<SkyObjectObservation> observations = UserData.currentUserData()
					.getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(highlightedList);
			if (highlightedList != null) {
				// Up to four times the list size random draws are tried, e.g. 20 for a 5-object
				// list; if none qualifies the method returns without changing the selection. An
				// empty list runs no draws, so nextInt(0) is never called.
				int size = highlightedList.getSortedObjects().size();
				for (int i = 0; i < size * 4; i++) {
					int index = rand.nextInt(size);
					// One-element out-parameter filled by getSkyObjectDescription; only its
					// boolean result is used, to skip objects the chart cannot describe.
					String[] description = new String[1];
					SkyObjectHashMap map = highlightedList.getSortedObjects().get(index);
					SkyObjectID id = map.getSkyObjectID();
					if (!SkyObjectID.skyObjectIDsEqual(selectedObjectID, id)
							&& highlightedList.findObservationForSkyObjectInObservations(map, observations) == null
							&& SkyChart.getSkyObjectDescription(id, description)) {
						SkyChart.setSelectedObject(id);
						centerSelectedObject();
						showStatusObjectInfo(false);
						return;
					}
				}
			}
		} else {
			ObjectList list = ObjectListMgr.getList(listName, settings);
			int count = list.count;
			for (int i = 0; i < count * 4; i++) {
				int index = rand.nextInt(count);
				String[] description = new String[1];
				SkyObjectID id = list.skyObjectIDs[index];
				if (SkyChart.getSkyObjectDescription(id, description) && !SkyObjectID.skyObjectIDsEqual(selectedObjectID, id)) {
					SkyChart.setSelectedObject(id);
					centerSelectedObject();
					showStatusObjectInfo(false);
					return;
				}
			}
		}
	}

	public void timeDateChanged()
	{
		// Until settings are loaded the label is blanked and nothing else is updated, since the
		// steps below read chart and settings state.
		if (settings == null || !settings.isSettingsLoaded()) {
			if (dateTimeLabel != null) {
				dateTimeLabel.setText("");
			}
			return;
		}

		if (!SKY_BOX) {
			String timeString = SkyChart.formatLocalDateTime(SkyChart.getJulianDate());
			if (dateTimeLabel != null) {
				dateTimeLabel.setText(timeString);
			}
			// An open telescope keeps its own time; otherwise it follows the chart's Julian date.
			if (!Telescope.isTelescopeOpen()) {
				Telescope.setJulianDate(SkyChart.getJulianDate());
			}
			if (timeFlowView.getVisibility() == View.VISIBLE) {
				updateTimeFlowString();
			}
			// A locked selection moves as time changes, so the HUD is refreshed with it.
			if (SkyChart.getSelectedObjectLocked()) {
				updateHUDAfterDraw();
			}
		}

		if (ObjectInfoFragment.currentInstance != null) {
			ObjectInfoFragment.currentInstance.timeChanged();
		}
		chartView.setNeedsDisplay();
	}

	/**
	 * Returns the animation step in days for a units index, times the user multiplier. For
	 * example, index 3 with multiplier 2 gives 2/24 day per step; an unknown index gives 0.
	 */
	public double timeFlowAmt(int timeFlowIndex)
	{
		double amt = 0;
		switch (timeFlowIndex) {
			case 0:
				amt = 365;
				break;
			case 1:
				amt = 30;
				break;
			case 2:
				amt = 1;
				break;
			case 3:
				amt = 1 / 24.0f;
				break;
			case 4:
				amt = 1 / (24 * 60.0f);
				break;
			case 5:
				amt = 1 / (24 * 3600.0f);
				break;
			case 6:
				amt = 0.99726957;
				break;
			case 7:
				amt = 27.321661;
				break;
			case 8:
				amt = 29.531;
				break;
			case 9:
				amt = 29.531 * 12;
				break;
			case 10:
				amt = 365.25;
				break;
			case 11:
				amt = 365.256363004;
				break;
			case 12:
				amt = 6585.322;
				break;
			case 100: // real time: days elapsed since the previous call
				double currentTimeInSeconds = Utility.currentTimeInSeconds();
				// Seconds are turned into days: 43.2 seconds since the last call gives 43.2 /
				// 86400 = 0.0005 day.
				amt = lastTimeFlowTime > 0 ? (currentTimeInSeconds - lastTimeFlowTime) / 86400.0 : 0;
				lastTimeFlowTime = currentTimeInSeconds;
				break;
			default: break;
		}
		// Applied to every case, including real time, so a multiplier of 10 makes real time run
		// ten times faster.
		amt *= settings.getTimeFlowMultiplier();

		return amt;
	}

	public void timeFlowAmtChanged()
	{
		adjustTimeFlowBtns();
		SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
		chartView.setNeedsDisplay();

		// update for time scaling
		timeFlowTimeLabel.setSelectedTimeUnit(settings.getTimeFlowIndex());
	}

	/**
	 * Edits the multiplier string one key at a time; '\b' deletes the last character, and deleting
	 * from an empty string only plays a sound.
	 */
	public void timeFlowCharacterPressed(char ch) { // from timeflow units controller
		String current = getTimeFlowMultiplierStr();
		boolean scale = ch == '\b';
		if (scale) {
			firstChar = false;
			if (current.length() == 0) {
				Utility.playSound(this, R.raw.select_object, 1, settings);
			} else {
				current = current.substring(0, current.length() - 1);
			}
		} else {
			if (firstChar) {
				current = String.format("%c", ch);
				firstChar = false;
			} else {
				String separator = String.format("%c", decimalSeparator);

				// A second separator is refused with a sound, so "1.5" cannot become "1.5.".
				if (ch == decimalSeparator && current.contains(separator)) {// no extra decimal points
					Utility.playSound(this, R.raw.select_object, 1, settings);
				} else {
					trailingPeriod = ch == decimalSeparator;
					current += ch;
				}
			}
		}

		// NumberFormat parses the leading number, so "5." becomes 5; if parsing fails, e.g. on an
		// empty string, the multiplier stays as it was but the label still shows the edited text.
		NumberFormat nf = NumberFormat.getInstance();
		try {
			Number n = nf.parse(current);
			settings.setTimeFlowMultiplier(n.floatValue());
		} catch (java.text.ParseException e) {
		}

		updateTimeFlowUnitsBtn(current);
		timeFlowAmtChanged();
	}

	public void timeFlowUnitsChanged(int newIndex)
	{
		// These editions force the multiplier back to 1 whenever the units change.
		if ((SKY_SAFARI_LITE || SKY_WEEK || SKY_PORTAL) && settings.getTimeFlowMultiplier() != 1) {
			settings.setTimeFlowMultiplier(1.0f);
		}
		// The index and the animation step change while holding chartView.renderer's monitor, so
		// code synchronized on the same renderer sees both updated together.
		synchronized (chartView.renderer) {
			settings.setTimeFlowIndex(newIndex);
			updateTimeFlowUnitsBtn();
			SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
			chartView.setNeedsDisplay();
		}
	}

    protected void timeFlowStart()
	{
		// The flag makes repeated starts harmless; the first tick is posted 50 ms later.
		if (!timeFlowTimerRunning) {
			if (settings.isRealTime()) {
				// In real-time mode the update timer is stopped while time flows, and timeFlowStop
				// restarts it.
				stopUpdateTimer();
			}
			timeFlowTimerRunning = true;
			timeFlowTimer.postDelayed(timeFlowTimerTask, TIME_FLOW_MILLIS);
			SkyChart.setDrawFast(true);
		}
	}

	protected void timeFlowStop()
	{
		if (timeFlowTimerRunning) {
			timeFlowTimerRunning = false;
			timeFlowTimer.removeCallbacks(timeFlowTimerTask);
			if (settings.isRealTime()) {
				startUpdateTimer();
			}
			SkyChart.setDrawFast(false);
		}
	}

	public Button toolbarButtonWithTag(String tag)
	{
		// may be skyweek button in position of that for calendar
		// but treat both the same for this purpose
		if (tag.equals(getString(R.string.skyweekBtnId))) {
			tag = getString(R.string.calendarBtnId);
		}

		for (Button btn : toolbarBtns) {
			if (tag.equals(btn.getTag())) {
				return btn;
			}
		}
		return null;
	}

	public void toggleCompass(boolean playSound)
	{
		// Only turning the compass on is refused in orbit mode; turning it off always proceeds.
		if (!compassOn && SkyChart.inOrbitMode()) {
			Utility.showAlert(this, getString(R.string.skysafari_compassinorbitmodeerror) + getString(R.string.skysafari_compassorbitreturnearth), null);
			return;
		}

		// Keeps the static copy in step with the instance flag before sensor listeners are
		// re-registered.
		staticCompassOn = compassOn = !compassOn;

		centerBtn.setText(getString(compassOn ? R.string.generic_locate : R.string.generic_center));
		registerSensorListeners();

		int resId = compassOn ? R.drawable.btn_stop : R.drawable.btn_compass;
		compassBtn.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
  		Utility.colorize(compassBtn, true, true);

		// Turning the compass on unlocks both the selected object and the telescope so the chart
		// can follow the device, and switches to coordinate system 2.
		if (compassOn) { // compass
			showHUDIndicator(true);
			SkyChart.setSelectedObjectLocked(false);
			chartView.setNeedsDisplay();
			if (SkyChart.getTelescopeLocked()) {
				SkyChart.setTelescopeLocked(false);
			}

			if (SkyChart.getCoordinates() != 2) {
				SkyChart.setCoordinates(2);
			}

		} else {
			SkyChart.showSelectedObjectLeader(false);
			showHUDIndicator(settings.isShowHUDAlways());
			// Resets how the compass was turned on, whichever way it is turned off.
			compassOnFromButton = false;
		}
	}

	private void toggleMeasureFrom()
	{
		// Only these editions support measuring; elsewhere the call does nothing.
		if (STARRY_NIGHT_EDU || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS) {
			if (SkyChart.measureFromSelectedObject()) {
				SkyChart.measureFromSelectedObject(false);
			} else {
				SkyChart.measureFromSelectedObject(true);
				// Turning measurement on resets the target to AstroLib.HUGE_VAL() on both axes.
				SkyChart.setMeasurementTarget(AstroLib.HUGE_VAL(), AstroLib.HUGE_VAL());
			}
			chartView.setNeedsDisplay();
		}
	}

	public void toggleNightVision()
	{
		// When fragments are open the first press only closes them; the theme changes on a later
		// press.
		if (hideFragments()) {
			return;
		}

		int theme = getAppTheme();

		// Alternates between themes 3 and 2; any other current value becomes 3.
		theme = theme == Settings.kNightVisionAppTheme ? Settings.kOnyxAppTheme : Settings.kNightVisionAppTheme;
		setAppTheme(theme);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("AppTheme", theme);
		// commit writes synchronously, so the stored theme is current before the UI is re-themed.
		ed.commit();

		setWindowTintColor();
		// The UI is re-themed after a 100 ms delay, once the window tint change is in place.
		Utility.runAfterDelay(new Runnable()
		{
			@Override
			public void run() {
				adjustUIForAppTheme();
			}
		}, 100);
	}

	public void toggleScopeControl(boolean userAction)
	{
		// Opening the panel is refused in orbit mode; closing it is not.
		if (scopeControlView.getVisibility() != View.VISIBLE && SkyChart.inOrbitMode()) {
			Utility.showAlert(this, getString(R.string.skysafari_telescopenotinorbitmode) + getString(R.string.skysafari_telescopenotinorbitmessage), null);
			return;
		}

		// turn off time flow if it's on
		if (timeFlowView.getVisibility() == View.VISIBLE) {
			toggleTimeFlow(false);
		}

		if (scopeControlView.getVisibility() != View.VISIBLE) {
			// The controller is created once and shared by all three slew controls, which need it
			// before they can drive the telescope.
			if (scopeController == null) { // first time
				scopeController = new ScopeController(this);
				scopeLeftSlewPad.scopeController =
						scopeRightSlewPad.scopeController =
								scopeTiltToSlewBtn.scopeController = scopeController;
				scopeController.onResume();
			}
			scopeController.adjustScopeControlColor();
			adjustScopeConnectView();

			scopeControlView.setVisibility(View.VISIBLE);
			settings.setScopeControlVisible(true);
		} else {
			scopeControlView.setVisibility(View.INVISIBLE);
			settings.setScopeControlVisible(false);
		}

		positionChartButtons();
	}

	public void toggleSkyGuide()
	{
		boolean playVideoAlways = FOR_CHROME;

		// The same view object is added to and removed from skyGuideHolder, so open and close must
		// alternate.
		final View skyGuideView = skyGuideController.skyGuideView;
		if (!skyGuideController.lessonsVisible()) {
			skyGuideController.showLoginPanel(!LoginManager.isLoggedIn());

			skyGuideView.setPadding(0, 0, 1, 0);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Inserted at index 0 so the guide sits before the chart in the holder.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (SKY_GUIDE_WIDTH * metrics.scaledDensity), ViewGroup.LayoutParams.MATCH_PARENT);
			skyGuideHolder.addView(skyGuideView, 0, params);
			skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide_on, 0, 0);
 			Utility.colorize(skyGuideBtn, false, true);

            Runnable loadGuideSettings = null;
            // When the guide has its own settings, they are read only after the image or movie
            // finishes, through this callback.
            if (skyGuideController.hasGuideSettings) {
                loadGuideSettings = new Runnable() {
                    @Override
                    public void run() {
                        Settings.setGuideSettings(true);
                        File parentDir = Utility.savedSettingsDir();
                        File file = new File(parentDir, "[GuideSettings].skyset");
                        settings.readFromFile(file);
                    }
                };
            }

			// if there's a video or still then show that, otherwise use the hidden settings if defined
			boolean didSomeDirecting = false; // got a video or still to show?
			String associatedURL = skyGuideController.associatedURL;
			if (associatedURL != null) {
				if (associatedURL.endsWith(".png") || associatedURL.endsWith(".jpg")) {
					showImageInChart(SkySafariData.SKYSAFARIDATA_PREFIX + associatedURL, loadGuideSettings);
					didSomeDirecting = true;
				} else if (associatedURL.endsWith(".mp4")) {
					// The movie is copied out of the OBB into a temp file, which playMovieInChart
					// then plays.
					String movieFileName = Utility.copyOBBFileToTempFile(associatedURL);
					playMovieInChart(movieFileName, loadGuideSettings);
					didSomeDirecting = true;
				}
			}

			// With no media to show, the guide settings are loaded at once with a fade.
			if (!didSomeDirecting && skyGuideController.hasGuideSettings) {
                Settings.setGuideSettings(true);
				File parentDir = Utility.savedSettingsDir();
				File file = new File(parentDir, "[GuideSettings].skyset");
                loadSettingsWithFade(file.getAbsolutePath(), null);
            }
			if (didSomeDirecting) {
				hideButtonsAndTimeFlow();
			}
		} else {
			// If guide settings are active, current settings are saved and the default file is
			// reloaded with a fade, and the view is removed only when that load completes.
			if (skyGuideController.hasGuideSettings && Settings.isGuideSettings() ) {
                Runnable removeGuideView = new Runnable() {
                    @Override
                    public void run() {
                        skyGuideHolder.removeView(skyGuideView);
                    }
                };
                settings.saveToDefaults();
				Settings.setGuideSettings(false);
				File parentDir = Utility.savedSettingsDir();
				File file = new File(parentDir, "[CurrentSettings].skyset");
				loadSettingsWithFade(file.getAbsolutePath(), removeGuideView);
			} else {
				// Without guide settings, the chart is shown again, any image or movie is cleared,
				// and the view is removed at once.
				chartView.setVisibility(View.VISIBLE);
				removeImageInChart(false);
				removeMovieInChart(false);

				skyGuideHolder.removeView(skyGuideView);
			}

			skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide, 0, 0);
  			Utility.colorize(skyGuideBtn, false, true);
		}

		Utility.colorize(skyGuideBtn, true, true);
		skyGuideHolder.requestLayout();
	}

	public void toggleTimeFlow(boolean userAction)
	{
		// turn off scope control if it's on
		if (scopeControlView.getVisibility() == View.VISIBLE) {
			toggleScopeControl(false);
		}
		// Visibility is tested against INVISIBLE, matching the value this method sets when hiding.
		if (timeFlowView.getVisibility() == View.INVISIBLE) {
			updateTimeFlowUnitsBtn();
			updateTimeFlowString();

			timeFlowView.setVisibility(View.VISIBLE);
			settings.setTimeFlowVisible(true);
		} else {

			// The units picker is closed along with the panel so it is not left floating.
			if (timeFlowUnitsController != null) {
				timeFlowUnitsController.hideTimeFlowUnitsView();
			}
			timeFlowView.setVisibility(View.INVISIBLE);
			settings.setTimeFlowVisible(false);
		}

		positionChartButtons();
	}

	public void toggleTimeFlowUnitsView() {
		// The underline moves to whichever control is active; the controller is dropped on hide
		// and a new one is made on each show.
		if (isTimeFlowUnitsViewVisible()) {
			timeFlowMultiplierBtn.setDrawUnderline(false);
			timeFlowTimeLabel.setDrawUnderline(true);
			timeFlowUnitsController.hideTimeFlowUnitsView();
			timeFlowUnitsController = null;
		} else {
			timeFlowMultiplierBtn.setDrawUnderline(true);
			timeFlowTimeLabel.setDrawUnderline(false);

			timeFlowUnitsController = new TimeFlowUnitsController(this);
			// The picker is attached to the time-flow panel's parent so it can appear over the
			// chart.
			timeFlowUnitsController.showTimeFlowUnitsView((ViewGroup) timeFlowView.getParent());
		}
	}

	private void toggleToolbar()
	{
		int resId;
		if (mainToolbar.getVisibility() == View.VISIBLE) {
			// GONE rather than INVISIBLE, so the toolbar's space is released.
			mainToolbar.setVisibility(View.GONE);
			resId = R.drawable.toolbar_show;
		} else {
			mainToolbar.setVisibility(View.VISIBLE);
			resId = R.drawable.toolbar_hide;
		}

		Drawable drawable = getResources().getDrawable(resId);
		toggleToolbarBtn.setImageDrawable(drawable);
	}

	public void transitionOrbitMode(boolean toOrbitMode)
	{
		if (toOrbitMode) {
			// Selection and lock are saved so leaving orbit mode can restore them.
			oldSelectedObjID = SkyChart.getSelectedObjectID();
			oldSelectedObjLocked = SkyChart.getSelectedObjectLocked();

			// The display center is stored in degrees before swapSSSettings runs; on exit the swap
			// runs first and then these values are read back.
			settings.setSsSaveDisplayCenterLon(AstroLib.RAD_TO_DEG(SkyChart.getCenterLongitude()));
			settings.setSsSaveDisplayCenterLat(AstroLib.RAD_TO_DEG(SkyChart.getCenterLatitude()));
			settings.swapSSSettings();

			SkyChart.setProjection(3);
			SkyChart.setCoordinates(3);

			// The telescope panel and compass cannot be used in orbit mode, so both are turned
			// off.
			if (scopeControlView.getVisibility() == View.VISIBLE)
				toggleScopeControl(false);
			if (compassOn)
				toggleCompass(false);

			flyInBtn.setVisibility(View.VISIBLE);
			flyOutBtn.setVisibility(View.VISIBLE);

			homeBtn.setVisibility(viewSettingsMode || skyWeekMode ? View.GONE : View.VISIBLE);


			// Orbit mode uses the fly buttons instead of zoom.
			zoomInBtn.setVisibility(View.GONE);
			zoomOutBtn.setVisibility(View.GONE);
			if (!PLUTO_SAFARI) currentListBtn.setVisibility(View.GONE);
		} else {
			settings.swapSSSettings();

			SkyChart.setCenterLatitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLat()));
			SkyChart.setCenterLongitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLon()));

			// A new, default SkyObjectID resets the home object in both the chart and the saved
			// settings.
			SkyObjectID id = new SkyObjectID();
			SkyChart.setHomeObjectID(id);
			settings.setHomeObjectID(id);

			SkyChart.setProjection(3);

			// With no saved selection, the Sun is selected and left unlocked.
			if (!SkyObjectID.isNullSkyObjectID(oldSelectedObjID)) {
				SkyChart.setSelectedObject(oldSelectedObjID);
				SkyChart.setSelectedObjectLocked(oldSelectedObjLocked);
			} else {
				// no previous selection: select the Sun
				SkyObjectID currSelectedObjectID = new SkyObjectID();
				SkyObjectID.setSunSkyObjectID(currSelectedObjectID);
				SkyChart.setSelectedObject(currSelectedObjectID);
				SkyChart.setSelectedObjectLocked(false);
			}

			updateSelectedObject();

			// The chart is recomputed and settings re-applied to the UI before redrawing, so the
			// view matches the restored center.
			SkyChart.setNeedsComputation(true);
			settings.updateUIAfterReadingSettings(false);
			chartView.setNeedsDisplay();
			centerCoordsChanged();
		}
	}

    /**
     * The guard means toggleCompass(false) runs only when the compass is on, so calling this while
     * it is off does nothing.
     */
    public void turnCompassOff() {
        if (compassOn) {
            toggleCompass(false);
        }
    }

    /**
     * Removes the view from its holder and returns that same view, and the chartView field keeps
     * pointing at it. The renderer's shadersID is set to 0 before the view is returned.
     */
    public ChartView uninstallChartView() {
        ChartView result = chartView;
        chartViewHolder.removeView(chartView);
        chartView.renderer.shadersID = 0;

        return result;
    }

    private void unregisterSensorListeners() {
        sensorFusion.unregisterListeners();
    }

    /**
     * Takes the renderer's monitor, the same lock the other chart-changing methods here use. In
     * real-time mode it sets the chart to the current UTC Julian date and flags recomputation; in
     * sky-box mode it also refreshes the highlighted list about once a minute.
     */
    public void updateChart() {
        if (paused)
            return;
        synchronized (chartView.renderer) {

            // If real time motion, always refresh the chart
            if (settings.isRealTime()) {
                // Preserve Alt/Az center when zoomed in closely.
                boolean isAltAz = SkyChart.getCoordinates() == 2;
                // Fine scale means alt-az mode with one pixel covering less than 15 arcseconds.
                // For example, at 10 arcseconds per pixel the center is saved before the time
                // change and restored after it, so the view stays on the same alt/az point as time
                // moves on.
                boolean isFineScale = isAltAz
                        && SkyChart.pixelsToRadians(1) < AstroLib
                                .ARCSEC_TO_RAD(15.0);
                // A center latitude of 90 degrees or more in absolute value counts as near the
                // pole, and there the saved center is not restored.
                boolean isNearPole = isAltAz
                        && Math.abs(SkyChart.getCenterLatitude()) >= Math.PI / 2.0;

                double jd_now = AstroLib.AACurrentUTC();
                XYZ oldChartCenter = new XYZ();
                // The center has to be captured before setJulianDate, because the restore after
                // that call is what undoes any move the time change caused.
                if (isFineScale && !isNearPole)
                    SkyChart.getChartCenter(oldChartCenter);

                setJulianDate(jd_now);
                SkyChart.setNeedsComputation(true);

                if (isFineScale && !isNearPole) {
                    // Restoring the center changes the coordinates shown, so the HUD is refreshed
                    // right after.
                    SkyChart.setChartCenter(oldChartCenter);
                    updateHUD();
                }
            }
            if (SKY_BOX) {
                double now = Utility.currentTimeInSeconds();
                double secsDelta = now - lastSkyBoxHighlightedListSeconds;
                if (secsDelta > 60.0) {
                    // Passes true when more than an hour has gone by since the last highlight, for
                    // example 4000 seconds; a gap of 90 seconds passes false.
                    highlightSkyBoxObjectList(secsDelta > 3600.0);
                    lastSkyBoxHighlightedListSeconds = now;
                }

            }
        }
    }

    /**
     * Runs on each gravity update. It does nothing in sky-box mode. It feeds gravity to the
     * tilt-to-slew pad while a scope is open, then decides whether to switch the compass on.
     */
    public void gravityChanged() {
        if (SKY_BOX)
            return;
        if (Telescope.isTelescopeOpen() && scopeController.isTiltToSlewOn())
            scopeTiltToSlewBtn.gravityChanged(sensorFusion);

        if (magnetometer != null && sensorFusion.accelerometersInitialized) {
            boolean isTelescopeOpen = Telescope.isTelescopeOpen();
            boolean isDeviceFacingDown = sensorFusion.isDeviceFacingDown();
            // The timer starts only on the first facing-up sample and is cleared by any
            // facing-down sample, so a brief flip does not count.
            if (!isDeviceFacingDown) {
                if (startFacingUpMillis == 0)
                    startFacingUpMillis = System.currentTimeMillis();
            } else
                startFacingUpMillis = 0;

            // The compass starts automatically only when it is off, tilt-for-compass is enabled,
            // no scope is open, and the previous sample was facing down while this one is not. For
            // example, if the device is lifted at time T, samples before T+500 ms fall through to
            // the return, and the first sample after T+500 ms turns the compass on.
            if (!compassOn && settings.isTiltForCompass() && !isDeviceFacingDown
                    && lastFacingDown && !isTelescopeOpen) {
                if (!SkyChart.inOrbitMode() && startFacingUpMillis > 0
                        && System.currentTimeMillis() - startFacingUpMillis > 500) {
                    toggleCompass(true);
                    lastFacingDown = isDeviceFacingDown;
                }
                // Returning here leaves lastFacingDown at true while waiting or while in orbit
                // mode, so the pending transition is checked again on later samples.
                return;
            }

            lastFacingDown = isDeviceFacingDown;
        }
    }

    /**
     * Points the chart where the device points. It builds north, west and up vectors from the
     * fused sensor matrix, places them as columns of chartMatrix, and passes rows of that matrix
     * to setChartCenterFromMatrix, ordered to match the screen rotation. It does nothing while the
     * compass is off.
     */
    public void updateForCompass() {
        if (compassOn) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            synchronized (chartView.renderer) {
                // Starts as the identity; every entry is overwritten below.
                double[] chartMatrix = { 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0 };
                double[] cNorth = { 1.0, 0.0, 0.0 };
                double[] cWest = { 0.0, 1.0, 0.0 };
                double[] cUp = { 0.0, 0.0, 1.0 };

                // Uses the rotation-sensor matrix when one exists and is valid, and otherwise the
                // smoothed accelerometer/magnetometer matrix. Either one is read as three rows of
                // three, with the first row negated to give west.
                if (sensorFusion.hasRotationSensor
                        && sensorFusion.isRotationSensorMatrixValid()) {

                    for (int i = 0; i < 3; i++) {
                        cWest[i] = -sensorFusion.rotationSensorMatrix[i];
                        cNorth[i] = sensorFusion.rotationSensorMatrix[i + 3];
                        cUp[i] = sensorFusion.rotationSensorMatrix[i + 6];
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        cWest[i] = -sensorFusion.smoothedAccMagSensorMatrix[i];
                        cNorth[i] = sensorFusion.smoothedAccMagSensorMatrix[i + 3];
                        cUp[i] = sensorFusion.smoothedAccMagSensorMatrix[i + 6];
                    }
                }

                // North, west and up become the columns, so chartMatrix[0..2] holds the first
                // component of each vector, [3..5] the second and [6..8] the third.
                chartMatrix[0] = cNorth[0];
                chartMatrix[1] = cWest[0];
                chartMatrix[2] = cUp[0];
                chartMatrix[3] = cNorth[1];
                chartMatrix[4] = cWest[1];
                chartMatrix[5] = cUp[1];
                chartMatrix[6] = cNorth[2];
                chartMatrix[7] = cWest[2];
                chartMatrix[8] = cUp[2];

                // The first three arguments are always the negated third row. The other six use
                // rows 0 and 1: at rotation 0 it passes row 0 negated then row 1, at 90 row 1 then
                // row 0, at 180 row 0 then row 1 negated, and at 270 both rows negated.
                switch (d.getOrientation()) {
                    case 0:
                        // no rotation
                        SkyChart.setChartCenterFromMatrix(-chartMatrix[6],
                                -chartMatrix[7], -chartMatrix[8], -chartMatrix[0],
                                -chartMatrix[1], -chartMatrix[2], chartMatrix[3], chartMatrix[4],
                                chartMatrix[5]);
                        break;
                    case 1:
                        // rotated 90 degrees
                        SkyChart.setChartCenterFromMatrix(-chartMatrix[6],
                                -chartMatrix[7], -chartMatrix[8], chartMatrix[3], chartMatrix[4],
                                chartMatrix[5], chartMatrix[0], chartMatrix[1], chartMatrix[2]);
                        break;
                    case 2:
                        // rotated 180 degrees
                        SkyChart.setChartCenterFromMatrix(-chartMatrix[6],
                                -chartMatrix[7], -chartMatrix[8], chartMatrix[0], chartMatrix[1],
                                chartMatrix[2], -chartMatrix[3], -chartMatrix[4], -chartMatrix[5]);
                        break;
                    case 3:
                        // rotated 270 degrees
                        SkyChart.setChartCenterFromMatrix(-chartMatrix[6],
                                -chartMatrix[7], -chartMatrix[8], -chartMatrix[3], -chartMatrix[4],
                                -chartMatrix[5], -chartMatrix[0], -chartMatrix[1], -chartMatrix[2]);
                        break;
                }
            }
            // Runs after the lock is released and whichever case matched, so every compass update
            // reports the new center and asks for a redraw.
            centerCoordsChanged();
            chartView.setNeedsDisplay();
        }
    }

    public void updateForGyros() {
        // Sensor motion reaches the sky box only in sky-box mode, and only once the sky box
        // exists.
        if (SKY_BOX)
            if (skyBox != null)
                skyBox.processMotion(this);
    }

    public void updateFPS(float fps) {
        // Shows one decimal place, for example 59.94 becomes "FPS: 59.9".
        fpsLabel.setText(String.format("FPS: %.1f", fps));
    }

    /**
     * Fills the center-coordinate and field-of-view labels when show-HUD-always is set and blanks
     * them otherwise; in orbit mode it also updates the location label. It does nothing in sky-box
     * mode.
     */
    public void updateHUD() {
        if (SKY_BOX)
            return;

        if (settings.isShowHUDAlways()) {
            int coordSystem = SkyChart.getCoordinates();
            double longitude = SkyChart.getCenterLongitude();
            double latitude = SkyChart.getCenterLatitude();

            String s;
            // This is the size of one pixel in degrees. Above one arcminute per pixel the labels
            // use coarse one-decimal degrees, or a lower-precision RA/Dec format; below that they
            // use the full formatters.
            double angularWidthDegs = AstroLib.RAD_TO_DEG(SkyChart
                    .pixelsToRadians(1));
            if (PLUTO_SAFARI) {
                s = getString(R.string.skysafari_poweredbyskysafari);
            } else if (coordSystem == 2) {
                String dir, azStr, altStr;
                // When refraction is on, the refraction angle is added to the altitude before it
                // is shown, using fixed 1010.0 and 10.0 arguments.
                if (SkyChart.getRefraction())
                    latitude += AstroLib.AARefractionAngle(latitude, 1010.0,
                            10.0, true);
                dir = SkyChart.azimuthToCardinalDirection(longitude, true);
                if (angularWidthDegs > 1.0 / 60.0) {
                    // Show Az/Alt as decimal degrees if showing fairly large
                    // angular span
                    azStr = String
                            .format("%.1f\u00ba", AstroLib.RAD_TO_DEG(longitude));
                    altStr = String
                            .format("%.1f\u00ba", AstroLib.RAD_TO_DEG(latitude));
                } else {
                    azStr = SkyChart.formatAzimuth(longitude);
                    altStr = SkyChart.formatAltitude(latitude);
                }
                s = String.format(getString(R.string.skysafari_diraltazformat),
                        dir, azStr, altStr);
            } else if (coordSystem == 1) {
                String raStr, decStr;
                if (angularWidthDegs > 1.0 / 60.0) {
                    // Show RA/Dec with lower precision if showing fairly large
                    // angular span
                    raStr = SkyChart.formatHourAngle(longitude, 2);
                    decStr = SkyChart.formatLatitude(latitude, 6);
                } else {
                    raStr = SkyChart.formatRightAscension(longitude);
                    decStr = SkyChart.formatDeclination(latitude);
                }
                s = String.format(getString(R.string.skysafari_radecformat),
                        raStr, decStr);
            } else {
                String lonStr, latStr;
                if (angularWidthDegs > 1.0 / 60.0) {
                    // Show Lon/Lat as decimal degrees if showing fairly large
                    // angular span
                    lonStr = String
                            .format("%.1f\u00ba", AstroLib.RAD_TO_DEG(longitude));
                    latStr = String
                            .format("%.1f\u00ba", AstroLib.RAD_TO_DEG(latitude));
                } else if (coordSystem == 3) {
                    lonStr = SkyChart.formatEclipticLongitude(longitude);
                    latStr = SkyChart.formatEclipticLatitude(latitude);
                } else {
                    lonStr = SkyChart.formatGalacticLongitude(longitude);
                    latStr = SkyChart.formatGalacticLatitude(latitude);
                }
                s = String.format(getString(R.string.skysafari_lonlatformat),
                        lonStr, latStr);
            }
            centerCoordsLabel.setText(s);

            // These hold degrees, as RAD_TO_DEG returns them. If both axes are under one degree
            // they are multiplied by 60 and shown with minute marks; for example, 0.5 by 0.3
            // degrees shows as "30.0' x 18.0'".
            double angularWidthArcMins = AstroLib.RAD_TO_DEG(SkyChart
                    .getWidthAngle());
            double angularHeightArcMins = AstroLib.RAD_TO_DEG(SkyChart
                    .getHeightAngle());
            if (angularWidthArcMins >= 1 || angularHeightArcMins >= 1) {
                s = String.format("%4.1f\u00ba x %4.1f\u00ba",
                        angularWidthArcMins, angularHeightArcMins);
            } else {
                s = String.format("%4.1f' x %4.1f'",
                        angularWidthArcMins * 60.0,
                        angularHeightArcMins * 60.0);
            }
            fovLabel.setText(s);

        } else {
            centerCoordsLabel.setText("");
            fovLabel.setText("");
        }

        if (SkyChart.inOrbitMode()) {
            updateOrbitModePositionInfo();
        }
    }

    /**
     * Instead of calling updateHUD directly, it queues the call on the chart renderer, so it runs
     * when the renderer runs its queued runnables.
     */
    public void updateHUDAfterDraw() {
        Runnable runnable = new Runnable() {
            public void run() {
                updateHUD();
            }
        };
        chartView.renderer.addRunnable(runnable);
    }

    /**
     * Builds the orbit-mode location text from the home object's name and its offset distance,
     * latitude and longitude. It does nothing outside orbit mode.
     */
    public void updateOrbitModePositionInfo() {
        if (SkyChart.inOrbitMode()) {

            String name = SkyChart.getSkyObjectName(SkyChart.getHomeObject().cSkyObjectPtr, false);
            String lat = SkyChart.formatEclipticLatitude(SkyChart.getHomeOffsetLatitude());
            String lon = SkyChart.formatEclipticLongitude(SkyChart.getHomeOffsetLongitude());
            String km = AstroLib.DistanceString(SkyChart.getHomeOffsetDistance());
            String posStringtemp;
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // Only a tablet held with width greater than height gets the longer text with
            // longitude and latitude; every other screen shows just the distance and the object
            // name.
            if (isRunningOnTablet(this) && width > height) {
                posStringtemp = String
                        .format(getString(R.string.skysafari_fromlatlon), km,
                                name, lon, lat);
            } else {
                posStringtemp = String.format(getString(R.string.skysafari_fromsormay), km, name);
            }

            final String posString = posStringtemp;

            locationLabel.setText(posString);
        }
    }

    /**
     * Polled repeatedly. It returns early when there is no chart view; otherwise, under the
     * renderer lock, it reads the scope position, updates the Celestron AUX focuser and StarSense
     * state, and then either pushes the new position to the chart or counts a failure.
     */
    public void updateScope() {

        if (chartView == null)
            return;

        synchronized (chartView.renderer) {

            if (Telescope.isTelescopeOpen() && !connectingScope) {
                // Perform periodic updates, such as reading the position of
                // the telescope and slewing if indicated by a motion pad.
                MutableDouble telRadians = new MutableDouble();
                MutableDouble telDecRadians = new MutableDouble();
                // A result of 0 means the read succeeded. It is checked only after the AUX work
                // below, so focuser and alignment polling still run on a failed read.
                int result = Telescope.readTelescope(telRadians, telDecRadians);

                int scopeType = settings.getScopeType();
                if (scopeType == ScopeType.CELESTRON_AUX) {
                    // Update focuser info here
                    if (Telescope.doesFocusMotor()) {

                        Telescope.celestronAuxFocuserUpdate();
                        // While calibrating, the focuser limits are forced to 0 and 60000, and the
                        // position is saved only when the read returns 0.
                        if (Telescope.celestronAuxFocuserIsCalibrating()) {
                            sFocuserWasCalibrating = true;
                            MutableInt focusPosition = new MutableInt(
                                    settings.getScopeFocusMotorPosition());

                            // The holder starts at the stored position, so the stored value
                            // changes only when the call returns 0.
                            if (Telescope.celestronAuxFocuserGetPosition(focusPosition) == 0) {
                                settings.setScopeFocusMotorPosition(focusPosition.value);
                            }
                            // Use default limits while calibrating
                            settings.setScopeFocusMotorPositionMin(0);
                            settings.setScopeFocusMotorPositionMax(60000);

                        } else {
                            // This is the first poll after calibration ends. The holders start at
                            // 0, 60000 and -1, and here both limits and the position are written
                            // to settings without checking what the calls return.
                            if (sFocuserWasCalibrating) {
                                sFocuserWasCalibrating = false;
                                MutableInt pMinPosition = new MutableInt(0);
                                MutableInt pMaxPosition = new MutableInt(60000);

                                Telescope.celestronAuxFocuserGetMinMaxPositions(
                                        pMinPosition, pMaxPosition);
                                settings.setScopeFocusMotorPositionMin(pMinPosition.value);
                                settings.setScopeFocusMotorPositionMax(pMaxPosition.value);
                                MutableInt focusPosition = new MutableInt(-1);
                                Telescope
                                        .celestronAuxFocuserGetPosition(focusPosition);
                                settings.setScopeFocusMotorPosition(focusPosition.value);
                            } else {
                                MutableInt focusPosition = new MutableInt(settings.getScopeFocusMotorPosition());

                                if (Telescope
                                        .celestronAuxFocuserGetPosition(focusPosition) == 0) {
                                    settings.setScopeFocusMotorPosition(focusPosition.value);
                                }
                            }
                        }

                        if (focuserControlFragment != null)
                            focuserControlFragment.refresh();
                    }

                    // Check the alignment state
                    int alignType = settings.getScopeCEAlignmentType();
                    // Align state 9 with no slew in progress saves the alignment file, re-enables
                    // the UI disabled for StarSense, disconnects and plays the disconnect sound.
                    if (scopeController.getCEVOAlignState() == 9
                            && !Telescope.isTelescopeSlewing()) {
                        scopeController.saveCelestronAuxAlignmentFile();
                        scopeController.disableUIForStarSense(false);
                        disconnectScope();
                        Utility.playSound(this, R.raw.scope_disconnect, 1.0f, settings);

                    } else if ((alignType == 3) || (alignType == 4)) {
                        // For alignment types 3 and 4, StarSense status is written into the
                        // controller's mutable holders, and the states are then read back out as
                        // ints.
                        Telescope.getStarSenseAlignStatus(
                                scopeController.curAlignStepObj,
                                scopeController.curAisCameraStateObj,
                                scopeController.curAlignGotoStateObj,
                                scopeController.curStarSenseAlignStateObj,
                                scopeController.lastPlateCountObj);

                        int curAlignStepInt = scopeController.curAlignStepObj.value;
                        int curAisCameraStateInt = scopeController.curAisCameraStateObj.value;
                        int curAlignGotoStateInt = scopeController.curAlignGotoStateObj.value;
                        int curStarSenseAlignStateInt = scopeController.curStarSenseAlignStateObj.value;
                        int lastPlateCountInt = scopeController.lastPlateCountObj.value;

                        boolean starSenseHadError = false;
                        //	First check for errors reported by the camera state.
                        if (curAisCameraStateInt == 9
                                && (curStarSenseAlignStateInt != 3 &&
                                curStarSenseAlignStateInt != 6))
                            starSenseHadError = true;
                        if (starSenseHadError) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            final int lastError = Telescope.getStarSenseLastError();
                            Telescope.celestronAuxStarSenseAlignComplete();

                            String errorMessageString;
                            switch (lastError) {
                                case 1:    //	Error communicating with StarSense
                                    errorMessageString = getString(R.string.skysafari_starsenseerrorcommunicating);
                                    break;
                                case 2:    //	Too few stars to do star pattern matching
                                    errorMessageString = getString(R.string.skysafari_starsensetoofewstars);
                                    break;
                                case 3:    //	Failure to plate match
                                    errorMessageString = getString(R.string.skysafari_starsensecouldnotplatesolve);
                                    break;
                                default:
                                    errorMessageString = getString(R.string.skysafari_starsenseunspecifiederror);
                                    break;
                            }

                            String title = getString(R.string.skysafari_operationfailed);
                            Utility.showAlert(this, title, errorMessageString, null);
                        }
                        //
                        // Check for align addition.
                        if ((curStarSenseAlignStateInt == 11) ||
                                (curStarSenseAlignStateInt == 12)) {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Telescope.celestronAuxStarSenseAlignComplete();
                            String message;
                            String title;
                            if (curStarSenseAlignStateInt == 11) {
                                scopeController.saveCelestronAuxAlignmentFile();

                                title = getString(R.string.skysafari_referenceadded);
                                message = String
                                        .format(getString(R.string.skysafari_addedstarsensealignment),
                                                Telescope
                                                        .getEncoderAlignmentStarCount());
                            } else {
                                title = getString(R.string.skysafari_addalignfailed);
                                message = getString(R.string.skysafari_alignmentpointingtoolarge);
                            }
                            Utility.showAlert(this, title, message, null);
                        }
                        //	Check for completed calibration.
                        if (curStarSenseAlignStateInt == 15) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            MutableInt x = new MutableInt();
                            MutableInt y = new MutableInt();

                            Telescope.celestronAuxStarSenseCalibrateDone();
                            Telescope.getStarSenseCalibratedCentroid(x, y);

                            // Report the new calibration center; the alignment must be redone.
                            String title = getString(R.string.skysafari_calibrationcomplete);
                            // The two strings are joined before formatting, so the combined text
                            // receives the x and y values.
                            final String message = String
                                    .format(getString(R.string.skysafari_newcalibrationcenter)
                                                    + getString(R.string.skysafari_newstarsenserequired),
                                            x.value, y.value);

                            android.content.DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichBtn) {
                                    switch (whichBtn) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            settings.setScopeCEStarSenseCalRequired(false);

                                            // Reset the alignment and the scope controls
                                            Telescope.celestronAuxAlignInit();
                                            scopeController.connectionChangedB();
                                            scopeController.updateAlignStatus();
                                            scopeController.resetCancelButton();
                                            scopeController.setCENeedsAlignment(true);
                                            scopeController.showSlewButtons();

                                            SkyChart.setTelescopeLocked(false);
                                            break;
                                        default:
                                            // Do nothing.
                                            break;
                                    }
                                }
                            };

                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setNegativeButton(getString(R.string.generic_app_cancel), lis);
                            builder.setPositiveButton(getString(R.string.generic_app_ok), lis);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            Utility.colorizeDialog(dialog);
                        }
                    }
                }

                // After a successful read the failure count resets, the controller updates, and
                // the scope's time is set to the current UTC.
                if (result == 0) {
                    failedUpdates = 0;

                    if (scopeController != null) {
                        scopeController.updateScopeController();
                    }

                    Telescope.setJulianDate(AstroLib.AACurrentUTC());

                    double raRadians = Telescope.getTelescopeRA();
                    double decRadians = Telescope.getTelescopeDec();

                    // The chart and redraw are updated only when RA or Dec differs exactly from
                    // the chart's stored values. When the chart is locked to the scope, it also
                    // recenters on it.
                    if ((raRadians != SkyChart.getTelescopeRA())
                            || (decRadians != SkyChart.getTelescopeDec())) {
                        SkyChart.setTelescopeRA(raRadians);
                        SkyChart.setTelescopeDec(decRadians);

                        if (SkyChart.getTelescopeLocked()) {
                            SkyChart.centerTelescope();
                            centerCoordsChanged();
                        }

                        chartView.setNeedsDisplay();

                        int telescopeType = Telescope.getTelescopeType();
                        // For these two scope types, motion is re-sent while the controller
                        // reports it is moving. For example, after a send at time T, a poll at
                        // T+200 ms goes to the else branch and sets lastMoveTick to 0, so the next
                        // changed-position poll sends again.
                        if (telescopeType == ScopeType.TAKAHASHI_TEMMA2
                                || telescopeType == ScopeType.STELLARCAT_SERVOCAT) {
                            if (scopeController != null) {

                                if (scopeController.isMoving()
                                        && System.currentTimeMillis()
                                        - lastMoveTick > 1000) {
                                    Telescope.moveTelescope(
                                            Telescope.getMotionDirection(),
                                            true);

                                    lastMoveTick = System.currentTimeMillis();
                                } else
                                    lastMoveTick = 0;
                            }
                        }
                    }
                } else {
                    // Connection Failed
                    if (++failedUpdates > 2) {
                        // Reached on the third failure in a row; the first two are silent. It
                        // disconnects, offers to reconnect through a dialog, plays the error sound
                        // and resets the counter to 0.
                        disconnectScope();

                        android.content.DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichBtn) {
                                switch (whichBtn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Connect retries through connectScope; Cancel leaves the
                                        // scope disconnected.
                                        connectScope();

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // default action is to cancel
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        String title = getString(R.string.skysafari_connectionfailure);
                        builder.setTitle(title);
                        builder.setMessage(R.string.skysafari_telescopenotresponding);
                        builder.setNegativeButton(getString(R.string.generic_app_cancel), lis);
                        builder.setPositiveButton(getString(R.string.generic_app_connect), lis);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        Utility.colorizeDialog(dialog);
                        Utility.playSound(this, R.raw.scope_error, 1f, settings);
                        failedUpdates = 0;
                    }
                }
            }
        }
    }

	/**
	 * Runs after the chart selection changes. A meteor-shower selection starts the meteor timer,
	 * and any other selection, including none, stops it. The slew-to-center flag is always
	 * cleared, and the selected ID is always added to history.
	 */
	public void updateSelectedObject() {
		if (scopeController != null) {
			scopeController.updateSelectedObject();
		}

		SkyObject selectedObject = SkyChart.getSelectedObject();
		if (selectedObject != null
				&& selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER) {
			startMeteorShowerTimer();
		} else {
			stopMeteorShowerTimer();
		}

		slewToChartCenter = false;

		SkyObjectID soid = SkyChart.getSelectedObjectID();
		if (SKY_BOX) {
			String nameToDisplay;
			nameToDisplay = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), soid, SkyObject.kObjectNameStyleCommonThenCatalog);
			skyBoxInfoBtn.setText(nameToDisplay);

			Rect rect = new Rect();
			Paint textPaint = skyBoxInfoBtn.getPaint();
			String text = nameToDisplay;
			// The width is measured on the upper-cased text, presumably because the button may
			// draw its label in capitals.
			float width = textPaint.measureText(text.toUpperCase());
			final float scale = getResources().getDisplayMetrics().density;
			// Pads the measured text by 40 density-scaled units plus 30 pixels; for example, text
			// 100 px wide at density 2 gives 100 + 80 + 30 = 210 px.
			int finalWidth = (int) (width + scale * 40.0f + 20.0f + 10.0f);
			ViewGroup.LayoutParams params = skyBoxInfoBtn.getLayoutParams();
			params.width = finalWidth;
			skyBoxInfoBtn.setLayoutParams(params);

			if (skyBox != null) {
				if (skyBox.isTrackingActive()) {
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SkyBoxAutoZoomKey",
							true)) {
						SkyChart.setSkyBoxAutoZoom(true);
					}
					// Sets lastSelObjTime ten seconds ahead of now.
					skyBox.lastSelObjTime = System.currentTimeMillis() + (10000);
				}
			}
		}

		ObjectListMgr.addSkyObjectIDToHistory(soid);
	}

	private void updateTimeFlowString() {
		String ldf = SkyChart.getLocalDateFormat();
		String ltf = SkyChart.getLocalTimeFormat();
		// Only the two known 12-hour and 24-hour patterns gain a seconds field so the flowing time
		// visibly ticks; any other local format is used unchanged.
		if (ltf.equals("%I:%M %p")) {
			ltf = "%I:%M:%S %p";
		} else if (ltf.equals("%H:%M")) {
			ltf = "%H:%M:%S";
		}
		String tstr = SkyChart.formatLocalDateTime(ldf + " " + ltf);
		timeFlowTimeLabel.setText(tstr);
	}

	public void updateUIAfterPurchase() {
		if (GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
			cosmosCollectionBtn.setVisibility(View.GONE);
			layoutToolbar();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Schedules rise and flare alarms from the chart's basic object info. Indices below
	 * EXCLUDE_SATS_INFOS hold planet entries, and indices from there up to the returned count hold
	 * satellite entries.
	 */
	static class NotificationMgr {
		private static int EXCLUDE_SATS_INFOS = 10;
		private static int MAX_PLANET_INFOS = 16;
		private static boolean TESTING = false;
		/**
		 * Request code for the next scheduled PendingIntent; it is reset to 0 on each full setup
		 * and keeps increasing across both days' passes.
		 */
		private static int requestCode = 0;

		static void setUpLocalNotifications() {
			if (currentInstance == null)
				return;
			if (currentInstance.viewSettingsMode)
				return;
			if (currentInstance.skyWeekMode)
				return;
			if (!(SKY_SAFARI_LITE || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS || STAR_SEEK)) return;
			double t0 = Utility.currentTimeInSeconds();

			AlarmManager am = (AlarmManager) currentActivity.getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(currentActivity, AlarmHandler.class);
			PendingIntent pendingIntent;
			// Cancels request codes 0 through 25, one slot for every entry a full setup can
			// schedule, so repeated setups do not pile up alarms.
			for (int i = 0; i < MAX_PLANET_INFOS + EXCLUDE_SATS_INFOS; ++i) {
				pendingIntent = PendingIntent.getBroadcast(currentActivity, i, intent, PendingIntent.FLAG_ONE_SHOT);
                am.cancel(pendingIntent);
                pendingIntent.cancel();
			}
			requestCode = 0;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentInstance);

			boolean allowPlanetNotifications = sharedPreferences.getBoolean("ShowPlanetNotifications", false);
			boolean allowSatelliteNotifications = sharedPreferences.getBoolean("ShowSatelliteNotifications", true);
			if (allowPlanetNotifications || allowSatelliteNotifications) {
				BasicObjectInfo[] planetInfo = new BasicObjectInfo[MAX_PLANET_INFOS];

				// The computation borrows the chart's own Julian date, so the current value is
				// saved here and restored at the end.
				double saveJulianDate = SkyChart.getJulianDate();
				double newJulianDate = AstroLib.AACurrentUTC();
				SkyChart.setNeedsComputation(true);
				SkyChart.setJulianDate(newJulianDate);
				// First pass covers up to MAX_PLANET_INFOS entries at the current UTC, including
				// satellites.
				setUpLocalNotificationsFor(planetInfo, SkyChart.getBasicPlanetInfo(planetInfo, MAX_PLANET_INFOS));

				// Do 2nd day's worth
				if (!TESTING) {
					Log.i("NotificationMgr", "Second 24 hours");
					// One day later, the count is capped at EXCLUDE_SATS_INFOS, so only the planet
					// slots are rescheduled.
					SkyChart.setJulianDate(newJulianDate + 1.0);
					SkyChart.setNeedsComputation(true);
					setUpLocalNotificationsFor(planetInfo, SkyChart.getBasicPlanetInfo(planetInfo, EXCLUDE_SATS_INFOS));
				}

				// Restores the saved date and forces recomputation so the visible chart is not
				// left at the notification times.
				SkyChart.setJulianDate(saveJulianDate);
				SkyChart.setNeedsComputation(true);
			}
            Log.e("SkySafariActivity", String.format("setUpLocalNotifications took %2.2f seconds", Utility.currentTimeInSeconds() - t0));
		}

		/**
		 * For each entry in the allowed index range, builds a title, body and fire date, drops it
		 * if it falls in the quiet period or is not in the future, and otherwise registers a
		 * one-shot broadcast alarm carrying the object's ID fields.
		 */
		private static void setUpLocalNotificationsFor(BasicObjectInfo[] planetInfo, int planetInfoCount) {
			String title;
			String body;
			double juliandate;
			double curTime = AstroLib.AACurrentUTC();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentInstance);
			boolean allowPlanetNotifications = sharedPreferences.getBoolean("ShowPlanetNotifications", false);
			boolean allowSatelliteNotifications = sharedPreferences.getBoolean("ShowSatelliteNotifications", true);
			boolean doNotDisturb = sharedPreferences.getBoolean("DoNotDisturb", true);
			int doNotDisturbStartHour = sharedPreferences.getInt("DoNotDisturbStartHour", 22);
			int doNotDisturbStartMinute = sharedPreferences.getInt("DoNotDisturbStartMinute", 0);
			int doNotDisturbEndHour = sharedPreferences.getInt("DoNotDisturbEndHour", 8);
			int doNotDisturbEndMinute = sharedPreferences.getInt("DoNotDisturbEndMinute", 0);
			// Quiet-period bounds are converted to minutes after midnight; with the defaults,
			// 22:00 becomes 1320 and 08:00 becomes 480.
			int doNotDisturbStart = doNotDisturbStartHour * 60 + doNotDisturbStartMinute;
			int doNotDisturbEnd = doNotDisturbEndHour * 60 + doNotDisturbEndMinute;
			// Disallowing planets starts the loop at the satellite slots, and disallowing
			// satellites stops it before them.
			int iterator = allowPlanetNotifications ? 0 : EXCLUDE_SATS_INFOS;
			int lastInfo = allowSatelliteNotifications ? planetInfoCount : EXCLUDE_SATS_INFOS;
			for (int radonsUncleStu = iterator; radonsUncleStu < lastInfo; ++radonsUncleStu) {
				boolean satNotification = false;
				if (planetInfo[radonsUncleStu].objectID.name.startsWith("IRIDIUM")) {
					title = String.format(MyApplication.retrieveString(R.string.skysafari_abouttoflare), planetInfo[radonsUncleStu].objectID.name);
					// 3/1440 of a day is three minutes, so an IRIDIUM flare alarm fires three
					// minutes early, matching the 3.0 passed into the body text.
					juliandate = (planetInfo[radonsUncleStu].flareJD - (3.0 / 1440.0));
					String flarealt = planetInfo[radonsUncleStu].flarealt;
					String flareazm = planetInfo[radonsUncleStu].flareazm;
					body = String.format(MyApplication.retrieveString(R.string.skysafari_willflarelocation), planetInfo[radonsUncleStu].objectID.name, 3.0f, flareazm, flarealt);
					satNotification = true;
				} else {
					// An entry with an empty rise string gets date 0.0, which the later checks
					// treat as "do not schedule".
					if (planetInfo[radonsUncleStu].rise.length() > 0) {
						juliandate = planetInfo[radonsUncleStu].riseJD;
						title = String.format(MyApplication.retrieveString(R.string.skysafari_rising), planetInfo[radonsUncleStu].objectID.name);
						body = String.format(MyApplication.retrieveString(R.string.skysafari_iscurrentlyrising), planetInfo[radonsUncleStu].objectID.name);
						if (radonsUncleStu >= EXCLUDE_SATS_INFOS) {
							satNotification = true;
						}
					} else {
						juliandate = 0.0;
						body = "";
						title = "";
					}
				}

				if (TESTING && !satNotification) {
					continue;
				}

				// With the defaults the period wraps midnight (1320 > 480), so a rise at 23:30
				// (1410) or 07:59 (479) is dropped. Both comparisons are strict, so a rise at
				// exactly 22:00 or 08:00 still fires.
				if (doNotDisturb && (juliandate != 0.0)) {
					DateTime rise = AstroLib.AAJDToDateTime(juliandate, Utility.getAdjustedTimeZone());
					int riseTime = rise.hour * 60 + rise.minute;
					if (doNotDisturbStart < doNotDisturbEnd) {  // quiet period within one day
						if ((riseTime > doNotDisturbStart) && (riseTime < doNotDisturbEnd)) {
							juliandate = 0.0;
						}
					} else {  // quiet period spans midnight
						if ((riseTime > doNotDisturbStart) || (riseTime < doNotDisturbEnd)) {
							juliandate = 0.0;
						}
					}
				}
				// Events already past the current UTC are skipped, so a second-day pass can still
				// add alarms that the first day missed.
				if ((juliandate != 0.0) && (juliandate > curTime)) {
					Intent ai = new Intent(currentInstance, AlarmHandler.class);
					Bundle bundle = new Bundle();
					bundle.putString("com.norvelin.skysafari.NotificationTitle", title);
					bundle.putString("com.norvelin.skysafari.NotificationBody", body);
					bundle.putLong("com.norvelin.skysafari.NotificationFile", planetInfo[radonsUncleStu].objectID.file);
					bundle.putLong("com.norvelin.skysafari.NotificationRegion", planetInfo[radonsUncleStu].objectID.region);
					bundle.putLong("com.norvelin.skysafari.NotificationIndex", planetInfo[radonsUncleStu].objectID.index);
					bundle.putLong("com.norvelin.skysafari.NotificationCatNum", planetInfo[radonsUncleStu].objectID.catnum);
					bundle.putString("com.norvelin.skysafari.NotificationName", planetInfo[radonsUncleStu].objectID.name);
					bundle.putBoolean("com.norvelin.skysafari.NotificationIsSatellite", satNotification);
					ai.putExtras(bundle);
					Log.i("NotificationMgr", "Creating pending intent with requestcode: " + requestCode);
					// Each alarm needs a distinct request code; reusing one would make the system
					// treat the PendingIntents as the same and replace the earlier alarm.
					PendingIntent pi = PendingIntent.getBroadcast(currentInstance, requestCode++, ai, PendingIntent.FLAG_ONE_SHOT);
					DateTime fireTime = AstroLib.AAJDToDateTime(juliandate, Utility.getAdjustedTimeZone());
					Calendar currentTime = Calendar.getInstance();
					if (TESTING && (planetInfoCount > EXCLUDE_SATS_INFOS)) {
						// Set testing alarm 15 seconds in the future
						currentTime.add(Calendar.SECOND, 15);
					} else {
						// Calendar months count from zero, so the one-based month from DateTime is
						// shifted down by one.
						currentTime.set((int) fireTime.year, fireTime.month - 1, (int) fireTime.day, fireTime.hour, fireTime.minute, (int) fireTime.second);
					}
					AlarmManager am = (AlarmManager) currentActivity.getSystemService(ALARM_SERVICE);

					// Schedule the alarm!
					if (Build.VERSION.SDK_INT >= 23) {
						// This is the method that allows firing even in doze mode
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pi);
					} else if (Build.VERSION.SDK_INT >= 19) {
						am.setExact(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pi);
					} else {
						am.set(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pi);
					}

					Log.i("NotificationMgr", "Posting notification:");
					Log.i("NotificationMgr", "Title: " + title);
					Log.i("NotificationMgr", "Body: " + body);
					Log.i("NotificationMgr", "Fire time: " + SkyChart.formatLocalDateTime(juliandate));
				}
				if (TESTING) {
					return;
				}
			}
		}
	}

	/**
	 * Repeats a zoom or fly step while a button is held. Each step reschedules itself on the
	 * handler until ACTION_UP removes the pending callback.
	 */
	private class ZoomListener implements View.OnTouchListener, Runnable {
		long lastUpdate;
		private int period;
		private Handler handler;
		private View viewTouched;
		private boolean altPressed;

		public ZoomListener(int period) {
			this.period = period;
			this.handler = new Handler();
		}

		private void doAction() {
			synchronized (chartView.renderer) {
				if ((viewTouched == zoomInBtn) || (viewTouched == zoomOutBtn)) {
					// 0.9345794 is about 1/1.07, so a zoom-in step followed by a zoom-out step
					// returns nearly to the start. For example, a field of 10° becomes 9.35° after
					// one zoom-in step, clipped to the chart's minimum and maximum.
					float eyePieceSurroundFuzz = 0.9345794f; // zoom factor per step
					if (viewTouched != zoomInBtn)
						eyePieceSurroundFuzz = 1.07f;
					SkyChart.setFieldAngle(Utility.CLIP(SkyChart.getFieldAngle() * eyePieceSurroundFuzz,
							AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()),
							AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum())));
					fovChanged();
				} else {    //flyin and flyout
					if (SkyChart.inOrbitMode()) {
						float eyePieceSurroundFuzz = 0.9345794f; // zoom factor per step
						if (viewTouched != flyInBtn)
							eyePieceSurroundFuzz = 1.07f;
						// In orbit mode, plain presses of the fly buttons change the distance from
						// home, while presses with Alt held change the field angle instead.
						if (!altPressed) {
							SkyChart.setHomeOffsetDistance(SkyChart.getHomeOffsetDistance() * eyePieceSurroundFuzz);
							SkyChart.setNeedsComputation(true);
							updateOrbitModePositionInfo();
						} else {
							SkyChart.setFieldAngle(Utility.CLIP(SkyChart.getFieldAngle() * eyePieceSurroundFuzz,
									AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()),
									AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum())));
							fovChanged();
						}
					}
				}
				chartView.setNeedsDisplay();
				// Removes any queued step before posting the next one, so at most one repeat is
				// ever pending.
				handler.removeCallbacks(this);
				if (lastUpdate == 0) {
					handler.postDelayed(this, period);
				} else {
					long time = System.currentTimeMillis();
					long sinceLast = time - lastUpdate;
					// Subtracts the time already spent from the period, never below zero. For
					// example, with a 50 ms period and 20 ms since the last step, the next step is
					// posted after 30 ms.
					long nextTime = Math.max(period - sinceLast, 0);
					handler.postDelayed(this, nextTime);
					lastUpdate = time;
				}
			}
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent event) {
			altPressed = (event.getMetaState() & KeyEvent.META_ALT_MASK) != 0;
			viewTouched = view;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				int resID = (((viewTouched == zoomInBtn) || (viewTouched == flyInBtn)) ?
						R.raw.zoom_in : R.raw.zoom_out);
				Utility.playSound(SkySafariActivity.this, resID, 1f, settings);
				// Chart timers are stopped while the button is held and restarted on release.
				stopTimers(true);
				lastUpdate = 0;
				doAction();
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(this);
				restartTimers();
				break;
			}
			// Returning false leaves the event unconsumed, so the view's own press handling still
			// runs.
			return false;
		}

		@Override
		public void run() {
			doAction();
		}
	}

	/**
	 * Handles the time-flow controls. Any press turns off real time and clears the startup sign
	 * before applying its own action, then refreshes the button states.
	 */
	private class TimeFlowActionListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final Button btn = (Button) view;
			btn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			settings.setRealTime(false);
			settings.setTimeFlowSignStartup(0);
			if (btn == timeFlowActionBtns[TIMEFLOW_BACKWARD_INDEX]) {
				// Pressing the backward toggle while already flowing backward stops the flow;
				// otherwise it starts or reverses the flow to backward.
				if (timeFlowSign > -1) {
					timeFlowSign = -1;
					timeFlowStart();
					((ToggleButton) btn).setChecked(true);
					Utility.colorize(btn, true, false);
				} else {
					timeFlowSign = 0;
					timeFlowStop();
				}
			} else if (btn == timeFlowActionBtns[TIMESTEP_BACKWARD_INDEX]) {
				timeFlowSign = -1;
				// Single steps set the sign only for the duration of flowTime and then reset it to
				// 0, so they never leave time running.
				flowTime();
				timeFlowSign = 0;
			} else if (btn == timeFlowActionBtns[TIMEFLOW_NOW_INDEX]) {
				// Taken under the renderer lock so that stopping the flow and switching to real
				// time happen together, not between frames.
				synchronized (chartView.renderer) {
					timeFlowSign = 0;
					timeFlowStop();
					settings.setRealTime(true);
				}
			} else if (btn == timeFlowActionBtns[TIMESTEP_FORWARD_INDEX]) {
				timeFlowSign = 1;
				flowTime();
				timeFlowSign = 0;
			} else if (btn == timeFlowActionBtns[TIMEFLOW_FORWARD_INDEX]) {
				if (timeFlowSign < 1) {
					timeFlowSign = 1;
					timeFlowStart();
					((ToggleButton) btn).setChecked(true);
					Utility.colorize(btn, true, false);
				} else {
					timeFlowSign = 0;
					timeFlowStop();
				}
			} else if (btn == timeFlowMultiplierBtn) {
				toggleTimeFlowUnitsView();
			}
			adjustTimeFlowBtns();

			Settings settings = SkySafariActivity.this.settings;
			// Only in guide settings is the resulting sign stored as the startup sign; otherwise
			// it stays at the 0 set at the top.
			if (Settings.isGuideSettings()) {
				settings.setTimeFlowSignStartup(
						timeFlowSign);
			}
		}
	}

    /**
     * Positive button of the dialog that createDocumentsDir shows when the previous version's
     * folder exists: moves its files over.
     */
    private static class MigrateFilesListener implements DialogInterface.OnClickListener {

        final SkySafariActivity skySafariActivity;

        MigrateFilesListener(final SkySafariActivity skySafariActivity) {
            this.skySafariActivity = skySafariActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            // Any other button does nothing here.
            if (whichBtn == DialogInterface.BUTTON_POSITIVE) {
                skySafariActivity.migrateFiles();
            }
        }
    }
}
