/*
 * Raises event 130 when the app alarm returned as the top wakeup by AppAlarmMetrics fires more
 * often per hour than a policy threshold. It also uploads that alarm's hourly count as
 * AlarmWakeupCycle. The chosen summary is kept in a field, so other code can read it through
 * getTopAlarmSummary after diagnosis has run.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.appwakeup.AppAlarmMetrics;
import com.oplus.powermonitor.powerstats.appwakeup.WakeupAlarmSummary;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class AppWakeupDiagnostics extends Diagnostics {
    public static final String TAG = "AppWakeupDiagnostics";
    /**
     * Kept across calls and replaced only when the snapshot has alarm metrics. A snapshot without
     * them uploads no alarm wakeup cycle below.
     */
    private WakeupAlarmSummary mTopAlarmSummary;
    /**
     * The constructor replaces the default of 20 with the policy value. The comparison is strictly
     * greater-than, so a rate equal to the threshold raises nothing.
     */
    private long mWakeUpAlarmFreqThres = 20;// 20 times/hour
    public AppWakeupDiagnostics(String name, int priority) {
        super(name, priority);
        mWakeUpAlarmFreqThres = PolicyManager.getInstance().getApResumeCountAveHourThreshold();
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot powerSnapshot) {
        Log.d(TAG, " start diagnosis");
        if (powerSnapshot == null) {
            return null;
        }
        DiasResult diagnosisResult = new DiasResult();
        diagnosisResult.startTime = powerSnapshot.eventWallTime - Math
                .abs(powerSnapshot.eventTime - powerSnapshot.baseTime);
        diagnosisResult.stopTime = powerSnapshot.eventWallTime;
        diagnosisResult.averageCurrent = StandbyCurrentCalculator
                .getAverageCurrent(powerSnapshot);
        List<Integer> eventIds = new ArrayList<>();
        long duration, totalHoldTimeInInterval;
        duration = powerSnapshot.eventUptime - powerSnapshot.baseUpTime;
        totalHoldTimeInInterval = powerSnapshot.eventTime - powerSnapshot.baseTime;
        AppAlarmMetrics appAlarmInfo = powerSnapshot.appAlarmMetrics;
        if (appAlarmInfo != null) {
            mTopAlarmSummary = appAlarmInfo.getTopAppAlarmWakeupInfo();
            if (mTopAlarmSummary != null) {
                // Converting to float keeps the division below from truncating.
                float count = mTopAlarmSummary.count * 1.0f;
                float timeInMilliseconds = Math
                        .abs(powerSnapshot.eventTime - powerSnapshot.baseTime) * 1.0f;
                // Example: 30 wakeups over 5,400,000 ms gives 3,600,000 * 30 / 5,400,000 = 20 per
                // hour, which does not exceed 20. With 31 wakeups the rate is about 20.67 and
                // event 130 is raised.
                float frequency = 3600000.0f * count / timeInMilliseconds;
                Log.d(TAG, "top alarmSummary" + mTopAlarmSummary.toString());
                Log.d(TAG, "wakeUpAlarmFreq " + frequency);
                if (frequency > mWakeUpAlarmFreqThres) {
                    eventIds.add(130);
                    diagnosisResult.extraInfo = mTopAlarmSummary.toString() + " " +
                            NumberUtils.getFormatCountsPerHour(mTopAlarmSummary.count,
                                    totalHoldTimeInInterval);
                }
            }
        }
        buildEventIds(diagnosisResult, eventIds);

        // The upload happens whether or not event 130 was raised. It uses the signed interval
        // converted to hours rather than the absolute value used for the frequency.
        if (appAlarmInfo != null && mTopAlarmSummary != null) {
            double hours = DateTimeUtils.getHours(totalHoldTimeInInterval);
            StandbyKeyDataUploader.getInstance().put(
                    "AlarmWakeupCycle",
                    mTopAlarmSummary.count / hours);
        }
        return diagnosisResult;
    }

    /**
     * Returns null until a snapshot with alarm metrics has been diagnosed, or when the top-alarm
     * lookup returned null.
     */
    public WakeupAlarmSummary getTopAlarmSummary() {
        return mTopAlarmSummary;
    }
}
