/*
 * Measures how far the chart's time, SkyChart's Julian date in days, moves when the time-flow
 * panel's buttons are used. The five action buttons act as flow back, step back, now, step forward
 * and flow forward, going by what the tests expect of indices 0 to 4. A flow is timed by advancing
 * the main looper's clock with ShadowLooper, so its speed is read over simulated milliseconds.
 * Step size comes from the multiplier and its unit; tapping a field of the time label sets the
 * unit too. The label is drawn before a tap so the touch lands on the text where the screen shows
 * it.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Changing the chart's time with the time-flow panel. */
public class TimeFlowTest extends AppTestCase {

    /**
     * A minute in days: 1/1440, since a day has 1440 minutes.
     */
    private static final double MINUTE = 1 / 1440.0;

    private View button(int index) {
        return activity.timeFlowActionBtns[index];
    }

    /** Days the chart's time moves while fn runs. */
    private double daysMovedBy(Runnable fn) {
        double before = SkyChart.getJulianDate();
        fn.run();
        return SkyChart.getJulianDate() - before;
    }

    private double flowFor(int millis) {
        // Runs whatever the looper has due within millis of simulated time, such as the repeated
        // steps of a flow.
        return daysMovedBy(() -> ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS));
    }

    /** Taps the label's field that shows text, after drawing it as the screen does. */
    private void tapTimeField(String text) {
        SelectableTimeLabel label = activity.timeFlowTimeLabel;
        // Drawing first makes the label's text and layout match the screen before offsets are
        // taken from getLayout.
        label.draw(new Canvas(Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888)));
        // where the screen shows the field's first character
        String shown = label.getText().toString();
        // The 2 pixels move the touch inside the field's first glyph rather than onto its left
        // edge.
        float x = label.getTotalPaddingLeft() + label.getLayout().getPrimaryHorizontal(shown.indexOf(text)) + 2;
        touch(label, MotionEvent.ACTION_DOWN, x, label.getHeight() / 2f);
        touch(label, MotionEvent.ACTION_UP, x, label.getHeight() / 2f);
    }

    @Test
    public void stepsFlowsAndReturnsToNow() throws Exception {
        startApp();
        activity.findViewById(R.id.toolbar_timeflow).performClick();
        assertEquals(View.VISIBLE, activity.timeFlowView.getVisibility());
        assertEquals("1 Minute", activity.timeFlowMultiplierBtn.getText().toString());

        String before = activity.dateTimeLabel.getText().toString();
        // One step forward at the default multiplier moves exactly one minute and leaves real
        // time.
        assertEquals(MINUTE, daysMovedBy(() -> button(3).performClick()), 1e-9);
        assertFalse(activity.settings.isRealTime());
        assertFalse(before.equals(activity.dateTimeLabel.getText().toString()));

        // Flow runs step after step until pressed again
        button(4).performClick();
        // In one second of simulated time the flow moves at least ten minutes, so it steps more
        // than once.
        assertTrue(flowFor(1000) >= 10 * MINUTE);
        button(4).performClick();
        // A second press stops it: the clock advancing moves the chart not at all.
        assertEquals(0, flowFor(1000), 0);

        // the day field of the time label makes a step a day
        tapTimeField(activity.timeFlowTimeLabel.getText().toString().split(" ")[2].replace(",", ""));
        assertEquals("1 Day", activity.timeFlowMultiplierBtn.getText().toString());
        assertEquals(-1, daysMovedBy(() -> button(1).performClick()), 1e-9);

        button(2).performClick();
        assertTrue(activity.settings.isRealTime());
        // Back to now within 5 seconds, 5/86400 of a day.
        assertEquals(AstroLib.AACurrentUTC(), SkyChart.getJulianDate(), 5 / 86400.0);
    }

    @Test
    public void aStepIsOneUnitWithTheMultiplierKeptAtOne() throws Exception {
        startApp();
        // a settings file from another edition may carry another multiplier
        activity.settings.setTimeFlowMultiplier(10);
        activity.findViewById(R.id.toolbar_timeflow).performClick();
        activity.timeFlowMultiplierBtn.performClick();
        View units = (View) activity.timeFlowView.getParent();
        double[] days = {365, 30, 1, 1 / 24.0, MINUTE, 1 / 86400.0, 0.99726957, 27.321661, 29.531, 29.531 * 12,
                365.25, 365.256363004, 6585.322};
        for (int unit = 0; unit < days.length; unit++) {
            // Each unit's view carries its index as a tag, matching the index into days.
            units.findViewWithTag(unit).performClick();
            // One step must move exactly that unit's days, within 1e-8 day, showing the multiplier
            // of 10 was not applied.
            assertEquals("unit " + unit, days[unit], daysMovedBy(() -> button(3).performClick()), 1e-8);
        }
    }

    @Test
    public void theFlowButtonsSetTheDirection() throws Exception {
        startApp();
        activity.findViewById(R.id.toolbar_timeflow).performClick();
        button(0).performClick();
        // In half a second of flow back the time drops by at least five minutes.
        assertTrue(flowFor(500) <= -5 * MINUTE);
        assertTrue(((ToggleButton) button(0)).isChecked());

        // forward while flowing back turns the flow round
        button(4).performClick();
        // Flow forward replaces the backward flow: the time now rises at least five minutes and
        // the back toggle unchecks.
        assertTrue(flowFor(500) >= 5 * MINUTE);
        assertFalse(((ToggleButton) button(0)).isChecked());
        assertTrue(((ToggleButton) button(4)).isChecked());

        // a single step leaves time standing
        button(4).performClick();
        // A single step back at the minute unit moves one minute back and ends the flow, so idling
        // afterwards moves nothing.
        assertEquals(-MINUTE, daysMovedBy(() -> button(1).performClick()), 1e-9);
        assertEquals(0, flowFor(500), 0);
    }
}
