/*
 * Checks the search screen's built-in object lists under Robolectric: their titles and order, how
 * a list row opens the list and an object row opens its information screen, what an empty list
 * does, and the counts and first and last entries of several lists. A search-screen row is found
 * from the list's position among ObjectListMgr's titles, plus one for the heading row. Lists are
 * also read directly through ObjectListMgr.getList with the activity's settings.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** C2: the built-in object lists of the search screen. */
public class ObjectListsTest extends AppTestCase {

    /**
     * Set by openSearch, which the tests that open lists call first.
     */
    private ListView searchRows;

    private void openSearch() throws Exception {
        startApp();
        activity.findViewById(R.id.toolbar_search).performClick();
        idle();
        searchRows = activity.findViewById(R.id.search_mainList);
    }

    /** Taps the search screen's row of the list with this title (row 0 is the heading). */
    private void openList(String title) {
        // Titles map in order to rows 1 onward, so Messier objects, at index 10, is row 11. An
        // unknown title gives -1 + 1, the heading row.
        int row = Arrays.asList(ObjectListMgr.getTitlesOfLists()).indexOf(title) + 1;
        // getView with no recycled view builds the row even when it is off screen, unlike reading
        // the list's children.
        searchRows.performItemClick(searchRows.getAdapter().getView(row, null, searchRows), row, row);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String[] names(ObjectList list) {
        // Reads only the first count entries, in list order.
        String[] names = new String[list.count];
        for (int i = 0; i < list.count; i++)
            names[i] = list.skyObjectIDs[i].name;
        return names;
    }

    @Test
    public void aListRowShowsItsObjectsWhoseRowsOpenInfo() throws Exception {
        openSearch();
        // Row 11 matches the place of Messier objects among the titles, plus the heading.
        View row = searchRows.getAdapter().getView(11, null, searchRows);
        assertEquals("Messier objects", text(row, R.id.simpleDisclosureRowWithIcon_mainText));
        ImageView icon = row.findViewById(R.id.simpleDisclosureRowWithIcon_iconView);
        // The row's icon must hold a loaded bitmap, not just a drawable.
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

        openList("Messier objects");
        ListView objects = activity.findViewById(R.id.objectList_mainList);
        View first = objects.getAdapter().getView(0, null, objects);
        assertEquals("M 1", text(first, R.id.objectListRow_mainText));
        assertEquals("Bright Nebula in Taurus", text(first, R.id.objectListRow_subText1));

        // Tapping an object opens its information screen in the main content area and selects it
        // by catalog number.
        objects.performItemClick(first, 0, 0);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.mainContentView) instanceof ObjectInfoFragment);
        assertEquals(SkyData.MESSIER_NUM(1), SkyChart.getSelectedObjectID().catnum);
    }

    @Test
    public void anEmptyListShowsAMessageInstead() throws Exception {
        openSearch();
        // no comets before the solar-system data is downloaded
        openList("Comets");
        // Nothing is pushed into the search screen's content area; a toast tells the user instead.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.search_mainContentView));
        assertEquals(activity.getString(R.string.searchfrag_noobjectstodisplay), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachListHoldsItsObjectsInItsOrder() throws Exception {
        startApp();
        Settings settings = activity.settings;

        // Lite offers these lists, in this order
        assertArrayEquals(new String[] {"Tonight's best", "Sun and planets", "Moons", "Satellites", "Asteroids", "Comets",
                "Brightest stars", "Nearest stars", "Named stars", "Deep sky objects", "Messier objects",
                "Caldwell objects", "Constellations", "Asterisms", "Meteor showers"}, ObjectListMgr.getTitlesOfLists());

        // the Sun comes first among the stars brighter than 1.7, then by brightness
        ObjectList brightest = ObjectListMgr.getList("Brightest stars", settings);
        assertEquals("Sun", brightest.skyObjectIDs[0].name);
        assertEquals(Arrays.asList("Sirius", "Canopus", "Rigil Kentaurus"), Arrays.asList(names(brightest)).subList(1, 4));
        // Thirty entries, the Sun included; the last, at index 29, is Alnilam.
        assertEquals(30, brightest.count);
        assertEquals("Alnilam", brightest.skyObjectIDs[29].name);

        // the Sun, then the stars within 3.65 parsecs, nearest first
        assertArrayEquals(new String[] {"Sun", "Rigil Kentaurus", "Sirius", "Ran", "61 Cygni", "Procyon", "Tau Ceti"},
                names(ObjectListMgr.getList("Nearest stars", settings)));

        // the planets keep their order from the Sun, and the Earth is not among them
        assertArrayEquals(new String[] {"Sun", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto"},
                names(ObjectListMgr.getList("Sun and planets", settings)));

        // by catalog number; a list shown without common names
        ObjectList caldwell = ObjectListMgr.getList("Caldwell objects", settings);
        // Fourteen entries in number order: C 14 first, C 106 at index 13.
        assertEquals(14, caldwell.count);
        assertEquals(SkyData.CALDWELL_NUM(14), caldwell.skyObjectIDs[0].catnum);
        assertEquals(SkyData.CALDWELL_NUM(106), caldwell.skyObjectIDs[13].catnum);

        // by name
        ObjectList constellations = ObjectListMgr.getList("Constellations", settings);
        // All 88 constellations, from Andromeda at index 0 to Vulpecula at index 87.
        assertEquals(88, constellations.count);
        assertEquals("Andromeda", constellations.skyObjectIDs[0].name);
        assertEquals("Vulpecula", constellations.skyObjectIDs[87].name);
    }
}
