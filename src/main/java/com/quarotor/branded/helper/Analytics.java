/*
 * Each method builds one analytics event. It fills a Bundle with an action and the stream or
 * podcast details, cuts free text to at most 97 characters through Utility.truncate, and logs the
 * Bundle under a fixed event name: streaming_player, podcast or podcast_player. The single
 * instance holds no state. The Context given to getInstance is not kept, so each tracking call
 * takes its own Context for FirebaseAnalytics.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Analytics
 * <p/>
 * Logs the players' events to Firebase Analytics
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PAUSE, AUDIO_PLAYBACK }

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", Utility.truncate(source, 97));
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("podcast_title", Utility.truncate(podcast.getTitle(), 97));
        if (origin != null) {
            bundle.putString("origin", Utility.truncate(origin, 97));
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = new Bundle();
        // The enum name is lower-cased with a fixed locale, so AUDIO_PLAYBACK becomes
        // audio_playback whatever the device language.
        bundle.putString("action", event.name().toLowerCase(Locale.US));
        bundle.putString("source", Utility.truncate(source, 97));
        bundle.putString("podcast_title", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }
}
