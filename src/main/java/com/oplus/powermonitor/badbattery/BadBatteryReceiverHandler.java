/*
 * Routes the receiver's messages on the handler's thread. A hardware or IC error message re-checks
 * its upload and shows that error's dialog, and a repaired message only re-checks the repair
 * upload. A plug-in message shows the dialog again for an error still stored. All work is
 * delegated to BadBatteryReceiver and BadBatteryManager, using the application context held in the
 * receiver's static field.
 */
package com.oplus.powermonitor.badbattery;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * BadBatteryReceiver's messages: 1/2 hardware error set/repaired, 3/4 IC error set/repaired,
 * 5 charger plugged (AC or USB), 6 unplugged, -1 an FCC or USB impedance value in arg1.
 */
class BadBatteryReceiverHandler implements Handler.Callback {
    private static final String TAG = "BadBatteryReceiver";
    final BadBatteryReceiver receiver;

    BadBatteryReceiverHandler(BadBatteryReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean handleMessage(Message msg) {
        android.content.Context context = BadBatteryReceiver.appContext;
        Log.i(TAG, "handleMessage what=" + msg.what + " arg1=" + msg.arg1);
        switch (msg.what) {
            case 1:
                receiver.checkHwErrReUpload(context);
                // Dialog kind 6 goes with the hardware error and 7 with the IC error. Whether it
                // warns is decided by BadBatteryManager at this moment.
                receiver.showErrDialog(context, 6, BadBatteryManager.needWarnHwErr(context));
                break;
            case 2:
                receiver.checkHwErrRepairReUpload(context);
                break;
            case 3:
                receiver.checkIcErrReUpload(context);
                receiver.showErrDialog(context, 7, BadBatteryManager.needWarnIcErr(context));
                break;
            case 4:
                receiver.checkIcErrRepairReUpload(context);
                break;
            case 5:
                // Plugging a charger in reminds of a stored hardware or IC error.
                if (BadBatteryManager.readReserveHwErrFlag(context)) {
                    receiver.showErrDialog(context, 6, BadBatteryManager.needWarnHwErr(context));
                } else if (BadBatteryManager.readReserveIcErrFlag(context)) {
                    // Reached only when no hardware flag is stored, so with both flags set only
                    // the hardware-error dialog shows.
                    receiver.showErrDialog(context, 7, BadBatteryManager.needWarnIcErr(context));
                }
                break;
            default:
                break;
        }
        // Returning true marks every message as handled, including any what value that falls to
        // default.
        return true;
    }
}
