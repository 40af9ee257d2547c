/*
 * Carries out each BadBatteryCheckFlow status when its message arrives and picks the next status,
 * reading and writing the flow's static step index and error code. From status 2 the chain runs
 * through 3, 4, 5, 6 and 7. A stored code jumps from 3 to 9 (dialog), and a new code jumps from 4
 * to 8 (report).
 */
package com.oplus.powermonitor.badbattery;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class FlowMessageCallback implements Handler.Callback {
    final BadBatteryCheckFlow flow;

    FlowMessageCallback(BadBatteryCheckFlow flow) {
        this.flow = flow;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                flow.controller.startLoopService();
                break;

            case 2:
                // The chain goes on only when the helper is not configured or the bad-battery
                // switch is off; otherwise the service is stopped.
                if (!flow.controller.isConfigured() || !flow.controller.isBadBatteryEnabled()) {
                    flow.setStatus(3);
                    break;
                }
                flow.controller.stopService();
                break;

            case 3:
                BadBatteryCheckFlow.errCode = flow.controller.getStoredValue();
                if (BadBatteryCheckFlow.errCode != -1) {
                    Log.i("BadBatteryCheckFlow", "check critical errcode=" + BadBatteryCheckFlow.errCode);
                    BadBatteryCheckFlow.stepIndex = 3;
                    flow.gotoStatus(9);
                    break;
                } else {
                    flow.gotoStatus(4);
                    break;
                }
            case 4:
                int errcode = -1;
                // A new code is fetched only when none is held or the feature is on, and it counts
                // only if it differs from errCode. For example, with errCode -1 and getUnusedCode
                // returning 5, stepIndex becomes 4 and code 5 is reported at status 8.
                if (BadBatteryCheckFlow.errCode == -1 || flow.controller.isFeatureEnabled()) {
                    errcode = flow.controller.getUnusedCode();
                }
                if (errcode != -1 && BadBatteryCheckFlow.errCode != errcode) {
                    BadBatteryCheckFlow.stepIndex = 4;
                    BadBatteryCheckFlow.errCode = errcode;
                    flow.gotoStatus(8);
                    break;
                } else {
                    flow.gotoStatus(5);
                    break;
                }
            case 5:
                flow.gotoStatus(6);
                break;

            case 6:
                // Clearing the step and code makes a later onFlowEnd stop the service instead of
                // resuming.
                BadBatteryCheckFlow.stepIndex = -1;
                BadBatteryCheckFlow.errCode = -1;
                flow.controller.startCheck();
                flow.gotoStatus(7);
                break;

            case 7:
                flow.controller.restartCheck();
                break;

            case 8:
                flow.controller.reportErrcode(BadBatteryCheckFlow.errCode);
                break;

            case 9:
                flow.controller.showErrorDialog(BadBatteryCheckFlow.errCode);
                break;
        }
        // Returning true keeps the Handler from calling its own handleMessage.
        return true;
    }
}
