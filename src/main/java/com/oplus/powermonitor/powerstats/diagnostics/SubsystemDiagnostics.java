/*
 * Diagnoses how little the SoC subsystems slept during one power snapshot. diagnosis computes a
 * sleep percentage for each named subsystem over the snapshot's elapsed span and stores each one
 * in a shared map and in the key-data uploader. It then compares the values with thresholds to
 * collect issue ids for a DiasResult. Most thresholds are read once from PolicyManager in the
 * constructor, while the MPSS very-low threshold and the delta percent keep their field defaults.
 * getSubSystemSleepPercentage reads the map, so it returns values only after diagnosis has run on
 * this instance, and they come from the latest snapshot.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.standby.PowerIssueType;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentInfo;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemCalculator;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SubsystemDiagnostics extends Diagnostics {
    public static final String TAG = "SubsystemDiagnostics";
    /**
     * These defaults hold only until the constructor overwrites them from PolicyManager. The ratio
     * thresholds are compared directly with SubSystemCalculator.calculateSleepPercentage results,
     * and the current thresholds with StandbyCurrentInfo fields.
     */
    private double mApUpRatioHightThreshold = 20;
    private double mMpssSuspendRatioLowThreshold = 70;
    /**
     * This threshold is not read from PolicyManager, so the default 30 always applies; an MPSS
     * value at or below it gets issue 1410 with no further checks.
     */
    private double mMpssSuspendRatioVeryLowThreshold = 30;
    private double mAdspSuspendRatioLowThreshold = 90;
    private double mSlpiSuspendRatioLowThreshold = 90;
    private double mCdspSuspendRatioLowThreshold = 90;
    private double mApSuspendRatioLowThreshold = 80;
    private long mApResumeCountAveHourThreshold = 20;
    private double mSubSystemExepCurrentThreshold = 500;
    private double mMpssSubSystemExepCurrentThreshold = 200;
    /**
     * This is the minimum gap between the APSS sleep percentage and a DSP's before a low DSP value
     * is reported; it stays at 10 because the constructor never loads it.
     */
    private double mDeltaPercent = 10;
    /**
     * A raw map from subsystem name to its latest Double sleep percentage; every diagnosis call
     * overwrites the entries, and getSubSystemSleepPercentage reads them.
     */
    private HashMap mSleepPercentageMap = new HashMap();

    public SubsystemDiagnostics(String name, int id) {
        super(name, id);
        mApUpRatioHightThreshold =  PolicyManager.getInstance().getApUpRatioHightThreshold();
        mMpssSuspendRatioLowThreshold =  PolicyManager.getInstance().getMpssSuspendRatioLowThreshold();
        mAdspSuspendRatioLowThreshold =  PolicyManager.getInstance().getAdspSuspendRatioLowThreshold();
        mSlpiSuspendRatioLowThreshold =  PolicyManager.getInstance().getSlpiSuspendRatioLowThreshold();
        mCdspSuspendRatioLowThreshold =  PolicyManager.getInstance().getCdspSuspendRatioLowThreshold();
        mApSuspendRatioLowThreshold =  PolicyManager.getInstance().getApSuspendRatioLowThreshold();
        mApResumeCountAveHourThreshold =  PolicyManager.getInstance().getApResumeCountAveHourThreshold();
        mSubSystemExepCurrentThreshold = PolicyManager.getInstance().getSubSystemExepCurrentThreshold();
        mMpssSubSystemExepCurrentThreshold = PolicyManager.getInstance().getMpssSubSystemExepCurrentThreshold();
    }

    private void updateSubSystemSleepPercentage(String subsys, double percentage) {
        mSleepPercentageMap.put(subsys, percentage);
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot record) {
        Log.d(TAG, " start diagnosis");
        if (record == null) {
            return null;
        }
        SubSystemMetrics metrics = record.subSystemMetrics;
        double sleepPercentage;
        DiasResult result = new DiasResult();
        // The start is back-computed from the wall-clock event time using the absolute elapsed
        // span, so swapped base and event times still put start before stop; e.g. an eventWallTime
        // of 10,000,000 with a 3,600,000 span gives a startTime of 6,400,000.
        result.startTime = record.eventWallTime - Math.abs(record.eventTime - record.baseTime);
        result.stopTime = record.eventWallTime;
        result.averageCurrent = StandbyCurrentCalculator.getAverageCurrent(record);

        // This same span feeds every sleep-percentage call and the wakeup-count scaling below.
        long duration = Math.abs(record.baseTime - record.eventTime);
        // Each subsystem is computed, cached under its name and uploaded under its own key. APSS,
        // MPSS, ADSP, CDSP and SLPI are also kept in locals because the threshold checks below
        // need them. TZ is cached but not uploaded.
        double apssSleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"APSS", duration);
        mSleepPercentageMap.put("APSS", apssSleepPercentage);
        StandbyKeyDataUploader.getInstance().put("ApssSubsysSuspendRatio", apssSleepPercentage);

        double mpssSleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"MPSS", duration);
        mSleepPercentageMap.put("MPSS", mpssSleepPercentage);
        StandbyKeyDataUploader.getInstance().put("ModemSubsysSuspendRatio", mpssSleepPercentage);

        double adspSleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"ADSP", duration);
        mSleepPercentageMap.put("ADSP", adspSleepPercentage);
        StandbyKeyDataUploader.getInstance().put("AdspSubsysSuspendRatio", adspSleepPercentage);

        sleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"ADSP_ISLAND", duration);
        mSleepPercentageMap.put("ADSP_ISLAND", sleepPercentage);
        StandbyKeyDataUploader.getInstance().put("Adsp_islandSubsysSuspendRatio", sleepPercentage);

        double cdspSleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"CDSP", duration);
        mSleepPercentageMap.put("CDSP", cdspSleepPercentage);
        StandbyKeyDataUploader.getInstance().put("CdspSuspendRatio", cdspSleepPercentage);

        double slpiSleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"SLPI", duration);
        mSleepPercentageMap.put("SLPI", slpiSleepPercentage);
        StandbyKeyDataUploader.getInstance().put("SlpiSubsysSuspendRatio", slpiSleepPercentage);

        sleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"SLPI_ISLAND", duration);
        mSleepPercentageMap.put("SLPI_ISLAND", sleepPercentage);
        StandbyKeyDataUploader.getInstance().put("Slpi_islandSuspendRatio", sleepPercentage);

        sleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"WPSS", duration);
        mSleepPercentageMap.put("WPSS", sleepPercentage);
        StandbyKeyDataUploader.getInstance().put("WpssSuspendRatio", sleepPercentage);

        sleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"VMIN", duration);
        mSleepPercentageMap.put("VMIN", sleepPercentage);
        StandbyKeyDataUploader.getInstance().put("mVminSuspendRatio", sleepPercentage);

        sleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"VLOW", duration);
        mSleepPercentageMap.put("VLOW", sleepPercentage);
        StandbyKeyDataUploader.getInstance().put("VlowSuspendRatio", sleepPercentage);

        sleepPercentage = SubSystemCalculator.calculateSleepPercentage(record,"TZ", duration);
        mSleepPercentageMap.put("TZ", sleepPercentage);
        List<Integer> ids = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        // This fetches the most recent result of the kernel wakeup diagnostic; it may be null, so
        // every use below checks it first.
        DiasResult wakeLockResult = StandbyReportManager.getsInstance().getRecentDiasResult("KernelWakeupDiagnostics");

        StandbyCurrentInfo standbyCurrentInfo = StandbyCurrentCalculator.calculate(record);
        Log.d(TAG, "standbyCurrentInfo");
        Log.d(TAG, "SubSystemExepCurrentThreshold:" + mSubSystemExepCurrentThreshold);
        Log.d(TAG, "MpssSubSystemExepCurrentThreshold:" + mMpssSubSystemExepCurrentThreshold);
        Log.d(TAG, standbyCurrentInfo.toString());

        // MPSS falls into one of three bands: at or below the very-low threshold, between that and
        // the low threshold, or at or above the low threshold, which adds nothing. With defaults
        // 30 and 70, a value of 50 takes the middle band.
        if (mpssSleepPercentage <= mMpssSuspendRatioVeryLowThreshold) {
            ids.add(1410);
        } else if (mpssSleepPercentage < mMpssSuspendRatioLowThreshold) {
            // In the middle band, a low MPSS exception current hands the choice to the wakeup
            // counts. Otherwise 1410 is reported, preceded by 120 when the recent kernel wakeup
            // result's first type is 120.
            if (standbyCurrentInfo.actualMpssSubSystemExepCurrent < mMpssSubSystemExepCurrentThreshold) {
                //fetch modem and wlan wake up cycle
                double modemWakeUpCycle = StandbyKeyDataUploader.getInstance().getDouble("modemResumeCycle", 0.0D);
                double wlanWakeUpCycle = StandbyKeyDataUploader.getInstance().getDouble("wlanResumeCycle", 0.0D);
                // Dividing by 3,600,000 treats the span as milliseconds and turns an hourly rate
                // into a count for this snapshot; e.g. a rate of 3.5 over a 7,200,000 span gives
                // 7. The int cast truncates any fraction.
                int modemWakeupCnts = (int) (modemWakeUpCycle * duration / (3600 * 1000));
                int wlanWakeupCnts = (int) (wlanWakeUpCycle * duration / (3600 * 1000));
                Log.d(TAG, "modemWakeUpCycle:" + String.format(Locale.US,"%.2f", modemWakeUpCycle) +" wlanWakeUpCycle:" + String.format(Locale.US,"%.2f", wlanWakeUpCycle));
                Log.d(TAG, "modemWakeupCnts:" + modemWakeupCnts +" wlanWakeupCnts:" + wlanWakeupCnts);
                // Ties go to 1413, including the case where both rates are missing and default to
                // 0.0.
                if (modemWakeupCnts > wlanWakeupCnts) {
                    ids.add(1411);
                } else {
                    ids.add(1413);
                }
            } else {
                if (wakeLockResult != null && wakeLockResult.hasValidType() && wakeLockResult.getFirstType() == 120) {
                    ids.add(120);
                }
                ids.add(1410);
            }
        }
        // A DSP is reported only when it is below its own threshold and also at least
        // mDeltaPercent below APSS, so a DSP that sleeps about as much as the AP is not flagged;
        // e.g. APSS 95 with ADSP 80 adds 142, while APSS 85 with ADSP 80 does not.
        if ((adspSleepPercentage < mAdspSuspendRatioLowThreshold)
                && (apssSleepPercentage - adspSleepPercentage >= mDeltaPercent)) {
            ids.add(142);
        }
        if ((slpiSleepPercentage < mSlpiSuspendRatioLowThreshold)
                && (apssSleepPercentage - slpiSleepPercentage >= mDeltaPercent)) {
            ids.add(143);
        }
        if ((cdspSleepPercentage < mCdspSuspendRatioLowThreshold)
                && (apssSleepPercentage - cdspSleepPercentage >= mDeltaPercent)) {
            ids.add(147);
        }

        // The kernel wakeup extra info is copied whenever that result has a valid type, whichever
        // ids were chosen.
        if (wakeLockResult != null && wakeLockResult.hasValidType()) {
            builder.append(wakeLockResult.extraInfo);
        }

        //已有模块、子系统、AP类异常，则不应当顾虑AP异常
        if (standbyCurrentInfo.actualSubSystemExepCurrent > mSubSystemExepCurrentThreshold) {
            // When the subsystem exception current exceeds its threshold, 140 is added only if no
            // collected id is one that PowerIssueType.isSubSystemSuspendLessType accepts. The set
            // only removes duplicates before the scan.
            boolean match = false;
            Set<Integer> set = new HashSet<>(ids);
            for (int no : set) {
                if (PowerIssueType.isSubSystemSuspendLessType(no)) {
                    match = true;
                    break;
                }
            }
            Log.d(TAG, "match:" + match);
            if (!match) {
                ids.add(140);
            }

        }

        result.extraInfo = builder.toString();

        // The ids reach buildEventIds in the order they were added above.
        buildEventIds(result, ids);

        return result;
    }

    /**
     * The cast unboxes the map entry, so any name not stored by an earlier diagnosis call throws
     * NullPointerException.
     */
    public double getSubSystemSleepPercentage(String subsys) {
        return (Double) (mSleepPercentageMap.get(subsys));
    }
}
