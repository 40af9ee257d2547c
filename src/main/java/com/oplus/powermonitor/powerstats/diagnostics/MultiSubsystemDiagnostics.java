/*
 * Holds multi-subsystem suspend-ratio rules and checks the monitor's per-period suspend history
 * against them. initParser loads a rule string from shared preferences in test mode or from
 * PolicyManager otherwise, splits it on "#" into rules and on "," into items, and stores each rule
 * as a SubsystemAbnormalDetector keyed by the exact rule text. Each detector holds one policy and
 * one SubsystemAbnormalParser per subsystem name. analysisSubSystemPowerState walks the raw rules
 * and feeds each rule's parsers through parseBatteryLevelStepSuspendRatioHistory. When every
 * parser of a rule reports its subsystem abnormal, the result is saved so that rule is skipped
 * until resetData, and any matching log template is launched.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.powermonitor.PowerLogTemplate;
import com.oplus.powermonitor.PowerLogTemplateManager;
import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.subsystem.PeriodSuspendPercent;
import com.oplus.powermonitor.powerstats.subsystem.PowerStateSubsystemSleepState;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemSleepMonitor;
import com.oplus.powermonitor.powerstats.subsystem.SubsystemStatsManager;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.RpmManager;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * judge whether the suspend ratio history of several subsystems matches the abnormal rules
 */
public class MultiSubsystemDiagnostics extends Diagnostics {
    public static final String TAG = "MultiSubsystemDiagnostics";
    /**
     * Set by parseBatteryLevelStepSuspendRatioHistory only when every parser of the rule just
     * parsed reports abnormal; each parse call resets it, so it describes only the most recent
     * rule.
     */
    private boolean mMatchAbnormalRule = false;
    private Context mContext;
    private Object mLock = new Object();
    /**
     * Bitwise OR of SubsystemStatsManager masks for the abnormal subsystems of the last parsed
     * rule; reset to 0 at the start of each parse and by resetData.
     */
    private int mSubsystemStateSummary = 0;
    /**
     * Static, so it is shared by all instances; it is read only in initParser, so a change takes
     * effect the next time the rules are loaded.
     */
    private static boolean sTestModeOn = false;
    public static final boolean DEBUG = false;

    // match rules: RULE1#RULE2, a rule is ITEM1,ITEM2,...
    // ITEM: NAME:COUNT:THRESHOLD:SYMBOL, SYMBOL "0" (value <= THRESHOLD) | "1" (value > THRESHOLD)
    // e.g:ADSP:2:3:0#SLPI:2:1:1
    private Map mSubsystemAbnormalDetectorSet = new ArrayMap<String, SubsystemAbnormalDetector>();

    /**
     * Rule strings in load order, one per "#"-separated segment (or one per default rule); these
     * same strings are the keys of the detector set and of the result map.
     */
    private ArrayList mRawPolicyRules = new ArrayList<String>();
    /**
     * Maps a rule string to the mask saved when it last matched; a positive value makes
     * isNeedToParse skip that rule until resetData replaces the map.
     */
    private Map mPolicyRulesDetectRuslt = new ArrayMap<String, Long>();

    /**
     * Source of the PeriodSuspendPercent history; when null, analysisSubSystemPowerState parses
     * nothing.
     */
    private SubSystemSleepMonitor mSubSystemSleepMonitor;

    public static boolean isTestMode() {
        return sTestModeOn;
    }

    /**
     * Affects only later initParser calls; rules already loaded stay in place.
     */
    public static void setTestMode(boolean testMode) {
        sTestModeOn = testMode;
    }

    public MultiSubsystemDiagnostics(Context context, String diagnosticsName, SubSystemSleepMonitor subSystemSleepMonitor) {
        super(diagnosticsName);
        mContext = context;
        mSubsystemStateSummary = 0;
        mMatchAbnormalRule = false;
        mSubSystemSleepMonitor = subSystemSleepMonitor;

        // Must come after mContext is assigned, because test mode reads its rules through
        // SharedPrefHelper with this context.
        initParser();
    }

