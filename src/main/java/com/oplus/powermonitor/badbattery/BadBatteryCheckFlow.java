/*
 * Runs a numbered check sequence. Each status is posted as a Handler message that
 * FlowMessageCallback carries out, and BadBatteryCheckHelper events arrive through the Callback
 * methods and move the flow to other statuses. The status, step index and error code are static,
 * so FlowMessageCallback and every instance share them. Status 8 reports an error code and status
 * 9 shows the error dialog; when that flow ends, onFlowEnd resumes at stepIndex + 1.
 */
package com.oplus.powermonitor.badbattery;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class BadBatteryCheckFlow implements BadBatteryCheckHelper.Callback {
    final BadBatteryCheckHelper controller;
    private static int currentStatus = 0;
    static int stepIndex = -1;
    static int errCode = -1;
    /**
     * The handler is bound to the looper of the thread that builds this flow, so statuses run on
     * that thread in the order they were posted.
     */
    private final Handler handler = new Handler(new FlowMessageCallback(this));

    public BadBatteryCheckFlow(Context context, BadBatteryCheckHelper controller) {
        this.controller = controller;
        controller.setCallback(this);
        setStatus(1);
    }

    /**
     * Unlike gotoStatus, this posts even when the status is unchanged or the flow is at 9.
     */
    final void setStatus(int status) {
        currentStatus = status;
        handler.sendEmptyMessage(status);
    }

    final void gotoStatus(int status) {
        Log.i("BadBatteryCheckFlow", "SteptoBadBatteryCheck status=" + status + " mCurStatus=" + currentStatus);
        // once at status 9, only status 9 is accepted here
        if ((currentStatus != 9 && status != currentStatus) || status == 9) {
            currentStatus = status;
            handler.sendEmptyMessage(status);
        }
    }

    @Override
    public void onFlowEnd() {
        Log.i("BadBatteryCheckFlow", "onErrDialogDismiss");
        if (!controller.isFeatureEnabled() || stepIndex == -1) {
            // onErrorCode does not stop the check for codes 2 and 4. Here the status is parked at
            // 7 with no message posted, and delayStopService is skipped.
            if (stepIndex == -1 && (errCode == 2 || errCode == 4)) {
                currentStatus = 7;
                return;
            }
            controller.delayStopService();
            return;
        }

        // For example, stepIndex 4 (a new code found at status 4) resumes at status 5, and
        // stepIndex 3 resumes at status 4.
        setStatus(stepIndex + 1);
    }

    @Override
    public void onErrorCode(int value) {
        Log.i("BadBatteryCheckFlow", "onReceiveErrCode errCode=" + value);
        synchronized (this) {
            errCode = value;
        }
        if (value != 2 && value != 4) {
            controller.stopCheckFlow();
        }
        if (currentStatus != 8) {
            gotoStatus(8);
            return;
        }
    }

    @Override
    public void onCheckingChanged(boolean connected) {
        Log.i("BadBatteryCheckFlow", "onPowerChargeConnect isConnect=" + connected);
        if (!connected) {
            controller.stopCheckFlow();
            controller.delayStopService();
        } else if (currentStatus != 8 || controller.isFeatureEnabled()) {
            handler.removeMessages(currentStatus);
            currentStatus = 1;
            handler.sendEmptyMessageDelayed(currentStatus, 1000);
        }
    }

    @Override
    public void onErrorReported() {
        Log.i("BadBatteryCheckFlow", "onManagerErrFinish");
        gotoStatus(9);
    }

    @Override
    public void onConfigApplied(boolean charging) {
        if (charging) {
            if (controller.isAltCheckEnabled())
                controller.clearErrcode();

        } else if (BadBatteryManager.isLegacyApiLevel()) {
            gotoStatus(2);
        }
    }

    @Override
    public void onFlowAbort() {
        Log.i("BadBatteryCheckFlow", "onExitCheckFlowStep");
        controller.stopCheckFlow();
        controller.delayStopService();
    }

    @Override
    public void onTimeout() {
        gotoStatus(6);
    }
}
