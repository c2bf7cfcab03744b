/*
 * Stand-in for the support library's NotificationCompat, which no registry here serves: the empty
 * classes that Parse's ParsePushBroadcastReceiver needs to load.
 */
package android.support.v4.app;

public class NotificationCompat {

    public static class Style {
    }

    /**
     * Empty here; the support library's BigTextStyle has bigText and setBigContentTitle.
     */
    public static class BigTextStyle extends Style {
    }
}
