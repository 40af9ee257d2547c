/*
 * Handles the USB warning dialog's negative button by posting message 1 to the service handler.
 * The message carries the current alarm request code in arg1. The dialog is then dismissed.
 */
package com.oplus.powermonitor.badbattery;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

class UsbStatusNegativeClickListener implements android.content.DialogInterface.OnClickListener {
    final UsbStatusWarningService service;

    UsbStatusNegativeClickListener(UsbStatusWarningService warningService) {
        service = warningService;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Message message;
        Log.i(UsbStatusWarningService.getLogTag(), "dialog negative button clicked");
        // The request code is read under the service lock, so it matches the alarm set by the
        // check receiver, which holds the same lock.
        synchronized (service.lock) {
            message = Message.obtain();
            message.what = 1;
            message.arg1 = service.alarmRequestCode;
            service.handler.sendMessage(message);
        }
        // The dialog field is checked for null first, since it may not be set.
        if (service.dialog != null) {
            service.dialog.dismiss();
        }
    }
}
