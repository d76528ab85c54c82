/*
 * Builds the settings root once per view creation: a list of ListEntry rows whose set depends on
 * the CommonActivity edition flags, shown by an inner adapter that inflates either a heading or a
 * titled row with its current value. A tap maps the row's type to a new settings screen. A static
 * reference to the live screen lets other code call updateIfNeeded to redraw the values; it is set
 * when the view is made and cleared on destroy, and onResume uses the same path so values changed
 * on a child screen show on return.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.UserData;

import java.util.ArrayList;

/**
 * The settings root: one row for each settings screen of this edition, under section headings,
 * each row showing its current value where it has one. A row opens its screen in this screen's
 * container, so this screen never shows master and child side by side.
 */
public class SettingsMainFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {
    // row types, apart from ListEntry's own type codes
    private static final int LOCATION = 101;
    /**
     * onItemClick and valueFor dispatch on these codes; a row of any other type, such as a section
     * heading, opens nothing and shows no value.
     */
    private static final int CONSTELLATIONS = 102;
    private static final int AMBIENT_SOUND = 103;
    private static final int TOOLBAR = 104;
    private static final int SAVED_SETTINGS = 105;
    private static final int STORE = 106;

    /** The screen being shown, or null. */
    private static SettingsMainFragment currentInstance;

    /**
     * Rebuilt on each onCreateView; its indexes are the ListView positions, because the adapter
     * maps position n to entries.get(n).
     */
    private ArrayList<ListEntry> entries;
    private ListView mainList;
    private BaseAdapter listAdapter;

    /** Refreshes the values shown by the settings root, if it is open. */
    static void updateIfNeeded() {
        // Does nothing when no settings root is open, and also between onCreateView setting
        // currentInstance and the adapter being created.
        if (currentInstance != null && currentInstance.listAdapter != null)
            Utility.reloadListView(currentInstance.mainList, currentInstance.listAdapter);
    }

    boolean isMasterChildLayout() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the list exists so a newer screen replaces an older one; onDestroy clears it
        // only while it still points at this screen.
        currentInstance = this;
        mainView = inflater.inflate(R.layout.help_list, container, false);
        installCustomTitle(getString(R.string.settings_settings).trim());

        entries = new ArrayList<>();
        entries.add(new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, ""));
        entries.add(new ListEntry(getString(R.string.generic_location), LOCATION, ""));
        entries.add(new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, ""));
        entries.add(new ListEntry(getString(R.string.setconst_title), CONSTELLATIONS, ""));
        entries.add(new ListEntry(getString(R.string.SettingsAmbientSoundFragmentTitle), AMBIENT_SOUND, ""));
        if (!CommonActivity.PLUTO_SAFARI && !CommonActivity.SKY_BOX)
            entries.add(new ListEntry(getString(R.string.configureToolbar_title), TOOLBAR, ""));
        // With SKY_WEEK set and none of the Lite, Plus or Pro flags, this heading is added with no
        // rows under it.
        entries.add(new ListEntry(getString(R.string.help_userdata), ListEntry.SECTION_ENTRY, ""));
        if (!CommonActivity.SKY_WEEK && !CommonActivity.PLUTO_SAFARI)
            entries.add(new ListEntry(getString(R.string.setsaved_title), SAVED_SETTINGS, ""));
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
            entries.add(new ListEntry(getString(R.string.store_title), STORE, ""));

        mainList = (ListView) mainView.findViewById(R.id.helpList_mainList);
        listAdapter = new SettingsListAdapter();
        mainList.setAdapter(listAdapter);
        mainList.setOnItemClickListener(this);
        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // valueFor is read again on every getView, so reloading the list is enough to show values
        // changed elsewhere.
        updateIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer instance may already have taken over, and clearing it here would stop its
        // refreshes.
        if (currentInstance == this)
            currentInstance = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
        Fragment fragment;
        // Section rows are disabled by the adapter's isEnabled, and if one is reached anyway the
        // final else returns without opening anything.
        int type = entries.get(row).type;
        if (type == LOCATION)
            fragment = new SettingsLocationFragment();
        else if (type == CONSTELLATIONS)
            fragment = new SettingsConstellationsFragment();
        else if (type == AMBIENT_SOUND)
            fragment = new SettingsAmbientSoundFragment();
        else if (type == TOOLBAR)
            fragment = new SettingsConfigureToolbarFragment();
        else if (type == SAVED_SETTINGS)
            fragment = new SavedSettingsFragment();
        else if (type == STORE)
            fragment = new StoreFragment();
        else
            return;
        CommonFragment.addFragment(fragment, containerResourceID);
    }

    /** The current value a row shows, "" for rows without one. */
    private String valueFor(int type) {
        // Requires the main activity to exist, since the location and ambient sound values come
        // from its settings.
        Settings settings = SkySafariActivity.currentInstance.settings;
        if (type == LOCATION) {
            return settings.getLocationName();
        } else if (type == CONSTELLATIONS) {
            return getString(SkyChart.getDrawConstellations() ? R.string.settingsMain_on : R.string.settingsMain_off);
        } else if (type == AMBIENT_SOUND) {
            String sound = settings.getAmbientSound();
            // An empty ambient sound setting shows the "none" label; otherwise the shown name is
            // derived from the sound's path by the two Utility helpers.
            return sound.length() == 0 ? getString(R.string.SettingsAmbientSoundNoneMenuItem)
                    : Utility.removeExtention(Utility.lastPathComponent(sound));
        } else if (type == SAVED_SETTINGS) {
            // The saved-settings row shows how many saved settings the user data holds.
            return Integer.toString(UserData.currentUserData().getSavedSettings().size());
        }
        return "";
    }

    private class SettingsListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return entries.get(position).type != ListEntry.SECTION_ENTRY;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so each call inflates a new view of the layout that
            // matches the row's type.
            ListEntry entry = entries.get(position);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View row;
            if (entry.type == ListEntry.SECTION_ENTRY) {
                row = inflater.inflate(R.layout.list_section_heading, parent, false);
                ((TextView) row.findViewById(R.id.listSection_mainText)).setText(entry.title);
            } else {
                row = inflater.inflate(R.layout.observing_lists_row, parent, false);
                ((TextView) row.findViewById(R.id.observingListsRow_mainText)).setText(entry.title);
                ((TextView) row.findViewById(R.id.observingListsRow_numObjects)).setText(valueFor(entry.type));
            }
            // Rows are inflated after onCreateView's colorize of mainView, so each one is coloured
            // here as it is made.
            Utility.colorize(row, true, false);
            return row;
        }
    }
}
