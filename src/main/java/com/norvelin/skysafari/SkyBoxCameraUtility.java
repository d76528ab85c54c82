/*
 * Takes repeated frames from a phone camera, sums them into one long exposure, and passes the
 * result to plate-solving routines; a successful solve updates the gyro-to-camera calibration. A
 * caller picks a camera with determineCamera, opens it with createCameraController, and sets the
 * resolution, frame exposure and stack duration before calling stackExposure. That call schedules
 * capture slots on a Handler, and each accepted slot starts a StackThread that adds one frame to
 * the sum. The thread that finds the stack full runs processStackedImage, which shows the result
 * in align mode or solves it in tracking mode, then starts the next stack. Device capabilities and
 * solve counts are posted as JSON in an AsyncTask, and the reply can set the static ideal camera
 * settings and the compatibility level.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.view.TextureView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the controller callback so camera events reach this object; of those events, only
 * onConfigured does anything, and it forwards to the callback given at construction.
 */
public class SkyBoxCameraUtility implements CameraController.CameraCallback{
    private static final String TAG = "SkyBoxCameraUtility";

    private Activity activity;
    private SkyBox skyBox;
    /**
     * Holds kModeAlign or kModeTracking and decides whether a finished stack is displayed or
     * plate-solved.
     */
    private int mode;
    /**
     * Carries both the scheduled capture slots and the stacked-bitmap display messages, so
     * stopHandler clears both kinds at once.
     */
    private Handler handler;

    private static final int kMessageTextureViewVisibility = 400;
    /**
     * Message code whose obj is the summed Bitmap to show in the long-exposure image view.
     */
    private static final int kMessageStackedBitmap = 401;


    /**
     * Values of status: stacking and solving are set while those steps run, and idle is set once a
     * stack is processed or aborted.
     */
    static final int kSkyBoxIdle = 0;
    static final int kSkyBoxNotReady = 1;
    private static final int kSkyBoxStacking = 2;
    private static final int kSkyBoxSolving = 3;

    static final int kModeAlign = 0;
    static final int kModeTracking = 1;

    String appVersion = null;

    /**
     * Starts as not ready and only changes once the first stack begins.
     */
    public int status = kSkyBoxNotReady;
    /**
     * Wall-clock milliseconds of the last failed or motion-aborted solve.
     */
    public long failTime = 0;
    /**
     * Device orientation angles in radians, judging by the Math.toDegrees calls in the log. They
     * seed the field prediction, and fake solves take them as the solved center.
     */
    MutableDouble gyroAzm = new MutableDouble();
    MutableDouble gyroAlt = new MutableDouble();
    MutableDouble gyroRot = new MutableDouble();
    /**
     * Nine values passed with cameraGyroMatrix to the field-guess and calibration routines; the
     * matrix starts as identity.
     */
    double[] gyroMatrix = {
            1, 0, 0,
            0, 1, 0,
            0, 0, 1
    };
    /**
     * Starts as identity with the middle diagonal entry negated; findCameraGyroMatrix writes a new
     * value after each real successful solve.
     */
    double[] cameraGyroMatrix = {
            1, 0, 0,
            0, -1, 0,
            0, 0, 1
    };
    /**
     * The vector goes into findCameraGyroMatrix as input, and the azimuth and altitude below are
     * written by it as outputs.
     */
    double[] calibrationVector = { 1, 0, 0 };
    MutableDouble calibrationAzm = new MutableDouble();
    MutableDouble calibrationAlt = new MutableDouble();
    /**
     * Static, so every instance shares these values; they are filled from the compatibility
     * service reply in PostDeviceCapabilities.
     */
    public static float idealExposure;
    public static int idealISO;
    public static float idealFocus;

    /**
     * Set outside this class. When true, the next capture slot cancels the stack, and a finished
     * solve is thrown away with a motion message.
     */
    boolean abortPlateSolve;

    /**
     * Read from preferences in the constructor. When on, the daylight check is skipped, the gyro
     * angles are taken as the image center, and status text gets a demo-mode prefix.
     */
    boolean fakePlateSolve = false;
    boolean continualPlateSolve = false;
    /**
     * Turned on after ten failed solves when no ideal settings exist. While on, each result
     * changes skyBox gain or exposure, and the first real success turns it off.
     */
    boolean autoAdjustCameraSettings = false;

    /**
     * Support levels. compatibilityLevel starts unknown, can be loaded from preferences, and is
     * overwritten by the service reply; tested support only changes which message
     * stopSkyBoxTracking shows.
     */
    static final int kTestedSupport = 1;
    static final int kUntestedSupport = 2;
    static final int kUnsupported = 0;
    static final int kUnknownSupport = -1;
    public static int compatibilityLevel = kUnknownSupport;
    /**
     * Set only by determineCamera; createCameraController refuses to open a camera unless it is
     * true.
     */
    boolean hardwareSupportsCamera2 = false;

    private CameraController.CameraCallback cameraCallback;
    private CameraController cameraController;
    private CameraManager cameraManager;
    /**
     * Must be set before stackExposure. Its height and width are passed as the bitmap width and
     * height when reading the texture view.
     */
    CameraController.Size resolution;
    private String cameraId;
    /**
     * Set by createImageGallery; processStackedImage builds its log and image paths from it, so
     * that call has to come first.
     */
    private File galleryFolder;

    /**
     * Per-pixel running sum of the frames in the current stack, one int per pixel, reallocated at
     * the start of each stack.
     */
    private int[] stackedImage;
    private long lastStackFrameTimestamp;
    private long exposure = (long) 1e6; // Set exposure to 1 ms initially
    /**
     * Total exposure wanted per stack, in nanoseconds. While it is zero, exposuresNeeded comes out
     * as zero, so the first frame thread processes an all-zero stack.
     */
    private long stackDuration = 0;
    private long stackingStartTime = 0;
    private int exposuresNeeded = 0;
    /**
     * Read by the handler-thread slot code and incremented by StackThreads under the outer lock,
     * hence volatile.
     */
    private volatile int exposuresTaken = 0;
    /**
     * Copy of exposure taken when the stack starts, so the slot spacing and the delay check keep
     * one value for the whole stack.
     */
    private long stackingExposureTime = 0;
    private boolean saveStackedImage = false;
    /**
     * True only after a real solve succeeds; only then is pSkyImage used to predict the next
     * image's field.
     */
    private boolean plateSolveSucceeded = false;
    /**
     * Reset in createCameraController, reported by destroyCameraController, and used by the
     * ten-failure rules.
     */
    private int plateSolveSuccessCount = 0;
    private int plateSolveFailCount = 0;
    /**
     * Handle of the last kept solved image, or 0. Each newly kept image destroys the previous one
     * first, and finalize destroys the last one.
     */
    public long pSkyImage;

