/*
 * Loads a power-monitor configuration XML from a content provider row, parses it into static and
 * instance settings, and applies those settings to system properties, sysfs nodes, Settings.Global
 * and SharedPreferences. It also turns power events (thermal, CPU exception, standby current, high
 * power, log save, charger changes) into intents for FeedBackBatteryStatsService or
 * BadBatteryCheckService, gated by the parsed flags and thresholds. The path is applyConfig →
 * queryConfigXml → parseConfigXml → property and node writes, run once at construction and again
 * by checkRusUpdate at most every two hours. The event methods only read the fields that path
 * fills, so their results depend on the last load. A shared lock guards the service check list and
 * the pending delayed check task.
 */
package com.oplus.powermonitor;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.powermonitor.badbattery.BadBatteryCheckHelper;
import com.oplus.powermonitor.badbattery.BadBatteryCheckService;
import com.oplus.powermonitor.badbattery.BadBatteryManager;
import com.oplus.powermonitor.customlog.CustomLogUtils;
import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.PowerMonitorHidlUtils;
import com.oplus.powermonitor.tools.PowerMonitorManager;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Normally reached through getInstance, which builds one instance with a Context and loads the
 * configuration at once. Most settings are static, so every instance reads and writes the same
 * values, while the check list, handler and per-load collections belong to each instance.
 */
public class OplusPowerMonitorService extends Service {

    /**
     * Filled by "app" elements. The key is the name of the element's first attribute and the value
     * is the element text parsed as a double. applyConfig never clears it, so entries from earlier
     * loads remain until the same key is overwritten.
     */
    public static final ConcurrentMap appCurrentMap = new ConcurrentHashMap();
    /**
     * Row source for queryConfigXml. The query selects rows whose filtername column equals
     * configFilterName and reads the version and xml columns.
     */
    private static final Uri updateListUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    /**
     * Class-wide monitor shared by all instances and by ServiceCheckTask. It guards
     * serviceCheckList, the posting and removal of checkTask, and the starts of the bad-battery
     * check.
     */
    private static final Object lock = new Object();
    /**
     * Set from the screen_on_current element. It keeps 0.0 until a load supplies a value.
     */
    public static double screenOnCurrent = 0.0d;
    public static double screenOffCurrent = 0.0d;
    /**
     * This threshold and the five below start at 60.0 and change only when the matching element
     * appears in the XML. A later load that omits an element keeps the old value.
     */
    public static double highRefreshThreshold = 60.0d;
    public static double qhdThreshold = 60.0d;
    public static double alarmSpeakerVolumeHigh = 60.0d;
    public static double musicSpeakerVolumeHigh = 60.0d;
    public static double notificationSpeakerVolumeHigh = 60.0d;
    public static double ringSpeakerVolumeHigh = 60.0d;
    /**
     * Nothing in this class assigns this flag, so scheduleServiceCheck's first test always passes
     * here.
     */
    private static boolean checkListEnabled = true;
    /**
     * Holder for getInstance. It is set on the first call and never cleared.
     */
    private static OplusPowerMonitorService sInstance = null;
    /**
     * Copied from the sys.opluspm.enable property at the start of each applyConfig, before the XML
     * is parsed. A true value forces canFeedBack to true.
     */
    private static boolean sysPowerMonitorEnable = false;
    /**
     * Value matched against the provider's filtername column in queryConfigXml.
     */
    private static String configFilterName = "sys_powermonitor_config";
    /**
     * Sampling factor from the frequency element. applyConfig multiplies it by random numbers to
     * decide canFeedBack, and 0 or less never enables feedback through that test.
     */
    private static int frequency = 0;
    /**
     * Sent with dumpHistory. applyConfig only ever sets it to true, so once enabled it stays
     * enabled for the life of the process.
     */
    private static boolean canFeedBack = false;
    /**
     * Mirrored into sys.opluspm.enable and persist.sys.opluspm.enable on every applyConfig, so its
     * default false turns those properties off when the XML omits the element.
     */
    private static boolean enable = false;
    private static boolean pcmEnable = true;
    private static boolean netWakeEnable = true;
    private static boolean thermalEnable = false;
    /**
     * Written to sys.thermal.upth only when positive. The default 0 leaves the property as it was.
     */
    private static int tempUpThreshold = 0;
    /**
     * Written to sys.thermal.downth only when positive, the same way as tempUpThreshold.
     */
    private static int tempDownThreshold = 0;
    /**
     * Selects whether applyConfig calls enableEdTask or disableEdTask through the HIDL helper.
     */
    private static boolean edTaskEnabled = true;
    /**
     * Gates log saving in onSaveAndroidLog and the global branch of onMonitorHighPowerScene.
     * applyConfig forces it to true on confidential builds after parsing, which overrides the XML.
     */
    private static boolean canGetAndroidLog = false;
    private static boolean canGetQxdmLog = false;
    private static boolean canGetModemMinidump = false;
    private static boolean canGetQmiLog = false;
    private static boolean canGetWifiDynamicLog = false;
    private static boolean canGetNetMgrLog = false;
    private static boolean canGetWifiLog = false;
    private static boolean reserveSocEnable = false;
    /**
     * Taken from the XML's version element, not from the cursor's version column, which is only
     * logged. getConfigVersion returns it.
     */
    private static long configVersion = 0;
    private static boolean enableClkDebugSuspend = false;
    private static boolean enableRegulatorDebugSuspend = false;
    /**
     * Device idle constants keyed by element name. The map is static and applyConfig never clears
     * it, so every key seen in any load is written to Settings.Global again on each later load.
     */
    private static ArrayMap deviceIdleConstants = new ArrayMap();
    private static boolean canFeedBackWakeupReason = false;
    private static boolean canGetCpuExpLog = false;
    /**
     * Scratch threshold for onStandbyCurrentDump. Each call overwrites it with the short or long
     * value before comparing.
     */
    private static float currentThreshold = 60.0f;
    /**
     * Limit used for standby records at least standbyDurationLimit long. The XML element is
     * StandByCurrent.
     */
    private static float longStandbyCurrentThreshold = 60.0f;
    /**
     * Limit used for standby records shorter than standbyDurationLimit. The XML element is
     * ShortTimeStandByCurrent.
     */
    private static float shortStandbyCurrentThreshold = 90.0f;
    /**
     * Sent as the extraobject extra of every save-log intent. The default is 250.
     */
    private static int maxSaveLogNum = 250;
    /**
     * A value of 0 or less disables log kit flag selection in onSaveAndroidLog and forces the sent
     * flag to 0. The value is also sent as the logkitduration extra.
     */
    private static int logKitCaptureDuration = 0;
    /**
     * Cut-off compared with SuspendRecord.getDuration. A record with duration 4 uses the short
     * threshold and one with duration 5 uses the long one.
     */
    private static int standbyDurationLimit = 5;
    /**
     * Global limit for onMonitorHighPowerScene, applied only while canGetAndroidLog is true. The
     * default is 10000.
     */
    private static Long highPowerThreshold = 10000L;
    /**
     * When non-null, onPowerConnected and notifyBadBatteryCheck call it instead of starting
     * BadBatteryCheckService.
     */
    public BadBatteryCheckHelper badBatteryCallback = null;
    /**
     * Set from allow_copy_midas_db with Boolean.parseBoolean, so only a case-insensitive "true"
     * keeps it true once the element is present.
     */
    public boolean allowCopyMidasDb = true;
    /**
     * Set from the element spelled CanGetMdFulshLog. onSaveAndroidLog uses it as the fallback to
     * canGetQxdmLog when isMtkPlatform returns true.
     */
    private boolean canGetMdFlushLog = false;
    /**
     * Names of tasks still in progress. scheduleServiceCheck posts checkTask only while this list
     * is empty. The list holds each name at most once.
     */
    private ArrayList serviceCheckList = new ArrayList();
    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that built the instance.
     */
    private Handler handler = new Handler();
    /**
     * Single Runnable instance, so removeCallbacks followed by postDelayed keeps at most one check
     * pending.
     */
    private ServiceCheckTask checkTask = new ServiceCheckTask();
    private Context context = null;
    /**
     * Maps a file path to the text to write there, from CpuPower elements. It is not cleared
     * between loads, so older entries are written again on every applyConfig.
     */
    private HashMap cpuPowerMap = new HashMap();
    /**
     * Process names from CpuExpApp elements. onCpuExceptionDump forwards a dump for a listed name
     * even when canGetCpuExpLog is false. Cleared at the start of each applyConfig.
     */
    private ArrayList cpuExceptionAppList = new ArrayList();
    /**
     * Per-package current limits from HighPowerApp elements. Cleared at the start of each
     * applyConfig, so a package's limit lasts only while the XML keeps listing it.
     */
    private HashMap highPowerAppMap = new HashMap();
    /**
     * Raw AppCategoryList text, reset to null before each parse. checkRusUpdate sends it only when
     * it is non-empty.
     */
    private String appCategoryList = null;
    /**
     * elapsedRealtime of the last applyConfig, in milliseconds. 0 means no load has run yet, and
     * checkRusUpdate treats that as due.
     */
    private long lastUpdateTime = 0;

