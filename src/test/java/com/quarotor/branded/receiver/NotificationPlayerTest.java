/*
 * Robolectric tests of the notification player buttons. A press is sent as an explicit broadcast
 * to a player receiver, and the service start that receiver requests is replayed into a
 * ServiceController. Each test then checks the MediaPlayer, the foreground notification and the
 * analytics events. ShadowMediaPlayer reports every player it creates into players, so
 * players.get(0) is the first player the service made. playable registers the media info a URL
 * needs before it can be prepared.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationPlayerTest {

    private final BrandedApplication app = BrandedApplication.getContext();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Registered before each test so that no player created by a service is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Presses a player button as the notification does: an explicit broadcast to the receiver. */
    private void press(Class<?> receiver, String action) {
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service start that the button asked for. */
    private <T extends Service> ServiceController<T> run(ServiceController<T> service) {
        // Takes the next intent the receiver used to start a service and delivers it as one start
        // command to an already created service. Each call consumes one recorded start, so one
        // press matches one run.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Idling the main looper lets the player's posted callbacks run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private String events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    private static void playable(String url) {
        // Media info with a duration of 3,600,000 ms (one hour) and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    @Test
    public void playAndStopButtonsPlayAndStopTheStream() throws Exception {
        playable(app.getString(R.string.stream_url));
        press(NotificationPlayerBroadcastReceiver.class, "com.quarotor.mychannel957.BROADCAST_PLAYER_PLAY");
        ServiceController<StreamService> service = run(Robolectric.buildService(StreamService.class).create());

        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), shadowOf(player).getDataSource());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title);
        // The Play press logs a streaming_player event with action play and source lock screen.
        assertTrue(events(), events().contains("streaming_player") && events().contains("action=play")
                && events().contains("source=lock screen"));

        // The notification's own Stop button.
        notification.actions[0].actionIntent.send();
        // Sending the PendingIntent broadcasts the Stop action to the receiver, which requests
        // another start of the same service.
        shadowOf(Looper.getMainLooper()).idle();
        // Replays that start on the same controller, so the running service stops and releases the
        // first player.
        run(service);

        // END is the state after release, which shows the player was released and not merely
        // stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("Play", shadowOf(service.get()).getLastForegroundNotification().actions[0].title);
        assertTrue(events(), events().contains("action=pause"));
    }

    @Test
    public void podcastButtonsPlayTheSelectedPodcastOrNothing() {
        press(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.mychannel957.BROADCAST_PLAYER_PLAY");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", events());

        playable("http://localhost:8000/podcast.mp3");
        // The selection lives on the application object, where PodcastService reads its URL and
        // title.
        app.setSelectedPodcast(new Podcast("Morning Talk", "http://localhost:8000/podcast.mp3"));
        press(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.mychannel957.BROADCAST_PLAYER_PLAY");
        ServiceController<PodcastService> service = run(Robolectric.buildService(PodcastService.class).create());

        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource("http://localhost:8000/podcast.mp3"), shadowOf(players.get(0)).getDataSource());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Morning Talk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title);
        String events = events();
        // A Play press on a podcast logs a podcast event, with action play and the title, and a
        // podcast_player event with action audio_playback.
        assertTrue(events, events.contains("podcast Bundle") && events.contains("action=play")
                && events.contains("podcast_title=Morning Talk"));
        assertTrue(events, events.contains("podcast_player") && events.contains("action=audio_playback"));
    }
}
