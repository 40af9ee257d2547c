/*
 * Mixes per-instance state, one config and four history buckets, with static access to nodes,
 * reserve words and preferences. Config loading goes through parseConfig, which sets fields by
 * reflection and then builds a new simulation on the config. The voltage, current, temperature,
 * full and cycle-count getters prefer a simulated value unless it is 9999. Reserve words are read
 * and written by reflection on an engineering manager class, and a failed read gives -1.
 * Preferences are split into a settings file of switches and a records file that clearPreferences
 * wipes.
 */
package com.oplus.powermonitor.badbattery;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The bad-battery check's data: its config (from the config provider's sys_bad_battery_config
 * row, else a local xml file; each element is named after a config field, e.g.
 * {@code <featureEnable>true</featureEnable>}), the battery nodes under
 * /sys/class/power_supply/battery/ (voltage_now in uV, current_now in mA with a charging current
 * negative, temp in 0.1 C, status, batt_fcc in mAh, charge_full_design in uAh, charge_term_current
 * and input_current_settled in uA, and the charger's short-circuit, IC and USB nodes), the sticky
 * battery broadcast, the reserve partition's words, and the switches, error times and upload
 * counters kept in SharedPreferences. Four history buckets keep the latest voltage drops of healthy
 * checks: 0 drop 1 at or below 12 C, 1 drop 2 at or below 12 C, 2 drop 1 above 12 C, 3 drop 2
 * above 12 C.
 */
public class BadBatteryManager {
    private static final String TAG = "BadBatteryManager";
    private static final String BATTERY_DIR = "/sys/class/power_supply/battery/";
    /**
     * Queried by fetchConfigFromProvider for the row whose filtername is FILTER_NAME, reading its
     * version and xml columns.
     */
    private static final Uri UPDATE_LIST_URI =
            Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    private static final String FILTER_NAME = "sys_bad_battery_config";
    private static final int HISTORY_SIZE = 10;
    /**
     * Thirty days in ms: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000, which is past the int range,
     * hence the long literal.
     */
    private static final long HISTORY_EXPIRE_MS = 30L * 24 * 60 * 60 * 1000;
    // Reserve words of the flags, by their offset from the reserve partition's end.
    private static final int RESERVE_HW_ERR_CHARGE = -1046440;
    private static final int RESERVE_HW_ERR_FLAG = -1046428;
    private static final int RESERVE_IC_ERR_FLAG = -1046424;
    private static final int RESERVE_INPUT_TIME_FLAG = -1046412;
    private static final int RESERVE_HW_REPAIR_FLAG = -1046408;
    private static final int RESERVE_IC_REPAIR_FLAG = -1046404;
    /** Set on a config update (ROM update broadcast), cleared at boot. */
    public static boolean debugFlag = false;
    /** The simulated values, taken while sys.simu_test is set; see releaseBatteryDataSource. */
    private static BadBatterySimulation sSimulation;

    private final Context context;
    /**
     * Filled in place by parseConfig; getConfig returns this same object, so holders of it see
     * later loads.
     */
    private final BadBatteryConfig config = new BadBatteryConfig();
    /**
     * Bucket i is stored as history_i by writeHistoryArray and restored by loadHistory.
     */
    private final List<List<Integer>> history = new ArrayList<>();

    /** The values BadBatterySimulation may override; times are in seconds. */
    public static class BadBatteryCallback {
        /**
         * These defaults hold until parseConfig meets an element of the same name;
         * BadBatteryConfig inherits them, so the same xml sets them too.
         */
        public int cvTime = 600;
        public int fullTimer2 = 60;
        public int fullTimer3 = 600;
        public int fullTimer4 = 600;
        public int fullTimer5 = 60;
        public int screenOnTimeout = 300;
        public boolean isWinWarn = false;
        public boolean testFlow = false;
        /**
         * Set from the provider row's version column first; an xml element named configVersion, if
         * present, overrides it during the parse that follows.
         */
        public int configVersion = 0;
    }

    /**
     * The check's config: voltages in mV, currents in mA, temperatures in 0.1 C (the bands are
     * reservedXa < reservedWa < reservedVa < reservedUa), times in seconds.
     */
    public static class BadBatteryConfig extends BadBatteryCallback {
        public boolean featureEnable = false;
        public boolean batCheckEnabled = true;
        public boolean testStage = false;
        public boolean romUpdateClear = false;
        public boolean stopChargeFlag = false;
        public boolean hwStopCharge = false;
        public boolean usbLiquidDetectSwitch = false;
        public boolean isWinWarnErr1, isWinWarnErr2, isWinWarnErr3, isWinWarnErr4, isWinWarnErr5;
        public boolean isWinWarnUsbTemp = false;
        public boolean needWarnHwErr, needWarnIcErr, needWarnSvErr;
        public boolean enableSendSms = false;
        public boolean errCallToOplus = false;
        /**
         * "-1" marks a string the config has not set; the matching preference getters use the same
         * default.
         */
        public String chnWarnWord = "-1";
        public String engWarnWord = "-1";
        public String smsNumber = "-1";
        public String smsVer = "-1";
        public String smsSign = "-1";
        public int batteryLevelRecordLow = 0;
        /** Input current below which a tick counts as a failed charge. */
        public int chargeCapacity = 500;
        /** Charge cycles from which the drops are judged against the history. */
        public int chargeLoopCount = 50;
        /** The charge cycles counted so far (BadBatteryLoopService). */
        public int reserved0 = 0;
        /** Lowest FCC in percent of the design capacity for a check. */
        public int fccRatio = 60;
        public int mobileDownloadTime = 60;
        /** KiB/s. */
        public int mobileDownloadSpeed = 50;
        /**
         * 7200 s is two hours.
         */
        public int historyValidateHoldTime = 7200;
        public int cvCheckVoltage = 4300;
        public int getVolCvSize = 5;
        public int currentOverThreshold1 = 20, currentOverThreshold2 = 10, currentOverThreshold3 = 50;
        public int currentOverCount1 = 5, currentOverCount2 = 3, currentOverCount3 = 10;
        /** mOhm limits of the three temperature bands. */
        public int coolTempRbatt = 300, littleCoolTempRbatt = 250, normalTempRbatt = 200;
        public int err1VoltageReduce = 30, err2VoltageReduce = 100, err3VoltageReduce = 150;
        public int err4VolDelt = 40;
        public int reservedMa = 3, reservedNa = 500, reservedOa = 6, reservedPa = 10;
        public int reservedQa = 50, reservedRa = 30, reservedSa = 3, reservedTa = 20;
        /**
         * Band edges in 0.1 C: 450 is 45.0 C, 250 is 25.0 C, 150 is 15.0 C and 50 is 5.0 C.
         */
        public int reservedUa = 450, reservedVa = 250, reservedWa = 150, reservedXa = 50;
        public int reservedYa = 50;
        /** Written to the short-IC node when above 0. */
        public int shortIcVoltThreshold = 0;
        public int svUploadThreshold = 500, svErrThreshold = 1000;
        public int usbTempWarnInterval = 30, usbTempWarnFuzz = 60;
        /** Days between VBUS feedback uploads; negative turns them off. */
        public int vbusFeedbackTime = -1;
    }

    /**
     * Creates the four empty buckets that every history method indexes; an index outside 0-3
     * throws IndexOutOfBoundsException.
     */
    public BadBatteryManager(Context context) {
        this.context = context;
        for (int i = 0; i < 4; i++) {
            history.add(new ArrayList<Integer>());
        }
    }

    public BadBatteryConfig getConfig() {
        return config;
    }

    /** Applies the provider's sys_bad_battery_config row; false when it has none or it fails. */
    public boolean fetchConfigFromProvider() {
        String xml = null;
        // try-with-resources closes the cursor; a null cursor is allowed and leaves xml null.
        try (Cursor cursor = context.getContentResolver().query(UPDATE_LIST_URI,
                new String[]{"version", "xml"}, "filtername=?", new String[]{FILTER_NAME}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The version is stored before parsing, so a row whose xml then fails still leaves
                // its version in the config.
                config.configVersion = cursor.getInt(0);
                xml = cursor.getString(1);
            }
        } catch (Exception e) {
            // Any query failure, such as a missing provider or column, is logged and treated like
            // no row.
            Log.w(TAG, "fetchConfigFromProvider: " + e);
        }
        // parseConfig runs only on non-empty xml; null or empty xml returns false without touching
        // the config.
        return !TextUtils.isEmpty(xml) && parseConfig(xml);
    }

    public boolean loadLocalConfig(String xmlPath) {
        File file = new File(xmlPath);
        try {
            // A missing path or a directory returns false before any read; read or decode errors
            // fall into the catch.
            return file.isFile() && parseConfig(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "loadLocalConfig " + xmlPath + ": " + e);
            return false;
        }
    }

    /**
     * Walks every event of the document. For each start tag named after a public field of
     * BadBatteryConfig, own or inherited, it reads the element's text and sets the field according
     * to its type. Fields set before a failure stay set, so a bad value leaves the config partly
     * updated, returns false and builds no simulation.
     */
    private boolean parseConfig(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                Field field = null;
                try {
                    // Events other than start tags leave field null and are skipped by the check
                    // below.
                    field = type == XmlPullParser.START_TAG ? BadBatteryConfig.class.getField(parser.getName()) : null;
                } catch (NoSuchFieldException e) {
                    // an element that is no config field (the root) is passed over
                }
                if (field == null) {
                    continue;
                }
                // nextText moves the parser to the element's end tag, so the loop's next()
                // continues after it; an element holding child tags makes nextText throw and fails
                // the whole parse.
                String value = parser.nextText().trim();
                if (field.getType() == boolean.class) {
                    // Only "true" in any case, or "1", gives true; "yes" or "0" gives false.
                    field.setBoolean(config, "true".equalsIgnoreCase(value) || "1".equals(value));
                } else if (field.getType() == int.class) {
                    // parseInt takes no decimals, so "4.3" throws NumberFormatException and the
                    // parse ends with false.
                    field.setInt(config, Integer.parseInt(value));
                } else {
                    // Only String fields, such as smsNumber, reach this branch.
                    field.set(config, value);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "parseConfig: " + e);
            return false;
        }
        // Each successful parse replaces the shared simulation with one built on this config, and
        // its overrides are applied at once.
        sSimulation = new BadBatterySimulation(config);
        sSimulation.applyOverrides();
        Log.i(TAG, "config version " + config.configVersion + " featureEnable " + config.featureEnable);
        return true;
    }

    /** Battery values come from the nodes again unless the simulation is on. */
    public void releaseBatteryDataSource() {
        // The simulation is kept while simulationEnabled is set; otherwise clearing it makes the
        // static getters read the nodes again.
        if (!BadBatterySimulation.simulationEnabled) {
            sSimulation = null;
        }
    }

    /**
     * 9999 is the simulation's no-value mark: simulated(9999, 3800) gives 3800, and
     * simulated(3700, 3800) gives 3700.
     */
    private static int simulated(int value, int fallback) {
        return value != 9999 ? value : fallback;
    }

    private static int readNode(String name, int def) {
        return BadBatteryFileHelper.readIntFromFile(TAG, BATTERY_DIR + name, def);
    }

    private static void writeNode(String name, int value) {
        BadBatteryFileHelper.writeIntToFile(TAG, BATTERY_DIR + name, value);
    }

    /**
     * A null read becomes "", which never equals "Full".
     */
    private static String readStatus() {
        String status = BadBatteryFileHelper.readStringFromFile(TAG, BATTERY_DIR + "status");
        return status == null ? "" : status.trim();
    }

    /** mV. */
    public static int getVoltageNow() {
        // uV to mV by integer division: 3850123 gives 3850, and the -1000 default gives -1.
        int vol = readNode("voltage_now", -1000) / 1000;
        return sSimulation != null ? simulated(sSimulation.getVol(), vol) : vol;
    }

    /** mA, negative while the battery charges. */
    public int getCurrentNow() {
        // Unlike the voltage, nothing is divided; the node is taken as already in mA.
        int cur = readNode("current_now", 0);
        return sSimulation != null ? simulated(sSimulation.getCurrent(), cur) : cur;
    }

    /** 0.1 C. */
    public int getTemperature() {
        // The default 250 is 25.0 C.
        int temp = readNode("temp", 250);
        return sSimulation != null ? simulated(sSimulation.getTemp(), temp) : temp;
    }

    /** mAh. */
    public int getBatteryFcc() {
        // Unlike voltage, current and temperature, the FCC is never simulated.
        return readNode("batt_fcc", -1);
    }

    /** The design capacity in mAh; -1 when unknown, never 0. */
    public int getBatteryCapacity() {
        // uAh to mAh: 4500000 gives 4500; a reading of 0, or the -1000 default, gives 0 or -1, and
        // both map to -1.
        int capacity = readNode("charge_full_design", -1) / 1000;
        return capacity > 0 ? capacity : -1;
    }

    public static boolean isBatteryFull() {
        // A simulated 1 gives true and any other value but 9999 gives false; 9999, or no
        // simulation, falls back to the status node.
        int full = sSimulation != null ? sSimulation.getFull() : 9999;
        return full != 9999 ? full == 1 : "Full".equals(readStatus());
    }

    private static Intent getBatteryStatus() {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the last
        // broadcast and keeps nothing registered; with no current application the result is null.
        Context app = ActivityThread.currentApplication();
        return app == null ? null : app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static boolean isBatteryFullOrCharging() {
        Intent battery = getBatteryStatus();
        // With no broadcast the status is -1, which is neither charging nor full, so the result is
        // false.
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static int getPlugged() {
        Intent battery = getBatteryStatus();
        // 0 means running on battery; any plug type gives a non-zero value.
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    public static boolean isPluggedIn() {
        return getPlugged() != 0;
    }

    /** Charging from a computer's USB port, too weak a current for the check. */
    public static boolean isChargingFromUsbOnly() {
        // Only the USB plug value counts; AC or wireless charging gives false.
        return getPlugged() == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /** mA, or -1 when the node is missing. */
    public static int getChargeTermCurrent() {
        // uA to mA: 150000 gives 150; a non-positive reading, including the -1 from the -1000
        // default, becomes -1.
        int current = readNode("charge_term_current", -1000) / 1000;
        return current > 0 ? current : -1;
    }

    /** mA. */
    public static int getInputCurrentSettled() {
        // No sign check: 2000000 uA gives 2000 mA, and the default 0 gives 0.
        return readNode("input_current_settled", 0) / 1000;
    }

    public static void setShortChargeLimit(boolean enable) {
        writeNode("short_c_limit_chg", enable ? 1 : 0);
    }

    public static void setShortRechargeLimit(boolean enable) {
        writeNode("short_c_limit_rechg", enable ? 1 : 0);
    }

    public static void writeShortCHwFeature(int value) {
        writeNode("short_c_hw_feature", value);
    }

    public static void writeShortIcVoltThreshold(int value) {
        // A value of 0 or below leaves the node as it is, which matches the config's default of 0.
        if (value > 0) {
            writeNode("short_ic_volt_thresh", value);
        }
    }

    public static void writeWaterDetectFeature(int value) {
        writeNode("water_detect_feature", value);
    }

    /** True while the charger reports a hardware short-circuit error. */
    public static boolean readHwErrFromNode() {
        // Any value other than 1, including the 0 default, reads as no error.
        return readNode("short_c_hw_status", 0) == 1;
    }

    /** True while the short-detection IC's OTP has tripped, i.e. an IC error is present. */
    public static boolean isIcOtpOk() {
        return readNode("short_ic_otp_status", 0) == 1;
    }

    public static int getShortIcOtpValue() {
        return readNode("short_ic_otp_value", -1);
    }

    /** 0 normal; bit 0 USB port too hot, bit 1 liquid in the port. */
    public static int getUsbStatus() {
        // For example, 3 sets both bits: a hot port and liquid in it.
        return readNode("usb_status", 0);
    }

    public static int getUsbTempVoltL() {
        return readNode("usbtemp_volt_l", -1);
    }

    public static int getUsbTempVoltR() {
        return readNode("usbtemp_volt_r", -1);
    }

    public static String readVbusFeedbackNode(Context context) {
        // Returns the trimmed text of the node, or null when the read gives null.
        String value = BadBatteryFileHelper.readStringFromFile(TAG, BATTERY_DIR + "vbus_feedback");
        return value == null ? null : value.trim();
    }

    public static void setVbusFeedbackNode(Context context, int value) {
        writeNode("vbus_feedback", value);
    }

    public static boolean isLegacyApiLevel() {
        // Reads the API level the device first shipped with, 30 when the property is unset; 29 or
        // lower counts as legacy.
        return SystemPropertiesHelper.getIntProperty("ro.product.first_api_level", 30) < 30;
    }

    /** The 4-byte little-endian word at offset (from the end) of the reserve partition; -1 if none. */
    public static int readReserveData(Context context, int offset) {
        // The manager class is looked up by name and its static readEngineerData is called by
        // reflection. A missing class or method, or any exception from the read, lands in the
        // catch and gives -1, so a stored word of -1 looks the same as a failure.
        try {
            Class<?> clazz = Class.forName("android.engineer.OplusEngineerManager");
            byte[] data = (byte[]) clazz.getMethod("readEngineerData", int.class).invoke(null, offset);
            return SystemPropertiesHelper.readIntLittleEndian(data, 0);
        } catch (Exception e) {
            Log.w(TAG, "readReserveData " + offset + ": " + e);
            return -1;
        }
    }

    public static void writeReserveData(Context context, int offset, int value) {
        try {
            Class<?> clazz = Class.forName("android.engineer.OplusEngineerManager");
            // Uses the same 4-byte little-endian layout that readReserveData expects; the length
            // is passed along with the bytes.
            byte[] data = SystemPropertiesHelper.toLittleEndianBytes(value);
            clazz.getMethod("saveEngineerData", int.class, byte[].class, int.class)
                    .invoke(null, offset, data, data.length);
        } catch (Exception e) {
            Log.w(TAG, "writeReserveData " + offset + ": " + e);
        }
    }

    /** The stored error code 1-5, or -1 when no error is stored. */
    public static int readCriticalErrCode(Context context) {
        // A code counts only when a second word holds one fixed value and bit 15 (0x8000) of the
        // code word is set; then the low byte is the code. So 0x8003 gives 3, while 0x0003, or a
        // missing fixed value, gives -1.
        int code = readReserveData(context, -1046508);
        return readReserveData(context, -1046528) == 398067975 && (code & 0x8000) != 0 ? code & 0xFF : -1;
    }

    /** The counted charge cycles. */
    public static int getReserveCapacity(Context context) {
        // A simulated count other than 9999 wins; the stored count is clamped at 0, so a failed
        // read (-1) gives 0 cycles.
        int count = sSimulation != null ? sSimulation.getLoopCount() : 9999;
        return count != 9999 ? count : Math.max(0, readReserveData(context, -1046436));
    }

    /** The charge cycles have been counted once (BadBatteryLoopService). */
    public static boolean hasEngErrFlag(Context context) {
        // Each of these checks compares one reserve word with one fixed value; any other content,
        // including -1 from a failed read, gives false.
        return readReserveData(context, -1046432) == 396113048;
    }

    /** The server has confirmed the error SMS. */
    public static boolean hasHwErrFlag(Context context) {
        return readReserveData(context, -1046460) == 400300176;
    }

    public static boolean isFeatureDisabled(Context context) {
        return readReserveData(context, -1046520) == 400469284;
    }

    /** yyMMddHHmm of the stored error, "" if none. */
    public static String getErrHappenTime(Context context) {
        // Both words must be positive; they are joined as 4 and 6 zero-padded digits, so 12 and
        // 345 give "0012000345".
        int yearMonth = readReserveData(context, -1046456);
        int dayTime = readReserveData(context, -1046452);
        return yearMonth > 0 && dayTime > 0 ? String.format(Locale.US, "%04d%06d", yearMonth, dayTime) : "";
    }

    private static boolean readFlag(Context context, int offset) {
        // Only a stored 1 is true; 0, any other value, and a failed read (-1) are false.
        return readReserveData(context, offset) == 1;
    }

    private static void writeFlag(Context context, int offset, boolean value) {
        writeReserveData(context, offset, value ? 1 : 0);
    }

    public static boolean readReserveHwErrCharge(Context c) { return readFlag(c, RESERVE_HW_ERR_CHARGE); }
    public static void writeReserveHwErrCharge(Context c, boolean v) { writeFlag(c, RESERVE_HW_ERR_CHARGE, v); }
    public static boolean readReserveHwErrFlag(Context c) { return readFlag(c, RESERVE_HW_ERR_FLAG); }
    public static void writeReserveHwErrFlag(Context c, boolean v) { writeFlag(c, RESERVE_HW_ERR_FLAG, v); }
    public static boolean readReserveHwRepairFlag(Context c) { return readFlag(c, RESERVE_HW_REPAIR_FLAG); }
    public static void writeReserveHwRepairFlag(Context c, boolean v) { writeFlag(c, RESERVE_HW_REPAIR_FLAG, v); }
    public static boolean readReserveIcErrFlag(Context c) { return readFlag(c, RESERVE_IC_ERR_FLAG); }
    public static void writeReserveIcErrFlag(Context c, boolean v) { writeFlag(c, RESERVE_IC_ERR_FLAG, v); }
    public static boolean readReserveIcRepairFlag(Context c) { return readFlag(c, RESERVE_IC_REPAIR_FLAG); }
    public static void writeReserveIcRepairFlag(Context c, boolean v) { writeFlag(c, RESERVE_IC_REPAIR_FLAG, v); }
    public static boolean readReserveInputTimeFlag(Context c) { return readFlag(c, RESERVE_INPUT_TIME_FLAG); }
    public static void writeReserveInputTimeFlag(Context c, boolean v) { writeFlag(c, RESERVE_INPUT_TIME_FLAG, v); }

    public static void clearReserveFlags(Context context) {
        // Writes 0 to each of the six flag words in turn; a failing write is only logged and the
        // loop goes on.
        for (int offset : new int[]{RESERVE_HW_ERR_CHARGE, RESERVE_HW_ERR_FLAG, RESERVE_HW_REPAIR_FLAG,
                RESERVE_IC_ERR_FLAG, RESERVE_IC_REPAIR_FLAG, RESERVE_INPUT_TIME_FLAG}) {
            writeFlag(context, offset, false);
        }
    }

    /** Switches mirrored from the config. */
    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("badbattery_settings", Context.MODE_PRIVATE);
    }

    /** Error times, upload counters, SMS numbers and dates, history: what clearPreferences drops. */
    private static SharedPreferences records(Context context) {
        return context.getSharedPreferences("badbattery_records", Context.MODE_PRIVATE);
    }

    public static void clearPreferences(Context context) {
        // commit writes synchronously, so the records are gone from disk before this returns; the
        // settings file is left alone.
        records(context).edit().clear().commit();
    }

    /**
     * The setters use apply, which writes to disk in the background; a read right after it in this
     * process already sees the new value.
     */
    public static void setNeedWarnHwErr(Context c, boolean v) { settings(c).edit().putBoolean("need_warn_hw_err", v).apply(); }
    public static boolean needWarnHwErr(Context c) { return settings(c).getBoolean("need_warn_hw_err", false); }
    public static void setNeedWarnIcErr(Context c, boolean v) { settings(c).edit().putBoolean("need_warn_ic_err", v).apply(); }
    public static boolean needWarnIcErr(Context c) { return settings(c).getBoolean("need_warn_ic_err", false); }
    public static void setNeedWarnSvErr(Context c, boolean v) { settings(c).edit().putBoolean("need_warn_sv_err", v).apply(); }
    public static boolean needWarnSvErr(Context c) { return settings(c).getBoolean("need_warn_sv_err", false); }
    public static void setErrCallToOplus(Context c, boolean v) { settings(c).edit().putBoolean("err_call_to_oplus", v).apply(); }
    public static boolean isErrCallToOplus(Context c) { return settings(c).getBoolean("err_call_to_oplus", false); }
    public static void setEnableSendSms(Context c, boolean v) { settings(c).edit().putBoolean("enable_send_sms", v).apply(); }
    public static boolean isEnableSendSms(Context c) { return settings(c).getBoolean("enable_send_sms", false); }
    public static void setChnWarnMsg(Context c, String v) { settings(c).edit().putString("chn_warn_msg", v).apply(); }
    public static String getChnWarnMsg(Context c) { return settings(c).getString("chn_warn_msg", "-1"); }
    public static void setEngWarnMsg(Context c, String v) { settings(c).edit().putString("eng_warn_msg", v).apply(); }
    public static String getEngWarnMsg(Context c) { return settings(c).getString("eng_warn_msg", "-1"); }
    public static void setSvUploadThreshold(Context c, int v) { settings(c).edit().putInt("sv_upload_threshold", v).apply(); }
    /**
     * The defaults here (500, 1000, -1, 30, 60) equal the config field defaults, so a switch that
     * was never mirrored reads as the config's default.
     */
    public static int getSvUploadThreshold(Context c) { return settings(c).getInt("sv_upload_threshold", 500); }
    public static void setSvErrThreshold(Context c, int v) { settings(c).edit().putInt("sv_err_threshold", v).apply(); }
    public static int getSvErrThreshold(Context c) { return settings(c).getInt("sv_err_threshold", 1000); }
    public static void setVbusFeedbackTime(Context c, int v) { settings(c).edit().putInt("vbus_feedback_time", v).apply(); }
    public static int getVbusFeedbackTime(Context c) { return settings(c).getInt("vbus_feedback_time", -1); }
    public static void setUsbTempWarnSwitch(Context c, boolean v) { settings(c).edit().putBoolean("usb_temp_warn", v).apply(); }
    public static boolean getUsbTempWarnSwitch(Context c) { return settings(c).getBoolean("usb_temp_warn", false); }
    public static void setUsbTempWarnInterval(Context c, int v) { settings(c).edit().putInt("usb_temp_warn_interval", v).apply(); }
    public static int getUsbTempWarnInterval(Context c) { return settings(c).getInt("usb_temp_warn_interval", 30); }
    public static void setUsbTempWarnFuzz(Context c, int v) { settings(c).edit().putInt("usb_temp_warn_fuzz", v).apply(); }
    public static int getUsbTempWarnFuzz(Context c) { return settings(c).getInt("usb_temp_warn_fuzz", 60); }
    /** 1 turns the low battery level recording of BatteryStatusService on. */
    public static void setBatteryLevelRecordLow(Context c, int v) { settings(c).edit().putInt("battery_level_record_low", v).apply(); }
    public static int getBatteryLevelRecordLow(Context c) { return settings(c).getInt("battery_level_record_low", 0); }

    /**
     * The values kept in the records file from here on are wiped by clearPreferences, unlike the
     * switches above.
     */
    public static void setPowerConnectCapacity(Context c, int v) { records(c).edit().putInt("power_connect_capacity", v).apply(); }
    public static void setUsbFeedbackTime(Context c, long v) { records(c).edit().putLong("usb_feedback_time", v).apply(); }
    public static long getUsbFeedbackTime(Context c) { return records(c).getLong("usb_feedback_time", 0); }

    /**
     * Each getter takes the caller's default, so the caller decides what "never uploaded" reads
     * as.
     */
    public static long getHwErrUploadTime(Context c, long def) { return records(c).getLong("hw_err_upload_time", def); }
    public static void setHwErrUploadTime(Context c, long v) { records(c).edit().putLong("hw_err_upload_time", v).apply(); }
    public static int getHwErrDcsCount(Context c) { return records(c).getInt("hw_err_dcs_count", 0); }
    public static void setHwErrDcsCount(Context c, int v) { records(c).edit().putInt("hw_err_dcs_count", v).apply(); }
    public static long getHwErrRepairUploadTime(Context c, long def) { return records(c).getLong("hw_repair_upload_time", def); }
    public static void setHwErrRepairUploadTime(Context c, long v) { records(c).edit().putLong("hw_repair_upload_time", v).apply(); }
    public static int getHwErrRepairDcsCount(Context c) { return records(c).getInt("hw_repair_dcs_count", 0); }
    public static void setHwErrRepairDcsCount(Context c, int v) { records(c).edit().putInt("hw_repair_dcs_count", v).apply(); }
    public static long getIcErrUploadTime(Context c, long def) { return records(c).getLong("ic_err_upload_time", def); }
    public static void setIcErrUploadTime(Context c, long v) { records(c).edit().putLong("ic_err_upload_time", v).apply(); }
    public static int getIcErrDcsCount(Context c) { return records(c).getInt("ic_err_dcs_count", 0); }
    public static void setIcErrDcsCount(Context c, int v) { records(c).edit().putInt("ic_err_dcs_count", v).apply(); }
    public static long getIcErrRepairUploadTime(Context c, long def) { return records(c).getLong("ic_repair_upload_time", def); }
    public static void setIcErrRepairUploadTime(Context c, long v) { records(c).edit().putLong("ic_repair_upload_time", v).apply(); }
    public static int getIcErrRepairDcsCount(Context c) { return records(c).getInt("ic_repair_dcs_count", 0); }
    public static void setIcErrRepairDcsCount(Context c, int v) { records(c).edit().putInt("ic_repair_dcs_count", v).apply(); }

    /** Keeps time (yyyyMMddHHmm, "" for now) and whether this build was confidential then. */
    private static void recordErrTime(Context context, String key, String time) {
        // A null or empty time means now, formatted to the 12 digits that getErrTime expects.
        if (TextUtils.isEmpty(time)) {
            time = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date());
        }
        // The confidential-build flag is stored with every time, under key_secrecy.
        records(context).edit().putString(key + "_time", time)
                .putBoolean(key + "_secrecy", AppFeatureUtil.isConfidentialVersion(context)).apply();
    }

    /** yyyy/MM/dd/HHmm, also put in persist.sys.<key>Time; "" when none was recorded. */
    private static String getErrTime(Context context, String key) {
        String time = records(context).getString(key + "_time", "");
        // Any stored value that is not exactly 12 characters long, including the "" default,
        // returns "" and sets no property; otherwise "abcdefghijkl" becomes "abcd/ef/gh/ijkl".
        if (time.length() != 12) {
            return "";
        }
        String result = time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8)
                + "/" + time.substring(8, 12);
        // The property name is the key plus Time, e.g. persist.sys.hw_errTime, and it is rewritten
        // on every call.
        SystemPropertiesHelper.setProperty("persist.sys." + key + "Time", result);
        return result;
    }

    public static void recordHwErrTime(Context c, String time) { recordErrTime(c, "hw_err", time); }
    public static void recordIcErrTime(Context c, String time) { recordErrTime(c, "ic_err", time); }
    public static String getHwErrHappenTime(Context c) { return getErrTime(c, "hw_err"); }
    public static String getIcErrHappenTime(Context c) { return getErrTime(c, "ic_err"); }
    /**
     * These report the confidential-build flag stored with the time, not whether an error time
     * exists.
     */
    public static boolean isHwErrSet(Context c) { return records(c).getBoolean("hw_err_secrecy", false); }
    public static boolean isIcErrSet(Context c) { return records(c).getBoolean("ic_err_secrecy", false); }

    public static String getNumber(Context c) { return records(c).getString("sms_number", "-1"); }
    public static String getSmsVer(Context c) { return records(c).getString("sms_ver", "-1"); }

    public static void saveSmsConfig(Context context, String number, String ver, String sign) {
        // All three strings go in one edit, so they change together.
        records(context).edit().putString("sms_number", number).putString("sms_ver", ver)
                .putString("sms_sign", sign).apply();
    }

    /** The sign of a number list is the MD5 of the list as sent (comma-separated). */
    public static boolean checkConfigSign(String numbers, String sign) {
        // A null list gives false; the case of the hex digits is ignored.
        String md5 = numbers == null ? null : Md5Util.toMd5(numbers);
        return md5 != null && md5.equalsIgnoreCase(sign);
    }

    private static void writeDate(Context context, String key) {
        Calendar now = Calendar.getInstance();
        // Stores the year and the day of year (1-366) rather than a date string;
        // compareSmsUpdateTime compares the pair.
        records(context).edit().putInt(key + "_year", now.get(Calendar.YEAR))
                .putInt(key + "_day", now.get(Calendar.DAY_OF_YEAR)).apply();
    }

    public static void writeNumberSaveDate(Context c) { writeDate(c, "number_save"); }
    public static int getNumberSaveYear(Context c) { return records(c).getInt("number_save_year", 0); }
    public static int getNumberSaveDay(Context c) { return records(c).getInt("number_save_day", 0); }
    public static void writeForceUploadDate(Context c) { writeDate(c, "force_upload"); }
    public static int getForceUploadYear(Context c) { return records(c).getInt("force_upload_year", 0); }
    public static int getForceUploadDay(Context c) { return records(c).getInt("force_upload_day", 0); }

    /** True when the stored date is not today: numbers and short reports go at most once a day. */
    public static boolean compareSmsUpdateTime(int lastYear, int lastDay, int nowYear, int nowDay) {
        // The defaults when nothing is saved are year 0 and day 0, which never match the current
        // date, so the first call gives true.
        return lastYear != nowYear || lastDay != nowDay;
    }

    /** Average of a history bucket, 9999 when it is empty. */
    public int getHistoryAverage(int index) {
        List<Integer> values = history.get(index);
        if (values.isEmpty()) {
            // Callers get 9999 instead of a division by zero.
            return 9999;
        }
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        // Integer division truncates: 30, 31 and 33 give 94 / 3 = 31.
        return sum / values.size();
    }

    public String getHistoryString(int index) {
        List<Integer> values = history.get(index);
        // For example, [30, 31] gives "30,31", the same form that writeHistoryArray stores and
        // loadHistory splits.
        return values.isEmpty() ? "9999" : TextUtils.join(",", values);
    }

    /** Keeps the newest HISTORY_SIZE values of a bucket. */
    public void putHistoryData(int value, int index) {
        List<Integer> values = history.get(index);
        values.add(value);
        // Each call adds one value, so at most one is removed: the 11th put drops the oldest.
        while (values.size() > HISTORY_SIZE) {
            values.remove(0);
        }
    }

    public void writeHistoryArray(Context context, int index) {
        SharedPreferences prefs = records(context);
        SharedPreferences.Editor editor = prefs.edit().putString("history_" + index, TextUtils.join(",", history.get(index)));
        // history_time is set only by the first write after a clear, so it marks when the oldest
        // stored values were written, not the latest write.
        if (prefs.getLong("history_time", 0) == 0) {
            editor.putLong("history_time", System.currentTimeMillis());
        }
        editor.apply();
    }

    /** Drops the stored history once its first value is HISTORY_EXPIRE_MS old. */
    public void updateHistoryIfExpired(Context context) {
        SharedPreferences prefs = records(context);
        long since = prefs.getLong("history_time", 0);
        // A since of 0 means no history time is stored. Expiry removes all four buckets and the
        // time together, but the buckets in memory are left as they are.
        if (since != 0 && System.currentTimeMillis() - since > HISTORY_EXPIRE_MS) {
            Log.i(TAG, "history expired");
            prefs.edit().remove("history_0").remove("history_1").remove("history_2").remove("history_3")
                    .remove("history_time").apply();
        }
    }

    /**
     * Replaces each bucket in memory with its stored list; an empty string splits into no values,
     * so a bucket that was never written loads empty.
     */
    public void loadHistory(Context context) {
        SharedPreferences prefs = records(context);
        for (int i = 0; i < history.size(); i++) {
            List<Integer> values = history.get(i);
            values.clear();
            for (String value : TextUtils.split(prefs.getString("history_" + i, ""), ",")) {
                // A stored entry that is not an int throws NumberFormatException out of this
                // method, leaving the buckets before it loaded.
                values.add(Integer.parseInt(value));
            }
        }
    }
}
