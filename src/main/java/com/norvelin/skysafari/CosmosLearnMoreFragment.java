/*
 * Lists the four Cosmos Collection features by their localized titles and, when a row is tapped,
 * opens the matching bundled help page in a web view stacked in this fragment's own container.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * What the Cosmos Collection holds: one row per feature it unlocks, each opening that feature's
 * help page.
 */
public class CosmosLearnMoreFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {
    /**
     * FEATURE_TITLES and FEATURE_PAGES are parallel arrays: the row index picks both the title and
     * the page, so an entry must be added or reordered in both arrays together.
     */
    private static final int[] FEATURE_TITLES = { R.string.help_orbit, R.string.help_galaxyview, R.string.help_pronounce, R.string.help_audiotour };
    private static final String[] FEATURE_PAGES = { "Orbit.html", "GalaxyView.html", "Pronounce.html", "Audio.html" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.help_list, container, false);
        installCustomTitle(getString(R.string.cosmosLearnMore_title));

        String[] titles = new String[FEATURE_TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(FEATURE_TITLES[i]);
        ListView list = (ListView) mainView.findViewById(R.id.helpList_mainList);
        // Each row, new or recycled, is recoloured after the stock adapter has filled in its text.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_row, R.id.simpleDisclosureRow_mainText, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Utility.colorize(row, true, false);
                return row;
            }
        });
        list.setOnItemClickListener(this);
        Utility.removeOverscroll(list);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
        WebViewFragment fragment = new WebViewFragment();
        // For row 1 this gives the data prefix, then Help/EN/GalaxyView.html, then the style-sheet
        // string from Utility.
        fragment.url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/" + FEATURE_PAGES[row] + Utility.getCSSFileString();
        fragment.title = getString(FEATURE_TITLES[row]);
        // Uses the container this fragment was added to, so the help page replaces it there and
        // Back returns to this list.
        CommonFragment.addFragment(fragment, containerResourceID);
    }
}
