/*
 * Process-wide application object: onCreate stores itself in a static field, connects Parse using
 * the app id and server URL from string resources, initialises the shared ImageLoader, and on
 * Android O and later registers the notification channel that notifications are built against. It
 * also holds two pieces of shared UI state, whether the chat screen is showing and which podcast
 * is selected. Other code reads this state through getContext, which returns null until onCreate
 * has run.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.quarotor.branded.model.Podcast;

public class BrandedApplication extends Application {

    private static BrandedApplication instance;

    private boolean onChatScreen;
    private Podcast selectedPodcast;

    /**
     * The running application, for code that has no context of its own
     */
    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of onCreate, so anything running during setup can already reach
        // the application through getContext.
        instance = this;

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        // ParseReceiver loads push images through the ImageLoader singleton.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // ParseReceiver and the player notification post to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel id that StreamService passes to
            // NotificationCompat.Builder. Before O there are no channels and the builder ignores
            // the id.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
