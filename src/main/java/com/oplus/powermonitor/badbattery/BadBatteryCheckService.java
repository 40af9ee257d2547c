/*
 * Runs the bad-battery check as an Android service. Each start command builds a new
 * BadBatteryCheckHelper and a BadBatteryCheckFlow that wraps it, registers the helper as the
 * bad-battery callback of the shared OplusPowerMonitorService, and adds this class's simple name
 * to that service's check list. onDestroy clears the callback and removes the check-list entry.
 * onDestroy and onLowMemory both drop the helper and flow references. Binding is not offered,
 * because onBind returns null.
 */
package com.oplus.powermonitor.badbattery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class BadBatteryCheckService extends Service {
    /**
     * Set together with monitor in onStartCommand and cleared together with it, so a null detector
     * also means monitor is null.
     */
    private BadBatteryCheckHelper detector;
    private BadBatteryCheckFlow monitor;

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // monitor is cleared inside this check because the two references are only ever assigned
        // as a pair.
        if (this.detector != null) {
            this.detector = null;
            this.monitor = null;
        }
        super.onDestroy();
        // Undoes both registrations made in onStartCommand, so the power monitor no longer calls
        // into a helper that has been released.
        OplusPowerMonitorService mGrm = OplusPowerMonitorService.getInstance(this);
        mGrm.removeTaskToCheckList(BadBatteryCheckService.class.getSimpleName());
        mGrm.setBadBatteryCallback(null);
        Log.i("BadBatteryCheckService", "onDestory");
    }

    @Override
    public void onLowMemory() {
        if (this.detector != null) {
            this.detector = null;
            this.monitor = null;
        }
        super.onLowMemory();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command replaces the previous helper and flow instead of reusing them, and
        // re-registers the new helper as the callback.
        this.detector = new BadBatteryCheckHelper(this);
        this.monitor = new BadBatteryCheckFlow(this, this.detector);
        OplusPowerMonitorService mGrm = OplusPowerMonitorService.getInstance(this);
        mGrm.setBadBatteryCallback(this.detector);
        mGrm.addTaskToCheckList(BadBatteryCheckService.class.getSimpleName());
        // 1 is START_STICKY, so the system restarts the service after killing it and the
        // registrations are made again.
        return 1;
    }
}
