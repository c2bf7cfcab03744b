/*
 * Turns the lock-screen player's stop and play button broadcasts into StreamService commands and
 * logs each as a streaming player analytics event. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Receive button events from notification player
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            // Both actions reach the service through startForegroundService. On API 26 and up,
            // that call requires the service to move itself to the foreground soon after starting.
            // The stop command is recorded as "pause".
            if (intent.getAction().equals("com.quarotor.mychannel957.BROADCAST_PLAYER_STOP")) {
                Intent serviceIntent = new Intent(context, StreamService.class);
                serviceIntent.setAction("com.quarotor.mychannel957.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.mychannel957.BROADCAST_PLAYER_PLAY")) {
                Intent serviceIntent = new Intent(context, StreamService.class);
                serviceIntent.setAction("com.quarotor.mychannel957.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }

    }
}
