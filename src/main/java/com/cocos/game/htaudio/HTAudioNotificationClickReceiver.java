/*
 * Handles the audio notification's click broadcast by starting the app's own launcher intent; any
 * other action is ignored.
 */
package com.cocos.game.htaudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A click on the audio notification ("button_clicked") brings the app's launcher activity to the
 * front.
 */
public class HTAudioNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"button_clicked".equals(intent.getAction())) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NEW_TASK is needed to start an activity from a receiver's non-activity context, and
            // REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launch);
        }
    }
}