    private StackThread stackThread;
    /**
     * In radians; the setter converts the controller's degrees.
     */
    private float largestFOV = 0;

    static final int PERMISSION_REQUEST_CAMERA = 7000;

    static final String SKYBOX_COMPATIBILITY_URL = "https://compat-service.example/dev/createorupdatedevice";
    /**
     * Preference keys for success counters: hardware reports and solve-statistics reports each
     * increment their own key in onPostExecute.
     */
    static final String SKYBOX_COMPATIBILITY_HARDWARE_PREFKEY = "SkyBoxCompatibilityHardware";
    static final String SKYBOX_COMPATIBILITY_SOLVED_PREFKEY = "SkyBoxCompatibilitySolved";
    static final String SKYBOX_SUPPORT_LEVEL_KEY = "SkyBoxSupportLevelKey";


    static final String SKYBOX_COMPATIBILITY_SECRETKEY = "YOUR_SECRET_KEY";
    static final String SKYBOX_COMPATIBILITY_MANUFACTURER_PARAM = "manufacturer";
    static final String SKYBOX_COMPATIBILITY_MODEL_PARAM = "model_number";
    static final String SKYBOX_COMPATIBILITY_MODELNAME_PARAM = "model_name";
    static final String SKYBOX_COMPATIBILITY_SECRETKEY_PARAM = "secretKey";
    static final String SKYBOX_COMPATIBILITY_GAIN_PARAM = "gain";
    static final String SKYBOX_COMPATIBILITY_EXPOSURE_PARAM = "exposure";
    static final String SKYBOX_COMPATIBILITY_FOCUS_PARAM = "focus";
    static final String SKYBOX_COMPATIBILITY_SOLVED_PARAM = "number_successful_solves";
    static final String SKYBOX_COMPATIBILITY_ATTEMPTED_PARAM = "number_attempted_solves";
    static final String SKYBOX_COMPATIBILITY_ACCELEROMETER_PARAM = "accelerometer";
    static final String SKYBOX_COMPATIBILITY_GYRO_PARAM = "gyro";
    static final String SKYBOX_COMPATIBILITY_COMPATIBLE_PARAM = "compatibility";
    static final String SKYBOX_COMPATIBILITY_CAMERA2API_PARAM = "camera2api";


