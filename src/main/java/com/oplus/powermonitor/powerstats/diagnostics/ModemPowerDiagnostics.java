/*
 * Diagnoses modem-related standby power drain from a PowerDataSnapshot and records the findings as
 * numeric issue codes on a DiasResult. diagnosis first reloads its thresholds through
 * updateSettings from the PolicyManager config string. It then fetches four MpssActivityInfo
 * entries (statsType 0 and 1 for SIM slots 0 and 1) through getMpssActivityInfo and derives ratios
 * and hourly rates from them. Those figures are logged into result.extraInfo and compared with the
 * threshold fields to build an issue list, plus at most one telephony code when measured current
 * sits near the profile base current. The issue list goes to buildEventIds, and key figures are
 * pushed to the StandbyKeyDataUploader singleton.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.oplus.powermonitor.powerstats.traffic.AppTrafficMetrics;
import com.oplus.powermonitor.powerstats.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;

/**
 * Each instance keeps its own threshold fields. They persist between diagnosis calls, so a value
 * parsed from one settings string stays in force until a later successful parse reassigns it.
 */
public class ModemPowerDiagnostics extends Diagnostics {
    public static final String TAG = "ModemPowerDiagnostics";

    /**
     * Threshold fields start from the DEF_ constants. Float defaults widen to double here, so 0.4f
     * is held as about 0.4000000059604645 rather than exactly 0.4.
     */
    private long mNWSwitchCountsMinuThreshold = DEF_NW_SWITCH_COUNTS_MINU_THR;
    private double mWifiRatioDisConnThreshold = DEF_WIFI_RATIO_DISCONN_THR;
    /**
     * Starts at 20, but after any non-empty, well-formed settings string has been parsed, a
     * missing key yields DEF_RRC_AVERAGE_DURATION_DISCONN_THR, which is 50. The value in force
     * therefore depends on whether a settings string has been applied yet.
     */
    private int mRRCAverageDurationDisConnThreshold = 20;
    private double mNoRegServiceTimeRatioDisConnThreshold = DEF_NO_REG_SERVICE_TIME_RATIO_DISCONN_THR;
    private double mPoorSignalRatioThreshold = DEF_POOR_SIGNAL_RATIO_THR;
    private double mSearchAndNoServiceTimeRatioDisConnThreshold = DEF_SEARCH_AND_NO_SERVICE_TIME_RATIO_DISCONN_THR;
    private double mWifiRatioScreenOffThreshold = DEF_WIFI_RATIO_SCREEN_OFF_THR;
    private double mNoRegServiceTimeRatioScreenOffThreshold = DEF_NO_REG_SERVICE_TIME_RATIO_SCREEN_OFF_THR;
    /**
     * Compared with the larger of the two slots' screen-off app-resume rates when deciding issue
     * 1507. Five times this value is the bar for the mass-message flag.
     */
    private int mAppResumeCountsPerHourScreenOffThreshold = DEF_APP_RESUME_COUNTS_PER_HOUR_SCREEN_OFF_THR;
    private double mHighDisConnectedCurrentThreshold = DEF_HIGH_DISCONNECTED_CURRENT_THR;
    private double mHighConnectedCurrentThreshold = DEF_HIGH_CONNECTED_CURRENT_THR;
    private double mCsRegRatioGoodThreshold = DEF_CS_REG_RATIO_GOOD_THR;
    private double mPsRegRatioGoodThreshold = DEF_PS_REG_RATIO_GOOD_THR;
    private double mCsRegRationNotGoodThreshold = DEF_CS_REG_RATIO_NOT_GOOD_THR;
    private double mPsRegRatioNotGoodThreshold = DEF_PS_REG_RATIO_NOT_GOOD_THR;
    private int mHighCsChangeCountPerHourThreshold = DEF_HIGH_CS_CHANGE_COUNT_PER_HOUR_THR;
    private int mHighPsChangeCountPerHourThreshold = DEF_HIGH_PS_CHANGE_COUNT_PER_HOUR_THR;
    private int mHighCellUpdateAndIratCountPerHourThreshold = DEF_HIGH_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR;
    private double mLongLteSaRrcConnTScreenOffRatioThreshold = DEF_LONG_LTE_SA_RRC_CONNT_SCREENOFF_RATIO_THR;
    private double mLowAppInOutWakeCountPerHourThreshold = DEF_LOW_APP_INOUT_WAKE_COUNT_PER_HOUR_THR;
    private double mLowCellUpdateAndIratCountPerHourThreshold = DEF_LOW_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR;
    private double mIdleRatioThreshold =  DEF_IDLE_RATIO_THR;
    /**
     * These two no-registration thresholds are not reassigned in updateSettings, so they keep
     * their initializer values for the life of the instance.
     */
    private double mCsNoRegRatioThreshold = DEF_CS_REG_RATIO_NOT_GOOD_THR;
    private double mPsNoRegRatioThreshold = DEF_PS_REG_RATIO_NOT_GOOD_THR;

    // min disconnected duration threshold.
    public static final long MIN_DISCONN_DURATION = 30 * 60 * 1000;

    public static final float DEFAULT_CS_REG_RATIO_NOT_GOOD_THR = 0.95f;
    public static final float DEFAULT_PS_REG_RATIO_NOT_GOOD_THR = 0.95f;

    /**
     * Defaults for the configurable thresholds. Each one is used twice: as a field initializer,
     * and as the fallback in updateSettings when its key is missing from a parsed settings string.
     */
    public static final int DEF_NW_SWITCH_COUNTS_MINU_THR = 6;
    public static final float DEF_WIFI_RATIO_DISCONN_THR = 0.4f;
    public static final int DEF_RRC_AVERAGE_DURATION_DISCONN_THR = 50;
    public static final float DEF_NO_REG_SERVICE_TIME_RATIO_DISCONN_THR = 0.5f;
    public static final float DEF_POOR_SIGNAL_RATIO_THR = 0.5f;
    public static final float DEF_SEARCH_AND_NO_SERVICE_TIME_RATIO_DISCONN_THR = 0.4f;
    public static final float DEF_WIFI_RATIO_SCREEN_OFF_THR = 0.6f;
    public static final float DEF_NO_REG_SERVICE_TIME_RATIO_SCREEN_OFF_THR = 0.4f;
    public static final int DEF_APP_RESUME_COUNTS_PER_HOUR_SCREEN_OFF_THR = 40;
    public static final float DEF_HIGH_DISCONNECTED_CURRENT_THR = 40.0f;
    public static final float DEF_HIGH_CONNECTED_CURRENT_THR = 60.0f;
    public static final float DEF_CS_REG_RATIO_GOOD_THR = 0.95f;
    public static final float DEF_PS_REG_RATIO_GOOD_THR = 0.95f;
    public static final float DEF_CS_REG_RATIO_NOT_GOOD_THR = 0.95f;
    public static final float DEF_PS_REG_RATIO_NOT_GOOD_THR = 0.95f;
    public static final int DEF_HIGH_CS_CHANGE_COUNT_PER_HOUR_THR = 10;
    public static final int DEF_HIGH_PS_CHANGE_COUNT_PER_HOUR_THR = 10;
    public static final int DEF_HIGH_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR = 40;
    public static final float DEF_LONG_LTE_SA_RRC_CONNT_SCREENOFF_RATIO_THR = 0.2f;
    public static final int DEF_LOW_APP_INOUT_WAKE_COUNT_PER_HOUR_THR = 5;
    public static final int DEF_LOW_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR = 5;

