/*
 * Builds the main sky chart screen when the activity is created and wires its controls to the
 * shared chart, telescope and settings state. onCreate runs in a fixed order: native and login
 * setup first, then four self-reposting Handler timers, then super.onCreate, the layout, and the
 * views for either the full toolbar layout or the SKY_BOX layout. After that it creates Settings,
 * handles a view intent, installs the chart view, starts the sensors and the license step, and
 * applies the per-edition chart limits. Registering for notifications and user data comes last.
 * Many fields stay null when their layout branch is not taken, so later code has to check which
 * layout is active.
 */
package com.norvelin.skysafari;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener,
        DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener,
        View.OnLayoutChangeListener,
        PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener,
        UserDataListener, ElementsDownloaderCallback
{
    /**
     * Points to the most recent instance. It is assigned near the top of onCreate, before the
     * layout exists.
     */
    public static SkySafariActivity currentInstance;

    HorizontalScrollView mainToolbar;

    RelativeLayout mainContentView, chartViewHolder;

    boolean readyToDraw, hasSDCard, justCreated;
    private boolean hasCurrentList;

    SkyGuideController skyGuideController;
    LinearLayout skyGuideHolder;
    View blackView;

    View chartButtons;
    ImageButton toggleToolbarBtn;
    ImageButton zoomInBtn, zoomOutBtn, flyInBtn, flyOutBtn;
    View centerBtnSpacer;
    ImageButton homeBtn;
    ImageButton currentListBtn;
    ImageButton recordBtn;
    Button scopeBtn, focuserBtn, compassBtn, tonightBtn, helpBtn, shareBtn, skyGuideBtn, calendarBtn, liveSkyBtn;
    UnderlinedButton timeFlowMultiplierBtn;
    SelectableTimeLabel timeFlowTimeLabel;

    ArrayList<Button> toolbarBtns;
    Button cosmosCollectionBtn, apolloMissionsBtn, searchBtn, infoBtn, settingsBtn, timeFlowBtn, centerBtn, nightVisionBtn;
    Button selectionBtn, observeBtn;
    /**
     * Width in dp before scaling by screenScale. It is static and is changed to 80 for
     * STARRY_NIGHT_EDU inside the toolbar loop, so the new value lasts for the whole process.
     */
    private static int TOOLBAR_BTN_WIDTH = 54;

    /**
     * Filled in order: flow back, step back, now, step forward, flow forward. All five share one
     * TimeFlowActionListener.
     */
    Button[] timeFlowActionBtns = new Button[5];

    ImageButton onScreenInfoBtn;

    ViewAnimator statusBar;
    View statusLabels;
    TextView dateTimeLabel, locationLabel, statusInfoLabel;
    TextView centerCoordsLabel, fovLabel, fpsLabel;
    View timeFlowView;
    Animation fadeInAnim, fadeOutAnim;

    View scopeControlView;  //- begin scope control view references
    View scopeControlMainView;
    View scopeControlCEConnectView;
    View scopeControlCEAlignView;
    SplitSlewPad scopeTiltToSlewBtn, scopeLeftSlewPad, scopeRightSlewPad;
    View scopeSlewPadHolder;

    ChartView chartView;

    Settings settings;
    boolean skyWeekMode;
    boolean viewSettingsMode;
    Context context;
    DisplayMetrics metrics;

    Handler updateTimer;
    boolean updateTimerRunning;
    Runnable updateTimerTask;


    Handler timeFlowTimer;
    boolean timeFlowTimerRunning;
    Runnable timeFlowTimerTask;

    Handler scopeUpdateTimer;
    Handler meteorShowerTimer;
    boolean scopeUpdateTimerRunning;
    Runnable scopeUpdateTimerTask;
    boolean meteorShowerTimerRunning;
    Runnable meteorShowerTimerTask;

    private LicenseChecker_LVL licenseChecker;

    ImageButton skyBoxMenuBtn;
    ImageButton skyBoxTonightBtn;
    ImageButton skyBoxScopeBtn;
    ImageButton skyBoxSearchBtn;
    Button skyBoxInfoBtn;
    TextView skyBoxStatusLabel;

    SensorFusion sensorFusion;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    Handler skyBoxStatusHandler;

    boolean waitingForLayout;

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
                    updateTimer.postDelayed(updateTimerTask, 1000);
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
                    timeFlowTimer.postDelayed(timeFlowTimerTask, 50);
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

        hasSDCard = hasSDCard(true);
        // Without external storage onCreate stops here with no layout set. All view fields stay
        // null and readyToDraw stays false.
        if (!hasSDCard) return;

        createDocumentsDir();
        File externalDir = new File(Utility.getExternalFilesDirFromActivity(this), "SkyData");
        externalDir.mkdirs();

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
            timeFlowActionBtns[0] = (Button) timeFlowView.findViewById(R.id.timeflow_flow_back_button);
            timeFlowActionBtns[1] = (Button) timeFlowView.findViewById(R.id.timeflow_step_back_button);
            timeFlowActionBtns[2] = (Button) timeFlowView.findViewById(R.id.timeflow_now_button);
            timeFlowActionBtns[3] = (Button) timeFlowView.findViewById(R.id.timeflow_step_forward_button);
            timeFlowActionBtns[4] = (Button) timeFlowView.findViewById(R.id.timeflow_flow_forward_button);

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
}
