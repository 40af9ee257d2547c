/*
 * Runs one standby power diagnosis for each PowerDataSnapshot it is given. It registers a set of
 * diagnostic passes with the shared DiagnosticsManager and runs them over the snapshot.
 * StandbyReportManager then supplies the average current and the main issue type, and the report
 * is saved into PowerDataHistory. Key metrics are collected into the StandbyKeyDataUploader
 * singleton. Depending on the snapshot's status flags and the length of its window, the run ends
 * either by announcing the key data through a broadcast and the Listener, or by starting log
 * capture for high-current step-drain and screen-off snapshots. The uploader is filled and cleared
 * inside a single call, so every read of it must come before the final clear.
 */
package com.oplus.powermonitor.powerstats;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.oplus.powermonitor.PowerLogTemplateManager;
import com.oplus.powermonitor.ServiceLifeManager;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoCollector;
import com.oplus.powermonitor.powerstats.battery.BatteryLevelInfo;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.core.Events;
import com.oplus.powermonitor.powerstats.core.WarningTimer;
import com.oplus.powermonitor.powerstats.diagnostics.AppWakelockDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.AppWakeupDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.BatteryDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.DiagnosticsManager;
import com.oplus.powermonitor.powerstats.diagnostics.DisplayDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.ForDebugLogDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.KernelWakelockDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.KernelWakeupDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.ModemPowerDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.NormalPowerSceneDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.SubsystemDiagnostics;
import com.oplus.powermonitor.powerstats.diagnostics.SystemSuspendDiagnostics;
import com.oplus.powermonitor.powerstats.standby.BaseCurrents;
import com.oplus.powermonitor.powerstats.standby.OplusPowerProfile;
import com.oplus.powermonitor.powerstats.standby.PowerIssueType;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentInfo;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemCalculator;
import com.oplus.powermonitor.powerstats.utils.CommonUtils;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

/**
 * Keeps the context, listener, history store and log template manager across calls; the only value
 * it changes between calls is mLastSaveTempLogTime.
 */
public class DiagnosticProcessController {
    public static final String TAG = DiagnosticProcessController.class.getSimpleName();
    /**
     * Sent after a long enough screen off/on window. It carries the off time, duration, suspend
     * ratio, reported average current and main issue type, and is limited to the app's own
     * package.
     */
    public static final String ACTION_OPLUS_POWER_STANDBY_CURRENT = "oplus.intent.action.ACTION_OPLUS_POWER_STANDBY_CURRENT";
    private Listener mListener;
    private PowerDataHistory mPowerDataHistory;
    private PowerLogTemplateManager mPowerLogTemplateManager;
    private Context mContext;
    /**
     * Elapsed-realtime stamp of the last screen-off snapshot-log broadcast. It starts at 0, so the
     * first interval check measures against the full uptime, and it lives only as long as this
     * controller.
     */
    private long mLastSaveTempLogTime;

    public DiagnosticProcessController(Context context, Listener listener, PowerDataHistory powerHistory) {
        mContext = context;
        mListener = listener;
        mPowerDataHistory = powerHistory;

        // Shared template manager used later to launch custom log tasks for screen-off snapshots.
        mPowerLogTemplateManager = PowerLogTemplateManager.getInstance(mContext);
    }

