/*
 * Holds the tunable thresholds, time windows, storage limits and feature switches of the power
 * statistics code in one lazily created shared instance. It also decides whether a diagnosis
 * result should be kept out of statistics. Callers get the instance through getInstance and call
 * init with a Context before any method that reads shared preferences, the log template manager or
 * the allowlist helper. They then push configuration in through the setters and read it back
 * through the getters. A static debug flag is shared by every caller, and while it is set many
 * getters return fixed short values instead of the stored ones. Two integer lists, the excluded
 * issue types and the modem types needing further classification, are seeded in the constructor
 * and can be replaced wholesale from comma-separated strings.
 */
package com.oplus.powermonitor.powerstats;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.PowerLogTemplateManager;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.ploy.PowerMonitorWhiteListManager;
import com.oplus.powermonitor.powerstats.utils.AppCategoryHelper;
import com.oplus.powermonitor.powerstats.utils.PowerAllowlistHelpler;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The constructor is private, so the single instance from getInstance is the only one, and a
 * setter call on it changes what every reader of that instance sees.
 */
public class PolicyManager {
    /**
     * The constructor passes a literal with the same contents rather than this constant, so a
     * change here alone does not alter the list built at construction.
     */
    public static final String DEF_NEED_FURTHER_CLASI_TYPES = "120,122,1410,1411,1412,1413,11,12,13,14,141";
    /**
     * getHighCurrentThresholdScreenOffStepDrain returns this same value in debug mode, written
     * there as a literal.
     */
    private static final double DEBUG_MODE_CURRENT = -9999.0D;
    public static final String TAG = "PolicyManager";

    /**
     * Static and assigned only by init, so it is null until init runs; dump, the shared-preference
     * getters and getMutiSubsystemMatchRules all read it.
     */
    private static Context sContext;

    /**
     * Static, so enabling it through any caller affects all of them; the getters that check it
     * return substitutes while the stored fields keep their values and come back once it is
     * cleared.
     */
    private static boolean sDebugMode;
    private static PolicyManager sPolice;
    /**
     * Assigned only in init; isInExcludeFromStatList(DiasResult) calls refreshList on it, so init
     * must have run before that method is used.
     */
    private PowerAllowlistHelpler sPowerAllowlistHelpler;
    private long mMinScreenOffPowerMeasureDuration = 180000L;
    private boolean mSavePlainText = true;

    private int mForceClearnPeriodDay = 3;
    private long mMinReportKeyDataDuration = 18000000;

    private int mMaxHistoryFilesCount = 1000;
    /**
     * The default is 100 * 1024 * 1024 bytes, and the storage floor below is 10 * 1024 * 1024.
     */
    private long mMaxPowerDataFilesStorageSize = 104857600L;
    private long mMinPowerDataDirStorageCapLimit = 10485760L;
    private long mMinScreenOffCatchLogDelayTime = 1800000L;
    /**
     * isLowPowerMonitorVersion compares this with 300, so the default 200 counts as low until a
     * setter raises it.
     */
    private int mPowerMonitorVersion = 200;
    /**
     * The defaults here are 40 * 1024 * 1024 for Wi-Fi and 20 * 1024 * 1024 for mobile; the debug
     * getters substitute ten times these values.
     */
    private long mWifiDownloadTrafficThresholdPerHour = 41943040L;
    private long mMobileDownloadTrafficThresholdPerHour = 20971520L;
    private boolean mUseObrainChannel = false;
    private long mScreenOffActionDelayTime = 60000L;
    private long mMinScreenOffDurationForCatchLog = 3600000L;
    private boolean mWorkOnlyScreenOff = true;
    private boolean mUseOplusBatteryData = true;
    private int mBatteryLevelDropCatchUpTimesThreshold = 2;
    private long mMinModemDiasEffectTime = 3600000L;
    private double mBatteryCapacityMaxError = 250.0D;


    private double mHighCurrentThresholdScreenOff = 50.0D;
    private double mHighCurrentThresholdScreenOffStepDrain = 50.0D;

    private double mTriggerDumpCurrentThreshold = 60.0D;
    private double mApUpRatioHightThreshold = 20.0D;

    private double mMpssSuspendRatioLowThreshold = 70.0D;

    private double mAdspSuspendRatioLowThreshold = 90.0D;

    private double mSlpiSuspendRatioLowThreshold = 90.0D;

    private double mCdspSuspendRatioLowThreshold = 90.0D;

    private double mApSuspendRatioLowThreshold = 80.0D;

    private double mSubSystemExepCurrentThreshold = 500.0D;

    private double mMpssSubSystemExepCurrentThreshold = 200.0D;

    private double mLongAodRatioThre = 0.5D;
    private double mPersistentStatePercent = 50.0D;

    private long mApResumeCountAveHourThreshold = 20L;