    /**
     * Used with the maximum of the two slots' idle ratios, for example 0.20 > 0.15 adds issue
     * 1503.
     */
    public static final float DEF_IDLE_RATIO_THR = 0.15f;

    /**
     * Parses comma-separated key=value pairs such as
     * "CsRegRatioGoodThreshold=0.9,HighCsChangeCountPerHourThreshold=12". The one instance is
     * reused, and each setString call replaces its previous contents.
     */
    private KeyValueListParser mSettingParser = new KeyValueListParser(',');

    /**
     * Key names looked up in the settings string. A key must match these literals exactly, case
     * included, or the DEF_ fallback applies.
     */
    public static final String KEY_HIGH_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR = "HighCellUpdateAndIratCountPerHourThreshold";
    public static final String KEY_APP_RESUME_COUNTS_PER_HOUR_SCREEN_OFF_THR = "AppResumeCountsPerHourScreenOffThreshold";
    public static final String KEY_CS_REG_RATIO_GOOD_THR = "CsRegRatioGoodThreshold";
    public static final String KEY_PS_REG_RATIO_GOOD_THR = "PsRegRatioGoodThreshold";
    public static final String KEY_CS_REG_RATIO_NOT_GOOD_THR = "CsRegRatioNotGoodThreshold";
    public static final String KEY_PS_REG_RATIO_NOT_GOOD_THR = "PsRegRatioNotGoodThreshold";
    public static final String KEY_HIGH_CS_CHANGE_COUNT_PER_HOUR_THR = "HighCsChangeCountPerHourThreshold";
    public static final String KEY_HIGH_PS_CHANGE_COUNT_PER_HOUR_THR = "HighPsChangeCountPerHourThreshold";
    public static final String KEY_HIGH_DISCONNECTED_CURRENT_THR = "HighDisConnectedCurrentThreshold";
    public static final String KEY_LONG_LTE_SA_RRC_CONNT_SCREEN_OFF_RATIO_THR = "LongLteSaRrcConnTScreenOffRatioThreshold";
    public static final String KEY_LOW_APP_INOUT_WAKE_COUNT_PER_HOUR_THR = "LowAppInOutWakeCountPerHourThreshold";
    public static final String KEY_LOW_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR = "LowCellUpdateAndIratCountPerHourThreshold";
    /**
     * The literal value carries a "KEY_" prefix, unlike the other key strings, so the config entry
     * must be spelled with that prefix for the idle threshold to change.
     */
    public static final String KEY_LONG_IDLE_RATIO_THR = "KEY_LongIdleRatioThreshold";

    public static final String KEY_SEARCH_AND_NO_SERVICE_TIME_RATIO_DISCONN_THR = "SearchAndNoServiceTimeRatioDisConnThreshold";
    public static final String KEY_NO_REG_SERVICE_TIME_RATIO_SCREEN_OFF_THR = "NoRegServiceTimeRatioScreenOffThreshold";
    public static final String KEY_NO_REG_SERVICE_TIME_RATIO_DISCONN_THR = "NoRegServiceTimeRatioDisConnThreshold";
    public static final String KEY_POOR_SIGNAL_RATIO_THR = "PoorSignalRatioThreshold";
    public static final String KEY_RRC_AVERAGE_DURATION_DISCONN_THR = "RRCAverageDurationDisConnThreshold";
    public static final String KEY_NW_SWITCH_COUNTS_MINU_THR = "NWSwitchCountsMinuThreshold";
    public static final String KEY_HIGH_CONNECTED_CURRENT_THR = "HighConnectedCurrentThreshold";
    public static final String KEY_WIFI_RATIO_SCREEN_OFF_THR = "WifiRatioScreenOffThreshold";
    public static final String KEY_WIFI_RATIO_DISCONN_THR = "WifiRatioDisConnThreshold";

    /**
     * Used only to query the telephony power-lost figure in diagnosis.
     */
    private Context mContext;

    /**
     * eventName and eventType go to the Diagnostics base class. The context is kept for the
     * NetworkUtils lookup.
     */
    public ModemPowerDiagnostics(Context context, String eventName, int eventType) {
        super(eventName, eventType);
        mContext = context;
    }

    /**
     * Linear search of the snapshot's activity list for the first entry whose statsType and
     * simCardIndex both match. When the metrics or the list is null, or nothing matches, a freshly
     * constructed MpssActivityInfo is returned instead. Callers therefore never need a null check
     * and read default-valued figures for an absent slot.
     */
    private MpssActivityInfo getMpssActivityInfo(MpssActivityMetrics mpssActivityMetrics,
                                                 int statsType, int simCardIndex) {
        MpssActivityInfo mpssActivityInfoResult = null;

        if (mpssActivityMetrics != null && mpssActivityMetrics.mpssActivityInfoList != null) {
            List<MpssActivityInfo> mpssActivityInfoList = mpssActivityMetrics.mpssActivityInfoList;
            for (MpssActivityInfo mpssActivityInfo : mpssActivityInfoList) {
                if (mpssActivityInfo.statsType == statsType &&
                        mpssActivityInfo.simCardIndex == simCardIndex) {
                    mpssActivityInfoResult = mpssActivityInfo;
                    // Stops at the first match, so if the list holds duplicate (statsType,
                    // simCardIndex) pairs, the later ones are ignored.
                    break;
                }
            }
        }

        if (mpssActivityInfoResult == null) {
            mpssActivityInfoResult = new MpssActivityInfo();
        }

        return mpssActivityInfoResult;
    }


