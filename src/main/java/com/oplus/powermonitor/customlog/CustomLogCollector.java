/*
 * Drives one custom logging task through its lifecycle. startCollector broadcasts start intents,
 * runs configured dump commands, applies property settings and starts an init service.
 * stopCollector undoes those steps in a similar order. backupLogs gathers extra material into the
 * custom backup folder, packages it into a zip and records that path as the task's final log path.
 * clearHistoryLogFiles deletes saved output. The task lives in the inherited data field, set
 * through setData and handleTask, and each public step re-reads it with getData and returns early
 * when it is null; the WLAN and modem flush helpers are created in startCollector, so stop and
 * backup only use them after a start on the same instance.
 */
package com.oplus.powermonitor.customlog;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.powermonitor.customlog.collector.ModemFlushCollector;
import com.oplus.powermonitor.customlog.collector.WlanFwLogCollector;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;
import device.identity.sdk.helper.DuidHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * custom log collector class
 */
public class CustomLogCollector extends BaseCollector {
    private static final String TAG = "CustomLogCollector";

    /**
     * Used for the update-helper settings, the app data directory, DuidHelper and the broadcasts
     * sent as the current user.
     */
    private Context context;

    /**
     * Created in startCollector only when the WLAN firmware driver option is on and reused
     * afterwards; stopCollector and backupLogs check for null before using it.
     */
    private WlanFwLogCollector wlanCollector = null;

    /**
     * Created in startCollector when the platform check passes and bit 0x80 of logType is set;
     * stopCollector flushes it only for platform type 2, and it stays null otherwise.
     */
    private ModemFlushCollector extraLogCollector = null;

    /**
     * Backup folders are created at construction so the dumpsys and custom folders already exist
     * as targets before any task step runs.
     */
    public CustomLogCollector(Context context)
    {
        Log.d(TAG, "create CustomLogCollector");
        this.context = context;
        createBackupDirs();
    }

    /**
     * Copies recently modified files from the minilog folder into destDir/olc_log, then deletes
     * the whole copy, rather than trimming it, when its size exceeds the configured temp-log
     * limit.
     */
    private void copyOlcLog(String destDir) {
        Log.d(TAG, "copyOlcLog");
        // The cutoff is one day before now: 24 * 3600 * 1000 = 86,400,000 ms, passed to
        // copyFolderIfModified as the modification-time threshold.
        long timeSinceOneDay = System.currentTimeMillis() - (1 * 24 * 3600 * 1000L);
        Log.d(TAG, "from time:" + timeSinceOneDay);
        File srcDir = new File("/data/debugging/minilog");
        // A missing source folder is not an error; the package is simply built without this
        // folder.
        if(!srcDir.exists()) {
            Log.d(TAG, "olc log not exists");
            return;
        }
        if (srcDir.canRead()) {
            File dstDir = new File(destDir + File.separator + "olc_log");

            FileTools.copyFolderIfModified(srcDir, dstDir, timeSinceOneDay);
            //check olc log size
            long olcLogSize = FileTools.getFolderSize(dstDir);
            Log.d(TAG, "olcLogSize:" + olcLogSize);
            // Example: with a 50 MB limit and a 60 MB copy, the whole olc_log folder is removed,
            // so the package carries either all of it or none.
            if (olcLogSize > CustomLogUpdateHelper.getInstance(context).getMaxTempLogSizeInCustomLog()) {
                FileTools.deleteRecursively(dstDir);
                Log.d(TAG, "olc log size limit");
            }

        } else {
            Log.d(TAG, srcDir.getAbsolutePath() + " can not read");
        }
        Log.d(TAG, "copyOlcLog end");
    }

