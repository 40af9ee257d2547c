/*
 * Alarm callback that ends a timed logging task: when the alarm fires, it asks the service to
 * schedule stopping the log collector and then cancels the service's status check alarm.
 */
package com.oplus.powermonitor.customlog;

import android.app.AlarmManager;
import android.util.Log;

class AlarmTimeoutListener implements AlarmManager.OnAlarmListener {
    final CustomLogManagerService service;

    AlarmTimeoutListener(CustomLogManagerService service) {
        this.service = service;
    }

    @Override
    public void onAlarm() {
        Log.d("CustomLogManagerService", "task time out,stop logging");
        service.scheduleStopLogCollector();
        service.cancelStatusCheckAlarm();
    }
}
