/*
 * Keeps the power-monitor custom-log limits and switches in a process-wide singleton, seeded with
 * defaults and overwritten from the ROM update content provider. Construction starts a handler
 * thread and registers a broadcast receiver. Each ROM_UPDATE_CONFIG_SUCCESS broadcast schedules a
 * ConfigRefreshTask one second later, which reads the sys_powermonitor_config row, parses its XML
 * and logs the result. Parsing hands each tag name and its text to applyConfigItem while holding
 * lock. Most getters take the same lock, and the size getters convert stored GB or MB figures to
 * bytes.
 */
package com.oplus.powermonitor.customlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

public class CustomLogUpdateHelper {

    /**
     * Set by the EnableUploadCustomLog tag, where any nonzero integer means true.
     */
    private boolean enableUploadCustomLog;

    private boolean enableOlc;
    private String olcExtraLogTypes; // 升级控制字段
    private boolean copyKernelApiDb;
    /**
     * Held in MB; getKernelApiDbSizeLimit multiplies it by 1024*1024.
     */
    private long kernelApiDbSizeLimit; // 升级控制字段
    /**
     * scheduleFetch removes any pending post of this task before it posts a fresh
     * ConfigRefreshTask.
     */
    private FetchTask fetchTask;
    /**
     * Guards the config fields. parseXml and the version update run inside it, so getters that
     * take it see either the old values or the fully applied new set.
     */
    private final Object lock;
    /**
     * Milliseconds. The tag supplies minutes, and the default is 2 hours, which is 7,200,000 ms.
     */
    private long navigationSceneCheckDelay;
    private static final Uri UPDATE_LIST_URI =
        Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    private static final String TAG = "CustomLogUpdateHelper";
    private Context context;
    private Handler handler;
    private UpdateReceiver updateReceiver;
    private HandlerThread handlerThread;
    /**
     * Version of the last applied provider row. A lower version is rejected, and an equal version
     * is applied again.
     */
    private int configVersion = 0;
    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * object.
     */
    private static volatile CustomLogUpdateHelper instance = null;
    private static Object INSTANCE_LOCK = new Object();
    /**
     * Package names. The AllowRequestStartLogPkgList tag replaces the whole list, and readers get
     * a copy from getAllowedPkgList.
     */
    private ArrayList allowedPkgList;
    private boolean enableCustomLog;

    private int maxStoreLogFileCount; // 升级控制字段
    private int maxUploadTimes; // 升级控制字段
    /**
     * Stored as a double; getMinStorageCapLimit scales it by 1024*1024*1024 into bytes.
     */
    private double minStorageCapLimit; // 升级控制字段
    private double maxTotalLogFilesSizeLimit; // 升级控制字段
    /**
     * Seconds, as logAllConfig prints it; getMaxNormalLogDuration returns it.
     */
    private int maxModemLogDuration; // 升级控制字段
    private double maxDcsFeedBackLogSize; // 升级控制字段
    private double maxPowerMonitorDcsDirLogSize; // 升级控制字段
    private double maxSingleLongLogFileSize; // 升级控制字段
    private int minCatSnapshotLogInterval; // 升级控制字段
    private int uploadPriority; // 升级控制字段
    private int forceCleanPeriod; // 升级控制字段
    private int maxBackUpFileCountLimit; // 升级控制字段
    private boolean startLongLogScreenOff; // 升级控制字段
    /**
     * Milliseconds. The tag supplies seconds.
     */
    private long startLongLogScreenOffDelayTime; // 升级控制字段
    private boolean thirdPartLogOn; // 升级控制字段
    private boolean wlanFwDriverOn; // 升级控制字段
    private boolean reuseOlcLogSwitch; // 升级控制字段
    private boolean enableInformOtherModulesCatchLog; // 升级控制字段
    private boolean lightModemLogMode; // 升级控制字段
    private boolean packageOlcLog; // 升级控制字段
    private double maxTempLogSizeInCustomLog; // 升级控制字段

    /**
     * Runnable that only fetches the config, without the logging that ConfigRefreshTask adds.
     */
    private class FetchTask implements Runnable
    {
        public FetchTask()
        {
        }

        @Override
        public void run()
        {
            Log.d(TAG, "start run ");
            fetchConfigFromProvider();
        }
    }

