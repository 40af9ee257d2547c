/*
 * Process-wide registry of named diagnostics. It runs them over a power snapshot in descending
 * priority order and passes each non-null result to StandbyReportManager under the diagnostics'
 * name. A name can be disabled and re-enabled without being unregistered, and disabled names are
 * skipped each time a run starts.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiagnosticsManager {
    public static final String TAG = "DiagnosticsManager";
    private static DiagnosticsManager sInstance;
    /**
     * Keyed by name. Adding a diagnostics under an existing name replaces the earlier one.
     */
    private  HashMap mDiagnosticsMap = new HashMap<String, Diagnostics>();
    /**
     * Only the presence of a key matters; the stored value is never read.
     */
    private  HashMap mDisabledDiagnosticsMap = new HashMap<String, Boolean>();

    private DiagnosticsManager() {
    }

    public static synchronized DiagnosticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new DiagnosticsManager();
        }
        return sInstance;
    }

    public void addDiagnostics(String name, Diagnostics diagnostics) {
        mDiagnosticsMap.put(name, diagnostics);
    }

    /**
     * disable diagnostics by name.
     * @param name indicates diagnostics name.
     */
    public void disableDiagnostics(String name) {
        mDisabledDiagnosticsMap.put(name, true);
    }

    /**
     * enable diagnostics by name.
     * @param name indicates diagnostics name.
     */
    public void enableDiagnostics(String name) {
        mDisabledDiagnosticsMap.remove(name);
    }

    public Diagnostics getDiagnostics(String name) {
        return (Diagnostics) mDiagnosticsMap.get(name);
    }

    /**
     * return result of whether the specified diagnostics is disabled.
     * @param name indicates diagnostics name.
     */
    public boolean isDiagnosticsDisabled(String name) {
        return (mDisabledDiagnosticsMap.containsKey(name) ? true : false);
    }

    public void startDiagnosis(PowerDataSnapshot powerSnapshot) {
        List<Map.Entry<String, Diagnostics>> diasList =
                new ArrayList<>(mDiagnosticsMap.entrySet());
        // Collections.sort is stable, so entries with equal priority keep the HashMap's iteration
        // order, which is unspecified.
        Collections.sort(diasList, new Comparator<Map.Entry<String, Diagnostics>>() {
            @Override
            public int compare(Map.Entry<String, Diagnostics> o1, Map.Entry<String, Diagnostics> o2) {
                // Example: priorities 10 and 5 give i = 5, which returns -1, so the priority-10
                // diagnostics runs first.
                int i = o1.getValue().getPriority() - o2.getValue().getPriority();
                if (i > 0) {//descend order.
                    return -1;
                } else if (i < 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        for (Map.Entry<String, Diagnostics> dia: diasList) {
            // The disabled set is checked on every run, so enabling or disabling takes effect at
            // the next startDiagnosis call.
            if (isDiagnosticsDisabled(dia.getKey())) {
                continue;
            }
            Log.d(TAG, "start diagnosis:" + dia.getKey());
            DiasResult result = dia.getValue().diagnosis(powerSnapshot);
            // A null result, such as from a null snapshot, is not recorded.
            if (result != null) {
                StandbyReportManager.getsInstance().addDiasResult(dia.getKey(), result);
            }
        }
    }

}
