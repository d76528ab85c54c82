/*
 * Shows a fixed list of basic-astronomy help topics and opens the tapped topic's page in a web
 * view. onCreateView builds entriesList, attaches the inner adapter that draws one row per entry,
 * and registers this fragment as the click listener. The adapter and onItemClick both index
 * entriesList by list position, so the array order is the display order. Section spacers are drawn
 * as headings and disabled, so a tap never delivers them to onItemClick.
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

public class HelpBasicConceptsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{

    // ------------------------------------------------------------------------------------
    //  Member Variables
    // ------------------------------------------------------------------------------------

    ListEntry entriesList[];

    /**
     * Found in onCreateView; the help_list layout must contain a ListView with id
     * helpList_mainList, or the calls that follow the lookup would throw.
     */
    ListView mainList;

    // ------------------------------------------------------------------------------------
    //  onCreateView() Method
    // ------------------------------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout.

        mainView = inflater.inflate(R.layout.help_list, container, false);

        // Install custom title.

        installCustomTitle( getString(R.string.help_basicconcepts) );

        // Holds 21 entries: 19 topics split into groups of 8, 4 and 7 by two SECTION_ENTRY spacers
        // whose title is a single space and whose file name is empty. Each urlStr is appended to
        // the BasicConcepts folder in onItemClick, so it must match the page file name exactly,
        // spaces and commas included.
        entriesList = new ListEntry[] {
                new ListEntry( getString(R.string.help_astrocoordinates), ListEntry.ITEM_ENTRY, "Astronomical Coordinates.html" ),
                new ListEntry( getString(R.string.help_precessionequinoxes), ListEntry.ITEM_ENTRY, "Precession of the Equinoxes.html" ),
                new ListEntry( getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date and Time.html" ),
                new ListEntry( getString(R.string.help_seasons), ListEntry.ITEM_ENTRY, "The Seasons.html" ),
                new ListEntry( getString(R.string.help_phasestidesmoon), ListEntry.ITEM_ENTRY, "Phases and Tides of the Moon.html" ),
                new ListEntry( getString(R.string.help_solarlunareclipse), ListEntry.ITEM_ENTRY, "Solar and Lunar Eclipses.html" ),
                new ListEntry( getString(R.string.help_motionplanets), ListEntry.ITEM_ENTRY, "Motion of the Planets.html" ),
                new ListEntry( getString(R.string.help_orbitalmechanics), ListEntry.ITEM_ENTRY, "Orbital Mechanics.html" ),

                new ListEntry( " ", ListEntry.SECTION_ENTRY, "" ),

                new ListEntry( getString(R.string.help_starnamescatalogs), ListEntry.ITEM_ENTRY, "Star Names and Catalogs.html" ),
                new ListEntry( getString(R.string.help_propertiesstars), ListEntry.ITEM_ENTRY, "Properties of the Stars.html" ),
                new ListEntry( getString(R.string.help_starformationevolution), ListEntry.ITEM_ENTRY, "Star Formation and Evolution.html" ),
                new ListEntry( getString(R.string.help_howstarsdie), ListEntry.ITEM_ENTRY, "How Stars Die.html" ),

                new ListEntry( " ", ListEntry.SECTION_ENTRY, "" ),

                new ListEntry( getString(R.string.help_doublebinarystars), ListEntry.ITEM_ENTRY, "Double, Multiple, and Binary Stars.html" ),
                new ListEntry( getString(R.string.help_variablestars), ListEntry.ITEM_ENTRY, "Variable Stars, Novae, and Supernovae.html" ),
                new ListEntry( getString(R.string.help_deepskyobjects), ListEntry.ITEM_ENTRY, "Deep Sky Objects.html" ),
                new ListEntry( getString(R.string.help_starclusters), ListEntry.ITEM_ENTRY, "Star Clusters.html" ),
                new ListEntry( getString(R.string.help_nebulae), ListEntry.ITEM_ENTRY, "Nebulae.html" ),
                new ListEntry( getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "The Milky Way.html" ),
                new ListEntry( getString(R.string.help_galaxies), ListEntry.ITEM_ENTRY, "Galaxies.html" ),
        };

        // Set up list adapter.

        mainList = (ListView) mainView.findViewById(R.id.helpList_mainList);
        // The listener receives the row position, which equals the array index because no header
        // rows are added to this list.
        mainList.setOnItemClickListener(this);
        // The adapter copies nothing; each of its methods reads the outer entriesList field when
        // called, so the array must be assigned before the list asks for rows.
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
        // Section rows are disabled by isEnabled, so row always lands on a topic that has a file
        // name; for example row 3 picks The Seasons.
        ListEntry listEntry = entriesList[row];

        // For row 3 this gives the data prefix, then SkyInfo/EN/BasicConcepts/The Seasons.html,
        // then the string from Utility.getCSSFileString; the file name is joined as is, without
        // URL encoding.
        String url = SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/EN/BasicConcepts/" + listEntry.urlStr + Utility.getCSSFileString();

        // url and title are set before addFragment so the new fragment has both when it loads; the
        // topic title also serves as the page title.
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
         * Left empty because entriesList is never changed after onCreateView, so there are no data
         * changes to report to the list.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public int getCount() {
            return entriesList.length;
        }

        @Override
        public Object getItem(int i) {
            // Nothing here looks entries up through the adapter; onItemClick reads entriesList
            // directly by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id; hasStableIds returning false tells the list these ids
            // need not survive data changes.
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
            ListEntry listEntry = entriesList[i];
            // Uses the host activity's inflater, so rows can only be built while the fragment is
            // attached to an activity.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Spacer entries use the section heading layout; every other entry type gets the plain
            // row layout.
            if (listEntry.type == ListEntry.SECTION_ENTRY)
            {
                // With a null root the attach flag has no effect, so the row is created detached
                // and the list adds it itself.
                row = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView textView = (TextView) row.findViewById(R.id.listSection_mainText);
                // getTextSize returns pixels, so scaling with COMPLEX_UNIT_PX turns, for example,
                // 40 px into 52 px; the factor never compounds because each row is freshly
                // inflated.
                textView.setText(entriesList[i].title);

                // Enlarge text for Chrome builds.

                if (CommonActivity.FOR_CHROME)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f * textView.getTextSize());
            }
            else
            {
                row = inflater.inflate(R.layout.simple_row, null, true);
                TextView textView = (TextView) row.findViewById(R.id.simpleDisclosureRow_mainText);
                textView.setText(entriesList[i].title);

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
            // -1 is the view type that tells ListView not to recycle a row, so convertView is
            // never reused and every call inflates a new row.
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // The array always holds 21 entries once onCreateView has run.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled for each row instead of treating
            // every row as tappable.
            return false;
        }

        @Override
        public boolean isEnabled(int i)
        {
            // Disables the two spacer rows so they cannot be tapped or selected, which keeps their
            // empty file names out of onItemClick.
            return (entriesList[i].type != ListEntry.SECTION_ENTRY);
        }
    }
}
