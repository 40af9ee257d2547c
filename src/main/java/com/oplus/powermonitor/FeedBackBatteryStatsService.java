/*
 * Collects power diagnostics on request. onStartCommand copies the intent extras named by
 * "service_action" into fields and posts a message to MessageDispatchHandler on the main looper.
 * The handler starts a new thread for the matching task: a battery stats dump, a standby, CPU,
 * high power or thermal capture, or an android log capture. Most tasks set sys.opm.logpath and
 * start init services through ctl.start, and some zip the folder into a backup directory and prune
 * old archives. A screen receiver and a separate work thread schedule scene checks after screen
 * off, and a Timer drops the service from the monitor's check list ten minutes after the last
 * start.
 */
package com.oplus.powermonitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.customlog.CustomLogManagerService;
import com.oplus.powermonitor.customlog.CustomLogUpdateHelper;
import com.oplus.powermonitor.customlog.CustomLogUtils;
import com.oplus.powermonitor.customlog.DumpServiceUtil;
import com.oplus.powermonitor.customlog.PreCompressionHelper;
import com.oplus.powermonitor.customlog.PropertySetHelper;
import com.oplus.powermonitor.olc.OlcHelper;
import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.gps.NavigationScenes;
import com.oplus.powermonitor.powerstats.utils.FeatureUtils;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.BatteryHidlUtils;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.PowerMonitorAudioHelper;
import com.oplus.powermonitor.tools.RpmManager2;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Started-only service; its fields carry the parameters of the most recent start to the task
 * threads, which read them when they run rather than receiving copies.
 */
public class FeedBackBatteryStatsService extends Service {
    // Log tag of this service
    private final static String TAG = "FeedBackBatteryStatsService";
    /**
     * Read once at class load and placed in every battery stats and thermal zip name; falls back
     * to "ota_version" when the property is unset.
     */
    private static final String otaVersion = SystemPropertiesHelper.getStringProperty("ro.build.version.ota", "ota_version");
    /**
     * Shared by all task threads for folder and zip timestamps; the underscore-only pattern keeps
     * colons and spaces out of file names.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    // The data of current information, file path is /data/oplus/psw/powermonitor/
    private static String logDir = "/data/oplus/psw/powermonitor/";
    // Backup information of dir, file path is /data/oplus/psw/powermonitor_backup/
    private static String logBackupDir = "/data/oplus/psw/powermonitor_backup/";
    /**
     * Raw HEAT_ capture folders go here; ThermalHeatTask zips them into thermalBackupDir.
     */
    private static String thermalDir = "/data/oplus/psw/thermal/";
    /**
     * Holds the thermal zips; pruned by deleteOldLogs to the same count as the copy directory.
     */
    private static String thermalBackupDir = "/data/oplus/psw/thermal_backup/";
    // File copy path of information /data/persist_log/DCS/de/powermonitor/
    private static String persistLogDir = "/data/persist_log/DCS/de/powermonitor/";
    // File path of thermal /data/oplus/psw/thermal/
    private static String thermalCopyDir = "/data/oplus/psw/thermal/";
    /**
     * Static so getHighPowerScene can hand it to HighPowerSceneTask, which puts it into the
     * HIGHPOWER_ folder name; it keeps the value of the last getHighPowerScene start.
     */
    private static String highPowerScene = "";
    /**
     * Set by each standbycurrent start; StandbyCurrentTask captures android logs only when this is
     * true and a record is present.
     */
    private static boolean canGetAndroidLog = false;
    /**
     * Built during field initialization on the thread that constructs the service, so it is bound
     * to that thread's looper and its handleMessage runs there.
     */
    private final Handler messageHandler = new MessageDispatchHandler();
    /**
     * Serializes the two battery stats dumps and the writes of hasAndroidLog; DumpBatteryStatsTask
     * holds it through its 5-second sleep and the zipping, so a present-stats dump or a
     * getAndroidLog finish waits until it ends.
     */
    private final Object lock = new Object();
    private Context context;

    /**
     * Dedicated looper for the normal power scene check, so that check never runs on the main
     * thread; onDestroy quits it.
     */
    private HandlerThread workThread;
    private WorkHandler workHandler;

    /**
     * Supplies the runnable that MSG_CHECK_NAVIGATION_SCENE runs on its own thread after screen
     * off.
     */
    private NavigationScenes navigationScenes;

    private ScreenReceiver screenReceiver;
    /**
     * Receives the app_list config string from CMD 1 starts; hasPowerWhitelistUid asks it for a
     * package's type.
     */
    private AppTypeRegistry appChecker ;
    //received from intent
    private String appList;

    // Maximum number of logs
    private int maxLogNum = 0;
    /**
     * From the savelog start; only when true does SaveAndroidLogTask wait for the modem log and
     * possibly request a forced modem crash.
     */
    private boolean mpssNotSuspend = false;
    /**
     * Gates the FORCE_MODEM_CRASH broadcast, and only together with mpssNotSuspend.
     */
    private boolean canGetMinidump = false;

    private int checkIntervalSec = 5;

    private int cpuThreshold = 20;
    private int standbyCode = 120;
    /**
     * Reason code from the savelog start; buildLogName puts it after "PowerMonitor_", so reason 5
     * yields "PowerMonitor_5@...".
     */
    private int reason = 0;

    /**
     * Bit mask of log kinds; bit 0x40 is the modem log, which both the legacy capture intent and
     * the modem wait in SaveAndroidLogTask look at.
     */
    private int logkitLogFlag = 0;

    /**
     * Treated as seconds: SaveAndroidLogTask sleeps logkitDuration * 2 * 1000 ms, so 30 gives a
     * 60000 ms wait, and the legacy capture needs it above 0.
     */
    private int logkitDuration = 0;

    /**
     * The thermal fields are overwritten by each thermal_heat start and read by ThermalHeatTask
     * when it runs; a null extra prints as "null" inside the folder and zip names.
     */
    private String thermalExtra = "null";
    private int cpuLoading = 0;
    private int thermalTemp = 0;
    private int thermalCurrent = 0;
    /**
     * 999 here and the 450 default for thermal_temp reach the HEAT_ names when the start omits
     * those extras, giving for example "HEAT_999_0_450_0_null@...".
     */
    private int thermalReason = 999;
    private boolean thermalUploadLog = false;

    /**
     * True when the log folder holds an exception capture; it steers DumpBatteryStatsTask into the
     * feedback branch, and getAndroidLog overwrites it with its isStart argument.
     */
    private boolean hasAndroidLog = false;

    // Parse the SuspendRecord with Intent
    private SuspendRecord standbyInfo = null;
    // Entity of the cpuException
    private PowerEventRecord cpuExceptionInfo = null;

    // Timer to turn off service
    private Timer timer = null;

    /**
     * The service registers itself on this check list at each start; the null-intent path and
     * RemoveServiceTask take it off again.
     */
    OplusPowerMonitorService powerMonitorService = null;

    // Can feedback,  to dump the battery stats
    private boolean canFeedBack = false;

    // set once the normal power scene check has run, reset on screen on
    private boolean sceneChecked = false;
    //only for audio scene, check only once
    private boolean audioReasonUpdated = false;

    /**
     * Wall-clock ms of the last screen off, 0 until the first one; SaveAndroidLogTask compares it
     * against a 3-hour threshold.
     */
    private long screenOffTime = 0;

