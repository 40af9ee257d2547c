/*
 * Turns frequent kernel wakeups in a snapshot window into event IDs based on the reason behind the
 * top wakeup. diagnosis fills a DiasResult with the window times and average current and takes the
 * top kernel wakeup from KernelWakeupUtils. When that wakeup's hourly rate exceeds the
 * PolicyManager threshold, the reason type picks one event ID, and the top app alarm count is used
 * to split alarm wakeups into kernel-side and app-side ones. Finally it builds a per-source
 * suspend summary from the wakeup stats and uploads hourly counts to StandbyKeyDataUploader.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.app.KernelWakeupInfo;
import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.appwakeup.WakeupAlarmSummary;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.kernelwakeup.KernelWakeupUtils;
import com.oplus.powermonitor.powerstats.kernelwakeup.OplusKernelSuspendSummary;
import com.oplus.powermonitor.powerstats.kernelwakeup.WakeUpReasonManager;
import com.oplus.powermonitor.powerstats.kernelwakeup.WakeUpSummaryCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class KernelWakeupDiagnostics extends Diagnostics {

    public static final String TAG = "KernelWakeupDiagnostics";

    /**
     * Rebuilt by each diagnosis that gets a snapshot; its per-source counts feed the hourly upload
     * at the end of diagnosis.
     */
    private OplusKernelSuspendSummary mKernelSuspendSummary;

    /**
     * Default 20 per hour, replaced in the constructor by the PolicyManager value.
     */
    private long mApResumeCountAveHourThreshold = 20; //次/h

    public KernelWakeupDiagnostics(String name, int priority) {
        super(name, priority);

        mApResumeCountAveHourThreshold = PolicyManager.getInstance().getApResumeCountAveHourThreshold();
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot snapshot) {
        Log.d(TAG, " start diagnosis, priority=" + getPriority());

        if (null == snapshot)
            return null;

        DiasResult result = new DiasResult();
        result.startTime = snapshot.eventWallTime - Math.abs(snapshot.eventTime-snapshot.baseTime);
        result.stopTime = snapshot.eventWallTime;
        result.averageCurrent = StandbyCurrentCalculator.getAverageCurrent(snapshot);

        List<Integer> eventIds = new ArrayList<>();
        // Holds the top wakeup's name, count and formatted hourly rate; it stays empty when there
        // is no top wakeup and becomes extraInfo either way.
        StringBuilder extraTag = new StringBuilder();

        long suspendTime;
        long systemUptime;
        long delt;
        float bt;
        String kernelWakeReasonExtra = "";
        long kernelWakeCount = 0;

        // 3. 处理唤醒过于频繁
        suspendTime = snapshot.eventUptime - snapshot.baseUpTime;
        systemUptime = snapshot.eventTime - snapshot.baseTime;
        delt = systemUptime;
        bt = delt;

        KernelWakeupInfo kernelWakeupInfo = KernelWakeupUtils.getTopWakeupInfo(snapshot.kernelWakupMetrics);
        // Read here because the alarm branch below weighs the kernel's alarm count against this
        // app alarm count.
        WakeupAlarmSummary topAppAlarmWakeupInfo = snapshot.appAlarmMetrics.getTopAppAlarmWakeupInfo();
        if (kernelWakeupInfo != null) {
            kernelWakeReasonExtra = kernelWakeupInfo.name;
            extraTag.append(
                    "{ name:" + kernelWakeReasonExtra + ", count:" + kernelWakeupInfo.count + "} "
                            + NumberUtils.getFormatCountsPerHour(kernelWakeupInfo.count, delt));

            kernelWakeCount = kernelWakeupInfo.count;
        }
        // Count per hour of the window (3.6E06 ms), compared with the per-hour threshold; for
        // example, 50 wakeups over 7.2E06 ms gives 25, above the default 20. With no top wakeup
        // the rate is 0 and no event fires. A zero window with a nonzero count gives infinity.
        double ap_resume_count_ave_hour = kernelWakeCount / (bt / 3.6E06F);

        if (ap_resume_count_ave_hour > mApResumeCountAveHourThreshold) { //阈值需要经验数据

            // The reason name is mapped to a type string, and any type not listed below falls
            // through to event 999.
            switch (WakeUpReasonManager.getInstance().getWakeUpReasonType(kernelWakeReasonExtra)) {
                case "modem":
                    eventIds.add(120);
                    break;
                case "wlan":
                    eventIds.add(110);
                    break;
                case "slpi":
                    eventIds.add(151);
                    break;
                case "alarm":
                case "rtc_alarm":
                    long systemWakeupFreq = 0; //系统唤醒频次
                    long kernelWakeupFreq = 0; //内核唤醒频次
                    long kernelRtcAlarmWakeup = 0;
                    // If there is no app alarm summary, all three counts stay 0, so both sides of
                    // the comparison below get the same input and the result is 130.
                    if (topAppAlarmWakeupInfo != null && kernelWakeupInfo != null) {
                        kernelRtcAlarmWakeup = kernelWakeupInfo.count;
                        systemWakeupFreq = topAppAlarmWakeupInfo.count;
                        // This is the part of the kernel's alarm wakeups that the top app's alarms
                        // don't account for. For kernel 60 and app 20 it compares 40 with 20, and
                        // for kernel 60 and app 50 it compares 10 with 50. Both go through
                        // getFrequencyHour with the same window.
                        kernelWakeupFreq = Math.abs(systemWakeupFreq - kernelRtcAlarmWakeup);
                    }

                    Log.d(TAG, "rtc alarm wakeup distributed: system="
                            + systemWakeupFreq + " kernel=" + kernelWakeupFreq
                            + " total=" + kernelRtcAlarmWakeup + " delt=" + delt);

                    // 区分app alarm和kernel alarm的频率，大于app alarm则为内核alarm唤醒
                    if (KernelWakeupUtils.getFrequencyHour(kernelWakeupFreq, delt)
                            > KernelWakeupUtils.getFrequencyHour(systemWakeupFreq, delt)) {
                        // Only a strictly larger kernel-side figure gives 170; a tie goes to 130.
                        eventIds.add(170);
                    } else {
                        eventIds.add(130);
                    }
                    break;
                case "sensor":
                    eventIds.add(200);
                    break;
                case "touch":
                    eventIds.add(171);
                    break;
                case "adsp":
                    eventIds.add(150);
                    break;
                default:
                    eventIds.add(999);
                    break;
            }
        }

        // Stats from wakeUpStatsMap are gathered, sorted, and then reduced to per-source wakeup
        // counts such as RTC alarm, WCNSS, modem, ADSP and SPS.
        mKernelSuspendSummary = WakeUpSummaryCalculator.getOplusKernelSuspendSummary(
                WakeUpSummaryCalculator.sortWakeUpSummaryStats(
                        WakeUpSummaryCalculator.getWakeUpSummaryStats(snapshot.kernelWakupMetrics.wakeUpStatsMap)));

        result.extraInfo = extraTag.toString();

        buildEventIds(result, eventIds);

        // Each per-source count is divided by this hours value for the window; with 2 hours, 12
        // RTC alarm wakeups upload as 6.
        double hours = DateTimeUtils.getHours(delt);
        // Nothing is uploaded when no summary could be built, while the event IDs above are
        // already set.
        if (mKernelSuspendSummary != null) {
            StandbyKeyDataUploader.getInstance().put("alarmResumeCycle", mKernelSuspendSummary.mRtcAlarmWakeupCount / hours);
            StandbyKeyDataUploader.getInstance().put("wlanResumeCycle", mKernelSuspendSummary.mWcnssWakeupCount / hours);
            StandbyKeyDataUploader.getInstance().put("modemResumeCycle", mKernelSuspendSummary.mModemWakeupCount / hours);
            StandbyKeyDataUploader.getInstance().put("AdspResumeCycle", mKernelSuspendSummary.mAdspWakeupCount / hours);
            StandbyKeyDataUploader.getInstance().put("SpsResumeCycle", mKernelSuspendSummary.mSpsWakeupCount / hours);
        }

        return result;

    }


}
