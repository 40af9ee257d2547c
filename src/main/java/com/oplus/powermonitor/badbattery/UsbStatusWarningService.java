/*
 * Warns about an abnormal USB port. Each start intent carries a hardware status. A warning status
 * makes the worker-thread handler show a non-cancelable system alert, vibrate, post a
 * non-clearable notification and arm an exact alarm for the next check; any other status makes it
 * dismiss the dialog and cancel the alarm. The first warning saves its start times and port
 * readings in the badbattery preferences, and once the status returns to 0 they are reported as an
 * event and reset. The lock guards the status fields and texts shared by onStartCommand and
 * configuration changes.
 */
package com.oplus.powermonitor.badbattery;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;

import com.oplus.powermonitor.R;
import com.oplus.powermonitor.tools.PowerMonitorManager;
import com.oplus.powermonitor.tools.ReflectionHelper;

import java.util.HashMap;
import java.util.Map;

public class UsbStatusWarningService extends Service {
    private final static String LOG_TAG = UsbStatusWarningService.class.getSimpleName();

    static String getLogTag() {
        return LOG_TAG;
    }
    /**
     * Both delays are in milliseconds once the handler sets them; the initial 60 is replaced
     * before either is used.
     */
    long warningDelay = 60;
    private long idleDelay = 60;
    /**
     * Paired with the tag usb_warning_notification_tag, so each notify replaces the earlier
     * warning and cancel removes it.
     */
    private int notificationId = 101;
    private NotificationManagerCompat notificationManager;
    private String title = "";//title will be changed
    private String message = "";//meesage will be changed
    /**
     * Compared with msg.arg1 in message 1; the PendingIntents use the same value, 100, as their
     * request code.
     */
    int alarmRequestCode = 100;
    /**
     * Scales the BadBatteryManager interval and fuzz values: a value of 60 gives a 60000 ms alarm
     * delay.
     */
    private Long delayUnit = 1000L;
    /**
     * Bit 0 or bit 1 of hwStatus asks for a warning, and bit 1 also selects the texts. A value of
     * 0 counts as normal for cancelling the notification and uploading the event.
     */
    int hwStatus;
    int otgOnline;
    int plugType;
    Context context;
    /**
     * Created in onCreate; onStartCommand and onConfigurationChanged hold it while reading status
     * fields and refreshing texts.
     */
    Object lock;
    /**
     * Runs on workerThread's looper, so dialog, vibration, notification and alarm work happens
     * there rather than on the thread that calls the lifecycle methods.
     */
    WarningHandler handler;
    private HandlerThread workerThread;
    /**
     * Set by refreshTexts when the title or message changes, and cleared when showWarningDialog
     * rebuilds the dialog.
     */
    boolean textChanged;
    AlertDialog dialog;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver periodicCheckReceiver = new UsbStatusCheckReceiver(this);

    /**
     * Not support binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when a configuration changed happens.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reloads the strings for the new configuration, such as a new locale. A dialog already
        // showing keeps its old text until the next showWarningDialog.
        synchronized (lock) {
            refreshTexts(hwStatus, plugType, otgOnline);
        }
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate v1.1");

        super.onCreate();

        // The texts, preferences and system services below are all reached through this field.
        context = this;
        title = context.getResources().getString(R.string.usb_dialog_title_unplug);
        message = context.getResources().getString(R.string.usb_port_abnormal_warning_msg);
        lock = new Object();
        notificationManager = NotificationManagerCompat.from(this);
        // The thread must be started before its looper is read for the handler.
        workerThread = new HandlerThread("work");
        workerThread.start();
        handler = new WarningHandler(context, workerThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("oplus.intent.action.ACTION_PERIODIC_USB_CHECK");
        // Registered for the current user with no sender permission required.
        context.registerReceiverAsUser(periodicCheckReceiver, UserHandle.CURRENT, filter, null, null);
    }

    /**
     * Called when the service is destroying.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "onDestroy");

        unregisterReceiver(periodicCheckReceiver);
        // Removes the notification only when the last status was 0.
        cancelNotification();
        cancelUsbCheckAlarm(context);
        // This also runs uploadAbnormalEvent, so a finished warning is reported before the service
        // goes away.
        dismissWarningDialog();
        // quitSafely lets messages already due run before the thread stops.
        workerThread.quitSafely();
    }

    /**
     * Called when new clients bind after all of them had unbound.
     */
    @Override
    public void onRebind(Intent intent) {
        Log.d(LOG_TAG, "onRebind");

        super.onRebind(intent);
    }

