/*
 * Click handler for a dialog button: it passes its stored payload string to
 * BadBatteryErrDialog.dialPhone, then dismisses that object's dialog field.
 */
package com.oplus.powermonitor.badbattery;

import android.content.DialogInterface;

class ErrDialogConfirmListener implements DialogInterface.OnClickListener {
    final BadBatteryErrDialog dialog;

    final String payload;

    ErrDialogConfirmListener(BadBatteryErrDialog dialog, String payload) {
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dialPhone(payload);
        this.dialog.dialog.dismiss();
    }
}
