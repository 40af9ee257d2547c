/*
 * Turns one PowerDataSnapshot into a DiasResult that names modem and telephony power issues.
 * diagnosis first reloads its thresholds through updateSettings from the PolicyManager
 * configuration string. It then derives per-SIM rates and ratios from the modem activity records,
 * both for the whole window and for its disconnected part, and compares the larger of the two
 * SIMs' values with those thresholds to collect numeric event ids. It adds telephony event ids
 * when the measured current stays near the base current. The figures are also written as text into
 * result.extraInfo and, with the chosen issue type and the raw activity records, handed to the
 * StandbyKeyDataUploader singleton.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.content.Context;
import android.text.TextUtils;
import android.util.KeyValueListParser;
import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.core.Events;
import com.oplus.powermonitor.powerstats.modem.AppNetWakeInfo;
import com.oplus.powermonitor.powerstats.modem.MpssActivityInfo;
import com.oplus.powermonitor.powerstats.modem.MpssActivityMetrics;
import com.oplus.powermonitor.powerstats.modem.TelephonyEvent;
import com.oplus.powermonitor.powerstats.standby.BaseCurrents;
import com.oplus.powermonitor.powerstats.standby.OplusPowerProfile;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentInfo;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;

/**
 * A Diagnostics subclass whose only entry point is diagnosis. The threshold fields below are
 * instance state: apart from their initial values, only updateSettings writes them, and diagnosis
 * reads them after refreshing them on every call.
 */
public class ModemDiagnostics extends Diagnostics {
    public static final String TAG = "ModemDiagnostics";
    /**
     * A disconnected period shorter than this (30 minutes, 1,800,000 ms) never counts as a high
     * disconnected current, whatever its average current is.
     */
    public static final long MIN_DISCONN_DURATION = 30 * 60 * 1000;
    /**
     * These defaults are used both as initial field values and as fallbacks whenever a key is
     * absent from the settings string or its value cannot be parsed.
     */
    public static final int DEFAULT_NWSwitchCountsMinuThreshold = 6;
    public static final float DEFAULT_SearchAndNoServiceTimeRatioDisConnThreshold = 0.4F;
    public static final float DEFAULT_PoorSignalRatioThreshold = 0.5F;
    public static final float DEFAULT_WifiRatioScreenOffThreshold = 0.6F;
    public static final float DEFAULT_NoRegServiceTimeRatioScreenOffThreshold = 0.4F;
    public static final int DEFAULT_AppResumeCountsPerHourScreenOffThreshold = 50;
    public static final int DEFAULT_RRCAverageDurationDisConnThreshold = 50;
    public static final float DEFAULT_NoRegServiceTimeRatioDisConnThreshold = 0.5F;
    public static final float DEFAULT_WifiRatioDisConnThreshold = 0.4F;
    public static final float DEFAULT_HighDisConnectedCurrentThreshold = 40.0f;
    public static final float DEFAULT_HighConnectedCurrentThreshold = 60.0f;
    /**
     * Keys looked up in the comma-separated key=value settings string that updateSettings parses;
     * each pairs with the DEFAULT_ constant and the m-prefixed field of the same stem.
     */
    public static final String KEY_NWSwitchCountsMinuThreshold = "NWSwitchCountsMinuThreshold";
    public static final String KEY_WifiRatioDisConnThreshold = "WifiRatioDisConnThreshold";
    public static final String KEY_RRCAverageDurationDisConnThreshold = "RRCAverageDurationDisConnThreshold";
    public static final String KEY_NoRegServiceTimeRatioDisConnThreshold = "NoRegServiceTimeRatioDisConnThreshold";
    public static final String KEY_PoorSignalRatioThreshold = "PoorSignalRatioThreshold";
    public static final String KEY_SearchAndNoServiceTimeRatioDisConnThreshold = "SearchAndNoServiceTimeRatioDisConnThreshold";
    public static final String KEY_WifiRatioScreenOffThreshold = "WifiRatioScreenOffThreshold";
    public static final String KEY_NoRegServiceTimeRatioScreenOffThreshold = "NoRegServiceTimeRatioScreenOffThreshold";
    public static final String KEY_AppResumeCountsPerHourScreenOffThreshold = "AppResumeCountsPerHourScreenOffThreshold";
    public static final String KEY_HighDisConnectedCurrentThreshold = "HighDisConnectedCurrentThreshold";
    public static final String KEY_HighConnectedCurrentThreshold = "HighConnectedCurrentThreshold";
    /**
     * Live thresholds. The float-typed ones are stored as double, so a value read through getFloat
     * is a widened float: for example, 0.4f becomes about 0.4000000059604645 instead of the 0.4
     * literal used at start-up.
     */
    private long mNWSwitchCountsMinuThreshold = DEFAULT_NWSwitchCountsMinuThreshold;
    private double mWifiRatioDisConnThreshold = 0.4;
    private int mRRCAverageDurationDisConnThreshold = DEFAULT_RRCAverageDurationDisConnThreshold;
    private double mNoRegServiceTimeRatioDisConnThreshold = DEFAULT_NoRegServiceTimeRatioDisConnThreshold;
    private double mPoorSignalRatioThreshold = DEFAULT_PoorSignalRatioThreshold;
    private double mSearchAndNoServiceTimeRatioDisConnThreshold = 0.4;
    private double mWifiRatioScreenOffThreshold = 0.6;
    private double mNoRegServiceTimeRatioScreenOffThreshold = 0.4;
    private int mAppResumeCountsPerHourScreenOffThreshold = DEFAULT_AppResumeCountsPerHourScreenOffThreshold;
    private double mHighDisConnectedCurrentThreshold = DEFAULT_HighDisConnectedCurrentThreshold;
    private double mHighConnectedCurrentThreshold = DEFAULT_HighConnectedCurrentThreshold;
    /**
     * Reused by every updateSettings call, so it holds whatever string was parsed last.
     */
    private KeyValueListParser mSettingParser = new KeyValueListParser(',');
    /**
     * Kept only to query the telephony power loss during diagnosis.
     */
    private Context mContext;