    /**
     * logDir ends with "/", so callers append folder names directly, e.g. "CPU_" + name gives a
     * child of logDir.
     */
    static String getLogDir(){
        return logDir;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        context = this;

        //create a thread to deal with several tasks with low frequency
        workThread = new HandlerThread("work");
        workThread.start();
        workHandler = new WorkHandler(context, workThread.getLooper());
        screenReceiver=new ScreenReceiver();

        powerMonitorService = OplusPowerMonitorService.getInstance(this);

        appChecker=new AppTypeRegistry(context);

        navigationScenes = new NavigationScenes(context);

        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due run and drops delayed ones, so a pending
        // normal power check scheduled after screen off is discarded.
        super.onDestroy();
        workThread.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, final int startId) {
        powerMonitorService = OplusPowerMonitorService.getInstance(this);
        powerMonitorService.addTaskToCheckList(FeedBackBatteryStatsService.class.getSimpleName());

        // An app list is handled on any non-null start with CMD 1, independent of the action that
        // follows; parsing runs on a throwaway thread so the main thread is not held up.
        if(intent!=null&&intent.getIntExtra("CMD",0)==1){
            appList=intent.getStringExtra("app_list");
            // The thread gets its own copy, since the field is cleared right after the start.
            final String configString = appList;
            new Thread (() -> appChecker.setConfigString(configString)).start();
            appList=null;
        }

        // Undoes the check-list registration made just above for a restart without an intent, then
        // stops only this startId.
        if (intent == null) {
            powerMonitorService.removeTaskToCheckList(FeedBackBatteryStatsService.class.getSimpleName());
            stopSelf(startId);
            return START_STICKY;
        }

        //set service keep alive
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RemoveServiceTask(), 600000L);
        } else {
            timer.cancel();
            timer = new Timer();
            timer.schedule(new RemoveServiceTask(), 600000L);
        }
        // A missing or empty action leaves only the timer restart and app list handling in effect.
        String action = intent.getStringExtra("service_action");
        Log.d(TAG, "onStartCommand action =   " + action);
        if (!TextUtils.isEmpty(action)) {
            try {
                // The backup directory is created before any action so zips and standbycurrent.dat
                // have somewhere to go.
                File bak = new File(logBackupDir);
                if (!bak.exists()) {
                    bak.mkdirs();
                }
                
                if ("dumphistory".equals(action)) {
                    Log.d(TAG, "onStartCommand ACTION_DUMP_HISTORY");
                    // Stored even when a dump is already queued; the task reads the field when it
                    // runs, so the latest start's flag wins.
                    canFeedBack = intent.getBooleanExtra("canfeedback", false);
                    // At most one MSG_DUMP_HISTORY waits in the queue; once handled, its thread
                    // runs under the lock and a new request can be queued.
                    if (messageHandler.hasMessages(MessageDispatchHandler.MSG_DUMP_HISTORY)) {
                        return START_STICKY;
                    }
                    messageHandler.sendEmptyMessage(MessageDispatchHandler.MSG_DUMP_HISTORY);

                } else if ("standbycurrent".equals(action)) {
                    Log.d(TAG, "onStartCommand ACTION_STANDBY_CURRENT");
                    canGetAndroidLog = intent.getBooleanExtra("cangetandroidlog", false);
                    // The record is read by StandbyCurrentTask when it runs, not copied into the
                    // message.
                    standbyInfo = (SuspendRecord) intent.getSerializableExtra("extraobject");
                    messageHandler.sendEmptyMessage(MessageDispatchHandler.MSG_STANDBY_CURRENT);

                } else if ("cpuexception".equals(action)) {
                    Log.d(TAG, "onStartCommand ACTION_CPU_EXCEPTION");
                    cpuExceptionInfo = (PowerEventRecord) intent.getSerializableExtra("extraobject");
                    messageHandler.sendEmptyMessage(MessageDispatchHandler.MSG_CPU_EXCEPTION);


                } else if ("savelog".equals(action)) {
                    Log.d(TAG, "onStartCommand ACTION_SAVE_LOG");
                    maxLogNum = intent.getIntExtra("extraobject", 0);
                    mpssNotSuspend = intent.getBooleanExtra("mpssNotSuspend", false);
                    canGetMinidump = intent.getBooleanExtra("cangetminidump", false);
                    logkitLogFlag = intent.getIntExtra("getOplusLogkitLogFlag", 0);

                    reason = intent.getIntExtra("reason", 0);
                    logkitDuration = intent.getIntExtra("logkitduration", 0);

                    // The template travels as message data and is unpacked again in handleMessage;
                    // without it SaveAndroidLogTask gets null and falls back to the logkit flag
                    // path.
                    Bundle bundle=intent.getExtras();
                    if(bundle!=null&&bundle.get("PowerLogTemplate")!=null){
                        Log.d(TAG,"PowerLogTemplate:"+((PowerLogTemplate)bundle.get("PowerLogTemplate")).toString());
                        Message message=messageHandler.obtainMessage(MessageDispatchHandler.MSG_SAVE_ANDROID_LOG);
                        message.setData(bundle);
                        messageHandler.sendMessage(message);
                    }else {
                        Log.d(TAG,"no bundle");
                        messageHandler.sendEmptyMessage(MessageDispatchHandler.MSG_SAVE_ANDROID_LOG);
                    }

                    // The normal power scene check is queued on the work thread only until it has
                    // run once; a screen on clears sceneChecked again.
                    if(!sceneChecked){
                        workHandler.sendEmptyMessage(WorkHandler.MSG_CHECK_NORMAL_POWER_USE);
                    }
                } else if ("getHighPowerScene".equals(action)) {
                    Log.d(TAG, "onStartCommand ACTION_GET_HIGH_POWER_SCENE");
                    highPowerScene = intent.getStringExtra("extraobject");
                    messageHandler.sendEmptyMessage(MessageDispatchHandler.MSG_HIGH_POWER_SCENE);

                } else if ("thermal_heat".equals(action)) {
                    // Each extra is stored in a field that ThermalHeatTask reads when building its
                    // names.
                    thermalExtra = intent.getStringExtra("extraobject");
                    cpuLoading = intent.getIntExtra("cpuLoading", 0);
                    thermalTemp = intent.getIntExtra("thermal_temp", 450);
                    thermalCurrent = intent.getIntExtra("thermal_current", 0);
                    thermalReason = intent.getIntExtra("thermal_reason", 999);
                    thermalUploadLog = intent.getBooleanExtra("thermal_uploadlog", false);
                    messageHandler.sendEmptyMessage(MessageDispatchHandler.MSG_GET_THERMAL_HEAT);

                }else if("dumppresentstats".equals(action)){
                    Log.d(TAG, "onStartCommand ACTION_DUMP_PRESENT_BATTERY_STATS");
                    // Like the history dump, a second request is dropped while one is still
                    // queued.
                    if (messageHandler.hasMessages(MessageDispatchHandler.MSG_DUMP_PRESENT_BATTERY_STATS)) {
                        return START_STICKY;
                    }
                    messageHandler.sendEmptyMessage(MessageDispatchHandler.MSG_DUMP_PRESENT_BATTERY_STATS);
                }
            } catch (Exception e) {
                // A bad extra, such as an object of the wrong type for a cast, is logged here and
                // the start still returns START_STICKY.
                e.printStackTrace();
                Log.d(TAG, "onStartCommand RuntimeException");
            }
        }
        return START_STICKY;
    }

    /**
     * Removes this service from the monitor's check list once the keep-alive delay has passed.
     */
    private class RemoveServiceTask extends TimerTask {
        @Override
        public void run() {
            // Leaving the check list signals that this service has no pending work.
            if (powerMonitorService != null) {
                powerMonitorService.removeTaskToCheckList(FeedBackBatteryStatsService.class.getSimpleName());
            }

            // Cancelling from inside the task stops the timer's thread, and purge drops the
            // cancelled task from its queue.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            Log.d(TAG, "RemoveServiceTimerTask");
        }
    }


    /**
     * Dumps the battery history and packs it into the backup folder.
     */
    private class DumpBatteryStatsTask implements Runnable {
        @Override
        public void run() {
            dumpBatteryStats(getLogDir());
        }

        /**
         * Runs under lock: dumps three batterystats variants and cpuinfo, optionally copies kernel
         * API files, waits, merges extra_log, zips the folder and decides between clean and
         * feedback handling, then prunes backups and rolls the id.
         */
        private void dumpBatteryStats(String path) {
            // Read before taking the lock, so a dump that waits on the lock uses the flag as it
            // was when the thread started.
            boolean sCanFeedBack = FeedBackBatteryStatsService.this.canFeedBack;

            synchronized (lock) {
                Log.d(TAG, "DumpBatteryStats to " + path);
                File log = new File(path);
                if (!log.exists()) {
                    log.mkdirs();
                }

                //check whether exists exceptionlog if true,when trigger feedback  log compression immediately
                hasAndroidLog = hasExceptionLog(log);
                Log.d(TAG, "dumpBatteryStatsLocked: " + " sCanFeedBack = " + sCanFeedBack + "; mHasAndroidLog = " + hasAndroidLog);

                // Semicolon-separated; parseDumpServiceCommands splits it into three commands,
                // each written to its own .txt file under path.
                String cmds= "dumpsys batterystats -c;dumpsys batterystats;dumpsys batterystats --oplusCheckin;";

                Log.d(TAG,"cmds:"+cmds);
                //parse  dump service
                ArrayList<DumpServiceUtil.DumpServiceCommand> cmdList=DumpServiceUtil.parseDumpServiceCommands(cmds);

                if(cmdList!=null&&cmdList.size()>0){
                    for(DumpServiceUtil.DumpServiceCommand cmd:cmdList){
                        Log.d(TAG,"exec cmd "+cmd.toString());
                        DumpServiceUtil.dumpService(cmd.serviceName,cmd.getArgs(),path+DumpServiceUtil.getDumpServiceSaveName(cmd.toString())+".txt");
                    }
                }


                // Paths of 90 characters or more are not written to sys.opm.logpath, so none of
                // these init services are started for them.
                if (path.length() < 90) {
                    SystemPropertiesHelper.setProperty("sys.opm.logpath", path);
                    SystemPropertiesHelper.setProperty("ctl.start", "logcatMainCacheForOpm");
                    SystemPropertiesHelper.setProperty("ctl.start", "catchBattertFccForOpm");
                    SystemPropertiesHelper.setProperty("ctl.start", "catchTopInfoForOpm");
                } else {
                    Log.d(TAG, "log path is too long");
                }

                FileOutputStream cpuInfoOutput = null;
                try {
                    // cpuinfo is dumped in-process into a timestamped file rather than through an
                    // init service.
                    cpuInfoOutput = new FileOutputStream(path + "/cpuinfo_" + dateFormat.format(new Date()) + ".txt");
                    Debug.dumpService("cpuinfo", cpuInfoOutput.getFD(), null);
                    Log.d(TAG, "dumpsys cpuinfo");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (cpuInfoOutput != null) {
                        try {
                            cpuInfoOutput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Kernel API files are copied only when the update config enables it.
                if (CustomLogUpdateHelper.getInstance(context).isCopyKernelApiDb()) {
                    copyKernelApiDb();
                }

                try {
                    // The zip below contains only what exists after this 5-second pause; files the
                    // started services write later are not in it.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                /**
                 * copy  extra info to temp log
                 */
                File destDir = new File("/data/oplus/psw/powermonitor");
                // Extra logs kept in the backup tree are copied into the live folder so they end
                // up in this zip.
                File extraInfoDir = new File("/data/oplus/psw/powermonitor_backup/extra_log");
                FileTools.copyFolder(extraInfoDir, destDir);

                // Defaults to "0" when no id has been stored; the value is replaced at the end of
                // the dump so the next zip gets a fresh one.
                String opmuuid = SystemPropertiesHelper.getStringProperty("persist.sys.oplus.opmuuid", "0");
                // Cancelled before zipping starts on the same folder.
                PreCompressionHelper.cancelPreCompressionJob(FeedBackBatteryStatsService.this.context);
                // Produces "POWER.BATTERYSTATS@<id>@<ota>@<time>.zip"; the "POWER.BATTERYSTATS@"
                // prefix is what deleteOldLogs matches on.
                String outputZipName =
                        "POWER.BATTERYSTATS" + "@" + opmuuid + "@" + otaVersion + "@" + dateFormat.format(new Date()) + ".zip";
                String zipPath = logBackupDir + outputZipName;
                // Neither flag set: zip and empty the folder. Otherwise, with OLC enabled the zip
                // is made without cleaning and OLC is raised; without it the folder is zipped and
                // emptied, the persist directory pruned to 7 and the zip copied there.
                if (!sCanFeedBack && !hasAndroidLog) {
                    copyLogs(path, zipPath);
                } else {
                    Log.d(TAG, "dumpBatteryStatsLocked: isEnableOlc "+CustomLogUpdateHelper.getInstance(context).isEnableOlc());

                    if (CustomLogUpdateHelper.getInstance(context).isEnableOlc()) {
                        // clean is false here, so the captured files stay in place after the zip
                        // is written.
                        copyLogsOptionallyClean(path, zipPath, false);

                        OlcHelper olcHelper =new OlcHelper();
                        olcHelper.addLogTypes(OlcHelper.parseLogTypes(CustomLogUpdateHelper.getInstance(context).getOlcExtraLogTypes()));
                        olcHelper.raiseDefault();
                    }else{
                        copyLogs(path, zipPath);
                        deleteOldLogs(persistLogDir, 7);
                        FileTools.copyFile(zipPath, persistLogDir + outputZipName);
                    }
                }
                Log.d(TAG, "DumpBatteryStats end ");
                // The backup limit comes from the update config, unlike the fixed 7 used for the
                // present stats dump.
                deleteOldLogs(logBackupDir, CustomLogUpdateHelper.getInstance(context).getMaxBackUpFileCountLimit());
                // The id is regenerated only after a full dump, so every zip made before it
                // carries the same id.
                String uuid = createFid();
                SystemPropertiesHelper.setProperty("persist.sys.oplus.opmuuid", uuid);
            }
        }

        /**
         * Checks only direct children, by substring: a folder such as "CPU_xyz@<time>" or
         * "Standby_120@<time>" makes it true; a missing folder or an unreadable listing gives
         * false.
         */
        private boolean hasExceptionLog(File logPath) {
            if (!logPath.exists()) {
                return false;
            } else {
                File[] logFiles = logPath.listFiles();
                if (logFiles != null) {
                    for (int i = 0; i < logFiles.length; i++) {
                        String logName = logFiles[i].getName();

                        if (logName.contains("Standby_") || logName.contains("CPU_") || logName.contains("HIGHPOWER_")) {
                            Log.d(TAG, "hasExceptionLog: " + "fileName = " + logName);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Copies .KernelAPI entries from the aee directory into logDir/aee_exp until the running
         * size passes the configured limit. With a limit of 100 and sizes 60 and 50, the first is
         * copied and the second pushes the total to 110, so the loop stops without copying it.
         */
        private void copyKernelApiDb() {
            Log.d(TAG, "copyKernelApiDb: start");
            File aeeDir = new File("/data/vendor/aee_exp");
            if (!aeeDir.exists()) {
                return;
            }

            File[] files = aeeDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".KernelAPI");
                }
            });
            if (files == null || files.length == 0) {
                Log.d(TAG, "copyKernelApiDb: no db file found.");
                return;
            }
            long totalSize = 0l;
            for (File file : files) {
                totalSize += FileTools.getFolderSize(file);
                if (totalSize > CustomLogUpdateHelper.getInstance(context).getKernelApiDbSizeLimit()) {
                    Log.d(TAG, "copyAeeDb: over size " + file.getName());
                    break;
                }

                FileTools.copyFolder(file, new File(logDir + "aee_exp" + File.separator + file.getName()));
            }
            Log.d(TAG, "copyKernelApiDb: end");
        }

        /**
         * Create THE FID
         */
        private String createFid() {
            String uuid = "";
            try {
                String tempStr = UUID.randomUUID().toString();
                String[] uuidSrt = tempStr.split("-");
                uuid = uuidSrt[0] + uuidSrt[1];
            } catch (Exception e) {
                Log.w(TAG, "createFID Exception");
            }
            return uuid;
        }
    }

    /**
     * Dumps the present battery stats into the backup folder.
     */
    private class DumpPresentStatsTask implements Runnable {
        @Override
        public void run() {
            dumpPresentBatteryStats(getLogDir());
        }

        /**
         * A lighter dump: only the checkin variant through one init service, then a 5-second wait,
         * a zip that empties the folder and pruning of backups to 7. A long path skips the init
         * service but still zips.
         */
        private void dumpPresentBatteryStats(String path) {
            synchronized (lock) {
                Log.d(TAG, "DumpPresentBatteryStats to " + path);
                File log = new File(path);
                if (!log.exists()) {
                    log.mkdirs();
                }
                if (path.length() < 90) {
                    SystemPropertiesHelper.setProperty("sys.opm.logpath", path);
                    SystemPropertiesHelper.setProperty("ctl.start", "dumpsysBatterystatsOplusCheckinForOpm");
                }

                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // No id segment, but the shared "POWER.BATTERYSTATS@" prefix makes these zips
                // count against the same pruning as the history dumps.
                String outputZipName = "POWER.BATTERYSTATS" + "@" + otaVersion + "@" + dateFormat.format(new Date()) + ".zip";
                String zipPath = logBackupDir + outputZipName;

                copyLogs(path, zipPath);
                Log.d(TAG, "DumpPresentBatteryStats end ");
                deleteOldLogs(logBackupDir, 7);
            }
        }

    }

    /**
     * Captures the android logs and starts the custom log capture if required.
     */
    private class SaveAndroidLogTask implements Runnable {
        /**
         * Null selects the logkit flag path for old versions; a template selects startCustomLog.
         */
        private PowerLogTemplate template=null;

        public SaveAndroidLogTask(PowerLogTemplate template) {
            this.template = template;
        }

        @Override
        public void run() {
            boolean logkitRunning = SystemPropertiesHelper.getBooleanProperty("persist.sys.assert.panic", false);
            Log.d(TAG, "SaveAndroidLogThreadRunnable run   mGetOplusLogkitLogFlag=" + logkitLogFlag + "  mLogCaptureDuration="
                    + logkitDuration + " mMaxLogNum=" + maxLogNum + " logkitRunning=" + logkitRunning);
            // Set back to "false" by the last line of run.
            SystemPropertiesHelper.setProperty("persist.sys.oplus.opm.logstart", "true");

            String parentDir = getLogDir() + "TempLog@" + dateFormat.format(new Date()) + "/";
            Log.d(TAG,"exist file counts:"+ FileTools.listFiles(getLogDir()).size());

            // Below version 300 the custom log is started from here; a template takes priority
            // over the logkit flags, and without either nothing is started.
            if(PolicyManager.getInstance().getPowerMonitorVersion() < 300) {
                if(template!=null){
                    startCustomLog(buildLogName(),template);
                }else if(logkitLogFlag > 0 && logkitDuration > 0){
                    startCaptureLogs(buildLogName(),logkitLogFlag);
                }
                Log.d(TAG,"it is old custom log entrance");
            }

            // On the first call lastCaptureTime becomes now, so the interval below is 0 and the ">
            // 0" test lets the first capture through.
            if(lastCaptureTime==0){
                lastCaptureTime=SystemClock.elapsedRealtime();
            }

            long interval=SystemClock.elapsedRealtime()-lastCaptureTime;
            Log.d(TAG,"interval "+interval);

            // The config gives seconds, so a value of 600 becomes 600000 ms; a second request
            // 300000 ms after the last capture returns here. lastCaptureTime is left unchanged, so
            // the window is measured from the last capture that ran.
            if(interval<=CustomLogUpdateHelper.getInstance(context).getMinCatSnapshotLogInterval()*1000L&&interval>0){
                Log.d(TAG,"give up");
                return;
            }

            lastCaptureTime=SystemClock.elapsedRealtime();

            getAndroidLog(parentDir, false);

            SystemPropertiesHelper.setProperty("ctl.start", "catchViolatorInfo");

            // 3 * 60 * 60 * 1000 = 10800000 ms, so the check runs only once the screen has been
            // off for more than three hours.
            if(screenOffTime > 0 && System.currentTimeMillis() - screenOffTime > 3 * 60 *60 * 1000
                    && !audioReasonUpdated){
                checkWakeLockAudio(parentDir);
                Log.d(TAG, "mAudioReasonUpdated true");
                audioReasonUpdated = true;
            }

            sendCatchLogBroadcast(parentDir);

            // With the modem bit set, the thread waits twice logkitDuration before the optional
            // forced modem crash; for 30 seconds that is 60000 ms.
            if (mpssNotSuspend) {
                if ((logkitLogFlag & 0x40) != 0) {  // modem log
                    sleepQuietly(logkitDuration * 2 * 1000);
                }
                //power_modem_log
                if(canGetMinidump){
                    Intent intent = new Intent("oplus.intent.action.FORCE_MODEM_CRASH");
                    intent.putExtra("cause", "for power consumption log.");
                    sendBroadcastAsUser(intent, UserHandle.CURRENT, "com.oplus.powermonitor.permission.POWER_MONITOR");
                }
            }

            SystemPropertiesHelper.setProperty("persist.sys.oplus.opm.logstart", "false");
        }


    }

    /**
     * An interrupt ends the wait early and is only logged.
     */
    private void sleepQuietly(int ms){
        try{
            Thread.sleep(ms);
        }catch(InterruptedException ie){
            Log.e(TAG,"sleep fail --- ");
        }
    }

    /**
     * Triggers a subsystem dump for a template whose dump config asks for one, on confidential
     * versions only, and not when full dump is on for a minidump-only template. A stored
     * version-10 template applies the interval limit. Recording or music playback skips the RPM
     * and audio DSP dumps, and toastStr is only logged.
     */
    private void triggerDumpAction(PowerLogTemplate logTemplate){
        if(!PowerLogTemplateManager.getInstance(this).isCanTriggerDump()){
           return;
        }
        /**
         * Trigger dump action
         */
        boolean normalPowerUseScene=false;
        String toastStr="no dump action";
        if(logTemplate==null){
            return;
        }
        // Both the dump type and the subsystem summary must be positive, otherwise only "no dump
        // action" is logged.
        if(logTemplate.getDumpConfig().triggerDumpType>0&&logTemplate.getDumpConfig().subsystemAbnormalStateSummary>0){
                if(!FeatureUtils.isConfidentialVersion()) {
                    toastStr="exit for version not match"+":"+1;
                }else if(SystemPropertiesHelper.getIntProperty("persist.sys.dump",0)==1&&logTemplate.getDumpConfig().onlyMiniDump){
                    toastStr="require minidump but fulldump is on,give up";
                }else{
                    PowerLogTemplate lastTemplate= PowerLogTemplateManager.getInstance(this).loadActionTemplate();
                    // Only a stored template with version code 10 is used for rate limiting; any
                    // other or none falls to the unlimited branch below.
                    if(lastTemplate!=null&&lastTemplate.getVersionCode()==10){
                        Log.d(TAG,"get last "+"PowerLogTemplate"+" action:"+lastTemplate);
                        long lastTriggerDumpTime=lastTemplate.getDumpConfig().lastTriggerEventTime;
                        Log.d(TAG,"interval:"+((SystemClock.elapsedRealtime()-lastTriggerDumpTime)/1000)+" seconds");
                        long interval=lastTemplate.getDumpConfig().maxTriggerDumpInterval*1000L;
                        // Math.abs counts a stored time that is later than the current
                        // elapsedRealtime as elapsed too. For example, stored 500000 and now
                        // 100000 gives 400000, which is compared with maxTriggerDumpInterval * 1000.
                        if(Math.abs(SystemClock.elapsedRealtime()-lastTriggerDumpTime)>interval){
                            // The new time is stored before any dump is attempted, so the next
                            // interval counts from now even if RPM is unavailable or the scene is
                            // normal.
                            logTemplate.getDumpConfig().lastTriggerEventTime=SystemClock.elapsedRealtime();
                            PowerLogTemplateManager.getInstance(this).saveActionTemplate(logTemplate);

                            boolean playingMusic= PowerMonitorAudioHelper.isAudioPlaying(context);
                            boolean isRecording=PowerMonitorAudioHelper.isAudioRecording(context);
                            // Recording alone marks the scene as normal; otherwise music playback
                            // decides.
                            if(isRecording){
                                normalPowerUseScene=true;
                            }else{
                                normalPowerUseScene=playingMusic;
                            }

                            if(RpmManager2.isAvailable()&&!normalPowerUseScene){
                                    // The trigger_dump property is true only around the
                                    // RpmManager2 call and is set back to false right after it.
                                    SystemPropertiesHelper.setProperty("sys.oplus.rpmh.trigger_dump",String.valueOf(true));

                                    int res = RpmManager2.triggerDump(logTemplate.getDumpConfig().triggerDumpType);
                                    Log.d(TAG,"res:"+res);
                                    SystemPropertiesHelper.setProperty("sys.oplus.rpmh.trigger_dump",String.valueOf(false));
                            }
                            // Type 3 also dumps the audio DSP, under the same normal-scene rule.
                            if(logTemplate.getDumpConfig().triggerDumpType==3&&!normalPowerUseScene){
                                PowerMonitorAudioHelper.triggerAudioDspDump(context);
                            }

                            toastStr="normalPowerUseScene:"+normalPowerUseScene;
                        }else{
                            toastStr="interval limit";
                        }
                    }else{
                        // Without a usable stored template the same steps run with no interval
                        // check, and this template becomes the stored one.
                        logTemplate.getDumpConfig().lastTriggerEventTime=SystemClock.elapsedRealtime();
                        PowerLogTemplateManager.getInstance(this).saveActionTemplate(logTemplate);

                        boolean playingMusic= PowerMonitorAudioHelper.isAudioPlaying(context);
                        boolean isRecording=PowerMonitorAudioHelper.isAudioRecording(context);
                        if(isRecording){
                            normalPowerUseScene=true;
                        }else{
                            normalPowerUseScene=playingMusic;
                        }
                        if(RpmManager2.isAvailable()&&!normalPowerUseScene){
                            SystemPropertiesHelper.setProperty("sys.oplus.rpmh.trigger_dump",String.valueOf(true));
                            int res = RpmManager2.triggerDump(logTemplate.getDumpConfig().triggerDumpType);
                            Log.d(TAG,"res:"+res);
                            SystemPropertiesHelper.setProperty("sys.oplus.rpmh.trigger_dump",String.valueOf(false));
                        }

                        if(logTemplate.getDumpConfig().triggerDumpType==3&&!normalPowerUseScene){
                            PowerMonitorAudioHelper.triggerAudioDspDump(context);
                        }

                        toastStr="normalPowerUseScene:"+normalPowerUseScene;
                    }
                }
        }

        Log.d(TAG,toastStr);
    }

    /**
     * Builds the CMD 1 capture intent for CustomLogManagerService from the template; the service
     * is started only when the template's duration is positive, though the dump trigger above runs
     * either way.
     */
    private void startCustomLog(String logName,PowerLogTemplate logTemplate){
        if(logTemplate==null){
            return;
        }
        // The same permission is checked again inside triggerDumpAction.
        if(PowerLogTemplateManager.getInstance(this).isCanTriggerDump()){
            triggerDumpAction(logTemplate);
        }

        Intent captureLog = new Intent();
        captureLog.putExtra("CMD",1);
        captureLog.putExtra("eventTime",SystemClock.elapsedRealtime());

        int logType=logTemplate.getLogType();
        // Clearing bit 0x40 removes only the modem log: a log type of 0x41 becomes 0x01.
        if(!PowerLogTemplateManager.getInstance(this).isCanGetModemLog()){
           // drop the modem log flag
           logType&=(~0x40);
        }
        captureLog.putExtra("logtype",logType);
        captureLog.putExtra("duration",logTemplate.getDuration());
        captureLog.putExtra("name",logName);
        if(logTemplate.getCmdsOnStart()!=null){
            captureLog.putExtra("cmdsOnStart",logTemplate.getCmdsOnStart());
        }
        if(logTemplate.getCmdsOnStop()!=null) {
            captureLog.putExtra("cmdsOnStop", logTemplate.getCmdsOnStop());
        }

        // A negative channel is sent as 0, so the extra is always present.
        if(logTemplate.getFeedbackChannel()>=0){
            Log.d(TAG,"feedBackChannel "+logTemplate.getFeedbackChannel());
            captureLog.putExtra("feedBackChannel",logTemplate.getFeedbackChannel());
        }else{
            int feedBackChannel=0;
            Log.d(TAG,"feedBackChannel "+feedBackChannel);
            captureLog.putExtra("feedBackChannel",feedBackChannel);
        }

        captureLog.setClass(this, CustomLogManagerService.class);
        Bundle bundle=new Bundle();
        bundle.putParcelable("PowerLogTemplate",logTemplate);

        captureLog.putExtra("ExtraInfo",bundle);
        if(logTemplate.getDuration()>0){
            startServiceAsUser(captureLog, UserHandle.CURRENT);
            Log.d(TAG, "startCaptureLogsV2 name=" + logName+ " logType=" + logType+"; "+
                    "powerLogTemplate="+logTemplate.toString());
        }

    }

    /**
     * Legacy capture intent built from the logkit fields; the shown caller passes logkitLogFlag as
     * sequence, so logtype and sequence carry the same value.
     */
    private void startCaptureLogs(String logName, int sequence) {
        Intent captureLog = new Intent();
        captureLog.putExtra("CMD", 1);
        captureLog.putExtra("eventTime", SystemClock.elapsedRealtime());
        captureLog.putExtra("logtype", logkitLogFlag);
        captureLog.putExtra("duration", logkitDuration);
        captureLog.putExtra("name", logName);
        captureLog.putExtra("sequence", sequence);
        Log.d(TAG, "feedBackChannel 0");
        captureLog.putExtra("feedBackChannel", 0);
        captureLog.setClass(this, CustomLogManagerService.class);
        startServiceAsUser(captureLog, UserHandle.CURRENT);
        Log.d(TAG, "startCaptureLogsV2 name=" + logName + ";flag=" + sequence);
    }

    /**
     * Example: reason 5 gives "PowerMonitor_5@" followed by getTimestamp's yyyy_MMdd_HHmmss text.
     */
    private String buildLogName() {
        String reasonPart = "_" + reason;
        String timePart = "@" + getTimestamp();
        return "PowerMonitor" + reasonPart + timePart;
    }

    private void copyLogs(String logPath, String newPath) {
        copyLogsOptionallyClean(logPath, newPath, true);
    }

    /**
     * Zips logPath to newPath; an IOException is only printed, and with clean set the folder's
     * children are deleted afterwards in either case.
     */
    private void copyLogsOptionallyClean(String logPath, String newPath, boolean clean) {
        try {
            FileTools.zipDirectory(logPath, newPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // delete files
        if (clean) {
            // Only the children are removed; the folder itself stays for the next capture.
            File file = new File(logPath);
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                FileTools.deleteRecursively(f);
            }
        }
    }

    /**
     * Creates the folder, adds media data in the music scene, starts the fixed set of init
     * captures and three in-process dumps, then records isStart in hasAndroidLog. A path of 90
     * characters or more gets only the folder and the media step.
     */
    private void getAndroidLog(String path, boolean isStart) {
        Log.i(TAG, "getAndroidLog to " + path);
        // The /data/debugging check only logs; capture proceeds either way.
        if (!new File("/data/debugging").exists()) {
            Log.d(TAG, "/data/debugging not exists");
        }

        File log = new File(path);
        if (!log.exists()) {
            log.mkdirs();
        }

        // In the music scene prepareLogPath also sets sys.opm.logpath and starts the media dump,
        // so that dump is requested twice for short paths.
        if (SystemPropertiesHelper.getBooleanProperty("sys.oplus.music.scene", false)) {
            prepareLogPath(path);
        }

        if (path.length() < 90) {
            try {
                SystemPropertiesHelper.setProperty("sys.opm.logpath", path);
                SystemPropertiesHelper.setProperty("ctl.start", "opmgetdmesg");
                SystemPropertiesHelper.setProperty("ctl.start", "opmgetps");
                SystemPropertiesHelper.setProperty("ctl.start", "qrtrlookupforopm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysSuspendControl");
                SystemPropertiesHelper.setProperty("ctl.start", "logcatMainCacheForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "logcatRadioCacheForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "logcatEventCacheForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "catchBinderInfoForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysSensorserviceForOpm");
                //catchBattery
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysBatterystatsCheckinForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysBatterystatsForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysBatterystatsOplusCheckinForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysHansHistoryForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysMediaForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "catchClockForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "catchInterruptsInfoForOpm");

                //catchOthers
                dumpServices("dumpsys power_monitor call suspend_control", path);
                dumpServices("dumpsys secure_element", path);
                dumpServices("dumpsys wifip2p", path);

            } catch (Exception e) {
            }
        } else {
            Log.i(TAG, "logPath is too long");
        }
        // Written under lock so it does not change while DumpBatteryStatsTask is deciding between
        // its branches.
        synchronized (lock) {
            hasAndroidLog = isStart;
        }
    }

    /**
     * Template variant used for standby captures: it applies the template's start properties and
     * start commands instead of the fixed service list; a null template leaves only the folder,
     * the media step and the log path.
     */
    private void getAndroidLogWithTemplate(String path, boolean isStart,PowerLogTemplate logTemplate) {
        Log.i(TAG, "getAndroidLog to " + path + " logTemplate:"+(logTemplate!=null?logTemplate.toString():"null"));
        if (!new File("/data/debugging").exists()) {
            Log.d(TAG, "/data/debugging not exists");
        }

        File log = new File(path);
        if (!log.exists()) {
            log.mkdirs();
        }

        if (SystemPropertiesHelper.getBooleanProperty("sys.oplus.music.scene", false)) {
            prepareLogPath(path);
        }
        if (path.length() < 90) {
            try {
                SystemPropertiesHelper.setProperty("sys.opm.logpath", path);
                if(logTemplate!=null){
                    PropertySetHelper.applySystemProperties(logTemplate.getSetPropsOnStart());
                    dumpServices(logTemplate.getCmdsOnStart(),path);
                }
            } catch (Exception e) {
            }
        } else {
            Log.i(TAG, "logPath is too long");
        }
        synchronized (lock) {
            hasAndroidLog = isStart;
        }
    }

    /**
     * Splits a semicolon-separated command string and dumps each service into logPath, which must
     * end with "/"; null or "" does nothing.
     */
    private void dumpServices(String cmdLines,String logPath){
        Log.d(TAG,"dump services: cmds:"+cmdLines);
        if(cmdLines==null||"".equals(cmdLines)){
            return;
        }
        ArrayList<DumpServiceUtil.DumpServiceCommand> commandList= DumpServiceUtil.parseDumpServiceCommands(cmdLines);
        if(commandList!=null&&commandList.size()>0){
            for(DumpServiceUtil.DumpServiceCommand cmd:commandList){
                Log.d(TAG,"exec cmd "+cmd.toString());
                // Example: service "wifip2p" becomes dumpsys_wifip2p_<current time>.txt.
                String fileName="dumpsys_"+cmd.serviceName+"_"+ CustomLogUtils.formatCurrentTime()+".txt";
                DumpServiceUtil.dumpService(cmd.serviceName,cmd.getArgs(),logPath+fileName);
            }
        }
    }

    private void logBrightness(String path) {
        // Mode defaults to manual when unset; brightness stays -1 if the getInt call throws
        // because the setting is missing. Both are only logged.
        int brightnessMode = android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        int curBrightness = -1;
        try {
            curBrightness = android.provider.Settings.System.getInt(getContentResolver(), "screen_brightness");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "brightnessMode = " + brightnessMode + ";curBrightness = " + curBrightness);
    }

    /**
     * Asks an init service for CPU frequency data; paths of 90 characters or more are skipped.
     */
    private void setCpuFreqLog(String path) {
        if (path.length() < 90) {
            SystemPropertiesHelper.setProperty("sys.opm.logpath", path);
            SystemPropertiesHelper.setProperty("ctl.start", "opmgetcpufreq");
        }
    }

    private void setSystraceLog(String path) {
        if (path.length() < 90) {
            SystemPropertiesHelper.setProperty("sys.opm.logpath", path);
            // A systrace duration of "5" is written before the start request.
            SystemPropertiesHelper.setProperty("sys.opm.systrace.duration", "5");
            SystemPropertiesHelper.setProperty("ctl.start", "opmgetsystrace");
        }
    }

    /**
     * Unlike the other helpers, the log path property is set even for long paths; only the media
     * dump start is guarded by length. Silence state and music volume are written to logcat.
     */
    private void prepareLogPath(String path) {
        SystemPropertiesHelper.setProperty("sys.opm.logpath", path);

        if(path.length()<90){
            SystemPropertiesHelper.setProperty("ctl.start", "dumpsysMediaForOpm");
        }else{
            Log.i(TAG, "logPath is too long");
        }

        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            Log.i(TAG, "isSilence = " + audioManager.getParameters("get_silence")
                    + ";currentMediaLevel = " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Tells other modules where this capture lives, only when the update config allows it;
     * receivers need the power monitor permission.
     */
    private void sendCatchLogBroadcast(String path) {
        if(CustomLogUpdateHelper.getInstance(context).isEnableInformOtherModulesCatchLog()){
            Intent catchLogIntent = new Intent("oplus.intent.action.POWER_MONITOR_CATCH_LOG");
            catchLogIntent.putExtra("path", path);
            sendBroadcastAsUser(catchLogIntent, UserHandle.CURRENT, "com.oplus.powermonitor.permission.POWER_MONITOR");
        }
    }

    /**
     * Finds the first dumpsys_power* file in the capture folder and scans its Wake Locks section
     * for AudioIn locks held two hours or more by a uid whose package type is whitelisted; each
     * such line sends a music scene.
     */
    private void checkWakeLockAudio(String path) {
        File path2 = new File(path);
        if (!path2.exists()) {
            return;
        }
        File dumpsysFile = null;
        File logFiles[] = path2.listFiles();
        if (logFiles != null){
            for (File file : logFiles) {
                if (file.getName().startsWith("dumpsys_power")) {
                    dumpsysFile = file;
                    break;
                }
            }
            if (dumpsysFile != null) {
                FileInputStream fis = null;
                InputStreamReader isReader = null;
                BufferedReader br = null;
                try {
                    fis = new FileInputStream(dumpsysFile);
                    isReader = new InputStreamReader(fis);
                    br = new BufferedReader(isReader);
                    String lineStr;
                    boolean isWakeLocks = false;
                    // The section starts at a line beginning "Wake Locks" and ends at the first
                    // empty line after it.
                    while ((lineStr = br.readLine()) != null) {
                        if (lineStr.startsWith("Wake Locks")) {
                            isWakeLocks = true;
                            continue;
                        }

                        if (isWakeLocks) {
                            if (lineStr.isEmpty()) {
                                isWakeLocks = false;
                                break;
                            }

                            if (lineStr.contains("AudioIn") && lineStr.contains("WorkSource")) {
                                String itemsList[] = lineStr.split("\\s+");
                                int acqInHour = 0;
                                int uid = 0;
                                for (String s : itemsList) {
                                    if (s.contains("ACQ")) {
                                        // A token such as "ACQ=-2h5m0s" splits on "-" into "ACQ="
                                        // and "2h5m0s"; the digits before "h" give 2 hours, and a
                                        // token with no hours part leaves 0.
                                        String hour = s.split("-")[1];
                                        int m = hour.indexOf("h");
                                        if (m > 0) {
                                            acqInHour = Integer.parseInt(hour.substring(0, m));
                                        }
                                    } else if (s.contains("WorkSource")) {
                                        // A token "WorkSource{10123}" gives the inner text
                                        // "10123", longer than 3 characters, so uid becomes 10123.
                                        String idInfo = s.substring(s.indexOf("{") + 1, s.indexOf("}"));
                                        if (idInfo.length() > 3) {
                                            String id = idInfo.split(" ")[0];
                                            uid = Integer.parseInt(id);
                                        }
                                    }
                                }

                                // Every qualifying line sends its own broadcast, so several
                                // matches mean several scene intents.
                                if (acqInHour >= 2) {
                                    if (uid != 0 && hasPowerWhitelistUid(uid)) {
                                        sendPowerScene();
                                    }
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isReader != null) {
                        try {
                            isReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * A uid can map to several packages; a type of 1 or 17 on any of them is enough, and an
     * unknown uid returns false.
     */
    private boolean hasPowerWhitelistUid(int uid){
        PackageManager packageManager = getPackageManager();
        String[] packages = packageManager.getPackagesForUid(uid);
        if (packages == null) {
            return false;
        }
        for (String packageName: packages){
            int types = appChecker.getTypeForPackage(packageName);
            if (types == 1 ||types == 17) {
                return true;
            }
        }
        return false;
    }

    static String getHighPowerScene(){
        return highPowerScene;
    }

    /**
     * Deletes depth-first so directories are empty when their own delete runs; null or missing
     * files are ignored.
     */
    private void deleteFileRecursively(File file) {
        if (file != null && file.exists()) {
            if (!file.isFile()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteFileRecursively(child);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Runs on the main thread straight from the handler, five minutes after a standby broadcast.
     * When logDir is non-empty and midasdb.zip exists, each entry ending in "obrain.db" is
     * extracted to logDir/obrain.db, with later matches overwriting earlier ones.
     */
    private void copyMidasDb() {
        // Locks on the class object, not on lock, so it does not wait for a running battery stats
        // dump.
        synchronized (FeedBackBatteryStatsService.class) {
            File logFolder = new File(logDir);
            if (logFolder.exists()) {
                String[] strings = logFolder.list();
                if (strings != null && strings.length != 0) {
                    File midasDataDir = new File("/data/oplus/psw/powermonitor/app_midas/midasdb.zip");
                    if (midasDataDir.exists()) {
                        ZipFile zipFile = null;
                        try {
                            zipFile = new ZipFile(midasDataDir);
                            Enumeration enumeration = zipFile.entries();
                            while (enumeration.hasMoreElements()) {
                                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                                Log.d(TAG, "entry name is " + zipEntry.getName());
                                if (zipEntry.getName() != null && zipEntry.getName().endsWith("obrain.db")) {
                                    InputStream inputStream = null;
                                    FileOutputStream out = null;
                                    try {
                                        File f = new File(logDir + "obrain.db");
                                        if (!f.exists()) {
                                            f.createNewFile();
                                        }
                                        out = new FileOutputStream(f);
                                        inputStream = zipFile.getInputStream(zipEntry);
                                        // Copies in 1024-byte chunks until read returns -1.
                                        byte buffer[] = new byte[1024];
                                        int realLength;
                                        while ((realLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                            out.write(buffer, 0, realLength);
                                        }
                                        out.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (out != null) {
                                            try {
                                                out.flush();
                                                out.close();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            }
                            // The app_midas folder is removed after the loop whether or not any
                            // entry matched; an exception while opening or reading the zip skips
                            // this delete.
                            deleteFileRecursively(new File("/data/oplus/psw/powermonitor/app_midas"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (zipFile != null) {
                                try {
                                    zipFile.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "File " + midasDataDir.getAbsolutePath() + " not exists!");
                    }
                }
            }
        }
    }

    /**
     * Captures logs for a CPU exception.
     */
    private class CpuExceptionTask implements Runnable {

        @Override
        public void run() {
            // Does nothing without a record; the "CPU_" folder prefix is what hasExceptionLog
            // later looks for.
            if (cpuExceptionInfo != null) {
                String parentDir = getLogDir() + "CPU_" + cpuExceptionInfo.getName() + "@" + dateFormat.format(new Date()) + "/";
                getAndroidLog(parentDir, true);
                // getAndroidLog has already set sys.opm.logpath to this folder, so only the
                // top-info service needs starting.
                if (parentDir.length() < 90) {
                    SystemPropertiesHelper.setProperty("ctl.start", "catchTopInfoForOpm");
                } else {
                    Log.i(TAG, "logPath is too long");
                }
            }
        }
    }

    /**
     * Saves the standby current record and captures the standby logs.
     */
    private class StandbyCurrentTask implements Runnable {

        @Override
        public void run() {
            // The record is appended to standbycurrent.dat even when android logs are not allowed.
            if (standbyInfo != null) {
                saveStandbyCurrent(standbyInfo.toString());
            }
            if (canGetAndroidLog && standbyInfo != null) {
                String path = getLogDir() + "Standby_" + standbyInfo.getReason();
                if (standbyInfo.getRemark() != null && !"".equals(standbyInfo.getRemark())) {
                    String standbyRemark = standbyInfo.getRemark();
                    // The regex matches a single backslash, so "a\b" becomes "a_b".
                    standbyRemark = standbyRemark.replaceAll("\\\\","_");
                    // A remark longer than 30 characters is cut to its first 29: substring(0, 29).
                    if (standbyRemark.length() > 30) {
                        standbyRemark = standbyRemark.substring(0, 30 - 1);
                    }

                    path += "_" + standbyRemark;
                }
                String parentDir = path + "@" + dateFormat.format(new Date()) + "/";

                // Template -2 replaces the fixed capture list when present.
                PowerLogTemplate logTemplate=PowerLogTemplateManager.getInstance(context).findActionTemplate(-2);
                if(logTemplate!=null){
                    getAndroidLogWithTemplate(parentDir,true,logTemplate);
                }else{
                    getAndroidLog(parentDir, true);
                }

                // isStandbyCode runs only when the panic property is true, so its QXDM stop
                // broadcast for reasons 120 and 141 also depends on it.
                if (SystemPropertiesHelper.getBooleanProperty("persist.sys.assert.panic", false) && isStandbyCode(standbyInfo.getReason())) {
                    String qxdmLog = "Standby_" + standbyInfo.getReason();
                    if (!SystemPropertiesHelper.getStringProperty("persist.sys.log.user", "0").equals("0")) {
                        qxdmLog = getString(R.string.standby_log_notice) + qxdmLog;
                    }
                }
                //standby location
                String cmds="dumpsys location;dumpsys bluetooth_manager;dumpsys deviceidle";
                dumpServices(cmds,parentDir);
                SystemPropertiesHelper.setProperty("ctl.start", "tranferPowerRelated");
                // Third-party logs are collected only when the update config turns them on.
                if(CustomLogUpdateHelper.getInstance(context).isThirdPartLogOn()){
                    Log.d(TAG, "stopCollector: sending MoveXlogBroadCast");
                    moveXlog();
                    copyThirdPartLog();
                }
            }
        }

        //Save the information of the standbycurrent.dat
        private void saveStandbyCurrent(String msg) {
            File bak = new File(logBackupDir);
            if (!bak.exists()) {
                bak.mkdirs();
            }
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(logBackupDir + "standbycurrent" + ".dat", true);//append
                fileWriter.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reasons 120 and 141 also stop and post the QXDM log
        private boolean isStandbyCode(int type){
            if (type == 120 || type == 141) {
                sendQxdmStopAndPostLog();
            }
            return type != 1 && type != 2;
        }

        private void copyThirdPartLog(){
            Log.d(TAG, "copyThirdPartLog");
            // Points sys.opm.logpath at a fixed ThirdPartLog folder under logDir, replacing the
            // standby folder set earlier.
            SystemPropertiesHelper.setProperty("sys.opm.logpath", "/data/oplus/psw/powermonitor/ThirdPartLog");
            SystemPropertiesHelper.setProperty("ctl.start", "catchWXlogForOpm");
            SystemPropertiesHelper.setProperty("ctl.start", "catchQQlogForOpm");

        }
        private void sendQxdmStopAndPostLog() {
            Intent intent = new Intent("android.intent.action.QxdmStopAndPostLog");
            // The log type is sent as the string "140", whatever the triggering reason was.
            intent.putExtra("logtype", "140");
            intent.putExtra("logdesc", "Standby");
            sendBroadcastAsUser(intent, UserHandle.CURRENT, "com.oplus.powermonitor.permission.POWER_MONITOR");
        }


        public void moveXlog(){
            // setPackage limits delivery to that single fixed package, and no permission is
            // required.
            Intent intent =new Intent();
            intent.setPackage("com.tencent.mm");
            intent.setAction("wechat.shell.MOVE_XLOG");
            context.sendBroadcast(intent);
        }
    }


    /**
     * Builds a HEAT_ folder named from the thermal fields, starts CPU frequency, media, top and
     * surface captures plus the android logs, waits 5 seconds, copies thermalstats.bin in, zips
     * into thermalBackupDir and empties the folder, then optionally copies the zip to
     * thermalCopyDir; both directories are pruned to 7.
     */
    private class ThermalHeatTask implements Runnable {

        @Override
        public void run() {
            String logDirThermalHeat = thermalDir + "HEAT_" + Integer.toString(thermalReason)
                    + "_" + Integer.toString(cpuLoading)
                    + "_" + Integer.toString(thermalTemp)
                    + "_" + Integer.toString(thermalCurrent)
                    + "_" + thermalExtra
                    + "@" + dateFormat.format(new Date()) + "/";
            File logDirtWistdaysHeat = new File(logDirThermalHeat);
            if (!logDirtWistdaysHeat.exists()) {
                logDirtWistdaysHeat.mkdirs();
            }
            // Each helper sets sys.opm.logpath itself, so the order of these calls changes nothing
            // about the target folder.
            setCpuFreqLog(logDirThermalHeat);
            prepareLogPath(logDirThermalHeat);
            logBrightness(logDirThermalHeat);
            if (logDirThermalHeat.length() < 90) {
                SystemPropertiesHelper.setProperty("sys.opm.logpath", logDirThermalHeat);
                SystemPropertiesHelper.setProperty("ctl.start", "catchTopInfoForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysSurfaceFlingerForOpm");
            }
            getAndroidLog(logDirThermalHeat, true);
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied after the 5-second pause and before zipping, so the stats file is inside the
            // archive.
            FileTools.copyFile("/data/system/thermalstats.bin", logDirThermalHeat + "thermalHeat.bin");
            String opmuuid = SystemPropertiesHelper.getStringProperty("persist.sys.oplus.opmuuid", "0");

            String outputZipName =
                    "HEAT_" + Integer.toString(thermalReason)
                            + "_" + Integer.toString(thermalTemp)
                            + "_" + thermalExtra
                            + "_" + opmuuid + "@" + otaVersion + "@" + dateFormat.format(new Date()) + ".zip";
            String zipPath = thermalBackupDir + outputZipName;
            copyLogs(logDirThermalHeat, zipPath);
            // The copy directory is pruned before the new zip arrives; thermalCopyDir is the same
            // path as thermalDir.
            deleteOldLogs(thermalCopyDir, 7);
            if (thermalUploadLog) {
                FileTools.copyFile(zipPath, thermalCopyDir + outputZipName);
            }
            deleteOldLogs(thermalBackupDir, 7);
        }
    }

    /**
     * Captures logs for a high power scene.
     */
    private class HighPowerSceneTask implements Runnable {

        /**
         * Captures into a HIGHPOWER_<scene>@<time> folder, adding a 5-second systrace to the usual
         * set; nothing is zipped here, and the folder later sends the battery stats dump down its
         * feedback branch.
         */
        @Override
        public void run() {
            String path = getLogDir() + "HIGHPOWER_" + getHighPowerScene();
            String parentDir = path + "@" + dateFormat.format(new Date()) + "/";
            File log = new File(parentDir);
            if (!log.exists()) {
                log.mkdirs();
            }

            setCpuFreqLog(parentDir);
            prepareLogPath(parentDir);
            logBrightness(parentDir);
            setSystraceLog(parentDir);

            if (parentDir.length() < 90) {
                SystemPropertiesHelper.setProperty("sys.opm.logpath", parentDir);
                SystemPropertiesHelper.setProperty("ctl.start", "catchTopInfoForOpm");
                SystemPropertiesHelper.setProperty("ctl.start", "dumpsysSurfaceFlingerForOpm");
            }
            getAndroidLog(parentDir, true);
        }
    }


    /**
     * Dispatches the service actions to worker threads.
     */
    private class MessageDispatchHandler extends Handler {
        // Save the android log,  such as logcatcher,   qxdm log, tcpdump
        private static final int MSG_SAVE_ANDROID_LOG = 0x06;
        // Standby current
        private static final int MSG_STANDBY_CURRENT = 0x04;
        private static final int MSG_DUMP_PRESENT_BATTERY_STATS = 0x09;
        private static final int MSG_CHECK_NAVIGATION_SCENE = 0x0A;
        //midas db copy
        private static final int MSG_COPY_MIDAS_DB = 0x0B;
        // Dump the battery history information into the powermonitor_backup folder
        private static final int MSG_DUMP_HISTORY = 0x02;
        // Save the scene for high power
        private static final int MSG_HIGH_POWER_SCENE = 0x07;
        // Save the scene for CPU loading
        private static final int MSG_CPU_EXCEPTION = 0x05;
        private static final int MSG_GET_THERMAL_HEAT = 0x08;

        @Override
        public void handleMessage(Message msg) {
            Thread threadTask;
            switch (msg.what) {
                case MSG_CHECK_NAVIGATION_SCENE:
                    threadTask = new Thread(navigationScenes.mCheckNavigationSceneThreadRunnable, "check_navigation_scene");
                    break;
                case MSG_DUMP_HISTORY:
                    threadTask = new Thread(new DumpBatteryStatsTask(), "dump_battery_stats");
                    break;
                case MSG_SAVE_ANDROID_LOG:
                    PowerLogTemplate logTemplate=null;
                    Bundle  bundle=msg.getData();
                    if(bundle!=null&&bundle.get("PowerLogTemplate")!=null){
                        logTemplate =(PowerLogTemplate) bundle.get("PowerLogTemplate");
                        Log.d(TAG,"PowerLogTemplate:"+logTemplate.toString());
                    }
                    threadTask = new Thread(new SaveAndroidLogTask(logTemplate), "save_android_log");
                    break;
                case MSG_STANDBY_CURRENT:
                    // Asks the obrain package to save its database under logDir, then schedules
                    // the copy 5 * 60 * 1000 = 300000 ms later.
                    Intent intent=new Intent("oplus.intent.action.ACTION_OPLUS_POWER_MIDAS_DB_SAVED");
                    intent.putExtra("path",getLogDir());
                    intent.setPackage("com.oplus.obrain");
                    context.sendBroadcast(intent,"oplus.permission.OPLUS_COMPONENT_SAFE");
                    sendEmptyMessageDelayed(MSG_COPY_MIDAS_DB, 5 * 60 * 1000);
                    threadTask = new Thread(new StandbyCurrentTask(), "dump_standby_current");
                    break;
                case MSG_CPU_EXCEPTION:
                    threadTask = new Thread(new CpuExceptionTask(), "dump_cpu_exception");
                    break;
                case MSG_GET_THERMAL_HEAT:
                    threadTask = new Thread(new ThermalHeatTask(), "get_thermal_heat_scene");
                    break;
                case MSG_HIGH_POWER_SCENE:
                    threadTask = new Thread(new HighPowerSceneTask(), "get_high_power_scene");
                    break;
                case MSG_DUMP_PRESENT_BATTERY_STATS:
                    threadTask = new Thread(new DumpPresentStatsTask(), "dump_present_battery_stats");
                    break;
                case MSG_COPY_MIDAS_DB:
                    copyMidasDb();
                    return;
                default:
                    return;

            }
            threadTask.start();
        }
    }

    class ScreenReceiver extends BroadcastReceiver{
        final FeedBackBatteryStatsService service = FeedBackBatteryStatsService.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG,"onReceive action:"+action);
            if("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(action)){
                Log.d(TAG,"start check rom update ");
                // Posted to the work thread with no delay, so the rom update check runs off the
                // main thread.
                workHandler.postDelayed(new FeedbackBatteryStatsRunnable(this, context), 0);
            }else if(Intent.ACTION_SCREEN_ON.equals(action)){
                // Screen on starts a new cycle: both once-per-cycle flags are cleared and pending
                // scene checks are cancelled.
                sceneChecked = false;
                audioReasonUpdated = false;
                if(messageHandler.hasMessages(MessageDispatchHandler.MSG_CHECK_NAVIGATION_SCENE)){
                    messageHandler.removeMessages(MessageDispatchHandler.MSG_CHECK_NAVIGATION_SCENE);
                }
                if(workHandler.hasMessages(WorkHandler.MSG_CHECK_NORMAL_POWER_USE)){
                    workHandler.removeMessages(WorkHandler.MSG_CHECK_NORMAL_POWER_USE);
                }
            }else if(Intent.ACTION_SCREEN_OFF.equals(action)){
                // Screen off records the time for the 3-hour audio check and schedules the
                // navigation check after the configured delay, skipping it when the delay is 0 or
                // negative.
                screenOffTime = System.currentTimeMillis();
                long delay = CustomLogUpdateHelper.getInstance(context).getNavigationSceneCheckDelay();
                if(delay > 0){
                    messageHandler.sendEmptyMessageDelayed(MessageDispatchHandler.MSG_CHECK_NAVIGATION_SCENE, delay);
                }else{
                    Log.e(TAG, "invalid checkNavigationSceneDelay: "+delay);
                }

                // The normal power check runs 60000 ms after screen off, and only one is ever
                // pending.
                if(!workHandler.hasMessages(WorkHandler.MSG_CHECK_NORMAL_POWER_USE)){
                    workHandler.sendEmptyMessageDelayed(WorkHandler.MSG_CHECK_NORMAL_POWER_USE, 60000);
                }
            }
        }
    }

    private void registerReceivers(){
        // Registers a fresh ScreenReceiver for the three actions on this service's context.
        Log.d(TAG,"registerRecevers");
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        context.registerReceiver(new ScreenReceiver(),intentFilter);
    }

    private class WorkHandler extends Handler{
        public static final int MSG_CHECK_NORMAL_POWER_USE = 0x01;

        public WorkHandler(Context context,Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_CHECK_NORMAL_POWER_USE){
            	sendNormalPowerScene();
            }
        }
    }

    /**
     * elapsedRealtime of the last android log capture that ran; 0 means none yet.
     */
    private long lastCaptureTime=0;
    /**
     * Flashlight on sends scene 7; otherwise an OTG device while not charging sends scene 31.
     * sceneChecked is set in every case, so the check is not queued again until the next screen
     * on.
     */
    private void sendNormalPowerScene(){
        Log.d(TAG,"checkNormalPowerScene");
        boolean isFlashlightOn=false;
        boolean isOtgConnect=false;
        /**
         * action : ACTION_POWER_MONITOR_SCENE
         * scene_types:
         * 7: flash light on
         * 31 : otg
         */
        BatteryHidlUtils.isAvailable();
        Intent intent=new Intent("oplus.intent.action.POWER_MONITOR_SCENE");
        isFlashlightOn = AppFeatureUtil.isFlashlightEnabled(context);
        if(isFlashlightOn) {
            intent.putExtra("scene_type", 7);
            context.sendBroadcast(intent,"com.oplus.powermonitor.permission.POWER_MONITOR");
        }else{
            isOtgConnect = BatteryHidlUtils.isOtgDeviceConnected(context);
            if(isOtgConnect) {
                BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                boolean isCharging = batteryManager.isCharging();
                if(!isCharging){
                    intent.putExtra("scene_type", 31);
                    context.sendBroadcast(intent,"com.oplus.powermonitor.permission.POWER_MONITOR");
                }
            }
        }
        sceneChecked = true;
    }

    private void sendPowerScene(){
        /**
         * action : ACTION_POWER_MONITOR_SCENE
         * scene_types:
         * 1: playing music
         */
        Intent sceneIntent=new Intent("oplus.intent.action.POWER_MONITOR_SCENE");
        sceneIntent.putExtra("scene_type",1);
        context.sendBroadcast(sceneIntent,"com.oplus.powermonitor.permission.POWER_MONITOR");
    }

    /**
     * Looks at entries from index limitCount - 1 to the end of FileTools.listFiles and deletes
     * only those whose path contains "POWER.BATTERYSTATS@" or "HEAT_". With a limit of 7 and 10
     * entries, indices 6 to 9 are candidates; which files survive follows the list's order.
     */
    public void deleteOldLogs(String backupPath, int limitCount) {
        List<File> map = FileTools.listFiles(backupPath);
        for (int i = limitCount - 1; i < map.size(); i++) {
            if(map.get(i).getPath().contains("POWER.BATTERYSTATS" + "@")){
                map.get(i).delete();
            }
            if(map.get(i).getPath().contains("HEAT_")){
                map.get(i).delete();
            }
        }
    }


    /**
     * Builds its own formatter in the default locale with the pattern yyyy_MMdd_HHmmss, which
     * differs from dateFormat; only buildLogName uses it.
     */
    public String getTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MMdd_HHmmss");
        Date curDate = new Date(System.currentTimeMillis());//Get the current time
        return formatter.format(curDate);
    }

}
