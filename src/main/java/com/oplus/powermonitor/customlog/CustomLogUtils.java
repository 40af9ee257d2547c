/*
 * Static helpers for the custom log collection feature, covering several jobs: platform detection
 * from the ro.hardware property, the system properties that gate collection, log-type bit-mask
 * conversion for mode 2, time formatting and device state queries. They also persist the current
 * TaskRecord and the last UploadFileRecord in two SharedPreferences files. getLogMode drives the
 * platform choices: it returns 1 only when the hardware string equals "qcom" and 2 otherwise, and
 * both TaskRecord's constructor and dumpLogTypes depend on it. Each save method writes a fixed set
 * of keys that its load method reads back with per-key defaults, so key names must stay identical
 * within each pair.
 */
package com.oplus.powermonitor.customlog;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CustomLogUtils
{
    /**
     * Exact ro.hardware values matched by isMtkListedPlatform; unlike the prefix test in
     * isMtkPlatform, other "mt" strings do not match.
     */
    private static final List<String> mtkPlatforms;

    static {
        mtkPlatforms = new ArrayList<>(Arrays.asList("mt6895", "mt6983", "mt6985"));
    }
    private static int logMode = 1;

    private static int sequenceCounter = 0;

    /**
     * 将高通的LOG类型转换成MTK的类型
     *
     * @param logType 高通的LOG类型
     * @return int MTK的LOG类型
     */
    public static int covertToMtkLogType(int logType) {
        // Starts at 1 and adds a fixed value for each recognised input bit; input bits not tested
        // here are dropped. Example: 95 has 0x40 and 8 set but not 0x20, giving 1 + 2 + 4 = 7.
        int mtkLogType = 1;
        if ((0x40 & logType) > 0) {
            mtkLogType = mtkLogType + 2;
        }

        if ((8 & logType) > 0) {
            mtkLogType = mtkLogType + 4;
        }

        if ((0x400 & logType) > 0) {
            mtkLogType = mtkLogType + 16;
        }

        if ((0x20 & logType) > 0) {
            mtkLogType = mtkLogType + 32;
        }

        if ((0x800 & logType) > 0) {
            mtkLogType = mtkLogType + 64;
        }

        if ((0x1000 & logType) > 0) {
            mtkLogType = mtkLogType + 128;
        }
        Log.d("CustomLogManagerService", "covertToMtkLogType " + logType + ">" + mtkLogType);
        return mtkLogType;
    }

    /**
     * 获取活动网络类型
     *
     * @param context 上下文
     * @return int 活动网络类型，如果为空则返回-1
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Returns -1 both when the service is unavailable and when no network is active, so
            // callers cannot tell these apart.
            return activeNetworkInfo != null ? activeNetworkInfo.getType() : -1;
        }
        return -1;
    }


    /**
     * Uses the device default locale and the same pattern as formatTimestamp.
     */
    public static String formatCurrentTime() {
        return new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * 将时间戳转成日期格式
     *
     * @param timestamp 时间戳
     * @return 日期格式
     */
    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date(timestamp));
    }

    /**
     * 将TaskRecord内容存储到SharedPreferences文件中
     *
     * @param context  上下文
     * @param taskRecord 任务记录
     * @return 无返回值
     */
    public static void saveCurrentTask(Context context, TaskRecord taskRecord) {
        // Writes synchronously with commit. loadCurrentTask reads the same keys, so a new field
        // needs a matching put here and get there.
        SharedPreferences.Editor edit = context.getSharedPreferences("LogTask", 0).edit();
        edit.putString("requeystId", taskRecord.getRequestId());
        edit.putInt("state", taskRecord.getState());
        edit.putLong("startTime", taskRecord.getStartTime());
        edit.putLong("duration", taskRecord.getDuration());
        edit.putInt("logType", taskRecord.getLogType());
        edit.putString("savePath", taskRecord.getSavePath());
        edit.putString("logName", taskRecord.getLogName());
        edit.putInt("action", taskRecord.getAction());
        edit.putString("finalLogPath", taskRecord.getFinalLogPath());
        edit.putInt("versionCode", taskRecord.getVersionCode());
        // Stores isCompleteForVersion rather than the raw flag, so a record with versionCode 10 or
        // lower is saved as complete whatever its flag says.
        edit.putBoolean("allLogComplete", taskRecord.isCompleteForVersion());
        edit.putString("commandsOnStart", taskRecord.getCommandsOnStart());
        edit.putString("commandsOnStop", taskRecord.getCommandsOnStop());
        edit.putInt("platformType", taskRecord.getPlatformType());
        edit.putInt("feedBackChannel", taskRecord.getFeedbackChannel());
        edit.putInt("priority", taskRecord.getPriority());
        edit.putBoolean("reuseOlcLog", taskRecord.isReuseOlcLog());
        edit.commit();
        Log.d("CustomLogController", "saveCurrentTaskSepc " + taskRecord.toString());

    }

    /**
     * 保存上传文件记录
     *
     * @param context         上下文
     * @param uploadFileRecord 上传文件记录
     * @return无返回值
     */

    public static void saveUploadFileRecord(Context context, UploadFileRecord uploadFileRecord) {
        // These keys must match those read in loadUploadFileRecord.
        SharedPreferences.Editor edit = context.getSharedPreferences("upload_file_record", Context.MODE_PRIVATE).edit();
        edit.putString("filePath", uploadFileRecord.getFilePath());
        edit.putInt("res_code", uploadFileRecord.getResCode());
        edit.putLong("size", uploadFileRecord.getSize());
        edit.putInt("upload_times", uploadFileRecord.getUploadTimes());
        edit.putLong("total_upload_time", uploadFileRecord.getTotalUploadTime());
        // Progress is narrowed from double to float here, so a reloaded record carries only float
        // precision.
        edit.putFloat("progress", (float)uploadFileRecord.getProgress());
        edit.putString("message", uploadFileRecord.getMessage());
        edit.commit();
    }

    /**
     * 打印日志类型
     *
     * @param printWriter 打印写入器
     * @return 无返回值
     */

    public static void dumpLogTypes(PrintWriter printWriter) {
        // Printed unchanged in mode 1 and converted in mode 2, where 7 becomes 1 and 31 becomes 5
        // (only bit 8 is recognised).
        int androidLogType = 7;
        int commonLogType = 31;
        int modemLogType = 95;
        if (getLogMode() == 2) {
            androidLogType = covertToMtkLogType(7);
            commonLogType = covertToMtkLogType(31);
            modemLogType = covertToMtkLogType(95);
        }
        printWriter.println("androidLogType:" + androidLogType);
        printWriter.println("commonLogType:" + commonLogType);
        printWriter.println("ModemLogType:" + modemLogType);
    }

    /**
     * 判断是否存在正在收集的任务
     *
     * @param taskRecord 任务记录
     * @return 布尔值，表示是否存在正在收集的任务
     */
    public static boolean hasCollectingTask(TaskRecord taskRecord) {
        boolean hasTask;
        // Any state other than -1, the default for a fresh or unsaved record, and 4 counts as a
        // task in progress.
        if (taskRecord.getState() != -1 && taskRecord.getState() != 4) {
            hasTask = true;
        }
        else {
            hasTask = false;
        }

        // The property is only logged; it does not affect the result.
        Log.d("CustomLogManagerService", "sys.log.customer=" + SystemProperties.getBoolean("sys.log.customer", false));
        Log.d("CustomLogManagerService", "isHaveCustomLogCollecting :" + hasTask);
        return hasTask;
    }

    /**
     * 获取日志模式
     *
     * @return 日志模式：1 表示高通平台，2 表示其他平台
     */
    public static int getLogMode() {
        if (isQcomPlatform()) {
            return 1;
        }
        return 2;
    }

    /**
     * 加载当前任务
     *
     * @param context Context 上下文对象
     * @return TaskRecord 当前任务记录
     */
    public static TaskRecord loadCurrentTask(Context context) {
        // Each absent key takes its default, so a first run yields state -1, which
        // hasCollectingTask reads as idle. startTime defaults to the current elapsed time and
        // logName to a name stamped with the current time.
        SharedPreferences sharedPreferences = context.getSharedPreferences("LogTask", 0);
        TaskRecord taskRecord = new TaskRecord();
        try {
            taskRecord.setRequestId(sharedPreferences.getString("requeystId", "000"));
            taskRecord.setState(sharedPreferences.getInt("state", -1));
            taskRecord.setStartTime(sharedPreferences.getLong("startTime", SystemClock.elapsedRealtime()));
            taskRecord.setDuration(sharedPreferences.getLong("duration", 60000L));
            taskRecord.setLogType(sharedPreferences.getInt("logType", 15));
            taskRecord.setSavePath(sharedPreferences.getString("savePath", ""));
            taskRecord.setLogName(sharedPreferences.getString("logName", "POWER_STANDBY_" + CustomLogUtils.formatCurrentTime()));
            taskRecord.setAction(sharedPreferences.getInt("action", 0));
            taskRecord.setFinalLogPath(sharedPreferences.getString("finalLogPath", ""));
            taskRecord.setVersionCode(sharedPreferences.getInt("versionCode", 20));
            taskRecord.setAllLogComplete(sharedPreferences.getBoolean("allLogComplete", true));
            taskRecord.setCommandsOnStart(sharedPreferences.getString("commandsOnStart", ""));
            taskRecord.setCommandsOnStop(sharedPreferences.getString("commandsOnStop", ""));
            taskRecord.setPlatformType(sharedPreferences.getInt("platformType", 1));
            taskRecord.setFeedbackChannel(sharedPreferences.getInt("feedBackChannel", 0));
            taskRecord.setPriority(sharedPreferences.getInt("priority", 0));
            taskRecord.setReuseOlcLog(sharedPreferences.getBoolean("reuseOlcLog", false));
        }
        catch (Exception e) {
            Log.d("CustomLogController", "invalid taskSpec");
            taskRecord = new TaskRecord();
            saveCurrentTask(context, taskRecord);
            e.printStackTrace();
        }
        Log.d("CustomLogController", "getCurrentTaskSpec " + taskRecord.toString());
        return taskRecord;
    }

    /**
     * 获取应用内部存储的可用空间
     *
     * @param context 上下文对象
     * @return 可用空间大小（字节）
     */
    public static long getAvailableStorage(Context context) {
        StatFs statFs = new StatFs(context.getFilesDir().getAbsolutePath());
        // Both factors are widened to long before multiplying so that large volumes do not
        // overflow int.
        return (((long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize()));
    }

    /**
     * 判断是否已启用客户自定义日志功能
     *
     * @return 如果已启用客户自定义日志功能则返回true，否则返回false
     */
    public static boolean isCustomerLogEnabled() {
        return SystemPropertiesHelper.getBooleanProperty("sys.log.customer", false);
    }

    /**
     * 加载上传文件记录
     *
     * @param context 上下文对象
     * @return UploadFileRecord 对象，加载失败则返回 null
     */
    public static UploadFileRecord loadUploadFileRecord(Context context) {
        SharedPreferences sp = context.getSharedPreferences("upload_file_record", Context.MODE_PRIVATE);
        UploadFileRecord uploadFileRecord = null;
        try {
            String filePath = sp.getString("filePath", "");
            // A record whose file no longer exists on disk is not restored.
            File file = new File(filePath);
            if (!file.exists()) {
                Log.d("CustomLogManagerService", "pre file: " + filePath + " is no exists.");
                return null;
            }
            long size = sp.getLong("size", 0);
            int resCode = sp.getInt("res_code", -1);
            long totalUploadTime = sp.getLong("total_upload_time", 0);
            int uploadTimes = sp.getInt("upload_times", 0);
            double progress = sp.getFloat("progress", -1f);
            String message = sp.getString("message", "null");


            // Returns null when the result code or size still equals its read default of -1 or 0,
            // as it does when those keys were never saved.
            if (resCode != -1 && size != 0) {
                uploadFileRecord = new UploadFileRecord(filePath, size, resCode);
                uploadFileRecord.setTotalUploadTime(totalUploadTime);
                uploadFileRecord.setUploadTimes(uploadTimes);
                uploadFileRecord.setProgress(progress);
                uploadFileRecord.setMessage(message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return uploadFileRecord;
    }

    /**
     * 判断当前平台是否为 MTK 平台
     *
     * @return 如果当前平台为 MTK 平台则返回 true，否则返回 false
     */
    public static boolean isMtkPlatform() {
        String platform = SystemPropertiesHelper.getStringProperty("ro.hardware", "");
        Log.d("CustomLogManagerService", "isMTKPlatform: platform = " + platform);
        // Prefix test: any hardware string starting with "mt" counts, a wider match than
        // isMtkListedPlatform.
        return platform.startsWith("mt");

    }

    /**
     * 判断是否开启了调试崩溃功能
     *
     * @return 如果开启了调试崩溃功能则返回 true，否则返回 false
     */
    public static boolean isAssertPanicEnabled() {
        return SystemPropertiesHelper.getBooleanProperty("persist.sys.assert.panic", false);
    }

    /**
     * 判断设备是否正在充电
     *
     * @param context 应用程序上下文
     * @return 如果设备正在充电则返回 true，否则返回 false
     */
    public static boolean isCharging(Context context) {
        boolean charging = false;
        // A null receiver returns the last sticky battery broadcast without registering anything.
        // A null result means none is available, and the method then returns false.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));

        if (batteryStatus != null) {
            try {
                int chargePlug = batteryStatus.getIntExtra("plugged", 0);
                charging = chargePlug != 0;
            }
            catch (Exception e) {
                Log.e("CustomLogManagerService", "check isCharging failed," + e.getMessage());
            }
        }

        return charging;
    }

    /**
     * 判断当前平台是否为高通平台
     *
     * @return 如果当前平台为高通平台则返回 true，否则返回 false
     */
    public static boolean isQcomPlatform() {
        String platform = SystemPropertiesHelper.getStringProperty("ro.hardware", "");
        int sdkVersion = Build.VERSION.SDK_INT;
        // Exact match only; every other value makes getLogMode return 2, even one that fails
        // isMtkPlatform.
        return "qcom".equals(platform);
    }

    /**
     * Check whether user experience program is toggled on
     *
     * @param context
     * @return whether user experience program is toggled on
     */
    public static boolean isUserExperienceOn(Context context) {
        int userExperienceToggling = -1;
        try {
            // A missing setting leaves the value at -1, so only an explicit 1 returns true.
            userExperienceToggling = Settings.System.getInt(context.getContentResolver(),
                    "oplus_customize_cta_user_experience");
        }
        catch (Settings.SettingNotFoundException exception) {
            Log.e("CustomLogManagerService", "isUserExperienceToggleOn Exception: " + exception);
        }
        return userExperienceToggling == 1;
    }

    public static boolean isLogCollectionAllowed() {
        int platform = getLogMode();
        //mtk
        if (platform == 2) {
            // Mode 2 is blocked only by the assert panic property; mode 1 is also blocked when
            // customer logging is enabled.
            return !isAssertPanicEnabled();
        }
        // 高通平台
        return !isAssertPanicEnabled() && !isCustomerLogEnabled();
    }

    public static boolean isMtkListedPlatform()
    {
        String platform = SystemPropertiesHelper.getStringProperty("ro.hardware", "");
        return mtkPlatforms.contains(platform);
    }
}