    /**
     * Inclusive comparison: with the default 60.0 mA threshold, exactly 60.0 counts as high.
     */
    private boolean isNetWorkConnectedCurrentHigh(double curMa) {
        boolean ret = false;
        if (curMa >= mHighConnectedCurrentThreshold) {
            ret = true;
        }
        return ret;
    }

    /**
     * A high disconnected current needs both enough time and enough current. For example, 25
     * minutes at 80 mA returns false because 1,500,000 < 1,800,000 ms. Forty minutes at exactly
     * 40.0 mA returns true, since the current test is inclusive.
     */
    private boolean isNetWorkDisConnectedCurrentHigh(long disConnTime, double avgCur) {
        boolean ret = false;
        if (disConnTime < MIN_DISCONN_DURATION) {
            return false;
        }
        if (avgCur >= mHighDisConnectedCurrentThreshold) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns null only for a null snapshot. Windows that are too short, or that lack modem
     * metrics, return a partially filled result without issue codes. Otherwise the result carries
     * average current, the log text in extraInfo, bundle entries and the event IDs built from the
     * issue list.
     */
    @Override
    public DiasResult diagnosis(PowerDataSnapshot livePowerDataSnapshot) {
        Log.d(TAG, " start diagnosis");
        if (livePowerDataSnapshot == null) {
            return null;
        }
        // Settings are refreshed on every call, before any threshold is read, so a config change
        // takes effect on the next diagnosis.
        updateSettings(PolicyManager.getInstance().getMpssConfigParams()); //update config now
        DiasResult result = new DiasResult();
        // The window length comes from the monotonic event/base times and is anchored to the
        // wall-clock event time. For example, eventWallTime 10,000,000, eventTime 5,000 and
        // baseTime 3,605,000 give |−3,600,000| = 3,600,000, so startTime is 6,400,000 and the
        // window is one hour. Math.abs keeps startTime before stopTime even when the two monotonic
        // times are reversed.
        result.startTime = livePowerDataSnapshot.eventWallTime
                - Math.abs(livePowerDataSnapshot.eventTime - livePowerDataSnapshot.baseTime);
        result.stopTime = livePowerDataSnapshot.eventWallTime;
        long delaDuraMs = result.stopTime - result.startTime;
        //ignore diagnose when duration too short
        long minDiasEffectTime = PolicyManager.getInstance().getMinModemDiasEffectTime();
        // A window shorter than the policy minimum yields a result with only start and stop times
        // set, with no current, log or issues.
        if (delaDuraMs < minDiasEffectTime) {
            return result;
        } else {
            // Stays 0 when there are no traffic metrics. The disconnected-period figures below are
            // then computed from a zero duration.
            long disConnDurationMs = 0L;
            if (livePowerDataSnapshot.appTrafficMetrics != null) {
                disConnDurationMs = livePowerDataSnapshot.appTrafficMetrics.entireNetWorkDisConnedTotalTime;
            }
            // Set before the modem-metrics check, so even the early return below carries the
            // average current.
            result.averageCurrent = StandbyCurrentCalculator.getAverageCurrent(livePowerDataSnapshot);
            List<Integer> issueList = new ArrayList<>();

            long powerEventDura = livePowerDataSnapshot.eventTime - livePowerDataSnapshot.baseTime;
            long disConnDuraMs = 0L;
            double disConnCurMa = 0, connCurMa = 0;
            // The same disconnected total time is read again here together with the disconnected
            // and connected average currents. All three stay 0 without traffic metrics, which also
            // keeps the high-disconnected-current branch from firing.
            if (livePowerDataSnapshot.appTrafficMetrics != null) {
                disConnDuraMs = livePowerDataSnapshot.appTrafficMetrics.entireNetWorkDisConnedTotalTime;
                disConnCurMa = livePowerDataSnapshot.appTrafficMetrics.entireNetWorkDisConnedAveCurrent;
                connCurMa = livePowerDataSnapshot.appTrafficMetrics.entireNetWorkConnedAveCurrent;
            }

            // Without modem activity metrics no issue can be judged, so the result is returned
            // with times and average current only.
            if (livePowerDataSnapshot.mpssActivityMetrics == null) {
                return result;
            }
            // statsType 0 entries feed the variables named screen-off and statsType 1 entries feed
            // those named disconnected. The second argument is the SIM slot, 0 or 1.
            MpssActivityInfo screenOffInfo0 = getMpssActivityInfo(livePowerDataSnapshot.mpssActivityMetrics, 0, 0);
            MpssActivityInfo disConnInfo0 = getMpssActivityInfo(livePowerDataSnapshot.mpssActivityMetrics, 1, 0);
            MpssActivityInfo screenOffInfo1 = getMpssActivityInfo(livePowerDataSnapshot.mpssActivityMetrics, 0, 1);
            MpssActivityInfo disConnInfo1 = getMpssActivityInfo(livePowerDataSnapshot.mpssActivityMetrics, 1, 1);
            Log.d(TAG, "delaDuraMs:" + delaDuraMs + " disConnDuraMs:" + disConnDurationMs);


            // The SIM count is read from the slot-0 screen-off entry only. It decides below which
            // registration test applies and whether cellular checks run at all.
            int simCount = screenOffInfo0.simCount;

            //screen off info...
            double nwSwitchCountsScreenOff0 = screenOffInfo0.getSwitchesPerMinute((double) delaDuraMs / DateUtils.MINUTE_IN_MILLIS);
            // The Wi-Fi ratio call receives the window in raw milliseconds, unlike the calls that
            // take seconds.
            double screenOffWifiRatio0 = screenOffInfo0.getWifiActiveTimeRatio(delaDuraMs);
            double screenOffRRCAverageDuration0 = screenOffInfo0.getRrcAverageDuration();
            // long division truncates to whole seconds, so 90,500 ms becomes 90 before the call.
            double screenOffNoRegRatio0 = screenOffInfo0.getNoRegServiceTimeRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffSearchAndNoServiceRatio0 = screenOffInfo0.getSearchAndNoServiceTimeRatio();
            double screenOffPoorSignalRatio0 = screenOffInfo0.getPoorSignalRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            // Fractional hours: 5,400,000 ms / 3,600,000 = 1.5.
            double screenOffAppResumeCountsPerHour0 = screenOffInfo0.getAppResumeCountsPerHour(
                    (double) delaDuraMs / DateUtils.HOUR_IN_MILLIS);
            double screenOffCsRegRatio0 = screenOffInfo0.getCsRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffPsRegRatio0 = screenOffInfo0.getPsRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffCsNoRegRatio0 = screenOffInfo0.getCsNoRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffPsNoRegRatio0 = screenOffInfo0.getPsNoRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            // The cast applies after the integer division, so the fraction of a second is already
            // lost, for example 90,500 ms becomes 90.0.
            double csChangedCountsPerHour0 = screenOffInfo0.getCsChangedCountPerHour((double)(delaDuraMs/DateUtils.SECOND_IN_MILLIS));
            double psChangedCountsPerHour0 = screenOffInfo0.getPsChangedCountPerHour((double)(delaDuraMs/DateUtils.SECOND_IN_MILLIS));
            double cellUpdateCountsPerHour0 = screenOffInfo0.getCellUpdateCountPerHour((double)(delaDuraMs/DateUtils.SECOND_IN_MILLIS));
            double screenOffLteSaRrcRatio0 = screenOffInfo0.getRccConnRatio(delaDuraMs/DateUtils.SECOND_IN_MILLIS);
            double screenOffIdleRatio0 = screenOffInfo0.getIdleRatio(delaDuraMs/DateUtils.SECOND_IN_MILLIS);
            // The argument is the constant 3,600,000 (one hour in ms) and does not depend on the
            // window length.
            double screenOffRrcCountPerHour0 = screenOffInfo0.getRrcCountPerHour((double)DateUtils.HOUR_IN_MILLIS);

            //disconnected info....
            double nwSwitchCountsDisConn0 = disConnInfo0.getSwitchesPerMinute((double) disConnDuraMs / DateUtils.MINUTE_IN_MILLIS);
            double disConnWifiRatio0 = disConnInfo0.getWifiActiveTimeRatio(disConnDurationMs);
            double disConnRRCAverageDuration0 = disConnInfo0.getRrcAverageDuration();
            double disConnNoRegServiceRatio0 = disConnInfo0.getNoRegServiceTimeRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnSearchAndNoServiceRatio0 = disConnInfo0.getSearchAndNoServiceTimeRatio();
            double disConnPoorSignalRatio0 = disConnInfo0.getPoorSignalRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnAppResumeCountsPerHour0 = disConnInfo0.getAppResumeCountsPerHour(
                    (double) disConnDuraMs / DateUtils.HOUR_IN_MILLIS);
            double disConnCsRegRatio0 = disConnInfo0.getCsRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnPsRegRatio0 = disConnInfo0.getPsRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnCsNoRegRatio0 = disConnInfo0.getCsNoRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnPsNoRegRatio0 = disConnInfo0.getPsNoRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disCounnCsChangedCountsPerHour0 = disConnInfo0.getCsChangedCountPerHour((double)(disConnDuraMs/DateUtils.SECOND_IN_MILLIS));
            double disConnPsChangedCountsPerHour0 = disConnInfo0.getPsChangedCountPerHour((double)(disConnDuraMs/DateUtils.SECOND_IN_MILLIS));
            double disConnCellUpdateCountsPerHour0 = disConnInfo0.getCellUpdateCountPerHour((double)(disConnDuraMs/DateUtils.SECOND_IN_MILLIS));
            double disConnLteSaRrcRatio0 = disConnInfo0.getRccConnRatio(disConnDuraMs/DateUtils.SECOND_IN_MILLIS);
            double disConnIdleRatio0 = disConnInfo0.getIdleRatio(disConnDuraMs/DateUtils.SECOND_IN_MILLIS);
            double disConnRrcCountPerHour0 = disConnInfo0.getRrcCountPerHour((double)DateUtils.HOUR_IN_MILLIS);

            //info1.....
            double nwSwitchCountsScreenOff1 = screenOffInfo1.getSwitchesPerMinute((double) delaDuraMs / DateUtils.MINUTE_IN_MILLIS);
            double screenOffWifiRatio1 = screenOffInfo1.getWifiActiveTimeRatio(delaDuraMs);
            double screenOffRRCAverageDuration1 = screenOffInfo1.getRrcAverageDuration();
            double screenOffNoRegRatio1 = screenOffInfo1.getNoRegServiceTimeRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffSearchAndNoServiceRatio1 = screenOffInfo1.getSearchAndNoServiceTimeRatio();
            double screenOffPoorSignalRatio1 = screenOffInfo1.getPoorSignalRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffAppResumeCountsPerHour1 = screenOffInfo1.getAppResumeCountsPerHour(
                    (double) delaDuraMs / DateUtils.HOUR_IN_MILLIS);
            double screenOffCsRegRatio1 = screenOffInfo1.getCsRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffPsRegRatio1 = screenOffInfo1.getPsRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffCsNoRegRatio1 = screenOffInfo1.getCsNoRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double screenOffPsNoRegRatio1 = screenOffInfo1.getPsNoRegRatio(delaDuraMs / DateUtils.SECOND_IN_MILLIS);
            double csChangedCountsPerHour1 = screenOffInfo1.getCsChangedCountPerHour((double)(delaDuraMs/DateUtils.SECOND_IN_MILLIS));
            double psChangedCountsPerHour1 = screenOffInfo1.getPsChangedCountPerHour((double)(delaDuraMs/DateUtils.SECOND_IN_MILLIS));
            double cellUpdateCountsPerHour1 = screenOffInfo1.getCellUpdateCountPerHour((double)(delaDuraMs/DateUtils.SECOND_IN_MILLIS));
            double screenOffLteSaRrcRatio1 = screenOffInfo1.getRccConnRatio(delaDuraMs/DateUtils.SECOND_IN_MILLIS);
            double screenOffIdleRatio1 = screenOffInfo1.getIdleRatio(delaDuraMs/DateUtils.SECOND_IN_MILLIS);
            double screenOffRrcCountPerHour1 = screenOffInfo1.getRrcCountPerHour((double)DateUtils.HOUR_IN_MILLIS);

            //disconnected info....
            double nwSwitchCountsDisConn1 = disConnInfo1.getSwitchesPerMinute((double) disConnDuraMs / DateUtils.MINUTE_IN_MILLIS);
            double disConnWifiRatio1 = disConnInfo1.getWifiActiveTimeRatio(disConnDurationMs);
            double disConnRRCAverageDuration1 = disConnInfo1.getRrcAverageDuration();
            double disConnNoRegServiceRatio1 = disConnInfo1.getNoRegServiceTimeRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnSearchAndNoServiceRatio1 = disConnInfo1.getSearchAndNoServiceTimeRatio();
            double disConnPoorSignalRatio1 = disConnInfo1.getPoorSignalRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnAppResumeCountsPerHour1 = disConnInfo1.getAppResumeCountsPerHour(
                    (double) disConnDuraMs / DateUtils.HOUR_IN_MILLIS);
            double disConnCsRegRatio1 = disConnInfo1.getCsRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnPsRegRatio1 = disConnInfo1.getPsRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnCsNoRegRatio1 = disConnInfo1.getCsNoRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disConnPsNoRegRatio1 = disConnInfo1.getPsNoRegRatio(disConnDuraMs / DateUtils.SECOND_IN_MILLIS);
            double disCounnCsChangedCountsPerHour1 = disConnInfo1.getCsChangedCountPerHour((double)(disConnDuraMs/DateUtils.SECOND_IN_MILLIS));
            double disConnPsChangedCountsPerHour1 = disConnInfo1.getPsChangedCountPerHour((double)(disConnDuraMs/DateUtils.SECOND_IN_MILLIS));
            double disConnCellUpdateCountsPerHour1 = disConnInfo1.getCellUpdateCountPerHour((double)(disConnDuraMs/DateUtils.SECOND_IN_MILLIS));
            double disConnLteSaRrcRatio1 = disConnInfo1.getRccConnRatio(disConnDuraMs/DateUtils.SECOND_IN_MILLIS);
            double disConnIdleRatio1 = disConnInfo1.getIdleRatio(disConnDuraMs/DateUtils.SECOND_IN_MILLIS);
            double disConnRrcCountPerHour1 = disConnInfo1.getRrcCountPerHour((double)DateUtils.HOUR_IN_MILLIS);

            // When the snapshot status does not pass the screen-off/on measurement check, both
            // disconnected app-resume rates are zeroed. The screen-off rates used for issue 1507
            // are left as computed.
            if (!Events.isMeasureScreenOffOn(livePowerDataSnapshot.status)) {
                Log.d(TAG, "skip app wake time judge for unsupported time period");
                disConnAppResumeCountsPerHour0 = 0;
                disConnAppResumeCountsPerHour1 = 0;
            }

            List<AppNetWakeInfo> appNetWakeInfos = livePowerDataSnapshot.mpssActivityMetrics.appNetWakeInfoList;
            // The bundle entries written here are read back when issue 1507 is evaluated, so this
            // step must run before that check.
            if (appNetWakeInfos != null) {
                //we only record top 1 app.
                if (appNetWakeInfos.size() > 0) {
                    AppNetWakeInfo info = appNetWakeInfos.get(0);
                    result.bundle.putString("topAppNetWakePackage", info.packageName);
                }
                // only record the per-hour count when measured for at least an hour
                if (delaDuraMs >= DateUtils.HOUR_IN_MILLIS) {
                    // The larger of the two slots' screen-off rates is stored, matching the figure
                    // compared for issue 1507.
                    double maxAppResumeCountsPerHour =
                            Math.max(screenOffAppResumeCountsPerHour0, screenOffAppResumeCountsPerHour1);
                    result.bundle.putDouble("appNetWakeCountPerHour", maxAppResumeCountsPerHour);
                }
            }

            //log event values
            StringBuilder logBuilder = new StringBuilder();
            // If a format conversion fails, the stack trace is printed and the lines appended so
            // far are kept. Diagnosis continues either way.
            try {
                logBuilder.append(String.format(
                        Locale.US, "switchCountsPerMinuScreenOff: [%.2f, %.2f](%.2f)",
                        nwSwitchCountsScreenOff0, nwSwitchCountsScreenOff1,
                        (double)mNWSwitchCountsMinuThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "wifiRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffWifiRatio0, screenOffWifiRatio1, mWifiRatioScreenOffThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "rrcAverageDurationScreenOff: [%.2f, %.2f]",
                        screenOffRRCAverageDuration0, screenOffRRCAverageDuration1));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "noRegServiceTimeRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffNoRegRatio0, screenOffNoRegRatio1, mNoRegServiceTimeRatioScreenOffThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "searchAndNoServiceTimeRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffSearchAndNoServiceRatio0, screenOffSearchAndNoServiceRatio1, mSearchAndNoServiceTimeRatioDisConnThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "poorSignalRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffPoorSignalRatio0, screenOffPoorSignalRatio1, mPoorSignalRatioThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "appResumeCountsPerHourScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffAppResumeCountsPerHour0, screenOffAppResumeCountsPerHour1, (double) mAppResumeCountsPerHourScreenOffThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "csRegRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffCsRegRatio0, screenOffCsRegRatio1, mCsRegRatioGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "psRegRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffPsRegRatio0, screenOffPsRegRatio1, mPsRegRatioGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "csNoRegRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffCsNoRegRatio0, screenOffCsNoRegRatio1, mCsRegRationNotGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "psNoRegRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffPsNoRegRatio0, screenOffPsNoRegRatio1, mPsRegRatioNotGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "csChangedCountPerHourScreenOff: [%.2f, %.2f](%.2f)",
                        csChangedCountsPerHour0, csChangedCountsPerHour1, (double)mHighCsChangeCountPerHourThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "psChangedCountPerHourScreenOff: [%.2f, %.2f](%.2f)",
                        psChangedCountsPerHour0, psChangedCountsPerHour1, (double)mHighPsChangeCountPerHourThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "cellUpdateCountPerHourScreenOff: [%.2f, %.2f](%.2f)",
                        cellUpdateCountsPerHour0, cellUpdateCountsPerHour1, (double)mHighCellUpdateAndIratCountPerHourThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "rccConnRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffLteSaRrcRatio0, screenOffLteSaRrcRatio1, mLongLteSaRrcConnTScreenOffRatioThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "idleRatioScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffIdleRatio0, screenOffIdleRatio1, mIdleRatioThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "rrcCountPerHourScreenOff: [%.2f, %.2f](%.2f)",
                        screenOffRrcCountPerHour0, screenOffRrcCountPerHour1, 10.0f));
                logBuilder.append("\n");

                //disconnected info....
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "switchCountsDisConnected: [%.2f, %.2f]",
                        nwSwitchCountsDisConn0, nwSwitchCountsDisConn1));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "wifiRatioDisConnected: [%.2f, %.2f](%.2f)",
                        disConnWifiRatio0, disConnWifiRatio1, mWifiRatioDisConnThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "rrcAverageDurationDisConnected: [%.2f, %.2f](%.2f)",
                        disConnRRCAverageDuration0, disConnRRCAverageDuration1, (double)mRRCAverageDurationDisConnThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "noRegServiceTimeRatioDisConnected: [%.2f, %.2f]",
                        disConnNoRegServiceRatio0, disConnNoRegServiceRatio1));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "searchAndNoServiceTimeRatioDisConnected: [%.2f, %.2f]",
                        disConnSearchAndNoServiceRatio0, disConnSearchAndNoServiceRatio1));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "poorSignalRatioDisConnected: [%.2f, %.2f]",
                        disConnPoorSignalRatio0, disConnPoorSignalRatio1));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "appResumeCountsPerHourDisConnected: [%.2f, %.2f]",
                        disConnAppResumeCountsPerHour0, disConnAppResumeCountsPerHour1));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "csRegRatioDisConnected: [%.2f, %.2f](%.2f)",
                        disConnCsRegRatio0, disConnCsRegRatio1, mCsRegRatioGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "psRegRatioDisConnected: [%.2f, %.2f](%.2f)",
                        disConnPsRegRatio0, disConnPsRegRatio1, mPsRegRatioGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "csNoRegRatioDisConnected: [%.2f, %.2f](%.2f)",
                        disConnCsNoRegRatio0, disConnCsNoRegRatio1, mCsRegRationNotGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "psNoRegRatioDisConnected: [%.2f, %.2f](%.2f)",
                        disConnPsNoRegRatio0, disConnPsNoRegRatio1, mPsRegRatioNotGoodThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "csChangedCountPerHourDisConnected: [%.2f, %.2f](%.2f)",
                        disCounnCsChangedCountsPerHour0, disCounnCsChangedCountsPerHour1, (double)mHighCsChangeCountPerHourThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "psChangedCountPerHourDisConnected: [%.2f, %.2f](%.2f)",
                        disConnPsChangedCountsPerHour0, disConnPsChangedCountsPerHour1, (double)mHighPsChangeCountPerHourThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "cellUpdateCountPerHourDisConnected: [%.2f, %.2f](%.2f)",
                        disConnCellUpdateCountsPerHour0, disConnCellUpdateCountsPerHour1, (double)mHighCellUpdateAndIratCountPerHourThreshold));
                logBuilder.append("\n");

                logBuilder.append(String.format(
                        Locale.US, "rccConnRatioDisConnected: [%.2f, %.2f](%.2f)",
                        disConnLteSaRrcRatio0, disConnLteSaRrcRatio1, mLongLteSaRrcConnTScreenOffRatioThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "idleRatioDisConnected: [%.2f, %.2f](%.2f)",
                        disConnIdleRatio0, disConnIdleRatio1, mIdleRatioThreshold));
                logBuilder.append("\n");
                logBuilder.append(String.format(
                        Locale.US, "rrcCountPerHourDisConnected: [%.2f, %.2f](%.2f)",
                        disConnRrcCountPerHour0, disConnRrcCountPerHour1, 10.0f));
                logBuilder.append("\n");

            } catch (IllegalFormatConversionException e) {
                e.printStackTrace();
            }

            //mpss issue detect....
            if (Math.max(screenOffAppResumeCountsPerHour0, screenOffAppResumeCountsPerHour1)
                    > mAppResumeCountsPerHourScreenOffThreshold) {
                issueList.add(1507);

                // Reads back the values stored earlier, with "" and 0 as fallbacks. A window under
                // an hour therefore never sets the mass-message flag, because the count reads as
                // 0.
                String topAppNetWakePackage = result.bundle.getString("topAppNetWakePackage", "");
                double appNetWakeCountPerHour = result.bundle.getDouble("appNetWakeCountPerHour", 0.f);
                Log.d(TAG, "netwake:" + topAppNetWakePackage + "/" + appNetWakeCountPerHour);
                // The flag is set only when the top waking package equals this fixed name. The
                // per-hour count must also reach five times the resume threshold, 40 * 5 = 200
                // with the default.
                if ("com.tencent.mm".equals(topAppNetWakePackage)) {
                    if (appNetWakeCountPerHour >= mAppResumeCountsPerHourScreenOffThreshold*5) {
                        result.bundle.putBoolean("isMassMessageRcvScene", true);
                    }
                }
            }

            // All cellular checks are skipped when the slot-0 entry reports no SIM.
            if (simCount > 0) { //support cellular
                // Registration counts as good if both SIMs exceed the CS and PS bars (minimum of
                // the two) when two SIMs are reported, or the better slot does (maximum) when one
                // is. For example, with two SIMs and CS ratios 0.97 and 0.90, the minimum 0.90
                // fails the 0.95 bar and control moves to the else branch.
                if ((simCount == 2 &&
                        Math.min(screenOffCsRegRatio0, screenOffCsRegRatio1) > mCsRegRatioGoodThreshold &&
                        Math.min(screenOffPsRegRatio0, screenOffPsRegRatio1) > mPsRegRatioGoodThreshold) ||
                        (simCount == 1 && Math.max(screenOffCsRegRatio0, screenOffCsRegRatio1) > mCsRegRatioGoodThreshold &&
                                Math.max(screenOffPsRegRatio0, screenOffPsRegRatio1) > mPsRegRatioGoodThreshold)) {
                    //if network is good enough
                    //a. judge ril call status changed count first
                    if (Math.max(csChangedCountsPerHour0, csChangedCountsPerHour1) > mHighCsChangeCountPerHourThreshold) {
                        issueList.add(1508);
                    }
                    //b.judge ril call cell upadte changed count
                    if(Math.max(cellUpdateCountsPerHour0, cellUpdateCountsPerHour1)>mHighCellUpdateAndIratCountPerHourThreshold){
                        issueList.add(1502);
                    }
                    //A Lower appResume, means lower wake up count.
                    //B Lower ril cell updated count, means lower related events.
                    //3. LTE SA device!!!
                    if(Math.max(screenOffLteSaRrcRatio0, screenOffLteSaRrcRatio1)>mLongLteSaRrcConnTScreenOffRatioThreshold){
                        // The resume side of this test uses only the slot-0 screen-off figure,
                        // while the cell-update side takes the maximum of both slots. Both must
                        // fall below their low bars.
                        if(screenOffAppResumeCountsPerHour0 < mLowAppInOutWakeCountPerHourThreshold  &&
                                Math.max(cellUpdateCountsPerHour0, cellUpdateCountsPerHour1)
                                        < mLowCellUpdateAndIratCountPerHourThreshold){
                            issueList.add(1509);
                        }
                    }
                    //4. judge whether the network is idle.
                    if(Math.max(screenOffIdleRatio0, screenOffIdleRatio1)>mIdleRatioThreshold){
                        issueList.add(1503);
                    }
                    //5. high disconnected current
                    if (isNetWorkDisConnectedCurrentHigh(disConnDuraMs, disConnCurMa)) {
                        if (Math.max(disConnRRCAverageDuration0, disConnRRCAverageDuration1)>mRRCAverageDurationDisConnThreshold) {
                            issueList.add(1504);
                        }
                        if(Math.max(screenOffRrcCountPerHour0, screenOffRrcCountPerHour1)>10.0){
                            issueList.add(1504);
                        }
                        // LTE RRC connected time ratio in screen off,more than 30%
                        if(Math.max(screenOffLteSaRrcRatio0, screenOffLteSaRrcRatio1)>0.3){
                            issueList.add(1510);
                        }
                    }

                } else if (Math.max(screenOffCsNoRegRatio0, screenOffCsNoRegRatio1) > mCsNoRegRatioThreshold
                                || Math.max(screenOffPsNoRegRatio0, screenOffPsNoRegRatio1) > mCsNoRegRatioThreshold) { //if the signal is nor good
                    issueList.add(1505);
                }
            }
            // The per-app wake list is appended after the metric lines, so it also ends up in
            // extraInfo, and is handed to the uploader.
            if(livePowerDataSnapshot.mpssActivityMetrics.appNetWakeInfoList!=null){
                logBuilder.append("AppNetWakeInfo:\n");
                for(AppNetWakeInfo info : livePowerDataSnapshot.mpssActivityMetrics.appNetWakeInfoList){
                    logBuilder.append(info.toString());
                    logBuilder.append("\n");
                }
                StandbyKeyDataUploader.getInstance().fillAppNetWakeStatsKeyData(livePowerDataSnapshot.mpssActivityMetrics);
            }


            Log.d(TAG, logBuilder.toString());
            result.extraInfo = logBuilder.toString();

            //if calculated current is very low, attribute the lost power to telephony events
            TelephonyEvent telephonyEvent = NetworkUtils.convertToTelephonyEvent(
                    livePowerDataSnapshot.mpssActivityMetrics.oplusTelephonyEvents);
            double minusCurrent = NetworkUtils.getTelephonyPowerLostReflect(mContext);

            StandbyCurrentInfo standbyCurrentInfo = StandbyCurrentCalculator.calculate(livePowerDataSnapshot);
            BaseCurrents baseCurrents = OplusPowerProfile.getInstance().getBaseCurrents();
            // Telephony codes are considered only when the calculated current, excluding known
            // power loss, sits at or below base current plus the common delta. For example, base
            // 5.0 and delta 1.0 give an upper bound of 6.0 mA.
            if (standbyCurrentInfo.realCurrentWithoutPowerLostKnown <= (baseCurrents.mBaseCurrent
                    + baseCurrents.mCommonDiffDelta)) {
                // The chain is checked in a fixed priority order and at most one of codes 11 to 15
                // is added: data calls first, then no-service time, reselect cycles, SMS sends and
                // NITZ count.
                if( minusCurrent > 0 && telephonyEvent != null){
                    if (telephonyEvent.dataCallCount > 0) {
                        issueList.add(11);
                    } else if (telephonyEvent.noServiceTime > 0) {
                        issueList.add(12);
                    } else if (telephonyEvent.reselectCycle > 0) {
                        issueList.add(13);
                    } else if (telephonyEvent.smsSendCount > 0) {
                        issueList.add(14);
                    } else if (telephonyEvent.nitzCount > 0) {
                        issueList.add(15);
                    }
                }
            }

            // The issue list is passed in the order the checks added codes, and the first-type
            // value uploaded next is read from the built result.
            buildEventIds(result, issueList);
            StandbyKeyDataUploader.getInstance().put("NetWorkDiagnosekIssueType", result.getFirstType());

            // The modem counters are uploaded only when a telephony event was converted. The
            // power-lost figure below is uploaded in every case.
            if(telephonyEvent!=null){
                StandbyKeyDataUploader.getInstance().put("ModemSearchCount", telephonyEvent.modemSearchCount);
                StandbyKeyDataUploader.getInstance().put("CdmaFailedCount", telephonyEvent.cdmaFailedCount);
                StandbyKeyDataUploader.getInstance().put("SearchCdmaCount" , telephonyEvent.modemSearchCount);

                StandbyKeyDataUploader.getInstance().put("ModemRrcCount", telephonyEvent.modemRrcCount);
                StandbyKeyDataUploader.getInstance().put("ModemRrcDuration", telephonyEvent.modemRrcDuration);
                StandbyKeyDataUploader.getInstance().put("ModemRilTopMsg", telephonyEvent.modemRilTopMsg);
            }
            StandbyKeyDataUploader.getInstance().put("PowerLostByTelephone", minusCurrent);
            // Each of the four activity entries is uploaded as its toString text under its own
            // key.
            StandbyKeyDataUploader.getInstance().put("MpssSrfActivityInfo0", screenOffInfo0!=null?screenOffInfo0.toString():"null");
            StandbyKeyDataUploader.getInstance().put("MpssSrfActivityInfo1", screenOffInfo1!=null?screenOffInfo1.toString():"null");
            StandbyKeyDataUploader.getInstance().put("MpssDisconnActivityInfo0", disConnInfo0!=null?disConnInfo0.toString():"null");
            StandbyKeyDataUploader.getInstance().put("MpssDisconnActivityInfo1", disConnInfo1!=null?disConnInfo1.toString():"null");

        }

        return result;
    }

    /**
     * A null or empty string leaves every threshold unchanged. A malformed string is logged and
     * likewise changes nothing. Once parsing succeeds, every threshold read below is reassigned,
     * so a key missing from the new string reverts to its DEF_ value, not to the previous setting.
     * For example, 12 from an earlier string becomes 10 again when
     * HighCsChangeCountPerHourThreshold is absent.
     */
    public void updateSettings(String settings) {
        Log.d(TAG, "updateSettings: "+settings);
        if(!TextUtils.isEmpty(settings)) {

            try {
                mSettingParser.setString(settings);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "updateSettings IllegalArgumentException");
                return;
            }

            // getLong, getInt and getFloat each return the supplied default when the key is absent
            // or its value does not parse as that type.
            mNWSwitchCountsMinuThreshold = mSettingParser.getLong(KEY_NW_SWITCH_COUNTS_MINU_THR, DEF_NW_SWITCH_COUNTS_MINU_THR);
            mWifiRatioDisConnThreshold = mSettingParser.getFloat(KEY_WIFI_RATIO_DISCONN_THR, DEF_WIFI_RATIO_DISCONN_THR);
            mRRCAverageDurationDisConnThreshold = mSettingParser.getInt(KEY_RRC_AVERAGE_DURATION_DISCONN_THR, DEF_RRC_AVERAGE_DURATION_DISCONN_THR);
            mNoRegServiceTimeRatioDisConnThreshold = mSettingParser.getFloat(KEY_NO_REG_SERVICE_TIME_RATIO_DISCONN_THR, DEF_NO_REG_SERVICE_TIME_RATIO_DISCONN_THR);
            mPoorSignalRatioThreshold = mSettingParser.getFloat(KEY_POOR_SIGNAL_RATIO_THR, DEF_POOR_SIGNAL_RATIO_THR);
            mSearchAndNoServiceTimeRatioDisConnThreshold = mSettingParser.getFloat(KEY_SEARCH_AND_NO_SERVICE_TIME_RATIO_DISCONN_THR, DEF_SEARCH_AND_NO_SERVICE_TIME_RATIO_DISCONN_THR);
            mWifiRatioScreenOffThreshold = mSettingParser.getFloat(KEY_WIFI_RATIO_SCREEN_OFF_THR, DEF_WIFI_RATIO_SCREEN_OFF_THR);
            mNoRegServiceTimeRatioScreenOffThreshold = mSettingParser.getFloat(KEY_NO_REG_SERVICE_TIME_RATIO_SCREEN_OFF_THR, DEF_NO_REG_SERVICE_TIME_RATIO_SCREEN_OFF_THR);
            mAppResumeCountsPerHourScreenOffThreshold = mSettingParser.getInt(KEY_APP_RESUME_COUNTS_PER_HOUR_SCREEN_OFF_THR, DEF_APP_RESUME_COUNTS_PER_HOUR_SCREEN_OFF_THR);
            mHighDisConnectedCurrentThreshold = mSettingParser.getFloat(KEY_HIGH_DISCONNECTED_CURRENT_THR, DEF_HIGH_DISCONNECTED_CURRENT_THR);
            mHighConnectedCurrentThreshold = mSettingParser.getFloat(KEY_HIGH_CONNECTED_CURRENT_THR, DEF_HIGH_CONNECTED_CURRENT_THR);
            mCsRegRatioGoodThreshold = mSettingParser.getFloat(KEY_CS_REG_RATIO_GOOD_THR, DEF_CS_REG_RATIO_GOOD_THR);
            mPsRegRatioGoodThreshold = mSettingParser.getFloat(KEY_PS_REG_RATIO_GOOD_THR, DEF_PS_REG_RATIO_GOOD_THR);
            mCsRegRationNotGoodThreshold = mSettingParser.getFloat(KEY_CS_REG_RATIO_NOT_GOOD_THR, DEF_CS_REG_RATIO_NOT_GOOD_THR);
            mPsRegRatioNotGoodThreshold = mSettingParser.getFloat(KEY_PS_REG_RATIO_NOT_GOOD_THR, DEF_PS_REG_RATIO_NOT_GOOD_THR);
            mHighCsChangeCountPerHourThreshold = mSettingParser.getInt(KEY_HIGH_CS_CHANGE_COUNT_PER_HOUR_THR, DEF_HIGH_CS_CHANGE_COUNT_PER_HOUR_THR);
            mHighPsChangeCountPerHourThreshold = mSettingParser.getInt(KEY_HIGH_PS_CHANGE_COUNT_PER_HOUR_THR, DEF_HIGH_PS_CHANGE_COUNT_PER_HOUR_THR);
            mHighCellUpdateAndIratCountPerHourThreshold = mSettingParser.getInt(KEY_HIGH_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR, DEF_HIGH_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR);
            mLongLteSaRrcConnTScreenOffRatioThreshold = mSettingParser.getFloat(KEY_LONG_LTE_SA_RRC_CONNT_SCREEN_OFF_RATIO_THR, DEF_LONG_LTE_SA_RRC_CONNT_SCREENOFF_RATIO_THR);
            // Integer results are stored in double fields here, so 5 becomes 5.0 for the later
            // comparisons.
            mLowAppInOutWakeCountPerHourThreshold = mSettingParser.getInt(KEY_LOW_APP_INOUT_WAKE_COUNT_PER_HOUR_THR, DEF_LOW_APP_INOUT_WAKE_COUNT_PER_HOUR_THR);
            mLowCellUpdateAndIratCountPerHourThreshold = mSettingParser.getInt(KEY_LOW_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR, DEF_LOW_CELL_UPDATE_AND_IRAT_COUNT_PER_HOUR_THR);
            mIdleRatioThreshold = mSettingParser.getFloat(KEY_LONG_IDLE_RATIO_THR, DEF_IDLE_RATIO_THR);

            // Only the first eleven thresholds are written to this log line.
            String configLog = "";
            configLog += "mNWSwitchCountsMinuThreshold:"+mNWSwitchCountsMinuThreshold+"\n";
            configLog += "mWifiRatioDisConnThreshold:"+mWifiRatioDisConnThreshold+"\n";
            configLog += "mRRCAverageDurationDisConnThreshold:"+mRRCAverageDurationDisConnThreshold+"\n";
            configLog += "mNoRegServiceTimeRatioDisConnThreshold:"+mNoRegServiceTimeRatioDisConnThreshold+"\n";
            configLog += "mPoorSignalRatioThreshold:"+mPoorSignalRatioThreshold+"\n";
            configLog += "mSearchAndNoServiceTimeRatioDisConnThreshold:"+mSearchAndNoServiceTimeRatioDisConnThreshold+"\n";
            configLog += "mWifiRatioScreenOffThreshold:"+mWifiRatioScreenOffThreshold+"\n";
            configLog += "mNoRegServiceTimeRatioScreenOffThreshold:"+mNoRegServiceTimeRatioScreenOffThreshold+"\n";
            configLog += "mAppResumeCountsPerHourScreenOffThreshold:"+mAppResumeCountsPerHourScreenOffThreshold+"\n";
            configLog += "mHighDisConnectedCurrentThreshold:"+mHighDisConnectedCurrentThreshold+"\n";
            configLog += "mHighConnectedCurrentThreshold:"+mHighConnectedCurrentThreshold+"\n";
            Log.d(TAG, ""+configLog);
        }
    }
}