    /**
     * Acts only for screen off/on measurement statuses. Start keys come from the BatteryLevelInfo
     * saved under "LongSrnOffStartPointBatteryInfo", and end keys are read from the battery intent
     * now. If nothing was saved, only the End keys are written.
     */
    private void collectBatteryInfoAtSrfAndSrn(int status) {
        if (Events.isMeasureScreenOffOn(status)) {
            Log.d(TAG, "collect battery info both the point of srf and srn");
            BatteryLevelInfo batteryLevelInfo = BatteryInfoCollector.getSaveBatteryInfo(mContext, "LongSrnOffStartPointBatteryInfo");
            if (batteryLevelInfo != null) {
                StandbyKeyDataUploader.getInstance().put("BattStartTemp", batteryLevelInfo.temperature);
                StandbyKeyDataUploader.getInstance().put("BattStartChgct", batteryLevelInfo.chargeCounter);
                StandbyKeyDataUploader.getInstance().put("BattStartVolt", batteryLevelInfo.voltage);
                StandbyKeyDataUploader.getInstance().put("BattStartRM", batteryLevelInfo.oplusBatteryRm);
                StandbyKeyDataUploader.getInstance().put("BattStartUiLevel", batteryLevelInfo.level);
                StandbyKeyDataUploader.getInstance().put("BattStartRealLevel", batteryLevelInfo.oplusBatteryLevel);
                StandbyKeyDataUploader.getInstance().put("BattStartFCC", batteryLevelInfo.oplusBatteryFcc);
            }

            // A fresh object filled from the current battery intent, so the End values reflect the
            // moment of diagnosis rather than any cached state.
            BatteryLevelInfo batteryInfo = new BatteryLevelInfo();
            batteryInfo.update(BatteryInfoCollector.getBatteryIntent(mContext));

            StandbyKeyDataUploader.getInstance().put("BattEndTemp", batteryInfo.temperature);
            StandbyKeyDataUploader.getInstance().put("BattEndChgct", batteryInfo.chargeCounter);
            StandbyKeyDataUploader.getInstance().put("BattEndVolt", batteryInfo.voltage);
            StandbyKeyDataUploader.getInstance().put("BattEndRM", batteryInfo.oplusBatteryRm);
            StandbyKeyDataUploader.getInstance().put("BattEndUiLevel", batteryInfo.level);
            StandbyKeyDataUploader.getInstance().put("BattEndRealLevel", batteryInfo.oplusBatteryLevel);
            StandbyKeyDataUploader.getInstance().put("BattEndFCC", batteryInfo.oplusBatteryFcc);
        }
    }