    /**
     * Reads version and xml from the first matching provider row. Returns false when no xml was
     * obtained, which covers an empty cursor, a failed query or a null column, and also when the
     * version is older than configVersion. Otherwise it parses the XML under lock and stores the
     * new version. Once xml is non-null, handled is already true, so every path past the version
     * check returns true, even if setInput throws.
     */
    boolean fetchConfigFromProvider()
    {
        Log.i(TAG, "getConfigFromProvider FILTER_NAME =sys_powermonitor_config");

        String filter = "filtername=\"sys_powermonitor_config\"";
        String[] projection = new String[] {
            "version", "xml"
        };
        boolean handled = false;

        String xml = null;
        int newVer = 0;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(UPDATE_LIST_URI, projection, filter, null, null);
            // Only the first row is used, even when the filter matches several rows.
            if (cursor != null && cursor.getCount() > 0)
            {
                int index_version = cursor.getColumnIndex("version");
                int index_xml = cursor.getColumnIndex("xml");

                // Move the first
                cursor.moveToNext();

                // A missing column gives index -1, so getInt throws. The catch then leaves xml
                // null and the method returns false.
                newVer = cursor.getInt(index_version);
                xml = cursor.getString(index_xml);
            }

            handled = true;
        }
        catch (Exception e)
        {
            Log.i(TAG, "getDataFromProvider: Got execption. " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        if (xml == null)
        {
            Log.i(TAG, "getDataFromProvider: failed");
            return false;
        }

        // Example: with configVersion 5, a row at version 4 is dropped and a row at version 5 is
        // parsed again.
        if (newVer < configVersion)
        {
            Log.i(TAG, "getDataFromProvider:newVer = " + newVer + " oldVer = " + configVersion);
            return false;
        }

        StringReader read = null;

        try
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            read = new StringReader(xml);
            xmlParser.setInput(read);
            // Holding lock across the whole parse stops readers from seeing a mix of old and new
            // values. parseXml's own false result is not checked here, so the version is stored
            // either way.
            synchronized (lock)
            {
                parseXml(xmlParser);
                configVersion = newVer;
            }

            return handled;
        }
        catch (Exception e)
        {
            Log.i(TAG, "getDataFromProvider: Got execption. ", e);
        }
        finally
        {
            if (read != null)
            {
                read.close();
            }
        }

        return handled;
    }


    /**
     * Field defaults are set before init(), because init adds to allowedPkgList and registers the
     * receiver with this.context. Both must exist by then.
     */
    private CustomLogUpdateHelper(Context context)
    {
        enableUploadCustomLog = true;

        enableOlc = false;
        olcExtraLogTypes = "";
        copyKernelApiDb = false;
        kernelApiDbSizeLimit = 50;
        fetchTask = new FetchTask();
        lock = new Object();
        // 2*60*60*1000 = 7,200,000 ms.
        navigationSceneCheckDelay = 2*60*60*1000;
        allowedPkgList = new ArrayList();
        enableCustomLog = true;

        maxStoreLogFileCount = 30;
        maxUploadTimes = 30;
        minStorageCapLimit = 10;
        maxTotalLogFilesSizeLimit = 5;
        maxModemLogDuration = 600;
        // In GB units. getMaxDcsFeedBackLogSize turns 0.08 into 85,899,345 bytes after truncation.
        maxDcsFeedBackLogSize = 0.08;
        maxPowerMonitorDcsDirLogSize = 0.5;
        maxSingleLongLogFileSize = 1.5;
        minCatSnapshotLogInterval = 3600;
        uploadPriority = 1;
        forceCleanPeriod = 30;
        maxBackUpFileCountLimit = 7;

        startLongLogScreenOff = false;
        // 1*60*1000 = 60,000 ms.
        startLongLogScreenOffDelayTime = 1*60*1000;
        thirdPartLogOn = false;
        wlanFwDriverOn = false;
        reuseOlcLogSwitch = false;
        enableInformOtherModulesCatchLog = false;
        lightModemLogMode = true;
        packageOlcLog = true;
        maxTempLogSizeInCustomLog = 1;

        this.context = context;
        handlerThread = new HandlerThread("update");
        handlerThread.start();
        // Refresh tasks run on this thread's looper, off the thread that delivers broadcasts.
        handler = new Handler(handlerThread.getLooper());
        init();
    }

