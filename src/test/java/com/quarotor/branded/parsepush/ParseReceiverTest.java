/*
 * Robolectric tests of the push path through ParseReceiver. Each push is delivered as the receive
 * broadcast with the JSON in com.parse.Data. The tests then check the notifications posted, where
 * a tap leads, the analytics events logged under the FirebaseAnalytics tag, and the sound chosen.
 * The helpers share the steps: push idles the main looper once, pushWithImage keeps polling for
 * the image loader's callback, and tap replays a notification's content intent into
 * NotificationActivity.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    /**
     * These fields are read when JUnit creates the test instance, and rely on
     * BrandedApplication.getContext already returning the running application.
     */
    private final BrandedApplication app = BrandedApplication.getContext();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Delivers the push as Parse's push router does, and returns what it posted. */
    private StatusBarNotification[] push(String data) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        // One idle runs the receiver and anything it posts to the main thread. Notifications
        // posted later, such as after an image load, are not seen here.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getActiveNotifications();
    }

    /** Waits for an image push, which is posted from the image loader's callback. */
    private StatusBarNotification[] pushWithImage(String data) throws InterruptedException {
        StatusBarNotification[] posted = push(data);
        // Polls up to 100 times at 50 ms, about five seconds, then returns whatever is posted. An
        // empty array means the callback never posted.
        for (int i = 0; i < 100 && posted.length == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            posted = manager.getActiveNotifications();
        }
        return posted;
    }

    /** Taps the notification: NotificationActivity runs with its intent; returns the activity it starts. */
    private Intent tap(StatusBarNotification posted) {
        Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(posted.getNotification().contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // NotificationActivity only broadcasts the open action; the test expects the receiver's
        // onPushOpen handling to start the activity returned here.
        return shadowOf(app).getNextStartedActivity();
    }

    private String events() {
        // Joins every message logged under the FirebaseAnalytics tag so assertions can search for
        // substrings such as action=play. An empty string means no event was logged.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void pushPostsSummaryAndNotificationThatOpenNotificationActivity() {
        String data = "{\"title\":\"Hi\",\"alert\":\"Hello\"}";
        StatusBarNotification[] posted = push(data);

        // Each push gives two notifications, a group summary and the notification itself, and one
        // of them carries ParseReceiver.NOTIFICATION_ID. Their order is not fixed, so the id is
        // checked on either one.
        assertEquals(2, posted.length);
        assertTrue(posted[0].getId() == ParseReceiver.NOTIFICATION_ID || posted[1].getId() == ParseReceiver.NOTIFICATION_ID);
        for (StatusBarNotification each : posted) {
            Notification notification = each.getNotification();
            assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());
            Intent tapIntent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(NotificationActivity.class.getName(), tapIntent.getComponent().getClassName());
            assertEquals(data, tapIntent.getStringExtra("com.parse.Data"));
        }
    }

    @Test
    public void pushWithMediaUrlShowsTheImageAsBigPicture() throws Exception {
        File image = File.createTempFile("push", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StatusBarNotification[] posted = pushWithImage("{\"alert\":\"Look\",\"media-url\":\"" + Uri.fromFile(image) + "\"}");

        assertEquals(2, posted.length);
        // Checks that posted[0] uses the big-picture template and that the decoded 40-pixel-wide
        // bitmap became its large icon.
        Notification notification = posted[0].getNotification();
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(40, notification.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
    }

    @Test
    public void pushWhoseImageFailsToLoadIsStillPostedAsText() throws Exception {
        // A file URI that points to no file makes the image load fail. The push must still appear,
        // with its text and without a large icon.
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-push-image.png");
        StatusBarNotification[] posted = pushWithImage("{\"alert\":\"Look\",\"media-url\":\"" + Uri.fromFile(missing) + "\"}");

        assertEquals(2, posted.length);
        assertEquals("Look", posted[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted[0].getNotification().getLargeIcon());
    }

    @Test
    public void chatPushOnChatScreenIsBroadcastWithDecodedShowNameAndNotPosted() {
        app.setOnChatScreen(true);

        assertEquals(0, push("{\"alert\":\"New message\",\"url\":\"app://chat/Morning%20Show\"}").length);
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> ParseReceiver.ACTION_RESP_MESSAGE.equals(intent.getAction())).findFirst().get();
        assertEquals("Morning Show", sent.getStringExtra("deepLinkShowName"));

        // A bare percent sign can't be decoded: the broadcast still goes, without a show name.
        shadowOf(app).clearBroadcastIntents();
        assertEquals(0, push("{\"alert\":\"New message\",\"url\":\"app://chat/100%\"}").length);
        sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> ParseReceiver.ACTION_RESP_MESSAGE.equals(intent.getAction())).findFirst().get();
        assertNull(sent.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void tappedPushIsLoggedAndOpensMainActivityWithItsExtras() {
        String data = "{\"alert\":\"Join us\",\"url\":\"app://chat/show\",\"pushStatusId\":\"p1\"}";
        // Taps the first posted notification; the summary and the notification carry the same tap
        // intent, as the first test checks.
        Intent main = tap(push(data)[0]);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Starting an activity from outside an activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(data, main.getStringExtra("com.parse.Data"));
        String events = events();
        // A tap with a url logs push_notification_tap, with the pushStatusId as alert_id, the
        // alert as message, and the url. A chat url also logs a live_chat event with origin
        // message push.
        assertTrue(events, events.contains("push_notification_tap") && events.contains("alert_id=p1")
                && events.contains("message=Join us") && events.contains("url=app://chat/show"));
        assertTrue(events, events.contains("live_chat") && events.contains("origin=message push"));
    }

    @Test
    public void tappedPushWithoutUrlLogsNothingButOpensMainActivity() {
        Intent main = tap(push("{\"alert\":\"Hello\"}")[0]);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("", events());
    }

    @Test
    public void noAlertPostsNothingAndNoTitleShowsAppName() {
        // A push with a title but no alert posts nothing, while an alert without a title falls
        // back to the app name.
        assertEquals(0, push("{\"title\":\"Hi\"}").length);

        StatusBarNotification[] posted = push("{\"alert\":\"Hello\"}");
        assertEquals(app.getString(R.string.app_name), posted[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * From O on NotificationCompat leaves sound and vibration to the channel and clears them on the
     * built notification, so the builder's calls are recorded here.
     */
    @Implements(NotificationCompat.Builder.class)
    public static class RecordingBuilder {
        /**
         * Static, so the shadow instances and the test share one list; soundOf clears it before
         * each push.
         */
        static final List<String> calls = new ArrayList<>();
        @RealObject NotificationCompat.Builder builder;

        @Implementation
        protected NotificationCompat.Builder setSound(Uri sound) {
            calls.add("sound " + sound);
            return builder;
        }

        @Implementation
        protected NotificationCompat.Builder setDefaults(int defaults) {
            calls.add("defaults " + defaults);
            return builder;
        }
    }

    /** The builder calls for one push, for the summary and the notification alike. */
    private List<String> soundOf(String data) {
        RecordingBuilder.calls.clear();
        push(data);
        // Compares the first two recorded calls, taken as one per posted notification, and returns
        // only the first.
        assertEquals(RecordingBuilder.calls.get(0), RecordingBuilder.calls.get(1));
        return RecordingBuilder.calls.subList(0, 1);
    }

    @Test
    @Config(shadows = RecordingBuilder.class)
    public void soundFollowsPayloadAndPushSoundsPreference() {
        // The sound push-sound.wav maps to the bundled raw resource as an android.resource URI.
        // Any other sound name falls back to DEFAULT_ALL, and a push with no sound gets vibration
        // only.
        assertEquals(List.of("sound android.resource://" + app.getPackageName() + "/" + R.raw.push_sound),
                soundOf("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}"));
        assertEquals(List.of("defaults " + Notification.DEFAULT_ALL), soundOf("{\"alert\":\"b\",\"sound\":\"other.wav\"}"));
        assertEquals(List.of("defaults " + Notification.DEFAULT_VIBRATE), soundOf("{\"alert\":\"c\"}"));

        // With the PushSounds preference off, even the known sound name gives vibration only.
        // commit writes the preference before the next push is sent.
        app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
        assertEquals(List.of("defaults " + Notification.DEFAULT_VIBRATE), soundOf("{\"alert\":\"d\",\"sound\":\"push-sound.wav\"}"));
    }
}
