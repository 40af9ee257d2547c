package com.oplus.powermonitor.badbattery;

import android.os.Handler;
import android.os.Message;

import java.util.Date;

/**
 * Message 1 starts the log capture into a dated folder; message 2, LOG_WAIT_MS later, zips the
 * logs and stops the service.
 */
class BadBatteryFeedBackHandler implements Handler.Callback {
    private static final long LOG_WAIT_MS = 30000;
    final BadBatteryFeedBackService service;

    BadBatteryFeedBackHandler(BadBatteryFeedBackService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            service.collectLogs(BadBatteryFeedBackService.getLogDir() + service.dateFormat.format(new Date()));
            service.handler.sendEmptyMessageDelayed(2, LOG_WAIT_MS);
        } else if (msg.what == 2) {
            service.exportBatteryLog();
            service.stopSelf();
        }
        return true;
    }
}
