package com.oplus.powermonitor.customlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the status-check alarm that CustomLogManagerService arms one minute past a task's
 * timeout and cancels when that timeout fires, so it arrives when the in-process timeout was lost
 * (e.g. with the process) or the task was stopped otherwise. CMD 3 makes the service load the
 * persisted task, move it on if it is overdue, and check the stored logs.
 */
public class StatusCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CustomLogManagerService", "status check " + intent.getAction());
        Intent check = new Intent(context, CustomLogManagerService.class);
        check.putExtra("CMD", 3);
        context.startService(check);
    }
}
