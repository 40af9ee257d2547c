/*
 * Handles the counting service's messages. On message 0 it copies the stored charge-cycle count
 * into the config of the check registered on the monitor service, if one is registered, and then
 * stops the service. Other messages do nothing but are still reported as handled.
 */
package com.oplus.powermonitor.badbattery;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;

/**
 * Message 0 ends a counting pass: the running check takes the stored cycle count, and the service
 * stops.
 */
class BadBatteryLoopHandler implements Handler.Callback {
    final BadBatteryLoopService service;

    BadBatteryLoopHandler(BadBatteryLoopService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            BadBatteryCheckHelper helper = OplusPowerMonitorService.getInstance(service).badBatteryCallback;
            if (helper != null) {
                helper.config.reserved0 = BadBatteryManager.getReserveCapacity(service);
                Log.i("BadBatteryLoopService", "charge loop count " + helper.config.reserved0);
            }
            service.stopSelf();
        }
        return true;
    }
}
