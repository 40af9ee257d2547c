/*
 * Handles the USB warning dialog's positive button. It only logs and dismisses the dialog: no
 * message is posted and the alarm stays armed, so later checks can warn again.
 */
package com.oplus.powermonitor.badbattery;

import android.content.DialogInterface;
import android.util.Log;

class UsbStatusPositiveClickListener implements android.content.DialogInterface.OnClickListener {
    final UsbStatusWarningService service;

    UsbStatusPositiveClickListener(UsbStatusWarningService warningService) {
        service = warningService;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Log.i(UsbStatusWarningService.getLogTag(), "dialog positive button clicked");
        if (service.dialog != null) {
            service.dialog.dismiss();
        }
    }
}
