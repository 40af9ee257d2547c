/*
 * Loads power-monitor tuning values from an XML file and pushes them into shared singletons:
 * PolicyManager, OplusPowerProfile, EncryptionUtils, AppCategoryHelper, ServiceLifeManager, the
 * whitelist manager and shared preferences. At construction, init picks the copy in the app data
 * directory, falls back to the ODM file, and parses it. When a broadcast passes isOwnerUpdate,
 * updateConfig fetches the newest XML from a content provider, overwrites the data-directory copy,
 * reparses it and asks the monitor service to apply it. Parsing first sorts each tag's text into
 * typed maps by parseTagType. A long chain of key checks then applies only the keys that were
 * present, leaving every other setting as it was.
 */
package com.oplus.powermonitor.powerstats;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.PowerLogTemplateManager;
import com.oplus.powermonitor.ServiceLifeManager;
import com.oplus.powermonitor.powerstats.ploy.PowerMonitorWhiteListManager;
import com.oplus.powermonitor.powerstats.standby.BaseCurrents;
import com.oplus.powermonitor.powerstats.standby.OplusPowerProfile;
import com.oplus.powermonitor.powerstats.utils.AppCategoryHelper;
import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps only the chosen file paths and the last parsed version itself. Every setting it reads is
 * stored in other singletons, so printConfig reads the values back from those singletons rather
 * than from this object.
 */
public class RusUpdateHelper {

    public static final String TAG = "RusUpdateHelper";
    /**
     * File name under the app data directory; init prefers this copy to the ODM one, and
     * getUpdateFromProvider rewrites it.
     */
    public static final String SYS_POWER_STANDBYMONITOR_CONFIG_FILE_NAME =
            "sys_power_standbymonitor_config.xml";
    /**
     * Read-only fallback, used only by init when no data-directory copy exists yet.
     */
    public static final String DEF_ODM_CONFIG_FIEL_PATH =
            "/odm/etc/power_profile/power_monitor_config.xml";
    /**
     * Indexes into BaseCurrents.mLightPowerBase: red uses slot 0, blue slot 1 and green slot 2.
     */
    public static final int BLUE_LIGHT = 1;
    public static final int GREEN_LIGHT = 2;
    public static final int RED_LIGHT = 0;

    private PowerStatsService mPdaService;
    /**
     * Starts at 1 and changes only when a parsed file contains a "version" tag; printConfigs and
     * printConfig report it.
     */
    private long mVersion = 1;
    private String mPowerConfigFileSystem = null;
    /**
     * Set by init to the data-directory path; getUpdateFromProvider writes here and updateConfig
     * reparses from here, so both need init to have run first.
     */
    private String mPowerConfigFileData = null;
    private Context mContext = null;

    /**
     * The context must be non-null because init calls getDataDir on it. Parsing happens inside
     * this constructor, so creating the helper already applies the stored config to the
     * singletons.
     */
    public RusUpdateHelper(Context context, PowerStatsService pdaService) {
        mContext = context;
        init();
    }

    /**
     * Queries the white-list provider URI for the "sys_powermonitor_config" filter and returns the
     * xml column of the first row. It returns null when the context is null, the cursor is empty
     * or missing, or the query throws. Only printConfig uses the result, and only for display.
     */
    private String getDcsLogRusConfigDataFromProvider() {
        String uploadAppListXml = null;
        Cursor cur = null;
        try {
            final String[] projection = {"version", "xml"};
            final String selection = "filtername=\"sys_powermonitor_config\"";
            if (mContext == null) {
                return null;
            }
            cur = (mContext.getContentResolver()).query(
                    RusConfigTags.CONTENT_URI_WHITE_LIST, projection, selection,
                    null, null);
            if (cur != null && cur.getCount() > 0) {
                final int versionColumn = cur.getColumnIndex("version");
                final int xmlColumn = cur.getColumnIndex("xml");
                // moveToNext from the initial position before the first row lands on row 0; only
                // that row is read even when several rows match.
                cur.moveToNext();
                // The version column is read as an int and widened to long; it is only logged.
                final long version = cur.getInt(versionColumn);
                uploadAppListXml = cur.getString(xmlColumn);
                Log.d(TAG, "sys_powermonitor_config; version = " + version);
            }

        } catch (Exception e) {
            Log.w(TAG, "We can not getsys_powermonitor_config from provider, because of " + e);
        } finally {
            // Runs on every path, including the early return and the exception path, so the cursor
            // is always released.
            if (cur != null) {
                cur.close();
            }
        }
        return uploadAppListXml;
    }

