package com.oplus.powermonitor.badbattery;

import android.widget.CompoundButton;

/**
 * Forwards every checked-state change, with the new state, to BadBatteryErrDialog.
 */
class ErrDialogCheckListener implements CompoundButton.OnCheckedChangeListener {
    final BadBatteryErrDialog dialog;

    ErrDialogCheckListener(BadBatteryErrDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.dialog.setSendSmsEnabled(this.dialog, isChecked);
    }
}
