/*
 * Collects diagnostic results keyed by analyzer name and turns them into a standby power report.
 * One lazily created instance keeps two maps under a single lock: the latest result for each name,
 * and a history list for each name that grows with every addDiasResult call.
 * calculateStandbyCurrentInfo must run before fillStandbyKeyData, getRecentFormatDiasResults and
 * judgeMainReasonForPowerConsumption, because these read the stored current info without a null
 * check. judgeMainReasonForPowerConsumption first picks one latest result by a fixed priority,
 * then lets battery, modem and normal-scene results override it in turn. The other methods query
 * the history by time, count types in it, trim it, or format both maps as report text or a dump.
 */
package com.oplus.powermonitor.powerstats.standby;

import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandbyReportManager {
    public static final String TAG = "StandbyReportManager";
    /**
     * Latest result for each analyzer name. A new result for the same name replaces the old one.
     */
    private HashMap mDiasResultHashMap = new HashMap();
    /**
     * Maps each analyzer name to an ArrayList of every result added under it, oldest first, until
     * getRecentHistoryDiasResult re-sorts the list in place.
     */
    private HashMap mHistoryDiasResultHashMap = new HashMap();
    /**
     * Guards both maps. The current-info and key-data fields are read and written outside it.
     */
    private Object mLock = new Object();
    /**
     * Set only by calculateStandbyCurrentInfo and null until then.
     */
    private StandbyCurrentInfo mStandbyCurrentInfo;
    /**
     * Replaced with a new object on each fillStandbyKeyData call.
     */
    private StandbyKeyData mStandbyKeyData;
    private static StandbyReportManager sInstance = null;

    private StandbyReportManager() {
    }

    /**
     * Wraps a section name as a report heading, so "Foo" becomes ">>Foo<<" followed by a newline.
     */
    private static String buildTitle(String title) {
        return ">>" + title + "<<\n";
    }

    // Returns the result that marks the consumption as normal: a valid normal power scene,
    // or a display result whose first type is -999.
    private DiasResult checkIfNormalPowerConsumption() {
        synchronized (this.mLock) {
            // HashMap order is unspecified, so if both keys qualify, either result may be the one
            // returned.
            for (Map.Entry entry : (Set<Map.Entry>) this.mDiasResultHashMap.entrySet()) {
                String key = (String) entry.getKey();
                DiasResult result = (DiasResult) entry.getValue();
                if ("NormalPowerSceneDiagnostics".equals(key)) {
                    if (result != null && result.hasValidType()) {
                        return result;
                    }
                } else if ("DisplayDiagnostics".equals(key)) {
                    if (result != null && result.getFirstType() == -999) {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Creates the instance on first call. The method-level lock and the inner block both lock on
     * the class object, so only one instance is ever built.
     */
    public static synchronized StandbyReportManager getsInstance() {
        StandbyReportManager standbyReportManager;
        synchronized (StandbyReportManager.class) {
            if (sInstance == null) {
                sInstance = new StandbyReportManager();
            }
            standbyReportManager = sInstance;
        }
        return standbyReportManager;
    }

    /**
     * A null result is ignored. Otherwise it replaces the latest entry and is appended to that
     * name's history, so adding the same object twice stores it twice in history.
     */
    public void addDiasResult(String name, DiasResult diasResult) {
        synchronized (this.mLock) {
            if (diasResult != null) {
                this.mDiasResultHashMap.put(name, diasResult);
                // The first result for a name starts a new history list. Later results are
                // appended to the existing list.
                if (this.mHistoryDiasResultHashMap.get(name) == null) {
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(diasResult);
                    this.mHistoryDiasResultHashMap.put(name, arrayList);
                } else {
                    ((ArrayList) this.mHistoryDiasResultHashMap.get(name)).add(diasResult);
                }
            }
        }
    }

    /**
     * Returns null, not an empty list, when no results are stored, so callers must tell those two
     * cases apart.
     */
    public List buildValidTypeList() {
        List arrayList;
        Log.d(TAG, "buildValidTypeList");
        synchronized (this.mLock) {
            arrayList = new ArrayList();
            if (this.mDiasResultHashMap.size() > 0) {
                for (Map.Entry entry : (Set<Map.Entry>) this.mDiasResultHashMap.entrySet()) {
                    // Collects every non-zero event type from each latest result, keeping
                    // duplicates in map order. For example, types {3, 0, 5} and {5} yield 3, 5, 5.
                    for (int i : ((DiasResult) entry.getValue()).eventTypes) {
                        if (i != 0) {
                            arrayList.add(Integer.valueOf(i));
                        }
                    }
                }
            } else {
                arrayList = null;
            }
        }
        return arrayList;
    }

    /**
     * Replaces the stored info on every call, and later formatting and judging use that stored
     * copy.
     */
    public StandbyCurrentInfo calculateStandbyCurrentInfo(PowerDataSnapshot powerDataSnapshot) {
        StandbyCurrentInfo calculate = StandbyCurrentCalculator.calculate(powerDataSnapshot);
        this.mStandbyCurrentInfo = calculate;
        return calculate;
    }

    /**
     * Empties both maps but keeps the current info and key data, so reports built afterwards still
     * show the last currents.
     */
    public void clear() {
        synchronized (this.mLock) {
            this.mDiasResultHashMap.clear();
            this.mHistoryDiasResultHashMap.clear();
        }
    }

    // Removes the history entries whose latest stop time is later than the given time.
    public void clear(long time) {
        synchronized (this.mLock) {
            Iterator it = this.mHistoryDiasResultHashMap.entrySet().iterator();
            while (it.hasNext()) {
                // Starting at 0 means an empty list, or stop times that are all 0 or below, gives
                // 0. Such an entry is kept for any time of 0 or more. Example: stop times 100 and 250
                // with time = 200 give 250, which is above 200, so the entry is removed. The
                // latest-result map is left untouched.
                long latestStopTime = 0;
                for (DiasResult diasResult : (ArrayList<DiasResult>) ((Map.Entry) it.next()).getValue()) {
                    if (diasResult.stopTime >= latestStopTime) {
                        latestStopTime = diasResult.stopTime;
                    }
                }
                if (latestStopTime > time) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The backup and current average both take the same averageCurrent value, and excludeFromStat
     * always starts as false.
     */
    public void fillStandbyKeyData(PowerDataSnapshot powerDataSnapshot) {
        StandbyKeyData standbyKeyData = new StandbyKeyData();
        this.mStandbyKeyData = standbyKeyData;
        StandbyCurrentInfo standbyCurrentInfo = this.mStandbyCurrentInfo;
        standbyKeyData.averageCurrentBackUp = standbyCurrentInfo.averageCurrent;
        standbyKeyData.averageCurrent = standbyCurrentInfo.averageCurrent;
        standbyKeyData.excludeFromStat = false;
        standbyKeyData.realCurrentWithoutAOD = standbyCurrentInfo.realCurrentWithoutAOD;
        standbyKeyData.realCurrentWithoutPowerLostKnown = standbyCurrentInfo.realCurrentWithoutPowerLostKnown;
        standbyKeyData.standCurrent = standbyCurrentInfo.standCurrent;
    }

    /**
     * Prints each name's history in list order, one result per block with a blank line between
     * results. The order is insertion order unless getRecentHistoryDiasResult has sorted that
     * list.
     */
    public String getHistoryFormatDiasResults() {
        StringBuilder sb;
        synchronized (this.mLock) {
            sb = new StringBuilder();
            sb.append("==========================================================================\n>>>>>>>>>>>>>>>>>>>>>>>>History analysis results<<<<<<<<<<<<<<<<<<<<<<<<<<\n==========================================================================\n");
            for (Map.Entry entry : (Set<Map.Entry>) this.mHistoryDiasResultHashMap.entrySet()) {
                sb.append("\n---------------------------------------------------\n");
                sb.append(buildTitle((String) entry.getKey()));
                Iterator it = ((ArrayList) entry.getValue()).iterator();
                while (it.hasNext()) {
                    sb.append(((DiasResult) it.next()).toString());
                    sb.append("\n");
                    sb.append("\n");
                }
                sb.append("\n---------------------------------------------------\n");
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns PowerIssueType.INVALID_TYPE when the name has no history or no result with a
     * positive first type.
     */
    public int getMostFrequentType(String name) {
        synchronized (this.mLock) {
            int mostFrequentType = PowerIssueType.INVALID_TYPE;
            if (this.mHistoryDiasResultHashMap.containsKey(name)) {
                ArrayList arrayList = (ArrayList) this.mHistoryDiasResultHashMap.get(name);
                HashMap hashMap = new HashMap();
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    int firstType = ((DiasResult) it.next()).getFirstType();
                    // Only positive first types are counted. Zero, negative and -999 markers are
                    // skipped.
                    if (firstType > 0) {
                        if (hashMap.containsKey(firstType)) {
                            hashMap.put(firstType, ((Integer) hashMap.get(firstType)).intValue() + 1);
                        } else {
                            hashMap.put(firstType, 1);
                        }
                    }
                }
                int maxCount = 0;
                // The strict comparison keeps the first type reaching the top count in HashMap
                // order, so ties depend on map order. For example, first types 4, 4, 7 and -1 give
                // counts {4: 2, 7: 1}, and 4 is returned.
                for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                    if (((Integer) entry.getValue()).intValue() > maxCount) {
                        mostFrequentType = ((Integer) entry.getKey()).intValue();
                        maxCount = ((Integer) entry.getValue()).intValue();
                    }
                }
            }
            return mostFrequentType;
        }
    }

    public DiasResult getRecentDiasResult(String name) {
        synchronized (this.mLock) {
            return (DiasResult) this.mDiasResultHashMap.get(name);
        }
    }

    /**
     * Returns the live map itself, not a copy. The lock covers only the return, not the caller's
     * later reads or changes.
     */
    public HashMap getRecentDiasResultList() {
        synchronized (this.mLock) {
            return this.mDiasResultHashMap;
        }
    }

    /**
     * The current-info section comes first, then every latest result except StandbyDiagnostics in
     * map order, and StandbyDiagnostics always last so it ends the report.
     */
    public String getRecentFormatDiasResults() {
        StringBuilder sb = new StringBuilder();
        synchronized (this.mLock) {
            sb.append("==========================================================================\n>>>>>>>>>>>>Standby power consumption diagnostic results<<<<<<<<<<<<<<<<<<\n==========================================================================\n");
            sb.append("\n---------------------------------------------------\n");
            sb.append(buildTitle("Screen off standby currents"));
            // Dereferences the stored current info, so calculateStandbyCurrentInfo must have run
            // first.
            sb.append(this.mStandbyCurrentInfo.toString());
            sb.append("\n---------------------------------------------------\n");
            sb.append("\n");
            for (Map.Entry entry : (Set<Map.Entry>) this.mDiasResultHashMap.entrySet()) {
                if (!((String) entry.getKey()).equals("StandbyDiagnostics")) {
                    sb.append("\n---------------------------------------------------\n");
                    sb.append(buildTitle((String) entry.getKey()));
                    sb.append("\n");
                    sb.append(((DiasResult) entry.getValue()).toString());
                    sb.append("\n---------------------------------------------------\n");
                    sb.append("\n");
                }
            }
            if (this.mDiasResultHashMap.containsKey("StandbyDiagnostics")) {
                sb.append("\n---------------------------------------------------\n");
                sb.append(buildTitle("StandbyDiagnostics"));
                sb.append("\n");
                sb.append(((DiasResult) this.mDiasResultHashMap.get("StandbyDiagnostics")).toString());
                sb.append("\n---------------------------------------------------\n");
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the newest history result whose stop time is strictly before time, or null if there is
     * none.
     */
    public DiasResult getRecentHistoryDiasResult(String name, long time) {
        synchronized (this.mLock) {
            if (this.mHistoryDiasResultHashMap.containsKey(name)) {
                ArrayList arrayList = (ArrayList) this.mHistoryDiasResultHashMap.get(name);
                if (arrayList == null) {
                    return null;
                }
                int size = arrayList.size();
                if (size == 0) {
                    return null;
                }
                // A single result is returned only if its stop time is before time.
                if (size == 1) {
                    DiasResult single = (DiasResult) arrayList.get(0);
                    return single.stopTime < time ? single : null;
                }
                // Newest stop time first
                Collections.sort(arrayList, new Comparator<DiasResult>() {
                    // Returning -1 when the first stop time is larger puts larger stop times
                    // first. For example, 100, 300 and 200 become 300, 200, 100.
                    public int compare(DiasResult diasResult, DiasResult diasResult2) {
                        long difference = diasResult.stopTime - diasResult2.stopTime;
                        if (difference == 0) {
                            return 0;
                        }
                        return difference < 0 ? 1 : -1;
                    }
                });
                // Walks newest to oldest and returns the first result with a stop time below time.
                // With the sorted 300, 200, 100 and time 250, the result ending at 200 is
                // returned.
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    DiasResult diasResult = (DiasResult) it.next();
                    if (diasResult.stopTime < time) {
                        return diasResult;
                    }
                }
            }
            return null;
        }
    }

    public StandbyCurrentInfo getStandbyCurrentInfo() {
        return this.mStandbyCurrentInfo;
    }

    public StandbyKeyData getStandbyKeyData() {
        return this.mStandbyKeyData;
    }

    /**
     * Joins the event-type strings of the name's history with no separator. Returns null when the
     * name has no history.
     */
    public String getTypeListStr(String name) {
        synchronized (this.mLock) {
            StringBuilder sb = new StringBuilder();
            if (this.mHistoryDiasResultHashMap.containsKey(name)) {
                Iterator it = ((ArrayList) this.mHistoryDiasResultHashMap.get(name)).iterator();
                while (it.hasNext()) {
                    sb.append(((DiasResult) it.next()).getEventTypesStr());
                }
                return sb.toString();
            }
            return null;
        }
    }

    /**
     * True if any valid NormalPowerSceneDiagnostics history result lies wholly inside [start, end],
     * with both ends inclusive. Example: for a window of 1000..2000, a result spanning 1200..1900
     * counts, but 900..1500 does not.
     */
    public boolean hasNormalPowerScene(long start, long end) {
        synchronized (this.mLock) {
            Log.d(TAG, "hasNormalPowerScene check start:" + DateTimeUtils.formatLocalDateTime(start) + " end:" + DateTimeUtils.formatLocalDateTime(end));
            boolean found = false;
            // Only the NormalPowerSceneDiagnostics history is checked. The loop does not stop at
            // the first match, but the result is the same once found is true.
            for (Map.Entry entry : (Set<Map.Entry>) this.mHistoryDiasResultHashMap.entrySet()) {
                if ("NormalPowerSceneDiagnostics".equals(entry.getKey())) {
                    Iterator it = ((ArrayList) entry.getValue()).iterator();
                    while (it.hasNext()) {
                        DiasResult diasResult = (DiasResult) it.next();
                        if (diasResult.stopTime <= end && diasResult.startTime >= start && diasResult.hasValidType()) {
                            found = true;
                        }
                    }
                }
            }
            return found;
        }
    }

    public DiasResult judgeMainReasonForPowerConsumption() {
        // The actual subsystem exception current is read from the stored current info, so
        // calculateStandbyCurrentInfo must have run first.
        double subSystemExepCurrentThreshold = PolicyManager.getInstance().getSubSystemExepCurrentThreshold();
        PolicyManager.getInstance().getApSuspendRatioLowThreshold();
        double subSystemExepCurrent = this.mStandbyCurrentInfo.actualSubSystemExepCurrent;
        int compare = subSystemExepCurrent > subSystemExepCurrentThreshold ? 1 : subSystemExepCurrent == subSystemExepCurrentThreshold ? 0 : -1;
        DiasResult diasResult = new DiasResult();
        DiasResult modemResult = null;
        synchronized (this.mLock) {
            DiasResult subsystemResult = (DiasResult) this.mDiasResultHashMap.get("SubsystemDiagnostics");
            // True only when a subsystem result exists and its first type is one of the subsystem
            // suspend-less types. This lets the subsystem result win over a kernel wakeup result.
            boolean subsystemSuspendLess = subsystemResult != null && PowerIssueType.isSubSystemSuspendLessType(subsystemResult.getFirstType());
            if (this.mDiasResultHashMap.get("ModemPowerDiagnostics") != null) {
                modemResult = (DiasResult) this.mDiasResultHashMap.get("ModemPowerDiagnostics");
            }
            Iterator it = this.mDiasResultHashMap.entrySet().iterator();
            boolean hasAppWakelockType = false;
            boolean hasKernelWakelockType = false;
            boolean hasKernelWakeupType = false;
            // Sets a flag for each of the app wakelock, kernel wakelock and kernel wakeup results
            // that has a valid type. Keys outside the switch are ignored.
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String str = (String) entry.getKey();
                switch (str) {
                    case "SystemSuspendDiagnostics":
                        if (((DiasResult) entry.getValue()).hasValidType()) {
                            ((DiasResult) entry.getValue()).getFirstType();
                        }
                        break;
                    case "AppWakelockDiagnostics":
                        if (((DiasResult) entry.getValue()).hasValidType()) {
                            hasAppWakelockType = true;
                        }
                        break;
                    case "KernelWakelockDiagnostics":
                        if (((DiasResult) entry.getValue()).hasValidType()) {
                            hasKernelWakelockType = true;
                        }
                        break;
                    case "KernelWakeupDiagnostics":
                        if (((DiasResult) entry.getValue()).hasValidType()) {
                            hasKernelWakeupType = true;
                        }
                        break;
                    case "SubsystemDiagnostics":
                        ((DiasResult) entry.getValue()).hasValidType();
                        break;
                    default:
                        break;
                }
            }
            // Priority: app wakelock, kernel wakelock, kernel wakeup (unless subsystem suspend is short), subsystem
            diasResult.setTo(hasAppWakelockType ? (DiasResult) this.mDiasResultHashMap.get("AppWakelockDiagnostics") : hasKernelWakelockType ? (DiasResult) this.mDiasResultHashMap.get("KernelWakelockDiagnostics") : (!hasKernelWakeupType || subsystemSuspendLess) ? (DiasResult) this.mDiasResultHashMap.get("SubsystemDiagnostics") : (DiasResult) this.mDiasResultHashMap.get("KernelWakeupDiagnostics"));
            // A valid battery result whose first type is FCC drop for temperature overrides
            // whichever wakelock or subsystem result was chosen above.
            if (this.mDiasResultHashMap.get("BatteryDiagnostics") != null) {
                DiasResult batteryResult = (DiasResult) this.mDiasResultHashMap.get("BatteryDiagnostics");
                if (batteryResult.hasValidType() && batteryResult.getFirstType() == PowerIssueType.TYPE_BATTERY_FCC_DROP_FOR_TEMPERATURE) {
                    diasResult.setTo(batteryResult);
                }
            }
        }
        int firstType = diasResult.getFirstType();
        Log.d(TAG, "firstType:" + firstType);
        // Replaces the choice with the modem result only when all hold: the chosen first type is
        // positive, it is modem-related or in the policy's further-classify list, the feature is
        // enabled, and a valid modem result exists.
        if (firstType > 0 && (PowerIssueType.isModemRelatedType(firstType) || PolicyManager.getInstance().isInFutherClassifyTypeList(firstType)) && PolicyManager.getInstance().isModemFurtherClassifyFeatureEnabled() && modemResult != null && modemResult.hasValidType()) {
            int netType = diasResult.getFirstType();
            Log.d(TAG, "netType:" + netType);
            if (netType > 0) {
                diasResult.setTo(modemResult);
            }
        }
        // Runs last, so a normal-scene or -999 display result overrides every earlier choice,
        // including battery and modem.
        DiasResult checkIfNormalPowerConsumption = checkIfNormalPowerConsumption();
        if (checkIfNormalPowerConsumption != null) {
            Log.d(TAG, "power consumption is normal," + checkIfNormalPowerConsumption.toString());
            diasResult.setTo(checkIfNormalPowerConsumption);
        }
        Log.d(TAG, "mainIssueType " + diasResult.toString());
        return diasResult;
    }

    /**
     * Dumps each latest entry with its key=value text, then every history list under its name,
     * with a blank line after each result.
     */
    public void print(PrintWriter printWriter) {
        synchronized (this.mLock) {
            printWriter.println("Last analysis result:");
            for (Map.Entry entry : (Set<Map.Entry>) this.mDiasResultHashMap.entrySet()) {
                printWriter.println(entry.toString());
            }
            printWriter.println("");
            printWriter.println("History analysis result:");
            for (Map.Entry entry2 : (Set<Map.Entry>) this.mHistoryDiasResultHashMap.entrySet()) {
                printWriter.println((String) entry2.getKey());
                Iterator it = ((ArrayList) entry2.getValue()).iterator();
                while (it.hasNext()) {
                    printWriter.println(((DiasResult) it.next()).toString());
                    printWriter.println("");
                }
            }
        }
    }
}
