package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/** The app starts from its launcher into the chart screen. */
public class StartTest extends AppTestCase {

    @Test
    public void startsIntoTheChartScreen() throws Exception {
        startApp();

        assertTrue(activity.chartView.isShown());
        ViewGroup toolbar = activity.findViewById(R.id.main_toolbar_buttons);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child.getTag() != null && child.getVisibility() == View.VISIBLE)
                tags.add(child.getTag());
        }
        // Lite's default toolbar in its order: Info and Center start hidden, the Apollo offer has
        // ended, and a device without a magnetometer has no compass
        assertEquals(List.of("cosmoscollection", "search", "selection", "settings", "timeflow", "tonight",
                "nightvision", "calendar", "help"), tags);
        // real time: the chart's time is now, and the label shows its year in the chart's time zone,
        // Greenwich's until the device's position is known
        assertEquals(AstroLib.AACurrentUTC(), SkyChart.getJulianDate(), 1 / 1440.0);
        long local = Math.round((SkyChart.getJulianDate() - 2440587.5 + SkyChart.getCurrentTimeZone()) * 86400);
        String date = activity.dateTimeLabel.getText().toString();
        assertTrue(date, date.contains(String.valueOf(LocalDateTime.ofEpochSecond(local, 0, ZoneOffset.UTC).getYear())));
        assertEquals(activity.settings.getLocationName(), activity.locationLabel.getText().toString());
    }
}