    /**
     * An item is used only when it splits on ":" into exactly this many fields; items with more or
     * fewer fields are dropped without a log line.
     */
    public static final int PARSE_POLICY_FIELDS_MAX_LENGTH = 4;

    /**
     * One subsystem's threshold settings inside a rule; with COMPARE_LESS_EQ_THEN a record is
     * abnormal when the value is at most the level, with COMPARE_MORE_THEN when it is above.
     */
    public class SubsystemAbnormaDetectPolicy {
        public static final String COMPARE_LESS_EQ_THEN = "0";
        public static final String COMPARE_MORE_THEN = "1";
        public static final String SYMBOL_DELIMITER = ":";

        /**
         * These defaults are always overwritten, because the only constructor assigns all four
         * fields.
         */
        public int mLowWarningCount = 3;
        public double mLowSuspendRatioWarningLevel = 100.0;
        public String mComparisonSymbol = COMPARE_LESS_EQ_THEN;
        public String mName;

        public SubsystemAbnormaDetectPolicy(String name, double suspendRatioWarningLevel, int countForWaring, String comparisonSymbol) {
            mName = name;
            mLowSuspendRatioWarningLevel = suspendRatioWarningLevel;
            mLowWarningCount = countForWaring;
            mComparisonSymbol = comparisonSymbol;
        }

        @Override
        public String toString() {
            String logContent = "{ " + "name:" + mName
                    + ", ct:" + mLowWarningCount
                    + ", compare:" + mComparisonSymbol
                    + ", lowThre:" + mLowSuspendRatioWarningLevel + " }";
            return logContent;
        }
    }

    /**
     * All subsystem settings of a single rule string; mRuleMap and mParserMap share the subsystem
     * name as key, so each name has exactly one policy and one parser.
     */
    public class SubsystemAbnormalDetector {
        public Map mRuleMap = new ArrayMap<String, SubsystemAbnormaDetectPolicy>();
        public Map mParserMap = new ArrayMap<String, SubsystemAbnormalParser>();
        /**
         * The full rule text this detector was built for, also its key in the outer detector set.
         */
        public String mRule;

        public SubsystemAbnormalDetector(String rule) {
            mRule = rule;
        }

        public void clear() {
        }

        /**
         * Reuses an existing parser for the name and only swaps its policy, so state the parser
         * already holds is kept when a rule is reloaded.
         */
        private void creatParserFromPolicy(SubsystemAbnormaDetectPolicy policy) {
            if (policy == null) {
                return;
            }
            String key = policy.mName;
            SubsystemAbnormalParser parser = (SubsystemAbnormalParser) mParserMap.get(key);
            if (parser == null) {
                parser = new SubsystemAbnormalParser();
                parser.setPolicy(policy);
                mParserMap.put(key, parser);
            } else {
                parser.setPolicy(policy);
            }
        }

        public void putSubsystemPolicy(String name, double suspendRatioWarningLevel, int countForWaring, String comparisonSymbol) {
            // A repeated name in one rule updates the same policy object in place, so the last
            // item for that name wins.
            SubsystemAbnormaDetectPolicy policy = (SubsystemAbnormaDetectPolicy) mRuleMap.get(name);
            if (policy == null) {
                policy = new SubsystemAbnormaDetectPolicy(name, suspendRatioWarningLevel, countForWaring, comparisonSymbol);
                mRuleMap.put(name, policy);
            } else {
                policy.mName = name;
                policy.mLowSuspendRatioWarningLevel = suspendRatioWarningLevel;
                policy.mLowWarningCount = countForWaring;
                policy.mComparisonSymbol = comparisonSymbol;
            }
            // Always runs, so the parser for this name is created or re-pointed at the updated
            // policy.
            creatParserFromPolicy(policy);
        }

        public void printSubsystemAbnormaDetectPolicy() {
            // Uses the outer instance's mLock; the outer print methods already hold it and Java
            // locks are reentrant, so the nested call does not block.
            synchronized (mLock) {
                Log.d(TAG, "Rule:" + mRule);

                Log.d(TAG, "Subsystem detector:");
                for (Iterator iter = mRuleMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Log.d(TAG, "      " + entry.toString());
                }

                Log.d(TAG, "Subsystem parser:");
                for (Iterator iter = mParserMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Log.d(TAG, "     " + entry.toString());
                }
            }
        }

