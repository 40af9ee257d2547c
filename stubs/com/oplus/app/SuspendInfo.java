// Stand-in for the OEM framework's kernel suspend statistics (com.oplus.app.SuspendInfo); the
// device provides the real one. Counters and times (ms) since boot as the power_monitor service
// reports them.
package com.oplus.app;

public class SuspendInfo {
    public long suspendAttemptCount;
    public long failedSuspendCount;
    public long shortSuspendCount;
    public long suspendTimeMillis;
    public long shortSuspendTimeMillis;
    public long suspendOverheadTimeMillis;
    public long failedSuspendOverheadTimeMillis;
    public long newBackoffCount;
    public long backoffContinueCount;
    public long sleepTimeMillis;
}
