/*
 * Wraps the system "power_monitor" binder service in a lazily created, process-wide singleton and
 * forwards suspend and wake lock statistics requests to it. The lookup happens once, in the
 * private constructor, so every later call uses that proxy. Both getters return null when the
 * lookup found nothing or the call fails.
 */
package com.oplus.powermonitor;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import power.monitor.service.IPowerMonitor;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.app.SuspendInfo;

public class PowerMonitorManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile PowerMonitorManager instance = null;
    private IPowerMonitor powerMonitorService = null;

    private PowerMonitorManager() {
        powerMonitorService = IPowerMonitor.Stub.asInterface(ServiceManager.getService("power_monitor"));
    }

    public static PowerMonitorManager getInstance() {
        if (instance == null) {
            synchronized (PowerMonitorManager.class) {
                if (instance == null) {
                    instance = new PowerMonitorManager();
                }
            }
        }
        return instance;
    }

    public SuspendInfo getKernelSuspendStats() {
        IPowerMonitor service = this.powerMonitorService;
        if (service != null) {
            try {
                return service.getSuspendStats();
            } catch (RemoteException e) {
                Log.e("OplusPowerMonitor", "getKernelSuspendStats failed", e);
            }
        } else {
            Log.e("OplusPowerMonitor", "getKernelSuspendStats failed: service unavailable.");
            return null;
        }
        return null;
    }

    public KernelWakeLockInfo[] getKernelWakeLockStats() {
        IPowerMonitor service = this.powerMonitorService;
        if (service != null) {
            try {
                return service.getWakeLockStats();
            } catch (RemoteException | NoSuchMethodError e) {
                Log.e("OplusPowerMonitor", "getKernelWakeLockStats failed", e);
            }
        } else {
            Log.e("OplusPowerMonitor", "getKernelWakeLockStats failed: service unavailable.");
            return null;
        }
        return null;
    }
}
