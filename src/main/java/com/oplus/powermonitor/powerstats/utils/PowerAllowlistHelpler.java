/*
 * Caches the user and full power allowlists reported by the device idle service, so callers can
 * test package membership without a binder call each time. A single instance is created from the
 * first context passed to getInstance; its constructor binds the service and fills both sets. The
 * sets change only when refreshList is called again, and dump prints whatever they hold.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IDeviceIdleController;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.ArraySet;
import android.util.Log;

import java.io.PrintWriter;

public class PowerAllowlistHelpler {
    private static PowerAllowlistHelpler sInstance;
    private static final String TAG = "PowerAllowlistHelpler";
    private static final String DEVICE_IDLE_SERVICE = "deviceidle";
    private final Context mContext;
    private final IDeviceIdleController mDeviceIdleService;
    /**
     * Snapshots of the package names returned by the idle service, rebuilt in full by each
     * refreshList.
     */
    private final ArraySet<String> mUserPowerWhitelist = new ArraySet<>();
    private final ArraySet<String> mFullPowerWhitelist = new ArraySet<>();

    @SuppressLint({"WrongConstant"})
    public PowerAllowlistHelpler(Context context) {
        this.mContext = context.getApplicationContext();
        this.mDeviceIdleService = IDeviceIdleController.Stub.asInterface(ServiceManager.getService(DEVICE_IDLE_SERVICE));
        refreshList();
    }

    /**
     * Lazily creates the shared instance under the class lock; the context given on later calls is
     * ignored.
     */
    public synchronized static PowerAllowlistHelpler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PowerAllowlistHelpler(context);
        }
        return sInstance;
    }

    public void dump(PrintWriter pw) {
        pw.println("mUserPowerWhitelist:");
        for (String name : mUserPowerWhitelist)
            pw.println("" + name);
        pw.println();
        pw.println("mFullPowerWhitelist:");
        for (String name : mFullPowerWhitelist)
            pw.println("" + name);
    }

    /**
     * Checks the cached snapshot only, so allowlist changes made after the last refreshList are
     * not seen.
     */
    public boolean isUserPowerWhitelistApp(String packageName) {
        return mUserPowerWhitelist.contains(packageName);
    }

    /**
     * With no idle service bound, the sets are left untouched, which after construction means both
     * stay empty.
     */
    public void refreshList() {
        if (this.mDeviceIdleService == null) {
            return;
        }
        // Both sets are cleared before either binder call, so if one call throws, that set ends up
        // empty while the other can still be filled.
        this.mUserPowerWhitelist.clear();
        this.mFullPowerWhitelist.clear();
        try {
            for (String name : mDeviceIdleService.getUserPowerWhitelist()) {
                this.mUserPowerWhitelist.add(name);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        try {
            for (String name : mDeviceIdleService.getFullPowerWhitelist()) {
                this.mFullPowerWhitelist.add(name);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }
}
