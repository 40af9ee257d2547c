/*
 * Click handler that only dismisses the dialog held in BadBatteryErrDialog's dialog field,
 * whichever button was pressed.
 */
package com.oplus.powermonitor.badbattery;

import android.content.DialogInterface;

class ErrDialogDismissListener implements DialogInterface.OnClickListener {
    final BadBatteryErrDialog dialog;

    ErrDialogDismissListener(BadBatteryErrDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dialog.dismiss();
    }
}
