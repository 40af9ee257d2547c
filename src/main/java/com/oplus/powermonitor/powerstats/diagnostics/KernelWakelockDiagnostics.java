/*
 * Raises an event when one kernel wakelock, rather than framework wakelocks, seems to keep the
 * device awake over a snapshot window. diagnosis fills a DiasResult with the window times and
 * average current. It asks KernelWakelockUtil for the top kernel wakelock and compares that
 * wakelock's time with the framework hold time and the uptime delta. It then records the outcome
 * as event IDs and pushes the key figures to StandbyKeyDataUploader.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.kernelwakelock.KernelWakelockUtil;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;

import java.util.ArrayList;
import java.util.List;

public class KernelWakelockDiagnostics extends Diagnostics {

    public static final String TAG = "KernelWakelockDiagnostics";

    private static final String KEY_PowerManagerService_WakeLocks = "PowerManagerService.WakeLocks";

    /**
     * Percent below which apSuspendRatio counts as low; the constructor replaces the default 80
     * with the PolicyManager value.
     */
    private double mApSuspendRatioLowThreshold = 80; //%
    private double mDisplayOnWakeLockRatio = 90.0;
    private float mSystemKernelWakelockTimeScale = 2.0f;
    /**
     * Overwritten by each diagnosis that gets a snapshot, and null when KernelWakelockUtil finds
     * no top wakelock; getTopKernelWakelockInfo returns it.
     */
    private KernelWakeLockInfo mTopKernelWakelockInfo = null;

    public KernelWakelockDiagnostics(String name, int priority) {
        super(name, priority);

        mApSuspendRatioLowThreshold = PolicyManager.getInstance().getApSuspendRatioLowThreshold();
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot snapshot) {
        Log.d(TAG, " start diagnosis");
        if (null == snapshot)
            return null;

        DiasResult result = new DiasResult();
        // abs keeps startTime at or before stopTime even if the two readings come reversed; a
        // 3600000 gap puts the start 3600000 before eventWallTime.
        result.startTime = snapshot.eventWallTime - Math.abs(snapshot.eventTime-snapshot.baseTime);
        result.stopTime = snapshot.eventWallTime;
        result.averageCurrent = StandbyCurrentCalculator.getAverageCurrent(snapshot);

        List<Integer> eventIds = new ArrayList<>();

        //1. 处理系统唤醒锁统计异常
        long kernelWakelockTotalTime = 0;
        long suspendTime;
        long systemUptime;
        long delt;
        float bt;
        long wakelockSummaryDelt;
        double apSuspendRatio = 0;
        String kernelWakeReasonExtra = "";
        suspendTime = snapshot.eventUptime - snapshot.baseUpTime;
        systemUptime = snapshot.eventTime - snapshot.baseTime;
        delt = systemUptime;
        wakelockSummaryDelt = suspendTime;
        bt = delt;
        // The share of the window not covered by the uptime delta: a 10000 window with 3000 of
        // uptime gives 70, below the default 80.
        apSuspendRatio = 100 - (float) suspendTime * 100 / bt;
        double topWakelockRatio = 0.0;

        mTopKernelWakelockInfo = KernelWakelockUtil.getTopKernelWakelockInfo(snapshot.kernelWakelockMetrics);
        boolean isTopWakelockDisplayOn = false;
        if (mTopKernelWakelockInfo != null) {
            kernelWakeReasonExtra = mTopKernelWakelockInfo.name;
            kernelWakelockTotalTime = mTopKernelWakelockInfo.totalTime;
            topWakelockRatio = kernelWakelockTotalTime * 100.0f / bt;
            if ("PowerManagerService.Display".equals(kernelWakeReasonExtra) && topWakelockRatio > mDisplayOnWakeLockRatio) {
                isTopWakelockDisplayOn = true;
            }
        }

        long wakelockHoldTime = KernelWakelockUtil.getFrameworksWakelockHoldTime(snapshot.kernelWakelockMetrics);
        double ratioWakeLock = wakelockHoldTime * 100.0f / bt;

        // For example, a top time of 4000 less 1000 of framework hold gives 3000 times 2.0, which
        // exceeds an uptime delta of 5000; the top holder must also not be the aggregate framework
        // wakelock.
        if ((kernelWakelockTotalTime - wakelockHoldTime) * mSystemKernelWakelockTimeScale > wakelockSummaryDelt
                && !KEY_PowerManagerService_WakeLocks.equals(kernelWakeReasonExtra)
                && apSuspendRatio < mApSuspendRatioLowThreshold) {

            // A display wakelock held over 90 percent of the window still fills extraInfo but
            // raises no event 190.
            if (!isTopWakelockDisplayOn) {
                eventIds.add(190);
            }
            if (mTopKernelWakelockInfo != null) {
                result.extraInfo = "{ name:" + kernelWakeReasonExtra + ", time:" + kernelWakelockTotalTime
                        + ", ratio:" + topWakelockRatio + " }";
            }
        }

        buildEventIds(result, eventIds);
        // These figures are uploaded on every call, including the zeros and the empty reason left
        // when no top wakelock was found.
        StandbyKeyDataUploader.getInstance().put("KernelWakelockTime", kernelWakelockTotalTime);
        StandbyKeyDataUploader.getInstance().put("KernelWakelockReason", kernelWakeReasonExtra);
        StandbyKeyDataUploader.getInstance().put("KernelMaxWakelockRate", topWakelockRatio);
        StandbyKeyDataUploader.getInstance().put("AndroidFrameworkBlockedTime", wakelockHoldTime);
        StandbyKeyDataUploader.getInstance().put("AndroidFrameworkBlockedRatio", ratioWakeLock);

        return result;
    }

    public KernelWakeLockInfo getTopKernelWakelockInfo() {
        return mTopKernelWakelockInfo;
    }
}
