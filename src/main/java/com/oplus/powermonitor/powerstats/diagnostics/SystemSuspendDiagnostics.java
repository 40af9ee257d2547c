/*
 * Flags a snapshot in which the system barely suspended. The static helper derives the suspended
 * share of elapsed time from the uptime and elapsed-time deltas. diagnosis turns that share and
 * the suspend attempt count into issue id 192, plus an extraInfo string on a DiasResult. A null
 * record or missing suspend info metrics yield null.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.content.Context;

import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.suspend.SuspendInfoMetrics;

import java.util.ArrayList;
import java.util.List;

public class SystemSuspendDiagnostics extends Diagnostics {
    public static final String TAG = "SystemSuspendDiagnostics";
    private Context mContext;
    private double systemAlmostNeverSuspendThre = 10;

    public SystemSuspendDiagnostics(String name, int id) {
        // The id is stored as mPriority rather than passed to the super constructor.
        super(name);
        mPriority = id;
    }

    /**
     * The uptime delta is treated as awake time within the elapsed span; e.g. 1 hour of uptime
     * over 10 hours elapsed gives 100 - 10 = 90. Because the division is done in float, a zero
     * elapsed span yields a non-finite value instead of throwing.
     */
    public static double getSystemSuspendPercentElapsTime(PowerDataSnapshot record) {
        if (record == null) {
            return -1.0;
        }
        return 100.0f - ((record.eventUptime - record.baseUpTime) * 100.0f) / (record.eventTime - record.baseTime);
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot record) {
        if (record == null) {
            return null;
        }
        // Missing suspend info metrics make the result null, since suspend info is read
        // below.
        if (record.suspendInfoMetrics == null) {
            return null;
        }

        DiasResult result = new DiasResult();
        result.startTime = record.eventWallTime - Math.abs(record.eventTime - record.baseTime);
        result.stopTime = record.eventWallTime;
        result.averageCurrent = StandbyCurrentCalculator.getAverageCurrent(record);
        List<Integer> ids = new ArrayList<>();
        double suspendPercentElapsTime = getSystemSuspendPercentElapsTime(record);
        StringBuilder builder = new StringBuilder();
        SuspendInfoMetrics suspendInfoMetrics = record.suspendInfoMetrics;
        // Either test alone adds 192: less than 10 percent suspended, or no suspend attempts
        // recorded.
        if ((suspendPercentElapsTime < systemAlmostNeverSuspendThre) || (suspendInfoMetrics.suspendAttemptCount == 0)) {
            ids.add(192);
        }
        // The percent always goes into extraInfo, even when no id is added.
        builder.append("{SystemSuspendPercent:" + suspendPercentElapsTime + "}");
        result.extraInfo = builder.toString();
        buildEventIds(result, ids);

        return result;
    }
}
