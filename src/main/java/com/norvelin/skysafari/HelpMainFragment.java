/*
 * Builds the top-level help menu, whose rows depend on build flags and on the sky chart's
 * longitude and latitude, and routes a tap to a help page, a submenu, an external action or a web
 * page. onCreateView fills entries in display order and attaches the inner adapter, which renders
 * section headings, plain rows and one shared +1 button row. onItemClick switches on the tapped
 * entry's type: ITEM_ENTRY rows open a Help/EN page, while other types open their own fragments or
 * call Utility helpers. onResume initializes the +1 button, so it relies on onCreateView having
 * created plusOneButton first. The adapter and the click handler both index entries by list
 * position.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import java.util.ArrayList;

public class HelpMainFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{
    // ------------------------------------------------------------------------------------
    //  Local Constants
    // ------------------------------------------------------------------------------------

    private static final int PLUS_ONE_REQUEST_CODE = 345678;

    // ------------------------------------------------------------------------------------
    //  Member Variables
    // ------------------------------------------------------------------------------------

    ArrayList<ListEntry> entries;

    ListView mainList;

    /**
     * Set in onCreateView and initialized in onResume; getView also uses its parent view as the
     * row for PLUS_ONE_ENTRY.
     */
    PlusOneButton plusOneButton;
    LinearLayout plusOneButtonView;

    // ------------------------------------------------------------------------------------
    //  onCreateView() Method
    // ------------------------------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout.

        mainView = inflater.inflate(R.layout.help_list, container, false);

        // Install custom title.

        installCustomTitle( getString(R.string.help_title) );

        // Get the settings reference.

        Settings settings = SkySafariActivity.currentInstance.settings;

        // Prepare the +1 button view.

        plusOneButtonView = (LinearLayout) inflater.inflate(R.layout.plus_one_button, null, false);
        // plusOneButtonView is inflated with no parent so getView can later hand this same
        // instance to the list as a row; the lookup assumes the layout holds a view with id
        // plus_one_button.
        plusOneButton = (PlusOneButton) plusOneButtonView.findViewById(R.id.plus_one_button);

        // Prepare entries list.

        entries = new ArrayList<>();

        // Local astronomy events are only shown when the nearest location is in the US.

        UserLocation[] tempLocation =  new UserLocation[1];

        // tempLocation is a one-slot array used as an output argument; the next line reads element
        // 0 and so relies on this call having stored a location there.
        LocationData.findNearestLocation(SkyChart.getLongitude(), SkyChart.getLatitude(), tempLocation, true);
        // Comparing from the literal side yields false rather than an exception when group is
        // null; only a nearest location whose group is exactly United States adds the local events
        // row.
        boolean userInUS = "United States".equals(tempLocation[0].group);

        // Sections / Items

        entries.add( new ListEntry( getString(R.string.help_general), ListEntry.SECTION_ENTRY, "" ) );

        // The order of add calls is the display order, and flags decide which optional rows exist,
        // so a row's position differs between builds and must not be assumed elsewhere.
        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
            entries.add( new ListEntry( getString(R.string.help_dataMigration), ListEntry.ITEM_ENTRY, "Data Migration Android.html" ) );

        entries.add( new ListEntry( getString(R.string.help_introduction), ListEntry.ITEM_ENTRY, "Introduction.html" ) );

        // Builds with SKY_PORTAL get a Quick Start page in this slot; every other build gets the
        // Basic Concepts submenu, handled by type rather than by file name.
        if (CommonActivity.SKY_PORTAL) {
            entries.add(new ListEntry(getString(R.string.help_quickstart), ListEntry.ITEM_ENTRY, "Quick Start.html"));
        }
        else {
            entries.add(new ListEntry(getString(R.string.help_basicconcepts), ListEntry.BASIC_CONCEPTS_ENTRY, ""));
        }

        // Local events appear between the Basic Concepts or Quick Start row and the Links row, and
        // only for a US nearest location.
        if (userInUS)
        {
            entries.add( new ListEntry( getString(R.string.help_localastroevents), ListEntry.NIGHT_SKY_NETWORK_ENTRY, "" ) );
        }

        entries.add( new ListEntry( getString(R.string.help_links), ListEntry.LINKS_ENTRY, "" ) );
        // Starts the second heading; the rows after it describe the app's own screens.
        entries.add( new ListEntry( getString(R.string.help_appspecific), ListEntry.SECTION_ENTRY, "" ) );
        entries.add( new ListEntry( getString(R.string.help_skychart), ListEntry.ITEM_ENTRY, "Sky Chart.html" ) );

        // The Lessons page is listed only for the STARRY_NIGHT_EDU build.
        if (CommonActivity.STARRY_NIGHT_EDU)
            entries.add( new ListEntry( getString(R.string.help_lessons), ListEntry.ITEM_ENTRY, "Lessons.html" ) );

        entries.add( new ListEntry( getString(R.string.help_search), ListEntry.ITEM_ENTRY, "Search.html" ) );
        entries.add( new ListEntry( getString(R.string.help_selection), ListEntry.SELECTION_ENTRY, "" ) );
        entries.add( new ListEntry( getString(R.string.help_settings), ListEntry.SETTINGS_ENTRY, "" ) );

        // Only add "Observe" help item if it applies.

        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
            entries.add( new ListEntry( getString(R.string.help_observe), ListEntry.OBSERVE_ENTRY, "" ) );

        entries.add( new ListEntry( getString(R.string.help_timeflow), ListEntry.ITEM_ENTRY, "Time Flow.html" ) );

        // Scope control help is left out for the Lite, Portal and EDU builds.
        if (!CommonActivity.SKY_SAFARI_LITE && !CommonActivity.SKY_PORTAL && !CommonActivity.STARRY_NIGHT_EDU)
            entries.add( new ListEntry( getString(R.string.help_scopecontrol), ListEntry.ITEM_ENTRY, "Scope Control.html") );

        if (!CommonActivity.STARRY_NIGHT_EDU) {
            entries.add(new ListEntry(getString(R.string.help_tonightataglance), ListEntry.ITEM_ENTRY, "Tonight at a Glance.html"));
        }

        // Compass not included in Chrome build.

        if (!CommonActivity.FOR_CHROME)
            entries.add( new ListEntry( getString(R.string.help_compass), ListEntry.ITEM_ENTRY, "Compass & AR.html" ) );

        entries.add( new ListEntry( getString(R.string.help_nightvision), ListEntry.ITEM_ENTRY, "Night Vision.html" ) );

        entries.add( new ListEntry( getString(R.string.help_skyweek), ListEntry.ITEM_ENTRY, "SkyWeek.html" ) );

        // Get app name and version string.

        try {
            // Add app & version info.

            Activity activity = getActivity();
            // Reads this app's own package info; if it throws NameNotFoundException, the empty
            // catch below drops only the version heading and the rest of the list is still built.
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

            // The heading that follows reads as the app name, then ", ver ", then the version; as
            // a SECTION_ENTRY it shows as a disabled heading above the support rows.
            String appName = SkySafariActivity.appName();

            // Add info line.

            entries.add( new ListEntry(appName + ", ver " + version, ListEntry.SECTION_ENTRY, "" ));
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        // Conditional content

        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
            entries.add( new ListEntry( getString(R.string.help_rateongoogleplay), ListEntry.RATE_ON_GOOGLE_PLAY_ENTRY, "" ) );

        // Lite, Plus and Pro builds get the rate, forums, email-list and +1 rows; each is guarded
        // by the same three-flag condition.
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
            entries.add( new ListEntry( getString(R.string.help_communityforums), ListEntry.COMMUNITY_FORUMS_ENTRY, "" ) );

        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
            entries.add( new ListEntry( getString(R.string.help_joinemaillist), ListEntry.JOIN_EMAIL_LIST_ENTRY, "" ) );

        // Email log file.

        if (CommonActivity.FOR_CHROME)
            entries.add( new ListEntry( getString(R.string.help_savelogfile), ListEntry.EMAIL_LOG_FILE_ENTRY, "" ) );
        else
            entries.add( new ListEntry( getString(R.string.help_emaillogfile), ListEntry.EMAIL_LOG_FILE_ENTRY, "" ) );

        // +1 button row.

        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
            entries.add(new ListEntry("", ListEntry.PLUS_ONE_ENTRY, ""));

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
        // Section rows are disabled, and a PLUS_ONE_ENTRY row matches no branch below, so tapping
        // that row does nothing here.
        ListEntry listEntry = entries.get(row);

        // Only ITEM_ENTRY rows use urlStr; every other type carries an empty string that is never
        // read.
        if (listEntry.type == ListEntry.ITEM_ENTRY)
        {
            // For example Sky Chart.html becomes the data prefix, then Help/EN/Sky Chart.html,
            // then the suffix from Utility.getCSSFileString.
            String url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/" + listEntry.urlStr + Utility.getCSSFileString();

            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.title = listEntry.title;
            webViewFragment.url = url;
            CommonFragment.addFragment(webViewFragment, R.id.mainContentView);
        }
        else if (listEntry.type == ListEntry.BASIC_CONCEPTS_ENTRY)
        {
            // Submenu types each push their own list fragment into the main content area instead
            // of loading a page.
            CommonFragment basicConceptsFragment = new HelpBasicConceptsFragment();
            CommonFragment.addFragment(basicConceptsFragment, R.id.mainContentView);
        }
        else if (listEntry.type == ListEntry.LINKS_ENTRY)
        {
            CommonFragment linksFragment = new LinksListFragment();
            CommonFragment.addFragment(linksFragment, R.id.mainContentView);
        }
        else if (listEntry.type == ListEntry.SETTINGS_ENTRY)
        {
            CommonFragment settingsFragment = new HelpSettingsFragment();
            CommonFragment.addFragment(settingsFragment, R.id.mainContentView);
        }
        else if (listEntry.type == ListEntry.SELECTION_ENTRY)
        {
            CommonFragment selectionFragment = new HelpSelectionFragment();
            CommonFragment.addFragment(selectionFragment, R.id.mainContentView);
        }
        else if (listEntry.type == ListEntry.OBSERVE_ENTRY)
        {
            CommonFragment observeFragment = new HelpObserveFragment();
            CommonFragment.addFragment(observeFragment, R.id.mainContentView);
        }
        else if (listEntry.type == ListEntry.NIGHT_SKY_NETWORK_ENTRY)
        {
            NightSkyNetworkFragment nightSkyNetworkFragment = new NightSkyNetworkFragment();
            CommonFragment.addFragment(nightSkyNetworkFragment, R.id.mainContentView);
        }
        else if (listEntry.type == ListEntry.EMAIL_LOG_FILE_ENTRY)
        {
            // The row's label differs for Chrome builds, save versus email, but the same Utility
            // call handles both.
            Utility.emailLogFile(getActivity());
        }
        else if (listEntry.type == ListEntry.RATE_ON_GOOGLE_PLAY_ENTRY)
        {
            Utility.rateApp(getActivity());
        }
        else if (listEntry.type == ListEntry.COMMUNITY_FORUMS_ENTRY)
        {
            // Opens the forums page in an external app through ACTION_VIEW rather than in a
            // WebViewFragment.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.vendor.example/hc/en-us/community/topics"));
            startActivity(browserIntent);
        }
        else if (listEntry.type == ListEntry.JOIN_EMAIL_LIST_ENTRY)
        {
            // Chooses the mailing list page by build; the row is only added for Lite, Plus or Pro,
            // so one branch matches, and the null check skips the push for any other build.
            String url = null;

            if (CommonActivity.SKY_SAFARI_LITE)
                url = "https://www.vendor.example/mailinglist/android/basic";
            else if (CommonActivity.SKY_SAFARI_PLUS)
                url = "https://www.vendor.example/mailinglist/android/plus";
            else if (CommonActivity.SKY_SAFARI_PRO)
                url = "https://www.vendor.example/mailinglist/android/pro";

            if (url != null)
            {
                WebViewFragment whatsNewFragment = new WebViewFragment();
                whatsNewFragment.url = url;
                CommonFragment.addFragment(whatsNewFragment, R.id.mainContentView);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    //  onResume() Method
    // ------------------------------------------------------------------------------------

    @Override
    public void onResume()
    {
        // Perform base method.

        super.onResume();

        // Update rating button URL as needed.

        String ratingURLStr = Utility.getRatingURL();

        // getRatingURL may return null, in which case the button is not initialized on this
        // resume; onCreateView has already run, so plusOneButton is set.
        if (ratingURLStr != null)
            plusOneButton.initialize(ratingURLStr, PLUS_ONE_REQUEST_CODE);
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
            ListEntry listEntry = entries.get(i);
            // Uses the host activity's inflater, so rows can only be built while the fragment is
            // attached.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            if (listEntry.type == ListEntry.SECTION_ENTRY)
            {
                row = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView textView = (TextView) row.findViewById(R.id.listSection_mainText);
                // Forces the normal typeface on every heading, including the app and version line,
                // whatever style the heading layout gives.
                textView.setTypeface(null, Typeface.NORMAL);
                textView.setText(entries.get(i).title);

                // Enlarge text for Chrome builds.

                if (CommonActivity.FOR_CHROME)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f * textView.getTextSize());
            }
            else if (listEntry.type == ListEntry.PLUS_ONE_ENTRY)
            {
                // Returns the one shared view instead of inflating; this works because view type
                // -1 keeps ListView from recycling it into another position.
                row = plusOneButtonView;

                // In night vision only the button is hidden; INVISIBLE keeps its space, so the row
                // height does not change.
                if (SkySafariActivity.isNightVision())
                    plusOneButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                // With a null root the attach flag has no effect, so each row is created detached
                // and the list adds it itself.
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
            // -1 is the view type that tells ListView not to recycle rows, which is what lets
            // getView return the shared +1 view and inflate every other row anew.
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // The General heading, Introduction, Links and Sky Chart rows are added in every
            // build, so the list is never empty.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int i)
        {
            // Disables every heading, including the app and version line, so they cannot be
            // tapped; the +1 row stays enabled.
            return (entries.get(i).type != ListEntry.SECTION_ENTRY);
        }
    }
}
