/*
 * Runs whenever the error dialog closes, cancelled or not. It stores the error label in a
 * persistent system property, and when the box is ticked it hands the label to the SMS service for
 * the current user. Then it stops the dialog's service.
 */
package com.oplus.powermonitor.badbattery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;
import android.widget.CheckBox;

import com.oplus.powermonitor.tools.SystemPropertiesHelper;

/**
 * When the error dialog closes: with the SMS box ticked the error is reported by SMS, and the
 * dialog's service stops.
 */
class BadBatteryDismissListener implements DialogInterface.OnDismissListener {
    final BadBatteryErrDialog dialog;
    final CheckBox checkBox;
    final String errLabel;

    BadBatteryDismissListener(BadBatteryErrDialog dialog, CheckBox checkBox, String errLabel) {
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.errLabel = errLabel;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Log.i("BadBatteryDialog", "onDismiss sendSms=" + checkBox.isChecked() + " err=" + errLabel);
        // The property is written before the SMS branch, so it is set whether or not the box is
        // ticked.
        SystemPropertiesHelper.setProperty("persist.sys.errmsg", errLabel);
        if (checkBox.isChecked()) {
            Intent intent = new Intent(dialog, BadBatterySmsService.class);
            intent.putExtra("errMsg", errLabel);
            dialog.startServiceAsUser(intent, UserHandle.CURRENT);
        }
        dialog.stopSelf();
    }
}
