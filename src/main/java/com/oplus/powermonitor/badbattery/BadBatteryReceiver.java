/*
 * Turns battery and charging broadcasts into uploaded error reports, warning dialogs and handler
 * messages. onReceive stores the receiving context in the static appContext, which the posted
 * RecheckBatteryErrTask and VbusFeedbackUploadTask and the checkXReUpload methods read later, so a
 * broadcast must arrive before any of them runs. On boot, a RecheckBatteryErrTask polls the
 * hardware and IC error sources and persists error and repair flags through BadBatteryManager and
 * system properties. It then sets sys.oplus.recheck_finish, and the later BATTERY_HW_STATUS and
 * BATTERY_IC_STATUS broadcasts are ignored until that is set. Every report is a string map passed
 * to PowerMonitorManager.report, and work that spans a delay is bracketed by addTaskToCheckList
 * and removeTaskToCheckList on OplusPowerMonitorService.
 */
package com.oplus.powermonitor.badbattery;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.PowerMonitorManager;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance owns its own handler, so tasks and messages posted from one onReceive call run on
 * that instance's handler, while appContext is shared by all instances.
 */
public class BadBatteryReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every broadcast in onReceive; the inner tasks and the re-upload methods read
     * it even when they are given their own context, so it is null until the first broadcast has
     * been received.
     */
    static Context appContext;
    private static final String TAG = "BadBatteryReceiver";
    /**
     * Detection is enabled only when the first API level property reads below 30; when the
     * property is absent the default of 30 makes this false, and boot, hardware status and IC
     * status handling then do nothing.
     */
    private static final boolean isBadBatterySupported = (com.oplus.powermonitor.tools.SystemPropertiesHelper
            .getIntProperty("ro.product.first_api_level", 30)
            < 30);
    /**
     * Built with a callback and no explicit Looper, so it runs on the looper of the thread that
     * creates the receiver; the numbered messages sent in onReceive are handled by
     * BadBatteryReceiverHandler, and the Runnable tasks run directly on this handler.
     */
    private final Handler handler = new Handler(new BadBatteryReceiverHandler(this));

    static {
        // Logs the first API level and whether it is below 30; this read uses its own default and
        // does not set isBadBatterySupported.
        int firstApiLevel = com.oplus.powermonitor.tools.SystemPropertiesHelper
                .getIntProperty("ro.product.first_api_level", -1);
        Log.d(TAG, "First api level = " + firstApiLevel);
        Log.d(TAG, "Will still support badbattery detection? "
                + (firstApiLevel < 30 ? "Yes!" : "No!"));
    }

    /**
     * Posted six seconds after CHECK_VBUS_FEEDBACK writes 1 to the feedback node; it reads the
     * node back, splits the value into groups and uploads them with the current voltage, then
     * removes the BadBatteryVbusFeedBack entry that onReceive added.
     */
    private class VbusFeedbackUploadTask implements Runnable {
        @Override
        public void run() {
            try {
                Map<String, String> mUpLoadMap = new HashMap<>();
                String usb_feedback = BadBatteryManager.readVbusFeedbackNode(appContext);
                // A null or "-1" reading is only logged; the feedback time is not updated, so the
                // next CHECK_VBUS_FEEDBACK broadcast passes its period check again and retries.
                if (usb_feedback == null || usb_feedback.equals("-1")) {
                    Log.i(TAG, "read vbus_feedback = " + usb_feedback);
                } else {
                    int feedback0 = -1;
                    int feedback1 = -1;
                    int feedback2 = -1;
                    // Splits the decimal string into four-digit groups counted from the right:
                    // "123456789" (9 chars) gives feedback2 = 1, feedback1 = 2345 and feedback0 =
                    // 6789, while "120034" gives feedback1 = 12 and feedback0 = 34 because leading
                    // zeros are dropped by parseInt.
                    if (usb_feedback.length() <= 4) {
                        feedback0 = Integer.parseInt(usb_feedback.substring(0, usb_feedback.length()));
                    }
                    if (usb_feedback.length() > 4 && usb_feedback.length() <= 8) {
                        feedback1 = Integer.parseInt(usb_feedback.substring(0, usb_feedback.length() - 4));
                        feedback0 = Integer.parseInt(usb_feedback.substring(usb_feedback.length() - 4, usb_feedback.length()));
                    }
                    // More than 12 characters all go into feedback2, which can overflow int; a
                    // NumberFormatException here or from non-digit text is caught below and
                    // nothing is uploaded.
                    if (usb_feedback.length() > 8) {
                        feedback2 = Integer.parseInt(usb_feedback.substring(0, usb_feedback.length() - 8));
                        feedback1 = Integer.parseInt(usb_feedback.substring(usb_feedback.length() - 8, usb_feedback.length() - 4));
                        feedback0 = Integer.parseInt(usb_feedback.substring(usb_feedback.length() - 4, usb_feedback.length()));
                    }
                    // -1 marks a group the string was too short to contain, so only groups
                    // actually present become keys in the report.
                    if (feedback0 != -1) {
                        mUpLoadMap.put("usb_feedback0", Integer.toString(feedback0));
                    }
                    if (feedback1 != -1) {
                        mUpLoadMap.put("usb_feedback1", Integer.toString(feedback1));
                    }
                    if (feedback2 != -1) {
                        mUpLoadMap.put("usb_feedback2", Integer.toString(feedback2));
                    }
                    mUpLoadMap.put("voltage", Integer.toString(BadBatteryManager.getVoltageNow()));
                    for (Map.Entry<String, String> entry : mUpLoadMap.entrySet()) {
                        Log.i(TAG, "mUpLoadMap " + entry.getKey() + ":" + entry.getValue());
                    }
                    PowerMonitorManager.getInstance(appContext);
                    PowerMonitorManager.report(appContext, "20139", "id_usb_feedback", mUpLoadMap);
                    // The time is stored only after a report was sent, so the cycle check in
                    // onReceive measures from the last successful upload.
                    BadBatteryManager.setUsbFeedbackTime(appContext, System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sits outside the try so the check-list entry is removed whether the read, parse or
            // report succeeded or threw.
            OplusPowerMonitorService.getInstance(appContext).removeTaskToCheckList("BadBatteryVbusFeedBack");
        }
    }

    /**
     * Re-sends the stored hardware error report at most three times, at least a day apart, and
     * only while the reserve error flag is set and a network is available.
     */
    void checkHwErrReUpload(Context context) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        long hwErrTime = System.currentTimeMillis();
        // The default of -1 means a missing upload time makes the elapsed-time test pass on the
        // first call.
        long uploadTime = BadBatteryManager.getHwErrUploadTime(context, -1);
        int uploadCount = BadBatteryManager.getHwErrDcsCount(context);
        // 86400000 ms is 24 hours; with a last upload 30 hours ago and a count of 2 the report
        // proceeds and the count becomes 3, after which this branch never runs again until the
        // count is reset elsewhere.
        if (hwErrTime - uploadTime > 86400000 && uploadCount < 3 && BadBatteryManager.readReserveHwErrFlag(context)) {
            // The count and time are written before the node check below, so an attempt that finds
            // no hardware error on the node still uses up one of the three tries and the 24-hour
            // window.
            BadBatteryManager.setHwErrDcsCount(context, ++uploadCount);
            BadBatteryManager.setHwErrUploadTime(context, hwErrTime);
            Map<String, String> mUpLoadMap = new ArrayMap<>();
            mUpLoadMap.put("errcode_id", Integer.toString(6));
            mUpLoadMap.put("errcode_currenttime", BadBatteryManager.getHwErrHappenTime(appContext));
            // These reads use appContext rather than the context parameter, so onReceive must have
            // run before this method is called.
            mUpLoadMap.put("errcode_secrecystatus", BadBatteryManager.isHwErrSet(appContext) ? "1" : "0");
            if (BadBatteryManager.readReserveInputTimeFlag(context)) {
                mUpLoadMap.put("errcode_manual_input_time", "1");
            } else {
                mUpLoadMap.put("errcode_manual_input_time", "0");
            }
            for (Map.Entry<String, String> entry : mUpLoadMap.entrySet()) {
                Log.i(TAG, "checkHwErrReUploadIfNeed " + entry.getKey() + ":" + entry.getValue());
            }
            // The report is sent only when the node still shows the hardware error; otherwise the
            // map is built and logged but discarded.
            if (BadBatteryManager.readHwErrFromNode()) {
                Log.i(TAG, "checkHwErrReUploadIfNeed really upload hw err");
                PowerMonitorManager.getInstance(appContext);
                PowerMonitorManager.report(appContext, "20139", "id_bat_err", mUpLoadMap);
            }
        }
    }

    /**
     * Starts the warning dialog service only when needShowWarn is true and no service with that
     * class name is already running, so repeated triggers do not stack dialogs.
     */
    void showErrDialog(Context context, int err, boolean needShowWarn) {
        if (!isServiceRunning(context, "com.oplus.powermonitor.badbattery.BadBatteryErrDialog")) {
            if (needShowWarn) {
                Intent intent = new Intent();
                intent.setClassName("com.oplus.powermonitor", "com.oplus.powermonitor.badbattery.BadBatteryErrDialog");
                // Only the locale country decides the text: country "CN" selects the Chinese
                // message, every other country the English one.
                boolean isChineseVersion = context.getResources().getConfiguration().locale.getCountry()
                        .equals("CN");
                intent.putExtra("warn_world", isChineseVersion ? BadBatteryManager.getChnWarnMsg(context)
                        : BadBatteryManager.getEngWarnMsg(context));
                intent.putExtra("err_code", err);
                intent.putExtra("err_call_to_oplus", BadBatteryManager.isErrCallToOplus(context));
                intent.putExtra("enable_send_sms", BadBatteryManager.isEnableSendSms(context));
                context.startService(intent);
            }
        }
    }

    /**
     * Same once-a-day, at-most-three-times schedule as checkHwErrReUpload but with its own count
     * and time, gated on the repair flag, and the -6 report is sent without re-reading the node.
     */
    void checkHwErrRepairReUpload(Context context) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        long hwErrTime = System.currentTimeMillis();
        long uploadTime = BadBatteryManager.getHwErrRepairUploadTime(context, -1);
        int uploadCount = BadBatteryManager.getHwErrRepairDcsCount(context);
        if (hwErrTime - uploadTime > 86400000 && uploadCount < 3 && BadBatteryManager.readReserveHwRepairFlag(context)) {
            BadBatteryManager.setHwErrRepairDcsCount(context, ++uploadCount);
            BadBatteryManager.setHwErrRepairUploadTime(context, hwErrTime);
            Map<String, String> mUpLoadMap = new ArrayMap<>();
            boolean isManualInputTime = BadBatteryManager.readReserveInputTimeFlag(context);
            if (isManualInputTime) {
                mUpLoadMap.put("errcode_manual_input_time", "1");
            } else {
                mUpLoadMap.put("errcode_manual_input_time", "0");
            }
            mUpLoadMap.put("errcode_id", Integer.toString(-6));
            mUpLoadMap.put("errcode_currenttime", BadBatteryManager.getHwErrHappenTime(appContext));
            mUpLoadMap.put("errcode_secrecystatus", BadBatteryManager.isHwErrSet(appContext) ? "1" : "0");
            for (Map.Entry<String, String> entry : mUpLoadMap.entrySet()) {
                Log.i(TAG, "checkHwErrRepairReUploadIfNeed " + entry.getKey() + ":" + entry.getValue());
            }
            PowerMonitorManager.getInstance(appContext);
            PowerMonitorManager.report(appContext, "20139", "id_bat_err", mUpLoadMap);
        }
    }

    /**
     * IC error counterpart of checkHwErrReUpload using code 7, its own count and time, and the IC
     * reserve flag; the map also carries the short IC OTP value.
     */
    void checkIcErrReUpload(Context context) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        long icErrTime = System.currentTimeMillis();
        long uploadTime = BadBatteryManager.getIcErrUploadTime(context, -1);
        int uploadCount = BadBatteryManager.getIcErrDcsCount(context);
        if (icErrTime - uploadTime > 86400000 && uploadCount < 3 && BadBatteryManager.readReserveIcErrFlag(context)) {
            BadBatteryManager.setIcErrDcsCount(context, ++uploadCount);
            BadBatteryManager.setIcErrUploadTime(context, icErrTime);
            Map<String, String> mUpLoadMap = new ArrayMap<>();
            boolean isManualInputTime = BadBatteryManager.readReserveInputTimeFlag(context);
            if (isManualInputTime) {
                mUpLoadMap.put("errcode_manual_input_time", "1");
            } else {
                mUpLoadMap.put("errcode_manual_input_time", "0");
            }
            mUpLoadMap.put("errcode_id", Integer.toString(7));
            mUpLoadMap.put("errcode_currenttime", BadBatteryManager.getIcErrHappenTime(appContext));
            mUpLoadMap.put("errcode_secrecystatus", BadBatteryManager.isIcErrSet(appContext) ? "1" : "0");
            mUpLoadMap.put("ic_opt_value", Integer.toString(BadBatteryManager.getShortIcOtpValue()));
            for (Map.Entry<String, String> entry : mUpLoadMap.entrySet()) {
                Log.i(TAG, "checkIcErrReUploadIfNeed " + entry.getKey() + ":" + entry.getValue());
            }
            // As in the hardware case, the count and time are already consumed when isIcOtpOk
            // returns false and nothing is sent.
            if (BadBatteryManager.isIcOtpOk()) {
                Log.i(TAG, "checkIcErrReUploadIfNeed really upload hw err");
                PowerMonitorManager.getInstance(appContext);
                PowerMonitorManager.report(appContext, "20139", "id_bat_err", mUpLoadMap);
            }
        }
    }

    /**
     * IC repair counterpart using code -7; like the hardware repair path it reports whenever the
     * schedule and repair flag allow, without checking isIcOtpOk.
     */
    void checkIcErrRepairReUpload(Context context) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        long icErrTime = System.currentTimeMillis();
        long uploadTime = BadBatteryManager.getIcErrRepairUploadTime(context, -1);
        int uploadCount = BadBatteryManager.getIcErrRepairDcsCount(context);
        if (icErrTime - uploadTime > 86400000 && uploadCount < 3 && BadBatteryManager.readReserveIcRepairFlag(context)) {
            BadBatteryManager.setIcErrRepairDcsCount(context, ++uploadCount);
            BadBatteryManager.setIcErrRepairUploadTime(context, icErrTime);
            Map<String, String> mUpLoadMap = new ArrayMap<>();
            boolean isManualInputTime = BadBatteryManager.readReserveInputTimeFlag(context);
            if (isManualInputTime) {
                mUpLoadMap.put("errcode_manual_input_time", "1");
            } else {
                mUpLoadMap.put("errcode_manual_input_time", "0");
            }
            mUpLoadMap.put("errcode_id", Integer.toString(-7));
            mUpLoadMap.put("errcode_currenttime", BadBatteryManager.getIcErrHappenTime(appContext));
            mUpLoadMap.put("errcode_secrecystatus", BadBatteryManager.isIcErrSet(appContext) ? "1" : "0");
            mUpLoadMap.put("ic_opt_value", Integer.toString(BadBatteryManager.getShortIcOtpValue()));
            for (Map.Entry<String, String> entry : mUpLoadMap.entrySet()) {
                Log.i(TAG, "checkIcErrRepairReUploadIfNeed " + entry.getKey() + ":" + entry.getValue());
            }
            PowerMonitorManager.getInstance(appContext);
            PowerMonitorManager.report(appContext, "20139", "id_bat_err", mUpLoadMap);
        }
    }

    /**
     * Reads the global device_provisioned setting; 0 or a missing value means setup has not
     * finished, which RecheckBatteryErrTask treats as the first-error case.
     */
    private boolean isDeviceProvisioned(Context context) {
        boolean ret;
        ContentResolver resolver = context.getContentResolver();
        ret = Settings.Global.getInt(resolver, "device_provisioned", 0) != 0;
        Log.i(TAG, "isDeviceProvisioned = " + ret);
        return ret;
    }

    /**
     * Returns false for a null context or when there is no active network, so every re-upload
     * method is skipped offline without touching its count or time.
     */
    private boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * Linear scan of the running services comparing the full class name exactly; an empty list
     * returns false before the loop.
     */
    public boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfos.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            if (runningServiceInfos.get(i).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the intent action; actions not listed fall through with no effect, apart from
     * appContext being updated.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive action = " + action);
        // Must come before any task is posted, because the tasks and re-upload methods read
        // appContext rather than a passed context.
        appContext = context;
        OplusPowerMonitorService powerMonitorService = OplusPowerMonitorService.getInstance(context);
        // On boot, either tells the service that bad-battery checking is off, or registers the
        // BadBatteryHardWareCheck entry and posts the recheck with an empty check time; the task's
        // finally block removes that entry again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (!isBadBatterySupported) {
                powerMonitorService.notifyBadBatteryCheck(false);
                return;
            }
            // Boot resets the flag that a config-update broadcast sets to true.
            BadBatteryManager.debugFlag = false;
            powerMonitorService.addTaskToCheckList("BadBatteryHardWareCheck");
            powerMonitorService.onStartBadBatteryCheck();
            RecheckBatteryErrTask task = new RecheckBatteryErrTask("");
            handler.postDelayed(task, 100);
        } else if ("oplus.intent.action.USB_HW_STATUS".equals(action)) {
            // Starts at -1 so that an exception reading the extra leads to the default branch and
            // an early return; a missing extra instead reads as 0.
            int plugType = -1;
            int msgId = 0;
            try {
                plugType = intent.getIntExtra("plug_type_extra", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // AC and USB plug types both map to message 5, unplugged (0) to message 6, and any
            // other type, such as wireless, sends nothing.
            switch (plugType) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                case BatteryManager.BATTERY_PLUGGED_USB:
                    msgId = 5;
                    break;
                case 0:
                    msgId = 6;
                    break;
                default:
                    return;
            }
            handler.sendEmptyMessageDelayed(msgId, 10);
        } else if ("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(action)) {
            ArrayList<String> mConfigList = null;
            try {
                mConfigList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean need_update_config = false;
            // Above API 22 the list must contain sys_bad_battery_config; older releases look for
            // sys_guardelf_config_list instead.
            String config2update = Build.VERSION.SDK_INT > 22 ? "sys_bad_battery_config" : "sys_guardelf_config_list";
            if (mConfigList != null) {
                need_update_config = mConfigList.contains(config2update);
            }
            // A null list or one without the chosen name leaves debugFlag and the service
            // untouched.
            if (need_update_config) {
                BadBatteryManager.debugFlag = true;
                powerMonitorService.notifyBadBatteryCheck(true);
            }
        } else if ("oplus.intent.action.BATTERY_HW_STATUS".equals(action)) {
            // Also ignored until the boot recheck has set sys.oplus.recheck_finish, so early
            // broadcasts cannot race the persisted flags it writes.
            if (!isBadBatterySupported) {
                return;
            }
            // A missing or unreadable extra counts as 1, which sends message 1.
            int status = 1;
            try {
                status = intent.getIntExtra("hw_status_extra", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!SystemPropertiesHelper.getBooleanProperty("sys.oplus.recheck_finish", false)) {
                return;
            }
            powerMonitorService.onStartBadBatteryCheck();
            // Status 1 sends message 1 and status 0 sends message 2; any other value sends
            // nothing, although onStartBadBatteryCheck has already been called.
            if (status == 1) {
                handler.sendEmptyMessageDelayed(1, 10);
            } else if (status == 0) {
                handler.sendEmptyMessageDelayed(2, 10);
            }
        } else if ("oplus.intent.action.BATTERY_IC_STATUS".equals(action)) {
            if (!isBadBatterySupported) {
                return;
            }
            // Same gating as the hardware status branch; IC status 1 sends message 3, 0 sends
            // message 4, and a missing extra counts as 1.
            int icstatus = 1;
            try {
                icstatus = intent.getIntExtra("ic_status_extra", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!SystemPropertiesHelper.getBooleanProperty("sys.oplus.recheck_finish", false)) {
                return;
            }
            powerMonitorService.onStartBadBatteryCheck();
            if (icstatus == 1) {
                handler.sendEmptyMessageDelayed(3, 10);
            } else if (icstatus == 0) {
                handler.sendEmptyMessageDelayed(4, 10);
            }
        } else if ("oplus.intent.action.BATTERY_SUPPER_VOOC_UPDATE".equals(action)) {
            int volt_min = 0;
            int volt_now = 0;
            try {
                volt_min = intent.getIntExtra("supper_vooc_volt_min", 0);
                volt_now = intent.getIntExtra("supper_vooc_volt_now", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The absolute gap between the two voltages: with volt_min 3900 and volt_now 4100 the
            // delta is 200, and a swapped pair gives the same value.
            int delta = Math.abs(volt_now - volt_min);
            // The upload threshold and the error threshold are checked independently, so one
            // broadcast can both upload a code-8 report and show the dialog, or either one alone.
            if (delta > BadBatteryManager.getSvUploadThreshold(context)) {
                Map<String, String> mUpLoadMap = new ArrayMap<>();
                mUpLoadMap.put("supper_vooc_delta_value", Integer.toString(delta));
                mUpLoadMap.put("supper_vooc_volt_min", Integer.toString(volt_min));
                mUpLoadMap.put("supper_vooc_volt_now", Integer.toString(volt_now));
                mUpLoadMap.put("errcode_id", Integer.toString(8));
                PowerMonitorManager.getInstance(appContext);
                PowerMonitorManager.report(appContext, "20139", "id_bat_err", mUpLoadMap);
            }
            if (delta > BadBatteryManager.getSvErrThreshold(context)) {
                // The dialog opens only when needWarnSvErr allows it; otherwise showErrDialog
                // returns without starting anything.
                showErrDialog(appContext, 8, BadBatteryManager.needWarnSvErr(appContext));
            }
        } else if ("oplus.intent.action.BATTERY_STATUS_MANUAL_CHECK".equals(action)) {
            // A manual check needs a non-empty check_time; the task's constructor then keeps it
            // only if it is exactly 12 digits.
            String checkTime = null;
            try {
                checkTime = intent.getStringExtra("check_time");
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(checkTime)) {
                return;
            }
            // Unlike the boot path, no BadBatteryHardWareCheck entry is added here, yet the task's
            // finally block still removes that entry and sets recheck_finish.
            powerMonitorService.onStartBadBatteryCheck();
            RecheckBatteryErrTask task = new RecheckBatteryErrTask(checkTime);
            handler.postDelayed(task, 100);
        } else if ("oplus.intent.action.CHECK_VBUS_FEEDBACK".equals(action)) {
            boolean forceUpload = false;
            try {
                forceUpload = intent.getBooleanExtra("forceUpload", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A negative cycle disables the feedback check; 0 makes the period zero, so every
            // broadcast uploads.
            int cycleDays = BadBatteryManager.getVbusFeedbackTime(context);
            if (cycleDays < 0) {
                return;
            }
            long lastuploadtime = System.currentTimeMillis() - BadBatteryManager.getUsbFeedbackTime(context);
            // The 24L literal forces long arithmetic: 7 days gives 7 * 24 * 60 * 60 * 1000 =
            // 604800000 ms, while a cycle above 24 days would overflow in int math.
            long checkperiod = cycleDays * 24L * 60 * 60 * 1000;
            // forceUpload skips only the period test; a negative cycle has already returned above.
            if (lastuploadtime < checkperiod && !forceUpload) {
                return;
            }
            powerMonitorService.addTaskToCheckList("BadBatteryVbusFeedBack");
            powerMonitorService.onStartBadBatteryCheck();
            PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "BadBatteryReceiver:checkusb_feedback");
            // The 25-second timeout covers the 6-second delay before VbusFeedbackUploadTask runs,
            // so the device stays awake until the node is read back; the lock is not released
            // explicitly.
            wl.acquire(25000);
            // Writing 1 to the node comes before the task is posted, and the task reads it back
            // six seconds later.
            BadBatteryManager.setVbusFeedbackNode(context, 1);
            VbusFeedbackUploadTask vbusfeedtask = new VbusFeedbackUploadTask();
            handler.postDelayed(vbusfeedtask, 6 * 1000);
        } else if ("oplus.intent.action.ACTION_OPLUS_UPLOADFCC".equals(action)) {
            // The FCC value travels in arg1 with what set to -1; a missing extra gives -1.
            Message msg = new Message();
            msg.what = -1;
            try {
                msg.arg1 = intent.getIntExtra("fcc", -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendMessageDelayed(msg, 10);
        } else if ("oplus.intent.action.USB_IMPEDANCE_STATUS".equals(action)) {
            // The impedance status is sent with the same what of -1 as the FCC branch, carrying
            // the extra in arg1 with -1 when it is missing.
            Message msg = new Message();
            msg.what = -1;
            try {
                msg.arg1 = intent.getIntExtra("usb_impedance_status_extra", -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Polls the hardware and IC error sources, reports newly seen errors (6, 7) and repairs (-6,
     * -7), and keeps the reserve flags and the persist.sys status and time properties in step with
     * what it found.
     */
    private class RecheckBatteryErrTask implements Runnable {
        String checkTime;

        /**
         * Any value that is not exactly 12 digits becomes "", which the run method treats as no
         * manual time, so the later substring calls on checkTime are always in range.
         */
        public RecheckBatteryErrTask(String checkTime) {
            this.checkTime = checkTime;
            if (this.checkTime != null && this.checkTime.length() == 12) {
                // matches() tests the whole string, so with the length check a value like
                // "12345678901a" is rejected while "123456789012" is kept.
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher isNum = pattern.matcher(this.checkTime);
                if (!isNum.matches()) {
                    this.checkTime = "";
                }
            } else {
                this.checkTime = "";
            }
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "ReCheckBatHwErrRunable begin after boot completed");
                // An unprovisioned device is treated as the first-error case, which records the
                // fixed default time string instead of the clock or the manual time.
                boolean isFirstErrTime = !isDeviceProvisioned(appContext);
                // Called only for its side effect when no hardware error time has been persisted;
                // the returned value is discarded.
                if (TextUtils.isEmpty(SystemPropertiesHelper.getStringProperty("persist.sys.hw_errTime", ""))) {
                    BadBatteryManager.getHwErrHappenTime(appContext);
                }
                if (TextUtils.isEmpty(SystemPropertiesHelper.getStringProperty("persist.sys.ic_errTime", ""))) {
                    BadBatteryManager.getIcErrHappenTime(appContext);
                }
                // Copies the persisted reserve flags into the status flag properties, writing only
                // when the value differs; the error flag wins, so the repair value -6 is written
                // only when the error flag is unset.
                if (BadBatteryManager.readReserveHwErrFlag(appContext)) {
                    if (!SystemPropertiesHelper.getStringProperty("persist.sys.hw_status_flag", "")
                            .equals(Integer.toString(6))) {
                        SystemPropertiesHelper.setProperty("persist.sys.hw_status_flag",
                                Integer.toString(6));
                    }
                } else if (BadBatteryManager.readReserveHwRepairFlag(appContext)) {
                    if (!SystemPropertiesHelper.getStringProperty("persist.sys.hw_status_flag", "")
                            .equals(Integer.toString(-6))) {
                        SystemPropertiesHelper.setProperty("persist.sys.hw_status_flag",
                                Integer.toString(-6));
                    }
                }
                if (BadBatteryManager.readReserveIcErrFlag(appContext)) {
                    if (!SystemPropertiesHelper.getStringProperty("persist.sys.ic_status_flag", "")
                            .equals(Integer.toString(7))) {
                        SystemPropertiesHelper.setProperty("persist.sys.ic_status_flag",
                                Integer.toString(7));
                    }
                } else if (BadBatteryManager.readReserveIcRepairFlag(appContext)) {
                    if (!SystemPropertiesHelper.getStringProperty("persist.sys.ic_status_flag", "")
                            .equals(Integer.toString(-7))) {
                        SystemPropertiesHelper.setProperty("persist.sys.ic_status_flag",
                                Integer.toString(-7));
                    }
                }
                Map<String, String> mHwErrMapMap = new ArrayMap<>();
                Map<String, String> mIcErrMap = new ArrayMap<>();
                // Each flag turns false once that source has produced a new-error report, which
                // stops it being checked again and keeps it out of the repair checks after the
                // loop.
                boolean needCheckHw = true;
                boolean needCheckIC = true;
                // i is incremented before the test, so the body runs for i = 1 through 8 and stops
                // early only when both sources have reported; there is no delay between passes.
                int i = 0;
                // Polls the error nodes up to 8 times
                while (true) {
                    i++;
                    String secrecyStatus = "0";
                    if (i > 8) {
                        break;
                    }
                    // A new hardware error is one the node reports while the reserve error flag is
                    // still unset; once the flag is set this test never passes again, so the same
                    // error is reported only once.
                    if (BadBatteryManager.readHwErrFromNode()
                            && !BadBatteryManager.readReserveHwErrFlag(appContext) && needCheckHw) {
                        String currentTime;
                        String tmpTime = "201801010000";
                        // The flag is written before the report, so an exception later in this
                        // block still leaves the error marked as seen.
                        BadBatteryManager.writeReserveHwErrFlag(appContext, true);
                        // Three cases decide the time: provisioned with no manual time uses the
                        // current clock, leaving tmpTime empty and the manual flag 0; otherwise
                        // the 12-digit string is cut into yyyy/MM/dd/HHmm pieces.
                        if (!isFirstErrTime && TextUtils.isEmpty(checkTime)) {
                            mHwErrMapMap.put("errcode_manual_input_time", secrecyStatus);
                            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
                            tmpTime = "";
                            currentTime = df.format(new Date(System.currentTimeMillis()));
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                        } else {
                            // A provisioned device with a manual time uses checkTime; an
                            // unprovisioned one keeps the fixed default even when checkTime is
                            // given, yet is still marked as manual input.
                            if (!isFirstErrTime) {
                                tmpTime = checkTime;
                            }
                            // For example a checkTime of "123456789012" becomes "1234/56/78/9012";
                            // the constructor guarantees 12 characters, so the substrings cannot
                            // go out of range.
                            currentTime = tmpTime.substring(0, 4) + "/" + tmpTime.substring(4, 6)
                                    + "/" + tmpTime.substring(6, 8) + "/" + tmpTime.substring(8, 12);
                            if (TextUtils.isEmpty(checkTime)) {
                                mHwErrMapMap.put("errcode_manual_input_time", secrecyStatus);
                                BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                            } else {
                                mHwErrMapMap.put("errcode_manual_input_time", "1");
                                BadBatteryManager.writeReserveInputTimeFlag(appContext, true);
                            }
                        }
                        mHwErrMapMap.put("errcode_id", Integer.toString(6));
                        mHwErrMapMap.put("errcode_currenttime", currentTime);
                        // A confidential build forces the secrecy status to "1"; otherwise it
                        // stays "0".
                        mHwErrMapMap.put("errcode_secrecystatus", AppFeatureUtil.isConfidentialVersion(appContext) ? "1" : secrecyStatus);
                        PowerMonitorManager.getInstance(appContext);
                        PowerMonitorManager.report(appContext, "20139", "id_bat_err", mHwErrMapMap);
                        // Records tmpTime, which is empty in the current-clock case, while the
                        // formatted currentTime goes to the persist.sys.hw_errTime property.
                        BadBatteryManager.recordHwErrTime(appContext, tmpTime);
                        SystemPropertiesHelper.setProperty("persist.sys.hw_status", Integer.toString(0));
                        SystemPropertiesHelper.setProperty("persist.sys.hw_errTime", currentTime);
                        for (Map.Entry<String, String> entry : mHwErrMapMap.entrySet()) {
                            Log.i(TAG, "readHwErrFromNode " + entry.getKey() + ":" + entry.getValue());
                        }
                        needCheckHw = false;
                    }
                    // The IC source uses the same rules as the hardware block but reads isIcOtpOk,
                    // the IC reserve flag and code 7, and also reports the short IC OTP value.
                    if (BadBatteryManager.isIcOtpOk()
                            && !BadBatteryManager.readReserveIcErrFlag(appContext) && needCheckIC) {
                        String currentTime;
                        String tmpTime = "201801010000";
                        BadBatteryManager.writeReserveIcErrFlag(appContext, true);
                        if (!isFirstErrTime && TextUtils.isEmpty(checkTime)) {
                            mIcErrMap.put("errcode_manual_input_time", secrecyStatus);
                            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
                            tmpTime = "";
                            currentTime = df.format(new Date(System.currentTimeMillis()));
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                        } else {
                            if (!isFirstErrTime) {
                                tmpTime = checkTime;
                            }
                            currentTime = tmpTime.substring(0, 4) + "/" + tmpTime.substring(4, 6)
                                    + "/" + tmpTime.substring(6, 8) + "/" + tmpTime.substring(8, 12);
                            if (TextUtils.isEmpty(checkTime)) {
                                mIcErrMap.put("errcode_manual_input_time", secrecyStatus);
                                BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                            } else {
                                mIcErrMap.put("errcode_manual_input_time", "1");
                                BadBatteryManager.writeReserveInputTimeFlag(appContext, true);
                            }
                        }
                        mIcErrMap.put("errcode_id", Integer.toString(7));
                        mIcErrMap.put("errcode_currenttime", currentTime);
                        mIcErrMap.put("errcode_secrecystatus", AppFeatureUtil.isConfidentialVersion(appContext) ? "1" : secrecyStatus);
                        mIcErrMap.put("ic_opt_value", Integer.toString(BadBatteryManager.getShortIcOtpValue()));
                        PowerMonitorManager.getInstance(appContext);
                        PowerMonitorManager.report(appContext, "20139", "id_bat_err", mIcErrMap);
                        BadBatteryManager.recordIcErrTime(appContext, tmpTime);
                        SystemPropertiesHelper.setProperty("persist.sys.ic_errTime", currentTime);
                        SystemPropertiesHelper.setProperty("persist.sys.ic_status", Integer.toString(0));
                        for (Map.Entry<String, String> entry : mIcErrMap.entrySet()) {
                            Log.i(TAG, "readIcErrFromNode " + entry.getKey() + ":" + entry.getValue());
                        }
                        needCheckIC = false;
                    }
                    // Both sources reported this run, so the remaining passes are skipped.
                    if (!needCheckIC && !needCheckHw) {
                        break;
                    }
                }
                String secrecyStatus = "0";
                // A repair is seen when no new error was reported this run, the node no longer
                // shows the error, and the reserve error flag says one was recorded before.
                if (needCheckHw && !BadBatteryManager.readHwErrFromNode() && BadBatteryManager.readReserveHwErrFlag(appContext)) {
                    String tmpTime = "201801010000";
                    String currentTime;
                    // The repair flag is set but the reserve error flag is left set, so the boot
                    // status sync above keeps writing 6 and this repair report can repeat on later
                    // runs.
                    BadBatteryManager.writeReserveHwRepairFlag(appContext, true);
                    if (!isFirstErrTime && TextUtils.isEmpty(checkTime)) {
                        mHwErrMapMap.put("errcode_manual_input_time", secrecyStatus);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
                        tmpTime = "";
                        currentTime = df.format(new Date(System.currentTimeMillis()));
                        BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                    } else {
                        if (!isFirstErrTime) {
                            tmpTime = checkTime;
                        }
                        currentTime = tmpTime.substring(0, 4) + "/" + tmpTime.substring(4, 6) + "/" +
                                tmpTime.substring(6, 8) + "/" + tmpTime.substring(8, 12);
                        if (TextUtils.isEmpty(checkTime)) {
                            mHwErrMapMap.put("errcode_manual_input_time", secrecyStatus);
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                        } else {
                            mHwErrMapMap.put("errcode_manual_input_time", "1");
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, true);
                        }
                    }
                    mHwErrMapMap.put("errcode_id", Integer.toString(-6));
                    mHwErrMapMap.put("errcode_currenttime", currentTime);
                    mHwErrMapMap.put("errcode_secrecystatus", AppFeatureUtil.isConfidentialVersion(appContext) ? "1" : secrecyStatus);
                    PowerMonitorManager.getInstance(appContext);
                    PowerMonitorManager.report(appContext, "20139", "id_bat_err", mHwErrMapMap);
                    BadBatteryManager.recordHwErrTime(appContext, tmpTime);
                    for (Map.Entry<String, String> entry : mHwErrMapMap.entrySet()) {
                        Log.i(TAG, "!readHwErrFromNode " + entry.getKey() + ":" + entry.getValue());
                    }
                    SystemPropertiesHelper.setProperty("persist.sys.hw_errTime", currentTime);
                    // Status 1 here marks the repaired state, while 0 was written when the error
                    // was first reported.
                    SystemPropertiesHelper.setProperty("persist.sys.hw_status", Integer.toString(1));
                }
                // IC repair mirrors the hardware repair block, with code -7, status 1 and the OTP
                // value added.
                if (needCheckIC && !BadBatteryManager.isIcOtpOk() && BadBatteryManager.readReserveIcErrFlag(appContext)) {
                    String tmpTime = "201801010000";
                    String currentTime;
                    BadBatteryManager.writeReserveIcRepairFlag(appContext, true);
                    if (!isFirstErrTime && TextUtils.isEmpty(checkTime)) {
                        mIcErrMap.put("errcode_manual_input_time", secrecyStatus);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
                        tmpTime = "";
                        currentTime = df.format(new Date(System.currentTimeMillis()));
                        BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                    } else {
                        if (!isFirstErrTime) {
                            tmpTime = checkTime;
                        }
                        currentTime = tmpTime.substring(0, 4) + "/" + tmpTime.substring(4, 6) + "/" +
                                tmpTime.substring(6, 8) + "/" + tmpTime.substring(8, 12);
                        if (TextUtils.isEmpty(checkTime)) {
                            mIcErrMap.put("errcode_manual_input_time", secrecyStatus);
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, false);
                        } else {
                            mIcErrMap.put("errcode_manual_input_time", "1");
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, true);
                        }
                    }
                    mIcErrMap.put("errcode_id", Integer.toString(-7));
                    mIcErrMap.put("errcode_currenttime", currentTime);
                    mIcErrMap.put("errcode_secrecystatus", AppFeatureUtil.isConfidentialVersion(appContext) ? "1" : secrecyStatus);
                    mIcErrMap.put("ic_opt_value", Integer.toString(BadBatteryManager.getShortIcOtpValue()));
                    PowerMonitorManager.getInstance(appContext);
                    PowerMonitorManager.report(appContext, "20139", "id_bat_err", mIcErrMap);
                    BadBatteryManager.recordIcErrTime(appContext, tmpTime);
                    for (Map.Entry<String, String> entry : mIcErrMap.entrySet()) {
                        Log.i(TAG, "!readIcErrFromNode " + entry.getKey() + ":" + entry.getValue());
                    }
                    SystemPropertiesHelper.setProperty("persist.sys.ic_errTime", currentTime);
                    SystemPropertiesHelper.setProperty("persist.sys.ic_status", Integer.toString(1));
                }
                // With a manual time, a source whose error or repair flag is set but which
                // produced no report this run is reported again with the manual time.
                if (!TextUtils.isEmpty(checkTime)) {
                    if (BadBatteryManager.readReserveHwErrFlag(appContext) || BadBatteryManager.readReserveHwRepairFlag(appContext)) {
                        if (mHwErrMapMap.isEmpty()) {
                            // When both flags are set the error flag wins, so the code is 6 rather
                            // than -6.
                            int errcode = BadBatteryManager.readReserveHwErrFlag(appContext) ? 6 : -6;
                            String currentTime = checkTime.substring(0, 4) + "/" +
                                    checkTime.substring(4, 6) + "/" +
                                    checkTime.substring(6, 8) + "/" +
                                    checkTime.substring(8, 12);
                            mHwErrMapMap.put("errcode_manual_input_time", "1");
                            mHwErrMapMap.put("errcode_id", Integer.toString(errcode));
                            mHwErrMapMap.put("errcode_currenttime", currentTime);
                            mHwErrMapMap.put("errcode_secrecystatus", AppFeatureUtil.isConfidentialVersion(appContext) ? "1" : secrecyStatus);
                            PowerMonitorManager.getInstance(appContext);
                            PowerMonitorManager.report(appContext, "20139", "id_bat_err", mHwErrMapMap);
                            BadBatteryManager.recordHwErrTime(appContext, checkTime);
                            for (Map.Entry<String, String> entry : mHwErrMapMap.entrySet()) {
                                Log.i(TAG, "manual input time readHwErrFromNode " + entry.getKey() + ":" + entry.getValue());
                            }
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, true);
                            SystemPropertiesHelper.setProperty("persist.sys.hw_errTime", currentTime);
                        }
                    }
                    if (BadBatteryManager.readReserveIcErrFlag(appContext) || BadBatteryManager.readReserveIcRepairFlag(appContext)) {
                        if (mIcErrMap.isEmpty()) {
                            // Same rule for the IC source: 7 when the IC error flag is set,
                            // otherwise -7 from the repair flag.
                            int errcode = BadBatteryManager.readReserveIcErrFlag(appContext) ? 7 : -7;
                            String currentTime = checkTime.substring(0, 4) + "/" +
                                    checkTime.substring(4, 6) + "/" +
                                    checkTime.substring(6, 8) + "/" +
                                    checkTime.substring(8, 12);
                            mIcErrMap.put("errcode_manual_input_time", "1");
                            mIcErrMap.put("errcode_id", Integer.toString(errcode));
                            mIcErrMap.put("errcode_currenttime", currentTime);
                            mIcErrMap.put("errcode_secrecystatus", AppFeatureUtil.isConfidentialVersion(appContext) ? "1" : secrecyStatus);
                            mIcErrMap.put("ic_opt_value", Integer.toString(BadBatteryManager.getShortIcOtpValue()));
                            PowerMonitorManager.getInstance(appContext);
                            PowerMonitorManager.report(appContext, "20139", "id_bat_err", mIcErrMap);
                            BadBatteryManager.recordIcErrTime(appContext, checkTime);
                            for (Map.Entry<String, String> entry : mIcErrMap.entrySet()) {
                                Log.i(TAG, "manual input time readIcErrFromNode " + entry.getKey() + ":" + entry.getValue());
                            }
                            BadBatteryManager.writeReserveInputTimeFlag(appContext, true);
                            SystemPropertiesHelper.setProperty("persist.sys.ic_errTime", currentTime);
                        }
                    }
                }
                // Reached only when no exception was thrown; the finally block below runs in every
                // case.
                SystemPropertiesHelper.setProperty("persist.sys.first_errTime", "false");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Set even after an exception, so the HW and IC status broadcasts are accepted
                // from here on, and the check-list entry is removed whichever path posted this
                // task.
                SystemPropertiesHelper.setProperty("sys.oplus.recheck_finish", "true");
                OplusPowerMonitorService.getInstance(appContext).removeTaskToCheckList("BadBatteryHardWareCheck");
            }
        }
    }
}
