/*
 * Copies a minilog directory into the app's data area, zips that copy into one archive, and then
 * deletes the copy. It runs only when a policy flag and an always-on logging property are both on,
 * no backup is marked in progress, and two hours have passed since the last one. Shared
 * preferences hold the in-progress flag and the last backup time across calls. The flag is set
 * before copying and cleared in finally, with a WarningTimer started before the step and stopped
 * at the end.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.core.WarningTimer;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static final String TAG = "FileUtils";

    public static void backUpOlcLog(Context context) {
        boolean isAllowedToBackUpOlcLog = PolicyManager.getInstance().isEnableBackUpOlcLog();
        boolean isSyslogNrtOpen = SystemPropertiesHelper.getBooleanProperty("persist.sys.alwayson.enable", false);
        boolean isBackingUpOlcLog = SharedPrefHelper.getBoolean(context, "BackingUpOlcLog", false);
        long lastBackUpTime = SharedPrefHelper.getLong(context, "LastBackUpOlcLogTime", 0L);
        // The persisted in-progress flag keeps a second backup from starting while one runs;
        // finally resets it, so an exception inside the block does not leave it set.
        if (isSyslogNrtOpen && isAllowedToBackUpOlcLog && !isBackingUpOlcLog) {

            // back up at most once every two hours; a reboot resets the counter
            if (SystemClock.elapsedRealtime() > lastBackUpTime) {
                // A stored time of 0 means no backup has been recorded, so the first run is never
                // throttled.
                if (lastBackUpTime > 0 && (SystemClock.elapsedRealtime() - lastBackUpTime) < 7200000L) {
                    Log.d(TAG, "skip bk olc log");
                    return;
                }
            } else {
                // elapsedRealtime restarts at boot, so a stored time at or above the current clock
                // is taken to mean a reboot, and the backup proceeds.
                Log.d(TAG, "reboot and reset counter");
            }
            WarningTimer warningTimer = new WarningTimer(
                    "BackingUpOlcLog", 100);

            SharedPrefHelper.putBoolean(context, "BackingUpOlcLog", true);
            try {
                File fileSource = new File("/data/debugging/minilog");
                File fileTo = new File("/data/oplus/psw/powermonitor" + File.separator + "olc_log");

                if (fileSource.canRead()) {
                    FileTools.copyFolder(fileSource, fileTo);
                } else {
                    Log.d(TAG, fileSource.getAbsolutePath() + " can not read");
                }

                try {
                    String zipFileName = "/data/oplus/psw/powermonitor" + File.separator + "OLC_LOG.zip";
                    // A zip failure is only printed; the copy is still deleted and the timestamp
                    // still stored, so the next attempt waits two hours.
                    FileTools.zipDirectory(fileTo.getAbsolutePath(), zipFileName);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                FileTools.deleteRecursively(fileTo);
                SharedPrefHelper.putLong(context, "LastBackUpOlcLogTime", SystemClock.elapsedRealtime());
            } finally {
                SharedPrefHelper.putBoolean(context, "BackingUpOlcLog", false);
                warningTimer.stop();
            }
        }

    }
}
