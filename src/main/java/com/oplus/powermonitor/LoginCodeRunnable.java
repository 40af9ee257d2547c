/*
 * Delivers a login result: run() passes the result's code to the activity's onCodeReceived on
 * whichever thread runs it.
 */
package com.oplus.powermonitor;

import com.oplus.powermonitor.tools.PowerMonitorResult;

class LoginCodeRunnable implements Runnable {
    final EmployeeLoginActivity activity;
    final PowerMonitorResult user;

    LoginCodeRunnable(EmployeeLoginActivity activity, PowerMonitorResult result) {
        this.activity = activity;
        this.user = result;
    }

    @Override
    public void run() {
        this.activity.onCodeReceived(this.user.getCode());
    }
}
