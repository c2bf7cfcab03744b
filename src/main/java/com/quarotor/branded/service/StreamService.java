/*
 * Foreground service that plays an audio stream under a one-button player notification. Each start
 * command rebuilds the notification for the requested state and releases any current MediaPlayer.
 * For the play action it then creates a new player, which starts itself once asynchronous
 * preparation finishes. Subclasses change the URL, the title and the receiver the button targets
 * through the three protected hooks.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * StreamService
 * <p/>
 * Plays the live stream under the player notification, whose button sends Play or Stop to the
 * notification player receiver
 */
public class StreamService extends Service {

    /**
     * Any other action, or a null intent, is treated as stop.
     */
    private static final String ACTION_PLAYER_PLAY = "com.quarotor.mychannel957.ACTION_PLAYER_PLAY";
    private static final int NOTIFICATION_ID = 957;

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Started through startForegroundService, so startForeground comes first, for either action
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean play = intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction());
        startForeground(NOTIFICATION_ID, buildNotification(play));

        // The old player is released before a new one is made, so a repeated Play never leaves two
        // players, and Stop ends with the player released.
        stopPlayer();
        if (play) {
            mediaPlayer = new MediaPlayer();
            // prepareAsync returns before the stream is ready, so playback is started only from
            // the prepared callback.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            try {
                mediaPlayer.setDataSource(getStreamUrl());
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the process is killed, the system does not recreate the service to repeat this
        // command.
        return START_NOT_STICKY;
    }

    private void stopPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The player notification: a Stop button while playing, a Play button while stopped
     */
    private Notification buildNotification(boolean playing) {
        Intent buttonIntent = new Intent(this, getReceiver());
        buttonIntent.setAction(playing ? "com.quarotor.mychannel957.BROADCAST_PLAYER_STOP"
                : "com.quarotor.mychannel957.BROADCAST_PLAYER_PLAY");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is only defined from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // FLAG_UPDATE_CURRENT refreshes an equal existing PendingIntent. The Play and Stop intents
        // differ by action, so each keeps its own PendingIntent.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, flags);

        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getStreamTitle())
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Stop" : "Play", pIntent)
                .build();
    }

    protected String getStreamUrl() {
        return getString(R.string.stream_url);
    }

    protected String getStreamTitle() {
        return getString(R.string.app_name);
    }

    protected Class<?> getReceiver() {
        return NotificationPlayerBroadcastReceiver.class;
    }
}