        /**
         * Same output as the logging variant but written to the given PrintWriter, followed by a
         * blank line to separate rules.
         */
        public void printSubsystemAbnormaDetectPolicy(PrintWriter printWriter) {
            synchronized (mLock) {
                printWriter.println("Rule:" + mRule);

                printWriter.println("Subsystem detector:");
                for (Iterator iter = mRuleMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    printWriter.println("      " + entry.toString());
                }

                printWriter.println("Subsystem parser:");
                for (Iterator iter = mParserMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    printWriter.println("     " + entry.toString());
                }
                printWriter.println();
            }
        }

        /**
         * Returns the live map, not a copy, so callers drive the same parser objects this detector
         * keeps.
         */
        public Map getParserMap() {
            return mParserMap;
        }
    }

    /**
     * feed the suspend percent history to every parser of a rule, the rule matches
     * when every parser reports its subsystem as abnormal
     *
     * @param historyPercents suspend percent history
     * @param parserMap       parsers by subsystem name
     * @return mask of the abnormal subsystems, 0 when nothing was parsed
     */
    public int parseBatteryLevelStepSuspendRatioHistory(ArrayList historyPercents, Map parserMap) {
        Log.d(TAG, "parseBatteryLevelStepSuspendRatioHistory  start...");

        // Reset first so that every early return below leaves a summary of 0 and no rule match.
        mSubsystemStateSummary = 0;
        int subsystemMatchCount = 0;
        mMatchAbnormalRule = false;
        long startTime = 0;
        long endTime = 0;
        int historySize = 0;
        int retSummary = 0;
        String errMsg = "";
        int dataChecked = 0;

        // Null input and empty input are both turned into a negative dataChecked, so one exit
        // point logs and returns 0.
        if (historyPercents == null || parserMap == null) {
            errMsg = "no history or parser";
            dataChecked = -1;
        }

        if (dataChecked >= 0) {
            historySize = historyPercents.size();
            int matchParserCount = parserMap.size();

            if (historySize <= 0 || matchParserCount <= 0) {
                errMsg = "empty history or parser ";
                dataChecked = -2;
            }
        }

        if (dataChecked < 0) {
            Log.d(TAG, errMsg);
            return retSummary;
        }

        // Reused first as the end time of each record while finding the window, then as the
        // per-record value fed to the parsers.
        long stepRatioValue = 0;

        for (Map.Entry entry : (ArrayList<Map.Entry>) historyPercents) {
            Log.d(TAG, entry.getKey() + "/" + ((PeriodSuspendPercent) entry.getValue()).toString());
            stepRatioValue = ((PeriodSuspendPercent) entry.getValue()).getEndTime();
            // Keeps the running maximum as endTime; any value below the running maximum becomes
            // startTime, so the last such value wins. For end times 500, 400, 300 this gives
            // endTime 500 and startTime 300; for 300, 400, 500 it gives endTime 500 and startTime
            // stays 0.
            if (stepRatioValue >= endTime) {
                endTime = stepRatioValue;
            } else {
                startTime = stepRatioValue;
            }
        }

        // Converts an end time on the elapsedRealtime clock to wall-clock milliseconds by adding
        // the current offset between the two clocks, for the log only.
        Log.d(TAG, "start time:" + DateTimeUtils.formatLocalDateTime(System.currentTimeMillis() + startTime - SystemClock.elapsedRealtime()));
        Log.d(TAG, "end   time:" + DateTimeUtils.formatLocalDateTime(System.currentTimeMillis() + endTime - SystemClock.elapsedRealtime()));
        Log.d(TAG, "st:" + startTime + "  et:" + endTime + " dt:" + (endTime - startTime));

        // Covers a single record, or records all sharing one end time, where no window can be
        // formed; the result is 0 with no rule match.
        if (startTime >= endTime) {
            return retSummary;
        }

        int maxContinueCompareCount = 0;
        Map.Entry parserMapEntry;

        // Starts every parser on the same window and takes the largest warning count; for parsers
        // with counts 2 and 3 the history must supply 3 records matched by all parsers.
        for (Iterator iter = parserMap.entrySet().iterator(); iter.hasNext(); ) {
            parserMapEntry = (Map.Entry) iter.next();
            ((SubsystemAbnormalParser) parserMapEntry.getValue()).onParsingStarted(startTime, endTime);
            if (((SubsystemAbnormalParser) parserMapEntry.getValue()).getWarningCount() >= maxContinueCompareCount) {
                maxContinueCompareCount = ((SubsystemAbnormalParser) parserMapEntry.getValue()).getWarningCount();
            }
        }

        Log.d(TAG, "maxContinueCompareCount:" + maxContinueCompareCount);

        int onParsingDoneCount;
        int parserMatchCount;
        int historyRecordMatchedCount = 0;

        // Returning here skips onParsingDone, so parsers are started but never finished for this
        // call.
        if (historySize < maxContinueCompareCount) {
            errMsg = "history lenth is not enough, len=" + historySize;
            Log.d(TAG, errMsg);

            return 0;
        }

        // Goes through the records in list order; the loop may stop early once enough records have
        // matched.
        for (Map.Entry entry : (ArrayList<Map.Entry>) historyPercents) {
            PeriodSuspendPercent suspendPercent = (PeriodSuspendPercent) entry.getValue();

            // feed parser in one step
            onParsingDoneCount = 0;
            parserMatchCount = 0;
            // Parsers are fed in the map's iteration order, each getting the record's end time and
            // the record itself.
            for (Iterator iter = parserMap.entrySet().iterator(); iter.hasNext(); ) {
                parserMapEntry = (Map.Entry) iter.next();
                stepRatioValue = suspendPercent.getEndTime();
                int matchState = 0;
                // feed parser one by one
                matchState = ((SubsystemAbnormalParser) parserMapEntry.getValue()).onParsingData(stepRatioValue, suspendPercent);
                // Counts parsers fed for this record; used only in the debug log.
                onParsingDoneCount++;
                if (matchState == 1) {
                    parserMatchCount++;
                }

                if (matchState !=
                        1) {
                    // a record only counts when every parser matches
                    break;
                }

                // Reached only when every parser returned 1 for this record, because any other
                // state has already left the loop; the record then counts once.
                if (parserMatchCount >= parserMap.size()) {
                    parserMatchCount = 0;
                    ++historyRecordMatchedCount;
                    break;
                }
                Log.d(TAG, "onParsingDoneCount:" + onParsingDoneCount + "  parserMatchCount:" + parserMatchCount);
            }

            // The matched-record counter is never reset by a record that fails, so matches need
            // not be adjacent. With a largest count of 2, records 1 and 3 matching stops the scan
            // after record 3.
            if (historyRecordMatchedCount >= maxContinueCompareCount) {
                Log.d(TAG, "historyRecordMatchedCount:" + historyRecordMatchedCount + " , break for enough");
                break;
            } else {
                Log.d(TAG, "historyRecordMatchedCount:" + historyRecordMatchedCount);
            }
        }

        // Every parser is finished and asked for its verdict, even ones that were skipped for some
        // records because an earlier parser failed.
        for (Iterator iter = parserMap.entrySet().iterator(); iter.hasNext(); ) {
            parserMapEntry = (Map.Entry) iter.next();
            ((SubsystemAbnormalParser) parserMapEntry.getValue()).onParsingDone();
            if (((SubsystemAbnormalParser) parserMapEntry.getValue()).isSubsystemAbnormal()) {
                updateSubsystemPowerStateSummary((String) parserMapEntry.getKey());
                ++subsystemMatchCount;
            }
        }

        // The rule matches only when all of its parsers are abnormal; the mask is still returned
        // when only some are.
        if (subsystemMatchCount >= parserMap.size()) {
            mMatchAbnormalRule = true;
        }

        Log.d(TAG, "parseBatteryLevelStepSuspendRatioHistory end... SubsystemStateSummary:"
                + mSubsystemStateSummary + "  MatchAbnormalRule="
                + mMatchAbnormalRule);

        // The formatted description is used only for the log.
        String strFormatedSummary = SubsystemStatsManager.getAvalSubsystemDescription(mSubsystemStateSummary);

        Log.d(TAG, "format summary:" + strFormatedSummary);

        // Returns the field rather than a local copy, so the value equals what
        // getSubsystemStateSummary reports until the next parse.
        return mSubsystemStateSummary;
    }