    /**
     * Resolves both paths canonically, which collapses .. segments and symbolic links, and
     * requires the target to lie strictly below baseDir. Appending the separator stops a sibling
     * such as /a/bc from matching the base /a/b, and the base path itself never matches. An
     * IOException during resolution counts as outside.
     */
    private static boolean isInsideDir(File baseDir, String path) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Zips the whole srcDir into dstFile. On an IOException the partial zip is deleted, so callers
     * can treat the file's existence as success, as backupLogs does.
     */
    private void copyFile(String srcDir, String dstFile) {
        try {
            FileTools.zipDirectory(srcDir, dstFile);
        } catch (IOException e) {
            e.printStackTrace();
            new File(dstFile).delete();
        }
    }

    /**
     * Writes key:value lines into log_task_info.txt in the custom backup folder, which is zipped
     * for platform type 2 tasks. EventTime is milliseconds since boot, UtcTime is wall-clock
     * milliseconds, and a null task is written as null.
     */
    private void writeTaskInfo(TaskRecord task) {
        StringBuilder sb = new StringBuilder();
        sb.append("EventTime:" + SystemClock.elapsedRealtime()).append("\n");
        sb.append("UtcTime:" + System.currentTimeMillis()).append("\n");
        sb.append("TaskRecord:" + ((task!=null)?task.toString():"null")).append("\n");
        sb.append("OtaVersion:" + SystemProperties.get("ro.build.version.ota", "null")).append("\n");
        // DuidHelper is initialised before every query; when it reports unavailable, the DUID line
        // reads null.
        DuidHelper.init(context);
        sb.append("DUID:" + (DuidHelper.isAvailable()?DuidHelper.getDuid(context):"null")).append("\n");

        FileTools.writeStringToFile("/data/oplus/psw/powermonitor_backup/custom" + File.separator + "log_task_info.txt", sb.toString());
    }

    /**
     * Copies the app's own powerdata folder from its data directory, when present, with no age or
     * size limit, unlike the other temp-log copies.
     */
    private  void copyPowerData(String destDir) {
        //copy powerdata to custom
        File powerdataDir = new File(context.getDataDir(), "powerdata");
        if (powerdataDir.exists()) {
            File dstDir = new File(destDir + File.separator + "powerdata");
            FileTools.copyFolder(powerdataDir, dstDir);
        }
    }

    /**
     * Runs only for tasks whose log name starts with PowerMonitor. It copies the last day's files
     * from the powermonitor folder into snapshot_android_log and drops the copy if it exceeds the
     * same size limit used for the olc logs.
     */
    private void copyTempAndroidLog(String destDir) {
        Log.d(TAG, "copyTempAndroidLog");
        long timeSinceOneDay = System.currentTimeMillis() - (1 * 24 * 3600 * 1000L);
        Log.d(TAG, "from time:" + timeSinceOneDay);
        // Reads the task from the inherited data field, so backupLogs must have refreshed it
        // before calling this.
        if (((TaskRecord) data).getLogName() == null || !((TaskRecord) data).getLogName().startsWith("PowerMonitor")) {
            Log.d(TAG, "no need to cp log");
            return;
        }
        File srcDir = new File("/data/oplus/psw/powermonitor");
        File dstDir = new File(destDir + File.separator + "snapshot_android_log");

        if (srcDir.exists()) {
            // Skips the copy when destDir is the source folder itself, so the folder is never
            // copied into itself.
            if (!srcDir.getAbsolutePath().equals(destDir)) {
                FileTools.copyFolderIfModified(srcDir, dstDir, timeSinceOneDay);
                //check temp android log size
                long tmpAndroidLogSize = FileTools.getFolderSize(dstDir);
                Log.d(TAG, "tempAndroidLogSize:" + tmpAndroidLogSize);
                if (tmpAndroidLogSize > CustomLogUpdateHelper.getInstance(context).getMaxTempLogSizeInCustomLog()) {
                    FileTools.deleteRecursively(dstDir);
                    Log.d(TAG, "temp android log size limit");
                }
            } else {
                Log.d(TAG, "same path, give up");
            }
        }
        Log.d(TAG, "copyTempAndroidLog end");
    }

