/*
 * Fills a caller-supplied SuspendInfoMetrics with the kernel suspend statistics returned by
 * PowerMonitorManager. The Metrics overload casts its argument and delegates to the typed one,
 * which copies each field from the com.oplus.app.SuspendInfo it receives.
 */
package com.oplus.powermonitor.powerstats.suspend;

import android.util.Log;

import com.oplus.app.SuspendInfo;
import com.oplus.powermonitor.PowerMonitorManager;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;

public class SuspendInfoMetricsCollector extends MetricsCollector
{
    private static final String TAG = SuspendInfoMetricsCollector.class.getSimpleName();


    @Override
    public SuspendInfoMetrics createDataSnapshot()
    {
        return null;
    }

    /**
     * Throws ClassCastException if out is another Metrics subtype.
     */
    @Override
    public boolean getDataSnapshot(Metrics out)
    {
        return getDataSnapshot((SuspendInfoMetrics)out);
    }


    /**
     * Returns false only for a null target. When the manager returns no statistics, the target
     * keeps its previous values and true is still returned, so a true result alone does not show
     * that the fields were refreshed.
     */
    public boolean getDataSnapshot(SuspendInfoMetrics out)
    {
        if (out == null) {
            Log.d(TAG, "getDataSnapshot: metrics == null");
            return false;
        }
        SuspendInfo kernelSuspendInfo = PowerMonitorManager.getInstance().getKernelSuspendStats();
        if (kernelSuspendInfo != null) {
            out.suspendAttemptCount = kernelSuspendInfo.suspendAttemptCount;
            out.failedSuspendCount = kernelSuspendInfo.failedSuspendCount;
            out.shortSuspendCount = kernelSuspendInfo.shortSuspendCount;
            out.suspendTimeMillis = kernelSuspendInfo.suspendTimeMillis;
            out.shortSuspendTimeMillis = kernelSuspendInfo.shortSuspendTimeMillis;
            out.suspendOverheadTimeMillis = kernelSuspendInfo.suspendOverheadTimeMillis;
            out.failedSuspendOverheadTimeMillis = kernelSuspendInfo.failedSuspendOverheadTimeMillis;
            out.newBackoffCount = kernelSuspendInfo.newBackoffCount;
            out.backoffContinueCount = kernelSuspendInfo.backoffContinueCount;

            out.sleepTimeMillis = kernelSuspendInfo.sleepTimeMillis;
        }
        return true;

    }
}
