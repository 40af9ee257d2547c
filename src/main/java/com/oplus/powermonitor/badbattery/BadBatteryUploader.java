/*
 * Collects key/value fields for two battery reports, "id_bat_err" and "id_bat_check", and reports
 * either map through PowerMonitorManager under event id "20139". Values are not cleared after an
 * upload. They stay until clearByType or resetDefaults runs. The check report can be switched off:
 * then its map is neither filled, reset nor uploaded, while the error report always works.
 */
package com.oplus.powermonitor.badbattery;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.powermonitor.tools.PowerMonitorManager;

import java.util.Map;

public class BadBatteryUploader {
    /**
     * Static, so setBatCheckEnabled on any instance switches check collection and upload off for
     * every instance.
     */
    private static boolean batCheckEnabled = true;
    /**
     * Fields for the error report. Filled only through setBatErrKeyValue and emptied only through
     * clearByType.
     */
    private Map errValues = new ArrayMap();
    /**
     * Fields for the check report. After a reset, it holds every known key set to "9999", so each
     * key is present even if never set.
     */
    private Map batCheckValues = new ArrayMap();
    private final Context context;


    /**
     * Constructor
     *
     * @param context caller context
     */
    public BadBatteryUploader(Context context) {
        this.context = context;
    }

    /**
     * Reset uploading data to default
     */
    public void resetDefaults() {
        clearByType("id_bat_err");
        clearByType("id_bat_check");
    }

    /**
     * Clear values in map(by type)
     *
     * @param type type, could be:"id_bat_err" or "id_bat_check"
     */
    public void clearByType(String type) {
        // The type is compared by equals, so a null type throws a NullPointerException. An unknown
        // type changes nothing.
        if (type.equals("id_bat_err")) {
            errValues.clear();
        } else if (type.equals("id_bat_check") && batCheckEnabled) {
            batCheckValues.clear();

            // Each field starts as the string "9999", which marks it as not yet set. Later calls
            // to setBatCheckKeyValue overwrite single keys.
            batCheckValues.put("exitcode_id", Integer.toString(9999));
            batCheckValues.put("exit_t1", Integer.toString(9999));
            batCheckValues.put("exit_tn", Integer.toString(9999));

            batCheckValues.put("download_speed", Integer.toString(9999));
            batCheckValues.put("exitcode2_current", Integer.toString(9999));
            batCheckValues.put("exit_rbat", Integer.toString(9999));
            batCheckValues.put("exit_rbattr", Integer.toString(9999));
            batCheckValues.put("exit_currenttime", Integer.toString(9999));

            batCheckValues.put("stable_start_vol", Integer.toString(9999));
            batCheckValues.put("stable_start_cur", Integer.toString(9999));
            batCheckValues.put("stable_start_t1", Integer.toString(9999));
            batCheckValues.put("stable_start_time", Integer.toString(9999));
            batCheckValues.put("stable_charge_time", Integer.toString(9999));
            batCheckValues.put("stable_charge_voltage", Integer.toString(9999));
            batCheckValues.put("stable_full_time", Integer.toString(9999));
            batCheckValues.put("stable_full_current_time", Integer.toString(9999));
            batCheckValues.put("stable_err_exit", Integer.toString(9999));
            batCheckValues.put("stable_rbatt1", Integer.toString(9999));
            batCheckValues.put("stable_rbattr", Integer.toString(9999));
            batCheckValues.put("stable_vbatr", Integer.toString(9999));
            batCheckValues.put("stable_rbat", Integer.toString(9999));
            batCheckValues.put("stable_charge_loop", Integer.toString(9999));
            batCheckValues.put("stable_10ma_info", Integer.toString(9999));
            batCheckValues.put("stable_20ma_info", Integer.toString(9999));
            batCheckValues.put("stable_50ma_info", Integer.toString(9999));
            batCheckValues.put("stable_20ma_count", Integer.toString(9999));

            batCheckValues.put("volreduce1_start_vol", Integer.toString(9999));
            batCheckValues.put("volreduce1_start_t1", Integer.toString(9999));
            batCheckValues.put("volreduce1_end_vol", Integer.toString(9999));
            batCheckValues.put("volreduce1_end_tn", Integer.toString(9999));
            batCheckValues.put("volreduce1_detal_vol", Integer.toString(9999));

            batCheckValues.put("volreduce2_start_vol", Integer.toString(9999));
            batCheckValues.put("volreduce2_start_t1", Integer.toString(9999));
            batCheckValues.put("volreduce2_end_vol", Integer.toString(9999));
            batCheckValues.put("volreduce2_end_tn", Integer.toString(9999));
            batCheckValues.put("volreduce2_detal_vol", Integer.toString(9999));

            batCheckValues.put("volreduce1_vol_data", Integer.toString(9999));
            batCheckValues.put("volreduce2_vol_data", Integer.toString(9999));

            batCheckValues.put("volreduce1_al1", Integer.toString(9999));
            batCheckValues.put("volreduce1_al1_avg", Integer.toString(9999));
            batCheckValues.put("volreduce1_al1_delta", Integer.toString(9999));

            batCheckValues.put("volreduce1_al2", Integer.toString(9999));
            batCheckValues.put("volreduce1_al2_avg", Integer.toString(9999));
            batCheckValues.put("volreduce1_al2_delta", Integer.toString(9999));

            batCheckValues.put("volreduce2_al1", Integer.toString(9999));
            batCheckValues.put("volreduce2_all_avg", Integer.toString(9999));
            batCheckValues.put("volreduce2_all_delta", Integer.toString(9999));

            batCheckValues.put("volreduce2_al2", Integer.toString(9999));
            batCheckValues.put("volreduce2_al2_avg", Integer.toString(9999));
            batCheckValues.put("volreduce2_al2_delta", Integer.toString(9999));
        }
    }

    /**
     * Set uploading data(key,value)
     *
     * @param key   key
     * @param value value
     */
    public void setBatCheckKeyValue(String key, String value) {
        // Values are logged only while battery simulation is on. This reads the static flag that
        // BadBatterySimulation sets.
        if (BadBatterySimulation.simulationEnabled) {
            Log.i("BadBatteryUpload", "setBatCheckKeyValue key=" + key + " value=" + value);
        }
        // While disabled, the value is dropped; it is not stored for later.
        if (batCheckEnabled) {
            batCheckValues.put(key, value);
        }
    }

    public void setBatCheckEnabled(boolean enabled) {
        batCheckEnabled = enabled;
    }

    /**
     * Upload data by type
     *
     * @param type type, could be:"id_bat_err" or "id_bat_check"
     */
    public void upload(String type) {
        Log.i("BadBatteryUpload", "UpLoadData " + type);
        // The same event id is used for both types; the type string is passed along to tell the
        // reports apart.
        if (type.equals("id_bat_err")) {
            // The instance returned here is not used; reporting goes through the static report
            // method with the context.
            PowerMonitorManager.getInstance(this.context);
            PowerMonitorManager.report(context, "20139", type, errValues);
        } else if (type.equals("id_bat_check") && batCheckEnabled) {
            PowerMonitorManager.getInstance(this.context);
            PowerMonitorManager.report(context, "20139", type, batCheckValues);
        }
    }

    /**
     * Set uploading data(key,value)
     *
     * @param key   key
     * @param value value
     */
    public void setBatErrKeyValue(String key, String value) {
        if (BadBatterySimulation.simulationEnabled) {
            Log.i("BadBatteryUpload", "setBatErrKeyValue key=" + key + " value=" + value);
        }
        // Stored whatever the batCheckEnabled flag says. A repeated key replaces its old value.
        errValues.put(key, value);
    }
}
