/*
 * Builds a title bar, a value label and a 1000-step SeekBar whose position maps linearly onto
 * minimum to maximum. User moves write the value under the renderer lock and redraw the chart; the
 * label shows degrees or a percentage.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider that adjusts one chart property, named by propertyName: "constellationIntensity" (0 to
 * 100 %) or "scopeFieldRotation" (-180° to 180°). Each move applies the value at once and redraws
 * the chart. While the slider is shown the activity is in live adjust, so the chart's timers and
 * popups stay as they are.
 */
public class LiveAdjustFragment extends CustomTitleFragment implements SeekBar.OnSeekBarChangeListener {
    private static final int STEPS = 1000;

    String propertyName;
    String title;

    private TextView valueLabel;
    private float minimum, maximum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout layout = FragmentLayout.withTitleBar(inflater);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainView = layout;
        installCustomTitle(title != null ? title : "");

        // Any propertyName other than scopeFieldRotation, null included, is treated as
        // constellation intensity, stored as a fraction from 0 to 1.
        if ("scopeFieldRotation".equals(propertyName)) {
            minimum = -180.0f;
            maximum = 180.0f;
        } else {
            minimum = 0.0f;
            maximum = 1.0f;
        }
        valueLabel = new TextView(getActivity());
        valueLabel.setTextSize(18.0f);
        valueLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(valueLabel);
        SeekBar seekBar = new SeekBar(getActivity());
        seekBar.setMax(STEPS);
        // Maps the current value onto the slider: a rotation of 45° gives (45 + 180) / 360 * 1000
        // = 625.
        seekBar.setProgress(Math.round((getValue() - minimum) / (maximum - minimum) * STEPS));
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar);
        showValue();

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set only while this screen is resumed and is cleared again in onPause.
        SkySafariActivity.currentInstance.doingLiveAdjust = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        SkySafariActivity.currentInstance.doingLiveAdjust = false;
    }

    private float getValue() {
        if ("scopeFieldRotation".equals(propertyName))
            return SkySafariActivity.currentInstance.settings.getScopeFieldRotation();
        return SkyChart.getConstellationIntensity();
    }

    private void setValue(float value) {
        ChartView chartView = SkySafariActivity.currentInstance.chartView;
        // Takes the renderer's lock, the same one RightPopupController holds when setting the
        // field angle, before changing the value.
        synchronized (chartView.renderer) {
            if ("scopeFieldRotation".equals(propertyName))
                SkySafariActivity.currentInstance.settings.setScopeFieldRotation(value);
            else
                SkyChart.setConstellationIntensity(value);
        }
        chartView.setNeedsDisplay();
    }

    private void showValue() {
        if ("scopeFieldRotation".equals(propertyName))
            valueLabel.setText(String.format(getString(R.string.setscopedisplay_rotationangle), getValue()));
        else
            valueLabel.setText(String.format(getString(R.string.setconst_intensityvalue), getValue() * 100.0f));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes not made by the user are ignored, so setting the slider's position in code
        // writes nothing back.
        if (fromUser) {
            // Progress 500 gives -180 + 360 * 500 / 1000 = 0° for rotation, or 0.5 for intensity.
            setValue(minimum + (maximum - minimum) * progress / STEPS);
            showValue();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // SettingsMainFragment.updateIfNeeded runs once when the finger lifts, not on every step
        // of the drag.
        SettingsMainFragment.updateIfNeeded();
    }
}
