/*
 * Shows the list of location groups for choosing an observer location, plus a text search over all
 * locations. onCreateView copies the group names from LocationData into groupList and binds them
 * to the list; Lite and SkyPortal builds leave out group 0 through startOffset. Tapping a group
 * pushes a SettingsLocationsFragment for that group. A search with one match applies it, or hands
 * it to locationPickedListener, and pops this fragment; several matches are sorted and pushed as a
 * results list. settings is only read in onResume, so setLocation depends on onResume having run
 * first.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

public class SettingsLocationGroupsFragment extends CustomTitleFragment
    implements AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Caps the number of search matches; foundLocations is sized to it and it is passed as the
     * limit to findLocations.
     */
    private final static int MAX_FOUND_LOCATIONS = 100;

    // ----------------------------------------------------
    // Fields
    // ----------------------------------------------------
    private UserLocation[] foundLocations;
    /**
     * Number of valid entries at the front of foundLocations; entries beyond it may be left over
     * from an earlier search.
     */
    private int numLocationsFound;
    private MyArrayAdapter listAdapter;
    private ListView mainList;
    private EditText searchTF;
    private Button searchBtn;
    private Settings settings;
    private String[] groupList;
    /**
     * 1 when group 0 is hidden, otherwise 0; list row p shows group p + startOffset.
     */
    private int startOffset;
    /**
     * Set to true whenever this fragment pushes a child list fragment.
     */
    private boolean drillingDown;

    /**
     * When non-null, a chosen location goes to this listener instead of being applied to the
     * chart.
     */
    LocationPickedListener locationPickedListener;

    // ----------------------------------------------------
    // Instance methods
    // ----------------------------------------------------

    // ----------------------------------------------------
    // View.OnClickListener method
    @Override
    public void onClick (View v) {
        String searchStr;
        // Only the search button starts a search; other views routed here are ignored.
        if (v == searchBtn) {
            searchStr = searchTF.getText().toString();
            doSearch(searchStr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int numLocationGroups;

        mainView = inflater.inflate(R.layout.location_groups, container, false);
        installCustomTitle(getString(R.string.setloc_locationgrouptitle));
        // Allocated once per view creation and reused by every search, including the array handed
        // to the results fragment.
        foundLocations = new UserLocation[MAX_FOUND_LOCATIONS];
        mainList = (ListView) mainView.findViewById(R.id.locationGroups_mainList);
        searchTF = (EditText) mainView.findViewById(R.id.locationGroups_searchTF);
        searchBtn = (Button) mainView.findViewById(R.id.locationGroups_searchBtn);

        numLocationGroups = LocationData.countLocationGroups();

        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
            startOffset = 1;
        } else {
            startOffset = 0;
        }
        // Example: with 10 groups in a Lite build, groupList gets 9 entries holding the names of
        // groups 1 to 9.
        groupList = new String[numLocationGroups - startOffset];

        for (int i = startOffset; i < numLocationGroups; i++) {
            groupList[i - startOffset] = LocationData.getLocationGroupName(i);
        }
        mainList.setOnItemClickListener(this);
        searchBtn.setOnClickListener(this);
        searchTF.setOnEditorActionListener(this);

        listAdapter = new MyArrayAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);

        // Under night vision the search field's hint is cleared.
        if (SkySafariActivity.isNightVision()) searchTF.setHint("");

        // Fast scroll is only turned on for lists longer than 100 rows.
        if (groupList.length > 100)
            mainList.setFastScrollEnabled(true);
        Utility.colorize(mainView, true, false);

        return mainView;
    }

    private void doSearch(String searchStr) {

        // Keyboard is hidden before any result, so it is gone for the alert and for the pushed
        // fragment alike.
        Utility.hideKeyboard(this);
        if (searchStr != null) {
            numLocationsFound = LocationData.findLocations(searchStr, foundLocations,
                    MAX_FOUND_LOCATIONS);
        } else {
            numLocationsFound = 0;
        }

        // No match keeps this fragment on screen and only shows an alert.
        if (numLocationsFound == 0) {
            Utility.showAlert(getActivity(), getString(R.string.setloc_notfound),
                    getString(R.string.setloc_nolocthatmatchfound), null);
        } else if (numLocationsFound == 1) {
            // Picked a location
            if (locationPickedListener != null) {
                locationPickedListener.locationPicked(foundLocations[0]);
            } else {
                setLocation(foundLocations[0]);
            }
            // After the single match is applied, this fragment is removed from the stack.
            CommonFragment.popFragment();
        } else {
            drillingDown = true;
            // Sorts just the filled prefix, using UserLocation's natural ordering, so stale
            // entries past numLocationsFound stay out of the order.
            Arrays.sort(foundLocations, 0, numLocationsFound);
            SettingsLocationsFragment f = new SettingsLocationsFragment();
            // -1 makes SettingsLocationsFragment skip loading a group and show the locations and
            // numLocations set here instead.
            f.locationGroup = -1;
            f.title = getString(R.string.setloc_searchresults);
            f.numLocations = numLocationsFound;
            // The results fragment gets this same array object, not a copy.
            f.locations = foundLocations;
            f.locationPickedListener = locationPickedListener;
            CommonFragment.addFragment(f, containerResourceID);
        }
    }

    // TextView.OnEditorActionListener method
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String searchStr;
        Boolean wasHandled;
        // Only an Enter key-down is handled; a null event or any other key returns false so the
        // default handling runs.
        if (event != null &&
                event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            searchStr = searchTF.getText().toString();
            doSearch(searchStr);
            wasHandled = true;
        } else {
            wasHandled = false;
        }
        return wasHandled;
    }

    // OnItemClickListener method
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        SettingsLocationsFragment f;
        drillingDown = true;
        f = new SettingsLocationsFragment();
        // Turns the list row back into a group index; in a Lite build row 0 opens group 1.
        f.locationGroup = position + startOffset;
        f.title = groupList[position];

        f.locationPickedListener = locationPickedListener;
        CommonFragment.addFragment(f, containerResourceID);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // settings is taken from the running activity each time the fragment resumes.
        settings = SkySafariActivity.currentInstance.settings;
    }

    private void setLocation(UserLocation l) {
        settings.setLocationName(l.locationName);
        // UserLocation stores degrees; SkyChart is given radians, longitude first, then latitude.
        SkyChart.setLocation(AstroLib.DEG_TO_RAD(l.longitude), AstroLib.DEG_TO_RAD(l.latitude), l.altitude);
        // The time zone value is divided by 24 before being passed, so 6 becomes 0.25.
        SkyChart.setTimeZone(l.timeZone / 24.0);
    }

    /**
     * Adapter with one row per groupList entry; groupList is fixed once onCreateView has run.
     */
    private class MyArrayAdapter extends BaseAdapter {
        public MyArrayAdapter() {
        }

        // ---------------------------------------------------------
        // BaseAdapter methods
        // ---------------------------------------------------------
        @Override
        public int getCount() {
            return groupList.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item object; clicks are resolved from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater inflater;
            TextView tv;

            inflater = getActivity().getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            v = inflater.inflate(R.layout.simple_row, null, true);

            tv = (TextView) v.findViewById(R.id.simpleDisclosureRow_mainText);
            // Each row shows only the group name.
            tv.setText(groupList[position]);
            Utility.colorize(v, true, false);
            return v;
        }

        // ---------------------------------------------------------
        // ListAdapter methods
        // ---------------------------------------------------------

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        // ---------------------------------------------------------
        // Adapter methods
        // ---------------------------------------------------------
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }
    }
}
