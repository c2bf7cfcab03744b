/*
 * Handles Parse push messages in two paths. On receipt it either sends a local broadcast to an
 * open chat screen or builds a system notification. On open it logs analytics and brings up
 * MainActivity. Both callbacks read the JSON payload stored under the "com.parse.Data" extra and
 * do nothing when that extra is absent. A payload that fails to parse is only logged. A
 * notification may wait for an asynchronous image download before generateNotification posts a
 * grouped summary and a child entry. The sound used comes from the payload's "sound" field
 * combined with the "PushSounds" shared preference.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ParseReceiver
 * <p/>
 * Custom BroadcastReceiver to handle Parse push notifications
 *
 */
public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Fixed id of the group summary notification. Every summary is posted under it, so each new
     * push replaces the previous summary instead of adding another.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Group key shared by the summary and each child notification, so the system bundles them
     * together where grouping is supported.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.mychannel957.NOTIFICATION_GROUP";

    /**
     * Action of the local broadcast sent in place of a notification when a chat push arrives while
     * the chat screen is showing. When the link carries one, the decoded show name travels in the
     * "deepLinkShowName" extra.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    /**
     * Triggered when the user opens a push notification
     *
     * @param ctx
     * @param intent
     */
    @Override
    protected void onPushOpen(Context ctx, Intent intent) {
        // Without the Parse payload extra, nothing is logged and no activity is started.
        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
                // The explicit null default makes url and alert null when absent, which skips
                // analytics below. pushStatusId defaults to the empty string instead, and the
                // emptiness check then leaves alert_id out.
                String deepLinkUrl = data.optString("url", null);
                String alertMessage = data.optString("alert", null);
                String pushStatusId = data.optString("pushStatusId");

                // Analytics need both a url and an alert. A tap on a push lacking either still
                // opens MainActivity.
                if (deepLinkUrl != null && alertMessage != null) {
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("message", Utility.truncate(alertMessage, 97));
                    analyticsBundle.putString("url", Utility.truncate(deepLinkUrl, 97));
                    analyticsBundle.putString("source", "push_notification");

                    if (pushStatusId!= null && !pushStatusId.isEmpty()) {
                        analyticsBundle.putString("alert_id", pushStatusId);
                    }

                    FirebaseAnalytics.getInstance(ctx).logEvent("push_notification_tap", analyticsBundle);

                    // A chat deep link is also logged as a live chat entry, as a second event
                    // after the tap event.
                    if (deepLinkUrl.startsWith("app://chat")) {
                        Bundle liveChatBundle = new Bundle();
                        liveChatBundle.putString("action", "entry");
                        liveChatBundle.putString("origin", "message push");

                        FirebaseAnalytics.getInstance(ctx).logEvent("live_chat", liveChatBundle);
                    }
                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // MainActivity receives the original push extras, including com.parse.Data.
                // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                // clears any activities above an existing MainActivity.
                Intent i = new Intent(ctx, MainActivity.class);
                if (intent.getExtras() != null)
                    i.putExtras(intent.getExtras());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Triggered when the user receives a push notification
     *
     * @param context
     * @param intent
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                boolean sound = true;
                boolean use_default_sound = true;
                String pushCustomSound;
                String alertMessage;
                String title = null;

                JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
                System.out.println("PUSH RECEIVED");
                // The chat-screen flag is read from the shared application object, so the branch
                // taken depends on what the UI last recorded there.
                boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
                // With no default given, optString yields the empty string when url is absent, so
                // the startsWith test fails and the notification branch runs.
                String deepLinkUrl = data.optString("url");

                // A chat push that arrives while the chat screen is open is not shown as a
                // notification. The open screen is told by broadcast instead.
                if (deepLinkUrl != null && deepLinkUrl.startsWith("app://chat") && isOnChatScreen) {
                    Intent messageReceivedIntent = new Intent();
                    messageReceivedIntent.setAction(ACTION_RESP_MESSAGE);
                    messageReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    String[] deepLinkUrlParts = deepLinkUrl.split("app://");

                    if (deepLinkUrlParts.length > 1) {
                        String[] params = deepLinkUrlParts[1].split("/");

                        if (params.length > 1 && !params[1].isEmpty()) {
                            try {
                                // A malformed percent escape makes decode throw
                                // IllegalArgumentException. It is caught here, so the broadcast
                                // still goes out, only without the show name.
                                messageReceivedIntent.putExtra("deepLinkShowName", URLDecoder.decode(params[1], "UTF-8"));
                            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    context.sendBroadcast(messageReceivedIntent);
                } else {
                    // A missing title stays null, and generateNotification then uses the app name.
                    if (data.has("title"))
                        title = data.getString("title");

                    // A push without alert text never produces a notification, on either the image
                    // path or the plain path.
                    if (data.has("alert"))
                        alertMessage = data.getString("alert");
                    else
                        alertMessage = null;

                    // Without a "sound" key, sound is false and generateNotification falls back to
                    // vibration only.
                    if (data.has("sound")) {
                        pushCustomSound = data.getString("sound");

                        // A sound of exactly "push-sound.wav" sets use_default_sound to false, and
                        // generateNotification then plays the bundled R.raw.push_sound. Any other
                        // sound name gives the system default sound.
                        if (pushCustomSound.equals("push-sound.wav")) {
                            use_default_sound = false;
                        } else {
                            use_default_sound = true;
                        }
                    } else
                        sound = false;

                    // With a media URL the notification is posted from the image loader callback,
                    // after the download. A decoded bitmap becomes the big picture, and a null
                    // bitmap or a failed or cancelled download gives a text-only notification.
                    if (data.has("media-url")) {
                        // The bitmap is decoded as ARGB_8888, and the image loader is told to
                        // cache it on disk.
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();

                        String mediaUrl = data.getString("media-url");
                        // The anonymous listener needs final copies of the reassigned locals.
                        final String finalTitle = title;
                        final boolean finalSound = sound;
                        final boolean finalUseDefaultSound = use_default_sound;

                        ImageLoader.getInstance().loadImage(mediaUrl, options,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        // onLoadingFailed and onLoadingCancelled both route here
                                        // with a null bitmap. So a completed, failed or cancelled
                                        // download each posts a notification whenever alert text
                                        // exists.
                                        if (loadedImage != null && alertMessage != null)
                                            generateNotification(context, intent, finalTitle, alertMessage, loadedImage, finalSound, finalUseDefaultSound);
                                        else if (alertMessage != null)
                                            generateNotification(context, intent, finalTitle, alertMessage, null, finalSound, finalUseDefaultSound);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        onLoadingComplete(imageUri, view, null);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        onLoadingComplete(imageUri, view, null);
                                    }
                                });
                    } else {
                        if (alertMessage != null)
                            generateNotification(context, intent, title, alertMessage, null, sound, use_default_sound);
                    }
                }
            } catch (JSONException e) {
                // Malformed payload JSON aborts handling, so neither the broadcast nor a
                // notification is produced.
                e.printStackTrace();
            }
        }
    }

    /**
     * Generate notification / render push content in the system bar
     *
     * @param context
     * @param intent
     * @param title
     * @param message
     * @param largeIcon
     * @param sound
     * @param use_default
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap largeIcon, boolean sound, boolean use_default) {
        // One Random instance supplies both the PendingIntent request code and the child
        // notification id.
        Random rand = new Random();

        // Open the NotificationActivity
        Intent mIntent = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null) {
            mIntent.putExtras(intent.getExtras());
        }
        mIntent.setPackage(context.getPackageName());
        // The request code ranges from 999 to 9997. PendingIntents that differ only in extras are
        // matched by request code, so a fresh code stops FLAG_UPDATE_CURRENT from rewriting an
        // earlier notification's extras, unless two codes happen to coincide.
        int uniqueIntentId = rand.nextInt(8999) + 999;
        PendingIntent pIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get the plain update flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(context, uniqueIntentId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, uniqueIntentId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);

        // A null title falls back to the app_name string so the notification never lacks a
        // heading.
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }

        // The summary carries the same text and tap intent as the child, so tapping the collapsed
        // bundle opens the same push.
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        // With a bitmap, both entries expand to a big picture, and bigLargeIcon(null) hides the
        // thumbnail in the expanded view. Otherwise the message is shown as expandable big text.
        if (largeIcon != null) {
            summaryBuilder.setLargeIcon(largeIcon);
            summaryBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon(null));
            notificationBuilder.setLargeIcon(largeIcon);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon(null));
        } else {
            summaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // Vibration is hard-wired on, so the vibrate-only branch below applies whenever the push
        // has no sound.
        boolean notification_vibrate = true;
        boolean notification_sound = true;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.quarotor.branded", Context.MODE_PRIVATE);

        // An unset PushSounds preference leaves sound on. Once a value is stored, that value
        // decides.
        if (preferences.contains("PushSounds")) {
            notification_sound = preferences.getBoolean("PushSounds", false);
        }

        // Preference on with "push-sound.wav" gives the bundled sound. Preference on with any
        // other sound name gives DEFAULT_ALL, meaning the default sound, vibration and lights.
        // Preference on with no sound key, or the preference off, gives vibration only.
        if (notification_sound) {
            if (sound && !use_default) {
                // The raw resource is addressed by its integer id inside an android.resource URI
                // for this package.
                summaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (sound && use_default) {
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else if (!sound && notification_vibrate) {
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Pick unique ID for each Notifications.
        int uniqueNotificationId = rand.nextInt(8999) + 1000;

        // The summary is posted only on API 24 and up, where notification bundling exists. It goes
        // out before the child, and earlier versions show just the child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationManager.notify(NOTIFICATION_ID, summaryBuilder.build());

        notificationManager.notify(uniqueNotificationId, notificationBuilder.build());
    }

}
