/*
 * Logs when the USB warning dialog is dismissed. It changes no service state, so closing the
 * dialog by any means only writes a log line.
 */
package com.oplus.powermonitor.badbattery;

import android.content.DialogInterface;
import android.util.Log;

class UsbStatusDismissListener implements android.content.DialogInterface.OnDismissListener {
    final UsbStatusWarningService service;

    UsbStatusDismissListener(UsbStatusWarningService warningService) {
        service = warningService;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Log.i(UsbStatusWarningService.getLogTag(), "dialog dissmiss");
    }
}