    /**
     * Shrinks a copied log tree before zipping. Top-level subdirectories whose names start with
     * connsyslog or buletooth_log are deleted, and inside one mobilelog-prefixed directory (the
     * last one listed) every collected entry whose name starts with scp_log or adsp is deleted.
     */
    private void thinModemLog(String dirPath) {
        Log.d(TAG, "thinMTKModemLogSize");
        File dir = new File(dirPath);
        // Returns quietly for a non-directory path or an empty listing; listFiles returns null on
        // an I/O error, which is handled the same way.
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        List<String> delFiles = new ArrayList<>();
        File mobileLogDir = null;
        for (File file: files) {
            if (!file.isDirectory()) {
                continue;
            }
            // Only directories reach these checks; plain files at the top level are never removed.
            if (file.getName().startsWith("connsyslog")) {
                delFiles.add(file.getAbsolutePath());
            }

            if (file.getName().startsWith("buletooth_log")) {
                delFiles.add(file.getAbsolutePath());
            }

            if (file.getName().startsWith("mobilelog")) {
                mobileLogDir = new File(file.getAbsolutePath());
            }

        }

        // Entries collected under the mobilelog directory are matched on their own name, not on
        // their full path.
        if (mobileLogDir != null) {
            List<String> files1 = new ArrayList<>();
            FileTools.collectFilePaths(mobileLogDir, files1);
            for (String file1: files1) {
                File file2 = new File(file1);
                if (file2.getName().startsWith("scp_log")) {
                    delFiles.add(file1);
                }

                if (file2.getName().startsWith("adsp")) {
                    delFiles.add(file1);
                }
            }
        }

        Log.d(TAG, "need remove files: ");

        // Deletion waits until every candidate is gathered. Each entry is removed as a file or, if
        // it is a directory, recursively; a path that no longer exists fails both checks and is
        // skipped.
        for (String delFile: delFiles) {
            Log.d(TAG, "file:" + delFile);
            File delFile1 = new File(delFile);
            if (delFile1.isFile()) {
                delFile1.delete();
            } else if (delFile1.isDirectory()) {
                FileTools.deleteRecursively(delFile1);
            }
        }
    }

    /**
     * Creates the custom backup folder with its diag_log and dumpsys subfolders, plus the large
     * ocloud_log folder. Dump output and packages are written into these, and folders that already
     * exist are left as they are.
     */
    private void createBackupDirs() {
        File customBackupDir = new File("/data/oplus/psw/powermonitor_backup/custom");
        if (!customBackupDir.exists()) {
            customBackupDir.mkdirs();
        }

        File largeDestDir = new File("/data/oplus/psw/powermonitor_backup_large/ocloud_log");
        if (!largeDestDir.exists()) {
            largeDestDir.mkdirs();
        }

        File dstDir = new File("/data/oplus/psw/powermonitor_backup/custom/diag_log");
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        File dstDir2 = new File("/data/oplus/psw/powermonitor_backup/custom/dumpsys");
        if (!dstDir2.exists()) {
            dstDir2.mkdirs();
        }

        File destDirLarge = new File("/data/oplus/psw/powermonitor_backup_large/ocloud_log");
        if (!destDirLarge.exists()) {
            destDirLarge.mkdirs();
        }
    }

    /**
     * Deletes a task's saved output according to platform type. Type 1 removes the task's save
     * path. Type 2 removes the whole custom backup folder and, when assert panic is off, asks init
     * to start the clearMtkDebuglogger service. Any other type deletes nothing.
     */
    @Override
    public void clearHistoryLogFiles() {
        Log.d(TAG, "clearHistoryLogFiles");
        // Refreshes the local reference through getData, which returns null when no task has been
        // set.
        data = getData();
        if (data == null) {
            Log.d(TAG, "invalid config data");
            return;
        }

        if (((TaskRecord) data).getFinalLogPath() == null || "".equals(((TaskRecord) data).getFinalLogPath())) {
            Log.d(TAG, "invalid file path");
        }

        if ((((TaskRecord) data).getPlatformType() == 1)) {
            if (((TaskRecord) data).getSavePath() != null) {
                FileTools.deleteRecursively(new File(((TaskRecord) data).getSavePath()));
            }
        }

        if ((((TaskRecord) data).getPlatformType() == 2)) {
            //if assert panic is disable, we should clear mtk debuglogger here
            if (!CustomLogUtils.isAssertPanicEnabled()) {
                SystemPropertiesHelper.setProperty("ctl.start", "clearMtkDebuglogger");
            }
            FileTools.deleteRecursively(new File("/data/oplus/psw/powermonitor_backup/custom"));
        }
    }

