/*
 * Opens the main activity when a broadcast carrying this app's own action string arrives, and
 * ignores broadcasts with any other action.
 */
package com.pelradex.idea.silencelaunch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelradex.idea.silencelaunch.activity.main.MainActivity;

public class MainReceiver extends BroadcastReceiver {

    /**
     * The sender must use exactly this action, or nothing happens.
     */
    private static final String ACTION = "com.pelradex.idea.silencelaunch";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION)) {
            MainActivity.toMain(context);
        }
    }
}
