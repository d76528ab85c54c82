/*
 * Drives a camera-based scope alignment screen with three parts: a multi-page setup assistant
 * shown as help pages, a live camera preview using auto, long or manually tuned exposure, and a
 * draggable view where the user sets the scope offset. onCreateView wires every control to this
 * object as listener and leaves camera start to the TextureView surface callback, which calls
 * initializeCamera and then updateCameraSettings. Camera settings live in the default
 * SharedPreferences: the slider and checkbox handlers commit their values, and
 * updateCameraSettings reads them back, so writes must come before that call. setCalibrating sets
 * currentMode and setupAssistantPage, and updateUIForCalibrateChange redraws buttons, text and
 * visibility from those two fields. Finishing the align step saves the offset, passes it to the
 * activity's sky box object and leaves the screen.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Acts as its own click, checkbox, seek bar and camera callback listener; each handler tells its
 * sources apart by comparing the view reference or its id.
 */
public class SkyBoxCameraFragment extends CustomTitleFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, CameraController.CameraCallback {
    private static final String TAG = "SkyBoxCameraFragment";
    private Button applyButton;
    private Button backButton;
    private boolean showSetupAssistant;
    private boolean needsConnect;
    private ImageView crossHairVertical;
    private ImageView crossHairHorizontal;
    private ImageView longExposureImageView;
    private ImageButton cameraHelpButton;
    private TextureView textureView;
    private WebView webView;
    private TextView instructionsTextView;
    private CheckBox longExposureCheckBox;
    private SeekBar exposureSeekBar;
    private TextView exposureValueTextView;
    private TextView exposureTextView;
    private SeekBar focusSeekBar;
    private TextView focusValueTextView;
    private TextView focusTextView;
    private SeekBar gainSeekBar;
    private TextView gainValueTextView;
    private TextView gainTextView;
    private TextView autoAdjustStatusTextView;
    private Button defaultsButton;
    private AlignmentScrollView alignmentScrollView;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    // Setup assistant page 0 - 5
    private int setupAssistantPage;
    /**
     * MODE_AUTO_EXPOSURE and MODE_LONG_EXPOSURE are values of exposureMode, while
     * MODE_CENTER_CAMERA_OR_ASSIST and MODE_ALIGN_SCOPE are values of currentMode; the two pairs
     * share the numbers 0 and 1, so a value only has meaning together with the field it came from.
     */
    public static final int MODE_AUTO_EXPOSURE = 0;
    public static final int MODE_LONG_EXPOSURE = 1;
    public static final int MODE_ALIGN_SCOPE = 1;
    public static final int MODE_CENTER_CAMERA_OR_ASSIST = 0;
    public static final String SETUPASSISTANT_KEY = "AlwaysShowSetupAssistant";
    /**
     * Counts completed alignments, raised by one on each Done; the assistant opens by itself while
     * the count is below SETUPASSISTANT_AUTOSHOW_CNT, so after three Done presses the count is 3,
     * 3 < 3 fails, and auto-show stops.
     */
    private static final String SETUPASSISTANT_LAUNCH_COUNT_KEY = "SetupAssistantLaunchCount";
    public static final int SETUPASSISTANT_AUTOSHOW_CNT = 3;
    private static final int SETUPASSISTANT_PAGE_FIRST = 0;
    /**
     * Page 2 is the live camera page; every other assistant page shows a numbered help page in the
     * web view.
     */
    private static final int SETUPASSISTANT_PAGE_CAMERA = 2;
    private static final int SETUPASSISTANT_PAGE_LAST = 5;
    /**
     * Set to false just before the surface callback restores the long-exposure checkbox, so an
     * uncheck caused by that restore skips its own settings update; onCheckedChanged sets it back
     * to true after handling any change.
     */
    private boolean doUpdateCameraSettings = true;
    /**
     * Being static, the automatic assistant shows at most once per process; later instances need
     * the always-show preference or the help button.
     */
    private static boolean setupAssistantAlreadyShown = false;
    private HistogramView histogram;
    /**
     * Preference keys for the saved alignment offset in whole pixels and for the manual exposure
     * (seconds), gain (ISO) and focus values that the sliders write.
     */
    public static final String SKYBOX_ALIGN_OFFSET_X = "SkyBoxAlignOffsetX";
    public static final String SKYBOX_ALIGN_OFFSET_Y = "SkyBoxAlignOffsetY";
    public static final String SKYBOX_LONG_EXPOSURE = "SkyBoxLongExposure";
    public static final String SKYBOX_CAMERA_EXPOSURE_SEC = "SkyBoxCameraExposureSec";
    public static final String SKYBOX_CAMERA_GAIN_ISO = "SkyBoxCameraGainISO";
    public static final String SKYBOX_CAMERA_FOCUS_M = "SkyBoxCameraFocusM";
    /**
     * Loaded from the SkyBoxAdvancedCamera preference in onCreateView; when true, the sliders take
     * the place of the long-exposure checkbox.
     */
    public boolean advancedCamera = false;
    private SkyBoxCameraUtility skyBoxCameraUtility;