    private long mStartMonitorTimeMinuDuring = 60L;
    /**
     * Field initializers run in declaration order, so the minute count above must be declared
     * first; 60 * 60000 gives 3600000. setStartMonitorTime later overwrites this product directly
     * and leaves the minute count as it was.
     */
    private long mStartMonitorTime = this.mStartMonitorTimeMinuDuring * 60000;

    private long mStartSnapShotTimeMinuDuring = 240L;
    /**
     * Derived the same way: 240 * 60000 gives 14400000, and setStartSnapShotTime overwrites it
     * without touching the minute count.
     */
    private long mStartSnapShotTime = this.mStartSnapShotTimeMinuDuring * 60000;

    private long mStartPowerMonitorTime = 900000L;


    private long mSampleTimeThreshold = 18000000L;


    private boolean mReadThroughHidl = true;

    private boolean mTriggerDumpSwitch = false;

    private boolean mEnableBackUpOlcLog = false;

    private int mStringEncodeType = 0;

    private boolean mEnableUploadPowerKeyData = true;
    private boolean mEnableCollectDcsLogFeature = true;
    private double mBatteryLevelJumpCurrentThreshold = 2500.0D;
    private double mSubsystemWarningCurrentThreshold = 60.0D;
    private double mStandbyWarningCurrent = 60.0D;
    private double mMinTemperatureImpactFcc = 100.0D;
    private long mScreenOffSnapShotDiagnosisTriggerTime = 3600000L;
    private long mScreenOffSnapShotDiagnosisInterval = 3600000L;
    private long mScreenOffCatSnapShotLogInterval = 3600000L;
    private boolean mStopSelfWhenSrnIdle = true;
    /**
     * Holds Integer values; updateFutherClassifyTypeList replaces it with a new list each time
     * rather than editing it in place.
     */
    private List mModemFurtherClassifyTypeList = new ArrayList();
    private boolean mEnableAppTcpWakeWhiteList = true;
    private boolean mModemFurtherClassifyFeatureEnabled = true;

    private boolean mExcludeConsumeBcOnShortSrf = true;
    private double mCommonLogOnDeltaMa = 2.0D;
    private boolean mExcludeFccDrop = false;
    /**
     * The float literal is widened to double, so the stored value is about 0.800000012 rather than
     * exactly 0.8.
     */
    private double mFccDropImpactRatio = 0.8F;
    /**
     * Seeded in the constructor and replaced by parseExcludeFromStatIssueTypeList; both
     * isInExcludeFromStatList overloads and dump read it.
     */
    private ArrayList mExcludeFromStatIssueTypeList = new ArrayList();
    /**
     * Assigned in the constructor and consulted only by the 1507 branch of
     * isInExcludeFromStatList(DiasResult).
     */
    private AppCategoryHelper sAppAppCategory;