    /**
     * Legacy start callback; only logs.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(LOG_TAG, "onStart");

        super.onStart(intent, startId);
    }

    /**
     * Called when the service is started for a specific intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        synchronized (lock) {
            // A null intent changes nothing and posts no message.
            if (intent != null) {
                hwStatus = intent.getIntExtra("usb_hw_status_extra", 0);
                otgOnline = intent.getIntExtra("otg_online_extra", 0);
                plugType = intent.getIntExtra("plug_type_extra", 0);
                SharedPreferences sharedPref = context.getSharedPreferences("badbattery", Context.MODE_PRIVATE);

                int last_plug_type = sharedPref.getInt("plug_type", 0);
                long warn_warn_start_time = sharedPref.getLong("warn_start_time", 0);

                // The plug type is stored once per warning: only while a start time is saved and
                // no plug type is stored yet. For example, after a warning is recorded, an intent
                // with plugType 2 stores 2, and a later 3 leaves it at 2.
                if (warn_warn_start_time != 0 && 0 == last_plug_type && 0 != plugType) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("plug_type", plugType);
                    editor.apply();
                    editor.commit();
                }

                Log.d(LOG_TAG,"USB_HW_STATUS:" + hwStatus + otgOnline + plugType);

                // Texts are refreshed before message 0 so the dialog and notification use them. A
                // non-warning status posts message 1 with arg1 0, which clears everything without
                // re-arming the alarm.
                if (isWarningNeeded()) {
                    refreshTexts(hwStatus, plugType, otgOnline);
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }

            // If the process is killed, the last intent is delivered again, which restores the
            // status.
            return START_REDELIVER_INTENT;
        }
    }

    /**
     * Called when all clients have disconnected.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "onUnbind");

        return super.onUnbind(intent);
    }

    class WarningHandler extends Handler {
        public WarningHandler(Context context ,Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // If a warning is already recorded, its first start time is kept.
                    recordWarnStart();
                    showWarningDialog(true);
                    // Vibration needs USB connected or bit 0 set, so bit 1 alone with USB
                    // disconnected stays silent.
                    if (isUsbConnected(context) || (hwStatus & 0x1) != 0) {// vibrate for one second
                        vibrate(1000);
                    }
                    showNotification();
                    // Re-arms the periodic-check alarm; for example, an interval of 60 fires 60000
                    // ms from now.
                    warningDelay = BadBatteryManager.getUsbTempWarnInterval(context) * delayUnit;
                    scheduleUsbCheckAlarm(context, warningDelay);
                    break;
                case 1:
                    cancelNotification();
                    dismissWarningDialog();
                    cancelUsbCheckAlarm(context);
                    // Only a message whose arg1 equals alarmRequestCode (100) re-arms the alarm
                    // with the fuzz delay; messages from onStartCommand carry 0.
                    if (msg.arg1 == alarmRequestCode) {
                        idleDelay = BadBatteryManager.getUsbTempWarnFuzz(context) * delayUnit;
                        scheduleUsbCheckAlarm(context, idleDelay);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With bit 1 set, the texts depend on whether power is plugged in: plugged asks the user to
     * unplug, unplugged asks them to clean the port. For example, hwStatus 2 while unplugged picks
     * the clean title and liquid message, and hwStatus 1 picks the generic abnormal texts.
     */
    final void refreshTexts(int hwStatus, int plug_type, int otg_online) {
        String uTitle;
        String uMessage;

        if ((hwStatus & 2) != 0) {
            if (BadBatteryManager.isPluggedIn()) {
                uTitle = context.getResources().getString(R.string.usb_dialog_title_unplug);
                uMessage = context.getResources().getString(R.string.usb_dialog_warning_msg_unplug);
            } else {
                uTitle = context.getResources().getString(R.string.usb_dialog_title_clean);
                uMessage = context.getResources().getString(R.string.liquid_detected_warning_unplug);
            }
        } else {
            uTitle = context.getResources().getString(R.string.usb_dialog_title_unplug);
            uMessage = context.getResources().getString(R.string.usb_port_abnormal_warning_msg);
        }

        // Texts are compared by value, so a refresh that yields the same strings leaves
        // textChanged as it was.
        if (!uTitle.equals(title) || !uMessage.equals(message)) {
            title = uTitle;
            message = uMessage;
            textChanged = true;
        }
    }