    /**
     * Replaces the map with a new one, so detectors and parser maps handed out earlier are no
     * longer reachable through this object.
     */
    private void clearSubsystemAbnormalDetector() {
        synchronized (mLock) {
            if (mSubsystemAbnormalDetectorSet != null) {
                mSubsystemAbnormalDetectorSet.clear();
                mSubsystemAbnormalDetectorSet = new ArrayMap<String, SubsystemAbnormalDetector>();
            } else {
                mSubsystemAbnormalDetectorSet = new ArrayMap<String, SubsystemAbnormalDetector>();
            }
        }
    }

    /**
     * Parses one rule string; its items are split on "," and all of them land in the detector
     * keyed by the full rule text.
     */
    private void updateSubsystemManagerPolicy(String policy) {
        Log.d(TAG, "updateSubsystemManagerPolicy:" + policy);
        synchronized (mLock) {
            // An empty rule adds nothing and creates no detector, so
            // getSubsystemAbnormalParsersAsPolicy later returns null for it.
            if (policy == null || "".equals(policy)) {
                return;
            }
            String[] items = policy.split(",");
            ArrayList<String> parsedRulesList = new ArrayList<String>();

            if (items != null) {
                int itemCount = items.length;
                if (itemCount > 0) {
                    for (int i = 0; i < itemCount; i++) {
                        parsedRulesList.add(items[i]);
                    }
                }
            }

            if (parsedRulesList.size() <= 0) {
                return;
            }

            // An empty item, for example from "ADSP:2:3:0,,SLPI:2:1:1", ends the whole rule here,
            // so items after it are not added.
            for (String oneItem : parsedRulesList) {
                if (oneItem == null || "".equals(oneItem)) {
                    return;
                }
                String[] fields = oneItem.split(":");
                String name = "";
                int count = 3;
                double threshold = 1;
                String compareSymbol = "0";

                // Field order is name, count, threshold, symbol: "ADSP:2:3:0" gives name ADSP,
                // count 2, threshold 3.0 and symbol "0".
                if (fields != null && fields.length == PARSE_POLICY_FIELDS_MAX_LENGTH) {
                    name = fields[0];
                    try {
                        count = Integer.parseInt(fields[1]);
                        threshold = Double.parseDouble(fields[2]);
                        compareSymbol = fields[3];
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        count = 3;
                        threshold = 100;
                        compareSymbol = "0";
                        continue;
                    }

                    // The whole rule string, not the item, is passed as the detector key.
                    putSubsystemPolicy(policy, name, threshold, count, compareSymbol);
                }
            }
        }
    }

