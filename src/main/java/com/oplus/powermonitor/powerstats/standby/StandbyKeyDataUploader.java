/*
 * Gathers standby key data into one map of string keys to string values, shared across the process
 * through a lazily created singleton. Callers clear the map and fill it, either with the typed put
 * overloads or with the two fill methods that copy the top three traffic and network-wake entries.
 * They then dump it to a PrintWriter or the log, write it to a timestamped text file with
 * syncToDisk, or hand it to PowerMonitorManager with upload. Every instance method is
 * synchronized, so puts, reads and exports on one instance do not interleave. Entries persist
 * until clear is called.
 */
package com.oplus.powermonitor.powerstats.standby;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.powermonitor.powerstats.modem.AppNetWakeInfo;
import com.oplus.powermonitor.powerstats.modem.MpssActivityMetrics;
import com.oplus.powermonitor.powerstats.traffic.AppTrafficInfor;
import com.oplus.powermonitor.powerstats.traffic.AppTrafficMetrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.PowerMonitorManager;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

public class StandbyKeyDataUploader {

    private static StandbyKeyDataUploader sInstance;

    /**
     * Raw ArrayMap. Every value stored through put is a String, because the numeric overloads
     * format first, which is why the getters and exporters cast values to String.
     */
    private ArrayMap mUpdateData = new ArrayMap();

    /**
     * Synchronized on the class: the first call creates the instance, and later calls return that
     * same one.
     */
    public static synchronized StandbyKeyDataUploader getInstance() {
        if (null == sInstance) {
            sInstance = new StandbyKeyDataUploader();
        }
        return sInstance;
    }

    /**
     * put only adds or replaces entries and never removes them. Clearing before a new collection
     * keeps keys from an earlier one from being reported again, such as top2 entries when the new
     * list has a single app.
     */
    public synchronized void clear() {
        mUpdateData.clear();
    }

    public synchronized String getString(String key) {
        String value = (String) mUpdateData.get(key);
        return value;
    }

    public synchronized void print(PrintWriter printWriter) {
        for (int i = 0; i < mUpdateData.size(); i++) {
            // Keys for which EncryptionUtils.isSensitiveInfo returns true are left out of the
            // dump.
            if (EncryptionUtils.isSensitiveInfo(((String) mUpdateData.keyAt(i)).toString()))
                continue;

            printWriter.println("OplusPowerMonitor:" + (String) mUpdateData.keyAt(i) + ":" +
                    (String) mUpdateData.valueAt(i));
        }
    }

    public synchronized void print() {
        for (int i = 0; i < mUpdateData.size(); i++) {
            if (EncryptionUtils.isSensitiveInfo(((String) mUpdateData.keyAt(i)).toString()))
                continue;
            Log.d("OplusPowerMonitor", (String) mUpdateData.keyAt(i) + ":" + (String) mUpdateData.valueAt(i));
        }
    }

    /**
     * Returns a long but parses with Integer.parseInt. A stored value beyond int range, a decimal
     * such as "1.50", or "true" throws NumberFormatException, which is swallowed, and defaultValue
     * is returned. A missing key also gives the default.
     */
    public synchronized long getInt(String key, int defaultValue) {
        long ret = defaultValue;

        try {
            String value = (String)mUpdateData.get(key);
            if (null != value) {
                ret = Integer.parseInt(value);
            }
        } catch(NumberFormatException e) {
        }
        return ret;
    }

