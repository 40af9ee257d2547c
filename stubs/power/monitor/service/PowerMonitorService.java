// Stand-in for the device's "power_monitor" system service; the device provides the real one.
// Both of the app's wrappers (SystemPowerMonitorWrapper and the root PowerMonitorManager) reach it.
// A test feeds it stats and registers it before the app first looks the service up:
//     PowerMonitorService service = new PowerMonitorService();
//     service.setWakeLockStats(...);
//     ShadowServiceManager.addBinderService("power_monitor", IPowerMonitor.class, service);
// (Robolectric's ServiceManager.addService keeps nothing; addBinderService registers the object.)
package power.monitor.service;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.app.KernelWakeupInfo;
import com.oplus.app.OplusAlarmInfo;
import com.oplus.app.OplusWakeLockInfo;
import com.oplus.app.SuspendInfo;

import java.util.ArrayList;
import java.util.List;

public class PowerMonitorService extends IPowerMonitor.Stub {

    private final Object mLock = new Object();
    private SuspendInfo mSuspendStats;
    private KernelWakeLockInfo[] mWakeLockStats;
    private KernelWakeupInfo[] mWakeupStats;
    private final List<Long> mAlarmTimes = new ArrayList<>();
    private final List<OplusAlarmInfo> mAlarms = new ArrayList<>();
    private final List<OplusWakeLockInfo> mWakeLocks = new ArrayList<>();

    public void setSuspendStats(SuspendInfo stats) {
        synchronized (mLock) {
            mSuspendStats = stats;
        }
    }

    public void setWakeLockStats(KernelWakeLockInfo[] stats) {
        synchronized (mLock) {
            mWakeLockStats = stats == null ? null : stats.clone();
        }
    }

    public void setWakeupStats(KernelWakeupInfo[] stats) {
        synchronized (mLock) {
            mWakeupStats = stats == null ? null : stats.clone();
        }
    }

    /** Records an alarm that woke the device at the given elapsed-realtime time (ms). */
    public void addAlarmWakeUp(long elapsedRealtime, OplusAlarmInfo alarm) {
        synchronized (mLock) {
            mAlarmTimes.add(elapsedRealtime);
            mAlarms.add(alarm);
        }
    }

    /** Records one app wakelock hold (its starttime is elapsed realtime, ms). */
    public void addWakeLock(OplusWakeLockInfo wakeLock) {
        synchronized (mLock) {
            mWakeLocks.add(wakeLock);
        }
    }

    @Override
    public SuspendInfo getSuspendStats() {
        synchronized (mLock) {
            return mSuspendStats;
        }
    }

    @Override
    public KernelWakeLockInfo[] getWakeLockStats() {
        synchronized (mLock) {
            return mWakeLockStats == null ? null : mWakeLockStats.clone();
        }
    }

    @Override
    public KernelWakeupInfo[] getWakeupStats() {
        synchronized (mLock) {
            return mWakeupStats == null ? null : mWakeupStats.clone();
        }
    }

    /** The alarms recorded at a time within [startTime, endTime]. */
    @Override
    public List<OplusAlarmInfo> getAlarmWakeUpInfo(long startTime, long endTime) {
        List<OplusAlarmInfo> result = new ArrayList<>();
        synchronized (mLock) {
            for (int i = 0; i < mAlarms.size(); i++) {
                long time = mAlarmTimes.get(i);
                if (time >= startTime && time <= endTime) {
                    result.add(mAlarms.get(i));
                }
            }
        }
        return result;
    }

    /** The wakelock holds whose [starttime, starttime + duration] overlaps [startTime, endTime]. */
    @Override
    public List<OplusWakeLockInfo> getWakeLockInfo(long startTime, long endTime) {
        List<OplusWakeLockInfo> result = new ArrayList<>();
        synchronized (mLock) {
            for (OplusWakeLockInfo wakeLock : mWakeLocks) {
                if (wakeLock.starttime <= endTime
                        && wakeLock.starttime + wakeLock.duration >= startTime) {
                    result.add(wakeLock);
                }
            }
        }
        return result;
    }
}