    /**
     * init default rules according to the current subsystems
     */
    private void intDefaultRules() {
        // Fallback used when no rule could be loaded; each default rule comes from a subsystem
        // sleep state reported through RpmManager.
        Log.d(TAG, "add default rules ");
        SubSystemMetrics subSystemMetrics = new SubSystemMetrics();
        // Fills subSystemMetrics.powerStateSubsystemSleepStateList; when it stays null no default
        // rule is added and the empty list set by initParser remains.
        RpmManager.updatePowerStateSubsystemSleepStateList(subSystemMetrics);
        if (subSystemMetrics.powerStateSubsystemSleepStateList == null) {
            return;
        }
        mRawPolicyRules = new ArrayList<String>();
        for (PowerStateSubsystemSleepState sleepState : (List<PowerStateSubsystemSleepState>) subSystemMetrics.powerStateSubsystemSleepStateList) {
            // Sleep states without a rule mapping return null and are left out.
            String subSystemName = SubsystemStatsManager.getRuleAsSubSystemName(sleepState.name);
            if (subSystemName != null) {
                mRawPolicyRules.add(subSystemName);
            }
        }
        // Default rules go through the same item parser as loaded ones, so they must follow the
        // same NAME:COUNT:THRESHOLD:SYMBOL item format.
        ArrayList<String> parsedRuesList = mRawPolicyRules;
        for (String rule : parsedRuesList) {
            this.updateSubsystemManagerPolicy(rule);
        }
    }

