/*
 * Manages one non-reference-counted partial wake lock that is held or released to match an enabled
 * flag, always with a timeout. setEnabled creates the lock on first enable, records the flag and
 * timeout, then updateWakeLock acquires or releases only when the held state disagrees with the
 * flag.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockAcquireHelper {
    public static final long DEF_WAKELOCK_TIMEOUT = 1000;
    public static final String TAG = "WakeLockHelper";
    /**
     * Passed to newWakeLock and also appended to the log lines.
     */
    private static final String WAKE_LOCK_TAG = "PowerMonior:3";
    private boolean enabled;
    private final PowerManager powerManager;
    private long timeOut = DEF_WAKELOCK_TIMEOUT;
    private PowerManager.WakeLock wakeLock;

    public WakeLockAcquireHelper(Context context) {
        this.powerManager = (PowerManager) context.getApplicationContext().getSystemService("power");
        this.timeOut = DEF_WAKELOCK_TIMEOUT;
    }

    private void updateWakeLock() {
        String str;
        if (this.wakeLock == null) {
            return;
        }
        // Acquiring only when the lock is not held means a second enable does not extend the
        // timeout. Once the timeout expires, isHeld becomes false, so the next enable acquires it
        // again.
        if (this.enabled && !this.wakeLock.isHeld()) {
            // A timeout of zero or less becomes 1000 ms. For example, setEnabled(true, 0) stores 0
            // here and then acquires for one second.
            if (this.timeOut <= 0) {
                this.timeOut = DEF_WAKELOCK_TIMEOUT;
            }
            this.wakeLock.acquire(this.timeOut);
            str = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append("enable wakelock ");
            sb.append("PowerMonior:3");
            sb.append(", timeout=");
            sb.append(this.timeOut);
            Log.d(str, sb.toString());
        } else if (!this.enabled && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            String str2 = TAG;
            StringBuilder sb2 = new StringBuilder();
            sb2.append("disable wakelock ");
            sb2.append("PowerMonior:3");
            Log.d(str2, sb2.toString());
        }
    }

    public PowerManager getPowerManager() {
        return this.powerManager;
    }

    public boolean isHeld() {
        return this.wakeLock != null && this.wakeLock.isHeld();
    }

    public void setEnabled(boolean enabled) {
        setEnabled(enabled, this.timeOut);
    }

    /**
     * When enabling with no PowerManager, it returns before changing any state. Disabling before a
     * lock exists only records the flag.
     */
    public void setEnabled(boolean enabled, long timeOut) {
        if (enabled) {
            if (this.wakeLock == null) {
                if (this.powerManager != null) {
                    // Type 1 is PowerManager.PARTIAL_WAKE_LOCK. Because the lock is not reference
                    // counted, a single release undoes any number of acquires.
                    this.wakeLock = this.powerManager.newWakeLock(1, "PowerMonior:3");
                    this.wakeLock.setReferenceCounted(false);
                } else {
                    Log.w(TAG, "PowerManager is null, therefore not creating the WakeLock.");
                    return;
                }
            }
        }
        this.enabled = enabled;
        this.timeOut = timeOut;
        updateWakeLock();
    }
}
