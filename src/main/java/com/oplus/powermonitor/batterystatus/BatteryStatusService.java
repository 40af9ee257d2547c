/*
 * Watches battery broadcasts from a background service and reports battery problems and milestones
 * to PowerMonitorManager under event group 20139. onCreate registers BatteryReceiver only when the
 * record-low switch reads 1 and the needed sysfs nodes exist. It also starts a "work"
 * HandlerThread and arms a weekly alarm that restarts the service with the leakage-upload action.
 * Each ACTION_BATTERY_CHANGED goes to handleBatteryChanged, which checks for capacity jumps,
 * tracks charge-balance changes, queues one snapshot per discharge threshold to WorkHandler, and
 * records the first full-charge reading of each full period. Screen-off current samples taken at
 * full charge build up in leakageMap until the alarm uploads and clears them.
 */
package com.oplus.powermonitor.batterystatus;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.powermonitor.badbattery.BadBatteryFileHelper;
import com.oplus.powermonitor.badbattery.BadBatteryManager;
import com.oplus.powermonitor.tools.BatteryHidlUtils;
import com.oplus.powermonitor.tools.PowerMonitorManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The service's fields are the shared state: the receiver callback writes them, and WorkHandler
 * reads level, voltage, battery RM and temperature when it handles a message. A snapshot therefore
 * holds the values current when the message is handled, not when it was sent.
 */
public class BatteryStatusService extends Service {
    protected static final String TAG = BatteryStatusService.class.getSimpleName();
    public static final int[] percentTable = new int[100];
    private int level;          //当前电量
    private int temperature;    //当前温度
    private int voltage;        //当前电压
    /**
     * Remaining-capacity reading from HIDL or from the node at battRmPath; a negative value makes
     * handleBatteryChanged stop before any later step.
     */
    private int batteryRm;
    private int realCapacity;
    private String chargeType = "ready to charge";      //当前充电类型ac usb 无线
    private int uiCapacity;
    private String levelText;
    private String temperatureText;
    private String voltageText;
    private int plugged;
    private int status;
    private Context context ;
    BroadcastReceiver receiver;
    private String prefsName = "BatteryStatus";
    /**
     * There is one flag for each discharge threshold (20, 10 and 9 down to 1). A flag stays true
     * until that threshold's snapshot has been queued in the current discharge, is cleared when
     * its message is sent, and all flags are set again when charging starts.
     */
    private boolean pendingLevel20 = true;
    private boolean pendingLevel10 = true;
    private boolean pendingLevel9 = true;
    private boolean pendingLevel8 = true;
    private boolean pendingLevel7 = true;
    private boolean pendingLevel6 = true;
    private boolean pendingLevel5 = true;
    private boolean pendingLevel4 = true;
    private boolean pendingLevel3 = true;
    private boolean pendingLevel2 = true;
    private boolean pendingLevel1 = true;
    /**
     * Starts true so that the first plugged-in broadcast also clears stored snapshots. It is set
     * true on every unplugged broadcast and false after the clear, so the clear runs once per
     * plug-in.
     */
    private boolean chargingSeen = true;
    /**
     * onDestroy unregisters only when this is true, because onCreate can return early or skip
     * registration.
     */
    private boolean receiverRegistered = false;

    private WorkHandler workHandler;
    /**
     * Each level code equals its threshold percentage, and WorkHandler maps the code to the key
     * suffix "_N"; MSG_CLEAR empties the stored snapshots instead.
     */
    private final int MSG_CLEAR = 0;
    private final int MSG_LEVEL_1 = 1;
    private final int MSG_LEVEL_2 = 2;
    private final int MSG_LEVEL_3 = 3;
    private final int MSG_LEVEL_4 = 4;
    private final int MSG_LEVEL_5 = 5;
    private final int MSG_LEVEL_6 = 6;
    private final int MSG_LEVEL_7 = 7;
    private final int MSG_LEVEL_8 = 8;
    private final int MSG_LEVEL_9 = 9;
    private final int MSG_LEVEL_10 = 10;
    private final int MSG_LEVEL_20 = 20;

