/*
 * Holds a partial wake lock on or off as setWakeLock requests. setWakeLock creates the lock on the
 * first enable, stores the flag and timeout, then calls updateWakeLock, which acquires or releases
 * the lock to match.
 */
package com.oplus.powermonitor.customlog;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * 在进行日志收集的时候，需要保持CPU运行来采集日志
 * 此时在android 框架中获取wakelock, 防止出现deep doze
 */
final class WakeLockHelper {
    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private boolean enabled;
    private long timeoutMillis = 2000L;

    public WakeLockHelper(Context context) {
        powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }


    /**
     * Acquires only when enabled and not held, and releases only when disabled and held. Enabling
     * again while the lock is still held does not renew its timeout.
     */
    private void updateWakeLock() {
        if (wakeLock == null) {
            return;
        }
        if (enabled && !wakeLock.isHeld()) {
            if (timeoutMillis <= 0L) {
                timeoutMillis = 2000L;
            }
            wakeLock.acquire(timeoutMillis);
            Log.d("WakeLockHelper", "enable wakelock PowerMonior:custom_log, timeout=" + timeoutMillis);
            return;
        }
        if (!enabled && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d("WakeLockHelper", "disable wakelock PowerMonior:custom_log");
            return;
        }
    }

    /**
     * 设置wakelock，如果timeout不大于0，则使用2000ms
     */
    public void setWakeLock(final boolean enabled, long timeout) {
        if (enabled && wakeLock == null) {
            final PowerManager pm = powerManager;
            if (pm == null) {
                Log.w("WakeLockHelper", "PowerManager is null, therefore not creating the WakeLock.");
                return;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PowerMonior:custom_log");
            // Without reference counting, one release drops the lock however many acquires came
            // before; a lock whose timeout expired reports not held, so the next enable acquires
            // it again.
            wakeLock.setReferenceCounted(false);
        }

        this.enabled = enabled;
        this.timeoutMillis = timeout;
        updateWakeLock();

    }
}