    /**
     * Synchronized, so two runs on one controller cannot interleave their puts into the shared
     * uploader. A null snapshot returns before the service is acquired and before the timer is
     * created.
     */
    public synchronized void startDiagnostic(Context context, PowerDataSnapshot powerDataSnapshot) {
        Log.d(TAG, "diagnostic delta");
        if (powerDataSnapshot == null) {
            return;
        }

        // handle diagnostic for each StandbySnapShot
        ServiceLifeManager.getInstance().acquire(TAG, true);

        // Stopped on both exits after this point: the early screen-on return and the end of the
        // method.
        WarningTimer warningTimer = new WarningTimer("StandbyDiagnosisProcess", 10);

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Read once, up front. If the screen is interactive, the step-drain and screen-off branch
        // later drops its key data and skips log capture.
        boolean isScreenOn = pm.isInteractive();

        Log.d(TAG, "isInteractive " + isScreenOn);

        long nowElapsedRealTime = SystemClock.elapsedRealtime();

        // These three status tests choose which final branch runs: key-data announcement for
        // off/on windows, or log capture for battery-step and screen-off snapshots.
        boolean diagnosisDuringOnOffScreen = Events.isMeasureScreenOffOn(powerDataSnapshot.status);
        boolean diagnosisDuringBattryDrain = Events.isMeasureBatteryLevelStep(powerDataSnapshot.status);
        boolean diagnosisDuringScreenOff = Events.isMeasureSrnOffSnapshot(powerDataSnapshot.status);
        // The window is the absolute gap between eventTime and baseTime, so the order of the two
        // stamps does not matter. For example, base 1000 and event 400 give a window of 600.
        double measureDurationHours = DateTimeUtils.getHours(Math.abs(powerDataSnapshot.eventTime - powerDataSnapshot.baseTime));
        long windowSize = Math.abs(powerDataSnapshot.eventTime - powerDataSnapshot.baseTime);
        // The stored stamp defaults to now. When none was saved, durationSinceScreenOff is 0 and
        // the later log-capture duration test passes only if its policy minimum is 0 or less.
        long screenOffTimestamp = SharedPrefHelper.getLong(mContext, "ScreenOffElapsTime", nowElapsedRealTime);
        long durationSinceScreenOff = nowElapsedRealTime - screenOffTimestamp;
        double durationHoursSinceScreenOff = DateTimeUtils.getHours(durationSinceScreenOff);
        // Uses the same window as windowSize, so the repeated minimum check inside the off/on
        // branch adds nothing beyond the feature-enabled test there.
        boolean isLongEnoughScreenOffTime = Math.abs(powerDataSnapshot.eventTime - powerDataSnapshot.baseTime)
                >= PolicyManager.getInstance().getMinReportKeyDataDuration();

        Log.d(TAG, "measureDurationHours:" + measureDurationHours + " hours / " + measureDurationHours * 60 + " mins" +
                "  durationHoursSinceScreenOff:" + durationHoursSinceScreenOff + " hours");

        Log.d(TAG, "diagnosisDuringOnOffScreen:" + diagnosisDuringOnOffScreen +
                " diagnosisDuringBattryDrain:" + diagnosisDuringBattryDrain +
                " diagnosisDuringScreenOff:" + diagnosisDuringScreenOff +
                " isLongEnoughScreenOffTime:"  + isLongEnoughScreenOffTime);

        // Each call creates new pass instances under the same fixed names; the second number
        // differs per pass. ModemPowerDiagnostics gets the stored context, while
        // NormalPowerSceneDiagnostics and DisplayDiagnostics get the method's context argument.
        DiagnosticsManager diagnosticManager = DiagnosticsManager.getInstance();
        diagnosticManager.addDiagnostics("KernelWakelockDiagnostics", new KernelWakelockDiagnostics("KernelWakelockDiagnostics", 90));
        diagnosticManager.addDiagnostics("KernelWakeupDiagnostics", new KernelWakeupDiagnostics("KernelWakeupDiagnostics", 80));
        diagnosticManager.addDiagnostics("AppWakelockDiagnostics", new AppWakelockDiagnostics("AppWakelockDiagnostics", 70));
        diagnosticManager.addDiagnostics("AppWakeupDiagnostics", new AppWakeupDiagnostics("AppWakeupDiagnostics", 60));
        diagnosticManager.addDiagnostics("SubsystemDiagnostics", new SubsystemDiagnostics("SubsystemDiagnostics", 10));
        diagnosticManager.addDiagnostics("BatteryDiagnostics", new BatteryDiagnostics("BatteryDiagnostics", 0));
        diagnosticManager.addDiagnostics("ModemPowerDiagnostics", new ModemPowerDiagnostics(mContext, "ModemPowerDiagnostics", 99));
        diagnosticManager.addDiagnostics("NormalPowerSceneDiagnostics", new NormalPowerSceneDiagnostics(context, "NormalPowerSceneDiagnostics", 101));
        diagnosticManager.addDiagnostics("ForDebugLogDiagnostics", new ForDebugLogDiagnostics("ForDebugLogDiagnostics", 5));
        diagnosticManager.addDiagnostics("SystemSuspendDiagnostics", new SystemSuspendDiagnostics("SystemSuspendDiagnostics", 59));
        diagnosticManager.addDiagnostics("DisplayDiagnostics", new DisplayDiagnostics(context, "DisplayDiagnostics", 100));

        // The passes run over the snapshot before the listener hears about the start and before
        // the standby report computes current and issue type.
        DiagnosticsManager.getInstance().startDiagnosis(powerDataSnapshot);

        if (mListener != null) {
            mListener.onStartDiagnosis(powerDataSnapshot.status);
        }

        // 1. current
        StandbyCurrentInfo standbyCurrentInfo = StandbyReportManager.getsInstance().calculateStandbyCurrentInfo(powerDataSnapshot);
        // Policy selects the current variant, and the FCC-drop test runs last, so it overrides the
        // first choice. With averageCurrent 12, averageCurrent1 10 and averageCurrent2 9, and both
        // flags on, the result is 9. If common log is on with a delta of 3, it drops to 6.
        double avgCurrent = 0;
        if (PolicyManager.getInstance().isExcludeConsumeBcOnShortSrf()) {
            avgCurrent = standbyCurrentInfo.averageCurrent1;
        } else {
            avgCurrent = standbyCurrentInfo.averageCurrent;
        }
        if (PolicyManager.getInstance().isExcludeFccDrop()) {
            avgCurrent = standbyCurrentInfo.averageCurrent2;
        }

        if (CommonUtils.isCommonLogOn()) {
            Log.d(TAG, "common log is on");
            avgCurrent -= PolicyManager.getInstance().getCommonLogOnDeltaMa();
        }

        BaseCurrents currents = OplusPowerProfile.getInstance().getBaseCurrents();

        if (standbyCurrentInfo != null) {
            Log.d(TAG, "standbyCurrentInfo:\n" + standbyCurrentInfo.toString());
        }

        // 2. snapshot type
        DiasResult standbyDiasResult = StandbyReportManager.getsInstance().judgeMainReasonForPowerConsumption();
        // If no result is produced, the issue type stays 0 and extraInfo stays empty. Both are
        // still written to key data and used for log decisions below.
        int mainIssueType = 0;
        String extraInfo = "";
        if (standbyDiasResult == null) {
            Log.e(TAG, "no standbyDiasResult");
        } else {
            mainIssueType = standbyDiasResult.getFirstType();
            extraInfo = standbyDiasResult.extraInfo;

            // set start & stop time when save standbyDiasResult
            standbyDiasResult.startTime = powerDataSnapshot.eventWallTime - Math.abs(powerDataSnapshot.eventTime - powerDataSnapshot.baseTime);
            standbyDiasResult.stopTime = powerDataSnapshot.eventWallTime;
            StandbyReportManager.getsInstance().addDiasResult("StandbyDiagnostics", standbyDiasResult);
        }

        Log.d(TAG, "mainIssueType:" + mainIssueType + " extraInfo:" + extraInfo);

        int snapshotType = 0;

        // Only screen-off snapshots look up a recent historical result, using a bound 1000 below
        // the snapshot's wall time. Otherwise IssueTypeSnapshot is reported as 0.
        if (diagnosisDuringScreenOff) {
            DiasResult recentDiasResult = StandbyReportManager.getsInstance().getRecentHistoryDiasResult("StandbyDiagnostics", powerDataSnapshot.eventWallTime - 1000);
            if (recentDiasResult != null) {
                Log.d(TAG, "recent snapshotType" + recentDiasResult.getEventTypesStr());
                snapshotType = recentDiasResult.getFirstType();
            }
        }

        // Saved after this run's result was added, so the stored report includes it. The stop
        // callback follows, before the key data is uploaded.
        mPowerDataHistory.saveStandByReport(powerDataSnapshot, StandbyReportManager.getsInstance());

        if (mListener != null) {
            mListener.onStopDiagnosis(powerDataSnapshot.status);
        }
        // update keydata
        boolean isExcludeFromStat  = PolicyManager.getInstance().isInExcludeFromStatList(standbyDiasResult);
        StandbyKeyDataUploader.getInstance().put("ExcludeFromStat", isExcludeFromStat);
        StandbyKeyDataUploader.getInstance().put("AverageCurrent", isExcludeFromStat ? 0 : avgCurrent);
        StandbyKeyDataUploader.getInstance().put("AverageCurrentBackUp", isExcludeFromStat ? avgCurrent : 0);
        // The three raw variants are always reported unchanged, whichever one was picked and
        // whatever adjustment was applied above.
        StandbyKeyDataUploader.getInstance().put("AverageCurrent0", standbyCurrentInfo.averageCurrent);
        StandbyKeyDataUploader.getInstance().put("AverageCurrent1", standbyCurrentInfo.averageCurrent1);
        StandbyKeyDataUploader.getInstance().put("AverageCurrent2", standbyCurrentInfo.averageCurrent2);
        StandbyKeyDataUploader.getInstance().put("TargetCurrent", currents.mTargetCurrent);
        StandbyKeyDataUploader.getInstance().put("RealCurrentWithoutAOD", standbyCurrentInfo.realCurrentWithoutAOD);
        StandbyKeyDataUploader.getInstance().put("RealCurrentWithoutPowerLostKnown", standbyCurrentInfo.realCurrentWithoutPowerLostKnown);
        StandbyKeyDataUploader.getInstance().put("PowerLostByAod", standbyCurrentInfo.powerLostByAod);
        StandbyKeyDataUploader.getInstance().put("PowerLostByTelephone", standbyCurrentInfo.powerLostByTelephone);
        StandbyKeyDataUploader.getInstance().put("PowerLostByWifi", standbyCurrentInfo.powerLostByWifi);
        StandbyKeyDataUploader.getInstance().put("StandCurrent", standbyCurrentInfo.standCurrent);
        StandbyKeyDataUploader.getInstance().put("IssueType", mainIssueType);
        StandbyKeyDataUploader.getInstance().put("IssueTypeSnapshot", snapshotType);
        StandbyKeyDataUploader.getInstance().put("ExtraInfo", extraInfo);
        // The off time is the snapshot's wall time minus the window, and the on time is the
        // snapshot's wall time, matching the stored result's start and stop.
        StandbyKeyDataUploader.getInstance().put("ScreenOffDuration", DateTimeUtils.getHours(Math.abs(powerDataSnapshot.eventTime - powerDataSnapshot.baseTime)));
        StandbyKeyDataUploader.getInstance().put("ScreenOffTime", DateTimeUtils.formatLocalDateTime(powerDataSnapshot.eventWallTime - windowSize));
        StandbyKeyDataUploader.getInstance().put("ScreenOnTime", DateTimeUtils.formatLocalDateTime(powerDataSnapshot.eventWallTime));
        StandbyKeyDataUploader.getInstance().put("DisplayStateOnTimer", powerDataSnapshot.displayStateMetrics.totalDisplayOnTime);
        StandbyKeyDataUploader.getInstance().put("DisplayStateOffTimer", powerDataSnapshot.displayStateMetrics.totalDisplayOffTime);
        StandbyKeyDataUploader.getInstance().put("DisplayStateDozeTimer", powerDataSnapshot.displayStateMetrics.totalDisplayDozeTime);
        StandbyKeyDataUploader.getInstance().put("DisplayStateDozeSuspendTimer", powerDataSnapshot.displayStateMetrics.totalDisplayDozeSuspendTime);
        StandbyKeyDataUploader.getInstance().put("SuspendRatio", SubSystemCalculator.calculateSystemSleepPercentage(powerDataSnapshot));
        StandbyKeyDataUploader.getInstance().put("DeltaBC", StandbyCurrentCalculator.getDeltaBc(powerDataSnapshot));
        StandbyKeyDataUploader.getInstance().put("PowerMonitorVersion", PolicyManager.getInstance().getPowerMonitorVersion());
        // Device logging switches are read from system properties, defaulting to false, false and
        // 0 when unset.
        StandbyKeyDataUploader.getInstance().put("LogIsOn", SystemProperties.getBoolean("persist.sys.assert.panic", false));
        StandbyKeyDataUploader.getInstance().put("OlcIsOn", SystemProperties.getBoolean("persist.sys.alwayson.enable", false));
        StandbyKeyDataUploader.getInstance().put("NetWorkPartnerModemLogOn", SystemProperties.getInt("persist.sys.mdlogtype", 0));
        // Deep-sleep metrics are optional, and both keys are left out when the snapshot has none.
        if (powerDataSnapshot.deepSleepMetrics != null) {
            StandbyKeyDataUploader.getInstance().put("DeepSleepNetworkDisconectTime", powerDataSnapshot.deepSleepMetrics.totalDeepSleepNetworkDisconnectedTime);
            StandbyKeyDataUploader.getInstance().put("DeepSleepStatusOnTime", powerDataSnapshot.deepSleepMetrics.totalDeepSleepStatusOnTime);
        }
        StandbyKeyDataUploader.getInstance().put("otaVersion", SystemProperties.get("ro.build.version.ota", "ota_version"));

        // History summaries across stored "StandbyDiagnostics" results are added only for windows
        // at least as long as the policy minimum.
        if (isLongEnoughScreenOffTime) {

            int mostFrequentType = StandbyReportManager.getsInstance().getMostFrequentType("StandbyDiagnostics");
            String typesStr = StandbyReportManager.getsInstance().getTypeListStr("StandbyDiagnostics");
            Log.d(TAG, "MostFrequentType:" + mostFrequentType);
            Log.d(TAG, "HistoryTypes:" + typesStr);
            StandbyKeyDataUploader.getInstance().put("MostFrequentType", mostFrequentType);
            StandbyKeyDataUploader.getInstance().put("HistoryTypes", typesStr);
        }

        // Battery start and end values are added after the other key data but before the broadcast
        // and listener, so they are present when the key data is announced.
        collectBatteryInfoAtSrfAndSrn(powerDataSnapshot.status);

        // For a long enough off/on window, the broadcast needs the DCS-log feature flag.
        // onPowerKeyDataProduced fires whether or not that flag is set.
        if (isLongEnoughScreenOffTime && diagnosisDuringOnOffScreen) {
                if (windowSize >= PolicyManager.getInstance().getMinReportKeyDataDuration() &&
                        PolicyManager.getInstance().isCollectDcsLogFeatureEnabled()) {
                    Log.d(TAG, "collect snapshot log screen on");
                    Intent intent = new Intent(ACTION_OPLUS_POWER_STANDBY_CURRENT);
                    intent.putExtra("OffTime", powerDataSnapshot.eventWallTime);
                    intent.putExtra("Duration", windowSize);
                    // Read back from the uploader before the final clear. A missing SuspendRatio
                    // defaults to 100 and a missing AverageCurrent to 0.
                    intent.putExtra("Suspend", StandbyKeyDataUploader.getInstance().getDouble("SuspendRatio", 100));
                    intent.putExtra("Average", StandbyKeyDataUploader.getInstance().getDouble("AverageCurrent", 0));
                    intent.putExtra("Reason", mainIssueType);
                    intent.setPackage("com.oplus.powermonitor");
                    // Sent with a receiver permission, so only holders of that permission in the
                    // named package receive it.
                    context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                    Log.d(TAG, "send " + ACTION_OPLUS_POWER_STANDBY_CURRENT);
                }
                if (mListener != null) {
                    mListener.onPowerKeyDataProduced();
                }
        } else if (diagnosisDuringBattryDrain || diagnosisDuringScreenOff) {

            // Reached for battery-step or screen-off snapshots whose window is too short or whose
            // status is not off/on. The normal-scene query spans the window plus one extra minute
            // back from now; a 30-minute window checks the last 31 minutes.
            boolean hasNormalPowerScene = StandbyReportManager.getsInstance().hasNormalPowerScene(System.currentTimeMillis() - windowSize - 1000 * 60,
                    System.currentTimeMillis());
            Log.d(TAG, "hasNormalPowerScene:" + hasNormalPowerScene);

            // If the screen came back on, this branch discards the collected key data and stops
            // the timer. It returns without capturing logs; the stop callback has already fired.
            if (isScreenOn) {
                StandbyKeyDataUploader.getInstance().clear();
                warningTimer.stop();
                return;
            }

            // All three conditions must hold. Note that the current test uses the raw
            // averageCurrent, not the policy-adjusted avgCurrent.
            if (durationSinceScreenOff >= PolicyManager.getInstance().getMinScreenOffDurationForCatchLog()
                    && PolicyManager.getInstance().isCollectDcsLogFeatureEnabled()
                    && standbyCurrentInfo.averageCurrent > PolicyManager.getInstance().getHighCurrentThresholdScreenOffStepDrain()) {
                if (diagnosisDuringScreenOff) {
                    // cat custom log
                    Log.d(TAG, "collect custom log");
                    DiasResult forDebugLogResult = StandbyReportManager.getsInstance()
                            .getRecentDiasResult("ForDebugLogDiagnostics");
                    if (forDebugLogResult != null) {
                        // The violator-info service is started only when the debug-log pass's
                        // latest result carries a valid type.
                        if (forDebugLogResult.hasValidType()) {
                            SystemProperties.set("ctl.start", "catchViolatorInfo");
                        }
                    }
                    boolean hasCatchModemLog = SharedPrefHelper.getBoolean(mContext, "HasCatchModemLog", false);
                    boolean isModemRelatedIssue = PowerIssueType.isModemRelatedType(mainIssueType);
                    Log.d(TAG, "hasCatchModemLog " + hasCatchModemLog);
                    // Modem-related issue types launch a custom log task at most once while the
                    // stored flag stays set. The flag is written before launching and is never
                    // reset here, so it persists across process restarts.
                    if (isModemRelatedIssue) {
                        // only catch modem log once
                        if (!hasCatchModemLog) {
                            SharedPrefHelper.putBoolean(mContext, "HasCatchModemLog", true);
                            mPowerLogTemplateManager.launchCustomLogTask(mainIssueType, extraInfo, hasNormalPowerScene);
                        }
                    } else {
                        // Non-modem issue types launch a custom log task on every qualifying
                        // screen-off snapshot, with no rate limit of their own.
                        mPowerLogTemplateManager.launchCustomLogTask(mainIssueType, extraInfo, hasNormalPowerScene);
                    }
                } else {
                    // cat snapshot log
                    Log.d(TAG, "collect snapshot log screen off");
                    // Rate-limits the snapshot-log broadcast. With a 30-minute policy interval, a
                    // previous save at 0 and now at 20 minutes, the request is skipped and the
                    // interval is logged.
                    long saveLogInterval = SystemClock.elapsedRealtime() - mLastSaveTempLogTime;
                    if (saveLogInterval > PolicyManager.getInstance().getScreenOffCatSnapShotLogInterval()) {
                        Intent intent = new Intent("oplus.intent.action.ACTION_OPLUS_STANDBY_SAVE_LOG");
                        intent.setPackage("com.oplus.powermonitor");
                        intent.putExtra("reason", mainIssueType);
                        intent.putExtra("extraInfo", extraInfo);
                        context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                        // Updated only after a broadcast is actually sent, so skipped attempts do
                        // not push the next allowed time further out.
                        mLastSaveTempLogTime = SystemClock.elapsedRealtime();
                    } else {
                        Log.d(TAG, "interval limit " + saveLogInterval);
                    }
                }
            }
        }

        // Clearing happens after every read of the uploader, including the broadcast extras, so no
        // key data carries over into the next snapshot's run.
        StandbyKeyDataUploader.getInstance().clear();
        warningTimer.stop();
    }

    /**
     * Callbacks run on the calling thread while the controller's lock is held. Start comes after
     * the passes run, stop comes after the report is saved, and key-data-produced fires only in
     * the long off/on branch.
     */
    public interface Listener {
        void onStartDiagnosis(int status);

        void onPowerKeyDataProduced();

        void onStopDiagnosis(int status);
    }
}
