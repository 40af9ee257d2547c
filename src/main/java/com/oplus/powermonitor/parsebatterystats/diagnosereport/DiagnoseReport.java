/*
 * Holds the results of a battery diagnosis as public fields: the time window, per-app usage,
 * current and traffic maps, screen and brightness durations, standby, refresh and volume ratios,
 * and a result code with its reason. Alongside these it keeps a list of per-hour ReportData
 * slices. One shared Gson instance, built once with DiagnoseReportTypeAdapter registered for this
 * class, handles both directions: parseDiagnoseReport reads JSON into a report and toString writes
 * one out. Both constructors seed the five brightness keys at zero, so per-type durations start
 * from a known value.
 */
package com.oplus.powermonitor.parsebatterystats.diagnosereport;

import com.google.gson.annotations.Expose;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The report data for diagnose task.
 */
public class DiagnoseReport {
    @Expose(serialize = false, deserialize = false)
    public static final String SIMPLE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    @Expose(serialize = false, deserialize = false)
    public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Built in the static initializer and shared by every instance. HTML escaping is off, so
     * characters such as < and = are written as they are rather than as unicode escapes.
     */
    private static Gson sGson;

    @Expose(serialize = false, deserialize = false)
    public int mMaxAppLimit = 5;

    // 统计的开始时间，结束时间
    public Date mBeginTime = null;
    public Date mEndTime = null;

    public String mOtaVersion = null;

    // 统计事件的持续时长
    public float mEventDuration = 0.0f;

    /* {pkg1:30, pkg2:20, ...}  Top App使用时长占比 */
    public Map<String, Float> mTopAppsUsage = new HashMap<String, Float>();

    /* {pkg1:30, pkg2:20, ...}  Top App均流 */
    public Map<String, Double> mTopAppsCurrent = new HashMap<String, Double>();

    /* {pkg1:bytes, pkg2:bytes, ...}  Top App Mobile总流量占比*/
    public Map<String, Long> mAppTraffic = new HashMap<String, Long>();

    public double mLightDuration = 0;
    public double mDarkDuration = 0;
    public int mCountTurnOnOffScreen = 0;

    /* 亮度的使用时长 */
    @Expose(serialize = false, deserialize = false)
    public static final String BRIGHTNESS_TYPE_BRIGHT = "bright";
    @Expose(serialize = false, deserialize = false)
    public static final String BRIGHTNESS_TYPE_LIGHT = "light";
    @Expose(serialize = false, deserialize = false)
    public static final String BRIGHTNESS_TYPE_MEDIUM = "medium";
    @Expose(serialize = false, deserialize = false)
    public static final String BRIGHTNESS_TYPE_DIM = "dim";
    @Expose(serialize = false, deserialize = false)
    public static final String BRIGHTNESS_TYPE_DARK = "dark";
    public Map<String, Float> mBrightnessDuration = new HashMap<String, Float>();

    public Map<Date, Integer> mPowerAndDate = new HashMap<Date, Integer>();
    public int mPowerConsumptionLevel = 0;              // 关键技术指标: 功耗等级

    public double mStandbyCurrent = 0; // 关键技术指标: 深度待机,息屏待机电流
    public int mStandbyErrorCode = 0; // 待机错误代码
    public String mStandbyExtra = ""; // 待机错误内容

    public double mScreenOnCurrent;     // 亮屏均流
    public double mScreenOffCurrent;    // 熄屏均流
    public long mTotalMobileTraffic = 0;
    public long mTotalWifiTraffic = 0;
    public double mHighRefreshRatio = 0;     //设备高刷占比
    public double mQHDRatio = 0;                //QHD占比

    public double mAlarmSpeakerVolumeHighRatio = 0;          //闹钟音量偏高的时间占比
    public double mMusicSpeakerVolumeHighRatio = 0;          //媒体、音乐、系统音音量偏高的时间占比
    public double mNotificationSpeakerVolumeHighRatio = 0;   //通知音量偏高的时间占比
    public double mRingSpeakerVolumeHighRatio = 0;           //铃声音量偏高的时间占比

    public int mResult = 0;         // 测试结果
    public String mReason = "";     // 简要原因
    public String mExtra = "";

