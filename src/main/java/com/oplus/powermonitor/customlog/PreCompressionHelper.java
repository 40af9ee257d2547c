/*
 * Supports log pre-compression by writing out the list of files waiting for upload, reading a
 * settings toggle and storing standby info in private preferences. It also schedules or cancels a
 * JobScheduler job that runs PreCompressionLogJob. Scheduling and cancelling both use job id
 * 20139, because JobScheduler identifies the job by that id.
 */
package com.oplus.powermonitor.customlog;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.tools.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志预压缩相关的工具方法
 */
public class PreCompressionHelper {
    public static void saveDcsWaitingUploadList() {
        List<File> files = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        // Each collected file's absolute path goes on its own line; for example, two files give
        // "path1\npath2\n", which is then written to dcs_waiting_upload.txt.
        FileTools.collectFiles("/data/persist_log/DCS/en/powermonitor/", files);
        for (File f : files) {
            stringBuilder.append(f.getAbsoluteFile()).append("\n");
        }
        FileTools.writeStringToFile("/data/oplus/psw/powermonitor/dcs_waiting_upload.txt", stringBuilder.toString());
    }

    /** 检查用户体验计划开关是否打开 */
    public static boolean isUserExperienceToggleOn(Context context) {
        if (context == null) {
            return false;
        }
        // Starts at -1, so a missing setting reads as off; only the value 1 counts as on.
        int state = -1;
        try {
            state = Settings.System.getInt(context.getContentResolver(), "oplus_customize_cta_user_experience");
        } catch (Settings.SettingNotFoundException e) {
            Log.e("PreCompressionHelper", "isUserExperienceToggleOn Exception: " + e);
        }

        return state == 1;
    }

    /** 将待机信息保存到sp中 */
    public static void putStandbyInfo(Context context, String key, String value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("standby_info_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // the caller does not block.
        editor.apply();
    }

    /** 取消预压缩任务 */
    public static void cancelPreCompressionJob(Context context) {
        Log.d("PreCompressionHelper", "cancelPreCompressionJob: ");
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(20139);
    }

    /** 设置预压缩任务，在充电时且至少延迟5分钟后执行 */
    public static void schedulePreCompressionJob(Context context) {
        Log.d("PreCompressionHelper", "schedulePreCompressionJob: ");
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, PreCompressionLogJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(20139, componentName);
        builder.setRequiresCharging(true);
        builder.setMinimumLatency(300000L);
        // Scheduling with an id already in use replaces the pending job, so repeated calls keep a
        // single job.
        scheduler.schedule(builder.build());
    }
}
