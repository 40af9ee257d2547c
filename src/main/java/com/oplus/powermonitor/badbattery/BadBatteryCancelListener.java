package com.oplus.powermonitor.badbattery;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.CheckBox;

/**
 * A cancel is always followed by the dismiss, whose listener does the work; this one only logs.
 */
class BadBatteryCancelListener implements DialogInterface.OnCancelListener {
    final BadBatteryErrDialog dialog;
    final CheckBox checkBox;
    final String errLabel;

    BadBatteryCancelListener(BadBatteryErrDialog dialog, CheckBox checkBox, String errLabel) {
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.errLabel = errLabel;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        Log.i("BadBatteryDialog", "onCancel sendSms=" + checkBox.isChecked() + " err=" + errLabel);
    }
}
