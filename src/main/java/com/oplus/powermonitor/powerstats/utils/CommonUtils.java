/*
 * Static helpers for the power monitor that read battery values from sysfs nodes, the battery HIDL
 * service, the framework power profile and the sticky battery-changed broadcast, and that turn
 * files, package lists, wakelock keys and battery event bundles into strings for logs and dumps.
 * getBatteryRealtimeCapacity ties the battery readers together: it tries the HIDL remaining
 * capacity first, then falls back to an estimate built from getBatteryFcc, the power profile and
 * getBatteryLevel. The file readers follow one pattern in which a missing node gives a sentinel
 * (-1, 0, null or no output) and I/O errors are logged, not thrown. The class holds no mutable
 * state.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;

import com.android.internal.os.PowerProfile;
import com.oplus.powermonitor.tools.BatteryHidlUtils;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class CommonUtils {

    public static final String TAG = "OplusPowerMonitor_Utils";
    public static final long ONE_MIN_MILLS = 60 * 1000;
    public static final boolean DEBUG_PANIC = false;
    public static final String BATTERY_REALTIME_CAPACITY = "/sys/class/power_supply/battery/batt_rm";

    public static final String BATTERY_REALTIME_CAPACITY_GKI = "/sys/class/oplus_chg/battery/battery_rm";
    public static final String BATTERY_LEVEL = "/sys/class/power_supply/battery/capacity";
    public static final String BATTERY_MAGIC_FCC = "/sys/class/power_supply/battery/batt_fcc";

    public static final String BATTERY_JUMP_SOC = "/sys/class/power_supply/battery/batt_jump_soc";

    /**
     * Divisor that turns a percentage level into a share of full capacity in
     * getBatteryRealtimeCapacity.
     */
    private static final int ONE_HUNDRED = 100;

    /**
     * Writes the named system service's dump into filePath, creating parent directories and the
     * file when absent. Any earlier content is truncated because the stream opens with append
     * false. Every failure is logged and swallowed, so callers get no signal that the dump did not
     * happen.
     */
    public static void dumpService(String serviceName, String[] args, String filePath) {

        FileOutputStream fileOutputStream = null;

        try {
            Slog.d(TAG, "DumpService:["+ serviceName +" "+ Arrays.toString(args) +"]");
            File mDumpFile = new File(filePath);
            File folder = mDumpFile.getParentFile();
            if ((!folder.exists())) {
                mDumpFile.getParentFile().mkdirs();
            }

            if ((!mDumpFile.exists())) {
                mDumpFile.createNewFile();
            }

            // If the file still does not exist after the creation attempts, the method returns
            // without writing anything.
            if (!mDumpFile.exists()) {
                Slog.d(TAG, "file don't exist, failed");
                return;
            }
            fileOutputStream = new FileOutputStream(filePath, false);
            // Debug.dumpService writes the service's dump straight to the raw descriptor, passing
            // args through as the dump arguments.
            Debug.dumpService(serviceName, fileOutputStream.getFD(), args);
            Slog.d(TAG, "DumpService done");
        } catch (Exception e) {
            Slog.d(TAG, "DumpService failed", e);
        } finally {
            Slog.d(TAG, "DumpService Finish");
            // Closing in finally releases the descriptor on every path once the stream has opened,
            // and a close failure is ignored.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Reads the design battery capacity from the framework PowerProfile through reflection, so a
     * missing class or method, or any invocation failure, yields 0 instead of throwing.
     */
    public static double getBatteryCapacityPowerProfile(Context ctx) {
        Object obj = null;
        double res = 0;
        try {
            obj = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(ctx);
            res = (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getBatteryCapacity").invoke(obj);
        } catch (Exception e) {
            Log.d(TAG, "read battery jum soc failed,"+e.getMessage());
        }
        return res;
    }

    /**
     * Parses only the first line of the full-charge-capacity node, because the loop breaks right
     * after it. It returns -1 when the node is missing or an I/O error occurs before a value is
     * read.
     */
    public static int getBatteryFcc() {
        File file = new File(BATTERY_MAGIC_FCC);
        if (!file.exists()) {
            Slog.d(TAG, BATTERY_MAGIC_FCC + " not exists");
            return -1;
        }
        BufferedReader reader = null;
        int batteryFcc = -1;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                batteryFcc = Integer.parseInt(tempString);
                break;
            }
        } catch (IOException e) {
            Slog.d(TAG, "readFileByLines io exception:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    Slog.d(TAG, "readFileByLines io close exception :" + e1.getMessage());
                }
            }
        }
        return batteryFcc;
    }

    /**
     * Returns the last non-empty line of the jump-SOC node as an int, trimmed before parsing, and
     * 0 when the node is missing or nothing parsed. A line that fails to parse ends the loop but
     * keeps the last good value, so lines "3" then "x" give 3.
     */
    public static int getBatteryJumpSoc() {
        File file = new File(BATTERY_JUMP_SOC);
        if (!file.exists()) {
            Slog.d(TAG, "batt jump file not exist");
            return 0;
        }
        BufferedReader reader = null;
        int jumSoc = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                // Only zero-length lines are skipped, so a whitespace-only line trims to empty and
                // ends the read through NumberFormatException.
                if (tempString.length() == 0) {
                    continue;
                }
                jumSoc = Integer.parseInt(tempString.trim());
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "read battery jum soc failed,"+e.getMessage());
        } catch (IOException e1) {
            Log.e(TAG, "read battery jum soc failed,"+e1.getMessage());
        } catch (NumberFormatException e1) {
            Log.e(TAG, "read battery jum soc failed,"+e1.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    Log.d(TAG, "read battery jum soc failed,"+e1.getMessage());
                }
            }
        }
        return jumSoc;
    }

    /**
     * Reads the current percentage from the first line of the capacity node, giving -1 when the
     * node is missing or unreadable.
     */
    public static int getBatteryLevel(Context context) {
        File file = new File(BATTERY_LEVEL);
        if (!file.exists()) {
            Slog.d(TAG, BATTERY_LEVEL + " not exists");
            return -1;
        }
        BufferedReader reader = null;
        int batteryCapacity = -1;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                batteryCapacity = Integer.parseInt(tempString);
                break;
            }
        } catch (IOException e) {
            Slog.d(TAG, "readFileByLines io exception:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    Slog.d(TAG, "readFileByLines io close exception :" + e1.getMessage());
                }
            }
        }
        return batteryCapacity;
    }

    /**
     * Prefers the HIDL value, and -1 means it was unavailable. The estimate then uses fcc * level
     * / 100 with integer division: fcc 4500 at level 37 gives 166500 / 100 = 1665. A level of -1
     * skips the estimate and returns -1.
     */
    public static int getBatteryRealtimeCapacity(Context context) {
        int batteryRm = -1;
        if (BatteryHidlUtils.isAvailable()) {
            batteryRm = BatteryHidlUtils.getBatteryRm();
        } else {
            Slog.d(TAG, "getPsyBatteryRm failed");
        }

        if (batteryRm == -1) {
            // estimate from full capacity and current level
            int batteryFullCapacity = getBatteryFcc();
            if (batteryFullCapacity <= 0) {
                // Reached when fcc is -1 (node missing or unreadable) or 0. The design capacity
                // from PowerProfile is used instead, truncated by the int cast, so 4500.9 becomes
                // 4500.
                batteryFullCapacity = (int) (new PowerProfile(context)).getBatteryCapacity();
            }

            int batteryLevel = getBatteryLevel(context);
            batteryRm = batteryLevel < 0 ? -1 : (batteryFullCapacity * batteryLevel)/ONE_HUNDRED;
        }

        return batteryRm;
    }

    /**
     * Formats each element, which must be a Bundle, as one "battery{seq:…, status:…, level:…,
     * plugged:…, charge_counter:…, temperature:…}" line ending in a newline. Keys missing from a
     * bundle print as 0 because getInt defaults to 0, and a null queue gives "".
     */
    public static String getBatteryLevelsEventQueue(ArrayList levelsQueue) {
        if (levelsQueue == null) {
            return "";
        }
        Log.d(TAG, "len=" + levelsQueue.size());

        StringBuilder builder = new StringBuilder();
        for (Object levelEvent : levelsQueue) {
            Bundle map = (Bundle) levelEvent;
            builder.append("battery{");
            builder.append( "seq:" + map.getInt("seq") +", ");
            builder.append( "status:" + map.getInt("status") +", ");
            builder.append( "level:" + map.getInt("level") +", ");
            builder.append( "plugged:" + map.getInt("plugged") +", ");
            builder.append( "charge_counter:" + map.getInt("charge_counter") +", ");
            builder.append( "temperature:" + map.getInt("temperature"));
            builder.append("}");
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Concatenates all lines with no separators, so a file holding "a" and "b" returns "ab". A
     * missing file gives null, while an I/O error mid-read returns whatever was read so far.
     */
    public static String getFileContents(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            Slog.d(TAG, fileName + " not exists");
            return null;
        }

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString);
            }
        } catch (IOException e) {
            Slog.d(TAG, "io exception:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    Slog.d(TAG, "io close exception :" + e1.getMessage());
                }
            }
        }
        return sb.toString();
    }


    /**
     * Maps a uid to one package name: uid 1000 gives "SYSTEM_UID", and any other uid gives the
     * alphabetically first of the packages sharing it. An unknown uid or a null package manager
     * yields an empty string.
     */
    public static String getPackageNameAsUid(Context context, int uid) {

        PackageManager pm = context.getPackageManager();

        StringBuilder appName = new StringBuilder();

        if (uid==1000) {
            appName.append("SYSTEM_UID");
        } else if (pm != null) {
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                Slog.d(TAG, "current uid app not found");
            } else {
                // take the first package in sorted order
                Arrays.sort(packages);
                appName.append(packages[0]);
            }
        }
        return appName.toString();
    }


    /**
     * Passes the part before the first colon through EncryptionUtils.fuzzyString and keeps the
     * rest verbatim, so "tag:x:y" becomes fuzzyString("tag", 0) + ":x:y". A null key gives "",
     * while a key without a colon, or any exception, returns the key unchanged.
     */
    public static String getWakeLockNameFromKey(String key) {
        StringBuilder builder = new StringBuilder();
        if (key == null) {
            return builder.toString();
        }
        try {
            // String.split drops trailing empty parts, so "tag:x:" splits into two parts and the
            // rebuilt name loses its final colon.
            String[] pkgs = key.split(":");
            if (pkgs == null || (pkgs.length < 2)) {
                return key;
            }
            String wakeLockName = EncryptionUtils.fuzzyString(pkgs[0], 0) + ":";
            builder.append(wakeLockName);
            for (int i = 1; i < pkgs.length; i++) {
                builder.append(pkgs[i]);
                if (i < pkgs.length - 1) {
                    builder.append(":");
                }
            }
        } catch (Exception e) {
            return key;
        }
        return builder.toString();
    }

    /**
     * return common log status
     *
     * @return true is on, false is off
     */
    public static boolean isCommonLogOn() {
        // Either persist property being true is enough, and both default to false when unset.
        if (SystemPropertiesHelper.getBooleanProperty("persist.sys.alwayson.enable", false)
                || SystemPropertiesHelper.getBooleanProperty("persist.sys.assert.panic", false)) {
            return true;
        }
        return false;
    }

    /**
     * A null context counts as non-interactive instead of throwing.
     */
    public static boolean isInteractive(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    public static boolean isMediatekPlatform() {
        // Any non-empty value of the vendor platform property counts as a match.
        String platform = SystemPropertiesHelper.getStringProperty("ro.vendor.mediatek.platform", "");
        if (!TextUtils.isEmpty(platform)) {
            return true;
        }
        return false;
    }

    /**
     * Registering a null receiver returns the last sticky battery-changed intent without
     * subscribing, which makes this a one-shot read. A null context gives false.
     */
    public static boolean isWirelessReverseCharging(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        boolean result = false;
        if (context != null) {
            Intent battery = context.registerReceiver(null, filter);
            // default 3, reverse charging when the type is 1
            result = (battery.getIntExtra("wireless_reverse_chg_type", 3) == 1);

        }
        Slog.d(TAG, "isWirelessReverseCharging=" + result);
        return result;
    }

    /**
     * Copies the file to pw one println per line. A null writer or a missing file writes nothing,
     * and an I/O error leaves the lines already printed in place.
     */
    public static void printFileContent(PrintWriter pw, String fileName) {
        if (pw == null) {
            return;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            Slog.d(TAG, fileName + " not exists");
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                pw.println(tempString);
            }
        } catch (IOException e) {
            Slog.d(TAG, "io exception:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    Slog.d(TAG, "io close exception :" + e1.getMessage());
                }
            }
        }
    }

    /**
     * Trims outer whitespace, then removes every carriage return and line feed anywhere in the
     * string, so " a\r\nb " becomes "ab". A null input is returned as null.
     */
    public static String clearStringFormatSymbol(String str) {
        String str1 = str;
        if (str1 != null) {
            str1 = str1.trim();
            str1 = str1.replaceAll("\r|\n", "");
        }
        return str1;
    }
}
