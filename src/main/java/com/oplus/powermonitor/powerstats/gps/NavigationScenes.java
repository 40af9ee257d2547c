/*
 * Detects a GPS navigation scene from saved battery statistics and announces it. Running
 * mCheckNavigationSceneThreadRunnable picks the most recently modified TempLog entry under the
 * power monitor directory. It then scans the batterystats.txt inside that entry for long GPS wake
 * locks among the first three Kernel Wake lines. On a hit it broadcasts scene type 34 and records
 * a NavigationScene preference flag. Nothing is cached between runs, so each run rescans the
 * directory.
 */
package com.oplus.powermonitor.powerstats.gps;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * GPS导航场景
 */
public class NavigationScenes {
    private final Context mContext;
    private static final String TAG = "NavigationScenes";
    private static final String LOG_FILTER_HOUR = "h";
    private static final String LOG_FILTER_GPS = "GPS:";
    private static final String LOG_FILTER_GPSSDL = "gpsdl_wakelock:";
    private static final String LOG_FILTER_KERNEL_WAKE_PREFIX = "  Kernel Wake";
    private static final int NAVIGATION_SCENE = 34;
    private static final String EXTRA_KEY_SCENE_TYPE = "scene_type";
    private static final String BATTERY_STATS_PATH = "/data/oplus/psw/powermonitor/";
    private static final String BATTERY_STATS_FILE_NAME = "batterystats.txt";
    private static final String PREFIX_TEMPLOG = "TempLog";

    public NavigationScenes(Context context) {
        this.mContext = context;
    }

    /**
     * Public entry point for callers to schedule; every run performs the directory scan and the
     * file read synchronously.
     */
    public final Runnable mCheckNavigationSceneThreadRunnable = new checkNavigationSceneThreadRunnable();

    private class checkNavigationSceneThreadRunnable implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "run: " + "checkNavigationSceneThreadRunnable");
            File latestLog = getLatestTempLog();
            boolean isNaviScene = filterGPSWakelock(latestLog);
            if (isNaviScene) {
                reportNavigationScene();
            }
        }
    }

    private boolean filterGPSWakelock(File templogFile) {
        if (templogFile == null) {
            Log.d(TAG,"no TempLog path found!");
            return false;
        }
        File fullBatteryStatsPath = new File(templogFile,BATTERY_STATS_FILE_NAME);
        if (!fullBatteryStatsPath.exists()) {
            Log.d(TAG,fullBatteryStatsPath.getAbsolutePath() + "not exist ");
            return false;
        }

        boolean hasGPS = false;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(fullBatteryStatsPath));
             BufferedReader br = new BufferedReader(in)){
            int lineCount = 0;

            String line;
            // lineCount grows only on Kernel Wake lines that are not GPS, so other lines are
            // skipped without using up the budget. The loop ends at the first GPS hit, after three
            // non-matching Kernel Wake lines, or at end of file.
            while ((line = br.readLine()) != null && lineCount < 3) {
                //校验前3条Kernel Wake记录
                if (line.startsWith(LOG_FILTER_KERNEL_WAKE_PREFIX)) {
                    if (gpsWakelockInLine(line)) {
                        hasGPS = true;
                        break;
                    }
                    lineCount++;
                }
            }
            return hasGPS;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return hasGPS;
        }
    }

    private boolean gpsWakelockInLine(String line) {
        // args[4]: 唤醒锁名称, args[5]: 持续时长
        String[] args = line.split("\\s+");
        // The leading spaces give an empty first token, so a line like '  Kernel Wake lock GPS:x:
        // 1h2m' splits into '', 'Kernel', 'Wake', 'lock', 'GPS:x:', '1h2m'. That puts the name at
        // index 4 and the duration at 5, and a duration without 'h' does not count.
        return args.length > 5 && (args[4].contains(LOG_FILTER_GPS) || args[4].contains(LOG_FILTER_GPSSDL)) && args[5].contains(LOG_FILTER_HOUR);
    }

    /**
     * 检索TempLog中最新日志
     * @return 最新的TempLog
     */
    private File getLatestTempLog () {
        // Starting at 0 means any entry with a positive timestamp can win, and ties keep the first
        // one listed. Null is returned when the directory is missing, cannot be listed or holds no
        // TempLog entry.
        long lastModified = 0;
        File targetFile = null;
        File root = new File(BATTERY_STATS_PATH);
        if (root.exists()) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File file: files) {
                    if (file.getName().startsWith(PREFIX_TEMPLOG)) {
                        if (file.lastModified() > lastModified) {
                            lastModified = file.lastModified();
                            targetFile = file;
                        }
                    }
                }
            }
        }
        return targetFile;
    }

    private void reportNavigationScene() {
        Intent sceneIntent = new Intent("oplus.intent.action.POWER_MONITOR_SCENE");
        sceneIntent.putExtra(EXTRA_KEY_SCENE_TYPE, NAVIGATION_SCENE);
        mContext.sendBroadcastAsUser(sceneIntent, UserHandle.CURRENT, "com.oplus.powermonitor.permission.POWER_MONITOR");
        // The stored flag lets the standby diagnosis report the scene (34).
        SharedPrefHelper.putBoolean(mContext, "NavigationScene", true);
    }
}
