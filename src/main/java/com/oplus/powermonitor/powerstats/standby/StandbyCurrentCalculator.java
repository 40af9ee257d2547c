/*
 * Turns one PowerDataSnapshot into standby current figures. Most are a battery charge value from
 * getDeltaBc divided by the wall time from baseTime to eventTime, turned into hours by the
 * 3,600,000 ms factor. calculate calls each getter and stores the results in a new
 * StandbyCurrentInfo. The getters keep no state of their own; they read the PolicyManager
 * singleton (battery data source, short-SRF consumption, FCC-drop ratio) and OplusPowerProfile
 * base currents (target current, AOD delta). A null snapshot yields 0 from every getter except
 * getExpectedCurrent, which ignores the snapshot.
 */
package com.oplus.powermonitor.powerstats.standby;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoMetrics;
import com.oplus.powermonitor.powerstats.battery.BatteryLevelInfo;
import com.oplus.powermonitor.powerstats.display.DisplayStateMetrics;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;

public class StandbyCurrentCalculator {

    /**
     * Fills all eleven fields of the result. The getters don't depend on each other, so getDeltaBc
     * and getExpectedCurrent run several times for one snapshot.
     */
    public static StandbyCurrentInfo calculate(PowerDataSnapshot currentSnapShot){
        StandbyCurrentInfo standbyCurrentInfo = new StandbyCurrentInfo();
        standbyCurrentInfo.averageCurrent = getAverageCurrent(currentSnapShot);
        standbyCurrentInfo.averageCurrent1 = getAverageCurrent1(currentSnapShot);
        standbyCurrentInfo.averageCurrent2 = getAverageCurrent2(currentSnapShot);
        standbyCurrentInfo.actualSubSystemExepCurrent = getActualSubSystemExepCurrent(currentSnapShot);
        standbyCurrentInfo.actualMpssSubSystemExepCurrent = getActualMpssSubSystemExepCurrent(currentSnapShot);
        standbyCurrentInfo.powerLostByAod = getPowerLostByAod(currentSnapShot);
        standbyCurrentInfo.powerLostByTelephone = getPowerLostByTelephone();
        standbyCurrentInfo.powerLostByWifi = getPowerLostByWifi();
        standbyCurrentInfo.realCurrentWithoutPowerLostKnown = getRealCurrentWithoutPowerLostKnown(currentSnapShot);
        standbyCurrentInfo.realCurrentWithoutAOD = getRealCurrentWithoutAOD(currentSnapShot);
        standbyCurrentInfo.standCurrent = getExpectedCurrent(currentSnapShot);
        return standbyCurrentInfo;
    }

    /** 子系统真实工作电流(MPSS) */
    public static double getActualMpssSubSystemExepCurrent(PowerDataSnapshot cureentSnapShot) {
        if (cureentSnapShot == null) {
            return 0;
        }
        // Wall-clock span in ms. It is the base for both the target-current charge and the modem
        // active time.
        long actualDeltaTime = cureentSnapShot.eventTime - cureentSnapShot.baseTime;
        long eventUptime = cureentSnapShot.eventUptime - cureentSnapShot.baseUpTime;

        if (cureentSnapShot.batteryInfoMetrics == null) {
            return 0;
        }

        int deltaBc = getDeltaBc(cureentSnapShot);
        double standCurrent = getExpectedCurrent(cureentSnapShot);

        double actualSubsystemCurrentWithModem = 0;
        SubSystemMetrics subSystemMetrics = cureentSnapShot.subSystemMetrics;
        // Without subsystem metrics there is no modem sleep time, so the figure stays 0.
        if (subSystemMetrics != null) {
            long modemActiveTime = actualDeltaTime - subSystemMetrics.getModemSubsystemSleepTime();
            deltaBc += 0;
            // This is the charge above the target-current baseline, spread over the time the modem
            // was awake. deltaBc * 3600000L is a long product, so it cannot overflow int. Example:
            // deltaBc 40, target 10, span 7,200,000 and modem sleep 5,400,000 give (144,000,000 -
            // 72,000,000) / 1,800,000 = 40. If the modem slept the whole span, the divisor is 0
            // and the result is infinite or NaN.
            actualSubsystemCurrentWithModem = (deltaBc * 3600000L - standCurrent * actualDeltaTime) / modemActiveTime;
        }

        return actualSubsystemCurrentWithModem;
    }

