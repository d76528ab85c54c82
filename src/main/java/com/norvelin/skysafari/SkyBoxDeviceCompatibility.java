/*
 * Decides whether this device can run the camera-based sky feature and reports the device's
 * hardware to a remote registry, which answers with a support level and suggested camera settings.
 * determineCamera picks one back camera once per process, and CameraFeatures reads its Camera2
 * traits. updateCompatibilityLevel then checks the motion sensors and camera controls and posts
 * the results. PostDeviceCapabilities sends the JSON on a background thread and writes the
 * returned gain, exposure, focus and level into static fields and preferences. On the UI thread it
 * counts the successful post and calls deviceCompatibilityCheckInformUser, which shows any dialog,
 * can resume startup, and saves the level for the next comparison.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class SkyBoxDeviceCompatibility {
    final static String TAG = "SkyBoxDeviceCompatibility";
    final static String SKYBOX_COMPATIBILITY_URL = "https://device-registry.example/dev/createorupdatedevice";
    final static String SKYBOX_COMPATIBILITY_SECRETKEY = "YOUR_SECRET_KEY";
    /**
     * Used as both the tag handed to the upload task and the preference key that counts successful
     * hardware posts; the next key does the same for plate-solve posts.
     */
    final static String SKYBOX_COMPATIBILITY_HARDWARE_PREFKEY = "SkyBoxCompatibilityHardware";
    final static String SKYBOX_COMPATIBILITY_SOLVED_PREFKEY = "SkyBoxCompatibilitySolved";

    // Fields and server parameter keys for posting to the database
    final static String SKYBOX_COMPATIBILITY_MANUFACTURER_PARAM = "manufacturer";
    final static String SKYBOX_COMPATIBILITY_MODEL_PARAM = "model_number";
    final static String SKYBOX_COMPATIBILITY_MODELNAME_PARAM = "model_name";
    final static String SKYBOX_COMPATIBILITY_SECRETKEY_PARAM = "secretKey";
    final static String SKYBOX_COMPATIBILITY_GYRO_PARAM = "gyro";
    final static String SKYBOX_COMPATIBILITY_ACCELEROMETER_PARAM = "accelerometer";
    final static String SKYBOX_COMPATIBILITY_CAMERA2API_PARAM = "camera2api";
    final static String SKYBOX_COMPATIBILITY_FOCUS_PARAM = "focus";
    final static String SKYBOX_COMPATIBILITY_EXPOSURE_PARAM = "exposure";
    final static String SKYBOX_COMPATIBILITY_GAIN_PARAM = "gain";
    // Number of successful plate solves
    final static String SKYBOX_COMPATIBILITY_SOLVED_PARAM = "number_successful_solves";
    // Number of attempted plate solves
    final static String SKYBOX_COMPATIBILITY_ATTEMPTED_PARAM = "number_attempted_solves";

    // The compatibility level fields returned from the server
    final static String SKYBOX_COMPATIBILITY_COMPATIBLE_PARAM = "compatibility";



    /**
     * Preference holding the last level saved by deviceCompatibilityCheckInformUser, read back to
     * detect a change in support level.
     */
    final static String SKYBOX_SUPPORT_LEVEL_KEY = "SkyBoxSupportLevelKey";
    /**
     * Support levels; the server sends 0, 1 or 2, while -1 means nothing is known yet, so no
     * dialog branch matches it.
     */
    final static int kUnknownSupport = -1;
    final static int kUnsupported = 0;
    final static int kTestedSupport = 1;
    final static int kUntestedSupport = 2;
    /**
     * Shared state written by updateCompatibilityLevel and by the background upload task, and read
     * on the UI thread to choose a dialog.
     */
    public static int compatibilityLevel = kUnknownSupport;
    /**
     * Suggested camera settings from the last server reply; they stay 0 until a reply contains
     * them, which hasIdealSettings relies on.
     */
    public static int idealISO;
    public static float idealExposure;
    public static float idealFocus;
    /**
     * Set on the first unsupported dialog, so later checks in the same process stay silent while
     * the level is still unsupported.
     */
    private static boolean userInformedDeviceIsIncompatible = false;
    /**
     * Camera choice cache: hasDeterminedCamera is set before the search runs, so even a failed
     * search, which leaves useableCameraId null, is not retried in this process.
     */
    private static String useableCameraId;
    private static boolean hasDeterminedCamera;

    // Returns true if it's likely to be compatible
    static boolean updateCompatibilityLevel(Activity activity, StringBuilder detailString, boolean finishStartupSequence) {
        // The level is loaded from preferences only while it is still unknown, so a value already
        // set by a server reply in this process is not replaced by the stored one.
        if (compatibilityLevel == kUnknownSupport) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            compatibilityLevel = prefs.getInt(SKYBOX_SUPPORT_LEVEL_KEY, kUnknownSupport);
        }

        // New inquiry into compatibility
        boolean hasCamera = hasUseableCamera();
        boolean hasGyro = false;
        boolean hasAccelerometer = false;

        // The sensor and camera-control checks only add text to detailString; they do not change
        // the level. The three flags are what gets sent to the server.
        if (hasCamera) {
            SensorManager sManager = ((SensorManager)activity.getSystemService(Context.SENSOR_SERVICE));
            if (sManager == null) {
                detailString.append("sensorManager is null. ");
            } else {
                hasGyro = sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
                if (!hasGyro) {
                    detailString.append("No gyroscope found. ");
                }

                hasAccelerometer = sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
                if (!hasAccelerometer) {
                    detailString.append("No accelerometer found. ");
                }
            }

            // Built for the camera that hasUseableCamera chose, so the checks describe the camera
            // that will actually be used.
            CameraFeatures cameraFeatures = new CameraFeatures(activity, getUseableCameraId());
            if (!cameraFeatures.isManualExposureSupported()) {
                detailString.append("Camera does not allow manual exposure control. ");
            }
            if (!cameraFeatures.isManualISOSupported()) {
                detailString.append("Camera does not allow manual ISO control. ");
            }
            if (!cameraFeatures.isInfinityFocusSupported()) {
                detailString.append("Camera does not support infinity focus. ");
            }
        } else {
            detailString.append("Device does not support Camera2 API. ");
        }


        // The upload runs asynchronously. Its reply may change compatibilityLevel, and it later
        // calls deviceCompatibilityCheckInformUser, which also continues startup when
        // finishStartupSequence is true.
        postHardwareInfoAndReceiveIdealSettings(hasGyro, hasAccelerometer, hasCamera, finishStartupSequence);
        // Note that actual compatibility level might become different when the server response comes back.
        // That's OK... we won't lock the default compatibility level too quickly.
        return compatibilityLevel == kTestedSupport || compatibilityLevel == kUntestedSupport;
    }

    static void finishStartupSequence() {
        // The 100 ms delay lets a dismissed dialog finish closing before the post-license tasks
        // run. The task is skipped if the activity has gone away by then.
        Utility.runAfterDelay(new Runnable() {
            @Override
            public void run() {
                if (SkySafariActivity.currentInstance != null) {
                    SkySafariActivity.currentInstance.doPostLicenseTasks();
                }
            }
        }, 100);
    }

    /**
     * Picks a camera in three steps. Cameras without usable Camera2 support or that are not
     * back-facing are dropped. The rest are split by field of view into a 50–75 degree list and a
     * fallback list. The first entry of the sorted 50–75 list is used, or the first entry of the
     * sorted fallback list if the first list is empty.
     */
    private static String determineCamera(Activity activity) {
        if (hasDeterminedCamera) {
            return useableCameraId;
        }
        hasDeterminedCamera = true;
        try {
            CameraManager cameraManager = (CameraManager)activity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();
            ArrayList<String> goodEnoughCameraIds = new ArrayList<>();
            ArrayList<String> extremeOrLowerCameraIds = new ArrayList<>();

            for (String cameraId : cameraIds) {
                Log.d(TAG, "determineCamera: investigating " + cameraId);

                CameraFeatures cameraFeatures = new CameraFeatures(activity, cameraId);

                // A CameraFeatures whose lookup threw keeps its default false flags, so a camera
                // that could not be queried is skipped here.
                if (!cameraFeatures.isCamera2ApiSupported()) {
                    Log.d(TAG,"determineCamera: camera " + cameraId + " does NOT have camera2 support");
                    continue;
                }
                Log.d(TAG,"determineCamera: camera " + cameraId + " has camera2 support");

                if (!cameraFeatures.isBackFacing()) {
                    Log.d(TAG,"determineCamera: camera " + cameraId + " is NOT back facing");
                    continue;
                }
                Log.d(TAG,"determineCamera: camera " + cameraId + " is back facing");
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                // This maximum ISO is only logged; the ranking by ISO happens again in the
                // comparator below.
                Range<Integer> isoRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                int iso = isoRange != null ? isoRange.getUpper() : 0;
                Log.d(TAG, "determineCamera " + cameraId + " has iso " + iso);

                Log.d(TAG,"determineCamera: camera " + cameraId + " has fov on longest side: " + cameraFeatures.getLargestViewAngleDeg());

                float fov = cameraFeatures.getLargestViewAngleDeg();
                float minFov = 50; // Degrees minimum
                float maxFov = 75; // Degrees maximum
                // Example: a 6.4 by 4.8 mm sensor behind a 4 mm lens gives about 77.3 degrees on
                // its long side, which is above 75, so that camera goes into the fallback list.
                if (fov >= minFov && fov <= maxFov) {
                    Log.d(TAG,"determineCamera: camera " + cameraId + " has adequate FOV: " + fov);
                    goodEnoughCameraIds.add(cameraId);
                } else {
                    Log.d(TAG,"determineCamera: camera " + cameraId + " does not have useful FOV: " + fov);
                    extremeOrLowerCameraIds.add(cameraId);
                }
            }

            // Fallback cameras are ordered by how close their FOV is to the target angle.
            extremeOrLowerCameraIds.sort(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // 62.5 is the middle of the 50–75 window. For example, a 78 degree camera is
                    // 15.5 away and a 40 degree camera is 22.5 away, so the 78 degree camera sorts
                    // first.
                    float targetFovAngle = 62.5f;
                    // Each comparison builds new CameraFeatures objects and queries the camera
                    // characteristics again rather than using cached values.
                    CameraFeatures lhsFeatures = new CameraFeatures(activity, lhs);
                    float lhsFovDistance = Math.abs(lhsFeatures.getLargestViewAngleDeg() - targetFovAngle);
                    CameraFeatures rhsFeatures = new CameraFeatures(activity, rhs);
                    float rhsFovDistance = Math.abs(rhsFeatures.getLargestViewAngleDeg() - targetFovAngle);
                    Log.d(TAG, "determineCamera: camera " + lhs + " has dist " + (lhsFovDistance) + ", camera " + rhs + " has dist " + rhsFovDistance);
                                    return Float.compare(lhsFovDistance, rhsFovDistance);
                }
            });

            // Cameras with adequate FOV are ordered by highest maximum ISO first.
            goodEnoughCameraIds.sort(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int lhsIso = 0;
                    int rhsIso = 0;
                    // A camera with no sensitivity range counts as ISO 0 and sorts last. If
                    // reading the characteristics fails, the pair is treated as equal.
                    try {
                        CameraCharacteristics lhsCameraCharacteristics = cameraManager.getCameraCharacteristics(lhs);
                        Range<Integer> lhsIsoRange = lhsCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        lhsIso = lhsIsoRange != null ? lhsIsoRange.getUpper() : 0;
                        CameraCharacteristics rhsCameraCharacteristics = cameraManager.getCameraCharacteristics(rhs);
                        Range<Integer> rhsIsoRange = rhsCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        rhsIso = rhsIsoRange != null ? rhsIsoRange.getUpper() : 0;
                        Log.d(TAG, "determineCamera: camera " + lhs + " has iso " + lhsIso + ", camera " + rhs + " has iso " + rhsIso);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    // This gives a descending order, so the highest maximum ISO comes first. For
                    // example, ISO 3200 against 6400 returns 3200, which puts the 6400 camera
                    // first.
                    return rhsIso - lhsIso;
                }
            });

            // The fallback list replaces the good list only when no camera fell inside the FOV
            // window. If both lists are empty, useableCameraId stays null.
            if (goodEnoughCameraIds.size() <= 0) {
                // We couldn't find any good cameras.  Substitute whatever we can find.
                goodEnoughCameraIds = extremeOrLowerCameraIds;
            }

            if (goodEnoughCameraIds.size() > 0) {
                useableCameraId = goodEnoughCameraIds.get(0);
            }
        }
        catch (CameraAccessException e)  {
            e.printStackTrace();
        }
        if (useableCameraId != null) {
            Log.d(TAG, "Selected camera " + useableCameraId);
        } else {
            Log.d(TAG, "No camera selected!");
        }
        return useableCameraId;
    }

    // Returns false without contacting the server if camera permissions are missing.
    // Otherwise a request is sent to the server, and the user is notified once it responds.
    public static boolean deviceCompatibilityCheckStart(Activity activity) {
        // Without permission nothing is posted, so deviceCompatibilityCheckInformUser is not
        // reached by this path, and the startup sequence is not resumed from here.
        if (!SkyBoxCameraUtility.checkPermissions(activity)) {
            return false;
        }
        StringBuilder problemString = new StringBuilder();
        // The collected problem details are discarded here; only the boolean result reaches the
        // caller.
        return updateCompatibilityLevel(activity, problemString, true);
    }

    // Utility function to post a message about compatibility to the user.
    static void deviceCompatibilityCheckInformUser(Activity activity, final boolean finishStartupSequence) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The saved value is the level from the previous check, and compatibilityLevel may have
        // just been updated by a server reply. Comparing the two decides whether a change dialog
        // is due.
        int curSupportLevel = prefs.getInt(SKYBOX_SUPPORT_LEVEL_KEY, kUnknownSupport);
        Log.d(TAG, "skyBoxDeviceCompatibilityCheckInformUser: curSupportLevel = " + curSupportLevel + ", newSupportLevel = " + compatibilityLevel);
        AlertDialog dialog = null;
        // Unsupported is shown regardless of what was saved before, but only once per process.
        // Untested and tested are shown only when they differ from the saved level. Unknown (-1)
        // shows nothing.
        if (compatibilityLevel == kUnsupported) {
            if (!userInformedDeviceIsIncompatible) {
                // Always tell the user that the device is incompatible, but only do it once per instance of the application.
                userInformedDeviceIsIncompatible = true;
                Log.w(TAG, "SkyBox Support Level: Unsupported");
                String alert_text_string1 = activity.getString(R.string.skyBox_notCompatibleTitle);
                String alert_text_string2 = activity.getString(R.string.skyBox_notCompatibleMsg);
                dialog = Utility.showAlert(activity, alert_text_string1, alert_text_string2, null);
            }

        } else if (compatibilityLevel != curSupportLevel) {
            // The support level has changed!
            if (compatibilityLevel == kUntestedSupport) {
                Log.d(TAG, "SkyBox Support Level: Untested Support");
                String alert_text_string1 = activity.getString(R.string.skyBox_untestedTitle);
                String alert_text_string2 = activity.getString(R.string.skyBox_untestedMsg);
                dialog = Utility.showAlert(activity, alert_text_string1, alert_text_string2, null);

            } else if (compatibilityLevel == kTestedSupport){
                Log.d(TAG, "SkyBox Support Level: Tested Support");
                String alert_text_string1 = activity.getString(R.string.skyBox_testedTitle);
                String alert_text_string2 = activity.getString(R.string.skyBox_testedMsg);
                dialog = Utility.showAlert(activity, alert_text_string1, alert_text_string2, null);
            }
        }
        // When a dialog is shown, startup resumes only after the user dismisses it. With no dialog
        // it resumes at once, so either way it runs exactly once per call when requested.
        if (dialog != null) {
            if (finishStartupSequence) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishStartupSequence();
                    }
                });
            }
        } else if (finishStartupSequence) {
            finishStartupSequence();
        }

        // Update the support level preference.  Note that we do this even if the new support level is kUnsupported.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SKYBOX_SUPPORT_LEVEL_KEY, compatibilityLevel);
        editor.commit();
    }

    public static int getCompatibilityLevel() {
        return compatibilityLevel;
    }

    public static String getUseableCameraId() {
        // Uses whichever activity is current. After the first call the cached id is returned
        // without touching the activity.
        return determineCamera(CommonActivity.currentActivity);
    }

    public static boolean hasIdealSettings() {
        // Both values must have come back from the server with positive numbers. A reply with only
        // focus leaves this false.
        return idealExposure > 0 && idealISO > 0;
    }

    /**
     * An empty id is treated the same as having no camera.
     */
    public static boolean hasUseableCamera() {
        determineCamera(CommonActivity.currentActivity);
        return useableCameraId != null && !useableCameraId.isEmpty();
    }

    public static void postHardwareInfoAndReceiveIdealSettings(boolean has_gyro, boolean has_accel, boolean has_camera, boolean finishStartupSequence) {
        HashMap<String, Object> postDataParams = new HashMap<>();
        // Booleans are sent as 1 or 0.
        postDataParams.put(SKYBOX_COMPATIBILITY_GYRO_PARAM, has_gyro ? 1 : 0);
        postDataParams.put(SKYBOX_COMPATIBILITY_ACCELEROMETER_PARAM, has_accel ? 1 : 0);
        postDataParams.put(SKYBOX_COMPATIBILITY_CAMERA2API_PARAM, has_camera ? 1 : 0);

        postCompatibilityAndReceiveIdealSettings(postDataParams, SKYBOX_COMPATIBILITY_HARDWARE_PREFKEY, finishStartupSequence);
    }

    /**
     * Sends the ISO and exposure used for plate solving together with the success and attempt
     * counts. It never resumes startup, so the reply can only produce a dialog.
     */
    public static void postPlateSolveInfo(int isoUsed, long exposureUsed, int numberSolved, int numberAttempted) {
        HashMap<String, Object> postDataParams = new HashMap<>();
        postDataParams.put(SKYBOX_COMPATIBILITY_GAIN_PARAM, isoUsed);
        postDataParams.put(SKYBOX_COMPATIBILITY_EXPOSURE_PARAM, exposureUsed);
        postDataParams.put(SKYBOX_COMPATIBILITY_SOLVED_PARAM, numberSolved);
        postDataParams.put(SKYBOX_COMPATIBILITY_ATTEMPTED_PARAM, numberAttempted);

        postCompatibilityAndReceiveIdealSettings(postDataParams, SKYBOX_COMPATIBILITY_SOLVED_PREFKEY, false);
    }

    private static void postCompatibilityAndReceiveIdealSettings(HashMap<String, Object> postParameters, String prefKey, boolean finishStartupSequence) {
        try {
            // Both callers always fill the map, so this guard only matters for other callers. Note
            // that the device fields below are added to the caller's own map.
            if (postParameters == null || postParameters.size() <= 0) {
                return;
            }

            // Add constants to the params
            postParameters.put(SKYBOX_COMPATIBILITY_MANUFACTURER_PARAM, Build.MANUFACTURER);
            postParameters.put(SKYBOX_COMPATIBILITY_MODEL_PARAM, Build.MODEL);
            // The model name is sent as an empty string, with manufacturer and model coming from
            // the build constants.
            postParameters.put(SKYBOX_COMPATIBILITY_MODELNAME_PARAM, "");
            postParameters.put(SKYBOX_COMPATIBILITY_SECRETKEY_PARAM, SKYBOX_COMPATIBILITY_SECRETKEY);
            PostDeviceCapabilities postCapabilities = new PostDeviceCapabilities(SkySafariActivity.currentActivity, SKYBOX_COMPATIBILITY_URL, prefKey, finishStartupSequence);
            // Any exception while preparing the task is printed, and nothing is sent. In that case
            // no dialog follows and the startup sequence is not resumed.
            postCapabilities.execute(postParameters); // this will call onPostExecute(result) in UI thread (via AsyncTask)
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Posts the device capabilities to the compatibility database and reads back the ideal camera settings.
    private static class PostDeviceCapabilities extends AsyncTask<HashMap<String, Object>, Void, String> {
        /**
         * The activity is held for reading and writing preferences. It is the one current when the
         * post began, and it may no longer be on screen when the reply arrives.
         */
        private Activity activity;
        private String urlString;
        private String prefKey;
        private boolean finishStartupSequence;

        public PostDeviceCapabilities(Activity inActivity, String inUrlString, String inPrefKey, boolean inFinishStartupSequence) {
            activity = inActivity;
            urlString = inUrlString;
            prefKey = inPrefKey;
            finishStartupSequence = inFinishStartupSequence;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Do another round trip to the server to check out some details for this variety of compatibility issues
        // This also gets us back some recommended camera states that are potentially more ideal than the defaults
        @Override
        protected String doInBackground(HashMap<String, Object>... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(urlString);
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: url = " + urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Only the connect timeout is set; reading the reply uses the connection's default
                // read timeout.
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setRequestProperty("Accept", "application/json");
                HashMap<String, Object> jsonObject = params[0];

                JSONObject json = new JSONObject();
                // The map is copied key by key into a JSONObject, and toString(0) writes it
                // without indentation.
                for (String s : jsonObject.keySet()) {
                    json.put(s, jsonObject.get(s));
                }
                String writeStream = json.toString(0);

                Log.d(TAG, "PostDeviceCapabilities.doInBackground: write stream = " + writeStream);
                OutputStream os = connection.getOutputStream();
                os.write(writeStream.getBytes("UTF-8"));
                os.close();

                // HttpURLConnection.getInputStream throws for error statuses, so a 4xx or 5xx
                // reply ends in the catch block and the task returns null.
                int status = connection.getResponseCode();
                Log.d(TAG, "PostDeviceCapabilities.doInBackground: status = " + status);
                InputStream inputStream = connection.getInputStream();

                if (inputStream != null) {
                    StringBuilder buffer = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    // The reply must be a JSON object. Missing or null fields leave the matching
                    // static values and preferences unchanged.
                    JSONObject root = new JSONObject(buffer.toString());

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    // When the user has chosen advanced camera controls, the server's suggestions
                    // are still kept in the static fields but do not overwrite the user's saved
                    // camera preferences.
                    boolean prefersAdvancedCameraControls = prefs.getBoolean("SkyBoxAdvancedCamera", false);
                    // Obtain the ideal camera settings from the database
                    if (!root.isNull("gain")) {
                        idealISO = root.getInt("gain");
                        if (!prefersAdvancedCameraControls) {
                            editor.putInt("SkyBoxCameraGainISO", idealISO);
                            editor.commit();
                        }
                    }
                    if (!root.isNull("exposure")) {
                        // Exposure is saved in seconds and focus in metres, as the preference keys
                        // state. Both are narrowed from double to float.
                        idealExposure = (float)root.getDouble("exposure");
                        if (!prefersAdvancedCameraControls) {
                            editor.putFloat("SkyBoxCameraExposureSec", idealExposure);
                            editor.commit();
                        }
                    }
                    if (!root.isNull("focus")) {
                        idealFocus = (float)root.getDouble("focus");
                        if (!prefersAdvancedCameraControls) {
                            editor.putFloat("SkyBoxCameraFocusM", idealFocus);
                            editor.commit();
                        }
                    }
                    // Also - if necessary, obtain the new updated compatibility level (0, 1, or 2)
                    if (!root.isNull("compatibility")) {
                        // This field is written on the background thread and read later on the UI
                        // thread by deviceCompatibilityCheckInformUser.
                        compatibilityLevel = root.getInt("compatibility");
                    }

                    Log.d(TAG, "PostDeviceCapabilities.doInBackground: response = " + buffer);
                    reader.close();
                }
                // Returning the preference key signals success. This branch is reached only when
                // the status is 2xx or 3xx and the body has been read; any other outcome returns
                // null.
                if (200 <= status && status < 400 && params.length > 0) {
                    return prefKey;
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception posting to compatibility DB: " + e);
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aString) {
            super.onPostExecute(aString);
            if (aString != null) {
                // The HTTP request was sent successfully.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Counts successful posts per kind, keyed by either the hardware key or the solved
                // key. The first success stores 1.
                int sentCount = prefs.getInt(aString, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(aString, sentCount + 1);
                editor.commit();
            }

            // Let the system draw the UI before trying to show an alert
            Utility.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    if (SkySafariActivity.currentInstance != null) {
                        deviceCompatibilityCheckInformUser(SkySafariActivity.currentInstance, finishStartupSequence);
                    }
                }
            }, 10);
        }
    }


    /**
     * A snapshot of one camera's Camera2 traits, read once in the constructor. If any lookup
     * throws, the remaining fields keep their defaults of false and 0.
     */
    static class CameraFeatures {
        private boolean backFacing;
        private boolean camera2ApiSupported;
        private float minFocusDistance;
        private boolean manualExposureSupported;
        private boolean manualISOSupported;
        private int maxISO;
        private int minISO;
        private boolean infinityFocusSupported;
        private float largestViewAngleDeg;

        public CameraFeatures(Context context, String cameraId) {
            CameraManager cManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics cameraCharacteristics = cManager.getCameraCharacteristics(cameraId);
                Float minFocusDist =  cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (minFocusDist != null) {
                    minFocusDistance = minFocusDist;
                }

                // Calculate the largest viewing angle of the camera.
                float maxFocalLength = 0;
                // Only the first listed focal length is used. If none are listed it stays 0, which
                // makes the angle below 180 degrees, outside the 50–75 degree window.
                float focalLengths[] = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (focalLengths != null && focalLengths.length > 0) {
                    maxFocalLength = focalLengths[0];
                }

                SizeF physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                if (physicalSize != null) {
                    float physicalSizeLargeWidth = physicalSize.getWidth();
                    float physicalSizeLargeHeight = physicalSize.getHeight();

                    // Conflate the pixel array size and the active pixel array size to get the actual pixel size of the large side of the array
                    Rect activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    Size pixelArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    // Scales the physical sensor size down to the active area. For example, with
                    // 4000 of 4032 pixels active, a 6.4 mm width becomes about 6.35 mm.
                    if (activeArraySize != null && pixelArraySize != null) {
                        // We have good information about the active array size.  Use it to restrict the physical size
                        physicalSizeLargeWidth = physicalSize.getWidth() * ((float) activeArraySize.width()) / pixelArraySize.getWidth();
                        physicalSizeLargeHeight = physicalSize.getHeight() * ((float) activeArraySize.height()) / pixelArraySize.getHeight();
                    }

                    // Full angle = 2·atan(side / (2·focal)) for each side, keeping the larger. For
                    // example, 6.4 mm and 4.8 mm sides with a 4 mm lens give 77.3 and 61.9
                    // degrees, so 77.3 is kept. Without a physical size the angle stays 0.
                    largestViewAngleDeg = (float) Math.max(2f * Math.toDegrees(Math.atan(physicalSizeLargeWidth / (2 * maxFocalLength))),
                            2f * Math.toDegrees(Math.atan(physicalSizeLargeHeight / (2 * maxFocalLength))));
                }

                // Query the camera for its manual exposure control capabilities
                manualExposureSupported = false;
                int[] aeModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (aeModes != null) {
                    for (int aeMode : aeModes) {
                        // Note: Using camera2 API, auto-exposure ("AE") must be disabled in order to control the exposure time manually
                        if (aeMode == CameraCharacteristics.CONTROL_AE_MODE_OFF) {
                            manualExposureSupported = true;
                        }
                    }
                }

                // Query the camera for its manual ISO control capabilities
                manualISOSupported = false;
                Range<Integer> isoRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (isoRange != null) {
                    // Any range that is present, even a single value, counts as manual ISO and
                    // records its bounds.
                    if (isoRange.getUpper() - isoRange.getLower() >= 0) {
                        manualISOSupported = true;
                        minISO = isoRange.getLower();
                        maxISO = isoRange.getUpper();
                    }
                }

                // Make sure the camera can turn autofocus off.
                // We need this for focusing the camera at long distances.
                infinityFocusSupported = false;
                int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (afModes != null) {
                    for (int afMode : afModes) {
                        // Having AF mode OFF is taken to mean the focus distance can be set by
                        // hand, including to infinity.
                        if (afMode == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                            infinityFocusSupported = true;
                        }
                    }
                }

                // Check for a back-facing camera
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                backFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;

                // Make sure the camera has at least LIMITED Camera2 hardware support.
                camera2ApiSupported = isHardwareLevelSupported(cameraCharacteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, cameraId);


            } catch (NullPointerException e) {
                Log.d(TAG, e.getMessage());
            } catch (CameraAccessException e) {
                Log.e(TAG, "CameraAccessException exception trying to get camera characteristics");
                e.printStackTrace();
            } catch (Throwable e) {
                Log.e(TAG, "exception trying to get camera characteristics");
                e.printStackTrace();
            }
        }

        public boolean isBackFacing() {
            return backFacing;
        }

        private static boolean isHardwareLevelSupported(CameraCharacteristics c, int requiredLevel, String cameraId) {
            // Standard values are LIMITED 0, FULL 1, LEGACY 2 and LEVEL_3 3, so plain numeric
            // comparison does not match capability order for LEGACY. The switch below only logs
            // the level.
            int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            boolean result = true;
            switch (deviceLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    Log.d(TAG, "Camera " + cameraId + " LIMITED Camera2 support");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    Log.d(TAG, "Camera " + cameraId + " has FULL Camera2 support");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    Log.d(TAG, "Camera " + cameraId + " has LEGACY Camera2 support");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    Log.d(TAG, "Camera " + cameraId + " has Level 3 Camera2 support");
                    break;
                default:
                    Log.d(TAG, "Camera " + cameraId + " has unknown Camera2 support: " + deviceLevel);
                    break;
            }

            // LEGACY has the highest numeric value but the least support, so it only matches itself.
            if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return requiredLevel == deviceLevel ? result : false;

            }
            // Example: required LIMITED (0) against FULL (1) gives true, and against LEVEL_3 (3)
            // gives true. A level not listed above that is numerically at or above the required
            // one is also accepted.
            return requiredLevel > deviceLevel ? false : result;
        }
        public boolean isCamera2ApiSupported() {
            return camera2ApiSupported;
        }

        public boolean isInfinityFocusSupported() {
            return infinityFocusSupported;
        }

        public boolean isManualExposureSupported() {
            return manualExposureSupported;
        }

        public boolean isManualISOSupported() {
            return manualISOSupported;
        }

        public float getLargestViewAngleDeg() {
            return largestViewAngleDeg;
        }

        public int getMaxISO() {
            return maxISO;
        }

        public int getMinISO() {
            return minISO;
        }

        public float getMinFocusDistance() {
            return minFocusDistance;
        }
    }
}