    /**
     * elapsedRealtime at the moment the charge-balance type left 0; it is used to compute
     * chargeBalanceDuration in seconds when the type returns to 0.
     */
    private long chargeBalanceStartMs = 0;
    private int chargeBalanceDuration = 0;
    private int chargeBalanceType = 0;
    /**
     * Plugged state and balance type from the previous battery broadcast; any change in either
     * triggers a charge-balance report.
     */
    private int lastChargeBalanceType = 0;
    private int nowVoltageType = 0;
    private int minVoltageType = 0;
    private int lastPlugged = 0;
    /**
     * In-memory guard that allows one full-charge report per full period, working together with
     * the persisted recordFlag in recordFullStatus.
     */
    private int recordNum = 1;
    //if get iic err,go ahead to record information
    private int batteryCurrent = 0;
    private int chargerVoltage = 0;
    private int chargerTechnology = 0;
    private boolean chargeFastCharger = false;
    private int chargePlugged = 0;
    private int fastChgType = 0;
    private final String additionalBatteryChangedAction = "android.intent.action.ADDITIONAL_BATTERY_CHANGED";
    /**
     * Key index for the next leakage sample; samples are stored as leakage_1 up to leakage_59
     * before an upload resets it to 1.
     */
    private int leakageIndex = 1;
    private int leakageCurrent = -1;
    /**
     * 0 means no baseline yet; the first valid reading becomes the baseline for jump detection.
     */
    private int lastUiCapacity = 0;
    private int lastRealCapacity = 0;

    /**
     * Memoizes isPathExist so the sysfs existence checks and their logging run only once.
     */
    private boolean pathChecked = false;
    private boolean pathExists = false;
    /**
     * Shared by level snapshots and charge-balance reports. Writes come from both the receiver
     * thread and the work thread, so every use is wrapped in synchronized.
     */
    HashMap<String, String> chargeBalanceMap = new HashMap<String, String>();
    HashMap<String, String> leakageMap = new HashMap<String, String>();

