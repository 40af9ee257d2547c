/*
 * Collects WLAN firmware and host driver logs: init services are toggled through the ctl.start
 * property, the two current log files are copied into a WlanFwLog subfolder of a caller-given
 * directory, and that subfolder is then zipped and removed. copyLogs must run before compressLogs,
 * which does nothing when the subfolder is absent.
 */
package com.oplus.powermonitor.customlog.collector;

import android.os.OplusUsageManager;
import android.util.Log;

import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;
import java.io.IOException;

//WLAN固件/驱动log搜集
public class WlanFwLogCollector implements LogCollector {

    private final String TAG = "WlanFwLogCollector";
    private final String baseDir = "/data/oplus/psw/powermonitor/";

    private final String wifiLogDir = "/data/vendor/wifi/logs/";
    private final String wlanLogDirName = "WlanFwLog/";
    private final String wlanZipName = "WlanFwLog.zip";
    private final String cnssLogName = "cnss_fw_logs_current.txt";
    private final String hostDriverLogName = "host_driver_logs_current.txt";

    public void startDriverLog(){
        Log.d(TAG, "start WlanFwDriverLogCollector");
        SystemPropertiesHelper.setProperty("ctl.start", "wifidriverlog_on");
    }

    public void copyLogs(String copydir) {
        Log.d(TAG, "copy WlanFwLog");
        // copydir is joined with a slash, so it is expected without a trailing one; both files
        // land under copydir/WlanFwLog/ with their names kept.
        String filePath = copydir+"/" + wlanLogDirName;
        OplusUsageManager.getOplusUsageManager().readEntireOplusFile(wifiLogDir + cnssLogName,filePath+cnssLogName,false);
        OplusUsageManager.getOplusUsageManager().readEntireOplusFile(wifiLogDir + hostDriverLogName,filePath+hostDriverLogName,false);
    }


    //停止log抓取
    public void stopDriverLog(){
        Log.d(TAG, "stop WlanFwDriverLogCollector");
        // Stopping also goes through ctl.start, by starting a separate init service that switches
        // the log off.
        SystemPropertiesHelper.setProperty("ctl.start", "wifidriverlog_off");
    }

    public void compressLogs(String copyDir) {
        Log.d(TAG, "preCompress: ");
        try {
            String dataWorkDir = copyDir+"/" + wlanLogDirName;
            File dataDirFile = new File(dataWorkDir);
            if (!dataDirFile.exists()) {
                Log.d(TAG, "copy dir not exists");
            } else {
                FileTools.zipDirectory(dataWorkDir, copyDir+ "/" + wlanZipName);
                // The folder is deleted only after zipping returns without an IOException; on
                // failure the copied files stay in place.
                FileTools.deleteRecursively(new File(dataWorkDir));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
