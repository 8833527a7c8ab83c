package com.ralnoro.app.Receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.onesignal.shortcutbadger.ShortcutBadger;

/**
 * Classe created to receive background push notification and do other tasks
 * in background
 */
public class OneSignalBackgroundDataReceiver extends WakefulBroadcastReceiver {

    //Receives the background data

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("data");

        // The reload broadcast goes out before the flag is read, so it is sent on every delivery
        // whatever "isActive" holds.
        Intent i = new Intent("ReloadActivity");
        context.sendBroadcast(i);
        // A missing "isActive" key reads as false and takes the branch that passes 1.
        boolean isActive = bundle.getBoolean("isActive");

        if (isActive) {
            ShortcutBadger.removeCount(context);
        } else {
            ShortcutBadger.applyCount(context, 1);
        }
    }
}
