/*
 * Each non-dismiss start adds its title and content to a static list and re-posts the foreground
 * notification, which lists every warning and uses the latest one as its title.
 * "music.action.start" also creates the looping player once and sets state to 1. The
 * notification's Dismiss action comes back through onStartCommand, which releases the player,
 * clears the list, sets state to 0 and stops the service. Callers read the static fields without
 * binding.
 */
package com.belmevex.vn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.belmevex.vn.R;
import com.belmevex.vn.data.LanguageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The distance warning alarm: a foreground service that loops the alarm sound and lists the
 * warnings in its notification until the notification's Dismiss button stops it.
 */
public class NotificationSoundService extends Service {
    private static final String ACTION_START = "music.action.start";
    private static final String ACTION_DISMISS = "music.action.dismiss";
    private static final String CHANNEL_ID = "distance_warning_channel";
    /**
     * One fixed id, so each startForeground replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 500;
    // 0 while idle, 1 while the alarm sounds
    private static int state = 0;
    // The warnings (title, content) shown since the alarm started
    private static final List<Pair<String, String>> warnings = new ArrayList<>();
    private MediaPlayer mediaPlayer;

    public static int getState() {
        return state;
    }

    /**
     * Pair compares both parts, so ("Too close", "5 m") matches only that exact pair and not ("Too
     * close", "6 m").
     */
    public static boolean hasNotification(String title, String content) {
        return warnings.contains(new Pair<>(title, content));
    }

    /**
     * "music.action.start" starts the alarm; "music.action.add_notification" only adds the
     * warning to the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_DISMISS.equals(intent.getAction())) {
            if (mediaPlayer != null) {
                // Stopped and released to free the player, then nulled so that a later start
                // creates a new one.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Emptied so that the next alarm's notification starts with only its own warnings.
            warnings.clear();
            state = 0;
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any action other than dismiss adds the warning, including
        // "music.action.add_notification".
        warnings.add(new Pair<>(intent.getStringExtra("title"), intent.getStringExtra("content")));
        // Every start by startForegroundService must be followed by startForeground, which also
        // replaces the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        // The null check keeps a second start while the alarm sounds from creating a second,
        // overlapping player.
        if (ACTION_START.equals(intent.getAction()) && mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            state = 1;
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Channels exist from Android O onward; creating one with an id that already exists makes
        // no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "distance_warning", NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        StringBuilder text = new StringBuilder();
        for (Pair<String, String> warning : warnings) {
            text.append(warning.first).append(": ").append(warning.second).append('\n');
        }
        // Never empty here, since onStartCommand adds a warning before each build.
        Pair<String, String> latest = warnings.get(warnings.size() - 1);
        Intent dismiss = new Intent(this, NotificationSoundService.class).setAction(ACTION_DISMISS);

        // Request code 0 makes each build reuse the same dismiss PendingIntent; FLAG_IMMUTABLE is
        // required by newer Android versions.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(latest.first)
                .setContentText(latest.second)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text.toString().trim()))
                .setSmallIcon(R.drawable.tool_eup_logo_small)
                .setOngoing(true)
                .addAction(0, LanguageManager.get("Dismiss"), PendingIntent.getService(this, 0, dismiss, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