    /**
     * These four packages are the allowed list until a provider config supplies
     * AllowRequestStartLogPkgList.
     */
    private void init()
    {
        allowedPkgList.add("com.oplus.onetrace");
        allowedPkgList.add("com.oplus.powermonitor");
        allowedPkgList.add("com.oplus.nhs");
        allowedPkgList.add("android");
        registerUpdateReceiver(context);
    }

    /**
     * Holds lock while calling getters that take lock again. Java monitors are reentrant, so this
     * does not block.
     */
    final void logAllConfig()
    {
        synchronized(lock)
        {
            Log.d(TAG, "AllowRequestStartLogPkgList:");
            Iterator iterator = allowedPkgList.iterator();
            while (iterator.hasNext())
            {
               String pkgName = (String)iterator.next();
               Log.d(TAG, "    pkg:" + pkgName);
            }
            Log.d(TAG, "EnableCustomLogFeature:" + enableCustomLog);
            Log.d(TAG, "MaxStoreLogFileCount:" + maxStoreLogFileCount);
            Log.d(TAG, "MinStorageCapLimit:" + getMinStorageCapLimit());
            Log.d(TAG, "MaxUploadTimes:" + maxUploadTimes);
            Log.d(TAG, "MaxTotalLogFilesSizeLimit:" + getMaxTotalLogFilesSizeLimit());
            Log.d(TAG, "MaxDcsFeedBackLogSize:" + getMaxDcsFeedBackLogSize());
            Log.d(TAG, "MaxModemLogDuration:" + maxModemLogDuration + " sec");
            Log.d(TAG, "UploadPriority:" + uploadPriority);
            Log.d(TAG, "ForceCleanPeriod:" + forceCleanPeriod + " day");
            Log.d(TAG, "StartLongLogScreenOff:" + startLongLogScreenOff);
            Log.d(TAG, "enable_olc:" + enableOlc);
            Log.d(TAG, "olc_extra_log_types:" + olcExtraLogTypes);
            Log.d(TAG, "MaxPowerMonitorDcsDirLogSize:" + maxPowerMonitorDcsDirLogSize);
            Log.d(TAG, "MaxSingleLongLogFileSize:" + maxSingleLongLogFileSize);
            Log.d(TAG, "MinCatSnapshotLogInterval:" + minCatSnapshotLogInterval);
            Log.d(TAG, "navigationSceneCheckDelay:" + navigationSceneCheckDelay);
            Log.d(TAG, "EnableInformOtherModulesCatchLog:" + enableInformOtherModulesCatchLog);
            Log.d(TAG, "LightModemLogMode:" + lightModemLogMode);
            Log.d(TAG, "CopyKernelApiDB:" + copyKernelApiDb);
            Log.d(TAG, "KernelApiDBSizeLimit:" + kernelApiDbSizeLimit + "MB");
        }
    }

