/*
 * Runs the main sky-chart screen's periodic work. In real-time mode it moves the chart's time
 * forward, and when the compass is on it steers the chart from the device's orientation sensors.
 * It fills the heads-up labels with the center coordinates and field of view, and it polls a
 * connected telescope. Work that changes the chart runs inside blocks synchronized on the chart
 * view's renderer. updateScope reads the scope position, keeps the focuser limits and position in
 * settings, reacts to StarSense alignment states with dialogs, and disconnects after repeated
 * failed reads. gravityChanged can turn the compass on when the device is tipped up from facing
 * down, and updateForCompass then turns the sensor rotation matrix into the chart center.
 */
package com.norvelin.skysafari;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.UserDataListener;

/**
 * Acts as its own listener for dialog, media, click, layout, menu, permission, popup and data
 * callbacks, so all of those events are delivered to this object.
 */
public class SkySafariActivity extends CommonActivity implements
		Constants, LoginManager.LoginListener,
		DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener,
		View.OnClickListener, View.OnLayoutChangeListener,
		PopupMenu.OnMenuItemClickListener,
		ActivityCompat.OnRequestPermissionsResultCallback,
		PopupWindow.OnDismissListener, ObservingListPickedListener,
        UserDataListener, ElementsDownloaderCallback {

	/**
	 * Static, so the value is shared by every instance of the activity. updateScope sets it while
	 * the Celestron AUX focuser is calibrating and clears it on the first poll after calibration
	 * ends, which is the poll that reads the calibrated limits back.
	 */
	private static boolean sFocuserWasCalibrating = false;

	/**
	 * Null when no focuser panel is shown; updateScope checks for null before calling refresh
	 * after each focuser update.
	 */
	public static FocuserControlFragment focuserControlFragment;

	ChartView chartView;

	ProgressDialog progressDialog;

	Settings settings;
	RelativeLayout chartViewHolder;
	TextView fovLabel;
	TextView locationLabel;
	TextView fpsLabel;
	TextView centerCoordsLabel;

	SkyBox skyBox;
	/**
	 * Time in seconds of the last sky-box list highlight. Because it starts at 0, the first
	 * updateChart sees a delta far above 3600 seconds and passes true to
	 * highlightSkyBoxObjectList.
	 */
	double lastSkyBoxHighlightedListSeconds;

	// Scope
	ScopeController scopeController;

	SplitSlewPad scopeTiltToSlewBtn;

	// Compass
	boolean compassOn;
	/**
	 * While this is null, gravityChanged never switches the compass on automatically.
	 */
	private Sensor magnetometer;
    SensorFusion sensorFusion;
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
	 * Count of consecutive failed telescope reads; any successful read resets it to 0.
	 */
	private int failedUpdates;
	/**
	 * While true, updateChart returns without touching the chart.
	 */
	boolean paused;
	/**
	 * While true, updateScope skips all polling even if a telescope is open.
	 */
	boolean connectingScope;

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
                                progressDialog.hide();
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
                                progressDialog.hide();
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
                                progressDialog.hide();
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

}
