/*
 * Fills a caller-supplied PowerDataSnapshot section by section, one dedicated collector per metric
 * area, and owns the named device monitors those collectors read from. The constructor fixes the
 * monitor set, and getMonitor finds a monitor by exact name. Each getDataSnapshot call builds a
 * fresh collector for every section, hands it the matching monitor, and keeps it in a field that
 * the getters expose. restoreData restarts the monitors and reloads their stored state, and
 * dumpMonitor writes out each monitor's dump. Every collector getter returns null until the first
 * getDataSnapshot call, because the collector fields are assigned nowhere else.
 */
package com.oplus.powermonitor.powerstats;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.oplus.powermonitor.powerstats.appwakelock.AppWakeLockStatsUtil;
import com.oplus.powermonitor.powerstats.appwakelock.AppWakelockCollector;
import com.oplus.powermonitor.powerstats.appwakelock.AppWakelockMetrics;
import com.oplus.powermonitor.powerstats.appwakeup.AppAlarmCollector;
import com.oplus.powermonitor.powerstats.appwakeup.AppAlarmMetrics;
import com.oplus.powermonitor.powerstats.audio.AudioMetrics;
import com.oplus.powermonitor.powerstats.audio.AudioMetricsCollector;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoCollector;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoMetrics;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.core.WarningTimer;
import com.oplus.powermonitor.powerstats.deviceidle.DeepSleepMetrics;
import com.oplus.powermonitor.powerstats.deviceidle.DeepSleepMetricsCollector;
import com.oplus.powermonitor.powerstats.display.DisplayStateMetrics;
import com.oplus.powermonitor.powerstats.display.DisplayStateMetricsCollector;
import com.oplus.powermonitor.powerstats.instantstatus.InstantStatusMetrics;
import com.oplus.powermonitor.powerstats.instantstatus.InstantStatusMetricsCollector;
import com.oplus.powermonitor.powerstats.kernelwakelock.KernelWakelockCollector;
import com.oplus.powermonitor.powerstats.kernelwakelock.KernelWakelockMetrics;
import com.oplus.powermonitor.powerstats.kernelwakeup.KernelWakeupCollector;
import com.oplus.powermonitor.powerstats.kernelwakeup.KernelWakeupMetrics;
import com.oplus.powermonitor.powerstats.light.LightMetrics;
import com.oplus.powermonitor.powerstats.light.LightMetricsCollector;
import com.oplus.powermonitor.powerstats.modem.MpssActivityCollector;
import com.oplus.powermonitor.powerstats.modem.MpssActivityMetrics;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetricsCollector;
import com.oplus.powermonitor.powerstats.suspend.SuspendInfoMetrics;
import com.oplus.powermonitor.powerstats.suspend.SuspendInfoMetricsCollector;
import com.oplus.powermonitor.powerstats.traffic.AppTrafficMetrics;
import com.oplus.powermonitor.powerstats.traffic.AppTrafficMetricsCollector;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the root collector: its snapshot is a composite whose sections are filled by the other
 * collectors rather than read from a source directly.
 */
public class PowerDataSnapshotCollector extends MetricsCollector {

    public static final String TAG = PowerDataSnapshotCollector.class.getSimpleName();

    private Context mContext;
    private PowerStatsService mService;
    /**
     * Keeps the constructor's argument order, which sets the order of dumpMonitor, restoreData and
     * getMonitor's search.
     */
    private Monitor[] mDeviceMonitorList;

    private boolean mMonitorReady = false;

    private AppWakelockCollector mAppWakelockCollector;
    private AppAlarmCollector mAppAlarmCollector;
    private AppTrafficMetricsCollector mAppTrafficMetricsCollector;
    private BatteryInfoCollector mBatteryInfoCollector;
    private KernelWakelockCollector mKernelWakelockCollector;
    private KernelWakeupCollector mKernelWakeupCollector;
    private SubSystemMetricsCollector mSubSystemMetricsCollector;
    private DisplayStateMetricsCollector mDisplayStateMetricsCollector;
    private SuspendInfoMetricsCollector mSuspendInfoMetricsCollector;
    private LightMetricsCollector mLightMetricsCollector;
    private AudioMetricsCollector mAudioMetricsCollector;
    private DeepSleepMetricsCollector mDeepSleepMetricsCollector;
    private ArrayList mSubsystemSleepStateArrayList;
    private InstantStatusMetricsCollector mInstantStatusMetricsCollector;
    private MpssActivityCollector mMpssActivityCollector;

