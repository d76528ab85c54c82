/*
 * These Robolectric tests drive the app's Help row for links, its local events screen and the
 * toolbar's calendar page. Until a test assigns a started WebServer to server, the hosts give no
 * answer, so the failure paths are checked first. openHelpRow is the shared entry: it opens Help,
 * clicks the first row of a type, then lets the UI and background tasks finish before the test
 * reads the top screen. feed, event and feedUrl build the XML events files and the per-month URLs
 * that the events test registers with the server. Results are read from the top fragment's list,
 * or from the shadow WebView's last loaded URL or data.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import webstub.WebServer;

/** Pages from the app's web hosts: the links list, local astronomy events and the calendar. */
public class WebPagesTest extends AppTestCase {

    /** Opens Help and clicks its row of that type, or gives false when the list has none. */
    private boolean openHelpRow(int type) throws Exception {
        CommonFragment.popToFragmentNamed(null);
        activity.findViewById(R.id.toolbar_help).performClick();
        HelpMainFragment help = (HelpMainFragment) topScreen();
        // Only the first row of the wanted type is clicked, and its index is passed as both
        // position and id.
        for (int row = 0; row < help.entries.size(); row++) {
            if (help.entries.get(row).type == type) {
                help.mainList.performItemClick(null, row, row);
                idle();
                // The row's download is given time to finish here, so the caller sees the filled
                // list or the error alert, not a screen still loading.
                finishBackgroundTasks();
                return true;
            }
        }
        // A false result lets a test assert that a row is absent, as the events test does before
        // the chart is moved near New York.
        return false;
    }

    @Test
    public void linksListsTheDownloadedPages() throws Exception {
        startApp();
        // a host that does not answer leaves the list empty
        openHelpRow(ListEntry.LINKS_ENTRY);
        assertEquals(0, ((LinksListFragment) topScreen()).mainList.getAdapter().getCount());

        // With the server running, the test expects two links, and row 1 opens the calendar page.
        server = WebServer.standard().start();
        openHelpRow(ListEntry.LINKS_ENTRY);
        ListView list = ((LinksListFragment) topScreen()).mainList;
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("Calendar of sky events", ((WebViewFragment) topScreen()).title);
        assertEquals("https://data.example/calendar/prod/calendar.html", shadowOf(webView()).getLastLoadedUrl());
    }

    /** A file of the events feed holding these events. */
    private static File feed(String... events) throws Exception {
        File file = File.createTempFile("events", ".xml");
        // Every call makes a new temporary file, which is removed when the test JVM exits.
        file.deleteOnExit();
        // The events are joined with no separator inside one root element, so a call with no
        // events gives an empty events element.
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><events>" + String.join("", events) + "</events>");
        return file;
    }

    /**
     * Start and end are the same day in ISO form (for example 2026-03-22). more is inserted
     * unescaped after the title, so callers pass whole child elements.
     */
    private static String event(int id, LocalDate date, String title, String more) {
        return "<event id=\"" + id + "\" startdate=\"" + date + "\" enddate=\"" + date + "\" starttime=\"20:00\"><title>"
                + title + "</title>" + more + "</event>";
    }

    /** The events feed's URL for New York and the month of that date. */
    private static String feedUrl(LocalDate month) {
        // Locale.US keeps a decimal point, and %f gives six places, so the URL carries
        // Latitude=40.712800 and Longitude=-74.006000. A date in March 2026 gives
        // Month=3&Year=2026.
        return String.format(Locale.US, "https://nightsky.jpl.nasa.gov/event-calendar-xml.cfm?Latitude=%f&Longitude=%f&Month=%d&Year=%d",
                40.7128, -74.006, month.getMonthValue(), month.getYear());
    }

