/*
 * Forwards the lock-screen podcast player's stop and play broadcasts to PodcastService and records
 * each as two podcast analytics events. It acts only while the application holds a selected
 * podcast. It reacts to the same action strings as NotificationPlayerBroadcastReceiver but targets
 * PodcastService.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Receive button events from notification player
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.mychannel957.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast, the button press is dropped entirely: no service
                // command is sent and no analytics are logged, since every event here takes the
                // podcast as an argument.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent serviceIntent = new Intent(context, PodcastService.class);
                    serviceIntent.setAction("com.quarotor.mychannel957.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, serviceIntent);

                    // Stop is logged first as a generic "pause" podcast event, then as an
                    // AUDIO_PAUSE player event tagged with the lock screen source.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.mychannel957.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent serviceIntent = new Intent(context, PodcastService.class);
                    serviceIntent.setAction("com.quarotor.mychannel957.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, serviceIntent);

                    // Play mirrors stop: the "play" podcast event is followed by an AUDIO_PLAYBACK
                    // player event with the same source.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }

}
