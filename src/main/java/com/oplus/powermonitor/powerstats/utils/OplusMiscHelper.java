/*
 * Reads breath-light usage from a vendor misc hardware interface that is reached only through
 * reflection, and turns it into per-light power estimates. getBreathLightStats checks isSupported,
 * then updateBreathLightStats fetches one text report through readNodeFile. It parses each line
 * into a time for the red, green or blue light and stores the time and a derived power value in
 * static fields, which are then copied into a BreathLightStats. Each reflective helper looks up
 * the interface class and its getService method again, and returns null, false or -1 on failure.
 * The shared mIsSupport flag starts true and is cleared by a missing class or a malformed report;
 * after that, stats come back empty.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.text.TextUtils;
import android.util.Slog;

import com.oplus.powermonitor.powerstats.light.BreathLightStats;

import java.lang.reflect.Method;
import java.util.Arrays;

public class OplusMiscHelper {
    /**
     * Indices into mLightPowerBase: red uses slot 0, blue slot 1 and green slot 2, matching the
     * lookups in updateBreathLightStats.
     */
    public static final int RED_LIGHT = 0;
    public static final int BLUE_LIGHT = 1;
    public static final int GREEN_LIGHT = 2;
    private static final String TAG = "OplusMiscHelper";
    private static final String CLASS_OPLUS_MISC = "vendor.oplus.hardware.misc.V1_0.IOplusMisc";
    /**
     * Divisor applied after multiplying a light time by its base factor, so 3600 time units at
     * base 3.5 yield 3.5.
     */
    private static final double SECOND_TO_HOUR = 3600.0;
    private static final int MISC_NODE_SUPPORT = 1;
    /**
     * Node flag passed with device id 0 to readNodeFile to fetch the breath-light report.
     */
    private static final int OPLUS_MISC_BREATH_LIGHT_INFO = 240;
    /**
     * Only ever assigned false after its initial value, so one failed class lookup or bad report
     * disables stats for the rest of the process.
     */
    private static boolean mIsSupport = true;
    private static double[] mLightPowerBase = {3.5, 3.5, 3.5};
    /**
     * Last parsed time and derived power per light; they keep their values between calls when a
     * line for that light is absent.
     */
    private static int mRedLightTime;
    private static int mGreenLightTime;
    private static int mBlueLightTime;
    private static double mRedLightPower;
    private static double mGreenLightPower;
    private static double mBlueLightPower;
    private static boolean sInit = false;

    /**
     * Takes the second comma field, splits it on ':' and parses the part after the first colon, so
     * "x:12" gives 12; a non-numeric part gives 0.
     */
    private static int getBreathLightPower(String[] values) {
        try {
            return Integer.parseInt(values[1].split(":")[1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns a blank BreathLightStats when unsupported; otherwise it refreshes the statics and
     * copies them. Even if the refresh aborts partway, it still copies whatever the statics hold,
     * either earlier values or zero.
     */
    public static BreathLightStats getBreathLightStats() {
        if (!OplusMiscHelper.isSupported()) {
            return new BreathLightStats();
        }
        updateBreathLightStats();
        BreathLightStats breathLightStats = new BreathLightStats();
        breathLightStats.setBlueLightTimeStamp(mBlueLightTime);
        breathLightStats.setBlueLightPower(mBlueLightPower);
        breathLightStats.setRedLightTimeStamp(mRedLightTime);
        breathLightStats.setRedLightPower(mRedLightPower);
        breathLightStats.setGreenLightTimeStamp(mGreenLightTime);
        breathLightStats.setGreenLightPower(mGreenLightPower);
        return breathLightStats;
    }

    /**
     * With reqParam true, returns the third ':' part of the first field, so "a:b:42" gives 42, or
     * 0 if there are fewer parts. Otherwise it sums fields 2 to 4 as seconds, minutes and hours:
     * "a:5", "a:2", "a:1" gives 5 + 120 + 3600 = 3725.
     */
    private static int getBreathLightTimeToSecond(String[] values, boolean reqParam) {
        Slog.d(TAG, "getBreathLightTimeToSecond: linelist" + Arrays.toString(values));
        try {
            if (reqParam) {
                String[] timeInfo = values[0].split(":");
                if (timeInfo.length >= 3) {
                    return Integer.parseInt(timeInfo[2]);
                }
                return 0;
            } else {
                String time_sec = values[2].split(":")[1];
                Slog.d(TAG, "getBreathLightTimeToSecond: sec" + time_sec);
                String time_min = values[3].split(":")[1];
                Slog.d(TAG, "getBreathLightTimeToSecond: min = " + time_min);
                String time_hour = values[4].split(":")[1];
                Slog.d(TAG, "getBreathLightTimeToSecond: hour = " + time_hour);
                return Integer.parseInt(time_sec) + Integer.parseInt(time_min) * 60 + Integer.parseInt(time_hour) * 60 * 60;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * getService is resolved as a method on the interface class and invoked with the class as its
     * receiver. Any reflective or service failure is logged and turns into null.
     */
    private static Object getOplusMisc() {
        try {
            Class<?> oplusMiscClass = Class.forName(CLASS_OPLUS_MISC);
            Method getServiceMethod = oplusMiscClass.getMethod("getService");
            return getServiceMethod.invoke(oplusMiscClass);
        } catch (Exception e) {
            Slog.i(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * True only when the service returns exactly 1 (MISC_NODE_SUPPORT). A null service, a null
     * result or any exception gives false.
     */
    private static boolean isMiscNodeSupport(int deviceid, int flag) {
        Slog.d(TAG, "isMiscNodeSupport, deviceId=" + deviceid + ", nodeFlag=" + flag);
        try {
            Class<?> oplusMiscClass = Class.forName(CLASS_OPLUS_MISC);
            Method isMiscNodeSupportMethod = oplusMiscClass.getMethod("isMiscNodeSupport", int.class, int.class);
            Object oplusMiscObj = getOplusMisc();
            if (oplusMiscObj != null) {
                Object result = isMiscNodeSupportMethod
                        .invoke(oplusMiscObj, deviceid, flag);
                if (result != null) {
                    Slog.i(TAG, "result=" + result);
                    return MISC_NODE_SUPPORT == (int) result;
                }
            }
        } catch (Exception e) {
            Slog.i(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * sInit is never set true, so the class lookup runs on every call. A ClassNotFoundException
     * clears mIsSupport, and a later successful lookup does not restore it.
     */
    public static boolean isSupported() {
        if (!sInit) {
            try {
                Class.forName(CLASS_OPLUS_MISC);
            } catch (ClassNotFoundException e) {
                mIsSupport = false;
            }
            sInit = false;
            return mIsSupport;
        }
        return mIsSupport;
    }

    /**
     * Returns the service's string for the given device and flag, or null when the service is
     * missing, returns null or throws.
     */
    private static String readNodeFile(int deviceid, int flag) {
        Slog.d(TAG, "readNodeFile, deviceId=" + deviceid + ", nodeFlag=" + flag);
        try {
            Class<?> oplusMiscClass = Class.forName(CLASS_OPLUS_MISC);
            Method readNodeFileMethod = oplusMiscClass.getMethod("miscReadNodeFile", int.class, int.class);
            Object oplusMiscObj = getOplusMisc();
            if (oplusMiscObj != null) {
                Slog.d(TAG, ("readNodeFile: 1"));
                Object result = readNodeFileMethod.invoke(oplusMiscObj, deviceid, flag);
                if (result != null) {
                    Slog.i(TAG, "result=" + result);
                    return (String) result;
                }
            } else {
                Slog.d(TAG, ("readNodeFile: null"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any null, empty or structurally short report clears mIsSupport and returns at once, leaving
     * the light statics as they were.
     */
    private static void updateBreathLightStats() {
        String result = readNodeFile(0, OPLUS_MISC_BREATH_LIGHT_INFO);
        Slog.d(TAG, "readBreathLightTime: result = " + result);
        if ((result == null) || (result.isEmpty())) {
            mIsSupport = false;
            Slog.d(TAG, "error ! ReadBreathLightTime: result = " + result);
            return;
        }
        try {
            if (!TextUtils.isEmpty(result)) {
                // Trimming first drops a trailing newline, so the last line does not yield an
                // empty entry that would fail the three-field check.
                String[] lines = result.trim().split("\n");
                if (lines == null || lines.length == 0) {
                    mIsSupport = false;
                    return;
                }

                // Each line needs at least three comma fields, and the third must contain a ':';
                // the number after the first colon becomes the light's time.
                for (String line : lines) {
                    String[] values = line.split(",");
                    if (values.length < 3) {
                        Slog.d(TAG, "readBreathLightTime: sth wrong,exit");
                        mIsSupport = false;
                        return;
                    }
                    String[] time = values[2].split(":");
                    if (time.length < 2) {
                        Slog.d(TAG, "readBreathLightTime: sth wrong,exit");
                        mIsSupport = false;
                        return;
                    }
                    String timeMs = time[1];
                    // Lights are matched by substring, checked in the order red, green, blue;
                    // lines matching none are skipped.
                    if (line.contains("light_red")) {
                        mRedLightTime = Integer.parseInt(timeMs);
                        // Power is time × base ÷ 3600; for example, 7200 × 3.5 / 3600 = 7.0.
                        mRedLightPower = (mRedLightTime * mLightPowerBase[0]) / SECOND_TO_HOUR;
                    } else if (line.contains("light_green")) {
                        mGreenLightTime = Integer.parseInt(timeMs);
                        mGreenLightPower = (mGreenLightTime * mLightPowerBase[2]) / SECOND_TO_HOUR;
                    } else if (line.contains("light_blue")) {
                        mBlueLightTime = Integer.parseInt(timeMs);
                        mBlueLightPower = (mBlueLightTime * mLightPowerBase[1]) / SECOND_TO_HOUR;
                    }
                }

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty or null info returns -1 without touching the service. Otherwise it returns the
     * service's int result, or -1 when the service is missing, returns null or throws.
     */
    private static int writeNodeFile(int deviceid, int flag, String info) {
        Slog.d(TAG, "writeNodeFile, deviceId=" + deviceid + ", nodeFlag: " + flag + ", info: " + info);
        if (TextUtils.isEmpty(info)) {
            return -1;
        }
        try {
            Class<?> oplusMiscClass = Class.forName(CLASS_OPLUS_MISC);
            Method writeNodeFileMethod = oplusMiscClass.getMethod("miscWriteNodeFile", int.class, int.class, String.class);
            Object oplusMiscObj = getOplusMisc();
            if (oplusMiscObj != null) {
                Object result = writeNodeFileMethod.invoke(oplusMiscObj, deviceid, flag, info);
                if (result != null) {
                    Slog.i(TAG, "result=" + result);
                    return (int) result;
                }
            }
        } catch (Exception e) {
            Slog.i(TAG, e.getMessage());
        }
        return -1;
    }

}