    void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    private void cancelUsbCheckAlarm(Context context) {
        Log.d(LOG_TAG, "cancelAlarmUsbCheck");

        // Matches the scheduled PendingIntent by component, action and request code 100, which
        // cancel needs to find the alarm.
        Intent intent = new Intent(context, UsbStatusReceiver.class);
        intent.setAction("oplus.intent.action.ACTION_PERIODIC_USB_CHECK");
        PendingIntent sender = PendingIntent.getBroadcast(context, 100, intent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(sender);
        } else
            Log.d(LOG_TAG,"alarmManager IS NULL ");
    }

    final void scheduleUsbCheckAlarm(Context context, long delay) {
        Log.d(LOG_TAG,"scheduleAlarmUsbCheck delay:" + delay);

        Intent intent = new Intent(context, UsbStatusReceiver.class);
        intent.setAction("oplus.intent.action.ACTION_PERIODIC_USB_CHECK");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    100, intent, PendingIntent.FLAG_IMMUTABLE);
            // ELAPSED_REALTIME_WAKEUP wakes the device at the set time. Setting an alarm with an
            // equal PendingIntent replaces the earlier one, so only one check is ever pending.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        } else
            Log.d(LOG_TAG,"alarmManager IS NULL ");
    }

    /**
     * With forceUpdate false, a dialog that is showing is kept. Every other call builds and shows
     * a new dialog, and with forceUpdate true or changed text the showing one is dismissed first.
     */
    void showWarningDialog(boolean forceUpdate) {
        if (!forceUpdate && dialog != null && dialog.isShowing()) {
            Log.d(LOG_TAG,"forceUpdate = " + forceUpdate);
            return;
        }
        if (textChanged || forceUpdate) {
            textChanged = false;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // Any failure while building or showing is printed and swallowed, so the warning may
        // appear only as a notification.
        try {
            ReflectionHelper.getFieldValue(null, "oplus.R$style", "Theme_OPLUS_Dialog_Alert");
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new UsbStatusPositiveClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, new UsbStatusNegativeClickListener(this));
            dialog = builder.create();
            // The dialog is not cancelable, so back presses and outside touches leave it open;
            // only its buttons or dismissWarningDialog close it.
            dialog.setCancelable(false);
            // A system alert window type lets a service with no activity show the dialog, and the
            // flag shows it over the lock screen too.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            dialog.setOnDismissListener(new UsbStatusDismissListener(this));
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-zero status keeps the warning notification even when no warning is needed.
     */
    private void cancelNotification() {
        if (notificationManager != null && hwStatus == 0) {
            notificationManager.cancel("usb_warning_notification_tag", notificationId);
        }
    }

    final boolean isUsbConnected(Context context) {
        if (context == null) {
            return false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");
        // A null receiver returns the last sticky USB_STATE intent without registering anything;
        // if there is none, the result is false.
        Intent usb_state = context.registerReceiver(null, filter);
        boolean usb_connected = false;

        if (usb_state != null) {
            usb_connected = usb_state.getBooleanExtra("connected",false);
        }

        Log.d(LOG_TAG, "isUsbConnected=" + usb_connected);
        return usb_connected;
    }

    final boolean isWarningNeeded() {
        Log.d(LOG_TAG,"check usb status:" + hwStatus + otgOnline + plugType);
        boolean mUsbTempWarnSwitch = BadBatteryManager.getUsbTempWarnSwitch(context);
        // The negative check comes first, so -1, which has bit 0 set, still gives false. With the
        // switch on, hwStatus 2 gives true and hwStatus 4 gives false.
        if (hwStatus < 0) {
            return false;
        } else if (!mUsbTempWarnSwitch) {
            Log.d(LOG_TAG, "warning setting is off");
            return false;
        } else {
            Log.d(LOG_TAG, "warning setting is on");
            return (hwStatus & 1) != 0 || (hwStatus & 2) != 0;
        }
    }

    private void dismissWarningDialog() {
        if (dialog != null && dialog.isShowing()) {
            Log.e(LOG_TAG, "dissmiss Alert dialog");
            dialog.dismiss();
            dialog = null;
        }

        // This runs even when no dialog was showing; uploadAbnormalEvent decides for itself
        // whether to report.
        uploadAbnormalEvent();
    }

    final void recordWarnStart() {
        SharedPreferences sharedPref = context.getSharedPreferences("badbattery", Context.MODE_PRIVATE);
        long warn_warn_start_time = sharedPref.getLong("warn_start_time", 0);

        // Only the first warning saves its start, so later warnings keep the original times and
        // readings. Elapsed time measures the duration, and wall-clock time goes into the report.
        if (warn_warn_start_time == 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("warn_start_time", SystemClock.elapsedRealtime());
            editor.putLong("warn_start_utc_time", System.currentTimeMillis());
            editor.putInt("usb_status", hwStatus);

            editor.putInt("usb_ntcVoltl ", BadBatteryManager.getUsbTempVoltL());
            editor.putInt("usb_ntcVoltr", BadBatteryManager.getUsbTempVoltR());
            editor.apply();
            editor.commit();
        }
    }

    private void showNotification() {
        NotificationCompat.Builder notificationBuilder = null;

        // Channels exist only from Android O onward; creating a channel with an existing id does
        // not add another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "oplus_power_monitor_usb_warning";
            String channelName = "OplusPowerMonitor usb warning";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        notificationBuilder.setContentTitle(title).setContentText(message).setSmallIcon(android.R.drawable.ic_dialog_alert);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        style.setBigContentTitle(title);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setStyle(style);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setCategory (Notification.CATEGORY_SYSTEM);
        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the notification from being cleared by the user.
        notification.flags = Notification.FLAG_NO_CLEAR;

        notificationManager.notify("usb_warning_notification_tag", notificationId, notification);
    }

    private void uploadAbnormalEvent() {
        int last_plug_type;
        SharedPreferences sharedPref = context.getSharedPreferences("badbattery", Context.MODE_PRIVATE);
        long warn_warn_start_time = sharedPref.getLong("warn_start_time", 0);
        long warn_warn_start_utc_time = sharedPref.getLong("warn_start_utc_time", 0);
        int last_hw_status = sharedPref.getInt("usb_status", 0);
        last_plug_type = sharedPref.getInt("plug_type", 0);
        int usb_ntcVoltl = sharedPref.getInt("usb_ntcVoltl ", 0);
        int usb_ntcVoltr = sharedPref.getInt("usb_ntcVoltr", 0);

        //upload abnormal events
        if (hwStatus == 0 && warn_warn_start_time > 0) {
            // Reports only once the status is back to 0 after a recorded warning. For example, a
            // start at 50000 ms elapsed and a current elapsed time of 170000 gives deltaTime
            // 120000.
            long delta_time = SystemClock.elapsedRealtime() - warn_warn_start_time;
            Map<String, String> dmap = new HashMap<String, String>();
            Log.d(LOG_TAG, "upload USB abnormal events");
            dmap.put("usbStatus", Integer.toString(last_hw_status));
            dmap.put("PlugType", Integer.toString(last_plug_type));
            dmap.put("StartWarnUtcTime", DateFormat.format("yyyy-MM-dd-HH-mm-ss", warn_warn_start_utc_time).toString());
            dmap.put("deltaTime", Long.toString(delta_time));
            dmap.put("usb_ntcVoltl ", Integer.toString(usb_ntcVoltl));
            dmap.put("usb_ntcVoltr", Integer.toString(usb_ntcVoltr));
            PowerMonitorManager temp_inst = PowerMonitorManager.getInstance(context);
            PowerMonitorManager.report(context, "20139", "id_usb_temp_high", dmap);
            // Zeroing the keys ends the warning record, so this report isn't sent again and the
            // next warning saves fresh values.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("warn_start_time", 0);
            editor.putLong("warn_start_utc_time", 0);
            editor.putInt("usb_status", 0);
            editor.putInt("plug_type", 0);

            editor.putInt("usb_ntcVoltl ", 0);
            editor.putInt("usb_ntcVoltr", 0);
            editor.apply();
            editor.commit();
        }
    }
}