    /**
     * The sensor ISO range and the minimum focus value stay 0 until initializeCamera reads them
     * from the camera; the gain and focus slider mappings depend on them.
     */
    private int minGain = 0;
    private int maxGain = 0;
    private float minFocus = 0F;

    private int currentMode = MODE_CENTER_CAMERA_OR_ASSIST;
    private int exposureMode = MODE_AUTO_EXPOSURE;

    /**
     * Latest status text from updateAutoAdjustStatus; the UI runnable reads this field when it
     * runs, so the newest message is the one shown.
     */
    private String autoAdjustStatusMessage;

    /**
     * Static handle set by the constructor and cleared in onStop.
     */
    public static SkyBoxCameraFragment currentInstance;

    public SkyBoxCameraFragment() {
        currentInstance = this;
    }

    @Override
    public void onClick(View view) {
        // Back leaves alignment for the last assistant page, steps back one assistant page, or
        // pops the screen when on the first page or when the assistant is off.
        if (view == backButton) {
            if (currentMode == MODE_ALIGN_SCOPE) {
                setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, SETUPASSISTANT_PAGE_LAST);
            } else if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
                if (setupAssistantPage > SETUPASSISTANT_PAGE_FIRST  && showSetupAssistant) {
                    setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, setupAssistantPage - 1);
                } else {
                    popFragment();
                }
            }
        } else if (view == applyButton) {
            // Next walks through the assistant pages until the last one and then enters alignment;
            // without the assistant it goes straight from the camera page to alignment.
            if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
                if(showSetupAssistant && setupAssistantPage != SETUPASSISTANT_PAGE_LAST) {
                    setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, setupAssistantPage + 1);
                } else {
                    setCalibrating(MODE_ALIGN_SCOPE, SETUPASSISTANT_PAGE_LAST);
                }
            } else if (currentMode == MODE_ALIGN_SCOPE) {
                // Done persists the offset and the raised launch count and commits them before the
                // offset is applied to the sky box and the screen is left.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                // The scroll view offsets are cut to whole pixels, and those same values are both
                // stored and applied.
                final int x = (int) alignmentScrollView.xOffset;
                final int y = (int) alignmentScrollView.yOffset;
                editor.putInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_X, x);
                editor.putInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_Y, y);
                int setupLaunchCount = pref.getInt(SkyBoxCameraFragment.SETUPASSISTANT_LAUNCH_COUNT_KEY, 0);
                setupLaunchCount++;
                editor.putInt(SkyBoxCameraFragment.SETUPASSISTANT_LAUNCH_COUNT_KEY, setupLaunchCount);
                editor.commit();

                SkySafariActivity.currentInstance.skyBox.setAlignOffset(x, y);

                // The message is built before the fragment is popped; the alert is posted 200 ms
                // later through the activity instance rather than through this departing fragment.
                final Spanned msgHtml = Html.fromHtml(getString(R.string.skyBox_readyToLocate));
                // When this screen was opened as part of connecting, the scope connect starts and
                // the stack is popped through popToFragmentNamed(null); otherwise only this screen
                // is popped.
                if (needsConnect) {
                    SkySafariActivity.currentInstance.connectScope();
                    popToFragmentNamed(null);
                } else {
                    popFragment();
                }
                if(showSetupAssistant) {
                     final Runnable run = () -> Utility.showAlert(SkySafariActivity.currentInstance, msgHtml.toString(), null).setMessage(msgHtml);
                     Utility.runAfterDelay(run,200);
                }
            }
        } else if (view == cameraHelpButton) {
            // Help turns the assistant on and restarts it at the first page in the center/assist
            // mode (0).
            showSetupAssistant = true;
            setCalibrating(0, SETUPASSISTANT_PAGE_FIRST);
        } else if (view == defaultsButton) {
            // Defaults use the utility's ideal values when it has them, otherwise 2 s, ISO 1600
            // and focus 0, which match the preference defaults in updateCameraSettings. Each
            // set*SeekBarProgress call that moves a bar goes through onProgressChanged, so in
            // advanced mode the value is also saved and applied.
            if (skyBoxCameraUtility != null && skyBoxCameraUtility.hasIdealSettings()) {
                setExposureSeekBarProgress(SkyBoxCameraUtility.idealExposure);
                setGainSeekBarProgress(SkyBoxCameraUtility.idealISO);
                setFocusSeekBarProgress(SkyBoxCameraUtility.idealFocus);
            } else {
                setExposureSeekBarProgress(2F);
                setGainSeekBarProgress(1600);
                setFocusSeekBarProgress(0F);
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The checkbox state is committed before updateCameraSettings runs, because that method
        // reads the mode back from preferences and not from exposureMode.
        if (compoundButton == longExposureCheckBox) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = pref.edit();
            if (b) {
                exposureMode = MODE_LONG_EXPOSURE;
                editor.putBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, b);
                editor.commit();
                updateCameraSettings(false);
            } else {
                exposureMode = MODE_AUTO_EXPOSURE;
                editor.putBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, b);
                editor.commit();
                // Turning long exposure off skips the update while doUpdateCameraSettings is
                // false, as during the surface callback restore, which runs its own update at the
                // end.
                if(doUpdateCameraSettings) {
                    updateCameraSettings(false);
                }
            }
            doUpdateCameraSettings = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Every progress change, whether from a drag or from setProgress in the
        // set*SeekBarProgress helpers, goes to updateAdvancedCameraSettings.
        updateAdvancedCameraSettings(seekBar, i);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.skybox_camera, container, false);

        textureView = mainView.findViewById(R.id.skyBoxCamera_textureView);
        alignmentScrollView = mainView.findViewById(R.id.skyBoxCamera_alignmentScrollView);

        webView = mainView.findViewById(R.id.skyBoxCamera_webView);
        webView.setBackgroundColor(getActivity().getResources().getColor(R.color.default_background));
        // After each help page finishes loading, an injected script reloads the first video
        // element if the page has one.
        webView.setWebViewClient(new SSWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:(function() { var v = document.getElementsByTagName('video')[0]; if (v) {v.load();} })()");
            }
        });
        webView.setWebChromeClient(new FullscreenableChromeClient(this.getActivity()));

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the injected video script; file access allows file-scheme URLs
        // to load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setAllowFileAccess(true);

        crossHairVertical = mainView.findViewById(R.id.skyBoxCamera_crossHairVertical);
        crossHairHorizontal = mainView.findViewById(R.id.skyBoxCamera_crossHairHorizontal);

        longExposureImageView = mainView.findViewById(R.id.skyBoxCamera_longExposureImageView);
        instructionsTextView = mainView.findViewById(R.id.skyBoxCamera_instructionsTextView);
        longExposureCheckBox = mainView.findViewById(R.id.skyBoxCamera_longExposureCheckBox);
        cameraHelpButton = mainView.findViewById(R.id.skyBoxCamera_helpButton);
        backButton = mainView.findViewById(R.id.skyBoxCamera_backButton);
        applyButton = mainView.findViewById(R.id.skyBoxCamera_applyButton);
        longExposureCheckBox.setOnCheckedChangeListener(this);
        cameraHelpButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        // This pref object is also captured by the surface listener below.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        advancedCamera = pref.getBoolean("SkyBoxAdvancedCamera", false);

        exposureTextView = mainView.findViewById(R.id.skyBoxCamera_exposureTextView);
        focusTextView = mainView.findViewById(R.id.skyBoxCamera_focusTextView);
        gainTextView = mainView.findViewById(R.id.skyBoxCamera_gainTextView);

        exposureValueTextView = mainView.findViewById(R.id.skyBoxCamera_exposureValueTextView);
        focusValueTextView = mainView.findViewById(R.id.skyBoxCamera_focusValueTextView);
        gainValueTextView = mainView.findViewById(R.id.skyBoxCamera_gainValueTextView);

        exposureSeekBar = mainView.findViewById(R.id.skyBoxCamera_exposureSeekBar);
        focusSeekBar = mainView.findViewById(R.id.skyBoxCamera_focusSeekBar);
        gainSeekBar = mainView.findViewById(R.id.skyBoxCamera_gainSeekBar);

        autoAdjustStatusTextView = mainView.findViewById(R.id.skyBoxCamera_autoAdjustStatusTextView);

        histogram = mainView.findViewById(R.id.skyBoxCamera_histogram);

        defaultsButton = mainView.findViewById(R.id.skyBoxCamera_defaultsButton);
        defaultsButton.setOnClickListener(this);
        exposureSeekBar.setOnSeekBarChangeListener(this);
        focusSeekBar.setOnSeekBarChangeListener(this);
        gainSeekBar.setOnSeekBarChangeListener(this);

        // Camera start waits for the preview surface; onResume registers this listener again when
        // the surface is not yet available.
        surfaceTextureListener = new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                Log.d(SkyBoxCameraFragment.TAG, "Surface texture available");

                initializeCamera();
                // Suppresses the update that restoring an unchecked box would trigger; the
                // updateCameraSettings call at the end of this callback covers it.
                doUpdateCameraSettings = false;
                // In advanced mode the saved slider values are restored; each is turned into a
                // progress value and, if it moves the bar, saved and applied through
                // onProgressChanged.
                if (advancedCamera) {
                    float exposure = pref.getFloat(SKYBOX_CAMERA_EXPOSURE_SEC, 2F);
                    int iso = pref.getInt(SKYBOX_CAMERA_GAIN_ISO, 1600);
                    float focus = pref.getFloat(SKYBOX_CAMERA_FOCUS_M, 0F);
                    setExposureSeekBarProgress(exposure);
                    setGainSeekBarProgress(iso);
                    setFocusSeekBarProgress(focus);
                } else {
                    boolean isLongExposure = pref.getBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, false);
                    longExposureCheckBox.setChecked(isLongExposure);
                    if (isLongExposure) {
                        exposureMode = MODE_LONG_EXPOSURE;
                    } else {
                        exposureMode = MODE_AUTO_EXPOSURE;
                    }
                }
                updateCameraSettings(false);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false means the TextureView does not release the SurfaceTexture
                // itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        // && binds tighter than ||, so the assistant auto-shows either when the launch count is
        // under 3 and none has shown in this process, or whenever the always-show preference is
        // set. For example, count 1 on a first visit gives true, and a second visit in the same
        // process gives false unless the preference is on.
        showSetupAssistant = pref.getInt(SkyBoxCameraFragment.SETUPASSISTANT_LAUNCH_COUNT_KEY, 0) < SkyBoxCameraFragment.SETUPASSISTANT_AUTOSHOW_CNT
                && setupAssistantAlreadyShown == false || getAlwaysShowSetupAssistant();
        setupAssistantAlreadyShown = true;
        // Starts in the center/assist mode; setCalibrating chooses page 0 or, without the
        // assistant, the camera page 2.
        setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST);

        Utility.colorize(mainView, true, false);

        // Keeps the display on while the screen is open; onStop clears the flag.
        CommonActivity.currentActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-initializes only when an earlier initialization left a controller, since the first
        // start comes from the surface listener. If the surface is ready, the camera is built
        // again now; otherwise the listener is set again to build it later.
        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {
            if (textureView.isAvailable()) {
                initializeCamera();
            } else {
                textureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        }
    }

    @Override
    public void onOpened() {
        // Do nothing
    }

    @Override
    public void onDisconnected() {
        // Do nothing
    }

    @Override
    public void onError() {
        // Do nothing
    }

    @Override
    public void onConfigured() {
        updateCameraSettings(false);
    }


    @Override
    public void onStop() {
        // setFlags with value 0 and the keep-screen-on mask clears only that one bit; the camera
        // is then closed on every stop.
        CommonActivity.currentActivity.getWindow().setFlags(
                0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
        closeCamera();
        currentInstance = null;
    }

    /**
     * Does nothing without camera permission; onRequestPermissionsResult calls it again once
     * access is granted. Each call builds a new utility and controller, binds the preview texture
     * and orientation, and reads the sensor limits. It then applies settings with init=true so
     * preview and picture sizes are set, and only after that starts the background thread and
     * opens the camera.
     */
    private void initializeCamera() {
        if (SkyBoxCameraUtility.checkPermissions(getActivity())) {
            skyBoxCameraUtility =  new SkyBoxCameraUtility(getActivity(), 0, null, this);
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            skyBoxCameraUtility.determineCamera();
            skyBoxCameraUtility.createImageGallery(getActivity());
            skyBoxCameraUtility.createCameraController();
            alignmentScrollView.setCameraController(skyBoxCameraUtility.getCameraController());
            skyBoxCameraUtility.getCameraController().setPreviewTexture(surfaceTexture);
            CameraUtils.setCameraDisplayOrientation(getActivity(), skyBoxCameraUtility.getCameraController(), skyBoxCameraUtility.hardwareSupportsCamera2);
            try {
                int cameraId = skyBoxCameraUtility.getCameraController().getCameraId();
                CameraManager manager = (CameraManager) getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(Integer.toString(cameraId));

                // Get iso range
                Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                // A missing ISO range leaves minGain and maxGain at their earlier values, which
                // are 0 at first.
                if (isoRange != null) {
                    minGain = isoRange.getLower();
                    maxGain = isoRange.getUpper();
                }
                // Get focus range for focus slider
                minFocus = skyBoxCameraUtility.getCameraController().getCameraFeatures().minimum_focus_distance;
            } catch (NullPointerException | CameraAccessException e) {
                // A null value or a camera access failure is only logged; the limits keep their
                // earlier values and camera startup goes on.
                e.printStackTrace();
            }
            updateCameraSettings(true);
            skyBoxCameraUtility.getCameraController().openBackgroundThread();
            skyBoxCameraUtility.getCameraController().openCamera();
        }
     }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only a result for request code 7000 that the utility reports as granted starts the
        // camera.
        if ((requestCode == 7000) &&
                SkyBoxCameraUtility.handlePermissionsCheckResult(this.getActivity(), requestCode, permissions, grantResults)) {
            initializeCamera();
        }
    }

    /**
     * Applies the saved settings to the controller, and does nothing to the camera before a
     * controller exists. All inputs come from preferences, so callers must commit first. init=true
     * also fixes the preview and picture sizes at 1280x720 and records the resulting picture size
     * as the utility's resolution, which the default align offset uses.
     */
    private void updateCameraSettings(boolean init) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        float exposure = pref.getFloat(SKYBOX_CAMERA_EXPOSURE_SEC, 2F);
        int iso = pref.getInt(SKYBOX_CAMERA_GAIN_ISO, 1600);
        float focus = pref.getFloat(SKYBOX_CAMERA_FOCUS_M, 0F);
        int mode = MODE_AUTO_EXPOSURE;
        if(pref.getBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE,false)) {
            mode = MODE_LONG_EXPOSURE;
        }
        // Reads the preference again into a local variable that shadows the field of the same
        // name.
        boolean advancedCamera = pref.getBoolean("SkyBoxAdvancedCamera", false);

        exposureMode = mode;

        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {

            if (init) {
                skyBoxCameraUtility.getCameraController().setPreviewSize(1280, 720);
                skyBoxCameraUtility.getCameraController().setPictureSize(1280, 720);
                skyBoxCameraUtility.setResolution(skyBoxCameraUtility.getCameraController().getPictureSize());
            }

            // Any running stack handler is stopped and focus and metering are cleared before new
            // settings apply; focus starts in non-manual mode with the saved distance.
            skyBoxCameraUtility.stopHandler();
            skyBoxCameraUtility.getCameraController().clearFocusAndMetering();
            skyBoxCameraUtility.getCameraController().setManualFocus(false);
            skyBoxCameraUtility.getCameraController().setFocusDistance(focus);
            // Plain auto exposure applies only when long exposure is off and advanced mode is off;
            // advanced mode always takes the else path.
            if (mode == MODE_AUTO_EXPOSURE && advancedCamera == false) {
                // set auto exposure
                skyBoxCameraUtility.getCameraController().setManualISO(false, 0);
                textureView.setVisibility(View.VISIBLE);
                textureView.setAlpha(1.0f);
                longExposureImageView.setVisibility(View.INVISIBLE);
                longExposureImageView.setImageResource(R.color.black);
            } else {
                // Per-frame exposure is fixed at 500000000 ns (0.5 s), and the stack duration
                // comes from the saved seconds, so 2 s becomes 2000000000 ns. status is reset to 0
                // before stackExposure starts.
                skyBoxCameraUtility.setExposure(500000000l);
                skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
                skyBoxCameraUtility.setStackDuration((long) (exposure * 1000000000D));
                skyBoxCameraUtility.getCameraController().setManualISO(true, iso);
                skyBoxCameraUtility.status = 0;
                skyBoxCameraUtility.stackExposure(textureView);
                textureView.setVisibility(View.VISIBLE);
                // The preview is hidden by alpha 0 rather than by visibility while
                // longExposureImageView is shown.
                textureView.setAlpha(0.0f);
                longExposureImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only in advanced mode with a live controller. Each branch computes a value, stores it
     * on the activity's sky box object, commits it to preferences, applies it to the camera and
     * updates its label.
     */
    public void updateAdvancedCameraSettings(SeekBar seekBar, int progress) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int mode = MODE_AUTO_EXPOSURE;
        if(pref.getBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE,false)) {
            mode = MODE_LONG_EXPOSURE;
        }

        exposureMode = mode;

        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null && advancedCamera) {
            SharedPreferences.Editor editor = pref.edit();

            if (seekBar.getId() == R.id.skyBoxCamera_exposureSeekBar) {
                if (skyBoxCameraUtility != null) {
                    skyBoxCameraUtility.stopHandler();
                }
                // Progress p maps to (1 + 0.5p) seconds in nanoseconds, so p=2 gives 2000000000
                // ns, saved as 2.0 s and shown as 2000 ms. The handler is stopped first and
                // stackExposure restarts it with the new duration; the per-frame exposure passed
                // to the controller stays the same.
                SkySafariActivity.currentInstance.skyBox.exposureTime = (long) (1000000000D * (1 + progress * 0.5));
                editor.putFloat(SKYBOX_CAMERA_EXPOSURE_SEC, (float) SkySafariActivity.currentInstance.skyBox.exposureTime / 1000000000F);
                editor.commit();

                skyBoxCameraUtility.setStackDuration(SkySafariActivity.currentInstance.skyBox.exposureTime);
                skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
                skyBoxCameraUtility.stackExposure(textureView);
                exposureValueTextView.setText(String.format("%d ms", SkySafariActivity.currentInstance.skyBox.exposureTime / 1000000));
            } else if (seekBar.getId() == R.id.skyBoxCamera_focusSeekBar) {
                // Progress maps linearly down from minFocus. With minFocus 10 and p=250, focus =
                // 10 - 10*0.25 = 7.5 and the label shows its reciprocal, 1/7.5 = 0.13 m; p=1000
                // gives focus 0.
                SkySafariActivity.currentInstance.skyBox.focus = minFocus - (minFocus * (progress / 1000f));
                editor.putFloat(SKYBOX_CAMERA_FOCUS_M, SkySafariActivity.currentInstance.skyBox.focus);
                editor.commit();

                skyBoxCameraUtility.getCameraController().setManualFocus(true);
                skyBoxCameraUtility.getCameraController().setFocusDistance(SkySafariActivity.currentInstance.skyBox.focus);
                focusValueTextView.setText(String.format("%.2f m", 1.0 / SkySafariActivity.currentInstance.skyBox.focus));

            } else if (seekBar.getId() == R.id.skyBoxCamera_gainSeekBar) {
                // Progress maps linearly over the sensor ISO range: with 100..3200 and p=50, gain
                // = 100 + 0.5*3100 = 1650. Before the range is read, both bounds are 0, so the
                // gain is 0.
                SkySafariActivity.currentInstance.skyBox.gain = (int)(minGain + (progress / 100.0) * (maxGain - minGain));
                editor.putInt(SKYBOX_CAMERA_GAIN_ISO, SkySafariActivity.currentInstance.skyBox.gain);
                editor.commit();

                skyBoxCameraUtility.getCameraController().setManualISO(true, SkySafariActivity.currentInstance.skyBox.gain);
                gainValueTextView.setText(String.format("%d", SkySafariActivity.currentInstance.skyBox.gain));

            }
        }
    }

    /**
     * Redraws the screen from currentMode and setupAssistantPage. Both known modes return true;
     * any other mode returns false and only the shared visibility rules below apply.
     */
    public boolean updateUIForCalibrateChange() {
        boolean isCalibrating = false;
        if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {

            applyButton.setText(R.string.skyBox_next);

            // && binds tighter than ||, so Cancel shows on page 0, or on the camera page when the
            // assistant is off and that page is the only one; other pages show Back.
            if (setupAssistantPage == SETUPASSISTANT_PAGE_FIRST || setupAssistantPage == SETUPASSISTANT_PAGE_CAMERA && !showSetupAssistant) {
                backButton.setText(R.string.generic_app_cancel);
            } else {
                backButton.setText(R.string.skyBox_back);
            }

            if (setupAssistantPage == SETUPASSISTANT_PAGE_CAMERA) {
                instructionsTextView.setText(R.string.skyBox_centerCamera);
            } else {
                // Non-camera pages load the numbered help page plus the CSS string through the
                // localized URL helper, so page 3 loads Setup3.html.
                String html = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Setup"+setupAssistantPage+".html"+ Utility.getCSSFileString();
                webView.loadUrl(Utility.localizedUrl(html));
                if (setupAssistantPage == SETUPASSISTANT_PAGE_FIRST) {
                    instructionsTextView.setText(R.string.skyBox_setup0);
                } else if (setupAssistantPage == 1) {
                    instructionsTextView.setText(R.string.skyBox_setup1);
                } else if (setupAssistantPage == SETUPASSISTANT_PAGE_CAMERA) {
                    instructionsTextView.setText(R.string.skyBox_centerCamera);
                } else if (setupAssistantPage == 3) {
                    instructionsTextView.setText(R.string.skyBox_setup3);
                } else if (setupAssistantPage == 4) {
                    instructionsTextView.setText(R.string.skyBox_setup4);
                } else if (setupAssistantPage == SETUPASSISTANT_PAGE_LAST) {
                    instructionsTextView.setText(R.string.skyBox_setup5);
                }
            }

            // Assistant mode hides the cross hair and locks, resets and clears the alignment view.
            isCalibrating = true;
            crossHairHorizontal.setVisibility(View.INVISIBLE);
            crossHairVertical.setVisibility(View.INVISIBLE);
            alignmentScrollView.canMove(false);
            alignmentScrollView.reset();
            alignmentScrollView.clearCoordinatesTextView();
        } else if (currentMode == MODE_ALIGN_SCOPE) {
            isCalibrating = true;
            crossHairHorizontal.setVisibility(View.VISIBLE);
            crossHairVertical.setVisibility(View.VISIBLE);
            alignmentScrollView.canMove(true);

            instructionsTextView.setText(R.string.skyBox_alignScope);
            backButton.setText(R.string.skyBox_back);
            applyButton.setText(R.string.generic_app_done);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Integer.MIN_VALUE in both keys means no offset was ever saved. The default is then x
            // 0 and a y from the camera: with a 1280x720 resolution and a larger view angle of 60,
            // y = -(1280 * 15 / 60) = -320. Without a controller the default stays 0,0.
            int x = pref.getInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_X, Integer.MIN_VALUE);
            int y = pref.getInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_Y, Integer.MIN_VALUE);
            if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
                x = 0;
                y = 0;
                if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {
                    float larger_view_angle;
                    larger_view_angle = skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_x > skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_y ? skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_x : skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_y;

                    y = -(int) (Math.max(skyBoxCameraUtility.resolution.height, skyBoxCameraUtility.resolution.width) * 15.0 / larger_view_angle);
                }
            }
            alignmentScrollView.setOffset(x, y);
        }

        // The web view shows only on assistant pages other than the camera page, and there the
        // alignment view and help button give way. The checkbox shows on camera views in simple
        // mode; the sliders show only in advanced mode outside alignment.
        boolean showInstructions = (currentMode == MODE_CENTER_CAMERA_OR_ASSIST && setupAssistantPage != SETUPASSISTANT_PAGE_CAMERA);

        webView.setVisibility(showInstructions == true ? View.VISIBLE : View.GONE);
        alignmentScrollView.setVisibility(showInstructions == true ? View.GONE : View.VISIBLE);
        cameraHelpButton.setVisibility(showInstructions == true ? View.INVISIBLE : View.VISIBLE);
        longExposureCheckBox.setVisibility((showInstructions == false && advancedCamera == false) ? View.VISIBLE : View.GONE);

        setSlidersVisibility((showInstructions == false && advancedCamera == true && currentMode != MODE_ALIGN_SCOPE) ? View.VISIBLE : View.INVISIBLE);

        return isCalibrating;
    }

    /**
     * Stops the stack handler before destroying the controller; the utility object itself is kept.
     */
    private void closeCamera() {
        if (skyBoxCameraUtility != null) {
            skyBoxCameraUtility.stopHandler();
            skyBoxCameraUtility.destroyCameraController();
        }
    }

    /**
     * Shows or hides all advanced-mode controls together, including the status text, histogram and
     * defaults button.
     */
    private void setSlidersVisibility(int vis) {
        exposureTextView.setVisibility(vis);
        focusTextView.setVisibility(vis);
        gainTextView.setVisibility(vis);
        exposureValueTextView.setVisibility(vis);
        focusValueTextView.setVisibility(vis);
        gainValueTextView.setVisibility(vis);
        exposureSeekBar.setVisibility(vis);
        focusSeekBar.setVisibility(vis);
        gainSeekBar.setVisibility(vis);
        autoAdjustStatusTextView.setVisibility(vis);
        histogram.setVisibility(vis);
        defaultsButton.setVisibility(vis);
    }

    /**
     * The message is stored first and then shown on the UI thread. A null status leaves the label
     * text unchanged, and nothing is posted once the fragment has no activity.
     */
    public void updateAutoAdjustStatus(float exposure, int iso, StringBuilder status) {
        autoAdjustStatusMessage = status != null ? status.toString() : null;

        Activity a = getActivity();
        if (a == null) {
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (autoAdjustStatusMessage != null) {
                    autoAdjustStatusTextView.setText(autoAdjustStatusMessage);
                }
            }
        });
    }

    /**
     * Inverse of the exposure slider mapping, p = (e - 1) * 2 truncated, so 2 s gives 2.
     * SeekBar.setProgress does not notify the listener when the progress is unchanged, so in that
     * case the label is refreshed here; otherwise onProgressChanged saves, applies and labels the
     * value.
     */
    public void setExposureSeekBarProgress(float exposure) {
        // Exposure: p = (e-1)*2
        int prog = (int)((exposure-1) * 2);
        if (prog == exposureSeekBar.getProgress()) {
            exposureValueTextView.setText(String.format(("%d ms"), (int)(exposure * 1000F)));
        } else {
            exposureSeekBar.setProgress(prog);
        }
    }

    public void setGainSeekBarProgress(int gain) {
        // ISO: minGain - maxGain;    p = (e-minGain)*100/(maxGain-minGain)
        int prog = maxGain != minGain ? (gain-minGain) * 100/(maxGain-minGain) : 0;
        if (prog == gainSeekBar.getProgress()) {
            gainValueTextView.setText(String.format(("%d"), SkySafariActivity.currentInstance.skyBox.gain));
        } else {
            gainSeekBar.setProgress(prog);
        }

    }
    public void setFocusSeekBarProgress(float focus) {
        // Focus: minFocus - 0;    p = (1 - e/minFocus)*1000
        int prog = (int)((1.0 - focus/minFocus) * 1000.0);
        if (prog == focusSeekBar.getProgress()) {
            focusValueTextView.setText(String.format("%.2f m", (1.0 / focus)));
        } else {
            focusSeekBar.setProgress(prog);
        }
    }


    public void updateHistogram(final int[] histogramData) {
        // Runs the histogram update on the UI thread through the activity instance, whatever
        // thread calls this.
        SkySafariActivity.currentInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                histogram.updateData(histogramData);
            }
        });
    }

    /**
     * Static so it can be called without an instance; both accessors get preferences through the
     * activity instance.
     */
    public static boolean getAlwaysShowSetupAssistant() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        return pref.getBoolean(SkyBoxCameraFragment.SETUPASSISTANT_KEY, false);
    }

    public static void setAlwaysShowSetupAssistant(boolean b) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SkyBoxCameraFragment.SETUPASSISTANT_KEY, b);
        editor.commit();
    }

    /**
     * When set, Done in alignment also starts the scope connection.
     */
    public void setNeedsConnect(boolean c) {
        needsConnect = c;
    }

    /**
     * Starts a mode at the first assistant page; the two-argument form sets currentMode again.
     */
    public void setCalibrating(int mode) {
        currentMode = mode;
        setCalibrating(mode, SETUPASSISTANT_PAGE_FIRST);
    }

    public int getCurrentMode() {
        return currentMode;
    }

    /**
     * The requested page applies only while the assistant is shown; otherwise the page is pinned
     * to the camera page 2, so Back from alignment then lands on the camera page instead of page
     * 5.
     */
    public void setCalibrating(int mode, int page) {
        currentMode = mode;

        if (showSetupAssistant == true) {
            setupAssistantPage = page;
        } else {
            setupAssistantPage = SETUPASSISTANT_PAGE_CAMERA;
        }

        this.updateUIForCalibrateChange();
    }



}
