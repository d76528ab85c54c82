/*
 * Checks the alarms that the app sets for local notifications, through Robolectric's alarm and
 * notification shadows. Each test starts a stub web server so the orbital elements can be fetched,
 * then runs the background tasks until the alarms are set. The helpers read each scheduled alarm's
 * saved intent extras, keyed by a shared prefix, and turn each alarm into a sorted "HH:MM title"
 * line in local time. Preferences are written before a start or a reschedule, because that is the
 * point at which the alarms are built from them.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import webstub.WebServer;

/**
 * Local notifications: after the orbital elements the app sets alarms for the rises of the planets
 * and the passes of satellites; an alarm posts a notification, and tapping it shows the object.
 */
public class NotificationsTest extends AppTestCase {

    /**
     * Prefix of the intent extras the alarms carry; the keys read here are this prefix plus Name,
     * Title or IsSatellite.
     */
    private static final String EXTRA = "com.norvelin.skysafari.Notification";

    @Test
    public void notifiesOfARisingObjectAndTappingItShowsIt() throws Exception {
        // Planet alarms are absent from the default schedule, as the other test shows, so the
        // preference is written before the start builds the alarms.
        prefs().edit().putBoolean("ShowPlanetNotifications", true).commit();
        server = WebServer.standard().start();
        startApp();
        finishBackgroundTasks();  // the orbital elements, then the alarms

        // The earliest alarm; its object's name is kept to check both the notification title and
        // the selection after the tap.
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        String name = extras(next).getString(EXTRA + "Name");
        alarms().fireAlarm(next);
        idle();
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(String.format(activity.getString(R.string.skysafari_rising), name),
                shadowOf(notification).getContentTitle().toString());

        // The chart is moved off real time and zoomed to 10 degrees, so the tap's effects can be
        // seen when both are reset below.
        activity.settings.setRealTime(false);
        SkyChart.setFieldAngle(Math.toRadians(10));
        notification.contentIntent.send();
        // The pending intent only records the start it asked for; handing that intent to the
        // running activity is what makes the app act on it.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(name, SkyChart.getSelectedObjectID().name);
        assertTrue(activity.settings.isRealTime());
        assertEquals(90, Math.toDegrees(SkyChart.getFieldAngle()), 0.01);
        MutableDouble lon = new MutableDouble(), lat = new MutableDouble();
        SkyChart.getObjectCoordinates(SkyChart.getSelectedObject().cSkyObjectPtr, SkyChart.getCoordinates(), lon, lat);
        assertEquals(lon.value, SkyChart.getCenterLongitude(), 0.01);
        assertEquals(lat.value, SkyChart.getCenterLatitude(), 0.01);
    }

    @Test
    public void alarmsFollowThePreferencesAndReplaceEarlierOnes() throws Exception {
        server = WebServer.standard().start();
        startApp();
        finishBackgroundTasks();
        // With the default preferences, the check below shows this is the satellite alarms outside
        // the quiet hours.
        List<String> byDefault = scheduled(null);

        prefs().edit().putBoolean("ShowPlanetNotifications", true).putBoolean("DoNotDisturb", false).commit();
        List<String> all = reschedule();
        List<String> satellites = scheduled(true), planets = scheduled(false);
        assertTrue(all.toString(), !satellites.isEmpty() && !planets.isEmpty());
        // satellites by default, and none in the quiet hours, 22:00 to 08:00
        assertEquals(outsideQuietHours(satellites), byDefault);

        prefs().edit().putBoolean("ShowSatelliteNotifications", false).putBoolean("DoNotDisturb", true).commit();
        // Only planet alarms remain once satellites are off, so rescheduling replaces the earlier
        // satellite alarms rather than adding to them.
        assertEquals(outsideQuietHours(planets), reschedule());
    }

    /** The app starts again within the week: it sets the alarms again 10 seconds on. */
    private List<String> reschedule() {
        activity.doOrbitalElementCheck();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return scheduled(null);
    }

    /** The alarms set now (of satellites or of the rest, or all for null): title and local time. */
    private static List<String> scheduled(Boolean satellites) {
        List<String> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Bundle extras = extras(alarm);
            // null takes every alarm; otherwise the unboxed flag must equal the extra, which
            // getBoolean reads as false when it is absent.
            if (satellites == null || satellites == extras.getBoolean(EXTRA + "IsSatellite")) {
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(alarm.getTriggerAtMs());
                // Zero-padded hours and minutes in the default zone, so sorting the strings orders
                // them by time first, then by title.
                found.add(String.format("%02d:%02d %s", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                        extras.getString(EXTRA + "Title")));
            }
        }
        Collections.sort(found);
        return found;
    }

    private static List<String> outsideQuietHours(List<String> alarms) {
        List<String> found = new ArrayList<>();
        for (String alarm : alarms) {
            // Reads the fixed HH and MM positions: "21:30 ..." gives 21 × 60 + 30 = 1290.
            int minute = Integer.parseInt(alarm.substring(0, 2)) * 60 + Integer.parseInt(alarm.substring(3, 5));
            // Keeps minutes 480 to 1320 inclusive: 07:59 (479) is dropped, and 22:00 (1320) is
            // kept.
            if (minute <= 22 * 60 && minute >= 8 * 60)
                found.add(alarm);
        }
        return found;
    }

    private static Bundle extras(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The extras come from the intent saved inside the alarm's pending intent.
        return shadowOf(alarm.operation).getSavedIntent().getExtras();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
