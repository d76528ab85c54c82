/*
 * Builds the help topic list from build-flag constants in CommonActivity, shows it through the
 * inner HelpListAdapter, and on a tap opens a WebViewFragment for that topic's HTML page.
 * onCreateView fills entries before the adapter is attached. Both the adapter and onItemClick read
 * entries by row position, so list order is row order. The page URL joins the data prefix, the
 * fixed Help/EN/ folder, the entry's file name and the string from Utility.getCSSFileString, in
 * that order.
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

import java.util.ArrayList;

public class HelpSelectionFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {

    private ListView mainList;
    /**
     * Filled once per onCreateView; the adapter's count, titles and enabled flags and onItemClick
     * all index it by ListView position.
     */
    private ArrayList<ListEntry> entries;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.help_list, container, false);

        installCustomTitle(getString(R.string.help_settingshelp));


        // A fresh list each time the view is built, so recreating the view does not append a
        // second copy of every topic.
        entries = new ArrayList<ListEntry>();

        // These two rows are added unconditionally, so the list is never empty, which is what lets
        // the adapter's isEmpty return false.
        entries.add(new ListEntry(getString(R.string.help_objectinfo), ListEntry.ITEM_ENTRY, "Object Info.html"));
        entries.add(new ListEntry(getString(R.string.help_center), ListEntry.ITEM_ENTRY, "Center.html"));
        // Graph and Measure use the same four-flag test, so they appear together or not at all;
        // with only SKY_SAFARI_LITE set the rows are Object Info, Center, Orbit, GalaxyView,
        // Pronounce and Audio, six in all.
        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
            entries.add(new ListEntry(getString(R.string.help_graph), ListEntry.ITEM_ENTRY, "Graph.html"));
        if (!CommonActivity.SKY_PORTAL)
            entries.add(new ListEntry(getString(R.string.help_orbit), ListEntry.ITEM_ENTRY, "Orbit.html"));
        if (CommonActivity.SKY_SAFARI_LITE) {
            entries.add(new ListEntry(getString(R.string.help_galaxyview), ListEntry.ITEM_ENTRY, "GalaxyView.html"));
            entries.add(new ListEntry(getString(R.string.help_pronounce), ListEntry.ITEM_ENTRY, "Pronounce.html"));
            entries.add(new ListEntry(getString(R.string.help_audiotour), ListEntry.ITEM_ENTRY, "Audio.html"));
        }
        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
            entries.add(new ListEntry(getString(R.string.help_measure), ListEntry.ITEM_ENTRY, "Measure.html"));

        mainList = (ListView)mainView.findViewById(R.id.helpList_mainList);
        mainList.setOnItemClickListener(this);

        HelpListAdapter adapter = new HelpListAdapter();
        mainList.setAdapter(adapter);
        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
        ListEntry entry = entries.get(row);

        // For the Center row this yields the prefix, then Help/EN/Center.html, then the CSS
        // string; the file name is inserted as written, spaces included, as in Object Info.html.
        String url = String.format(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/%s%s", entry.urlStr, Utility.getCSSFileString());
        WebViewFragment fragment = new WebViewFragment();
        fragment.url = url;
        fragment.title = entry.title;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }


    private class HelpListAdapter implements ListAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView never hands a row back as
            // convertView, which matches getView inflating a new view every time.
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
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return (entries.get(position).type != ListEntry.SECTION_ENTRY);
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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnedView  = null;

            ListEntry entry = entries.get(position);
            LayoutInflater l_Inflater = getActivity().getLayoutInflater();

            if (entry.type == ListEntry.SECTION_ENTRY) {
                returnedView = l_Inflater.inflate(R.layout.list_section_heading, null, true);
                TextView tv = (TextView)returnedView.findViewById(R.id.listSection_mainText);
                tv.setText(entries.get(position).title);
                // Size unit 0 is pixels and getTextSize returns pixels, so a 40 px title becomes
                // 52 px.
                if (CommonActivity.FOR_CHROME)
                    tv.setTextSize(0, tv.getTextSize() * 1.3f);
            }
            else {
                returnedView = l_Inflater.inflate(R.layout.simple_row, null, true);
                TextView tv = (TextView)returnedView.findViewById(R.id.simpleDisclosureRow_mainText);
                tv.setText(entries.get(position).title);
                if (CommonActivity.FOR_CHROME)
                    tv.setTextSize(0, tv.getTextSize() * 1.3f);
            }

            Utility.colorize(returnedView, true, false);
            return returnedView;
        }

    }

}
