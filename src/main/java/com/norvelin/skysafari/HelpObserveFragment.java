/*
 * Shows a fixed list of six observing-related help topics and opens the tapped one as a Help/EN
 * page in a web view. onCreateView fills entries and attaches the inner adapter, which draws one
 * row per entry, while onItemClick maps the tapped position back to the same entry to build the
 * page URL.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class HelpObserveFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{
    /**
     * Filled once in onCreateView; the adapter and the click handler both read it by position, so
     * the add order is the display order.
     */
    private ArrayList<ListEntry> entries;

    private ListView mainList;

    // ------------------------------------------------------------------------------------
    //  onCreateView() Method
    // ------------------------------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout.

        mainView = inflater.inflate(R.layout.help_list, container, false);

        // Install custom title.

        installCustomTitle( getString(R.string.help_settingshelp) );

        // Prepare entries list.

        entries = new ArrayList<>();
        // All six entries are ITEM_ENTRY rows, so no headings appear and every row is clickable;
        // each urlStr must match a page file name under Help/EN exactly.
        entries.add( new ListEntry( getString(R.string.help_planner), ListEntry.ITEM_ENTRY, "Planner Help.html" ) );
        entries.add( new ListEntry( getString(R.string.help_observinglists), ListEntry.ITEM_ENTRY, "Observing Lists.html" ) );
        entries.add( new ListEntry( getString(R.string.help_sessions), ListEntry.ITEM_ENTRY, "Sessions.html" ) );
        entries.add( new ListEntry( getString(R.string.help_observingsites), ListEntry.ITEM_ENTRY, "Observing Sites.html" ) );
        entries.add( new ListEntry( getString(R.string.help_scopedisplay), ListEntry.ITEM_ENTRY, "Scope Display.html" ) );
        entries.add( new ListEntry( getString(R.string.help_scopeequipment), ListEntry.ITEM_ENTRY, "Scope Equipment.html" ) );

        // Create list, set up list adapter.

        mainList = (ListView) mainView.findViewById(R.id.helpList_mainList);
        // The listener receives the row position, which equals the index into entries because no
        // header rows are added.
        mainList.setOnItemClickListener(this);
        HelpListAdapter adapter = new HelpListAdapter();
        mainList.setAdapter( adapter );

        // Remove edge glow.

        Utility.removeOverscroll(mainList);

        // Remove divider.

        mainList.setDivider(null);

        // Colorize fragment.

        Utility.colorize(mainView, true, false);

        // Return the new view.

        return mainView;
    }

    // ------------------------------------------------------------------------------------
    //  onItemClick() Method
    // ------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int row, long l)
    {
        ListEntry listEntry = entries.get(row);
        // For example Sessions.html gives the data prefix, Help/EN/Sessions.html, then the CSS
        // suffix; the prefix becomes part of the format pattern, so it must contain no %
        // character.
        String url = String.format(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/%s%s", listEntry.urlStr, Utility.getCSSFileString());

        // url and title are set before addFragment so the new fragment has both when it loads.
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.url = url;
        webViewFragment.title = listEntry.title;
        CommonFragment.addFragment(webViewFragment, R.id.mainContentView);
    }

    // ------------------------------------------------------------------------------------
    //  HelpListAdapter Class Definition
    // ------------------------------------------------------------------------------------

    private class HelpListAdapter implements ListAdapter
    {
        /**
         * Left empty because entries is never changed after onCreateView, so there are no data
         * changes to report.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver)
        {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
        {
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            // Nothing here looks entries up through the adapter; onItemClick reads entries
            // directly by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            View row;
            ListEntry listEntry = entries.get(i);
            // Uses the host activity's inflater, so rows can only be built while the fragment is
            // attached.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // No entry in this list is a SECTION_ENTRY, so only the plain row branch runs here.
            if (listEntry.type == ListEntry.SECTION_ENTRY)
            {
                row = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView textView = (TextView) row.findViewById(R.id.listSection_mainText);
                textView.setText(entries.get(i).title);

                // Enlarge text for Chrome builds.

                if (CommonActivity.FOR_CHROME)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f * textView.getTextSize());
            }
            else
            {
                row = inflater.inflate(R.layout.simple_row, null, true);
                TextView textView = (TextView) row.findViewById(R.id.simpleDisclosureRow_mainText);
                // getTextSize returns pixels, so scaling with COMPLEX_UNIT_PX turns, for example,
                // 40 px into 52 px; it never compounds because the row is freshly inflated.
                textView.setText(entries.get(i).title);

                // Enlarge text for Chrome builds.

                if (CommonActivity.FOR_CHROME)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f * textView.getTextSize());
            }

            // Colorize the list row.

            Utility.colorize(row, true, false);

            // Return the list row view.

            return row;
        }

        @Override
        public int getItemViewType(int i) {
            // -1 is the view type that tells ListView not to recycle rows, so convertView is never
            // reused and every call inflates a new row.
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // The list always holds six entries once onCreateView has run.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Agrees with isEnabled, which returns true for all six entries since none is a
            // heading.
            return true;
        }

        @Override
        public boolean isEnabled(int i)
        {
            return (entries.get(i).type != ListEntry.SECTION_ENTRY);
        }
    }
}
