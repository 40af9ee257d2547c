/*
 * Examines one PowerDataSnapshot covering a measured interval and turns the conditions it finds
 * into numeric event ids on a DiasResult. diagnosis() fills in the result's time span and average
 * current. It then runs independent checks (kernel wakelock and instant-status bits, audio counts
 * and durations, traffic rate, AOD time, battery OTG, charging, full and reverse-charging time,
 * flashlight time, and flags kept in shared preferences), and each check may append an id and a
 * line of detail text. Several checks also push key values to the StandbyKeyDataUploader
 * singleton, and the VPN and Wi-Fi P2P checks rewrite their stored flags, so repeated calls affect
 * each other. Thresholds come from PolicyManager or fixed constants, and the collected ids go to
 * buildEventIds at the end.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.content.Context;
import android.os.BatteryManager;
import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.audio.AudioDetectEvent;
import com.oplus.powermonitor.powerstats.audio.AudioMetrics;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoMetrics;
import com.oplus.powermonitor.powerstats.battery.BatteryLevelInfo;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.core.Events;
import com.oplus.powermonitor.powerstats.display.DisplayStateMetrics;
import com.oplus.powermonitor.powerstats.instantstatus.InstantStatus;
import com.oplus.powermonitor.powerstats.instantstatus.InstantStatusClass;
import com.oplus.powermonitor.powerstats.instantstatus.InstantStatusMetrics;
import com.oplus.powermonitor.powerstats.kernelwakelock.KernelWakelockUtil;
import com.oplus.powermonitor.powerstats.light.LightMetrics;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.traffic.AppTrafficMetrics;
import com.oplus.powermonitor.powerstats.utils.CommonUtils;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.powerstats.utils.logparser.WifiP2PInfoCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NormalPowerSceneDiagnostics extends Diagnostics {
    public static final String TAG = "NormalPowerSceneDiagnostics";

    /**
     * Used only for the shared-preference flags and the Wi-Fi P2P collector.
     */
    private Context mContext;

    /**
     * Keeps the context and sets the inherited priority field from diagnosticPriority.
     */
    public NormalPowerSceneDiagnostics(Context context, String diagnosticName, int diagnosticPriority) {
        super(diagnosticName);

        mContext = context;
        mPriority = diagnosticPriority;
    }

    /**
     * Returns null when the snapshot or its traffic metrics are missing. Otherwise it always
     * returns a result, whose id list may be empty if no check fires.
     */
    @Override
    public DiasResult diagnosis(PowerDataSnapshot snapshot) {
        Log.d(TAG, " start diagnosis");

        if (snapshot == null) {
            return null;
        }

        // Traffic metrics are required here, so a snapshot without them yields no result even when
        // every other metric is present.
        if (snapshot.appTrafficMetrics == null) {
            return null;
        }

        DiasResult diasResult = new DiasResult();
        // Maps the monotonic span back onto wall time: eventWallTime 1,000,000 with eventTime
        // 500,000 and baseTime 440,000 gives startTime 940,000.
        diasResult.startTime = snapshot.eventWallTime - Math.abs(snapshot.eventTime - snapshot.baseTime);
        diasResult.stopTime = snapshot.eventWallTime;
        diasResult.averageCurrent = StandbyCurrentCalculator.getAverageCurrent(snapshot);
        StringBuilder extraInfoBuilder = new StringBuilder();

        // The window length in ms is the shared denominator for every ratio below, and durationHr
        // converts it for the per-hour traffic rates.
        long realDurationMs = snapshot.eventTime - snapshot.baseTime;
        double durationHr = DateTimeUtils.getHours(realDurationMs);

        List<Integer> eventIdList = new ArrayList<>();
        // Kernel wakelock flags are consulted only when the CommonUtils platform check passes. Bit
        // 2 maps to id 3 and bit 1 maps to id 34.
        if (CommonUtils.isMediatekPlatform()) {
            int skwlFlags = KernelWakelockUtil.isSpecialFeatureWakeLockHolding(snapshot.kernelWakelockMetrics);
            Log.d(TAG, "skwl feature:" + skwlFlags);

            if ((skwlFlags & 2) > 0) {
                eventIdList.add(3);
            }
            if ((skwlFlags & 1) > 0) {
                eventIdList.add(34);
            }
        }

        InstantStatusMetrics instantStatusMetrics = snapshot.instantStatusMetrics;
        if (instantStatusMetrics != null) {
            int instantStatus = 0;
            // ORs the status word of every entry, so a bit set in any one sample counts for the
            // whole window.
            for(InstantStatus status : (List<InstantStatus>) instantStatusMetrics.instantStatusList) {
                instantStatus |= status.instantStatus;
            }
            Log.d(TAG, "instantStatus:" + Integer.toHexString(instantStatus) + " "
                    + InstantStatusClass.getInstantEventsTag(instantStatus));

            // Id 3 may already be in the list from the wakelock check; duplicates are passed on as
            // they are.
            if ((instantStatus & 2) > 0) {
                eventIdList.add(3);
            }

            if ((instantStatus & 0x400) > 0) {
                eventIdList.add(8);
            }
        }

        AudioMetrics audioMetrics = snapshot.audioMetrics;
        if (snapshot.audioMetrics != null) {
            int audioMixInNumber = 0;
            int audioInNumber = 0;

            boolean hasAbnormalAudio = false;
            List<AudioDetectEvent> audioDetectEvents = audioMetrics.audioDetectEventHistory;
            if (audioDetectEvents != null) {
                // Counts are summed per type, with type 1 going to the mix-in total and type 2 to
                // the in total; other types are ignored.
                for (AudioDetectEvent audioDetectEvent : audioDetectEvents) {
                    Log.d(TAG, audioDetectEvent.toString());
                    if (audioDetectEvent.type == 1) {
                        audioMixInNumber += audioDetectEvent.count;
                    } else if (audioDetectEvent.type == 2) {
                        audioInNumber += audioDetectEvent.count;
                    }
                }
            }

            // Either a count of at least 4 or an active time of at least half the window raises
            // the same id, so ids 1 and 33 can each be added twice.
            if (audioMixInNumber >= 4) {
                eventIdList.add(1);
                hasAbnormalAudio = true;
            }
            if (audioInNumber >= 4) {
                eventIdList.add(33);
                hasAbnormalAudio = true;
            }

            float totalAudioMixTimeMs = audioMetrics.totalAudioMixTime * 1.0f;
            // Float division of active time by the window: 1,800,000 ms over 3,600,000 ms gives
            // 0.5, which meets the threshold.
            if (totalAudioMixTimeMs/realDurationMs >= 0.5) {
                eventIdList.add(1);
                hasAbnormalAudio = true;
            }

            float totalAudioInTimeMs = audioMetrics.totalAudioInTime * 1.0f;
            if (totalAudioInTimeMs/realDurationMs >= 0.5) {
                eventIdList.add(33);
                hasAbnormalAudio = true;
            }

            // The audio metrics dump is appended once, and only when at least one audio rule
            // fired.
            if (hasAbnormalAudio) {
                extraInfoBuilder.append(audioMetrics.toString() + "\n");
            }
        }
        // Traffic is judged only when Events.isMeasureScreenOffOn accepts the snapshot status.
        if (snapshot.appTrafficMetrics != null
                && (Events.isMeasureScreenOffOn(snapshot.status))) {
            AppTrafficMetrics appTrafficMetrics = snapshot.appTrafficMetrics;
            realDurationMs = snapshot.eventTime - snapshot.baseTime;
            durationHr = DateTimeUtils.getHours(realDurationMs);
            // Rates are in bytes per hour: 50,000,000 Wi-Fi bytes over 1,800,000 ms (0.5 h) gives
            // 100,000,000 per hour. Exceeding either the Wi-Fi limit or the mobile limit from
            // PolicyManager adds id 2 along with both top uids.
            double wifiTrafficBytesPerHour = appTrafficMetrics.totalWifiTrafficBytes/durationHr;
            double mobileTrafficBytesPerHour = appTrafficMetrics.totalMobileTrafficBytes/durationHr;
            if (wifiTrafficBytesPerHour > PolicyManager.getInstance().getWifiDownloadTrafficThresholdPerHour()
                    || mobileTrafficBytesPerHour > PolicyManager.getInstance().getMobileDownloadTrafficThresholdPerHour()) {
                eventIdList.add(2);
                extraInfoBuilder.append("wifi top uid:"
                        + appTrafficMetrics.topWifiTrafficUid + " bytes:"
                        + appTrafficMetrics.topWifiTrafficUidBytes + "\n");
                extraInfoBuilder.append("mobile top uid:"
                        + appTrafficMetrics.topMobileTrafficUid + " bytes:"
                        + appTrafficMetrics.topMobileTrafficUidBytes + "\n");
            }

            // Traffic key data is uploaded whenever the status gate passed, whether or not a
            // threshold was exceeded.
            StandbyKeyDataUploader.getInstance().fillTrafficStatsKeyData(appTrafficMetrics);
        }

        // Id 4 depends only on the stored hotspot flag, which this method reads but never writes.
        boolean wifiApOn = SharedPrefHelper.getBoolean(mContext, "WifiApEnabled", false);
        if (wifiApOn) {
            eventIdList.add(4);
        }

        DisplayStateMetrics displayStateMetrics = snapshot.displayStateMetrics;
        if (snapshot.displayStateMetrics != null) {
            boolean hasDetectAodSceneBefore = false;
            // Looks up this diagnostic's most recent stored result up to one second before the
            // event. If that result's first type was 30, the AOD id is carried forward whatever
            // the current ratio is.
            DiasResult lastDiasResult = StandbyReportManager.getsInstance().getRecentHistoryDiasResult(TAG, snapshot.eventWallTime-1000);
            if (lastDiasResult != null && lastDiasResult.getFirstType() == 30) {
                hasDetectAodSceneBefore = true;
                Log.d(TAG, "hasDetectAodSceneBefore:" + hasDetectAodSceneBefore);
            }

            // AOD time is doze time plus doze-suspend display time. For example, 2,700,000 ms of a
            // 3,600,000 ms window gives a ratio of 0.75, which is uploaded as "0.75" before the
            // policy comparison.
            long totalAodTimeMs = displayStateMetrics.totalDisplayDozeTime + displayStateMetrics.totalDisplayDozeSuspendTime;
            double aodRatio = totalAodTimeMs * 1.0f / realDurationMs;
            StandbyKeyDataUploader.getInstance().put("AodDurationRatio", String.format(Locale.US, "%.2f", aodRatio));

            if (hasDetectAodSceneBefore || aodRatio >= PolicyManager.getInstance().getLongAodRatioThre()) {
                eventIdList.add(30);
                extraInfoBuilder.append("Aod appears time:"
                        + totalAodTimeMs + "ms "
                        + NumberUtils.getFormatPercentage(totalAodTimeMs, realDurationMs) + "\n");
            }
        }

        BatteryInfoMetrics batteryInfoMetrics = snapshot.batteryInfoMetrics;
        if (batteryInfoMetrics != null) {
            // These ratios are percentages (time x 100 / window): 3,240,000 ms of charging in
            // 3,600,000 ms gives 90. Each ratio is compared with the same persistent-state percent
            // from PolicyManager.
            double otgOnRatio = batteryInfoMetrics.totalOtgDeviceOnlineTime*100.0f / realDurationMs;
            double chargingRatio = batteryInfoMetrics.totalBatteryChargingTime*100.0f / realDurationMs;
            double fullRatio = batteryInfoMetrics.totalBatteryFullTime*100.0f / realDurationMs;
            double reverseChargingRatio = batteryInfoMetrics.totalWirelessReverseChargingTime*100.0f / realDurationMs;
            if (otgOnRatio >= PolicyManager.getInstance().getPersistentStatePercent()) {
                eventIdList.add(31);
                extraInfoBuilder.append("OTG online time:"
                        + batteryInfoMetrics.totalOtgDeviceOnlineTime + "ms "
                        + NumberUtils.getFormatPercentage(batteryInfoMetrics.totalOtgDeviceOnlineTime, realDurationMs) + "\n");
            }
            // Charging time and full time are tested separately, not summed; either one reaching
            // the percent adds id 32 with both detail lines.
            if (chargingRatio >= PolicyManager.getInstance().getPersistentStatePercent()
                    || fullRatio >= PolicyManager.getInstance().getPersistentStatePercent()) {
                eventIdList.add(32);
                extraInfoBuilder.append("Battery charging time:"
                        + batteryInfoMetrics.totalBatteryChargingTime + "ms "
                        + NumberUtils.getFormatPercentage(batteryInfoMetrics.totalBatteryChargingTime, realDurationMs) + "\n");
                extraInfoBuilder.append("Battery full time:"
                        + batteryInfoMetrics.totalBatteryFullTime + "ms "
                        + NumberUtils.getFormatPercentage(batteryInfoMetrics.totalBatteryFullTime, realDurationMs) + "\n");
            }
            if (reverseChargingRatio >= PolicyManager.getInstance().getPersistentStatePercent()) {
                eventIdList.add(36);
                extraInfoBuilder.append("Wireless reverse charging time:"
                        + batteryInfoMetrics.totalWirelessReverseChargingTime + "ms "
                        + NumberUtils.getFormatPercentage(batteryInfoMetrics.totalWirelessReverseChargingTime, realDurationMs) + "\n");
            }
        }

        // A second route to id 32: no discharging time at all, AC power, and level 100, even when
        // the ratios above fell short. It expects batteryLevelInfo to be set whenever
        // batteryInfoMetrics is.
        if (batteryInfoMetrics != null) {
            BatteryLevelInfo batteryLevelInfo = batteryInfoMetrics.batteryLevelInfo;
            if (batteryInfoMetrics.totalBatteryDisChargingTime == 0L
                    && batteryLevelInfo.plugged == BatteryManager.BATTERY_PLUGGED_AC
                    && batteryLevelInfo.level == 100) {
                eventIdList.add(32);
            }
        }

        // Id 34 can also have come from the kernel wakelock check earlier.
        boolean navigationScene = SharedPrefHelper.getBoolean(mContext, "NavigationScene", false);
        if (navigationScene) {
            eventIdList.add(34);
        }

        LightMetrics lightMetrics = snapshot.lightMetrics;
        if (lightMetrics != null) {
            // The flashlight ratio is also a percentage. A value of at least 20 adds id 7, and any
            // non-zero on time reports FlashLightState 1.
            double flashLightRatio = lightMetrics.flashLightOnTime * 100.0f / realDurationMs;
            Log.d(TAG, "flashLightOnTime:" + lightMetrics.flashLightOnTime + " " + flashLightRatio + "%");
            if (flashLightRatio >= 20) {
                eventIdList.add(7);
                extraInfoBuilder.append("flashLightOnTime:"
                        + lightMetrics.flashLightOnTime + " " + flashLightRatio + "%\n");
            }

            StandbyKeyDataUploader.getInstance().put("FlashLightState",flashLightRatio > 0 ? 1:0);
            StandbyKeyDataUploader.getInstance().put("FlashLightOnTime",lightMetrics.flashLightOnTime);
        }

        // Because the flag is consumed, id 6 is reported by at most one diagnosis each time the
        // flag is set.
        boolean VpnPowerScene = SharedPrefHelper.getBoolean(mContext, "VpnPowerScene", false);
        if (VpnPowerScene) {
            eventIdList.add(6);

            //清除vpn下的标识，需要等待下次触发
            SharedPrefHelper.putBoolean(mContext, "VpnPowerScene", false);
        }

        // A stored true adds id 37 without re-checking, and this method writes the flag only in
        // the else branch, so it never clears a stored true. Otherwise a fresh collector checks
        // whether a P2P group was created, and the answer is persisted.
        boolean isWiFiP2P = SharedPrefHelper.getBoolean(mContext, "WifiP2PScene", false);
        if (isWiFiP2P) {
            eventIdList.add(37);
        } else {
            WifiP2PInfoCollector mWifiP2PInfoCollector = new WifiP2PInfoCollector(mContext);
            mWifiP2PInfoCollector.startCollecting();
            if (mWifiP2PInfoCollector.isGroupCreatedState(mWifiP2PInfoCollector.getMetrics(true))) {
                eventIdList.add(37);
                isWiFiP2P = true;
            } else {
                isWiFiP2P = false;
            }

            SharedPrefHelper.putBoolean(mContext, "WifiP2PScene", isWiFiP2P);
        }

        // The detail text is attached, and the id list, duplicates included, is handed to
        // buildEventIds together with the result.
        diasResult.extraInfo = extraInfoBuilder.toString();
        buildEventIds(diasResult, eventIdList);

        return diasResult;
    }
}
