/*
 * Lets the user view and change setup options of a connected Celestron AUX telescope, and send it
 * a few utility commands. onCreateView loads the scope's user settings and configuration, binds
 * each widget to this fragment as its click or seek-bar listener, and hides sections the scope
 * lacks. onResume copies stored values into the widgets and starts a five-second battery status
 * poll. Edits go either to the shared Settings object or to the local UserSettings copy and raise
 * needsSave. onPause then writes UserSettings to the scope, re-sends key options through
 * celestronOnConnect, and saves Settings.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelin.skysafari.scope.CEVOScopeStatus;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scope.UserSettings;

/**
 * Acts as its own OnClickListener and OnSeekBarChangeListener, so onClick and onProgressChanged
 * tell widgets apart by comparing the incoming reference against the fields below; a registered
 * widget that matches no branch is ignored.
 */
public class SettingsSkyPortalScopeSetupAndControlFragment extends CustomTitleFragment 
                            implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * App-wide settings object taken from SkySafariActivity.currentInstance; it holds tracking
     * rate, alignment type, slew limits, home position and similar options, and onPause saves it
     * on every pause whether or not needsSave is set.
     */
    private Settings settings;
    /**
     * Per-scope values read from the telescope in onCreateView and written back in onPause; when
     * no Celestron AUX scope is open it stays a freshly constructed object and its defaults fill
     * the widgets.
     */
    private UserSettings userSettings;
    /**
     * Capability flags of the scope, read once in onCreateView and used by buildSections to decide
     * which widgets to hide.
     */
    private TelescopeConfig telescopeConfig;
    /**
     * needsSave is raised by user edits and tells onPause to push values to the scope;
     * skipSettings records that onCreateView already assigned settings, so onResume does not
     * assign it again.
     */
    private boolean needsSave, skipSettings;

    private TextView batteryStatusTV;
    private SeekBar trayLightingSeekBar;
    private TextView trayLightingValueTV;
    private SeekBar mountLightingSeekBar;
    private TextView mountLightingValueTV;
    private Button moveToSwitchesBtn, goToHomeBtn, setHomeBtn;
    private RadioButton trackingRateSiderealRB;
    private RadioButton trackingRateSolarRB;
    private RadioButton trackingRateLunarRB;
    private RadioButton trackingRateOffRB;
    private CheckBox trackRAOnlyCB;
    private RadioButton alignWithSkyAlignRB;
    private RadioButton alignWithManualAlignRB;
    private RadioButton alignWithEquatorialAlignRB;
    private RadioButton alignWithWedgeAlignRB;
    private RadioButton alignWithStarSenseAutoRB;
    private RadioButton alignWithStarSenseManualRB;
    private CheckBox alignWithStarSenseWedgeCB;
    private CheckBox hibernateEnabledCB;
    private TextView calibrationInfoTV;
    private RadioButton raAzAxisApproachDefaultRB;
    private RadioButton raAzAxisApproachReversedRB;
    private RadioButton decAltAxisApproachDefaultRB;
    private RadioButton decAltAxisApproachReversedRB;
    private RadioButton usbChargeModeAutoRB;
    private RadioButton usbChargeModeOnRB;
    private CheckBox tiltToSlewCB, cordWrapEnabledCB;
    private CheckBox fastSlewRateEnabledCB;
    private CheckBox raSlewLimitEnabledCB;
    private SeekBar backlashAltSeekBar;
    private TextView backlashAltValueTV;
    private SeekBar backlashAzmSeekBar;
    private TextView backlashAzmValueTV;
    private SeekBar slewLimitMinSeekBar;
    private TextView slewLimitMinValueTV;
    private SeekBar slewLimitMaxSeekBar;
    private TextView slewLimitMaxValueTV;
    private SeekBar raSlewLimitMinSeekBar;
    private TextView raSlewLimitMinValueTV;
    private SeekBar raSlewLimitMaxSeekBar;
    private TextView raSlewLimitMaxValueTV;
    private SeekBar externalPowerRatingSeekBar;
    private TextView externalPowerRatingValueTV;
    private SeekBar fastSlewRateSeekBar; 
    private TextView fastSlewRateValueTV;
    private SeekBar raGuideRateSeekBar;
    private TextView raGuideRateValueTV;
    private SeekBar decGuideRateSeekBar;
    private TextView decGuideRateValueTV;

    /**
     * Value ranges that seekBarIntForFloat and floatForSeekBarInt map onto seek bar positions 0 to
     * 99; the RA slew limits span 60 degrees, from -20 to 40.
     */
    private static float RA_SLEW_LIMIT_MIN = -20.0f, RA_SLEW_LIMIT_MAX = 40.0f;
    /**
     * These are static and not final: onCreateView replaces FAST_SLEW_RATE_MAX with the scope's
     * fastSlewRateMax, and the replaced value stays for every later instance in the same process.
     */
    private static float FAST_SLEW_RATE_MIN = 0.25f, FAST_SLEW_RATE_MAX = 6.0f;
    /**
     * External power range in amps, matching the "A" suffix onProgressChanged puts on the label.
     */
    private static float EXT_POWER_MIN = 2.0f, EXT_POWER_MAX = 5.0f;

    /**
     * Hides widgets and whole cells that do not match the capability flags in telescopeConfig, so
     * it must run after the widgets are bound and the config is loaded. Hidden views keep their
     * listeners, and onResume still sets their values. Visibility set here is read again later:
     * onResume only queries the StarSense calibration while calibrationInfoTV is still visible.
     */
    private void buildSections()
    {
        // Hide sections that don't apply to the connected telescope

        boolean anyCEVO = false;

        if (!telescopeConfig.telIsCevoB)
            mainView.findViewById(R.id.settingsCESetupAndControl_cevoControls).setVisibility(View.GONE);
        else
            anyCEVO = true;

        if (!telescopeConfig.telHasSwitchesB)
            moveToSwitchesBtn.setVisibility(View.GONE);
        else
            anyCEVO = true;

        if (!telescopeConfig.telIsGemB)
        {
            goToHomeBtn.setVisibility(View.GONE);
            setHomeBtn.setVisibility(View.GONE);
        }
        else
            anyCEVO = true;

        if (!anyCEVO)
            mainView.findViewById(R.id.settingsCESetupAndControl_utilitiesHeader).setVisibility(View.GONE);

        // RA-only tracking and, further down, the guide rate cells are shown only for GEM mounts,
        // while cord wrap is shown only for non-GEM mounts.
        if (!telescopeConfig.telIsGemB)
            trackRAOnlyCB.setVisibility(View.GONE);

        // Without StarSense, the three StarSense widgets go away; GEM mounts keep equatorial
        // alignment while other mounts keep sky and manual alignment, and the wedge choice remains
        // only when the scope can use a wedge. With StarSense, only the two StarSense choices
        // stay, plus the wedge check box if the scope can use a wedge.
        if (!telescopeConfig.telCanDoStarSenseB)
        {
            calibrationInfoTV.setVisibility(View.GONE);
            alignWithStarSenseAutoRB.setVisibility(View.GONE);
            alignWithStarSenseManualRB.setVisibility(View.GONE);
            alignWithStarSenseWedgeCB.setVisibility(View.GONE);
            if (telescopeConfig.telIsGemB)
            {
                alignWithSkyAlignRB.setVisibility(View.GONE);
                alignWithManualAlignRB.setVisibility(View.GONE);
            }
            else
                alignWithEquatorialAlignRB.setVisibility(View.GONE);
            if (!telescopeConfig.telCanDoWedgeB)
                alignWithWedgeAlignRB.setVisibility(View.GONE);
        }
        else
        {
            alignWithSkyAlignRB.setVisibility(View.GONE);
            alignWithManualAlignRB.setVisibility(View.GONE);
            alignWithWedgeAlignRB.setVisibility(View.GONE);
            alignWithEquatorialAlignRB.setVisibility(View.GONE);
            if (!telescopeConfig.telCanDoWedgeB)
                alignWithStarSenseWedgeCB.setVisibility(View.GONE);
        }

        // The RA limit check box and both its min and max cells depend on telHasRaLimitsB and are
        // hidden together.
        if (!telescopeConfig.telHasRaLimitsB)
        {
            raSlewLimitEnabledCB.setVisibility(View.GONE);
            mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitsMinCell).setVisibility(View.GONE);
            mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitsMaxCell).setVisibility(View.GONE);
        }

        // External power and USB charge settings appear only on CEVO scopes, the same flag that
        // decides the CEVO controls above.
        if (!telescopeConfig.telIsCevoB)
        {
            mainView.findViewById(R.id.settingsCESetupAndControl_externalPowerCell).setVisibility(View.GONE);
            mainView.findViewById(R.id.settingsCESetupAndControl_usbChargeCell).setVisibility(View.GONE);
        }

        if (telescopeConfig.telIsGemB)
            cordWrapEnabledCB.setVisibility(View.GONE);

        if (!telescopeConfig.telIsGemB)
        {
            mainView.findViewById(R.id.settingsCESetupAndControl_raGuideRateCell).setVisibility(View.GONE);
            mainView.findViewById(R.id.settingsCESetupAndControl_decGuideRateCell).setVisibility(View.GONE);
        }

        // The fast slew rate check box and its seek bar cell depend on telHasCustomRate9B.
        if (!telescopeConfig.telHasCustomRate9B)
        {
            fastSlewRateEnabledCB.setVisibility(View.GONE);
            mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateCell).setVisibility(View.GONE);
        }

    }

    /**
     * Handles every click registered in onCreateView. Buttons send commands straight to Telescope;
     * radio buttons and check boxes store their choice in settings or userSettings and raise
     * needsSave, so the scope receives it on the next onPause.
     */
    @Override
    public void onClick(View view) 
    {
        if (view == moveToSwitchesBtn)
        {
            // Starts the move and then leaves this screen; neither this nor the go-home command
            // sets needsSave.
            Telescope.celestronAuxMoveToSwitches();
            CommonFragment.popToFragmentNamed(null);
        }
        else if (view == goToHomeBtn)
        {
            // Slews to the axis positions stored in settings by the set home button.
            Telescope.celestronAuxAxisPositionGoto(settings.getScopeCEHomePositionRA(),
                                                   settings.getScopeCEHomePositionDec());
            CommonFragment.popToFragmentNamed(null);
        }
        else if (view == setHomeBtn)
        {
            // Reads the current axis positions through MutableDouble out-parameters and stores
            // them, narrowed to float, as the home position. Only settings changes here, so
            // needsSave is left as it was, while settings.saveToDefaults still runs in onPause.
            MutableDouble homePositionRA = new MutableDouble();
            MutableDouble homePositionDec = new MutableDouble();
            Telescope.celestronAuxAxisPositionGet(homePositionRA, homePositionDec);
            settings.setScopeCEHomePositionRA((float)homePositionRA.value);
            settings.setScopeCEHomePositionDec((float)homePositionDec.value);
        }
        else if (view == trackingRateSiderealRB)
        {
            // Tracking rate codes kept in settings: 0 off, 1 sidereal, 2 solar, 3 lunar. onResume
            // checks the radio buttons by the same codes, and onPause converts them for the
            // controller.
            settings.setScopeCETrackingRate(1);
            needsSave = true;
        }
        else if (view == trackingRateSolarRB)
        {
            settings.setScopeCETrackingRate(2);
            needsSave = true;
        }
        else if (view == trackingRateLunarRB)
        {
            settings.setScopeCETrackingRate(3);
            needsSave = true;
        }
        else if (view == trackingRateOffRB)
        {
            settings.setScopeCETrackingRate(0);
            needsSave = true;
        }
        else if (view == raAzAxisApproachDefaultRB)
        {
            // Approach direction flags live in userSettings, so they reach the scope only through
            // storeCelestronUserSettings in onPause.
            userSettings.reverseApproachDirectionAzm = false;
            needsSave = true;
        }
        else if (view == raAzAxisApproachReversedRB)
        {
            userSettings.reverseApproachDirectionAzm = true;
            needsSave = true;
        }
        else if (view == decAltAxisApproachDefaultRB)
        {
            userSettings.reverseApproachDirectionAlt = false;
            needsSave = true;
        }
        else if (view == decAltAxisApproachReversedRB)
        {
            userSettings.reverseApproachDirectionAlt = true;
            needsSave = true;
        }
        else if (view == usbChargeModeAutoRB)
        {
            // Charge port mode 0 is shown as auto and 1 as on; onResume checks neither button for
            // any other value.
            userSettings.cevoChargePortMode = 0;
            needsSave = true;
        }
        else if (view == usbChargeModeOnRB)
        {
            userSettings.cevoChargePortMode = 1;
            needsSave = true;
        }
        else if (view == alignWithSkyAlignRB)
        {
            // Alignment type codes: 0 sky, 1 manual, 2 equatorial, 3 StarSense auto, 4 StarSense
            // manual. Every choice also sets the wedge alignment flag, which is true only for the
            // wedge button.
            settings.setScopeCEAlignmentType(0);
            settings.setScopeCEWedgeAlignment(false);
            needsSave = true;
        }
        else if (view == alignWithManualAlignRB)
        {
            settings.setScopeCEAlignmentType(1);
            settings.setScopeCEWedgeAlignment(false);
            needsSave = true;
        }
        else if (view == alignWithEquatorialAlignRB)
        {
            settings.setScopeCEAlignmentType(2);
            settings.setScopeCEWedgeAlignment(false);
            needsSave = true;
        }
        else if (view == alignWithWedgeAlignRB)
        {
            // Wedge alignment shares type 2 with equatorial and differs only by the wedge flag;
            // onResume uses that flag to decide which of the two buttons to check.
            settings.setScopeCEAlignmentType(2);
            settings.setScopeCEWedgeAlignment(true);
            needsSave = true;
        }
        else if (view == alignWithStarSenseAutoRB)
        {
            settings.setScopeCEAlignmentType(3);
            settings.setScopeCEWedgeAlignment(false);
            needsSave = true;
        }
        else if (view == alignWithStarSenseManualRB)
        {
            settings.setScopeCEAlignmentType(4);
            settings.setScopeCEWedgeAlignment(false);
            needsSave = true;
        }
        else if (view == alignWithStarSenseWedgeCB)
        {
            // The StarSense wedge option is kept apart from the wedge alignment flag; onPause
            // picks one of the two depending on whether the scope can do StarSense.
            settings.setScopeCEStarSenseWedgeEnabled(alignWithStarSenseWedgeCB.isChecked());
            needsSave = true;
        }
        else if (view == hibernateEnabledCB)
        {
            settings.setScopeCEHibernateEnabled(hibernateEnabledCB.isChecked());
            needsSave = true;
        }
        else if (view == fastSlewRateEnabledCB)
        {
            // Enabling the fast slew rate also enables or disables its seek bar, mirroring what
            // onResume does from the stored value.
            userSettings.fastSlewRateEnabled = fastSlewRateEnabledCB.isChecked();
            fastSlewRateSeekBar.setEnabled(userSettings.fastSlewRateEnabled);
            needsSave = true;
        }
        else if (view == raSlewLimitEnabledCB)
        {
            // Both RA limit seek bars follow the check box, the same way onResume sets them.
            userSettings.raLimitsEnabled = raSlewLimitEnabledCB.isChecked();
            raSlewLimitMinSeekBar.setEnabled(userSettings.raLimitsEnabled);
            raSlewLimitMaxSeekBar.setEnabled(userSettings.raLimitsEnabled);
            needsSave = true;
        }
        else if (view == trackRAOnlyCB)
        {
            // Stored in settings and passed to celestronOnConnect in onPause as the RA-only
            // tracking argument.
            settings.setScopeCETrackRAOnly(trackRAOnlyCB.isChecked());
            needsSave = true;
        }
        else if (view == cordWrapEnabledCB)
        {
            settings.setScopeCECordWrapEnabled(cordWrapEnabledCB.isChecked());
            needsSave = true;
        }
        else if (view == tiltToSlewCB)
        {
            // Tilt to slew goes to settings only; it is not among the values onPause sends to the
            // scope.
            settings.setScopeTiltToSlew(tiltToSlewCB.isChecked());
            needsSave = true;
        }
    }

    /**
     * Inflates the layout, loads scope data, binds and registers every widget, hides unsupported
     * sections and prepares the status timer without starting it; onResume fills the widgets and
     * starts the timer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        helpFilename = "Celestron Wi-Fi.html";

        mainView = inflater.inflate(R.layout.settings_scopecesetupandcontrol, container, false);

        installCustomTitle(getString(R.string.cescope_title_setupcontrol));

        // Easier to get values directly from the Telescope Config and User Settings

        userSettings = new UserSettings();
        telescopeConfig = new TelescopeConfig();

        // Scope data is loaded only for an open Celestron AUX connection. Otherwise userSettings
        // and telescopeConfig remain newly constructed, settings stays unassigned until onResume,
        // and the default config flags decide what buildSections hides.
        if (Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX && Telescope.isTelescopeOpen())
        {
            Telescope.loadCelestronUserSettings(userSettings);
            Telescope.getTelescopeConfiguration(telescopeConfig);
            // Replaces the upper bound of the fast slew bar with the scope's own maximum before
            // any position is converted; onResume and onProgressChanged both convert with it.
            FAST_SLEW_RATE_MAX = userSettings.fastSlewRateMax;
            settings = SkySafariActivity.currentInstance.settings;
            // Lets settings be adjusted to the loaded configuration and user settings before
            // onResume reads them into the widgets.
            settings.adjustSettingsForCelestronAuxConfig(telescopeConfig, userSettings);
            skipSettings = true;  // settings already loaded, so onResume doesn't need to load them
        }

        // Every view found here is used without a null check, so each id must exist in the
        // inflated layout or registering its listener fails.
        batteryStatusTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_batteryStatusTV);
        trayLightingSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_trayLightingSeekBar);
        trayLightingValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_trayLightingValueTV);
        mountLightingSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_mountLightingSeekBar);
        mountLightingValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_mountLightingValueTV);
        moveToSwitchesBtn = (Button)mainView.findViewById(R.id.settingsCESetupAndControl_moveToSwitchesBtn);
        goToHomeBtn = (Button)mainView.findViewById(R.id.settingsCESetupAndControl_goToHomeBtn);
        setHomeBtn = (Button)mainView.findViewById(R.id.settingsCESetupAndControl_setHomeBtn);

        trayLightingSeekBar.setOnSeekBarChangeListener(this);
        mountLightingSeekBar.setOnSeekBarChangeListener(this);
        moveToSwitchesBtn.setOnClickListener(this);
        goToHomeBtn.setOnClickListener(this);
        setHomeBtn.setOnClickListener(this);

        trackingRateSiderealRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateSiderealRB);
        trackingRateSolarRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateSolarRB);
        trackingRateLunarRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateLunarRB);
        trackingRateOffRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_trackingRateOffRB);
        trackRAOnlyCB = (CheckBox)mainView.findViewById(R.id.settingsCESetupAndControl_trackRAOnlyCB);

        trackingRateSiderealRB.setOnClickListener(this);
        trackingRateSolarRB.setOnClickListener(this);
        trackingRateLunarRB.setOnClickListener(this);
        trackingRateOffRB.setOnClickListener(this);
        trackRAOnlyCB.setOnClickListener(this);

        alignWithSkyAlignRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_alignWithSkyAlignRB);
        alignWithManualAlignRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_alignWithManualAlignRB);
        alignWithEquatorialAlignRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_alignWithEquatorialAlignRB);
        alignWithWedgeAlignRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_alignWithWedgeAlignRB);
        alignWithStarSenseAutoRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_alignWithStarSenseAutoRB);
        alignWithStarSenseManualRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_alignWithStarSenseManualRB);
        alignWithStarSenseWedgeCB = (CheckBox)mainView.findViewById(R.id.settingsCESetupAndControl_alignWithStarSenseWedgeCB);
        calibrationInfoTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_calibrationInfoTV);
        hibernateEnabledCB = (CheckBox)mainView.findViewById(R.id.settingsCESetupAndControl_hibernateEnabledCB);

        alignWithSkyAlignRB.setOnClickListener(this);
        alignWithManualAlignRB.setOnClickListener(this);
        alignWithEquatorialAlignRB.setOnClickListener(this);
        alignWithWedgeAlignRB.setOnClickListener(this);
        alignWithStarSenseAutoRB.setOnClickListener(this);
        alignWithStarSenseManualRB.setOnClickListener(this);
        alignWithStarSenseWedgeCB.setOnClickListener(this);
        hibernateEnabledCB.setOnClickListener(this);

        slewLimitMinSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMinSeekBar);
        slewLimitMaxSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMaxSeekBar);
        slewLimitMinValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMinValueTV);
        slewLimitMaxValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_slewLimitMaxValueTV);
        raSlewLimitEnabledCB = (CheckBox)mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitsEnabledCB);
        raSlewLimitMinSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMinSeekBar);
        raSlewLimitMinValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMinValueTV);
        raSlewLimitMaxSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMaxSeekBar);
        raSlewLimitMaxValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_raSlewLimitMaxValueTV);

        raSlewLimitEnabledCB.setOnClickListener(this);
        slewLimitMinSeekBar.setOnSeekBarChangeListener(this);
        slewLimitMaxSeekBar.setOnSeekBarChangeListener(this);
        raSlewLimitMinSeekBar.setOnSeekBarChangeListener(this);
        raSlewLimitMaxSeekBar.setOnSeekBarChangeListener(this);

        backlashAltSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_backlashAltSeekBar);
        backlashAzmSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_backlashAzmSeekBar);
        backlashAltValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_backlashAltValueTV);
        backlashAzmValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_backlashAzmValueTV);

        backlashAltSeekBar.setOnSeekBarChangeListener(this);
        backlashAzmSeekBar.setOnSeekBarChangeListener(this);

        raAzAxisApproachDefaultRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_raAzAxisApproachDirectionDefaultRB);
        raAzAxisApproachReversedRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_raAzAxisApproachDirectionReversedRB);
        raAzAxisApproachDefaultRB.setOnClickListener(this);
        raAzAxisApproachReversedRB.setOnClickListener(this);

        decAltAxisApproachDefaultRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_decAltApproachDirectionDefaultRB);
        decAltAxisApproachReversedRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_decAltApproachDirectionReversedRB);
        decAltAxisApproachDefaultRB.setOnClickListener(this);
        decAltAxisApproachReversedRB.setOnClickListener(this);

        externalPowerRatingSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_externalPowerSeekBar);
        externalPowerRatingValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_externalPowerValueTV);

        usbChargeModeAutoRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_usbChargeModeAutoRB);
        usbChargeModeOnRB = (RadioButton)mainView.findViewById(R.id.settingsCESetupAndControl_usbChargeModeOnRB);

        tiltToSlewCB = (CheckBox)mainView.findViewById(R.id.settingsCESetupAndControl_tiltToSlewCB);
        cordWrapEnabledCB = (CheckBox)mainView.findViewById(R.id.settingsCESetupAndControl_cordWrapEnabledCB);
        fastSlewRateEnabledCB = (CheckBox)mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateEnabledCB);
        fastSlewRateSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateSeekBar); 
        fastSlewRateValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_maxSlewRateValueTV);

        raGuideRateSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_raGuideRateSeekBar);
        raGuideRateValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_raGuideRateValueTV);
        decGuideRateSeekBar = (SeekBar)mainView.findViewById(R.id.settingsCESetupAndControl_decGuideRateSeekBar);
        decGuideRateValueTV = (TextView)mainView.findViewById(R.id.settingsCESetupAndControl_decGuideRateValueTV);

        externalPowerRatingSeekBar.setOnSeekBarChangeListener(this);

        usbChargeModeAutoRB.setOnClickListener(this);
        usbChargeModeOnRB.setOnClickListener(this);

        tiltToSlewCB.setOnClickListener(this);
        cordWrapEnabledCB.setOnClickListener(this);
        fastSlewRateEnabledCB.setOnClickListener(this);
        fastSlewRateSeekBar.setOnSeekBarChangeListener(this);

        raGuideRateSeekBar.setOnSeekBarChangeListener(this);
        decGuideRateSeekBar.setOnSeekBarChangeListener(this);

        // Runs only after every widget is bound, because it hides views through these fields.
        buildSections();

        Utility.colorize(mainView, true, false);

        // Set up 5-second timer to update equipment info also
        // Can be stopped and re-started via the start and stop methods.

        updateTimer = new Handler();

        // Re-posts itself every 5000 ms while updateTimerRunning is true; checking the flag first
        // means a run that happens after stopUpdateTimer neither updates nor re-posts.
        updateTimerTask = new Runnable()
        {
            @Override
            public void run() 
            {
                if (updateTimerRunning)
                {
                    updateScopeStatus();
                    updateTimer.postDelayed(updateTimerTask, 5000);
                }
            }
        };

        return mainView;
    }

    /**
     * Stops the status poll, then, if the user changed something and an AUX scope is still open,
     * stores userSettings in the scope and re-sends key options from settings. A failure at either
     * step shows the same long toast. needsSave is cleared even after a failure, so those edits
     * are not resent on a later pause unless changed again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        stopUpdateTimer();

        if (needsSave && Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX && Telescope.isTelescopeOpen())
        {
            int ret = Telescope.storeCelestronUserSettings(userSettings);
            if (ret == 0)
            {
                // Re-send the key settings to get them into the controller
                int trackingMode = settings.getScopeCETrackingRate();
                // Maps the settings tracking code to the controller's mode: solar 2 becomes 1,
                // lunar 3 becomes 2, and sidereal 1 or off 0 become 0. Tracking itself is turned
                // on only for a non-zero code, so lunar sends enabled with mode 2 and off sends
                // disabled with mode 0.
                int cevoTrackingMode;
                if (trackingMode == 2)
                    cevoTrackingMode = 1;
                else if (trackingMode == 3)
                    cevoTrackingMode = 2;
                else
                    cevoTrackingMode = 0;
                int alignType = settings.getScopeCEAlignmentType();
                // The configuration is read again into a local that shadows the field, and only
                // its StarSense flag is used below.
                TelescopeConfig telescopeConfig = new TelescopeConfig();
                Telescope.getTelescopeConfiguration(telescopeConfig);
                // With StarSense the wedge comes from the StarSense wedge check box; without it,
                // from the wedge alignment flag set by the wedge radio button. Example: a
                // StarSense scope with the check box cleared sends false even if the wedge
                // alignment flag is true.
                boolean wedgeAlign = ((telescopeConfig.telCanDoStarSenseB && settings.isScopeCEStarSenseWedgeEnabled()) ||
                                      (!telescopeConfig.telCanDoStarSenseB && settings.getScopeCEWedgeAlignment()));
                // Re-sends tracking, alignment, cord wrap, slew limits, RA-only tracking and
                // wedge; a non-zero result is treated as failure, like the store call above.
                ret = Telescope.celestronOnConnect(trackingMode != 0, cevoTrackingMode,
                                                   alignType, settings.isScopeCECordWrapEnabled(),
                                                   settings.getScopeCESlewLimitMin(), 
                                                   settings.getScopeCESlewLimitMax(), 
                                                   settings.isScopeCETrackRAOnly(), wedgeAlign);
                if (ret != 0)
                {
                    Toast toast = Toast.makeText(getActivity(),
                                                 getString(R.string.cescope_error_telescopesettings) +
                                                 getString(R.string.cescope_error_checkpowerandconnection),
                                                 Toast.LENGTH_LONG);
                    // Both failure toasts are placed at the top left, offset 150 pixels down.
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 150);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(getActivity(),
                                             getString(R.string.cescope_error_telescopesettings) +
                                             getString(R.string.cescope_error_checkpowerandconnection),
                                             Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 150);
                toast.show();
            }

            needsSave = false;
        }

        // Runs on every pause, even when no scope is open or nothing changed.
        settings.saveToDefaults();
    }

    /**
     * Converts a seek bar position into the stored value, writes it to userSettings or settings,
     * and updates the matching label. The position is read from the bar itself, so progressRaw is
     * ignored and callers must set the bar's progress first.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progressRaw, boolean fromUser)
    {
        int progress = seekBar.getProgress();

        if (seekBar == backlashAltSeekBar)
        {
            userSettings.backlashAlt = progress;
            backlashAltValueTV.setText(String.valueOf(progress));
        }
        else if (seekBar == backlashAzmSeekBar)
        {
            userSettings.backlashAzm = progress;
            backlashAzmValueTV.setText(String.valueOf(progress));
        }
        else if (seekBar == slewLimitMinSeekBar)
        {
            // Altitude slew limits store the raw position as degrees with no scaling, unlike the
            // RA limits below, and show it with a degree sign.
            settings.setScopeCESlewLimitMin(progress);
            slewLimitMinValueTV.setText(String.valueOf(progress) + "\u00ba");
        }
        else if (seekBar == slewLimitMaxSeekBar)
        {
            settings.setScopeCESlewLimitMax(progress);
            slewLimitMaxValueTV.setText(String.valueOf(progress) + "\u00ba");
        }
        else if (seekBar == trayLightingSeekBar)
        {
            userSettings.cevoTrayLighting = progress;
            trayLightingValueTV.setText(String.valueOf(progress));
        }
        else if (seekBar == mountLightingSeekBar)
        {
            userSettings.cevoMountlighting = progress;
            mountLightingValueTV.setText(String.valueOf(progress));
        }
        else if (seekBar == externalPowerRatingSeekBar)
        {
            // Example: position 50 gives 2 + 3 × 50/99 ≈ 3.515, stored unrounded and shown as
            // 3.52A.
            float extPower = floatForSeekBarInt(progress, EXT_POWER_MIN, EXT_POWER_MAX);
            userSettings.cevoMaxCurrent = extPower;
            externalPowerRatingValueTV.setText(String.format("%.2fA", extPower));
        }
        else if (seekBar == fastSlewRateSeekBar)
        {
            // Converts with FAST_SLEW_RATE_MAX as replaced in onCreateView. Example with the
            // default range 0.25 to 6.0: position 0 gives 0.25 and position 99 gives 6.0, shown
            // with one decimal.
            float slewRate = floatForSeekBarInt(progress, FAST_SLEW_RATE_MIN, FAST_SLEW_RATE_MAX);
            userSettings.fastSlewRate = slewRate;
            fastSlewRateValueTV.setText(String.format("%.1f", slewRate));
        }
        else if (seekBar == raGuideRateSeekBar)
        {
            // Guide rates are stored and shown as the raw position, with no scaling.
            userSettings.guideRateRa = progress;
            raGuideRateValueTV.setText(String.format("%d", progress));
        }
        else if (seekBar == decGuideRateSeekBar)
        {
            userSettings.guideRateDec = progress;
            decGuideRateValueTV.setText(String.format("%d", progress));
        }
        else if (seekBar == raSlewLimitMinSeekBar)
        {
            // RA limits are rounded to whole degrees. Example: position 33 gives -20 + 60 × 33/99
            // = 0, and position 50 gives about 10.3, stored and shown as 10.
            float raSlewLimitMin = floatForSeekBarInt(progress, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX);
            userSettings.raLimitMin = Math.round(raSlewLimitMin);
            raSlewLimitMinValueTV.setText(String.format("%d", Math.round(raSlewLimitMin)));
        }
        else if (seekBar == raSlewLimitMaxSeekBar)
        {
            float raSlewLimitMax = floatForSeekBarInt(progress, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX);
            userSettings.raLimitMax = Math.round(raSlewLimitMax);
            raSlewLimitMaxValueTV.setText(String.format("%d", Math.round(raSlewLimitMax)));
        }

        // Calls from onResume and programmatic setProgress pass false, so filling the widgets
        // never marks the screen as changed.
        if (fromUser)
            needsSave = true;
    }

    /**
     * Fills every widget from settings and userSettings, refreshes the labels, shows the StarSense
     * calibration when its view is visible, and starts status polling. settings is assigned here
     * only when onCreateView did not already do so.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (!skipSettings)
        {
            settings = SkySafariActivity.currentInstance.settings;
            skipSettings = false;
        }

        // Float-valued options get their positions through seekBarIntForFloat; integer options are
        // set on their bars directly.
        int trayLighting = 0, mountLighting = 0, tempSeekBarInt;

        // Example: cevoMaxCurrent 3.5 maps to round(1.5 × 99 / 3) = round(49.5) = 50.
        tempSeekBarInt = seekBarIntForFloat(userSettings.cevoMaxCurrent, EXT_POWER_MIN, EXT_POWER_MAX);
        int maxAdjustRate = seekBarIntForFloat(userSettings.fastSlewRate, FAST_SLEW_RATE_MIN, FAST_SLEW_RATE_MAX);
        trayLighting = userSettings.cevoTrayLighting;
        mountLighting = userSettings.cevoMountlighting;

        trayLightingSeekBar.setProgress(trayLighting);
        mountLightingSeekBar.setProgress(mountLighting);

        externalPowerRatingSeekBar.setProgress(tempSeekBarInt);
        usbChargeModeAutoRB.setChecked((userSettings.cevoChargePortMode == 0));
        usbChargeModeOnRB.setChecked((userSettings.cevoChargePortMode == 1));

        // Alignment type 2 checks either the equatorial or the wedge button depending on the wedge
        // alignment flag, matching how onClick stored them.
        alignWithSkyAlignRB.setChecked((settings.getScopeCEAlignmentType() == 0));
        alignWithManualAlignRB.setChecked((settings.getScopeCEAlignmentType() == 1));
        alignWithEquatorialAlignRB.setChecked((settings.getScopeCEAlignmentType() == 2 &&
                                               !settings.getScopeCEWedgeAlignment()));
        alignWithWedgeAlignRB.setChecked((settings.getScopeCEAlignmentType() == 2 &&
                                          settings.getScopeCEWedgeAlignment()));
        alignWithStarSenseAutoRB.setChecked((settings.getScopeCEAlignmentType() == 3));
        alignWithStarSenseManualRB.setChecked((settings.getScopeCEAlignmentType() == 4));
        alignWithStarSenseWedgeCB.setChecked(settings.isScopeCEStarSenseWedgeEnabled());
        hibernateEnabledCB.setChecked(settings.isScopeCEHibernateEnabled());
        fastSlewRateEnabledCB.setChecked(userSettings.fastSlewRateEnabled);
        fastSlewRateSeekBar.setEnabled(userSettings.fastSlewRateEnabled);
        fastSlewRateSeekBar.setProgress(maxAdjustRate);

        raAzAxisApproachDefaultRB.setChecked(!userSettings.reverseApproachDirectionAzm);
        raAzAxisApproachReversedRB.setChecked(userSettings.reverseApproachDirectionAzm);
        decAltAxisApproachDefaultRB.setChecked(!userSettings.reverseApproachDirectionAlt);
        decAltAxisApproachReversedRB.setChecked(userSettings.reverseApproachDirectionAlt);

        int trackingRate = settings.getScopeCETrackingRate();
        trackingRateSiderealRB.setChecked((trackingRate == 1));
        trackingRateSolarRB.setChecked((trackingRate == 2));
        trackingRateLunarRB.setChecked((trackingRate == 3));
        trackingRateOffRB.setChecked((trackingRate == 0));
        trackRAOnlyCB.setChecked(settings.isScopeCETrackRAOnly());

        // Example: raLimitMin 0 maps to round(20 × 99 / 60) = 33, which onProgressChanged turns
        // back into 0.
        int raSlewLimitMinSeekBarInt = seekBarIntForFloat(userSettings.raLimitMin, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX);
        int raSlewLimitMaxSeekBarInt = seekBarIntForFloat(userSettings.raLimitMax, RA_SLEW_LIMIT_MIN, RA_SLEW_LIMIT_MAX);

        backlashAltSeekBar.setProgress(userSettings.backlashAlt);
        backlashAzmSeekBar.setProgress(userSettings.backlashAzm);
        slewLimitMinSeekBar.setProgress(settings.getScopeCESlewLimitMin());
        slewLimitMaxSeekBar.setProgress(settings.getScopeCESlewLimitMax());

        raSlewLimitEnabledCB.setChecked(userSettings.raLimitsEnabled);
        raSlewLimitMinSeekBar.setProgress(raSlewLimitMinSeekBarInt);
        raSlewLimitMinSeekBar.setEnabled(userSettings.raLimitsEnabled);
        raSlewLimitMaxSeekBar.setProgress(raSlewLimitMaxSeekBarInt);
        raSlewLimitMaxSeekBar.setEnabled(userSettings.raLimitsEnabled);

        tiltToSlewCB.setChecked(settings.isScopeTiltToSlew());
        cordWrapEnabledCB.setChecked(settings.isScopeCECordWrapEnabled());

        raGuideRateSeekBar.setProgress(userSettings.guideRateRa);
        decGuideRateSeekBar.setProgress(userSettings.guideRateDec);

        // Do an update so all the value TVs reflect the seek bar positions
        onProgressChanged(backlashAltSeekBar, backlashAltSeekBar.getProgress(), false);
        onProgressChanged(backlashAzmSeekBar, backlashAzmSeekBar.getProgress(), false);
        onProgressChanged(slewLimitMinSeekBar, slewLimitMinSeekBar.getProgress(), false);
        onProgressChanged(slewLimitMaxSeekBar, slewLimitMaxSeekBar.getProgress(), false);
        // setProgress above already fires the listener when a position changes; these explicit
        // calls also cover bars whose position stayed the same. The position argument passed here
        // is not used by onProgressChanged.
        onProgressChanged(externalPowerRatingSeekBar, tempSeekBarInt, false);
        onProgressChanged(raSlewLimitMinSeekBar, raSlewLimitMinSeekBarInt, false);
        onProgressChanged(raSlewLimitMaxSeekBar, raSlewLimitMaxSeekBarInt, false);

        onProgressChanged(raGuideRateSeekBar, raGuideRateSeekBar.getProgress(), false);
        onProgressChanged(decGuideRateSeekBar, decGuideRateSeekBar.getProgress(), false);

        // Calibration text is filled only when buildSections left the view visible, that is when
        // the scope can do StarSense; the two centroid values fill the string resource's format.
        if (calibrationInfoTV.getVisibility() == View.VISIBLE)
        {
            MutableInt centroidX = new MutableInt();
            MutableInt centroidY = new MutableInt();
            Telescope.getStarSenseCalibratedCentroid(centroidX, centroidY);
            calibrationInfoTV.setText(String.format(getString(R.string.cescope_calibrationinfo),
                                                    centroidX.value, centroidY.value));
        }

        // One immediate update so the battery line is current before the first 5-second tick.
        updateScopeStatus();
        startUpdateTimer();
    }

    /**
     * Inverse of floatForSeekBarInt: scales value within min..max onto 0..99 and rounds to the
     * nearest position; values outside min..max give positions below 0 or above 99.
     */
    private int seekBarIntForFloat(float value, float min, float max)
    {
        return Math.round(((value - min) * 99f) / (max - min));
    }

    /**
     * Touch start and stop need no handling; all work happens in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Handler and repeating task are created in onCreateView; updateTimerRunning gates both the
     * first post and each re-post.
     */
    private Handler updateTimer;
    private Runnable updateTimerTask;
    private boolean updateTimerRunning;

    /**
     * Starts polling once, and only after onCreateView created the Handler; the timer's first
     * status update comes 5 seconds later.
     */
    public void startUpdateTimer()
    {
        if (!updateTimerRunning && updateTimer != null)
        {
            updateTimerRunning = true;
            updateTimer.postDelayed(updateTimerTask, 5000);
        }
    }

    /**
     * Clears the flag before removing the pending task, so a run already under way does not
     * re-post.
     */
    public void stopUpdateTimer()
    {
        if (updateTimerRunning)
        {
            updateTimerRunning = false;
            updateTimer.removeCallbacks(updateTimerTask); 
        }
    }

    /**
     * Shows battery state from the scope's status when connected, else a not-connected message.
     * Codes outside the mapped ones leave that part empty. Example: status 1, level 2 and 12.3 V
     * give the charging text, then " - 12.30V (", the high text and ")".
     */
    private void updateScopeStatus()
    {
        if (Telescope.isTelescopeOpen())
        {
            CEVOScopeStatus status = new CEVOScopeStatus();
            Telescope.getCEVOTelescopeStatus(status);

            String batteryLevel = "", chargeStatus = "";

            // Battery level codes 0 to 2 map to the low, medium and high strings.
            if (status.batteryLevel == 0)
                batteryLevel = getString(R.string.cescope_battery_low);
            else if (status.batteryLevel == 1)
                batteryLevel = getString(R.string.cescope_battery_medium);
            else if (status.batteryLevel == 2)
                batteryLevel = getString(R.string.cescope_battery_high);

            // Charge status codes 0 to 3 map to discharging, charging, charged and fault.
            if (status.batteryStatus == 0)
                chargeStatus = getString(R.string.cescope_battery_discharging);
            else if (status.batteryStatus == 1)
                chargeStatus = getString(R.string.cescope_battery_charging);
            else if (status.batteryStatus == 2)
                chargeStatus = getString(R.string.cescope_battery_charged);
            else if (status.batteryStatus == 3)
                chargeStatus = getString(R.string.cescope_battery_fault);

            batteryStatusTV.setText(String.format("%s - %.2fV (%s)", chargeStatus, 
                                    status.batteryVoltage, batteryLevel));
        }
        else
            batteryStatusTV.setText(R.string.generic_app_notconnected);
    }

    // SeekBar position / 99 (for min 0/max 99) times the range + low end of range
    private float floatForSeekBarInt(int value, float min, float max)
    {
        // Example: value 0 returns min and value 99 gives ratio 1 and returns max; in the RA
        // range, value 33 gives -20 + 60 × 0.3333 = 0.
        float ratio = value / 99.0f;
        return min + ((max - min) * ratio);
    }

    /**
     * Empty; no text input on this screen is handled here.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
