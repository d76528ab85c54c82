/*
 * Shows a list of titled links and opens the tapped one in a WebViewFragment. onCreateView starts
 * with an empty array, starts a background loader, and attaches an adapter that reads entriesList
 * directly, so the list stays empty until the loader replaces the array and onPostExecute redraws
 * the list. The loader either builds a fixed three-entry list chosen by language, or downloads a
 * text file and pairs its lines into entries. Any exception during download or parsing leaves an
 * empty list.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class LinksListFragment extends CustomTitleFragment
                               implements AdapterView.OnItemClickListener
{
    ListView mainList;
    ListAdapter adapter;
    ListEntry[] entriesList;
    String urlStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.help_list, container, false);
        installCustomTitle(getString(R.string.links_titlelinks));

        // Starting with an empty array keeps getCount at 0, so getView never indexes into data
        // before loading finishes.
        entriesList = new ListEntry[0];
        // mainList is assigned after this call, but it is only used in onPostExecute, which runs
        // on the main thread after this method has returned.
        new AsyncLinksLoader().execute();

        mainList = (ListView)(mainView.findViewById(R.id.helpList_mainList));
        mainList.setOnItemClickListener(this);

        adapter = new HelpListAdapter();
        mainList.setAdapter(adapter);
        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    private void loadLinks() {
        // A "de" default language selects different addresses for the first two fixed entries; the
        // third entry is shared.
        if (CommonActivity.SKY_PORTAL) {
            ListEntry[] fixedLinks = new ListEntry[3];
            if (Locale.getDefault().getLanguage().equals("de")) {
                fixedLinks[0] = new ListEntry("Scopemaker", ListEntry.ITEM_ENTRY,
                        "https://de.scopemaker.example/");
                fixedLinks[1] = new ListEntry("Scopemaker Orbit Line", ListEntry.ITEM_ENTRY,
                        "https://de.scopemaker.example/orbit-line");
            } else {
                fixedLinks[0] = new ListEntry("Scopemaker", ListEntry.ITEM_ENTRY,
                        "https://www.scopemaker.example/");
                fixedLinks[1] = new ListEntry("Scopemaker Orbit Line", ListEntry.ITEM_ENTRY,
                        "https://www.scopemaker.example/shop/orbit-line");
            }
            fixedLinks[2] = new ListEntry("Planetarium Studio - Stargazer App", ListEntry.ITEM_ENTRY,
                    "https://www.stargazer-app.example/");
            entriesList = fixedLinks;
        } else {
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
            urlStr = "https://news.stargazer-app.example/help/lite/ios/links.txt";
        } else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STELLA_ACCESS) {
            urlStr = "https://news.stargazer-app.example/help/plus/ios/links.txt";
        } else if (CommonActivity.SKY_SAFARI_PRO) {
            urlStr = "https://news.stargazer-app.example/help/pro/ios/links.txt";
        }
        else if (CommonActivity.STARRY_NIGHT_EDU) {
            urlStr = "https://news.stargazer-app.example/help/college/ios/links.txt";
        }
        else if (CommonActivity.STAR_SEEK) {
            urlStr = "https://news.stargazer-app.example/help/seek/ios/links.txt";
        }

        urlStr = Utility.convertToHTTPIfNeeded(urlStr);

        try {
            // Redirects are enabled both globally and on this connection.
            HttpURLConnection.setFollowRedirects(true);
            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();

            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection conn = (HttpURLConnection)urlConnection;
                conn.setInstanceFollowRedirects(true);
            }

            // The file holds alternating title and URL lines
            InputStream in = urlConnection.getInputStream();
            String str;
            // The stream is closed in finally, so it is released even when reading throws.
            try {
                str = Utility.convertStreamToString(in);
            } finally {
                in.close();
            }
            String[] lines = str.split("\n");
            int numItems = lines.length / 2;
            ListEntry[] loaded = new ListEntry[numItems];
            for (int i = 0; i < numItems; i++) {
                int ndx = 2 * i;
                loaded[i] = new ListEntry(lines[ndx], ListEntry.ITEM_ENTRY, lines[ndx + 1]);
            }
            // The array is built completely before it replaces entriesList in a single assignment.
            entriesList = loaded;
        } catch (Exception e) {
            entriesList = new ListEntry[0];
            e.printStackTrace();
        }
        }
    }

    /**
     * doInBackground always reports true, and onPostExecute ignores the result. invalidateViews
     * makes the list rebuild its rows, so the count and row text come from the replaced array.
     */
    private class AsyncLinksLoader extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            loadLinks();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mainList.invalidateViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position indexes entriesList directly, and the chosen entry's URL and title
        // are handed to a new web view fragment added in mainContentView.
        ListEntry entry = entriesList[i];
        String urlStr = entry.urlStr;

        WebViewFragment webViewF = new WebViewFragment();
        webViewF.url = entry.urlStr;
        webViewF.title = entry.title;

        CommonFragment.addFragment(webViewF, R.id.mainContentView);
    }

    /**
     * Observers are not stored, because data changes are signalled through invalidateViews.
     * getView inflates a fresh row on every call, using the heading layout for SECTION_ENTRY rows
     * and the simple row for all others. When FOR_CHROME is set, text grows by 1.3 times (20 px
     * becomes 26 px). isEnabled makes section headings unclickable, and because loaded links are
     * all ITEM_ENTRY, every link row is clickable.
     */
    private class HelpListAdapter implements ListAdapter {
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}

        @Override
        public int getCount() {
            return entriesList.length;
        }

        @Override
        public Object getItem(int i) {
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            ListEntry entry = entriesList[i];
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View v;
            if (entry.type == ListEntry.SECTION_ENTRY) {
                v = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView sectionTv = (TextView) v.findViewById(R.id.listSection_mainText);
                sectionTv.setText(entriesList[i].title);
                if (CommonActivity.FOR_CHROME) {
                    float sz = sectionTv.getTextSize();
                    sz *= 1.3f;
                    sectionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
                }
            } else {
                v = inflater.inflate(R.layout.simple_row, null, true);
                TextView textView = (TextView)v.findViewById(R.id.simpleDisclosureRow_mainText);
                textView.setText(entriesList[i].title);
                if (CommonActivity.FOR_CHROME) {
                    float sz = textView.getTextSize();
                    sz *= 1.3f;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
                }
            }
            Utility.colorize(v, true, false);

            return v;
        }

        @Override
        public int getItemViewType(int i) {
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

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            ListEntry entry = entriesList[i];
            return entry.type != ListEntry.SECTION_ENTRY;
        }
    }
}