    /** 平均待机电流 */
    public static double getAverageCurrent(PowerDataSnapshot cureentSnapShot){
        if (cureentSnapShot == null) {
            return 0;
        }
        int deltaBc = getDeltaBc(cureentSnapShot);
        long scrOffTime = cureentSnapShot.eventTime - cureentSnapShot.baseTime;
        // Computed in float as charge divided by hours. For example, deltaBc 50 over 7,200,000 ms
        // is 50 / 2.0 = 25. A zero span gives infinity, or NaN when deltaBc is also 0.
        double averageCurrent = (double) (deltaBc * 1.0f) / ((scrOffTime * 1.0f) / (3600 * 1000));
        return averageCurrent;
    }

    /** 平均待机电流(w/o burst large current) */
    public static double getAverageCurrent1(PowerDataSnapshot cureentSnapShot){
        if (cureentSnapShot == null) {
            return 0;
        }
        int deltaBc = getDeltaBc(cureentSnapShot);
        long scrOffTime = cureentSnapShot.eventTime - cureentSnapShot.baseTime;

        long powerLostOnSrf = PolicyManager.getInstance().getConsumeBcOnShortSrf(0);//先取后台srf时间总耗电量
        // The compound subtraction narrows the long consumption to int. The result can drop below
        // 0 when short-SRF consumption exceeds the charge value.
        deltaBc -= powerLostOnSrf;
        double averageCurrent = (double) (deltaBc * 1.0f) / ((scrOffTime * 1.0f) / (3600 * 1000));
        return averageCurrent;
    }

    /** 平均待机电流(w/o burst large current, 基于FCC_DROP的优化计算) */
    public static double getAverageCurrent2(PowerDataSnapshot cureentSnapShot){
        if (cureentSnapShot == null) {
            return 0;
        }
        int deltaBc = getDeltaBc(cureentSnapShot);
        long fccDrop = getFccDrop(cureentSnapShot);

        long powerLostOnSrf = PolicyManager.getInstance().getConsumeBcOnShortSrf(0);//先取后台srf时间总耗电量
        int impactBc = 0;
        if (fccDrop > 0 && fccDrop < 2000) {// 有效的fcc_drop，否则认为不在周期范围内
            impactBc = (int) (PolicyManager.getInstance().getFccDropImpactRatio() * fccDrop);
            deltaBc -= impactBc;
        }
        // Example: deltaBc 300 and fccDrop 500 at ratio 0.2 remove an int-truncated 100. Short-SRF
        // consumption of 20 then leaves 180, which over 3,600,000 ms is 180 per hour. An fccDrop
        // of 0, or of 2000 and above, skips the FCC adjustment.
        deltaBc -= powerLostOnSrf;

        long scrOffTime = cureentSnapShot.eventTime - cureentSnapShot.baseTime;
        double averageCurrent = (double) (deltaBc * 1.0f) / ((scrOffTime * 1.0f) / (3600 * 1000));
        Log.d("StandbyCurrentCalculator", "fccDrop:" + fccDrop + " impactBc:" + impactBc
                + " fuzzyBc:" + powerLostOnSrf + " final deltaBc:" + deltaBc
                + " final current:" + averageCurrent);
        return averageCurrent;
    }

    /**
     * Returns the snapshot's charge reading as is; no difference is taken here. That is
     * oplusBatteryRm when PolicyManager prefers that data, else chargeCounter / 1000 with integer
     * truncation (12,345 becomes 12). A null snapshot or battery metrics give 0.
     */
    public static int getDeltaBc(PowerDataSnapshot cureentSnapShot){
        if (cureentSnapShot == null || cureentSnapShot.batteryInfoMetrics == null) {
            return 0;
        }
        int deltaBc;
        if (PolicyManager.getInstance().isUseOplusBatteryData()) {
            deltaBc = cureentSnapShot.batteryInfoMetrics.batteryLevelInfo.oplusBatteryRm;
        } else {
            deltaBc = cureentSnapShot.batteryInfoMetrics.batteryLevelInfo.chargeCounter / 1000;
        }

        return deltaBc;
    }

    /**
     * Walks snapshot, battery metrics and level info, returning oplusBatteryFcc, or 0 as soon as a
     * link is null. getAverageCurrent2 treats 0 as out of range.
     */
    public static int getFccDrop(PowerDataSnapshot cureentSnapShot) {
        if (cureentSnapShot != null) {
            BatteryInfoMetrics batteryInfoMetrics = cureentSnapShot.batteryInfoMetrics;
            if (batteryInfoMetrics != null) {
                BatteryLevelInfo batteryLevelInfo = batteryInfoMetrics.batteryLevelInfo;
                if (batteryLevelInfo != null) {
                    return batteryLevelInfo.oplusBatteryFcc;
                }
            }
        }
        return 0;
    }

