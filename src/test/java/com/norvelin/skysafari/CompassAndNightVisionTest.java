/*
 * Robolectric tests of two features. The first test feeds accelerometer and magnetometer readings
 * through the shadow sensor manager and checks three things: the chart's centre follows the
 * device's pose, Locate and Center swap with the compass, and the compass turns itself on when the
 * device is raised. The second test toggles night vision and checks the red colours of labels, the
 * status bar, chart pixels and a screen opened later. It also checks that night vision survives a
 * restart. Both tests use the AppTestCase helpers and its activity field.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

/** Compass mode follows the device's sensors; night vision turns the app red. */
public class CompassAndNightVisionTest extends AppTestCase {

    /**
     * Shadow-made sensors reach the app only after addSensor registers them with the shadow
     * manager.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /**
     * Looks the shadow up on each call, so it is the sensor manager of the application current in
     * the running test.
     */
    private ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    /** Readings in device axes: gravity as the accelerometer feels it, and the magnetic field. */
    private void hold(float[] gravity, float[] field) {
        // Each pose is sent as 40 alternating accelerometer and magnetometer events, so the
        // listener receives the same pose many times in a row.
        for (int i = 0; i < 40; i++) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, field).build());
        }
    }

    // upright, the screen facing the user; the field points north and down
    private static final float[] UPRIGHT = {0, 9.8f, 0}, FACING_NORTH = {0, -40, -20}, FACING_WEST = {20, -40, 0};

    @Test
    public void theChartFollowsTheDevice() throws Exception {
        // Registered before startApp, so both sensors exist by the time the app starts.
        sensors().addSensor(accelerometer);
        sensors().addSensor(magnetometer);
        startApp();
        assertEquals(1f, activity.compassBtn.getAlpha(), 0);

        // Turning the compass on relabels the center button from Center to Locate.
        activity.compassBtn.performClick();
        assertEquals("Locate", activity.centerBtn.getText().toString());
        hold(UPRIGHT, FACING_NORTH);
        // Longitude is checked through its sine, so 0 and 2π both pass for north. Zero latitude
        // means an upright device looks at the horizon.
        assertEquals(0, Math.sin(SkyChart.getCenterLongitude()), 0.01);
        assertEquals(0, SkyChart.getCenterLatitude(), 0.01);
        hold(UPRIGHT, FACING_WEST);
        // A field with a positive x component, in device axes, puts the centre at 270 degrees,
        // within one degree.
        assertEquals(270, Math.toDegrees(SkyChart.getCenterLongitude()), 1);

        // Locate draws a leader towards the selection, which goes with the compass
        select("Vega");
        // Opens the selection popup and clicks its center entry, which with the compass on draws a
        // leader instead of recentring.
        activity.findViewById(R.id.toolbar_selection).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.selectionMenu_centerBtn).performClick();
        Bitmap withLeader = drawChart();
        activity.compassBtn.performClick();
        assertEquals("Center", activity.centerBtn.getText().toString());
        // Turning the compass off removes the leader, so the two renderings must differ.
        assertFalse(withLeader.sameAs(drawChart()));
        hold(UPRIGHT, FACING_NORTH);
        // With the compass off, a north reading no longer moves the chart, which stays at 270
        // degrees.
        assertEquals(270, Math.toDegrees(SkyChart.getCenterLongitude()), 1);

        // lifted from the table to the sky, the device turns the compass on after half a second
        hold(new float[] {0, 0, 9.8f}, FACING_NORTH);
        // Gravity split equally between y and z (about 9.76 in total) is a device tilted 45
        // degrees up from flat.
        float[] raised = {0, 6.9f, -6.9f};
        hold(raised, FACING_NORTH);
        // Right after raising, the compass is still off. Only a reading more than half a second
        // later turns it on.
        assertFalse(activity.compassOn);
        Thread.sleep(600);
        hold(raised, FACING_NORTH);
        assertTrue(activity.compassOn);
    }

    @Test
    public void nightVisionTurnsTheAppRedAndIsKept() throws Exception {
        // AppTestCase's startApp creates the activity under test.
        startApp();
        activity.findViewById(R.id.toolbar_nightvision).performClick();
        // Runs the main-looper work due within the next 200 ms, so the toggle's posted changes
        // have been applied.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(SkySafariActivity.isNightVision());
        assertEquals(0xffff0000, activity.dateTimeLabel.getCurrentTextColor());
        assertEquals(0xff200000, ((ColorDrawable) activity.statusBar.getBackground()).getColor());
        // Even the chart's corner pixel takes the dark red background.
        assertEquals(0xff1a0000, drawChart().getPixel(1, 1));

        // a screen opened afterwards is red too
        activity.findViewById(R.id.toolbar_search).performClick();
        idle();
        // Finds the search screen's first non-empty text to check that its colour was set when it
        // opened.
        assertEquals(0xffff0000, firstText(activity.findViewById(R.id.mainContentView)).getCurrentTextColor());

        // Night vision is restored at the next start, not just kept in memory.
        restartApp();
        assertTrue(SkySafariActivity.isNightVision());
        assertEquals(0xffff0000, activity.dateTimeLabel.getCurrentTextColor());

        activity.findViewById(R.id.toolbar_nightvision).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // A second click turns night vision off and the label returns to white.
        assertFalse(SkySafariActivity.isNightVision());
        assertEquals(0xffffffff, activity.dateTimeLabel.getCurrentTextColor());
    }

    /**
     * Depth-first, pre-order search for the first TextView with non-empty text. Empty text views
     * are skipped, and the result is null when none is found.
     */
    private static TextView firstText(View view) {
        if (view instanceof TextView && ((TextView) view).length() > 0)
            return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
