/*
 * Holds one shared list of power-log templates parsed from an XML string, picks a template for an
 * event, and launches it by starting CustomLogManagerService with the template's settings.
 * loadTemplates drives parseXml, which feeds each start tag to parseTemplateElement; those tags
 * fill one builder, whose template is built and appended when a PowerLogTemplate end tag is seen.
 * Lookups run under the same lock as parsing, so they never see a half-filled list. Launches are
 * rate-limited per event id through an in-memory map of wall-clock launch times. Optional
 * subsystem dumps are rate-limited through the last dump template, which is saved as a Base64
 * parcel in SharedPreferences and so persists across restarts.
 */
package com.oplus.powermonitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.oplus.powermonitor.customlog.CustomLogManagerService;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.FeatureUtils;
import com.oplus.powermonitor.tools.ParcelUtils;
import com.oplus.powermonitor.tools.PowerMonitorAudioHelper;
import com.oplus.powermonitor.tools.RpmManager2;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class PowerLogTemplateManager {

    private static final String TAG = "PowerLogTemplateManager";
    /**
     * Created on the first getInstance call; the Context given then is the one kept, and later
     * Context arguments are ignored.
     */
    private static PowerLogTemplateManager instance;
    /**
     * These three flags come from the CanGetQxdmLog, CanGetAndroidLog and CanTriggerDump elements
     * and stay false until such an element is parsed. They are global, not per template.
     */
    private boolean canGetModemLog;
    private boolean canGetAndroidLog;
    private boolean canTriggerDump;
    private Context context;
    /**
     * Templates are kept in document order, and that order decides which one the find methods
     * return first. A PowerLogTemplateList start tag swaps in a fresh list, so a reload that has
     * that root replaces the old templates rather than appending to them.
     */
    private ArrayList templates = new ArrayList();
    /**
     * The builder collects the current template's attributes and child elements until its end tag
     * makes parseXml build it.
     */
    private PowerLogTemplate.Builder templateBuilder = new PowerLogTemplate.Builder();
    /**
     * Maps the wall-clock launch time in milliseconds to the event id. Two launches in the same
     * millisecond share a key, and the later one overwrites the earlier.
     */
    private HashMap triggerTimes = new HashMap();
    private Object lock = new Object();

    private PowerLogTemplateManager(Context context2) {
        context = context2;
        init();
        logTemplates();
    }

    public static PowerLogTemplateManager getInstance(Context context2) {
        if (instance == null) {
            instance = new PowerLogTemplateManager(context2);
        }
        return instance;
    }

    /**
     * Drops entries strictly older than time; an entry whose key equals time is kept.
     */
    private void removeTriggersBefore(long time) {
        Iterator it = triggerTimes.entrySet().iterator();
        while (it.hasNext()) {
            if (time > ((Long) ((Map.Entry) it.next()).getKey()).longValue()) {
                it.remove();
            }
        }
    }

    /**
     * Pruning runs only once the map holds 24 or more entries, and only removes launches older
     * than 86400000 ms (24 hours). The map therefore keeps growing past 24 while every entry is
     * less than a day old. The key is the current wall-clock time.
     */
    private void recordTrigger(long time, int eventId) {
        if (((long) triggerTimes.size()) >= 24) {
            removeTriggersBefore(System.currentTimeMillis() - 86400000);
        }
        triggerTimes.put(Long.valueOf(System.currentTimeMillis()), Integer.valueOf(eventId));
    }

    /**
     * Called once per start tag and dispatched on the tag name. Each branch writes either into the
     * current builder or into the three global flags. Any exception is logged here, so one bad
     * element does not stop the parse.
     */
    private void parseTemplateElement(XmlPullParser parser) {
        if (parser == null) {
            return;
        }
        try {
            int duration = 0;
            int eventId = 0;
            int logType = 0;
            boolean enabled = true;
            boolean flag = false;
            boolean force = false;
            int channel = -1;
            int priorityLevel = -1;
            // The interval is in seconds, because launchTemplate multiplies it by 1000. The
            // default 7200 therefore gives 7,200,000 ms, which is two hours.
            long interval = 7200;

            // Ensures that child elements appearing before any PowerLogTemplate tag still have a
            // builder to write into.
            if (templateBuilder == null) {
                templateBuilder = new PowerLogTemplate.Builder();
            }
            if ("PowerLogTemplateList".equals(parser.getName())) {
                templates = new ArrayList();
            } else if ("PowerLogTemplate".equals(parser.getName())) {
                // A new builder per template keeps the following child elements from leaking into
                // the previous template.
                templateBuilder = new PowerLogTemplate.Builder();
                // Attributes are read in order; the first bad value leaves it and all later ones at their defaults
                try {
                    eventId = Integer.parseInt(parser.getAttributeValue(null, "eventId"));
                    logType = Integer.parseInt(parser.getAttributeValue(null, "logType"));
                    duration = Integer.parseInt(parser.getAttributeValue(null, "duration"));
                    // Boolean.parseBoolean returns false for a missing attribute instead of
                    // throwing. A template that omits enabled is therefore disabled, not left at
                    // the true default.
                    enabled = Boolean.parseBoolean(parser.getAttributeValue(null, "enabled"));
                    force = Boolean.parseBoolean(parser.getAttributeValue(null, "force"));
                    channel = Integer.parseInt(parser.getAttributeValue(null, "channel"));
                    priorityLevel = Integer.parseInt(parser.getAttributeValue(null, "taskPriority"));
                    interval = Long.parseLong(parser.getAttributeValue(null, "interval"));
                    flag = Boolean.parseBoolean(parser.getAttributeValue(null, "reuseOlcLog"));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "parse attr failed ");
                }
                templateBuilder.setEnabled(enabled);
                templateBuilder.setEventId(eventId);
                templateBuilder.setLogType(logType);
                templateBuilder.setDuration(duration);
                templateBuilder.setForce(force);
                templateBuilder.setFeedbackChannel(channel);
                templateBuilder.setTaskPrio(priorityLevel);
                templateBuilder.setInterval(interval);
                templateBuilder.setReuseOlcLog(flag);
            } else if ("DumpSysOnStart".equals(parser.getName())) {
                // nextText reads the element's text and moves the parser to its end tag.
                // parseXml's loop then continues from there, so these end tags are never seen
                // separately.
                String text = parser.nextText();
                templateBuilder.setCmdsOnStart(text);
            } else if ("DumpSysOnStop".equals(parser.getName())) {
                String text = parser.nextText();
                templateBuilder.setCmdsOnStop(text);
            } else if ("SetPropOnStart".equals(parser.getName())) {
                String text = parser.nextText();
                templateBuilder.setSetPropsOnStart(text);
            } else if ("SetPropOnStop".equals(parser.getName())) {
                String text = parser.nextText();
                templateBuilder.setSetPropsOnStop(text);
            } else if ("RpmConstraints".equals(parser.getName())) {
                String text = parser.nextText();
                templateBuilder.setRpmConstraints(text);
            } else if ("ExtraInfo".equals(parser.getName())) {
                String text = parser.nextText();
                // An empty ExtraInfo text is skipped, leaving the builder's own default.
                if (!(text == null || "".equals(text))) {
                    templateBuilder.setExtraInfo(text);
                }
            } else if ("EventIdList".equals(parser.getName())) {
                String text = parser.nextText();
                if (!TextUtils.isEmpty(text)) {
                    templateBuilder.setEventIdList(text);
                }
            } else if ("ActionTriggerDump".equals(parser.getName())) {
                // The defaults mean no dump: a summary of 0 and type -1 fail the triggerDump
                // check, and the interval is unlimited.
                int summary = 0;
                int maxInterval = Integer.MAX_VALUE;
                int dumpType = -1;
                boolean onlyMiniDump = false;
                // This catch takes any Exception. A missing onlyMiniDump attribute makes
                // equalsIgnoreCase throw on null, which leaves it false while the values parsed
                // before it stand.
                try {
                    summary = Integer.parseInt(parser.getAttributeValue(null, "summary"));
                    maxInterval = Integer.parseInt(parser.getAttributeValue(null, "interval"));
                    dumpType = Integer.parseInt(parser.getAttributeValue(null, "dumpType"));
                    onlyMiniDump = parser.getAttributeValue(null, "onlyMiniDump").equalsIgnoreCase("true");
                } catch (Exception e2) {
                    Log.d(TAG, "parse action dump failed ");
                }
                PowerLogTemplate.TriggerDumpConfig triggerDumpConfig = new PowerLogTemplate.TriggerDumpConfig(summary, dumpType, maxInterval, onlyMiniDump);
                Log.d(TAG, "get actionTriggerDump " + triggerDumpConfig.subsystemAbnormalStateSummary + " " + triggerDumpConfig.triggerDumpType + " " + triggerDumpConfig.maxTriggerDumpInterval + " " + triggerDumpConfig.onlyMiniDump);
                templateBuilder.setDumpConfig(triggerDumpConfig);
            } else if ("CanGetQxdmLog".equals(parser.getName())) {
                canGetModemLog = parser.nextText().equalsIgnoreCase("true");
                Log.d(TAG, "CanGetModemLog:" + canGetModemLog);
            } else if ("CanGetAndroidLog".equals(parser.getName())) {
                canGetAndroidLog = parser.nextText().equalsIgnoreCase("true");
                Log.d(TAG, "CanGetAndroidLog:" + canGetAndroidLog);
            } else if ("CanTriggerDump".equals(parser.getName())) {
                canTriggerDump = parser.nextText().equalsIgnoreCase("true");
                Log.d(TAG, "CanTriggerDump:" + canTriggerDump);
            }
        } catch (Exception e) {
            Log.d(TAG, "parsePowerLogTemplate error, " + e.getMessage());
        }
    }

    /**
     * Returns the newest recorded launch time for eventId, or 0 if the event has never been
     * launched.
     */
    private long getLastTriggerTime(int eventId) {
        long time = 0;
        for (Map.Entry pair : (Set<Map.Entry>) triggerTimes.entrySet()) {
            if (((Integer) pair.getValue()).intValue() == eventId && time <= ((Long) pair.getKey()).longValue()) {
                time = ((Long) pair.getKey()).longValue();
            }
        }
        return time;
    }

    /**
     * Splits on commas without trimming. For example, "1,2,x" gives [1, 2], and " 3" is also
     * skipped because parseInt rejects the space. Null or empty input gives an empty list.
     */
    public static List parseEventIds(String eventIds) {
        ArrayList eventIdsList = new ArrayList();
        if (eventIds != null && !"".equals(eventIds)) {
            String[] ids = eventIds.split(",");
            if (ids.length > 0) {
                for (String eventId : ids) {
                    try {
                        eventIdsList.add(Integer.valueOf(Integer.parseInt(eventId)));
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "parse event id failed," + e.getMessage());
                    }
                }
            }
        }
        return eventIdsList;
    }

    /**
     * The gates run in order: the global dump flag, a real dump type with a non-negative summary,
     * and the full-dump property against the template's minidump-only setting. Next comes the
     * persisted per-type interval, then audio activity, then the confidential-version check. Each
     * gate that fails ends the attempt without a dump.
     */
    private void triggerDump(PowerLogTemplate powerLogTemplate) {
        String summary;
        if (!isCanTriggerDump()) {
            return;
        }
        if (powerLogTemplate == null) {
            return;
        }
        if (powerLogTemplate.getDumpConfig().triggerDumpType <= 0 || powerLogTemplate.getDumpConfig().subsystemAbnormalStateSummary < 0) {
            summary = "no dump action";
        } else if (SystemPropertiesHelper.getIntProperty("persist.sys.dump", 0) == 1 && powerLogTemplate.getDumpConfig().onlyMiniDump) {
            summary = "require minidump but fulldump is on,give up";
        } else {
            // The persisted template only rate-limits when it has version code 10 and the same
            // dump type. Any other saved template lets the dump go ahead at once.
            PowerLogTemplate lastActionTemplate = loadActionTemplate();
            if (lastActionTemplate != null && lastActionTemplate.getVersionCode() == 10 && lastActionTemplate.getDumpConfig().triggerDumpType == powerLogTemplate.getDumpConfig().triggerDumpType) {
                Log.d(TAG, "get last PowerLogTemplate action:" + lastActionTemplate);
                long lastTriggerTime = lastActionTemplate.getDumpConfig().lastTriggerEventTime;
                PowerLogTemplate.TriggerDumpConfig tempConfig = powerLogTemplate.getDumpConfig();
                if (powerLogTemplate.getDumpConfig().maxTriggerDumpInterval == lastActionTemplate.getDumpConfig().lastTriggerEventTime) {
                    tempConfig = lastActionTemplate.getDumpConfig();
                }
                // The interval is converted from seconds to ms; for example, 3600 gives 3,600,000.
                // The Integer.MAX_VALUE default still fits in a long after the multiplication.
                long interval = tempConfig.maxTriggerDumpInterval * 1000L;
                // elapsedRealtime restarts at boot, so a saved stamp larger than the current value
                // is replaced by 0. For example, with a saved stamp of 5,000,000 and a current
                // value of 100,000, the difference is 100,000 ms, which is within 3,600,000, so
                // the dump is still limited shortly after boot.
                if (SystemClock.elapsedRealtime() < lastTriggerTime) {
                    lastTriggerTime = 0;
                }
                Log.d(TAG, "interval:" + ((SystemClock.elapsedRealtime() - lastTriggerTime) / 1000) + " seconds");
                if (Math.abs(SystemClock.elapsedRealtime() - lastTriggerTime) <= interval) {
                    summary = "interval limit";
                    Log.d(TAG, summary);
                    return;
                }
            }
            // The time is stamped and saved before the audio check, so an attempt skipped because
            // audio is active still starts a new interval.
            powerLogTemplate.getDumpConfig().lastTriggerEventTime = SystemClock.elapsedRealtime();
            saveActionTemplate(powerLogTemplate);
            // A non-zero test mode lets the dump proceed even while audio is playing or recording.
            int testMode = SystemPropertiesHelper.getIntProperty("sys.opm.internal.testmode", 0);
            Log.d(TAG, "testMode:" + testMode);
            boolean isAudioPlaying = PowerMonitorAudioHelper.isAudioPlaying(context);
            boolean normalPowerUseScene = isAudioPlaying;
            if (PowerMonitorAudioHelper.isAudioRecording(context)) {
                normalPowerUseScene = true;
            }
            if (normalPowerUseScene && testMode == 0) {
                Log.d(TAG, "normalPowerUseScene:" + normalPowerUseScene);
                Log.d(TAG, "give up for normal power behavior");
                return;
            } else if (FeatureUtils.isConfidentialVersion()) {
                if (RpmManager2.isAvailable()) {
                    // The property is true only around the RpmManager2 call and is reset to false
                    // right after it.
                    SystemPropertiesHelper.setProperty("sys.oplus.rpmh.trigger_dump", String.valueOf(true));
                    Log.d(TAG, "res:" + RpmManager2.triggerDump(powerLogTemplate.getDumpConfig().triggerDumpType));
                    SystemPropertiesHelper.setProperty("sys.oplus.rpmh.trigger_dump", String.valueOf(false));
                }
                // Dump type 3 also triggers an audio DSP dump, and it does so whether or not
                // RpmManager2 is available.
                if (powerLogTemplate.getDumpConfig().triggerDumpType == 3) {
                    PowerMonitorAudioHelper.triggerAudioDspDump(context);
                }
                return;
            } else {
                summary = "exit for version not match:1";
            }
        }
        Log.d(TAG, summary);
    }

    /**
     * Reparses the id list on every call.
     */
    public static boolean containsEventId(int eventId, String eventIds) {
        for (Integer intValue : (List<Integer>) parseEventIds(eventIds)) {
            if (intValue.intValue() == eventId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start tags go to parseTemplateElement, and each PowerLogTemplate end tag builds the current
     * builder into the list. A parser exception returns false, and the templates built before it
     * stay in the list.
     */
    private boolean parseXml(XmlPullParser parser) {
        boolean result;
        try {
            result = true;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_DOCUMENT) {
                    if (eventType != XmlPullParser.START_TAG) {
                        if (eventType == XmlPullParser.END_TAG && "PowerLogTemplate".equals(parser.getName()) && templates != null) {
                            PowerLogTemplate template = templateBuilder.build();
                            templates.add(template);
                        }
                    } else {
                        parseTemplateElement(parser);
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "parseXml: Got execption. ", e);
            result = false;
        }
        return result;
    }

    private void init() {
    }

    /**
     * findTemplate is called with null extra info, so only force templates can match. The result
     * is then kept only if its own event id is -1 or -2, even when it was matched through its
     * EventIdList.
     */
    public PowerLogTemplate findActionTemplate(int eventId) {
        PowerLogTemplate template = getInstance(context).findTemplate(eventId, null);
        if (template == null || !(template.getEventId() == -2 || template.getEventId() == -1)) {
            return null;
        }
        return template;
    }

    /**
     * Returns the first enabled template, in list order, whose event id equals eventId or whose
     * EventIdList contains it. A force template is returned at once; any other needs util to
     * contain its ExtraInfo as a substring. For example, ExtraInfo "wlan" matches util
     * "wlan0_wake", and a null util matches only force templates.
     */
    public PowerLogTemplate findTemplate(int eventId, String util) {
        Log.d(TAG, "getPowerLogTemplateThroghStandByResult eventId:" + eventId + " extraInfo:" + util);
        if (this.templates == null || this.templates.size() == 0) {
            return null;
        }
        synchronized (this.lock) {
            Iterator it = this.templates.iterator();
            while (it.hasNext()) {
                PowerLogTemplate temp = (PowerLogTemplate) it.next();
                if (temp.isEnabled()) {
                    boolean match = false;
                    if (!TextUtils.isEmpty(temp.getEventIdList())) {
                        match = containsEventId(eventId, temp.getEventIdList());
                    }
                    if (temp.getEventId() == eventId || match) {
                        if (temp.isForce()) {
                            return temp;
                        }
                        String ruleExtraInfo = temp.getExtraInfo();
                        if (util == null || ruleExtraInfo == null || !util.contains(ruleExtraInfo)) {
                            continue;
                        } else {
                            Log.d(TAG, "found " + temp.toString());
                            return temp;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Matches only when the rule equals the template's RpmConstraints exactly. The first enabled
     * template in list order wins.
     */
    public PowerLogTemplate findTemplateByRule(String rule) {
        Log.d(TAG, "getPowerLogTemplateThroghStandByResult rule:" + rule);
        if (TextUtils.isEmpty(rule)) {
            return null;
        }
        if (this.templates == null || this.templates.size() == 0) {
            return null;
        }
        synchronized (this.lock) {
            Iterator it = this.templates.iterator();
            while (it.hasNext()) {
                PowerLogTemplate template = (PowerLogTemplate) it.next();
                if (template.isEnabled() && rule.equals(template.getRpmConstraints())) {
                    return template;
                }
            }
            return null;
        }
    }

    /**
     * Each id is resolved with null extra info, so only force templates can be candidates. The
     * same template can enter the list twice. The comparator decides the winner, and the result is
     * null when no id matches.
     */
    public PowerLogTemplate findBestTemplate(List eventIds) {
        if (eventIds == null) {
            return null;
        }
        List templateList = new ArrayList();
        Iterator it = eventIds.iterator();
        while (it.hasNext()) {
            PowerLogTemplate matchedTemplate = findTemplate(((Integer) it.next()).intValue(), null);
            if (matchedTemplate != null) {
                templateList.add(matchedTemplate);
            }
        }
        if (templateList.size() >= 1) {
            Collections.sort(templateList, new TemplatePriorityComparator(this));
            return (PowerLogTemplate) templateList.get(0);
        }
        return null;
    }

    public void logTemplates() {
        synchronized (this.lock) {
            Iterator it = this.templates.iterator();
            while (it.hasNext()) {
                PowerLogTemplate powerLogTemplate = (PowerLogTemplate) it.next();
                Log.d(TAG, "powerLogTemplate:" + powerLogTemplate.toString());
            }
        }
    }

    /**
     * Both candidates are looked up. The template matched by eventId and extraInfo wins, and the
     * best force template over StandbyReportManager's valid type list is used only when there is
     * no such match.
     */
    public void launchCustomLogTask(int eventId, String extraInfo, boolean isMultiSubsystemLog) {
        Log.d(TAG, "launcherCustomLogTask " + eventId + "/" + extraInfo);
        List list = StandbyReportManager.getsInstance().buildValidTypeList();
        PowerLogTemplate definiteTemplate = getInstance(context).findBestTemplate(list);
        PowerLogTemplate powerLogTemplate = getInstance(context).findTemplate(eventId, extraInfo);
        Log.d(TAG, "get corresponding definite custom log task " + (powerLogTemplate != null ? powerLogTemplate.toString() : "null"));
        Log.d(TAG, "get corresponding common custom log task " + (definiteTemplate != null ? definiteTemplate.toString() : "null"));
        if (powerLogTemplate != null) {
            getInstance(context).launchTemplate(powerLogTemplate, isMultiSubsystemLog);
        } else if (definiteTemplate != null) {
            getInstance(context).launchTemplate(definiteTemplate, isMultiSubsystemLog);
        }
    }

    /**
     * The whole template is marshalled into a Parcel and stored as Base64 under
     * "ActionTriggerDump". commit writes synchronously, so loadActionTemplate in the next
     * triggerDump sees it.
     */
    public void saveActionTemplate(PowerLogTemplate template) {
        if (template == null) {
            return;
        }
        byte[] buffer = ParcelUtils.marshall(template);
        SharedPreferences.Editor editor = context.getSharedPreferences("PowerLogTemplate_action", 0).edit();
        editor.putString("ActionTriggerDump", Base64.encodeToString(buffer, 0));
        editor.commit();
    }

    /**
     * A positive interval blocks a launch when the same event id was launched less than interval
     * seconds ago, measured on wall-clock time. Math.abs also blocks when the clock has moved
     * back. For example, with an interval of 7200 and a last launch 30 minutes ago, 1,800,000 <
     * 7,200,000, so the launch is skipped.
     */
    public void launchTemplate(PowerLogTemplate template, boolean multiSubsystem) {
        if (template != null) {
            if (template.getInterval() > 0) {
                long lastTriggerTime = getLastTriggerTime(template.getEventId());
                Log.d(TAG, "last launch time: " + DateTimeUtils.formatLocalDateTime(lastTriggerTime));
                if (lastTriggerTime > 0) {
                    long duration = Math.abs(System.currentTimeMillis() - lastTriggerTime);
                    if (duration < template.getInterval() * 1000L) {
                        Log.d(TAG, "launchCustomLogTask too freq, interval:" + duration + "/" + template.getInterval());
                        return;
                    }
                }
            }
            // The launch is recorded before the dump and the duration check, so it counts toward
            // the interval even if no service is started.
            recordTrigger(System.currentTimeMillis(), template.getEventId());
            String extraInfo = "_" + template.getEventId();
            String time = "@" + DateTimeUtils.formatLocalDateTime(System.currentTimeMillis(), "yyyy_MMdd_HHmm_ss");
            // This builds a name such as "PowerMonitor_12@2024_0101_0930_05": the event id
            // followed by the local launch time.
            String cdiskName = "PowerMonitor" + extraInfo + time;
            // Dumps are skipped for multi-subsystem launches. Dump type 1 is dump-only and returns
            // without starting a log task, while other types dump and then go on to start one.
            if (isCanTriggerDump() && !multiSubsystem) {
                if (template.getDumpConfig().triggerDumpType == 1) {
                    triggerDump(template);
                    return;
                }
                triggerDump(template);
            }
            Intent intent = new Intent();
            intent.putExtra("CMD", 1);
            intent.putExtra("eventTime", SystemClock.elapsedRealtime());
            int type = template.getLogType();
            if (!isCanGetModemLog()) {
                // -65 is the bitwise complement of 64, so this clears only bit 0x40, which is
                // dropped when modem logs are not allowed.
                type &= -65;
            }
            intent.putExtra("logtype", type);
            intent.putExtra("duration", template.getDuration());
            intent.putExtra("name", cdiskName);
            if (template.getCmdsOnStart() != null) {
                intent.putExtra("cmdsOnStart", template.getCmdsOnStart());
            }
            if (template.getCmdsOnStop() != null) {
                intent.putExtra("cmdsOnStop", template.getCmdsOnStop());
            }
            // A template channel of 0 or more wins. Otherwise the channel is 0 when bit 0x40
            // survived the modem check, and 1 when it did not.
            int isddSlow = 1;
            if (template.getFeedbackChannel() >= 0) {
                Log.d(TAG, "feedBackChannel " + template.getFeedbackChannel());
                isddSlow = template.getFeedbackChannel();
            } else {
                if ((type & 64) > 0) {
                    isddSlow = 0;
                }
                Log.d(TAG, "feedBackChannel " + isddSlow);
            }
            intent.putExtra("feedBackChannel", isddSlow);
            intent.setClass(context, CustomLogManagerService.class);
            Bundle bundle = new Bundle();
            // The whole template travels as a Parcelable, so the service gets every field.
            bundle.putParcelable("PowerLogTemplate", template);
            intent.putExtra("ExtraInfo", bundle);
            // Only a positive duration starts the service, which runs as the current user.
            if (template.getDuration() > 0) {
                context.startServiceAsUser(intent, UserHandle.CURRENT);
                Log.d(TAG, "launchCustomLogTask name=" + cdiskName + " logType=" + type + "; powerLogTemplate=" + template.toString());
            }
        }
    }

    public void dump(PrintWriter pw) {
        synchronized (this.lock) {
            Iterator it = this.templates.iterator();
            while (it.hasNext()) {
                pw.println("powerLogTemplate:" + ((PowerLogTemplate) it.next()).toString());
            }
        }
    }

    /**
     * Reverses saveActionTemplate. It returns null if nothing was saved, and it recycles the
     * Parcel once the template is created.
     */
    public PowerLogTemplate loadActionTemplate() {
        String str = context.getSharedPreferences("PowerLogTemplate_action", 0).getString("ActionTriggerDump", null);
        PowerLogTemplate createFromParcel = null;
        if (!(str == null)) {
            Parcel p = ParcelUtils.unmarshall(Base64.decode(str, 0));
            createFromParcel = (PowerLogTemplate) PowerLogTemplate.CREATOR.createFromParcel(p);
            p.recycle();
        }
        return createFromParcel;
    }

    /**
     * Returns null when no templates are loaded, but an empty list when none has RpmConstraints.
     * Each rule returned maps back to its template through findTemplateByRule.
     */
    public List getMultiSubsystemMatchRules() {
        Log.d(TAG, "getMultiSubsystemMatchRules");
        if (this.templates == null || this.templates.size() == 0) {
            return null;
        }
        synchronized (this.lock) {
            List rules = new ArrayList();
            Iterator it = this.templates.iterator();
            while (it.hasNext()) {
                PowerLogTemplate template = (PowerLogTemplate) it.next();
                if (template.isEnabled() && !TextUtils.isEmpty(template.getRpmConstraints())) {
                    rules.add(template.getRpmConstraints());
                }
            }
            return rules;
        }
    }

    /**
     * A null string is ignored. The parse runs under the lock so that lookups wait for the list to
     * be complete, and the reader is closed in finally whether or not parsing throws.
     */
    public void loadTemplates(String templatesXml) {
        if (templatesXml == null) {
            return;
        }
        StringReader sReader = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            sReader = new StringReader(templatesXml);
            parser.setInput(sReader);
            synchronized (this.lock) {
                parseXml(parser);
            }
        } catch (Exception e) {
            Log.i(TAG, "getDataFromProvider: Got execption. ", e);
        } finally {
            if (sReader != null) {
                sReader.close();
            }
        }
    }

    public boolean isCanGetModemLog() {
        return this.canGetModemLog;
    }

    public boolean isCanTriggerDump() {
        // Logs on every call, including each check made from triggerDump and launchTemplate.
        Log.d(TAG, "CanTriggerDump " + this.canTriggerDump);
        return this.canTriggerDump;
    }
}
