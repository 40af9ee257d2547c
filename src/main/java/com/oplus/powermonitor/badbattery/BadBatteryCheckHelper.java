/*
 * Runs a battery health check during charging as a state machine driven by messages on one
 * Handler. restartCheck clears the shared fields and starts an outer poll every 5 s, which waits
 * until voltage and charge current stay in the constant-voltage window. handleStableState then
 * hands off to an inner poll every 2.5 s. Each inner tick runs checkIdleStatus, which can abort
 * the flow, and then the step for the current state, moving from full-charge detection to a
 * resistance sample and two voltage-drop samples. Results go to the uploader's key/value sets, to
 * per-temperature history in BadBatteryManager and to Callback; applyConfig loads the
 * configuration and pushes it out.
 */
package com.oplus.powermonitor.badbattery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.BatteryHidlUtils;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Per-flow measurements live in instance fields that the Handler callbacks mutate between ticks.
 * Session-wide values (checking, restartCount, chargeTime, chargeCalendar, capacity,
 * isSpecialDevice) are static, so every instance in the process shares them.
 */
public class BadBatteryCheckHelper {
    private static final String TAG = "BadBatteryCheckHelper";
    /**
     * Marks a reading or derived value that is not known yet. Every sample field starts at this
     * value and resetState puts it back, and each step tests against it before using a value.
     */
    private static final int UNKNOWN_VALUE = 9999;
    /**
     * Interval of the inner poll; the outer poll uses 5000 ms. checkIdleStatus turns tick counts
     * into seconds with ×5 and ×2 comparisons, which only hold for this 2.5 s step.
     */
    private static final int CHECK_STEP_MS = 2500;
    /**
     * Divisor per tick for the download speed. 2.5 s × 1024 bytes = 2560, so bytes / (ticks ×
     * 2560) gives kilobytes per second.
     */
    private static final int AVG_DATA_FULL = 2560;
    /**
     * After a flow has exited, the inner poll keeps ticking. Once checkTicks exceeds this (73
     * ticks, about 182 s with nothing zeroing it), restartCount is raised and Callback.onTimeout
     * is called.
     */
    private static final int GRAB_LOOPS = 72;
    /**
     * Delay before StopServiceRunnable calls stopService when delayStopService schedules it;
     * setChecking(true) cancels the pending run.
     */
    private static final int STOP_SERVICE_TIMEOUT = 5000;
    private static final int MSG_CHECK_EXTERNAL_INFO = 1;
    private static final int MSG_CHECK_INTERNAL_INFO = 2;
    private static final int MSG_SHOW_ERROE_DIALOG = 7;
    /**
     * Posted by showErrorDialog 3 s after it decides on the dialog; handling it calls
     * notifyFlowEnd.
     */
    private static final int MSG_STARTSERVICE_DELAY = 8;
    // Check stages: wait for stable CV, wait for full, sample Rbat, then two voltage drop samples
    private static final int STATE_START = 0x01;
    private static final int STATE_SAMPLE_CHARGE = 0x02;
    private static final int STATE_SAMPLE_R = 0x03;
    private static final int STATE_SAMPLE_V1 = 0x04;
    private static final int STATE_SAMPLE_V1_END = 0x05;
    private static final int STATE_SAMPLE_V2_END = 0x06;
    /**
     * Number of consecutive samples, with settled input current at or below config.chargeCapacity,
     * after which either poll resets the flow.
     */
    private static final int MAX_FAIL_TIMES = 5;
    private final PowerManager powerManager;
    private final BatteryManager batteryManager;
    private Context context;
    /**
     * Set by startCheck; while it is true, restartCheck does not start the poll.
     */
    private boolean wasCharging = false;
    private Handler handler;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    /**
     * Shared by both polls. Each poll zeroes it on a sample with strong input current and raises
     * it otherwise.
     */
    private int failCount = 0;
    private boolean isUserPresent = false;
    /**
     * Charge termination current, read again from BadBatteryManager on every reset. It widens the
     * near-cutoff test in checkChargeStep and is the divisor of the resistance figure.
     */
    private int cutOffCurrent = 9999;
    /**
     * Inner ticks since the last traffic measurement; zeroed after each measurement.
     */
    private int trafficTicks = 0;
    /**
     * Counts consecutive inner ticks on which the screen is on; any tick with the screen off
     * zeroes it.
     */
    private int screenOffTicks = 0;
    /**
     * Counts inner ticks after an exit toward the GRAB_LOOPS timeout. Abort conditions that keep
     * firing zero it again.
     */
    private int checkTicks = 0;
    private long rxBytes = 0;
    /**
     * Traffic baseline. resetState and stopCheckFlow load it from TrafficStats, so the first
     * measurement covers only bytes received since then.
     */
    private long prevRxBytes = -1;
    /**
     * True from CV detection on. stopCheckFlow uses it to decide whether a full check report is
     * uploaded.
     */
    private boolean isStable = false;
    /**
     * Refreshed by checkChargeStep; while false, checkIdleStatus skips its current checks.
     */
    private boolean isFull = false;
    /**
     * Number of stability losses in this flow, uploaded as "stable_err_exit".
     */
    private int stableErrCount = 0;
    /**
     * resetState clears this, so each flow captures its own CV voltage.
     */
    private int vbatCv = 9999;
    /**
     * Highest near-idle voltage taken after full; it is subtracted from vbatCv to get the
     * resistance.
     */
    private int vbatR = 9999;
    /**
     * First reference voltage for both drop measurements. reduce1EndVol and reduce2EndVol are each
     * subtracted from it.
     */
    private int reduce1StartVol = 9999;
    private int reduce1EndVol = 9999;
    private int reduce2EndVol = 9999;
    /**
     * Temperature at CV detection; exit reports pair it with the temperature at exit.
     */
    private int startTemp = 9999;
    /**
     * Holds the temperature read when reduce1StartVol is fixed. From then on, checkIdleStatus
     * aborts if the temperature moves away from it by more than config.reservedYa.
     */
    private int reduce1StartTime = 9999;
    /**
     * elapsedRealtime at CV detection. checkChargeStep times the wait for full from it, and
     * reportFull converts it to minutes.
     */
    private long stableStartMillis = 9999;
    /**
     * Set by the first abort in checkIdleStatus so each flow reports only one exit code. Once set,
     * the inner poll only counts toward the timeout.
     */
    private boolean exited = false;
    /**
     * Serves two uses. In the outer poll it counts consecutive samples in the CV window; after
     * handover it counts CV-window violations until full.
     */
    private int stableCount = 0;
    /**
     * Consecutive samples near the termination current. Once it passes config.reservedMa it stops
     * changing, and CV voltage capture begins.
     */
    private int tickCount = 0;
    /**
     * Previous voltage sample while waiting for full; a jump of more than 50 from it counts as a
     * violation.
     */
    private int prevVol = 9999;
    /**
     * Public and static, so it reflects the last value set by any instance, through setChecking or
     * startCheck.
     */
    public static boolean checking = false;
    /**
     * Selects which step the inner poll runs. The outer poll sets STATE_SAMPLE_CHARGE, and each
     * step moves it one stage on.
     */
    private int state = STATE_START;
    /**
     * Over-threshold samples for exit codes 7, 5 and 6. Each entry is "current voltage", and the
     * lists are uploaded as strings when an exit fires.
     */
    private ArrayList list10ma = new ArrayList();
    private ArrayList list20ma = new ArrayList();
    private ArrayList list50ma = new ArrayList();
    private ArrayList volHistory = new ArrayList();
    /**
     * Voltage samples for the step in progress. Steps clear it when they change state, and each
     * step takes the maximum once enough samples exist.
     */
    private ArrayList candidates = new ArrayList();
    /**
     * Starts at 2 so the first inner tick takes a reading; after that, readings alternate with
     * UNKNOWN_VALUE ticks.
     */
    private int sampleIndex = 2;
    /**
     * elapsedRealtime when the current sampling state began; the steps compare it against their
     * config.fullTimer delays in seconds.
     */
    private long stateStartMillis = 9999;
    /**
     * Guard for resetState. Only a poll tick or restartCheck clears it, so repeated resets in a
     * row do the work once.
     */
    private boolean needReset = false;
    private BadBatteryUploader reporter;
    private static String chargeTime = "";
    /**
     * Number of GRAB_LOOPS timeouts in this charging session. History is only written while it is
     * 0, and stopCheckFlow uploads a full report when it is above 0.
     */
    private static int restartCount = 0;
    /**
     * Battery level in percent, read with BATTERY_PROPERTY_CAPACITY when checking begins, and
     * stored through BadBatteryManager.
     */
    private static int capacity;
    /**
     * Set by startLoopService; startCheck reads its hour, so startLoopService must run first.
     */
    private static Calendar chargeCalendar;
    private StopServiceRunnable stopServiceTask = new StopServiceRunnable();
    /**
     * Set in startLoopService from AppFeatureUtil; when true, applyConfig forces both hardware and
     * IC warnings on.
     */
    private static boolean isSpecialDevice = false;
    public final BadBatteryManager helper;
    public BadBatteryManager.BadBatteryConfig config;
    public Callback callback;
    /**
     * Only created when config.testFlow is set, so every use checks it for null.
     */
    private BadBatteryFlowTestView listener;

    /**
     * Construction must happen on a thread with a Looper. The Handler binds to the calling
     * thread's looper, and every poll message and delayed stop runs there.
     */
    public BadBatteryCheckHelper(Context context) {
        this.context = context;
        this.handler = new Handler(new CheckHandler());
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        this.reporter = new BadBatteryUploader(context);
        this.helper = new BadBatteryManager(context);
        this.config = helper.getConfig();
    }

