/*
 * Runs a background service that measures power use across screen-off periods. A broadcast
 * receiver turns screen, charger, config and shutdown events into messages on one worker
 * HandlerThread. There, PowerStatsHandler takes data snapshots through PowerDataSnapshotCollector
 * and stores them with PowerDataHistory. Each snapshot carries a status flag whose bits choose the
 * follow-up: the screen-off bit starts long-standby tracking and arms alarms, the battery-level
 * bit queues drain and mid-standby diagnoses, and the screen-on bit queues a diagnosis of the
 * whole off period. A Messenger on the same looper talks to a system-side peer, shared preferences
 * keep a pid and a monitoring flag for restoring data after the process dies, and mLock serialises
 * snapshot and history access across threads.
 */
package com.oplus.powermonitor.powerstats;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.KeyValueListParser;
import android.util.Log;

import com.android.internal.os.PowerProfile;
import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.customlog.CustomLogUtils;
import com.oplus.powermonitor.PowerLogTemplateManager;
import com.oplus.powermonitor.ServiceLifeManager;
import com.oplus.powermonitor.powerstats.appwakelock.AppWakeLockStatsUtil;
import com.oplus.powermonitor.powerstats.audio.AudioActivityMonitor;
import com.oplus.powermonitor.powerstats.battery.BatteryLevelInfo;
import com.oplus.powermonitor.powerstats.battery.BatteryStatusMonitor;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.core.Events;
import com.oplus.powermonitor.powerstats.core.SystemStatus;
import com.oplus.powermonitor.powerstats.core.WarningTimer;
import com.oplus.powermonitor.powerstats.deviceidle.DeviceIdleMonitor;
import com.oplus.powermonitor.powerstats.diagnostics.DiagnosticsManager;
import com.oplus.powermonitor.powerstats.diagnostics.MultiSubsystemDiagnostics;
import com.oplus.powermonitor.powerstats.display.OplusDisplayStateMonitor;
import com.oplus.powermonitor.powerstats.instantstatus.InstantStatusMonitor;
import com.oplus.powermonitor.powerstats.kernelwakeup.WakeUpReasonManager;
import com.oplus.powermonitor.powerstats.light.LightMonitor;
import com.oplus.powermonitor.powerstats.modem.JsonParser;
import com.oplus.powermonitor.powerstats.modem.MpssActivityMonitor;
import com.oplus.powermonitor.powerstats.ploy.PowerMonitorWhiteListManager;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.subsystem.PowerStateSubsystemSleepState;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemSleepMonitor;
import com.oplus.powermonitor.powerstats.traffic.OplusTrafficMonitor;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.DumpUsageHelper;
import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;
import com.oplus.powermonitor.powerstats.utils.FeatureUtils;
import com.oplus.powermonitor.powerstats.utils.NetworkUtils;
import com.oplus.powermonitor.powerstats.utils.PowerAllowlistHelpler;
import com.oplus.powermonitor.powerstats.utils.RpmManager;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.powerstats.utils.WakeLockAcquireHelper;
import com.oplus.powermonitor.powerstats.utils.logparser.WifiP2PInfoCollector;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class PowerStatsService extends Service {
    public static final String TAG = "PowerStatsService";
    /**
     * What codes handled in PowerStatsHandler.handleMessage. Several are de-duplicated with
     * hasMessages before posting, and all share one handler, so each value must stay distinct; the
     * codes are not in numeric order, for example the boot-init code is 13 while the finish code
     * is 11.
     */
    public static final int MSG_HANDLE_SCREENOFF = 0;
    public static final int MSG_HANDLE_SCREENON = 1;
    public static final int MSG_GET_POWER_DATA_SNAPSHOT = 2;
    public static final int MSG_ANASYS_SCREEN_OFF_STANDBY_RESULT = 3;
    public static final int MSG_ANASYS_BATTERY_DRAIN_RESULT = 4;
    public static final int MSG_RUS_UPDATE = 5;
    public static final int MSG_HANDLE_BATTERY_LEVEL_CHANED = 6;
    public static final int MSG_ANALYSIS_SUBSYSTEM_POWER_STATE = 7;
    public static final int MSG_NOTIFY_ACTIVE_NETWORK_TYPE_CHANEGD = 8;
    public static final int MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT = 9;
    public static final int MSG_BACKUP_POWER_DATA_FILES = 10;
    public static final int MSG_DEVICE_BOOT_INIT = 13;
    public static final int MSG_TRY_FINISH_SELF = 11;
    public static final int MSG_PACKAGE_OLD_FILES_FOR_SYSTEM_BOOT = 12;


    /**
     * Registered in SystemStatusRecever; a matching broadcast causes a config update 5 s later,
     * but only when RusUpdateHelper.isOwnerUpdate accepts the intent.
     */
    private static final String ACTION_ROM_UPDATE_CONFIG_SUCCES = "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    public static final String POWER_MONITOR_DAILY_CHECK = "oplus.intent.action.POWER_MONITOR_DAILY_CHECK";
    /**
     * Values of the integer "COMMAND" extra read in onStartCommand. An intent without that extra
     * reads as 0, matches none of these and is ignored.
     */
    public static final int CMD_NOTIFY_POWER_DATA_UPDATE = 1;
    public static final int CMD_POWER_MONITOR_DAILY_CHECK = 2;
    public static final int CMD_LONG_SRN_OFF_DELAY_ALARM = 3;
    public static final int CMD_DEVICE_BOOT_DELAY_INIT = 4;
    public static final int CMD_NOTIFY_BOOT_COMPLETED = 5;
    public static final int CMD_PERIODIC_UPDATE = 6;

    /**
     * What code for the start-measure step posted by scheduleStartMeasureTask; it shares
     * PowerStatsHandler with the codes above, so it must not collide with any of them.
     */
    public static final int MSG_HANDLE_START_MEASURE_WHEN_SVC_CRTE = 1000;

    /**
     * Mutable status shared by the receiver, the handler and the diagnosis tasks: screen on/off
     * elapsed times, the on/off state and the previous and current battery levels. It is also
     * placed in queued message bundles under "SystemStatus", where handleMessage only logs it.
     */
    protected SystemStatus mSystemStatus;
    private long mServiceOnCreateTime = 0;
    private PowerStatsHandler mPowerStatsHandler;
    private MessengerHandler mMessengerHandler;
    /**
     * One worker thread whose looper backs both handlers, the alarm helper and several monitors,
     * so their messages run one at a time in post order; it is quit in onDestroy.
     */
    private HandlerThread mWorkThread;
    private OplusTrafficMonitor mTrafficMonitor;
    private MpssActivityMonitor mMpssActivityMonitor;
    private BatteryStatusMonitor mBatteryStatusMonitor;
    private DeviceIdleMonitor mDeepSleepMonitor;
    private AudioActivityMonitor mAudioActivityMonitor;
    private SubSystemSleepMonitor mSubSystemSleepMonitor;
    private OplusDisplayStateMonitor mOplusDisplayStateMonitor;
    private LightMonitor mLightMonitor;
    private InstantStatusMonitor mInstantStatusMonitor;
    private PowerMonitorWhiteListManager mWhiteListManager;

    private WakeLockAcquireHelper mWakeLockAcquireHelper;
    private AlarmManagerHelper mAlarmHelper;
    private SystemStatusRecever mSystemStatusRecever;
    private PowerDataHistory mPowerDataHistory;
    private PowerDataSnapshotCollector mPowerDataSnapshotCollector;
    /**
     * Reused snapshot buffer, refilled on every capture; its eventTime becomes mLastUpdateTime,
     * and dump's print_current_data prints it.
     */
    private PowerDataSnapshot mPowerDataSnapshotBuffer;
    private RusUpdateHelper mRusUpdateHelper;
    private PolicyManager mPolicyManager;
    private DiagnosticProcessController mDiagnosticProcessController;

    private Context mContext;
    /**
     * Created at construction, so it already exists when onCreate hands it to the traffic monitor.
     */
    private NetCallbacks mNetStateChangedCallbacks = new NetCallbacks();
    private AlarmManager mAlarmManager;
    private PowerManager mPowerManager;
    /**
     * Serialises snapshot capture, history file reads and writes, and diagnosis across the worker
     * thread, the diagnosis threads started from the handler, the dump caller and the executor
     * used by dump's dias option.
     */
    private Object mLock;

    private boolean mIsFirstBoot;
    /**
     * eventTime of the last snapshot captured on the handler, read through getLastUpdateTime; it
     * stays 0 until the first capture.
     */
    private long mLastUpdateTime;

    /**
     * Peer messenger taken from replyTo of an incoming what 0 or 1 message. It is null until then,
     * and every outgoing send below is skipped while it is null.
     */
    private Messenger mSystemMessenger;
    /**
     * Wraps mMessengerHandler. onBind returns its binder, and outgoing messages carry it as
     * replyTo so the peer can answer on the worker thread.
     */
    private Messenger mLocalMessenger;
    /**
     * The three diagnosis tasks are single Runnable instances reused for every post or thread.
     * Handler.postDelayed queues the same instance again each time, so scheduling one twice before
     * it runs makes it run twice.
     */
    private BatteryDrainDiagnosticsTask mBatteryDrainDiagnosticsTask =
            new BatteryDrainDiagnosticsTask();

    private ScreenOffPowerDiagnosticsTask mScreenOffPowerDiagnosticsTask =
            new ScreenOffPowerDiagnosticsTask();
    private SnapshotDiagnosticsTask mSnapshotDiagnosticsTask =
            new SnapshotDiagnosticsTask();

    /**
     * Resets state left from before the boot: old history files are packaged, and the long-standby
     * flag and saved pid are cleared. After this, isDiedBefore returns false, so
     * startMeasureWhenServiceCreate will not restore data from a run before the boot.
     */
    private void clearDataWhenBoot() {
        mPowerDataHistory.packageOldFilesForSystemBoot();
        SharedPrefHelper.putBoolean(mContext, "LongStandbyMonitoringStarted", false);
        SharedPrefHelper.putInt(mContext, "MY_PID", -1);
    }

    /**
     * Fills the shared buffer with a fresh snapshot tagged with flag. Callers hold mLock because
     * the buffer and the history files are shared. When persist is true, the binary parcel is
     * always written; a readable text copy is added only when the policy asks for plain text. A
     * WarningTimer named after this method is created with 100 ms and stopped at the end.
     */
    private void getPowerDataSnapshotLocked(boolean persist, int flag) {
        Log.d(TAG, "getPowerDataSnapshotLocked " + flag + " " + Events.getEventString(flag));
        WarningTimer warningTimer = new WarningTimer("getPowerDataSnapshotLocked", 100L);
        long begin = SystemClock.uptimeMillis();

        // The buffer is normally created in onCreate; this recreates it if it is absent, so the
        // collector never receives null.
        if (mPowerDataSnapshotBuffer == null) {
            mPowerDataSnapshotBuffer = new PowerDataSnapshot(mContext);
        }

        // status is set before collection, so the persisted snapshot records the event flag that
        // caused it. The diagnosis tasks later OR their own bit into the status of the delta they
        // build.
        mPowerDataSnapshotBuffer.status = flag;
        mPowerDataSnapshotCollector.getDataSnapshot(mPowerDataSnapshotBuffer);
        if (persist) {
            mPowerDataHistory.writeParcelToFile(mPowerDataSnapshotBuffer, false);

            // The text copy is decided per capture from PolicyManager, so a config update changes
            // it from the next snapshot on.
            boolean plain = PolicyManager.getInstance().isSavePlainText();

            if (plain) {
                mPowerDataHistory.writeContentToFile(mPowerDataSnapshotBuffer, false);
            }
        }

        warningTimer.stop();
    }

    /**
     * Arms the daily-check, periodic-update and boot-check alarms. It is called only from the
     * boot-init message, and only when the build is not the low power-monitor version.
     */
    private void initAlarms() {
        Log.d(TAG, "initAlarms");
        mAlarmHelper.scheduleDailyCheckTaskAlarm();
        mAlarmHelper.schedulePeriodicUpdateAlarm();
        mAlarmHelper.scheduleBootCheckAlarm();
    }

    /**
     * Seeds isScreenOn from PowerManager and queues the start-measure step with no delay. Because
     * the step is posted rather than run inline, it runs on the worker thread after onCreate has
     * finished building every object it uses.
     */
    private void initSystemStatus() {
        mSystemStatus.isScreenOn = isInteractive();
        Log.d(TAG, "initSystemStatus isInteractive:" + mSystemStatus.isScreenOn);
        scheduleStartMeasureTask(0);
    }

    /**
     * Debug loop started by dump's timer_update option. It queues one snapshot every
     * mUpdateInterval ms until mTimerLoopUpdate becomes false or mTimerLoopThread points to
     * another thread, so starting a new loop makes the old one exit at its next check. Clearing
     * mTimerLoopThread in onDestroy also ends it.
     */
    private class TimerLoopUpdateThread extends Thread {
        @Override
        public void run() {
            while(mTimerLoopUpdate && mTimerLoopThread == this) {
                Log.d(TAG, "start timer update task");
                synchronized (mLock) {
                    // Only queues the snapshot, with a fixed flag and a 500 ms delay; the capture
                    // itself runs later on the worker thread.
                    scheduleGetPowerDataSnapshot(500, 65);
                }

                // Interruptions and any other exception are swallowed, so the loop just goes back
                // to checking its two conditions.
                try {
                    Thread.sleep(mUpdateInterval);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Compares the pid saved when screen-off measuring started with the current pid; -1 means
     * nothing was saved. Example: saved 1234 and current 5678 gives true, meaning this process
     * replaced one that died mid-measure; a saved -1 or equal pids give false.
     */
    private boolean isDiedBefore() {
        int preMyPid = SharedPrefHelper.getInt(mContext, "MY_PID", -1);
        int curMyPid = Process.myPid();
        Log.d(TAG, "cur pid:" + curMyPid + " pre pid:" + preMyPid);
        return preMyPid >= 0 && preMyPid != curMyPid;
    }

    /**
     * Reads the interactive state fresh from PowerManager on each call. The handlers rely on this,
     * rather than on mSystemStatus.isScreenOn, to decide whether the screen is off right now.
     */
    private boolean isInteractive() {
        PowerManager powerManager =
                (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Sends the peer a what 3 message with its own arg1 code and the synced key-data file path
     * under "PowerKeyDataFilePath". Nothing is sent while no peer is known, and a RemoteException
     * is only logged.
     */
    private void notifyUploadPowerKeyData(String filePath) {
        if(mSystemMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 102;
            Bundle bundle = new Bundle();
            bundle.putString("PowerKeyDataFilePath", filePath);
            msg.setData(bundle);
            msg.replyTo = mLocalMessenger;
            try {
                mSystemMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Records the screen-off time at once but defers the measuring work by delay. Any pending
     * screen-off message is removed first, so rapid off events restart the delay and leave one
     * message. arg1 8 is the screen-off flag that later drives the capture branch.
     */
    private void performScreenOffAction(long delay) {
        Log.d(TAG, "performScreenOffAction delay " + delay);
        // elapsedRealtime keeps counting during deep sleep, so every duration later measured from
        // screenOffTime includes suspended time.
        mSystemStatus.screenOffTime = SystemClock.elapsedRealtime();
        mSystemStatus.isScreenOn = false;
        if (mPowerStatsHandler.hasMessages(MSG_HANDLE_SCREENOFF)) {
            mPowerStatsHandler.removeMessages(MSG_HANDLE_SCREENOFF);
        }
        Message msg = mPowerStatsHandler.obtainMessage(MSG_HANDLE_SCREENOFF);
        msg.arg1 = 8;
        Bundle bundle = new Bundle();
        bundle.putParcelable("SystemStatus", mSystemStatus);
        msg.setData(bundle);
        mPowerStatsHandler.sendMessageDelayed(msg, delay);
    }
    /**
     * Records the screen-on time and posts the screen-on message after a fixed 1 s, replacing any
     * pending one. arg1 4 is the screen-on flag that finally queues the screen-off diagnosis.
     */
    private void performScreenOnAction() {
        Log.d(TAG, "performScreenOnAction");
        mSystemStatus.screenOnTime = SystemClock.elapsedRealtime();
        mSystemStatus.isScreenOn = true;
        if (mPowerStatsHandler.hasMessages(MSG_HANDLE_SCREENON)) {
            mPowerStatsHandler.removeMessages(MSG_HANDLE_SCREENON);
        }

        Message msg = mPowerStatsHandler.obtainMessage(MSG_HANDLE_SCREENON);
        msg.arg1 = 4;

        Bundle bundle = new Bundle();
        bundle.putParcelable("SystemStatus", mSystemStatus);
        msg.setData(bundle);

        mPowerStatsHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Same send pattern as the other peer requests: what 3 with a request code in arg1 and this
     * service's messenger as replyTo. A missing peer means no message, and send failures are only
     * logged.
     */
    private void queryNotifyModemLogStatus() {
        if(mSystemMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 104;
            msg.replyTo = mLocalMessenger;
            try {
                mSystemMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Peer request with no bundle; it can be triggered from dump's call mode as queryPhoneState.
     */
    private void queryPhoneState() {
        if(mSystemMessenger !=null) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 101;
            msg.replyTo = mLocalMessenger;
            try {
                mSystemMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
    /**
     * Asks the peer for a reminder, passing a 30000 ms timeout in the bundle; dealCommand logs an
     * incoming action 6 as a fired reminder.
     */
    private void registerReminder() {
        if(mSystemMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = 100;
            msg.replyTo = mLocalMessenger;

            Bundle bundle = new Bundle();
            bundle.putLong("ReminderTimeOut" ,30000);
            msg.setData(bundle);

            try {
                mSystemMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Sends what 2 with arg1 1 and the policy's power-monitor version under "version". It answers
     * action 1 in dealCommand and can also be called from dump's call mode.
     */
    private void replyVersionInfo() {
        if (mSystemMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("version", PolicyManager.getInstance().getPowerMonitorVersion());

            msg.setData(bundle);
            msg.replyTo = mLocalMessenger;

            try {
                mSystemMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Queues a backup 2 s later unless one is already pending. Repeated triggers, such as plugging
     * in the charger with the screen on or a finished screen-off/on diagnosis, therefore collapse
     * into one backup.
     */
    private void scheduleBackUpPowerDataFiles() {
        Log.d(TAG, "scheduleBackUpPowerDataFiles");
        if (!mPowerStatsHandler.hasMessages(MSG_BACKUP_POWER_DATA_FILES)) {
            Message msg = mPowerStatsHandler.obtainMessage(MSG_BACKUP_POWER_DATA_FILES);
            mPowerStatsHandler.sendMessageDelayed(msg, 2*1000);
        }
    }
    /**
     * Posting runs the task later on the worker thread. When the caller is the snapshot branch,
     * which holds mLock, the task can take the lock only after that handler call returns.
     */
    private void scheduleBatteryDrainDiagnosticsTask(long delay) {
        mPowerStatsHandler.postDelayed(mBatteryDrainDiagnosticsTask, delay);
    }

    /**
     * Replaces any pending finish request, so only the latest delay counts. Example: a 10 s
     * request followed by a 60 s request leaves only the 60 s one. The handler then stops the
     * service only under its own conditions.
     */
    private void scheduleFinishSelf(long delay) {
        Log.d(TAG, "scheduleFinishSelf " + delay);
        if (mPowerStatsHandler.hasMessages(MSG_TRY_FINISH_SELF)) {
            mPowerStatsHandler.removeMessages(MSG_TRY_FINISH_SELF);
        }
        Message msg = mPowerStatsHandler.obtainMessage(MSG_TRY_FINISH_SELF);
        mPowerStatsHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Unlike the other schedulers, this one does not de-duplicate, so every call produces its own
     * snapshot. The flag travels in arg1 and selects the follow-up work in the handler.
     */
    private void scheduleGetPowerDataSnapshot(long delay, int flag) {
        Log.d(TAG, "scheduleGetPowerDataSnapshot delay:" + delay + " status:" + flag + "/"
                + Events.getEventString(flag));
        Message msg = mPowerStatsHandler
                .obtainMessage(MSG_GET_POWER_DATA_SNAPSHOT);
        msg.arg1 = flag;
        Bundle bundle = new Bundle();
        bundle.putParcelable("SystemStatus", mSystemStatus);
        msg.setData(bundle);
        mPowerStatsHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Posted from the boot-completed command; the boot-init case clears old state, updates config
     * and decides between arming alarms and stopping.
     */
    private void scheduleInitWorkDeviceBoot(long delay) {
        Message msg = mPowerStatsHandler.obtainMessage(MSG_DEVICE_BOOT_INIT);
        mPowerStatsHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Posted 5 s after a matching config broadcast; it is not de-duplicated, so two broadcasts
     * cause two updates.
     */
    private void scheduleRusConfigUpdate(long delay) {
        Log.d(TAG, "scheduleRusConfigUpdate " + delay);
        Message msg = mPowerStatsHandler.obtainMessage(MSG_RUS_UPDATE);
        mPowerStatsHandler.sendMessageDelayed(msg, delay);
    }

    private void scheduleScreenOffDiagnosticsTask(long delay) {
        mPowerStatsHandler.postDelayed(mScreenOffPowerDiagnosticsTask, delay);
    }
    private void scheduleSnapShotDiagnosticsTask(long delay) {
        mPowerStatsHandler.postDelayed(mSnapshotDiagnosticsTask, delay);
    }

    /**
     * Queues the start-measure step unless one is already pending, so onCreate and the delayed
     * boot-init command run it only once when they overlap.
     */
    private void scheduleStartMeasureTask(long delay) {
        Log.d(TAG, "scheduleStartMeasureTask " + delay);
        if (!mPowerStatsHandler.hasMessages(MSG_HANDLE_START_MEASURE_WHEN_SVC_CRTE)) {
            Message message = mPowerStatsHandler.obtainMessage(MSG_HANDLE_START_MEASURE_WHEN_SVC_CRTE);
            mPowerStatsHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Decides what to do when the service starts with the screen already off. It gives up on the
     * low version or an interactive screen. If a previous process began long-standby measuring and
     * died, it restores collector data and saves the new pid; otherwise it starts a fresh
     * screen-off measurement at once. It returns true only in the restore case, and the handler
     * ignores the result.
     */
    private boolean startMeasureWhenServiceCreate() {
        Log.d(TAG, "startMeasureWhenServiceCreate");
        boolean lowPowerMonitorVersion =
                PolicyManager.getInstance().isLowPowerMonitorVersion();

        if (lowPowerMonitorVersion) {
            Log.d(TAG, "isLowPowerMonitorVersion , give up");
            return false;
        }

        boolean screenOff = !((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                .isInteractive();
        if (!screenOff) {
            Log.d(TAG, "do nothing for screen is on");
            return false;
        }

        boolean diedBefore = isDiedBefore();
        boolean startedLsrf = SharedPrefHelper.getBoolean(mContext, "LongStandbyMonitoringStarted", false);
        Log.d(TAG, "diebef=" + diedBefore + " lsrfstarted:" + startedLsrf);
        // Both conditions are needed. The flag with the same pid means this process is still the
        // one measuring, and a different pid without the flag means no measurement was in
        // progress.
        if (startedLsrf && diedBefore) {
            Log.d(TAG, "process killed after monitor flow started , need restore data");
            scheduleRestoreTaskForKilled();
            // Saving the current pid makes a later check in this same process see equal pids, so
            // the restore does not run again.
            SharedPrefHelper.putInt(mContext, "MY_PID", Process.myPid());
            Log.d(TAG,
                    "need to restore data");
            return true;
        }

        Log.d(TAG, "performScreenOffAction due to service created when screen off ");
        // Delay 0: the screen is already off, so there is no off broadcast to wait for.
        performScreenOffAction(0);
        return false;
    }

    /**
     * Stops all nine monitors that the collector reads from. It is called from onDestroy, after
     * the screen-off diagnosis and when a screen-off period was too short. Nothing here restarts
     * them.
     */
    private void stopAllMonitors() {
        Log.d(TAG, "stopMonitor...");
        mTrafficMonitor.stopMonitor();
        mBatteryStatusMonitor.stopMonitor();
        mOplusDisplayStateMonitor.stopMonitor();
        mDeepSleepMonitor.stopMonitor();
        mAudioActivityMonitor.stopMonitor();
        mLightMonitor.stopMonitor();
        mSubSystemSleepMonitor.stopMonitor();
        mMpssActivityMonitor.stopMonitor();
        mInstantStatusMonitor.stopMonitor();
    }

    /**
     * Set in onCreate from CustomLogUtils. When true, every snapshot capture also starts the
     * printMtkSleepState init service through ctl.start.
     */
    private boolean mSupportMtkWirelessSubSys = false;
    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

        if (args == null) {
            return;
        }

        int argLen = args.length;
        pw.println("arg len:" + argLen);
        if (argLen <= 0) {
            return;
        }

        int asMode = 0;
        int diffMode = 0;
        String firstItem = "";
        boolean setMode = false;
        boolean callMode = false;
        for (String s : args) {
            pw.println("deal arg " + s);
            if ("-as".equals(s)) {
                asMode = 1;
            } else if ("get_snap_data".equals(s) || "-g".equals(s)) {
                // Only queues the capture, which happens on the worker after dump returns, so a
                // print_current_data later in the same call still prints the previous buffer.
                scheduleGetPowerDataSnapshot(0, 1);
            } else if ("print_current_data".equals(s)) {
                if (mPowerDataSnapshotBuffer != null) {
                    String text = mPowerDataSnapshotBuffer.toString();
                    pw.println(text);
                }
                return;
            } else if ("list_history_files".equals(s) || "-l".equals(s)) {
                mPowerDataHistory.printHistoryFiles(pw);
                return;
            } else if (s.startsWith("read_history_file") || s.startsWith("-r")) {
                PowerDataSnapshot data=null;
                String output;
                String[] split = s.split("=");
                if (split.length == 2) {
                    String path = split[1];
                    synchronized (mLock) {
                        data = mPowerDataHistory.readFileToParcel(path);
                    }
                    if (data == null) {
                        output = "data is null";
                    } else {
                        String text = data.toString();
                        output = text;
                    }
                } else if (split.length < 2){
                    //read last history
                    data = mPowerDataHistory.getLastPersistPowerDataSnapshot();
                    if (data == null) {
                        output = "data is null";
                    } else {
                        String text = data.toString();
                        output = text;
                    }
                } else {
                    return;
                }

                pw.println(output);
                return;
            } else if ("reset".equals(s) || "-c".equals(s)) {

                synchronized (mLock) {
                    mPowerDataHistory.reset();
                }
                return;
            } else if ("clear_expired_files".equals(s)) {
                if (!mPowerStatsHandler.hasMessages(MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT)) {
                    mPowerStatsHandler.obtainMessage(MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT)
                            .sendToTarget();
                }
                return;
            } else if ("diff_data".equals(s)) {
                diffMode = 1;
            } else if (diffMode != 0 && s.endsWith("bin")) {
                if (!"".equals(firstItem)) {
                    String output;
                    PowerDataSnapshot begin = mPowerDataHistory.readFileToParcel(firstItem);
                    PowerDataSnapshot end = mPowerDataHistory.readFileToParcel(s);

                    PowerDataSnapshot delta = null;
                    if (begin != null && end != null) {
                        delta = end.diff(begin);
                    }

                    if (delta != null) {
                        pw.println("Diff PowerDataSnapshot\n");

                        pw.println("BeginSnapshot " + firstItem);
                        pw.println("EndSnapshot " + s);
                        pw.println("\n");
                        pw.println("PowerDataSnapshot delta\n");

                        mPowerDataHistory.writeParcelToFile(delta, true);
                        mPowerDataHistory.writeContentToFile(delta, true);

                        String text = delta.toString();
                        Log.d(TAG, "deltaString:" + text);

                        output = text;
                    } else {
                        output = "delta is null";
                    }

                    pw.println(output);

                    return;
                } else {
                    firstItem = s;
                }

            } else if (s.startsWith("dias")) {
                String output = "";
                String[] split = s.split("=");
                if (split.length != 2) {
                    continue;
                }

                pw.println("start diagnosis...");

                String path = split[1];
                DiagnosticsTask diagnosticsTask = new DiagnosticsTask(path);
                FutureTask<String> task = new FutureTask<>(diagnosticsTask);
                ExecutorService service = Executors.newCachedThreadPool();
                service.submit(task);
                service.shutdown();

                // asynchronous mode: do not wait for the report
                if (asMode != 0) {
                    continue;
                }

                try {
                    output = task.get();
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                } catch (ExecutionException e) {
                    Log.e(TAG, e.getMessage());
                }

                output = "finished, report path: " + output;

                pw.println(output);
            } else if (s.equals("print_report")) {
                String filePath = mPowerDataHistory.getLastStandbyReportFilePath();
                String report = FileTools.readStringFromFile(filePath);
                if (report == null) {
                    report = "no report";
                }

                pw.println(report);
            } else if ("-h".equals(s)) {
                String usage = DumpUsageHelper.getUsageHelper(getApplicationContext());
                pw.println(usage);
            } else if (s.startsWith("timer_update")) {
                String[] split = s.split("=");
                if (split.length == 2) {
                    String intervalStr = split[1];
                    try {
                        mUpdateInterval = Long.parseLong(intervalStr) * 1000;
                    } catch (NumberFormatException e) {
                        mUpdateInterval = 30000L;
                    }

                    if (mUpdateInterval <= 0) {
                        mTimerLoopUpdate = false;
                    } else {
                        mTimerLoopUpdate = true;
                    }
                    pw.println("mTimerLoopUpdate=" + mTimerLoopUpdate + " mUpdateInterval="
                            + mUpdateInterval);

                    if (mTimerLoopUpdate) {
                        TimerLoopUpdateThread updateThread = new TimerLoopUpdateThread();
                        mTimerLoopThread = updateThread;
                        updateThread.start();
                    }
                }
            } else if (s.equals("print_config")) {
                mRusUpdateHelper.printConfig(pw);
            }  else if (s.equals("force_update_config")) {
                // Posted to the worker so the config update runs on the same thread as the
                // handler's config message.
                mPowerStatsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRusUpdateHelper.updateConfig();
                    }
                }, 0);
            } else if (s.equals("power_profile")) {
                // Reads battery capacity from the framework PowerProfile built from this context
                // and prints it.
                PowerProfile profile =  new PowerProfile(mContext);
                double batteryCapacity = profile.getBatteryCapacity();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("batteryCapacity:" );
                stringBuilder.append(batteryCapacity);
                pw.println(stringBuilder.toString());
            } else if (s.equals("get_support_subsystem")) {
                // Reads subsystem sleep states directly on the dump thread and prints each one. A
                // null list prints only the IPC type line.
                int type = RpmManager.getIPCType();
                pw.println("ipc type:" + type);

                SubSystemMetrics subSystemMetrics = new SubSystemMetrics();
                RpmManager.updatePowerStateSubsystemSleepStateList(subSystemMetrics);
                List<PowerStateSubsystemSleepState> powerStateSubsystemSleepStateList =
                        subSystemMetrics.powerStateSubsystemSleepStateList;

                if (powerStateSubsystemSleepStateList != null) {
                    for (PowerStateSubsystemSleepState state : powerStateSubsystemSleepStateList) {
                        pw.println(state.toString());
                    }
                }

            } else if (s.equals("check_multi_subsystem")) {
                // Queues the subsystem analysis 1 s later unless one is pending; the handler then
                // skips it while the screen is interactive.
                if (!mPowerStatsHandler.hasMessages(MSG_ANALYSIS_SUBSYSTEM_POWER_STATE)) {
                    Message message = mPowerStatsHandler.obtainMessage(MSG_ANALYSIS_SUBSYSTEM_POWER_STATE);
                    mPowerStatsHandler.sendMessageDelayed(message, 1000);
                }
            } else if (s.equals("get_logType_mask")) {
                CustomLogUtils.dumpLogTypes(pw);
            } else if (s.equals("call")) {
                callMode = true;
            } else if (callMode) {
                pw.println("call func:" + s);
                if ("getTelephonyPowerState".equals(s)) {
                    String result = "result:" + NetworkUtils.getTelephonyPowerStateReflect(mContext);
                    pw.println(result);
                } else if ("queryPhoneState".equals(s)) {
                    queryPhoneState();
                } else if ("replyVersionInfo".equals(s)) {
                    replyVersionInfo();
                } else if ("registerReminder".equals(s)) {
                    registerReminder();
                } else if ("json_parser".equals(s)) {
                    // Parses a fixed sample JSON string on a new thread, so the dump call does not
                    // wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JsonParser.fromJson("{\"timestamp\":1637129950332,\"duration\":47313,\"wlanActT\":0,\"inAppWakeupC\":230,\"outAppWakeupC\":118,\"appInTopWakeup\":{\"me.ele\":165,\"com.heytap.mcs\":16,\"com.heytap.market\":14,\"com.nearme.statistics.rom\":8,\"com.heytap.pictorial\":6},\"appOutTopWakeup\":{\"com.heytap.mcs\":71,\"me.ele\":16,\"com.autonavi.minimap\":6,\"com.wuba\":4,\"null\":4},\"iRatC\":[0,0],\"cellUpdateC\":[8,0],\"rrcC\":[0,0],\"rrcT\":[0,0],\"noRegT\":[0,0],\"searchT\":[0,0],\"sigGrid0T\":[0,0]}");
                        }
                    }).start();
                } else if("isDefective".equals(s)) {
                    String defectiveString = "Defective:" + AppFeatureUtil.isDefectiveDevice();
                    pw.println(defectiveString);
                } else if("restoreMonitorData".equals(s)) {
                    mPowerDataSnapshotCollector.restoreData();
                } else if ("syncTest".equals(s)) {
                    mTrafficMonitor.syncToLocal();
                    mTrafficMonitor.readFromLocal();
                } else if ("dumpMonitor".equals(s)) {
                    pw.println();
                    mPowerDataSnapshotCollector.dumpMonitor(pw);
                } else if ("dumpPowerAllowlistApps".equals(s)) {
                    PowerAllowlistHelpler.getInstance(mContext.getApplicationContext()).refreshList();
                    PowerAllowlistHelpler.getInstance(mContext).dump(pw);
                } else if (s != null && s.startsWith("startCustomLogTask")) {
                    String param = SystemPropertiesHelper.getStringProperty("sys.opm.customlog.test.paras", "");
                    if (!TextUtils.isEmpty(param)) {
                        String extra = "internal-test";
                        boolean isNormal = false;
                        int type = 130;
                        KeyValueListParser  parser = new KeyValueListParser(',');
                        try {
                            parser.setString(param);
                            type = parser.getInt("type", 130);
                            extra = parser.getString("extra", "internal-test");
                            isNormal = parser.getBoolean("normal",false);
                        }  catch (IllegalArgumentException e) {
                        }

                        pw.println("type:" + type + " extra:" + extra + " normal:" + isNormal);
                        PowerLogTemplateManager.getInstance(mContext).launchCustomLogTask(type,extra,isNormal);
                    }
                } else if ("checkVersion".equals(s)) {
                    String version = "OtaVersion:" + SystemPropertiesHelper.getStringProperty("ro.build.version.ota", "null");
                    pw.println(version);

                    String confieDential = "isConfidentialVersion:" + FeatureUtils.isConfidentialVersion();
                    pw.println(confieDential);

                    String isPreOtaVersion = "isPreOtaVersion:" + FeatureUtils.isPreOtaVersion(SystemPropertiesHelper.getStringProperty("ro.build.version.ota", "null"));
                    pw.println(isPreOtaVersion);
                } else if ("whitelist".equals(s)) {
                    mWhiteListManager.dump(pw);
                } else if ("wakeupList".equals(s)) {
                    WakeUpReasonManager.getInstance().printWakeUpReasonType(pw);
                } else if ("checkWifiP2PState".equals(s)) {
                    // Creates a collector, starts it and prints its metrics at once; a null map
                    // prints nothing.
                    WifiP2PInfoCollector instance = new WifiP2PInfoCollector(mContext);
                    instance.startCollecting();
                    Map<String, String> metrics = instance.getMetrics(true);
                    if (metrics != null) {
                        Set<Map.Entry<String, String>> entries = metrics.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            pw.println(entry.getKey() + ":" + entry.getValue());
                        }
                    }
                }
                // Resetting here limits call mode to one function per "call" word. Example: "call
                // syncTest dumpMonitor" runs only syncTest, and dumpMonitor then matches no
                // branch.
                callMode = false;
            } else if (s.equals("set")) {
                setMode = true;
            } else if(setMode) {
                String[] split = s.split("=");
                if (split==null || split.length != 2) {
                    continue;
                }

                String key = split[0];
                String value = split[1];
                pw.println("set " + key + "=" + value);
                double val = -1;
                try {
                    val = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                }

                switch (key) {
                    case "maxFileLimit":
                        PolicyManager.getInstance().setMaxHistoryFilesCount((int)val);
                        pw.println("maxFileLimit " + PolicyManager.getInstance().getMaxHistoryFilesCount());
                        break;
                    case "debugMode":
                        PolicyManager.getInstance().setDebugMode(val > 0 );
                        pw.println("isDebugMode " + PolicyManager.getInstance().isDebugMode());
                        String debugCmd = val > 0 ? "enableClkDebugSuspend" : "disableClkDebugSuspend";
                        SystemPropertiesHelper.setProperty("ctl.start", debugCmd);
                        break;
                    case "normalPowerSceneFilter":
                        if (val > 0) {
                            DiagnosticsManager.getInstance()
                                    .enableDiagnostics("NormalPowerSceneDiagnostics");
                        }else {
                                DiagnosticsManager.getInstance()
                                        .disableDiagnostics("NormalPowerSceneDiagnostics");
                        }

                        pw.println("NormalPowerSceneDiagnostics"
                                + " disabled:" +DiagnosticsManager.getInstance()
                                .isDiagnosticsDisabled("NormalPowerSceneDiagnostics"));
                        break;
                    case "JumpCurrentThreshold":
                        PolicyManager.getInstance()
                                .setBatteryLevelJumpCurrentThreshold(val);
                        pw.println("JumpCurrentThreshold:" + PolicyManager.getInstance()
                                .getBatteryLevelJumpCurrentThreshold());
                        break;
                    case "SubsystemWarningCurrentThreshold":
                        PolicyManager.getInstance()
                                .setSubsystemWarningCurrentThreshold(val);
                        pw.println("SubsystemWarningCurrentThreshold:" + PolicyManager.getInstance()
                                .getSubsystemWarningCurrentThreshold());
                        break;
                    case "StopSelfWhenIdle":
                        PolicyManager.getInstance().setStopSelfWhenSrnIdle(val > 0);
                        pw.println("StopSelfWhenIdle " + PolicyManager.getInstance().stopSelfWhenSrnIdle());
                        break;
                    // The double is truncated to long for the deadline, and the printed value is
                    // ServiceLifeManager's active state, not the deadline itself.
                    case "ServiceLifeManagerDeadLineTime":
                        ServiceLifeManager.getInstance().setDeadline((long) val);
                        pw.println("Enabled:" + ServiceLifeManager.getInstance().isActive());
                        break;
                    // A non-empty value stores the rules string in preferences and turns on
                    // MultiSubsystemDiagnostics test mode; the screen-on handler turns test mode
                    // off again.
                    case "MultiSubsystemMatchRulesForTest":
                        if (!TextUtils.isEmpty(value)) {
                            SharedPrefHelper.putString(getApplicationContext(), "MultiSubsystemMatchRuesForTest", value);
                            MultiSubsystemDiagnostics.setTestMode(true);
                        } else {
                            SharedPrefHelper.remove(getApplicationContext(), "MultiSubsystemMatchRuesForTest");
                            MultiSubsystemDiagnostics.setTestMode(false);
                        }
                        break;
                    // Negative values are clamped to 0. The subsystem analysis reads this property
                    // back, and any value above 0 makes it run whatever the measured current.
                    case "internalTestMode":
                        int testMode = (int) val;
                        if (testMode < 0) {
                            testMode = 0;
                        }
                        SystemPropertiesHelper.setProperty("sys.opm.internal.testmode", String.valueOf(testMode));
                        break;
                    // Prints both transforms of the value, then runs them once more on a new
                    // thread.
                    case "fuzzyStr":
                        pw.println(EncryptionUtils.fuzzyString(value, 0));
                        pw.println(AppWakeLockStatsUtil.formatOplusAppWakeLockPkgName(value));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EncryptionUtils.fuzzyString(value, 0);
                                AppWakeLockStatsUtil.formatOplusAppWakeLockPkgName(value);
                            }
                        }).start();
                        break;
                    // Sets the defect spec from the raw string and prints the resulting
                    // defective-device check.
                    case "DefectiveDes":
                        AppFeatureUtil.setDefectSpec(value);
                        pw.println("isDefectiveDes:" + AppFeatureUtil.isDefectiveDevice());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    protected MpssActivityMonitor getMpssActivityMonitor() {
        return mMpssActivityMonitor;
    }

    /**
     * Binding returns the messenger's binder, so bound clients can reach the service only through
     * the what codes handled in MessengerHandler on the worker thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mLocalMessenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds everything in dependency order. The worker thread comes first, because both handlers,
     * the alarm helper and several monitors take its looper. Then come the policy and whitelist
     * managers, the monitors, the collector that reads them, history and diagnostics. The
     * broadcast receiver and messenger are registered last, so incoming events find every object
     * in place. ServiceLifeManager is acquired for TAG and released in onDestroy or stopSelfNow.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mContext = this;
        mLock = new Object();
        mWorkThread = new HandlerThread("standby_monitor");
        mWorkThread.start();

        mSupportMtkWirelessSubSys = CustomLogUtils.isMtkListedPlatform();
        mPowerStatsHandler = new PowerStatsHandler(mWorkThread.getLooper());
        mMessengerHandler = new MessengerHandler(mWorkThread.getLooper());
        mAlarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLockAcquireHelper = new WakeLockAcquireHelper(mContext);

        mAlarmHelper = new AlarmManagerHelper(this, mContext, mWorkThread.getLooper());
        mSystemStatus = new SystemStatus();

        mPolicyManager = PolicyManager.getInstance();
        mPolicyManager.init(getApplicationContext());
        mWhiteListManager = PowerMonitorWhiteListManager.getInstance();
        mWhiteListManager.init(mContext);

        WakeUpReasonManager.getInstance().init(mContext);

        mTrafficMonitor = new OplusTrafficMonitor(mContext);
        mTrafficMonitor.setCallbacks(mNetStateChangedCallbacks);

        mOplusDisplayStateMonitor = new OplusDisplayStateMonitor(this,mContext, mWorkThread.getLooper());
        mSubSystemSleepMonitor = new SubSystemSleepMonitor(mContext);
        mBatteryStatusMonitor = new BatteryStatusMonitor(this, mContext, mPowerStatsHandler);
        mDeepSleepMonitor = new DeviceIdleMonitor(mContext);

        mAudioActivityMonitor = new AudioActivityMonitor(mContext, mPowerStatsHandler.getLooper());

        mMpssActivityMonitor = new MpssActivityMonitor(this, mContext, mPowerStatsHandler.getLooper());

        mLightMonitor = new LightMonitor(mContext, mPowerStatsHandler);
        mInstantStatusMonitor = new InstantStatusMonitor(mContext, mPowerStatsHandler.getLooper());

        // History files are kept under the app's data directory.
        mPowerDataHistory = new PowerDataHistory(this, mContext.getDataDir(), mContext);
        mPowerDataSnapshotBuffer = new PowerDataSnapshot(mContext);
        mPowerDataSnapshotCollector = new PowerDataSnapshotCollector(mContext, this, mTrafficMonitor,
                mOplusDisplayStateMonitor, mBatteryStatusMonitor, mDeepSleepMonitor,
                mAudioActivityMonitor, mMpssActivityMonitor, mLightMonitor,
                mSubSystemSleepMonitor, mInstantStatusMonitor);

        mRusUpdateHelper = new RusUpdateHelper(mContext, this);
        // mListener is a field initialised at construction, so it already exists when it is passed
        // here.
        mDiagnosticProcessController = new DiagnosticProcessController(mContext ,
                mListener, mPowerDataHistory);

        mSystemStatusRecever = new SystemStatusRecever(mContext);
        mSystemStatusRecever.register();

        mLocalMessenger = new Messenger(mMessengerHandler);

        // Must follow handler creation, because it posts the start-measure message to
        // mPowerStatsHandler.
        initSystemStatus();

        mServiceOnCreateTime = SystemClock.elapsedRealtime();

        ServiceLifeManager.getInstance().acquire(TAG, false);
        Log.d(TAG, "onCreate end");
    }

    /**
     * Tears down in this order: stop receiving broadcasts, stop the monitors, drop every pending
     * message and Runnable on both handlers, end the timer loop by clearing mTimerLoopThread, then
     * quit the worker looper. A diagnosis already running on its own thread is not stopped by
     * this.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mSystemStatusRecever.unregister();

        stopAllMonitors();

        mPowerStatsHandler.removeCallbacksAndMessages(null);
        mMessengerHandler.removeCallbacksAndMessages(null);
        mTimerLoopThread = null;
        mWorkThread.quit();

        ServiceLifeManager.getInstance().release(TAG);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Maps the COMMAND extra to work that is queued or scheduled. START_STICKY asks the system to
     * recreate the service after it is killed; the new start may then pass a null intent, and
     * nothing is dispatched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        if (intent != null) {
            int command = intent.getIntExtra("COMMAND", 0);
            Log.d(TAG, "deal command " + command + "(" + Constant.getCmdStr(command) +")");
            if (command == CMD_NOTIFY_POWER_DATA_UPDATE) {
                scheduleGetPowerDataSnapshot(500, 1);
            } else if (command == CMD_POWER_MONITOR_DAILY_CHECK) {
                // Queues the expired-file cleanup unless one is pending, then re-arms the daily
                // alarm so the check repeats.
                if (!mPowerStatsHandler.hasMessages(MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT)) {
                    mPowerStatsHandler.obtainMessage(MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT)
                            .sendToTarget();
                }

                mAlarmHelper.scheduleDailyCheckTaskAlarm();
            } else if (command == CMD_LONG_SRN_OFF_DELAY_ALARM) {
                // Saves a battery info point only if the screen is still off when this alarm
                // command arrives.
                boolean interactive = isInteractive();
                if (!interactive) {
                    mBatteryStatusMonitor
                            .saveBatteryInfo("LongSrnOffDelayStartPointBatteryInfo", 0);
                }
            } else if (command == CMD_NOTIFY_BOOT_COMPLETED) {
                scheduleInitWorkDeviceBoot(0);
            } else if (command == CMD_DEVICE_BOOT_DELAY_INIT) {
                scheduleStartMeasureTask(0);
            } else if (command == CMD_PERIODIC_UPDATE) {
                // The periodic alarm is re-armed only while the screen is off, so it lapses after
                // screen-on until the next screen-off capture or boot init arms it again.
                boolean interactive = isInteractive();
                if (!interactive) {
                    mAlarmHelper.schedulePeriodicUpdateAlarm();
                    mAudioActivityMonitor.rescheduleCheckTaskIfNeed();
                }
            }

        }

        Log.d(TAG, "onStartCommand end");
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Runs the collector restore immediately on the caller's thread rather than posting it.
     */
    public void scheduleRestoreTaskForKilled() {
        Log.d(TAG, "scheduleRestoreTaskForKilled");
        mPowerDataSnapshotCollector.restoreData();
    }

    /**
     * Stops only when the policy allows stopping while the screen is idle; otherwise the service
     * keeps running and keeps its ServiceLifeManager hold.
     */
    public void stopSelfNow() {
        boolean b = mPolicyManager.stopSelfWhenSrnIdle();
        if (!b) {
            return;
        }
        stopSelf();
        // Releases the hold for TAG here as well as in onDestroy, which runs after stopSelf.
        ServiceLifeManager.getInstance().release(TAG);
    }

    /**
     * Handles messages from the bound peer on the worker thread. what 0 only records the replyTo
     * messenger; what 1 records it and runs the action in arg1. Any other what is ignored.
     */
    private class MessengerHandler extends Handler {
        public MessengerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "MESSENGER handleMessage:" + msg.what);

            switch (msg.what){
                case 0:
                    mSystemMessenger = msg.replyTo;
                    break;
                case 1:
                    mSystemMessenger = msg.replyTo;
                    dealCommand(msg);
                    break;
                default:
                    break;
            }
        }

        /**
         * Action 1 replies with the version. Action 2 requests an immediate snapshot with flag
         * 4096. Action 4 saves the SIM count and puts both carrier names, passed through
         * EncryptionUtils.fuzzyString with mode 1, into the key-data uploader. Other actions only
         * log.
         */
        private void dealCommand(Message msg) {
            Log.d(TAG, "dealCommand act:" + msg.arg1);
            int action = msg.arg1;
            Bundle bundle = msg.getData();
            switch (action) {
                case 1:
                    replyVersionInfo();
                    break;
                case 2:
                    scheduleGetPowerDataSnapshot(0, 4096);
                    break;
                case 4:
                    // A missing "count" reads as 0, and missing carriers become "unknown" before
                    // fuzzing.
                    int simCount = bundle.getInt("count");
                    String simCard1 = bundle.getString("carrier1", "unknown");
                    String simCard2 = bundle.getString("carrier2", "unknown");
                    SharedPrefHelper.putInt(mContext, "simCount", simCount);
                    StandbyKeyDataUploader.getInstance()
                            .put("SimCard1", EncryptionUtils.fuzzyString(simCard1, 1));
                    StandbyKeyDataUploader.getInstance()
                            .put("SimCard2", EncryptionUtils.fuzzyString(simCard2, 1));
                    break;
                case 6:
                    Log.d(TAG, "reminder fired...");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mid-standby diagnosis: diffs the latest persisted snapshot against the screen-off snapshot
     * for the current screenOffTime and diagnoses the delta. It runs on the worker thread, and
     * unlike the other two tasks it does not take mLock.
     */
    class SnapshotDiagnosticsTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "start SnapshotDiagnosticsTask");

            long begin = SystemClock.uptimeMillis();
            PowerDataSnapshot screenOffPowerDataSnapshot = mPowerDataHistory
                    .getLastScreenOffPowerDataSnapshot(mSystemStatus.screenOffTime);
            PowerDataSnapshot curPowerDataSnapshot = mPowerDataHistory
                    .getLastPersistPowerDataSnapshot();

            if (screenOffPowerDataSnapshot != null && curPowerDataSnapshot != null) {
                String log = "screenoff:"
                        + DateTimeUtils.formatLocalDateTime(screenOffPowerDataSnapshot.eventWallTime)
                        + "  curPowerDataSnapshot:"
                        + DateTimeUtils.formatLocalDateTime(curPowerDataSnapshot.eventWallTime);
                Log.d(TAG, log);

                // Equal event times mean there is no interval to measure, so the diff and
                // diagnosis are skipped.
                if (screenOffPowerDataSnapshot.eventTime == curPowerDataSnapshot.eventTime) {
                    Log.e(TAG, "power snap shot data is same time stamp, give up");
                } else {
                    PowerDataSnapshot delta = curPowerDataSnapshot
                            .diff(screenOffPowerDataSnapshot);
                    // A usable delta needs positive baseTime and baseUpTime; otherwise it is only
                    // logged, and nothing is written or diagnosed.
                    if (delta != null && delta.baseTime > 0 && delta.baseUpTime > 0) {
                        // Bit 0x10000 is ORed into the delta's status to mark it as produced by
                        // this task; the other tasks use 0x10 and 8.
                        int flag = delta.status | 0x10000;
                        delta.status = flag;

                        mPowerDataHistory.writeParcelToFile(delta, true);
                        mPowerDataHistory.writeContentToFile(delta, true);
                        mDiagnosticProcessController.startDiagnostic(mContext, delta);
                    } else {
                        Log.d(TAG, "ScreenOffDiagnostics delta is null");
                    }
                }
            } else {
                Log.d(TAG, "ScreenOffDiagnostics invalid data");
            }

            long cost = SystemClock.uptimeMillis() - begin;
            Log.d(TAG, "SnapshotDiagnosticsTask took " + cost + " ms");
        }
    }


    /**
     * Diagnoses drain over the latest interval. The start is normally the second-to-last persisted
     * snapshot, but if that one predates the current screen-off, the screen-off snapshot is used
     * instead, so the interval never reaches back into screen-on time. It runs under mLock with
     * bit 0x10 added to the delta status.
     */
    class BatteryDrainDiagnosticsTask implements Runnable {
        @Override
        public void run() {
            synchronized (mLock) {
                Log.d(TAG, "SystemStatus:" + mSystemStatus.toString());
                Log.d(TAG, "start BatteryDrainDiagnosticsTask");

                long begin = SystemClock.uptimeMillis();
                PowerDataSnapshot downToPowerDataSnapshot =
                        mPowerDataHistory.getLastLastPersistPowerDataSnapshot();
                PowerDataSnapshot endPowerDataSnapshot =
                        mPowerDataHistory.getLastPersistPowerDataSnapshot();

                // Example: with screenOffTime 1000 and the earlier snapshot at eventTime 900, the
                // start becomes the screen-off snapshot; at 1100, the earlier snapshot is kept.
                if (downToPowerDataSnapshot != null && downToPowerDataSnapshot.eventTime
                        < mSystemStatus.screenOffTime) {
                    downToPowerDataSnapshot = mPowerDataHistory
                            .getLastScreenOffPowerDataSnapshot(
                                    mSystemStatus.screenOffTime);
                }

                if (downToPowerDataSnapshot != null && endPowerDataSnapshot != null) {
                    PowerDataSnapshot delta = endPowerDataSnapshot
                            .diff(downToPowerDataSnapshot);
                    if (delta != null && delta.baseTime > 0 && delta.baseUpTime > 0) {
                        int flag = delta.status | 0x10;
                        delta.status = flag;
                        mPowerDataHistory.writeParcelToFile(delta, true);
                        mPowerDataHistory.writeContentToFile(delta, true);
                        mDiagnosticProcessController.startDiagnostic(mContext, delta);
                    } else {
                        Log.d(TAG, "BatteryDrainDiagnosticsTask delta is null");
                    }
                }  else {
                    Log.d(TAG, "BatteryDrainDiagnosticsTask invalid data");
                }

                long cost = SystemClock.uptimeMillis() - begin;
                Log.d(TAG, "BatteryDrainDiagnosticsTask took " + cost + " ms");
            }
        }
    }

    /**
     * Diagnoses the whole screen-off period by diffing the last screen-on snapshot against the
     * screen-off snapshot, with bit 8 added to the status. Afterwards it stops all monitors and
     * asks for a finish check in 60 s. Both happen even when data was missing or the delta was
     * invalid. It runs under mLock.
     */
    class ScreenOffPowerDiagnosticsTask implements Runnable {
        @Override
        public void run() {
            synchronized (mLock) {
                Log.d(TAG, "start ScreenOffDiagnosticsTask");
                long begin = SystemClock.uptimeMillis();
                PowerDataSnapshot screenOffPowerDataSnapshot = mPowerDataHistory
                        .getLastScreenOffPowerDataSnapshot(mSystemStatus.screenOffTime);

                PowerDataSnapshot screenOnPowerDataSnapshot = mPowerDataHistory
                        .getLastScreenOnPowerDataSnapshot();

                if (screenOffPowerDataSnapshot != null && screenOnPowerDataSnapshot != null) {
                    String log = "screenoff:"
                            + DateTimeUtils.formatLocalDateTime(screenOffPowerDataSnapshot.eventWallTime)
                            + "  screenon:"
                            + DateTimeUtils.formatLocalDateTime(screenOnPowerDataSnapshot.eventWallTime);
                    Log.d(TAG, log);

                    // Equal event times leave no interval to diff, so nothing is written or
                    // diagnosed.
                    if (screenOffPowerDataSnapshot.eventTime == screenOnPowerDataSnapshot.eventTime) {
                        Log.e(TAG, "power snap shot data is same time stamp, give up");
                    } else {
                        PowerDataSnapshot delta = screenOnPowerDataSnapshot
                                .diff(screenOffPowerDataSnapshot);
                        if (delta != null && delta.baseTime > 0 && delta.baseUpTime > 0) {
                            int flag = delta.status | 8;
                            delta.status = flag;
                            mPowerDataHistory.writeParcelToFile(delta, true);
                            mPowerDataHistory.writeContentToFile(delta, true);
                            mDiagnosticProcessController.startDiagnostic(mContext, delta);
                        } else {
                            Log.d(TAG, "ScreenOffDiagnostics delta is null");
                        }
                    }
                } else {
                    Log.d(TAG, "ScreenOffDiagnostics invalid data");
                }

                long cost = SystemClock.uptimeMillis() - begin;
                Log.d(TAG, "ScreenOffDiagnosticsTask took " + cost + " ms");

                // Monitors are stopped from whichever thread runs this task: the worker when
                // posted, or a new thread when started from the analysis message.
                stopAllMonitors();
                // finish self
                scheduleFinishSelf(60 * 1000);
            }
        }
    }

    /**
     * Forwards network type changes from the traffic monitor to the worker thread, where the modem
     * monitor is told. The two scene callbacks only log or do nothing.
     */
    private class NetCallbacks implements OplusTrafficMonitor.Callbacks {
        @Override
        public void onActiveNetworkTypeChanged(int type) {
            Log.d(TAG, "onActiveNetworkTypeChanged->" + type);
            Message msg = mPowerStatsHandler.obtainMessage(MSG_NOTIFY_ACTIVE_NETWORK_TYPE_CHANEGD);
            msg.arg1 = type;
            mPowerStatsHandler.sendMessage(msg);
        }

        @Override
        public void onHightPowerSceneDetced(int scene) {
            Log.d(TAG, "onHightPowerSceneDetced->" + scene);
        }

        @Override
        public void onDowloadSceneDetced(int scene) {
        }
    }

    /**
     * Runs a full diagnosis on a saved snapshot file for dump's dias option, under mLock. It
     * returns the path produced by saving the standby report for the same delta.
     */
    private class DiagnosticsTask implements Callable {
        String filePath;

        public DiagnosticsTask(String path) {
            this.filePath = path;
        }

        @Override
        public String call()  {
            synchronized (mLock) {
                PowerDataSnapshot delta = mPowerDataHistory.readFileToParcel(filePath);
                mDiagnosticProcessController.startDiagnostic(mContext, delta);

                String path = mPowerDataHistory.saveStandByReport(delta, StandbyReportManager.getsInstance());
                return path;
            }
        }
    }

    /**
     * Elapsed time of the last snapshot diagnosis, starting at 0; together with the policy
     * interval it limits how often SnapshotDiagnosticsTask is queued.
     */
    private long mLastPerformSnapshotTime = 0;
    /**
     * volatile because the dump caller writes these fields while the timer loop thread reads them.
     */
    private volatile boolean mTimerLoopUpdate = false;
    private volatile long mUpdateInterval = 30000L;
    private volatile TimerLoopUpdateThread mTimerLoopThread;
    /**
     * Worker-thread state machine for all measuring. Every case runs one at a time on mWorkThread,
     * and snapshot capture also holds mLock against the dump and diagnosis threads.
     */
    private class PowerStatsHandler extends Handler {
        public PowerStatsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage:" + msg.what + "(" + Constant.getMsgStr(msg.what) + ") " + msg.arg1);

            Bundle bundle = msg.getData();
            int flag = msg.arg1;
            SystemStatus systemStatus;
            // Bundle contents are only logged; the cases read mSystemStatus fields directly.
            if (bundle != null) {
                systemStatus = bundle.getParcelable("SystemStatus");
                if (systemStatus != null) {
                    Log.d(TAG, "handleMessage systemStatus:" + systemStatus.toString());
                }
            }

            switch (msg.what) {
                // Turns the saved screen-off elapsed time into a wall-clock start one minute
                // earlier and backs up files from then. Example: screen off 3 h ago and current
                // wall time W gives a start of W - 3 h - 60 s. If nothing was saved, the default 0
                // makes the span the whole time since boot.
                case MSG_BACKUP_POWER_DATA_FILES:
                    long startTime = SystemClock.elapsedRealtime() - SharedPrefHelper
                            .getLong(mContext, "ScreenOffElapsTime", 0);
                    long startBackFileTime = System.currentTimeMillis() - startTime - 60 * 1000;
                    Log.d(TAG, "startBackFileTime:" + DateTimeUtils.formatLocalDateTime(startBackFileTime));
                    mPowerDataHistory.backUpPowerDataFile(false, startBackFileTime);
                    break;
                // Removes files older than the force-clear period, extended by the current
                // screen-off time so files of an ongoing standby stay. Example: a 7-day period
                // with the screen off for 5 h gives a cutoff of now minus 7 days and 5 h. With the
                // screen on, no extension is added.
                case MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT:
                    SharedPrefHelper.putString(mContext, "LastDailyCheckTime",
                            DateTimeUtils.formatLocalDateTime());

                    // clear expired files
                    long expireTime = PolicyManager.getInstance().getForceClearnPeriodDay()
                            * 86400000L;
                    long srfTime = 0;
                    if (!isInteractive()) {
                        srfTime = SystemClock.elapsedRealtime() - mSystemStatus.screenOffTime;
                    }
                    long dur = expireTime + srfTime;
                    long expiredTime = System.currentTimeMillis() - dur;
                    Log.d(TAG, "expiredTime:" + DateTimeUtils.formatLocalDateTime(expiredTime)
                            + " srf:" + DateTimeUtils.formatLocalDateTime(System.currentTimeMillis()
                            - srfTime));

                    mPowerDataHistory.clearExpiredHistoryFiles(expiredTime);

                    break;

                case MSG_PACKAGE_OLD_FILES_FOR_SYSTEM_BOOT:
                    mPowerDataHistory.packageOldFilesForSystemBoot();
                    break;

                // Subtracts the two elapsed stamps to get the off duration. Above the policy
                // minimum, a snapshot is taken 1 s later carrying flag 4, which leads to the
                // screen-off diagnosis. Otherwise pending screen-off work is dropped, the monitors
                // stop and a finish check is set for 60 s. Example: off at 1000000 ms and on at
                // 1900000 ms gives 900000 ms, which is too short against a 1800000 ms minimum.
                case MSG_HANDLE_SCREENON:

                    long screenonElapSeconds = mSystemStatus.screenOnTime;
                    long screenoffElapSeconds = mSystemStatus.screenOffTime;
                    long screentUpdurationMs = screenonElapSeconds - screenoffElapSeconds;

                    mMpssActivityMonitor.onScreenOn();

                    long minDuration = PolicyManager.getInstance()
                            .getMinScreenOffPowerMeasureDuration();
                    if (screentUpdurationMs > minDuration) {
                        Log.d(TAG, "screenoffDur:" + screentUpdurationMs + " ms"
                                + " " + DateTimeUtils.getHours(screentUpdurationMs)
                                + " hours, enough to stats");
                        scheduleGetPowerDataSnapshot(1 * 1000, flag);
                    } else {
                        Log.d(TAG, "screenoffDur:" + screentUpdurationMs + " ms, too short");
                        if (mPowerStatsHandler.hasMessages(MSG_HANDLE_SCREENOFF)) {
                            mPowerStatsHandler.removeMessages(MSG_HANDLE_SCREENOFF);
                        }
                        stopAllMonitors();
                        // finish self
                        scheduleFinishSelf(60 * 1000);
                    }
                    // In both branches the long-standby state is cleared, so a restart while the
                    // screen is on will not restore data. Test mode ends, and a pending delayed
                    // long-standby alarm is cancelled.
                    SharedPrefHelper.putBoolean(mContext, "LongStandbyMonitoringStarted", false);
                    SharedPrefHelper.putInt(mContext, "MY_PID", -1);
                    MultiSubsystemDiagnostics.setTestMode(false);
                    if (mAlarmHelper.isLongSrfStartDelayAlarmSet()) {
                        mAlarmHelper.cancelLongSrfDelayStartAlarm();
                    }
                    break;
                // Persists the screen-off time for the backup step and resets the per-period scene
                // flags and the uploader and report collections. It then takes the screen-off
                // snapshot at once with flag 8, so the capture branch starts long-standby
                // tracking.
                case MSG_HANDLE_SCREENOFF:
                    Log.d(TAG, "collect power data for screen off");
                    SharedPrefHelper.putLong(mContext,
                            "ScreenOffElapsTime", mSystemStatus.screenOffTime);
                    SharedPrefHelper.putBoolean(mContext, "HasCatchModemLog", false);
                    SharedPrefHelper.putBoolean(mContext, "NavigationScene", false);
                    SharedPrefHelper.putBoolean(mContext, "VpnPowerScene", false);
                    SharedPrefHelper.putBoolean(mContext, "ModemLogOn", false);
                    SharedPrefHelper.putBoolean(mContext, "WifiP2PScene", false);
                    StandbyKeyDataUploader.getInstance().clear();
                    StandbyReportManager.getsInstance().clear();
                    scheduleGetPowerDataSnapshot(0, flag);
                    mMpssActivityMonitor.onScreenOff();
                    break;

                // Before the policy allows work after boot, nothing is measured; a finish check is
                // scheduled 10 s later instead.
                case MSG_HANDLE_START_MEASURE_WHEN_SVC_CRTE:
                    if (mPolicyManager.isAllowToWorkSinceBoot()) {
                        startMeasureWhenServiceCreate();
                    } else {
                        scheduleFinishSelf(10000);
                    }
                    break;

                // Captures and persists a snapshot and then acts on the flag bits, all under
                // mLock. Bit 0x10 refreshes subsystem data first and afterwards queues the drain
                // diagnosis and, when the limits allow, a snapshot diagnosis. Bit 8 marks the
                // start of long standby, and bit 4 queues the screen-off diagnosis. Each bit is
                // tested on its own, so a flag can trigger several of these.
                case MSG_GET_POWER_DATA_SNAPSHOT:
                    if (!mPolicyManager.isAllowToWorkSinceBoot()) {
                        Log.d(TAG, "give up get pds for boot time limit");
                        return;
                    }

                    mWakeLockAcquireHelper.setEnabled(true);
                    synchronized (mLock) {
                        // 0x10 is the flag sent on battery level changes
                        int batteryLevelUp = 0x10 & flag;
                        // The subsystem monitor gets the new battery level and fresh sleep-state
                        // data before the snapshot is taken.
                        if (batteryLevelUp > 0) {
                            SubSystemMetrics subSystemMetrics = new SubSystemMetrics();
                            RpmManager.updatePowerStateSubsystemSleepStateList(subSystemMetrics);
                            mSubSystemSleepMonitor
                                    .onBatteryLevelDrain(mSystemStatus.curBatteryLevel,
                                            subSystemMetrics);
                        }
                        boolean persist = true;
                        getPowerDataSnapshotLocked(persist, flag);
                        mLastUpdateTime = mPowerDataSnapshotBuffer.eventTime;
                        if (mSupportMtkWirelessSubSys) {
                            SystemPropertiesHelper.setProperty("ctl.start", "printMtkSleepState");
                        }

                        // 8 is the flag sent when the screen goes off
                        if ((flag & 8) > 0) {
                            SharedPrefHelper
                                    .putBoolean(mContext, "LongStandbyMonitoringStarted", true);
                            SharedPrefHelper
                                    .putInt(mContext, "MY_PID", Process.myPid());
                            Log.d(TAG, "record pid after screen off measure start:" + Process.myPid());
                            mAlarmHelper.scheduleLongSrfDelayStartAlarm();
                            mAlarmHelper.scheduleDailyCheckTaskAlarm();
                            mAlarmHelper.schedulePeriodicUpdateAlarm();
                            mBatteryStatusMonitor.saveBatteryInfo("LongSrnOffStartPointBatteryInfo", 100);
                        }

                        if (batteryLevelUp > 0) {
                            scheduleBatteryDrainDiagnosticsTask(0);

                            // A snapshot diagnosis needs both enough time since screen off and
                            // enough time since the last one. Example: with a 2 h trigger and a 1
                            // h interval, a level change 3 h after off with the last run 30 min
                            // earlier is skipped; one 90 min later runs.
                            if (SystemClock.elapsedRealtime() - mSystemStatus.screenOffTime
                                    > PolicyManager.getInstance()
                                    .getScreenOffSnapShotDiagnosisTriggerTime()
                                    && SystemClock.elapsedRealtime() - mLastPerformSnapshotTime
                                    > PolicyManager.getInstance().getScreenOffSnapShotDiagnosisInterval()) {
                                mLastPerformSnapshotTime = SystemClock.elapsedRealtime();
                                scheduleSnapShotDiagnosticsTask(0);
                            }
                        }

                        // 4 is the flag sent when the screen comes on
                        boolean screenoffDiagnosis =
                                (flag & 4) > 0;
                        if (screenoffDiagnosis) {
                            // On screen-on, the drain diagnosis runs only when the battery monitor
                            // reports drain; the screen-off diagnosis is always queued.
                            if (mBatteryStatusMonitor.hasDrain()) {
                                scheduleBatteryDrainDiagnosticsTask(0);
                            }
                            scheduleScreenOffDiagnosticsTask(0);
                        }
                    }
                    break;
                // These two cases start the diagnosis tasks on new threads instead of the worker;
                // each task takes mLock itself.
                case MSG_ANASYS_SCREEN_OFF_STANDBY_RESULT:
                     new Thread(mScreenOffPowerDiagnosticsTask).start();
                    break;
                case MSG_ANASYS_BATTERY_DRAIN_RESULT:
                    new Thread(mBatteryDrainDiagnosticsTask).start();
                    break;
                // Refreshes the config, then has the main power monitor service apply it.
                case MSG_RUS_UPDATE:
                    mRusUpdateHelper.updateConfig();
                    OplusPowerMonitorService.getInstance(getApplicationContext())
                            .applyConfig(getApplicationContext());
                    break;
                // Acted on only with the screen off. It updates the previous and current levels,
                // takes a snapshot with flag 16 (0x10), and queues the subsystem analysis 10 s
                // later unless one is pending. A bundle without BatteryLevelInfo still triggers
                // the snapshot, with the levels unchanged.
                case MSG_HANDLE_BATTERY_LEVEL_CHANED:
                    boolean interactive = isInteractive();
                    if (!interactive && bundle != null) {
                        BatteryLevelInfo batteryLevelInfo =
                                bundle.getParcelable("BatteryLevelInfo");
                        if (batteryLevelInfo != null) {
                            Log.d(TAG, "get batteryLevelInfo from monitor:" + batteryLevelInfo);
                            mSystemStatus.preBatteryLevel = mSystemStatus.curBatteryLevel;
                            mSystemStatus.curBatteryLevel = batteryLevelInfo.level;
                        }
                        int eventFlag = 16;
                        scheduleGetPowerDataSnapshot(0, eventFlag);

                        if (!mPowerStatsHandler.hasMessages(MSG_ANALYSIS_SUBSYSTEM_POWER_STATE)) {
                            Message message = mPowerStatsHandler.obtainMessage(MSG_ANALYSIS_SUBSYSTEM_POWER_STATE);
                            mPowerStatsHandler.sendMessageDelayed(message, 10*1000);
                        }
                    }
                    break;
                case MSG_NOTIFY_ACTIVE_NETWORK_TYPE_CHANEGD:
                    int networkType = msg.arg1;
                    mMpssActivityMonitor.notifyNetWorkTypeChanged(networkType);
                    break;
                // Boot step: clears the previous boot's standby state and updates the config. The
                // low version then disables log collection and tries to stop; otherwise the alarms
                // are armed. In both cases a finish check follows 10 s later.
                case MSG_DEVICE_BOOT_INIT:
                    clearDataWhenBoot();
                    mRusUpdateHelper.updateConfig();
                    boolean low = PolicyManager.getInstance().isLowPowerMonitorVersion();
                    if (low) {
                        Log.d(TAG, "stop self for low version");
                        if (mAlarmHelper.isLongSrfStartDelayAlarmSet()) {
                            mAlarmHelper.cancelLongSrfDelayStartAlarm();
                        }

                        PolicyManager.getInstance().setEnableCollectDcsLogFeature(false);
                        stopSelfNow();
                    } else {
                        initAlarms();
                    }
                    scheduleFinishSelf(10000);
                    break;
                // Skipped with the screen on. It runs the multi-subsystem diagnosis from screen
                // off to now when the last level-drop current reaches the policy threshold, or
                // when the test mode property is above 0. A non-null result is added to the
                // standby report. Example: threshold 20 and current 25 runs it; current 15 skips
                // it unless test mode is on.
                case MSG_ANALYSIS_SUBSYSTEM_POWER_STATE:
                    interactive = isInteractive();
                    if (interactive) {
                        return;
                    }

                    double levelCurrent = mBatteryStatusMonitor.getLastBatteryLevelCurrent();
                    int testMode = SystemPropertiesHelper.getIntProperty("sys.opm.internal.testmode", 0);
                    Log.d(TAG, "levelCurrent:" + levelCurrent + " testMode:" + testMode);
                    boolean anomly = levelCurrent >= PolicyManager.getInstance().getSubsystemWarningCurrentThreshold();
                    if (anomly || testMode > 0) {
                        WarningTimer warningTimer =
                                new WarningTimer("MultiSubsystem-WarningTimer", 0);

                        MultiSubsystemDiagnostics multiSubsystemDiagnostics =
                                new MultiSubsystemDiagnostics(
                                        mContext, "MultiSubsystemDiagnostics",
                                        mSubSystemSleepMonitor);
                        multiSubsystemDiagnostics.printSubsystemAbnormaDetectPolicy();
                        DiasResult diasResult
                                = multiSubsystemDiagnostics.diagnosis(mSystemStatus.screenOffTime,
                                SystemClock.elapsedRealtime());
                        if (diasResult != null) {
                            StandbyReportManager.getsInstance().addDiasResult("MultiSubsystemDiagnostics",diasResult);
                        }
                        warningTimer.stop();
                    }
                    break;
                // Asks stopSelfNow to stop, which is still subject to its policy check, when less
                // than 10 min have passed since boot or the screen is on. Example: 5 min after
                // boot it stops even with the screen off, while 2 h after boot with the screen off
                // the service stays for the standby measurement.
                case MSG_TRY_FINISH_SELF:
                    Log.d(TAG, "SystemStatus:" + mSystemStatus.toString());
                    Log.d(TAG, "sinceBoot:" + DateTimeUtils.getMinutes(SystemClock.elapsedRealtime()) + "minus");
                    if (SystemClock.elapsedRealtime() < 10 * 60 * 1000) {
                        Log.d(TAG, "stop self for boot memory opt");
                        stopSelfNow();
                    } else if (isInteractive()) {
                        Log.d(TAG, "stop self for scrn idle");
                        stopSelfNow();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives screen, idle, config, charger and shutdown broadcasts on the main thread and turns
     * them into handler work. mRegister guards register and unregister, so repeated calls do not
     * register or unregister twice.
     */
    public class SystemStatusRecever extends BroadcastReceiver {
        private boolean mRegister;
        private Context mContext;

        public SystemStatusRecever(Context context) {
            mContext = context;
        }

        /**
         * Once work is allowed after boot, every action passes. Before that, screen on/off and
         * both idle-mode actions are dropped, while the config, charger and shutdown actions pass.
         * A screen-off arriving during that early window therefore starts no measuring.
         */
        private boolean isAllowToDealActionNow(String act) {
            boolean allow = false;
            boolean allowToWorkSinceBoot = PolicyManager.getInstance().isAllowToWorkSinceBoot();
            if (allowToWorkSinceBoot) {
                allow = true;
            } else {
                int type = -1;
                switch (act) {
                    case Intent.ACTION_SCREEN_ON:
                        type = 1;
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        type = 0;
                        break;
                    case PowerManager.ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED:
                        type =2;
                        break;
                    case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                        type =3;
                        break;
                    default:
                        break;
                }

                // screen and idle actions are ignored until work is allowed since boot
                if (type != 0 && type != 1 && type != 2 && type != 3) {
                    allow = true;
                }
            }
            Log.d(TAG, "isAllowToDealActionNow:" + allow + " act:" + act);
            return allow;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "SystemStatusRecever " + action);

            if (!isAllowToDealActionNow(action)) {
                return;
            }

            // Screen-off cancels any pending finish check so the service stays for the
            // measurement, then defers the off action by the policy's delay.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (mPowerStatsHandler.hasMessages(MSG_TRY_FINISH_SELF)) {
                    mPowerStatsHandler.removeMessages(MSG_TRY_FINISH_SELF);
                }
                long delay = PolicyManager.getInstance().getScreenOffActionDelayTime();
                performScreenOffAction(delay);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                performScreenOnAction();
            } else if (PowerManager.ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                boolean idleMode = intent.getBooleanExtra("LightIdle_Status", false);
            } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                boolean idleMode = mPowerManager.isDeviceIdleMode();
            } else if (ACTION_ROM_UPDATE_CONFIG_SUCCES.equals(action)) {
                // Config is reloaded only when RusUpdateHelper accepts the broadcast, 5 s later on
                // the worker.
                boolean rusUpdate = mRusUpdateHelper.isOwnerUpdate(intent);
                if (rusUpdate) {
                    scheduleRusConfigUpdate(5000);
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // Plugging in the charger with the screen on schedules a file backup; with the
                // screen off, nothing happens.
                boolean interactive = isInteractive();
                if (interactive) {
                    scheduleBackUpPowerDataFiles();
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                // Clears the standby flag and saved pid, so a start after reboot does not try to
                // restore data.
                Log.d(TAG, "clear status when shutdown");
                SharedPrefHelper.putBoolean(mContext, "LongStandbyMonitoringStarted", false);
                SharedPrefHelper.putInt(mContext, "MY_PID", -1);
            }
        }

        public void register() {
            if (!mRegister) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                intentFilter.addAction(PowerManager.ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED);
                intentFilter.addAction(ACTION_ROM_UPDATE_CONFIG_SUCCES);
                intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
                intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                intentFilter.addAction(Intent.ACTION_SHUTDOWN);

                mContext.registerReceiver(this, intentFilter);
                mRegister = true;
            }
        }

        public void unregister() {
            if (mRegister) {
                mContext.unregisterReceiver(this);
                mRegister = false;
            }
        }
    }

    /**
     * Callbacks from DiagnosticProcessController. When key data is produced, it is either synced
     * to disk with the path sent to the peer, or printed and uploaded directly, as the policy
     * chooses. When a screen off/on measurement finishes, a file backup is scheduled.
     */
    private DiagnosticProcessController.Listener mListener = new DiagnosticProcessController.Listener() {
        @Override
        public void onStartDiagnosis(int eventType) {
            Log.d(TAG, "onStartDiagnosis");
        }

        @Override
        public void onPowerKeyDataProduced() {
            // Nothing is uploaded on the low version or when key-data upload is disabled.
            boolean lowPowerMonitor = PolicyManager.getInstance().isLowPowerMonitorVersion();
            if (lowPowerMonitor) {
                return;
            }

            boolean uploadData = PolicyManager.getInstance().isUploadPowerKeyDataEnabled();
            if (!uploadData) {
                Log.d(TAG, "upload power key data disabled");
                return;
            }

            boolean isInSystemService = PolicyManager.getInstance().uploadPowerKetDataInSystemService();
            if (isInSystemService) {
                Log.d(TAG, "uploadPowerKetDataInSystemService");
                String filePath = StandbyKeyDataUploader.getInstance().syncToDisk();
                // The path reaches the peer only if a peer messenger has been registered;
                // otherwise the synced file is left on disk.
                notifyUploadPowerKeyData(filePath);
            } else {
                Log.d(TAG, "uploadPowerKetDataNow");
                StandbyKeyDataUploader.getInstance().print();
                StandbyKeyDataUploader.getInstance().upload(mContext);
            }
        }

        @Override
        public void onStopDiagnosis(int type) {
            Log.d(TAG, "onStopDiagnosis");
            if (Events.isMeasureScreenOffOn(type)) {
                scheduleBackUpPowerDataFiles();
            }
        }
    };
}
