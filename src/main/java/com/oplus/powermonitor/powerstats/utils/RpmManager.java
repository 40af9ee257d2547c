/*
 * Chooses the rpmh transport once, trying the AIDL helper first and falling back to the HIDL
 * helper, then fetches subsystem sleep states through it. Each entry is copied into a new object
 * with setTo, so callers never share instances with the helpers. Every public method is
 * synchronized on the class; initIpcType relies on that lock.
 */
package com.oplus.powermonitor.powerstats.utils;

import com.oplus.powermonitor.powerstats.subsystem.PowerStateSubsystemSleepState;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;

import java.util.ArrayList;
import java.util.Iterator;

public class RpmManager {
    private static final int TYPE_AIDL = 1;
    private static final int TYPE_HIDL = 0;
    /**
     * -1 means no transport has been chosen yet. It stays -1 while neither service answers, so
     * every call tries both helpers again.
     */
    private static int sIPCType = -1;

    public static synchronized int getIPCType() {
        initIpcType();
        return sIPCType;
    }

    /**
     * Returns null when no transport is chosen or when the chosen helper returns null; otherwise
     * it returns a list of copies, which may be empty.
     */
    public static synchronized ArrayList getPowerStateSubsystemSleepStateList() {
        ArrayList arrayList = new ArrayList();
        ArrayList powerStateSubsystemSleepStateList = null;
        initIpcType();
        if (sIPCType == TYPE_HIDL) {
            powerStateSubsystemSleepStateList = RpmHidlHelper.getPowerStateSubsystemSleepStateList();
        } else if (sIPCType == 1) {
            powerStateSubsystemSleepStateList = RpmAidlHelper.getPowerStateSubsystemSleepStateList();
        }
        if (powerStateSubsystemSleepStateList == null) {
            return null;
        }
        Iterator it = powerStateSubsystemSleepStateList.iterator();
        while (it.hasNext()) {
            PowerStateSubsystemSleepState powerStateSubsystemSleepState = (PowerStateSubsystemSleepState) it.next();
            PowerStateSubsystemSleepState powerStateSubsystemSleepState2 = new PowerStateSubsystemSleepState();
            powerStateSubsystemSleepState2.setTo(powerStateSubsystemSleepState);
            arrayList.add(powerStateSubsystemSleepState2);
        }
        return arrayList;
    }

    public static synchronized void init() {
        initIpcType();
    }

    /**
     * Decides only once. After a type is stored it is never re-evaluated, even if that service
     * dies later.
     */
    private static void initIpcType() {
        if (sIPCType < 0) {
            if (RpmAidlHelper.isIRpmhServiceAvailable()) {
                sIPCType = 1;
            } else if (RpmHidlHelper.isIRpmhServiceAvailable()) {
                sIPCType = TYPE_HIDL;
            }
        }
    }

    /**
     * Always replaces the metrics list with a new one, even when nothing can be fetched. A null
     * metrics object is ignored, and a failed fetch leaves an empty list, never null.
     */
    public static synchronized void updatePowerStateSubsystemSleepStateList(SubSystemMetrics subSystemMetrics) {
        if (subSystemMetrics == null) {
            return;
        }
        subSystemMetrics.powerStateSubsystemSleepStateList = new ArrayList();
        initIpcType();
        ArrayList powerStateSubsystemSleepStateList = null;
        if (sIPCType == TYPE_HIDL) {
            powerStateSubsystemSleepStateList = RpmHidlHelper.getPowerStateSubsystemSleepStateList();
        } else if (sIPCType == 1) {
            powerStateSubsystemSleepStateList = RpmAidlHelper.getPowerStateSubsystemSleepStateList();
        }
        if (powerStateSubsystemSleepStateList != null) {
            Iterator it = powerStateSubsystemSleepStateList.iterator();
            while (it.hasNext()) {
                PowerStateSubsystemSleepState powerStateSubsystemSleepState = (PowerStateSubsystemSleepState) it.next();
                PowerStateSubsystemSleepState powerStateSubsystemSleepState2 = new PowerStateSubsystemSleepState();
                powerStateSubsystemSleepState2.setTo(powerStateSubsystemSleepState);
                subSystemMetrics.powerStateSubsystemSleepStateList.add(powerStateSubsystemSleepState2);
            }
        }
    }
}
