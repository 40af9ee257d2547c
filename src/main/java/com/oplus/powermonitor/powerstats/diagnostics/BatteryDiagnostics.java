/*
 * Checks a snapshot's battery metrics for two conditions. One is a cold-temperature capacity drop
 * during a screen off/on measurement, which raises event 38. The other is an adjacent pair of
 * level readings whose derived current meets a policy threshold, which raises event 35. Details of
 * each hit are appended to one string that becomes extraInfo. The wireless reverse charging total
 * is uploaded for every snapshot that carries battery metrics, whether or not an event is raised.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoCollector;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoMetrics;
import com.oplus.powermonitor.powerstats.battery.BatteryLevelInfo;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.core.Events;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentInfo;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatteryDiagnostics extends Diagnostics {
    public static final String TAG = "BatteryDiagnostics";
    private int mCatchUpTimesThreShold = 2;
    /**
     * In mA. The constructor replaces the default with the policy value.
     */
    private double mJumpCurrentThre = 50;// 50 mA

    public BatteryDiagnostics(String name, int priority) {
        super(name, priority);
        mCatchUpTimesThreShold = PolicyManager.getInstance()
                .getBatteryLevelDropCatchUpTimesThreshold();
        mJumpCurrentThre = PolicyManager.getInstance().getBatteryLevelJumpCurrentThreshold();
    }

    /**
     * Applies only when the snapshot status is a screen off/on measurement. Returns true when the
     * coldest reading in the drain history is at or below the policy temperature, averageCurrent1
     * is at or above the standby warning current, and averageCurrent2 is below it.
     */
    private boolean isLowBatteryTempCauseFccDrop(PowerDataSnapshot powerSnapshot) {
        boolean flag = false;
        if (powerSnapshot != null && powerSnapshot.batteryInfoMetrics != null &&
                Events.isMeasureScreenOffOn(powerSnapshot.status)) {
            // Starting at 200 means an empty history leaves 200, and readings above 200 never
            // change the minimum.
            int minTemperature = 200;
            BatteryInfoMetrics infoMetrics = powerSnapshot.batteryInfoMetrics;
            List<BatteryLevelInfo> list = infoMetrics.batteryLevelDrainHistory;
            if (list != null && list.size() > 0) {
                for (BatteryLevelInfo lv : list) {
                    int temp;
                    temp = lv.temperature;
                    if (temp <= minTemperature) {
                        minTemperature = temp;
                    }
                }
            }

            Log.d(TAG, "minTemperature:" + minTemperature);
            StandbyCurrentInfo currentInfo = StandbyCurrentCalculator.calculate(powerSnapshot);
            if (minTemperature <= PolicyManager.getInstance().getMinTemperatureImpactFcc() &&
                    currentInfo.averageCurrent1 >= PolicyManager.getInstance().getStandbyWarningCurrent() &&
                    currentInfo.averageCurrent2 < PolicyManager.getInstance().getStandbyWarningCurrent()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Walks adjacent pairs and stops at the first pair whose current from BatteryInfoCollector
     * meets the threshold, returning that pair as two new objects. It returns null when the
     * history has fewer than three entries or no pair qualifies. Example: with four entries it
     * checks (0,1), (1,2) and (2,3) in that order.
     */
    private List chekBatteryLevelJumpEvent(double threshold, List<BatteryLevelInfo> history) {
        if (history == null || history.size() <= 1) {
            return null;
        }
        List<BatteryLevelInfo> jumpLevels = new ArrayList<>();
        int len = history.size();
        if (len <= 2) {
            return null;
        }
        boolean isEventHappens = false;
        BatteryLevelInfo lastLv = new BatteryLevelInfo();
        for (int i = 0; i < len - 1; i++) {
            BatteryLevelInfo lv1 = history.get(i);
            BatteryLevelInfo lv2 = history.get(i + 1);
            double levelCurrent = BatteryInfoCollector.getBatteryLevelCurrent(lv1, lv2, true);
            Log.d(TAG, "levelCurrent " + levelCurrent + " / " + threshold);
            if (levelCurrent >= threshold) {
                BatteryLevelInfo newLv = new BatteryLevelInfo();
                // The list holds new objects filled through setTo, not the history entries
                // themselves.
                newLv.setTo(history.get(i));
                jumpLevels.add(newLv);
                newLv = new BatteryLevelInfo();
                newLv.setTo(history.get(i + 1));
                jumpLevels.add(newLv);
                isEventHappens = true;
                break;
            }
        }
        return (isEventHappens ? jumpLevels : null);
    }

    private BatteryLevelInfo hasBatteryLevelDropCatchUp(int catchupTimesThreshold,
                                                    List<BatteryLevelInfo> batteryHistory) {
        if (batteryHistory == null) {
            return null;
        }
        int catchUpTimes = 0;
        BatteryLevelInfo info = null;
        for (BatteryLevelInfo lv : batteryHistory) {
            if (lv.oplusBatteryLevel < lv.level) {
                catchUpTimes += 1;
                Log.d(TAG, "inconsistent level " + lv.toString());
                info = new BatteryLevelInfo();
                info.setTo(lv);
            }
        }
        Log.d(TAG, "hasBatteryLevelDropCatchUp " + (catchUpTimes >= catchupTimesThreshold));
        return info;
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot powerSnapshot) {
        Log.d(TAG, " start diagnosis");
        if (powerSnapshot == null) {
            return null;
        }

        // Without battery metrics no result is returned, so DiagnosticsManager records nothing for
        // this diagnostics.
        BatteryInfoMetrics infoMetrics = powerSnapshot.batteryInfoMetrics;
        if (infoMetrics == null) {
            return null;
        }
        DiasResult diagnosisResult = new DiasResult();
        StringBuilder sb = new StringBuilder("");
        diagnosisResult.startTime = powerSnapshot.eventWallTime - Math
                .abs(powerSnapshot.eventTime - powerSnapshot.baseTime);
        diagnosisResult.stopTime = powerSnapshot.eventWallTime;
        diagnosisResult.averageCurrent = StandbyCurrentCalculator
                .getAverageCurrent(powerSnapshot);
        List<Integer> eventIds = new ArrayList<>();
        // Logging only; it does not affect the result.
        if (infoMetrics != null && infoMetrics.batteryLevelDrainHistory != null) {
            Log.d(TAG, "batteryLevelDrainHistory");
            Iterator<BatteryLevelInfo> iterator = infoMetrics.batteryLevelDrainHistory.iterator();
            while (iterator.hasNext()) {
                BatteryLevelInfo info = iterator.next();
                Log.d(TAG, "" + info.toString());
            }
        }

        // The temperature and FCC text comes first, then the jump pair strings, concatenated with
        // no separator.
        if (isLowBatteryTempCauseFccDrop(powerSnapshot)) {
            eventIds.add(38);
            if (infoMetrics != null && infoMetrics.batteryLevelInfo != null) {
                // These values come from the current batteryLevelInfo, not from the coldest
                // history entry.
                sb.append("DIFF_TEMP:").append(infoMetrics.batteryLevelInfo.temperature)
                        .append(" DIFF_FCC:")
                        .append(infoMetrics.batteryLevelInfo.oplusBatteryFcc);
            }
        }

        List jumpLevels = chekBatteryLevelJumpEvent(mJumpCurrentThre,
                infoMetrics.batteryLevelDrainHistory);
        if (jumpLevels != null) {
            Log.d(TAG, "find battery level jump events:");
            Iterator<BatteryLevelInfo> iterator = jumpLevels.iterator();
            while (iterator.hasNext()) {
                BatteryLevelInfo info = iterator.next();
                Log.d(TAG, "" + info.toString());
                sb.append(info.toString());
            }
            eventIds.add(35);
        }
        diagnosisResult.extraInfo = sb.toString();
        StandbyKeyDataUploader.getInstance().put("WirelessReverseChargingDuration",
                infoMetrics.totalWirelessReverseChargingTime / 1000);
        buildEventIds(diagnosisResult, eventIds);
        return diagnosisResult;
    }
}
