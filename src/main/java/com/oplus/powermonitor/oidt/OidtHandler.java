/*
 * Collects power-related device data on a handler thread, stores it, and turns it into daily
 * reports and an encrypted statistics file. The constructor registers a broadcast receiver, starts
 * ChargeStatusService and attaches a settings observer that runs on this handler, so settings
 * changes and messages are handled one at a time on the same looper. Settings and power/charge
 * transitions become timestamped rows through OidtDatabaseManager. Hourly thermal messages fill
 * the shared records map. At hour 0 that map is sent and midas current data is parsed, and at hour
 * 18 the day's ratios are computed, currents are reported and the JSON snapshot is written. Fields
 * such as the parsed currents, lastPluggedState and records carry state from one message to the
 * next.
 */
package com.oplus.powermonitor.oidt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Slog;
import android.view.Display;
import android.view.WindowManager;

import lib.common.report.ReportConfig;
import lib.common.report.ReportSender;
import lib.common.thermal.AmbientThermalMonitor;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.R;
import com.oplus.powermonitor.ServiceLifeManager;
import com.oplus.powermonitor.batteryparse.BatteryStatsParser2;
import com.oplus.powermonitor.oidt.chargestatus.ChargeStatusService;
import com.oplus.powermonitor.oidt.crypto.OidtCrypto;
import com.oplus.powermonitor.oidt.database.MidasDatabaseManager;
import com.oplus.powermonitor.oidt.database.OidtDatabaseManager;
import com.oplus.powermonitor.tools.BatteryHidlUtils;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers every getColumnIndex result passed straight to a cursor getter; a
 * missing column makes getColumnIndex return -1 and the getter call fail.
 */
@SuppressLint("Range")
public class OidtHandler extends Handler{
    /**
     * Delay after the midnight thermal message before the midas parse and the first screen-state
     * check are run.
     */
    private static final long SETTINGS_DELAY_TIMER = 5 * 60 * 1000;
    /**
     * Re-check interval while MSG_CHECK_SCREEN_STATE finds the display on; the check repeats every
     * five minutes until the screen is off.
     */
    private static final long DAMON_DELAY_TIMER = 5 * 60 * 1000;

    private static final String TAG = "OidtHandler";

    /**
     * Compile-time constant, so the ratio logging at the end of calculateRatios runs on every
     * call.
     */
    private static final boolean DBG = true;

    /**
     * Message codes dispatched by handleMessage. Within this class only codes 2, 3, 5 and 10 are
     * sent; code 8 has no case and falls through with no action.
     */
    private static final int MSG_SCHEDULE_HOURLY_TIMER = 12;
    private static final int MSG_PARSE_MIDAS_DB = 5;
    private static final int MSG_AMBIENT_THERMAL_COLLECT_TIMER = 1;
    private static final int MSG_DATABASE_RECORD_SPEAKER_VOLUME = 0;
    private static final int MSG_CPUFREQ_OPPIDX_COLLECT_TIMER = 2;
    private static final int MSG_STATIC_POWER_COLLECT_TIMER = 3;
    private static final int MSG_SCREEN_OFF_STATE = 6;
    private static final int MSG_CHARGE_STATE_CHANGED = 7;
    private static final int MSG_SETTING_CHANGED = 9;
    private static final int MSG_CHECK_SCREEN_STATE = 10;
    private static final int MSG_FACTORY_RESET = 4;
    private static final int MSG_POWER_STATS = 11;

    /**
     * Replaced from the Bundle of each MSG_SETTING_CHANGED message; it only gates extra logging in
     * handleMessage.
     */
    private boolean debugMode = false;

    /**
     * Raw map shared by the thermal, reset and scheduling paths: hour-of-day keys ("0" to "23")
     * hold two-decimal temperature strings, alongside "date" and "last_factory_reset_time".
     * reportStamp sends the whole map, and only the hour-0 branch clears it.
     */
    private HashMap records = new HashMap();
    private OidtDatabaseManager dbHelper = null;
    private OidtBroadcastReceiver receiver = null;
    private OidtContentObserver settingsObserver = null;

    // Whole machine currents parsed from the midas database
    private float screenOffCurrent;
    /**
     * Both values come from the last row of their midas query and stay 0 until the first
     * successful parse. isCurrentOverThreshold, reportMachineInfo and saveStatsJson read them.
     */
    private float screenOnCurrent;
    // Only report applications with current above this threshold
    private float highCurrentThreshold = 400;
    /**
     * Filled by MSG_PARSE_MIDAS_DB and never removed from in this class, so a package seen in an
     * earlier parse keeps its last value in later reports.
     */
    private Map<String, Double> packageCurrents = new HashMap<String, Double>();

    // Applications whose currents are reported when the device current reaches its threshold
    private List<String> monitoredPackages = null;

    private long startTime = 0;

    // Ratios calculated from the database records
    private double highRefreshRatio = 0;
    /**
     * Fraction of the awake time with the resolution setting at value 3. It is set by
     * calculateRatios and keeps its previous value when the power-state query returns a null
     * cursor.
     */
    private double qhdRatio = 0;
    // Device volume stat
    private double alarmVolumeHighRatio = 0;
    /**
     * Volume ratios use a strict threshold: stretches where the recorded volume is above 12 count,
     * and a volume of exactly 12 does not.
     */
    private double musicVolumeHighRatio = 0;
    private double notificationVolumeHighRatio = 0;
    private double ringVolumeHighRatio = 0;

    // Last recorded charge state, so that only real changes are written to the database
    private int lastPluggedState = 0;

    // Device and packages network usage, UNIT is bytes
    private long totalWifiTraffic = 0;
    private long totalMobileTraffic = 0;
    /**
     * Only entries with a positive byte count are written into the "traffic" object of the JSON
     * snapshot, largest first.
     */
    private Map<String, Long> appTraffic = new ArrayMap<String, Long>();

    private Context context;

    /**
     * The database manager is created before the observers are registered, because every observer
     * callback writes through dbHelper. The receiver is registered without a handler argument, so
     * its callbacks are not serialised with this handler's messages.
     */
    public OidtHandler(Context context, Looper looper){
        super(looper);
        this.context = context;

        dbHelper = new OidtDatabaseManager(this.context);

        receiver = new OidtBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_REBOOT);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        this.context.registerReceiver(receiver, filter);

        // Starts the charge status service for the current foreground user rather than the user
        // this process runs as.
        this.context.startServiceAsUser(new Intent(this.context, ChargeStatusService.class),
            UserHandle.CURRENT);

        registerSettingsObservers();

