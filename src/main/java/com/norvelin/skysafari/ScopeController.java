package com.norvelin.skysafari;

import android.view.View;

import com.norvelin.skysafari.scope.TelescopeConfig;

/**
 * Controller of the telescope panel: the slew pads, the tilt-to-slew button and the alignment
 * state that the activity polls. No telescope can be opened in this build, so the panel stays
 * idle: it keeps its state and enables the pads only while a telescope is open.
 */
public class ScopeController {
    MutableInt curAlignStepObj = new MutableInt();
    MutableInt curAisCameraStateObj = new MutableInt();
    MutableInt curAlignGotoStateObj = new MutableInt();
    MutableInt curStarSenseAlignStateObj = new MutableInt();
    MutableInt lastPlateCountObj = new MutableInt();

    /** Set by the slew pads while one is held down. */
    boolean moving;

    private final SkySafariActivity skySafari;
    private boolean ceNeedsAlignment;

    public ScopeController(SkySafariActivity skySafari) {
        this.skySafari = skySafari;
    }

    public void onResume() {
        updateScopeController();
    }

    public void adjustScopeControlColor() {
        Utility.colorize(skySafari.scopeControlView, false, true);
    }

    public void connectionChanged() {
        enableButtons();
    }

    public void connectionChangedB() {
        enableButtons();
    }

    public void enableButtons() {
        boolean open = Telescope.isTelescopeOpen();
        skySafari.scopeLeftSlewPad.setEnabled(open);
        skySafari.scopeRightSlewPad.setEnabled(open);
        skySafari.scopeTiltToSlewBtn.setEnabled(open);
    }

    public void updateScopeController() {
        enableButtons();
        skySafari.scopeTiltToSlewBtn.setSelected(isTiltToSlewOn());
    }

    public void updateAlignStatus() {
    }

    public void resetCancelButton() {
    }

    public void showSlewButtons() {
        getSlewRatePanel().setVisibility(View.VISIBLE);
    }

    public void updateSelectedObject() {
    }

    public void setCENeedsAlignment(boolean needsAlignment) {
        ceNeedsAlignment = needsAlignment;
    }

    public boolean getCENeedsAlignment() {
        return ceNeedsAlignment;
    }

    public boolean doingCEAlignment() {
        return false;
    }

    /** No alignment runs without a telescope, so the state stays at its start (0). */
    public int getCEVOAlignState() {
        return 0;
    }

    public void disableUIForStarSense(boolean disable) {
        getSlewRatePanel().setEnabled(!disable);
    }

    public void saveCelestronAuxAlignmentFile() {
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isTiltToSlewOn() {
        return skySafari.settings.isScopeTiltToSlew();
    }

    public void tiltToSlewChanged() {
        if (!isTiltToSlewOn())
            skySafari.scopeTiltToSlewBtn.stopTiltToSlew();
        updateScopeController();
    }

    public void scopeCoordSystemChanged() {
        skySafari.chartView.setNeedsDisplay();
    }

    public void startASPA() {
    }

    public TelescopeConfig getTelescopeConfig() {
        TelescopeConfig config = new TelescopeConfig();
        Telescope.getTelescopeConfiguration(config);
        return config;
    }

    /** The holder of the slew pads. */
    public View getSlewRatePanel() {
        return skySafari.findViewById(R.id.scopeSlewPadHolder);
    }
}
