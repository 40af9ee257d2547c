/*
 * Drives one log-collection task whose TaskRecord is held as the collector's data. startCollector
 * runs the task's start-time dump commands, applies its first property set and starts the log
 * service through init. stopCollector stops that service, applies the second property set, starts
 * a transfer service and, when third-party logging is on, sends a broadcast. backupLogs copies log
 * folders into a staging folder using a one-day time threshold, zips it under the target folder
 * and records the zip path on the task. The start, stop, backup and clear methods check for a null
 * task before using it.
 */
package com.oplus.powermonitor.customlog;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.oplus.powermonitor.powerstats.core.WarningTimer;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 获取olc log的实现类
 */
public class PowerOlcLogCollector extends BaseCollector {
    public static final String COLLECTOR_TAG = "l";
    private Context context;

    /**
     * By the time this body runs, BaseCollector's field initializer has already called createData,
     * so data holds a fresh TaskRecord while context is still null.
     */
    public PowerOlcLogCollector(Context context) {
        Log.d(COLLECTOR_TAG, "create PowerOlcLogCollector");
        this.context = context;
        createLogDirs();
    }


    /**
     * 备份olc日志
     */
    private void backupOlcLog(Context context, String targetFolder) {
        TaskRecord curTask = (TaskRecord) getData();
        if (curTask == null) {
            Log.d(COLLECTOR_TAG, "invalid config data");
            return;
        }
        // The flag set below is cleared and the timer stopped in the finally block, so both are
        // reset even if copying throws.
        WarningTimer timer = new WarningTimer("BackingUpOlcLog", 100L);
        SharedPrefHelper.putBoolean(context, "BackingUpOlcLog", true);
        try {
            // 1000*60*60*24 = 86,400,000 ms, so thisTime is the current wall-clock time minus one
            // day; both folder copies receive it as their time threshold.
            long lastFrame = 1000 * 60 * 60 * 24;
            long thisTime = System.currentTimeMillis() - lastFrame;
            File tempFloder = new File("/data/debugging/minilog");
            String saveFolder = "olc_log";
            File saveBackupLog = new File(targetFolder + File.separator + saveFolder);
            int logType = curTask.getLogType();
            Log.d(COLLECTOR_TAG, "logType=" + logType);
            File file = new File("/data/oplus/psw/powermonitor_backup/extra_log");
            // After copying, extra_log is deleted whether or not anything passed the threshold, so
            // its contents are not picked up again by the next backup.
            if (file.exists()) {
                FileTools.copyFolderIfModified(file, saveBackupLog, thisTime);
                FileTools.deleteRecursively(new File("/data/oplus/psw/powermonitor_backup/extra_log"));
            } else {
                Log.d(COLLECTOR_TAG, "failed to read " + file.getAbsolutePath());
            }
            boolean thirdPartLogOn = CustomLogUpdateHelper.getInstance(this.context).isThirdPartLogOn();
            if (thirdPartLogOn) {
                copyThirdPartLog();
            }
            // 拷贝 debugging/minilog
            if (tempFloder.canRead()) {
                FileTools.copyFolderIfModified(tempFloder, saveBackupLog, thisTime);
            } else {
                Log.d(COLLECTOR_TAG, tempFloder.getAbsolutePath() + " can not read");
            }
            // For request id "r1", the archive is targetFolder/r1_olc_bk.zip.
            String zipFilePath = curTask.getRequestId() + "_olc_bk.zip";
            zipFilePath = targetFolder + File.separator + zipFilePath;
            try {
                FileTools.zipDirectory(saveBackupLog.getAbsolutePath(), zipFilePath);
            } catch (IOException e) {
                Log.e(COLLECTOR_TAG, "doZip error," + e.getMessage());
                new File(zipFilePath).delete();
                zipFilePath = "";
            }
            curTask.setFinalLogPath(zipFilePath);
            // The staging folder is removed whether or not zipping succeeded; only the archive
            // remains.
            FileTools.deleteRecursively(saveBackupLog);
            // Stored as elapsedRealtime, time since boot, so the value only compares with readings
            // taken during the same boot.
            SharedPrefHelper.putLong(context, "LastBackUpOlcLogTime", SystemClock.elapsedRealtime());
        } finally {
            SharedPrefHelper.putBoolean(context, "BackingUpOlcLog", false);
            timer.stop();
        }
    }

    private void copyThirdPartLog() {
        Log.d(COLLECTOR_TAG, "copyThirdPartLog");
        // The log path property is set before the two init services are started through ctl.start.
        SystemPropertiesHelper.setProperty("sys.opm.logpath", "/data/oplus/psw/powermonitor/ThirdPartLog");
        SystemPropertiesHelper.setProperty("ctl.start", "catchWXlogForOpm");
        SystemPropertiesHelper.setProperty("ctl.start", "catchQQlogForOpm");
    }


    /**
     * 创建备份目录
     */
    private void createLogDirs() {
        // Builds the backup tree up front; startCollector writes its dumps into the custom/dumpsys
        // folder created here.
        File fileBackupDir = new File("/data/oplus/psw/powermonitor_backup/custom");
        if (!fileBackupDir.exists()) {
            fileBackupDir.mkdirs();
        }
        File largeBackupDir = new File("/data/oplus/psw/powermonitor_backup_large/ocloud_log");
        if (!largeBackupDir.exists()) {
            largeBackupDir.mkdirs();
        }
        File saveDiagLog = new File("/data/oplus/psw/powermonitor_backup/custom/diag_log");
        if (!saveDiagLog.exists()) {
            saveDiagLog.mkdirs();
        }

        File saveDumpsysLogDir = new File("/data/oplus/psw/powermonitor_backup/custom/dumpsys");
        if (!saveDumpsysLogDir.exists()) {
            saveDumpsysLogDir.mkdirs();
        }
        File savePropLogDir = new File("/data/oplus/psw/powermonitor_backup_large/ocloud_log");
        if (!savePropLogDir.exists()) {
            savePropLogDir.mkdirs();
        }
    }