    public ModemDiagnostics(Context context, String name, int priority) {
        super(name, priority);
        mContext = context;
    }


    /**
     * Returns the first entry in the list whose statsType and simCardIndex both match, using a
     * linear scan. When the metrics or the list is null, or nothing matches, it returns a freshly
     * constructed MpssActivityInfo instead of null, so callers can call its getters without null
     * checks. diagnosis uses stats type 0 for the whole-window figures and stats type 1 for the
     * figures scaled by the disconnected time.
     */
    private MpssActivityInfo getMpssActivityInfo(MpssActivityMetrics mpssActivityMetrics, int nwStatsType, int simCardIndex) {
        if (mpssActivityMetrics != null && mpssActivityMetrics.mpssActivityInfoList != null) {
            for (MpssActivityInfo mpssActivityInfo : (List<MpssActivityInfo>) mpssActivityMetrics.mpssActivityInfoList) {
                if (mpssActivityInfo.statsType == nwStatsType
                        && mpssActivityInfo.simCardIndex == simCardIndex) {
                    return mpssActivityInfo;
                }
            }
        }
        return new MpssActivityInfo();
    }

    /**
     * Inclusive comparison: with the default of 60, an average of exactly 60.0 while connected
     * already counts as high.
     */
    private boolean isNetWorkConnectedCurrentHigh(double curMaIn) {
        return curMaIn >= mHighConnectedCurrentThreshold;
    }

