/*
 * Drives the main chart screen: status labels, fragments for the calendar, tonight's summary and
 * unlocking, telescope slewing and connection, and several Handler-driven timers. Each timer pairs
 * a Handler, a Runnable and a running flag. Start methods post only when the flag is false and the
 * Handler exists, and stop methods clear the flag and remove the pending callback. Connecting
 * copies chart location and time plus settings into Telescope, retries the open, and hands the
 * result to finishConnectingScope on the UI thread, or to a mode-choice dialog that calls it
 * later. Callbacks reach the activity through the static currentInstance.
 */
package com.norvelin.skysafari;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.UserDataListener;

/**
 * Listener interfaces let this activity act as the callback for dialogs, menus, media, layout,
 * permissions and data events, so callers register the activity itself rather than separate
 * objects.
 */
public class SkySafariActivity extends CommonActivity
    implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener,
    MediaPlayer.OnCompletionListener, View.OnClickListener,
    View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
    ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener,
    UserDataListener, ElementsDownloaderCallback
{
    /**
     * Running flags make start calls idempotent and let stop calls skip removeCallbacks when
     * nothing is posted.
     */
    boolean updateTimerRunning;
    boolean paused;
    boolean scopeUpdateTimerRunning;
    boolean meteorShowerTimerRunning;

    Handler updateTimer;
    Runnable updateTimerTask;
    Handler scopeUpdateTimer;
    Runnable scopeUpdateTimerTask;
    Handler meteorShowerTimer;
    Runnable meteorShowerTimerTask;

    /**
     * Static and shared between the open loop and the mode-choice dialog callback, so a choice
     * made in the dialog overwrites the open result.
     */
    private static int telError = 0;

    TextView skyBoxStatusLabel;
    ImageButton skyBoxScopeBtn;
    ObjectAnimator skyBoxScopeAnim;
    ChartView chartView;
    ViewAnimator statusBar;
    TextView statusInfoLabel;
    Settings settings;
    /**
     * Any non-zero value makes stopTimers call timeFlowStop.
     */
    int timeFlowSign;

    private String telComLog;
    boolean connectingScope;

    /**
     * When true, a failed open is retried every second until the deadline, and the post-open setup
     * of time, location, rate and read-back is skipped.
     */
    private boolean reconnectScope;

    /**
     * While true, stopTimers leaves every timer and time flow running.
     */
    boolean doingLiveAdjust;
    /**
     * When true, slews aim at the chart center instead of the selected object and skip the Sun
     * confirmation.
     */
    boolean slewToChartCenter;
    Button tonightBtn;
    /**
     * Read by dialog and Runnable callbacks instead of the enclosing instance, and checked for
     * null before the mode-choice dialog is built.
     */
    public static SkySafariActivity currentInstance;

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
}
