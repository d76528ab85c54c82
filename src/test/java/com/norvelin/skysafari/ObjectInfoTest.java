package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** C3 and G8: the object information screen, its description page and the image viewer. */
public class ObjectInfoTest extends AppTestCase {

    private static final String DATA = SkySafariData.SKYSAFARIDATA_PREFIX;

    private WebView page;

    /** Selects the object on the chart and taps the on-screen info button. */
    private void showInfo(String name) {
        select(name);
        activity.findViewById(R.id.onScreenInfoButton).performClick();
        idle();
        page = topScreen().getView().findViewById(R.id.objectInfo_descriptionWebView);
    }

    /** What the web view's client serves for a URL, as the web view would receive it. */
    private String served(String url) throws Exception {
        WebResourceResponse response = page.getWebViewClient().shouldInterceptRequest(page, url);
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The data rows as the data view shows them, label to row. */
    private Map<String, View> dataRows() {
        ListView list = topScreen().getView().findViewById(R.id.objectInfo_mainList);
        ListAdapter adapter = list.getAdapter();
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView label = row.findViewById(R.id.objectInfo_label);
            if (label != null)
                rows.put(label.getText().toString(), row);
        }
        return rows;
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.objectInfo_value)).getText().toString();
    }

    @Test
    public void infoShowsThePageThenTheDataWhoseRiseTimeMovesTheChart() throws Exception {
        startApp();
        showInfo("Mars");
        assertEquals(DATA + "SkyInfo/EN/SolarSystem/Mars.html?cssfile=" + DATA + "SkyInfo/Onyx.css", page.getUrl());
        assertTrue(served(page.getUrl()).contains("<h1>Mars</h1>"));

        topScreen().getView().findViewById(R.id.objectInfo_descriptionBtn).performClick();
        View rises = dataRows().get("Rises");
        String riseTime = value(rises).split(",")[0];
        rises.findViewById(R.id.objectInfo_time_btn).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertNull(topScreen());
        assertFalse(activity.settings.isRealTime());
        assertTrue(activity.dateTimeLabel.getText().toString().endsWith(riseTime));
        MutableDouble lon = new MutableDouble(), lat = new MutableDouble();
        SkyChart.getObjectCoordinates(SkyChart.getSelectedObject().cSkyObjectPtr, SkyChart.getCoordinates(), lon, lat);
        assertEquals(lon.value, SkyChart.getCenterLongitude(), 1e-4);
        assertEquals(lat.value, SkyChart.getCenterLatitude(), 1e-4);
    }

    @Test
    public void dataRowsFollowTheChartsTimeAndOnlyEventsHaveTimeButtons() throws Exception {
        startApp();
        showInfo("Polaris");
        topScreen().getView().findViewById(R.id.objectInfo_descriptionBtn).performClick();
        Map<String, View> rows = dataRows();
        // Polaris neither rises nor sets away from the equator: no time to go to
        for (String label : new String[] {"Rises", "Sets", "Altitude"})
            assertEquals(label, View.GONE, rows.get(label).findViewById(R.id.objectInfo_time_btn).getVisibility());

        String position = value(rows.get("Azimuth")) + value(rows.get("Altitude"));
        // the chart's time set six hours on, as the time controls do, a moment after the last refresh
        activity.settings.setRealTime(false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.setJulianDate(SkyChart.getJulianDate() + 0.25);
        rows = dataRows();
        assertNotEquals(position, value(rows.get("Azimuth")) + value(rows.get("Altitude")));
    }

    @Test
    public void aPageIsFoundUnderAnyOfItsNamesElseTheGenericOneIsMade() throws Exception {
        startApp();
        // M 31's page is listed under its names, one of them "Andromeda Galaxy"
        showInfo("M31");
        assertTrue(page.getUrl(), page.getUrl().startsWith(DATA + "SkyInfo/EN/DeepSky/M 31%2C Andromeda Galaxy.html?"));
        assertTrue(served(page.getUrl()).contains("Andromeda Galaxy"));
        CommonFragment.popToFragmentNamed(null);

        // Sirius has no page: the generated one is written to the cache, with the style sheet beside it
        showInfo("Sirius");
        File cache = activity.getCacheDir().getCanonicalFile();
        assertEquals("file://" + cache + "/Info.html?cssfile=file://" + cache + "/Onyx.css", page.getUrl());
        assertTrue(Files.readString(new File(cache, "Info.html").toPath()).contains("Sirius"));
        assertEquals(served(DATA + "SkyInfo/Onyx.css"), Files.readString(new File(cache, "Onyx.css").toPath()));
    }

    @Test
    public void anImageLinkOpensTheViewerWhichClosesOnATap() throws Exception {
        startApp();
        showInfo("Mars");
        WebViewClient client = page.getWebViewClient();
        Matcher link = Pattern.compile("href=\"([^\"]+\\.png)\"").matcher(served(page.getUrl()));
        assertTrue(link.find());
        String image = "file://" + URI.create(page.getUrl()).resolve(link.group(1)).getPath();

        assertTrue(client.shouldOverrideUrlLoading(page, image));
        idle();
        ImageViewFragment viewer = (ImageViewFragment) topScreen();
        ImageView imageView = viewer.getView().findViewById(R.id.imageView_imageView);
        assertEquals(64, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
        imageView.performClick();
        idle();
        assertTrue(topScreen() instanceof ObjectInfoFragment);

        // a link to an image the data file lacks only says so
        assertTrue(client.shouldOverrideUrlLoading(page, DATA + "SkyInfo/images/Pluto.png"));
        idle();
        assertTrue(topScreen() instanceof ObjectInfoFragment);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