    /**
     * Runs on every inner tick, including ticks whose readings are UNKNOWN_VALUE, and decides
     * whether the flow must be abandoned. Each abort condition reports its exit code once, guarded
     * by exited, through the listener, the uploader and exitCurrentFlow. Later ticks still set
     * exited, and most conditions also zero checkTicks, which holds off the GRAB_LOOPS timeout
     * while the condition persists.
     */
    private void checkIdleStatus(int vol, int cur, int temp) {
        trafficTicks++;
        // trafficTicks × 2.5 s ≥ mobileDownloadTime s, written with ×5 and ×2 to stay in integers.
        // For example, a mobileDownloadTime of 60 measures after 24 ticks (120 ≥ 120).
        if (trafficTicks * 5 >= config.mobileDownloadTime * 2) {
            rxBytes = TrafficStats.getMobileRxBytes();
            // Example: 24 ticks and 1,228,800 new bytes give 1,228,800 / (24 × 2560) = 20.0 KB/s.
            float trafficSpeed = (float)(rxBytes - prevRxBytes) / (trafficTicks * AVG_DATA_FULL);
            if (trafficSpeed != 0.0f) {
                if (BadBatterySimulation.simulationEnabled) {
                    Log.i(TAG, " CheckIdleStatus mTrafficSpeed=" + trafficSpeed + " mTrafficKbs=" + rxBytes + " mPreTrafficKbs=" + prevRxBytes);
                }
            }
            // Exit code 9: download speed above config.mobileDownloadSpeed during the window.
            if (trafficSpeed > config.mobileDownloadSpeed) {
                checkTicks = 0;
                if (!exited) {
                    if (listener != null)listener.showExitInfo(9, (float)startTemp, (float)temp);
                    reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(9));
                    reporter.setBatCheckKeyValue("download_speed", Float.toString(trafficSpeed));
                    reporter.setBatCheckKeyValue("exit_t1", Integer.toString(startTemp));
                    reporter.setBatCheckKeyValue("exit_tn", Integer.toString(temp));
                    exitCurrentFlow(9, temp);
                }
                exited = true;
            }
            // The window restarts whether or not it aborted, so each measurement covers only the
            // latest interval.
            trafficTicks = 0;
            prevRxBytes = rxBytes;
        }
        if (powerManager.isScreenOn()) {
            screenOffTicks++;
        } else {
            screenOffTicks = 0;
        }
        // Exit code 8 once the screen has stayed on longer than config.screenOnTimeout seconds.
        // For example, 30 needs 13 ticks (65 > 60).
        if (screenOffTicks * 5 > config.screenOnTimeout * 2) {
            checkTicks = 0;
            if (!exited) {
                if (listener != null)listener.showExitInfo(8, (float)startTemp, (float)temp);
                reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(8));
                reporter.setBatCheckKeyValue("exit_t1", Integer.toString(startTemp));
                reporter.setBatCheckKeyValue("exit_tn", Integer.toString(temp));
                exitCurrentFlow(8, temp);
            }
            exited = true;
        }
        // The temperature and current checks below need real readings. Ticks that skipped reading
        // stop here, so only the traffic and screen counts advance on them.
        if (vol == UNKNOWN_VALUE || cur == UNKNOWN_VALUE || temp == UNKNOWN_VALUE) {
            return;
        }
        // Armed only after checkVolReduce1Step fixes reduce1StartTime. The exit code is 3 if the
        // first drop has already been measured, else 1. Unlike the other aborts, this branch
        // leaves checkTicks alone.
        if (reduce1StartTime != UNKNOWN_VALUE && Math.abs(temp - reduce1StartTime) > config.reservedYa) {
            if (!exited) {
                if (listener != null)listener.showExitInfo(1, (float)reduce1StartTime, (float)temp);
                reporter.setBatCheckKeyValue("exit_t1", Integer.toString(reduce1StartTime));
                reporter.setBatCheckKeyValue("exit_tn", Integer.toString(temp));
                if (reduce1EndVol != UNKNOWN_VALUE) {
                    reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(3));
                    exitCurrentFlow(3, temp);
                } else {
                    reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(1));
                    exitCurrentFlow(1, temp);
                }
            }
            exited = true;
        }
        // Exit code 11: temperature outside [reservedXa, reservedUa), the same range the outer
        // poll demands before it looks for CV.
        if (temp >= config.reservedUa || temp < config.reservedXa) {
            checkTicks = 0;
            if (!exited) {
                if (listener != null) {
                    listener.showExitInfo(11, (float)startTemp, (float)temp);
                }
                reporter.setBatCheckKeyValue("exit_t1", Integer.toString(startTemp));
                reporter.setBatCheckKeyValue("exit_tn", Integer.toString(temp));
                reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(11));
                exitCurrentFlow(11, temp);
            }
            exited = true;
        }
        // Current limits are only checked after full charge is detected.
        if (isFull) {
            // volHistory keeps the last config.reservedTa "current voltage" pairs, dropping the
            // oldest first. The drop steps upload it as their sample data.
            volHistory.add(Integer.toString(cur) + " " + Integer.toString(vol));
            if (volHistory.size() > config.reservedTa) {
                volHistory.remove(0);
            }
            // Exit 6 after more than currentOverCount2 consecutive samples above
            // currentOverThreshold3; any sample at or below the threshold clears the run.
            if (cur > config.currentOverThreshold3) {
                if (!exited) {
                    list50ma.add(Integer.toString(cur) + " " + Integer.toString(vol));
                    if (list50ma.size() > config.currentOverCount2) {
                        if (listener != null) {listener.showExitInfo(6, (float)startTemp, (float)temp);}
                        reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(6));
                        reporter.setBatCheckKeyValue("stable_50ma_info", list50ma.toString());
                        reporter.setBatCheckKeyValue("exit_t1", Integer.toString(startTemp));
                        reporter.setBatCheckKeyValue("exit_tn", Integer.toString(temp));
                        exitCurrentFlow(6, temp);
                        exited = true;
                    }
                }
            } else {
                list50ma.clear();
            }
            // Exit 5 after more than currentOverCount1 samples above currentOverThreshold1. Only
            // resetState clears this list, so the samples may be spread out. Each such sample also
            // zeroes checkTicks, even before an exit.
            if (cur > config.currentOverThreshold1) {
                checkTicks = 0;
                if (!exited) {
                    list20ma.add(Integer.toString(cur) + " " + Integer.toString(vol));
                    if (list20ma.size() > config.currentOverCount1) {
                        if (listener != null) {listener.showExitInfo(5, (float)startTemp, (float)temp);}
                        reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(5));
                        reporter.setBatCheckKeyValue("exit_t1", Integer.toString(startTemp));
                        reporter.setBatCheckKeyValue("exit_tn", Integer.toString(temp));
                        reporter.setBatCheckKeyValue("stable_20ma_info", list20ma.toString());
                        exitCurrentFlow(5, temp);
                        exited = true;
                    }
                }
            }
            // Exit 7 after more than currentOverCount3 consecutive samples above
            // currentOverThreshold2, cleared the same way as the exit-6 run.
            if (cur > config.currentOverThreshold2) {
                if (!exited) {
                    list10ma.add(Integer.toString(cur) + " " + Integer.toString(vol));
                    if (list10ma.size() > config.currentOverCount3) {
                        if (listener != null) {listener.showExitInfo(7, (float)startTemp, (float)temp);}
                        reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(7));
                        reporter.setBatCheckKeyValue("exit_t1", Integer.toString(startTemp));
                        reporter.setBatCheckKeyValue("exit_tn", Integer.toString(temp));
                        reporter.setBatCheckKeyValue("stable_10ma_info", list10ma.toString());
                        exitCurrentFlow(7, temp);
                        exited = true;
                    }
                }
            } else {
                list10ma.clear();
            }
        }
    }

    /**
     * Compares by substring of each running service's class name, so any service whose class name
     * contains str counts. It only sees the entries getRunningServices returns to this caller.
     */
    private boolean isServiceRunning(Context context, String str) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().contains(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner step for STATE_SAMPLE_CHARGE: waits for full charge while capturing the CV voltage and
     * checking that charging stays in the CV window. Returns true only when the inner poll must
     * not be re-posted. That happens on the hold timeout, reported as error 1 through the
     * callback, or on a stability loss, where it has already reset and re-posted the outer poll.
     */
    private boolean checkChargeStep(int vol, int cur, int temp) {
        // All three are UNKNOWN_VALUE only on ticks that skipped reading; such ticks change
        // nothing here.
        if (vol == UNKNOWN_VALUE && cur == UNKNOWN_VALUE && temp == UNKNOWN_VALUE) {
            return false;
        }
        // On full, the recharge limit is set and the resistance step starts timing from now.
        // vbatCv falls back to the voltage at full if no CV value was captured before.
        isFull = BadBatteryManager.isBatteryFull();
        if (isFull) {
            reportFull();
            BadBatteryManager.setShortRechargeLimit(true);
            if (vbatCv == UNKNOWN_VALUE) {
                vbatCv = vol;
            }
            stateStartMillis = SystemClock.elapsedRealtime();
            candidates.clear();
            state = STATE_SAMPLE_R;
        } else {
            // Seconds since CV detection. Exceeding config.historyValidateHoldTime without full
            // reports error 1 and ends polling.
            long holdTime = (SystemClock.elapsedRealtime() - stableStartMillis) / 1000L;
            if (holdTime > config.historyValidateHoldTime) {
                callback.onErrorCode(1);
                return true;
            }
            // tickCount rises while charge current (-cur) stays below cutOffCurrent + reservedQa
            // and falls back to 0 otherwise. Only after it passes reservedMa are CV voltages
            // collected.
            if (tickCount > config.reservedMa) {
                if (vbatCv == UNKNOWN_VALUE) {
                    // Collects consecutive voltages in the CV window; more than getVolCvSize of
                    // them make the highest one vbatCv. For example, with getVolCvSize 3, the
                    // samples 4395, 4401, 4398, 4400 give vbatCv 4401.
                    if (vol > config.cvCheckVoltage && -cur < config.reservedNa) {
                        candidates.add(vol);
                        if (candidates.size() > config.getVolCvSize) {
                            Collections.sort(candidates);
                            vbatCv = (Integer)candidates.get(candidates.size() - 1);
                            candidates.clear();
                        }
                    } else {
                        candidates.clear();
                    }
                }
            } else {
                if (-cur < cutOffCurrent + config.reservedQa) {
                    tickCount++;
                } else {
                    tickCount = 0;
                }
            }
            // stableCount was zeroed at handover and now counts violations: any sample outside the
            // CV window, or a jump of more than 50 from prevVol. Good samples never lower it.
            if (vol > config.cvCheckVoltage && -cur < config.reservedNa) {
                if (prevVol != UNKNOWN_VALUE && Math.abs(vol - prevVol) > 50) {
                    stableCount++;
                }
            } else {
                stableCount++;
            }
            // Too many violations abandon the flow without an exit code. All state is cleared and
            // the outer poll resumes after 2.5 s to look for CV again.
            if (stableCount > config.reservedPa) {
                stableErrCount++;
                reporter.setBatCheckKeyValue("stable_err_exit", Integer.toString(stableErrCount));
                if (listener != null) { listener.showCvStatus(false, ""); }
                // With BadBatterySimulation enabled, each milestone is also broadcast within this
                // package, restricted by a receiver permission.
                if (BadBatterySimulation.simulationEnabled) {
                    Intent cvLoss = new Intent("oplus.intent.action.CV_STATUS");
                    cvLoss.putExtra("vol", vol);
                    cvLoss.putExtra("temp", temp);
                    cvLoss.putExtra("status", false);
                    cvLoss.setPackage("com.oplus.powermonitor");
                    context.sendBroadcastAsUser(cvLoss, UserHandle.CURRENT,
                            "oplus.permission.OPLUS_COMPONENT_SAFE");
                }
                BadBatteryManager.setShortRechargeLimit(false);
                resetState();
                handler.sendEmptyMessageDelayed(MSG_CHECK_EXTERNAL_INFO, CHECK_STEP_MS);
                return true;
            }
            // Updated only while waiting for full, so the jump test compares consecutive real
            // samples.
            prevVol = vol;
        }
        return false;
    }

    private boolean isTopActivity(Context context, String packageName) {
        List<ActivityManager.RunningTaskInfo> localList =((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
        if (localList == null || localList.isEmpty()){
            Log.i(TAG, "localList is empty");
            return false;
        }
        String localActivitys =((ActivityManager.RunningTaskInfo)localList.get(0)).topActivity.getClassName();
        if (localActivitys.contains(packageName)){
            return true;
        }
        return false;
    }


    /**
     * Inner step for STATE_SAMPLE_R. After config.fullTimer5 seconds at full, it takes the highest
     * of reservedSa near-idle voltages as vbatR and derives rbat from vbatCv minus vbatR, divided
     * by the termination current. Returns true only when rbat exceeds the limit for the current
     * temperature band; Callback.onFlowAbort has then been called and the poll ends.
     */
    private boolean checkRbatStep(int vol, int cur, int temp) {
        if (vol == UNKNOWN_VALUE && cur == UNKNOWN_VALUE && temp == UNKNOWN_VALUE) {
            return false;
        }
        // Seconds since full was detected.
        long elapsedMillis = (SystemClock.elapsedRealtime() - stateStartMillis) / 1000L;
        if (elapsedMillis > config.fullTimer5) {
            // Only samples with |cur| below reservedRa count, and they need not be consecutive,
            // because a failing sample does not clear candidates.
            if (Math.abs(cur) < config.reservedRa) {
                candidates.add(vol);
                // Once reservedSa samples exist, vbatR is their maximum, and the state moves on
                // within this same call.
                if (candidates.size() >= config.reservedSa) {
                    Collections.sort(candidates);
                    vbatR = (Integer)candidates.get(candidates.size() - 1);
                }
            }
            if (vbatR != UNKNOWN_VALUE) {
                boolean isErr = false;
                int rbat = UNKNOWN_VALUE;
                if (vbatCv != UNKNOWN_VALUE) {
                    // Example: vbatCv 4400, vbatR 4350 and cutOffCurrent 250 give 50 × 1000 / 250
                    // = 200. If vbatCv was never captured, no resistance is judged and the flow
                    // continues.
                    rbat = (vbatCv - vbatR) * 1000 /cutOffCurrent;
                    // Bands are (Xa, Wa], (Wa, Va] and (Va, Ua], each with its own limit; a
                    // temperature outside all three never flags.
                    if (temp > config.reservedXa && temp <= config.reservedWa && rbat > config.coolTempRbatt) {
                        isErr = true;
                    } else if (temp > config.reservedWa && temp <= config.reservedVa && rbat > config.littleCoolTempRbatt) {
                        isErr = true;
                    } else if (temp > config.reservedVa && temp <= config.reservedUa && rbat > config.normalTempRbatt) {
                        isErr = true;
                    }
                    // The key "stable_rbattr" stores the temperature at this sample.
                    reporter.setBatCheckKeyValue("stable_rbattr", Integer.toString(temp));
                    reporter.setBatCheckKeyValue("stable_vbatr", Integer.toString(vbatR));
                    reporter.setBatCheckKeyValue("stable_rbat", Integer.toString(rbat));
                    reporter.setBatErrKeyValue("err_rbattr", Integer.toString(temp));
                    reporter.setBatErrKeyValue("err_vbatr", Integer.toString(vbatR));
                    reporter.setBatErrKeyValue("err_rbat", Integer.toString(rbat));
                    if (listener != null) {listener.showStableRbat(rbat);}
                    if (BadBatterySimulation.simulationEnabled) {
                        Log.i(TAG, "checkRbatStep mVbatCv = " + vbatCv + " mVbatR = " + vbatR + " mCutOffCurrent = " + cutOffCurrent);
                        Intent intent = new Intent("oplus.intent.action.RBAT");
                        intent.setPackage("com.oplus.powermonitor");
                        intent.putExtra("vol", rbat);
                        context.sendBroadcastAsUser(intent, UserHandle.CURRENT,"oplus.permission.OPLUS_COMPONENT_SAFE");
                    }
                }
                // Exit code 12 ends the flow through onFlowAbort; exitCurrentFlow and its upload
                // are not called on this path.
                if (isErr) {
                    reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(12));
                    if (listener != null) {listener.showExitInfo(12, (float) startTemp, (float) temp);}
                    if (BadBatterySimulation.simulationEnabled) {
                        Intent intent = new Intent("oplus.intent.action.EXITCODE");
                        intent.putExtra("exitcode", 12);
                        intent.putExtra("temp", temp);
                        intent.setPackage("com.oplus.powermonitor");
                        context.sendBroadcastAsUser(intent, UserHandle.CURRENT,"oplus.permission.OPLUS_COMPONENT_SAFE");
                    }
                    callback.onFlowAbort();
                    return true;
                }
                stateStartMillis = SystemClock.elapsedRealtime();
                candidates.clear();
                state = STATE_SAMPLE_V1;
            }
        }
        return false;
    }

    
    /**
     * Per-code dialog switch for error codes 1–5. Any other code returns false, which leaves
     * config.isWinWarn as the only way to show it.
     */
    private boolean isErrcodeEnabled(int err) {
        switch (err) {
            case 1:
                return config.isWinWarnErr1;
            case 2:
                return config.isWinWarnErr2;
            case 3:
                return config.isWinWarnErr3;
            case 4:
                return config.isWinWarnErr4;
            case 5:
                return config.isWinWarnErr5;
            default:
                return false;
        }
    }


    /**
     * Inner step for STATE_SAMPLE_V1. After fullTimer2 seconds in this state, it fixes
     * reduce1StartVol as the highest of reservedSa near-idle samples and stores the temperature in
     * reduce1StartTime, which arms the drift check in checkIdleStatus. Always returns false, so
     * polling continues into STATE_SAMPLE_V1_END.
     */
    private boolean checkVolReduce1Step(int vol, int cur, int temp) {
        if (vol == UNKNOWN_VALUE && cur == UNKNOWN_VALUE && temp == UNKNOWN_VALUE) {
            return false;
        }
        long elapsedSec = (SystemClock.elapsedRealtime() - stateStartMillis) / 1000L;
        if (elapsedSec > config.fullTimer2) {
            if (Math.abs(cur) < config.reservedRa) {
                candidates.add(vol);
                if (candidates.size() >= config.reservedSa) {
                    Collections.sort(candidates);
                    reduce1StartVol = (Integer)candidates.get(candidates.size() - 1);
                    reduce1StartTime = temp;
                }
            }
            if (reduce1StartVol != UNKNOWN_VALUE) {
                reporter.setBatCheckKeyValue("volreduce1_start_t1", Integer.toString(reduce1StartTime));
                reporter.setBatCheckKeyValue("volreduce1_start_vol", Integer.toString(reduce1StartVol));
                reporter.setBatCheckKeyValue("volreduce1_start_vol_data", volHistory.toString());
                // 9999 fills the drop and end-voltage slots, which are not known yet at this
                // point.
                if (listener != null) { listener.showVolReduce1(9999, reduce1StartVol, 9999.0f); }
                if (BadBatterySimulation.simulationEnabled) {
                    Intent intent = new Intent("oplus.intent.action.VBAT1_C1");
                    intent.putExtra("vol", reduce1StartVol);
                    intent.putExtra("temp", temp);
                    intent.setPackage("com.oplus.powermonitor");
                    context.sendBroadcastAsUser(intent, UserHandle.CURRENT,"oplus.permission.OPLUS_COMPONENT_SAFE");
                }
                stateStartMillis = SystemClock.elapsedRealtime();
                candidates.clear();
                state = STATE_SAMPLE_V1_END;
            }
        }
        return false;
    }

    /**
     * Inner step for STATE_SAMPLE_V1_END. After fullTimer3 seconds it takes reduce1EndVol the same
     * way and judges the first drop against an absolute limit and against the history average.
     * Always returns false: even after error 2 or 4 goes to the callback, the state moves to
     * STATE_SAMPLE_V2_END and polling continues.
     */
    private boolean checkVolReduce1EndStep(int vol, int cur, int temp) {
        if (vol == UNKNOWN_VALUE && cur == UNKNOWN_VALUE && temp == UNKNOWN_VALUE) {
            return false;
        }

        long elapsedMillis = (SystemClock.elapsedRealtime() - stateStartMillis) / 1000L;
        if (elapsedMillis > config.fullTimer3) {
            if (Math.abs(cur) < config.reservedRa) {
                candidates.add(vol);
                if (candidates.size() >= config.reservedSa) {
                    Collections.sort(candidates);
                    reduce1EndVol = (Integer)candidates.get(candidates.size() - 1);
                }
            }
            if (reduce1EndVol != UNKNOWN_VALUE) {
                int volTune = 0;
                // Example: a start of 4380 and an end of 4330 give a reduceVol of 50.
                int reduceVol = reduce1StartVol - reduce1EndVol;
                int avgIndex1 = helper.getHistoryAverage(0);
                int avgIndex2 = helper.getHistoryAverage(2);
                reporter.setBatCheckKeyValue("volreduce1_end_tn", Integer.toString(temp));
                reporter.setBatCheckKeyValue("volreduce1_end_vol", Integer.toString(reduce1EndVol));
                // Above 120, history slot 2 is used, otherwise slot 0. volTune stays 0 when that
                // slot has no average (UNKNOWN_VALUE).
                if (temp > 120) {
                    if (avgIndex2 != UNKNOWN_VALUE) {
                        volTune = reduceVol - avgIndex2;
                        reporter.setBatCheckKeyValue("volreduce1_al2_delta", Integer.toString(volTune));
                    }
                } else if (avgIndex1 != UNKNOWN_VALUE) {
                    volTune = reduceVol - avgIndex1;
                    reporter.setBatCheckKeyValue("volreduce1_al1_delta", Integer.toString(volTune));
                }
                reporter.setBatCheckKeyValue("volreduce1_detal_vol", Integer.toString(reduceVol));
                reporter.setBatCheckKeyValue("volreduce1_vol_data", volHistory.toString());
                // While config.reserved0 is below chargeLoopCount, error 2 needs only the absolute
                // limit. Once it reaches chargeLoopCount, error 4 needs the limit plus a rise
                // above the average of more than err1VoltageReduce. Example with err2VoltageReduce
                // 40, err1VoltageReduce 15 and an average of 30: reduceVol 50 gives volTune 20, so
                // error 4.
                if (reduceVol > config.err2VoltageReduce && config.reserved0 < config.chargeLoopCount) {
                    reporter.setBatErrKeyValue("errcode_id", Integer.toString(2));
                    reporter.setBatErrKeyValue("errcode2_t1", Integer.toString(reduce1StartTime));
                    reporter.setBatErrKeyValue("errcode2_tn", Integer.toString(temp));
                    reporter.setBatErrKeyValue("errcode2_delt", Integer.toString(reduceVol));
                    reporter.setBatErrKeyValue("errcode2_vbat1", Integer.toString(reduce1StartVol));
                    reporter.setBatErrKeyValue("errcode2_vbatn", Integer.toString(reduce1EndVol));
                    reporter.setBatErrKeyValue("err_reduce1_vol_data", volHistory.toString());
                    callback.onErrorCode(2);
                } else if (volTune > config.err1VoltageReduce && reduceVol > config.err2VoltageReduce && config.reserved0 >= config.chargeLoopCount) {
                    reporter.setBatErrKeyValue("errcode4_tn", Integer.toString(temp));
                    int avg = 0;
                    if (temp <= 120) {
                        avg = helper.getHistoryAverage(0);
                    } else {
                        avg = helper.getHistoryAverage(2);
                    }
                    reporter.setBatErrKeyValue("errcode4_avg", Integer.toString(avg));
                    reporter.setBatErrKeyValue("errcode4_delta", Integer.toString(reduceVol));
                    callback.onErrorCode(4);
                } else if (temp > 120) {
                    if (restartCount == 0) {
                        helper.putHistoryData(reduceVol, 2);
                        helper.writeHistoryArray(context, 2);
                    }
                } else if (restartCount == 0) {
                    helper.putHistoryData(reduceVol, 0);
                    helper.writeHistoryArray(context, 0);
                }
                if (listener != null) {listener.showVolReduce1(reduceVol, reduce1StartVol, reduce1EndVol);}
                if (BadBatterySimulation.simulationEnabled) {
                    Intent intent = new Intent("oplus.intent.action.VBATN_C1");
                    intent.putExtra("vol", reduce1EndVol);
                    intent.putExtra("temp", temp);
                    intent.putExtra("deta", reduceVol);
                    intent.setPackage("com.oplus.powermonitor");
                    context.sendBroadcastAsUser(intent, UserHandle.CURRENT,"oplus.permission.OPLUS_COMPONENT_SAFE");
                }
                stateStartMillis = SystemClock.elapsedRealtime();
                candidates.clear();
                state = STATE_SAMPLE_V2_END;
            }
        }
        return false;
    }

    /**
     * Inner step for STATE_SAMPLE_V2_END. From fullTimer4 seconds on (inclusive here), it takes
     * reduce2EndVol and judges the total drop against err3VoltageReduce and err4VolDelt, using
     * history slots 1 and 3. Once the voltage is fixed it always returns true, ending the inner
     * poll. A normal result stores history and calls onFlowAbort; an error calls onErrorCode with
     * 3 or 5.
     */
    private boolean checkVolReduce2EndStep(int vol, int cur, int temp) {
        if (vol == UNKNOWN_VALUE && cur == UNKNOWN_VALUE && temp == UNKNOWN_VALUE) {
            return false;
        }
        long elapsedSec = (SystemClock.elapsedRealtime() - stateStartMillis) / 1000L;
        if (elapsedSec >= config.fullTimer4) {
            if (Math.abs(cur) < config.reservedRa) {
                candidates.add(vol);
                if (candidates.size() >= config.reservedSa) {
                    Collections.sort(candidates);
                    reduce2EndVol = (Integer)candidates.get(candidates.size() - 1);
                }
            }
            if (reduce2EndVol != UNKNOWN_VALUE) {
                int volTune = 0;
                // Measured from the first reference, so this drop includes the first step's drop.
                int reduceVol = reduce1StartVol - reduce2EndVol;
                int avgIndex1 = helper.getHistoryAverage(1);
                int avgIndex2 = helper.getHistoryAverage(3);
                reporter.setBatCheckKeyValue("volreduce2_end_tn", Integer.toString(temp));
                reporter.setBatCheckKeyValue("volreduce2_end_vol", Integer.toString(reduce2EndVol));
                if (temp > 120) {
                    if (avgIndex2 != UNKNOWN_VALUE) {
                        volTune = reduceVol - avgIndex2;
                        reporter.setBatCheckKeyValue("volreduce2_al2_delta", Integer.toString(volTune));
                    }
                } else if (avgIndex1 != UNKNOWN_VALUE) {
                    volTune = reduceVol - avgIndex1;
                    reporter.setBatCheckKeyValue("volreduce2_all_delta", Integer.toString(volTune));
                }
                reporter.setBatCheckKeyValue("volreduce2_vol_data", volHistory.toString());
                reporter.setBatCheckKeyValue("volreduce2_detal_vol", Integer.toString(reduceVol));
                // Exit code 2 is set before the error branches, so it is stored even when 3 or 5
                // is reported.
                reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(2));
                if (reduceVol > config.err3VoltageReduce && config.reserved0 < config.chargeLoopCount) {
                    reporter.setBatErrKeyValue("errcode_id", Integer.toString(3));
                    reporter.setBatErrKeyValue("errcode3_t1", Integer.toString(reduce1StartTime));
                    reporter.setBatErrKeyValue("errcode3_tn", Integer.toString(temp));
                    reporter.setBatErrKeyValue("errcode3_delt", Integer.toString(reduceVol));
                    reporter.setBatErrKeyValue("errcode3_vbat1", Integer.toString(reduce1StartVol));
                    reporter.setBatErrKeyValue("errcode3_vbatn", Integer.toString(reduce2EndVol));
                    reporter.setBatErrKeyValue("err_reduce2_vol_data", volHistory.toString());
                    callback.onErrorCode(3);
                } else if (volTune > config.err4VolDelt && reduceVol > config.err3VoltageReduce && config.reserved0 >= config.chargeLoopCount) {
                    reporter.setBatErrKeyValue("errcode5_tn", Integer.toString(temp));
                    int avg = 0;
                    if (temp <= 120) {
                        avg = helper.getHistoryAverage(1);
                    } else {
                        avg = helper.getHistoryAverage(3);
                    }
                    reporter.setBatErrKeyValue("errcode5_avg", Integer.toString(avg));
                    reporter.setBatErrKeyValue("errcode5_delta", Integer.toString(reduceVol));
                    callback.onErrorCode(5);
                } else {
                    if (temp > 120) {
                        if (restartCount == 0) {
                            helper.putHistoryData(reduceVol, 3);
                            helper.writeHistoryArray(context, 3);
                        }
                    } else if (restartCount == 0) {
                        helper.putHistoryData(reduceVol, 1);
                        helper.writeHistoryArray(context, 1);
                    }
                    if (BadBatterySimulation.simulationEnabled) {
                        Intent exitIntent = new Intent("oplus.intent.action.EXITCODE");
                        exitIntent.putExtra("exitcode", 2);
                        exitIntent.putExtra("temp", temp);
                        exitIntent.setPackage("com.oplus.powermonitor");
                        context.sendBroadcastAsUser(exitIntent, UserHandle.CURRENT, "oplus.permission.OPLUS_COMPONENT_SAFE");
                        Intent vbatIntent = new Intent("oplus.intent.action.VBATN_C2");
                        vbatIntent.putExtra("vol", reduce2EndVol);
                        vbatIntent.putExtra("temp", temp);
                        vbatIntent.putExtra("deta", reduceVol);
                        vbatIntent.setPackage("com.oplus.powermonitor");
                        context.sendBroadcast(vbatIntent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                    }
                    // The history write and this callback only happen on the path without an
                    // error.
                    callback.onFlowAbort();
                }
                if (listener != null) {
                    listener.showVolReduce2(reduceVol, reduce1StartVol, reduce2EndVol);
                    listener.showExitInfo(2, (float)reduce1StartTime, (float)temp);
                }
                candidates.clear();
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the outer poll when CV is detected. It starts the hold timer that checkChargeStep
     * and reportFull read, records the starting snapshot, and keeps the temperature in startTemp
     * for exit reports.
     */
    private void handleStableState(int vol, int cur, int temp) {
        if (isStable) {
            stableStartMillis = SystemClock.elapsedRealtime();
            long now = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            reporter.setBatCheckKeyValue("stable_start_time", timeFormat.format(Long.valueOf(now)));
            reporter.setBatErrKeyValue("err_stable_time", timeFormat.format(Long.valueOf(now)));
            // Calendar.HOUR is the 12-hour field (0–11), so morning and afternoon share values.
            reporter.setBatCheckKeyValue("stable_start_time_hour", Integer.toString(cal.get(Calendar.HOUR)));
            reporter.setBatCheckKeyValue("stable_start_t1", Integer.toString(temp));
            reporter.setBatCheckKeyValue("stable_start_cur", Integer.toString(cur));
            reporter.setBatCheckKeyValue("stable_start_vol", Integer.toString(vol));
            if (listener != null) { listener.showCvStatus(true, Integer.toString(vol)); }
            startTemp = temp;
        } else {
            stableErrCount++;
            reporter.setBatCheckKeyValue("stable_err_exit", Integer.toString(stableErrCount));
            if (listener != null) { listener.showCvStatus(false, ""); }
        }
        if (BadBatterySimulation.simulationEnabled) {
            Intent cv = new Intent("oplus.intent.action.CV_STATUS");
            cv.putExtra("vol", vol);
            cv.putExtra("temp", temp);
            cv.putExtra("status", isStable);
            cv.setPackage("com.oplus.powermonitor");
            context.sendBroadcastAsUser(cv, UserHandle.CURRENT, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }
    }

    /**
     * Outer samples are 5 s apart, so a reservedOa of 12 needs about a minute in the CV window. A
     * full battery counts as ready at once.
     */
    private boolean isStableReady() {
        return stableCount >= config.reservedOa || helper.isBatteryFull();
    }

    /**
     * Returns compareSmsUpdateTime's verdict on the stored force-upload year and day against
     * today; stopCheckFlow uses it to decide on a minimal upload.
     */
    private boolean isInTimeWindow() {
        int lastYear = BadBatteryManager.getForceUploadYear(context);
        int lastDay = BadBatteryManager.getForceUploadDay(context);
        Calendar now = Calendar.getInstance();
        return BadBatteryManager.compareSmsUpdateTime(lastYear, lastDay,
                now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Starts the SMS service asking for a new number only when compareSmsUpdateTime accepts the
     * stored number-save date and neither the error dialog service nor the SMS service is running.
     */
    private void startSmsService() {
        int lastYear = BadBatteryManager.getNumberSaveYear(context);
        int lastDay = BadBatteryManager.getNumberSaveDay(context);
        Calendar now = Calendar.getInstance();
        if (BadBatteryManager.compareSmsUpdateTime(lastYear, lastDay,
                now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR))
                && !isServiceRunning(context, "BadBatteryErrDialog")
                && !isServiceRunning(context, "BadBatterySmsService")) {
            Intent smsIntent = new Intent();
            smsIntent.putExtra("get_new_number", true);
            smsIntent.setClassName("com.oplus.powermonitor",
                    "com.oplus.powermonitor.badbattery.BadBatterySmsService");
            context.startServiceAsUser(smsIntent, UserHandle.CURRENT);
        }
    }

    /**
     * Started at the end of every recordErrcode.
     */
    private void startFeedbackService() {
        Intent fbIntent = new Intent();
        fbIntent.setClassName("com.oplus.powermonitor",
                "com.oplus.powermonitor.badbattery.BadBatteryFeedBackService");
        context.startServiceAsUser(fbIntent, UserHandle.CURRENT);
    }

    /**
     * Returns every per-flow field to its start value and re-reads the termination current and the
     * traffic baseline. Because of needReset, a run of failing outer ticks resets once; the next
     * good tick re-arms the guard.
     */
    private void resetState() {
        if (!needReset) {
            BadBatteryManager.setShortRechargeLimit(false);
            exited = false;
            needReset = true;
            // Read on each reset because the rbat division and the near-cutoff test depend on its
            // current value.
            cutOffCurrent = BadBatteryManager.getChargeTermCurrent();
            trafficTicks = 0;
            screenOffTicks = 0;
            checkTicks = 0;
            rxBytes = 0;
            prevRxBytes = TrafficStats.getMobileRxBytes();
            isStable = false;
            isFull = false;
            stableErrCount = 0;
            stateStartMillis = 9999;
            vbatCv = 9999;
            vbatR = 9999;
            reduce1StartVol = 9999;
            reduce1EndVol = 9999;
            reduce2EndVol = 9999;
            startTemp = 9999;
            reduce1StartTime = 9999;
            stableCount = 0;
            prevVol = 9999;
            candidates.clear();
            tickCount = 0;
            failCount = 0;
            state = STATE_START;
            list10ma.clear();
            list20ma.clear();
            list50ma.clear();
            volHistory.clear();
        }
    }

    /**
     * Minutes from CV detection to full, or 0 when no start time is known. For example, 1,800,000
     * ms gives 30.
     */
    private void reportFull() {
        long nowMillis = SystemClock.elapsedRealtime();
        int minutes = 0;
        if (stableStartMillis != 9999 && nowMillis > stableStartMillis) {
            minutes = (int)((nowMillis - stableStartMillis) / 60000L);
        }
        reporter.setBatCheckKeyValue("stable_full_time", Integer.toString(minutes));
        reporter.setBatErrKeyValue("err_full_time", Integer.toString(minutes));
        reporter.setBatCheckKeyValue("stable_full_current_time", timeFormat.format(
                Long.valueOf(System.currentTimeMillis())));
        if (listener != null) { listener.showFullStatus(true); }
        if (BadBatterySimulation.simulationEnabled) {
            Intent fullIntent = new Intent("oplus.intent.action.FULL_STATUS");
            fullIntent.putExtra("status", true);
            fullIntent.setPackage("com.oplus.powermonitor");
            context.sendBroadcastAsUser(fullIntent, UserHandle.CURRENT,
                    "oplus.permission.OPLUS_COMPONENT_SAFE");
        }
    }

    /**
     * Starts the dialog service with the Chinese text when the locale's country is CN, else with
     * the English text. MSG_STARTSERVICE_DELAY is posted whether or not the dialog starts, so
     * onFlowEnd follows 3 s later in both cases.
     */
    public void showErrorDialog(int errCode) {
        if (config.isWinWarn || isErrcodeEnabled(errCode)) {
            Intent warnIntent = new Intent();
            warnIntent.setClassName("com.oplus.powermonitor",
                    "com.oplus.powermonitor.badbattery.BadBatteryErrDialog");
            String country = context.getResources().getConfiguration().locale.getCountry();
            warnIntent.putExtra("warn_world",
                    country.equals("CN") ? config.chnWarnWord : config.engWarnWord);
            warnIntent.putExtra("err_code", errCode);
            warnIntent.putExtra("err_call_to_oplus", config.errCallToOplus);
            warnIntent.putExtra("enable_send_sms", config.enableSendSms);
            context.startServiceAsUser(warnIntent, UserHandle.CURRENT);
        }
        handler.sendEmptyMessageDelayed(MSG_STARTSERVICE_DELAY, 3000L);
    }

    /**
     * Common end of an aborted flow. It lifts the recharge limit, adds the time, config version
     * and all four history averages and strings to the check set, uploads it, and stamps the
     * force-upload date. It does not stop polling; the caller sets exited, and the inner poll runs
     * on until the GRAB_LOOPS timeout.
     */
    public void exitCurrentFlow(int exitCode, int temp) {
        Log.i(TAG, "exitCurrentFlow");
        BadBatteryManager.setShortRechargeLimit(false);
        Date exitDate = new Date(System.currentTimeMillis());
        String timeString = timeFormat.format(exitDate);
        reporter.setBatCheckKeyValue("exit_currenttime", timeString);
        reporter.setBatCheckKeyValue("check_config", Integer.toString(config.configVersion));
        reporter.setBatCheckKeyValue("volreduce1_al1_avg",  Integer.toString(helper.getHistoryAverage(0)));
        reporter.setBatCheckKeyValue("volreduce1_al2_avg",  Integer.toString(helper.getHistoryAverage(2)));
        reporter.setBatCheckKeyValue("volreduce2_all_avg", Integer.toString(helper.getHistoryAverage(1)));
        reporter.setBatCheckKeyValue("volreduce2_al2_avg", Integer.toString(helper.getHistoryAverage(3)));
        reporter.setBatCheckKeyValue("volreduce1_al1", helper.getHistoryString(0));
        reporter.setBatCheckKeyValue("volreduce1_al2", helper.getHistoryString(2));
        reporter.setBatCheckKeyValue("volreduce2_al1", helper.getHistoryString(1));
        reporter.setBatCheckKeyValue("volreduce2_al2", helper.getHistoryString(3));
        reporter.upload("id_bat_check");
        BadBatteryManager.writeForceUploadDate(context);
        if (BadBatterySimulation.simulationEnabled) {
            Intent ei = new Intent("oplus.intent.action.EXITCODE");
            ei.putExtra("exitcode", exitCode);
            ei.putExtra("temp", temp);
            ei.setPackage("com.oplus.powermonitor");
            context.sendBroadcastAsUser(ei, UserHandle.CURRENT,"oplus.permission.OPLUS_COMPONENT_SAFE");
        }
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    /**
     * Sets the static checking flag and restarts the session's timeout count. Turning checking off
     * records exit code 4; turning it on cancels any pending delayed stop and stores the current
     * battery level. setCallback must come first, because onCheckingChanged is called either way.
     */
    public void setChecking(boolean isChecking) {
        checking = isChecking;
        restartCount = 0;
        if (!isChecking) {
            reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(4));
            if (listener != null) { listener.showExitInfo(4, -1.0f, -1.0f); }
            if (BadBatterySimulation.simulationEnabled) {
                Intent stopIntent = new Intent("oplus.intent.action.EXITCODE");
                stopIntent.putExtra("exitcode", 4);
                stopIntent.setPackage("com.oplus.powermonitor");
                context.sendBroadcastAsUser(stopIntent, UserHandle.CURRENT,"oplus.permission.OPLUS_COMPONENT_SAFE");
            }
        } else {
            handler.removeCallbacks(stopServiceTask);
            capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            BadBatteryManager.setPowerConnectCapacity(context, capacity);
        }
        callback.onCheckingChanged(isChecking);
    }

    /**
     * Full error path: recordErrcode persists and uploads the error, listeners are told, the
     * charge limit is set when config.stopChargeFlag is on, and onErrorReported follows.
     */
    public void reportErrcode(int errCode) {
        recordErrcode(errCode);
        if (BadBatterySimulation.simulationEnabled) {
            Intent errIntent = new Intent("oplus.intent.action.ERRCODE");
            errIntent.putExtra("errcode", errCode);
            errIntent.setPackage("com.oplus.powermonitor");
            context.sendBroadcastAsUser(errIntent, UserHandle.CURRENT, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }
        if (listener != null) { listener.showErrCode(errCode); }
        if (config.stopChargeFlag) { BadBatteryManager.setShortChargeLimit(true); }
        callback.onErrorReported();
    }

    /**
     * Reloads the configuration and pushes it into BadBatteryManager settings and reserve data. An
     * exception is printed and skips the remaining steps, so later settings keep their previous
     * values and onConfigApplied is not called.
     */
    public void applyConfig(boolean restoreSettings) {
        try {
            // Values from before the load, used to detect changes.
            boolean originalState = config.batCheckEnabled;
            String originalNumber = config.smsNumber;
            String originalVer = config.smsVer;
            // Tries the provider first. If that fails and restoreSettings is false, it loads the
            // file on the data partition, and the system file only if that load fails too. With
            // restoreSettings true, a provider failure loads no file.
            if (!helper.fetchConfigFromProvider()) {
                if (!restoreSettings && !helper.loadLocalConfig("/data/oplus/psw/sys_bad_battery_config.xml")) {
                    helper.loadLocalConfig("/system_ext/etc/sys_bad_battery_config.xml");
                }
            } else {
                // SMS settings from the provider are saved only when sending is enabled, the
                // number or version changed, and checkConfigSign accepts the number with its
                // signature.
                if (config.enableSendSms && (!config.smsNumber.equals(originalNumber) || !config.smsVer.equals(originalVer))
                        && BadBatteryManager.checkConfigSign(config.smsNumber, config.smsSign)) {
                    BadBatteryManager.saveSmsConfig(context, config.smsNumber, config.smsVer, config.smsSign);
                    if (restoreSettings) {
                        BadBatteryManager.writeNumberSaveDate(context);
                    }
                }
            }
            helper.releaseBatteryDataSource();
            // isSpecialDevice overrides both warning switches before they are stored.
            if (BadBatteryCheckHelper.isSpecialDevice) {
                config.needWarnHwErr = true;
                config.needWarnIcErr = true;
            }
            BadBatteryManager.setNeedWarnHwErr(context, config.needWarnHwErr);
            BadBatteryManager.setNeedWarnIcErr(context, config.needWarnIcErr);
            BadBatteryManager.setNeedWarnSvErr(context, config.needWarnSvErr);
            BadBatteryManager.setErrCallToOplus(context, config.errCallToOplus);
            BadBatteryManager.setChnWarnMsg(context, config.chnWarnWord);
            BadBatteryManager.setEngWarnMsg(context, config.engWarnWord);
            BadBatteryManager.setEnableSendSms(context, config.enableSendSms);
            BadBatteryManager.setSvUploadThreshold(context, config.svUploadThreshold);
            BadBatteryManager.setSvErrThreshold(context, config.svErrThreshold);
            BadBatteryManager.setVbusFeedbackTime(context, config.vbusFeedbackTime);
            BadBatteryManager.writeShortIcVoltThreshold(config.shortIcVoltThreshold);
            BadBatteryManager.setUsbTempWarnSwitch(context, config.isWinWarnUsbTemp);
            BadBatteryManager.setUsbTempWarnInterval(context, config.usbTempWarnInterval);
            BadBatteryManager.setUsbTempWarnFuzz(context, config.usbTempWarnFuzz);
            BadBatteryManager.setBatteryLevelRecordLow(context, config.batteryLevelRecordLow);
            // The reserve flag and the hardware feature are written only when hwStopCharge differs
            // from the stored flag, so repeated calls do not rewrite them.
            if (config.hwStopCharge) {
                if (!BadBatteryManager.readReserveHwErrCharge(context)) {
                    BadBatteryManager.writeReserveHwErrCharge(context, true);
                    BadBatteryManager.writeShortCHwFeature(1);
                }
            } else if (BadBatteryManager.readReserveHwErrCharge(context)) {
                BadBatteryManager.writeReserveHwErrCharge(context, false);
                BadBatteryManager.writeShortCHwFeature(0);
            }
            // Tries the battery HIDL first; the feature write is the fallback when HIDL is
            // unavailable or returns -1.
            if (config.usbLiquidDetectSwitch) {
                if (!BatteryHidlUtils.isAvailable() ||
                    BatteryHidlUtils.setUsbWaterDetect(String.valueOf(1)) == -1) {
                    BadBatteryManager.writeWaterDetectFeature(1);
                }
            } else {
                if (!BatteryHidlUtils.isAvailable() ||
                    BatteryHidlUtils.setUsbWaterDetect(String.valueOf(0)) == -1) {
                    BadBatteryManager.writeWaterDetectFeature(0);
                }
            }

            // With the feature off, reserve data is written, the charge limit is lifted, both
            // polls are cancelled and the service is stopped. onConfigApplied is not called on
            // this path.
            if (!config.featureEnable) {
                BadBatteryManager.writeReserveData(context, -1046520, 400469284);
                BadBatteryManager.writeReserveData(context, -1046524, 0);
                BadBatteryManager.setShortChargeLimit(false);
                handler.removeMessages(MSG_CHECK_EXTERNAL_INFO);
                handler.removeMessages(MSG_CHECK_INTERNAL_INFO);
                stopService();
            } else {
                if (BadBatteryManager.readReserveData(context, -1046520) == 400469284) {
                    BadBatteryManager.writeReserveData(context, -1046520, 0);
                }
                // The uploader is re-enabled and reset only when batCheckEnabled changed during a
                // restore.
                if (originalState != config.batCheckEnabled && restoreSettings) {
                    reporter.setBatCheckEnabled(config.batCheckEnabled);
                    reporter.resetDefaults();
                }
                // Seeds the stored SMS settings when none exist yet ("-1" for number or version).
                if (config.enableSendSms && (BadBatteryManager.getNumber(context).equals("-1")
                        || BadBatteryManager.getSmsVer(context).equals("-1"))) {
                    BadBatteryManager.saveSmsConfig(context,
                            config.smsNumber, config.smsVer, config.smsSign);
                    BadBatteryManager.writeNumberSaveDate(context);
                }
                int storedStopCharge = BadBatteryManager.readReserveData(context, -1046524);
                Log.i(TAG, "nativeReadReserveFile mStopCharge=0x"
                        + Integer.toHexString(storedStopCharge));
                // The value in slot -1046524 follows stopChargeFlag and is written only when it
                // differs. With the flag on, the charge limit is set only if the error record in
                // slot -1046528 written by recordErrcode is present. With the flag off, the limit
                // is lifted only if that record is absent.
                if (config.stopChargeFlag) {
                    if (storedStopCharge != 400300054) {
                        BadBatteryManager.writeReserveData(context, -1046524, 400300054);
                    }
                    if (BadBatteryManager.readReserveData(context, -1046528) == 398067975) {
                        BadBatteryManager.setShortChargeLimit(true);
                    }
                } else {
                    Log.i(TAG, "nativeReadReserveFile mStopCharge=0x"
                            + Integer.toHexString(storedStopCharge));
                    if (storedStopCharge == 400300054) {
                        BadBatteryManager.writeReserveData(context, -1046524, 0);
                    }
                    if (BadBatteryManager.readReserveData(context, -1046528) != 398067975) {
                        BadBatteryManager.setShortChargeLimit(false);
                    }
                }
                if (!config.isWinWarn) {
                    SystemPropertiesHelper.setProperty("persist.sys.errmsg", "-1");
                }
                callback.onConfigApplied(restoreSettings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConfigured() {
        return BadBatteryManager.readReserveHwErrFlag(context);
    }

    /**
     * Persists an error. It writes the error record that applyConfig and clearErrcode use, stores
     * a per-code value for codes 1–5 (other codes leave that slot), and uploads the error set. It
     * then uploads the check set with exitcode_id as the negated code, so 3 becomes -3, stores the
     * time and starts the feedback service.
     */
    public void recordErrcode(int errCode) {
        BadBatteryManager.writeReserveData(context, -1046528, 398067975);
        reporter.setBatErrKeyValue("errcode_id", Integer.toString(errCode));
        if (errCode == 1) {
            BadBatteryManager.writeReserveData(context, -1046508, 32769);
        } else if (errCode == 2) {
            BadBatteryManager.writeReserveData(context, -1046508, 32770);
        } else if (errCode == 3) {
            BadBatteryManager.writeReserveData(context, -1046508, 32771);
        } else if (errCode == 4) {
            BadBatteryManager.writeReserveData(context, -1046508, 32772);
        } else if (errCode == 5) {
            BadBatteryManager.writeReserveData(context, -1046508, 32773);
        }
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        String strTime = timeFormat.format(date);
        reporter.setBatErrKeyValue("errcode_currenttime", strTime);
        reporter.setBatErrKeyValue("errcode_config", Integer.toString(config.configVersion));
        reporter.upload("id_bat_err");
        reporter.setBatCheckKeyValue("exit_currenttime", strTime);
        reporter.setBatCheckKeyValue("check_config", Integer.toString(config.configVersion));
        reporter.setBatCheckKeyValue("volreduce1_al1_avg",  Integer.toString(helper.getHistoryAverage(0)));
        reporter.setBatCheckKeyValue("volreduce1_al2_avg",  Integer.toString(helper.getHistoryAverage(2)));
        reporter.setBatCheckKeyValue("volreduce2_all_avg", Integer.toString(helper.getHistoryAverage(1)));
        reporter.setBatCheckKeyValue("volreduce2_al2_avg", Integer.toString(helper.getHistoryAverage(3)));
        reporter.setBatCheckKeyValue("volreduce1_al1", helper.getHistoryString(0));
        reporter.setBatCheckKeyValue("volreduce1_al2", helper.getHistoryString(2));
        reporter.setBatCheckKeyValue("volreduce2_al1", helper.getHistoryString(1));
        reporter.setBatCheckKeyValue("volreduce2_al2", helper.getHistoryString(3));
        reporter.setBatCheckKeyValue("exitcode_id", Integer.toString(-errCode));
        reporter.upload("id_bat_check");
        if (listener != null) { listener.showErrCode(errCode); }
        // The yyMMddHHmm text is split into its first four digits (year and month) and its last
        // six (day, hour and minute), each stored as an integer, so leading zeros are not kept.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        String timeStat = sdf.format(date);
        BadBatteryManager.writeReserveData(context, -1046456,
                Integer.parseInt(timeStat.substring(0, 4)));
        BadBatteryManager.writeReserveData(context, -1046452,
                Integer.parseInt(timeStat.substring(4, 10)));
        startFeedbackService();
    }

    public boolean isBadBatteryEnabled() {
        return BadBatteryManager.readReserveHwErrCharge(context) || config.hwStopCharge;
    }

    /**
     * Decides at the start of charging whether this service stays. When the battery is full or
     * charging, it fills the session fields of both upload sets and stores the battery level. It
     * stops the service when FCC as a percentage of capacity is below config.fccRatio, when
     * wasCharging is true, or when not charging. It posts no poll message; restartCheck starts the
     * flow.
     */
    public void startCheck() {
        wasCharging = BadBatteryManager.isChargingFromUsbOnly();
        checking = BadBatteryManager.isBatteryFullOrCharging();
        this.reporter.setBatCheckEnabled(this.config.batCheckEnabled);
        this.reporter.resetDefaults();
        if (checking) {
            this.reporter.setBatCheckKeyValue("stable_restart_count", Integer.toString(restartCount));
            this.reporter.setBatErrKeyValue("errcode_restart_count", Integer.toString(restartCount));
            this.reporter.setBatCheckKeyValue("stable_charge_time", chargeTime);
            this.reporter.setBatErrKeyValue("errcode_chargetime", chargeTime);
            // chargeCalendar is set by startLoopService, which must already have run.
            this.reporter.setBatCheckKeyValue("stable_charge_time_hour", Integer.toString(chargeCalendar.get(Calendar.HOUR)));
            this.reporter.setBatErrKeyValue("errcode_chargetime_hour", Integer.toString(chargeCalendar.get(Calendar.HOUR)));
            this.reporter.setBatCheckKeyValue("stable_charge_voltage", Integer.toString(helper.getVoltageNow()));
            this.reporter.setBatErrKeyValue("errcode_charge_loop", Integer.toString(config.reserved0));
            this.reporter.setBatCheckKeyValue("stable_charge_loop", Integer.toString(config.reserved0));
            capacity = this.batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            BadBatteryManager.setPowerConnectCapacity(this.context, capacity);
            if (!BadBatteryManager.hasHwErrFlag(context)) { startSmsService(); }
            // Integer percent: for example, an FCC of 4200 against a capacity of 5000 gives 84.
            int fccRatio = (helper.getBatteryFcc() * 100) / helper.getBatteryCapacity();
            if (fccRatio < this.config.fccRatio) {
                stopService();
            } else if (!wasCharging) {
                if (this.config.testFlow) {
                    if (this.listener == null) {
                        this.listener = new BadBatteryFlowTestView(context, this);
                    }
                    this.listener.playSound();
                }
            } else {
                stopService();
            }
        } else {
            stopService();
        }
    }

    public int getUnusedCode() {
        return -1;
    }

    public int getStoredValue() {
        return BadBatteryManager.readCriticalErrCode(this.context);
    }

    /**
     * Clears both slots recordErrcode writes, so applyConfig no longer finds a recorded error when
     * it sets the charge limit.
     */
    public void clearErrcode() {
        BadBatteryManager.writeReserveData(this.context, -1046528, 0);
        BadBatteryManager.writeReserveData(this.context, -1046508, 0);
    }

    /**
     * Removing first restarts the 5 s timer instead of queueing a second stop.
     */
    public void delayStopService() {
        Log.i(TAG, "delayStopBadBatService");
        handler.removeCallbacks(stopServiceTask);
        handler.postDelayed(stopServiceTask, STOP_SERVICE_TIMEOUT);
    }

    public boolean isFeatureEnabled() {
        return config.testStage;
    }

    public boolean isAltCheckEnabled() {
        return config.romUpdateClear;
    }

    /**
     * Session setup. It zeroes restartCount, stamps the charge start that startCheck reports, and
     * reads the special-device flag applyConfig uses. It starts the loop service unless the eng
     * error flag is set or the service already runs; otherwise config.reserved0 comes from stored
     * capacity. Finally it refreshes and loads history and applies the config.
     */
    public void startLoopService() {
        restartCount = 0;
        chargeCalendar = Calendar.getInstance();
        chargeTime = timeFormat.format(Long.valueOf(chargeCalendar.getTimeInMillis()));
        isSpecialDevice = AppFeatureUtil.isConfidentialVersion(context);
        if (!BadBatteryManager.hasEngErrFlag(context) && !isServiceRunning(context, "BadBatteryLoopService")) {
            Intent loopIntent = new Intent();
            loopIntent.setClassName("com.oplus.powermonitor",
                    "com.oplus.powermonitor.badbattery.BadBatteryLoopService");
            context.startServiceAsUser(loopIntent, UserHandle.CURRENT);
        } else {
            config.reserved0 = BadBatteryManager.getReserveCapacity(context);
        }
        helper.updateHistoryIfExpired(context);
        helper.loadHistory(context);
        applyConfig(BadBatteryManager.debugFlag);
    }

    public void notifyFlowEnd() {
        callback.onFlowEnd();
    }

    /**
     * Starts or restarts a flow, but only while checking is true and wasCharging is false.
     * Clearing needReset makes sure resetState does its work, and the first outer sample is taken
     * at once.
     */
    public void restartCheck() {
        if (!checking || wasCharging) {
            return;
        }
        cutOffCurrent = BadBatteryManager.getChargeTermCurrent();
        needReset = false;
        resetState();
        handler.sendEmptyMessage(MSG_CHECK_EXTERNAL_INFO);
    }

    /**
     * Acts only when the simulation test value is 9999, the same number as UNKNOWN_VALUE. It
     * unregisters from the power monitor service, clears that service's callback and stops itself;
     * context must be the BadBatteryCheckService for the cast to hold.
     */
    public void stopService() {
        if (BadBatterySimulation.getSimuTest() == 9999) {
            OplusPowerMonitorService helper = OplusPowerMonitorService
                    .getInstance(context);
            helper.removeTaskToCheckList(
                    BadBatteryCheckService.class.getSimpleName());
            helper.setBadBatteryCallback((BadBatteryCheckHelper) null);
            BadBatteryCheckService service = (BadBatteryCheckService)context;
            service.stopSelf();
        }
    }

    /**
     * Ends polling when checking stops. A flow that reached CV, or a session that has timed out
     * before, uploads the full check set. Otherwise a minimal set is uploaded only when
     * isInTimeWindow allows it. Counters and the traffic baseline are then reset and both poll
     * messages removed; other per-flow fields wait for the next resetState.
     */
    public void stopCheckFlow() {
        Log.i(TAG, "stopCheckFlow");
        BadBatteryManager.setShortRechargeLimit(false);
        if (isStable || restartCount > 0) {
            Date exitDate = new Date(System.currentTimeMillis());
            String timeString = timeFormat.format(exitDate);
            reporter.setBatCheckKeyValue("exit_currenttime", timeString);
            reporter.setBatCheckKeyValue("check_config", Integer.toString(config.configVersion));
            reporter.setBatCheckKeyValue("volreduce1_al1_avg", Integer.toString(helper.getHistoryAverage(0)));
            reporter.setBatCheckKeyValue("volreduce1_al2_avg", Integer.toString(helper.getHistoryAverage(2)));
            reporter.setBatCheckKeyValue("volreduce2_all_avg", Integer.toString(helper.getHistoryAverage(1)));
            reporter.setBatCheckKeyValue("volreduce2_al2_avg", Integer.toString(helper.getHistoryAverage(3)));
            reporter.setBatCheckKeyValue("volreduce1_al1", helper.getHistoryString(0));
            reporter.setBatCheckKeyValue("volreduce1_al2", helper.getHistoryString(2));
            reporter.setBatCheckKeyValue("volreduce2_al1", helper.getHistoryString(1));
            reporter.setBatCheckKeyValue("volreduce2_al2", helper.getHistoryString(3));
            reporter.upload("id_bat_check");
            BadBatteryManager.writeForceUploadDate(context);
        } else if (isInTimeWindow()) {
            Date exitDate = new Date(System.currentTimeMillis());
            String timeString = timeFormat.format(exitDate);
            reporter.setBatCheckKeyValue("exit_currenttime", timeString);
            reporter.setBatCheckKeyValue("check_config", Integer.toString(config.configVersion));
            reporter.setBatCheckKeyValue("stable_start_time", Integer.toString(9999));
            reporter.upload("id_bat_check");
            BadBatteryManager.writeForceUploadDate(context);
        }
        trafficTicks = 0;
        screenOffTicks = 0;
        checkTicks = 0;
        isStable = false;
        rxBytes = TrafficStats.getMobileRxBytes();
        prevRxBytes = rxBytes;
        handler.removeMessages(MSG_CHECK_EXTERNAL_INFO);
        handler.removeMessages(MSG_CHECK_INTERNAL_INFO);
    }

    /**
     * Both polls re-post themselves at the end of their case. A case that returns early skips the
     * re-post, so the path taken decides what runs next.
     */
    private class CheckHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Outer poll, every 5 s: looks for CV and then hands over to the inner poll.
                case MSG_CHECK_EXTERNAL_INFO: {
                    int vol = helper.getVoltageNow();
                    int cur = helper.getCurrentNow();
                    int temp = helper.getTemperature();
                    int current = BadBatteryManager.getInputCurrentSettled();
                    // failCount counts consecutive samples whose settled input current is at or
                    // below chargeCapacity. Five of them reset the flow, as does a temperature
                    // outside [reservedXa, reservedUa); polling continues after either reset.
                    if (current > config.chargeCapacity) {
                        failCount = 0;
                    } else {
                        failCount++;
                    }
                    if (failCount >= MAX_FAIL_TIMES) {
                        resetState();
                    } else if (temp < config.reservedXa || temp >= config.reservedUa) {
                        resetState();
                    } else {
                        needReset = false;
                        // In the CV window means charge current (-cur) below reservedNa and
                        // voltage above cvCheckVoltage; any miss restarts the count.
                        if (-cur < config.reservedNa && vol > config.cvCheckVoltage) {
                            stableCount++;
                        } else {
                            stableCount = 0;
                        }
                        isStable = isStableReady();
                        if (isStable) {
                            handleStableState(vol, cur, temp);
                            // Zeroed because checkChargeStep reuses stableCount to count
                            // violations.
                            stableCount = 0;
                            state = STATE_SAMPLE_CHARGE;
                            // The inner poll starts at once, without the 2.5 s delay.
                            handler.sendEmptyMessage(MSG_CHECK_INTERNAL_INFO);
                            return true;
                        }
                    }
                    handler.sendEmptyMessageDelayed(MSG_CHECK_EXTERNAL_INFO, 5000L);
                }
                break;
                // Inner poll, every 2.5 s. Readings are taken on every second tick, and the ticks
                // in between pass UNKNOWN_VALUE.
                case MSG_CHECK_INTERNAL_INFO: {
                    sampleIndex++;
                    int vol = UNKNOWN_VALUE;
                    int cur = UNKNOWN_VALUE;
                    int temp = UNKNOWN_VALUE;
                    if (sampleIndex >= 2) {
                        vol = helper.getVoltageNow();
                        cur = helper.getCurrentNow();
                        temp = helper.getTemperature();
                        sampleIndex = 0;
                    }
                    checkIdleStatus(vol, cur, temp);
                    // After an exit, only the timeout count runs; the state steps are not called.
                    if (exited) {
                        checkTicks++;
                        if (checkTicks > GRAB_LOOPS) {
                            restartCount++;
                            callback.onTimeout();
                            return true;
                        }
                    } else {
                        int currentNow = BadBatteryManager.getInputCurrentSettled();
                        if (currentNow > config.chargeCapacity) {
                            failCount = 0;
                        } else {
                            failCount++;
                        }
                        // Five weak-input ticks in a row return to the outer poll after a full
                        // reset.
                        if (failCount >= MAX_FAIL_TIMES) {
                            BadBatteryManager.setShortRechargeLimit(false);
                            resetState();
                            handler.sendEmptyMessage(MSG_CHECK_EXTERNAL_INFO);
                            return true;
                        }
                        // Clears the guard so that a resetState later in this tick, such as on a
                        // stability loss, does its work.
                        needReset = false;
                        if (state == STATE_SAMPLE_CHARGE) {
                            if (checkChargeStep(vol, cur, temp)) {
                                return true;
                            }
                        } else if (state == STATE_SAMPLE_R) {
                            if (checkRbatStep(vol, cur, temp)) {
                                return true;
                            }
                        } else if (state == STATE_SAMPLE_V1) {
                            // These two steps never end the poll; they only move state forward.
                            checkVolReduce1Step(vol, cur, temp);
                        } else if (state == STATE_SAMPLE_V1_END) {
                            checkVolReduce1EndStep(vol, cur, temp);
                        } else if (state == STATE_SAMPLE_V2_END) {
                            if (checkVolReduce2EndStep(vol, cur, temp)) {
                                return true;
                            }
                        }
                    }
                    handler.sendEmptyMessageDelayed(MSG_CHECK_INTERNAL_INFO, CHECK_STEP_MS);
                }
                break;
                case MSG_SHOW_ERROE_DIALOG:
                    stopService();
                    break;
                case MSG_STARTSERVICE_DELAY:
                    notifyFlowEnd();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Posted by delayStopService.
     */
    private class StopServiceRunnable implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "stopServiceRunable StopBadBatService");
            stopService();
        }
    }

    /**
     * Events this helper raises. onErrorCode comes from the steps with codes 1–5, and onFlowAbort
     * comes when the second drop finds no error or exit 12 fires. onTimeout follows GRAB_LOOPS.
     * onFlowEnd comes from notifyFlowEnd, onErrorReported from reportErrcode, onConfigApplied from
     * a completed enabled applyConfig, and onCheckingChanged from setChecking.
     */
    public interface Callback {
        void onErrorCode(int errorCode);
        void onFlowAbort();
        void onFlowEnd();
        void onTimeout();
        void onErrorReported();
        void onConfigApplied(boolean restoreSettings);
        void onCheckingChanged(boolean isChecking);
    }
}