    /**
     * Stores the task through the base class; setData routes here, so every assignment takes this
     * one path.
     */
    public void handleTask(TaskRecord task) {
        super.setData(task);
    }

    @Override
    public void setData(Object data) {
        // The cast requires a TaskRecord; passing any other type throws a ClassCastException.
        handleTask((TaskRecord) data);
    }

    /**
     * Prepares the task's logs, packages them under destDir and records the result as the task's
     * final log path. With move set, the branch for version codes of 10 or below also deletes the
     * source file after copying it.
     */
    @Override
    public void backupLogs(String destDir, boolean move) {
        Log.d(TAG, "start package files, destDirPath:" + destDir);
        data = getData();
        if (data == null) {
            Log.d(TAG, "invalid config data");
            return;
        }
        Log.d(TAG, "ConfigData:" + data.toString());

        //copy wlan log if exist
        if (CustomLogUpdateHelper.getInstance(context).isWlanFwDriverOn() && wlanCollector != null) {
            wlanCollector.copyLogs(destDir);
            wlanCollector.compressLogs(destDir);
        }

        File srcFile = null;
        // srcFile stays null when no final log path is set yet; only the branch for version codes
        // of 10 or below uses it.
        if (!(((TaskRecord) data).getFinalLogPath() == null || "".equals(((TaskRecord) data).getFinalLogPath()))) {
            srcFile = new File(((TaskRecord) data).getFinalLogPath());
        }

        File destDirFile = new File(destDir);
        File dstDirCustom = new File("/data/oplus/psw/powermonitor_backup/custom");

        // If destDir exists as a regular file, packaging is abandoned before any commands run.
        if (!destDirFile.exists()) {
            destDirFile.mkdirs();
        } else {
            if (!destDirFile.isDirectory()) {
                Log.d(TAG, "destDir:" + destDirFile.getAbsolutePath() + " is not directory");
                return;
            } else {
                Log.d(TAG, "destDir:" + destDirFile.getAbsolutePath() + " is exist");
            }
        }

        //run stop cmds if exist
        String cmds = ((TaskRecord) data).getCommandsOnStop();
        Log.d(TAG, "cmds:" + cmds);
        if (cmds != null && !"".equals(cmds)) {
            ArrayList<DumpServiceUtil.DumpServiceCommand> cmdArr = DumpServiceUtil.parseDumpServiceCommands(cmds);
            if (cmdArr != null) {
                for (DumpServiceUtil.DumpServiceCommand cmd: cmdArr) {
                    Log.d(TAG, "exec cmd " + cmd.toString());
                    // Stop dumps are written into the dumpsys folder, with _stop_ and the current
                    // time in the name, so they are included when the custom folder is zipped.
                    String outputFile = "/data/oplus/psw/powermonitor_backup/custom/dumpsys/" + cmd.serviceName + "_stop_" + CustomLogUtils.formatCurrentTime();
                    DumpServiceUtil.dumpService(cmd.serviceName, cmd.getArgs(), outputFile);
                }
            }
        }

        //move extra logs to custom folder
        final String EXTRA_LOG_DIR = "/data/oplus/psw/powermonitor_backup/extra_log";
        // Extra logs are moved rather than copied: the source folder is deleted after its contents
        // are copied into the custom folder.
        File extraLogDir = new File(EXTRA_LOG_DIR);
        if (extraLogDir.exists()) {
            FileTools.copyFolder(extraLogDir, new File(dstDirCustom.getAbsolutePath()));
            FileTools.deleteRecursively(new File(EXTRA_LOG_DIR));
        }

        //copy powerdata to custom
        copyPowerData(dstDirCustom.getAbsolutePath());

        //copy temp android log to custom
        copyTempAndroidLog(dstDirCustom.getAbsolutePath());

        //copy olc log if needed
        final boolean needCopyOlcLog = CustomLogUpdateHelper.getInstance(context).isPackageOlcLog();
        if (needCopyOlcLog) {
            copyOlcLog(dstDirCustom.getAbsolutePath());
        }

        // Task info is written into the custom folder before the zip step below, so a type 2
        // package contains it.
        writeTaskInfo((TaskRecord) data);

        // Version codes above 10 build a fresh zip named requestId_V<version>.zip. For example,
        // requestId abc with version 12 in destDir /data/x gives /data/x/abc_V12.zip. Lower
        // versions copy an existing final log file instead.
        if (((TaskRecord) data).getVersionCode() > 10) {
            String destPath = destDir + "/" + ((TaskRecord) data).getRequestId() + "_V" + ((TaskRecord) data).getVersionCode() + ".zip";
            // A requestId with path segments such as ../ resolves outside destDir and is refused
            // before any file is written.
            if (!isInsideDir(destDirFile, destPath)) {
                Log.d(TAG, "invalid requestId:" + ((TaskRecord) data).getRequestId());
                return;
            }
            // Platform type 2 merges the saved log folder into the custom folder and zips the
            // custom folder; every other type zips only the save path.
            if (((TaskRecord) data).getPlatformType() == 2) {
                //copy saved log to custom folder
                File srcLogDir = new File(((TaskRecord) data).getSavePath());
                File customLogDir = new File(dstDirCustom.getAbsolutePath());
                FileTools.copyFolder(srcLogDir, customLogDir);

                //if modem log need thin, we should do it first;
                final boolean needThinMdLog = ((((TaskRecord) data).getLogType() & 2) > 0) && CustomLogUpdateHelper.getInstance(context).isLightModemLogMode();
                if (needThinMdLog) {
                    thinModemLog(customLogDir.getAbsolutePath());
                }

                //pack all files in custom folder
                copyFile(dstDirCustom.getAbsolutePath(), destPath);
            } else {
                copyFile(((TaskRecord) data).getSavePath(), destPath);
            }

            // copyFile deletes a failed zip, so a missing file signals failure, and the final path
            // is then cleared to an empty string.
            if (!new File(destPath).exists()) {
                Log.d(TAG, "package log failed:" + destPath);
                ((TaskRecord) data).setFinalLogPath("");
                return;
            }
            ((TaskRecord) data).setFinalLogPath(destPath);
        } else {
            // This branch needs an existing final log file and a destDir that is a directory.
            if (srcFile != null && !srcFile.exists()) {
                Log.d(TAG, "finalLogFile :" + srcFile.getName() + " is not exist");
                return;
            }

            if (destDirFile != null && !destDirFile.exists() || !destDirFile.isDirectory() || srcFile == null) {
                Log.d(TAG, "destDir:" + destDirFile.getAbsolutePath() + " is not exist");
                return;
            }

            // The copy is named after the task's log name, and a log name that would escape
            // destDir is refused.
            String tmpPath = destDirFile.getAbsolutePath() + "/" + ((TaskRecord) data).getLogName() + ".zip";
            if (!isInsideDir(destDirFile, tmpPath)) {
                Log.d(TAG, "invalid logName:" + ((TaskRecord) data).getLogName());
                return;
            }
            //copy log file to destDir/logName.zip
            FileTools.copyFile(((TaskRecord) data).getFinalLogPath(), tmpPath);

            //update data with the new path
            ((TaskRecord) data).setFinalLogPath(tmpPath);

            // The source is deleted only after the copy is made and the task's path has been
            // updated to the copy.
            if (move && srcFile != null) {
                FileTools.deleteRecursively(srcFile);
            }
        }
    }