    /**
     * Double-checked creation guarded both by the class monitor and by INSTANCE_LOCK. Only the
     * first caller's context is kept; contexts passed later are ignored.
     */
    public static synchronized CustomLogUpdateHelper getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (INSTANCE_LOCK)
            {
                if (instance == null)
                {
                    instance = new CustomLogUpdateHelper(context);
                }
            }
        }

        return instance;
    }

    /**
     * name is the tag and text is the event that follows it. Unknown names are ignored. Most
     * branches catch parse failures and keep the previous value. Boolean.parseBoolean never
     * throws: it returns true only for "true" in any letter case, and false for anything else,
     * including null or "1".
     */
    private void applyConfigItem(String name, String text)
    {
        if("AllowRequestStartLogPkgList".equals(name))
        {
            try{
                // Example: "a, b ,c" splits into three entries that are trimmed to a, b and c. The
                // list is cleared only after the split succeeds, so a split that throws leaves the
                // old list intact.
                String[] pkgArray = text.split(",");
                if (pkgArray != null && pkgArray.length > 0)
                {
                    allowedPkgList.clear();
                    for (int i = 0; i < pkgArray.length; i++)
                    {
                        allowedPkgList.add(pkgArray[i].trim());
                    }
                }
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("EnableCustomLogFeature".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                // "0" gives false and "2" gives true. Non-numeric text such as "true" throws, and
                // the value stays unchanged.
                enableCustomLog =  (iVal != 0);
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MaxStoreLogFileCount".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                maxStoreLogFileCount = iVal;
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MinStorageCapLimit".equals(name))
        {
            try {
                double dVal = Double.parseDouble(text);
                minStorageCapLimit = dVal;
                Log.d(TAG, "MinStorageCapLimit=" + minStorageCapLimit);
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("EnableUploadCustomLog".equals(name)){
            try {
                int iVal = Integer.parseInt(text);
                enableUploadCustomLog = (iVal != 0);
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MaxUploadTimes".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                maxUploadTimes = iVal;
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MaxTotalLogFilesSizeLimit".equals(name))
        {
            try {
                double dVal = Double.parseDouble(text);
                maxTotalLogFilesSizeLimit = dVal;
                Log.d(TAG, "MaxTotalLogFilesSizeLimit=" + maxTotalLogFilesSizeLimit);
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MaxDcsFeedBackLogSize".equals(name))
        {
            try {
                double dVal = Double.parseDouble(text);
                maxDcsFeedBackLogSize = dVal;
                Log.d(TAG, "MaxDcsFeedBackLogSize=" + maxDcsFeedBackLogSize);
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MaxSingleLongLogFileSize".equals(name))
        {
            try {
                double dVal = Double.parseDouble(text);
                maxSingleLongLogFileSize = dVal;
                Log.d(TAG, "MaxSingleLongLogFileSize=" + maxSingleLongLogFileSize);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if("MaxPowerMonitorDcsDirLogSize".equals(name))
        {
            try {
                double dVal = Double.parseDouble(text);
                maxPowerMonitorDcsDirLogSize = dVal;
                Log.d(TAG, "MaxPowerMonitorDcsDirLogSize=" + maxPowerMonitorDcsDirLogSize);
            }
            catch (Exception e){
                    e.printStackTrace();
            }
        }
        else if("MaxModemLogDuration".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                maxModemLogDuration = iVal;
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MinCatSnapshotLogInterval".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                minCatSnapshotLogInterval = iVal;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if("UploadPriority".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                uploadPriority = iVal;
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("ForceCleanPeriod".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                forceCleanPeriod = iVal;
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("MaxBackUpFileCountLimit".equals(name))
        {
            try {
                int iVal = Integer.parseInt(text);
                maxBackUpFileCountLimit = iVal;
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("StartLongLogScreenOff".equals(name))
        {
            try {
                startLongLogScreenOff = Boolean.parseBoolean(text);
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("StartLongLogScreenOffDelayTime".equals(name))
        {
            try {
                long lVal = Long.parseLong(text);
                // Seconds to milliseconds: "30" becomes 30,000.
                startLongLogScreenOffDelayTime = lVal * 1000;
            }
            catch (Exception e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("ThirdPartLogOn".equals(name))
        {
            try {
                thirdPartLogOn = Boolean.parseBoolean(text);
            }
            catch (NumberFormatException e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if("olc_extra_log_types".equals(name))
        {
            // Stored as given, with no parsing or trimming.
            olcExtraLogTypes = text;
        }
        else if("enable_olc".equals(name))
        {
            try {
                enableOlc = Boolean.parseBoolean(text);
            }
            catch (NumberFormatException e){
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if ("navigationSceneCheckDelay".equals(name))
        {
            try {
                long lVal = Long.parseLong(text);
                // Minutes to milliseconds: "120" becomes 7,200,000.
                navigationSceneCheckDelay = lVal * 60*1000;
            } catch (NumberFormatException e) {
                Log.d(TAG, "parse string error");
            }
        }
        else if ("WlanFwDriverOn".equals(name))
        {
            try {
                wlanFwDriverOn = Boolean.parseBoolean(text);
            } catch (NumberFormatException e) {
                Log.d(TAG, "parse string error");
            }
        }
        else if ("ReuseOlcLogSwitch".equals(name))
        {
            try {
                reuseOlcLogSwitch = Boolean.parseBoolean(text);
            } catch (NumberFormatException e) {
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if ("EnableInformOtherModulesCatchLog".equals(name))
        {
            try {
                enableInformOtherModulesCatchLog = Boolean.parseBoolean(text);
            } catch (NumberFormatException e) {
                Log.d(TAG, "parse boolean error");
            }
        }
        else if ("LightModemLogMode".equals(name))
        {
            try {
                lightModemLogMode = Boolean.parseBoolean(text);
            } catch (NumberFormatException e) {
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if ("PackageOlcLog".equals(name))
        {
            try {
                packageOlcLog = Boolean.parseBoolean(text);
            } catch (NumberFormatException e) {
                Log.e(TAG, "parser tag error, " + e.getMessage());
            }
        }
        else if ("MaxTempLogSizeInCustomLog".equals(name))
        {
            try {
                maxTempLogSizeInCustomLog = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                Log.d(TAG, "parse double error");
            }
        }
        else if ("CopyKernelApiDB".equals(name))
        {
            try {
                copyKernelApiDb = Boolean.parseBoolean(text);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        else if ("KernelApiDBSizeLimit".equals(name)){
            try {
                // Stored in MB; the getter converts it to bytes.
                kernelApiDbSizeLimit = Long.parseLong(text);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Walks the parse events. On each START_TAG it reads the name, advances one event and passes
     * that event's text to applyConfigItem. getText returns null when that event is another tag.
     * The loop's own next() then advances again, so the event after the text is never inspected.
     * Any exception returns false, but items already applied stay applied.
     */
    private boolean parseXml(XmlPullParser xmlParser)
    {
        boolean handled = true;
        try
        {
            int type;
            int event = xmlParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT)
            {
                // Same value as event; it is read again from the parser.
                type = xmlParser.getEventType();
                switch (type)
                {
                case XmlPullParser.START_TAG:
                    String tag = xmlParser.getName();
                    xmlParser.next();
                    String text = xmlParser.getText();
                    applyConfigItem(tag, text);
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }

                event = xmlParser.next();
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "parseXml: Got execption. ", e);
            handled = false;
        }

        return handled;
    }

    /**
     * Registers at most one receiver for this instance. updateReceiver is assigned before the
     * context check, so with a null context nothing is registered and later calls skip
     * registration as well.
     */
    private void registerUpdateReceiver(Context context)
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");

        if (updateReceiver == null)
        {
            updateReceiver = new UpdateReceiver();
            if (context != null)
            {
                context.registerReceiver(updateReceiver, filter);
            }
        }
    }

    /**
     * Reads the field without taking lock, unlike most getters.
     */
    public boolean isPackageOlcLog() {
        return packageOlcLog;
    }

    public boolean isReuseOlcLogSwitch() {
        synchronized (lock) {
            return reuseOlcLogSwitch;
        }
    }

    public boolean isStartLongLogScreenOff() {
        synchronized (lock) {
            return startLongLogScreenOff;
        }
    }

    /**
     * Returns a copy taken under lock, so callers can iterate it while a refresh clears and
     * refills the original.
     */
    public ArrayList getAllowedPkgList() {
        ArrayList arrayList;
        synchronized (lock) {
            arrayList = new ArrayList(allowedPkgList);
        }

        return arrayList;
    }

    /**
     * Removes only pending FetchTask posts. Each call posts a new ConfigRefreshTask object, so
     * earlier pending refreshes are not cancelled and two calls within the delay produce two
     * refreshes.
     */
    public void scheduleFetch(long delay) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        if (handler.hasCallbacks(fetchTask)) {
            handler.removeCallbacks(fetchTask);
        }
    handler.postDelayed(new ConfigRefreshTask(this), delay);
    }

    private class UpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent's contents are ignored; any matching broadcast triggers a refresh 1000 ms
            // later.
            scheduleFetch(1000);
        }
    }

    /**
     * Looks up every package sharing uid and returns true if any of them is in arrayList. A null
     * list, or a uid with no packages, gives false. The list is supplied by the caller rather than
     * read from allowedPkgList.
     */
    public boolean isAllowed(Context context, int uid, ArrayList arrayList){
        String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
        if (pkgs != null && arrayList != null) {
            for (String pkg : pkgs) {
                if (arrayList.contains(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEnableInformOtherModulesCatchLog() {
        synchronized (lock) {
            return enableInformOtherModulesCatchLog;
        }
    }

    public int getForceCleanPeriod() {
        synchronized (lock) {
            return forceCleanPeriod;
        }
    }

    public long getKernelApiDbSizeLimit() {
        synchronized (lock) {
            // A long times an int literal stays in long arithmetic: 50 becomes 52,428,800 bytes.
            long result = kernelApiDbSizeLimit * 1024 * 1024;
            return result;
        }
    }

    public long getMaxDcsFeedBackLogSize() {
        synchronized (lock) {
            // The multiplication runs in double and is then truncated to long.
            long result = (long)(maxDcsFeedBackLogSize * 1024 * 1024 * 1024);
            return result;
        }
    }

    public int getMaxBackUpFileCountLimit() {
        synchronized (lock) {
            return maxBackUpFileCountLimit;
        }
    }

    /**
     * Returns maxModemLogDuration, in seconds.
     */
    public int getMaxNormalLogDuration() {
        synchronized (lock) {
            return maxModemLogDuration;
        }
    }

    public long getMaxPowerMonitorDcsDirLogSize() {
        synchronized (lock) {
            // The default 0.5 gives 536,870,912 bytes.
            long result = (long)(maxPowerMonitorDcsDirLogSize * 1024 * 1024 * 1024);
            return result;
        }
    }

    public long getMaxSingleLongLogFileSize() {
        synchronized (lock) {
            // The default 1.5 gives 1,610,612,736 bytes.
            long result = (long)(maxSingleLongLogFileSize * 1024 * 1024 * 1024);
            return result;
        }
    }

    public int getMaxStoreLogFileCount() {
        synchronized (lock) {
            return maxStoreLogFileCount;
        }
    }

    public long getMaxTempLogSizeInCustomLog() {
        synchronized (lock) {
            // The default 1 gives 1,073,741,824 bytes.
            long result = (long)(maxTempLogSizeInCustomLog * 1024 * 1024 * 1024);
            return result;
        }
    }

    public long getMaxTotalLogFilesSizeLimit() {
        synchronized (lock) {
            // The default 5 gives 5,368,709,120 bytes, which the long result holds without
            // overflow.
            long result = (long)(maxTotalLogFilesSizeLimit * 1024 * 1024 * 1024);
            return result;
        }
    }

    public int getMaxUploadTimes() {
        synchronized (lock) {
            return maxUploadTimes;
        }
    }

    public int getMinCatSnapshotLogInterval() {
        synchronized (lock) {
            return minCatSnapshotLogInterval;
        }
    }

    public long getMinStorageCapLimit()
    {
        long result;
        synchronized (lock)
        {
            // The default 10 gives 10,737,418,240 bytes.
            result = (long)(minStorageCapLimit * 1024 * 1024 * 1024);
        }

        return result;
    }

    public long getNavigationSceneCheckDelay() {
        synchronized (lock) {
            // Already in milliseconds; the conversion from minutes happens in applyConfigItem.
            return navigationSceneCheckDelay;
        }
    }

    public String getOlcExtraLogTypes() {
        synchronized (lock) {
            return olcExtraLogTypes;
        }
    }

    public long getStartLongLogScreenOffDelayTime() {
        synchronized (lock) {
            // Already in milliseconds; the conversion from seconds happens in applyConfigItem.
            return startLongLogScreenOffDelayTime;
        }
    }

    public boolean isThirdPartLogOn() {
        synchronized (lock) {
            return thirdPartLogOn;
        }
    }

    public int getUploadPriority() {
        synchronized (lock) {
            return uploadPriority;
        }
    }

    public boolean isWlanFwDriverOn() {
        synchronized (lock) {
            return wlanFwDriverOn;
        }
    }

    public boolean isEnableCustomLog() {
        synchronized (lock) {
            return enableCustomLog;
        }
    }

    public boolean isCopyKernelApiDb() {
        synchronized (lock) {
            return copyKernelApiDb;
        }
    }

    public boolean isEnableOlc() {
        synchronized (lock) {
            return enableOlc;
        }
    }

    public boolean isEnableUploadCustomLog() {
        synchronized (lock) {
            return enableUploadCustomLog;
        }
    }

    public boolean isLightModemLogMode() {
        // Reads the field without taking lock.
        return lightModemLogMode;
    }
}
