package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;

/**
 * NotificationActivity
 * <p/>
 * Tap target of the push notifications: hands the push on to ParseReceiver's onPushOpen
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent openIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        // Limits the broadcast to this app's receivers, so the push extras stay inside the app.
        openIntent.setPackage(getPackageName());
        if (getIntent().getExtras() != null)
            openIntent.putExtras(getIntent().getExtras());
        sendBroadcast(openIntent);
        // Has no screen of its own, so it finishes at once.
        finish();
    }
}
