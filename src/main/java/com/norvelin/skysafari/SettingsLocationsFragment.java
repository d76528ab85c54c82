/*
 * Lists locations for choosing or editing an observer location, in one of three modes set by the
 * caller through locationGroup before the fragment is added: 0 shows the user's observing sites
 * from UserData, a positive value loads that built-in group from LocationData, and -1 (the
 * default) shows the locations and numLocations the caller filled in. Tapping a row goes, in order
 * of priority, to observingSitePickedListener, to locationPickedListener, to a detail editor when
 * standAlone, or is applied to the chart before popping back. In observing-site mode the list is
 * re-read and sorted on resume and on UserData update events, swipe-to-refresh reloads user data,
 * and the create button saves a new site then opens its editor.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsLocationsFragment extends CustomTitleFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, UserDataListener {

    /**
     * When true, the create button is shown and tapping an observing site opens its editor.
     */
    boolean standAlone;
    /**
     * -1 for a caller-supplied array, 0 for observing sites, greater than 0 for a built-in group
     * index.
     */
    int locationGroup;
    /**
     * Row count; for observing sites it equals observingSites.size(), otherwise it comes from the
     * caller or the group count.
     */
    int numLocations;
    /**
     * Rows for every mode except observing sites.
     */
    UserLocation[] locations;
    /**
     * Filled alongside locations only when a built-in group is loaded.
     */
    String[] locationNames;
    ObservingSitePickedListener observingSitePickedListener;
    String title;
    private ListView mainList;
    private Button createNewBtn;
    private ListAdapter listAdapter;
    private Settings settings;
    private SwipeRefreshLayout swipeLayout;
    /**
     * The user's observing sites sorted by name; only filled when locationGroup is 0.
     */
    private ArrayList<ObservingSite> observingSites;

    LocationPickedListener locationPickedListener;

    private class SortByName implements Comparator<ObservingSite> {
        @Override
        public int compare(ObservingSite lhs, ObservingSite rhs) {
            // Case-insensitive, so "alpha" sorts before "Beta".
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    public SettingsLocationsFragment() {
        super();
        // Defaults to the caller-supplied array mode until the caller sets a group.
        locationGroup = -1;
    }

    private class ListAdapter extends BaseAdapter {
        public ListAdapter() {
        }

        // ---------------------------------------------------------
        // BaseAdapter methods
        // ---------------------------------------------------------
        @Override
        public int getCount() {
            // For observing sites numLocations is set from observingSites.size(), so this count
            // matches whichever list getView reads.
            return numLocations;
        }

        @Override
        public Object getItem(int position) {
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
            v = inflater.inflate(R.layout.location_list_item, null,
                    true);
            tv = (TextView) v.findViewById(R.id.locationListItem_mainText);
            // Observing-site mode reads names from observingSites, every other mode from
            // locations.
            if (locationGroup == 0) {
                tv.setText(observingSites.get(position).getName());
            } else {
                tv.setText(locations[position].locationName);
            }
            Utility.colorize(v, true, false);
            return v;
        }

        // ---------------------------------------------------------
        // ListAdapter methods
        // ---------------------------------------------------------
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public boolean isEmpty() {
            // Reports empty from numLocations, which covers both row sources.
            return numLocations == 0;
        }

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

    // ---------------------------------------------------------
    // UserDataListener method
    @Override
    public void handleDataEvent(String key) {
        // Only updates under the observing-site key reload the list; any other key is ignored.
        if (key.equals(ObservingSite.getDataUpdateKey())) {
            refreshObservingSites();
            Utility.reloadListView(mainList, listAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        final String newObservingSiteName;
        
        if (v == createNewBtn) {
            // A new site starts with a placeholder name and position (0, 0) and is edited in the
            // detail screen after it is saved.
            newObservingSiteName = getString(R.string.setloc_untitledSite);
            final ObservingSite observingSite = ObservingSite.create();
            observingSite.setName(newObservingSiteName);
            observingSite.setLocation(new ParseGeoPoint(0, 0));
            // The activity indicator stays up until the save callback turns it off, whether the
            // save succeeds or fails.
            SkySafariActivity.currentInstance.showActivity(true);
            UserData.currentUserData().addObject(observingSite, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    SkySafariActivity.currentInstance.showActivity(false);
                    if (e == null) {
                        SettingsLocationFragment detailFragment = new SettingsLocationFragment();
                        detailFragment.observingSite = observingSite;
                        CommonFragment.addFragment(detailFragment, containerResourceID);
                    } else {
                        // The failure message is the localized template filled with the site name,
                        // followed by a blank line and the error text.
                        String msg = String.format(getString(R.string.setloc_saveLocationFailMessage),
                                newObservingSiteName) + "\n\n" + e.getLocalizedMessage();
                        Utility.showAlert(getActivity(), getString(R.string.setloc_saveLocationTitle), msg, null);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (locationGroup == 0) {
            // Only the observing-site list has its own help page.
            helpFilename = "Observing Sites.html";
        }

        mainView = inflater.inflate(R.layout.locations_fragment, container, false);
        if (locationGroup == 0) {
            // swipeLayout is only created in observing-site mode; refresh(false) uses it, so swipe
            // refresh exists only there.
            swipeLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefresh);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                   public void onRefresh() {
                       refresh(false);
                   }
               }
            );
        }

        if (title != null) {
            installCustomTitle(title);
        } else {
            installCustomTitle(getString(R.string.setloc_grouplocationstitle));
        }

        // With -1 nothing is loaded here; locations and numLocations must already have been set by
        // the caller.
        if (locationGroup >= 0) {
            if (locationGroup == 0) {
                // Runs after installCustomTitle, so the counted observing-site title replaces the
                // one just installed.
                refreshObservingSites();
            } else {
                int i;
                int start;
                numLocations = LocationData.getLocationGroupCount(locationGroup);
                locations = new UserLocation[numLocations];
                locationNames = new String[numLocations];
                // A group is a contiguous run in LocationData: with start 40 and count 3, rows 0
                // to 2 hold locations 40, 41 and 42.
                start = LocationData.getLocationGroupStart(locationGroup);
                for (i = 0; i < numLocations; i++) {
                    locations[i] = LocationData.getLocation(i + start);
                    locationNames[i] = locations[i].locationName;
                }
            }
        }

        mainList = (ListView) mainView.findViewById(R.id.locationGroupDetailsList_mainList);
        createNewBtn = (Button) mainView.findViewById(R.id.locationGroupDetailsList_createNewBtn);
        if (standAlone) {
            createNewBtn.setOnClickListener(this);
        } else {
            createNewBtn.setVisibility(View.GONE);
        }
        listAdapter = new ListAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);

        if (observingSitePickedListener != null) {
            // When picking an observing site for another screen, the done button is hidden.
            doneBtn.setVisibility(View.GONE);
        }

        // Allow the user to type while the list dialog has focus
        mainList.setTextFilterEnabled(true);
        mainList.setOnItemClickListener(this);
        // Fast scroll is only turned on for lists longer than 100 rows.
        if (numLocations > 100)
            mainList.setFastScrollEnabled(true);
        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
        SettingsLocationFragment detailFrag;

        if (locationGroup == 0) {
            ObservingSite observingSite = observingSites.get(position);
            // Observing-site taps are routed in a fixed order: site listener, location listener,
            // editor when standAlone, otherwise applied to the chart.
            if (observingSitePickedListener != null) {
                observingSitePickedListener.observingSitePicked(observingSite);
                // Pops the stack back to the fragment registered under the listener's class name.
                CommonFragment.popToFragmentNamed(observingSitePickedListener.getClass().getName());
            } else if (locationPickedListener != null) {
                locationPickedListener.locationPicked(observingSite.convertToUserLocation());
                CommonFragment.popToFragmentNamed(locationPickedListener.getClass().getName());
            } else if (standAlone) {
                detailFrag = new SettingsLocationFragment();
                detailFrag.observingSite = observingSites.get(position);
                // Sites opened from the stand-alone list may be deleted from the editor.
                detailFrag.canDelete = true;
                CommonFragment.addFragment(detailFrag, containerResourceID);
            } else {
                setLocation(observingSite.convertToUserLocation());
                // After applying the location, pops back to the SettingsLocationFragment screen.
                CommonFragment.popToFragmentNamed(SettingsLocationFragment.class.getName());
            }
        } else if (locationPickedListener != null) {
            locationPickedListener.locationPicked(locations[position]);
            CommonFragment.popToFragmentNamed(locationPickedListener.getClass().getName());
        } else {
            setLocation(locations[position]);
            CommonFragment.popToFragmentNamed(SettingsLocationFragment.class.getName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    	// Removes the UserData listener that onResume adds, so the two stay paired in
    	// observing-site mode.
    	if (locationGroup==0){
        UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingSite.getDataUpdateKey());
    	}
    }

    @Override
    public void onResume(){
        super.onResume();
        
        if (locationGroup == 0) {
            // Re-reads and re-sorts the sites in case the detail editor changed or deleted one.
            refreshObservingSites();
        }
        Utility.reloadListView(mainList, listAdapter);   //If the detail frag was changed then populate the change in list
        // settings is assigned here, so setLocation only works after the fragment has resumed.
        settings = SkySafariActivity.currentInstance.settings;
        if (locationGroup==0){
        UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingSite.getDataUpdateKey());
        }
    }

    /**
     * With showActivity true the global activity indicator is shown and then hidden; with false
     * only the swipe indicator is stopped, which needs swipeLayout and so observing-site mode.
     */
    public void refresh(final boolean showActivity) {
        if (showActivity) {
            SkySafariActivity.currentInstance.showActivity(true);
        }
        // The callback only ends the progress display; it does not reload the list itself.
        UserData.loadCurrentUserData(false, new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (showActivity) {
                    SkySafariActivity.currentInstance.showActivity(false);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            }
        });
    }

    private void refreshObservingSites() {
        observingSites = UserData.currentUserData().getObservingSites();
        numLocations = observingSites.size();
        sortObservingSites();
        // The title shows the number of sites through the localized format string.
        this.setTitle(String.format(getString(R.string.setloc_observingSitesTitle), numLocations));
    }

    private void setLocation(UserLocation l) {
        // Does nothing while picking an observing site for another screen; otherwise applies name,
        // position in radians with longitude first, and time zone divided by 24.
        if (observingSitePickedListener == null) {
            settings.setLocationName(l.locationName);
            SkyChart.setLocation(
                    AstroLib.DEG_TO_RAD(l.longitude),
                    AstroLib.DEG_TO_RAD(l.latitude),
                    l.altitude);
            SkyChart.setTimeZone(l.timeZone / 24.0);
        }
    }

    private void sortObservingSites() {
        Collections.sort(observingSites, new SortByName());
    }
}