    private PolicyManager() {
        // The field initializer has already created the list, so this branch always runs; the 21
        // seeded types make isInExcludeFromStatList return true for them until
        // parseExcludeFromStatIssueTypeList replaces the list.
        if (this.mExcludeFromStatIssueTypeList != null) {
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(4));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(2));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(30));

            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(1));

            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(6));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(3));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(7));

            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(8));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(9));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(10));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(31));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(32));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(33));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(34));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(35));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(36));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(37));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(39));
            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(401));
        this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(400));

            this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(-999));
        }
        // Builds the modem classification list with eleven positive entries from the default
        // string.
        updateFutherClassifyTypeList("120,122,1410,1411,1412,1413,11,12,13,14,141");

        this.sAppAppCategory = AppCategoryHelper.getInstance();
    }

    /**
     * Creation happens under the class lock, so concurrent first calls still produce one instance;
     * no Context is available here, which is why init is a separate step.
     */
    public static synchronized PolicyManager getInstance() {
        if (sPolice == null) {
            sPolice = new PolicyManager();
        }
        return sPolice;
    }

    /**
     * Prints the stored fields directly, not the debug substitutes the getters return, so while
     * debug mode is on this output can differ from what callers actually receive.
     */
    public void dump(PrintWriter pw) {
        pw.println("MinScreenOffPowerStatIntervalTime:" + this.mMinScreenOffPowerMeasureDuration);
        pw.println("SavePlainText:" + this.mSavePlainText);
        pw.println("ForceClearnPeriodDay:" + this.mForceClearnPeriodDay);
        pw.println("MinReportKeyDataIntervalTime:" + this.mMinReportKeyDataDuration);
        pw.println("MaxHistoryFilesCount:" + this.mMaxHistoryFilesCount);
        pw.println("MaxPowerDataFilesStorageSize:" + this.mMaxPowerDataFilesStorageSize);
        pw.println("MinStorageCapLimit:" + this.mMinPowerDataDirStorageCapLimit);
        pw.println("UseObrainChannel:" + this.mUseObrainChannel);
        pw.println("ScreenOffActionDelayTime:" + this.mScreenOffActionDelayTime);
        pw.println("BatteryCapacityMaxError:" + this.mBatteryCapacityMaxError);
        pw.println("HighCurrentThresholdScreenOff:" + this.mHighCurrentThresholdScreenOff);
        pw.println("HighCurrentThresholdScreenOffStepDrain:" + this.mHighCurrentThresholdScreenOffStepDrain);
        pw.println("TriggerDumpCurrentThreshold:" + this.mTriggerDumpCurrentThreshold);
        pw.println("ApUpRatioHightThreshold:" + this.mApUpRatioHightThreshold);
        pw.println("MpssSuspendRatioLowThreshold:" + this.mMpssSuspendRatioLowThreshold);
        pw.println("AdspSuspendRatioLowThreshold:" + this.mAdspSuspendRatioLowThreshold);
        pw.println("SlpiSuspendRatioLowThreshold:" + this.mSlpiSuspendRatioLowThreshold);
        pw.println("CdspSuspendRatioLowThreshold:" + this.mCdspSuspendRatioLowThreshold);
        pw.println("ApSuspendRatioLowThreshold:" + this.mApSuspendRatioLowThreshold);
        pw.println("SubSystemExepCurrentThreshold:" + this.mSubSystemExepCurrentThreshold);
        pw.println("MpssSubSystemExepCurrentThreshold:" + this.mMpssSubSystemExepCurrentThreshold);
        pw.println("LongAodRatioThre:" + this.mLongAodRatioThre);
        pw.println("ApResumeCountAveHourThreshold:" + this.mApResumeCountAveHourThreshold);
        pw.println("StartMonitorTimeMinuDuring:" + this.mStartMonitorTimeMinuDuring);
        pw.println("StartMonitorTime:" + this.mStartMonitorTime);
        pw.println("StartSnapShotTimeMinuDuring:" + this.mStartSnapShotTimeMinuDuring);
        pw.println("StartSnapShotTime:" + this.mStartSnapShotTime);
        pw.println("StartPowerMonitorTime:" + this.mStartPowerMonitorTime);
        pw.println("SampleTimeThreshold:" + this.mSampleTimeThreshold);
        pw.println("ReadThroughHidl:" + this.mReadThroughHidl);
        pw.println("TriggerDumpSwitch:" + this.mTriggerDumpSwitch);
        pw.println("StringEncodeType:" + this.mStringEncodeType);

        // Entries are joined with a trailing space, so a list of 4 and 2 prints "4 2 "; the line
        // is left out entirely when the list is empty.
        if (this.mExcludeFromStatIssueTypeList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator localIterator = this.mExcludeFromStatIssueTypeList.iterator();
            while (localIterator.hasNext()) {
                Integer i = (Integer) localIterator.next();
                sb.append(i + " ");
            }

            pw.println("ExcludeFromStatIssueTypeList:" + sb.toString());
        }

        // Reads through the static Context, so dump needs init to have run first.
        pw.println("LastDailyCheckTime:" + SharedPrefHelper.getString(sContext, "LastDailyCheckTime", ""));
    }

    public double getAdspSuspendRatioLowThreshold() {
        return this.mAdspSuspendRatioLowThreshold;
    }

    public long getApResumeCountAveHourThreshold() {
        return this.mApResumeCountAveHourThreshold;
    }

    public double getApSuspendRatioLowThreshold() {
        return this.mApSuspendRatioLowThreshold;
    }

    public double getApUpRatioHightThreshold() {
        return this.mApUpRatioHightThreshold;
    }

    public double getBatteryCapacityMaxError() {
        return this.mBatteryCapacityMaxError;
    }

    public int getBatteryLevelDropCatchUpTimesThreshold() {
        return this.mBatteryLevelDropCatchUpTimesThreshold;
    }

    public double getBatteryLevelJumpCurrentThreshold() {
        return this.mBatteryLevelJumpCurrentThreshold;
    }

    public double getCdspSuspendRatioLowThreshold() {
        return this.mCdspSuspendRatioLowThreshold;
    }

    public double getCommonLogOnDeltaMa() {
        return this.mCommonLogOnDeltaMa;
    }

    public long getConsumeBcOnShortSrf(int shortStandbyTime) {
        // Returns the long stored under this key, or 0 when none has been written; it needs the
        // Context set by init.
        return SharedPrefHelper.getLong(sContext, "ConsumeBcOnShortSrf", 0L);
    }

    public double getFccDropImpactRatio() {
        return this.mFccDropImpactRatio;
    }

    public int getForceClearnPeriodDay() {
        return this.mForceClearnPeriodDay;
    }

    public double getHighCurrentThresholdScreenOff() {
        return this.mHighCurrentThresholdScreenOff;
    }

    public double getHighCurrentThresholdScreenOffStepDrain() {
        // In debug mode this returns -9999.0 whatever value was stored through the setter.
        if (!sDebugMode) {
            return this.mHighCurrentThresholdScreenOffStepDrain;
        }
        return -9999.0D;
    }

    public double getLongAodRatioThre() {
        return this.mLongAodRatioThre;
    }

    public int getMaxHistoryFilesCount() {
        return this.mMaxHistoryFilesCount;
    }

    public long getMaxPowerDataFilesStorageSize() {
        return this.mMaxPowerDataFilesStorageSize;
    }

    public long getMinModemDiasEffectTime() {
        // The debug substitute 3600000 equals the field's default, so debug mode only makes a
        // difference here once the setter has changed the field.
        if (!sDebugMode) {
            return this.mMinModemDiasEffectTime;
        }
        return 3600000L;
    }

    public long getMinPowerDataDirStorageCapLimit() {
        return this.mMinPowerDataDirStorageCapLimit;
    }

    public long getMinReportKeyDataDuration() {
        // In debug mode the default 18000000 is replaced by 60000, so key data can be reported
        // much sooner.
        if (!sDebugMode) {
            return this.mMinReportKeyDataDuration;
        }
        return 60000L;
    }

    public long getMinScreenOffCatchLogDelayTime() {
        if (!sDebugMode) {
            return this.mMinScreenOffCatchLogDelayTime;
        }
        return 60000L;
    }

    public long getMinScreenOffDurationForCatchLog() {
        if (!sDebugMode) {
            return this.mMinScreenOffDurationForCatchLog;
        }
        return 60000L;
    }

    public long getMinScreenOffPowerMeasureDuration() {
        if (!sDebugMode) {
            return this.mMinScreenOffPowerMeasureDuration;
        }
        return 60000L;
    }

    public double getMinTemperatureImpactFcc() {
        return this.mMinTemperatureImpactFcc;
    }

    public long getMobileDownloadTrafficThresholdPerHour() {
        // Debug mode substitutes 209715200, which is 200 * 1024 * 1024, in place of the stored
        // threshold.
        if (!sDebugMode) {
            return this.mMobileDownloadTrafficThresholdPerHour;
        }
        return 209715200L;
    }

    public String getMpssConfigParams() {
        // Returns the stored parameter string, or an empty string when nothing was saved; it needs
        // the Context from init.
        return SharedPrefHelper.getString(sContext, "NetworkDiagnoseSetttingParams", "");
    }

    public double getMpssSubSystemExepCurrentThreshold() {
        return this.mMpssSubSystemExepCurrentThreshold;
    }

    public double getMpssSuspendRatioLowThreshold() {
        return this.mMpssSuspendRatioLowThreshold;
    }

    public String getMutiSubsystemMatchRules() {
        // Template rules take priority: each rule is followed by "#", so rules a and b give
        // "a#b#". The stored preference is used only when the template list is null or empty.
        List rules = PowerLogTemplateManager.getInstance(sContext).getMultiSubsystemMatchRules();
        if ((rules != null) && (rules.size() > 0)) {
            StringBuilder sb = new StringBuilder();
            Iterator localIterator = rules.iterator();
            while (localIterator.hasNext()) {
                String tmp = (String) localIterator.next();
                sb.append(tmp + "#");
            }
            return sb.toString();
        }
        return SharedPrefHelper.getString(sContext, "MutiSubsystemMatchRules", "");
    }

    public double getPersistentStatePercent() {
        return this.mPersistentStatePercent;
    }

    public int getPowerMonitorVersion() {
        return this.mPowerMonitorVersion;
    }

    public long getSampleTimeThreshold() {
        if (!sDebugMode) {
            return this.mSampleTimeThreshold;
        }
        return 60000L;
    }

    public long getScreenOffActionDelayTime() {
        // The debug check comes first here and yields 10000, not the 60000 substitute used by the
        // other duration getters.
        if (sDebugMode) {
            return 10000L;
        }
        return this.mScreenOffActionDelayTime;
    }

    public long getScreenOffCatSnapShotLogInterval() {
        if (!sDebugMode) {
            return this.mScreenOffCatSnapShotLogInterval;
        }
        return 60000L;
    }

    public long getScreenOffSnapShotDiagnosisInterval() {
        if (!sDebugMode) {
            return this.mScreenOffSnapShotDiagnosisInterval;
        }
        return 60000L;
    }

    public long getScreenOffSnapShotDiagnosisTriggerTime() {
        if (!sDebugMode) {
            return this.mScreenOffSnapShotDiagnosisTriggerTime;
        }
        return 60000L;
    }

    public double getSlpiSuspendRatioLowThreshold() {
        return this.mSlpiSuspendRatioLowThreshold;
    }

    public double getStandbyWarningCurrent() {
        return this.mStandbyWarningCurrent;
    }

    public long getStartMonitorTime() {
        // In debug mode monitoring can start after 60000 instead of the derived 3600000.
        if (!sDebugMode) {
            return this.mStartMonitorTime;
        }
        return 60000L;
    }

    public long getStartPowerMonitorTime() {
        return this.mStartPowerMonitorTime;
    }

    public long getStartSnapShotTime() {
        // Unlike getStartMonitorTime, this has no debug substitute and always returns the stored
        // value.
        return this.mStartSnapShotTime;
    }

    public int getStringEncodeType() {
        return this.mStringEncodeType;
    }

    public double getSubSystemExepCurrentThreshold() {
        return this.mSubSystemExepCurrentThreshold;
    }

    public double getSubsystemWarningCurrentThreshold() {
        return this.mSubsystemWarningCurrentThreshold;
    }

    public double getTriggerDumpCurrentThreshold() {
        return this.mTriggerDumpCurrentThreshold;
    }

    public long getWifiDownloadTrafficThresholdPerHour() {
        // Debug mode substitutes 419430400, which is 400 * 1024 * 1024, in place of the stored
        // threshold.
        if (!sDebugMode) {
            return this.mWifiDownloadTrafficThresholdPerHour;
        }
        return 419430400L;
    }

    /**
     * Must run before dump, the shared-preference getters, getMutiSubsystemMatchRules and
     * isInExcludeFromStatList(DiasResult); calling it again replaces the static Context and
     * fetches the helper again.
     */
    public void init(Context context) {
        sContext = context;
        this.sPowerAllowlistHelpler = PowerAllowlistHelpler.getInstance(sContext);
    }

    /**
     * elapsedRealtime counts milliseconds since boot including deep sleep, and 600000 is ten
     * minutes, so 599999 gives false and 600000 gives true. Debug mode returns true at once,
     * without the log line.
     */
    public boolean isAllowToWorkSinceBoot() {
        boolean allowToWork = false;
        if (sDebugMode) {
            return true;
        }
        if (SystemClock.elapsedRealtime() >= 600000L) {
            allowToWork = true;
        }
        Log.d(TAG, "isAllowToWorkSinceBoot:" + allowToWork);
        return allowToWork;
    }

    public boolean isCollectDcsLogFeatureEnabled() {
        return this.mEnableCollectDcsLogFeature;
    }

    public boolean isDebugMode() {
        return sDebugMode;
    }

    public boolean isEnableAppTcpWakeWhiteList() {
        return this.mEnableAppTcpWakeWhiteList;
    }

    public boolean isEnableBackUpOlcLog() {
        // Debug mode forces this to true even when the stored switch is off.
        if (!sDebugMode) {
            return this.mEnableBackUpOlcLog;
        }
        return true;
    }

    public boolean isExcludeConsumeBcOnShortSrf() {
        return this.mExcludeConsumeBcOnShortSrf;
    }

    public boolean isExcludeFccDrop() {
        return this.mExcludeFccDrop;
    }

    /**
     * contains boxes eventType and compares with Integer.equals, so 30 matches the seeded entry;
     * the size check only skips the lookup when the list is empty.
     */
    public boolean isInExcludeFromStatList(int eventType) {
        boolean result = false;
        if ((this.mExcludeFromStatIssueTypeList.size() > 0) && (this.mExcludeFromStatIssueTypeList.contains(eventType))) {
            result = true;

        }

        return result;
    }

    /**
     * Returns true when any event type is excluded outright, or when a 1507 or 180 type matches a
     * whitelist. A null result or an empty type array returns false before the allowlist helper is
     * touched.
     */
    public boolean isInExcludeFromStatList(DiasResult diasResult) {
        boolean result = false;
        if (diasResult == null)
            return result;
        if (diasResult.eventTypes.length == 0)
            return result;
        PowerMonitorWhiteListManager wlManager = PowerMonitorWhiteListManager.getInstance();
        // Refreshed once per call, before the loop, so every check in this call sees the current
        // user power whitelist.
        this.sPowerAllowlistHelpler.refreshList();
        for (int type : diasResult.eventTypes) {

            // An excluded type ends the method with true at once, whether or not an earlier
            // whitelist branch has already set result.
            if (isInExcludeFromStatList(type)) {
                return true;
            }
            String packageName;
            switch (type) {
                case 1507:
                    packageName = diasResult.bundle.getString("topAppNetWakePackage");
                    // The result is true only when the package name is non-empty, the TCP wake
                    // whitelist switch is on, and one of three checks holds: app category 0, the
                    // user power whitelist or the GMS whitelist. A match sets result, but the loop
                    // still goes on.
                    if ((!TextUtils.isEmpty(packageName)) && (isEnableAppTcpWakeWhiteList()) && (
                            (this.sAppAppCategory.getAppCategory(packageName) == 0) ||
                                    (this.sPowerAllowlistHelpler.isUserPowerWhitelistApp(packageName)) ||
                                    (PowerMonitorWhiteListManager.getInstance().isInGmsAppWhiteList(packageName)))) {
                        result = true;
                        Log.d(TAG, "topAppNetWakePackage " + packageName);
                    }
                    break;

                case 180:
                    // The default is an empty string, so a missing tag is looked up as "" in both
                    // wakelock whitelists rather than as null.
                    String wakeTag = diasResult.bundle.getString("event_tag", "");
                    if ((wlManager.isInAppWakelockWhiteListList(wakeTag)) ||
                            (wlManager.isInJobWakelockWhiteListList(wakeTag))) {
                        result = true;
                        Log.d(TAG, "white list tag: " + wakeTag);
                    }
                    break;

            }
        }


        // Example: types 180 and 5 with a whitelisted tag give true, because 180 sets result and 5
        // is neither seeded as excluded nor handled by a case. Types 180 and 5 with an unlisted
        // tag give false.
        return result;
    }

    public boolean isInFutherClassifyTypeList(int DIASType) {
        // Boxes the argument and compares it by value against the parsed list, so the result
        // follows the last string given to updateFutherClassifyTypeList.
        return this.mModemFurtherClassifyTypeList.contains(Integer.valueOf(DIASType));
    }

    public boolean isLowPowerMonitorVersion() {
        return this.mPowerMonitorVersion < 300;
    }

    public boolean isModemFurtherClassifyFeatureEnabled() {
        return this.mModemFurtherClassifyFeatureEnabled;
    }

    public boolean isReadThroughHidl() {
        return this.mReadThroughHidl;
    }

    public boolean isSavePlainText() {
        return this.mSavePlainText;
    }

    public boolean isTriggerDumpSwitch() {
        return this.mTriggerDumpSwitch;
    }

    public boolean isUploadPowerKeyDataEnabled() {
        return this.mEnableUploadPowerKeyData;
    }

    public boolean isUseObrainChannel() {
        return this.mUseObrainChannel;
    }

    public boolean isUseOplusBatteryData() {
        return this.mUseOplusBatteryData;
    }

    public boolean isWorkOnlyScreenOff() {
        return this.mWorkOnlyScreenOff;
    }

    public void parseExcludeFromStatIssueTypeList(String eventTypeList) {
        if (eventTypeList == null) {
            return;
        }
        if ("".equals(eventTypeList)) {
            return;
        }
        // The list is replaced only after the null and empty checks, so those inputs keep the old
        // list; any other string discards it, even one holding no valid number.
        this.mExcludeFromStatIssueTypeList = new ArrayList();
        String[] strArray = eventTypeList.split(",");
        int count = strArray.length;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int type = 0;
                try {
                    // parseInt does not trim, so " 4" is rejected and skipped by continue. For
                    // example, "4,x,2" yields 4 and 2, while "x" alone yields an empty list that
                    // matches no type.
                    type = Integer.parseInt(strArray[i]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                Log.d(TAG, "parseExcludeFromStatIssueTypeList:" + type);
                this.mExcludeFromStatIssueTypeList.add(Integer.valueOf(type));
            }
        }
    }

    public void setAdspSuspendRatioLowThreshold(double adspSuspendRatioLowThreshold) {
        this.mAdspSuspendRatioLowThreshold = adspSuspendRatioLowThreshold;
    }

    public void setApResumeCountAveHourThreshold(long apResumeCountAveHourThreshold) {
        this.mApResumeCountAveHourThreshold = apResumeCountAveHourThreshold;
    }

    public void setApSuspendRatioLowThreshold(double apSuspendRatioLowThreshold) {
        this.mApSuspendRatioLowThreshold = apSuspendRatioLowThreshold;
    }

    public void setApUpRatioHightThreshold(double apUpRatioHightThreshold) {
        this.mApUpRatioHightThreshold = apUpRatioHightThreshold;
    }

    public void setBatteryCapacityMaxError(double batteryCapacityMaxError) {
        this.mBatteryCapacityMaxError = batteryCapacityMaxError;
    }

    public void setBatteryLevelDropCatchUpTimesThreshold(int times) {
        this.mBatteryLevelDropCatchUpTimesThreshold = times;
    }

    public void setBatteryLevelJumpCurrentThreshold(double mBatteryLevelJumpCurrentThreshold) {
        this.mBatteryLevelJumpCurrentThreshold = mBatteryLevelJumpCurrentThreshold;
    }

    public void setCdspSuspendRatioLowThreshold(double cdspSuspendRatioLowThreshold) {
        this.mCdspSuspendRatioLowThreshold = cdspSuspendRatioLowThreshold;
    }

    public void setCommonLogOnDeltaMa(double deltaMa) {
        this.mCommonLogOnDeltaMa = deltaMa;
    }

    public void setDebugMode(boolean enable) {
        // The flag is static, so this switches the debug substitutes for every user of the class.
        sDebugMode = enable;
    }

    public void setEnableAppTcpWakeWhiteList(boolean enable) {
        this.mEnableAppTcpWakeWhiteList = enable;
    }

    public void setEnableBackUpOlcLog(boolean enable) {
        this.mEnableBackUpOlcLog = enable;
    }

    public void setEnableCollectDcsLogFeature(boolean enable) {
        this.mEnableCollectDcsLogFeature = enable;
    }

    public void setEnableUploadPowerKeyData(boolean enable) {
        this.mEnableUploadPowerKeyData = enable;
    }

    public void setExcludeConsumeBcOnShortSrf(boolean exclude) {
        this.mExcludeConsumeBcOnShortSrf = exclude;
    }

    public void setExcludeFccDrop(boolean exclude) {
        this.mExcludeFccDrop = exclude;
    }

    public void setFccDropImpactRatio(double ratio) {
        this.mFccDropImpactRatio = ratio;
    }

    public void setForceClearnPeriodDay(int forceClearnPeriodDay) {
        this.mForceClearnPeriodDay = forceClearnPeriodDay;
    }

    public void setHighCurrentThresholdScreenOff(double highCurrentThresholdScreenOff) {
        this.mHighCurrentThresholdScreenOff = highCurrentThresholdScreenOff;
    }

    public void setHighCurrentThresholdScreenOffStepDrain(double value) {
        this.mHighCurrentThresholdScreenOffStepDrain = value;
    }

    public void setLongAodRatioThre(double ratio) {
        this.mLongAodRatioThre = ratio;
    }

    public void setMaxHistoryFilesCount(int maxHistoryFilesCount) {
        this.mMaxHistoryFilesCount = maxHistoryFilesCount;
        // Values of 100 or less are raised to 100: 50 and 100 both store 100, while 101 stores
        // 101.
        if (this.mMaxHistoryFilesCount <= 100) {
            this.mMaxHistoryFilesCount = 100;
        }
    }

    public void setMaxPowerDataFilesStorageSize(long maxPowerDataFilesStorageSize) {
        this.mMaxPowerDataFilesStorageSize = maxPowerDataFilesStorageSize;
    }

    public void setMinModemDiasEffectTime(long minModemDiasEffectTime) {
        this.mMinModemDiasEffectTime = minModemDiasEffectTime;
    }

    public void setMinPowerDataDirStorageCapLimit(long minPowerDataDirStorageCapLimit) {
        this.mMinPowerDataDirStorageCapLimit = minPowerDataDirStorageCapLimit;
    }

    public void setMinReportKeyDataDuration(long minReportKeyDataDuration) {
        this.mMinReportKeyDataDuration = minReportKeyDataDuration;
    }

    public void setMinScreenOffCatchLogDelayTime(long mMinScreenOffCatchLogDelayTime) {
        this.mMinScreenOffCatchLogDelayTime = mMinScreenOffCatchLogDelayTime;
    }

    public void setMinScreenOffDurationForCatchLog(long duration) {
        this.mMinScreenOffDurationForCatchLog = duration;
    }

    public void setMinScreenOffPowerMeasureDuration(long duration) {
        this.mMinScreenOffPowerMeasureDuration = duration;
    }

    public void setMinTemperatureImpactFcc(double temperature) {
        this.mMinTemperatureImpactFcc = temperature;
    }

    public void setMobileDownloadTrafficThresholdPerHour(long mobileDownloadTrafficThresholdPerHour) {
        this.mMobileDownloadTrafficThresholdPerHour = mobileDownloadTrafficThresholdPerHour;
    }

    public void setModemFurtherClassifyFeatureEnabled(boolean enable) {
        this.mModemFurtherClassifyFeatureEnabled = enable;
    }

    public void setMpssSubSystemExepCurrentThreshold(double mpssSubSystemExepCurrentThreshold) {
        this.mMpssSubSystemExepCurrentThreshold = mpssSubSystemExepCurrentThreshold;
    }

    public void setMpssSuspendRatioLowThreshold(double mpssSuspendRatioLowThreshold) {
        this.mMpssSuspendRatioLowThreshold = mpssSuspendRatioLowThreshold;
    }

    public void setPersistentStatePercent(double percent) {
        this.mPersistentStatePercent = percent;
    }

    public void setPowerMonitorVersion(int ver) {
        this.mPowerMonitorVersion = ver;
    }

    public void setReadThroughHidl(boolean mReadThroughHidl) {
        this.mReadThroughHidl = mReadThroughHidl;
    }

    public void setSampleTimeThreshold(long mSampleTimeThreshold) {
        this.mSampleTimeThreshold = mSampleTimeThreshold;
    }

    public void setSavePlainText(boolean savePlainText) {
        this.mSavePlainText = savePlainText;
    }

    public void setScreenOffActionDelayTime(long mScreenOffActionDelayTime) {
        this.mScreenOffActionDelayTime = mScreenOffActionDelayTime;
    }

    public void setScreenOffCatSnapShotLogInterval(long mScreenOffCatSnapShotLogInterval) {
        this.mScreenOffCatSnapShotLogInterval = mScreenOffCatSnapShotLogInterval;
    }

    public void setScreenOffSnapShotDiagnosisInterval(long mScreenOffSnapShotDiagnosisInterval) {
        this.mScreenOffSnapShotDiagnosisInterval = mScreenOffSnapShotDiagnosisInterval;
    }

    public void setScreenOffSnapShotDiagnosisTriggerTime(long mScreenOffSnapShotDiagnosisTriggerTime) {
        this.mScreenOffSnapShotDiagnosisTriggerTime = mScreenOffSnapShotDiagnosisTriggerTime;
    }

    public void setSlpiSuspendRatioLowThreshold(double slpiSuspendRatioLowThreshold) {
        this.mSlpiSuspendRatioLowThreshold = slpiSuspendRatioLowThreshold;
    }

    public void setStandbyWarningCurrent(double current) {
        this.mStandbyWarningCurrent = current;
    }

    public void setStartMonitorTime(long mStartMonitorTime) {
        // Stores milliseconds directly; mStartMonitorTimeMinuDuring keeps its old value, so dump
        // can show the two out of step.
        this.mStartMonitorTime = mStartMonitorTime;
    }

    public void setStartPowerMonitorTime(long mStartPowerMonitorTime) {
        this.mStartPowerMonitorTime = mStartPowerMonitorTime;
    }

    public void setStartSnapShotTime(long time) {
        this.mStartSnapShotTime = time;
    }

    public void setStopSelfWhenSrnIdle(boolean enable) {
        this.mStopSelfWhenSrnIdle = enable;
    }

    public void setStringEncodeType(int mStringEncodeType) {
        this.mStringEncodeType = mStringEncodeType;
    }

    public void setSubSystemExepCurrentThreshold(double threshold) {
        this.mSubSystemExepCurrentThreshold = threshold;
    }

    public void setSubsystemWarningCurrentThreshold(double current) {
        this.mSubsystemWarningCurrentThreshold = current;
    }

    public void setTriggerDumpCurrentThreshold(double mTriggerDumpCurrentThreshold) {
        this.mTriggerDumpCurrentThreshold = mTriggerDumpCurrentThreshold;
    }

    public void setTriggerDumpSwitch(boolean mTriggerDumpSwitch) {
        this.mTriggerDumpSwitch = mTriggerDumpSwitch;
    }

    public void setUseObrainChannel(boolean use) {
        this.mUseObrainChannel = use;
    }

    public void setUseOplusBatteryData(boolean use) {
        this.mUseOplusBatteryData = use;
    }

    public void setWifiDownloadTrafficThresholdPerHour(long mWifiDownloadTrafficThresholdPerHour) {
        this.mWifiDownloadTrafficThresholdPerHour = mWifiDownloadTrafficThresholdPerHour;
    }

    public void setWorkOnlyScreenOff(boolean workOnlyScreenOff) {
        this.mWorkOnlyScreenOff = workOnlyScreenOff;
    }

    public boolean stopSelfWhenSrnIdle() {
        // Debug mode always returns false here, whatever value was stored.
        if (!sDebugMode) {
            return this.mStopSelfWhenSrnIdle;
        }
        return false;
    }

    public void updateFutherClassifyTypeList(String classifyTypes) {
        // The list is reassigned before parsing, so it is always freshly built. An empty string
        // splits into one empty entry that fails to parse, leaving type at 0, so the list ends up
        // empty.
        this.mModemFurtherClassifyTypeList = new ArrayList();
        String[] typeArr = classifyTypes.split(",");
        if ((typeArr != null) && (typeArr.length > 0)) {
            int count = typeArr.length;
            // an unparsable entry keeps the previous value
            int type = 0;
            for (int i = 0; i < count; i++) {
                try {
                    type = Integer.parseInt(typeArr[i]);
                } catch (NumberFormatException localNumberFormatException) {
                }
                // Only positive values are kept, so "0" and "-3" are dropped, and an unparsable
                // first entry adds nothing because type is still 0. For example, "x,12,y" gives 12
                // twice, since y repeats the preceding value.
                if (type > 0) {
                    this.mModemFurtherClassifyTypeList.add(Integer.valueOf(type));
                }
            }
        }
    }

    public boolean uploadPowerKetDataInSystemService() {
        // Returns false on every call; no field or setting changes this result.
        return false;
    }


}
