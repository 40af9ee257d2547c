/*
 * Runs custom power-log tasks end to end and then uploads the resulting zip archives. Clients send
 * start (what 1) and stop (what 3) messages through the bound Messenger; an accepted start is
 * re-sent to this service as a CMD 1 start intent, and onStartCommand turns it into a TaskRecord.
 * Each task moves through states set under mLock and persisted with
 * CustomLogUtils.saveCurrentTask: 0 collecting, 1 stopping, 2 packaging, 3 clearing and -1 idle,
 * with 5 marking a preempted task waiting in PendingTaskQueue. The WorkHandler thread drives
 * CustomLogController, and its ControllerCallback methods and the logkit callback broadcasts
 * advance the state. Separately, upload checks send one stored file at a time through
 * OcloudUploaderHelper, and only while the screen is off, Wi-Fi is active and the device charges.
 */
package com.oplus.powermonitor.customlog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.powermonitor.PowerLogTemplate;
import com.oplus.powermonitor.customlog.job.Constrains;
import com.oplus.powermonitor.customlog.job.PowerDataSyncJobService;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.PowerMonitorManager;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The callbacks below are invoked by the CustomLogController created in onCreate. Each one that
 * touches mCurrentTask does so under mLock and persists it, so onStartCommand can pick up the
 * saved record after the service restarts.
 */
public class CustomLogManagerService extends Service implements CustomLogController.ControllerCallback {

    private static final String TAG = "CustomLogManagerService";

    private Messenger mMessenger;
    /**
     * Runs on the same looper as mWorkHandler, so client requests are handled one at a time,
     * interleaved with work messages and never in parallel with them.
     */
    private ClientMessageHandler mClientMessageHandler;
    /**
     * Holds tasks waiting to run and is built with mLock. onTaskCleared and startPendingTask take
     * the highest-priority entry from it once the current task is idle.
     */
    private PendingTaskQueue mPendingTaskQueue;
    private WakeLockHelper mWakeLockHelper;
    private Context mContext;

    private HandlerThread mHandlerThread;
    private WorkHandler mWorkHandler;
    private CustomLogController mCustomLogController;

    /**
     * The live task. It is read and written under mLock, saved whenever its state is changed, and
     * placed into message bundles for the WorkHandler. State -1 or 4 means no task is active (see
     * isCollecting).
     */
    private TaskRecord mCurrentTask;
    /**
     * Upload support as reported by OcloudUploaderHelper at creation. When false, onStartCommand
     * returns before dispatching any command, and client start requests whose arguments pass are
     * answered with -5.
     */
    private boolean mIsSupported;
    /**
     * Path handed to OcloudUploaderHelper by the last startUpload; pauseUpload and abortUpload act
     * on this same path.
     */
    private String mCurrentUploadPath;
    /**
     * Waits for the combined logkit result on QCOM diag tasks and on MTK tasks.
     * handleCallbackIntent replaces it once it has finished, and onLogMoved drops it.
     */
    private ResultDealingThread mWaitResultThread;
    /**
     * Elapsed-realtime bounds of the current upload attempt; onComplete adds their difference to
     * the stored record's total upload time.
     */
    private long mUploadStartTime;
    private long mUploadStopTime;
    /**
     * Time of the last uploader re-initialization. MSG_CHECK_UPLOAD_STATUS re-initializes only
     * after 1080000000 ms (300 hours) have passed and no upload is running.
     */
    private long mLastCheckTimestamp;

    /**
     * Guards mCurrentTask, mCheckLogCompletedCount, mUploadList and the
     * hasMessages/removeMessages/send sequences on mWorkHandler. Receivers, the client handler and
     * the work thread all take it. Java monitors are reentrant, so the nested synchronized blocks
     * in this class do not block themselves.
     */
    private Object mLock = new Object();
    /**
     * Number of MSG_CHECK_LOG_COMPLETE expiries. It is reset to 0 when a task starts, is stopped,
     * is cleared or gets its QCOM logkit result.
     */
    private int mCheckLogCompletedCount = 0;
    private LogResultReceiver mCallbackResultReceiver = new LogResultReceiver();
    private ScreenPowerReceiver mScreenPowerReceiver = new ScreenPowerReceiver();
    /**
     * Raw list of UploadFileRecord entries, rebuilt by collectUploadFiles and shrunk by
     * pickNextUploadRecord; every access happens under mLock.
     */
    private ArrayList mUploadList = new ArrayList();
    /**
     * Written from power connect and disconnect broadcasts; checkUploadStatus queries the sticky
     * battery broadcast instead of reading this field.
     */
    private boolean mCharging = false;
    /**
     * Tag passed to OcloudUploaderHelper.init in onCreate and on each periodic re-init.
     */
    private String mUploadTag = "invalid";

    /**
     * True when the device has the vendor_diag feature. Only then does a QCOM task with log type
     * bit 0x40 wait for both the common and the modem logkit callback.
     */
    private boolean mHasVendorDiagFeature = false;
    /**
     * Completion flags filled by handleCallbackIntent. On QCOM the common and modem callbacks must
     * both arrive before the saved result is processed; on other platforms the MTK result alone is
     * enough.
     */
    private boolean mCommonLogCompleted = false;
    private boolean mQxdmLogcCompleted = false;
    private boolean mMtkLogCompleted = false;
    private boolean mQcomPlatform = false;
    /**
     * Paths queued for deletion by checkStorageAndClean. The list is also the monitor shared by
     * that method and FileDeleteRunnable.
     */
    private ArrayList mRemoveList = new ArrayList();
    private ArrayList mBackupList = new ArrayList();
    /**
     * True from OcloudUploaderHelper.upload until the next result, pause or cancel; startUpload
     * refuses to start a second upload while it is set.
     */
    private boolean mUploading = false;
    /**
     * Task-duration alarm armed by scheduleTimeoutAlarm on mWorkHandler and cancelled by
     * handleStopRequest and clearTaskInfo.
     */
    private final AlarmManager.OnAlarmListener mTaskTimeoutListener = new AlarmTimeoutListener(this);

    private final static String ACTION_OPLUS_FORCE_PACKAGE = "com.oplus.powermonitor.customlog.force_package";
    private final static String ACTION_CHECK_UPLOAD_STATUS = "oplus.intent.action.POWER_MONITOR_CUSTOMLOG_STATUS_CHECK";

    /**
     * Both PendingIntents built from these intents use request code 1000, but their actions
     * differ, so they are distinct and cancelling one alarm leaves the other in place.
     */
    private Intent mForcePackageIntent = new Intent(ACTION_OPLUS_FORCE_PACKAGE);
    private Intent mStatusCheckIntent = new Intent(ACTION_CHECK_UPLOAD_STATUS);

    /**
     * For any task that is not reuse-OLC this callback only logs. Those tasks move on when the
     * logkit result broadcast arrives or when MSG_CHECK_LOG_COMPLETE fires ten minutes after the
     * stop. The reuse-OLC task is marked fully complete and saved before packaging is scheduled.
     */
    @Override
    public void onTaskStopped(String taskId) {
        Log.d(TAG, "onCollectorStoped " + taskId);
        synchronized (mLock) {
            if (mCurrentTask.isReuseOlcLog()){
                mCurrentTask.setAllLogComplete(true);
                CustomLogUtils.saveCurrentTask(mContext,mCurrentTask);
                scheduleStartPackagingLog();
            }
        }
    }

    @Override
    public void onTaskStarted(String taskId) {
        Log.d(TAG, "onCollectorStarted");
    }

    /**
     * Called once the packaged log sits at its final path. The result thread is dropped so the
     * next task builds a fresh one. The path is then stored, recorded and announced, and the task
     * moves on to clearing. The upload check two minutes later (120 s) can pick up new archives.
     */
    @Override
    public void onLogMoved(String taskId, String path) {
        Log.d(TAG, "onPackageCompleted " + taskId);
        mWaitResultThread = null;
        synchronized (mLock) {
            mCurrentTask.setFinalLogPath(path);
            CustomLogUtils.saveCurrentTask(mContext,mCurrentTask);
        }
        CustomLogRecorder.recordNewFile(new File(path));
        sendCopyDoneBroadcast();
        broadcastPackageCompleted(path);
        reportFileGenerated(taskId);
        scheduleClearHistoryLog();
        scheduleUploadStatusCheck(120 * 1000);
    }