    // CPU使用状态
    public String mCpuUseInfo = "";
    // 按小时统计的报告数据
    public ArrayList<ReportData> mHoursReport = new ArrayList<ReportData>();

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DiagnoseReport.class, new DiagnoseReportTypeAdapter());
        gsonBuilder.disableHtmlEscaping();
        sGson = gsonBuilder.create();
    }

    /**
     * Seeding the five keys is required by addBrightnessDuration. For any other key, get returns
     * null and the float cast throws NullPointerException.
     */
    public DiagnoseReport() {
        mBrightnessDuration.put(BRIGHTNESS_TYPE_BRIGHT, 0.0f);
        mBrightnessDuration.put(BRIGHTNESS_TYPE_LIGHT, 0.0f);
        mBrightnessDuration.put(BRIGHTNESS_TYPE_MEDIUM, 0.0f);
        mBrightnessDuration.put(BRIGHTNESS_TYPE_DIM, 0.0f);
        mBrightnessDuration.put(BRIGHTNESS_TYPE_DARK, 0.0f);
    }

    /**
     * How the JSON maps onto fields is decided by the registered DiagnoseReportTypeAdapter. Gson
     * returns null for null or empty input and throws JsonSyntaxException for malformed text.
     */
    public static DiagnoseReport parseDiagnoseReport(String dataStr) {
        DiagnoseReport retObject = sGson.fromJson(dataStr, DiagnoseReport.class);
        return retObject;
    }

    /**
     * 增加指定亮度类型的使用时长
     */
    public void addBrightnessDuration(String brightType, float hours) {
        // Adds to the running total. For example, bright at 1.5 plus 0.5 becomes 2.0.
        float oldMin = (float) mBrightnessDuration.get(brightType);
        float newMin = oldMin + hours;
        mBrightnessDuration.put(brightType, newMin);
    }

    /**
     * Replaces any earlier value for the package instead of adding to it, and has no cap on the
     * number of packages.
     */
    public void addTopAppUsagePercentage(String pkg, float percentage) {
        mTopAppsUsage.put(pkg, percentage);
    }

    @Override
    public String toString() {
        String jsonString = sGson.toJson(this);
        // Deletes every backslash from the serialized text, including those Gson writes to escape
        // quotes or backslashes inside string values.
        jsonString = jsonString.replace("\\", "");
        return jsonString;
    }

    /**
     * Holds one hour of the same measures and is collected in mHoursReport. Its constructor seeds
     * the same five brightness keys at zero.
     */
    public static class ReportData {
        @Expose(serialize = false, deserialize = false)
        public int maxAppLimit = 3;

        // 统计的开始时间，结束时间
        public Date beginTime = null;
        public Date endTime = null;

        // 统计事件的持续时长
        public float eventDuration = 0.0f;

        /* {pkg1:30, pkg2:20, ...}  Top App使用时长占比*/
        public Map<String, Float> topAppsUsage = new HashMap<String, Float>();

        /* {pkg1:30, pkg2:20, ...}  Top App均流*/
        public Map<String, Double> topAppsCurrent = new HashMap<String, Double>();

        public double lightDuration = 0;
        public double darkDuration = 0;

        // 亮灭屏切换次数
        public int countTurnOnOffScreen = 0;

        /* 亮度的使用时长 */
        public Map<String, Float> brightnessDuration = new HashMap<String, Float>();

        public int result = 0;         // 测试结果

        public int powerConsumptionLevel = 0; // 关键技术指标: 功耗等级

        public ReportData() {
            brightnessDuration.put(BRIGHTNESS_TYPE_BRIGHT, 0.0f);
            brightnessDuration.put(BRIGHTNESS_TYPE_LIGHT, 0.0f);
            brightnessDuration.put(BRIGHTNESS_TYPE_MEDIUM, 0.0f);
            brightnessDuration.put(BRIGHTNESS_TYPE_DIM, 0.0f);
            brightnessDuration.put(BRIGHTNESS_TYPE_DARK, 0.0f);
        }

        public void addTopAppUsage(String pkg, float hours) {
            // Once three distinct packages are stored, new ones are dropped while existing ones
            // keep accumulating. With a, b and c stored, adding d for 1.0 hours does nothing, but
            // adding 0.5 to a raises a's total. The first three packages seen are kept, not the
            // three with the highest usage.
            if (!topAppsUsage.containsKey(pkg) && topAppsUsage.size() >= maxAppLimit) {
                return;
            }

            if (topAppsUsage.containsKey(pkg)) {
                float fOldVal = (float) topAppsUsage.get(pkg);
                float newVal = fOldVal + hours;
                topAppsUsage.put(pkg, newVal);
            } else {
                topAppsUsage.put(pkg, hours);
            }
        }

    }

}
