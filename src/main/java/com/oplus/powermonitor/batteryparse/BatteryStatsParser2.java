/*
 * Turns the battery-stats history text in the backup directory into one daily diagnose report, a
 * list of hourly reports and one record per charging session, then passes them to a system class
 * through reflection. A ParseTask from createParseTask calls parseBatteryStats, which checks the
 * flag file or waits for a fresh log and then calls runParse. runParse finds the time calibration
 * marks, walks the lines once for the whole span, then again split into hours and again split into
 * charging sessions. Each walk fills ParseState objects, which are then turned into reports. The
 * singleton keeps mDailyDiagnoseReport, mBrightnessList, mChargingReports and the values read from
 * the oidt file in fields, so each step depends on the ones run before it.
 */
package com.oplus.powermonitor.batteryparse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.oplus.powermonitor.PMApplication;
import com.oplus.powermonitor.badbattery.BadBatteryFileHelper;
import com.oplus.powermonitor.oidt.crypto.OidtCrypto;
import com.oplus.powermonitor.parsebatterystats.diagnosereport.DiagnoseReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared parser; every ParseTask it creates writes into the same instance fields, so two
 * parses running at once would mix their results.
 */
public class BatteryStatsParser2 {

    /**
     * Parses with the boot_mod value held when run() starts, so setBootMode must be called before
     * the task is executed. An IOException is only logged.
     */
    private class ParseTask implements Runnable {
        @Override
        public void run() {
            try {
                parseBatteryStats(boot_mod);
            } catch (IOException e) {
                Log.e(TAG, "parse batterystats throw io exception.");
            }
        }
    }

    /**
     * Read once when the singleton is built; together with debug_log it turns on verbose logging
     * and the printReports dump after a successful parse.
     */
    public boolean panic = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    /**
     * Public and false by default; no code shown here sets it, so debug output also depends on the
     * panic property.
     */
    public boolean debug_log = false;
    private static final String TAG = "ParseBatteryStatsService";
    /**
     * The modification time of this file marks the last successful daily parse, and its content is
     * the battery capacity found in the log.
     */
    private static final String PARSE_BATTERY_INFO_FLAG_FILE = "parsebatterystatsflag";
    private static final String BATTERY_LOG_PATH = "/data/oplus/psw/powermonitor_backup";

    /**
     * Loaded by name at report time; onStamp(String, Map) is looked up on it by reflection.
     */
    private static final String APP_CONFIG_HELPER_CLASS = "android.os.OplusManager";

    /**
     * Mode 0 needs checkBackupState to return 1 before parsing; mode 1 triggers a fresh log and
     * parses it; any other value parses nothing.
     */
    private static final int NORMAL_DAILY_EXECUTION = 0; // read parse flag file

    private int boot_mod = NORMAL_DAILY_EXECUTION;

    /**
     * Stays -1 until runParse reads it from sysfs; buildChargingRecords only computes an average
     * current when it is above zero.
     */
    private int mFcc = -1;
    /**
     * Taken from the last "Capacity" line seen by parseTimeCalibrations and written into the flag
     * file; stays -1 if no such line parses.
     */
    private int mBatteryCapacity = -1;

    private static final int OFFSET = 1;
    private static final int GREATER_ONE = 3;
    /**
     * Used as the index of the fifth item when building top-five and brightness strings, and as
     * the 4-hour factor of the cpu-time threshold.
     */
    private static final int GREATER_ONE_TWO = 4;
    private static final int LENGTH_5 = 5;
    /**
     * Caps how many hour splits parseDaySessions makes, so at most 24 hourly states exist and the
     * last one takes the rest of the span.
     */
    private static final int HOUR_MAX = 23;
    private static final int HOUR_DAY = 24;
    /**
     * Poll limit for waitForNewLog; with a 500 ms sleep per pass the loop gives up after 29 polls,
     * about 14.5 seconds plus broadcast time.
     */
    private static final int PARSE_MAX = 30;
    private static final int FULL_POWER_VALUE = 100;
    private static final int SLEEP_TIME_500 = 500;
    private static final int SLEEP_TIME_1000 = 1000;
    private static final int CONSTANT_60 = 60;
    /**
     * Every Duration in milliseconds is divided by it, so all durations
     * in this class are seconds; for example 90,500 ms becomes 90.5 s.
     */
    private static final float CONSTANT_1000f = 1000.0f;
    private static final float CONSTANT_3600 = 3600;
    private static final float PERCENT = 100f;
    private static final float ZERO = 0f;
    /**
     * Tolerance for comparing the float entries of mArrayBrightAndIndex against whole numbers.
     */
    private static final double EPSILON = 0.0001;
    /**
     * TEMPERATURE_A to TEMPERATURE_F are the bucket edges in getTemperature; sorted they are -20,
     * 0, 50, 120, 450, 530, giving seven buckets.
     */
    private static final int TEMPERATURE_A = -20;
    private static final int TEMPERATURE_B = 50;
    private static final int TEMPERATURE_C = 0;
    private static final int TEMPERATURE_D = 120;
    private static final int TEMPERATURE_E = 450;
    private static final int TEMPERATURE_F = 530;
    private static final float TEMPERATURE_THRESHOLD = 36f;
    /**
     * POWER_THRESHOLD, POWER_THRESHOLD_END and CURRENT_THRESHOLD together decide reason 3334 in
     * buildChargingRecords.
     */
    private static final int POWER_THRESHOLD = 85;
    private static final int POWER_THRESHOLD_END = 95;
    private static final float CURRENT_THRESHOLD = 0.7f;
    private static final float TEMPERATURE_HOT = 80.0f;
    private static final int MAX_TOP1500_NUMBER = 200;
    /**
     * Upper bound on the number of ParseState objects a split pass may create, so a very long log
     * cannot grow the list without limit.
     */
    private static final int MAX_STATE_COUNT = 51200;
    /**
     * Seconds of screen-on time during a charging session (30 minutes); above it the session fails
     * with reason 3331.
     */
    private static final float SCREEN_ON_DURATION_MAX = 1800.0f;

    /**
     * One "Uid" row from the estimated power use section; mProportion is mCurrentConsumedMah
     * divided by the total of all rows other than uid 1000 and 0.
     */
    private static class AppCurrentUsage {
        int mUid;
        String mName;
        double mCurrentConsumedMah;
        double mTotalPowerMah;
        double mProportion;
    }

    /**
     * Sum of consumed mAh over all usage rows other than uid 1000 and 0; reset at the start of
     * each computeAppUsagePercent.
     */
    private double mTotalCurrent = 0;
    /**
     * These screen and volume values are set only by readOidtCurrent and copied into the daily
     * report by settleDayStatus2.
     */
    private double mScreenOnCurrent = 0;
    private double mScreenOffCurrent = 0;
    private double mHighRefreshRatio = 0;
    private double mQHDRatio = 0;
    private double mAlarmVolumeRatio = 0;
    private double mMusicVolumeRatio = 0;
    private double mNotificationVolumeRatio = 0;
    private double mRingVolumeRatio = 0;


    /**
     * Set by waitForNewLog to the file it waited for; parseBatteryStats deletes it after a forced
     * parse.
     */
    private File sLatestLogFile = null;
    private File mFlagFile = new File(BATTERY_LOG_PATH + "/" + PARSE_BATTERY_INFO_FLAG_FILE);
    /**
     * Package name to current, filled from the "apps" object of the oidt file; settleDayStatus2
     * stores it in the daily report under app labels.
     */
    private Map<String, Double> appCurrents = new HashMap<>();
    private long mTotalWifiTraffic = 0;
    private long mTotalMobileTraffic = 0;
    /**
     * Package name to byte count from the oidt "traffic" object, copied as-is into the daily
     * report.
     */
    private Map<String, Long> appTraffic = new HashMap<>();

    /**
     * A point in time with a battery level; mFlag turns true only once fillDateAndPower resolves a
     * timestamp for the line.
     */
    private static class DateAndPower { // date && time with its respective power
        Date mDate = new Date();
        int mPower = -1;
        boolean mFlag = false;
        boolean mIsCharging = false;
        @Override
        public String toString() {
            return "DateAndPower{" +
                    "mDate=" + mDate +
                    ", mPower=" + mPower +
                    ", mFlag=" + mFlag +
                    ", mIsCharging=" + mIsCharging +
                    '}';
        }
    }

    /**
     * The app opened by the latest "+top" entry; its mDate is when it came to the front, or the
     * start of the current span if the app was carried over.
     */
    private static class AppInfo {
        int mUid = -1;
        String mName = "";
        String mApplicationLabel = "";
        Date mDate = new Date();
        @Override
        public String toString() {
            return "App{" +
                    "mUid=" + mUid +
                    ", mName='" + mName + '\'' +
                    ", mApplicationLabel='" + mApplicationLabel + '\'' +
                    ", mDate=" + mDate +
                    '}';
        }
    }
    /**
     * One RESET:TIME line: mIndex is its line number in the log, and resolveTimestamp uses the
     * mark at marksIndex to turn relative offsets into dates.
     */
    public static class TimeCalibration {
        int mIndex = 0;
        String mOffset = "";
        Date mDate = new Date();
        @Override
        public String toString() {
            return "TimeCalibration{" +
                    "mIndex=" + mIndex +
                    ", mOffset='" + mOffset + '\'' +
                    ", mDate=" + mDate +
                    '}';
        }
    }
    /**
     * Seconds an app spent in front; settleTopAppUsage merges entries with the same mName by
     * adding their durations.
     */
    static class AppDuration {
        int mUid = -1;
        String mName = "";
        String mApplicationLabel = "";
        float mDuration = 0;

        private AppDuration() {}

        @Override
        public String toString() {
            return "AppWithDuration{" +
                    "mUid=" + mUid +
                    ", mName='" + mName + '\'' +
                    ", mApplicationLabel='" + mApplicationLabel + '\'' +
                    ", mDuration=" + mDuration +
                    '}';
        }
    }
    /**
     * Accumulators for one time span: begin and end points, screen-on time and count, brightness
     * split, top apps, cpu use, and for charging spans the plug type, temperature buckets and
     * first time at 100%.
     */
    static class ParseState {
        boolean mLightScreenOnFlag = false;
        /**
         * In parseChargingSessions this is true while a charging session is open; checkFullCharge
         * only acts while it is set.
         */
        boolean mScreenFlag1 = false;
        boolean mFullChargeFlag = false;
        int mLightScreenOnStartIndex = 0;
        Date mLightScreenOnStartTime = new Date();
        AppInfo mApp = new AppInfo();

        String mPlugType = null;
        /**
         * Seven 0/1 flags, one per temperature bucket from getTemperature; index 2 is the range
         * from 0 up to 50 and drives reason 3332.
         */
        int[] mTmpDuration = new int[] {0, 0, 0, 0, 0, 0, 0};

        /**
         * mTempCpuInfo holds the uid of the current cpu section, mCheckUidPgk maps uid strings to
         * app labels, and mCpuFlag is set while that section belongs to a known uid.
         */
        String mTempCpuInfo = "";
        String mCpuUseInfo = "";
        Map<String, String> mCheckUidPgk = new HashMap<>();
        boolean mCpuFlag = false;
        // scenario: CHARGING_STATUS and HOUR_STATUS
        DateAndPower mBegin = new DateAndPower();
        DateAndPower mEnd = new DateAndPower();
        float mLightScreenTime = 0;
        int mCountScreenOnOff = 0;

