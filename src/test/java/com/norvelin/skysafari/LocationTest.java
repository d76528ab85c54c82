/*
 * Drives the app under Robolectric to check each way of setting the observing location, and reads
 * the result back from the chart engine's static getters and the chart's location label. Each test
 * starts the app through the shared base class and walks the screens by clicking views and
 * pressing back. It calls idle() after an action so that posted work runs before the next
 * assertion. Angles come back in radians and are rounded to four decimals so they can be compared
 * exactly. The time zone comes back as a fraction of a day and is multiplied by 24 to compare it
 * in hours.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import webstub.WebServer;

/**
 * The settings root and the ways of setting the observing location: a city from a group of the
 * built-in list or found by its name, the device's position, coordinates typed by hand, the map.
 */
public class LocationTest extends AppTestCase {

    /**
     * Clicks the row's view as it is laid out, passing the row as both position and id, so the row
     * must be among the list's current children. idle() then lets the screen that the click opens
     * be shown.
     */
    private static void click(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /**
     * Searches the whole activity, so it finds a field of whichever screen is on top.
     */
    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Rounds to four decimal places so that a value can be compared with delta 0: -33.86880001
     * degrees becomes -33.8688.
     */
    private static double degrees(double radians) {
        return Math.round(Math.toDegrees(radians) * 1e4) / 1e4;
    }

    @Test
    public void cityFromAGroupMovesTheChartAndIsKeptAfterARestart() throws Exception {
        startApp();
        // Fixes the chart in mid-January, so the daylight-saving check for Sydney below has a
        // known answer.
        setChartTime("2027-01-15T00:00:00Z");
        activity.findViewById(R.id.toolbar_settings).performClick();
        idle();
        ListView root = activity.findViewById(R.id.helpList_mainList);
        List<String> rows = new ArrayList<>();
        // Disabled rows are skipped, so the expected list holds only the entries that can be
        // chosen.
        for (int row = 0; row < root.getCount(); row++)
            if (root.getAdapter().isEnabled(row))
                rows.add(((TextView) root.getChildAt(row).findViewById(R.id.observingListsRow_mainText)).getText().toString());
        assertEquals(List.of("Location", "Constellations", "Ambient sound", "Configure toolbar", "Saved settings", "Store"), rows);

        // Row 1 is the Location row; its detail text is read further down as the chosen place's
        // name.
        click(root, 1);
        activity.findViewById(R.id.settingsLocation_chooseLocationFromListBtn).performClick();
        idle();
        ListView groups = activity.findViewById(R.id.locationGroups_mainList);
        // Lite has no observing sites of its own, so the groups begin with the countries
        assertEquals("Argentina", ((TextView) groups.getChildAt(0).findViewById(R.id.simpleDisclosureRow_mainText)).getText());
        // One fewer than LocationData's group total, because one of its groups is not offered
        // here.
        assertEquals(LocationData.countLocationGroups() - 1, groups.getCount());
        // getView with no recycled view builds the last row even when it lies beyond the rows on
        // screen, where getChildAt could not reach it.
        View last = groups.getAdapter().getView(groups.getCount() - 1, null, groups);
        assertNotEquals("", ((TextView) last.findViewById(R.id.simpleDisclosureRow_mainText)).getText().toString());
        // The second group, then its third city; the checks that follow show that this pick is
        // Sydney, south of the equator.
        click(groups, 1);
        click(activity.findViewById(R.id.locationGroupDetailsList_mainList), 2);
        assertTrue(topScreen() instanceof SettingsLocationFragment);
        assertEquals("Sydney", field(R.id.settingsLocation_name).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.settingsLocation_latitudeDirectionSouth)).isChecked());

        // The first back returns to the settings root, whose Location row now names the place; the
        // second returns to the chart.
        activity.onBackPressed();
        idle();
        root = activity.findViewById(R.id.helpList_mainList);
        assertEquals("Sydney", ((TextView) root.getChildAt(1).findViewById(R.id.observingListsRow_numObjects)).getText());
        activity.onBackPressed();
        idle();
        assertEquals("Sydney", activity.locationLabel.getText().toString());
        assertEquals(-33.8688, degrees(SkyChart.getLatitude()), 0);
        assertEquals(151.2093, degrees(SkyChart.getLongitude()), 0);
        // A zone of 10 hours is held as 10/24 of a day, about 0.41667, so it is scaled by 24 and
        // compared with a small tolerance.
        assertEquals(10, SkyChart.getTimeZone() * 24, 1e-9);
        // the daylight-saving rule follows the place: in January, the southern summer's
        assertTrue(SkyChart.isDaylightTime());

