/*
 * Handles the daily alarm broadcast by restarting SaveDisplayStatsService for the current user;
 * the intent's "time" extra is not read.
 */
package com.oplus.powermonitor.alarmevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

public class SaveStatsReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent){
        Intent powerstats = new Intent(context,SaveDisplayStatsService.class);
        context.startServiceAsUser(powerstats, UserHandle.CURRENT);
    }
}
