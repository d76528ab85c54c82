/*
 * Shows a search box and a list of built-in object lists, and sends either a typed query or a
 * tapped list to a follow-up screen. onCreateView takes a snapshot of the list titles, which
 * SearchListAdapter renders as one heading row followed by one row per title; onItemClick maps a
 * tapped row back into that same array. Text searches go through doSearch, which opens object info
 * for a single hit or a results list for several. onPause saves the list's scroll offset in static
 * fields on SkySafariActivity and onCreateView restores it, so the position survives the fragment
 * being rebuilt.
 */
package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class SearchFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, TextView.OnEditorActionListener
{
    public static final String SEARCH_ROW = "SearchRow";

    SearchListAdapter listAdapter;
    ListView mainList;
    /**
     * Read once in onCreateView. The adapter's row count and onItemClick's index both come from
     * its length, so it must not change while the list is shown.
     */
    String[] titlesOfLists;
    EditText searchTF;
    Button searchBtn;
    boolean justCreated;

    /**
     * Position 0 is a heading, and positions 1 to titlesOfLists.length each show the title at
     * position - 1. getItem returns null, so callers work from the position rather than from an
     * item object.
     */
    private class SearchListAdapter extends BaseAdapter
    {

        public SearchListAdapter()
        {

        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Disabling the heading means the ListView delivers no clicks for it, which
            // onItemClick relies on because it subtracts 1 from the position. Position length + 1
            // lies past getCount and is disabled as well.
            if (position == 0 || position == titlesOfLists.length + 1)
            {
                return false;
            }
            else
                return true;
        }

        /**
         * Observer registration does nothing, so the ListView is never attached as an observer of
         * this adapter.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {

        }

        @Override
        public int getCount()
        {
            // One extra row for the heading: with 14 titles the list has 15 rows, the heading at 0
            // and the titles at 1 to 14.
            return titlesOfLists.length + 1;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is never reused. Each call inflates a fresh row, which lets the heading
            // and the icon rows use different layouts under a single view type.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView titleView;
            View row = null;

            if (position < 0)
            {
                row = inflater.inflate(R.layout.simple_row, null, true);
                titleView = (TextView) row.findViewById(R.id.simpleDisclosureRow_mainText);
                titleView.setText(R.string.searchfrag_searchadvanced);
            }
            else if (position == 0)
            {
                row = inflater.inflate(R.layout.list_section_heading, null, true);
                titleView = (TextView) row.findViewById(R.id.listSection_mainText);
                titleView.setText(R.string.searchfrag_commonobj);
            }
            else if (position < titlesOfLists.length + 1)
            {
                ImageView iconView;
                String listName;

                row = inflater.inflate(R.layout.simple_row_with_icon, null, true);
                titleView = (TextView) row.findViewById(R.id.simpleDisclosureRowWithIcon_mainText);
                iconView = (ImageView) row.findViewById(R.id.simpleDisclosureRowWithIcon_iconView);
                // Row position p shows titlesOfLists[p - 1]; for example, position 1 shows the
                // first title.
                listName = titlesOfLists[position - 1];
                // On the FOR_CHROME build, the title is enlarged to 1.2 times its current pixel
                // size.
                if (CommonActivity.FOR_CHROME)
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 1.2f);
                titleView.setText(listName);

                // The icon is decoded from assets again on every getView call; nothing is cached.
                iconView.setImageBitmap(findSearchIconImageForList(listName));
            }

            // Rows are rebuilt on every call, so each new row must be colorized again.
            Utility.colorize(row, true, false);
            return row;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return -1;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

    }

    /**
     * Maps a list title to a bundled icon and decodes it. Returns null when no asset descriptor
     * comes back or when decoding fails, since BitmapFactory.decodeStream returns null for data it
     * cannot decode.
     */
    private Bitmap findSearchIconImageForList(String listName)
    {
        Bitmap bitmap = null;
        String iconFilename = null;

        // Called before the comparisons below, which read ObjectListMgr's list-title fields.
        ObjectListMgr.loadIndividualListTitles();

        if (listName.equals(ObjectListMgr.kHistoryList))
            iconFilename = "Icons/Generic/generic_history.png";
        else if (listName.equals(ObjectListMgr.kTonightsBestList))
            iconFilename = "Icons/Generic/generic_tonightsBest.png";
        else if (listName.equals(ObjectListMgr.kPlanetList))
            iconFilename = "Icons/Generic/generic_planet.png";
        else if (listName.equals(ObjectListMgr.kMoonList))
            iconFilename = "Icons/Generic/generic_moon.png";
        else if (listName.equals(ObjectListMgr.kAsteroidList))
            iconFilename = "Icons/Generic/generic_minorplanet.png";
        else if (listName.equals(ObjectListMgr.kCometList))
            iconFilename = "Icons/Generic/generic_comet.png";
        else if (listName.equals(ObjectListMgr.kSatelliteList))
            iconFilename = "Icons/Generic/generic_satellite.png";
        else if (listName.equals(ObjectListMgr.kNamedStarList)
            || listName.equals(ObjectListMgr.kBrightStarList)
            || listName.equals(ObjectListMgr.kNearbyStarList))
        { 
            // The named, bright and nearby star lists share this one icon.
            iconFilename = "Icons/Generic/generic_star.png";
        }
        else if (listName.equals(ObjectListMgr.kDoubleStarList))
            iconFilename = "Icons/Generic/generic_doublestar.png";
        else if (listName.equals(ObjectListMgr.kVariableStarList))
            iconFilename = "Icons/Generic/generic_variablestar.png";
        else if (listName.equals(ObjectListMgr.kNamedDeepSkyList))
            iconFilename = "Icons/Generic/generic_galaxy.png";
        else if (listName.equals(ObjectListMgr.kMessierList))
            iconFilename = "Icons/Generic/generic_messier.png";
        else if (listName.equals(ObjectListMgr.kCaldwellList))
            iconFilename = "Icons/Generic/generic_caldwell.png";
        else if (listName.equals(ObjectListMgr.kConstellationList))
            iconFilename = "Icons/Generic/generic_constellation.png";
        else if (listName.equals(ObjectListMgr.kAsterismList))
            iconFilename = "Icons/Generic/generic_asterism.png";
        else if (listName.equals(ObjectListMgr.kMeteorShowerList))
            iconFilename = "Icons/Generic/generic_meteorshower.png";

        // A title matching none of the branches leaves iconFilename null, and the result then
        // depends on what getAssetFileDescriptor does with null.
        AssetFileDescriptor afd = Utility.getAssetFileDescriptor(iconFilename);

        if (afd != null)
        {
            try
            {
                FileInputStream stream;

                stream = afd.createInputStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
            catch (IOException e)
            {
                // An IOException while opening or decoding leaves bitmap null, so the row shows no
                // icon.
                e.printStackTrace();
            }
            finally
            {
                // The descriptor is closed in the finally block whether or not decoding succeeded.
                try
                {
                    afd.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Makes the object the chart's selection and writes it to the saved defaults. It then pushes
     * the info screen into mainContentView, not into the search container used for result lists.
     */
    private void showObjectInfo(SkyObjectID objectID)
    {
        SkyChart.setSelectedObject(objectID);
        Settings.updateSelectedObjectInDefaults();
        ObjectInfoFragment frag = new ObjectInfoFragment();
        CommonFragment.addFragment(frag, R.id.mainContentView);
    }

    /**
     * Runs a name search over the sky database and picks the next screen by hit count. No hits
     * shows an alert, exactly one opens that object's info, and two or more open a results list.
     */
    private void doSearch(String search)
    {
        int count;
        SkyObjectID[] objArray;

        // An empty query only raises an alert. The keyboard stays up, because hideKeyboard runs
        // only in the non-empty branch.
        if (search.length() == 0)
        {
            Utility.showAlert(getActivity(),
                getString(R.string.searchfrag_searchnotfound),
                getString(R.string.searchfrag_searchenterobjectname),
                null);
        }
        else
        {
            // These calls change SkyDatabase state before every query, and nothing here restores
            // it afterwards.
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.clearAllFilters();
            objArray = ObjectListMgr.getSkyObjectIDs();
            // Matches are written into objArray, up to 10000 of them, and the number written is
            // returned. Only the first count entries are meaningful after this.
            count = SkyDatabase.findSkyObjects(search, objArray, 10000);
            // Only the first count entries are sorted. With a single hit, objArray[0] below is
            // that hit.
            SkyChart.sortSearchResults(objArray, count, 3);
            if (count == 0)
            {
                Utility.showAlert(getActivity(),
                    getString(R.string.searchfrag_searchnotfound),
                    getString(R.string.searchfrag_noresultsfound),
                    null);
            }
            else if (count == 1)
            {
                SkyObjectID theObj = objArray[0];
                showObjectInfo(theObj);
            }
            else
            {
                ObjectList list = new ObjectList();

                list.skyObjectIDs = objArray;
                // list.count, not the array's length, marks how many leading entries are results.
                list.count = count;
                list.title = getString(R.string.searchfrag_searchresultstitle);
                list.indexed = false;
                list.showCommonName = true;
                ObjectListFragment frag = new ObjectListFragment();
                frag.objectList = list;
                // These flags set result lists apart from the built-in lists opened in
                // onItemClick, which set showSettings to true.
                frag.searchResults = true;
                frag.showSettings = false;
                CommonFragment.addFragment(frag, R.id.search_mainContentView);
            }

            Utility.hideKeyboard(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        helpFilename = "Search.html";
        mainView = inflater.inflate(R.layout.search, container, false);
        installCustomTitle(getString(R.string.searchfrag_search));
        titlesOfLists = ObjectListMgr.getTitlesOfLists();

        mainList = (ListView) mainView.findViewById(R.id.search_mainList);
        searchTF = (EditText) mainView.findViewById(R.id.search_searchTF);
        searchBtn = (Button) mainView.findViewById(R.id.search_searchBtn);
        searchBtn.setOnClickListener(this);
        searchTF.setOnEditorActionListener(this);
        mainList.setOnItemClickListener(this);

        listAdapter = new SearchListAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);

        // In night vision the field's hint text is cleared.
        if(SkySafariActivity.isNightVision())
            searchTF.setHint("");

        Utility.colorize(mainList.getRootView(), true, false);
        // Restores the first visible row and its pixel offset saved by onPause. Both are static on
        // SkySafariActivity, so they outlive this fragment instance.
        mainList.setSelectionFromTop(SkySafariActivity.lastSearchVisiblePos,
            SkySafariActivity.lastSearchTop);
        // Set to true here and back to false in onPause.
        justCreated = true;
        return mainView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The search button and field are hidden while paused and shown again in onResume.
        searchBtn.setVisibility(View.INVISIBLE);
        searchTF.setVisibility(View.INVISIBLE);
        justCreated = false;
        // Saves the index of the first visible row and the offset of its top edge, which is
        // negative for a row scrolled partly off the top. With no child views, the offset is 0.
        SkySafariActivity.lastSearchVisiblePos = mainList.getFirstVisiblePosition();
        View v = mainList.getChildAt(0);
        SkySafariActivity.lastSearchTop = (v == null) ? 0 : v.getTop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        searchBtn.setVisibility(View.VISIBLE);
        searchTF.setVisibility(View.VISIBLE);
        // The adapter ignores observer registration, so notifyDataSetChanged reaches no observer.
        // invalidateViews is what makes the ListView rebuild its visible rows through getView.
        listAdapter.notifyDataSetChanged();
        mainList.invalidateViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Skips past the heading row, so position 3 maps to titlesOfLists[2]. Only title rows are
        // enabled, which keeps index between 0 and length - 1 here.
        int index = position - 1;

        if (index < titlesOfLists.length)
        {
            String title = titlesOfLists[index];
            ObjectList objectList;

            // Fetches the list using the activity's current settings. An empty list shows a short
            // toast instead of opening a screen.
            objectList = ObjectListMgr.getList(title, SkySafariActivity.currentInstance.settings);
            if(objectList.count != 0)
            {
                ObjectListFragment frag = new ObjectListFragment();
                frag.objectList = objectList;
                frag.showSettings = true;
                CommonFragment.addFragment(frag, R.id.search_mainContentView);
            }
            else
            {
                Toast.makeText(SkySafariActivity.currentActivity, R.string.
                    searchfrag_noobjectstodisplay, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;

        // Only an Enter key-down event starts the search. Editor actions that arrive with a null
        // event return false and fall through to the default handling. The method returns true
        // only when the search ran.
        if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
            String search = searchTF.getText().toString();

            doSearch(search);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v)
    {
        // The search button is the only view registered with this listener in onCreateView. Both
        // this path and the Enter key read the field's text and call doSearch.
        if (v == searchBtn)
        {
            String search;

            search = searchTF.getText().toString();
            doSearch(search);
        }
    }

}
