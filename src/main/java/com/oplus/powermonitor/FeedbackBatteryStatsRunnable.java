/*
 * When run, follows the screen receiver to its service, then to that service's power monitor
 * service, and calls checkRusUpdate on it.
 */
package com.oplus.powermonitor;

import android.content.Context;

class FeedbackBatteryStatsRunnable implements Runnable {
    final FeedBackBatteryStatsService.ScreenReceiver statsService;
    final Context context;

    FeedbackBatteryStatsRunnable(FeedBackBatteryStatsService.ScreenReceiver statsService, Context context) {
        this.statsService = statsService;
        this.context = context;
    }

    @Override
    public void run() {
        this.statsService.service.powerMonitorService.checkRusUpdate();
    }
}
