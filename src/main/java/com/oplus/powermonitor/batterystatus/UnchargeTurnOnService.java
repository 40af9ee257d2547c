/*
 * Watches battery-change broadcasts for the current user and files two one-time power-monitor
 * reports. The first broadcast that shows the device unplugged sends one report, and the first
 * that shows it plugged in sends the other. onCreate registers the inner receiver, and each
 * broadcast refreshes the shared battery fields and timestamps. At most one report is sent per
 * broadcast, guarded by the two reported flags. Once both flags are set, the receiver unregisters
 * itself and clears its reference so onDestroy does not unregister it a second time.
 */
package com.oplus.powermonitor.batterystatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.powermonitor.tools.PowerMonitorManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class UnchargeTurnOnService extends Service {
    private String logTag = "OplusPowerMonitor";

    /**
     * Last values read from the battery broadcast. Absent extras fall back to 0, so a missing plug
     * extra is treated as not charging.
     */
    private int plugged = 0;
    private int level = 0;
    private int voltage = 0;
    private int temperature = 0;
    private boolean charging = false;
    private String turnOnTime;
    private String timeZoneInfo;
    /**
     * Each flag is set just before its report is sent, so each report goes out at most once per
     * service instance.
     */
    private boolean firstChargingReported = false;
    private boolean noChargingReported = false;

    BatteryChangeReceiver batteryReceiver;
    private Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        batteryReceiver = new BatteryChangeReceiver();
        IntentFilter batteryReceiverFilter = new IntentFilter();
        batteryReceiverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
        // once and the first report does not wait for a change.
        registerReceiverAsUser(batteryReceiver, UserHandle.CURRENT, batteryReceiverFilter, null, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    public class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Later reports use the receiver's context rather than the service itself.
            appContext = context;
            if (Intent.ACTION_BATTERY_CHANGED.equals(intentAction)) {
                plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                // The time is recomputed on every broadcast, so the value reported is the time of
                // the broadcast that triggers the report, not of service start.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
                turnOnTime = sDateFormat.format(System.currentTimeMillis());
                TimeZone timeZone = TimeZone.getDefault();
                timeZoneInfo = timeZone.getID() + "  " + timeZone.getDisplayName(false, TimeZone.SHORT);
                Log.d(logTag, Integer.toString(plugged));
                // Any nonzero plug source counts as charging.
                if (plugged == 0) {
                    charging = false;
                    Log.d(logTag, Integer.toString(plugged));
                } else{
                    charging = true;
                }
            }


            // Example: the service starts on battery and sends the no-charging report with
            // TurnOnTime; plugging in later sends the charging report, which carries timeZone
            // instead.
            if (charging == false && noChargingReported == false) {
                noChargingReported = true;
                Map<String, String> msg = new HashMap<String, String>();
                msg.put("batteryPlugged", Integer.toString(plugged));
                msg.put("batteryLevel", Integer.toString(level));
                msg.put("batteryVoltage", Integer.toString(voltage));
                msg.put("batteryTemperature", Integer.toString(temperature));
                msg.put("TurnOnTime", turnOnTime);
                PowerMonitorManager.getInstance(appContext);
                PowerMonitorManager.report(appContext, "20139", "id_nocharging_turnon", msg);
                for (Map.Entry<String, String> entry : msg.entrySet()) {
                    Log.d(logTag, "message " + entry.getKey() + ":" + entry.getValue());
                }
            } else if (charging == true && firstChargingReported == false) {
                firstChargingReported = true;
                Map<String, String> msg = new HashMap<String, String>();
                msg.put("batteryPlugged", Integer.toString(plugged));
                msg.put("batteryLevel", Integer.toString(level));
                msg.put("batteryVoltage", Integer.toString(voltage));
                msg.put("batteryTemperature", Integer.toString(temperature));
                msg.put("timeZone", timeZoneInfo);
                PowerMonitorManager.getInstance(appContext);
                PowerMonitorManager.report(appContext, "20139", "id_firstcharging_turnon", msg);
                for (Map.Entry<String, String> entry : msg.entrySet()) {
                    Log.d(logTag, "message " + entry.getKey() + ":" + entry.getValue());
                }
            }

            // With both reports sent there is nothing left to watch, so the receiver stops
            // listening.
            if (firstChargingReported==true && noChargingReported==true) {
                if (batteryReceiver != null) {
                    unregisterReceiver(batteryReceiver);
                    // Already unregistered; keep onDestroy and later broadcasts from unregistering again
                    batteryReceiver = null;
                }
            }
        }
    }
}
