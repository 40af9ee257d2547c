/*
 * Base for a named diagnostic that turns a PowerDataSnapshot difference into a DiasResult,
 * carrying a name, a priority and an enabled flag for subclasses. Subclasses override diagnosis,
 * and the two helpers let them fill a result's event types from a list, then check that the result
 * has the fields a consumer needs.
 */
package com.oplus.powermonitor.powerstats.core;

import android.content.Context;

import com.oplus.powermonitor.powerstats.PowerDataSnapshot;

import java.util.List;

public class Diagnostics implements IDiagnostis {
    // diagnostics names
    public static final String DIAGSYS_NAME_BATTERY = "BatteryDiagnostics";
    public static final String DIAGSYS_FOR_DEBUG_LOG = "ForDebugLogDiagnostics";
    public static final String DIAGSYS_NAME_KERNEL_WAKELOCK = "KernelWakelockDiagnostics";
    public static final String DIAGSYS_NAME_APP_WAKELOCK = "AppWakelockDiagnostics";
    public static final String DIAGSYS_NAME_KERNEL_WAKEUP = "KernelWakeupDiagnostics";
    public static final String DIAGSYS_NAME_APP_WAKEUP = "AppWakeupDiagnostics";
    public static final String DIAGSYS_NAME_MODEM_ACTIVITY = "ModemDiagnostics";
    public static final String DIAGSYS_NAME_STANDBY = "StandbyDiagnostics";
    public static final String DIAGSYS_NAME_NORMAL_POWER_SCENE = "NormalPowerSceneDiagnostics";
    public static final String DIAGSYS_NAME_DISPLAYDIAGNOSTICS = "DisplayDiagnostics";
    public static final String DIAGSYS_NAME_MULTI_SUBSYSTEM = "MultiSubsystemDiagnostics";
    public static final String DIAGSYS_NAME_SUBSYSTEM = "SubsystemDiagnostics";
    public static final String DIAGSYS_NAME_SYSTEM_SUSPEND = "SystemSuspendDiagnostics";
    public static final String DIAGSYS_NAME_MODEM_POWER_ACTIVITY = "ModemPowerDiagnostics";

    protected String mName = "Diagnostics";
    protected boolean mEnabled = true;
    protected int mPriority = 0;

    public Diagnostics(String name) {
        mName = name;
    }

    public Diagnostics(Context context, String name) {
        mName = name;
    }

    /**
     * Priority stays 0 when a constructor without it is used; getPriority returns whatever was
     * stored.
     */
    public Diagnostics(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    public Diagnostics(Context context, String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    public String getName() {
        return mName;
    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot diff) {
        return null;
    }

    @Override
    public void setEnabled(boolean enable) {
        mEnabled = enable;
    }

    /**
     * A result passes only when it is non-null and has non-null extraInfo and a non-null,
     * non-empty eventTypes array; the ids themselves are not inspected, so the default {0} passes
     * here while hasValidType rejects it.
     */
    public boolean checkValueValid(DiasResult result) {
        if (result == null) {
            return false;
        }

        if (result.extraInfo == null) {
            return false;
        }

        if (result.eventTypes == null) {
            return false;
        }

        if (result.eventTypes.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Copies listInt into a new eventTypes array on result and returns that same array, so writes
     * to the returned array change the result; for [3, 7] both become {3, 7}. A null result or a
     * null or empty list leaves result untouched and returns a fresh {0}.
     */
    public int[] buildEventIds(DiasResult result, List<Integer> listInt) {
        int[] eventIds = {0};
        if (result == null) {
            return eventIds;
        }

        if (listInt == null || listInt.size()<=0) {
            return eventIds;
        }

        int len = listInt.size();
        result.eventTypes = new int[len];
        for (int n = 0; n < len; ++n) {
            result.eventTypes[n] = listInt.get(n);
        }
        return result.eventTypes;
    }
}
