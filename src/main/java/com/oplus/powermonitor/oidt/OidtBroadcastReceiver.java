/*
 * Each handled action becomes an integer command sent through the controller that PMApplication
 * holds. When that controller is null, the receiver asks PMApplication to bind the service and
 * does not resend the command itself.
 */
package com.oplus.powermonitor.oidt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oplus.powermonitor.PMApplication;

/**
 * Forwards timer, power and shutdown broadcasts to the Oidt service.
 */
public class OidtBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OidtBroadcastReceiver", "Receive intent " + intent.getAction());
        // Hourly timer sends 1, master clear sends 4, shutdown or reboot sends 6, and power
        // connect or disconnect sends 7.
        if ("com.oplus.oidt.hourly_timer".equals(intent.getAction())) {
            OidtController ctrl = PMApplication.getOidtController();
            if (ctrl != null) {
                ctrl.sendCommand(1);
                return;
            }
        } else if ("android.intent.action.MASTER_CLEAR_NOTIFICATION".equals(intent.getAction())) {
            OidtController ctrl = PMApplication.getOidtController();
            if (ctrl != null) {
                ctrl.sendCommand(4);
                return;
            }
        } else if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())
                || "android.intent.action.REBOOT".equals(intent.getAction())) {
            OidtController ctrl = PMApplication.getOidtController();

            if (ctrl != null) {
                ctrl.sendCommand(6);
                return;
            }
        } else if ("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction())
                || "android.intent.action.ACTION_POWER_DISCONNECTED".equals(intent.getAction())) {
            OidtController ctrl2 = PMApplication.getOidtController();
            if (ctrl2 != null) {
                ctrl2.sendCommand(7);
                return;
            }
        } else {
            // Unlisted actions return here, so only the four handled branches reach the bind call
            // below, and only when their controller is null.
            return;
        }
        // No controller available yet
        PMApplication.bindOidtService();
    }
}