    /**
     * Ends the task. It returns to idle (-1) and leaves the pending queue, and
     * MSG_START_PENDING_TASK is posted with no delay, so the highest-priority waiting task starts
     * next, or cleanup runs if none waits. A 5000 ms wake lock is requested around this handoff,
     * and the job constraints go back to their defaults.
     */
    @Override
    public void onTaskCleared(String taskId) {
        Log.d(TAG, "onClearHistoryCompleted " + taskId);
        synchronized (mLock) {
            mWakeLockHelper.setWakeLock(true,5000);
            // A queued completion timeout still carries the finished task in its bundle; if it
            // fired later it would copy that record back into mCurrentTask and package it again.
            if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE)) {
                mWorkHandler.removeMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE);
            }
            mCheckLogCompletedCount = 0;
            mCommonLogCompleted = false;
            mQxdmLogcCompleted = false;

            mCurrentTask.setState(-1);
            mCurrentTask.setAction(0);
            CustomLogUtils.saveCurrentTask(mContext,mCurrentTask);
            mPendingTaskQueue.removeTask(mCurrentTask);
            // Removing any queued instance first keeps at most one start-pending message in the
            // queue.
            if (mWorkHandler.hasMessages(WorkHandler.MSG_START_PENDING_TASK)) {
                mWorkHandler.removeMessages(WorkHandler.MSG_START_PENDING_TASK);
            }
            mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MSG_START_PENDING_TASK, 0);
            sendConstrains(PowerDataSyncJobService.createDefaultConstrains());
        }
    }

    /**
     * One-shot thread that parks until all expected logkit callbacks have arrived, then hands the
     * saved result intent to dealResultFromLogKit and exits. saveResultIntent, start and
     * notifyResultReady are all called from handleCallbackIntent. Once isResultReady turns true
     * the instance is spent, and handleCallbackIntent builds a new one.
     */
    private final class ResultDealingThread extends Thread {
        Intent mLogResultIntent;
        Intent mMtkLogResultIntent;
        private final Object mWaitResultLock = new Object();
        /**
         * Set by notifyResultReady; run waits on mWaitResultLock until it is true. It is guarded
         * by mWaitResultLock together with mFinished.
         */
        private boolean mCustomLogCompleted = false;
        private int mResultCode = 0;
        private String mLogPath;
        private String mRequestId = "";
        private String mMsg = "";
        private boolean mFinished = false;

        public ResultDealingThread() {
            super("CustomLogResultDealingThread");
            Log.d(TAG, "CustomLogResultDealingThread created");
        }

        /**
         * Clones only the intent this platform will process: the CustomizedLogCallback on QCOM and
         * the MTK log result elsewhere. Any other action leaves the stored intent as it was. The
         * extracted fields feed only the log line.
         */
        public void saveResultIntent(Intent intent) {
            if (intent == null) {
                return;
            }
            Log.d(TAG, "saveResultIntent action=" + intent.getAction());
            if (mQcomPlatform) {
                if ("oplus.intent.action.CustomizedLogCallback".equals(intent.getAction())) {
                    try {
                        mLogResultIntent = (Intent) intent.clone();
                        mResultCode = mLogResultIntent.getIntExtra("resCode", -1);
                        mLogPath = mLogResultIntent.getStringExtra("logPath");
                        mRequestId = mLogResultIntent.getStringExtra("requestId");
                        mMsg = mLogResultIntent.getStringExtra("resMsg");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "saveResultIntent  resultCode:" + mResultCode + " logPath:" + mLogPath
                            + " requestId:" + mRequestId + " msg:" + mMsg);
                }
            } else {
                if ("oplus.intent.action.NETWORK_MDM_MTK_LOG_RESULT".equals(intent.getAction())) {
                    mMtkLogResultIntent = (Intent) intent.clone();
                }
            }

        }

        /**
         * Turns true only after run has processed the result. handleCallbackIntent uses it to
         * decide that this thread cannot be reused.
         */
        public boolean isResultReady() {
            synchronized (mWaitResultLock) {
                return mFinished;
            }

        }

        /**
         * Wakes the waiting run loop once. Later calls only log, so each thread processes its
         * result a single time.
         */
        public void notifyResultReady() {
            synchronized (mWaitResultLock) {
                if (!mCustomLogCompleted) {
                    Log.d(TAG, "notifyUpdate");
                    mCustomLogCompleted = true;
                    mWaitResultLock.notifyAll();
                } else {
                    Log.d(TAG, "updating...");
                }
            }

        }

        /**
         * The loop waits again after a spurious wakeup or an interrupt, because each pass rechecks
         * the flag before going on. Once the flag is set, the platform's saved intent is processed
         * while mWaitResultLock is still held, and mFinished is set before the thread returns. If
         * no intent was saved, dealResultFromLogKit returns at once on null.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (mWaitResultLock) {
                    Log.d(TAG, "start  mCustomLogCompleted=" + mCustomLogCompleted);
                    if (!mCustomLogCompleted) {
                        try {
                            Log.d(TAG, "sleep and wait");
                            mWaitResultLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        Log.d(TAG, "waking up ...  mCustomLogCompleted=" + mCustomLogCompleted);
                        if (mQcomPlatform) {
                            dealResultFromLogKit(mLogResultIntent);
                        } else {
                            dealResultFromLogKit(mMtkLogResultIntent);
                        }
                        mFinished = true;
                    }
                }
                Log.d(TAG, "finished  ...");
                return;
            }
        }
    }

    /**
     * Handles charge, screen and connectivity events. Charge events update mCharging, screen
     * events start or end screen-off activity, and connectivity changes only reach the trailing
     * check. When upload is supported, every event reschedules the upload check two seconds later,
     * which starts or pauses uploading for the new conditions.
     */
    private class ScreenPowerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                mCharging = true;
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                mCharging = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Screen on ends screen-off activity: a collecting task whose request id starts
                // with "PowerMonitor" is stopped, all pending tasks are dropped, and any scheduled
                // screen-off auto-start is cancelled.
                String taskName = "";
                synchronized (mLock) {
                    if (mCurrentTask.getState() == 0) {
                        taskName =  mCurrentTask.getRequestId();
                        if (taskName != null) {
                            if (taskName.startsWith("PowerMonitor")) {
                                handleStopRequest();
                            }
                        }
                    }
                    mPendingTaskQueue.dumpPendingTasks();
                    mPendingTaskQueue.removeAllTasks();
                    if (mWorkHandler.hasMessages(WorkHandler.MSG_AUTO_START_LONG_LOG_SCREEN_OFF)) {
                        mWorkHandler.removeMessages(WorkHandler.MSG_AUTO_START_LONG_LOG_SCREEN_OFF);
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen off may schedule an automatic long log after the configured delay.
                scheduleScreenOffLog();
            }
            if (mIsSupported == false) {
                return;
            }
            scheduleUploadStatusCheck(2 * 1000);
        }
    }

    /**
     * Handles logkit callbacks, upload results and the force-package alarm. For logkit callbacks,
     * resCode 6 while the task is collecting sets it idle without clearing history. resCode 7
     * clears the task and sends the copy-done broadcast. Any other code goes to
     * handleCallbackIntent.
     */
    private class LogResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int taskState;

            Log.d(TAG, "onReceive " + action);
            if ("oplus.intent.action.CustomizedLogCallback".equals(intent.getAction())
                    || "oplus.intent.action.CustomizedModemLogCallback".equals(intent.getAction())
                    || "oplus.intent.action.NETWORK_MDM_MTK_LOG_RESULT".equals(intent.getAction())) {

                synchronized (mLock) {
                    // The state is read under the lock but acted on after the lock is released;
                    // the resCode checks below use this snapshot.
                    taskState = mCurrentTask.getState();
                }

                int resCode = intent.getIntExtra("resCode", -1);
                Log.d(TAG, "resCode=" + resCode);

                if (resCode == 6 && taskState == 0) {
                    Log.d(TAG, "oplus logkit force stop log");
                    clearTaskInfo(false);
                    return;
                }
                if (resCode == 7) {
                    Log.d(TAG, "execute task on oplus logkit part is abnormal");
                    clearTaskInfo(true);
                    sendCopyDoneBroadcast();
                    return;
                }
                handleCallbackIntent(intent);

            } else if ("com.oplus.powermonitor.upload.RESULT".equals(intent.getAction())) {
                // Upload results carry the file path, result code, message and progress (-1.0 when
                // absent); onUploadResult folds them into the stored upload record.
                int resultCode = intent.getIntExtra("resultCode", -1);
                String msg = intent.getStringExtra("message");
                String filePath = intent.getStringExtra("filePath");
                double progress = intent.getDoubleExtra("progress", -1.0);
                onUploadResult(filePath, resultCode, msg, progress);
            } else if (ACTION_OPLUS_FORCE_PACKAGE.equals(intent.getAction())) {
                // The force-package alarm has fired. Setting mIsForcePackage keeps a later
                // MSG_START_PACKAGING_LOG from cancelling an alarm that is already spent. A 2000
                // ms wake lock is requested only while a completion timeout is still queued.
                synchronized (mLock) {
                    if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE)) {
                        mWakeLockHelper.setWakeLock(true,2000);
                    }
                    Log.d(TAG, "alarm timeout = " + mIsForcePackage);
                    mIsForcePackage = true;
                }
            }

        }
    }

    /**
     * Deletes every queued path that still exists. Because it locks mRemoveList, a thread started
     * inside checkStorageAndClean begins its work only after that method has returned, and then
     * sees the finished list.
     */
    private class FileDeleteRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (mRemoveList) {
                Log.d(TAG, "FileDeleteThreadRunnable start");
                for (String path: (ArrayList<String>)mRemoveList) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileTools.deleteRecursively(file);
                    }
                }
            }

        }
    }

    /**
     * Handles bound clients. what 1 validates a start request and replies with what 2, where arg1
     * is -1 for a bad name or type, -5 when upload is unsupported or custom logging is off, -6
     * when space is short, -4 when the caller is not allowed, -3 when a task is active, -2 when
     * assert panic is on, and 0 when accepted. The first failing check decides the code. what 3
     * replies with what 4.
     */
    private class ClientMessageHandler extends Handler {
        private Context mServiceContext;

        public ClientMessageHandler(Context context, Looper looper) {
            super(looper);
            mServiceContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // sendingUid identifies the calling app for the allow-list check.
            int binderUid = msg.sendingUid;
            Message returnMsg = null;
            int logType = 0;
            int duration = 0;
            String logName = null;
            String dumpsysOnStart = "";
            String dumpsysOnStop = "";
            String setPropOnStart = "";
            String setPropOnStop = "";

            Bundle msgData = msg.getData();

            // Keys that are missing come back as null strings and zero ints, so the name, type and
            // duration then fail or are clamped below, and the command strings become null.
            if (msgData != null) {
                try {
                    logName = msgData.getString("log_name");
                    duration = msgData.getInt("log_duration");
                    logType = msgData.getInt("log_type");
                    dumpsysOnStart = msgData.getString("dumpsys_on_start");
                    dumpsysOnStop = msgData.getString("dumpsys_on_stop");
                    setPropOnStart = msgData.getString("setprop_on_start");
                    setPropOnStop = msgData.getString("setprop_on_stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (msg.what == 1) {
                boolean enableCustomLog = CustomLogUpdateHelper.getInstance(mServiceContext)
                        .isEnableCustomLog();
                boolean isAllowed = CustomLogUpdateHelper.getInstance(mServiceContext)
                        .isAllowed(mServiceContext, binderUid,
                                CustomLogUpdateHelper.getInstance(mServiceContext)
                                        .getAllowedPkgList());
                // Storage is checked, and old files are queued for deletion, before any argument
                // check, so even a rejected request triggers this cleanup.
                boolean enoughSpace = checkStorageAndClean(
                        "/data/oplus/psw/powermonitor_backup_large/ocloud_log");

                // Duration is in seconds and clamped to 60..1800: 10 becomes 60 and 5000 becomes
                // 1800.
                if (duration > 1800) {
                    duration = 1800;
                }

                if (duration <= 60) {
                    duration = 60;
                }
                // A null or empty name, or a type of zero or less, rejects the request with -1.
                boolean failArg = logName == null || "".equals(logName);
                if (logType <= 0) {
                    failArg = true;
                }

                if (failArg) {
                    returnMsg = Message.obtain();
                    returnMsg.what = 2;
                    returnMsg.arg1 = -1;
                    try {
                        // A message without replyTo throws here; the catch keeps the handler
                        // running.
                        msg.replyTo.send(returnMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (!mIsSupported) {
                    returnMsg = Message.obtain();
                    returnMsg.what = 2;
                    returnMsg.arg1 = -5;
                    try {
                        msg.replyTo.send(returnMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (!enoughSpace) {
                    returnMsg = Message.obtain();
                    returnMsg.what = 2;
                    returnMsg.arg1 = -6;
                    try {
                        msg.replyTo.send(returnMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (!isAllowed) {
                    returnMsg = Message.obtain();
                    returnMsg.what = 2;
                    // A caller outside the allow list gets -4 while custom logging is enabled, and
                    // -5 when it is disabled.
                    if (enableCustomLog) {
                        returnMsg.arg1 = -4;
                    } else {
                        returnMsg.arg1 = -5;
                    }
                    try {
                        msg.replyTo.send(returnMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // isCollecting counts every state except -1 and 4, so a task that is still
                // stopping, packaging or clearing also blocks a new start.
                if (isCollecting(mCurrentTask)) {
                    returnMsg = Message.obtain();
                    returnMsg.what = 2;
                    returnMsg.arg1 = -3;
                    try {
                        msg.replyTo.send(returnMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (CustomLogUtils.isAssertPanicEnabled()) {
                    returnMsg = Message.obtain();
                    returnMsg.what = 2;
                    returnMsg.arg1 = -2;
                    try {
                        msg.replyTo.send(returnMsg);
                    } catch (Exception e) {
                        Log.e(TAG, "5");
                        e.printStackTrace();
                    }
                    return;
                }

                // The success reply goes out before any task exists. The start happens when
                // onStartCommand handles the forwarded CMD 1 intent, and its own checks may still
                // decline it; the client is not told again.
                returnMsg = Message.obtain();
                returnMsg.what = 2;
                returnMsg.arg1 = 0;
                try {
                    msg.replyTo.send(returnMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent powerStandbyStartIntent = new Intent();
                powerStandbyStartIntent.putExtra("CMD", 1);
                powerStandbyStartIntent.putExtra("logtype",logType);
                powerStandbyStartIntent.putExtra("duration",duration);
                powerStandbyStartIntent.putExtra("name",logName);
                powerStandbyStartIntent.putExtra("cmdsOnStart",dumpsysOnStart);
                powerStandbyStartIntent.putExtra("cmdsOnStop",dumpsysOnStop);
                // The template carries the setprop commands, which the plain extras do not.
                // getTaskRecordFromIntent reads them back from the ExtraInfo bundle. Event id 1000
                // is fixed for client requests.
                PowerLogTemplate.Builder templateBuilder = new PowerLogTemplate.Builder();
                templateBuilder.setLogType(logType);
                templateBuilder.setDuration(duration);
                templateBuilder.setEventId(1000);
                templateBuilder.setCmdsOnStart(dumpsysOnStart);
                templateBuilder.setCmdsOnStop(dumpsysOnStop);
                templateBuilder.setSetPropsOnStop(setPropOnStop);
                templateBuilder.setSetPropsOnStart(setPropOnStart);
                PowerLogTemplate logTemplate = templateBuilder.build();
                Bundle extra = new Bundle();
                extra.putParcelable("PowerLogTemplate",logTemplate);
                powerStandbyStartIntent.putExtra("ExtraInfo",extra);
                powerStandbyStartIntent.setClass(mServiceContext, CustomLogManagerService.class);
                CustomLogManagerService.this.startServiceAsUser(powerStandbyStartIntent,
                        UserHandle.CURRENT);
            } else if (msg.what == 3) {
                Message stopReturnMessage = Message.obtain();
                stopReturnMessage.what = 4;
                String taskNameInRecord;
                // The stored name is read under the lock because receivers on other threads can
                // change mCurrentTask.
                synchronized (mLock) {
                    taskNameInRecord = mCurrentTask.getLogName();
                }
                // The stop name with "@" and the OTA version appended, as the task stored it, must
                // equal the stored log name. When it does not, the reply carries arg1 -7 and nothing
                // is stopped.
                if (logName != null && (logName + "@" + SystemProperties.get("ro.build.version.ota", "null"))
                        .equals(taskNameInRecord)) {
                    stopReturnMessage.arg1 = 0;
                    // handleStopRequest acts only in state 0, so a matching name for a task that
                    // is already stopping still gets reply 0.
                    handleStopRequest();
                } else {
                    stopReturnMessage.arg1 = -7;
                }
                try {
                    msg.replyTo.send(stopReturnMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs each step that touches the controller, storage or uploader on customlog_thread.
     * Messages that carry a task read it from the TASK_RECORD bundle entry. The message codes are
     * also the keys used with hasMessages and removeMessages to keep a single instance of each
     * scheduled step.
     */
    private class WorkHandler extends Handler {

        public static final int MSG_START_LOG_COLLECTOR = 0;
        public static final int MSG_STOP_LOG_COLLECTOR = 1;
        public static final int MSG_START_PACKAGING_LOG = 2;
        public static final int MSG_CLEAR_HISTORY_LOG = 3;
        public static final int MSG_CHECK_LOG_COMPLETE = 4;
        public static final int MSG_CHECK_UPLOAD_STATUS = 5;
        public static final int MSG_CHECK_CLEAN_FILE = 6;
        public static final int MSG_START_PENDING_TASK = 7;
        public static final int MSG_AUTO_START_LONG_LOG_SCREEN_OFF = 8;
        public static final int MSG_START_JOB_SERVICE = 9;

        public WorkHandler(Context context, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // getData returns an empty Bundle for messages sent without one, so taskRecord stays
            // null for the empty messages.
            TaskRecord taskRecord = null;
            Bundle msgData = msg.getData();
            if (msgData != null) {
                taskRecord = (TaskRecord) msgData.get("TASK_RECORD");
            }
            Log.d(TAG, "WorkHandler msg.what :" + msg.what);
            switch (msg.what) {
                case MSG_START_LOG_COLLECTOR:
                    mCustomLogController.start(taskRecord);
                    break;
                case MSG_STOP_LOG_COLLECTOR:
                    mCustomLogController.stop(taskRecord);
                    break;
                case MSG_START_PACKAGING_LOG:
                    // The force-package alarm is cancelled only while still armed; cancelAlarm
                    // then marks it disarmed.
                    if (!mIsForcePackage) {
                        cancelAlarm();
                    }
                    mCustomLogController.upload(taskRecord);
                    break;
                case MSG_CLEAR_HISTORY_LOG:
                    mCustomLogController.clearTask(taskRecord);
                    break;
                // Fires 600000 ms (ten minutes) after a stop when no logkit result removed it. The
                // counter is raised before the test, so the first expiry already reaches 1 and
                // forces packaging: the bundled task is marked as packaging with all logs
                // complete, copied into mCurrentTask and saved, and packaging is posted at once.
                case MSG_CHECK_LOG_COMPLETE:
                    Log.d(TAG, "wait remote response time out after notify stop logging");
                    synchronized (mLock) {
                        mCheckLogCompletedCount++;
                        if (taskRecord == null) {
                            return;
                        }
                        if (mCheckLogCompletedCount >= 1) {
                            Log.d(TAG, "check result times is max, force package log.");
                            taskRecord.setState(2);
                            taskRecord.setAction(3);
                            taskRecord.setAllLogComplete(true);
                            mCurrentTask.copyFrom(taskRecord);
                            CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
                            Message packageLogMsg = mWorkHandler.obtainMessage(WorkHandler.MSG_START_PACKAGING_LOG);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("TASK_RECORD",mCurrentTask);
                            packageLogMsg.setData(bundle);
                            mWorkHandler.sendMessage(packageLogMsg);
                            if (!mIsForcePackage) {
                                cancelAlarm();
                            }
                        } else {
                            Message deleyMsg = mWorkHandler.obtainMessage(WorkHandler.MSG_CHECK_LOG_COMPLETE);
                            deleyMsg.setData(msgData);
                            mWorkHandler.sendMessageDelayed(deleyMsg, 600000L);
                        }
                    }
                    break;
                case MSG_CHECK_UPLOAD_STATUS:
                    // The uploader is reset and re-initialized at most once per 1080000000 ms (300
                    // hours), and not while an upload runs. The status check itself runs every
                    // time.
                    if (mUploading == false
                            && SystemClock.elapsedRealtime() - mLastCheckTimestamp >= 1080000000L) {
                        OcloudUploaderHelper.reset();
                        OcloudUploaderHelper.init(mContext, mUploadTag);
                        mLastCheckTimestamp = SystemClock.elapsedRealtime();
                    }
                    checkUploadStatus();
                    break;
                case MSG_CHECK_CLEAN_FILE:
                    checkStorageAndClean("/data/oplus/psw/powermonitor_backup_large/ocloud_log");
                    break;
                case MSG_START_PENDING_TASK:
                    startPendingTask();
                    break;
                // Sends a save-log broadcast with reason 0 to this app's own package, guarded by
                // the component permission, so the long log starts through that receiver and not
                // directly here.
                case MSG_AUTO_START_LONG_LOG_SCREEN_OFF:
                    Log.d(TAG,"MSG_AUTO_START_LONG_LOG_SCREEN_OFF");
                    Intent autoStartIntent = new Intent();
                    autoStartIntent.setAction("oplus.intent.action.ACTION_OPLUS_STANDBY_SAVE_LOG");
                    autoStartIntent.putExtra("reason", 0);
                    autoStartIntent.putExtra("extraInfo","screen_off_long_log");
                    autoStartIntent.setPackage("com.oplus.powermonitor");
                    mContext.sendBroadcast(autoStartIntent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                    break;
                // The constraints arrive as a Parcelable from sendConstrains; when none are
                // present no job is scheduled.
                case MSG_START_JOB_SERVICE:
                    if (msgData != null) {
                        Constrains constrains = msgData.getParcelable("Constrains");
                        if (constrains !=null) {
                            Log.d(TAG,"get constrains:"+ constrains.toString());
                            PowerDataSyncJobService.scheduleJob(mContext, constrains);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Makes three registrations: screen, power and connectivity events with no permission; logkit
     * callbacks and the force-package alarm behind the component permission; and upload results
     * behind the power monitor permission. LogResultReceiver is registered twice, so its onReceive
     * tells the sources apart by action.
     */
    private void registerReceivers(Context context) {

        IntentFilter powerConnFilter = new IntentFilter();
        powerConnFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        powerConnFilter.addAction(Intent.ACTION_SCREEN_ON);
        powerConnFilter.addAction(Intent.ACTION_SCREEN_OFF);
        powerConnFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerConnFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(mScreenPowerReceiver, powerConnFilter, 0);

        IntentFilter logkitCallbackFilter = new IntentFilter();
        logkitCallbackFilter.addAction("oplus.intent.action.CustomizedLogCallback");
        logkitCallbackFilter.addAction("oplus.intent.action.CustomizedModemLogCallback");
        logkitCallbackFilter.addAction("oplus.intent.action.NETWORK_MDM_MTK_STOP_DONE");
        logkitCallbackFilter.addAction("oplus.intent.action.NETWORK_MDM_MTK_LOG_RESULT");
        logkitCallbackFilter.addAction(ACTION_OPLUS_FORCE_PACKAGE);
        context.registerReceiver(mCallbackResultReceiver, logkitCallbackFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null);

        IntentFilter uploadFilter = new IntentFilter();
        uploadFilter.addAction("com.oplus.powermonitor.upload.RESULT");
        context.registerReceiver(mCallbackResultReceiver, uploadFilter,
                "com.oplus.powermonitor.permission.POWER_MONITOR", null);

    }

    /**
     * One unregisterReceiver call removes every filter a receiver was registered with, which
     * covers both LogResultReceiver registrations.
     */
    private void unregisterReceivers(Context context) {
        if (mScreenPowerReceiver != null) {
            context.unregisterReceiver(mScreenPowerReceiver);
        }
        if (mCallbackResultReceiver != null) {
            context.unregisterReceiver(mCallbackResultReceiver);
        }

    }

    /**
     * Chooses what to send. A stored record that has reached the maximum upload count is deleted
     * and reported. A stored record that neither succeeded (code 1) nor reached the maximum is
     * resumed. Otherwise the zip files are rescanned and the next one is stored as the new record.
     * With a maximum of 3, a record at 3 attempts is deleted, while one at 2 attempts with code 4
     * is resumed.
     */
    private void startUpload() {
        Log.d(TAG, "startUpload");
        if (mUploading) {
            Log.d(TAG, "IsUploading " + mUploading);
            return;
        }

        UploadFileRecord lastRecord = CustomLogUtils.loadUploadFileRecord(mContext);
        if (lastRecord != null && lastRecord.getUploadTimes() >= CustomLogUpdateHelper.getInstance(mContext)
                .getMaxUploadTimes()) {
            try {
                File tmp = new File(lastRecord.getFilePath());
                // A failed deletion is ignored; the status report below runs either way.
                tmp.delete();
                Log.d(TAG, "delete for upload times to much: " + lastRecord.toString());
            } catch (Exception e) {
            }
            reportFileStatus(new File(lastRecord.getFilePath()), "file upload times to much");
            lastRecord = null;
        }
        if (lastRecord != null && lastRecord.getResCode() != 1 && lastRecord
                .getUploadTimes() < CustomLogUpdateHelper.getInstance(mContext)
                .getMaxUploadTimes()) {
            Log.d(TAG,
                    "previous file upload task is not finished:" + lastRecord.toString());
        } else {
            collectUploadFiles();
            lastRecord = pickNextUploadRecord();

            if (lastRecord == null) {
                return;
            }
            CustomLogUtils.saveUploadFileRecord(mContext, lastRecord);
            Log.d(TAG,
                    "a new file ready to upload" + lastRecord.toString());
        }

        // mUploading is set only after upload has been called; onComplete and pauseUpload clear
        // it.
        mCurrentUploadPath = lastRecord.getFilePath();
        OcloudUploaderHelper.upload(mCurrentUploadPath);
        mUploadStartTime = SystemClock.elapsedRealtime();
        mUploading = true;
    }

    /**
     * Reports the outcome of one attempt as event 20139 with the OTA version added, and writes the
     * record's text to uploadrecord.txt.
     */
    private void uploadFileUploadRecordData(UploadFileRecord uploadFileRecord) {
        if (uploadFileRecord != null) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("filePath", String.valueOf(uploadFileRecord.getFilePath()));
            eventMap.put("size", String.valueOf(uploadFileRecord.getSize()));
            eventMap.put("res_code", String.valueOf(uploadFileRecord.getResCode()));
            eventMap.put("total_upload_time", String.valueOf(uploadFileRecord.getTotalUploadTime()));
            eventMap.put("upload_times", String.valueOf(uploadFileRecord.getUploadTimes()));
            eventMap.put("progress", String.valueOf(uploadFileRecord.getProgress()));
            eventMap.put("message", uploadFileRecord.getMessage());
            eventMap.put("otaVersion", SystemProperties.get("ro.build.version.ota", "ota_version"));
            PowerMonitorManager.getInstance(mContext);
            PowerMonitorManager.report(mContext, "20139", "custom_log_upload_spec", eventMap);
            Log.d(TAG, "uploadFileUploadRecordData " + uploadFileRecord.toString());
            FileTools.writeStringToFile("/data/oplus/psw/powermonitor_backup/uploadrecord.txt", uploadFileRecord.toString());
        }
    }

    /**
     * Pausing clears mUploading at once, without waiting for a result broadcast, so a later check
     * can start the upload again.
     */
    private void pauseUpload() {
        OcloudUploaderHelper.pauseUpload(mCurrentUploadPath);
        mUploading = false;
    }

    /**
     * Keeps at most one check queued, and the newest delay replaces the old one. For example, a
     * 120 s check queued after packaging is replaced by a 2 s check when the screen turns off.
     */
    private void scheduleUploadStatusCheck(long delay) {
        synchronized (mLock) {
            Log.d(TAG, "scheduleCheckUploadStatus: ");
            if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_UPLOAD_STATUS)) {
                mWorkHandler.removeMessages(WorkHandler.MSG_CHECK_UPLOAD_STATUS);
            }
            Message msg = mWorkHandler.obtainMessage();
            msg.what = WorkHandler.MSG_CHECK_UPLOAD_STATUS;
            mWorkHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Same single-instance rule as the upload check, applied to storage cleanup.
     */
    private void scheduleCleanup(long delay) {
        synchronized (mLock) {
            if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_CLEAN_FILE)) {
                mWorkHandler.removeMessages(WorkHandler.MSG_CHECK_CLEAN_FILE);
            }
            Message msg = mWorkHandler.obtainMessage();
            msg.what = WorkHandler.MSG_CHECK_CLEAN_FILE;
            mWorkHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * The status-check alarm is computed from the timeout before the clamp below. With a timeout
     * of 30000 the status check fires at 90 s and the task alarm at 60 s. Cancelling first keeps a
     * single task alarm armed.
     */
    private void scheduleTimeoutAlarm(Context context, long timeout) {
        scheduleStatusCheckAlarm(timeout + 60000L);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // never time out sooner than one minute
        if (timeout <= 60000L) {
            timeout = 60000L;
        }
        if (am != null) {
            am.cancel(mTaskTimeoutListener);
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout,
                    "customlog_timeout", mTaskTimeoutListener, mWorkHandler);
        }
    }

    /**
     * Job scheduling is posted to the work thread, so it runs in order with the other steps.
     */
    private void sendConstrains(Constrains constrains) {
        synchronized (mLock) {
            Message startJobServiceMsg = mWorkHandler.obtainMessage(WorkHandler.MSG_START_JOB_SERVICE);
            Bundle bundle = new Bundle();
            bundle.putParcelable("Constrains", constrains);
            startJobServiceMsg.setData(bundle);
            mWorkHandler.sendMessage(startJobServiceMsg);
        }
    }

    /**
     * Returns whether a new log may be written. It is false when the stored logs exceed the
     * total-size limit or free disk is below the minimum. It also queues deletions: the whole
     * given folder when disk is low and logs exist, files older than the clean period or above the
     * single-file limit, and files beyond the count limit. The result reflects sizes measured
     * before the deletions, which run on separate threads.
     */
    public boolean checkStorageAndClean(String file) {
        synchronized (mRemoveList) {
            int maxStoreFiles = CustomLogUpdateHelper.getInstance(mContext)
                    .getMaxStoreLogFileCount();

            mRemoveList.clear();
            // Files from powermonitor_backup/upload are moved in first, so the size and count
            // checks include them.
            moveOldLogFiles();

            long freeDiskSize = CustomLogUtils.getAvailableStorage(mContext);
            long totalLogFilesSize = FileTools.getFolderSize(new File(
                    "/data/oplus/psw/powermonitor_backup_large/ocloud_log"));
            Log.d(TAG, "totalLogFilesSize:" + totalLogFilesSize);
            boolean haveEnoughSpace = true;
            if (totalLogFilesSize > CustomLogUpdateHelper.getInstance(mContext)
                    .getMaxTotalLogFilesSizeLimit()) {
                haveEnoughSpace = false;
            }
            if (freeDiskSize < CustomLogUpdateHelper.getInstance(mContext).getMinStorageCapLimit()) {
                Log.d(TAG, "abandon task for low freeDiskSize:" + freeDiskSize);
                if (totalLogFilesSize > 0) {
                    reportFileStatus(new File(file), "Disk capacity limit:" + totalLogFilesSize);
                    mRemoveList.add(file);
                }
                haveEnoughSpace = false;
            }

            List<File> list = FileTools.listFiles(file);
            Date current = new Date();
            if (list != null && list.size() > 0) {
                for (File tmp : list) {
                    Log.d(TAG,
                            "[" + tmp.getPath() + " " + CustomLogUtils.formatTimestamp(tmp.lastModified()) + "]");
                    // Age is compared in days: a clean period of 7 allows 7 × 86400000 = 604800000
                    // ms since the last modification.
                    if (current.getTime() - tmp.lastModified() > CustomLogUpdateHelper
                            .getInstance(mContext).getForceCleanPeriod() * 86400000L) {
                        reportFileStatus(tmp, "old log files");
                        mRemoveList.add(tmp.getAbsolutePath());
                        Log.d(TAG, "clean old file : " + tmp.getPath());
                    }
                    if (tmp.length() > CustomLogUpdateHelper.getInstance(mContext)
                            .getMaxSingleLongLogFileSize()) {
                        reportFileStatus(tmp, "single long log file size limit");
                        mRemoveList.add(tmp.getAbsolutePath());
                        Log.d(TAG, "clean larger log file : " + tmp.getPath());
                    }
                }

                if (mRemoveList.size() > 0) {
                    Thread fileDelete = new Thread(new FileDeleteRunnable());
                    fileDelete.start();
                }
            }
            if (list != null && list.size() > 0) {
                // Entries from index maxStoreFiles - 1 onward are queued. With a limit of 5 and 7
                // listed files, indices 4, 5 and 6 go and 4 files remain. Which files those are
                // depends on the order FileTools.listFiles returns.
                for (int i = maxStoreFiles - 1; i < list.size(); i++) {
                    Log.d(TAG, "list.get(i).getPath() = " + list.get(i).getPath());
                    reportFileStatus(list.get(i), "Number of files limit ");
                    mRemoveList.add(list.get(i).getAbsolutePath());
                }
                // This second thread walks the whole list again; paths already removed by the
                // first fail the exists test and are skipped.
                if (mRemoveList.size() > 0) {
                    Thread fileDelete = new Thread(new FileDeleteRunnable());
                    fileDelete.start();
                }
            }
            Log.d(TAG, "enoughSpace:" + haveEnoughSpace);
            return haveEnoughSpace;
        }
    }

    /**
     * Reports a newly packaged file as event 20139 with res_code -1, zero upload data and the
     * task's feedback channel. Nothing is reported if the final path does not exist.
     */
    private void reportFileGenerated(String taskId) {
        String filePath = "";
        int feedbackChannel;
        File fileCheck;
        synchronized (mLock) {
            filePath = mCurrentTask.getFinalLogPath();
            feedbackChannel = mCurrentTask.getFeedbackChannel();
            Log.d(TAG, "markFileGenerate filePath:" + filePath + " channel："+feedbackChannel);
        }
        fileCheck = new File(filePath);
        if (fileCheck.exists()) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("taskId",taskId);
            eventMap.put("filePath", String.valueOf(fileCheck.getPath()));
            eventMap.put("size", String.valueOf(fileCheck.length()));
            eventMap.put("res_code", String.valueOf(-1));
            eventMap.put("total_upload_time", "0");
            eventMap.put("upload_times", "0");
            eventMap.put("progress", "0");
            eventMap.put("message", "New Log File");
            eventMap.put("channel", String.valueOf(feedbackChannel));

            PowerMonitorManager.getInstance(mContext);
            PowerMonitorManager.report(mContext, "20139", "custom_log_upload_spec", eventMap);
        }
    }

    /**
     * For a folder, one event is sent per direct child; otherwise one event is sent for the file
     * itself. The message carries the reason given by the caller.
     */
    private void reportFileStatus(File file, String info) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File tmp : files) {
                    Map<String, String> eventMap = new HashMap<>();
                    eventMap.put("filePath", String.valueOf(tmp.getPath()));
                    eventMap.put("size", String.valueOf(tmp.length()));
                    eventMap.put("res_code", String.valueOf(-1));
                    eventMap.put("total_upload_time", "0");
                    eventMap.put("upload_times", "0");
                    eventMap.put("progress", "0");
                    eventMap.put("message", info);
                    PowerMonitorManager.getInstance(mContext);
                    PowerMonitorManager.report(mContext, "20139", "custom_log_upload_spec",
                            eventMap);
                }
            }
        } else {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("filePath", String.valueOf(file.getPath()));
            eventMap.put("size", String.valueOf(file.length()));
            eventMap.put("res_code", String.valueOf(-1));
            eventMap.put("total_upload_time", "0");
            eventMap.put("upload_times", "0");
            eventMap.put("progress", "0");
            eventMap.put("message", info);
            PowerMonitorManager.getInstance(mContext);
            PowerMonitorManager.report(mContext, "20139", "custom_log_upload_spec", eventMap);
        }
    }

    private void deleteUploadedFile(String fileName){
        deleteRecursively(new File(fileName));
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. If listing a
     * folder returns null, the folder itself is kept.
     */
    private void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File child : files) {
                deleteRecursively(child);
            }
            file.delete();
            Log.v(TAG, "delete folder : " + file);
        } else {
            file.delete();
            Log.v(TAG, "delete file : " + file);
        }
    }

    /**
     * Rebuilds mUploadList from the top-level files in ocloud_log whose names end in "zip",
     * skipping subfolders. An empty or unlistable folder also cancels the sync job. A listing of
     * the paths plus the total size is written to customlog.txt.
     */
    private void collectUploadFiles() {
        Log.d(TAG, "collectUploadFiles");
        File uploadPath = new File("/data/oplus/psw/powermonitor_backup_large/ocloud_log");
        synchronized (mLock) {
            if (uploadPath.isDirectory()) {
                StringBuilder sb = new StringBuilder();
                File[] files = uploadPath.listFiles();
                mUploadList.clear();
                if (files != null && files.length > 0) {
                    for (File tmp : files) {
                        sb.append(tmp.getAbsolutePath() + "\n");
                        if (tmp.isDirectory()){
                            continue;
                        }
                        if (tmp.getName().endsWith("zip")) {
                            UploadFileRecord record = new UploadFileRecord(tmp.getAbsolutePath(),
                                    tmp.length(), 0);
                            mUploadList.add(record);
                            Log.d(TAG,"add to upload list:"+record.toString());
                        }
                    }
                } else {
                    Log.d(TAG, "have no files ");
                    PowerDataSyncJobService.cancelJob(mContext);
                }
                sb.append("totalSize:" + FileTools.getFolderSize(new File(
                        "/data/oplus/psw/powermonitor_backup_large/ocloud_log")) + '\n');
                FileTools.writeStringToFile("/data/oplus/psw/powermonitor_backup/customlog.txt", sb.toString());
            }
        }
    }

    /**
     * For priority 1 the first of equally large files wins, since the comparison is strict: sizes
     * 10, 30, 30 give index 1. Any other priority takes the first listed entry. The choice is
     * copied before removeUploadRecord replaces the list, and null is returned for an empty list.
     */
    private UploadFileRecord pickNextUploadRecord() {
        synchronized (mLock) {
            UploadFileRecord choiceRecord = new UploadFileRecord();

            int priotity = CustomLogUpdateHelper.getInstance(mContext).getUploadPriority();
            if (mUploadList != null && mUploadList.size() > 0) {
                long largeSize = 0;
                int index = 0;
                for (int i = 0; i < mUploadList.size(); i++) {
                    if (((UploadFileRecord) mUploadList.get(i)).getSize() > largeSize) {
                        largeSize = ((UploadFileRecord) mUploadList.get(i)).getSize();
                        index = i;
                    }
                }
                // priority 1 uploads the largest file first
                if (priotity == 1) {
                    choiceRecord.copyFrom(((UploadFileRecord) mUploadList.get(index)));
                } else {
                    choiceRecord.copyFrom((UploadFileRecord) mUploadList.get(0));
                }
                removeUploadRecord(choiceRecord.getFilePath());
                return choiceRecord;
            }
            Log.d(TAG, "no file need to upload");
            return null;
        }
    }

    /**
     * Builds a new list without any entry for the given path and without null entries, then points
     * mUploadList at a clone of it.
     */
    private void removeUploadRecord(String filePath) {
        synchronized (mLock) {
            ArrayList backupList = new ArrayList();
            if (mUploadList == null) {
                return;
            }
            if (mUploadList.size() == 0) {
                return;
            }
            for (UploadFileRecord record : (ArrayList<UploadFileRecord>)mUploadList) {
                if (record != null) {
                    if (!record.getFilePath().equals(filePath)) {
                        backupList.add(record);
                    }
                }
            }
            mUploadList.clear();

            mUploadList = (ArrayList) backupList.clone();
            dumpUploadList(mUploadList);
        }
    }

    private void dumpUploadList(ArrayList uploadList) {
        Log.d(TAG, "dumpFiles ");
        for (UploadFileRecord record : (ArrayList<UploadFileRecord>)uploadList) {
            if (record != null) {
                Log.d(TAG, record.toString());
            }
        }
    }

    /**
     * Decides whether a logkit result can be handled now or must wait. On QCOM, unless the device
     * has vendor_diag and the task's log type has bit 0x40 (as 0x41 does), the result is processed
     * at once. All other results, every non-QCOM one included, are parked in a ResultDealingThread
     * that is released once both QCOM callbacks or the MTK result have arrived. Only the common or
     * MTK intent is saved; the modem callback merely sets its flag.
     */
    private void handleCallbackIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (mQcomPlatform) {
            if (intent.getAction().equals("oplus.intent.action.CustomizedLogCallback")) {
                if (mHasVendorDiagFeature) {
                    mCommonLogCompleted = true;
                }
            }
            if (intent.getAction().equals("oplus.intent.action.CustomizedModemLogCallback")) {
                if (mHasVendorDiagFeature) {
                    mQxdmLogcCompleted = true;
                }
            }
        } else {
            if (intent.getAction().equals("oplus.intent.action.NETWORK_MDM_MTK_LOG_RESULT")) {
                mMtkLogCompleted = true;
            }
        }
        boolean needToWaitQxdmResponse = false;
        int taskLogType;
        synchronized (mLock) {
            taskLogType = mCurrentTask.getLogType();
            mCurrentTask.getDuration();
        }
        if ((taskLogType & 0x40) > 0) {
            if (mHasVendorDiagFeature) {
                needToWaitQxdmResponse = true;
            }
        }
        // On this path both QCOM flags are forced true, so they read as complete for this task.
        if (mQcomPlatform && needToWaitQxdmResponse == false) {
            mQxdmLogcCompleted = true;
            mCommonLogCompleted = true;
            dealResultFromLogKit(intent);
        } else {
            try {
                if (mWaitResultThread == null) {
                    mWaitResultThread = new ResultDealingThread();
                }
                // A thread that has finished cannot be started again, so a fresh one is built.
                if (mWaitResultThread.isResultReady()) {
                    mWaitResultThread = new ResultDealingThread();
                }
                if (intent.getAction().equals("oplus.intent.action.CustomizedLogCallback")
                        || intent.getAction().equals("oplus.intent.action.NETWORK_MDM_MTK_LOG_RESULT")) {
                    mWaitResultThread.saveResultIntent(intent);
                }
                if (mWaitResultThread.isAlive() == false) {
                    mWaitResultThread.start();
                }
                if ((mQxdmLogcCompleted && mCommonLogCompleted) || mMtkLogCompleted) {
                    mWaitResultThread.notifyResultReady();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "QxdmLogCompleted: " + mQxdmLogcCompleted + " CommonLogCompleted:"
                + mCommonLogCompleted + " MtkLogCompleted:" + mMtkLogCompleted
                + " needToWaitQxdmResponse:" + needToWaitQxdmResponse);
    }

    /**
     * On QCOM the result counts only when its requestId matches the current task and resCode is 1;
     * then the final path is stored, the queued completion timeout is removed and packaging is
     * scheduled. A different id or any other code clears the task instead. On other platforms the
     * MTK result always completes the task, and a get_mtklog_path reply naming an existing path
     * becomes the save path before packaging.
     */
    private void dealResultFromLogKit(Intent intent) {
        if (intent == null) {
            return;
        }
        Log.d(TAG, "dealResultFromLogKit action=" + intent.getAction());
        synchronized (mLock) {
            if (mQcomPlatform && intent.getAction().equals("oplus.intent.action.CustomizedLogCallback")) {
                mCheckLogCompletedCount = 0;
                try {
                    int resultCode = intent.getIntExtra("resCode", -1);
                    String logPath = intent.getStringExtra("logPath");
                    String requestId = intent.getStringExtra("requestId");
                    String msg = intent.getStringExtra("resMsg");
                    Log.d(TAG, "dealResultFromLogKit requestId:" + requestId + " resultCode:"
                            + resultCode + " logPath:" + logPath + " msg:" + msg);

                    if (requestId.equals(mCurrentTask.getRequestId())) {
                        if (resultCode == 1) {
                            synchronized (mLock) {
                                mCurrentTask.setFinalLogPath(logPath);
                                mCurrentTask.setAllLogComplete(true);
                                CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
                                if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE)) {
                                    mWorkHandler.removeMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE);
                                }
                            }
                            scheduleStartPackagingLog();
                            return;
                        }
                    } else {
                        Log.d(TAG, "requestId not match");
                    }
                    scheduleClearHistoryLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!mQcomPlatform && intent.getAction().equals("oplus.intent.action.NETWORK_MDM_MTK_LOG_RESULT")) {
                synchronized (mLock) {
                    mCurrentTask.setAllLogComplete(true);
                    CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
                    if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE)) {
                        mWorkHandler.removeMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE);
                    }
                    String path = null;
                    try {
                        String cmdName = intent.getStringExtra("result_name");
                        Log.d(TAG, "MTKModemLog result cmd name: " + cmdName);
                        if ("get_mtklog_path".equals(cmdName)) {
                            path = intent.getStringExtra("result_value");
                            Log.d(TAG, "MTKModemLog user request log path: " + path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (path != null) {
                        if (new File(path).exists()) {
                            mCurrentTask.setSavePath(path);
                            CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
                        }
                    }
                    scheduleStartPackagingLog();
                }
            }
        }
    }

    private void onUploadResult(String filePath, int resultCode, String msg, double progress) {
        onComplete(filePath, resultCode, msg, progress);
    }

    /**
     * Codes 1 (success), 3 (cancel) and 4 (pause) only clear mUploading; any other code counts as
     * a failure and cancels the upload. Every result, pause included, updates the stored record:
     * one more attempt, the elapsed time added, and progress and message stored. Success also
     * deletes the file and rechecks in 2 s, which moves on to the next file if conditions still
     * hold.
     */
    private void onComplete(String filePath, int errorCode, String error, double progress) {
        Log.d(TAG,
                "onComplete resultCode=" + errorCode + " msg=" + error + " pro=" + progress);
        switch (errorCode) {
            case 3: {
                Log.v(TAG, "onComplete : cancel");
                mUploading = false;
                break;
            }
            case 4: {
                Log.v(TAG, "onComplete : pause");
                mUploading = false;
                break;
            }
            case 1: {
                Log.v(TAG, "onComplete : success");
                mUploading = false;
                break;
            }
            default:
                Log.v(TAG, "onComplete : fail");
                abortUpload();
        }

        mUploadStopTime = SystemClock.elapsedRealtime();
        UploadFileRecord record = CustomLogUtils.loadUploadFileRecord(mContext);
        if (record != null) {
            record.setResCode(errorCode);
            // Example: an attempt started at 1000000 and stopped at 1300000 adds 300000 ms to the
            // stored total.
            record.setTotalUploadTime(record.getTotalUploadTime() + mUploadStopTime - mUploadStartTime);
            record.incrementUploadTimes();
            record.setProgress(progress);
            record.setMessage(error);
            CustomLogUtils.saveUploadFileRecord(mContext, record);
            CustomLogRecorder.recordUpload(record);
            uploadFileUploadRecordData(record);
        }

        if (errorCode == 1) {
            // delete files when upload successfully
            deleteUploadedFile(filePath);
            scheduleUploadStatusCheck(2 * 1000);
        }
    }

    private void abortUpload() {
        OcloudUploaderHelper.cancelUpload(mCurrentUploadPath);
        mUploading = false;
    }

    /**
     * Passing a null receiver registers nothing and just returns the last sticky battery intent;
     * any non-zero plug type counts as charging.
     */
    private boolean isCharging(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean isCharging = false;
        if (batteryStatus != null) {
            try {
                int plugState = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                isCharging = plugState != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isCharging;
    }

    /**
     * Uploads only while the screen is off, the active network is Wi-Fi and the device charges;
     * when any of these fails, a running upload is paused. While a task is active the method
     * returns early and neither starts nor pauses.
     */
    private void checkUploadStatus() {
        // must enable upload custom log
        if (CustomLogUpdateHelper.getInstance(mContext).isEnableUploadCustomLog() == false) {
            return;
        }
        // enable upload when user experience is on
        if (!CustomLogUtils.isUserExperienceOn(mContext)) {
            Log.d(TAG, "user experience toggle off");
            return;
        }
        boolean screenOn = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        int activeNetworkType = CustomLogUtils.getActiveNetworkType(mContext);
        boolean isCharging = isCharging(mContext);
        Log.d(TAG, "checkUploadStatus: isSceenOn=" + screenOn + " activeNetType="
                + activeNetworkType + " isCharging=" + isCharging + " isUploading:" + mUploading);
        synchronized (mLock) {
            if (isCollecting(mCurrentTask)) {
                return;
            }
        }
        boolean isValidToUpload = screenOn == false && activeNetworkType == ConnectivityManager.TYPE_WIFI
                && isCharging;
        if (isValidToUpload) {
            startUpload();
        } else {
            if (mUploading) {
                pauseUpload();
            }
        }
    }

    /**
     * States -1 and 4 count as idle and every other state, 3 and 5 included, as active. The
     * sys.log.customer property is only logged and does not affect the result.
     */
    private boolean isCollecting(TaskRecord taskRecord) {
        synchronized (mLock) {
            boolean isCollecting = (taskRecord.getState() != -1 && taskRecord.getState() != 4);
            Log.d(TAG, "sys.log.customer="
                    + SystemPropertiesHelper.getBooleanProperty("sys.log.customer", false));
            Log.d(TAG, "isHaveCustomLogCollecting :" + isCollecting);
            return isCollecting;
        }
    }

    /**
     * A null on either side counts as different, so startNewTask then keeps the new request id.
     */
    private boolean isSameTask(TaskRecord newTask, TaskRecord preTask) {
        if (newTask == null || preTask == null) {
            return false;
        }
        return newTask.isSameTask(preTask);

    }

    /**
     * Builds a task from start extras. The duration in seconds (default 60) becomes milliseconds,
     * the log type defaults to 31, and the log name gets "@" plus the OTA version, which also
     * serves as the request id. Reuse of OLC logs stays on only when the alwayson property is set,
     * the type lacks bit 0x40 and the reuse switch is on.
     */
    private TaskRecord getTaskRecordFromIntent(Intent intent) {
        Log.d(TAG, "getTaskRecordFromIntent");
        TaskRecord newRecord = new TaskRecord();
        try {
            // get basic information
            newRecord.setLogName(intent.getStringExtra("name") + "@" + SystemProperties.get("ro.build.version.ota", "null"));
            newRecord.setDuration(intent.getIntExtra("duration", 60) * 1000L);
            int logType = intent.getIntExtra("logtype", 31);
            int qxdmBits = logType & 0x40;
            // Tasks with bit 0x40 or 0x1000 are capped at the maximum normal duration. With a
            // maximum of 300, log type 0x40 and duration 600 give 600000 > 300000, so the task
            // runs for 300000 ms.
            if ((qxdmBits > 0 || (logType & 0x1000) > 0)
                    && intent.getIntExtra("duration", 60) * 1000L > CustomLogUpdateHelper.getInstance(mContext)
                    .getMaxNormalLogDuration() * 1000L) {
                newRecord.setDuration(CustomLogUpdateHelper.getInstance(mContext)
                        .getMaxNormalLogDuration() * 1000L);
            }
            // platform type 2 needs its log type converted
            if (newRecord.getPlatformType() == 2) {
                newRecord.setLogType(CustomLogUtils.covertToMtkLogType(logType));
            } else {
                newRecord.setLogType(logType);
            }

            newRecord.setVersionCode(20);
            String cmdsStart = intent.getStringExtra("cmdsOnStart");
            String cmdsStop = intent.getStringExtra("cmdsOnStop");
            newRecord.setCommandsOnStart(cmdsStart);
            if (cmdsStop == null) {
                cmdsStop = "dumpsys batterystats";
            }
            newRecord.setCommandsOnStop(cmdsStop);
            Bundle bundle = intent.getBundleExtra("ExtraInfo");
            if (bundle != null) {
                PowerLogTemplate logTemplate = (PowerLogTemplate) bundle.getParcelable("PowerLogTemplate");
                Log.d(TAG,"get PowerLogTemplate:"+(logTemplate==null?"null":logTemplate.toString()));
                if (logTemplate !=null) {
                    newRecord.setSettingOne(logTemplate.getSetPropsOnStart());
                    newRecord.setSettingTwo(logTemplate.getSetPropsOnStop());
                    newRecord.setPriority(logTemplate.getTaskPrio());
                    newRecord.setReuseOlcLog(logTemplate.isReuseOlcLog());
                }
            }
            newRecord.setFeedbackChannel(intent.getIntExtra("feedBackChannel", 0));
            if (!SystemPropertiesHelper.getBooleanProperty("persist.sys.alwayson.enable", false)
                    || qxdmBits > 0
                    || !CustomLogUpdateHelper.getInstance(mContext).isReuseOlcLogSwitch()) {
                newRecord.setReuseOlcLog(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String requestId = newRecord.getLogName();
        // Once a log name is set it contains "@", so the POWER_STANDBY_ id is used only when no
        // name was set at all.
        if (requestId != null && !("".equals(requestId))) {
            requestId = newRecord.getLogName();
        } else {
            requestId = "POWER_STANDBY_" + CustomLogUtils.formatCurrentTime();
        }
        newRecord.setRequestId(requestId);
        // Platform type 1 saves under powermonitor_backup/custom and other types under
        // /data/debuglogger; reuse tasks use the custom folder on any platform.
        if (newRecord.getPlatformType() == 1) {
            newRecord.setSavePath("/data/oplus/psw/powermonitor_backup/custom");
        } else {
            newRecord.setSavePath("/data/debuglogger");
        }
        if (newRecord.isReuseOlcLog()){
            newRecord.setSavePath("/data/oplus/psw/powermonitor_backup/custom");
        }
        newRecord.setStartTime(SystemClock.elapsedRealtime());
        newRecord.setAction(1);
        return newRecord;
    }

    /**
     * Compares against the persisted task, not mCurrentTask. A matching task gets the current time
     * appended to its request id, so a result for the earlier run no longer matches it in
     * dealResultFromLogKit. The collector start is then posted immediately and the timeout alarm
     * is armed for the full duration.
     */
    private void startNewTask(TaskRecord newRecord) {
        synchronized (mLock) {

            TaskRecord preRecord = CustomLogUtils.loadCurrentTask(mContext);
            Log.d(TAG, "pre:" + preRecord.toString());
            Log.d(TAG, "cur:" + newRecord.toString());
            if (isSameTask(newRecord, preRecord)) {
                Log.d(TAG, "task is same as before ,rename.");
                mPendingTaskQueue.removeTask(newRecord);
                newRecord.setRequestId(
                        newRecord.getLogName() + "_" + CustomLogUtils.formatCurrentTime());
                mCurrentTask.copyFrom(newRecord);
            } else {
                mCurrentTask.copyFrom(newRecord);
            }

            Log.d(TAG, "It is a new task");
            mQxdmLogcCompleted = false;
            mCommonLogCompleted = false;
            scheduleStartLogCollector(0);
            scheduleTimeoutAlarm(mContext, mCurrentTask.getDuration());
            mCheckLogCompletedCount = 0;
            Log.d(TAG, " new task:" + newRecord.toString());
            mPendingTaskQueue.dumpPendingTasks();
        }
    }

    /**
     * Moves the task to packaging (state 2) and posts one packaging message, replacing any queued
     * one. The delay is 0 when isCompleteForVersion holds and 60 s otherwise, while reuse-OLC
     * tasks use 30 s either way.
     */
    private void scheduleStartPackagingLog() {
        Log.d(TAG, "scheduleStartPackagingLog");
        synchronized (mLock) {
            boolean reset = mCurrentTask.isCompleteForVersion();
            mCurrentTask.setState(2);
            mCurrentTask.setAction(3);
            CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
            Message msg = mWorkHandler.obtainMessage(WorkHandler.MSG_START_PACKAGING_LOG);
            Bundle bundle = new Bundle();
            bundle.putParcelable("TASK_RECORD",mCurrentTask);
            msg.setData(bundle);

            long delay;
            if (reset) {
                delay = 0;
            } else {
                delay = 60 * 1000;
            }
            if (mCurrentTask.isReuseOlcLog()) {
                delay = 30 * 1000;
            }
            Log.d(TAG, "delay=" + delay);
            if (mWorkHandler.hasMessages(WorkHandler.MSG_START_PACKAGING_LOG)) {
                mWorkHandler.removeMessages(WorkHandler.MSG_START_PACKAGING_LOG);
            }
            mWorkHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Runs only when the screen-off long log is enabled. A newer screen-off event replaces the
     * pending start, and screen on removes it.
     */
    private void scheduleScreenOffLog() {
        if (CustomLogUpdateHelper.getInstance(mContext).isStartLongLogScreenOff()) {
            long delay = CustomLogUpdateHelper.getInstance(mContext)
                    .getStartLongLogScreenOffDelayTime();

            synchronized (mLock) {
                if (mWorkHandler.hasMessages(WorkHandler.MSG_AUTO_START_LONG_LOG_SCREEN_OFF)) {
                    mWorkHandler.removeMessages(WorkHandler.MSG_AUTO_START_LONG_LOG_SCREEN_OFF);
                }
                mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MSG_AUTO_START_LONG_LOG_SCREEN_OFF,
                        delay);
            }
        }
    }

    /**
     * Bound clients talk only through the Messenger; ClientMessageHandler defines the message
     * codes.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * The handler thread is started before both handlers take its looper, so client and work
     * messages share one thread. mCurrentTask starts empty; a persisted task is restored by
     * onStartCommand on the next CMD 1 or 3. The upload-check baseline starts at creation time, so
     * the first uploader re-init comes 300 hours later at the earliest.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mContext = this;
        mHandlerThread = new HandlerThread("customlog_thread");
        mHandlerThread.start();

        mWorkHandler = new WorkHandler(mContext, mHandlerThread.getLooper());
        CustomLogUpdateHelper.getInstance(mContext).scheduleFetch(0);
        mClientMessageHandler = new ClientMessageHandler(mContext, mWorkHandler.getLooper());
        mMessenger = new Messenger(mClientMessageHandler);

        mCustomLogController = new CustomLogController(mContext, mWorkHandler,this);
        OcloudUploaderHelper.init(mContext, mUploadTag);

        mCurrentTask = new TaskRecord();
        mQcomPlatform = CustomLogUtils.isQcomPlatform();

        mIsSupported = OcloudUploaderHelper.isSupportUpload();
        mHasVendorDiagFeature = AppFeatureUtil.hasFeature2(mContext,"oplus.software.radio.vendor_diag");

        registerReceivers(mContext);
        Log.d(TAG,"isSupportUpload: "+mIsSupported+"  vendor_diag:"+mHasVendorDiagFeature+" qcom:"+mQcomPlatform);
        mLastCheckTimestamp = SystemClock.elapsedRealtime();
        mPendingTaskQueue = new PendingTaskQueue(this, mLock);
        mWakeLockHelper = new WakeLockHelper(mContext);
    }

    /**
     * The task is saved first so a later start can resume it. quitSafely lets messages that are
     * already due finish but drops delayed ones, such as a queued packaging step or completion
     * timeout.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        synchronized (mLock) {
            CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
            mCustomLogController.reset();
            unregisterReceivers(mContext);
        }
        mHandlerThread.quitSafely();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Handles these commands: 1 start, 3 resume check plus cleanup, 2 upload check after 1 s, 4
     * config fetch and 7 pre-compression job. A null intent maps to -1 and does nothing. Every
     * path returns START_REDELIVER_INTENT, including the unsupported early exit.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int cmd;
        if (intent != null) {
            try {
                cmd = intent.getIntExtra("CMD", 0);
            } catch (Exception e) {
                e.printStackTrace();
                cmd = 0;
            }
        } else {
            cmd = -1;
        }
        Log.d(TAG, "onStartCommand:" + cmd);

        TaskRecord task;
        if (mIsSupported == false) {
            Log.d(TAG, "is supported: " + mIsSupported);
            return START_REDELIVER_INTENT;
        }
        // For commands 1 and 3 the persisted task decides: an active one is resumed where it
        // stopped, and only CMD 1 may otherwise start a new task.
        if (cmd == 1 || cmd == 3) {
            task = CustomLogUtils.loadCurrentTask(mContext);
            if (isCollecting(task)) {
                synchronized (mLock) {
                    Log.d(TAG, "there is a previous task have not finished: "+task.toString());
                    mCurrentTask.copyFrom(task);
                    // End time in elapsed realtime. Once it has passed, the task advances one step
                    // by state: collecting is stopped, stopping is packaged, and anything else is
                    // cleared.
                    long fullDuration = mCurrentTask.getStartTime() + mCurrentTask.getDuration();
                    long now = SystemClock.elapsedRealtime();
                    if (now - fullDuration >= 0) {
                        Log.d(TAG,"previous task is time out");
                        if (mCurrentTask.getState() == 0) {
                            scheduleStopLogCollector();
                        } else if (mCurrentTask.getState() == 1){
                            scheduleStartPackagingLog();
                        } else {
                            scheduleClearHistoryLog();
                        }
                    } else {
                        // A remaining time larger than the duration means the saved start lies in
                        // the future, as after elapsed realtime restarts at boot. Example: start
                        // 500000, duration 600000, now 100000 give 1000000 > 600000, so the task
                        // is cleared.
                        long remainTime = fullDuration - SystemClock.elapsedRealtime();
                        if (remainTime > mCurrentTask.getDuration() || remainTime <= 0) {
                            Log.d(TAG,"a previous failed task maybe du to reboot");
                            scheduleClearHistoryLog();
                        } else {
                            if (mCurrentTask.getState() == 0) {
                                Log.d(TAG, "continues pre task, will stop after "
                                        + remainTime / 1000 + " seconds");
                                // A task that is still collecting only has its timeout alarm
                                // re-armed for the remaining time; the collector is not restarted
                                // here.
                                scheduleTimeoutAlarm(mContext, remainTime);
                            } else if (mCurrentTask.getState() == 1){
                                scheduleStartPackagingLog();
                            } else {
                                scheduleClearHistoryLog();
                            }
                        }
                    }
                    // The intent is non-null here because cmd is 1 or 3. A higher-priority request
                    // queues a resume copy of the current task when more than 60 s remain, queues
                    // itself, and stops the current task; once clearing ends, onTaskCleared starts
                    // the top pending task. Example: a 600000 ms task with 420000 ms elapsed
                    // leaves a 180000 ms resume task in state 5.
                    TaskRecord record = getTaskRecordFromIntent(intent);
                    Log.d(TAG,"check new task prio:"+record.getPriority());
                    if (record.getPriority() > mCurrentTask.getPriority()) {
                        Log.d(TAG,"high task prio:"+record.getPriority()+", cur prio:"+mCurrentTask.getPriority());
                        TaskRecord resumeTask = new TaskRecord();
                        resumeTask.copyFrom(mCurrentTask);
                        long remainDuration = mCurrentTask.getDuration() - (SystemClock.elapsedRealtime() - mCurrentTask.getStartTime());
                        Log.d(TAG,"remainTime "+remainDuration);
                        if (remainDuration > 60 * 1000) {
                            resumeTask.setDuration(remainDuration);
                            resumeTask.setRequestId(mCurrentTask.getRequestId()+"_resume_at_" + CustomLogUtils.formatTimestamp(
                                    System.currentTimeMillis()));
                            resumeTask.setState(5);
                            resumeTask.setAction(0);
                            mPendingTaskQueue.enqueueTask(resumeTask);
                        }
                        mPendingTaskQueue.enqueueTask(record);
                        mPendingTaskQueue.dumpPendingTasks();
                        handleStopRequest();
                    }
                }
            } else {
                // Log collection must be allowed and the command must be CMD 1; CMD 3 with no
                // active task only reaches the cleanup below.
                boolean isAllowed = CustomLogUtils.isLogCollectionAllowed() && cmd == 1;
                if (isAllowed){
                    boolean enoughSpace = checkStorageAndClean(
                            "/data/oplus/psw/powermonitor_backup_large/ocloud_log");
                    if (!CustomLogUpdateHelper.getInstance(mContext).isEnableCustomLog()) {
                        Log.d(TAG, "custom log feature disabled.");
                    } else if (enoughSpace) {
                        task = getTaskRecordFromIntent(intent);
                        startNewTask(task);
                    } else {
                        Log.d(TAG, "have not enough space.");
                    }
                } else {
                    Log.d(TAG, "custom log is logging or oplus logkit is working, or boot check.");
                }
            }
        } else if (cmd == 2) {
            scheduleUploadStatusCheck(1 * 1000);
        } else if (cmd == 4) {
            CustomLogUpdateHelper.getInstance(mContext).scheduleFetch(0);
        } else if (cmd == 7) {
            PreCompressionHelper.schedulePreCompressionJob(mContext);
        }
        if (cmd == 3){
            scheduleCleanup(0);
        }
        Log.d(TAG, "START_REDELIVER_INTENT");
        return START_REDELIVER_INTENT;
    }

    /**
     * Only a collecting task (state 0) is stopped; its duration alarm is cancelled before the stop
     * is posted.
     */
    private void handleStopRequest() {
        synchronized (mLock) {
            if (mCurrentTask.getState() == 0) {
                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.cancel(mTaskTimeoutListener);
                }
                scheduleStopLogCollector();
            }
        }
    }

    /**
     * Cancels the force-package alarm and marks it disarmed through mIsForcePackage.
     */
    private void cancelAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getForcePackagePendingIntent());
        mIsForcePackage = true;
    }

    /**
     * The PendingIntent matches the one scheduleStatusCheckAlarm armed because it is rebuilt from
     * the same intent and request code.
     */
    final void cancelStatusCheckAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getStatusCheckPendingIntent());
    }

    /**
     * Exact wake-up alarm that may fire while idle. Clearing mIsForcePackage marks it armed until
     * it fires or is cancelled.
     */
    private void scheduleForcePackageAlarm(long timeOut) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long triggerTime = SystemClock.elapsedRealtime() + timeOut;
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
                getForcePackagePendingIntent());
        mIsForcePackage = false;
    }

    /**
     * Also exact and allowed while idle; setting it again replaces the earlier alarm, since the
     * PendingIntent matches.
     */
    private void scheduleStatusCheckAlarm(long timeOut) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + timeOut, getStatusCheckPendingIntent());
    }

    private PendingIntent getForcePackagePendingIntent() {
        return PendingIntent.getBroadcast(mContext, 1000, mForcePackageIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The package is set on the shared intent before each use, so the status-check broadcast
     * reaches only this app.
     */
    private PendingIntent getStatusCheckPendingIntent() {
        mStatusCheckIntent.setPackage("com.oplus.powermonitor");
        return PendingIntent.getBroadcast(mContext, 1000, mStatusCheckIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * True when no force-package alarm is armed; scheduleForcePackageAlarm is the only place that
     * sets it false.
     */
    private boolean mIsForcePackage = true;

    /**
     * Moves the task to stopping (state 1) and posts the stop at once. For other tasks two
     * fallbacks follow: MSG_CHECK_LOG_COMPLETE after 600000 ms (10 min) with the same bundle, and
     * the force-package alarm after 660000 ms (11 min).
     */
    final void scheduleStopLogCollector() {
        Log.d(TAG, "scheduleStopLogCollector");
        synchronized (mLock) {
            mCurrentTask.setState(1);
            mCurrentTask.setAction(2);
            CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
            Message msg = mWorkHandler.obtainMessage(WorkHandler.MSG_STOP_LOG_COLLECTOR);
            Bundle bundle = new Bundle();
            bundle.putParcelable("TASK_RECORD",mCurrentTask);
            msg.setData(bundle);
            mWorkHandler.sendMessage(msg);
            // A ReuseOlcLog task skips the completion check and force-package alarm. It is
            // packaged from onTaskStopped.
            if (mCurrentTask.isReuseOlcLog()) {
                return;
            }
            if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE)) {
                mWorkHandler.removeMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE);
            }
            Message checkMesg = mWorkHandler.obtainMessage(WorkHandler.MSG_CHECK_LOG_COMPLETE);
            checkMesg.setData(bundle);
            mWorkHandler.sendMessageDelayed(checkMesg, 600000L);
            mCheckLogCompletedCount = 0;
            scheduleForcePackageAlarm(660000L);
        }
    }

    /**
     * The task is marked collecting (state 0) and saved before the start message runs, so a
     * restart in between treats it as active.
     */
    private void scheduleStartLogCollector(long delay) {
        Log.d(TAG, "scheduleStartLogCollector delay=" + delay);
        synchronized (mLock) {
            mCurrentTask.setState(0);
            mCurrentTask.setAction(1);
            CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
            Message msg = mWorkHandler.obtainMessage(WorkHandler.MSG_START_LOG_COLLECTOR);
            Bundle bundle = new Bundle();
            bundle.putParcelable("TASK_RECORD",mCurrentTask);
            msg.setData(bundle);
            mWorkHandler.sendMessageDelayed(msg, delay);
        }

    }

    /**
     * Moves the task to clearing (state 3); onTaskCleared returns it to idle once the controller
     * is done.
     */
    private void scheduleClearHistoryLog() {
        Log.d(TAG, "scheduleClearHistoryLog");
        synchronized (mLock) {
            mCurrentTask.setState(3);
            mCurrentTask.setAction(4);
            CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
            Message msg = mWorkHandler.obtainMessage(WorkHandler.MSG_CLEAR_HISTORY_LOG);
            Bundle bundle = new Bundle();
            bundle.putParcelable("TASK_RECORD",mCurrentTask);
            msg.setData(bundle);
            mWorkHandler.sendMessage(msg);
        }
    }

    /**
     * Stops both the duration alarm and the completion timeout. With needDelieverCopyDone the task
     * goes through normal clearing. Without it the task is set idle directly and no clear message
     * is posted, so the pending-task handoff in onTaskCleared does not follow from here.
     */
    private void clearTaskInfo(boolean needDelieverCopyDone) {
        Log.d(TAG, "clearTaskInfor clearlog=" + needDelieverCopyDone);
        synchronized (mLock) {
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(mTaskTimeoutListener);
            }
            if (mWorkHandler.hasMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE)) {
                mWorkHandler.removeMessages(WorkHandler.MSG_CHECK_LOG_COMPLETE);
            }
            mCheckLogCompletedCount = 0;
            if (needDelieverCopyDone) {
                scheduleClearHistoryLog();
            } else {
                mCurrentTask.setState(-1);
                mCurrentTask.setAction(0);
                CustomLogUtils.saveCurrentTask(mContext, mCurrentTask);
            }
        }
    }

    /**
     * A preempted task (state 5) gets a fresh start time so its remaining duration counts from
     * now. With nothing pending, storage cleanup runs at once.
     */
    private void startPendingTask() {
        synchronized (mLock) {
            mPendingTaskQueue.dumpPendingTasks();
            TaskRecord taskPending = mPendingTaskQueue.dequeueTopPriorityTask();
            if (taskPending != null) {
                Log.d(TAG, "getTopPriorityTaskFormPending:"+taskPending.toString());
                if (taskPending.getState() == 5) {
                    Log.d(TAG,"start a preempted task from pending task");
                    taskPending.setStartTime(SystemClock.elapsedRealtime());
                }
                startNewTask(taskPending);
            } else {
                Log.d(TAG,"no more task");
                scheduleCleanup(0);
            }
        }
    }

    /**
     * Sent to the current user and a single target package, and only receivers holding the
     * component permission get it.
     */
    private void sendCopyDoneBroadcast() {
        Intent intent = new Intent("oplus.intent.action.CustomizedTypeLogCopyDone");
        intent.putExtra("packageName", "com.oplus.powermonitor");
        intent.setPackage("com.oplus.olc");
        mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT,
                "oplus.permission.OPLUS_COMPONENT_SAFE");
    }

    /**
     * Each file is copied into ocloud_log under the same name and the original is deleted
     * afterwards.
     */
    private void moveOldLogFiles() {
        File dir = new File("/data/oplus/psw/powermonitor_backup/upload");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files !=null && files.length > 0) {
                Log.d(TAG,"need move old log files");
                for (File file:files) {
                    FileTools.copyFile(file.getAbsolutePath(),"/data/oplus/psw/powermonitor_backup_large/ocloud_log/"+file.getName());
                    file.delete();
                }
            }
        }

    }

    /**
     * Announces the final archive path to receivers of the current user that hold the component
     * permission.
     */
    private void broadcastPackageCompleted(String logSavePath) {
            Intent intent = new Intent("oplus.intent.action.CUSTOMER_LOG_PACKAGE_COMPLETED_ACTION");
            intent.putExtra("log_save_path", logSavePath);
            mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT,
                    "oplus.permission.OPLUS_COMPONENT_SAFE");
    }
}