    @Override
    public void clearHistoryLogFiles() {
        Log.d(COLLECTOR_TAG, "clearHistoryLogFiles");
        TaskRecord curTask = (TaskRecord) getData();
        if (curTask == null) {
            Log.d(COLLECTOR_TAG, "invalid config data");
            return;
        }
        // The save path is deleted only when the task reuses the olc log and has a path; otherwise
        // nothing is removed.
        if (curTask.isReuseOlcLog() && curTask.getSavePath() != null) {
            FileTools.deleteRecursively(new File(curTask.getSavePath()));
        }
    }

    /**
     * 设置初始的任务记录
     *
     * @param taskRecord 待执行的任务
     */
    public void setTaskRecord(TaskRecord taskRecord) {
        super.setData(taskRecord);
    }

    @Override
    public void setData(Object data) {
        // Routes every setData call through setTaskRecord, so a non-null value that is not a
        // TaskRecord throws ClassCastException.
        setTaskRecord((TaskRecord) data);
    }

    @Override
    public String getCollectorName() {
        return PowerOlcLogCollector.class.getSimpleName();
    }

    /**
     * 初始化执行的collector获取任务信息
     *
     * @return 任务信息类
     */
    @Override
    public TaskRecord createData() {
        Log.d(COLLECTOR_TAG, "initData");
        TaskRecord taskRecord = new TaskRecord();
        // Also stores the record as data; BaseCollector's initializer then assigns the same
        // returned object again.
        setTaskRecord(taskRecord);
        return taskRecord;
    }

    /**
     * 开始执行日志采集任务
     * 1. 参考初始属性，执行对应的日志获取
     */
    @Override
    public void startCollector() {
        TaskRecord curTask = (TaskRecord) getData();
        if (curTask == null) {
            Log.d(COLLECTOR_TAG, "invalid task");
            return;
        }

        Log.d(COLLECTOR_TAG, "startCollector " + curTask.toString());
        String startCmds = curTask.getCommandsOnStart();
        Log.d(COLLECTOR_TAG, "cmds:" + startCmds);
        // Each parsed command dumps to custom/dumpsys/<service>_start_<time>; for "dumpsys
        // batterystats -c", the file name begins "batterystats_start_".
        if (startCmds != null && !"".equals(startCmds)) {
            ArrayList results = DumpServiceUtil.parseDumpServiceCommands(startCmds);
            if (results != null) {
                for (DumpServiceUtil.DumpServiceCommand task : (ArrayList<DumpServiceUtil.DumpServiceCommand>) results) {
                    Log.d(COLLECTOR_TAG, "exec cmd " + task.toString());
                    DumpServiceUtil.dumpService(task.serviceName, task.getArgs(), "/data/oplus/psw/powermonitor_backup/custom/dumpsys/" + task.serviceName + "_start_" + CustomLogUtils.formatCurrentTime());
                }
            }
        }
        // settingOne uses the key:value;key:value form parsed by PropertySetHelper; the log
        // service starts only after the dumps and properties are done.
        PropertySetHelper.applySystemProperties(curTask.getSettingOne());
        SystemPropertiesHelper.setProperty("ctl.start", "startSsLogPower");
    }


    /**
     * 停止日志采集任务
     * 1、停止日志采集
     * 2、应用结束时的属性设置
     * 3、打开第三方日志时，通知微信移动xlog
     */
    @Override
    public void stopCollector() {
        Log.d(COLLECTOR_TAG, "stopCollector");
        // The service is stopped before the null check, so it is stopped even when no task is set.
        SystemPropertiesHelper.setProperty("ctl.stop", "startSsLogPower");
        TaskRecord curTask = (TaskRecord) getData();
        if (curTask == null) {
            Log.d(COLLECTOR_TAG, "invalid task");
            return;
        }
        PropertySetHelper.applySystemProperties(curTask.getSettingTwo());
        SystemPropertiesHelper.setProperty("ctl.start", "tranferPowerRelated");
        Log.d(COLLECTOR_TAG, "stopCollector requestId=" + curTask.toString());
        boolean thirdPartLogOn = CustomLogUpdateHelper.getInstance(context).isThirdPartLogOn();
        if (thirdPartLogOn) {
            Log.d(COLLECTOR_TAG, "stopCollector: sending MoveXlogBroadCast");
            sendMoveXlogBroadcast();
        }
    }

    @Override
    public void backupLogs(String targetFolder, boolean createZip) {
        TaskRecord curTask = (TaskRecord) getData();
        if (curTask == null) {
            Log.d(COLLECTOR_TAG, "invalid config data");
            return;
        }
        backupOlcLog(this.context, targetFolder);
    }

    /**
     * 微信植入的MOVE_XLOG广播广播
     */
    public void sendMoveXlogBroadcast() {
        Intent intent1 = new Intent();
        // Setting the package limits the broadcast to that package's receivers.
        intent1.setPackage("com.tencent.mm");
        intent1.setAction("wechat.shell.MOVE_XLOG");
        context.sendBroadcast(intent1);
    }



}
