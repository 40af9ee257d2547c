/*
 * Captures the Wi-Fi P2P system service dump into the inherited file and pulls out its
 * current-state line. startCollecting writes the dump through DumpServiceUtil. getMetrics reads
 * that file back into a map keyed by curState and can delete it afterwards. isGroupCreatedState
 * then tests such a map for the group-created state. getMetrics returns null until the dump file
 * exists, so it has to follow a startCollecting call.
 */
package com.oplus.powermonitor.powerstats.utils.logparser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.customlog.DumpServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WifiP2PInfoCollector extends LogCollector {

    public static final String TAG = WifiP2PInfoCollector.class.getSimpleName();

    public static final String SVC_NAME = "wifip2p";

    public static final String KEY_STATE = "curState";
    public static final String STATE_P2P_DISABLED = "P2pDisabledState";
    public static final String STATE_P2P_GROUP_CREATED = "GroupCreatedState";

    public WifiP2PInfoCollector(Context context) {
        super(context);
    }

    @Override
    public boolean startCollecting() {

        if (mLogFile == null)
            return false;
        // The dump result is not checked, so true only means a file path was available.
        dumpWifip2pService(mLogFile.getAbsolutePath());
        return true;
    }

    public boolean stopCollecting() {
        return true;
    }

    @Override
    public Map getMetrics(boolean delete) {

        if (mLogFile == null)
            return null;

        Map metrics = new HashMap();

        if (!mLogFile.exists()) {
            Log.d(TAG,"LogFile  not exists");
            return null;
        }

        try (BufferedReader br = new BufferedReader(
                new FileReader(mLogFile))) {
            String line = null;
            // Every matching line overwrites the same key, so the last curState= line in the dump
            // wins; two such lines leave only the second.
            while ((line = br.readLine()) != null) {
                if (line.startsWith(KEY_STATE + "=")) {
                    metrics.put(KEY_STATE,line);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Deletion happens even when reading threw, in which case the returned map may be empty.
        if (delete) {
            mLogFile.delete();
        }

        return metrics;
    }

    private void dumpWifip2pService(String path) {
        DumpServiceUtil.DumpServiceCommand dumpws = new DumpServiceUtil.DumpServiceCommand();
        dumpws.args = null;
        dumpws.serviceName = SVC_NAME;
        DumpServiceUtil.dumpService(dumpws.serviceName, dumpws.getArgs(), path);
    }

    public  boolean isGroupCreatedState(Map metric) {

        if (metric == null) {
            return false;
        }

        boolean result = false;
        if (metric != null) {
            Iterator iter = metric.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                // Values hold the whole matched line, so a substring test finds the state name
                // after curState=; null or empty values are skipped.
                if (!TextUtils.isEmpty((CharSequence)entry.getValue())) {
                    if (((String)entry.getValue()).contains(STATE_P2P_GROUP_CREATED)) {
                        return true;
                    }
                }
            }
        }

        return result;
    }
}