    /**
     * Copies the varargs into a new array, so later writes to the caller's array do not change the
     * monitor set. With no monitors the array is empty and every getMonitor lookup returns null. A
     * null element throws at the getName log call.
     */
    public PowerDataSnapshotCollector(Context context, PowerStatsService service, Monitor... monitors) {
        this.mContext = context;
        this.mService = service;
        this.mDeviceMonitorList = new Monitor[monitors.length];

        for (int i = 0; i < monitors.length; i++) {
            mDeviceMonitorList[i] = monitors[i];
            Log.d(TAG, "add monitor:" + monitors[i].getName());
        }
        mMonitorReady = true;
        Log.d(TAG, "init mMonitorReady:" + mMonitorReady);
    }

    @Override
    public PowerDataSnapshot createDataSnapshot() {
        // Always null, so callers must create the PowerDataSnapshot themselves and pass it to
        // getDataSnapshot.
        return null;
    }

    @Override
    public boolean getDataSnapshot(Metrics metrics) {
        // A Metrics of any other type throws ClassCastException here. A null passes the cast and
        // is rejected by the overload, which returns false.
        return getDataSnapshot((PowerDataSnapshot) metrics);
    }


    public boolean getDataSnapshot(PowerDataSnapshot powerDataSnapshot) {

        Log.d(TAG, "getDataSnapshot");
        if (powerDataSnapshot == null) {
            Log.e(TAG, "metrics is null");
            return false;
        }

        // Covers every section fill from here until stop(), so the timing includes all collector
        // calls.
        WarningTimer warningTimer = new WarningTimer("getDataSnapshot", 100);
        // All three clocks are read once, up front. eventTime then serves as the shared stop time
        // for the app wakelock and alarm windows.
        powerDataSnapshot.eventTime = SystemClock.elapsedRealtime();
        powerDataSnapshot.eventUptime = SystemClock.uptimeMillis();
        powerDataSnapshot.eventWallTime = System.currentTimeMillis();

        powerDataSnapshot.batteryInfoMetrics = new BatteryInfoMetrics();
        // getMonitor returns null when no monitor has this exact name, and the collector is then
        // built with null.
        mBatteryInfoCollector = new BatteryInfoCollector(mContext, getMonitor("BatteryStatusMonitor"));
        mBatteryInfoCollector.getDataSnapshot(powerDataSnapshot.batteryInfoMetrics) ;

        powerDataSnapshot.subSystemMetrics = new SubSystemMetrics();
        mSubSystemMetricsCollector = new SubSystemMetricsCollector(getMonitor("SubSystemSleepMonitor"));
        mSubSystemMetricsCollector.getDataSnapshot(powerDataSnapshot.subSystemMetrics) ;

        powerDataSnapshot.appWakelockMetrics = new AppWakelockMetrics();
        powerDataSnapshot.appWakelockMetrics.stopTime = powerDataSnapshot.eventTime;
        // The app wakelock window runs from the service's recorded screenOffTime to eventTime. For
        // example, with screenOffTime 1,000,000 and eventTime 4,600,000, the collector is asked
        // about a span of 3,600,000.
        powerDataSnapshot.appWakelockMetrics.startTime = mService.mSystemStatus.screenOffTime;
        mAppWakelockCollector = new AppWakelockCollector(mContext);
        mAppWakelockCollector.getDataSnapshot(powerDataSnapshot.appWakelockMetrics);

        powerDataSnapshot.appAlarmMetrics = new AppAlarmMetrics();
        powerDataSnapshot.appAlarmMetrics.stopTime = powerDataSnapshot.eventTime;
        // Uses the same window as the wakelock section, so wakelock and alarm figures cover an
        // identical span.
        powerDataSnapshot.appAlarmMetrics.startTime = mService.mSystemStatus.screenOffTime;
        mAppAlarmCollector = new AppAlarmCollector(mContext);
        mAppAlarmCollector.getDataSnapshot(powerDataSnapshot.appAlarmMetrics);

        powerDataSnapshot.kernelWakelockMetrics = new KernelWakelockMetrics();
        // Starts at zero and stops at a fresh elapsedRealtime read. This stop time can be slightly
        // later than eventTime, because the sections collected above ran in between.
        powerDataSnapshot.kernelWakelockMetrics.startTime = 0;
        powerDataSnapshot.kernelWakelockMetrics.stopTime = SystemClock.elapsedRealtime();
        mKernelWakelockCollector = new KernelWakelockCollector();
        mKernelWakelockCollector.getDataSnapshot(powerDataSnapshot.kernelWakelockMetrics);

        powerDataSnapshot.kernelWakupMetrics = new KernelWakeupMetrics();
        mKernelWakeupCollector = new KernelWakeupCollector();
        mKernelWakeupCollector.getDataSnapshot(powerDataSnapshot.kernelWakupMetrics);

        powerDataSnapshot.appTrafficMetrics = new AppTrafficMetrics();
        mAppTrafficMetricsCollector = new AppTrafficMetricsCollector(mContext, getMonitor("OplusTrafficMonitor"));
        mAppTrafficMetricsCollector.getDataSnapshot(powerDataSnapshot.appTrafficMetrics);

        powerDataSnapshot.displayStateMetrics = new DisplayStateMetrics();
        mDisplayStateMetricsCollector = new DisplayStateMetricsCollector(mContext, getMonitor("OplusDisplayStateMonitor"));
        mDisplayStateMetricsCollector.getDataSnapshot(powerDataSnapshot.displayStateMetrics);

        powerDataSnapshot.suspendInfoMetrics = new SuspendInfoMetrics();
        mSuspendInfoMetricsCollector = new SuspendInfoMetricsCollector();
        mSuspendInfoMetricsCollector.getDataSnapshot(powerDataSnapshot.suspendInfoMetrics);

        powerDataSnapshot.lightMetrics = new LightMetrics();
        mLightMetricsCollector = new LightMetricsCollector(getMonitor("LightMonitor"));
        mLightMetricsCollector.getDataSnapshot(powerDataSnapshot.lightMetrics);

        powerDataSnapshot.deepSleepMetrics = new DeepSleepMetrics();
        mDeepSleepMetricsCollector = new DeepSleepMetricsCollector(mContext, getMonitor("DeviceIdleMonitor"));
        mDeepSleepMetricsCollector.getDataSnapshot(powerDataSnapshot.deepSleepMetrics);

        powerDataSnapshot.audioMetrics = new AudioMetrics();
        mAudioMetricsCollector = new AudioMetricsCollector(mContext, getMonitor("AudioActivityMonitor"));
        mAudioMetricsCollector.getDataSnapshot(powerDataSnapshot.audioMetrics);
        if (powerDataSnapshot.appWakelockMetrics != null) {
            // Both audio totals come from the app wakelock data collected above, so that section
            // must stay earlier in this method. Moving it below this point would leave these
            // totals computed from an empty wakelock section.
            powerDataSnapshot.audioMetrics.totalAudioInTime = AppWakeLockStatsUtil.getWakelockTotalTime("audioserver:AudioIn", powerDataSnapshot.appWakelockMetrics);
            powerDataSnapshot.audioMetrics.totalAudioMixTime = AppWakeLockStatsUtil.getWakelockTotalTime("audioserver:AudioMix", powerDataSnapshot.appWakelockMetrics);
        }

        powerDataSnapshot.mpssActivityMetrics = new MpssActivityMetrics();
        mMpssActivityCollector = new MpssActivityCollector(mContext, getMonitor("MpssActivityMonitor"));
        mMpssActivityCollector.getDataSnapshot(powerDataSnapshot.mpssActivityMetrics);
        powerDataSnapshot.instantStatusMetrics = new InstantStatusMetrics();
        mInstantStatusMetricsCollector = new InstantStatusMetricsCollector(getMonitor("InstantStatusMonitor"));
        mInstantStatusMetricsCollector.getDataSnapshot(powerDataSnapshot.instantStatusMetrics);

        // Returns true whenever the snapshot was non-null and no exception escaped. The individual
        // collectors' return values are ignored.
        warningTimer.stop();
        return true;
    }

