/*
 * Handles the broadcast that fires the periodic USB status check for the warning service. Under
 * the service lock, it asks whether a warning is still needed. If so, it records the warning, may
 * show the dialog and vibrate, then re-arms the alarm for the next check. If not, it posts message
 * 1 to the service's handler.
 */
package com.oplus.powermonitor.badbattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class UsbStatusCheckReceiver extends BroadcastReceiver {
    final UsbStatusWarningService service;

    UsbStatusCheckReceiver(UsbStatusWarningService warningService) {
        service = warningService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean needAlert;
        Log.d(UsbStatusWarningService.getLogTag(), "UsbStatusCheckReceiver:" + intent.toString());
        // The lock is the one that the negative-button listener also holds when it posts to the
        // handler.
        synchronized (service.lock) {
            needAlert = service.isWarningNeeded();
            Log.d(UsbStatusWarningService.getLogTag(), "needAlert:" + needAlert);
            if (needAlert) {
                service.recordWarnStart();
                Log.d(UsbStatusWarningService.getLogTag(), "mUsbStatusCheckReceiver mPlugType:" + service.plugType);
                // The dialog appears, with a 1000 ms vibration, only when USB is connected or bit
                // 0 of hwStatus is set.
                if (service.isUsbConnected(service.context) || (service.hwStatus & 1) != 0) {
                    service.refreshTexts(service.hwStatus, service.plugType, service.otgOnline);
                    service.showWarningDialog(service.textChanged);
                    service.vibrate(1000L);
                }
                // Re-armed even when no dialog was shown, so checks repeat every warningDelay for
                // as long as a warning is needed.
                service.scheduleUsbCheckAlarm(service.context, service.warningDelay);
            }
            else {
                // Sent without arguments, unlike the message from the negative button, which
                // carries alarmRequestCode in arg1.
                service.handler.sendEmptyMessage(1);
            }
        }
    }
}