    @Test
    public void localEventsListThisMonthsAndNextMonthsEvents() throws Exception {
        startApp();
        // offered only when the nearest built-in city is in the United States
        assertFalse(openHelpRow(ListEntry.NIGHT_SKY_NETWORK_ENTRY));
        // setLocation takes longitude first, then latitude, both in radians, and an elevation of
        // 10.
        SkyChart.setLocation(AstroLib.DEG_TO_RAD(-74.006), AstroLib.DEG_TO_RAD(40.7128), 10);
        assertTrue(openHelpRow(ListEntry.NIGHT_SKY_NETWORK_ENTRY));
        assertEquals(activity.getString(R.string.nightsky_unabletoretrievecheckconnection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // past events and repeats of a recurring event are left out
        LocalDate today = LocalDate.now();
        // This is the first day of next month, so the second feed's only event falls on the date
        // that heads that month's rows.
        LocalDate nextMonth = today.plusMonths(1).withDayOfMonth(1);
        // In the first feed, the event dated 2000 is expected to be dropped, and id 2 appears
        // twice but is expected only once.
        server = WebServer.standard()
                .put(feedUrl(today), feed(event(1, LocalDate.of(2000, 1, 1), "Old meeting", ""),
                        event(2, today, "Star party", "<clubname>City Astronomers</clubname><eventurl>https://club.example/party</eventurl>"
                                + "<locationname>Park</locationname><locationaddress>1 Main St</locationaddress><locationcity>New York</locationcity>"
                                + "<locationstate>NY</locationstate><locationzip>10001</locationzip><description>&lt;p&gt;Bring a chair.&lt;/p&gt;</description>"),
                        event(2, today, "Star party", "")))
                .put(feedUrl(nextMonth), feed(event(3, nextMonth, "Moon walk", "")))
                .start();
        openHelpRow(ListEntry.NIGHT_SKY_NETWORK_ENTRY);
        NightSkyNetworkFragment events = (NightSkyNetworkFragment) topScreen();
        List<String> rows = new ArrayList<>();
        for (NSNEvent event : events.events)
            rows.add(event.title);
        // The expected rows are a date heading and an event for each month, then an empty-title
        // row and the credits, which is index 5.
        assertEquals(List.of(today.toString(), "Star party", nextMonth.toString(), "Moon walk", "",
                activity.getString(R.string.nightsky_networkcredits)), rows);

        // the credits row opens the network's help page from the data file
        events.mainList.performItemClick(null, 5, 5);
        String credits = shadowOf(webView()).getLastLoadedUrl();
        // A non-null answer means the WebView's client serves the credits URL itself instead of
        // leaving it to the network.
        assertNotNull(credits, shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), credits));
        // This returns to the events list and lets pending work finish before row 1 is clicked on
        // the same list.
        CommonFragment.popFragment();
        finishBackgroundTasks();

        events.mainList.performItemClick(null, 1, 1);
        // The event page is given as data, not a URL. The escaped description arrives as markup,
        // and the map link is built from the address, city and state.
        String page = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Star party</h1>") && page.contains("<p>Bring a chair.</p>")
                && page.contains("href=\"https://maps.google.com/maps?q=1 Main St New York, NY\"")
                && page.contains("href=\"https://club.example/party\""));
    }

    @Test
    public void calendarOpensItsPageAndASettingsFileInAViewOnlyChart() throws Exception {
        startApp();
        // The saved settings file is deleted first, so its presence after the click shows that
        // opening the calendar writes it.
        File saved = new File(Utility.savedSettingsDir(), "[CurrentSettings].skyset");
        saved.delete();
        activity.findViewById(R.id.toolbar_calendar).performClick();
        assertTrue(saved.exists());
        String page = "https://data.example/calendar/prod/calendar.html";
        assertEquals(page + "?theme=onyx", shadowOf(webView()).getLastLoadedUrl());
        // in night vision the page comes in its night theme (the first press closes the page)
        activity.findViewById(R.id.toolbar_nightvision).performClick();
        activity.findViewById(R.id.toolbar_nightvision).performClick();
        activity.findViewById(R.id.toolbar_calendar).performClick();
        assertEquals(page + "?theme=nightvision", shadowOf(webView()).getLastLoadedUrl());

        // a settings file from a host that does not answer
        String settingsFile = "https://data.example/calendar/prod/skyset/Perseids.skyset";
        // This calls the client as the WebView would for a tapped link. With no server yet, the
        // download fails and shows a toast.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), settingsFile);
        finishBackgroundTasks();
        assertEquals(activity.getString(R.string.generic_app_unabletodownloadfile), ShadowToast.getTextOfLatestToast());

        server = WebServer.standard().start();
        // The page is fetched directly to check that it links the settings file by the relative
        // path that the test then follows.
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("href=\"skyset/Perseids.skyset\""));
        }
        // Started activities are cleared, so the next read returns the viewer intent from this
        // click and not an earlier one.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), settingsFile);
        finishBackgroundTasks();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(activity.getCacheDir(), "Perseids.skyset").getAbsolutePath(), view.getData().getPath());
        // The second activity is built from that intent, standing for the view-only chart that the
        // file opens in.
        SkySafariActivity viewer = Robolectric.buildActivity(SkySafariActivity.class, view).setup().get();
        idle();
        assertTrue(viewer.isSecondaryViewer());
        assertEquals(View.GONE, viewer.findViewById(R.id.main_toolbar_content).getVisibility());
        assertEquals(90, Math.toDegrees(SkyChart.getFieldAngle()), 1e-6);
        String date = viewer.dateTimeLabel.getText().toString();
        // The date is not real time, and falls on 12 or 13 August 2026 depending on the zone. (?s)
        // lets the pattern match across line breaks in the label.
        assertTrue(date, !viewer.settings.isRealTime() && date.matches("(?s).*Aug 1[23].*2026.*"));
    }
}