    /**
     * Both the duration and the current must pass. For example, 20 minutes at 55 mA returns false
     * because of the duration gate, and 45 minutes at 40.0 mA returns true because 40.0 meets the
     * default threshold of 40 inclusively.
     */
    private boolean isNetWorkDisConnectedCurrentHigh(long disConnDura, double curMAvg) {
        if (disConnDura < MIN_DISCONN_DURATION) {
            return false;
        }

        return curMAvg >= mHighDisConnectedCurrentThreshold;
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot snapshot) {
        // A null snapshot yields null rather than an empty result, so callers must handle both.
        Log.d(TAG, " start diagnosis");
        if (null == snapshot) {
            return null;
        }

        // Thresholds are refreshed on every call, so a configuration change takes effect at the
        // next diagnosis without rebuilding this object.
        updateSettings(PolicyManager.getInstance().getMpssConfigParams());

        DiasResult result = new DiasResult();
        // The window length is the absolute difference of the snapshot's elapsed times, measured
        // back from the wall-clock event time. For example, eventWallTime 10,000,000, eventTime
        // 5,000,000 and baseTime 1,400,000 give a length of 3,600,000 and a startTime of
        // 6,400,000.
        result.startTime = snapshot.eventWallTime - Math.abs(snapshot.eventTime - snapshot.baseTime);
        result.stopTime = snapshot.eventWallTime;
        long deltaInMs = result.stopTime - result.startTime;
        // A window shorter than the policy minimum returns a result with only start and stop times
        // set: no average current, extra info or event ids.
        if (deltaInMs < PolicyManager.getInstance().getMinModemDiasEffectTime()) {
            return result;
        }

        result.averageCurrent = StandbyCurrentCalculator.getAverageCurrent(snapshot);


        List<Integer> eventIds = new ArrayList<>();
        long eventDeltaInMs = snapshot.eventTime - snapshot.baseTime;

        long disConnTotalTime = 0;
        double disConnAverageCurrent = 0;
        double connAverageCurrent = 0;

        // Without traffic metrics, the disconnected time and both average currents stay 0. The
        // disconnected-current check then always fails the 30-minute gate, so 1504 cannot fire,
        // while the poor-signal and app-resume checks still run.
        if (snapshot.appTrafficMetrics != null) {
            disConnTotalTime = (long) snapshot.appTrafficMetrics.entireNetWorkDisConnedTotalTime;
            disConnAverageCurrent = snapshot.appTrafficMetrics.entireNetWorkDisConnedAveCurrent;
            connAverageCurrent = snapshot.appTrafficMetrics.entireNetWorkConnedAveCurrent;
        }

        // The average current has already been stored at this point, so this early return still
        // reports it, but it carries no event ids or extra info.
        if (null == snapshot.mpssActivityMetrics) {
            return result;
        }

        //record the app which wake up network firstly
        if (snapshot.mpssActivityMetrics.appNetWakeInfoList != null
                && snapshot.mpssActivityMetrics.appNetWakeInfoList.size() > 0) {
            // Only element 0 is recorded, in the order the list already has; the list is not
            // sorted here.
            AppNetWakeInfo appNetWakeInfo = (AppNetWakeInfo) snapshot.mpssActivityMetrics.appNetWakeInfoList.get(0);
            result.bundle.putString("topAppNetWakePackage", appNetWakeInfo.packageName);
        }

        // One record per SIM index (0 and 1) for each of stats types 0 and 1. The getter
        // guarantees non-null records even when a SIM has no data.
        MpssActivityInfo mpssActivityInfo0 = getMpssActivityInfo(snapshot.mpssActivityMetrics, 0, 0);
        MpssActivityInfo disConnMpssActivityInfo0 = getMpssActivityInfo(snapshot.mpssActivityMetrics, 1, 0);
        MpssActivityInfo mpssActivityInfo1 = getMpssActivityInfo(snapshot.mpssActivityMetrics, 0, 1);
        MpssActivityInfo disConnMpssActivityInfo1 = getMpssActivityInfo(snapshot.mpssActivityMetrics, 1, 1);

        Log.d(TAG, "delaDuraMs:" + deltaInMs + " disConnDuraMs:" + disConnTotalTime);
        // Each getter receives the window in the unit its rate needs: minutes for switches,
        // milliseconds for the Wi-Fi ratio, seconds for the no-service and poor-signal ratios, and
        // hours for app resumes. The seconds are taken by long division and truncate, so 3,600,999
        // ms becomes 3600 s.
        double switchCountsPerMinuScreenOff0 = mpssActivityInfo0.getSwitchesPerMinute((double) deltaInMs / 60000);
        double wifiRatioScreenOff0 = (double) mpssActivityInfo0.getWifiActiveTimeRatio(deltaInMs);
        double rrcAverageDurationScreenOff0 = mpssActivityInfo0.getRrcAverageDuration();
        double noRegServiceTimeRatioScreenOff0 = (double) mpssActivityInfo0.getNoRegServiceTimeRatio(deltaInMs / 1000);
        double searchAndNoServiceTimeRatioScreenOff0 = (double) mpssActivityInfo0.getSearchAndNoServiceTimeRatio();
        double poorSignalRatioScreenOff0 = mpssActivityInfo0.getPoorSignalRatio(deltaInMs / 1000);
        // App resumes over the whole window are divided by the connected time only. For example, a
        // 3-hour window with 1 hour disconnected uses 2.0 hours.
        double appResumeCountsPerHourScreenOff0 = mpssActivityInfo0.getAppResumeCountsPerHour((deltaInMs - disConnTotalTime) / 3600000d);
        // The disconnected figures are scaled by disConnTotalTime, which is 0 when traffic metrics
        // were missing; how the getters treat a zero span is left to MpssActivityInfo.
        double switchCountsPerMinuDisConnected0 = (double) disConnMpssActivityInfo0.getSwitchesPerMinute(disConnTotalTime / 60000d);
        double wifiRatioDisConnected0 = (double) disConnMpssActivityInfo0.getWifiActiveTimeRatio(disConnTotalTime);
        double rrcAverageDurationDisConnected0 = (double) disConnMpssActivityInfo0.getRrcAverageDuration();
        double noRegServiceTimeRatioDisConnected0 = (double) disConnMpssActivityInfo0.getNoRegServiceTimeRatio(disConnTotalTime / 1000);
        double searchAndNoServiceTimeRatioDisConnected0 = (double) disConnMpssActivityInfo0.getSearchAndNoServiceTimeRatio();
        double poorSignalRatioDisConnected0 = (double) disConnMpssActivityInfo0.getPoorSignalRatio(disConnTotalTime / 1000);
        double appResumeCountsPerHourDisConnected0 = disConnMpssActivityInfo0.getAppResumeCountsPerHour(disConnTotalTime / 3600000d);
        double switchCountsPerMinuScreenOff1 = mpssActivityInfo1.getSwitchesPerMinute((double) deltaInMs / 60000);
        double wifiRatioScreenOff1 = (double) mpssActivityInfo1.getWifiActiveTimeRatio(deltaInMs);
        double rrcAverageDurationScreenOff1 = mpssActivityInfo1.getRrcAverageDuration();
        double noRegServiceTimeRatioScreenOff1 = (double) mpssActivityInfo1.getNoRegServiceTimeRatio(deltaInMs / 1000);
        double searchAndNoServiceTimeRatioScreenOff1 = (double) mpssActivityInfo1.getSearchAndNoServiceTimeRatio();
        double poorSignalRatioScreenOff1 = (double) mpssActivityInfo1.getPoorSignalRatio(deltaInMs / 1000);
        double appResumeCountsPerHourScreenOff1 = (double) mpssActivityInfo1.getAppResumeCountsPerHour((deltaInMs - disConnTotalTime) / 3600000d);
        double switchCountsPerMinuDisConnected1 = (double) disConnMpssActivityInfo1.getSwitchesPerMinute(disConnTotalTime / 60000d);
        double wifiRatioDisConnected1 = (double) disConnMpssActivityInfo1.getWifiActiveTimeRatio(disConnTotalTime);
        double rrcAverageDurationDisConnected1 = (double) disConnMpssActivityInfo1.getRrcAverageDuration();
        double noRegServiceTimeRatioDisConnected1 = (double) disConnMpssActivityInfo1.getNoRegServiceTimeRatio(disConnTotalTime / 1000);
        double searchAndNoServiceTimeRatioDisConnected1 = (double) disConnMpssActivityInfo1.getSearchAndNoServiceTimeRatio();
        double poorSignalRatioDisConnected1 = (double) disConnMpssActivityInfo1.getPoorSignalRatio(disConnTotalTime / 1000);
        double appResumeCountsPerHourDisConnected1 = disConnMpssActivityInfo1.getAppResumeCountsPerHour(disConnTotalTime / 3600000d);

        // The two values zeroed here are used only in the extraInfo text, so this changes the
        // report but not any event decision. The whole-window app-resume rates, which do drive
        // 1507, are left as they are.
        if (!Events.isMeasureScreenOffOn(snapshot.status)) {
            Log.d(TAG, "skip app wake time judge for unsupported time period");
            appResumeCountsPerHourDisConnected0 = 0.0f;
            appResumeCountsPerHourDisConnected1 = 0.0f;
        }

        // extraInfo has one line per metric: the SIM 0 and SIM 1 values in brackets, then the
        // threshold in parentheses where one applies. Locale.US keeps '.' as the decimal separator
        // whatever the device locale.
        StringBuilder extraInfo = new StringBuilder();
        // The long and int thresholds are cast to double because %.2f rejects integral arguments.
        // If a conversion still fails, the lines appended so far are kept and the event checks
        // below run anyway.
        try {
            extraInfo.append(String.format(Locale.US, "switchCountsPerMinuScreenOff: [%.2f, %.2f](%.2f)",
                    switchCountsPerMinuScreenOff0, switchCountsPerMinuScreenOff1, (double) mNWSwitchCountsMinuThreshold));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "wifiRatioScreenOff: [%.2f, %.2f](%.2f)",
                    wifiRatioScreenOff0, wifiRatioScreenOff1, mWifiRatioScreenOffThreshold));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "rrcAverageDurationScreenOff: [%.2f, %.2f]",
                    rrcAverageDurationScreenOff0, rrcAverageDurationScreenOff1));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "noRegServiceTimeRatioScreenOff: [%.2f, %.2f](%.2f)",
                    noRegServiceTimeRatioScreenOff0, noRegServiceTimeRatioScreenOff1, mNoRegServiceTimeRatioScreenOffThreshold));
            extraInfo.append("\n");
            // The threshold printed for this line is the same one the 1505 check below compares
            // against.
            extraInfo.append(String.format(Locale.US, "searchAndNoServiceTimeRatioScreenOff: [%.2f, %.2f](%.2f)",
                    searchAndNoServiceTimeRatioScreenOff0, searchAndNoServiceTimeRatioScreenOff1,
                    mSearchAndNoServiceTimeRatioDisConnThreshold));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "poorSignalRatioScreenOff: [%.2f, %.2f](%.2f)",
                    poorSignalRatioScreenOff0, poorSignalRatioScreenOff1, mPoorSignalRatioThreshold));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "appResumeCountsPerHourScreenOff: [%.2f, %.2f](%.2f)",
                    appResumeCountsPerHourScreenOff0, appResumeCountsPerHourScreenOff1,
                    (double) mAppResumeCountsPerHourScreenOffThreshold));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "switchCountsDisConnected: [%.2f, %.2f]",
                    switchCountsPerMinuDisConnected0, switchCountsPerMinuDisConnected1));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "wifiRatioDisConnected: [%.2f, %.2f](%.2f)",
                    wifiRatioDisConnected0, wifiRatioDisConnected1, mWifiRatioDisConnThreshold));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "rrcAverageDurationDisConnected: [%.2f, %.2f](%.2f)",
                    rrcAverageDurationDisConnected0, rrcAverageDurationDisConnected1, (double) mRRCAverageDurationDisConnThreshold));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "noRegServiceTimeRatioDisConnected: [%.2f, %.2f]",
                    noRegServiceTimeRatioDisConnected0, noRegServiceTimeRatioDisConnected1));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "searchAndNoServiceTimeRatioDisConnected: [%.2f, %.2f]",
                    searchAndNoServiceTimeRatioDisConnected0, searchAndNoServiceTimeRatioDisConnected1));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "poorSignalRatioDisConnected: [%.2f, %.2f]",
                    poorSignalRatioDisConnected0, poorSignalRatioDisConnected1));
            extraInfo.append("\n");
            extraInfo.append(String.format(Locale.US, "appResumeCountsPerHourDisConnected: [%.2f, %.2f]",
                    appResumeCountsPerHourDisConnected0, appResumeCountsPerHourDisConnected1));
            extraInfo.append("\n");
        } catch (IllegalFormatConversionException e) {
            Log.e(TAG, "format error," + e.getMessage());
        }

        // Each check uses the larger of the two SIMs' values. For example, 7.5 and 2.0 switches
        // per minute against the default 6 adds 1502. Ids are collected in the order the checks
        // run.
        if (Math.max(switchCountsPerMinuScreenOff0, switchCountsPerMinuScreenOff1) > mNWSwitchCountsMinuThreshold) {
            eventIds.add(1502);
        }
        // Both maxima must exceed their thresholds, but they may come from different SIMs: SIM 0
        // can supply the no-registration ratio and SIM 1 the search ratio.
        if (Math.max(noRegServiceTimeRatioScreenOff0, noRegServiceTimeRatioScreenOff1) > mNoRegServiceTimeRatioScreenOffThreshold
                && Math.max(searchAndNoServiceTimeRatioScreenOff0, searchAndNoServiceTimeRatioScreenOff1)
                > mSearchAndNoServiceTimeRatioDisConnThreshold) {
            eventIds.add(1505);
        }

        // Requires at least 30 minutes disconnected at a high average current, little Wi-Fi
        // activity (at or below the threshold, inclusive) and a long average RRC duration.
        if (isNetWorkDisConnectedCurrentHigh(disConnTotalTime, disConnAverageCurrent)
                && Math.max(wifiRatioDisConnected0, wifiRatioDisConnected1) <= mWifiRatioDisConnThreshold
                && Math.max(rrcAverageDurationDisConnected0, rrcAverageDurationDisConnected1)
                > mRRCAverageDurationDisConnThreshold) {
            eventIds.add(1504);
        }

        // The block is skipped only when the disconnected current is high while the connected
        // current is not. In every other case, including when no traffic metrics exist, at most
        // one of 1506 and 1507 is added, and poor signal takes precedence.
        if (!(isNetWorkDisConnectedCurrentHigh(disConnTotalTime, disConnAverageCurrent) &&
                !isNetWorkConnectedCurrentHigh(connAverageCurrent))) {
            if (Math.max(poorSignalRatioScreenOff0, poorSignalRatioScreenOff1) > mPoorSignalRatioThreshold) {
                eventIds.add(1506);
            } else if (!(Math.max(wifiRatioScreenOff0, wifiRatioScreenOff1) > mWifiRatioScreenOffThreshold)
                    && Math.max(appResumeCountsPerHourScreenOff0, appResumeCountsPerHourScreenOff1)
                    >= mAppResumeCountsPerHourScreenOffThreshold) {
                eventIds.add(1507);
            }
        }

        //extra info lists the apps that woke up the network
        if (snapshot.mpssActivityMetrics.appNetWakeInfoList != null) {
            extraInfo.append("AppNetWakeInfo:\n");
            for (AppNetWakeInfo appNetWakeInfo : (List<AppNetWakeInfo>) snapshot.mpssActivityMetrics.appNetWakeInfoList) {
                extraInfo.append(appNetWakeInfo.toString());
                extraInfo.append("\n");
            }
            StandbyKeyDataUploader.getInstance().fillAppNetWakeStatsKeyData(
                    snapshot.mpssActivityMetrics);
        }
        Log.d(TAG, extraInfo.toString());
        result.extraInfo = extraInfo.toString();
        //telephony power cost events
        TelephonyEvent telephonyEvent =
                NetworkUtils.convertToTelephonyEvent(snapshot.mpssActivityMetrics.oplusTelephonyEvents);
        double telephonyPowerLost = NetworkUtils.getTelephonyPowerLostReflect(mContext);
        StandbyCurrentInfo currentInfo = StandbyCurrentCalculator.calculate(snapshot);
        BaseCurrents baseCurrents = OplusPowerProfile.getInstance().getBaseCurrents();

        if (currentInfo.realCurrentWithoutPowerLostKnown <= baseCurrents.mBaseCurrent + baseCurrents.mCommonDiffDelta
                && telephonyPowerLost > 0 && telephonyEvent != null) {
            // At most one telephony id is added, taken from the first non-zero counter in this
            // order. For example, dataCallCount 0 with noServiceTime 120 gives 12, even if
            // reselectCycle is also non-zero.
            if (telephonyEvent.dataCallCount > 0) {
                eventIds.add(11);
            } else if (telephonyEvent.noServiceTime > 0) {
                eventIds.add(12);
            } else if (telephonyEvent.reselectCycle > 0) {
                eventIds.add(13);
            } else if (telephonyEvent.smsSendCount > 0) {
                eventIds.add(14);
            } else if (telephonyEvent.nitzCount > 0) {
                eventIds.add(15);
            }
        }

        // eventIds arrive in check order (1502, 1505, 1504, then 1506 or 1507, then 11 to 15);
        // what buildEventIds does with them is defined in Diagnostics.
        buildEventIds(result, eventIds);
        // Stores whatever result.getFirstType() returns after the ids are built.
        StandbyKeyDataUploader.getInstance().put("NetWorkDiagnosekIssueType", result.getFirstType());

        // The telephony counters are uploaded only when the conversion produced an event; the
        // power-loss value and the four activity records below are uploaded on every run that gets
        // this far.
        if (telephonyEvent != null) {
            StandbyKeyDataUploader.getInstance().put("ModemSearchCount", telephonyEvent.modemSearchCount);
            StandbyKeyDataUploader.getInstance().put("CdmaFailedCount", telephonyEvent.cdmaFailedCount);
            StandbyKeyDataUploader.getInstance().put("SearchCdmaCount", telephonyEvent.modemSearchCount);
            StandbyKeyDataUploader.getInstance().put("ModemRrcCount", telephonyEvent.modemRrcCount);
            StandbyKeyDataUploader.getInstance().put("ModemRrcDuration", telephonyEvent.modemRrcDuration);
            StandbyKeyDataUploader.getInstance().put("ModemRilTopMsg", telephonyEvent.modemRilTopMsg);
        }

        StandbyKeyDataUploader.getInstance().put("PowerLostByTelephone", telephonyPowerLost);
        StandbyKeyDataUploader.getInstance().put("MpssSrfActivityInfo0",
                (mpssActivityInfo0 != null ? mpssActivityInfo0.toString() : "null"));
        StandbyKeyDataUploader.getInstance().put("MpssSrfActivityInfo1",
                (mpssActivityInfo1 != null ? mpssActivityInfo1.toString() : "null"));
        StandbyKeyDataUploader.getInstance().put("MpssDisconnActivityInfo0",
                (disConnMpssActivityInfo0 != null ? disConnMpssActivityInfo0.toString() : "null"));
        StandbyKeyDataUploader.getInstance().put("MpssDisconnActivityInfo1",
                (disConnMpssActivityInfo1 != null ? disConnMpssActivityInfo1.toString() : "null"));
        return result;
    }

    /**
     * Parses a comma-separated key=value string into the threshold fields. A null or empty string,
     * or one that setString rejects, leaves every current threshold as it was. After a successful
     * parse, any key that is missing or has an unparsable value is reset to its default rather
     * than keeping its earlier configured value.
     */
    public void updateSettings(String settings) {
        Log.d(TAG, "updateSettings: " + settings);
        if (!TextUtils.isEmpty(settings)) {
            try {
                mSettingParser.setString(settings);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "updateSettings IllegalArgumentException");
                return;
            }
            // Each getter's type matches its field, except that the float results are widened into
            // double fields.
            mNWSwitchCountsMinuThreshold = mSettingParser.getLong(KEY_NWSwitchCountsMinuThreshold, DEFAULT_NWSwitchCountsMinuThreshold);
            mWifiRatioDisConnThreshold = mSettingParser.getFloat(KEY_WifiRatioDisConnThreshold, DEFAULT_WifiRatioDisConnThreshold);
            mRRCAverageDurationDisConnThreshold = mSettingParser.getInt(KEY_RRCAverageDurationDisConnThreshold, DEFAULT_RRCAverageDurationDisConnThreshold);
            mNoRegServiceTimeRatioDisConnThreshold = mSettingParser.getFloat(KEY_NoRegServiceTimeRatioDisConnThreshold, DEFAULT_NoRegServiceTimeRatioDisConnThreshold);
            mPoorSignalRatioThreshold = mSettingParser.getFloat(KEY_PoorSignalRatioThreshold, DEFAULT_PoorSignalRatioThreshold);
            mSearchAndNoServiceTimeRatioDisConnThreshold = mSettingParser.getFloat(KEY_SearchAndNoServiceTimeRatioDisConnThreshold, DEFAULT_SearchAndNoServiceTimeRatioDisConnThreshold);
            mWifiRatioScreenOffThreshold = mSettingParser.getFloat(KEY_WifiRatioScreenOffThreshold, DEFAULT_WifiRatioScreenOffThreshold);
            mNoRegServiceTimeRatioScreenOffThreshold = mSettingParser.getFloat(KEY_NoRegServiceTimeRatioScreenOffThreshold, DEFAULT_NoRegServiceTimeRatioScreenOffThreshold);
            mAppResumeCountsPerHourScreenOffThreshold = mSettingParser.getInt(KEY_AppResumeCountsPerHourScreenOffThreshold, DEFAULT_AppResumeCountsPerHourScreenOffThreshold);
            mHighDisConnectedCurrentThreshold = mSettingParser.getFloat(KEY_HighDisConnectedCurrentThreshold, DEFAULT_HighDisConnectedCurrentThreshold);
            mHighConnectedCurrentThreshold = mSettingParser.getFloat(KEY_HighConnectedCurrentThreshold, DEFAULT_HighConnectedCurrentThreshold);
            // Builds one log line per threshold so the values in effect after this parse can be
            // read from the log.
            String sin = "";
            sin += "mNWSwitchCountsMinuThreshold:" + mNWSwitchCountsMinuThreshold;
            sin += "\n" +
                    "mWifiRatioDisConnThreshold:" + mWifiRatioDisConnThreshold;
            sin += "\n" +
                    "mRRCAverageDurationDisConnThreshold:" + mRRCAverageDurationDisConnThreshold;
            sin += "\n" +
                    "mNoRegServiceTimeRatioDisConnThreshold:" + mNoRegServiceTimeRatioDisConnThreshold;
            sin += "\n" +
                    "mPoorSignalRatioThreshold:" + mPoorSignalRatioThreshold;
            sin += "\n" +
                    "mSearchAndNoServiceTimeRatioDisConnThreshold:" + mSearchAndNoServiceTimeRatioDisConnThreshold;
            sin += "\n" +
                    "mWifiRatioScreenOffThreshold:" + mWifiRatioScreenOffThreshold;
            sin += "\n" +
                    "mNoRegServiceTimeRatioScreenOffThreshold:" + mNoRegServiceTimeRatioScreenOffThreshold;
            sin += "\n" +
                    "mAppResumeCountsPerHourScreenOffThreshold:" + mAppResumeCountsPerHourScreenOffThreshold;
            sin += "\n" +
                    "mHighDisConnectedCurrentThreshold:" + mHighDisConnectedCurrentThreshold;
            sin += "\n" +
                    "mHighConnectedCurrentThreshold:" + mHighConnectedCurrentThreshold;
            sin += "\n";
            Log.d(TAG, sin);
        }
    }
}
