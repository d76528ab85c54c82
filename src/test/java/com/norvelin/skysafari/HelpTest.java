/*
 * Robolectric tests of the help screens. One test opens every topic of the main help list and its
 * three sub-lists and checks that each page is served from the data file with a heading. It also
 * checks that an image link opens the image viewer, that a missing image raises an alert, and that
 * a screen's own help button opens that screen's page. The other test checks that night vision
 * adds the night style sheet to page URLs, and that three extra entries hand off either to an
 * activity or to a web view screen. page, openTopics and click drive the help fragments through
 * their public fields.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/** The help list, its topics' pages from the data file, the image viewer and the help extras. */
public class HelpTest extends AppTestCase {

    /** The page the web view was given, as its client serves it from the data file. */
    private String page() throws Exception {
        // Serves the last loaded URL through the web view's own client, as the web view would. It
        // fails with the URL as message when the client returns nothing, and reads the whole body
        // as text in the default charset.
        String url = shadowOf(webView()).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), url);
        assertNotNull(url, page);
        return new String(page.getData().readAllBytes());
    }

    /** Opens each topic of a help list, checks that its page is in the data file, and gives their names. */
    private List<String> openTopics(ListView list, IntPredicate isTopic) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows the predicate rejects are skipped, so only topic rows are opened.
            if (!isTopic.test(i))
                continue;
            list.performItemClick(null, i, i);
            String url = shadowOf(webView()).getLastLoadedUrl();
            assertTrue(url, page().contains("<h1>"));
            // Keeps the part between /EN/ and .html. For example, ".../EN/Sky
            // Chart.html?cssfile=x" gives "Sky Chart". A URL with no query is left whole.
            names.add(url.replaceAll(".*/EN/(.*)\\.html\\?.*", "$1"));
            // Pops the topic page so that the list is on top again for the next row.
            CommonFragment.popFragment();
        }
        return names;
    }

    /** Clicks the first row of the help list that matches. */
    private void click(HelpMainFragment help, Predicate<ListEntry> which) {
        // Searches from the first row. If no row matches, the get call runs past the end and
        // throws.
        int row = 0;
        while (!which.test(help.entries.get(row)))
            row++;
        help.mainList.performItemClick(null, row, row);
    }

    @Test
    public void helpButtonOpensEachTopicsPage() throws Exception {
        startApp();
        activity.findViewById(R.id.toolbar_help).performClick();
        HelpMainFragment help = (HelpMainFragment) topScreen();

        // this build's topics, then the three sub-lists, each topic from its own page
        assertEquals(List.of("Introduction", "Sky Chart", "Search", "Time Flow", "Tonight at a Glance",
                "Compass & AR", "Night Vision", "SkyWeek"), openTopics(help.mainList, i -> help.entries.get(i).type == ListEntry.ITEM_ENTRY));
        // Each pair is an entry type that opens a sub-list and the number of topics that sub-list
        // must hold.
        int[][] subLists = { {ListEntry.BASIC_CONCEPTS_ENTRY, 19}, {ListEntry.SELECTION_ENTRY, 6}, {ListEntry.SETTINGS_ENTRY, 12} };
        for (int[] subList : subLists) {
            click(help, e -> e.type == subList[0]);
            ListView list = topScreen().getView().findViewById(R.id.helpList_mainList);
            // Only enabled rows count as topics.
            List<String> topics = openTopics(list, list.getAdapter()::isEnabled);
            assertEquals(topics.toString(), subList[1], topics.size());
            CommonFragment.popFragment();
        }

        // an image in a page opens the image viewer; one the data file lacks gives an alert
        click(help, e -> e.urlStr.equals("Sky Chart.html"));
        assertTrue(page().contains("href=\"Images/SkyChart.png\""));
        // Calls the client directly, as a tap on the image link would, with the full data-file
        // URL.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Images/SkyChart.png");
        ImageView image = topScreen().getView().findViewById(R.id.imageView_imageView);
        // The bitmap decoded from the data file is 32 pixels wide.
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        CommonFragment.popFragment();
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Images/None.png");
        assertEquals(activity.getString(R.string.webview_imageunavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The alert leaves the page on top: no image viewer is pushed.
        assertTrue(topScreen() instanceof WebViewFragment);

        // a screen's own help button opens that screen's page
        CommonFragment.popToFragmentNamed(null);
        activity.findViewById(R.id.toolbar_tonight).performClick();
        topScreen().getView().findViewById(R.id.doneTitleBar_helpButton).performClick();
        assertTrue(page().contains("<h1>Tonight at a Glance</h1>"));
    }

    @Test
    public void helpExtrasHandOnToTheStoreTheBrowserAndTheWebView() throws Exception {
        startApp();
        // night vision pages take the night style sheet
        activity.findViewById(R.id.toolbar_nightvision).performClick();
        activity.findViewById(R.id.toolbar_help).performClick();
        HelpMainFragment help = (HelpMainFragment) topScreen();
        click(help, e -> e.urlStr.equals("Introduction.html"));
        String url = shadowOf(webView()).getLastLoadedUrl();
        // In night vision the page URL carries the night style sheet in its cssfile query.
        assertTrue(url, url.endsWith("?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/NightVision-iPad.css"));
        // Cutting through the last '=' leaves the style sheet's URL, which the client must also
        // serve.
        assertNotNull(shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), url.replaceAll(".*=", "")));
        CommonFragment.popFragment();

        List<String> opened = new ArrayList<>();
        // Clears earlier intents, so getNextStartedActivity returns only those the following
        // clicks start.
        shadowOf(activity).clearNextStartedActivities();
        for (int type : new int[] {ListEntry.RATE_ON_GOOGLE_PLAY_ENTRY, ListEntry.COMMUNITY_FORUMS_ENTRY, ListEntry.JOIN_EMAIL_LIST_ENTRY}) {
            click(help, e -> e.type == type);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // An entry either starts a view activity or pushes a web view screen. Both outcomes
            // are recorded as a URL, one per entry in order.
            if (intent != null) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                opened.add(intent.getDataString());
            } else {
                opened.add(((WebViewFragment) topScreen()).url);
            }
        }
        assertEquals(List.of("market://details?id=com.norvelin.skysafari5",
                "https://support.vendor.example/hc/en-us/community/topics",
                "https://www.vendor.example/mailinglist/android/basic"), opened);
    }
}