    public synchronized long getLong(String key, long defaultValue) {
        long ret = defaultValue;

        try {
            String value = (String)mUpdateData.get(key);
            if (null != value) {
                ret = Long.parseLong(value);
            }
        } catch(NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Values from put(double) are already rounded to two decimals, so 3.14159 stored earlier reads
     * back as 3.14.
     */
    public synchronized double getDouble(String key, double defaultValue) {
        double ret = defaultValue;

        try {
            String value = (String)mUpdateData.get(key);
            if (null != value) {
                ret = Double.parseDouble(value);
            }
        } catch(NumberFormatException e) {
        }
        return ret;
    }

    public synchronized void put(String key, String value) {
        mUpdateData.put(key, value);
    }

    public synchronized void put(String key, int value) {
        // Locale.US keeps ASCII digits and a '.' decimal separator whatever the device locale, so
        // the parse-based getters can read the value back.
        mUpdateData.put(key, String.format(Locale.US, "%d", value));
    }

    public synchronized void put(String key, long value) {
        mUpdateData.put(key, String.format(Locale.US, "%d", value));
    }

    public synchronized void put(String key, double value) {
        // Rounded to two decimal places: 1.5 is stored as "1.50" and 3.14159 as "3.14".
        mUpdateData.put(key, String.format(Locale.US, "%.2f", value));
    }

    public synchronized void put(String key, boolean value) {
        // Stored as "true" or "false", which getInt, getLong and getDouble cannot parse, so they
        // return the default for it.
        mUpdateData.put(key, String.valueOf(value));
    }

    public synchronized void fillTrafficStatsKeyData(AppTrafficMetrics traffic) {
        if (null == traffic) {
            return;
        }

        // Total wifi、mobile、total data
        StandbyKeyDataUploader.getInstance().put("WifiDataDelta", traffic.totalWifiTrafficBytes);
        StandbyKeyDataUploader.getInstance().put("MobileDataDelta", traffic.totalMobileTrafficBytes);
        StandbyKeyDataUploader.getInstance().put("TotalDataDelta", traffic.totalBytes);

        // Transfer the top three
        List<AppTrafficInfor> list = traffic.appTrafficInfors;
        if (null != list) {
            int count = list.size();
            // The break at index 2 limits output to top0 through top2. With five apps, only the
            // first three in list order are stored, so the ranking depends on how appTrafficInfors
            // is ordered.
            if (count > 0) {
                for (int i=0; i<count; i++) {
                    String key1 = "top" + i + "_AppTrafficBytes";
                    String key2 = "top" + i + "_AppTrafficBytesPkg";
                    // The stored total is received plus sent bytes; for example, 300 rx and 200 tx
                    // store "500".
                    long value1 = list.get(i).totalRxBytes + list.get(i).totalTxBytes;
                    StandbyKeyDataUploader.getInstance().put(key1, String.format(Locale.US, "%d", value1));

                    // Package names are passed through EncryptionUtils.fuzzyString with argument 1
                    // before being stored.
                    String value2 = EncryptionUtils.fuzzyString(list.get(i).getPackageNames(), 1);
                    StandbyKeyDataUploader.getInstance().put(key2, value2);
                    if (i==2) {
                        break;
                    }
                }
            }
        }
    }

    public synchronized void fillAppNetWakeStatsKeyData(MpssActivityMetrics activity) {
        if (null == activity) {
            return;
        }

        // Transfer the top three
        List<AppNetWakeInfo> list = activity.appNetWakeInfoList;
        if (null != list && list.size() > 0) {
            // The i<3 bound and the size check write at most three ranks. A two-entry list writes
            // top0 and top1 and leaves any earlier top2 keys in place.
            for (int i=0; i<3; i++) {
                if (list.size() > i) {
                    String key1 = "top" + i + "_NetWakePkg";
                    String key2 = "top" + i + "_NetWakeCount";
                    AppNetWakeInfo info = list.get(i);
                    StandbyKeyDataUploader.getInstance().put(key1, EncryptionUtils.fuzzyString(info.packageName, 1));
                    StandbyKeyDataUploader.getInstance().put(key2, info.count);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Writes every entry, with no sensitive-key filter unlike print, as one "key:value" line each.
     * The file sits in a fixed directory and is named with the current local time from
     * DateTimeUtils, and the method returns that path.
     */
    public synchronized String syncToDisk() {
        String fileDir = "/data/oplus/psw/powermonitor" + File.separator;
        String fileName = fileDir + "power_key_data_" +
                DateTimeUtils.formatLocalDateTime() + ".txt";
        StringBuilder dataStirng = new StringBuilder();
        for (int i = 0; i < mUpdateData.size(); i++) {
            dataStirng.append((String) mUpdateData.keyAt(i) + ":" + (String) mUpdateData.valueAt(i));
            dataStirng.append("\n");
        }
        FileTools.writeStringToFile(fileName, dataStirng.toString());
        return fileName;
    }

    public synchronized void upload(Context context) {
        PowerMonitorManager.getInstance(context);
        // Hands over the map itself together with the event ids while the lock is held, so no put
        // on this instance can change it during the call.
        PowerMonitorManager.reportWithExtras(context, "20120", "20120", "PowerMonitor", mUpdateData);
    }
}