    /**
     * Reloads all rules and runs under mLock; it is called from the constructor and may be called
     * again to pick up new policy or test-mode settings.
     */
    public void initParser() {
        synchronized (mLock) {
            String policy = "";
            boolean res = false;
            if (sTestModeOn) {
                Log.d(TAG, "TestModeOn:" + sTestModeOn);
                policy = SharedPrefHelper.getString(mContext, "MultiSubsystemMatchRuesForTest", "");
            } else {
                policy = PolicyManager.getInstance().getMutiSubsystemMatchRules();
            }
            Log.d(TAG, "parseRulesFromRus:" + policy);
            // Cleared before parsing so a policy that yields no rule leaves an empty list for the
            // fallback to refill.
            mRawPolicyRules = new ArrayList<String>();
            if (!TextUtils.isEmpty(policy)) {
                // "#" separates rules; within each rule "," separates subsystem items.
                String[] items = policy.split("#");

                if (items != null) {
                    int itemCount = items.length;
                    if (itemCount > 0) {
                        mRawPolicyRules = new ArrayList<String>();
                        for (int i = 0; i < itemCount; i++) {
                            Log.d(TAG, "items[i]:" + items[i]);
                            if (!TextUtils.isEmpty(items[i])) {
                                mRawPolicyRules.add(items[i].trim());
                            }
                        }
                    }
                }

                // Loaded rules replace everything: saved results are reset and old detectors
                // dropped before the new rules are parsed.
                if (mRawPolicyRules != null && mRawPolicyRules.size() > 0) {
                    resetData();
                    res = true;

                    clearSubsystemAbnormalDetector();

                    for (String rule : (ArrayList<String>) mRawPolicyRules) {
                        updateSubsystemManagerPolicy(rule.trim());
                    }
                }
            }
            // Defaults are added only when nothing was loaded; that path does not clear old
            // detectors or saved results.
            if (!res) {
                intDefaultRules();
            }
        }
    }

    /**
     * Adds the subsystem's mask to the running summary; duplicate names leave the summary
     * unchanged because of the OR.
     */
    private void updateSubsystemPowerStateSummary(String name) {
        int subSysMask = SubsystemStatsManager.getSubsystemMask(name);

        mSubsystemStateSummary |= subSysMask;
    }

    public void resetData() {
        synchronized (mLock) {
            mMatchAbnormalRule = false;
            mSubsystemStateSummary = 0;
            // A new result map makes every rule eligible for parsing again on the next analysis.
            mPolicyRulesDetectRuslt = new ArrayMap<String, Long>();
        }
    }

    /**
     * Returns false only when the rule has a stored result greater than 0; a missing map, a
     * missing key, a null value or a value of 0 or less all allow parsing.
     */
    public boolean isNeedToParse(String policyRule) {
        synchronized (mLock) {
            if (mPolicyRulesDetectRuslt == null) {
                return true;
            }
            if (mPolicyRulesDetectRuslt.containsKey(policyRule)) {
                Long result = (Long) mPolicyRulesDetectRuslt.get(policyRule);
                long summary = 0l;

                if (result != null) {
                    summary = result.longValue();
                }

                return summary > 0 ? false : true;
            }
            return true;
        }
    }

    public ArrayList getRawPolicyRules() {
        synchronized (mLock) {
            // Returns the field itself, so callers iterate the same list that initParser later
            // replaces.
            return mRawPolicyRules;
        }
    }

    public int getSubsystemStateSummary() {
        synchronized (mLock) {
            return mSubsystemStateSummary;
        }
    }