        try {
            // Arrays.asList gives a fixed-size list backed by the resource array. Only contains()
            // is used on it, in reportAppCurrents.
            monitoredPackages = Arrays.asList(this.context.getResources().getStringArray(R.array.monitoredpkg));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a package name to a 64-character lowercase hex SHA-256 digest. A fixed salt is first
     * hashed to hex, then the package name followed by that hex salt is hashed again. The salt
     * never changes, so the same name always yields the same hash, and reports carry this hash in
     * place of the name. SHA-256 is a required algorithm on every Java platform, so the catch
     * branches are not expected to run.
     */
    private String hashPackageName(String pkg){
        StringBuffer secret = new StringBuffer("11");
        String h256 = null;
        String slat = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret.toString().getBytes());
            slat = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringBuffer content = new StringBuffer(pkg + slat);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(content.toString().getBytes());
            h256 = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return h256;
    }

    /**
     * Renders each byte as exactly two hex digits. The 0xFF mask stops sign extension: byte -1
     * gives "ff" rather than "ffffffff", and 0x0a gives "a", which is padded to "0a". A null array
     * yields an empty string.
     */
    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        if (hash == null) {
            return hexString.toString();
        }
        for (int i = 0; i < hash.length; i++) {
            String tmp = Integer.toHexString(0xFF & hash[i]);
            if (tmp.length() == 1) {
                hexString.append("0");
            }
            hexString.append(tmp);
        }
        return hexString.toString();
    }

    /**
     * Calls onStamp on a platform manager class found by name through reflection, passing the
     * event code and the given map. A missing class or method, a failed construction or a failed
     * invocation is caught and logged, so a stamp is lost silently apart from the log line.
     */
    private void reportStamp(HashMap hashMap) {
        try {
            Class oplusManager = Class.forName("android.os.OplusManager");
            Method onStamp = oplusManager.getMethod("onStamp", String.class,  Map.class);
            Object oplusManagerObject = oplusManager.newInstance();
            onStamp.invoke(oplusManagerObject, "040202", hashMap);
        } catch (Exception e) {
            Log.e(TAG, " error :" + e.toString());
        }
    }

    /**
     * A package is reported when its current is above highCurrentThreshold, or when it is listed
     * in monitoredPackages and the device-wide current is over its threshold. For example, with
     * the threshold at 400, an app at 450 is always included, while an app at 120 is included only
     * if it is monitored and isCurrentOverThreshold() is true. Keys are hashed and values are
     * formatted to two decimals.
     */
    private void reportAppCurrents(Map<String, Double> applicationCurrents){
        HashMap<String, String> report = new HashMap<String, String>();
        Set<Map.Entry<String, Double>> entrySet = applicationCurrents.entrySet();
        for(Map.Entry<String, Double> entry:entrySet){
            String key = entry.getKey();
            double value = entry.getValue();
            // isCurrentOverThreshold() is evaluated again for each entry and reads
            // SharedPreferences each time; its answer only changes if the preferences change
            // during the loop.
            if((isCurrentOverThreshold()&&monitoredPackages.contains(key))||
                (value > highCurrentThreshold)){
                report.put(hashPackageName(key), String.format("%.2f", value));
            }
        }
        // ReportSender is initialised again before every report, and the "apps" report shares
        // event id 20139 with the "machine" report.
        ReportSender.init(context, new ReportConfig.Builder().build());
        ReportSender.report(context, "20139", "apps", report);
    }

    private void refreshRatios(){
        calculateRatios();
    }

    /**
     * Computes, over the last 24 hours of wall-clock time, what fraction of awake time each
     * display or volume setting spent in its "high" value. Each setting row starts a stretch that
     * lasts until the next row, and a stretch counts when its value is high (3 for refresh rate or
     * resolution, above 12 for volume). For example, refresh rows at time 1000 (value 3), 4000
     * (value 1) and 6000 (value 3) with an end point of 10000 give 3000 + 4000 = 7000 ms.
     */
    private void calculateRatios(){
        long duration = 0;
        long totalAwakeDuration = 0;
        long highRefreshDuration = 0;
        long qhdDuration = 0;
        long alarmSpeakerHighDuration = 0;
        long musicSpeakerHighDuration = 0;
        long notificationSpeakerHighDuration = 0;
        long ringSpeakerHighDuration = 0;

        long now = System.currentTimeMillis();
        // The window start is 86,400,000 ms before now. Both bounds are wall-clock times and go to
        // the power-state query.
        long lastDay = now - 3600 * 24 * 1000;
        Cursor cursor = dbHelper.queryPowerState(lastDay, now);
        // A null cursor skips all work, so every ratio field keeps the value from the previous
        // run.
        if (cursor != null){
            // With no power-state rows in the window, the whole 24 hours counts as awake time and
            // each setting table is scanned over the same wall-clock window.
            if(cursor.getCount() <= 0){
                // No power state records in the last day, the whole day counts
                duration = now - lastDay;
                totalAwakeDuration = duration;

                Cursor cursor1 = dbHelper.queryRefreshState(lastDay, now);
                if(cursor1 != null){
                    // The -1 sentinels make the first row only set a baseline; each later row
                    // closes the stretch begun by the row before it.
                    long lastRefreshRate = -1;
                    long lastRefreshTime = -1;
                    while(cursor1.moveToNext()){
                        int refreshRate = cursor1.getInt(cursor1.getColumnIndex("refresh_rate"));
                        long timeStamp = cursor1.getLong(cursor1.getColumnIndex("time"));
                        long utcTime = cursor1.getLong(cursor1.getColumnIndex("utc_time"));
                        if(lastRefreshTime != -1 && lastRefreshRate != -1){
                            if(lastRefreshRate == 3){
                                highRefreshDuration += timeStamp - lastRefreshTime;
                            }
                        }
                        lastRefreshRate = refreshRate;
                        lastRefreshTime = timeStamp;
                    }
                    if(lastRefreshRate == 3){
                        // The stretch still open after the last row is closed at the current
                        // elapsed realtime, so a setting that is high right now keeps accumulating
                        // time until the next run.
                        highRefreshDuration += (SystemClock.elapsedRealtime() - lastRefreshTime);
                    }
                    cursor1.close();
                }

                Cursor cursor2 = dbHelper.queryResolutionState(lastDay, now);
                if(cursor2 != null){
                    long lastResolution = -1;
                    long lastQHDTime = -1;
                    while(cursor2.moveToNext()){
                        int resolution = cursor2.getInt(cursor2.getColumnIndex("resolution"));
                        long timeStamp = cursor2.getLong(cursor2.getColumnIndex("time"));
                        long utcTime = cursor2.getLong(cursor2.getColumnIndex("utc_time"));
                        if(lastQHDTime != -1 && lastResolution != -1){
                            if(lastResolution == 3){
                                qhdDuration += timeStamp - lastQHDTime;
                            }
                        }
                        lastResolution = resolution;
                        lastQHDTime = timeStamp;
                    }
                    if(lastResolution == 3){
                        qhdDuration += SystemClock.elapsedRealtime() - lastQHDTime;
                    }
                    cursor2.close();
                }

                Cursor cursor3 = dbHelper.queryAlarmSpeakerVolume(lastDay, now);
                if(cursor3 != null){
                    long lastVolume = -1;
                    long lastTime = -1;
                    while(cursor3.moveToNext()){
                        int volume = cursor3.getInt(cursor3.getColumnIndex("volume"));
                        long timeStamp = cursor3.getLong(cursor3.getColumnIndex("time"));
                        long utcTime = cursor3.getLong(cursor3.getColumnIndex("utc_time"));
                        if(lastTime != -1 && lastVolume != -1){
                            // Only volumes of 13 and above count; the same rule is used for the
                            // music, notification and ring tables below.
                            if(lastVolume > 12){
                                alarmSpeakerHighDuration += (timeStamp - lastTime);
                            }
                        }
                        lastVolume = volume;
                        lastTime = timeStamp;
                    }
                    if(lastVolume > 12){
                        alarmSpeakerHighDuration += (SystemClock.elapsedRealtime() - lastTime);
                    }
                    cursor3.close();
                }

                Cursor cursor4 = dbHelper.queryMusicSpeakerVolume(lastDay, now);
                if(cursor4 != null){
                    long lastVolume = -1;
                    long lastTime = -1;
                    while(cursor4.moveToNext()){
                        int volume = cursor4.getInt(cursor4.getColumnIndex("volume"));
                        long timeStamp = cursor4.getLong(cursor4.getColumnIndex("time"));
                        long utcTime = cursor4.getLong(cursor4.getColumnIndex("utc_time"));
                        if(lastTime != -1 && lastVolume != -1){
                            if(lastVolume > 12){
                                musicSpeakerHighDuration += (timeStamp - lastTime);
                            }
                        }
                        lastVolume = volume;
                        lastTime = timeStamp;
                    }
                    if(lastVolume > 12){
                        musicSpeakerHighDuration += (SystemClock.elapsedRealtime() - lastTime);
                    }
                    cursor4.close();
                }

                Cursor cursor5 = dbHelper.queryNotificationSpeakerVolume(lastDay, now);
                if(cursor5 != null){
                    long lastVolume = -1;
                    long lastTime = -1;
                    while(cursor5.moveToNext()){
                        int volume = cursor5.getInt(cursor5.getColumnIndex("volume"));
                        long timeStamp = cursor5.getLong(cursor5.getColumnIndex("time"));
                        long utcTime = cursor5.getLong(cursor5.getColumnIndex("utc_time"));
                        if(lastTime != -1 && lastVolume != -1){
                            if(lastVolume > 12){
                                notificationSpeakerHighDuration += (timeStamp - lastTime);
                            }
                        }
                        lastVolume = volume;
                        lastTime = timeStamp;
                    }
                    if(lastVolume > 12){
                        notificationSpeakerHighDuration += (SystemClock.elapsedRealtime() - lastTime);
                    }
                    cursor5.close();
                }

                Cursor cursor6 = dbHelper.queryRingSpeakerVolume(lastDay, now);
                if(cursor6 != null){
                    long lastVolume = -1;
                    long lastTime = -1;
                    while(cursor6.moveToNext()){
                        int volume = cursor6.getInt(cursor6.getColumnIndex("volume"));
                        long timeStamp = cursor6.getLong(cursor6.getColumnIndex("time"));
                        long utcTime = cursor6.getLong(cursor6.getColumnIndex("utc_time"));
                        if(lastTime != -1 && lastVolume != -1){
                            if(lastVolume > 12){
                                ringSpeakerHighDuration += (timeStamp - lastTime);
                            }
                        }
                        lastVolume = volume;
                        lastTime = timeStamp;
                    }
                    if(lastVolume > 12){
                        ringSpeakerHighDuration += (SystemClock.elapsedRealtime() - lastTime);
                    }
                    cursor6.close();
                }

            }else { // Sum up every recorded power on/off period
                // Each power-state row is one awake period. Its setting rows are scanned
                // separately, and the durations from every period are summed into the same totals.
                while(cursor.moveToNext()){
                    long powerOnTime = cursor.getLong(cursor.getColumnIndex("power_on_time"));
                    long powerOnUTCTime = cursor.getLong(cursor.getColumnIndex("power_on_utc_time"));
                    long powerOffTime = cursor.getLong(cursor.getColumnIndex("power_off_time"));
                    long powerOffUTCTime = cursor.getLong(cursor.getColumnIndex("power_off_utc_time"));
                    // Awake time comes from the elapsed-clock columns, while the nested setting
                    // queries below are bounded by the UTC columns of the same row.
                    totalAwakeDuration += (powerOffTime -powerOnTime);

                    // A setting row outside this period's UTC bounds is not seen, so a setting
                    // unchanged since before the period contributes nothing to it.
                    Cursor cursor1 = dbHelper.queryRefreshState(powerOnUTCTime, powerOffUTCTime);
                    if(cursor1 != null){
                        long lastRefreshRate = -1;
                        long lastRefreshTime = -1;
                        while(cursor1.moveToNext()){
                        int refreshRate = cursor1.getInt(cursor1.getColumnIndex("refresh_rate"));
                            long timeStamp = cursor1.getLong(cursor1.getColumnIndex("time"));
                            long utcTime = cursor1.getLong(cursor1.getColumnIndex("utc_time"));
                            if(lastRefreshTime != -1 && lastRefreshRate != -1){
                                if(lastRefreshRate == 3){
                                    highRefreshDuration += (timeStamp - lastRefreshTime);
                                }
                            }
                            lastRefreshRate = refreshRate;
                            lastRefreshTime = timeStamp;
                        }
                        if(lastRefreshRate == 3){
                            // Inside a recorded period, the open stretch ends at that period's
                            // power-off time instead of the current time.
                            highRefreshDuration += (powerOffTime - lastRefreshTime);
                        }
                        cursor1.close();
                    }

                    Cursor cursor2 = dbHelper.queryResolutionState(powerOnUTCTime, powerOffUTCTime);
                    if(cursor2 != null){
                        long lastResolution = -1;
                        long lastQHDTime = -1;
                        while(cursor2.moveToNext()){
                            int resolution = cursor2.getInt(cursor2.getColumnIndex("resolution"));
                            long timeStamp = cursor2.getLong(cursor2.getColumnIndex("time"));
                            long utcTime = cursor2.getLong(cursor2.getColumnIndex("utc_time"));
                            if(lastQHDTime != -1 && lastResolution != -1){
                                if(lastResolution == 3){
                                    qhdDuration += timeStamp - lastQHDTime;
                                }
                            }
                            lastResolution = resolution;
                            lastQHDTime = timeStamp;
                        }
                        if(lastResolution == 3){
                            qhdDuration += powerOffTime - lastQHDTime;
                        }
                        cursor2.close();
                    }

                    Cursor cursor3 = dbHelper.queryAlarmSpeakerVolume(powerOnUTCTime, powerOffUTCTime);
                    if(cursor3 != null){
                        long lastVolume = -1;
                        long lastTime = -1;
                        while(cursor3.moveToNext()){
                            int volume = cursor3.getInt(cursor3.getColumnIndex("volume"));
                            long timeStamp = cursor3.getLong(cursor3.getColumnIndex("time"));
                            long utcTime = cursor3.getLong(cursor3.getColumnIndex("utc_time"));
                            if(lastTime != -1 && lastVolume != -1){
                                if(lastVolume > 12){
                                    alarmSpeakerHighDuration += (timeStamp - lastTime);
                                }
                            }
                            lastVolume = volume;
                            lastTime = timeStamp;
                        }
                        if(lastVolume > 12){
                            alarmSpeakerHighDuration += (powerOffTime - lastTime);
                        }
                        cursor3.close();
                    }

                    Cursor cursor4 = dbHelper.queryMusicSpeakerVolume(powerOnUTCTime, powerOffUTCTime);
                    if(cursor4 != null){
                        long lastVolume = -1;
                        long lastTime = -1;
                        while(cursor4.moveToNext()){
                            int volume = cursor4.getInt(cursor4.getColumnIndex("volume"));
                            long timeStamp = cursor4.getLong(cursor4.getColumnIndex("time"));
                            long utcTime = cursor4.getLong(cursor4.getColumnIndex("utc_time"));
                            if(lastTime != -1 && lastVolume != -1){
                                if(lastVolume > 12){
                                    musicSpeakerHighDuration += (timeStamp - lastTime);
                                }
                            }
                            lastVolume = volume;
                            lastTime = timeStamp;
                        }
                        if(lastVolume > 12){
                            musicSpeakerHighDuration += (powerOffTime - lastTime);
                        }
                        cursor4.close();
                    }

                    Cursor cursor5 = dbHelper.queryNotificationSpeakerVolume(powerOnUTCTime, powerOffUTCTime);
                    if(cursor5 != null){
                        long lastVolume = -1;
                        long lastTime = -1;
                        while(cursor5.moveToNext()){
                            int volume = cursor5.getInt(cursor5.getColumnIndex("volume"));
                            long timeStamp = cursor5.getLong(cursor5.getColumnIndex("time"));
                            long utcTime = cursor5.getLong(cursor5.getColumnIndex("utc_time"));
                            if(lastTime != -1 && lastVolume != -1){
                                if(lastVolume > 12){
                                    notificationSpeakerHighDuration += (timeStamp - lastTime);
                                }
                            }
                            lastVolume = volume;
                            lastTime = timeStamp;
                        }
                        if(lastVolume > 12){
                            notificationSpeakerHighDuration += (powerOffTime - lastTime);
                        }
                        cursor5.close();
                    }

                    Cursor cursor6 = dbHelper.queryRingSpeakerVolume(powerOnUTCTime, powerOffUTCTime);
                    if(cursor6 != null){
                        long lastVolume = -1;
                        long lastTime = -1;
                        while(cursor6.moveToNext()){
                            int volume = cursor6.getInt(cursor6.getColumnIndex("volume"));
                            long timeStamp = cursor6.getLong(cursor6.getColumnIndex("time"));
                            long utcTime = cursor6.getLong(cursor6.getColumnIndex("utc_time"));
                            if(lastTime != -1 && lastVolume != -1){
                                if(lastVolume > 12){
                                    ringSpeakerHighDuration += (timeStamp - lastTime);
                                }
                            }
                            lastVolume = volume;
                            lastTime = timeStamp;
                        }
                        if(lastVolume > 12){
                            ringSpeakerHighDuration += (powerOffTime - lastTime);
                        }
                        cursor6.close();
                    }
                }
            }
            // The outer cursor is closed only after all nested queries have run, because the loop
            // above keeps reading from it between them.
            cursor.close();

            // Division is in floating point, so a zero awake total gives NaN or Infinity instead
            // of throwing. For example, 21,600,000 ms of high refresh over 86,400,000 ms gives
            // 0.25.
            highRefreshRatio = highRefreshDuration * 1.0/totalAwakeDuration;
            qhdRatio = qhdDuration * 1.0/totalAwakeDuration;
            alarmVolumeHighRatio = alarmSpeakerHighDuration *1.0/totalAwakeDuration;
            musicVolumeHighRatio = musicSpeakerHighDuration *1.0/totalAwakeDuration;
            notificationVolumeHighRatio = notificationSpeakerHighDuration *1.0/totalAwakeDuration;
            ringVolumeHighRatio = ringSpeakerHighDuration *1.0/totalAwakeDuration;

            if(DBG){
                Log.d(TAG, "HighRefreshRatio is " + highRefreshRatio);
                Log.d(TAG, "mLastQHDRatio is " + qhdRatio);
                Log.d(TAG, "mAlarmSpeakerVolumeHighRatio is " + alarmVolumeHighRatio);
                Log.d(TAG, "mMusicSpeakerVolumeHighRatio is " + musicVolumeHighRatio);
                Log.d(TAG, "mNotificationSpeakerVolumeHighRatio is " + notificationVolumeHighRatio);
                Log.d(TAG, "mRingSpeakerVolumeHighRatio is " + ringVolumeHighRatio);
            }
        }
    }

    /**
     * Arms a wake-up alarm that fires at the next top of the hour and then repeats roughly hourly,
     * then seeds the database with a fresh awake period and charge state. The PendingIntent always
     * uses the same action, package and request code 0, so a repeated call replaces the earlier
     * alarm instead of adding another.
     */
    private void scheduleHourlyTimer(){
        Intent alarmIntent = new Intent("com.oplus.oidt.hourly_timer");
        alarmIntent.setPackage("com.oplus.powermonitor");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent,
            PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        // Rounds up to the next full hour: at 14:37:20, adding one hour gives 15:37:20, and
        // zeroing minutes and seconds gives 15:00:00. Milliseconds are left as they are, so the
        // trigger falls within that second.
        cal.add(Calendar.HOUR,1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The repeat is inexact, so the system may shift each delivery to batch it with other
        // alarms.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 60 * 60, pi);

        // record the current date
        Calendar today = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The date is formatted with a fixed English locale, so the "date" value in records does
        // not change with the device language.
        records.put("date", sdf.format(today.getTimeInMillis()));

        long elapsedRealTime = SystemClock.elapsedRealtime();
        long utcTime = System.currentTimeMillis();
        int rm = BatteryHidlUtils.getBatteryRm();
        int index = 1;
        // Power state 1 opens an awake period. MSG_SCREEN_OFF_STATE writes 0 to close it, and
        // calculateRatios later pairs the two.
        dbHelper.updatePowerState(index, elapsedRealTime, utcTime, rm);
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent intent = context.registerReceiver(null, ifilter);
        // The charge flag goes into the charge table here: 1 while charging or full, 0 otherwise.
        // A missing status extra counts as not charging.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = (status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
        dbHelper.updateChargeState(plugged, elapsedRealTime, utcTime, rm);
        // Setting the cached state here means the next MSG_CHARGE_STATE_CHANGED writes a row only
        // if the state has actually changed since this snapshot.
        lastPluggedState = plugged;
    }

    /**
     * Observer built with this handler, so onChange runs on the handler's looper and its database
     * writes never interleave with handleMessage. It matches the changed URI by the suffix of its
     * path, re-reads the current setting value and writes it with the time of the change. A URI
     * that matches no branch is ignored.
     */
    private class OidtContentObserver extends ContentObserver {
        public OidtContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(TAG, "OidtContentObserver-- changed uri is " + uri.toString());
            // Both timestamps are taken before the setting is read, so the row records when the
            // notification arrived, not when the read finished.
            long elapsedRealTime = SystemClock.elapsedRealtime();
            long utcTime = System.currentTimeMillis();
            if(uri.getPath().endsWith(Settings.System.SCREEN_BRIGHTNESS_MODE)){
                try {
                    // The value is read again rather than taken from the notification. A setting
                    // that does not exist throws SettingNotFoundException, which is logged, and no
                    // row is written.
                    int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    dbHelper.updateScreenBrightnessMode(mode, elapsedRealTime, utcTime);
                    Log.d(TAG, "Screen mode changed to " + mode);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }else if(uri.getPath().endsWith("oplus_customize_screen_refresh_rate")){
                try {
                    // Refresh rate and resolution live in the Secure table; brightness mode and
                    // the four volumes live in the System table. The same tables are used when
                    // observing and when syncing.
                    int refreshMode = Settings.Secure.getInt(context.getContentResolver(), "oplus_customize_screen_refresh_rate");
                    dbHelper.updateScreenRefreshRate(refreshMode, elapsedRealTime, utcTime);
                    Log.d(TAG, "Screen refresh rate changed to " + refreshMode);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }else if(uri.getPath().endsWith("oplus_customize_screen_resolution_adjust")){
                try {
                    int resolutionIndex = Settings.Secure.getInt(context.getContentResolver(), "oplus_customize_screen_resolution_adjust");
                    dbHelper.updateScreenResolution(resolutionIndex, elapsedRealTime, utcTime);
                    Log.d(TAG, "Screen resolution adjust is " + resolutionIndex);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }else if(uri.getPath().endsWith("volume_alarm_speaker")){
                try {
                    int volume = Settings.System.getInt(context.getContentResolver(), "volume_alarm_speaker");
                    dbHelper.updateAlarmSpeakerVolume(volume, elapsedRealTime, utcTime);
                    Log.d(TAG, "Alarm speaker volume changed to " + volume);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }else if(uri.getPath().endsWith("volume_music_speaker")){
                try {
                    int volume = Settings.System.getInt(context.getContentResolver(), "volume_music_speaker");
                    dbHelper.updateMusicSpeakerVolume(volume, elapsedRealTime, utcTime);
                    Log.d(TAG, "Music speaker volume changed to " + volume);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }else if(uri.getPath().endsWith("volume_ring_speaker")){
                try {
                    int volume = Settings.System.getInt(context.getContentResolver(), "volume_ring_speaker");
                    dbHelper.updateRingSpeakerVolume(volume, elapsedRealTime, utcTime);
                    Log.d(TAG, "Ring speaker volume changed to " + volume);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }else if(uri.getPath().endsWith("volume_notification_speaker")){
                try {
                    int volume = Settings.System.getInt(context.getContentResolver(), "volume_notification_speaker");
                    dbHelper.updateNotificationSpeakerVolume(volume, elapsedRealTime, utcTime);
                    Log.d(TAG, "Notification speaker volume changed to " + volume);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers the one shared observer for exactly the seven settings that onChange handles.
     * Passing false for descendants means only these exact URIs notify it.
     */
    private void registerSettingsObservers(){
        if(context == null){
            Slog.d(TAG, "System is not ready!");
            return;
        }
        // The observer is handed this handler, which is what moves its callbacks onto the
        // handler's looper.
        settingsObserver = new OidtContentObserver(this);
        context.getContentResolver().registerContentObserver(
            Settings.System.getUriFor("volume_music_speaker"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(
            Settings.System.getUriFor("volume_ring_speaker"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(
            Settings.System.getUriFor("volume_alarm_speaker"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(
            Settings.System.getUriFor("volume_notification_speaker"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(
            Settings.Secure.getUriFor("oplus_customize_screen_refresh_rate"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(
            Settings.Secure.getUriFor("oplus_customize_screen_resolution_adjust"), false, settingsObserver);
        context.getContentResolver().registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, settingsObserver);
    }

    /**
     * Builds a JSON snapshot of currents, traffic and ratios, encrypts it with the key from
     * OidtCrypto, and overwrites the single output file. Only positive app currents and positive
     * traffic counts are included, inserted in descending order. If there is no key or encryption
     * returns null, the method returns without touching the file, so the previous snapshot stays.
     */
    private void saveStatsJson(){

        JSONObject stats = new JSONObject();
        // Uses the default locale, unlike the English-locale formats used for the records map.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar=Calendar.getInstance();
        try {
            stats.putOpt("date", sdf.format(calendar.getTime()));
            stats.put("screen_on", this.screenOnCurrent);
            stats.put("screen_off", this.screenOffCurrent);

            JSONObject jsonApps = new JSONObject();

            ArrayList<Map.Entry<String, Double>> aList = new ArrayList<Map.Entry<String, Double>>();
            Set<Map.Entry<String, Double>> entrySet = packageCurrents.entrySet();
            for(Map.Entry<String, Double> entry:entrySet){
                double cuurent = entry.getValue();
                if(cuurent > 0){
                    aList.add(entry);
                }
            }
            // The sort comes before insertion so that entries are added to the JSON object from
            // highest current to lowest.
            Collections.sort(aList, new DescendingDoubleComparator(this));
            for(Map.Entry<String, Double> entry:aList){
                jsonApps.put(entry.getKey(), entry.getValue());
            }
            stats.put("total_mobile_traffic", totalMobileTraffic);
            stats.put("total_wifi_traffic", totalWifiTraffic);
            stats.put("apps", jsonApps);

            JSONObject jsonTraffic = new JSONObject();
            ArrayList<Map.Entry<String, Long>> list = new ArrayList<Map.Entry<String, Long>>();
            Set<Map.Entry<String, Long>> entrySetTraffic = appTraffic.entrySet();
            for(Map.Entry<String, Long> entry:entrySetTraffic){
                long traffic = entry.getValue();
                if(traffic > 0){
                    list.add(entry);
                }
            }
            Collections.sort(list, new DescendingLongComparator(this));
            for(Map.Entry<String, Long> entry:list){
                jsonTraffic.put(entry.getKey(), entry.getValue());
            }
            stats.put("traffic", jsonTraffic);
            stats.put("highrefreshratio", highRefreshRatio);
            stats.put("QHDratio", qhdRatio);
            stats.put("alarmVolumeHighRatio", alarmVolumeHighRatio);
            stats.put("musicVolumeHighRatio", musicVolumeHighRatio);
            stats.put("notificationVolumeHighRatio", notificationVolumeHighRatio);
            stats.put("ringVolumeHighRatio", ringVolumeHighRatio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String statsStr = stats.toString();
        javax.crypto.SecretKey secretKey = OidtCrypto.loadKey(context);

        if(secretKey == null || statsStr == null){
            return;
        }

        byte[] cipherText = null;
        try {
            // The UTF-8 encoding is always supported, so the UnsupportedEncodingException branch
            // is not expected to run.
            cipherText = OidtCrypto.encrypt(context, statsStr.getBytes("UTF-8"), secretKey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(cipherText == null){
            return;
        }

        // The mkdirs result is not checked. If the directory cannot be created, the stream
        // constructor below throws an IOException, which is caught and logged.
        File powerdir = new File("/data/oplus/psw/oidt/");
        if(!powerdir.exists()){
            powerdir.mkdirs();
        }
        File deviceFile = new File("/data/oplus/psw/oidt/", "oidtcurrent.txt");
        FileOutputStream stream = null;
        try {
            if(cipherText != null){
                // Append is false, so each run replaces the whole file with one ciphertext blob.
                stream = new FileOutputStream(deviceFile, false);
                stream.write(cipherText, 0, cipherText.length);
                stream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Writes one row for each of the seven observed settings, all with the same timestamp pair,
     * giving calculateRatios a starting value for each. Everything is in one try block, in the
     * order brightness, refresh, resolution, alarm, music, ring, notification. The first missing
     * setting stops the rest: if the refresh-rate setting is absent, only the brightness row is
     * written.
     */
    private void syncSettingsToDb(){
        try {
            long elapsedRealTime = SystemClock.elapsedRealtime();
            long utcTime = System.currentTimeMillis();
            ContentResolver resolver = context.getContentResolver();
            int brightnessMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            dbHelper.updateScreenBrightnessMode(brightnessMode, elapsedRealTime, utcTime);
            int refreshRate = Settings.Secure.getInt(resolver, "oplus_customize_screen_refresh_rate");
            dbHelper.updateScreenRefreshRate(refreshRate, elapsedRealTime, utcTime);
            int resolution = Settings.Secure.getInt(resolver, "oplus_customize_screen_resolution_adjust");
            dbHelper.updateScreenResolution(resolution, elapsedRealTime, utcTime);
            int alarmVolume = Settings.System.getInt(resolver, "volume_alarm_speaker");
            dbHelper.updateAlarmSpeakerVolume(alarmVolume, elapsedRealTime, utcTime);
            int musicVolume = Settings.System.getInt(resolver, "volume_music_speaker");
            dbHelper.updateMusicSpeakerVolume(musicVolume, elapsedRealTime, utcTime);
            int ringVolume = Settings.System.getInt(resolver, "volume_ring_speaker");
            dbHelper.updateRingSpeakerVolume(ringVolume, elapsedRealTime, utcTime);
            int notificationVolume = Settings.System.getInt(resolver, "volume_notification_speaker");
            dbHelper.updateNotificationSpeakerVolume(notificationVolume, elapsedRealTime, utcTime);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the two whole-device currents, formatted to two decimals, as the "machine" report
     * under the same event id as the app report. It uses the default ReportSender setup instead of
     * a built config.
     */
    private void reportMachineInfo(){
        ReportSender.initDefault(context);

        Map<String, String> info = new HashMap<String, String>();
        info.put("screen_on", String.format("%.2f", screenOnCurrent));
        info.put("screen_off", String.format("%.2f", screenOffCurrent));
        ReportSender.report(context, "20139","machine", info);
    }

    /**
     * Returns true when either the screen-on current or the screen-off current reaches its
     * threshold. The thresholds come from the private "oidt" preferences, with defaults of 200 and
     * 15. For example, on=180 and off=16 gives true, because 16 is not below 15. Before any midas
     * parse both currents are 0, so the defaults give false.
     */
    public boolean isCurrentOverThreshold(){
        SharedPreferences sp = context.getSharedPreferences("oidt", Context.MODE_PRIVATE);
        float currentOnThreshold = 200, currentOffThreshold = 15;

        try {
            // The screen-on threshold is stored as an int and the screen-off threshold as a float.
            // A value stored with another type throws ClassCastException; if the first read fails,
            // both thresholds keep their defaults.
            currentOnThreshold = sp.getInt("oidt_power_consumption_threshold", 200);
            currentOffThreshold = sp.getFloat("oidt_standby_current_threshold", 15);
        }catch (ClassCastException e){
            e.printStackTrace();
        }

        //If screen-on current or screen-off current reaches its threshold, return true
        if(screenOnCurrent < currentOnThreshold && screenOffCurrent < currentOffThreshold){
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void handleMessage(Message msg){
        ServiceLifeManager.getInstance().acquire("OditServiceInit", false);
        super.handleMessage(msg);
        int what = msg.what;
        if(debugMode){
            Log.d(TAG, "handleMessage what = " + what);
        }
        switch (what){
            // Re-arms the hourly alarm and opens a new awake period with the current charge state.
            case MSG_SCHEDULE_HOURLY_TIMER:{
                scheduleHourlyTimer();
                break;
            }
            case MSG_DATABASE_RECORD_SPEAKER_VOLUME:{
                syncSettingsToDb();
                break;
            }

            // Stamps the reset time into records and sends the whole map, including any hourly
            // temperatures already collected. The map is not cleared here, so the hour-0 report
            // will carry the reset time again.
            case MSG_FACTORY_RESET:{
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                records.put("last_factory_reset_time", sdf.format(now));
                reportStamp(records);
                break;
            }

            // Closes the current awake period (state 0) with both clocks and the battery value,
            // for calculateRatios to pair with the earlier state-1 row.
            case MSG_SCREEN_OFF_STATE:{
                long elapsedRealTime = SystemClock.elapsedRealtime();
                long utcTime = System.currentTimeMillis();
                int rm = BatteryHidlUtils.getBatteryRm();
                dbHelper.updatePowerState(0, elapsedRealTime, utcTime, rm);
                break;
            }

            // Writes a charge row only when the derived state differs from lastPluggedState. For
            // example, with last state 0, a CHARGING status gives 1, so a row is written and the
            // cached state becomes 1. A second CHARGING message writes nothing.
            case MSG_CHARGE_STATE_CHANGED:{
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                int status = context.registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // 1 while charging or full, 0 otherwise
                int chargeState = 1;
                if(status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL){
                    chargeState = 0;
                }
                if(chargeState != lastPluggedState){
                    long elapsedRealTime = SystemClock.elapsedRealtime();
                    long utcTime = System.currentTimeMillis();
                    int rm = BatteryHidlUtils.getBatteryRm();
                    dbHelper.updateChargeState(chargeState, elapsedRealTime, utcTime, rm);
                    lastPluggedState = chargeState;
                }
                break;
            }

            // Imports the midas database and reads the whole-device and per-app currents. Each
            // whole-device value ends up with its query's last row, because the loop overwrites
            // it, and a later row for the same package replaces an earlier one. An SQLiteException
            // skips the remaining queries but keeps the values already read. The backup files are
            // cleared after the try block, whether or not the parse succeeded.
            case MSG_PARSE_MIDAS_DB:{
                try {
                    MidasDatabaseManager midasdb = MidasDatabaseManager.getInstance();
                    boolean isparsed = midasdb.importMidasDatabase(context);
                    Log.d(TAG, "Midas db parsered? " + isparsed);
                    Cursor cursor = midasdb.queryWholeMachineScreenOnCurrent();
                    if(cursor != null){
                        while (cursor.moveToNext()){
                            screenOnCurrent = cursor.getFloat(cursor.getColumnIndex("current"));
                            Log.d(TAG, "Screen on current is " + screenOnCurrent);
                        }
                        cursor.close();
                    }

                    Cursor cursor1 = midasdb.queryWholeMachineScreenOffCurrent();
                    if(cursor1 != null){
                        while (cursor1.moveToNext()){
                            screenOffCurrent = cursor1.getFloat(cursor1.getColumnIndex("current"));
                            Log.d(TAG, "Screen off current is " + screenOffCurrent);
                        }
                        cursor1.close();
                    }

                    Cursor cursor2 = midasdb.queryAppsCurrent();
                    if(cursor2 != null){
                        while (cursor2.moveToNext()){
                            String pkg = cursor2.getString(cursor2.getColumnIndex("pkg"));
                            float app_current = cursor2.getFloat(cursor2.getColumnIndex("current"));
                            packageCurrents.put(pkg, Double.valueOf(app_current));
                            Log.d(TAG, "Package " + pkg + "'s current is " + app_current);
                        }
                        cursor2.close();
                    }
                } catch (SQLiteException e) {
                    Log.e(TAG, "MSG_PARSE_MIDAS_DB: parse midas db sql exception.");
                }
                MidasDatabaseManager.getInstance().clearBackupFiles();

                break;
            }

            // Polls the display state. When it is off, a parse task in boot mode 0 is posted to
            // this handler. Otherwise the check is repeated after DAMON_DELAY_TIMER and the
            // "OidtHandler" tag is acquired, so the loop continues until a check finds the screen
            // off.
            case MSG_CHECK_SCREEN_STATE:{
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int state = display.getState();
                if(state == Display.STATE_OFF){
                    BatteryStatsParser2.getInstance().setBootMode(0);
                    post(BatteryStatsParser2.getInstance().createParseTask());
                }else {
                    sendEmptyMessageDelayed(MSG_CHECK_SCREEN_STATE, DAMON_DELAY_TIMER);
                    ServiceLifeManager.getInstance().acquire("OidtHandler", true);
                }
                break;
            }

            // Starts a boot-mode-1 parse straight away without checking whether the screen is on.
            case MSG_POWER_STATS:{
                BatteryStatsParser2.getInstance().setBootMode(1);
                post(BatteryStatsParser2.getInstance().createParseTask());
                break;
            }

            // Stores the ambient temperature under an hour key, then does the once-a-day work that
            // belongs to the current clock hour. A "time" value in the Bundle replaces only the
            // key used for storing; the branches below always use the real clock hour.
            case MSG_AMBIENT_THERMAL_COLLECT_TIMER:{
                double thermal = -1;
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                Bundle data = msg.getData();
                int args = data.getInt("time", -1);
                if(args != -1){
                    hour = args;
                }
                thermal = AmbientThermalMonitor.getInstance().getAmbientTemperature();
                // -1 means the temperature could not be read, and then nothing is stored. Negative
                // readings are clamped to 0, so -3.5 is stored as "0.00", while 23.456 at hour 14
                // is stored as "14" -> "23.46".
                if(thermal != -1){
                    if(thermal < 0){
                        thermal = 0;
                    }
                    records.put(Integer.toString(hour), String.format("%.2f", thermal));

                    if(debugMode){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Log.d(TAG, "current temperature is " + thermal + ", time is "
                            + sdf.format(calendar.getTimeInMillis()));
                    }
                }else{
                    Log.e(TAG, "can not get ambient thermal!!!");
                }

                // Midnight work: send and reset records, reseed "date", announce the saved midas
                // backup if copying is allowed, queue the midas parse and the screen check five
                // minutes later, and drop expired rows.
                if(calendar.get(Calendar.HOUR_OF_DAY) == 0){
                    ServiceLifeManager.getInstance().acquire("OidtHandler", true);
                    reportStamp(records);
                    records.clear();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    records.put("date", sdf.format(calendar.getTimeInMillis()));

                    if(OplusPowerMonitorService.getInstance(context).allowCopyMidasDb){
                        // Tell com.oplus.obrain where the saved midas db backup is
                        Intent intent = new Intent("oplus.intent.action.ACTION_OPLUS_POWER_MIDAS_DB_SAVED");
                        intent.putExtra("path", "/data/oplus/psw/powermonitor_backup/");
                        intent.setPackage("com.oplus.obrain");
                        context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                    }

                    sendEmptyMessageDelayed(MSG_PARSE_MIDAS_DB, SETTINGS_DELAY_TIMER);
                    sendEmptyMessageDelayed(MSG_CHECK_SCREEN_STATE, SETTINGS_DELAY_TIMER);

                    // Remove expired database records
                    dbHelper.deleteExpiredData();
                } else if(calendar.get(Calendar.HOUR_OF_DAY) == 17){
                    // Both collection messages are queued behind the current one and run on this
                    // handler after this case has finished.
                    sendEmptyMessage(MSG_CPUFREQ_OPPIDX_COLLECT_TIMER);
                    sendEmptyMessage(MSG_STATIC_POWER_COLLECT_TIMER);
                } else if(calendar.get(Calendar.HOUR_OF_DAY) == 18){
                    // The ratios are refreshed first so that saveStatsJson writes today's values
                    // rather than those of the previous run.
                    refreshRatios();
                    Set<Map.Entry<String, Long>> entrySet = appTraffic.entrySet();
                    for(Map.Entry<String, Long> entry:entrySet){
                        Log.d(TAG,"App " + entry.getKey() + " traffic usage is " + entry.getValue() +" bytes.");
                    }
                    reportMachineInfo();
                    reportAppCurrents(packageCurrents);
                    saveStatsJson();
                    long elapsedRealTime = SystemClock.elapsedRealtime();
                    long utcTime = System.currentTimeMillis();
                    int rm = BatteryHidlUtils.getBatteryRm();
                    int index = 0;
                    // Writing state 0 and then state 1 ends the current awake period at report
                    // time and starts a new one, so the next day's window begins here. Both rows
                    // use the same battery value.
                    dbHelper.updatePowerState(index, elapsedRealTime, utcTime, rm);
                    long timestamp = SystemClock.elapsedRealtime();
                    long utc = System.currentTimeMillis();
                    index = 1;
                    dbHelper.updatePowerState(index, timestamp, utc, rm);
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    Intent intent = context.registerReceiver(null, ifilter);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    int plugged = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
                    // The charge row reuses the second timestamp pair, so it lines up with the
                    // newly opened awake period.
                    dbHelper.updateChargeState(plugged, timestamp, utc, rm);
                    lastPluggedState = plugged;
                }

                long lastModified = System.currentTimeMillis() - BatteryStatsParser2.getInstance().getFlagLastModified();
                // Fallback if the parser's flag file has not been updated for more than 12 hours
                // (43,200,000 ms). For example, 13 hours is 46,800,000 ms, which triggers an
                // immediate midas parse and screen-state check.
                if(lastModified > 12 * 3600 * 1000){
                    sendEmptyMessage(MSG_PARSE_MIDAS_DB);
                    sendEmptyMessage(MSG_CHECK_SCREEN_STATE);
                    ServiceLifeManager.getInstance().acquire("OidtHandler", true);
                }
                break;
            }
            // Copies two cpufreq proc files line by line into the backup directory, overwriting
            // the earlier copies and adding one extra blank line at the end. This only happens
            // when ro.hardware contains "mt"; that test comes before the "qcom" test, so a value
            // containing both takes this branch. mkdir creates only the last directory level.
            case MSG_CPUFREQ_OPPIDX_COLLECT_TIMER:{
                if(debugMode){Log.d(TAG, "update cpufreq oppidx.");}
                BufferedReader bufferedReader = null;
                BufferedWriter bufferedWriter = null;
                File outputDir = new File("/data/oplus/psw/powermonitor_backup/");
                if(!outputDir.exists()) {
                    outputDir.mkdir();
                }
                String hardware = SystemPropertiesHelper.getStringProperty("ro.hardware", "");
                if(hardware != null && hardware.contains("mt")){
                    File inputFile = new File("/proc/cpufreq/MT_CPU_DVFS_L/cpufreq_oppidx");
                    File outputFile = null;
                    if(inputFile.exists()) {
                        try {
                            bufferedReader = new BufferedReader(new FileReader(inputFile));
                            outputFile = new File(outputDir, "cpufreq_oppidx_L.txt");
                            bufferedWriter = new BufferedWriter(new FileWriter(outputFile));
                            String line = null;
                            while((line = bufferedReader.readLine()) != null){
                                bufferedWriter.write(line);
                                bufferedWriter.newLine();
                            }
                            // The extra newLine leaves a blank line after the copied content.
                            bufferedWriter.newLine();
                            bufferedWriter.flush();
                        }catch (FileNotFoundException e){
                            e.printStackTrace();
                        } catch (IOException e){
                            e.printStackTrace();
                        } finally {
                            if(bufferedReader != null){
                                try {
                                    bufferedReader.close();
                                    // The reader and writer are reset to null after closing, so
                                    // the second copy starts from a clean state and its finally
                                    // block only closes its own streams.
                                    bufferedReader = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(bufferedWriter != null){
                                try {
                                    bufferedWriter.close();
                                    bufferedWriter = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Same copy procedure for the second cluster file. Each file is skipped on its
                    // own if it does not exist.
                    File inputFile1 = new File("/proc/cpufreq/MT_CPU_DVFS_LL/cpufreq_oppidx");
                    File outputFile1 = null;
                    if(inputFile1.exists()) {
                        try {
                            bufferedReader = new BufferedReader(new FileReader(inputFile1));
                            outputFile1 = new File(outputDir, "cpufreq_oppidx_LL.txt");
                            bufferedWriter = new BufferedWriter(new FileWriter(outputFile1));
                            String line = null;
                            while((line = bufferedReader.readLine()) != null){
                                bufferedWriter.write(line);
                                bufferedWriter.newLine();
                            }
                            bufferedWriter.newLine();
                            bufferedWriter.flush();
                        }catch (FileNotFoundException e){
                            e.printStackTrace();
                        } catch (IOException e){
                            e.printStackTrace();
                        } finally {
                            if(bufferedReader != null){
                                try {
                                    bufferedReader.close();
                                    bufferedReader = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(bufferedWriter != null){
                                try {
                                    bufferedWriter.close();
                                    bufferedWriter = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }else if(hardware != null && hardware.contains("qcom")){
                    // Nothing is collected on qcom platforms
                }else{
                    Log.d(TAG, "Hardware information is not matched.");
                }
                break;
            }
            // Copies the static power debug file into the backup directory when ro.hardware
            // contains "mt". On any other hardware, or when the file does not exist, nothing is
            // written.
            case MSG_STATIC_POWER_COLLECT_TIMER:{
                if(debugMode){Log.d(TAG, "update power static.");}
                BufferedReader bufferedReader = null;
                BufferedWriter bufferedWriter = null;
                File outputDir = new File("/data/oplus/psw/powermonitor_backup/");
                if(!outputDir.exists()) {
                    outputDir.mkdir();
                }
                String hardware = SystemPropertiesHelper.getStringProperty("ro.hardware", "");
                if(hardware != null){
                    if (hardware.contains("mt")) {
                        File inputFile = new File("/sys/kernel/debug/static_power");
                        File outputFile = null;
                        if(inputFile.exists()){
                            try {
                                bufferedReader = new BufferedReader(new FileReader(inputFile));
                                outputFile = new File(outputDir, "static_power.txt");
                                bufferedWriter = new BufferedWriter(new FileWriter(outputFile));
                                String line = null;
                                while((line = bufferedReader.readLine()) != null){
                                    bufferedWriter.write(line);
                                    bufferedWriter.newLine();
                                }
                                bufferedWriter.newLine();
                                bufferedWriter.flush();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e){
                                e.printStackTrace();
                            } finally {
                                if(bufferedReader != null){
                                    try {
                                        bufferedReader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(bufferedWriter != null){
                                    try {
                                        bufferedWriter.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // A message without the "debugMode" key turns debug logging off, because the default
            // is false.
            case MSG_SETTING_CHANGED:{
                Bundle bundle = msg.getData();
                debugMode = bundle.getBoolean("debugMode", false);
                break;
            }
        }
        // Pairs with the acquire call at the top of handleMessage, using the same tag.
        ServiceLifeManager.getInstance().release("OditServiceInit");
    }
}
