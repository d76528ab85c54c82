package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

/** Tonight at a glance: the Sun, the Moon and the planets with their times for the chart's place and date. */
public class TonightTest extends AppTestCase {

    private ListView openTonight() {
        activity.findViewById(R.id.toolbar_tonight).performClick();
        idle();
        return activity.findViewById(R.id.tonightList_mainList);
    }

    private static String text(ListView list, int row, int id) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSunMoonAndPlanetsWithTheirTimesAndOpensARow() throws Exception {
        startApp();
        setChartTime("2026-03-22T12:00:00Z");  // an evening of a young Moon, which rises and sets that day
        moveTo("Mumbai");
        ListView list = openTonight();

        List<String> planets = List.of("Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto");
        for (int row = 0; row < planets.size(); row++) {
            assertEquals(planets.get(row), text(list, row, R.id.tonightListRow_name));
            // at 19 degrees north all of them rise and set
            assertTrue(text(list, row, R.id.tonightListRow_rise).startsWith("Rises: "));
            assertTrue(text(list, row, R.id.tonightListRow_set).startsWith("Sets: "));
        }
        assertTrue(text(list, 0, R.id.tonightListRow_41).matches("Dawn: \\d\\d:\\d\\d AM"));
        assertTrue(text(list, 1, R.id.tonightListRow_42).startsWith("Full: "));
        String sunrise = text(list, 0, R.id.tonightListRow_rise), sunset = text(list, 0, R.id.tonightListRow_set);
        assertTrue(sunrise, sunrise.matches("Rises: 0[5-7]:\\d\\d AM"));

        // a row opens the object's information
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertTrue(topScreen() instanceof ObjectInfoFragment);
        assertEquals("Moon", SkyChart.getSelectedObject().getName(SkyChart.getSelectedObject().cSkyObjectPtr));

        // at another place the Sun rises at another time
        activity.onBackPressed();
        activity.onBackPressed();
        moveTo("Anchorage");
        list = openTonight();
        assertNotEquals(sunrise + sunset, text(list, 0, R.id.tonightListRow_rise) + text(list, 0, R.id.tonightListRow_set));
    }
}