    public boolean isMatchAbnormalRule() {
        synchronized (mLock) {
            return mMatchAbnormalRule;
        }
    }

    /**
     * Looks up by the exact rule string used as the key when the rules were parsed, and returns
     * that detector's live parser map, or null when the rule has no detector.
     */
    public Map getSubsystemAbnormalParsersAsPolicy(String policyRule) {
        Log.d(TAG, "getSubsystemAbnormalParsersAsPolicy " + policyRule);
        SubsystemAbnormalDetector subsystemAbnormalDetector;

        synchronized (mLock) {
            subsystemAbnormalDetector = (SubsystemAbnormalDetector) mSubsystemAbnormalDetectorSet.get(policyRule);
            if (subsystemAbnormalDetector != null) {
                return subsystemAbnormalDetector.getParserMap();
            }
            return null;
        }
    }

    /**
     * Stores the subsystem mask for the rule; a positive value makes isNeedToParse skip the rule
     * from then on.
     */
    public void saveParseResult(String policyRule, long presult) {
        synchronized (mLock) {
            if (mPolicyRulesDetectRuslt == null) {
                mPolicyRulesDetectRuslt = new ArrayMap<String, Long>();
            }
            mPolicyRulesDetectRuslt.put(policyRule, presult);
        }
    }

    /**
     * Its only caller runs it after isNeedToParse returned false, so the key is present with a
     * positive value; a missing map yields 0 and a new empty map.
     */
    public long getRuleParseResult(String policyRule) {
        synchronized (mLock) {
            if (mPolicyRulesDetectRuslt == null) {
                mPolicyRulesDetectRuslt = new ArrayMap<String, Long>();
                return 0;
            }
            return (Long) mPolicyRulesDetectRuslt.get(policyRule);
        }
    }

    /**
     * Creates the rule's detector the first time one of its items is seen, then adds or updates
     * the named subsystem in it.
     */
    private void putSubsystemPolicy(String policyRules, String name, double suspendRatioWarningLevel, int countForWaring, String comparisonSymbol) {
        Log.d(TAG, "putSubsystemPolicy policyRule:[" + policyRules + "] "
                + "[ name:" + name
                + " count:" + countForWaring
                + " comparSymbol:" + comparisonSymbol + "]");
        SubsystemAbnormalDetector subsystemAbnormalDetector;

        synchronized (mLock) {
            subsystemAbnormalDetector = (SubsystemAbnormalDetector) mSubsystemAbnormalDetectorSet.get(policyRules);
            if (subsystemAbnormalDetector == null) {
                subsystemAbnormalDetector = new SubsystemAbnormalDetector(policyRules);
                subsystemAbnormalDetector.putSubsystemPolicy(name, suspendRatioWarningLevel, countForWaring, comparisonSymbol);
                mSubsystemAbnormalDetectorSet.put(policyRules, subsystemAbnormalDetector);
            } else {
                subsystemAbnormalDetector.putSubsystemPolicy(name, suspendRatioWarningLevel, countForWaring, comparisonSymbol);
            }
        }
    }

    /**
     * Logs every detector and then the saved result of each rule; the whole dump runs under one
     * hold of mLock.
     */
    public void printSubsystemAbnormaDetectPolicy() {
        synchronized (mLock) {
            Log.d(TAG, "Rules size:" + mSubsystemAbnormalDetectorSet.size());
            for (Iterator iter = mSubsystemAbnormalDetectorSet.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                ((SubsystemAbnormalDetector) entry.getValue()).printSubsystemAbnormaDetectPolicy();
            }
            Log.d(TAG, "Parser result:");
            for (Iterator iter = mPolicyRulesDetectRuslt.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                Log.d(TAG, "rule:" + (String) entry.getKey() + " result:" + entry.getValue());
            }
        }
    }

    public void printSubsystemAbnormaDetectPolicy(PrintWriter printWriter) {
        synchronized (mLock) {
            printWriter.println("Rules size:" + mSubsystemAbnormalDetectorSet.size());
            for (Iterator iter = mSubsystemAbnormalDetectorSet.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                ((SubsystemAbnormalDetector) entry.getValue()).printSubsystemAbnormaDetectPolicy(printWriter);
            }
            printWriter.println("Parser result:");
            for (Iterator iter = mPolicyRulesDetectRuslt.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                printWriter.println("rule:" + (String) entry.getKey() + " result:" + entry.getValue());
            }
        }
    }

