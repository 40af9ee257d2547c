/*
 * Declares the contract for a named monitor over one Metrics type: start and stop it, ask whether
 * it is running, get and update its data, readFromLocal and syncToLocal, and dump either to a
 * given PrintWriter or with no target. No call order is enforced here; each subclass supplies
 * every one of these.
 */
package com.oplus.powermonitor.powerstats.core;

import java.io.PrintWriter;

public abstract class Monitor<T extends Metrics> {

    /**
     * Fixed monitor names kept as plain strings.
     */
    public static final String MONITOR_NAME_OplusTrafficMonitor = "OplusTrafficMonitor";
    public static final String MONITOR_NAME_MpssActivityMonitor = "MpssActivityMonitor";
    public static final String MONITOR_NAME_LightMonitor = "LightMonitor";
    public static final String MONITOR_NAME_DeviceIdleMonitor = "DeviceIdleMonitor";
    public static final String MONITOR_NAME_SubSystemSleepMonitor = "SubSystemSleepMonitor";
    public static final String MONITOR_NAME_BatteryStatusMonitor = "BatteryStatusMonitor";
    public static final String MONITOR_NAME_InstantStatusMonitor = "InstantStatusMonitor";
    public static final String MONITOR_NAME_AudioActivityMonitor = "AudioActivityMonitor";
    public static final String MONITOR_NAME_OplusDisplayStateMonitor = "OplusDisplayStateMonitor";

    abstract public void startMonitor();

    abstract public void stopMonitor();

    abstract public boolean isMonitoring();

    abstract public T getData();

    abstract public void update(T data);

    abstract public String getName();

    abstract public void readFromLocal();

    abstract public void syncToLocal();

    abstract public void dump(PrintWriter writer);

    abstract public void dump();
}