        /**
         * Battery levels in log order; recordPowerPoint adds a point only when the level differs
         * from the last point stored.
         */
        List<DateAndPower> mPowerAndDate = new ArrayList<>();
        List<AppDuration> mTopApp = new ArrayList<>();
        /**
         * Five rows of two floats; on each reset column 0 keeps its value only if it equals row
         * index + 1, and column 1 is set to zero.
         */
        float[][] mArrayBrightAndIndex =
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        Map<String, Float> mBrightnessDuration = new HashMap<>();
        Date mChargingFullDate = new Date();

        private ParseState() {}
    }
    /**
     * One flat map per charging session, rebuilt by buildChargingRecords and sent one by one in
     * the report step.
     */
    private List<Map<String, String>> mChargingReports = new ArrayList<>();
    /**
     * Created in settleDayStatus2, extended by buildHourlyReports and computeAppUsagePercent, and
     * set to null in the finally block of the report step.
     */
    private DiagnoseReport mDailyDiagnoseReport = null;
    /**
     * Every brightness change seen in the whole-span pass, in log order; findBrightnessAt searches
     * it from the end.
     */
    private List<Pair<Date,String>> mBrightnessList = new ArrayList<>();
    private Context context;

    /**
     * Must be called before the task runs, because ParseTask reads the field when run() starts.
     */
    public void setBootMode(int boot_mod) {
        this.boot_mod = boot_mod;
    }
    private static volatile BatteryStatsParser2 sInstance;
    private BatteryStatsParser2(){
        context = PMApplication.getAppContext();
    }
    /**
     * Double-checked locking; the field is volatile so a thread that sees it non-null also sees a
     * fully built instance.
     */
    public static BatteryStatsParser2 getInstance() {
        if (sInstance == null) {
            synchronized (BatteryStatsParser2.class) {
                if (sInstance == null) {
                    sInstance = new BatteryStatsParser2();
                }
            }
        }
        return sInstance;
    }
    /**
     * Returns 0 when no daily parse has succeeded yet, since the flag file only exists after
     * writeParseFlag.
     */
    public long getFlagLastModified() {
        File flagFile = new File(BATTERY_LOG_PATH + "/" + PARSE_BATTERY_INFO_FLAG_FILE);
        if (flagFile.exists()){
            return flagFile.lastModified();
        }
        return 0L;
    }

    /**
     * Each call returns a new Runnable, but all of them work on this single instance's fields.
     */
    public Runnable createParseTask() {
        return new ParseTask();
    }



    /**
     * result stays 0 when nothing was parsed, so only a runParse return of 1 leads to writing the
     * flag and reporting; negative codes from runParse are logged.
     */
    private void parseBatteryStats(int boot_mod) throws IOException {
        int result = 0;
        int backup_states = 0;

        // Computed in every mode but only checked in mode 0; mode 1 relies on waitForNewLog
        // instead.
        backup_states = checkBackupState();
        if (0 == boot_mod) { // NORMAL_DAILY_EXECUTION
            Log.i(TAG, " Start parsing, boot mode = NORMAL_DAILY_EXECUTION!");
            if (1 == backup_states) { // do parse
                result = runParse();
            } else {
                Log.e(TAG, " Start parsing fail, error = " + String.valueOf(backup_states) + "!");
                return;
            }
        } else if (1 == boot_mod) { // NORMAL_FORCE_EXECUTION_PRODUCE_LOG
            Log.i(TAG, " Start parsing, boot mode = NORMAL_FORCE_EXECUTION_PRODUCE_LOG!");
            boolean newLog = false;
            // Sends the save broadcast and waits for a log file to appear or change; false means
            // no new file came in time.
            newLog = waitForNewLog();
            if (newLog) {
                result = runParse();
                // The consumed log is deleted once runParse returns, so the next forced run starts
                // without it in the folder.
                if (sLatestLogFile.exists()) {
                    sLatestLogFile.delete();
                }
            } else { // no new log
                Log.e(TAG, " No new log!");
            }
        }

        if (result == 1) { //parse success
            // Rewriting the flag only after a daily parse moves its modification time forward, so
            // checkBackupState will want a newer log next time.
            if (0 == boot_mod) { // when parse success, NORMAL_DAILY_EXECUTION write parse flag file
                writeParseFlag();
            }

            if (panic || debug_log) {
                Log.d(TAG, " ---------PrintLogAllResultMap_begin---------");
                printReports();
                Log.d(TAG, " ---------PrintLogAllResultMap_end---------");
            }
            // Runs after printReports because the report step clears mDailyDiagnoseReport, which
            // printReports reads.
            reportToOplus();
            Log.i(TAG, " Save all result map 2 database!");
        } else {
            Log.e(TAG, " result = " + String.valueOf(result));
        }
    }

    /**
     * Order matters: settleDayStatus2 creates mDailyDiagnoseReport, and the hourly and app-usage
     * steps later add to it. Returns -904 with no calibration mark, -905 when the span is too
     * long, otherwise 1.
     */
    private int runParse() throws IOException {
        List<String> s = BatteryStatsParser.loadLog2(BATTERY_LOG_PATH);
        List<TimeCalibration> timeCalibrations = parseTimeCalibrations(s);
        // Without any RESET:TIME mark, relative offsets cannot become dates, so nothing is parsed.
        if (timeCalibrations.size() == 0) {
            return -904;
        }
        // Read before the charging records are built, since their average current needs it.
        mFcc = readBatteryFcc();

        ParseState st = new ParseState();
        // This first pass sets mBrightnessList, which the later passes read when splitting screen
        // time by brightness.
        parseChargeSession(s, timeCalibrations, st);
        // more than 25 hours
        if (Duration.between(st.mBegin.mDate.toInstant(),
                st.mEnd.mDate.toInstant()).toMillis() > 90000000L) {
            // The limit is 90,000,000 ms, i.e. 25 hours; a span from 08:00 to 10:00 the next day
            // (26 h) is rejected with -905.
            Log.e(TAG, "Span more then one day.");
            return -905;
        }
        settleDayStatus2(st);

        List<ParseState> states1 = new ArrayList<>(); // day report
        parseDaySessions(s, timeCalibrations, states1);
        buildHourlyReports(states1);

        List<ParseState> states2 = new ArrayList<>(); // charging record
        parseChargingSessions(s, timeCalibrations, states2);
        buildChargingRecords(states2);

        List<AppCurrentUsage> usages = new ArrayList<>();
        parseBatteryUsage(s, usages);
        computeAppUsagePercent(usages);

        return 1;
    }


    /**
     * Returns 1 when parsing may run: on first run (no flag file) or when the first listed log is
     * newer than the flag. -901 means no folder, -902 no log files, -903 no newer log.
     */
    private int checkBackupState() {
        File logPath = new File(BATTERY_LOG_PATH);
        if (!logPath.exists()) {
            return -901;
        }

        File flagFile = new File(BATTERY_LOG_PATH + "/" + PARSE_BATTERY_INFO_FLAG_FILE);
        if (!flagFile.exists()) {
            if (panic || debug_log) {
                Log.d(TAG, " First execution!");
            }
            return 1;
        } else {
            Date parseFlagFileTime = new Date(flagFile.lastModified());
            Date latestLogTime = null;
            List<File> logFileList = BatteryStatsParser.getLogFileList2(BATTERY_LOG_PATH);
            if (logFileList.size() > 0) {
                latestLogTime = new Date(logFileList.get(0).lastModified());
                if (latestLogTime.after(parseFlagFileTime)) {
                    // Whole days between flag and log, rounded down; a log 50 hours newer than the
                    // flag gives 50 / 24 = 2 skipped days.
                    int offsetDays = (int) ((latestLogTime.getTime() - parseFlagFileTime.getTime()) / (1000 * 60 * 60 * 24));
                    if (offsetDays > 0) {
                        Log.w(TAG, " Skip days = " + String.valueOf(offsetDays));
                    }
                } else {
                    return -903;
                }
            } else {
                return -902;
            }
        }

        return 1;
    }

    /**
     * Broadcasts once, then polls every 0.5 s. With no logs at the start, any file that appears
     * counts; otherwise the first listed file must be newer than the one listed at the start. Then
     * it sleeps one more second before returning true.
     */
    private boolean waitForNewLog() {
        int i = 1;
        List<File> logFileList = null;
        Date oldestLogTime = null;
        Date latestLogTime = null;
        boolean sendBroadcast = false;
        boolean firstBuild = false;
        logFileList = BatteryStatsParser.getLogFileList2(BATTERY_LOG_PATH);
        if (logFileList.size() == 0) {
            // No baseline time exists, so the loop below accepts the first file that shows up.
            firstBuild = true;
        } else {
            oldestLogTime = new Date(logFileList.get(0).lastModified());
        }

        if (firstBuild) {
            for (i = 1; i < PARSE_MAX; i++) {
                // The flag makes the broadcast go out only on the first pass; later passes only
                // sleep and poll.
                if (!sendBroadcast) { // broadcast
                    if (panic || debug_log) {
                        Log.d(TAG, " Broadcast " + "oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED");
                    }
                    Intent intent = new Intent("oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED");
                    intent.setPackage("com.oplus.powermonitor");
                    context.sendBroadcast(intent, "com.oplus.powermonitor.permission.POWER_MONITOR");
                    sendBroadcast = true;
                }


                try { // wait 0.5s
                    Thread.sleep(SLEEP_TIME_500);
                } catch (InterruptedException e) {
                    Log.e(TAG, " error :" + e.toString());
                }

                logFileList = BatteryStatsParser.getLogFileList2(BATTERY_LOG_PATH); // get latest log
                if (logFileList.size() == 0) { // not yet
                    continue;
                }
                // Remembered so parseBatteryStats can delete it after parsing.
                sLatestLogFile = logFileList.get(0);

                try { // wait for the file to complete
                    // Extra second so the writer can finish the file before it is read.
                    Thread.sleep(SLEEP_TIME_1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, " error :" + e.toString());
                }
                return true;
            }
        } else {
            sendBroadcast = false;
            for (i = 1; i < PARSE_MAX; i++) {
                if (!sendBroadcast) { // broadcast
                    if (panic || debug_log) {
                        Log.d(TAG, " Broadcast " + "oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED");
                    }
                    Intent intent = new Intent("oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED");
                    intent.setPackage("com.oplus.powermonitor");
                    context.sendBroadcast(intent, "com.oplus.powermonitor.permission.POWER_MONITOR");
                    sendBroadcast = true;
                }

                try { // wait 0.5s
                    Thread.sleep(SLEEP_TIME_500);
                } catch (InterruptedException e) {
                    Log.e(TAG, " error :" + e.toString());
                }

                logFileList = BatteryStatsParser.getLogFileList2(BATTERY_LOG_PATH); // get latest log time
                latestLogTime = new Date(logFileList.get(0).lastModified());

                // Only a file strictly newer than the baseline counts; the same or an older time
                // keeps polling until PARSE_MAX.
                if ((oldestLogTime != null) && (latestLogTime.after(oldestLogTime))) {
                    // having a new log
                } else {
                    continue;
                }
                sLatestLogFile = logFileList.get(0);

                try { // wait for the file to complete
                    Thread.sleep(SLEEP_TIME_1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, " error :" + e.toString());
                }
                return true;
            }
        }

        return false;
    }