    /**
     * The snapshot-based entry returns null; the time-range overload below runs the rule analysis.
     */
    @Override
    public DiasResult diagnosis(PowerDataSnapshot powerDataSnapshot) {
        return null;
    }

    /**
     * Delegates to analysisSubSystemPowerState; the DiasResult created first is replaced by the
     * one it returns.
     */
    public DiasResult diagnosis(long startTime, long endTime) {
        Log.d(TAG, " start diagnosis");
        DiasResult result = new DiasResult();
        result = analysisSubSystemPowerState(startTime, endTime);

        return result;
    }

    /**
     * Runs every eligible rule over the monitor's history and returns a DiasResult stamped with
     * the given start and end times.
     */
    public DiasResult analysisSubSystemPowerState(long startTime, long endTime) {
        Log.d(TAG, "parseSubSystemPowerState...");
        ArrayList matchedEventIdList = new ArrayList();

        DiasResult diagnosticsResultObj = new DiasResult();
        diagnosticsResultObj.startTime = startTime;
        diagnosticsResultObj.stopTime = endTime;

        Map subsystemAbnormalParserSet;
        ArrayList<String> rawPoliyRules = getRawPolicyRules();
        StringBuilder formatedResultSB = new StringBuilder();

        // A rule that already has a positive result or has no parsers is skipped. Rules after it
        // are still evaluated on this call.
        for (String rule : rawPoliyRules) {
            if (!isNeedToParse(rule)) {
                long ruleMatchResult = getRuleParseResult(rule);
                Log.d(TAG, "no need to parse rule:{ " + rule + " }  for has parse result:" + ruleMatchResult);
                continue;
            }
            // A null map means the rule produced no detector, for example when none of its items
            // had four fields.
            subsystemAbnormalParserSet = getSubsystemAbnormalParsersAsPolicy(rule);
            if (subsystemAbnormalParserSet == null) {
                Log.d(TAG, " No corresponding parser");
                continue;
            }

            // Every parser of the rule is given the same parse window before the history is fed.
            for (Iterator iter = subsystemAbnormalParserSet.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                ((SubsystemAbnormalParser) entry.getValue()).setStartParseTime(startTime);
                ((SubsystemAbnormalParser) entry.getValue()).setStopParseTime(endTime);
            }

            if (mSubSystemSleepMonitor != null) {
                int matchedSubitemCount = parseBatteryLevelStepSuspendRatioHistory(mSubSystemSleepMonitor.getPeriodSuspendPercentList(), subsystemAbnormalParserSet);
                // Must be read right after the parse call, because the next rule's parse
                // overwrites the flag.
                if (isMatchAbnormalRule()) {
                    saveParseResult(rule, matchedSubitemCount);

                    // A template is looked up by the same rule string; when none exists, the match
                    // is only saved.
                    PowerLogTemplate template = PowerLogTemplateManager.getInstance(mContext).findTemplateByRule(rule);
                    // Computed from StandbyReportManager over the span from 0 to now and passed as
                    // launchTemplate's second argument.
                    boolean isScreenOff = StandbyReportManager.getsInstance().hasNormalPowerScene(0, System.currentTimeMillis());
                    if (template != null) {
                        Log.d(TAG, "get custom log for rule :" + template.toString());

                        PowerLogTemplateManager.getInstance(mContext).launchTemplate(template, isScreenOff);
                    }
                }
            }
        }

        // Runs even when no rule was parsed, so the result always carries its start and stop
        // times.
        buildEventIds(diagnosticsResultObj, matchedEventIdList);

        diagnosticsResultObj.extraInfo = formatedResultSB.toString();
        return diagnosticsResultObj;
    }


    public long parse(Map eventCountMap, ISuspendRatioDataParser... parsers) {
        return 0;
    }
}