    /**
     * Always returns the profile's target current, so the value is non-zero even for a null
     * snapshot.
     */
    public static double getExpectedCurrent(PowerDataSnapshot cureentSnapShot) {
        return OplusPowerProfile.getInstance().getBaseCurrents().mTargetCurrent;
    }


    /** AOD耗电 */
    public static double getPowerLostByAod(PowerDataSnapshot cureentSnapShot) {
        double powerLostByAod = 0.0f;
        if (cureentSnapShot == null) {
            return powerLostByAod;
        }
        DisplayStateMetrics displayStateMetrics = cureentSnapShot.displayStateMetrics;
        if (displayStateMetrics != null) {
            // AOD time counts both doze and doze-suspend. Multiplied by the profile delta and
            // divided by 3.6e6 ms per hour, 1,800,000 ms at a delta of 10 costs 5.
            long activeTime = displayStateMetrics.totalDisplayDozeTime + displayStateMetrics.totalDisplayDozeSuspendTime;
            powerLostByAod = (activeTime * 1.0f) * OplusPowerProfile.getInstance().getBaseCurrents().mAodFloateDelta / 3.6E06;
        }
        return powerLostByAod;
    }

    /**通话耗电 */
    public static double getPowerLostByTelephone() {
        // Returns 0.0 whatever the state, so subtracting it in the real-current getters changes
        // nothing.
        double powerLostByTelephone = 0.0f;
        return powerLostByTelephone;
    }

    /** WIFI补电 */
    public static double getPowerLostByWifi() {
        // Returns 0.0 whatever the state.
        double powerLostByWifi = 0.0f;
        return powerLostByWifi;
    }

    /** 真实平均待机电流(w/o AOD&Phone&WIFI)*/
    public static double getRealCurrentWithoutPowerLostKnown(PowerDataSnapshot cureentSnapShot) {
        if (cureentSnapShot == null) {
            return 0;
        }
        long actualDeltaTime = cureentSnapShot.eventTime - cureentSnapShot.baseTime;
        long eventUptime = cureentSnapShot.eventUptime - cureentSnapShot.baseUpTime;

        int deltaBc = getDeltaBc(cureentSnapShot);
        // Charge less telephone and AOD losses, per hour of wall time, in double arithmetic. For
        // example, deltaBc 40 with AOD loss 5 over 7,200,000 ms gives 35 * 3,600,000 / 7,200,000 =
        // 17.5. A zero span gives infinity or NaN.
        double realCurrentWithoutPowerLostKnown = (deltaBc + 0 - 0.0
                - getPowerLostByTelephone()
                - getPowerLostByAod(cureentSnapShot))
                * 3600000L / actualDeltaTime;

        return realCurrentWithoutPowerLostKnown;
    }

    /**真实平均待机电流(w/o AOD) */
    public static double getRealCurrentWithoutAOD(PowerDataSnapshot cureentSnapShot) {
        if (cureentSnapShot == null) {
            return 0;
        }
        long actualDeltaTime = cureentSnapShot.eventTime - cureentSnapShot.baseTime;
        long eventUptime = cureentSnapShot.eventUptime - cureentSnapShot.baseUpTime;

        int deltaBc = getDeltaBc(cureentSnapShot);
        // Same as the figure above minus the telephone term; since that term is 0, both give equal
        // values.
        double realCurrentWithoutAOD = (deltaBc + 0 - getPowerLostByAod(cureentSnapShot)) * 3600000L / actualDeltaTime;

        return realCurrentWithoutAOD;
    }

    /** 子系统真实工作电流(APSS) */
    public static double getActualSubSystemExepCurrent(PowerDataSnapshot currentSnapShot) {
        if (currentSnapShot == null) {
            return 0;
        }

        long actualDeltaTime = currentSnapShot.eventTime - currentSnapShot.baseTime;
        long eventUptime = currentSnapShot.eventUptime - currentSnapShot.baseUpTime;

        double siliconStandCurrent = getExpectedCurrent(currentSnapShot);
        double realStandCurrentWithoutPowerLostKnown = getRealCurrentWithoutPowerLostKnown(currentSnapShot);
        // The excess over the target is rescaled from wall time to uptime. Real 17.5, target 10,
        // span 7,200,000 and uptime 1,800,000 give 7.5 * 4 = 30. Zero uptime yields infinity or
        // NaN.
        double actualSubsystemStandCurrent = (realStandCurrentWithoutPowerLostKnown - siliconStandCurrent) * actualDeltaTime / eventUptime;

        return actualSubsystemStandCurrent;
    }

}