    /**
     * Returns the inherited data cast to TaskRecord, or null when no task has been set.
     */
    @Override
    public TaskRecord getData() {
        if (data == null) {
            Log.d(TAG, "invalid config data");
            return null;
        }
        return (TaskRecord)data;
    }

    @Override
    public String getCollectorName() {
        return CustomLogCollector.class.getSimpleName();
    }

    /**
     * Creates an empty TaskRecord and installs it as this collector's task before returning it.
     */
    @Override
    public TaskRecord createData() {
        TaskRecord data = new TaskRecord();
        handleTask(data);
        return data;
    }

    /**
     * Starts logging in a fixed order: the start broadcast, the optional modem broadcast, the
     * optional flush collector, the WLAN driver log, the start commands, the property settings,
     * and finally the startSsLogPower init service.
     */
    @Override
    public void startCollector() {
        createBackupDirs();

        TaskRecord task = getData();
        if (task == null) {
            Log.d(TAG, "invalid task");
            return;
        }

        Log.d(TAG, "startCollector " + task.toString());

        createBackupDirs();

        //send logType/dstLogDir/requestId to olc
        Intent intent = new Intent("oplus.intent.action.CustomizedTypeLogStart");
        // The start broadcast carries logType, save path and requestId, and it reaches only the
        // one named package and only receivers that hold the named permission.
        intent.putExtra("logType", task.getLogType());
        intent.putExtra("logPath", task.getSavePath());
        intent.putExtra("requestId", task.getRequestId());
        intent.putExtra("packageName", "com.oplus.powermonitor");
        intent.setPackage("com.oplus.olc");
        context.sendBroadcastAsUser(intent, UserHandle.CURRENT,
                "oplus.permission.OPLUS_COMPONENT_SAFE");
        Log.d(TAG, "sendBroadcastAsUser oplus.intent.action.CustomizedTypeLogStart");

        // The modem broadcast needs platform type 1, bit 0x40 in logType and the vendor_diag
        // feature, and it points the receiver at the diag_log subfolder of the save path.
        if (task.getPlatformType() == 1 && (task.getLogType() & 0x40) > 0) {
            if (AppFeatureUtil.hasFeature2(context, "oplus.software.radio.vendor_diag")) {
                //send broadcast to olc
                Intent intentMd = new Intent("oplus.intent.action.CustomizedModemLogStart");
                intentMd.putExtra("logType", task.getLogType());
                intentMd.putExtra("logPath", task.getSavePath() + "/diag_log");
                intentMd.putExtra("requestId", task.getRequestId());
                intentMd.putExtra("packageName", "com.oplus.powermonitor");
                intentMd.setPackage("com.oplus.olc");
                context.sendBroadcastAsUser(intentMd, UserHandle.CURRENT,
                        "oplus.permission.OPLUS_COMPONENT_SAFE");
                Log.d(TAG, "sendBroadcastAsUser oplus.intent.action.CustomizedModemLogStart");
            } else {
                Log.d(TAG, "feature " + "oplus.software.radio.vendor_diag" + " not support");
            }
        }

        //mtk require: flush mtk log
        if (CustomLogUtils.isMtkPlatform()
                && (task.getLogType() & 0x80) > 0)
        {
            extraLogCollector = new ModemFlushCollector(context);
            extraLogCollector.startCollection();
        }

        //start wlan driver log
        if (CustomLogUpdateHelper.getInstance(context).isWlanFwDriverOn()) {
            // The WLAN collector is created once and kept, so a later stop or backup on this
            // instance finds the same object.
            if (wlanCollector == null) {
                wlanCollector = new WlanFwLogCollector();
            }
            wlanCollector.startDriverLog();
            Log.d(TAG, "WlanCollector starts ");
        }

        //run start cmds if exist
        String cmds = task.getCommandsOnStart();
        Log.d(TAG, "cmds:" + cmds);
        if (cmds != null && !"".equals(cmds)) {
            ArrayList<DumpServiceUtil.DumpServiceCommand> cmdArr = DumpServiceUtil.parseDumpServiceCommands(cmds);
            if (cmdArr != null) {
                for (DumpServiceUtil.DumpServiceCommand cmd: cmdArr) {
                    Log.d(TAG, "exec cmd " + cmd.toString());
                    // Start dumps use _start_ in their name and stop dumps use _stop_, so the two
                    // dumps of one service land in separate files.
                    String outputFile = "/data/oplus/psw/powermonitor_backup/custom/dumpsys/" +
                            cmd.serviceName + "_start_" + CustomLogUtils.formatCurrentTime();
                    DumpServiceUtil.dumpService(cmd.serviceName, cmd.getArgs(), outputFile);
                }
            }
        }

        //apply property settings if needed
        PropertySetHelper.applySystemProperties(task.getSettingOne());

        //start power monitor
        SystemPropertiesHelper.setProperty("ctl.start", "startSsLogPower");
    }

