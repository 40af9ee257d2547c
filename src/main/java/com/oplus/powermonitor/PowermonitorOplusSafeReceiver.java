/*
 * Handles broadcasts by branching on the action. One action clears stored battery error codes and
 * reports the outcome in a system property. Two actions forward to the power monitor service
 * singleton to dump present stats or to save a log, and one builds a suspend record from intent
 * extras for that service. Two more actions share code that copies a folder to external storage.
 * Each handled branch returns, and other actions fall through unhandled.
 */
package com.oplus.powermonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.badbattery.BadBatteryManager;
import com.oplus.powermonitor.powerstats.DiagnosticProcessController;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;

public class PowermonitorOplusSafeReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("PowermonitorOplusSafeReceiver", "onReceive action = " + action);
        if ("oplus.intent.action.ACTION_ERR_CODE".equals(action)) {
            String stringExtra = "";
            // If reading the extra throws, stringExtra stays "" and nothing is cleared; a missing
            // extra gives null, which also skips clearing.
            try {
                stringExtra = intent.getStringExtra("extra");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("clear_errcode".equals(stringExtra)){
                // Zeroes twelve single reserve slots at fixed offsets, then clears the reserve
                // flags and the stored preferences.
                BadBatteryManager.writeReserveData(context, -1046528, 0);
                BadBatteryManager.writeReserveData(context, -1046508, 0);
                BadBatteryManager.writeReserveData(context, -1046460, 0);
                BadBatteryManager.writeReserveData(context, -1046456, 0);
                BadBatteryManager.writeReserveData(context, -1046452, 0);
                BadBatteryManager.writeReserveData(context, -1046428, 0);
                BadBatteryManager.writeReserveData(context, -1046424, 0);
                BadBatteryManager.writeReserveData(context, -1046408, 0);
                BadBatteryManager.writeReserveData(context, -1046404, 0);
                BadBatteryManager.writeReserveData(context, -1046520, 0);
                BadBatteryManager.writeReserveData(context, -1046440, 0);
                BadBatteryManager.writeReserveData(context, -1046412, 0);

                BadBatteryManager.clearReserveFlags(context);
                BadBatteryManager.clearPreferences(context);

                // Zeroes ten more slots spaced 4 apart: i = 0 gives offset -1046504 and i = 9
                // gives -1046468.
                for (int i = 0; i < 10; i++) {
                    BadBatteryManager.writeReserveData(context, -1046504 + (i * 4), 0);
                }

                SystemPropertiesHelper.setProperty("persist.sys.errmsg", "-1");
                SystemPropertiesHelper.setProperty("persist.sys.msgSend", "0");

                // Reads back the first cleared slot; the result is "fail" only when it equals the
                // fixed constant, and any other value, 0 included, reports "success" in
                // sys.clear_errcode.
                int readReserveData = BadBatteryManager.readReserveData(context, -1046528);
                String result = readReserveData != 398067975 ? "success" : "fail";
                SystemProperties.set("sys.clear_errcode", result);
            }
            // Returns for this action whatever the extra held.
            return;
        }
        // BatteryStatsParser2 asks for a fresh battery stats log with this broadcast and waits for
        // the new archive that the present stats dump writes.
        if ("oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED".equals(action)) {
            OplusPowerMonitorService.getInstance(context).dumpPresentStats();
            return;
        }
        if (DiagnosticProcessController.ACTION_OPLUS_POWER_STANDBY_CURRENT.equals(action)) {
            // Missing extras become 0; Duration is converted to hours by DateTimeUtils.getHours
            // and narrowed to float, and the suspend and average doubles are narrowed to float as
            // well.
            SuspendRecord record = new SuspendRecord(intent.getLongExtra("OffTime", 0),
                    (float) DateTimeUtils.getHours(intent.getLongExtra("Duration", 0)),
                    (float) intent.getDoubleExtra("Suspend", 0), intent.getIntExtra("Reason", 0),
                    (float) intent.getDoubleExtra("Average", 0));
            OplusPowerMonitorService.getInstance(context).onStandbyCurrentDump(record);
            return;
        }
        if ("oplus.intent.action.ACTION_OPLUS_STANDBY_SAVE_LOG".equals(action)) {
            // Passes false as the first argument, a reason that defaults to 0, and extraInfo,
            // which is null when absent.
            OplusPowerMonitorService.getInstance(context).onSaveAndroidLog(false,
                    intent.getIntExtra("reason", 0), intent.getStringExtra("extraInfo"));
            return;
        }
        if (ACTION_OPTIONS_THERMAL_HISTORY.equals(intent.getAction()) || ACTION_OPTIONS_BATTERY_HISTORY_TO_SD.equals(intent.getAction())) {
            String savePath = null;
            String saveToPath = null;
            try {
                savePath = intent.getStringExtra("save_path");
                saveToPath = intent.getStringExtra("save_to_path");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a source path there is nothing to copy.
            if (TextUtils.isEmpty(savePath)) {
                return;
            }
            // A missing destination falls back to a fixed subfolder name.
            if (TextUtils.isEmpty(saveToPath)) {
                saveToPath = "opluspowermonitor";
            }
            // The destination is the external storage root joined with the subfolder, for example
            // "logs" gives "<external root>/logs".
            String targetDir = Environment.getExternalStorageDirectory().getPath() + "/" + saveToPath;
            FileTools.copyFolder(new File(savePath), new File(targetDir));
        }
    }
    private static final String ACTION_OPTIONS_THERMAL_HISTORY = "oplus.intent.action.ACTION_OPLUS_SAVE_THERMAL_HISTORY";
    private static final String ACTION_OPTIONS_BATTERY_HISTORY_TO_SD = "oplus.intent.action.ACTION_OPLUS_SAVE_BATTERY_HISTORY_TO_SD";
}