    /**
     * Leaves context null and loads nothing. queryConfigXml then returns null, and any method that
     * starts an intent needs a context set through the other constructor.
     */
    public OplusPowerMonitorService() {
    }

    /**
     * Loads the configuration inside the constructor, so building an instance queries the provider
     * and writes system properties and sysfs nodes at once. The context must be stored first
     * because queryConfigXml reads this.context.
     */
    public OplusPowerMonitorService(Context context) {
        this.context = context;
        applyConfig(context);
    }

    /**
     * Lazily creates the shared instance without synchronization. Only the context passed on the
     * first call is kept, and later arguments are ignored.
     */
    public static OplusPowerMonitorService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusPowerMonitorService(context);
        }
        return sInstance;
    }

    /**
     * Shared debug log line used by the newer config branches and their helpers.
     */
    private void logUpdate(String key, Object value) {
        Log.d("OplusPowerMonitorService", "Update " + key + " to " + value);
    }

    /**
     * Reports a PowerEventRecord as event "20139002" in category "20139". Each value is converted
     * with String.valueOf: Pid from getType, FgTime from getDuration, UserCpuTime from
     * getStartTime and SystemCpuTime from getEndTime, with ProcessName taken from getName
     * unchanged.
     */
    private void reportProcessStats(PowerEventRecord record) {
        Map map = new HashMap();
        map.put("Pid", String.valueOf(record.getType()));
        map.put("ProcessName", record.getName());
        map.put("FgTime", String.valueOf(record.getDuration()));
        map.put("UserCpuTime", String.valueOf(record.getStartTime()));
        map.put("SystemCpuTime", String.valueOf(record.getEndTime()));
        PowerMonitorManager.getInstance(this.context);
        PowerMonitorManager.report(this.context, "20139", "20139002", map);
    }

    /**
     * Walks the XML with a pull parser and, for each start tag, reads its text with nextText and
     * stores it in the field chosen by the element name. Null or empty input returns at once and
     * changes nothing. A bad number or malformed XML throws into the catches at the end, which
     * stops the walk, but every field set before that point keeps its new value.
     */
    private void parseConfigXml(String xml) {
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            // The numbers are XmlPullParser constants: 1 is END_DOCUMENT and 2 is START_TAG. Only
            // start tags are examined, and text and end tags are skipped by parser.next.
            while (eventType != 1) {
                if (eventType == 2) {
                    // only branches that set a message are logged after the chain
                    String message = null;
                    String name = parser.getName();
                    // frequency sits outside the else-if chain and logs at once. Because the name
                    // stays "frequency", none of the chain's branches match afterwards.
                    if (!TextUtils.isEmpty(name) && name.equals("frequency")) {
                        frequency = Integer.parseInt(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sFrequency  update to ");
                        sb.append(frequency);
                        Log.d("OplusPowerMonitorService", sb.toString());
                    }
                    // From here on the first matching name wins. An element name not listed below
                    // is skipped, and its text is passed over by the following next calls.
                    if (!TextUtils.isEmpty(name) && name.equals("version")) {
                        configVersion = Long.parseLong(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCurrentConfigVersion update to ");
                        sb.append(configVersion);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("enable")) {
                        // Matching ignores case, so "TRUE" gives true, while "1", "yes" or
                        // surrounding whitespace give false. Every boolean element below that uses
                        // equalsIgnoreCase follows this rule.
                        enable = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sEnable  update to ");
                        sb.append(enable);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("tempupthreshold")) {
                        // Integer.parseInt does not trim here, so text such as " 45" throws
                        // NumberFormatException and ends the whole parse. The branches further
                        // down that call trim accept padded text.
                        tempUpThreshold = Integer.parseInt(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sTempUpThreshold  update to ");
                        sb.append(tempUpThreshold);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("tempdownthreshold")) {
                        tempDownThreshold = Integer.parseInt(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sTempDownThreshold  update to ");
                        sb.append(tempDownThreshold);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("StandByCurrent")) {
                        // Parsed as a float limit for standby records of standbyDurationLimit or
                        // longer.
                        longStandbyCurrentThreshold = Float.parseFloat(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sLongTimeStandbyCurrentThreshold  update to ");
                        sb.append(longStandbyCurrentThreshold);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("ShortTimeStandByCurrent")) {
                        shortStandbyCurrentThreshold = Float.parseFloat(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sShortTimeStandbyCurrentThreshold  update to ");
                        sb.append(shortStandbyCurrentThreshold);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetAndroidLog")) {
                        canGetAndroidLog = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("canGetAndroidLog  update to ");
                        sb.append(canGetAndroidLog);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetQxdmLog")) {
                        canGetQxdmLog = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCanGetQxdmLog  update to ");
                        sb.append(canGetQxdmLog);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetMdFulshLog")) {
                        // This branch stores the flag without a log message, because message stays
                        // null.
                        this.canGetMdFlushLog = parser.nextText().equalsIgnoreCase("true");
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetMinidump")) {
                        canGetModemMinidump = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCanGetModemMinidump  update to ");
                        sb.append(canGetModemMinidump);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("WakeupReason")) {
                        canFeedBackWakeupReason = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("canFeedBackWakeupReason  update to ");
                        sb.append(canFeedBackWakeupReason);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("pcmenable")) {
                        pcmEnable = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sOplusPcmEnable  update to ");
                        sb.append(pcmEnable);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("netwakeenable")) {
                        netWakeEnable = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sOplusNetWakeEnable  update to ");
                        sb.append(netWakeEnable);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("thermalenable")) {
                        thermalEnable = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sThermalEnable  update to ");
                        sb.append(thermalEnable);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetCpuExpLog")) {
                        canGetCpuExpLog = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCanGetCpuExceptionLog  update to ");
                        sb.append(canGetCpuExpLog);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("highPowerCurrentThreshold")) {
                        // Long.parseLong gives a primitive that is boxed into the Long field.
                        highPowerThreshold = Long.parseLong(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sHighPowerThreshold  update to ");
                        sb.append(highPowerThreshold);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("HighPowerApp")) {
                        // The text must be "package,limit" with exactly one comma. For example
                        // "com.example.app,800" maps com.example.app to 800L, while text with no
                        // comma or two commas is ignored. A non-numeric limit makes new Long
                        // throw, which ends the parse.
                        String[] parts = parser.nextText().split(",");
                        if (parts != null && parts.length == 2) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(parts[0]);
                            sb.append(" highpower threshold update to ");
                            sb.append(parts[1]);
                            Log.d("OplusPowerMonitorService", sb.toString());
                            this.highPowerAppMap.put(parts[0], new Long(parts[1]));
                        }
                    } else if (!TextUtils.isEmpty(name) && name.equals("CpuExpApp")) {
                        // Each CpuExpApp element adds one name. Duplicates are kept, which is
                        // harmless because the list is only read with contains.
                        this.cpuExceptionAppList.add(parser.nextText());
                    } else if (!TextUtils.isEmpty(name) && name.equals("AppCategoryList")) {
                        // Stored untouched. checkRusUpdate hands it to FeedBackBatteryStatsService
                        // with command 1.
                        this.appCategoryList = parser.nextText();
                        StringBuilder sb = new StringBuilder();
                        sb.append("parseXML mAudioWhiteListPkg : ");
                        sb.append(this.appCategoryList);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetQmiLog")) {
                        canGetQmiLog = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCanGetQmiLog  update to ");
                        sb.append(canGetQmiLog);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetWifiDynamicLog")) {
                        canGetWifiDynamicLog = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCanGetWifiDynamicLog  update to ");
                        sb.append(canGetWifiDynamicLog);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetNetMgrLog")) {
                        canGetNetMgrLog = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCanGetNetMgrLogLog  update to ");
                        sb.append(canGetNetMgrLog);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("OplusLogkitCaptureDuration")) {
                        logKitCaptureDuration = Integer.parseInt(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sLogKitCaptureDuration  update to ");
                        sb.append(logKitCaptureDuration);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("MaxSaveLogFileNum")) {
                        maxSaveLogNum = Integer.parseInt(parser.nextText());
                        StringBuilder sb = new StringBuilder();
                        sb.append("sSaveLogMaxNum  update to ");
                        sb.append(maxSaveLogNum);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CanGetWifiLog")) {
                        canGetWifiLog = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sCanGetWifiLog  update to ");
                        sb.append(canGetWifiLog);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("OPLUSReserveSoc")) {
                        reserveSocEnable = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sReserveSocEnable  update to ");
                        sb.append(reserveSocEnable);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("OPLUSEdTask")) {
                        edTaskEnabled = parser.nextText().equalsIgnoreCase("true");
                        StringBuilder sb = new StringBuilder();
                        sb.append("sEdTaskEnabled  update to ");
                        sb.append(edTaskEnabled);
                        message = sb.toString();
                    } else if (!TextUtils.isEmpty(name) && name.equals("CpuPower")) {
                        // The text must be "path,value". For example "/sys/x/y,2" maps /sys/x/y to
                        // "2", and applyConfig later writes "2" there if the path exists. Other
                        // shapes are ignored.
                        String[] parts = parser.nextText().split(",");
                        if (parts != null && parts.length == 2) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(parts[0]);
                            sb.append(" update to ");
                            sb.append(parts[1]);
                            Log.d("OplusPowerMonitorService", sb.toString());
                            this.cpuPowerMap.put(parts[0], parts[1]);
                        }
                    } else if (!TextUtils.isEmpty(name) && name.equals("light_after_inactive_to")) {
                        // This branch and every device idle branch below follow the same rule: the
                        // trimmed text is parsed as a long and stored under the element's own
                        // name. applyConfig later writes it to Settings.Global under that same
                        // key.
                        this.deviceIdleConstants.put("light_after_inactive_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("light_pre_idle_to")) {
                        this.deviceIdleConstants.put("light_pre_idle_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("light_idle_to")) {
                        this.deviceIdleConstants.put("light_idle_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("light_idle_factor")) {
                        this.deviceIdleConstants.put("light_idle_factor", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("light_max_idle_to")) {
                        this.deviceIdleConstants.put("light_max_idle_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("light_idle_maintenance_min_budget")) {
                        this.deviceIdleConstants.put("light_idle_maintenance_min_budget", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("light_idle_maintenance_max_budget")) {
                        this.deviceIdleConstants.put("light_idle_maintenance_max_budget", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("min_light_maintenance_time")) {
                        this.deviceIdleConstants.put("min_light_maintenance_time", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("min_deep_maintenance_time")) {
                        this.deviceIdleConstants.put("min_deep_maintenance_time", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("inactive_to")) {
                        this.deviceIdleConstants.put("inactive_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("sensing_to")) {
                        this.deviceIdleConstants.put("sensing_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("locating_to")) {
                        this.deviceIdleConstants.put("locating_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("location_accuracy")) {
                        this.deviceIdleConstants.put("location_accuracy", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("motion_inactive_to")) {
                        this.deviceIdleConstants.put("motion_inactive_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("idle_after_inactive_to")) {
                        this.deviceIdleConstants.put("idle_after_inactive_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("idle_pending_to")) {
                        this.deviceIdleConstants.put("idle_pending_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("max_idle_pending_to")) {
                        this.deviceIdleConstants.put("max_idle_pending_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("idle_pending_factor")) {
                        this.deviceIdleConstants.put("idle_pending_factor", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("quick_doze_delay_to")) {
                        this.deviceIdleConstants.put("quick_doze_delay_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("idle_to")) {
                        this.deviceIdleConstants.put("idle_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("max_idle_to")) {
                        this.deviceIdleConstants.put("max_idle_to", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("idle_factor")) {
                        this.deviceIdleConstants.put("idle_factor", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("min_time_to_alarm")) {
                        this.deviceIdleConstants.put("min_time_to_alarm", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("max_temp_app_whitelist_duration")) {
                        this.deviceIdleConstants.put("max_temp_app_whitelist_duration", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("mms_temp_app_whitelist_duration")) {
                        this.deviceIdleConstants.put("mms_temp_app_whitelist_duration", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("sms_temp_app_whitelist_duration")) {
                        this.deviceIdleConstants.put("sms_temp_app_whitelist_duration", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("notification_whitelist_duration")) {
                        this.deviceIdleConstants.put("notification_whitelist_duration", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("wait_for_unlock")) {
                        this.deviceIdleConstants.put("wait_for_unlock", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("pre_idle_factor_long")) {
                        this.deviceIdleConstants.put("pre_idle_factor_long", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("pre_idle_factor_short")) {
                        this.deviceIdleConstants.put("pre_idle_factor_short", Long.valueOf(Long.parseLong(parser.nextText().trim())));
                    } else if (!TextUtils.isEmpty(name) && name.equals("oidt_standby_current_threshold")) {
                        // Saved to the "oidt" SharedPreferences file in private mode (0) instead
                        // of to a field. apply writes to disk asynchronously, while readers of the
                        // same process see the value at once.
                        float threshold = Float.parseFloat(parser.nextText().trim());
                        SharedPreferences.Editor editor = this.context.getSharedPreferences("oidt", 0).edit();
                        editor.putFloat("oidt_standby_current_threshold", threshold);
                        editor.apply();
                        logUpdate("oidt_standby_current_threshold", Float.valueOf(threshold));
                    } else if (!TextUtils.isEmpty(name) && name.equals("oidt_power_consumption_threshold")) {
                        // Same storage as the float threshold above, but parsed and stored as an
                        // int.
                        int threshold = Integer.parseInt(parser.nextText().trim());
                        SharedPreferences.Editor editor = this.context.getSharedPreferences("oidt", 0).edit();
                        editor.putInt("oidt_power_consumption_threshold", threshold);
                        editor.apply();
                        logUpdate("oidt_power_consumption_threshold", Integer.valueOf(threshold));
                    } else if (!TextUtils.isEmpty(name) && name.equals("screen_on_current")) {
                        // Trimmed double stored in the public static field for readers elsewhere.
                        screenOnCurrent = Double.parseDouble(parser.nextText().trim());
                        StringBuilder sb = new StringBuilder();
                        sb.append("screen_on_current is ");
                        sb.append(screenOnCurrent);
                        Log.d("OplusPowerMonitorService", sb.toString());
                    } else if (!TextUtils.isEmpty(name) && name.equals("screen_off_current")) {
                        screenOffCurrent = Double.parseDouble(parser.nextText().trim());
                        StringBuilder sb = new StringBuilder();
                        sb.append("screen_off_current is ");
                        sb.append(screenOffCurrent);
                        Log.d("OplusPowerMonitorService", sb.toString());
                    } else if (!TextUtils.isEmpty(name) && name.equals("app")) {
                        // The map key is the name of the first attribute, not its value. For <app
                        // com.example.game="1">350</app> the entry is com.example.game → 350.0. An
                        // element without attributes makes getAttributeName(0) throw, which ends
                        // the parse.
                        String attributeName = parser.getAttributeName(0);
                        double current = Double.parseDouble(parser.nextText().trim());
                        StringBuilder sb = new StringBuilder();
                        sb.append("pkg ");
                        sb.append(attributeName);
                        sb.append(" current is ");
                        sb.append(current);
                        Log.d("OplusPowerMonitorService", sb.toString());
                        appCurrentMap.put(attributeName, Double.valueOf(current));
                    } else if (!TextUtils.isEmpty(name) && name.equals("high_refresh")) {
                        // The display and speaker thresholds below follow the same pattern: a
                        // trimmed double stored in a public static field and logged through
                        // logUpdate.
                        highRefreshThreshold = Double.parseDouble(parser.nextText().trim());
                        logUpdate("high_refresh", Double.valueOf(highRefreshThreshold));
                    } else if (!TextUtils.isEmpty(name) && name.equals("QHD")) {
                        qhdThreshold = Double.parseDouble(parser.nextText().trim());
                        logUpdate("QHD", Double.valueOf(qhdThreshold));
                    } else if (!TextUtils.isEmpty(name) && name.equals("alarm_speaker_volume_high")) {
                        alarmSpeakerVolumeHigh = Double.parseDouble(parser.nextText().trim());
                        logUpdate("alarm_speaker_volume_high", Double.valueOf(alarmSpeakerVolumeHigh));
                    } else if (!TextUtils.isEmpty(name) && name.equals("music_speaker_volume_high")) {
                        musicSpeakerVolumeHigh = Double.parseDouble(parser.nextText().trim());
                        logUpdate("music_speaker_volume_high", Double.valueOf(musicSpeakerVolumeHigh));
                    } else if (!TextUtils.isEmpty(name) && name.equals("notification_speaker_volume_high")) {
                        notificationSpeakerVolumeHigh = Double.parseDouble(parser.nextText().trim());
                        logUpdate("notification_speaker_volume_high", Double.valueOf(notificationSpeakerVolumeHigh));
                    } else if (!TextUtils.isEmpty(name) && name.equals("ring_speaker_volume_high")) {
                        ringSpeakerVolumeHigh = Double.parseDouble(parser.nextText().trim());
                        logUpdate("ring_speaker_volume_high", Double.valueOf(ringSpeakerVolumeHigh));
                    } else if (!TextUtils.isEmpty(name) && name.equals("DefectiveDes")) {
                        // The raw text is passed to AppFeatureUtil, and applyConfig later asks
                        // isDefectiveDevice whether to force PCM off.
                        AppFeatureUtil.setDefectSpec(parser.nextText());
                    } else if (!TextUtils.isEmpty(name) && name.equals("EnableClkDebugSuspend")) {
                        enableClkDebugSuspend = parser.nextText().equalsIgnoreCase("true");
                        logUpdate("EnableClkDebugSuspend", Boolean.valueOf(enableClkDebugSuspend));
                        // Writing ctl.start asks Android init to start the named service, so one
                        // of two services runs depending on the flag. This happens during parsing,
                        // not in applyConfig.
                        SystemPropertiesHelper.setProperty("ctl.start", enableClkDebugSuspend ? "enableClkDebugSuspend" : "disableClkDebugSuspend");
                    } else if (!TextUtils.isEmpty(name) && name.equals("EnableRegulatorDebugSuspend")) {
                        enableRegulatorDebugSuspend = parser.nextText().equalsIgnoreCase("true");
                        logUpdate("EnableRegulatorDebugSuspend", Boolean.valueOf(enableRegulatorDebugSuspend));
                        SystemPropertiesHelper.setProperty("ctl.start", enableRegulatorDebugSuspend ? "enableRegulatorDebugSuspend" : "disableRegulatorDebugSuspend");
                    } else if (!TextUtils.isEmpty(name) && name.equals("InternalTestMode")) {
                        // Negative values are clamped, so -3 writes "0" and 2 writes "2".
                        int testMode = Integer.parseInt(parser.nextText().trim());
                        if (testMode < 0) {
                            testMode = 0;
                        }
                        SystemPropertiesHelper.setProperty("sys.opm.internal.testmode", String.valueOf(testMode));
                    } else if (!TextUtils.isEmpty(name) && name.equals("allow_copy_midas_db")) {
                        this.allowCopyMidasDb = Boolean.parseBoolean(parser.nextText().trim());
                        logUpdate("allow_copy_midas_db", Boolean.valueOf(this.allowCopyMidasDb));
                    }
                    // Branches that only logged on their own, or not at all, leave message null,
                    // so nothing is logged twice.
                    if (message != null) {
                        Log.d("OplusPowerMonitorService", message);
                    }
                }
                // Advancing after nextText moves past the end tag that nextText stopped on.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the xml column of the first matching row, or null when there is no context, the
     * cursor is null or empty, or the query throws. The cursor is closed in finally on every path.
     */
    private String queryConfigXml() {
        String[] projection = {"version", "xml"};
        String xml = null;
        Cursor cursor = null;
        try {
            if (this.context == null) {
                return null;
            }
            // The filter value is embedded in double quotes in the selection text, and no
            // selection arguments are passed.
            cursor = this.context.getContentResolver().query(updateListUri, projection, "filtername=\"" + configFilterName + "\"", (String[]) null, (String) null);
            if (cursor != null && cursor.getCount() > 0) {
                int versionIndex = cursor.getColumnIndex("version");
                int xmlIndex = cursor.getColumnIndex("xml");
                // A fresh cursor sits before the first row, so one moveToNext selects the first
                // row. Any other rows are ignored.
                cursor.moveToNext();
                // The row's version is only logged. The configVersion field comes from the XML
                // instead.
                int version = cursor.getInt(versionIndex);
                xml = cursor.getString(xmlIndex);
                StringBuilder sb = new StringBuilder();
                sb.append(configFilterName);
                sb.append("; version = ");
                sb.append(version);
                Log.d("OplusPowerMonitorService", sb.toString());
            }
        } catch (Exception e) {
            StringBuilder warnSb = new StringBuilder();
            warnSb.append("We can not getsys_powermonitor_config from provider, because of ");
            warnSb.append(e);
            Log.w("OplusPowerMonitorService", warnSb.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return xml;
    }

    /**
     * Posts checkTask 5000 ms later, but only while no task name is in serviceCheckList. Removing
     * first keeps a single pending run, so repeated calls push the check back rather than stacking
     * it. A call while tasks are listed does nothing.
     */
    private void scheduleServiceCheck() {
        synchronized (lock) {
            if (checkListEnabled && this.serviceCheckList.size() == 0) {
                this.handler.removeCallbacks(this.checkTask);
                this.handler.postDelayed(this.checkTask, 5000);
            }
        }
    }

    /**
     * Forwards a thermal event to FeedBackBatteryStatsService as the current user, packing every
     * argument into extras, then schedules the delayed check.
     */
    public void onMonitorHighThermalScene(int reason, int temp, int cpu, int current, String packageName, boolean uploadLog) {
        StringBuilder sb = new StringBuilder();
        sb.append("onMonitorHighThermalScene -- reason ");
        sb.append(reason);
        sb.append("; temp = ");
        sb.append(temp);
        sb.append(";cpu = ");
        sb.append(cpu);
        sb.append(";current = ");
        sb.append(current);
        sb.append(" ;packageName = ");
        sb.append(packageName);
        sb.append(" ;uploadLog = ");
        sb.append(uploadLog);
        Log.d("OplusPowerMonitorService", sb.toString());
        boolean isConfidential = SystemPropertiesHelper.getBooleanProperty("persist.version.confidential", false);
        // On a build where persist.version.confidential is true, uploadLog=false is still sent as
        // true. Otherwise the caller's value passes through.
        boolean shouldUploadLog = isConfidential ? true : uploadLog;
        Intent intent = new Intent();
        intent.putExtra("service_action", "thermal_heat");
        intent.putExtra("extraobject", packageName);
        intent.putExtra("cpuLoading", cpu);
        intent.putExtra("thermal_temp", temp);
        intent.putExtra("thermal_current", current);
        intent.putExtra("thermal_reason", reason);
        intent.putExtra("thermal_uploadlog", shouldUploadLog);
        intent.setClass(this.context, FeedBackBatteryStatsService.class);
        this.context.startServiceAsUser(intent, UserHandle.CURRENT);
        scheduleServiceCheck();
    }

    /**
     * Not taken under lock, while its readers in onPowerConnected and notifyBadBatteryCheck run
     * under lock.
     */
    public void setBadBatteryCallback(BadBatteryCheckHelper helper) {
        this.badBatteryCallback = helper;
    }

    /**
     * Always reports the process stats, but forwards the dump for log capture only when
     * canGetCpuExpLog is true or the record's name is in cpuExceptionAppList. The check is
     * scheduled either way.
     */
    public void onCpuExceptionDump(PowerEventRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append("onCpuExceptionDump -- ");
        sb.append(record.getName());
        Log.d("OplusPowerMonitorService", sb.toString());
        reportProcessStats(record);
        if (canGetCpuExpLog || this.cpuExceptionAppList.contains(record.getName())) {
            Intent intent = new Intent();
            intent.putExtra("service_action", "cpuexception");
            intent.putExtra("extraobject", record);
            intent.setClass(this.context, FeedBackBatteryStatsService.class);
            this.context.startServiceAsUser(intent, UserHandle.CURRENT);
        }
        scheduleServiceCheck();
    }

    /**
     * Chooses the limit from the record's duration, then forwards the record with canGetAndroidLog
     * only when the average current is strictly above it. For example, duration 3 with average 100
     * against the default 90 is sent, while average exactly 90 is not. Unlike the other event
     * methods, it does not schedule the service check.
     */
    public void onStandbyCurrentDump(SuspendRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append("onStandbyCurrentDump -- ");
        sb.append(record.toString());
        Log.d("OplusPowerMonitorService", sb.toString());
        if (record.getDuration() < standbyDurationLimit) {
            currentThreshold = shortStandbyCurrentThreshold;
        } else {
            currentThreshold = longStandbyCurrentThreshold;
        }
        if (record.getAverageCurrent() > currentThreshold) {
            Intent intent = new Intent();
            intent.putExtra("service_action", "standbycurrent");
            intent.putExtra("cangetandroidlog", canGetAndroidLog);
            intent.putExtra("extraobject", record);
            intent.setClass(this.context, FeedBackBatteryStatsService.class);
            this.context.startServiceAsUser(intent, UserHandle.CURRENT);
        }
    }

    /**
     * Adds a name once under lock. While any name is listed, scheduleServiceCheck posts nothing,
     * so callers should pair this with removeTaskToCheckList.
     */
    public void addTaskToCheckList(String taskName) {
        StringBuilder sb = new StringBuilder();
        sb.append("addTaskToCheckList ");
        sb.append(taskName);
        Log.d("OplusPowerMonitorService", sb.toString());
        synchronized (lock) {
            if (!this.serviceCheckList.contains(taskName)) {
                this.serviceCheckList.add(taskName);
            }
        }
    }

    /**
     * Forwards the resumed package when either rule fires: the global limit while canGetAndroidLog
     * is true, or the package's own limit from highPowerAppMap. The service check is scheduled
     * either way.
     */
    public void onMonitorHighPowerScene(String resumedPackage, Long averageCurrent) {
        StringBuilder sb = new StringBuilder();
        sb.append("onMonitorHighPowerScene -- canGetAndroidLog ");
        sb.append(canGetAndroidLog);
        sb.append("; resumedPackage = ");
        sb.append(resumedPackage);
        sb.append(";averageCurrent = ");
        sb.append(averageCurrent);
        Log.d("OplusPowerMonitorService", sb.toString());
        // Both comparisons are strict. With the default 10000 and android logs on, 10001 fires and
        // 10000 does not. A package mapped to 800 fires at 801 even when android logs are off. A
        // null averageCurrent throws NullPointerException on unboxing.
        if ((canGetAndroidLog && averageCurrent.longValue() > highPowerThreshold.longValue()) || (this.highPowerAppMap.containsKey(resumedPackage) && averageCurrent.longValue() > ((Long) this.highPowerAppMap.get(resumedPackage)).longValue())) {
            Intent intent = new Intent();
            intent.putExtra("service_action", "getHighPowerScene");
            intent.putExtra("extraobject", resumedPackage);
            intent.setClass(this.context, FeedBackBatteryStatsService.class);
            this.context.startServiceAsUser(intent, UserHandle.CURRENT);
        }
        scheduleServiceCheck();
    }

    /**
     * Runs entirely under lock so it cannot interleave with scheduling or other bad-battery
     * starts.
     */
    public void onPowerConnected(boolean isPowerConnected) {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            sb.append("onPowerConnected isPowerConnected=");
            sb.append(isPowerConnected);
            Log.i("OplusPowerMonitorService", sb.toString());
            if (isPowerConnected) {
                // Connecting power cancels any pending service check. The helper is preferred when
                // it is registered. Otherwise the check service is started unless the config has
                // turned the feature off.
                this.handler.removeCallbacks(this.checkTask);
                if (this.badBatteryCallback != null) {
                    this.badBatteryCallback.setChecking(true);
                } else if (!BadBatteryManager.isFeatureDisabled(this.context)) {
                    Intent intent = new Intent();
                    intent.setClass(this.context, BadBatteryCheckService.class);
                    intent.putExtra("isPowerConnected", true);
                    this.context.startServiceAsUser(intent, UserHandle.CURRENT);
                }
            } else if (this.badBatteryCallback != null) {
                this.badBatteryCallback.setChecking(false);
            }
        }
    }

    /**
     * Logs the inputs, then, only when canGetAndroidLog is true, builds a save-log intent whose
     * log kit flag depends on the reason code, the modem and Wi-Fi log flags and the platform. The
     * intent carries the log limit, minidump flag, reason, duration and, on older policy versions,
     * a matching log template. The service check is scheduled whether or not anything is sent.
     */
    public void onSaveAndroidLog(boolean mpssNotSuspend, int reason, String extrainfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("onSaveAndroidLog -- canGetAndroidLog = ");
        sb.append(canGetAndroidLog);
        sb.append("; mpssNotSuspend = ");
        sb.append(mpssNotSuspend);
        Log.d("OplusPowerMonitorService", sb.toString());
        StringBuilder qxdmSb = new StringBuilder();
        qxdmSb.append("onSaveAndroidLog -- CanGetQxdmLog = ");
        qxdmSb.append(canGetQxdmLog);
        qxdmSb.append("; CanGetModemMinidump = ");
        qxdmSb.append(canGetModemMinidump);
        Log.d("OplusPowerMonitorService", qxdmSb.toString());
        StringBuilder reasonSb = new StringBuilder();
        reasonSb.append("onSaveAndroidLog -- reason = ");
        reasonSb.append(reason);
        reasonSb.append("; extraInfo = ");
        reasonSb.append(extrainfo);
        Log.d("OplusPowerMonitorService", reasonSb.toString());
        if (canGetAndroidLog) {
            // log kit capture flags chosen by reason
            int logFlag = 0;
            // The flag values are passed through unchanged. Reasons not listed keep 0 unless the
            // mpssNotSuspend override below applies.
            if (logKitCaptureDuration > 0) {
                if (reason == 11 || reason == 12) {
                    if (canGetQxdmLog) {
                        logFlag = 95;
                    } else if (this.canGetMdFlushLog && CustomLogUtils.isMtkPlatform()) {
                        logFlag = 4127;
                    }
                } else if (reason == 21 || reason == 24) {
                    if (canGetWifiDynamicLog) {
                        logFlag = 287;
                    }
                } else if (reason == 110) {
                    logFlag = 31;
                } else if (reason == 120) {
                    if (canGetQmiLog) {
                        logFlag = 159;
                    } else {
                        logFlag = 31;
                    }
                    // For reason 120 the QXDM case adds 64 to the value chosen just above, giving
                    // 159+64=223 when canGetQmiLog is true and 31+64=95 otherwise. The
                    // isMtkPlatform fallback replaces the value outright.
                    if (canGetQxdmLog) {
                        logFlag += 64;
                    } else if (this.canGetMdFlushLog && CustomLogUtils.isMtkPlatform()) {
                        logFlag = 4127;
                    }
                } else if (reason == 122) {
                    logFlag = 31;
                } else if (reason == 141) {
                    if (canGetQxdmLog) {
                        logFlag = 95;
                    } else if (this.canGetMdFlushLog && CustomLogUtils.isMtkPlatform()) {
                        logFlag = 4127;
                    }
                } else if (reason == 190) {
                    // Both checks run in order, so when extrainfo contains both "netmgrd" and
                    // "wlan" and both flags are on, the second assignment wins with 63. A null
                    // extrainfo leaves 0.
                    if (extrainfo != null && extrainfo.contains("netmgrd") && canGetNetMgrLog) {
                        logFlag = 543;
                    }
                    if (extrainfo != null && extrainfo.contains("wlan") && canGetWifiLog) {
                        logFlag = 63;
                    }
                } else if (reason == 1410 || reason == 1411 || reason == 1412 || reason == 1413 || reason == 1500 || reason == 1501 || reason == 1502 || reason == 1503 || reason == 1504 || reason == 1505 || reason == 1506 || reason == 1507) {
                    if (canGetQxdmLog) {
                        logFlag = 95;
                    } else if (this.canGetMdFlushLog && CustomLogUtils.isMtkPlatform()) {
                        logFlag = 4127;
                    }
                }
                // Applied after the reason switch, so whenever the modem did not suspend and QXDM
                // logs are allowed, 95 replaces the reason's choice.
                if (mpssNotSuspend && canGetQxdmLog) {
                    logFlag = 95;
                }
            }
            // The chosen value is sent only when QXDM or flush logs are allowed and the duration
            // is positive. For example, reason 21 with only canGetWifiDynamicLog true picks 287
            // but sends 0.
            int logkitFlag = (!canGetQxdmLog && !this.canGetMdFlushLog) || logKitCaptureDuration <= 0 ? 0 : logFlag;
            Intent intent = new Intent();
            intent.putExtra("service_action", "savelog");
            intent.putExtra("extraobject", maxSaveLogNum);
            StringBuilder maxNumSb = new StringBuilder();
            maxNumSb.append("sSaveLogMaxNum=");
            maxNumSb.append(maxSaveLogNum);
            Log.d("OplusPowerMonitorService", maxNumSb.toString());
            intent.putExtra("mpssNotSuspend", mpssNotSuspend);
            intent.putExtra("cangetminidump", canGetModemMinidump);
            intent.putExtra("getOplusLogkitLogFlag", logkitFlag);
            intent.putExtra("reason", reason);
            intent.putExtra("logkitduration", logKitCaptureDuration);
            // Templates are looked up by reason and extrainfo and attached as a Parcelable only
            // when the policy version is below 300. Otherwise the receiver gets no template.
            if (PolicyManager.getInstance().getPowerMonitorVersion() < 300) {
                PowerLogTemplate template = PowerLogTemplateManager.getInstance(this.context).findTemplate(reason, extrainfo);
                if (template != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("PowerLogTemplate", template);
                    intent.putExtras(bundle);
                }
            }
            intent.setClass(this.context, FeedBackBatteryStatsService.class);
            this.context.startServiceAsUser(intent, UserHandle.CURRENT);
        }
        scheduleServiceCheck();
    }

    /**
     * Scans every running service reported by the activity manager and matches the component class
     * name exactly. The context argument is used in place of the field.
     */
    public boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the configuration when none has run yet or more than 7200000 ms (two hours) have
     * passed since the last load. For example, a last load at 1000 ms allows a reload only after
     * 7201000 ms. It then sends any AppCategoryList text with command 1 using plain startService.
     */
    public void checkRusUpdate() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - this.lastUpdateTime > 7200000 || this.lastUpdateTime == 0) {
            Log.d("OplusPowerMonitorService", "check rus update again");
            applyConfig(this.context);
            if (!TextUtils.isEmpty(this.appCategoryList)) {
                Intent intent = new Intent();
                intent.setClass(this.context, FeedBackBatteryStatsService.class);
                intent.putExtra("CMD", 1);
                intent.putExtra("app_list", this.appCategoryList);
                this.context.startService(intent);
            }
        }
    }

    /**
     * Order matters: the load time is set first so checkRusUpdate's throttle restarts, the
     * per-load collections are cleared before parsing refills them, and every write to properties,
     * nodes and settings comes after parsing so it uses the new values.
     */
    public void applyConfig(Context context) {
        this.lastUpdateTime = SystemClock.elapsedRealtime();
        sysPowerMonitorEnable = SystemPropertiesHelper.getBooleanProperty("sys.opluspm.enable", false);
        this.cpuExceptionAppList.clear();
        this.highPowerAppMap.clear();
        this.appCategoryList = null;
        String configXml = queryConfigXml();
        parseConfigXml(configXml);
        // Two separate random draws are used. With frequency 0 both products are 0, so the second
        // test fails. With frequency 1 both tests almost always pass. With frequency 10 the first
        // passes about one time in ten. A failed draw falls back to sysPowerMonitorEnable and
        // never sets canFeedBack back to false.
        if (((double) frequency) * Math.random() <= 1.0d && ((double) frequency) * Math.random() > 0.0d) {
            canFeedBack = true;
        } else if (sysPowerMonitorEnable) {
            canFeedBack = true;
        }
        // Applied after parsing so the confidential check overrides an XML value of false.
        if (AppFeatureUtil.isConfidentialVersion(context)) {
            canGetAndroidLog = true;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("sCanGetAndroidLog = ");
        sb.append(canGetAndroidLog);
        sb.append("; sFrequency = ");
        sb.append(frequency);
        sb.append(";sCanFeedBack =  ");
        sb.append(canFeedBack);
        Log.d("OplusPowerMonitorService", sb.toString());
        StringBuilder enableSb = new StringBuilder();
        enableSb.append("sEnable:");
        enableSb.append(enable);
        enableSb.append(" sOplusPcmEnable:");
        enableSb.append(pcmEnable);
        Log.d("OplusPowerMonitorService", enableSb.toString());
        // Both the runtime and the persist variant are written so the setting holds now and after
        // a reboot.
        if (enable) {
            SystemPropertiesHelper.setProperty("sys.opluspm.enable", "true");
            SystemPropertiesHelper.setProperty("persist.sys.opluspm.enable", "true");
        } else {
            SystemPropertiesHelper.setProperty("sys.opluspm.enable", "false");
            SystemPropertiesHelper.setProperty("persist.sys.opluspm.enable", "false");
        }
        if (!pcmEnable) {
            SystemPropertiesHelper.setProperty("sys.opluspcm.enable", "false");
            SystemPropertiesHelper.setProperty("persist.sys.opluspcm.enable", "false");
        } else {
            SystemPropertiesHelper.setProperty("sys.opluspcm.enable", "true");
            SystemPropertiesHelper.setProperty("persist.sys.opluspcm.enable", "true");
        }
        if (!netWakeEnable) {
            SystemPropertiesHelper.setProperty("persist.sys.oplusnetwake.enable", "false");
        } else {
            SystemPropertiesHelper.setProperty("persist.sys.oplusnetwake.enable", "true");
        }
        // Comes after the pcmEnable writes on purpose: on a defective device the PCM properties
        // end up false even when the XML enabled them.
        if (AppFeatureUtil.isDefectiveDevice()) {
            SystemPropertiesHelper.setProperty("sys.opluspcm.enable", "false");
            SystemPropertiesHelper.setProperty("persist.sys.opluspcm.enable", "false");
        }
        if (tempUpThreshold > 0) {
            SystemPropertiesHelper.setProperty("sys.thermal.upth", String.valueOf(tempUpThreshold));
        }
        if (tempDownThreshold > 0) {
            SystemPropertiesHelper.setProperty("sys.thermal.downth", String.valueOf(tempDownThreshold));
        }
        if (thermalEnable) {
            SystemPropertiesHelper.setProperty("sys.thermal.enable", "true");
        } else {
            SystemPropertiesHelper.setProperty("sys.thermal.enable", "false");
        }
        // Reserve data is written only when the smooth_switch node exists and the stored value
        // differs from the wanted one. The value is read back, and the node itself is written only
        // after the read-back matches. A mismatch just logs a warning and leaves the node alone.
        if (!reserveSocEnable) {
            if (SystemPropertiesHelper.fileExists("/sys/class/power_supply/battery/smooth_switch") && SystemPropertiesHelper.readReserveData(context) != 0) {
                SystemPropertiesHelper.writeReserveData(context, 0);
                if (SystemPropertiesHelper.readReserveData(context) != 0) {
                    Log.w("OplusPowerMonitorService", "soc update to 0 maybe failed");
                } else {
                    SystemPropertiesHelper.writeSysfsNode("/sys/class/power_supply/battery/smooth_switch", "0");
                    Log.d("OplusPowerMonitorService", "soc update to 0");
                }
            }
        } else if (SystemPropertiesHelper.fileExists("/sys/class/power_supply/battery/smooth_switch") && SystemPropertiesHelper.readReserveData(context) != 1) {
            SystemPropertiesHelper.writeReserveData(context, 1);
            if (SystemPropertiesHelper.readReserveData(context) != 1) {
                Log.w("OplusPowerMonitorService", "soc update to 1 maybe failed");
            } else {
                SystemPropertiesHelper.writeSysfsNode("/sys/class/power_supply/battery/smooth_switch", "1");
                Log.d("OplusPowerMonitorService", "soc update to 1");
            }
        }
        // Runs only when the HIDL service is available. A return of 0 is logged as success, other
        // results are silent, and exceptions are printed so the remaining steps still run.
        try {
            if (PowerMonitorHidlUtils.isAvailable()) {
                if (edTaskEnabled) {
                    if (PowerMonitorHidlUtils.enableEdTask() == 0) {
                        Log.d("OplusPowerMonitorService", "ed_task_enabled update to true");
                    }
                } else if (PowerMonitorHidlUtils.disableEdTask() == 0) {
                    Log.d("OplusPowerMonitorService", "ed_task_enabled update to false");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each path is written only if it already exists, and missing paths are skipped without a
        // log line.
        if (!this.cpuPowerMap.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) this.cpuPowerMap.entrySet()) {
                if (SystemPropertiesHelper.fileExists((String) entry.getKey())) {
                    SystemPropertiesHelper.writeSysfsNode((String) entry.getKey(), (String) entry.getValue());
                    StringBuilder updateSb = new StringBuilder();
                    updateSb.append("update ");
                    updateSb.append((String) entry.getKey());
                    updateSb.append(" to ");
                    updateSb.append((String) entry.getValue());
                    Log.d("OplusPowerMonitorService", updateSb.toString());
                }
            }
        }
        // Writes each idle constant as a global setting under its element name, including keys
        // kept from earlier loads.
        if (!deviceIdleConstants.isEmpty()) {
            Log.d("OplusPowerMonitorService", "Update DEVICE_IDLE_CONSTANTS:");
            for (Map.Entry entry : (Set<Map.Entry>) deviceIdleConstants.entrySet()) {
                Settings.Global.putLong(context.getContentResolver(), (String) entry.getKey(), ((Long) entry.getValue()).longValue());
                StringBuilder updateSb = new StringBuilder();
                updateSb.append("update ");
                updateSb.append((String) entry.getKey());
                updateSb.append(" to ");
                updateSb.append(entry.getValue());
                Log.d("OplusPowerMonitorService", updateSb.toString());
            }
        }
        // Templates are rebuilt from the same XML string, which may be null when the provider had
        // no row.
        PowerLogTemplateManager.getInstance(context).loadTemplates(configXml);
        PowerLogTemplateManager.getInstance(context).logTemplates();
    }

    /**
     * Returning null means the service cannot be bound and is used only through started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes the name under lock and then calls scheduleServiceCheck, which takes the same lock
     * again. This works because Java monitors are reentrant. The delayed check is posted only when
     * the list has just become empty.
     */
    public void removeTaskToCheckList(String taskName) {
        StringBuilder sb = new StringBuilder();
        sb.append("removeTaskToCheckList ");
        sb.append(taskName);
        Log.d("OplusPowerMonitorService", sb.toString());
        synchronized (lock) {
            if (this.serviceCheckList.contains(taskName)) {
                this.serviceCheckList.remove(taskName);
            }
            scheduleServiceCheck();
        }
    }

    /**
     * Cancels any pending check, then hands the charger state to a registered helper. Without a
     * helper it starts BadBatteryCheckService without the isPowerConnected extra.
     */
    public void notifyBadBatteryCheck(boolean isPowerConnected) {
        synchronized (lock) {
            this.handler.removeCallbacks(this.checkTask);
            if (this.badBatteryCallback != null) {
                this.badBatteryCallback.applyConfig(isPowerConnected);
            } else {
                Intent intent = new Intent();
                intent.setClass(this.context, BadBatteryCheckService.class);
                this.context.startServiceAsUser(intent, UserHandle.CURRENT);
            }
        }
    }

    /**
     * Returns the version read from the XML's version element, or 0 if no load has supplied one.
     */
    public long getConfigVersion() {
        return configVersion;
    }

    /**
     * Asks FeedBackBatteryStatsService to dump the present stats, with no other extras.
     */
    public void dumpPresentStats() {
        Intent intent = new Intent();
        intent.putExtra("service_action", "dumppresentstats");
        intent.setClass(this.context, FeedBackBatteryStatsService.class);
        this.context.startServiceAsUser(intent, UserHandle.CURRENT);
    }

    /**
     * Passes the current canFeedBack so the history dump knows whether feedback upload is allowed.
     */
    public void dumpHistory() {
        Intent intent = new Intent();
        intent.putExtra("service_action", "dumphistory");
        intent.putExtra("canfeedback", canFeedBack);
        intent.setClass(this.context, FeedBackBatteryStatsService.class);
        this.context.startServiceAsUser(intent, UserHandle.CURRENT);
    }

    /**
     * Starts BadBatteryCheckService only if it is not already running. The check and the start
     * happen under lock, so two calls from this class cannot both start it.
     */
    public void onStartBadBatteryCheck() {
        Log.i("OplusPowerMonitorService", "onStartBadBatteryCheck");
        synchronized (lock) {
            if (!isServiceRunning(this.context, "com.oplus.powermonitor.badbattery.BadBatteryCheckService")) {
                Intent intent = new Intent();
                intent.setClass(this.context, BadBatteryCheckService.class);
                this.context.startServiceAsUser(intent, UserHandle.CURRENT);
            }
        }
    }

    /**
     * Delayed task posted by scheduleServiceCheck. It runs on the handler's thread and logs the
     * check list size under the shared lock.
     */
    private class ServiceCheckTask implements Runnable {
        @Override
        public void run() {
            synchronized (OplusPowerMonitorService.lock) {
                StringBuilder sb = new StringBuilder();
                sb.append("mServiceCheckList.size() =");
                sb.append(OplusPowerMonitorService.this.serviceCheckList.size());
                Log.d("OplusPowerMonitorService", sb.toString());
                OplusPowerMonitorService.this.serviceCheckList.size();
            }
        }
    }
}
