/*
 * Sends a one-way hint, code 8 carrying only the interface token, to power_hal_mgr_service. Unlike
 * the other proxies it looks the service up on every call and keeps no binder.
 */
package com.oplus.resmonitor.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

public class PowerHalMgrProxy {
    private static volatile PowerHalMgrProxy instance = null;

    public static PowerHalMgrProxy getInstance() {
        if (instance == null) {
            synchronized (PowerHalMgrProxy.class) {
                if (instance == null) {
                    instance = new PowerHalMgrProxy();
                }
            }
        }
        return instance;
    }

    public void sendPowerHint() {
        IBinder binder = ServiceManager.checkService("power_hal_mgr_service");
        // A missing service is ignored without logging, so the hint is simply dropped.
        if (binder == null) {
            return;
        }

        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.powerhalmgr.IPowerHalMgr");
            binder.transact(8, data, null, IBinder.FLAG_ONEWAY);
        } catch (Exception e) {
            Log.d("resmon", "PowerHalMgrProxy has exception: " + e);
        } finally {
            data.recycle();
        }
    }
}