    /**
     * Fetches the first row for "sys_power_standbymonitor_config" from the provider and writes its
     * XML text over the data-directory copy. The method parses nothing itself; updateConfig
     * reparses the file afterwards.
     */
    private void getUpdateFromProvider() {
        Cursor cur = null;
        FileOutputStream filePdaConfigDataFile = null;
        try {
            final String[] projection = {"version", "xml"};
            final String selection = "filtername=\"sys_power_standbymonitor_config\"";
            if (mContext == null) {
                return;
            }
            cur = (mContext.getContentResolver()).query(
                    RusConfigTags.CONTENT_URI_WHITE_LIST, projection, selection,
                    null, null);
            if (cur != null && cur.getCount() > 0) {
                final int versionColumn = cur.getColumnIndex("version");
                final int xmlColumn = cur.getColumnIndex("xml");
                // Moves from before the first row onto row 0; any later matching rows are ignored.
                cur.moveToNext();
                final long version = cur.getInt(versionColumn);
                final String xml = cur.getString(xmlColumn);
                Log.d(TAG, "Power monitor config updated, version = " + version);

                // A null xml leaves the existing file untouched. Otherwise FileOutputStream
                // truncates the file and replaces its contents, so the next parse sees exactly the
                // provider's text.
                if (xml != null && mPowerConfigFileData != null) {
                    filePdaConfigDataFile = new FileOutputStream(new File(mPowerConfigFileData));
                    filePdaConfigDataFile.write(xml.getBytes());
                }
            }
        } catch (Exception e) {
            // Failures are only logged and not rethrown. The caller still goes on to reparse
            // whatever file is currently on disk.
            Log.d(TAG, "We can not get power monitor data from provider, because of " + e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (filePdaConfigDataFile != null) {
                try {
                    filePdaConfigDataFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a tag name to a value type: 0 means string, 1 int, 2 long and 4 double. Any tag not
     * listed falls to double. For example, "basic.current" gives 4 and is read with
     * Double.parseDouble. An unlisted tag with non-numeric text therefore throws
     * NumberFormatException, which ends parsing in readConfigFromXml.
     */
    private int parseTagType(String tag) {

        switch (tag) {
            //Long Type
            case "version": {
                return 2;
            }

            //Int Type
            case "ReadThroughHidl":
            case "ModemFurtherClassify":
            case "TriggerDumpSwitch":
            case "UseOplusBatteryData":
            case "BatteryLevelDropCatchUpTimesThreshold":
            case "MinReportKeyDataDuration":
            case "SavePlainText":
            case "MaxPowerDataHistoryFilesCount":
            case "MaxPowerDataFilesStorageSize":
            case "MinScreenOffCatchLogDelayTime":
            case "MinModemDiasEffectTime":
            case "WorkOnlyScreenOff":
            case "MinScreenOffPowerMeasureDuration":
            case "MinPowerDataDirStorageCapLimit":
            case "ScreenOffActionDelayTime":
            case "ForceCleanPeriodDay":
            case "MinScreenOffDurationForCatchLog":
            case "PowerMonitorVersion":
            case "EnableUploadPowerKeyData":
            case "EnableCollectDcsLogFeature":
            case "ExcludeFccDrop":
            case "EnableAppTcpWakeWhiteList":
            case "EnableBackUpOlcLog":
            case "HashEncodeEffectived":
            case "NetworkDiagnoseFeatureOn":
            case "ExcludeConsumeBcOnShortSrf":
            case "WifiDownloadTrafficThresholdPerHour":
            case "MobileDownloadTrafficThresholdPerHour":
            case "MinScreenOffSnapShotDiagnosisTriggerTime":
            case "MinScreenOffSnapShotDiagnosisInterval":
            case "StopSelfWhenScreenOnIdle":
            case "ServiceLifeManagerDeadLineTime": {
                return 1;
            }

            //String Type
            case "OplusRpmStatsPath":
            case "OplusRpmMasterStatsPath":
            case "OplusExtMpssStatsPath":
            case "NetworkDiagnoseTypeReplaceList":
            case "NetworkDiagnoseSetttingParams":
            case "AppCategoryList":
            case "MultiSubsystemMatchRules":
            case "ExcludeFromStatIssueTypeList":
            case "WearDeviceNameList":
            case "KernelWakelockWhiteList":
            case "AppWakelockWhiteList":
            case "JobWakelockWhiteList":
            case "GmsAppWhiteList": {
                return 0;
            }

            //Double Type
            default: {
                return 4;
            }
        }
    }

    /**
     * Logs the double, string and int maps in that order. Long values are not passed in; the
     * version appears through mVersion instead.
     */
    private void printConfigs(HashMap doubleConfigs, HashMap stringConfigs, HashMap intConfigs) {
        Log.d(TAG, "=====RUS UPDATE====");
        Log.d(TAG, "Version:" + mVersion);
        for (Object o : doubleConfigs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Log.d(TAG, entry.getKey() + ":" + entry.getValue());
        }

        for (Object o : stringConfigs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Log.d(TAG, entry.getKey() + ":" + entry.getValue());
        }

        for (Object o : intConfigs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Log.d(TAG, entry.getKey() + ":" + entry.getValue());
        }
        Log.d(TAG, "===================");
    }

    /**
     * Parses the file into four typed maps, then applies each known key to its target and hands
     * the assembled BaseCurrents to the power profile. Only keys found in the file change
     * anything; absent keys leave earlier PolicyManager values in place.
     */
    private void readConfigFromXml(File configFile) {

        String tagName;
        String text;

        // A null or missing file returns before any singleton is touched, so the previously
        // applied values remain.
        if (configFile == null || !configFile.exists()) {
            return;
        }

        Log.d(TAG, "readConfigFromXml " + configFile.getAbsolutePath());

        // A fresh BaseCurrents is built on each call. Fields whose keys are absent hold a new
        // instance's values, not the profile's previous ones.
        final BaseCurrents baseCurrents = new BaseCurrents();
        final PolicyManager policyManager = PolicyManager.getInstance();
        final OplusPowerProfile powerProfile = OplusPowerProfile.getInstance();

        HashMap<String, Double> doubleConfigs = new HashMap<>();
        HashMap<String, String> stringConfigs = new HashMap<>();
        HashMap<String, Integer> intConfigs = new HashMap<>();
        HashMap<String, Long> longConfigs = new HashMap<>();

        FileInputStream fileInputStream = null;
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            fileInputStream = new FileInputStream(configFile);
            parser.setInput(fileInputStream, "utf-8");
            int eventType = parser.getEventType();
            tagName = "";

            while ((eventType != XmlPullParser.END_DOCUMENT)) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // tagName remembers the last opened element and is not cleared at END_TAG.
                        // Non-whitespace text after a closing tag would therefore be typed and
                        // stored under that last opened name.
                        tagName = parser.getName();
                        break;

                    case XmlPullParser.TEXT: {
                        text = parser.getText();
                        // Whitespace-only text, such as the indentation between nested elements,
                        // is skipped. Wrapper elements therefore never reach parseTagType, whose
                        // default double type would fail on them.
                        if (parser.isWhitespace()) {
                            break;
                        }
                        // Double.parseDouble tolerates surrounding whitespace by itself. Int and
                        // long text is trimmed first because Integer.parseInt and Long.parseLong
                        // do not, so " 30 " becomes 30.
                        if (parseTagType(tagName) == 4) {
                            doubleConfigs.put(tagName, Double.parseDouble(text));
                        } else if (parseTagType(tagName) == 1) {
                            if (text != null) {
                                intConfigs.put(tagName, Integer.parseInt(text.trim()));
                            }
                        } else if (parseTagType(tagName) == 2) {
                            if (text != null) {
                                longConfigs.put(tagName, Long.parseLong(text.trim()));
                            }
                        } else {
                            // String values are stored untrimmed. In every map, a repeated tag
                            // overwrites the earlier value, so the last occurrence wins.
                            stringConfigs.put(tagName, text);
                        }
                        break;
                    }
                    default:
                        break;

                }
                eventType = parser.next();

            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            // Any of these exceptions stops reading at that point. The maps keep what was parsed
            // before the failure, and all the apply steps below still run with those partial
            // values.
            Log.d(TAG, "readConfigFromXml failed," + e.getMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //version
        if (longConfigs.containsKey("version")) {
            // The value cannot be null here because only parsed longs are ever put into
            // longConfigs; requireNonNull guards the unboxing.
            mVersion = Objects.requireNonNull(longConfigs.get("version"));
        }

        //power base
        if (doubleConfigs.containsKey("basic.current")) {
            // Each double key overwrites one BaseCurrents field; the cast unboxes the stored
            // Double.
            baseCurrents.mBaseCurrent = (double) doubleConfigs.get("basic.current");
        }
        if (doubleConfigs.containsKey("no.sim")) {
            baseCurrents.mNoSimCardDelta = (double) doubleConfigs.get("no.sim");
        }
        if (doubleConfigs.containsKey("single.sim")) {
            baseCurrents.mSingleSimCardDelta = (double) doubleConfigs.get("single.sim");
        }
        if (doubleConfigs.containsKey("multi.sim")) {
            baseCurrents.mDoubleSimCardDelta = (double) doubleConfigs.get("multi.sim");
        }
        if (doubleConfigs.containsKey("wifi.connect.delta")) {
            baseCurrents.mWifiDelta = (double) doubleConfigs.get("wifi.connect.delta");
        }
        if (doubleConfigs.containsKey("network.connect.delta")) {
            baseCurrents.mNetworkDelta = (double) doubleConfigs.get("network.connect.delta");
        }
        if (doubleConfigs.containsKey("bt.connect.delta")) {
            baseCurrents.mBluetoothDelta = (double) doubleConfigs.get("bt.connect.delta");
        }
        if (doubleConfigs.containsKey("wifi.bt.delta")) {
            baseCurrents.mWifiBluetoothDelta = (double) doubleConfigs.get("wifi.bt.delta");
        }
        if (doubleConfigs.containsKey("flash.light.delta")) {
            baseCurrents.mFlashLightOnDelta = (double) doubleConfigs.get("flash.light.delta");
        }
        if (doubleConfigs.containsKey("floate.current")) {
            baseCurrents.mFloatDelta = (double) doubleConfigs.get("floate.current");
        }
        if (doubleConfigs.containsKey("comm.diff.current")) {
            baseCurrents.mCommonDiffDelta = (double) doubleConfigs.get("comm.diff.current");
        }
        if (doubleConfigs.containsKey("aod.delta")) {
            baseCurrents.mAodOnDelta = (double) doubleConfigs.get("aod.delta");
        }

        // policy manager
        if (doubleConfigs.containsKey("BatteryCapacityMaxError")) {
            policyManager.setBatteryCapacityMaxError(
                    (double) doubleConfigs.get("BatteryCapacityMaxError"));
        }
        if (doubleConfigs.containsKey("HighCurrentThresholdScreenOff")) {
            policyManager.setHighCurrentThresholdScreenOff(
                    (double) doubleConfigs.get("HighCurrentThresholdScreenOff"));
        }
        if (doubleConfigs.containsKey("HighCurrentThresholdScreenOffStepDrain")) {
            policyManager.setHighCurrentThresholdScreenOffStepDrain(
                    (double) doubleConfigs.get("HighCurrentThresholdScreenOffStepDrain"));
        }
        if (doubleConfigs.containsKey("TriggerDumpCurrentThreshold")) {
            policyManager.setTriggerDumpCurrentThreshold(
                    (double) doubleConfigs.get("TriggerDumpCurrentThreshold"));
        }
        if (doubleConfigs.containsKey("StartMonitorTimeMinuDuring")) {
            // Minutes are converted to milliseconds after longValue truncates any fraction. For
            // example, 2.5 becomes 2, which becomes 2 * 1000 * 60 = 120000.
            policyManager.setStartMonitorTime(
                    ((Double) doubleConfigs.get("StartMonitorTimeMinuDuring")).longValue() * 1000 * 60);
        }
        if (doubleConfigs.containsKey("StartSnapShoutTimeMinuDuring")) {
            policyManager.setStartSnapShotTime(
                    ((Double) doubleConfigs.get("StartSnapShoutTimeMinuDuring")).longValue() * 1000 * 60);
        }
        if (doubleConfigs.containsKey("SubSystemExepCurrentThreshold")) {
            policyManager.setSubSystemExepCurrentThreshold(
                    (double) doubleConfigs.get("SubSystemExepCurrentThreshold"));
        }
        if (doubleConfigs.containsKey("MpssSubSystemExepCurrentThreshold")) {
            policyManager.setMpssSubSystemExepCurrentThreshold(
                    (double) doubleConfigs.get("MpssSubSystemExepCurrentThreshold"));
        }
        if (doubleConfigs.containsKey("ApUpRatioHighThreshold")) {
            policyManager.setApUpRatioHightThreshold(
                    (double) doubleConfigs.get("ApUpRatioHighThreshold"));
        }
        if (doubleConfigs.containsKey("MpssSuspendRatioLowThreshold")) {
            policyManager.setMpssSuspendRatioLowThreshold(
                    (double) doubleConfigs.get("MpssSuspendRatioLowThreshold"));
        }
        if (doubleConfigs.containsKey("AdspSuspendRatioLowThreshold")) {
            policyManager.setAdspSuspendRatioLowThreshold(
                    (double) doubleConfigs.get("AdspSuspendRatioLowThreshold"));
        }
        if (doubleConfigs.containsKey("SlpiSuspendRatioLowThreshold")) {
            policyManager.setSlpiSuspendRatioLowThreshold(
                    (double) doubleConfigs.get("SlpiSuspendRatioLowThreshold"));
        }
        if (doubleConfigs.containsKey("CdspSuspendRatioLowThreshold")) {
            policyManager.setCdspSuspendRatioLowThreshold(
                    (double) doubleConfigs.get("CdspSuspendRatioLowThreshold"));
        }
        if (doubleConfigs.containsKey("ApSuspendRatioLowThreshold")) {
            policyManager.setApSuspendRatioLowThreshold(
                    (double) doubleConfigs.get("ApSuspendRatioLowThreshold"));
        }
        if (doubleConfigs.containsKey("ApResumeCountAveHourThreshold")) {
            policyManager.setApResumeCountAveHourThreshold(
                    ((Double) doubleConfigs.get("ApResumeCountAveHourThreshold")).longValue());
        }
        if (doubleConfigs.containsKey("ScreenoffSampleTime")) {
            policyManager.setSampleTimeThreshold(
                    ((Double) doubleConfigs.get("ScreenoffSampleTime")).longValue() * 1000 * 60);
        }
        if (doubleConfigs.containsKey("StartMonitorTimeDelay")) {
            // StartMonitorTimeDelay feeds the same setter as StartMonitorTimeMinuDuring and runs
            // later. When both keys are present, this value is the one left set.
            policyManager.setStartMonitorTime(
                    ((Double) doubleConfigs.get("StartMonitorTimeDelay")).longValue() * 1000 * 60);
        }

        // fuzzy ratio
        if (doubleConfigs.containsKey("EncodeFuzzyRatio")) {
            EncryptionUtils
                    .setFuzzyRatio((double) doubleConfigs.get("EncodeFuzzyRatio"));
        }

        // light
        if (doubleConfigs.containsKey("RedLightCurrent")) {
            // The light constants pick the array slot, so each colour's current lands in its own
            // entry.
            baseCurrents.mLightPowerBase[RED_LIGHT] =
                    (double) doubleConfigs.get("RedLightCurrent");
        }
        if (doubleConfigs.containsKey("BlueLightCurrent")) {
            baseCurrents.mLightPowerBase[BLUE_LIGHT] =
                    (double) doubleConfigs.get("BlueLightCurrent");
        }
        if (doubleConfigs.containsKey("GreenLightCurrent")) {
            baseCurrents.mLightPowerBase[GREEN_LIGHT] =
                    (double) doubleConfigs.get("GreenLightCurrent");
        }

        // Int
        if (intConfigs.containsKey("ReadThroughHidl")) {
            // Int flags become booleans through "> 0": a value of 1 enables the feature, while 0
            // and any negative value disable it.
            policyManager.setReadThroughHidl(
                    (int) intConfigs.get("ReadThroughHidl") > 0);
        }
        if (intConfigs.containsKey("ModemFurtherClassify")) {
            policyManager.setModemFurtherClassifyFeatureEnabled(
                    (int) intConfigs.get("ModemFurtherClassify") > 0);
        }
        if (intConfigs.containsKey("EnableAppTcpWakeWhiteList")) {
            policyManager.setEnableAppTcpWakeWhiteList(
                    (int) intConfigs.get("EnableAppTcpWakeWhiteList") > 0);
        }
        if (intConfigs.containsKey("TriggerDumpSwitch")) {
            policyManager.setTriggerDumpSwitch(
                    (int) intConfigs.get("TriggerDumpSwitch") > 0);
        }
        if (intConfigs.containsKey("EnableBackUpOlcLog")) {
            policyManager.setEnableBackUpOlcLog(
                    (int) intConfigs.get("EnableBackUpOlcLog") > 0);
        }
        if (intConfigs.containsKey("HashEncodeEffectived")) {
            // Passed as the raw int rather than being reduced to a boolean, so values other than 0
            // and 1 reach the setter unchanged.
            policyManager.setStringEncodeType(
                    intConfigs.get("HashEncodeEffectived"));
        }

        if (intConfigs.containsKey("NetworkDiagnoseFeatureOn")) {
            policyManager.setModemFurtherClassifyFeatureEnabled(
                    (int) intConfigs.get("NetworkDiagnoseFeatureOn") > 0);
        }

        if (intConfigs.containsKey("UseOplusBatteryData")) {
            policyManager.setUseOplusBatteryData(
                    (int) intConfigs.get("UseOplusBatteryData") > 0);
        }
        if (intConfigs.containsKey(
                "BatteryLevelDropCatchUpTimesThreshold")) {
            policyManager.setBatteryLevelDropCatchUpTimesThreshold(intConfigs
                    .get("BatteryLevelDropCatchUpTimesThreshold"));
        }

        // String
        if (stringConfigs.containsKey("NetworkDiagnoseTypeReplaceList")) {
            policyManager.updateFutherClassifyTypeList(
                    stringConfigs.get("NetworkDiagnoseTypeReplaceList"));
        }

        if (stringConfigs.containsKey("NetworkDiagnoseSetttingParams")) {
            // Stored in shared preferences under the same key. Readers obtain this value from
            // preferences, not from PolicyManager.
            SharedPrefHelper.putString(mContext, "NetworkDiagnoseSetttingParams",
                    stringConfigs.get("NetworkDiagnoseSetttingParams"));
        }

        if (doubleConfigs.containsKey("AodRatioThreshold")) {
            policyManager
                    .setLongAodRatioThre((double) doubleConfigs.get("AodRatioThreshold"));
        }
        if (doubleConfigs.containsKey("PersistentStatePercent")) {
            policyManager.setPersistentStatePercent(
                    (double) doubleConfigs.get("PersistentStatePercent"));
        }

        if (stringConfigs.containsKey("AppCategoryList")) {
            AppCategoryHelper.getInstance().updateAppCategoryList(
                    stringConfigs.get("AppCategoryList"));
        }

        if (stringConfigs.containsKey("MultiSubsystemMatchRules")) {
            // The preference key is spelled "MutiSubsystemMatchRules", unlike the XML tag, so
            // readers of the preference must use that exact key.
            SharedPrefHelper.putString(mContext,
                    "MutiSubsystemMatchRules",
                    stringConfigs.get("MultiSubsystemMatchRules"));
        }

        if (stringConfigs.containsKey("ExcludeFromStatIssueTypeList")) {
            policyManager.parseExcludeFromStatIssueTypeList(
                    stringConfigs.get("ExcludeFromStatIssueTypeList"));
        }

        if (intConfigs.containsKey("MinReportKeyDataDuration")) {
            // Seconds are converted to milliseconds. Multiplying by 1000L makes the product a
            // long, so a value such as 3,000,000 seconds does not overflow the int range.
            policyManager.setMinReportKeyDataDuration(
                    intConfigs.get("MinReportKeyDataDuration") * 1000L);
        }

        if (intConfigs.containsKey("MinModemDiasEffectTime")) {
            policyManager.setMinModemDiasEffectTime(
                    intConfigs.get("MinModemDiasEffectTime") * 1000L);
        }

        if (intConfigs.containsKey("WorkOnlyScreenOff")) {
            policyManager.setWorkOnlyScreenOff(
                    intConfigs.get("WorkOnlyScreenOff") > 0);
        }

        if (intConfigs.containsKey("MinScreenOffPowerMeasureDuration")) {
            policyManager.setMinScreenOffPowerMeasureDuration(
                    intConfigs.get("MinScreenOffPowerMeasureDuration")
                            * 1000L);
        }
        if (intConfigs.containsKey("MinScreenOffCatchLogDelayTime")) {
            policyManager.setMinScreenOffCatchLogDelayTime(
                    intConfigs.get("MinScreenOffCatchLogDelayTime")
                            * 1000L);
        }

        if (intConfigs.containsKey("SavePlainText")) {
            policyManager.setSavePlainText(
                    intConfigs.get("SavePlainText") > 0);
        }

        if (intConfigs.containsKey("MaxPowerDataHistoryFilesCount")) {
            policyManager.setMaxHistoryFilesCount(
                    intConfigs.get("MaxPowerDataHistoryFilesCount"));
        }

        if (intConfigs.containsKey("MaxPowerDataFilesStorageSize")) {
            // Megabytes are converted to bytes, for example 50 * 1024 * 1024 = 52,428,800; the
            // long multiplier prevents int overflow.
            policyManager.setMaxPowerDataFilesStorageSize(
                    intConfigs.get("MaxPowerDataFilesStorageSize")
                            * 1024L * 1024L);
        }

        if (intConfigs.containsKey("MinPowerDataDirStorageCapLimit")) {
            policyManager.setMinPowerDataDirStorageCapLimit(
                    intConfigs.get("MinPowerDataDirStorageCapLimit")
                            * 1024L * 1024L);
        }

        if (intConfigs.containsKey("ScreenOffActionDelayTime")) {
            policyManager.setScreenOffActionDelayTime(
                    intConfigs.get("ScreenOffActionDelayTime") * 1000L);
        }

        if (intConfigs.containsKey("ForceCleanPeriodDay")) {
            policyManager.setForceClearnPeriodDay(
                    intConfigs.get("ForceCleanPeriodDay"));
        }

        if (intConfigs.containsKey("MinScreenOffDurationForCatchLog")) {
            policyManager.setMinScreenOffDurationForCatchLog(
                    intConfigs.get("MinScreenOffDurationForCatchLog")
                            * 1000L);
        }
        if (intConfigs.containsKey("PowerMonitorVersion")) {
            policyManager.setPowerMonitorVersion(
                    intConfigs.get("PowerMonitorVersion"));
        }
        if (intConfigs.containsKey("WifiDownloadTrafficThresholdPerHour")) {
            policyManager.setWifiDownloadTrafficThresholdPerHour(
                    intConfigs.get(
                            "WifiDownloadTrafficThresholdPerHour")
                            * 1024L * 1024L);
        }
        if (intConfigs.containsKey(
                "MobileDownloadTrafficThresholdPerHour")) {
            policyManager.setMobileDownloadTrafficThresholdPerHour(
                    intConfigs.get(
                            "MobileDownloadTrafficThresholdPerHour")
                            * 1024L * 1024L);
        }

        if (intConfigs.containsKey("EnableUploadPowerKeyData")) {
            policyManager.setEnableUploadPowerKeyData(
                    intConfigs.get("EnableUploadPowerKeyData") > 0);
        }
        if (intConfigs.containsKey("EnableCollectDcsLogFeature")) {
            policyManager.setEnableCollectDcsLogFeature(
                    intConfigs.get("EnableCollectDcsLogFeature") > 0);
        }

        if (intConfigs.containsKey("ExcludeConsumeBcOnShortSrf")) {
            policyManager.setExcludeConsumeBcOnShortSrf(
                    intConfigs.get("ExcludeConsumeBcOnShortSrf") > 0);
        }

        if (doubleConfigs.containsKey("BatteryLevelJumpCurrentThreshold")) {
            policyManager.setBatteryLevelJumpCurrentThreshold(doubleConfigs
                    .get("BatteryLevelJumpCurrentThreshold"));
        }

        if (doubleConfigs.containsKey("SubsystemWarningCurrentThreshold")) {
            policyManager.setSubsystemWarningCurrentThreshold((double) doubleConfigs
                    .get("SubsystemWarningCurrentThreshold"));
        }

        if (intConfigs.containsKey(
                "MinScreenOffSnapShotDiagnosisTriggerTime")) {
            policyManager.setScreenOffSnapShotDiagnosisTriggerTime(
                    intConfigs.get(
                            "MinScreenOffSnapShotDiagnosisTriggerTime")
                            * 1000L);
        }

        if (intConfigs.containsKey(
                "MinScreenOffSnapShotDiagnosisInterval")) {
            policyManager.setScreenOffSnapShotDiagnosisInterval(
                    intConfigs.get(
                            "MinScreenOffSnapShotDiagnosisInterval")
                            * 1000L);
        }
        if (intConfigs.containsKey(
                "StopSelfWhenScreenOnIdle")) {
            // Any value above zero enables the behaviour; zero or a negative value explicitly
            // disables it rather than leaving the earlier setting.
            if (intConfigs.get("StopSelfWhenScreenOnIdle") > 0) {
                policyManager.setStopSelfWhenSrnIdle(true);
            } else {
                policyManager.setStopSelfWhenSrnIdle(false);
            }
        }

        if (intConfigs.containsKey(
                "MinScreenOffCatchLogDelayTime")) {
            // MinScreenOffCatchLogDelayTime also drives setMinScreenOffCatchLogDelayTime above, so
            // one XML value sets both delays in milliseconds.
            policyManager.setScreenOffCatSnapShotLogInterval(intConfigs
                    .get("MinScreenOffCatchLogDelayTime")
                    * 1000L);
        }

        if (intConfigs.containsKey(
                "ServiceLifeManagerDeadLineTime")) {
            // Seconds are converted to milliseconds, for example 3600 becomes 3,600,000, before
            // the value goes to the ServiceLifeManager singleton.
            long deadLineTime = intConfigs
                    .get("ServiceLifeManagerDeadLineTime")
                    * 1000L;
            final ServiceLifeManager slm = ServiceLifeManager.getInstance();
            slm.setDeadline(deadLineTime);
        }

        if (stringConfigs.containsKey(
                "WearDeviceNameList")) {
            String wearDeviceNameStr =
                    stringConfigs.get("WearDeviceNameList");
            SharedPrefHelper.putString(mContext, "WearDeviceNameList",
                    wearDeviceNameStr);
        }
        if (doubleConfigs.containsKey("CommonLogOnDeltaMa")) {
            policyManager.setCommonLogOnDeltaMa((double) doubleConfigs.get(
                    "CommonLogOnDeltaMa"));
        }
        if (doubleConfigs.containsKey("FccDropImpactRatio")) {
            policyManager.setFccDropImpactRatio(doubleConfigs
                    .get("FccDropImpactRatio"));
        }

        if (doubleConfigs.containsKey("StandbyWarningCurrent")) {
            policyManager.setStandbyWarningCurrent(doubleConfigs
                    .get("StandbyWarningCurrent"));
        }

        if (doubleConfigs.containsKey(
                "MinTemperatureImpactFcc")) {
            policyManager.setMinTemperatureImpactFcc(doubleConfigs
                    .get("MinTemperatureImpactFcc"));
        }

        if (intConfigs.containsKey("ExcludeFccDrop")) {
            policyManager.setExcludeFccDrop(
                    intConfigs.get("ExcludeFccDrop") > 0);

        }


        // The four whitelist strings are handed on separately; the helper checks each key itself.
        updatePowerMonitorWhiteList(stringConfigs);


        // Runs after every key has been applied, including when the file had no base-current keys.
        // In that case the profile receives a BaseCurrents holding only fresh-instance values.
        powerProfile.updateBaseCurrents(baseCurrents);
        printConfigs(doubleConfigs, stringConfigs, intConfigs);
    }

    /**
     * Forwards each whitelist string that appears in the map to the matching
     * PowerMonitorWhiteListManager update. Absent keys leave that list as it was. The map is raw,
     * so values are cast to String.
     */
    private void updatePowerMonitorWhiteList(HashMap stringConfigs) {
        if (stringConfigs == null) {
            return;
        }
        if (stringConfigs.containsKey("KernelWakelockWhiteList")) {
            String whiteListsStr = (String) stringConfigs.get(
                    "KernelWakelockWhiteList");
            PowerMonitorWhiteListManager.getInstance().
                    updateKernelWakelockWhiteListFromRus(whiteListsStr);
        }
        if (stringConfigs.containsKey("AppWakelockWhiteList")) {
            String whiteListsStr = (String) stringConfigs.get(
                    "AppWakelockWhiteList");
            PowerMonitorWhiteListManager.getInstance().
                    updateAppWakelockWhiteListFromRus(whiteListsStr);
        }
        if (stringConfigs.containsKey("JobWakelockWhiteList")) {
            String whiteListsStr = (String) stringConfigs.get(
                    "JobWakelockWhiteList");
            PowerMonitorWhiteListManager.getInstance().
                    updateJobWakelockWhiteListFromRus(whiteListsStr);
        }
        if (stringConfigs.containsKey("GmsAppWhiteList")) {
            String whiteListsStr = (String) stringConfigs.get(
                    "GmsAppWhiteList");
            PowerMonitorWhiteListManager.getInstance().
                    updateGmsAppWhiteListFromRus(whiteListsStr);
        }
    }

    /**
     * Chooses which file to parse, preferring the data-directory copy written by earlier provider
     * updates over the ODM default. When neither file exists, nothing is applied and mVersion
     * stays at 1. Calling it again rereads and reapplies the chosen file.
     */
    public void init() {
        mPowerConfigFileSystem = DEF_ODM_CONFIG_FIEL_PATH;
        // Built from the context's data directory, so it is specific to this app's storage.
        mPowerConfigFileData = mContext.getDataDir().getAbsolutePath() + File.separator
                + SYS_POWER_STANDBYMONITOR_CONFIG_FILE_NAME;
        File configFile;
        if (new File(mPowerConfigFileData).exists()) {
            configFile = new File(mPowerConfigFileData);
        } else if (new File(mPowerConfigFileSystem).exists()) {
            configFile = new File(mPowerConfigFileSystem);
        } else {
            return;
        }
        readConfigFromXml(configFile);
    }

    /**
     * The intent must be non-null. Returns true when its "ROM_UPDATE_CONFIG_LIST" extra names
     * either filter, and false when the extra is missing. Only the standby filter's XML is written
     * and parsed here; the other filter is shown solely by printConfig.
     */
    public boolean isOwnerUpdate(Intent intent) {

        final ArrayList<String> updates = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");

        if (updates != null) {
            return updates.contains("sys_power_standbymonitor_config")
                    || updates.contains("sys_powermonitor_config");
        } else {
            return false;
        }
    }

    /**
     * Prints live values from the singletons rather than from a cached copy of the file. It
     * queries the provider again on each call for the DCS section; when that returns null,
     * PrintWriter prints the text "null".
     */
    public void printConfig(PrintWriter writer) {
        writer.println("========================PowerStats configs====================================");
        writer.println("DebugMode:" + PolicyManager.getInstance().isDebugMode());
        writer.println("Version:" + mVersion);
        PolicyManager.getInstance().dump(writer);
        writer.println("");
        final String bcdata = OplusPowerProfile.getInstance().getBaseCurrents().toString();
        writer.println(bcdata);
        writer.println("");
        writer.println("=========================PowerLogTemplate===================================");
        PowerLogTemplateManager.getInstance(mContext).dump(writer);

        writer.println("==========================Power DCS Log configs==================================");
        writer.println(getDcsLogRusConfigDataFromProvider());
        writer.println("============================================================");
        AppCategoryHelper.getInstance().dump(writer);
    }

    /**
     * The order matters: the provider copy must be written before the file is reparsed, and the
     * service applies its config only after the new values have been pushed into the singletons.
     * When the provider fetch fails, the existing data-directory file is reparsed and applied
     * again.
     */
    public void updateConfig() {
        getUpdateFromProvider();
        readConfigFromXml(new File(mPowerConfigFileData));
        OplusPowerMonitorService.getInstance(mContext).applyConfig(mContext);
    }
}
