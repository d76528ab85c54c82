/*
 * Sets up the app's storage folders, records sky-object observations to the signed-in user's cloud
 * data, and finishes or tears down telescope connections. It also schedules orbital-element
 * refreshes, shows one-time startup prompts and the rating prompt, and steps simulated time. These
 * methods share the activity's settings, chartView, scopeController and SkyBox objects. Static
 * flags and telError outlive any single instance. Connection results reach finishConnectingScope
 * through telError. SharedPreferences counters (LaunchCount, AskToRateLaunchCount, the
 * orbit-update time) carry state between launches. The startup path runs doPostLicenseTasks, then
 * doPostDownloadSkyBoxTasks, then doRatingAlert.
 */
package com.norvelin.skysafari;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import com.parse.ParseException;
import com.parse.SaveCallback;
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

import java.io.File;

/**
 * Main chart activity; it is also the listener for dialogs, menus, popups, media completion,
 * permission results, user-data changes and element downloads.
 */
public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener,
        DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, View.OnClickListener,
        View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener,
        UserDataListener, ElementsDownloaderCallback {

    /**
     * Anonymous save callbacks reach the activity through this field rather than through a
     * captured reference, so it must be set before those callbacks fire.
     */
    public static SkySafariActivity currentInstance;

    /**
     * Preference key under which the last orbital-element check time is kept as a string;
     * doOrbitalElementCheck parses it back as a double.
     */
    public static final String LAST_ORBIT_UPDATE_TIME_KEY = String.format("LastOrbitUpdateTime-%d",
            Integer.valueOf(100663296));

    RelativeLayout mainContentView;

    /**
     * Result code consumed by finishConnectingScope: 0 is success, -10 selects the
     * wireless-connection message, and any other value is treated as a non-responding scope. The
     * Celestron AUX path overwrites it with the result of celestronOnConnect.
     */
    static private int telError = 0;

    /**
     * These three flags are static, so each SkyBox startup prompt is shown at most once per
     * process, even if the activity is recreated.
     */
    static private boolean quickStartShown = false;

    static private boolean unlockShown = false;

    static private boolean brightMoonAlertShown = false;

    ChartView chartView;

    /**
     * When true, flowTime returns without advancing the clock.
     */
    boolean paused;

    SplitSlewPad scopeTiltToSlewBtn;

    Settings settings;

    SkyBox skyBox;

    ImageButton skyBoxScopeBtn;

    boolean skyWeekMode;

    /**
     * Multiplier on the time-flow amount: its sign sets the direction of time, and 0 freezes the
     * date while animation still recomputes.
     */
    int timeFlowSign;

    boolean viewSettingsMode;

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
            baseDirFile.exists();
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
        ObservingSession x = mostRecentSession();
        double jd = SkyChart.getJulianDate();

        if (x != null) {
            // The most recent session is reused only if it was at this site and around this time.
            boolean sessionMatches = false;

            try {
                // These Location objects exist only to use distanceTo; the chart's latitude and
                // longitude are stored in radians and converted to degrees.
                Location here_loc = new Location("");
                here_loc.setLatitude(AstroLib.RAD_TO_DEG(SkyChart.getLatitude()));
                here_loc.setLongitude(AstroLib.RAD_TO_DEG(SkyChart.getLongitude()));

                Location p_x_loc = new Location("");

                ObservingSite s = x.getSite();

                // With no site or no site location, sessionMatches stays false, so a new session
                // is started.
                if (s != null && s.getLocation() != null) {
                    p_x_loc.setLatitude(s.getLocation().getLatitude());
                    p_x_loc.setLongitude(s.getLocation().getLongitude());

                    //noinspection MagicNumber
                    final double METER_TOLERANCE = 500.0;
                    //noinspection MagicNumber
                    final double JD_TOLERANCE = 0.25;

                    // Worked example: a session runs from JD 100.5 to 100.7. At jd 100.9 the check
                    // passes, because 100.9 < 100.7 + 0.25 = 100.95. At jd 101.0 it fails. A jd
                    // exactly equal to the start also fails, because the comparisons are strict.
                    // Distance must be at most 500 m.
                    sessionMatches = here_loc.distanceTo(p_x_loc) <= METER_TOLERANCE && jd > x.getStartJD()
                            && jd < x.getEndJD() + JD_TOLERANCE;
                }
            } catch (Exception e) {
                Log.d("SCParse/.....DATA", "Could not get location for most recent session", e);
            }

            if (!sessionMatches) {
                x = null;
            } else {
                try {
                    // A matching session's end is only ever moved forward, for example from 100.7
                    // to 100.9 in the example above, and then persisted without a callback.
                    if (jd > x.getEndJD()) {
                        x.setEndJD(jd);
                        x.persistForUserData(null);
                    }
                } catch (Exception e) {
                    Log.d("SCParse/.....DATA", "Could not get location for most recent session", e);
                }
            }
        }

        // The session may still be null here; a newly created session is attached only after it
        // has been saved.
        final SkyObjectObservation owo = SkyObjectObservation.createObservation(
                object,
                x,
                inList,
                jd
        );

        final ObservingSession finalSessionForObservation = x;
        // Because attaching happens in an asynchronous callback, the returned observation has no
        // session until that callback runs.
        if (finalSessionForObservation == null) {
            final ObservingSession ns = ObservingSession.createObservingSessionNamed(
                    currentInstance.getString(R.string.generic_untitledSessionName)
            );

            ns.addToUserData(SCParseUser.currentUser(), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // If saving the new session fails, the observation is left without a session.
                    if (e == null) {
                        owo.setSession(ns);
                        owo.persistForUserData(null);
                    }
                }
            });
        }

        return owo;
    }

    boolean connectingScope;

    private boolean reconnectScope;

    ScopeController scopeController;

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

        SharedPreferences nn = PreferenceManager.getDefaultSharedPreferences(this);
        // Double.parseDouble throws NumberFormatException if the stored string is not numeric.
        double lastTimeChecked =
                Double.parseDouble(nn.getString(LAST_ORBIT_UPDATE_TIME_KEY, "0"));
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

            SharedPreferences nn = PreferenceManager.getDefaultSharedPreferences(this);
            int launchCount = nn.getInt("LaunchCount", 0);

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
                SharedPreferences nn = PreferenceManager.getDefaultSharedPreferences(
                        SkySafariActivity.this);

                SharedPreferences.Editor ed = nn.edit();

                if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                    // Integer.MAX_VALUE moves the threshold beyond any reachable launch count, so
                    // the prompt stops appearing. Rate Now does the same before opening the rating
                    // flow.
                    ed.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);
                } else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    ed.putInt("AskToRateLaunchCount", Integer.MAX_VALUE);

                    Utility.rateApp(SkySafariActivity.this);
                } else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
                    nn.getInt("AskToRateLaunchCount", 0);
                    int launchCount = nn.getInt("LaunchCount", 0);
                    //noinspection MagicNumber
                    int newAskToRateLaunchCount = launchCount + 5;
                    ed.putInt("AskToRateLaunchCount", newAskToRateLaunchCount);
                }

                ed.commit();
            }
        };

        SharedPreferences nn = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = nn.edit();
        int launchCount = nn.getInt("LaunchCount", 0);
        int askToRateLaunchCount = nn.getInt("AskToRateLaunchCount", 0);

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

}
