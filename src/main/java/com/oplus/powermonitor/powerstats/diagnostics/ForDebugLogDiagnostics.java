/*
 * Raises event 1 when subsystem sleep percentages from SubSystemCalculator fall in fixed ranges:
 * VMIN at least 90, VLOW at most 70, APSS at least 95 and MPSS at least 93. APSS and MPSS are
 * computed only after the VMIN/VLOW check passes. The result carries start time, stop time and
 * average current even when no event is raised.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForDebugLogDiagnostics extends Diagnostics {
    public static final String TAG = "ForDebugLogDiagnostics";
    private static final int TYPE_SATISFY = 1;
    private static final int TYPE_NOT_SATISFY = -1;
    private double mMpssSuspendRatioThreshold = 93.0;
    private double mApSuspendRatioThreshold = 95.0;
    private double mVlowSuspendRatioThreshold = 70.0;
    private double mVminspendRatioThreshold = 90.0;
    private HashMap<String, Double> mSleepPercentageMap = new HashMap<>();

    public ForDebugLogDiagnostics(String name, int priority) {
        super(name, priority);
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

        double vminSleepPercentage, vlowSleepPercentage, apssSleepPercentage;
        double mpssSleepPercentage;
        long duration;

        // The absolute interval length is passed to every percentage calculation, so a reversed
        // base and event time still yields a positive span.
        duration = Math.abs(powerSnapshot.baseTime - powerSnapshot.eventTime);

        vminSleepPercentage = SubSystemCalculator.calculateSleepPercentage(powerSnapshot,
                "VMIN", duration);
        vlowSleepPercentage = SubSystemCalculator.calculateSleepPercentage(powerSnapshot,
                "VLOW", duration);
        // Example: VMIN 92 and VLOW 65 pass this check. APSS 96 with MPSS 94 then raises event 1,
        // while MPSS 92 would raise nothing.
        if (vminSleepPercentage >= mVminspendRatioThreshold
                && vlowSleepPercentage <= mVlowSuspendRatioThreshold) {
            apssSleepPercentage = SubSystemCalculator.calculateSleepPercentage(powerSnapshot,
                    "APSS", duration);
            mpssSleepPercentage = SubSystemCalculator.calculateSleepPercentage(powerSnapshot,
                    "MPSS", duration);
            Log.d(TAG, "diagnosis: vminSleepPercentage: " + vminSleepPercentage
                    + ", vlowSleepPercentage: " + vlowSleepPercentage
                    + "diagnosis: appsSleepPercentage: " + apssSleepPercentage
                    +", mpssSleepPercentage: " + mpssSleepPercentage);
            if (apssSleepPercentage >= mApSuspendRatioThreshold
                    && mpssSleepPercentage >= mMpssSuspendRatioThreshold) {
                eventIds.add(1);
                Log.d(TAG, "diagnosis result satisfy");
            }
        }
        buildEventIds(diagnosisResult, eventIds);
        return diagnosisResult;
    }
}
