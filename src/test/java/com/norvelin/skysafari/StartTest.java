package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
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
        String date = activity.dateTimeLabel.getText().toString();
        assertTrue(date, date.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertEquals(activity.settings.getLocationName(), activity.locationLabel.getText().toString());
    }
}