    public void dumpMonitor(PrintWriter fout) {
        for (int i = 0; i < mDeviceMonitorList.length; i++){
            Log.d(TAG, "DUMP "+mDeviceMonitorList[i].getName());
            // Each monitor writes its own section to fout, in constructor order.
            mDeviceMonitorList[i].dump(fout);
        }
    }

    /**
     * Runs in two passes. Every monitor is started before any of them reloads stored data, so no
     * readFromLocal runs ahead of a startMonitor. Some monitors clear or rewrite their stored data
     * when they start, so the stored data is kept aside first and put back before the reload.
     */
    public void restoreData() {
        // Taken before any startMonitor call, so it reflects what was stored before the monitors
        // run.
        Map<String, ?> stored = mContext.getSharedPreferences(SharedPrefHelper.SHARE_PREFS_NAME, 0).getAll();
        for (int i = 0; i < mDeviceMonitorList.length; i++){
            Log.d(TAG, "restart monitor:"+mDeviceMonitorList[i].getName());
            mDeviceMonitorList[i].startMonitor();
        }
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            // Only keys ending in "_cache_data" are written back. Any other key keeps whatever
            // value the monitors left during startup.
            if (entry.getKey().endsWith("_cache_data")) {
                // The cast assumes these entries are stored as strings; a value of another type
                // would throw ClassCastException and stop the restore part-way.
                SharedPrefHelper.putString(mContext, entry.getKey(), (String) entry.getValue());
            }
        }
        for (int i = 0; i < mDeviceMonitorList.length; i++){
            Log.d(TAG, "restore monitor data:"+mDeviceMonitorList[i].getName());
            mDeviceMonitorList[i].readFromLocal();
        }
    }

    /**
     * Returns the collector built by the most recent getDataSnapshot call, or null if that method
     * has not run yet.
     */
    public BatteryInfoCollector getBatteryInfoCollector() {
        return mBatteryInfoCollector;
    }

    /**
     * Returns the same collector that fills the snapshot's lightMetrics section, or null before
     * the first snapshot.
     */
    public LightMetricsCollector getBreathLightMetricsCollector() {
        return mLightMetricsCollector;
    }

    /**
     * Linear search with exact, case-sensitive matching, returning the first monitor whose name
     * matches. If two monitors share a name, the later one is never found. A null name, an empty
     * list or no match gives null, and monitors whose getName is null are skipped.
     */
    public Monitor getMonitor(String name) {
        if (mDeviceMonitorList == null || mDeviceMonitorList.length == 0) {
            return null;
        }
        for (Monitor monitor : mDeviceMonitorList) {
            String monitorName = monitor.getName();
            if (monitorName != null && monitorName.equals(name)) {
                return monitor;
            }
        }
        return null;
    }

    public AppWakelockCollector getAppWakelockCollector() {
        return mAppWakelockCollector;
    }

    public AppAlarmCollector getAppAlarmCollector() {
        return mAppAlarmCollector;
    }

    public KernelWakelockCollector getKernelWakelockCollector() {
        return mKernelWakelockCollector;
    }

    public AppTrafficMetricsCollector getAppTrafficMetricsCollector() {
        return mAppTrafficMetricsCollector;
    }

    public DisplayStateMetricsCollector getDisplayStateMetricsCollector() {
        return mDisplayStateMetricsCollector;
    }

    public KernelWakeupCollector getKernelWakeupCollector() {
        return mKernelWakeupCollector;
    }

    public SubSystemMetricsCollector getSubSystemMetricsCollector() {
        return mSubSystemMetricsCollector;
    }

    public SuspendInfoMetricsCollector getSuspendInfoMetricsCollector() {
        return mSuspendInfoMetricsCollector;
    }
}
