/*
 * Drives the search screen opened from the toolbar and checks where each kind of query leads.
 * openSearch starts the app and opens the screen, search types into the field and presses the
 * Search button, and shown reports which fragment fills a container. Each test reads the outcome
 * from those fragments and the selected object. One match opens its info directly, no match or an
 * empty field gives an alert and keeps the search screen, and several matches fill a result list
 * inside the search screen.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** C1: finding an object by name from the search screen. */
public class SearchTest extends AppTestCase {

    private Fragment shown(int container) {
        // Returns null when the container holds no fragment.
        return activity.getFragmentManager().findFragmentById(container);
    }

    private void openSearch() throws Exception {
        startApp();
        activity.findViewById(R.id.toolbar_search).performClick();
        idle();
    }

    /** Types the text into the search screen's field and presses its Search button. */
    private void search(String text) {
        ((EditText) activity.findViewById(R.id.search_searchTF)).setText(text);
        activity.findViewById(R.id.search_searchBtn).performClick();
        idle();
    }

    @Test
    public void typingANameAndEnterShowsThatObjectsInfo() throws Exception {
        openSearch();
        EditText field = activity.findViewById(R.id.search_searchTF);
        field.setText("Mars");
        // Enter is sent as a key down and up, so the field's own key handling starts the search
        // without the Search button.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();

        assertTrue(shown(R.id.mainContentView) instanceof ObjectInfoFragment);
        assertEquals("Mars", SkyChart.getSelectedObjectID().name);
    }

    @Test
    public void noMatchOrAnEmptyFieldAlertsAndStays() throws Exception {
        openSearch();
        search("Qwerty");
        assertEquals(activity.getString(R.string.searchfrag_noresultsfound), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        search("");
        assertEquals(activity.getString(R.string.searchfrag_searchenterobjectname), alertMessage());
        assertTrue(shown(R.id.mainContentView) instanceof SearchFragment);
        // Neither alert places a result list in the search screen's own container.
        assertNull(shown(R.id.search_mainContentView));
    }

    @Test
    public void manyMatchesListTheResultsWhoseRowsOpenInfo() throws Exception {
        openSearch();
        search("Sa");

        ObjectListFragment results = (ObjectListFragment) shown(R.id.search_mainContentView);
        ListView rows = activity.findViewById(R.id.objectList_mainList);
        int count = rows.getAdapter().getCount();
        assertTrue(count > 1);
        // The title is the count format filled with the number of adapter rows.
        assertEquals(String.format(activity.getString(R.string.objectlist_numFound), count),
                ((TextView) results.getView().findViewById(R.id.doneTitleBar_title)).getText().toString());
        String second = ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.objectListRow_mainText))
                .getText().toString();
        assertTrue(second, second.startsWith("Sa"));

        // Clicks the second row by position with a null view; the selected object must carry the
        // row's text.
        rows.performItemClick(null, 1, 1);
        idle();
        assertTrue(shown(R.id.mainContentView) instanceof ObjectInfoFragment);
        assertEquals(second, SkyChart.getSelectedObjectID().name);
    }
}
