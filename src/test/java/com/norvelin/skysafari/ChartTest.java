package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Looking around the sky chart: pan, zoom, tap to select, centre the selection. */
public class ChartTest extends AppTestCase {

    private static final double ARCMIN = Math.toRadians(1.0 / 60.0);

    /** The object's place in the chart's coordinates, {lon, lat}. */
    static double[] place(SkyObjectID id) {
        MutableDouble lon = new MutableDouble(), lat = new MutableDouble();
        SkyChart.getObjectCoordinates(SkyDatabase.getSkyObject(id).cSkyObjectPtr, SkyChart.getCoordinates(), lon, lat);
        return new double[] {lon.value, lat.value};
    }

    /** Puts the object in the middle of the chart and draws the chart, as the screen shows it. */
    private void lookAt(String name, double fovDegrees) {
        double[] p = place(find(name));
        SkyChart.setChartCenter(p[0], p[1]);
        SkyChart.setFieldAngle(Math.toRadians(fovDegrees));
        drawChart();
    }

    /** A tap, confirmed once no second tap follows. */
    private void tap(float x, float y) {
        touch(activity.chartView, MotionEvent.ACTION_DOWN, x, y);
        touch(activity.chartView, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private void pressKey(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void looksAroundSelectsAndCentres() throws Exception {
        startApp();
        float cx = activity.chartView.getWidth() / 2f, cy = activity.chartView.getHeight() / 2f;
        lookAt("M31", 10);
        SkyObjectID andromeda = find("M31");

        // the sky follows the finger: M31 moves from the middle to where the drag ends
        touch(activity.chartView, MotionEvent.ACTION_DOWN, cx, cy);
        touch(activity.chartView, MotionEvent.ACTION_MOVE, cx - 100, cy - 150);
        touch(activity.chartView, MotionEvent.ACTION_UP, cx - 100, cy - 150);
        drawChart();
        tap(cx - 100, cy - 150);
        assertEquals(andromeda, SkyChart.getSelectedObjectID());
        assertSame(activity.statusInfoLabel, activity.statusBar.getCurrentView());
        String status = activity.statusInfoLabel.getText().toString();
        assertTrue(status, status.startsWith("Andromeda Galaxy - Spiral Galaxy in Andromeda"));

        touch(activity.zoomInBtn, MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.zoomInBtn, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(10 * 0.9345794, Math.toDegrees(SkyChart.getFieldAngle()), 1e-4);

        // Centre from the selection menu: the chart pans back to M31 and stays on it
        activity.findViewById(R.id.toolbar_selection).performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.selectionMenu_centerBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        double[] p = place(andromeda);
        assertEquals(p[0], SkyChart.getCenterLongitude(), ARCMIN);
        assertEquals(p[1], SkyChart.getCenterLatitude(), ARCMIN);
        assertTrue(SkyChart.getSelectedObjectLocked());

        // the selection comes back from the current settings file in a new process
        controller.pause().stop().destroy();
        SkyChart.setSelectedObject(null);
        startApp();
        assertEquals(andromeda, SkyChart.getSelectedObjectID());
    }

    @Test
    public void zoomStopsAtItsLimits() throws Exception {
        startApp();
        SkyChart.setFieldAngle(1.05 * ARCMIN);
        pressKey(KeyEvent.KEYCODE_PLUS);
        pressKey(KeyEvent.KEYCODE_PLUS);
        assertEquals(ARCMIN, SkyChart.getFieldAngle(), 1e-9);

        SkyChart.setFieldAngle(Math.toRadians(170));
        pressKey(KeyEvent.KEYCODE_MINUS);
        pressKey(KeyEvent.KEYCODE_MINUS);
        assertEquals(180, Math.toDegrees(SkyChart.getFieldAngle()), 1e-4);

        // held, the zoom button repeats its step until the finger lifts, and stops at the limit
        touch(activity.zoomInBtn, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(activity.zoomInBtn, MotionEvent.ACTION_UP, 1, 1);
        double released = SkyChart.getFieldAngle();
        assertTrue(released < Math.toRadians(180 * Math.pow(0.9345794, 5)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(released, SkyChart.getFieldAngle(), 0);
        // a hold that the system cancels stops as well
        touch(activity.zoomInBtn, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(activity.zoomInBtn, MotionEvent.ACTION_CANCEL, 1, 1);
        released = SkyChart.getFieldAngle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(released, SkyChart.getFieldAngle(), 0);
        touch(activity.zoomInBtn, MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        touch(activity.zoomInBtn, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(ARCMIN, SkyChart.getFieldAngle(), 1e-9);
    }

    @Test
    public void aTapSelectsTheNearestObjectInReach() throws Exception {
        startApp();
        float cx = activity.chartView.getWidth() / 2f, cy = activity.chartView.getHeight() / 2f;
        // M31 lies within a finger's reach of M32, and comes first in the catalog
        lookAt("M32", 9);
        tap(cx, cy);
        assertEquals(find("M32"), SkyChart.getSelectedObjectID());

        // a tap on empty sky keeps the selection
        tap(cx - 250, cy + 300);
        assertEquals(find("M32"), SkyChart.getSelectedObjectID());
    }
}