    /**
     * Stops the startSsLogPower service first, then applies settingTwo, broadcasts the stop, and
     * handles the modem, flush, transfer and WLAN steps in that order.
     */
    @Override
    public void stopCollector() {
        TaskRecord task = getData();
        if (task == null) {
            Log.d(TAG, "invalid task");
            return;
        }

        Log.d(TAG, "stopCollector requestId=" + task.toString());

        //stop power monitor
        SystemPropertiesHelper.setProperty("ctl.stop", "startSsLogPower");

        //apply property settings if needed
        PropertySetHelper.applySystemProperties(task.getSettingTwo());

        //send logType/requestId to olc
        Intent intent = new Intent("oplus.intent.action.CustomizedTypeLogStop");
        intent.putExtra("logType", task.getLogType());
        intent.putExtra("requestId", task.getRequestId());
        intent.putExtra("packageName", "com.oplus.powermonitor");
        intent.setPackage("com.oplus.olc");
        context.sendBroadcastAsUser(intent, UserHandle.CURRENT,
                "oplus.permission.OPLUS_COMPONENT_SAFE");
        Log.d(TAG, "sendBroadcastAsUser oplus.intent.action.CustomizedTypeLogStop");

        if (task.getPlatformType() == 1
                && (task.getLogType() & 0x40) > 0 ) {
            if (AppFeatureUtil.hasFeature2(context, "oplus.software.radio.vendor_diag")) {
                //send broadcast to olc
                Intent intentStop = new Intent("oplus.intent.action.CustomizedModemLogStop");
                intentStop.putExtra("logType", task.getLogType());
                // The diag_log folder is created if missing, so the receiver always gets a path
                // that exists.
                File diaglogPath = new File(task.getSavePath() +  "/diag_log");
                if (!diaglogPath.exists()) {
                    diaglogPath.mkdirs();
                }
                intentStop.putExtra("logPath", diaglogPath.getAbsolutePath());
                intentStop.putExtra("requestId", task.getRequestId());
                intentStop.putExtra("packageName", "com.oplus.powermonitor");
                intentStop.setPackage("com.oplus.olc");
                context.sendBroadcastAsUser(intentStop, UserHandle.CURRENT,
                        "oplus.permission.OPLUS_COMPONENT_SAFE");
                Log.d(TAG, "sendBroadcastAsUser oplus.intent.action.CustomizedModemLogStop");
            } else {
                Log.d(TAG, "feature " + "oplus.software.radio.vendor_diag" + " not support");
            }
        }

        //mtk require: flush mtk log
        if (task.getPlatformType() == 2
                && (task.getLogType() & 0x80) > 0 ) {
            // The flush collector exists only if startCollector ran on this instance with its
            // platform check and bit 0x80 both satisfied.
            if (extraLogCollector != null) {
                extraLogCollector.flushLog();
            }
        }

        //start tranfer power monitor log
        SystemPropertiesHelper.setProperty("ctl.start", "tranferPowerRelated");

        //stop wlan driver log
        if (CustomLogUpdateHelper.getInstance(context).isWlanFwDriverOn()) {
            if (wlanCollector != null) {
                Log.d(TAG, "WlanCollector stops ");
                wlanCollector.stopDriverLog();
            }
        }
    }

}
