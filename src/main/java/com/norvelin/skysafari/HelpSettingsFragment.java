/*
 * Shows a settings-help list of section headings and topics and opens the chosen topic's HTML page
 * in a WebViewFragment. onCreateView picks one of four fixed arrays according to CommonActivity
 * build flags. The inner HelpListAdapter and onItemClick both index entriesList by ListView
 * position, so array order is on-screen order. Headings carry an empty file name and the adapter
 * reports them as disabled, so ListView delivers no clicks for them and only topic rows reach the
 * URL building in onItemClick.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class HelpSettingsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {

    ListView mainList;
    /**
     * Chosen in onCreateView and not replaced afterwards in this class; entries of type
     * SECTION_ENTRY are headings, the rest are topics with an HTML file name.
     */
    ListEntry[] entriesList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.help_list, container, false);

        installCustomTitle(getString(R.string.help_settingshelp));

        // The flags are tested in this order and the first true one wins, so a build with both
        // SKY_SAFARI_LITE and SKY_PORTAL set gets this list. It has 16 rows, with headings at rows
        // 0, 3, 11 and 14, so row 1 opens Date & Time.html.
        if (CommonActivity.SKY_SAFARI_LITE) {
            entriesList = new ListEntry[] {

                    // Time & Coordinates

                    new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, ""),

                    new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html"),
                    new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html"),


                    // Display Options

                    new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_appearance), ListEntry.ITEM_ENTRY, "Appearance.html"),
                    new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html"),

                    new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html"),
                    new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html"),
                    new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html"),
                    new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html"),
                    new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html"),



                    // User Data

                    new ListEntry(getString(R.string.help_userdata), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_savedsettings), ListEntry.ITEM_ENTRY, "Settings Files.html"),
                    new ListEntry(getString(R.string.help_storage), ListEntry.ITEM_ENTRY, "Storage.html"),


                    // Account

                    new ListEntry(getString(R.string.help_account), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_livesky), ListEntry.ITEM_ENTRY, "Account Help.html"),

            };
        }

        else if (CommonActivity.SKY_PORTAL) {
            // Same shape as the Lite list but with a Telescope Control section holding Scope Setup
            // and no Storage topic: 17 rows, headings at 0, 3, 11, 13 and 15.
            entriesList = new ListEntry[] {

                    // Time & Coordinates

                    new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, ""),

                    new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html"),
                    new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html"),


                    // Display Options

                    new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_appearance), ListEntry.ITEM_ENTRY, "Appearance.html"),
                    new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html"),

                    new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html"),
                    new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html"),
                    new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html"),
                    new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html"),
                    new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html"),


                    // Telescope Control

                    new ListEntry(getString(R.string.help_telescopecontrol), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_scopesetup), ListEntry.ITEM_ENTRY, "Scope Setup.html"),


                    // User Data

                    new ListEntry(getString(R.string.help_userdata), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_savedsettings), ListEntry.ITEM_ENTRY, "Settings Files.html"),


                    // Account

                    new ListEntry(getString(R.string.help_account), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_livesky), ListEntry.ITEM_ENTRY, "Account Help.html"),
            };

        }

        else if (CommonActivity.STARRY_NIGHT_EDU) {
            // Only two sections, Time & Coordinates with five topics and Display Options with
            // eight, so its 15 rows have headings at 0 and 6 and there are no telescope, user data
            // or account entries.
            entriesList = new ListEntry[]{
                    // Time & Coordinates

                    new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, ""),

                    new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html"),
                    new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html"),
                    new ListEntry(getString(R.string.help_coordinates), ListEntry.ITEM_ENTRY, "Coordinates.html"),
                    new ListEntry(getString(R.string.help_procession), ListEntry.ITEM_ENTRY, "Precession.html"),
                    new ListEntry(getString(R.string.help_formats), ListEntry.ITEM_ENTRY, "Formats.html"),

                    // Display Options

                    new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_appearancebehaviour), ListEntry.ITEM_ENTRY, "Appearance.html"),
                    new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html"),

                    new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html"),
                    new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html"),
                    new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html"),
                    new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html"),
                    new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html"),
                    new ListEntry(getString(R.string.help_gridsreference), ListEntry.ITEM_ENTRY, "Grids & Reference.html"),
            };

        }

        else {
            // Used when none of the three flags above is set; this is the longest list, 24 rows
            // with headings at 0, 6, 16, 19 and 22, and the only one with the HR Diagram and
            // Celestron Wi-Fi topics.
            entriesList = new ListEntry[] {

                    // Time & Coordinates

                    new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, ""),

                    new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html"),
                    new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html"),
                    new ListEntry(getString(R.string.help_coordinates), ListEntry.ITEM_ENTRY, "Coordinates.html"),
                    new ListEntry(getString(R.string.help_procession), ListEntry.ITEM_ENTRY, "Precession.html"),
                    new ListEntry(getString(R.string.help_formats), ListEntry.ITEM_ENTRY, "Formats.html"),


                    // Display Options

                    new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, ""),

                    new ListEntry(getString(R.string.help_appearance), ListEntry.ITEM_ENTRY, "Appearance.html"),
                    new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html"),

                    new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html"),
                    new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html"),
                    new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html"),
                    new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html"),
                    new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html"),
                    new ListEntry(getString(R.string.help_gridsreference), ListEntry.ITEM_ENTRY, "Grids & Reference.html"),
                    new ListEntry(getString(R.string.help_hrdiagram), ListEntry.ITEM_ENTRY, "HR Diagram.html"),


                    // Telescope Control

                    new ListEntry(getString(R.string.help_telescopecontrol), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_scopesetup), ListEntry.ITEM_ENTRY, "Scope Setup.html"),
                    new ListEntry(getString(R.string.help_celestronwifi), ListEntry.ITEM_ENTRY, "Celestron Wi-Fi.html"),


                    // User Data

                    new ListEntry(getString(R.string.help_userdata), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_savedsettings), ListEntry.ITEM_ENTRY, "Settings Files.html"),
                    new ListEntry(getString(R.string.help_storage), ListEntry.ITEM_ENTRY, "Storage.html"),


                    // Account

                    new ListEntry(getString(R.string.help_account), ListEntry.SECTION_ENTRY, ""),
                    new ListEntry(getString(R.string.help_livesky), ListEntry.ITEM_ENTRY, "Account Help.html"),

            };

        }

        mainList = (ListView)mainView.findViewById(R.id.helpList_mainList);
        mainList.setOnItemClickListener(this);

        // entriesList must already be assigned here, since setAdapter and the first layout read it
        // through the adapter.
        HelpListAdapter adapter = new HelpListAdapter();
        mainList.setAdapter(adapter);
        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
        // row is the ListView position, which equals the array index because no header views are
        // added to this list; only enabled, non-heading rows arrive here.
        ListEntry entry = entriesList[row];

        // For row 1 of any variant this gives the prefix, then Help/EN/Date & Time.html, then the
        // CSS string; file names keep their spaces and ampersands as written.
        String url = String.format(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/%s%s", entry.urlStr, Utility.getCSSFileString());
        WebViewFragment fragment = new WebViewFragment();
        fragment.url = url;
        fragment.title = entry.title;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }


    private class HelpListAdapter implements ListAdapter {

        @Override
        public int getCount() {
            // Every variant is non-empty, so this is at least 15.
            return entriesList.length;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headings are not enabled, so ListView must check isEnabled for each row.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows are never recycled into
            // convertView; that is why getView can inflate either layout without checking what it
            // was given.
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Returns false without checking the array, which agrees with getCount because every
            // variant holds at least 15 rows.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headings are the only disabled rows; together with areAllItemsEnabled returning
            // false, this keeps ListView from firing onItemClick for them, so their empty file
            // name never reaches the URL format. In the default list, isEnabled(16) is false and
            // isEnabled(17) is true.
            return (entriesList[position].type != ListEntry.SECTION_ENTRY);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // nothing to do
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // nothing to do
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every row; onItemClick reads entriesList by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so the id passed to onItemClick equals row.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnedView  = null;

            ListEntry entry = entriesList[position];
            // The host activity's inflater is used, so the fragment must be attached when rows are
            // built.
            LayoutInflater l_Inflater = getActivity().getLayoutInflater();

            // Headings and topics use different layouts and different TextView ids, so the title
            // lookup must match the branch taken.
            if (entry.type == ListEntry.SECTION_ENTRY) {
                // With a null root the attachToRoot flag has no effect, and the inflated layout's
                // own root view is returned.
                returnedView = l_Inflater.inflate(R.layout.list_section_heading, null, true);
                TextView tv = (TextView)returnedView.findViewById(R.id.listSection_mainText);
                tv.setText(entriesList[position].title);
                // Unit 0 is pixels, the same unit getTextSize returns, so the size grows by
                // exactly 30 percent, for example from 36 px to 46.8 px.
                if (CommonActivity.FOR_CHROME)
                    tv.setTextSize(0, tv.getTextSize() * 1.3f);
            }
            else {
                returnedView = l_Inflater.inflate(R.layout.simple_row, null, true);
                TextView tv = (TextView)returnedView.findViewById(R.id.simpleDisclosureRow_mainText);
                tv.setText(entriesList[position].title);
                if (CommonActivity.FOR_CHROME)
                    tv.setTextSize(0, tv.getTextSize() * 1.3f);
            }

            Utility.colorize(returnedView, true, false);
            return returnedView;
        }

    }

}