    /**
     * One pass collects every RESET:TIME line as a calibration mark in log order, and also updates
     * mBatteryCapacity from each "Capacity" line, so the last one parsed wins.
     */
    private List<TimeCalibration> parseTimeCalibrations(List<String> s) {
        List<TimeCalibration> marks = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) {
            String str = s.get(i);
            if (str.contains("RESET:TIME")) {
                // The first token of the line is kept as the mark's offset text.
                String[] temp = str.trim().split(" ");
                TimeCalibration ts = new TimeCalibration();
                try {
                    ts.mIndex = i;
                    ts.mDate = BatteryStatsParser.parseLogDate(str);
                    ts.mOffset = temp[0];
                    if (debug_log) {
                        Log.d(TAG, "Add time calibration: " + ts.toString());
                    }
                    marks.add(ts);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, " error :" + e.toString());
                }
            } else if (str.contains("Capacity")) {
                String[] temp = str.trim().split(" ");
                try {
                    // The second token minus the matches of nonDigitPattern must be digits only
                    // before it is taken as the capacity.
                    String firstStr = BatteryStatsParser.nonDigitPattern.matcher(temp[1]).replaceAll("");
                        if (BatteryStatsParser.isDigitsOnly(firstStr)) {
                            try {
                                int capactiy = Integer.parseInt(firstStr);
                                mBatteryCapacity = capactiy;
                                if (debug_log) {
                                    Log.d(TAG, "Battery Capacity is "+mBatteryCapacity);
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, " error :" + e.toString());
                            }
                        }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, " error :" + e.toString());
                }
            }
        }
        return marks;
    }

    /**
     * Walks every line once over the whole log to fill st.mBegin (first resolvable history line)
     * and st.mEnd (latest), and meanwhile gathers cpu use, brightness changes, power points,
     * screen-on time and foreground apps. At the end any open screen-on interval and foreground
     * app are closed at the last history line.
     */
    private void parseChargeSession(List<String> logFile, List<TimeCalibration> marks, ParseState st) {
        int marksIndex = 0;
        boolean isCharging = false;
        int latestIndex = 0;
        // Cleared here because this pass rebuilds the list that the hourly and charging passes
        // read later.
        mBrightnessList.clear();
        int endFlag =0;
        for (int i = 0; i < logFile.size(); i++) {
            String str = logFile.get(i);

            // The charging state carries over from line to line until the opposite status string
            // appears.
            if (str.contains("status=charging")) {
                isCharging = true;
            } else if (str.contains("status=not-charging")) {
                isCharging = false;
            }

            String[] tempStr = str.trim().split(" ");
            if (tempStr != null) { //parse lines not null
                // Runs on every line, not only history lines, because the uid and cpu sections are
                // plain text.
                parseCpuUsage(tempStr, st);

                if (tempStr.length > 2) { //parse lines to fill the mBegin && mEnd
                    // History lines have a first token starting with '+' or '0', a second starting
                    // with '(', and a third made of digits, which is taken as the battery level.
                    if ((tempStr[0].charAt(0) == '+') || (tempStr[0].charAt(0) == '0')) { //parse lines start with "+" or "0"
                        if ((tempStr[1].charAt(0) == '(') && BatteryStatsParser.isDigitsOnly(tempStr[2])) { //parse lines start with "+ factor"
                            // Moves to the next mark once the line index reaches it, so each line
                            // is resolved with the latest mark at or before it.
                            if ((marks.size() > (marksIndex + 1)) && (i >= marks.get(marksIndex + 1).mIndex)) {
                                marksIndex++; // next calibrate
                            }

                            // Until one line resolves a date, each history line only tries to set
                            // mBegin; after that mBegin is fixed and every line updates mEnd.
                            if (endFlag == 0) {
                                fillDateAndPower(tempStr, marks, marksIndex, st.mBegin); // record start time and power;
                                st.mBegin.mIsCharging = isCharging;
                                if (!st.mBegin.mFlag) {
                                    continue;
                                }
                                endFlag = 1;
                            }
                            fillDateAndPower(tempStr, marks, marksIndex, st.mEnd); // record end time and power;
                            st.mEnd.mIsCharging = isCharging;
                            // The other collectors run only for lines whose date resolved, so none
                            // of them deals with a missing end time.
                            if (st.mEnd.mFlag) { // make sure has date
                                recordBrightness(str, marks, marksIndex);
                                recordPowerPoint(tempStr, marks, marksIndex, st, isCharging);
                                accumulateScreenOnDuration(logFile, str, i, marks, marksIndex, st, false);
                                parseTopApps(str, i, marks, marksIndex, st);
                                latestIndex = i;
                            }
                        }
                    }
                }
            }
        }

        if (debug_log) {
            for (Pair<Date, String> item: mBrightnessList) {
                Log.d(TAG,"Date = "+item.first.toString() +", brightness = "+item.second);
            }
        }

        String lastLine = logFile.get(latestIndex);
        accumulateScreenOnDuration(logFile, lastLine, latestIndex, marks, marksIndex, st, true);
        settleTopAppUsage(logFile, latestIndex, marks, marksIndex, st);
    }

    // Collects the uid -> package map and the total cpu time of the current uid section.
    private ParseState parseCpuUsage(String[] tempStr, ParseState st) {
        if (tempStr.length > GREATER_ONE && "Uid".equals(tempStr[0]) && tempStr[2].contains("(")
                && tempStr[2].contains(")") && !tempStr[2].contains("noPkg")) {
            // The uid token ends with a colon, which is cut off.
            String uid = tempStr[1].substring(0, tempStr[1].length() - 1);
            String appName = getAppName(tempStr[2].substring(tempStr[2].indexOf("(") + 1, tempStr[2].indexOf(")")));
            st.mCheckUidPgk.put(uid, appName);
        }
        if (tempStr.length == 1 && tempStr[0].endsWith(":")) {
            st.mTempCpuInfo = tempStr[0].substring(0, tempStr[0].length() - 1);
            if (st.mCheckUidPgk.containsKey(st.mTempCpuInfo)) {
                st.mCpuFlag = true;
            }
        }
        if (st.mCpuFlag && tempStr.length > GREATER_ONE && tempStr[0].contains("Total") && tempStr[1].contains("cpu")
                && tempStr[2].contains("time:")) {
            int k = 3;
            if (tempStr[3].contains("u=")) {
                int cpuTime = 0;
                for (; k < tempStr.length; k++) {
                    try {
                        String number = BatteryStatsParser.nonDigitPattern.matcher(tempStr[k]).replaceAll("");
                        // The unit is whatever follows the number inside the token, so a token
                        // u=3h reduced to 3 gives unit h.
                        String unit = tempStr[k].substring(tempStr[k].indexOf(number) + number.length());
                        if ("h".equals(unit)) {
                            cpuTime = (int) (cpuTime + Integer.parseInt(number) * (CONSTANT_3600 * SLEEP_TIME_1000));
                        } else if ("m".equals(unit)) {
                            cpuTime += Integer.parseInt(number) * (CONSTANT_60 * SLEEP_TIME_1000);
                        } else if ("s".equals(unit)) {
                            cpuTime += Integer.parseInt(number) * SLEEP_TIME_1000;
                        } else if ("ms".equals(unit)) {
                            cpuTime += Integer.parseInt(number);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getUidAndAppName info fail!");
                    }
                }
                // The limit is 4 * 3600 * 1000 = 14,400,000 ms; parts 3h and 90m give 10,800,000 +
                // 5,400,000 = 16,200,000, which is recorded as label,16200000;.
                if (cpuTime >= GREATER_ONE_TWO * CONSTANT_3600 * SLEEP_TIME_1000) {
                    // Uids 1000 and 0 are only logged; their section flag stays set.
                    if (!"1000".equals(st.mTempCpuInfo) && !"0".equals(st.mTempCpuInfo)) {
                        st.mCpuUseInfo = st.mCheckUidPgk.get(st.mTempCpuInfo) + "," + cpuTime + ";";
                        st.mTempCpuInfo = "";
                        st.mCpuFlag = false;
                    } else {
                        Log.d(TAG, "the uid is:" + st.mTempCpuInfo + ",not collect.");
                    }
                }
            }
        }
        return st;
    }

    /**
     * Adds one entry per line that carries a brightness level, dated by the line's first token, so
     * the list follows log order.
     */
    private void recordBrightness(String s, List<TimeCalibration> marks, int marksIndex) {
        Pattern p = Pattern.compile("brightness=(bright|light|medium|dim|dark)");
        if (s == null || s.length() == 0) return;
        Matcher m = p.matcher(s.trim());
        if (m.find()) {
            Date date = BatteryStatsParser.resolveTimestamp(marks, marksIndex, s.trim().split(" ")[0]);
            if (s.contains("brightness=bright")) {
                mBrightnessList.add(new Pair<>(date, "bright"));
            } else if (s.contains("brightness=light")) {
                mBrightnessList.add(new Pair<>(date, "light"));
            } else if (s.contains("brightness=medium")) {
                mBrightnessList.add(new Pair<>(date, "medium"));
            } else if (s.contains("brightness=dim")) {
                mBrightnessList.add(new Pair<>(date, "dim"));
            } else if (s.contains("brightness=dark")) {
                mBrightnessList.add(new Pair<>(date, "dark"));
            }
        }
    }

    /**
     * Adds a copy of st.mEnd only when its level differs from the last stored point; levels 80,
     * 80, 79 store 80 and then 79.
     */
    private void recordPowerPoint(String[] tempStr, List<TimeCalibration> marks, int marksIndex, ParseState st,
                             boolean isCharging) {
        DateAndPower dap = new DateAndPower();
        dap.mFlag = st.mEnd.mFlag;
        dap.mPower = st.mEnd.mPower;
        dap.mDate = (Date) st.mEnd.mDate.clone();
        dap.mIsCharging = isCharging;

        if (dap.mFlag) {
            if (st.mPowerAndDate.size() > 0) {
                if (dap.mPower != st.mPowerAndDate.get(st.mPowerAndDate.size() - 1).mPower) {
                    st.mPowerAndDate.add(dap);
                }
            } else {
                // This inner check always holds here, since the outer else is only reached when
                // the list is empty.
                if (st.mPowerAndDate.size() == 0) {
                    st.mPowerAndDate.add(dap);
                }
            }
        }
    }

    /**
     * On a resolved date the target gets a copy of it and the third token as level; an unresolved
     * date only clears mFlag, leaving the old date and level in place.
     */
    private void fillDateAndPower(String[] tempStr, List<TimeCalibration> marks, int marksIndex, DateAndPower resultSet) {
        Date date = BatteryStatsParser.resolveTimestamp(marks, marksIndex, tempStr[0]);
        if (date != null) {
            try {
                resultSet.mDate = (Date) date.clone();
                resultSet.mPower = Integer.parseInt(tempStr[2]);
                resultSet.mFlag = true;

            } catch (NumberFormatException e) {
                Log.e(TAG, " error :" + e.toString());
            }
        } else {
            resultSet.mFlag = false;
        }
    }

    /**
     * Opens a screen-on interval at "+screen" and closes it at "-screen", adding the seconds
     * between when they are under 24 hours, and splits them by brightness. With forceEnd the time
     * up to this line is added while the interval stays open, so the next span can carry it on.
     */
    private void accumulateScreenOnDuration(List<String> logFile, String str, int i,
                                              List<TimeCalibration> marks, int marksIndex, ParseState st, boolean forceEnd) {
        if (str.contains("screen") || forceEnd) {
            String[] tempStr = str.trim().split(" ");
            // Keeps one line from adding the same interval twice when it holds several screen
            // tokens.
            boolean countScreenOnOff = false;

            for (int j = 0; j < tempStr.length; j++) {
                if ((tempStr[j].equals("+screen") && !st.mLightScreenOnFlag)
                        || (forceEnd && !st.mLightScreenOnFlag)) { // screen on
                    Date temp = BatteryStatsParser.resolveTimestamp(marks, marksIndex, tempStr[0]);
                    if (null == temp) {
                        Log.e(TAG, " getLightDuration() temp == null");
                        return;
                    }
                    if (tempStr[j].equals("+screen") && !st.mLightScreenOnFlag) {
                        st.mLightScreenOnFlag = true;
                        st.mLightScreenOnStartIndex = i;
                        st.mLightScreenOnStartTime = (Date) temp.clone();
                    }
                } else if ((tempStr[j].equals("-screen") && st.mLightScreenOnFlag)
                        || (forceEnd && st.mLightScreenOnFlag)) {
                    if (tempStr[j].equals("-screen") && st.mLightScreenOnFlag) {
                        // Only a real "-screen" closes the interval and counts an on/off cycle; a
                        // forced end leaves both untouched.
                        st.mLightScreenOnFlag = false;
                        st.mCountScreenOnOff++;
                    }
                    Date screenOffDate = BatteryStatsParser.resolveTimestamp(marks, marksIndex, tempStr[0]);
                    Calendar calendar = Calendar.getInstance();
                    if ((screenOffDate != null) && (st.mLightScreenOnStartTime != null)) {
                        calendar.setTime(st.mLightScreenOnStartTime);
                        calendar.add(Calendar.HOUR_OF_DAY, HOUR_DAY);
                        // Intervals of 24 hours or more are dropped; +screen at 10:00:00 and
                        // -screen at 10:05:30 add 330 seconds.
                        if (calendar.getTime().after(screenOffDate) && !countScreenOnOff) {
                            Duration elapsed = Duration.between(
                                    st.mLightScreenOnStartTime.toInstant(), screenOffDate.toInstant());
                            float duration = elapsed.toMillis() / CONSTANT_1000f;
                            st.mLightScreenTime += duration;
                            accumulateBrightnessDuration(logFile, str, i, marks, marksIndex, st);
                            countScreenOnOff = true;
                        }
                    } else {
                        Log.e(TAG, " getLightDuration() screenOffDate == null || st.mScreenOnDate == null");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Splits the current screen-on interval into brightness levels. Each brightness line between
     * the interval start and this line ends a piece, which goes to the level in effect just before
     * that line; the rest up to this line goes to the level in effect before the end.
     */
    private void accumulateBrightnessDuration(List<String> logFile, String str, int i,
                                                List<TimeCalibration> marks, int marksIndex,
                                                ParseState st) {
        String[] str1 = str.trim().split(" ");
        String tempStr = "";
        if (st.mLightScreenOnStartTime == null) {
            return;
        }
        Date beg1 = (Date) st.mLightScreenOnStartTime.clone();
        Date end = BatteryStatsParser.resolveTimestamp(marks, marksIndex, str1[0]);
        Calendar rightNow1 = Calendar.getInstance();
        rightNow1.setTime(beg1);
        rightNow1.add(Calendar.HOUR_OF_DAY, HOUR_DAY);

        if ((rightNow1.getTime() != null) && (end != null)) {
            if (rightNow1.getTime().after(end)) {

                // Scans the log lines from the interval start up to, but not including, the
                // closing line.
                for (int j = st.mLightScreenOnStartIndex; j < i; j++) {
                    if (logFile.get(j) == null || logFile.get(j).length() == 0)
                        continue;
                    Pattern p1 = Pattern.compile("brightness=(bright|light|medium|dim|dark)");
                    Matcher m1 = p1.matcher(logFile.get(j).trim());
                    if (m1.find()) {
                        tempStr = logFile.get(j);
                        str1 = tempStr.trim().split(" ");

                        if (str1 == null) {
                            Log.e(TAG, " getBrightness() tempStr == null");
                            return;
                        }
                        Date cur = BatteryStatsParser.resolveTimestamp(marks, marksIndex, str1[0]);
                        if (cur == null) {
                            Log.e(TAG, " getBrightness() cur == null");
                            return;
                        }
                        // The level is looked up in mBrightnessList built by the whole-span pass,
                        // so the hourly and charging passes share the brightness history.
                        String brightnessLevel = findBrightnessAt(cur, mBrightnessList); // get current brightness
                        if (brightnessLevel == null || brightnessLevel.length() == 0) {
                            continue;
                        }

                        // Example: the interval starts at 10:00:00 while dim and a brightness line
                        // comes at 10:02:00; 120 seconds go to dim and the next piece starts at
                        // 10:02:00.
                        Duration elapsed = Duration.between(beg1.toInstant(), cur.toInstant());
                        float duration = elapsed.toMillis() / CONSTANT_1000f;
                        if (st.mBrightnessDuration.containsKey(brightnessLevel)) {
                            float old = st.mBrightnessDuration.get(brightnessLevel) == null ? 0 : (float) st.mBrightnessDuration.get(brightnessLevel);
                            st.mBrightnessDuration.put(brightnessLevel, old + duration);
                        } else {
                            st.mBrightnessDuration.put(brightnessLevel, duration);
                        }
                        // Moves the cut point so the next piece begins where this one ended.
                        beg1 = cur;
                    }
                }
            }

            // The tail after the last brightness line is added only when time is left before the
            // close.
            if (beg1.before(end)) {
                String brightnessLevel = findBrightnessAt(end, mBrightnessList);
                if (brightnessLevel == null || brightnessLevel.length() == 0) {
                        return;
                }
                Duration elapsed = Duration.between(beg1.toInstant(), end.toInstant());
                float duration = elapsed.toMillis() / CONSTANT_1000f;
                if (st.mBrightnessDuration.containsKey(brightnessLevel)) {
                    float old = st.mBrightnessDuration.get(brightnessLevel) == null ? 0 : (float) st.mBrightnessDuration.get(brightnessLevel);
                    st.mBrightnessDuration.put(brightnessLevel, old + duration);
                } else {
                    st.mBrightnessDuration.put(brightnessLevel, duration);
                }
            }
        } else {
            Log.e(TAG, " rightNow1.getTime() == null || end == null");
        }
    }

    /**
     * Returns the level of the latest entry strictly earlier than the given time, or an empty
     * string when the list is empty or has no earlier entry.
     */
    private String findBrightnessAt(Date end, List<Pair<Date,String>> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Pair<Date,String> pair = list.get(i);
            if (pair.first.before(end)) {
                return pair.second;
            }
        }
        return "";
    }

    /**
     * A "+top" token opens a foreground app: the uid is between '=' and ':' and the package
     * between quotes. A matching "-top" closes it and stores its time when under 24 hours. Returns
     * false only when a date for that is missing.
     */
    private boolean parseTopApps(String str, int i, List<TimeCalibration> marks, int j, ParseState st) {
        if (str.contains("top")) {
            str = str.trim();
            String[] tempStr = str.split(" ");

            for (int k = 0; k < tempStr.length; k++) {
                if (tempStr[k].contains("+top")) {
                    AppInfo app = new AppInfo();
                    int firstIndex = tempStr[k].indexOf("\"") + 1;
                    int nextIndex = tempStr[k].indexOf("\"", firstIndex);
                    if ((firstIndex != 0) && (nextIndex >= firstIndex)) { //parse Uid and App name
                        // Parse Uid
                        int uidIndex = tempStr[k].indexOf("=") + 1;
                        int uidMaxIndex = tempStr[k].indexOf(":", uidIndex);
                        if ((uidIndex < 0) || (nextIndex < uidIndex)) {
                            continue;
                        }
                        String uidDetail = tempStr[k].substring(uidIndex, uidMaxIndex);

                        int mUid = -1;
                        // Uid text uXaY becomes (Y + 10000) + X * 100000; u0a45 gives 10045 and
                        // u10a45 gives 1,010,045.
                        if (uidDetail.startsWith("u")) { // process "u0a+xxx"
                            String userIdDetail;
                            String appIdDetail;
                            if (uidDetail.indexOf("a") <= OFFSET || uidDetail.length() < uidDetail.indexOf("a")) {
                                continue;
                            }
                            userIdDetail = uidDetail.substring(OFFSET, uidDetail.indexOf("a"));
                            if (uidDetail.indexOf("a") < 0 || uidDetail.length() < uidDetail.indexOf("a") + OFFSET) {
                                continue;
                            }

                            appIdDetail = uidDetail.substring(uidDetail.indexOf("a") + OFFSET);
                            int mUserId = 0;
                            int appId = -1;
                            try {
                                mUserId = Integer.parseInt(userIdDetail);
                                appId = Integer.parseInt(appIdDetail);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Unable to parseInt userid " + userIdDetail);
                            }
                            appId = appId + 10000;
                            mUid = appId + mUserId * 100000;

                        } else { // process xxx
                            try {
                                mUid = Integer.parseInt(uidDetail);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Unable to parseInt uid " + uidDetail + ", exception: " + e);
                            }
                        }
                        app.mUid = mUid;

                        // parse app name
                        app.mName = tempStr[k].substring(firstIndex, nextIndex);
                        app.mDate = BatteryStatsParser.resolveTimestamp(marks, j, tempStr[0]);
                        app.mApplicationLabel = getAppLabel(app.mName);
                        st.mApp = app;
                    }
                } else if (tempStr[k].contains("-top")) {
                    if (st.mApp == null) {
                        continue;
                    }
                    int fIndex = tempStr[k].indexOf("\"") + 1;
                    int sIndex = tempStr[k].indexOf("\"", fIndex);
                    if ((fIndex != 0) && (sIndex >= fIndex)) {
                        String appNameDetail = tempStr[k].substring(fIndex, sIndex);
                        // A "-top" for another package than the open one is ignored and leaves the
                        // open app in place.
                        if (!appNameDetail.equals(st.mApp.mName)) {
                            continue;
                        }
                        Date cur1 = BatteryStatsParser.resolveTimestamp(marks, j, tempStr[0]);

                        // if near 24 hour, then compute top level and top name
                        if ((st.mApp.mDate == null) || (cur1 == null)) {
                            Log.e(TAG, " getTopApp() st.mApp.mDate == null || appEndTime == null");
                            return false;
                        }
                        Calendar rightNow = Calendar.getInstance();
                        rightNow.setTime(st.mApp.mDate);
                        rightNow.add(Calendar.HOUR_OF_DAY, HOUR_DAY);
                        if (rightNow.getTime().after(cur1)) {
                            AppDuration res = new AppDuration();

                            Duration elapsed = Duration.between(st.mApp.mDate.toInstant(), cur1.toInstant());
                            float duration = elapsed.toMillis() / CONSTANT_1000f;

                            res.mUid = st.mApp.mUid;
                            res.mName = appNameDetail;
                            res.mDuration = duration;
                            res.mApplicationLabel = getAppLabel(appNameDetail);
                            if (debug_log) {
                                Log.d(TAG, "Add AppWithDuration: " + res.toString());
                            }
                            st.mTopApp.add(res);
                        }
                        // Cleared after a match even when the time was 24 hours or more and
                        // nothing was stored.
                        st.mApp = null;

                    }
                }
            }
        }
        return true;
    }

    /**
     * First closes any open foreground app at line i of the log and adds its time, then merges
     * entries by package name and sorts them with EntryComparator; the merged list replaces
     * st.mTopApp.
     */
    private boolean settleTopAppUsage(List<String> logFile, int i, List<TimeCalibration> marks, int j, ParseState st) {
        if (st.mApp != null) {
            String lastStr = logFile.get(i);
            String lastStr1[] = lastStr.trim().split(" ");

            if (lastStr1 != null) { //parse lines not null

                AppDuration res = new AppDuration();
                Date end = BatteryStatsParser.resolveTimestamp(marks, j, lastStr1[0]);
                Date beg = st.mApp.mDate;

                if ((beg == null) || (end == null)) {
                    Log.e(TAG, " settleTopAppRelated() st.mApp.mDate == null || tempDate == null");
                    return false;
                }

                Duration elapsed = Duration.between(beg.toInstant(), end.toInstant());
                float duration = elapsed.toMillis() / CONSTANT_1000f;

                res.mUid = st.mApp.mUid;
                res.mName = st.mApp.mName;
                res.mDuration = duration;
                res.mApplicationLabel = getAppLabel(res.mName);

                st.mTopApp.add(res);
            }
        }

        List<AppDuration> sum_list = new ArrayList<>();
        boolean flag = false;
        for (int k = 0; k < st.mTopApp.size(); k++) {
            // The first entry for a package is kept as the merged object, and later entries with
            // that name add their duration to it.
            for (int z = 0; z < sum_list.size(); z++) {
                if (sum_list.get(z).mName.equals(st.mTopApp.get(k).mName)) {
                    sum_list.get(z).mDuration += st.mTopApp.get(k).mDuration;
                    flag = true;
                    break;
                }
            }
            if (flag == false)
                sum_list.add(st.mTopApp.get(k));
            flag = false;
        }
        try {
            Collections.sort(sum_list, new EntryComparator(this));
        } catch (Exception e) {
            Log.e(TAG, " error :" + e.toString());
        }
        st.mTopApp = sum_list;
        return true;
    }


    /**
     * Splits the log into charging sessions. A session starts at the first history line with
     * status=charging and ends at the next line with status=not-charging, where a new state takes
     * over any open screen-on interval and foreground app. Only states that saw a charging start
     * stay in the list.
     */
    private List<ParseState> parseChargingSessions(List<String> logFile, List<TimeCalibration> marks, List<ParseState> states) {
        int marksIndex = 0;
        int endFlag = 0;
        int latestIndex = 0;
        ParseState st;

        states.add(new ParseState());
        if (states.size() > MAX_STATE_COUNT) {
            return states;
        }

        for (int i = 0; i < logFile.size(); i++) {
            // Always works on the last state; finished sessions stay earlier in the list.
            st = states.get(states.size() - 1);
            String str = logFile.get(i);

            String[] tempStr = str.trim().split(" ");
            if (tempStr != null) { //parse lines not null
                if (tempStr.length > 2) { //parse lines to fill the mBegin && mEnd
                    if ((tempStr[0].charAt(0) == '+') || (tempStr[0].charAt(0) == '0')) { //parse lines start with "+" or "0"
                        if ((tempStr[1].charAt(0) == '(') && BatteryStatsParser.isDigitsOnly(tempStr[2])) { //parse lines start with "+ factor"
                            if ((marks.size() <= (marksIndex + 1)) || (i < marks.get(marksIndex + 1).mIndex)) {
                                // keep current calibrate
                            } else {
                                marksIndex++; // next calibrate
                            }

                            if (endFlag == 0) { // start
                                // Lines before a session starts still update mEnd, screen time and
                                // apps below, which is why those accumulators are reset when a
                                // session starts.
                                if (str.contains("status=charging") && !st.mScreenFlag1) { // charging not stable
                                    fillDateAndPower(tempStr, marks, marksIndex, st.mBegin); // record start time and power;
                                    if (st.mBegin.mFlag) {
                                        endFlag = 1;
                                        st.mScreenFlag1 = true;
                                        st.mPlugType = getPlugType(tempStr);

                                        // An interval or app that was already open when charging
                                        // began is moved to start at the session's begin time.
                                        if (st.mLightScreenOnFlag) {
                                            st.mLightScreenOnStartIndex = i;
                                            st.mLightScreenOnStartTime = (Date) st.mBegin.mDate.clone();
                                        }
                                        if (st.mApp != null) {
                                            st.mApp.mDate = (Date) st.mBegin.mDate.clone();
                                        }
                                        // Example of the reset: a row holding [2, x] at index 1
                                        // keeps 2 since 2 - 1 equals 1, a row holding [3, x] at
                                        // index 1 becomes 0, and column 1 is zeroed in both.
                                        for (int j = 0; j < LENGTH_5; j++) {
                                            if ((st.mArrayBrightAndIndex[j][0] - 1 < j + EPSILON)
                                                    && (st.mArrayBrightAndIndex[j][0] - 1 > j - EPSILON)) {
                                                st.mArrayBrightAndIndex[j][0] = j + 1;
                                            } else {
                                                st.mArrayBrightAndIndex[j][0] = ZERO;
                                            }
                                            st.mArrayBrightAndIndex[j][1] = ZERO;
                                        }
                                        st.mLightScreenTime = ZERO;
                                        st.mCountScreenOnOff = 0;
                                        st.mBrightnessDuration.clear();
                                        st.mTopApp.clear();
                                    } else {
                                        continue;
                                    }
                                }
                            }

                            // Temperature buckets are only marked while a session is open.
                            if (st.mScreenFlag1 && str.contains("temp")) { // Temperature statistics
                                getTemperature(tempStr, st.mTmpDuration);
                            }

                            // record end time and power
                            fillDateAndPower(tempStr, marks, marksIndex, st.mEnd);
                            if (!st.mEnd.mFlag) {
                                continue;
                            }
                            checkFullCharge(st); // if near 100, then set its date
                            accumulateScreenOnDuration(logFile, str, i, marks, marksIndex, st, false);
                            parseTopApps(str, i, marks, marksIndex, st);

                            // The not-charging line is part of the closing session: it updates
                            // mEnd and closes screen time and apps at this line before the new
                            // state is added.
                            if (str.contains("status=not-charging") && st.mScreenFlag1) { // disconnect charger, separate to 2 scenarios
                                st.mScreenFlag1 = false;
                                ParseState stnew = new ParseState();
                                if (st.mLightScreenOnFlag) {
                                    stnew.mLightScreenOnFlag = st.mLightScreenOnFlag;
                                    stnew.mLightScreenOnStartIndex = i;
                                    stnew.mLightScreenOnStartTime = (Date) st.mEnd.mDate.clone();
                                }
                                if (st.mApp != null) {
                                    stnew.mApp.mName = st.mApp.mName;
                                    stnew.mApp.mDate = (Date) st.mEnd.mDate.clone();
                                }
                                for (int j = 0; j < LENGTH_5; j++) {
                                    if ((st.mArrayBrightAndIndex[j][0] - 1 < j + EPSILON)
                                            && (st.mArrayBrightAndIndex[j][0] - 1 > j - EPSILON)) {
                                        stnew.mArrayBrightAndIndex[j][0] = j + 1;
                                    } else {
                                        stnew.mArrayBrightAndIndex[j][0] = ZERO;
                                    }
                                    stnew.mArrayBrightAndIndex[j][1] = ZERO;
                                }

                                // when disconnect charger, accumulate screen on duration again, for charging report
                                str = logFile.get(i);
                                accumulateScreenOnDuration(logFile, str, i, marks, marksIndex, st, true);
                                settleTopAppUsage(logFile, i, marks, marksIndex, st);
                                states.set(states.size() - 1, st);
                                states.add(stnew);
                                if (states.size() > MAX_STATE_COUNT) {
                                    return states;
                                }
                                // Resetting endFlag lets the next status=charging line open the
                                // new state's session.
                                endFlag = 0;
                                latestIndex = 0;
                            } else {
                                states.set(states.size() - 1, st);
                                latestIndex = i;
                            }
                        }
                    }
                }
            }
        }

        st = states.get(states.size() - 1);
        // The last state stays only while its session is still open, and is then closed at the
        // last history line; otherwise it is the empty follow-up state and is removed.
        if (st.mScreenFlag1) {
            String lastStr = logFile.get(latestIndex);
            accumulateScreenOnDuration(logFile, lastStr, latestIndex, marks, marksIndex, st, true);
            settleTopAppUsage(logFile, latestIndex, marks, marksIndex, st);
            states.set(states.size() - 1, st);
        } else {
            states.remove(states.size() - 1);
        }
        return states;
    }

    /**
     * Looks up a label for each usage row, adds up the mAh of all rows other than uid 1000 and 0,
     * and adds each such row's share to the daily report. Rows of 30 and 10 mAh give a total of 40
     * and shares 0.75 and 0.25.
     */
    private void computeAppUsagePercent(List<AppCurrentUsage> usages) {
        mTotalCurrent = 0;
        PackageManager pm = context.getPackageManager();
        for (AppCurrentUsage usage: usages) {
            if (usage.mUid != 1000 && usage.mUid != 0) {
                if (pm != null) {
                    String[] packages = pm.getPackagesForUid(usage.mUid);
                    // A uid with no package keeps mName null, and the null check below then leaves
                    // it out of the report.
                    if (packages != null && packages.length != 0) {
                        usage.mName = packages[0];
                        usage.mName = getAppLabel(usage.mName);
                    }
                } else {
                    usage.mName = "uid:" + usage.mUid;
                }
                mTotalCurrent += usage.mCurrentConsumedMah;
            }
        }

        for (int i = 0; i < usages.size(); i++) {
            AppCurrentUsage usage = usages.get(i);
            usage.mTotalPowerMah = mTotalCurrent;
            usage.mProportion = usage.mCurrentConsumedMah/usage.mTotalPowerMah;

            if (usage.mName != null &&
                    usage.mUid != 1000 && usage.mUid != 0) {
                mDailyDiagnoseReport.addTopAppUsagePercentage(usage.mName, (float) usage.mProportion);
            }
        }
    }
    /**
     * Splits the log into spans that end at the first history line past the next full hour after
     * each span's begin. A begin of 09:42:10 sets the boundary at 10:00:00. At a split the old
     * span closes its screen time and app at that line, and the new one takes them over.
     */
    private List<ParseState> parseDaySessions(List<String> logFile, List<TimeCalibration> marks, List<ParseState> states) {
        int marksIndex = 0;
        int endFlag = 0;
        int latestIndex = 0;
        ParseState st;
        int hourCount = 0;
        Date cur = null;

        states.add(new ParseState());
        if (states.size() > MAX_STATE_COUNT) {
            return states;
        }

        for (int i = 0; i < logFile.size(); i++) {
            st = states.get(states.size() - 1);
            String str = logFile.get(i);

            String[] tempStr = str.trim().split(" ");

            if (tempStr != null) { //parse lines not null

                if (tempStr.length > 2) { //parse lines to fill the mBegin && mEnd
                    if ((tempStr[0].charAt(0) == '+') || (tempStr[0].charAt(0) == '0')) { //parse lines start with "+" or "0"
                        if ((tempStr[1].charAt(0) == '(') && BatteryStatsParser.isDigitsOnly(tempStr[2])) { //parse lines start with "+ factor"
                            if ((marks.size() <= (marksIndex + 1)) || (i < marks.get(marksIndex + 1).mIndex)) {
                                // keep current calibrate
                            } else {
                                marksIndex++; // next calibrate
                            }

                            if (endFlag == 0) { // start
                                // After a split the new state's begin is the next history line
                                // whose date resolves, not the split line.
                                fillDateAndPower(tempStr, marks, marksIndex, st.mBegin); // record start time and power
                                if (st.mBegin.mFlag) {
                                    endFlag = 1;
                                } else {
                                    continue;
                                }
                            }

                            fillDateAndPower(tempStr, marks, marksIndex, st.mEnd); // record end time and power
                            if (!st.mEnd.mFlag) {
                                continue;
                            }
                            accumulateScreenOnDuration(logFile, str, i, marks, marksIndex, st, false);
                            parseTopApps(str, i, marks, marksIndex, st);

                            Calendar rightNow = Calendar.getInstance();
                            rightNow.setTime(st.mBegin.mDate);
                            rightNow.add(Calendar.HOUR, 1);
                            // Rounds down to the hour after adding one, giving the start of the
                            // next hour.
                            rightNow.set(Calendar.MINUTE, 0);
                            rightNow.set(Calendar.SECOND, 0);
                            rightNow.set(Calendar.MILLISECOND, 0);
                            cur = (Date) rightNow.getTime().clone();
                            // After 23 splits the last state keeps everything up to the end of the
                            // log.
                            if ((st.mEnd.mDate.after(cur)) && (hourCount < HOUR_MAX)) {
                                ParseState upstNew = new ParseState();
                                if (st.mLightScreenOnFlag) {
                                    upstNew.mLightScreenOnFlag = st.mLightScreenOnFlag;
                                    upstNew.mLightScreenOnStartIndex = i;
                                    upstNew.mLightScreenOnStartTime = (Date) st.mEnd.mDate.clone();
                                }
                                if (st.mApp != null) {
                                    upstNew.mApp.mName = st.mApp.mName;
                                    upstNew.mApp.mUid = st.mApp.mUid;
                                    upstNew.mApp.mDate= (Date) st.mEnd.mDate.clone();
                                }

                                str = logFile.get(i);
                                accumulateScreenOnDuration(logFile, str, i, marks, marksIndex, st, true);
                                settleTopAppUsage(logFile, i, marks, marksIndex, st);
                                states.set(states.size() - 1, st);
                                states.add(upstNew);
                                if (states.size() > MAX_STATE_COUNT) {
                                    return states;
                                }

                                hourCount++;
                                endFlag = 0;
                                latestIndex = i;

                            } else {
                                states.set(states.size() - 1, st);
                                latestIndex = i;
                            }
                        }
                    }
                }
            }
        }

        // The last state is closed at the last history line seen, whether or not it reached an
        // hour boundary.
        st = states.get(states.size() - 1);
        String lastStr = logFile.get(latestIndex);
        accumulateScreenOnDuration(logFile, lastStr, latestIndex, marks, marksIndex, st, true);
        settleTopAppUsage(logFile, latestIndex, marks, marksIndex, st);
        states.set(states.size() - 1, st);
        return states;
    }


    /**
     * Fills a new daily report from the whole-span state: times, duration in seconds, brightness
     * split, power points, count of level drops, standby data, and the values read from the oidt
     * file; dark time is the rest of the span, and never below zero.
     */
    private void settleDayStatus2(ParseState st) throws IOException {
        int powerTimes = 0;
        float duration = 0;

        if ((st.mBegin.mDate == null) || (st.mEnd.mDate == null)) {
            Log.e(TAG, " settleDayStatus() st.mBegin.mDate == null || st.mEnd.mDate == null");
            return;
        }
        mDailyDiagnoseReport = new DiagnoseReport(); // day report
        Duration elapsed = Duration.between(st.mBegin.mDate.toInstant(), st.mEnd.mDate.toInstant());
        duration = elapsed.toMillis() / CONSTANT_1000f;

        mDailyDiagnoseReport.mBeginTime = st.mBegin.mDate;
        mDailyDiagnoseReport.mEndTime = st.mEnd.mDate;
        mDailyDiagnoseReport.mOtaVersion = SystemProperties.get("ro.build.version.ota", "");
        mDailyDiagnoseReport.mEventDuration = duration;

        if (st.mLightScreenTime > 0) {
            mDailyDiagnoseReport.mBrightnessDuration.putAll(st.mBrightnessDuration);
        }

        for (int i = 0; i < st.mPowerAndDate.size(); i++) {
            DateAndPower dap = st.mPowerAndDate.get(i);

            mDailyDiagnoseReport.mPowerAndDate.put(dap.mDate, dap.mPower);
        }
        // Counts each step to the next point that drops at least one level while not charging;
        // points 80, 79, 78 and then 79 while charging give 2.
        for (int i = 0; i < st.mPowerAndDate.size() - 1; i++) {
            if ((st.mPowerAndDate.get(i).mPower - st.mPowerAndDate.get(i + 1).mPower >= 1) &&
                    (!st.mPowerAndDate.get(i + 1).mIsCharging)) {
                powerTimes++;
            }
        }
        mDailyDiagnoseReport.mPowerConsumptionLevel = powerTimes;

        mDailyDiagnoseReport.mScreenOnCurrent = mScreenOnCurrent;
        mDailyDiagnoseReport.mScreenOffCurrent = mScreenOffCurrent;
        readOidtCurrent();

        // Each record overwrites the standby fields, so the report keeps the values of the last
        // record inside the span.
        List<Map<String, String>> records = readStandbyRecords(st);
        for (int i = 0; i < records.size(); i++) {
            double standbyCurrent = 0;
            int standbyErrorCode = -1;
            String offTime = records.get(i).get("Reason");

            // The error code is the text before the first underscore of Reason, e.g. 12 from
            // 12_abc; it stays -1 when that is not a number.
            String[] temReason = Pattern.compile("_").split(offTime);
            if (temReason != null && temReason.length > 0) {
                try {
                    standbyErrorCode = Integer.parseInt(temReason[0]);
                } catch (NumberFormatException e) {
                }
            }

            String mAverageCurrent = records.get(i).get("AverageCurrent");
            if (mAverageCurrent != null && mAverageCurrent.length() != 0) {
                try {
                    standbyCurrent = Double.parseDouble(mAverageCurrent);
                } catch (NumberFormatException e) {
                }
            }

            String standbyExtra = offTime;
            mDailyDiagnoseReport.mStandbyCurrent = standbyCurrent;
            mDailyDiagnoseReport.mStandbyErrorCode = standbyErrorCode;
            mDailyDiagnoseReport.mStandbyExtra = standbyExtra;
        }

        for (Map.Entry<String, Double> entry: appCurrents.entrySet()) {
            String app = entry.getKey();
            double current = entry.getValue();
            // Apps are keyed by label, so two packages with the same label keep only one value.
            mDailyDiagnoseReport.mTopAppsCurrent.put(getAppLabel(app), current);
        }
        mDailyDiagnoseReport.mAppTraffic.putAll(appTraffic);
        mDailyDiagnoseReport.mTotalMobileTraffic = mTotalMobileTraffic;
        mDailyDiagnoseReport.mTotalWifiTraffic = mTotalWifiTraffic;
        mDailyDiagnoseReport.mHighRefreshRatio = mHighRefreshRatio;
        mDailyDiagnoseReport.mQHDRatio = mQHDRatio;
        mDailyDiagnoseReport.mAlarmSpeakerVolumeHighRatio = mAlarmVolumeRatio;
        mDailyDiagnoseReport.mMusicSpeakerVolumeHighRatio = mMusicVolumeRatio;
        mDailyDiagnoseReport.mNotificationSpeakerVolumeHighRatio = mNotificationVolumeRatio;
        mDailyDiagnoseReport.mRingSpeakerVolumeHighRatio = mRingVolumeRatio;
        mDailyDiagnoseReport.mLightDuration = st.mLightScreenTime;
        if (duration > st.mLightScreenTime) {
            mDailyDiagnoseReport.mDarkDuration = duration - st.mLightScreenTime;
        } else {
            mDailyDiagnoseReport.mDarkDuration = 0;
        }

        mDailyDiagnoseReport.mCpuUseInfo = st.mCpuUseInfo;
        mDailyDiagnoseReport.mCountTurnOnOffScreen = st.mCountScreenOnOff;
        return;
    }
    /**
     * Reads standby lines whose ';'-separated fields hold an OffTime strictly inside the span, and
     * collects the fields that follow. A record is kept only once a Reason field is reached, and
     * that ends the scan of the line.
     */
    private List<Map<String, String>> readStandbyRecords(ParseState st) throws IOException {
        List<Map<String, String>> records = new ArrayList<>();
        List<String> list = BatteryStatsParser.loadStandbyCurrent(BATTERY_LOG_PATH);
        if (list.size() > 0) {
            Map<String, String> rec;
            Date startDate = st.mBegin.mDate;
            Date endDate = st.mEnd.mDate;
            Date offTime = null;
            String standbyState;
            String[] strlist;
            if ((startDate == null) || (endDate == null)) {
                return records;
            }
            for (int i = 0; i < list.size(); i++) {
                if (((standbyState = list.get(i).trim()) == null) || ((strlist = standbyState.split(";")) == null)) {
                    continue;
                }
                for (int j = 0; j < strlist.length; j++) {
                    if (strlist[j].contains("OffTime")) {
                        offTime = null;
                        try {
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Takes the text after the first colon, so OffTime: followed by a time
                            // with colons still keeps the whole time for the parser.
                            standbyState = strlist[j].substring(strlist[j].indexOf(":") + 1, strlist[j].length());
                            offTime = sdf2.parse(standbyState);
                        } catch (ParseException e) {
                            Log.e(TAG, " error :" + e.toString());
                        }
                        if (offTime == null) {
                            continue;
                        }
                        if (offTime.after(startDate) && offTime.before(endDate)) {
                            rec = new HashMap<>();
                            rec.put("OffTime", offTime.toString());
                            for (int k = j + 1; k < strlist.length; k++) {
                                try {
                                    if (strlist[k].contains("Duration")) {
                                        // Duration keeps the text between the colon and the first
                                        // space; AverageCurrent, below, keeps the text up to "MA",
                                        // so AverageCurrent:12.5MA stores 12.5.
                                        rec.put("Duration", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].indexOf(" ")));
                                    } else if (strlist[k].contains("SuspendRate")) {
                                        rec.put("SuspendRate", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].length()));
                                    } else if (strlist[k].contains("AverageCurrent")) {
                                        rec.put("AverageCurrent", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].indexOf("MA")));
                                    } else if (strlist[k].contains("WifiState")) {
                                        rec.put("WifiState", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].length()));
                                    } else if (strlist[k].contains("NetworkState")) {
                                        rec.put("NetworkState", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].length()));
                                    } else if (strlist[k].contains("SIM1")) {
                                        rec.put("SIM1", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].length()));
                                    } else if (strlist[k].contains("SIM2")) {
                                        rec.put("SIM2", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].length()));
                                    } else if (strlist[k].contains("Reason")) {
                                        rec.put("Reason", strlist[k].substring(strlist[k].indexOf(":") + 1, strlist[k].length()));
                                        records.add(rec);
                                        break;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, " error :" + e.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        return records;
    }

    /**
     * Turns each hourly state into a report entry, skipping states with a missing date, zero
     * length or a level still at -1. Top apps leave out uid 1000 and 0 and the launcher package.
     */
    private void buildHourlyReports(List<ParseState> states) {

        for (int i = 0; i < states.size(); i++) {
            DiagnoseReport.ReportData hd = new DiagnoseReport.ReportData();
            ParseState st = states.get(i);

            if ((st.mBegin.mDate == null) || (st.mEnd.mDate == null)
                    || (st.mBegin.mDate.getTime() == st.mEnd.mDate.getTime())
                    || (st.mBegin.mPower == -1) || (st.mEnd.mPower == -1)) {
                Log.e(TAG, " settleHourStatus() st.mBegin.mDate == null || st.mEnd.mDate == null");
                continue;
            }

            hd.beginTime = st.mBegin.mDate;
            hd.endTime = st.mEnd.mDate;
            float duration = 0;
            Duration elapsed = Duration.between(hd.beginTime.toInstant(), st.mEnd.mDate.toInstant());
            duration = elapsed.toMillis() / CONSTANT_1000f;

            NumberFormat fmt = NumberFormat.getPercentInstance();
            fmt.setMinimumFractionDigits(2);

            hd.eventDuration = duration;

            if (st.mLightScreenTime > 0) {
                for (int j = 0; j < GREATER_ONE_TWO; j++) {
                    hd.brightnessDuration.putAll(st.mBrightnessDuration);
                }
            }

            for (int j = 0; j < st.mTopApp.size(); j++) {
                if ((st.mTopApp.get(j).mName != "") && st.mTopApp.get(j).mUid != 1000 && st.mTopApp.get(j).mUid != 0 &&
                        !"com.android.launcher".equals(st.mTopApp.get(j).mName)) {
                    hd.addTopAppUsage(st.mTopApp.get(j).mApplicationLabel, st.mTopApp.get(j).mDuration);
                }
            }

            hd.lightDuration = st.mLightScreenTime;
            hd.darkDuration = duration > st.mLightScreenTime ? duration - st.mLightScreenTime : 0;
            // result holds the begin level and powerConsumptionLevel the end level.
            hd.result = st.mBegin.mPower;
            hd.powerConsumptionLevel = st.mEnd.mPower;
            hd.countTurnOnOffScreen = st.mCountScreenOnOff;

            mDailyDiagnoseReport.mHoursReport.add(hd);
        }
    }

    /**
     * Turns each charging state into a flat string map with times, levels, screen share,
     * brightness split, top apps, full-charge flag, average current, temperature buckets, and a
     * pass result with reason codes.
     */
    private void buildChargingRecords(List<ParseState> states) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        mChargingReports.clear();

        for (int i = 0; i < states.size(); i++) {
            Map<String, String> chargingData = new HashMap<>();
            ParseState st = states.get(i);

            if ((st.mBegin.mDate == null) || (st.mEnd.mDate == null)) {
                Log.e(TAG, " settleChargingStatus() st.mBegin.mDate == null || st.mEnd.mDate == null");
                continue;
            }
            float duration = 0;
            Duration elapsed = Duration.between(st.mBegin.mDate.toInstant(), st.mEnd.mDate.toInstant());
            duration = elapsed.toMillis() / CONSTANT_1000f;

            NumberFormat fmt = NumberFormat.getPercentInstance();
            fmt.setMinimumFractionDigits(2);

            String brightLevelNum = ""; // brightness
            if (st.mLightScreenTime > 0) {
                String[] levels = {"bright", "light", "medium", "dim", "dark"};
                for (int j = 0; j < LENGTH_5; j++) {
                    Float levelDuration = st.mBrightnessDuration.get(levels[j]);
                    float levelValue = (levelDuration == null) ? ZERO : levelDuration;
                    if (j == GREATER_ONE_TWO) {
                        // Each level's share of screen-on time as a percent with at least two
                        // decimals; bright for 300 of 600 s gives 50.00%, and the five values are
                        // joined by ';' in the order bright, light, medium, dim, dark.
                        brightLevelNum += fmt.format(levelValue / st.mLightScreenTime);
                    } else {
                        brightLevelNum += fmt.format(levelValue / st.mLightScreenTime) + ";";
                    }
                }
            }

            String top5Apps = "";
            for (int j = 0; j < st.mTopApp.size(); j++) {
                if (st.mTopApp.get(j).mName != "") {
                    // At most five entries are written, each as label,seconds, joined by ';'.
                    if (j == GREATER_ONE_TWO) { // last
                        top5Apps += getAppName(st.mTopApp.get(j).mName)
                                + "," + String.valueOf(st.mTopApp.get(j).mDuration);
                        break;
                    } else if (j == st.mTopApp.size() - 1) { // the last one of the list
                        top5Apps += getAppName(st.mTopApp.get(j).mName)
                                + "," + String.valueOf(st.mTopApp.get(j).mDuration);
                    } else { // other except the last one
                        top5Apps += getAppName(st.mTopApp.get(j).mName)
                                + "," + String.valueOf(st.mTopApp.get(j).mDuration) + ";";
                    }
                }
            }

            String averageCurrent = "";
            if (duration > 1) {
                try {
                    // Current = mFcc * (level gained / 100) / hours / 1000; mFcc 4,000,000 and 20
                    // to 80 over 1.5 hours give 4,000,000 * 0.6 / 1.5 / 1000 = 1600.
                    if (mFcc > 0) {
                        if (st.mFullChargeFlag) {
                            // When the battery reached 100, the time used ends at that first 100
                            // instead of the session end.
                            float fulldurationSecond = Duration.between(
                                    st.mBegin.mDate.toInstant(), st.mChargingFullDate.toInstant()).toMillis() / CONSTANT_1000f;
                            if (fulldurationSecond > 1) {
                                float full2durationHour = fulldurationSecond / CONSTANT_3600;
                                averageCurrent = String.valueOf(mFcc * ((float) (st.mEnd.mPower - st.mBegin.mPower) / PERCENT)
                                        / full2durationHour / CONSTANT_1000f);
                            }
                        } else {
                            float durationHour = duration / CONSTANT_3600;
                            averageCurrent = String.valueOf(mFcc * ((float) (st.mEnd.mPower - st.mBegin.mPower) / PERCENT)
                                    / durationHour / CONSTANT_1000f);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, " error :" + e.toString());
                }
            }

            String removeReason = "";
            String isPass = "1";

            // Any one of the four checks sets the result to 0, and each adds its code followed by
            // a comma to the reason.
            if (st.mLightScreenTime > SCREEN_ON_DURATION_MAX) {
                isPass = "0";
                removeReason += "3331" + ",";
            }
            if ("usb".equals(st.mPlugType)) {
                isPass = "0";
                removeReason += "3333" + ",";
            }
            if (st.mTmpDuration[2] == 1) {
                isPass = "0";
                removeReason += "3332" + ",";
            }

            try {
                if ((averageCurrent != null) && (!"".equals(averageCurrent))) {
                    float chargingCurrent = Float.parseFloat(averageCurrent);
                    // Reason 3334 applies only when charging began at 85 or above, ended at 95 or
                    // above, and the current is above 0 and at most 0.7.
                    if ((st.mBegin.mPower >= POWER_THRESHOLD) && (st.mEnd.mPower >= POWER_THRESHOLD_END)) {
                        if ((chargingCurrent <= CURRENT_THRESHOLD) && (chargingCurrent > ZERO)) {
                            isPass = "0";
                            removeReason += "3334" + ",";
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "3334 error fail!st.mBegin.mPower =" + st.mBegin.mPower
                        + ",st.mEnd.mPower =" + st.mEnd.mPower + ",averageCurrent =" + averageCurrent);
            }

            chargingData.put("EventId", "ChargingRecord");
            chargingData.put("Date", dateFormat.format(st.mBegin.mDate));
            chargingData.put("BeginTimeAndPowerLevel", timeFormat.format(st.mBegin.mDate) + "," + String.valueOf(st.mBegin.mPower));
            chargingData.put("EndTimeAndPowerLevel", timeFormat.format(st.mEnd.mDate) + "," + String.valueOf(st.mEnd.mPower));
            // The key is spelled LighDuration; it holds screen-on time as a share of the session.
            chargingData.put("LighDuration", fmt.format(st.mLightScreenTime / duration));
            chargingData.put("Duration", String.valueOf(duration));
            chargingData.put("CountTurnOnOffScreen", String.valueOf(st.mCountScreenOnOff));
            chargingData.put("Brightness", brightLevelNum);
            chargingData.put("Top5App", top5Apps);
            chargingData.put("IsFullCharging", (st.mFullChargeFlag) ? "1" : "0");
            chargingData.put("ChargingAverageCurrent", averageCurrent);
            chargingData.put("Result", isPass);
            chargingData.put("Reason", removeReason);
            chargingData.put("chargeType", st.mPlugType);
            chargingData.put("temperatureInfo", Arrays.toString(st.mTmpDuration));

            mChargingReports.add(chargingData);
        }
    }

    /**
     * Returns the text after '=' of the last plug= token on the line, or "unKnow" when there is
     * none.
     */
    private String getPlugType(String[] tempStr) {
        String plugType = "unKnow";

        for (int i = 0; i < tempStr.length; i++) {
            if (tempStr[i].contains("plug=")) {
                plugType = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
            }
        }
        return plugType;
    }

    /**
     * Sets a bucket to 1 the first time a temp= value falls into it: below -20, -20 to 0, 0 to 50,
     * 50 to 120, 120 to 450, 450 to 530, and 530 or more, each with an inclusive lower edge.
     */
    private int[] getTemperature(String[] tempStr, int[] mTmpDuration) {
        for (int i = 0; i < tempStr.length; i++) {
            if (tempStr[i].contains("temp=")) {
                try {
                    int temp = Integer.parseInt(tempStr[i].substring(tempStr[i].indexOf("=") + 1));
                    if (temp < TEMPERATURE_A && mTmpDuration[0] != 1) {
                        mTmpDuration[0] = 1;
                    } else if (temp >= TEMPERATURE_A && temp < TEMPERATURE_C && mTmpDuration[1] != 1) {
                        mTmpDuration[1] = 1;
                    } else if (temp >= TEMPERATURE_C && temp < TEMPERATURE_B && mTmpDuration[2] != 1) {
                        mTmpDuration[2] = 1;
                    } else if (temp >= TEMPERATURE_B && temp < TEMPERATURE_D && mTmpDuration[3] != 1) {
                        mTmpDuration[3] = 1;
                    } else if (temp >= TEMPERATURE_D && temp < TEMPERATURE_E && mTmpDuration[4] != 1) {
                        mTmpDuration[4] = 1;
                    } else if (temp >= TEMPERATURE_E && temp < TEMPERATURE_F && mTmpDuration[5] != 1) {
                        mTmpDuration[5] = 1;
                    } else if (temp >= TEMPERATURE_F && mTmpDuration[6] != 1) {
                        mTmpDuration[6] = 1;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "get Temperature fail! --" + tempStr[i].substring(tempStr[i].indexOf("=") + 1));
                    continue;
                }
            }
        }
        return mTmpDuration;
    }

    /**
     * Within an open session, records the date of the first line at level 100; later lines at 100
     * do not move it.
     */
    private ParseState checkFullCharge(ParseState st) {
        if (st.mScreenFlag1) {
            if (!st.mFullChargeFlag) {
                if (st.mEnd.mPower == FULL_POWER_VALUE) {
                    st.mFullChargeFlag = true; // full charging
                    st.mChargingFullDate = (Date) st.mEnd.mDate.clone();
                }
            }
        }
        return st;
    }


    /**
     * The file is deleted and created again so its modification time moves to now, which
     * checkBackupState compares against.
     */
    private void writeParseFlag() {
        FileWriter writer = null;
        try {
            if (!mFlagFile.exists()) {
                mFlagFile.createNewFile();
            } else {
                mFlagFile.delete();
                mFlagFile.createNewFile();
            }
            writer = new FileWriter(mFlagFile, false);
            writer.write(String.valueOf(mBatteryCapacity));
            writer.flush();
            writer.close();
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, " error :" + e.toString());
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException | NullPointerException e2) {
                    Log.e(TAG, " error :" + e2.toString());
                }
            }
        }
    }

    /**
     * Turns u0a45 into 10045 by splitting on non-digits ("", "0", "45") and computing 0 * 100000 +
     * 45 + 10000; plain digits are parsed directly, and anything else gives -1.
     */
    private int parseUid(String val) {
        int value = -1;
        if (val == null || val.length() == 0) {
            return value;
        }

        if (val.startsWith("u0a")) {
            try {
                String[] arr = Pattern.compile("\\D+").split(val);

                if (arr != null && arr.length >= GREATER_ONE) {
                    int user = Integer.parseInt(arr[1]);
                    int uid = Integer.parseInt(arr[2]) + 10000;
                    value = user * 100000 + uid;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Number format exception. string[u0a+]: " + val);

            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "Array index out of bounds exception. string[u0a+]: " + val);
            }
        } else if (val.matches("\\d+")) {
            try {
                value = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Number format exception. string: " + val);
            }
        }
        return value;
    }

    /**
     * Skips to the line starting "Estimated power use", then reads lines until the first blank
     * one, adding one usage row for each line that starts with uid in any case.
     */
    private void parseBatteryUsage(List<String> s, List<AppCurrentUsage> usages) {
        AppCurrentUsage tmp = null;

        int i;
        for (i = 0; i < s.size(); i++) {
            String x = s.get(i);
            if (x == null || x.length() == 0) {
                continue;
            }

            if (x.trim().startsWith("Estimated power use")) {
                break;
            }
        }
        for (; i < s.size(); i++) {
            String header = s.get(i);

            if (header == null) {
                continue;
            }

            if (header.trim().length() == 0) {
                return;
            }

            Log.d(TAG, "Estimated power use (mAh):");

            if (!header.trim().toLowerCase().startsWith("uid")) {
                continue;
            }

            // Splits on whitespace, '+' or ':'; Uid u0a45: 12.3 gives Uid, u0a45, an empty token,
            // then 12.3, so arr[3] is the mAh.
            String p = "[\\s+\\:]";
            Pattern pattern = Pattern.compile(p);

            String[] arr = pattern.split(header.trim());
            if (arr.length < GREATER_ONE_TWO) {
                continue;
            }

            Log.d(TAG, "Uid " + arr[1] + " used " + arr[3] + "mAh");

            tmp = new AppCurrentUsage();
            tmp.mUid = parseUid(arr[1]);
            tmp.mCurrentConsumedMah = parseDouble(arr[3]);
            usages.add(tmp);
        }
    }

    /**
     * Returns 0 for null, empty or unreadable text, so a bad row counts as no use.
     */
    private double parseDouble(String string) {
        double value = 0;

        if (string == null || string.length() == 0) {
            return value;
        }

        try {
            value = Double.parseDouble(string);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Number format exception. string: " + string);
        }
        return value;

    }

    /**
     * Tries the first sysfs path, and only when its default -998 comes back tries the second with
     * default -997.
     */
    private int readBatteryFcc() {
        int value = BadBatteryFileHelper.readIntFromFile(TAG, "/sys/class/power_supply/battery/batt_fcc", -998);
        if (value == -998) {
            value = BadBatteryFileHelper.readIntFromFile(TAG, "/sys/class/oplus_chg/battery/battery_fcc", -997);
        }
        Log.d(TAG, "FCC = " + value);
        return value;
    }

    /**
     * Reads the whole file into one buffer, decrypts it with the key from OidtCrypto, and reads
     * the JSON fields into the instance fields. A missing key throws JSONException and stops the
     * rest, leaving fields set earlier unchanged.
     */
    private void readOidtCurrent() {
        FileInputStream fis = null;
        int size;
        byte[] buffer;
        byte[] de;
        try {
            File file = new File("/data/oplus/psw/oidt/oidtcurrent.txt");
            fis = new FileInputStream(file);
            // The buffer size is the byte count available() reports when the file is opened.
            size = fis.available();
            buffer = new byte[size];
            SecretKey sk = OidtCrypto.loadKey(context);
            if (sk == null) {
                 return;
             }
            while (fis.read(buffer, 0, buffer.length) != -1) {
                de = OidtCrypto.decrypt(context, buffer, sk);
                if (de == null) {
                    break;
                }
                String decode = new String(de);
                Log.d(TAG, "decode = " + decode);

                JSONObject jsonObject = new JSONObject(decode);
                // stime
                String date = jsonObject.getString("date");
                Log.d(TAG, "date = " + date);

                // screen_on
                double on = jsonObject.getDouble("screen_on");
                mScreenOnCurrent = on;
                Log.d(TAG, "screen_on current is " + on + "mA");

                // screen_off
                double off = jsonObject.getDouble("screen_off");
                mScreenOffCurrent = off;
                Log.d(TAG, "screen_off current is " + off + "mA");

                // apps
                JSONObject app = jsonObject.getJSONObject("apps");
                // Cleared only after the "apps" object is found, so a parse that fails before it
                // keeps the previous map.
                appCurrents.clear();
                Iterator<String> it = app.keySet().iterator();
                while(it.hasNext()) {
                    String appName = it.next();
                    double current = app.getDouble(appName);
                    Log.d(TAG, "app " + appName + "'s current is " + current + "mA.");
                    appCurrents.put(appName, current);
                }

                // total_mobile_traffic
                mTotalMobileTraffic =  jsonObject.getLong("total_mobile_traffic");

                // total_wifi_traffic
                mTotalWifiTraffic =  jsonObject.getLong("total_wifi_traffic");

                // traffic
                JSONObject trafficApp = jsonObject.getJSONObject("traffic");
                appTraffic.clear();
                Iterator<String> trafficIt = trafficApp.keySet().iterator();
                while(trafficIt.hasNext()) {
                    String appName = trafficIt.next();
                    long traffic = trafficApp.getLong(appName);
                    Log.d(TAG, "app " + appName + "'s network traffic is " + traffic + "b.");
                    appTraffic.put(appName, traffic);
                }
                mHighRefreshRatio = jsonObject.getDouble("highrefreshratio");
                Log.d(TAG, "mHighRefreshRatio = " + mHighRefreshRatio);

                mQHDRatio = jsonObject.getDouble("QHDratio");
                Log.d(TAG, "mQHDRatio = " + mQHDRatio);
                mAlarmVolumeRatio = jsonObject.getDouble("alarmVolumeHighRatio");
                Log.d(TAG, "mAlarmSpeakerVolumeHighRatio = " + mAlarmVolumeRatio);
                mMusicVolumeRatio = jsonObject.getDouble("musicVolumeHighRatio");
                Log.d(TAG, "mMusicSpeakerVolumeHighRatio = " + mMusicVolumeRatio);
                mNotificationVolumeRatio = jsonObject.getDouble("notificationVolumeHighRatio");
                Log.d(TAG, "mNotificationSpeakerVolumeHighRatio = " + mNotificationVolumeRatio);
                mRingVolumeRatio = jsonObject.getDouble("ringVolumeHighRatio");
                Log.d(TAG, "mRingSpeakerVolumeHighRatio = " + mRingVolumeRatio);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found exception.");
        } catch (IOException e) {
            Log.e(TAG, "io exception.");
        } catch (JSONException e1) {
            Log.e(TAG, "Json exception.");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                    Log.e(TAG, "io exception.");
                }
            }
        }
    }

    /**
     * Returns the application label, or the package name itself when the package manager is
     * missing, the package is unknown or the label is empty.
     */
    private String getAppLabel(String packageName) {
        String label = "";

        PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            return packageName;
        }

        try {
            ApplicationInfo info1 = pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (info1 != null) {
                label = pkgManager.getApplicationLabel(info1).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package name not found exception.");
        }

        if (label.length() != 0) {
            return label;
        }
        return packageName;
    }

    /**
     * Like getAppLabel but loads the label with flags 0 and falls back to the given name on any
     * exception.
     */
    private String getAppName(String name) {
        String label;
        PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            Log.i(TAG, " pkgManager is null");
            return name;
        }

        try {
            ApplicationInfo info = pkgManager.getApplicationInfo(name, 0);
            if (info != null) {
                label = info.loadLabel(pkgManager).toString();
            } else {
                label = name;
            }
        } catch (Exception e) {
            Log.e(TAG, " error :" + e.toString());
            label = name;
        }

        if (label != null) {
            return label;
        }
        return name;
    }

    /**
     * Calls onStamp on a new instance once per charging record and once for the daily report under
     * key DayReport; any failure skips the remaining calls. The daily report is always cleared
     * afterwards.
     */
    private void reportToOplus() {
        try {
            Class<?> OplusManager = Class.forName(APP_CONFIG_HELPER_CLASS);
            Class<?>[] paramsTypes = new Class[2];
            paramsTypes[0] = String.class;
            paramsTypes[1] = Map.class;
            Method method = OplusManager.getMethod("onStamp", paramsTypes);

            for (int i = 0; i < mChargingReports.size(); i++) {
                method.invoke(OplusManager.newInstance(), "030101", mChargingReports.get(i));
            }

            ArrayMap<String, String> dailyMap = new ArrayMap<>();
            dailyMap.put("DayReport", mDailyDiagnoseReport.toString());
            method.invoke(OplusManager.newInstance(), "040101", dailyMap);

            if (panic) {
                Log.d(TAG, " Invoke ok!");
            }
        } catch (Exception e) {
            Log.e(TAG, " error :" + e.toString());
        } finally {
            mDailyDiagnoseReport = null;
            System.gc();
        }
    }

    /**
     * Logs the daily report and every charging record map; mDailyDiagnoseReport must still be set,
     * so this runs before the report step.
     */
    private void printReports() {
        Log.d(TAG, "--printDailyDiagnoseReport_Begin--");
        Log.d(TAG, mDailyDiagnoseReport.toString());
        Log.d(TAG, "--printDailyDiagnoseReport_End--");

        Log.d(TAG, " ---ArrChargingRecordMap_Begin---");
        for (int i = 0; i < mChargingReports.size(); i++) {
            Log.d(TAG, " ArrChargingRecordMap Index: " + String.valueOf(i));
            Set<Map.Entry<String, String>> hashSetList = mChargingReports.get(i).entrySet();
            for (Map.Entry<String, String> result : hashSetList) {
                Log.d(TAG, " " + result.getKey() + " :  " + result.getValue());
            }
        }
        Log.d(TAG, " ---ArrChargingRecordMap_End---");
    }

}
