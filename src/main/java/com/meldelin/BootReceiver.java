/*
 * Boot-time receiver: when the "launchOnBoot" preference is true, it logs an auto-connect event
 * and starts StartActivity in a new task.
 */
package com.meldelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    SharedPreferences prefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.contains("launchOnBoot"))
            if (prefs.getBoolean("launchOnBoot", false)) {

                FabricAPI.sendQuickEvent(FabricAPI.Event.Action_AutoConnectOnBoot);

                Intent i = new Intent(context, StartActivity.class);
                // NEW_TASK is required because a receiver's context is not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

    }
}
