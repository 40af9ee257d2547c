package com.oplus.powermonitor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oplus.powermonitor.oidt.OidtController;
import com.oplus.powermonitor.oidt.OidtService;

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
    }
}
