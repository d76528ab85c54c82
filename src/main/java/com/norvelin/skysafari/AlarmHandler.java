/*
 * Turns one alarm broadcast into a posted notification. onReceive reads the title and body extras
 * and stops when there is no title. It then builds a notifier for the running API level: on 26 and
 * later through a channel that carries the sound, before that with the sound set on the builder.
 * It attaches a pending intent that reopens SkySafariActivity with the same extras. The hash of
 * title and body serves as both the notification id and the pending intent's request code.
 */
package com.norvelin.skysafari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Receives the alarms that NotificationMgr schedules (a planet rising, a satellite about to
 * flare) and posts the local notification. Tapping it opens SkySafariActivity with the alarm's
 * extras, from which the activity selects and centres the object.
 */
public class AlarmHandler extends BroadcastReceiver {
    private static final String CHANNEL_ID = "SkySafariLocalNotifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String title = extras != null ? extras.getString("com.norvelin.skysafari.NotificationTitle") : null;
        // Without extras or a title nothing is posted; the body is not checked and may be null.
        if (title == null)
            return;
        String body = extras.getString("com.norvelin.skysafari.NotificationBody");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Names a raw resource of this package, SkySafariActivity.LOCAL_NOTIFICATION_SND, as the
        // alert sound.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + SkySafariActivity.LOCAL_NOTIFICATION_SND);

        Notification.Builder builder;
        // From API 26 the sound and importance belong to the channel; creating it again with the
        // same CHANNEL_ID on each alarm keeps the one channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context).setSound(sound);
        }

        Intent open = new Intent(context, SkySafariActivity.class);
        open.putExtras(extras);
        // With SINGLE_TOP and CLEAR_TOP, a SkySafariActivity already on top gets the intent
        // through onNewIntent instead of a new copy being started.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One notification per event: the same title and body replace an earlier copy.
        int id = (title + body).hashCode();
        // The request code keeps pending intents of different events apart, so a tap carries its
        // own alarm's extras; FLAG_UPDATE_CURRENT refreshes the extras of an equal one, and
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
