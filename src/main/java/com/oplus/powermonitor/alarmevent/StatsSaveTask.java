/*
 * Runs on a worker thread, logging its start time and sending the service's current refreshRate to
 * SurfaceFlinger; it shares the service's log tag.
 */
package com.oplus.powermonitor.alarmevent;

import android.util.Log;

import java.util.Date;

class StatsSaveTask implements Runnable {
    private static final String TAG = "SaveDisplayStatsService";

    final SaveDisplayStatsService service;

    StatsSaveTask(SaveDisplayStatsService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d(TAG,
                "run: executed at " + new Date().toString());
        service.notifyFlingerRefreshRate(service.refreshRate);
    }
}
