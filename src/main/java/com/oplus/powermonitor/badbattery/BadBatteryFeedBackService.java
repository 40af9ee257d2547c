/*
 * Collects and packages power-monitor logs. onStartCommand tries to create a marker file under
 * /data/system. If the file cannot be created, it moves all static directories to the psw paths
 * and turns on test mode. It then registers with the power monitor check list and posts message 1
 * to a handler backed by BadBatteryFeedBackHandler. collectLogs names a destination through a
 * system property and starts init services that write logs there. exportBatteryLog zips the log
 * directory into the backup directory and copies the archive into the dropbox directory.
 */
package com.oplus.powermonitor.badbattery;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BadBatteryFeedBackService extends Service {
    /**
     * These paths are static, so the psw switch in onStartCommand lasts for the whole process and
     * also changes what getLogDir returns.
     */
    private static String backupDir = "data/system/powermonitor_backup/";
    private static String dropboxDir = "data/system/dropbox/";
    private static String logDir = "data/system/dropbox/powermonitor/";
    private static String pswBackupDir = "data/oplus/psw/powermonitor_backup/";
    private static String pswDcsDir = "data/oplus/psw/dcs/";
    private static String pswLogDir = "data/oplus/psw/powermonitor/";
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    final Handler handler = new Handler(new BadBatteryFeedBackHandler(this));
    private boolean testMode = false;

    static String getLogDir() {
        return logDir;
    }

    /**
     * Creates the directory before the checks, so the directory exists even when no logs are
     * requested.
     */
    final void collectLogs(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Log services start only in test mode and only for paths under 90 characters. For
        // example, a 95-character path in test mode returns here after mkdirs.
        if (!this.testMode || path.length() >= 90) {
            Log.d("BadBatteryFeedBackService", "log path is too long");
            return;
        }
        // The destination property is set before any ctl.start, so the started services can read
        // it.
        SystemPropertiesHelper.setProperty("sys.opm.logpath", path);
        SystemPropertiesHelper.setProperty("ctl.start", "opmgetdmesg");
        SystemPropertiesHelper.setProperty("ctl.start", "dumpsysBatterystatsOplusCheckinForOpm");
        SystemPropertiesHelper.setProperty("ctl.start", "logcatMainCacheForOpm");
        SystemPropertiesHelper.setProperty("ctl.start", "logcatEventCacheForOpm");
        SystemPropertiesHelper.setProperty("ctl.start", "logcatRadioCacheForOpm");
        SystemPropertiesHelper.setProperty("ctl.start", "opmgetps");
    }

    private void archiveFile(String srcPath, String dstPath) {
        try {
            FileTools.zipDirectory(srcPath, dstPath);
        } catch (IOException error) {
            error.printStackTrace();
            new File(dstPath).delete();
            return;
        }
        // The source directory is deleted only after zipping succeeded.
        FileTools.deleteRecursively(new File(srcPath));
    }

    final void exportBatteryLog() {
        // The millisecond timestamp in the name keeps repeated exports from overwriting each
        // other.
        String batteryStatsFileName = "POWER.BATTERYSTATS@bbc" + System.currentTimeMillis() + ".zip";
        String batteryStatsBack = backupDir + batteryStatsFileName;
        String batteryStatsMoveTo = dropboxDir + batteryStatsFileName;
        archiveFile(logDir, batteryStatsBack);
        FileTools.copyFile(batteryStatsBack, batteryStatsMoveTo);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        OplusPowerMonitorService mGrm = OplusPowerMonitorService.getInstance(this);
        mGrm.removeTaskToCheckList(BadBatteryFeedBackService.class.getSimpleName());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This probe file shows whether /data/system is writable. When it is, the probe is deleted
        // again right after the check.
        File test_file = new File("/data/system/test_bad_battery_config");
        if (!test_file.exists()) {
            try {
                test_file.createNewFile();
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        // When /data/system is not writable, switch to the psw directories and collect logs
        if (test_file.exists()) {
            test_file.delete();
        } else {
            logDir = pswLogDir;
            backupDir = pswBackupDir;
            dropboxDir = pswDcsDir;
            this.testMode = true;
        }
        OplusPowerMonitorService mGrm = OplusPowerMonitorService.getInstance(this);
        mGrm.addTaskToCheckList(BadBatteryFeedBackService.class.getSimpleName());
        // The actual work is driven from the handler through message 1, not done inside
        // onStartCommand.
        this.handler.sendEmptyMessage(1);
        return super.onStartCommand(intent, flags, startId);
    }
}
