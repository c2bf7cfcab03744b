/*
 * Runs the app once under Robolectric as a command-line harness: it sets up MainActivity and
 * prints the app name. When a push system property is given, it sends the Parse receive broadcast
 * carrying that JSON. It then polls the main looper until a notification appears or time runs out.
 * Finally it prints each posted notification's id, title, text and whether it has a large icon,
 * followed by every broadcast the app sent.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and, given -Dpush='{json}', delivers that push as Parse's push
 * router would, then prints the notifications posted and the broadcasts sent. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        BrandedApplication app = BrandedApplication.getContext();
        System.out.println("STARTED " + app.getString(R.string.app_name));
        String push = System.getProperty("push");
        if (push == null)
            return;
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", push));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // An image push is posted after the background load.
        for (int i = 0; i < 50 && manager.getActiveNotifications().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("NOTIFICATION " + posted.getId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.get(Notification.EXTRA_TEXT)
                    + (notification.getLargeIcon() != null ? " (with picture)" : ""));
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            System.out.println("BROADCAST " + sent.getAction() + " " + sent.getExtras());
    }
}