    /**
     * isBattRmExist may switch this to the oplus_chg node when the power_supply node is missing.
     */
    private String battRmPath = "/sys/class/power_supply/battery/batt_rm";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");
        context = this;
        //if code exist and is not open check switch,return directly.
        if (BadBatteryManager.getBatteryLevelRecordLow(context) != 1) {
            // Returning here leaves the receiver unregistered and workHandler null, and onDestroy
            // checks for both; onStartCommand can still run with only context set.
            return;
        }
        receiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(additionalBatteryChangedAction);
        Log.d(TAG, String.valueOf(filter));
        // Registers when batt_rm, capacity and chip_soc all exist, or otherwise when current_now
        // exists. With neither, the service gets no battery callbacks but still sets up its
        // handler thread and alarm.
        if (!isPathExist()) {
            if (isCurrentNowExist()) {
                Log.d(TAG, "IsPath: exist");
                context.registerReceiverAsUser(receiver, UserHandle.CURRENT, filter, null, null);
                receiverRegistered = true;
            } else {
                Log.d(TAG, "IsPath: not_exist");
            }
        } else {
            Log.d(TAG, "IsPath: exist");
            context.registerReceiverAsUser(receiver, UserHandle.CURRENT, filter, null, null);
            receiverRegistered = true;
        }
        // The receiver was registered with no scheduler, so its callbacks run on the main thread
        // after onCreate returns, by which point workHandler is set.
        HandlerThread thread = new HandlerThread("work");
        thread.start();
        this.workHandler = new WorkHandler(context, thread.getLooper());
        // Cancelling before scheduling leaves one pending alarm, set to 7 days after this service
        // creation.
        cancelAlarm();
        scheduleAlarm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(receiver);
        }
        if (workHandler != null) {
            // quitSafely lets snapshot messages that are already queued run before the work thread
            // stops.
            workHandler.getLooper().quitSafely();
        }
        Log.d(TAG,"onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        // This is the weekly alarm delivery: it reports the samples, empties the map, restarts
        // indexing at 1 and arms the next 7-day alarm.
        if (intent != null && "oplus.intent.action.ACTION_UPLOAD_LEAKAGE".equals(intent.getAction())) {
            uploadLeakage();
            leakageMap.clear();
            leakageIndex = 1;
            scheduleAlarm();
            return START_REDELIVER_INTENT;
        }
        // Any other start only rebuilds the text fields from the values cached by the last battery
        // broadcast.
        levelText=String.valueOf(this.level);
        levelText=" BatteryLevel is :"+levelText;

        temperatureText=String.valueOf(this.temperature);
        temperatureText=" mBatteryTemp is :"+temperatureText;

        voltageText=String.valueOf(this.voltage);
        voltageText=" mBatteryVol is :"+voltageText;

        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss ");

        // AC, USB and wireless are 1, 2 and 4 in BatteryManager, so 7 is the value of all three
        // combined.
        switch (this.plugged){
            case BatteryManager.BATTERY_PLUGGED_AC:
                this.chargeType = "batterty_plug_ac";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                this.chargeType = "batterty_plug_usb";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                this.chargeType = "batterty_plug_wireless";
                break;
            case 7:
                this.chargeType = "plug any";
        }
        this.chargeType = " Charge type is"+ this.chargeType;
        return START_REDELIVER_INTENT;
    }

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action=intent.getAction();
            if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
                // Stored before the check below so it sees this broadcast's values;
                // handleBatteryChanged reads them again from the same intent.
                plugged = intent.getIntExtra("plugged",-1);
                status = intent.getIntExtra("status", -1);
                handleBatteryChanged(intent);
            }
            // This check runs for every action, not only ACTION_BATTERY_CHANGED, using the plugged
            // and status values from the last battery broadcast. The disconnect and
            // additional-battery branches below are checked independently of it.
            if (plugged != 0 && status == 5){
                // Status 5 is BatteryManager.BATTERY_STATUS_FULL, so current is sampled only while
                // a charger is attached and the battery reports full. The HIDL value takes
                // priority over the current_now node.
                leakageCurrent = BatteryHidlUtils.isAvailable()
                        ? BatteryHidlUtils.getBatteryCurrentNow() : BadBatteryFileHelper.readIntFromFile(TAG,"/sys/class/power_supply/battery/current_now", -1);
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Samples only with the screen off, and the bound of 60 caps stored samples at 59
                // until an upload resets the index.
                if (pm != null && !pm.isScreenOn() && leakageIndex < 60) {
                    saveLeakage(leakageIndex);
                    leakageIndex++;
                }
            }
            if (action.equals("oplus.intent.action.ACTION_UPLOAD_LEAKAGE")) {
                uploadLeakage();
                leakageIndex = 1;
            } else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)){
                // Reports the chip_soc reading at the moment power is removed. The local
                // realCapacity hides the field, so the cached capacity stays unchanged.
                HashMap <String,String> syshash = new HashMap<String, String>();
                int realCapacity = BadBatteryFileHelper.readIntFromFile(TAG,"/sys/class/power_supply/battery/chip_soc", -1);
                syshash.put("battery_level_disconnect",String.valueOf(realCapacity));
                PowerMonitorManager.getInstance(BatteryStatusService.this.context);
                PowerMonitorManager.report(BatteryStatusService.this.context,"20139","id_battery_disconnected",syshash);
                Log.d(TAG, "when power disconnect,real capacity : " + syshash.get("battery_level_disconnect"));
                syshash.clear();
            } else if(action.equals(additionalBatteryChangedAction)){
                // Caches the extra charger values for recordIicCharging. The I2C error node is
                // read only while chargeplugged is nonzero, and a nonzero node value triggers a
                // report.
                try {
                    batteryCurrent = intent.getIntExtra("batterycurrent",0);
                    chargerVoltage = intent.getIntExtra("chargervoltage",0);
                    chargerTechnology = intent.getIntExtra("chargertechnology",0);
                    chargeFastCharger = intent.getBooleanExtra("chargefastcharger", false);
                    chargePlugged = intent.getIntExtra("chargeplugged",0);
                    fastChgType = intent.getIntExtra("fast_chg_type",0);
                    if (chargePlugged != 0){
                        int chg_i2c_err = BadBatteryFileHelper.readIntFromFile(TAG,"/sys/class/power_supply/battery/chg_i2c_err",0);
                        if (chg_i2c_err != 0){
                            recordIicCharging();
                        }
                    }
                }catch (Exception e){
                    Log.d(TAG,"get addition battery change failed");
                }
            }
        }
    }

    /**
     * Handles level snapshots on the work thread so their SharedPreferences writes stay off the
     * receiver thread; each message code selects a key suffix for saveBatteryRecord.
     */
    private class WorkHandler extends Handler {
        public WorkHandler(Context context, Looper looper) {
            super(looper);
        }

        @SuppressLint({"CommitPrefEdits"})
        @Override
        public void handleMessage(Message msg) {
            String fileName;
            switch (msg.what) {
                case MSG_CLEAR:
                    // Empties the BatteryStatus prefs when charging starts, so the next discharge
                    // stores fresh snapshots.
                    saveBatteryRecord("clear");
                    Log.d(TAG,"database is clear:" + prefsName);
                    return;
                case MSG_LEVEL_1:
                    fileName = "_1";
                    break;
                case MSG_LEVEL_2:
                    fileName = "_2";
                    break;
                case MSG_LEVEL_3:
                    fileName = "_3";
                    break;
                case MSG_LEVEL_4:
                    fileName = "_4";
                    break;
                case MSG_LEVEL_5:
                    fileName = "_5";
                    break;
                case MSG_LEVEL_6:
                    fileName = "_6";
                    break;
                case MSG_LEVEL_7:
                    fileName = "_7";
                    break;
                case MSG_LEVEL_8:
                    fileName = "_8";
                    break;
                case MSG_LEVEL_9:
                    fileName = "_9";
                    break;
                case MSG_LEVEL_10:
                    fileName = "_10";
                    break;
                case MSG_LEVEL_20:
                    fileName = "_20";
                    break;
                default:
                    // Unknown codes are ignored and write nothing.
                    return;
            }
            saveBatteryRecord(fileName);
        }
    }

    /**
     * Stores one sample under leakage_<index> in the "leakage" prefs and copies it into
     * leakageMap. apply updates the in-memory prefs at once, so the read-back returns the value
     * just put.
     */
    private void saveLeakage(int index) {
        final SharedPreferences prefs = context.getSharedPreferences("leakage", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("leakage_" + index, leakageCurrent);
        editor.apply();
        int leakage = prefs.getInt("leakage_" + index, 0);
        leakageMap.put("leakage_" + index, String.valueOf(leakage));
    }

    private void handleBatteryChanged(Intent intent) {
        batteryRm = BadBatteryFileHelper.readIntFromFile(TAG,battRmPath, -1);
        // The HIDL value takes priority; the node read above is replaced on both branches.
        if (BatteryHidlUtils.isAvailable()) {
            batteryRm = BatteryHidlUtils.getBatteryRm();
        } else {
            batteryRm = BadBatteryFileHelper.readIntFromFile(TAG,battRmPath, -1);
        }
        // A negative value stops all later steps for this broadcast, including the threshold
        // snapshots and the full-status record.
        if (batteryRm < 0){
            Log.d(TAG,"mBatteryRm < 0");
            return;
        }
        realCapacity = BatteryHidlUtils.isAvailable()
                ? BatteryHidlUtils.getBatteryLevel() : BadBatteryFileHelper.readIntFromFile(TAG,"/sys/class/power_supply/battery/chip_soc", -1);
        // Real capacity must be 1 to 100, so a 0 reading never replaces the 0 "no baseline" marker
        // of lastRealCapacity.
        if (realCapacity <= 0 || realCapacity > 100) {
            Log.d(TAG,"mRealCapacity isn't between 0 and 100");
            return;
        }
        if (lastRealCapacity == 0) {
            lastRealCapacity = realCapacity;
        }
        uiCapacity = BadBatteryFileHelper.readIntFromFile(TAG,"/sys/class/power_supply/battery/capacity", -1);
        // UI capacity of 0 is accepted, but then lastUiCapacity stays 0 and is seeded again on the
        // next broadcast.
        if (uiCapacity < 0 || uiCapacity > 100) {
            Log.d(TAG,"mUICapacity isn't between 0 and 100");
            return;
        }
        if (lastUiCapacity == 0){
            lastUiCapacity = uiCapacity;
        }
        // The baseline moves only when a report fires, so this catches a total drift of 5 as well
        // as a single jump. For example, with a baseline of 80, readings of 79 down to 76 report
        // nothing, then 75 reports and becomes the new baseline. Rises while charging count too.
        if (Math.abs(realCapacity - lastRealCapacity) >= 5){
            Log.d(TAG,"real capacity is abnormal...");
            HashMap <String,String> syshash = new HashMap<String, String>();
            syshash.put("real_capacity_now",String.valueOf(realCapacity));
            syshash.put("last_real_capacity",String.valueOf(lastRealCapacity));
            PowerMonitorManager.getInstance(context);
            PowerMonitorManager.report(context,"20139","id_real_percent_jump",syshash);
            Log.d(TAG,"real abnormal is "+(realCapacity - lastRealCapacity));
            lastRealCapacity = realCapacity;
        }
        // This check has no baseline, so it reports on every broadcast while the gap lasts; for
        // example, real 45 against UI 56 gives 11 and reports.
        if (Math.abs(realCapacity - uiCapacity) >= 10){
            Log.d(TAG,"real-ui is abnormal...");
            HashMap <String,String> syshash = new HashMap<String, String>();
            syshash.put("real_capacity",String.valueOf(realCapacity));
            syshash.put("ui_capacity",String.valueOf(uiCapacity));
            PowerMonitorManager.getInstance(context);
            PowerMonitorManager.report(context,"20139","id_real_ui_percent_diff",syshash);
        }
        // Same rule as the real-capacity check with a threshold of 10: a UI baseline of 60
        // followed later by 50 reports, and 50 becomes the baseline.
        if (Math.abs(uiCapacity - lastUiCapacity) >= 10) {
            Log.d(TAG,"UI capacity is abnormal...");
            HashMap <String,String> syshash = new HashMap<String, String>();
            syshash.put("ui_capacity_now",String.valueOf(uiCapacity));
            syshash.put("last_ui_capacity",String.valueOf(lastUiCapacity));
            PowerMonitorManager.getInstance(context);
            PowerMonitorManager.report(context,"20139","id_ui_percent_jump",syshash);
            Log.d(TAG,"abnormal is "+(uiCapacity - lastUiCapacity));
            lastUiCapacity = uiCapacity;
        }

        // Missing extras read as 0, except plugged and status, which read as -1.
        this.level = intent.getIntExtra("level", 0);
        this.voltage = intent.getIntExtra("voltage", 0);
        this.temperature = intent.getIntExtra("temperature", 0);
        this.chargeBalanceType = intent.getIntExtra("battery_charge_balance_type", 0);
        this.nowVoltageType = intent.getIntExtra("battery_now_voltage_type", 0);
        this.minVoltageType = intent.getIntExtra("battery_min_voltage_type", 0);
        this.plugged = intent.getIntExtra("plugged", -1);
        this.status = intent.getIntExtra("status", -1);

        // For example, balance type going 0 to 2 records the start time and reports. Going 2 to 0
        // reports the duration: a start at 100,000 ms and an end at 160,000 ms give 60 s. A change
        // of plug state alone reports the duration kept from the last finished balance.
        if (this.plugged != this.lastPlugged || this.chargeBalanceType != this.lastChargeBalanceType) {
            if (this.chargeBalanceType != this.lastChargeBalanceType) {
                if (this.lastChargeBalanceType == 0) {
                    this.chargeBalanceStartMs = SystemClock.elapsedRealtime();
                } else if (this.chargeBalanceType == 0) {
                    this.chargeBalanceDuration = (int) (SystemClock.elapsedRealtime() - this.chargeBalanceStartMs) / 1000;
                }
            }
            // Both values are updated before reporting so the next broadcast with the same values
            // does not report again.
            this.lastPlugged = this.plugged;
            this.lastChargeBalanceType = this.chargeBalanceType;
            recordChargeBalance();
        }

        // Each threshold is queued once per discharge, and only when the level equals it exactly,
        // so a drop from 21 straight to 19 skips the 20 snapshot. Any nonzero plugged value,
        // including the -1 default, takes the charging branch.
        if (this.plugged == 0) {
            chargingSeen = true;
            if (this.level == 20 && this.pendingLevel20){
                workHandler.sendEmptyMessage(MSG_LEVEL_20);
                pendingLevel20 = false;
            }
            if (this.level == 10 && this.pendingLevel10){
                this.pendingLevel10 = false;
                workHandler.sendEmptyMessage(MSG_LEVEL_10);
            }
            if (this.level == 9 && this.pendingLevel9){
                workHandler.sendEmptyMessage(MSG_LEVEL_9);
                this.pendingLevel9 = false;
            }
            if (this.level == 8 && this.pendingLevel8){
                workHandler.sendEmptyMessage(MSG_LEVEL_8);
                this.pendingLevel8 = false;
            }
            if (this.level == 7 && this.pendingLevel7){
                workHandler.sendEmptyMessage(MSG_LEVEL_7);
                this.pendingLevel7 = false;
            }
            if (this.level == 6 && this.pendingLevel6){
                workHandler.sendEmptyMessage(MSG_LEVEL_6);
                this.pendingLevel6 = false;
            }
            if (this.level == 5 && this.pendingLevel5){
                workHandler.sendEmptyMessage(MSG_LEVEL_5);
                this.pendingLevel5 = false;
            }
            if (this.level == 4 && this.pendingLevel4){
                workHandler.sendEmptyMessage(MSG_LEVEL_4);
                this.pendingLevel4 = false;
            }
            if (this.level == 3 && this.pendingLevel3){
                workHandler.sendEmptyMessage(MSG_LEVEL_3);
                this.pendingLevel3 = false;
            }
            if (this.level == 2 && this.pendingLevel2){
                workHandler.sendEmptyMessage(MSG_LEVEL_2);
                this.pendingLevel2 = false;
            }
            if (this.level == 1 && this.pendingLevel1){
                workHandler.sendEmptyMessage(MSG_LEVEL_1);
                this.pendingLevel1 = false;
            }
        } else if (chargingSeen) {
            Log.d(TAG,"plugged  " + plugged);
            workHandler.sendEmptyMessage(MSG_CLEAR);
            this.pendingLevel20 = true;
            this.pendingLevel10 = true;
            this.pendingLevel9 = true;
            this.pendingLevel8 = true;
            this.pendingLevel7 = true;
            this.pendingLevel6 = true;
            this.pendingLevel5 = true;
            this.pendingLevel4 = true;
            this.pendingLevel3 = true;
            this.pendingLevel2 = true;
            this.pendingLevel1 = true;
            this.chargingSeen = false;
        }
        // Runs on every broadcast that passed the capacity checks, whether charging or not.
        recordFullStatus();
    }

    /**
     * Runs on the work thread and reads the current cached battery values. A level suffix stores
     * keys such as level_20 and voltage_20, and "clear" empties the prefs file instead.
     */
    private void saveBatteryRecord(String suffix) {
        SharedPreferences prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if ("clear" == suffix) {
            editor.clear();
            Log.d(TAG,"editor is clear");
        } else {
            editor.putInt("level" + suffix, this.level);
            editor.putInt("voltage" + suffix, this.voltage);
            editor.putInt("battrm" + suffix, this.batteryRm);
            editor.putInt("temperature" + suffix, this.temperature);
        }
        editor.apply();
        int _level = prefs.getInt("level" + suffix, 0);
        int _voltage = prefs.getInt("voltage" + suffix, 0);
        int _temperature = prefs.getInt("temperature" + suffix, 0);
        int _batteryRm = prefs.getInt("battrm" + suffix, 0);
        // The synchronized block keeps these puts and the report from overlapping
        // recordChargeBalance on the receiver thread.
        synchronized (chargeBalanceMap) {
            chargeBalanceMap.put("level" + suffix, Integer.toString(_level));
            chargeBalanceMap.put("voltage" + suffix, Integer.toString(_voltage));
            chargeBalanceMap.put("battrm" + suffix, Integer.toString(_batteryRm));
            chargeBalanceMap.put("temperature" + suffix, Integer.toString(_temperature));
            // Reaching level 1 sends the whole map: every threshold snapshot stored so far, plus
            // the charge-balance keys written by recordChargeBalance.
            if (this.level == 1) {
                PowerMonitorManager.getInstance(context);
                PowerMonitorManager.report(context,"20139","id_battery_level_range_record",chargeBalanceMap);
                Log.d(TAG,"onCommon success");
            }
        }
    }

    private boolean isCurrentNowExist() {
        File file = new File("/sys/class/power_supply/battery/current_now");
        Log.d(TAG, "IsBattCurrentNowExist: " + file.exists());
        return file.exists();
    }

    /**
     * Besides answering, this switches battRmPath to the oplus_chg node when the power_supply one
     * is missing, and handleBatteryChanged then reads the node it chose.
     */
    private boolean isBattRmExist() {
        File f1 = new File(battRmPath);
        if (f1.exists()) {
            return true;
        } else {
            battRmPath = "/sys/class/oplus_chg/battery/battery_rm";
            File f2 = new File(battRmPath);
            Log.d(TAG, "IsBattRmExist: " + f2.exists());
            return f2.exists();
        }
    }

    private boolean isCapacityExist() {
        File file = new File("/sys/class/power_supply/battery/capacity");
        Log.d(TAG, "IsCapacityExist: " + file.exists());
        return file.exists();
    }

    private boolean isChipSocExist() {
        File file = new File("/sys/class/power_supply/battery/chip_soc");
        Log.d(TAG, "IsChipOsExist: " + file.exists());
        return file.exists();
    }

    private boolean isPathExist() {
        if (this.pathChecked) {
            return this.pathExists;
        }
        this.pathChecked = true;
        // The && checks short-circuit, so once one node is missing the later ones are not checked
        // or logged.
        this.pathExists = isBattRmExist() && isCapacityExist() && isChipSocExist();
        Log.d(TAG, "IsPathExit: " + this.pathExists);
        return this.pathExists;
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same action, component and request code 500 as in scheduleAlarm, so the cancel
        // matches the alarm it set.
        Intent intent = new Intent("oplus.intent.action.ACTION_UPLOAD_LEAKAGE", null, context, BatteryStatusService.class);
        alarmManager.cancel(PendingIntent.getService(context, 500, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Log.d(TAG, "cancelAlarm...");
    }

    private void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("oplus.intent.action.ACTION_UPLOAD_LEAKAGE", null, context, BatteryStatusService.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same key. The offset
        // 60*60*1000*24*7 evaluates to 604,800,000, within int range, before it is added to the
        // long current time.
        PendingIntent pi = PendingIntent.getService(context, 500, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        /* T - 604800000ms = T - 7d */
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000 * 24 * 7, pi);
        Log.d(TAG, "scheduleAlarm...");
    }

    private void recordChargeBalance() {
        // Locale.US keeps the timestamp digits in ASCII whatever the device locale is.
        String mChargebalanceTime = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US).format(new Date(System.currentTimeMillis()));
        // Writes seven charge-balance keys into the shared map and reports the whole map, so level
        // snapshots stored earlier in the same discharge go along too.
        synchronized (chargeBalanceMap) {
            chargeBalanceMap.put("mbatteryPlugged", Integer.toString(this.plugged));
            chargeBalanceMap.put("mBattCbStatus", Integer.toString(this.chargeBalanceType));
            chargeBalanceMap.put("mVoltageNow", Integer.toString(this.nowVoltageType));
            chargeBalanceMap.put("mVoltageMin", Integer.toString(this.minVoltageType));
            chargeBalanceMap.put("mBatteryTemperature", Integer.toString(this.temperature));
            chargeBalanceMap.put("mChargebalanceDurTime", Integer.toString(this.chargeBalanceDuration));
            chargeBalanceMap.put("mChargebalanceTime", mChargebalanceTime);
            PowerMonitorManager.getInstance(context);
            PowerMonitorManager.report(context,"20139","id_battery_chargebalance",chargeBalanceMap);
            for (Map.Entry<String, String> entry: chargeBalanceMap.entrySet()) {
                Log.d(TAG,"cb_message " + entry.getKey() + ":" + entry.getValue());
            }
        }
    }

    private void recordIicCharging() {
        // Combines the values cached from the last additional-battery broadcast, the temperature
        // from the last battery broadcast, and two node reads that default to 0. If the report
        // throws, the error node is not written.
        try {
            int chargeric_temp = BadBatteryFileHelper.readIntFromFile(TAG,"/sys/class/thermal/thermal_zone80/temp",0);
            int battery_cap = BadBatteryFileHelper.readIntFromFile(TAG,"/sys/class/power_supply/battery/batt_fcc",0);

            HashMap <String,String> iichash = new HashMap<String, String>();
            iichash.put("current",String.valueOf(batteryCurrent));
            iichash.put("voltage",String.valueOf(chargerVoltage));
            iichash.put("ChargerteThnology",String.valueOf(chargerTechnology));
            iichash.put("ChargeFastcharger",String.valueOf(chargeFastCharger));
            iichash.put("PlugType",String.valueOf(chargePlugged));
            iichash.put("FastChgType",String.valueOf(fastChgType));
            iichash.put("mBatteryTemperature",String.valueOf(temperature));
            iichash.put("ChargIcTemp",String.valueOf(chargeric_temp));
            iichash.put("BatteryCap",String.valueOf(battery_cap));

            PowerMonitorManager.getInstance(context);
            PowerMonitorManager.report(context,"20139","id_iic_charging",iichash);

            for (Map.Entry<String, String> entry: iichash.entrySet()) {
                Log.d(TAG,"iic_message " + entry.getKey() + ":" + entry.getValue());
            }
            iichash.clear();
            //after reporting the err, write 1 to chg_i2c_err
            BadBatteryFileHelper.writeIntToFile(TAG,"/sys/class/power_supply/battery/chg_i2c_err", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports once per full period. recordFlag is stored in prefs, so a service restart during the
     * same full period, which resets recordNum to 1, still does not report again; leaving full
     * resets both.
     */
    private void recordFullStatus() {
        final String SHARE_PREFS_NAME = "Full_Status";
        final SharedPreferences prefsNew = context.getSharedPreferences(SHARE_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefsNew.edit();
        try {
            // Status 5 is BATTERY_STATUS_FULL in BatteryManager; both a charger and a full battery
            // are required.
            if (plugged != 0 && status == 5) {
                if(recordNum <= 1) {
                    Log.d(TAG,"recordNum is " + recordNum);
                    int recordFlag = prefsNew.getInt("recordFlag", 0);
                    if (recordFlag <= 0) {
                        editor.putInt("battery_level_full", realCapacity);
                        editor.putInt("voltage", voltage);
                        editor.putInt("battrm", batteryRm);
                        editor.putInt("temperature", temperature);
                        editor.putInt("recordFlag", 1); // record once when now battery is full.
                        editor.apply();
                        editor.commit();
                        // The report uses the values read back from the Full_Status prefs, which
                        // hold what was just written.
                        int _voltage = prefsNew.getInt("voltage", 0);
                        int _temperature = prefsNew.getInt("temperature", 0);
                        int _batteryRm = prefsNew.getInt("battrm", 0);
                        int RealCapacityFull = prefsNew.getInt("battery_level_full", 0);

                        HashMap <String,String> eventhash = new HashMap<String, String>();
                        eventhash.put("battery_level_full", String.valueOf(RealCapacityFull));
                        eventhash.put("voltage", String.valueOf(_voltage));
                        eventhash.put("battrm", String.valueOf(_batteryRm));
                        eventhash.put("temperature", String.valueOf(_temperature));

                        PowerMonitorManager.getInstance(context);
                        PowerMonitorManager.report(context,"20139","id_battery_charging_full",eventhash);

                        Log.d(TAG, "when battery charging full,real capacity: " + eventhash.get("battery_level_full"));
                        eventhash.clear();
                        recordNum++;
                    }
                }
            } else {
                // Any broadcast that is not both plugged and full re-arms the next full-charge
                // report.
                recordNum = 1; //when now not in battery full and battery leave full, auto add full battery record..
                editor.putInt("recordFlag", 0);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whatever samples the map holds, even none; the caller decides whether to clear it
     * and reset the index.
     */
    private void uploadLeakage() {
        if (leakageMap != null) {
            PowerMonitorManager.getInstance(context);
            PowerMonitorManager.report(context,"20139","id_battery_full_leakage",leakageMap);
            for (Map.Entry<String, String> entry: leakageMap.entrySet()){
                Log.d(TAG,"data_leakage " + entry.getKey() + ":" + entry.getValue());
            }
        }
    }
}