    /**
     * Destroys the image still held in pSkyImage when this object is collected, and zeroes the
     * handle so it cannot be destroyed a second time.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (pSkyImage != 0)
            SkyChart.destroySkyImage(pSkyImage);
        pSkyImage = 0;
    }

    /**
     * Builds the handler on the looper of the constructing thread, looks up the system camera
     * manager, and reads the fake-solve and continual-solve preferences; no camera is chosen or
     * opened here.
     */
    SkyBoxCameraUtility(final Activity act, int inMode, SkyBox skyBox, CameraController.CameraCallback inCallback) {
        activity = act;
        mode = inMode;
        this.skyBox = skyBox;
        cameraCallback = inCallback;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Only the stacked-bitmap message is acted on; any other code is ignored.
                if (msg.what == kMessageStackedBitmap)
                {
                    Log.d(TAG, "Message (Stacked bitmap) received");
                    final ImageView longExposureImageView = (ImageView)act.findViewById(R.id.skyBoxCamera_longExposureImageView);
                    if (longExposureImageView != null)
                    {
                        longExposureImageView.setImageBitmap((Bitmap) msg.obj);
                    }
                    else
                        Log.e(TAG, "No such view skyBoxCamera_longExposureImageView");

                }
            }
        };
        cameraManager = (CameraManager) act.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        fakePlateSolve = sharedPref.getBoolean("SkyBoxFakePlateSolveKey", false);
        continualPlateSolve = sharedPref.getBoolean("SkyBoxContinualPlateSolveKey", false);

    }

    /**
     * Returns true only when camera, fine location and storage write are all granted. Otherwise it
     * requests all three under PERMISSION_REQUEST_CAMERA and returns false, and the answer arrives
     * later in handlePermissionsCheckResult.
     */
    static boolean checkPermissions(Activity act) {
        boolean result = true;

        Log.d(TAG, "Checking Permissions for Camera/Storage/Location use...");

        /* request camera, location, and write permissions if not already granted */
        int cameraPermission = ActivityCompat.checkSelfPermission(act, android.Manifest.permission.CAMERA);
        int locationPermission = ActivityCompat.checkSelfPermission(act, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int writePermission = ActivityCompat.checkSelfPermission(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((cameraPermission != PackageManager.PERMISSION_GRANTED) ||
                (locationPermission != PackageManager.PERMISSION_GRANTED) ||
                (writePermission != PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "User has not yet given permission: requesting");
            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CAMERA);
            result = false;
        }
        return result;
    }

    /**
     * Returns true when the request code matches and both camera and write permission were
     * granted; location is asked for but not needed to continue. If either is missing, a dialog
     * names it (camera is checked first), and pressing its button or dismissing it exits the
     * process. Any other request code returns false without a dialog.
     */
    static boolean handlePermissionsCheckResult(final Activity act, int requestCode, String permissions[], int[] grantResults) {
        boolean result = false;
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                boolean appShouldExit = false;
                boolean cameraGranted = false;
                boolean writeGranted = false;
                // Pairs each result with the permission at the same index. The bounds check skips
                // results without a matching name, and an empty, cancelled result leaves both
                // flags false.
                for (int i = 0; i < grantResults.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && i < permissions.length)  {

                        if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA))
                            cameraGranted = true;
                        else if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            writeGranted = true;
                    }
                }
                appShouldExit = !cameraGranted || !writeGranted;
                if (appShouldExit) {
                    String msgStr = !cameraGranted ? act.getString(R.string.splashScreen_cantAccessCamera) : act.getString(R.string.splashScreen_cantWrite);
                    AlertDialog alertDialog;
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(msgStr);
                    builder.setNeutralButton(R.string.generic_app_exit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    System.exit(-1);
                                }
                            });
                    alertDialog = builder.create();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            System.exit(-1);
                        }
                    });
                    alertDialog.show();

                    Utility.colorizeDialog(alertDialog);
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Puts the demo-mode text on its own line above the message when fake solves are on; the
     * current activity instance must be non-null.
     */
    static void showStatusWithDemoMode(String msgStr, boolean useFakePlateSolves) {
        if (useFakePlateSolves) {
            String demoModeMsg = SkySafariActivity.currentInstance.getString(R.string.skyBox_demoModeMsg);
            SkySafariActivity.currentInstance.showSkyBoxStatus(demoModeMsg + "\n" + msgStr);
        } else {
            SkySafariActivity.currentInstance.showSkyBoxStatus(msgStr);
        }
    }

    /**
     * Checks for a gyroscope, an accelerometer and a usable Camera2 camera, and appends one
     * sentence per missing capability to detailString for the caller. It then posts the three
     * flags as 0 or 1, and the reply may set the compatibility level.
     */
    void checkSkyBoxSupportLevel(StringBuilder detailString, boolean finishStartupSequence)
    {
        // Only the unknown value is replaced by the stored level, so a level already set in this
        // process is kept; the stored value may itself still be unknown.
        if (compatibilityLevel == kUnknownSupport) {
            /* see if there is a previously set compatibility level */
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            compatibilityLevel = sharedPref.getInt(SKYBOX_SUPPORT_LEVEL_KEY, kUnknownSupport);
        }
        CameraController cController = getCameraController();
        int hasAccelerometer = 0;
        int hasGyro = 0;
        int hasCamera2 = hardwareSupportsCamera2 ? 1 : 0;
        // Without a controller, Camera2 is reported as 0 even if the hardware flag is set, and the
        // sensors are never queried, so the gyro and accelerometer flags also go out as 0.
        if (cController == null) {
            hasCamera2 = 0;
            detailString.append("cameraController is null. ");
        }
        else {
            if (hardwareSupportsCamera2) {
                SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    hasGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null ? 1 : 0;
                    if (hasGyro == 0) {
                        detailString.append("No gyroscope found. ");
                    }
                    hasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null ? 1 : 0;
                    if (hasAccelerometer == 0) {
                        detailString.append("No accelerometer found. ");
                    }
                } else {
                    detailString.append("sensorManager is null. ");
                }
                // Missing manual exposure, manual ISO or infinity focus is only described in
                // detailString; none of them is among the posted flags.
                CameraController.CameraFeatures cFeatures = cController.getCameraFeatures();
                if (cFeatures != null) {
                    if (!cFeatures.supports_exposure_time) {
                        detailString.append("Camera does not allow manual exposure control. ");

                    }
                    if (!cFeatures.supports_iso_range) {
                        detailString.append("Camera does not allow manual ISO control. ");
                    }
                    if (!cFeatures.supports_infinity_focus) {
                        detailString.append("Camera does not support infinity focus. ");
                    }
                } else {
                    detailString.append("Camera has no features. ");
                }
            } else {
                detailString.append("Device does not support Camera2 API. ");
            }
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SKYBOX_COMPATIBILITY_GYRO_PARAM, hasGyro);
        params.put(SKYBOX_COMPATIBILITY_ACCELEROMETER_PARAM, hasAccelerometer);
        params.put(SKYBOX_COMPATIBILITY_CAMERA2API_PARAM, hasCamera2);
        postCompatibilityInfo(SKYBOX_COMPATIBILITY_URL, params, SKYBOX_COMPATIBILITY_HARDWARE_PREFKEY, finishStartupSequence);
    }

    /**
     * True once the service has supplied both a positive exposure and a positive ISO; the focus
     * value is not checked.
     */
    boolean hasIdealSettings()
    {    return (idealExposure > 0 && idealISO > 0); }


    /**
     * Cameras that CameraControllerManager refuses are skipped. The angle test uses the larger of
     * the two view angles, and both 50 and 75 pass. For example, a 66 degree camera whose
     * sensitivity range tops out at 3200 beats a 70 degree one at 1600, and an 80 degree camera is
     * never chosen.
     */
    void determineCamera()
    {
        /* select the back-facing camera with the highest sensitivity whose field of view is between 50 and 75 degrees */
        try {
            CameraControllerManager camManager = new CameraControllerManager(activity);
            float maxSensitivity = 0;
            for(String id : cameraManager.getCameraIdList()) {
                if (!camManager.allowCamera2Support(Integer.parseInt(id)))
                    continue;
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    CameraController cc = new CameraController(activity, id);
                    CameraController.CameraFeatures cf = cc.getCameraFeatures();
                    double maxAngle = Math.max(cf.view_angle_x, cf.view_angle_y);
                    if (!(maxAngle < 50) && !(maxAngle > 75)) {
                        Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        if (sensitivityRange != null) {
                            // Only the upper end of the sensitivity range is compared; a camera
                            // with no range reported is passed over.
                            float sensitivity = sensitivityRange.getUpper();
                            if (sensitivity > maxSensitivity) {
                                cameraId = id;
                                maxSensitivity = sensitivity;
                            }
                        }
                    }
                }
            }
            if (cameraId != null && !cameraId.isEmpty() && camManager.allowCamera2Support(Integer.parseInt(cameraId))) {
                hardwareSupportsCamera2 = true;
            }
        } catch (CameraAccessException e) {
            // An access failure ends the scan. An id chosen before the failure is kept, but
            // Camera2 support is not marked by this call.
            e.printStackTrace();
        }
        if (cameraId != null)
            Log.d(TAG, "Selected camera " + cameraId);
        else
            Log.d(TAG, "No camera selected!");
    }



    /**
     * Opens the camera chosen by determineCamera with this object as its callback. If Camera2 is
     * unusable or opening throws, the controller stays null and largestFOV becomes 0. Solve
     * counters restart for each new session.
     */
    void createCameraController() {
        CameraController cController = null;
        try {
            // A later camera error drops the reference directly, so captureStackFrame returns
            // early from then on, while largestFOV keeps its last value.
            CameraController.ErrorCallback cameraErrorCallback = new CameraController.ErrorCallback() {
                @Override
                public void onError() {
                    if (cameraController != null) {
                        cameraController = null;
                    }
                }
            };
            Boolean useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hardwareSupportsCamera2;
            if (!useCamera2) {
                //can't open camera with this API
                throw new CameraControllerException("Can't open camera; camera1 API not supported");
            }
            CameraController.ErrorCallback cameraSetupExceptionHandler = new CameraController.ErrorCallback() {
                @Override
                public void onError() {

                }
            };
            cController = new CameraController(activity, cameraId, cameraSetupExceptionHandler, cameraErrorCallback, this);
        } catch (CameraControllerException e) {
            e.printStackTrace();
        }
        plateSolveFailCount = 0;
        plateSolveSuccessCount = 0;
        setCameraController(cController);
    }

    /**
     * Reports ISO, frame exposure and solve counts when at least one solve was attempted, then
     * stops the preview and releases the camera on a new thread. The field is cleared at once, so
     * the release may still be running after this returns.
     */
    void destroyCameraController()
    {
        int plateSolveAttemptCount = plateSolveFailCount + plateSolveSuccessCount;
        // The report needs the controller still open because the ISO is read from it.
        if (cameraController != null && plateSolveAttemptCount > 0)
        {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put(SKYBOX_COMPATIBILITY_GAIN_PARAM, cameraController.getISO());
            params.put(SKYBOX_COMPATIBILITY_EXPOSURE_PARAM, exposure);
            params.put(SKYBOX_COMPATIBILITY_SOLVED_PARAM, plateSolveSuccessCount);
            params.put(SKYBOX_COMPATIBILITY_ATTEMPTED_PARAM, plateSolveAttemptCount);
            postCompatibilityInfo(SKYBOX_COMPATIBILITY_URL, params, SKYBOX_COMPATIBILITY_SOLVED_PREFKEY, false);

        }
        CameraController cControllerLocal = getCameraController();
        if( cControllerLocal != null ) {
            Log.d(TAG, "Closing camera");
            cControllerLocal.stopPreview();
            Thread closingThread = new Thread() {
                @Override
                public void run() {
                    // release the camera off the calling thread
                    cControllerLocal.release();
                }
            };
            closingThread.start();
        }
        setCameraController(null);
    }

    /**
     * Points galleryFolder at a folder named after the app inside the public Pictures directory,
     * creating it when absent; a failed mkdirs is only logged, and the path is used anyway.
     */
    void createImageGallery(Activity act)
    {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        galleryFolder = new File(mediaStorageDir, act.getResources().getString(R.string.app_name));

        if(!galleryFolder.exists()) {
            boolean success = galleryFolder.mkdirs();

            if(!success) {
                Log.e(TAG, "Failed to create directories");
            }
        }
    }

    /**
     * Starts one stack by resetting the sum buffer and frame count, then posting 100 capture slots
     * on the handler, spaced one frame exposure apart. The stack ends when a StackThread finds
     * more frames taken than needed.
     */
    void stackExposure(final TextureView captureTextureView) {
        status = kSkyBoxStacking;
        final SkySafariActivity skySafari = SkySafariActivity.currentInstance;
        // Status text is set only on the main thread while tracking. A sun altitude of -6 or
        // higher returns before any slot is scheduled, so no stack starts; fake mode skips this
        // check.
        if (Looper.myLooper() == Looper.getMainLooper() && skySafari.skyBox.isTrackingActive())
        {
            boolean tooSunny = !fakePlateSolve && SkyChart.getSunAltitude() >= -6;
            if (tooSunny) {
                showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityDaylightMessage));
                return;
            }
            String msg;
            if (autoAdjustCameraSettings) {
                msg = String.format(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityExposingMessage),
                        skyBox.exposureTime / 1000000000.f, skyBox.gain);
            } else {
                msg = SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityFindingPositionMessage);
            }
            showStatus(msg);
        }
        // This frame is read only to size the buffer, using the same swapped width and height as
        // the StackThread reads, so the buffer matches each frame's pixel count.
        Bitmap currentCameraFrame = captureTextureView.getBitmap(resolution.height, resolution.width);
        stackedImage = new int[currentCameraFrame.getWidth() * currentCameraFrame.getHeight()];

        // Schedule the capture of each stack frame
        stackingExposureTime = exposure;
        // Ceiling of duration over frame exposure: 2,000,000,000 ns over 300,000,000 ns gives
        // 2,299,999,999 / 300,000,000 = 7 frames.
        exposuresNeeded = (int) ((stackDuration + exposure - 1) / exposure);
        exposuresTaken = 0;

        // Delays are in milliseconds: a 300,000,000 ns exposure puts slots at 0, 300, 600 ms and
        // so on. In tracking mode a slot does nothing once tracking stops, while align mode always
        // captures. Slots still pending when the stack completes are removed by stopHandler.
        for (int i = 0; i < 100; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mode == kModeTracking) {
                        if (skySafari.skyBox.isTrackingActive()) {
                            captureStackFrame(captureTextureView);
                        }
                    } else if (mode == kModeAlign) {
                        captureStackFrame(captureTextureView);
                    }
                }
            }, (stackingExposureTime * i) / (long) 1e6);
        }

    }

    /**
     * Runs on the handler for each slot and decides whether that slot starts a StackThread.
     */
    private void captureStackFrame(TextureView captureTextureView) {
        if (cameraController == null) {
            return;
        }
        Log.d(TAG, "Exposure time is " + cameraController.getExposureTime());


        // A motion abort cancels every pending slot, restores the normal frame exposure and
        // returns to idle before any frame is taken.
        if (abortPlateSolve)
        {
            stopHandler();
            cameraController.setExposureTime(exposure);
            status = kSkyBoxIdle;
            showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityMotionDetectedMessage));
            return;
        }

        // Absolute gap, in ms, between the time since the last frame and the frame exposure. With
        // a 300 ms exposure, a frame 350 ms ago gives 50, inside the 100 ms allowance; a frame 500
        // ms ago gives 200, and the slot is skipped.
        long currentExposureTime = Math.abs(System.currentTimeMillis() - lastStackFrameTimestamp - stackingExposureTime / (long) 1e6);

        // The first frame is always accepted, because the timestamp still belongs to the previous
        // stack.
        if (currentExposureTime <= 100 || exposuresTaken == 0) {
            // See if this camera frame is the last exposure for the stack and adjust accordingly
            if (exposuresTaken == exposuresNeeded - 1) {
                // Shortens the final frame to fill the remaining duration: 7 frames of 300,000,000
                // ns for 2,000,000,000 ns sets the seventh to 200,000,000 ns. processStackedImage
                // restores the normal exposure afterwards.
                cameraController.setExposureTime(stackDuration - exposuresTaken * stackingExposureTime);
            }

            if (exposuresTaken == 0) {
                Log.d(TAG, "Acceptable Stack delay (first stack frame");
                Log.d(TAG, String.format(String.format("Stacking exposure %d of %d: %d nanosec", exposuresTaken + 1, exposuresNeeded, cameraController.getExposureTime())));
            } else {
                Log.d(TAG, String.format("Acceptable Stack delay %d", currentExposureTime));
                Log.d(TAG, String.format(("Time diff %d"), (System.currentTimeMillis() - lastStackFrameTimestamp)));
                Log.d(TAG, String.format(String.format("Stacking exposure %d of %d: %d nanosec", exposuresTaken + 1, exposuresNeeded, cameraController.getExposureTime())));
            }
        } else {
            // A late slot is skipped, but the timestamp is still reset, so the next slot is
            // measured from now.
            Log.d(TAG, String.format("Too Much Stack delay! %d", currentExposureTime));
            Log.d(TAG, String.format("Current time %d", System.currentTimeMillis()));
            Log.d(TAG, String.format("Last stack frame timestamp %d", lastStackFrameTimestamp));
            Log.d(TAG, String.format("Time diff %d",  (System.currentTimeMillis() - lastStackFrameTimestamp)));
            lastStackFrameTimestamp = System.currentTimeMillis();
            return;
        }
        lastStackFrameTimestamp = System.currentTimeMillis();
        // When the view is not ready, the slot still updates the timestamp, but no frame is taken
        // or counted.
        if (!captureTextureView.isAvailable())
        {
            Log.d(TAG, "Texture view not yet available");
            return;
        }
        stackThread = new StackThread(captureTextureView);
        stackThread.start();

    }



    /**
     * Background worker for one slot. It copies the current preview frame and adds it to
     * stackedImage, or, if the stack already has enough frames, processes the stack instead.
     */
    private class StackThread extends Thread {
        TextureView textureView;

        StackThread(TextureView lTextureView)
        {
            textureView = lTextureView;
        }

        public void run() {
            Log.d(TAG, "Processing single stack frame");

            // Take camera preview and add its pixel values to the stackedImage pixels
            Bitmap currentCameraFrame = textureView.getBitmap(resolution.height, resolution.width);
            // The first bitmap only supplies width, height and config; the pixels come from the
            // copied second read.
            int bitmapWidth = currentCameraFrame.getWidth();
            int bitmapHeight = currentCameraFrame.getHeight();
            Bitmap.Config bitmapConfig = currentCameraFrame.getConfig();
            Bitmap secondBitmap = textureView.getBitmap(resolution.height, resolution.width);
            secondBitmap = Bitmap.createBitmap(secondBitmap);
            // Locking the outer object stops the count, the buffer sums and the final processing
            // from overlapping between threads from consecutive slots. With exposuresNeeded at 7,
            // the first seven threads add frames, and the eighth processes the stack without
            // adding its own.
            synchronized (SkyBoxCameraUtility.this) {
                exposuresTaken++;
                Log.d(TAG, "Exposures taken: " + exposuresTaken + " needed: " + exposuresNeeded);
                if (exposuresTaken > exposuresNeeded) {
                    Log.d(TAG, "Stacking complete");


                    processStackedImage(bitmapWidth, bitmapHeight, bitmapConfig, textureView);
                } else {
                    int pixelsMatrix[] = new int[bitmapWidth * bitmapHeight];
                    secondBitmap.getPixels(pixelsMatrix, 0, secondBitmap.getWidth(), 0, 0, secondBitmap.getWidth(), secondBitmap.getHeight());
                    SkyBox.stackImageBuffers(pixelsMatrix, bitmapWidth, bitmapHeight, stackedImage);

                }
            }
        }
    }


    /**
     * Runs on the StackThread that holds the lock. It stops pending slots, restores the frame
     * exposure, shows (align) or solves (tracking) the stack, and then restarts stacking if a
     * camera fragment exists. Tracking paths that return early leave no next stack scheduled.
     */
    private void processStackedImage(int bitmapWidth, int bitmapHeight, Bitmap.Config bitmapConfig, TextureView captureTextureView) {
        stopHandler();
        cameraController.setExposureTime(exposure);
        if (mode == kModeAlign) {
                // Builds a bitmap from the summed ints with the frame's config and hands it to the
                // handler, which sets it on the image view on the handler's thread.
                Bitmap stackedBitmapImage = Bitmap.createBitmap(stackedImage, bitmapWidth, bitmapHeight, bitmapConfig);
                Message msg = handler.obtainMessage(kMessageStackedBitmap, stackedBitmapImage);
                msg.sendToTarget();
        }

        if (skyBox != null && mode == kModeTracking) {
            // Motion noticed after the last frame returns here, before solving, without starting
            // another stack.
            if (abortPlateSolve) {
                status = kSkyBoxIdle;
                showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityMotionDetectedMessage));
                return;
            }
            else
                status = kSkyBoxSolving;

            try{
                // Infinity marks an unknown center, which the log reports as a blind solve; only
                // fake mode or a previous success supplies a prediction.
                double centerAzm = Double.POSITIVE_INFINITY;
                double centerAlt = Double.POSITIVE_INFINITY;
                double centerRot = Double.POSITIVE_INFINITY;
                // Without a guess, the camera's largest view angle in radians serves as the field
                // of view; a guessed field replaces it.
                double fov = largestFOV;
                final double kMinAlt = Math.toRadians(15);

                if (fakePlateSolve) {
                    centerAzm = gyroAzm.value;
                    centerAlt = gyroAlt.value;
                    centerRot = gyroRot.value;
                } else if (pSkyImage != 0 && plateSolveSucceeded) {
                    MutableDouble guessedAzm = new MutableDouble();
                    MutableDouble guessedAlt = new MutableDouble();
                    MutableDouble guessedRot = new MutableDouble();
                    MutableDouble guessedFov = new MutableDouble();
                    // Predicts the new image's center, roll and field from the previous solved
                    // image, the current gyro angles and both matrices.
                    SkyChart.guessSkyImageField(pSkyImage, cameraGyroMatrix, gyroMatrix, gyroAzm.value, gyroAlt.value, gyroRot.value,
                            guessedAzm, guessedAlt, guessedRot, guessedFov);
                    centerAzm = guessedAzm.value;
                    centerAlt = guessedAlt.value;
                    centerRot = guessedRot.value;
                    fov = guessedFov.value;
                }

                String fileName = "IMG_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date()) + ".png";

                long pImage;
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                // The save preference is read again for every stack, so a change applies from the
                // next image on.
                saveStackedImage = sharedPref.getBoolean("SkyBoxSaveImagesKey", false);
                float exposureSec = stackDuration / 1000000000.f;
                int isoSetting = cameraController.getISO();
                float focusDistance = cameraController.getFocusDistance();
                // Both calls log to the same file in galleryFolder; the timestamped PNG path is
                // passed only when saving, and null otherwise.
                if (saveStackedImage && mode == kModeTracking) {
                    pImage = SkyChart.createSkyImage(bitmapWidth, bitmapHeight, 4,
                            fov, centerAzm, centerAlt, centerRot,
                            stackedImage, false, true, false,
                            galleryFolder.getPath() + "/" + skyBox.astrometryLogFileName,
                            galleryFolder.getPath() + "/" + fileName, exposureSec, isoSetting);

                } else {
                    pImage = SkyChart.createSkyImage(bitmapWidth, bitmapHeight, 4, fov,
                            centerAzm, centerAlt, centerRot, stackedImage,
                            false, true, false, galleryFolder.getPath() + "/" + skyBox.astrometryLogFileName, null,
                            exposureSec, isoSetting);
                }

                // A zero handle means no image was created, so solving and auto-adjustment are
                // skipped for this stack.
                if (pImage != 0) {
                    // The header line is written once per instance, into the first image's log.
                    if (appVersion == null) {
                        appVersion = String.format("%s version %s on %s %s\n",
                                SkySafariActivity.appName(), "6.8.6.15", Build.MANUFACTURER, Build.MODEL);
                        SkyBox.astrometryLog(pImage, appVersion + "\n");
                    }
                    // Focus is logged as the reciprocal of the controller value: 0.5 gives 2.00 m,
                    // and 0 prints as Infinity.
                    SkyBox.astrometryLog(pImage, String.format("Exposure %.1f sec, ISO %d, Focus %.2f m\n", exposureSec, isoSetting, 1.0/focusDistance));

                    SkyBox.astrometryLog(pImage, String.format("Created new sky image at long %+.3f, lat %+.3f, gyro azm %.3f, alt %.3f, rot %.3f; fov %.3f\n",
                            Math.toDegrees(SkyBox.getSkyImageLongitude(pImage)), Math.toDegrees(SkyBox.getSkyImageLatitude(pImage)),
                            Math.toDegrees(gyroAzm.value), Math.toDegrees(gyroAlt.value), Math.toDegrees(-gyroRot.value),
                            Math.toDegrees(fov)));
                    if (!Double.isInfinite(centerAzm) && !Double.isInfinite(centerAlt)) {
                        SkyBox.astrometryLog(pImage, String.format("Predicted image center is azm %.3f, alt %.3f, rot %.3f\n", Math.toDegrees(centerAzm), Math.toDegrees(centerAlt), Math.toDegrees(centerRot)));
                    } else {
                        SkyBox.astrometryLog(pImage, "No predicted image center; will attempt blind solution.\n");
                    }
                    SkyImageStats imageStats = new SkyImageStats();
                    final int kMinIdentifiedStarCount = 6;
                    // Detects stars above 15 degrees using the gyro altitude and negated roll, and
                    // fills imageStats, whose median auto-adjust uses below.
                    int identifiedStarCount = SkyChart.findSkyImageObjects(pImage, kMinAlt, gyroAlt.value, -gyroRot.value, imageStats);
                    boolean plateSolveSuccess = false;
                    int identifiedObjectCount = 0;

                    // At least six detected stars are needed before identification is tried, and
                    // fake mode skips that bar; the solve counts as a success when at least one
                    // object is identified.
                    if (identifiedStarCount >= kMinIdentifiedStarCount || fakePlateSolve) {

                        // Half the image diagonal as an angle: a 1920 by 1080 frame has a diagonal
                        // of about 2203 pixels, which is converted with the image scale and
                        // halved. Objects are then searched down to the gyro altitude minus this,
                        // but never below 15 degrees.
                        double halfDiagonalFOV = SkyBox.convertSkyImageScaleToAngle(pImage, SkyBox.getSkyImageScale(pImage),
                                Math.hypot(resolution.height, resolution.width)) / 2;
                        double starMinAltitude = gyroAlt.value - halfDiagonalFOV;
                        if (starMinAltitude < kMinAlt) {
                            starMinAltitude = kMinAlt;
                        }
                        SkyBox.astrometryLog(pImage, String.format("Identifying objects above altitude %.3f...\n", Math.toDegrees(starMinAltitude)));

                        identifiedObjectCount = SkyChart.identifySkyImageObjects(pImage, starMinAltitude);

                        plateSolveSuccess = identifiedObjectCount > 0;
                    } else {
                        SkyBox.astrometryLog(pImage, String.format("Fewer than %d stars found, not attempting plate solve.\n", kMinIdentifiedStarCount));
                    }
                    // If tracking stopped meanwhile, the image is destroyed and the method returns
                    // without setting idle or scheduling another stack.
                    if (!skyBox.isTrackingActive()) {
                        // tracking stopped while the plate solve was running, so destroy this solution
                        SkyChart.destroySkyImage(pImage);
                        return;
                    }
                    // Motion during identification discards the image without counting a success
                    // or a failure.
                    if (abortPlateSolve) {
                        SkyBox.astrometryLog(pImage, "Motion detected during starfield identification; discarding image and solution.\n");
                        showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityMotionDetectedMessage));
                        SkyChart.destroySkyImage(pImage);
                        failTime = System.currentTimeMillis();
                    } else if (fakePlateSolve) {
                        plateSolveSucceeded = true;
                        SkyBox.astrometryLog(pImage, String.format("Total successes: %d failures: %d\n\n", ++plateSolveSuccessCount, plateSolveFailCount));
                        /* assume center of image is where telescope is exactly pointing, since we
                          don't have a solver to evaluate image center.
                        */
                        calibrationAzm.value = gyroAzm.value;
                        calibrationAlt.value = gyroAlt.value;
                        SkyBox.astrometryLog(pImage, String.format("Fake plate solve assumes image center was found at azm %.3f, alt %.3f\n", Math.toDegrees(calibrationAzm.value), Math.toDegrees(calibrationAlt.value)));
                        SkyChart.showSelectedObjectLeader(true);
                        showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityScopePositionFoundMessage));
                        if (pSkyImage != 0)
                            SkyChart.destroySkyImage(pSkyImage);
                        pSkyImage = pImage;
                    } else if (!plateSolveSuccess) {
                        plateSolveSucceeded = false;
                        plateSolveFailCount++;

                        SkyBox.astrometryLog(pImage, String.format("Total successes: %d failures: %d\n\n", plateSolveSuccessCount, plateSolveFailCount));
                        SkyChart.destroySkyImage(pImage);
                        if (autoAdjustCameraSettings)
                            showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityAutoAdjustingSettingsMessage));
                        else
                            showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPointToClearSkyMessage));
                        failTime = System.currentTimeMillis();
                    } else {    // plate solve success
                        // The solved center is made relative to skyBox's offsets.
                        // findCameraGyroMatrix then updates cameraGyroMatrix and the calibration
                        // angles, and the image is kept for the next prediction.
                        plateSolveSucceeded = true;
                        SkyBox.astrometryLog(pImage, String.format("Total successes: %d failures: %d\n\n", ++plateSolveSuccessCount, plateSolveFailCount));

                        float fOriginX = skyBox.xOffset;
                        float fOriginY = skyBox.yOffset;

                        float fCenterX = SkyBox.getSkyImageCenterX(pImage);
                        float fCenterY = SkyBox.getSkyImageCenterY(pImage);
                        // Make the pixel offsets relative to the sky box origin
                        fCenterX -= fOriginX;
                        fCenterY -= fOriginY;

                        SkyChart.showSelectedObjectLeader(true);
                        showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityScopePositionFoundMessage));

                        SkyChart.findCameraGyroMatrix(pImage, fCenterX, fCenterY, calibrationVector, gyroMatrix, cameraGyroMatrix, calibrationAzm, calibrationAlt);
                        if (pSkyImage != 0)
                            SkyChart.destroySkyImage(pSkyImage);
                        pSkyImage = pImage;
                        // A success found while auto-adjusting saves the working exposure in
                        // seconds and the gain as the user's camera settings, and ends
                        // auto-adjustment.
                        if (autoAdjustCameraSettings) {
                            autoAdjustCameraSettings = false;
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putFloat("SkyBoxCameraExposureSec", skyBox.exposureTime / 1000000000.f);
                            editor.putInt("SkyBoxCameraGainISO", skyBox.gain);
                            editor.commit();


                        }
                    }
                    /* stop tracking after 10 failed plate solves without any success */
                    if (hasIdealSettings() &&  plateSolveFailCount >= 10 && plateSolveSuccessCount == 0) {
                        // Applies only when the service has given ideal settings; the message
                        // depends on whether the device is listed as tested.
                        if (compatibilityLevel == kTestedSupport) {
                            SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityShouldWorkButIsntMessage),
                                    "https://vendor-support.example/pages/technical-support");
                        } else {
                            SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPhoneNotSupportedMessage),
                                    "https://vendor-support.example/pages/technical-support");
                        }
                    }
                    // Brightness is handled first. A median above 127 halves gain down to 100
                    // (1600, 800, 400, 200, 100), and at 100 or below tracking stops. Otherwise,
                    // fewer than 5 identified objects doubles exposure up to 8,000,000,000 ns (2,
                    // 4, 8 s), and tracking stops if it is already at that cap.
                    if (autoAdjustCameraSettings) {
                        if (imageStats.fMedian > 127) {
                            if (skyBox.gain <= 100) {
                                if (compatibilityLevel == kTestedSupport) {
                                    SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityShouldWorkButIsntMessage),
                                            "https://vendor-support.example/pages/technical-support");
                                } else {
                                    SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPhoneNotSupportedMessage),
                                            "https://vendor-support.example/pages/technical-support");
                                }
                            } else {
                                skyBox.gain = Math.max(skyBox.gain / 2, 100);
                            }
                        } else if (identifiedObjectCount < 5) {
                            if (skyBox.exposureTime >= 8000000000L) {
                                if (compatibilityLevel == kTestedSupport) {
                                    SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityShouldWorkButIsntMessage),
                                            "https://vendor-support.example/pages/technical-support");
                                } else {
                                    SkySafariActivity.currentInstance.stopSkyBoxTracking(SkySafariActivity.currentInstance.getString(R.string.SkyBoxCameraUtilityPhoneNotSupportedMessage),
                                            "https://vendor-support.example/pages/technical-support");
                                }
                            } else {
                                skyBox.exposureTime = Math.min(skyBox.exposureTime * 2, 8000000000L);  // increase exposure time
                            }
                        }
                    }
                    // Without service settings, ten failures and no success turn auto-adjust on,
                    // starting from gain 1600 and 2,000,000,000 ns.
                    if (!hasIdealSettings() && (plateSolveFailCount >= 10) && (plateSolveSuccessCount == 0) && !autoAdjustCameraSettings) {
                        autoAdjustCameraSettings = true;
                        skyBox.gain = 1600;
                        skyBox.exposureTime = 2000000000;
                    }
                    // The new gain goes to the camera at once, and the new exposure becomes the
                    // next stack's total duration; the per-frame exposure is unchanged.
                    if (autoAdjustCameraSettings) {
                        cameraController.setManualISO(true, skyBox.gain);

                        setStackDuration(skyBox.exposureTime);
                    }
                }
            } catch (Exception e)
            {
                // Any exception in the solve is only printed, and the code below still sets idle
                // and restarts stacking.
                e.printStackTrace();
            }
        }
        status = kSkyBoxIdle;
        SkyBoxCameraFragment cameraFragment = SkyBoxCameraFragment.currentInstance;

        // With no camera fragment, no further stack is scheduled.
        if (cameraFragment != null)
        {
            // In advanced align mode, a temporary image measures the stack. Stars are found
            // assuming the camera points straight up with no roll, and the statistics and counts
            // are formatted for the fragment before the image is destroyed.
            if (cameraFragment.advancedCamera && cameraFragment.getCurrentMode() == kModeAlign)
            {
                long mImage = SkyChart.createSkyImage(resolution.height, resolution.width, 4,
                        largestFOV,
                        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, stackedImage,
                        false, true, false,
                        null, null, stackDuration / 1000000000.f, cameraController.getISO());
                if (mImage != 0)
                {
                    final double kMinAlt = Math.toRadians(15);

                    StringBuilder statusString = new StringBuilder();
                    int imageStats[] = new int[256];
                    SkyImageStats typedImageStats = new SkyImageStats();
                    int identifiedStarCount = SkyChart.findSkyImageObjects(mImage, kMinAlt, Math.toRadians(90), 0, typedImageStats);

                    int identifiedObjectCount = SkyChart.identifySkyImageObjects(mImage, kMinAlt);

                    statusString.append(String.format(SkySafariActivity.currentInstance.getString(R.string.skyBox_autoAdjustDisplay), (float)typedImageStats.fMin, (float)typedImageStats.fMax, (float)typedImageStats.fMean,
                           (float)typedImageStats.fStdDev, (float)typedImageStats.fMedian, (float)typedImageStats.fMode, identifiedStarCount, identifiedObjectCount));
                    SkyChart.destroySkyImage(mImage);

                    for (int i = 0; i < 256; i++) {
                        imageStats[i] = typedImageStats.nHistogram[i];
                    }
                    cameraFragment.updateAutoAdjustStatus(0, 0, statusString);
                }
            }
            // Starts the next stack straight away, which is what keeps stacking continuous.
            stackExposure(captureTextureView);
        }
    }

    /**
     * A null token matches everything, so all pending capture slots and undelivered bitmap
     * messages are removed.
     */
    void stopHandler() {
        handler.removeCallbacksAndMessages(null);
    }




    CameraController getCameraController() {
        return cameraController;
    }

    /**
     * Keeps largestFOV matched to the controller as the larger view angle in radians: 65 and 50
     * degrees give about 1.134, and a null controller gives 0.
     */
    private void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
        if (cameraController == null)
        {
            largestFOV = 0;
        } else if (cameraController.getCameraFeatures().view_angle_x > cameraController.getCameraFeatures().view_angle_y)
        {
            largestFOV = cameraController.getCameraFeatures().view_angle_x;
        } else
        {
            largestFOV = cameraController.getCameraFeatures().view_angle_y;

        }
        largestFOV = (float)Math.toRadians(largestFOV);
    }



    /**
     * In nanoseconds, like exposure; it takes effect at the next stackExposure.
     */
    void setStackDuration(long newDuration) {
        stackDuration = newDuration;
    }

    public void setResolution(CameraController.Size size) {
        resolution = size;
    }

    public long getExposure() {
        return exposure;
    }

    public void setExposure(long exposure) {
        this.exposure = exposure;
    }

    /**
     * Only configuration is passed on to the outer callback; the other three events are ignored.
     */
    @Override
    public void onConfigured() {
        if (cameraCallback != null)
            cameraCallback.onConfigured();
    }

    @Override
    public void onOpened() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onError() {

    }

    /**
     * Adds the demo-mode prefix whenever fake solves are on.
     */
    void showStatus(String msgStr) {
        showStatusWithDemoMode(msgStr, fakePlateSolve);
    }


    /**
     * Adds device make, model, an empty model name and the key parameter to the caller's map,
     * changing it in place, then posts it in the background. A null or empty map posts nothing, so
     * the device fields never go out alone.
     */
    void postCompatibilityInfo(String url, HashMap<String, Object> params, String sharedPrefsKey,
                               boolean finishStartupSequence)
    {
        try {
            if (params != null && params.size() > 0)
            {
                params.put(SKYBOX_COMPATIBILITY_MANUFACTURER_PARAM, Build.MANUFACTURER);
                params.put(SKYBOX_COMPATIBILITY_MODEL_PARAM, Build.MODEL);
                params.put(SKYBOX_COMPATIBILITY_MODELNAME_PARAM, "");
                params.put(SKYBOX_COMPATIBILITY_SECRETKEY_PARAM, SKYBOX_COMPATIBILITY_SECRETKEY);
                new PostDeviceCapabilities(activity, url, sharedPrefsKey, finishStartupSequence).execute(params);

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Static nested task: it reaches preferences only through the activity it was given, and
     * writes its results into the outer class's static fields.
     */
    private static class PostDeviceCapabilities extends AsyncTask<HashMap<String, Object>, Void, String> {
        private Activity activity;
        private String urlString;
        private String prefKey;
        private boolean finishStartupSequence;

        public PostDeviceCapabilities(Activity currentActivity, String url, String key, boolean finishStartupFlag) {
            activity = currentActivity;
            urlString = url;
            prefKey = key;
            finishStartupSequence = finishStartupFlag;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Sends the first map as one JSON object and parses the JSON reply. It returns prefKey
         * only for a 2xx or 3xx response with no exception along the way. Any exception, including
         * the one HttpURLConnection throws when reading the body of an error response, is logged
         * and yields null.
         */
        @Override
        protected String doInBackground(HashMap<String, Object>... params) {
            String result = null;
            HttpURLConnection conn = null;

            try {
                URL obj = new URL(urlString);
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: url = " + urlString);
                conn = (HttpURLConnection) obj.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");

                // Send post request
                HashMap<String, Object> writeParams = params[0];
                JSONObject jsonParam = new JSONObject();
                Iterator it = writeParams.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();

                    jsonParam.put(key, writeParams.get(key));
                }
                // toString(0) gives compact JSON; the logged copy is parsed from the same text
                // with the key field removed, so the body that is sent keeps it.
                String writeString = jsonParam.toString(0);
                // keep the secret key out of the log
                JSONObject logParam = new JSONObject(writeString);
                logParam.remove(SKYBOX_COMPATIBILITY_SECRETKEY_PARAM);
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: write stream = " + logParam.toString(0));

                OutputStream os = conn.getOutputStream();
                byte[] data = writeString.getBytes("UTF-8");
                os.write(data);
                os.close();

                int responseCode;
                responseCode = conn.getResponseCode();
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: status = " + responseCode);

                InputStream in = conn.getInputStream();
                if (in != null) {
                    StringBuilder out = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    jsonParam = new JSONObject(out.toString());

                    /* parse compatibility settings */

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // With the advanced camera preference on, reply values only update the static
                    // fields, and the user's saved exposure, gain and focus are left alone.
                    boolean advancedCamera = sharedPref.getBoolean("SkyBoxAdvancedCamera", false);
                    if (!jsonParam.isNull(SKYBOX_COMPATIBILITY_GAIN_PARAM)) {
                        idealISO = jsonParam.getInt(SKYBOX_COMPATIBILITY_GAIN_PARAM);
                        if (!advancedCamera) {
                            editor.putInt("SkyBoxCameraGainISO", idealISO);
                            editor.commit();
                        }
                    }
                    if (!jsonParam.isNull(SKYBOX_COMPATIBILITY_EXPOSURE_PARAM)) {
                        idealExposure = (float) jsonParam.getDouble(SKYBOX_COMPATIBILITY_EXPOSURE_PARAM);
                        if (!advancedCamera) {
                            editor.putFloat("SkyBoxCameraExposureSec", idealExposure);
                            editor.commit();
                        }
                    }
                    if (!jsonParam.isNull(SKYBOX_COMPATIBILITY_FOCUS_PARAM)) {
                        idealFocus = (float) jsonParam.getDouble(SKYBOX_COMPATIBILITY_FOCUS_PARAM);
                        if (!advancedCamera) {
                            editor.putFloat("SkyBoxCameraFocusM", idealFocus);
                            editor.commit();
                        }
                    }
                    // Written on the background thread; onPostExecute then passes it to the
                    // user-facing check.
                    if (!jsonParam.isNull(SKYBOX_COMPATIBILITY_COMPATIBLE_PARAM)) {
                        compatibilityLevel = jsonParam.getInt(SKYBOX_COMPATIBILITY_COMPATIBLE_PARAM);
                    }

                    Log.d(TAG, "PostDeviceCapabilities.doInBackground: response = " + out);
                    reader.close();
                }
                if ( 200 <= responseCode && responseCode < 400 && params.length > 0) {
                    result = prefKey;
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception posting to compatibility DB: " + e);
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return result;
        }

        /**
         * Runs on the main thread. A success increments the counter stored under the returned key,
         * for example from 2 to 3, and a failure leaves it alone. Either way, the compatibility
         * check runs afterwards with whatever level is set by then.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                int count = sharedPref.getInt(result, 0) + 1;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(result, count);
                editor.commit();
            }
            // run SkyBoxDeviceCompatibility check after compatibility level has had a chance to be set
            Utility.runAfterDelay(new Runnable() {
                public void run() {
                    if (SkySafariActivity.currentInstance != null) {
                        SkySafariActivity.currentInstance.skyBoxDeviceCompatibilityCheckInformUser(
                                compatibilityLevel, finishStartupSequence);
                    }
                }
            }, 10);

        }
    }

}