        // Tears the activity down fully before a fresh start.
        controller.pause().stop().destroy();
        SkyChart.setLocation(0, 0, 0);  // a new process starts with the engine's own state
        // Because the engine was reset to zero just above, this start can only show Sydney again
        // if the first run saved it.
        startApp();
        assertEquals("Sydney", activity.locationLabel.getText().toString());
        assertEquals(-33.8688, degrees(SkyChart.getLatitude()), 0);
        assertEquals(10, SkyChart.getTimeZone() * 24, 1e-9);
    }

    /**
     * A partial name with a single match is expected to set the place directly, without a list to
     * choose from.
     */
    @Test
    public void searchPicksTheOnlyMatchListsSeveralAndTellsWhenThereIsNone() throws Exception {
        startApp();
        moveTo("toky");
        assertEquals("Tokyo", activity.locationLabel.getText().toString());
        assertEquals(139.6503, degrees(SkyChart.getLongitude()), 0);
        assertEquals(9, SkyChart.getTimeZone() * 24, 1e-9);
        // Tokyo keeps UTC+9 all year, with no daylight-saving time.
        assertEquals(false, SkyChart.isDaylightTime());

        openSetting(R.string.generic_location);
        activity.findViewById(R.id.settingsLocation_chooseLocationFromListBtn).performClick();
        idle();
        field(R.id.locationGroups_searchTF).setText("Atlantis");
        activity.findViewById(R.id.locationGroups_searchBtn).performClick();
        idle();
        // With no match, an alert is shown and the groups screen stays on top, so the user can
        // search again.
        assertEquals("No location matches", alertMessage());
        assertTrue(topScreen() instanceof SettingsLocationGroupsFragment);

        // the Enter key searches as well; several matches are listed by name
        field(R.id.locationGroups_searchTF).setText("new");
        field(R.id.locationGroups_searchTF).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        ListView found = activity.findViewById(R.id.locationGroupDetailsList_mainList);
        // Exactly two rows are listed; clicking the first fills the location screen's name field
        // with New Delhi.
        assertEquals(2, found.getCount());
        click(found, 0);
        assertEquals("New Delhi", field(R.id.settingsLocation_name).getText().toString());
    }

    @Test
    public void coordinatesTypedByHand() throws Exception {
        startApp();
        // A July evening, so daylight-saving time is in force when the chart is checked below.
        setChartTime("2026-07-15T18:00:00Z");
        openSetting(R.string.generic_location);
        EditText name = field(R.id.settingsLocation_name), latitude = field(R.id.settingsLocation_latitude),
                longitude = field(R.id.settingsLocation_longitude), elevation = field(R.id.settingsLocation_elevation),
                zone = field(R.id.settingsLocation_standardTimeZone);
        // Each field gets focus before its text is set, because moving focus to the next field is
        // what commits the previous one.
        name.requestFocus();
        name.setText("Backyard");
        latitude.requestFocus();
        // Degrees and minutes separated by a space: 39 + 30/60 = 39.5, shown back as 39° 30' 00".
        latitude.setText("39 30");
        activity.findViewById(R.id.settingsLocation_latitudeDirectionNorth).performClick();
        longitude.requestFocus();
        // The degree and minute signs are accepted as well: 105 + 15/60 = 105.25, which West makes
        // -105.25.
        longitude.setText("105° 15'");
        activity.findViewById(R.id.settingsLocation_longitudeDirectionWest).performClick();
        elevation.requestFocus();
        elevation.setText("1600");
        zone.requestFocus();
        zone.setText("-7");
        // Enter commits the zone at once, without a focus change, which is why the zone can be
        // checked before leaving the screen.
        zone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(-7, SkyChart.getTimeZone() * 24, 1e-9);
        assertEquals("39° 30' 00\"", latitude.getText().toString());

        // Two backs: the location screen to the settings root, then the root to the chart.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertEquals("Backyard", activity.locationLabel.getText().toString());
        assertEquals(39.5, degrees(SkyChart.getLatitude()), 0);
        assertEquals(-105.25, degrees(SkyChart.getLongitude()), 0);
        assertEquals(1600, SkyChart.getElevation(), 0);
        // North America's daylight-saving rule, in force in July
        assertTrue(SkyChart.isDaylightTime());
    }

    @Test
    public void latitudeOutOfRangeAndEmptyFields() throws Exception {
        startApp();
        moveTo("Berlin");
        openSetting(R.string.generic_location);
        EditText latitude = field(R.id.settingsLocation_latitude), elevation = field(R.id.settingsLocation_elevation);
        latitude.requestFocus();
        // 95 is over the limit; moving focus to elevation commits it, clamps it to 90, and
        // rewrites the field to match.
        latitude.setText("95");
        elevation.requestFocus();
        assertEquals(90, degrees(SkyChart.getLatitude()), 0);
        assertEquals("90° 00' 00\"", latitude.getText().toString());

        // South turns the clamped value over, as the code does: -95 south is 90 north
        latitude.requestFocus();
        latitude.setText("-95");
        activity.findViewById(R.id.settingsLocation_latitudeDirectionSouth).performClick();
        assertEquals(90, degrees(SkyChart.getLatitude()), 0);

        // an empty latitude is the equator; an empty elevation keeps the elevation
        latitude.requestFocus();
        latitude.setText("");
        elevation.requestFocus();
        elevation.setText("");
        // Returning focus to latitude commits the empty elevation; 34 is the elevation Berlin
        // already had, and it is kept.
        latitude.requestFocus();
        assertEquals(0, degrees(SkyChart.getLatitude()), 0);
        assertEquals(34, SkyChart.getElevation(), 0);
    }

    @Test
    public void currentPositionAfterThePermissionRequest() throws Exception {
        startApp();  // a first start is at the device's position, so it asks for the permission
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SkySafariActivity.PERMISSIONS_REQUEST_LOCATION, request.requestCode);
        // requestedPermissions is an array, so it is wrapped in a list to compare it by content.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        // asked once: until it is granted the button asks no more
        openSetting(R.string.generic_location);
        activity.findViewById(R.id.settingsLocation_currentLocationBtn).performClick();
        // The very same request object means the button made no new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The GPS provider is switched on and the permission granted before the result is
        // delivered, so both are in place when the activity handles it.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is handed to the activity directly, with the granted code.
        activity.onRequestPermissionsResult(SkySafariActivity.PERMISSIONS_REQUEST_LOCATION, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-41.29);
        fix.setLongitude(174.78);
        // The simulated fix goes to the registered listeners, and idle() runs whatever work they
        // post.
        gps.simulateLocation(fix);
        idle();
        assertEquals(-41.29, degrees(SkyChart.getLatitude()), 0);
        assertEquals(174.78, degrees(SkyChart.getLongitude()), 0);
        // in the device's time zone
        assertEquals(TimeZone.getDefault().getRawOffset() / 3600000.0, SkyChart.getTimeZone() * 24, 1e-9);

        // no new fix within the tries: the chart keeps its place and says so
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        activity.findViewById(R.id.settingsLocation_currentLocationBtn).performClick();
        // Advances the main looper fifty seconds of virtual time, so the timed retries run out
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(alertMessage(), alertMessage().startsWith("Unable to get current location."));
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        // The label is unchanged and the longitude is still the earlier fix's, so a failed try
        // keeps the previous place.
        assertEquals("Current location", activity.locationLabel.getText().toString());
        assertEquals(174.78, degrees(SkyChart.getLongitude()), 0);
    }

    @Test
    public void theMapOpensOnlyWhenItsHostAnswers() throws Exception {
        startApp();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the screen's network check, at once
        openSetting(R.string.generic_location);
        activity.findViewById(R.id.settingsLocation_chooseLocationFromMapBtn).performClick();
        idle();
        // With nothing answering for the map host, the check fails and the location screen stays
        // on top.
        assertEquals("Connect to use maps", alertMessage());
        assertTrue(topScreen() instanceof SettingsLocationFragment);

        activity.onBackPressed();
        idle();
        File page = new File(System.getProperty("jdk.net.hosts.file"));  // any page will do
        // The stub answers the map host's address with that file's bytes, so the network check
        // succeeds.
        WebServer web = WebServer.standard().put("https://maps.google.com/", page).start();
        try {
            ListView root = activity.findViewById(R.id.helpList_mainList);
            // Back on the settings root, row 1 reopens the location screen for the second try.
            click(root, 1);
            activity.findViewById(R.id.settingsLocation_chooseLocationFromMapBtn).performClick();
            idle();
        } finally {
            // Stopped in finally, so a failing click leaves no server running for later tests.
            web.stop();
        }
        // Google Play services do not run here: the map library says so in place of the map
        assertTrue(topScreen() instanceof SettingsLocationMapFragment);
    }
}
