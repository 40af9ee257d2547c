package com.oplus.powermonitor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oplus.powermonitor.alarmevent.SaveDisplayStatsService;
import com.oplus.powermonitor.batterystatus.BatteryStatusService;
import com.oplus.powermonitor.batterystatus.UnchargeTurnOnService;
import com.oplus.powermonitor.oidt.OidtController;
import com.oplus.powermonitor.oidt.OidtService;
import com.oplus.powermonitor.powerstats.PowerStatsService;
import com.oplus.resmonitor.ResMonitorService;

import app.config.Settings2;
import app.launch.Bootstrap;
import app.lifecycle.ForegroundTracker;

/**
 * The app's process: binds the usage-statistics service and starts the parts that run from boot.
 */
public class PMApplication extends Application {
    private static final String TAG = "PMApplication";

    private static Context sAppContext;

    /** Set and cleared by OidtServiceConnection. */
    static OidtController oidtController;

    public static Context getAppContext() {
        return sAppContext;
    }

    public static OidtController getOidtController() {
        return oidtController;
    }

    public static void bindOidtService() {
        Log.d(TAG, "bindOidtService");
        sAppContext.bindService(new Intent(sAppContext, OidtService.class), new OidtServiceConnection(),
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        Log.i(TAG, "onCreate");
        bindOidtService();
        ForegroundTracker.getInstance().register(this);
        Bootstrap.start(this, new Settings2());
        // The services that nothing else starts run from the app's start, which on the device is
        // the boot of this persistent app.
        startService(new Intent(this, PowerStatsService.class)
                .putExtra("COMMAND", PowerStatsService.CMD_NOTIFY_BOOT_COMPLETED));
        startService(new Intent(this, ResMonitorService.class).putExtra("OPLUS_BOOT_COMPLETED", true));
        startService(new Intent(this, BatteryStatusService.class));
        startService(new Intent(this, UnchargeTurnOnService.class));
        startService(new Intent(this, SaveDisplayStatsService.class));
    }
}
