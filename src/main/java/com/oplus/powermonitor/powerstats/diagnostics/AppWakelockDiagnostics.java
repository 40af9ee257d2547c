/*
 * Raises event 180 for one snapshot interval when the kernel's PowerManagerService.WakeLocks entry
 * was held for more than half of the uptime span while the suspend ratio stays below a policy
 * threshold. It also uploads the name of the first app wakelock summary, fuzzed, as TopBlockedApp.
 * Before adding its own event it reads the most recent ModemPowerDiagnostics result from
 * StandbyReportManager, and when that result marks a mass-message scene it copies that result
 * instead. Which modem result it sees depends on whether that diagnostics has already run, and
 * DiagnosticsManager sets the run order by priority.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.appwakelock.AppWakelockMetrics;
import com.oplus.powermonitor.powerstats.appwakelock.WakelockInfoSummary;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.kernelwakelock.OplusKernelWakelockStats;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppWakelockDiagnostics extends Diagnostics {
    public static final String TAG = "AppWakelockDiagnostics";
    private static final String KEY_PowerManagerService_WakeLocks =
            "PowerManagerService.WakeLocks";
    /**
     * Percent value. The 80.0 default is replaced by the policy value in the constructor.
     */
    private double mApSuspendRatioLowThreshold = 80.0;
    private long mLongWarningWakelockHoldTime = 300000;// unit:milliseconds

    public AppWakelockDiagnostics(String name, int priority) {
        super(name, priority);
        mApSuspendRatioLowThreshold = PolicyManager.getInstance().getApSuspendRatioLowThreshold();
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot powerSnapshot) {
        Log.d(TAG, " start diagnosis");
        if (powerSnapshot == null) {
            return null;
        }
        DiasResult diagnosisResult = new DiasResult();
        // The result window ends at the event wall time and reaches back by the absolute length of
        // the snapshot interval.
        diagnosisResult.startTime = powerSnapshot.eventWallTime - Math
                .abs(powerSnapshot.eventTime - powerSnapshot.baseTime);
        diagnosisResult.stopTime = powerSnapshot.eventWallTime;
        diagnosisResult.averageCurrent = StandbyCurrentCalculator
                .getAverageCurrent(powerSnapshot);
        List<Integer> eventIds = new ArrayList<>();
        long duration;
        long totalHoldTimeInInterval;
        double suspendRatio;
        WakelockInfoSummary summary = null;

        duration = powerSnapshot.eventUptime - powerSnapshot.baseUpTime;
        totalHoldTimeInInterval = powerSnapshot.eventTime - powerSnapshot.baseTime;
        // Suspend ratio is the share of the interval not covered by the uptime span. For example,
        // an uptime span of 1,800,000 ms over 7,200,000 ms gives 100 - 25 = 75.
        suspendRatio = (100 - 100f * duration / totalHoldTimeInInterval);

        AppWakelockMetrics appWakelockMetric = powerSnapshot.appWakelockMetrics;
        if (appWakelockMetric != null && appWakelockMetric.wakelockInfoSummaryList != null &&
                appWakelockMetric.wakelockInfoSummaryList.size() > 0) {
            // Only the first summary in the list is used, both for this upload and later for the
            // event tag.
            summary = powerSnapshot.appWakelockMetrics.wakelockInfoSummaryList.get(0);
            if (summary != null) {
                StandbyKeyDataUploader.getInstance().put(
                        "TopBlockedApp",
                        EncryptionUtils.fuzzyString(summary.name, 1));
            }
        }

        double percent;
        long totalTime = 0;
        HashMap<String, OplusKernelWakelockStats.Entry> statsMap =
                powerSnapshot.kernelWakelockMetrics.wakelockStatsMap;
        // Example: a total time of 3,600,000 ms over 7,200,000 ms gives percent = 50. When the
        // entry is absent, totalTime stays 0, so the check below fails for any non-negative uptime
        // span.
        if (statsMap != null && statsMap.containsKey(KEY_PowerManagerService_WakeLocks)) {
            totalTime = statsMap.get(KEY_PowerManagerService_WakeLocks).mTotalTime;
            percent = (100f * totalTime)
                    / totalHoldTimeInInterval;
        } else {
            percent = 0.0;
        }

        boolean isMassMessageRcvCaused = false;
        // All three conditions must hold. Example: a wakelock total of 1,000,000 ms against an
        // uptime span of 1,800,000 ms passes because 2,000,000 > 1,800,000. With a suspend ratio
        // of 75 (below 80) and a percent of about 13.9, the branch is entered.
        if (totalTime * 2 > duration
                && suspendRatio < mApSuspendRatioLowThreshold && percent <= 100) {
            DiasResult lastResult = StandbyReportManager.getsInstance()
                    .getRecentDiasResult("ModemPowerDiagnostics");
            // The modem result is reused only when its first type is 1507 and its bundle flag is
            // set. Any other modem result leaves the flag false.
            if (lastResult != null && lastResult.getFirstType() == 1507) {
                isMassMessageRcvCaused = lastResult.bundle.getBoolean(
                        "isMassMessageRcvScene", false);
            }
            Log.d(TAG, "isMassMessageRcvCaused:" + isMassMessageRcvCaused);
            if (!isMassMessageRcvCaused) {
                eventIds.add(180);
                if (summary != null) {
                    diagnosisResult.extraInfo = summary.toString();
                    diagnosisResult.bundle.putString("event_tag", summary.name);
                }
            } else {
                // Copies the modem result over this one, and event 180 is not added for this
                // interval.
                diagnosisResult.setTo(lastResult);
            }
        }
        buildEventIds(diagnosisResult, eventIds);
        return diagnosisResult;
    }
}
