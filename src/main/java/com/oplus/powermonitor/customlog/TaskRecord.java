/*
 * Parcelable record of one custom log collection task, holding its identity, timing, paths, state,
 * commands and routing settings. CustomLogUtils saves and loads it through SharedPreferences,
 * while writeToParcel and the Parcel constructor carry it across process boundaries. Each of these
 * pairs must handle the same fields in the same order. A new record starts idle with state -1 and
 * request id "-1", and takes its platform mode from the device when constructed.
 */
package com.oplus.powermonitor.customlog;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class TaskRecord implements Parcelable
{

    private String requestId = "-1";
    /**
     * On the elapsedRealtime clock, which counts from boot, so it cannot be compared with
     * wall-clock timestamps.
     */
    private long startTime = SystemClock.elapsedRealtime();
    private long duration = 0L;
    private int logType = -1;
    private String logName;
    private String savePath;
    private String finalLogPath;
    private int state = -1;
    private int action = 0;
    /**
     * 10 is the threshold in isCompleteForVersion, so at this default the completeness flag is
     * ignored.
     */
    private int versionCode = 10;
    private boolean allLogComplete = false;
    private String commandsOnStart;
    private String commandsOnStop;
    private int platformType;
    private int feedbackChannel = -1;
    private String settingOne;
    private String settingTwo;
    private int priority = 0;
    private boolean reuseOlcLog = false;


    /**
     * Creator is a public static final field of type Parcelable.Creator whose methods perform the
     * deserialization that would normally be performed by a manually written constructor.
     */
    public static final Parcelable.Creator CREATOR = new TaskRecordCreator();


    public TaskRecord() {
        // Reads system properties through getLogMode; loadCurrentTask later overwrites this with
        // the stored value.
        this.platformType = CustomLogUtils.getLogMode();
    }


    protected TaskRecord(Parcel parcel) {
        // Must read fields in exactly the order writeToParcel writes them; a single shift
        // misaligns every later field.
        requestId = parcel.readStringNoHelper();
        startTime = parcel.readLong();
        duration = parcel.readLong();
        logType = parcel.readInt();
        logName = parcel.readStringNoHelper();
        savePath = parcel.readStringNoHelper();
        finalLogPath = parcel.readStringNoHelper();
        state = parcel.readInt();
        action = parcel.readInt();
        versionCode = parcel.readInt();
        allLogComplete = parcel.readBoolean();
        commandsOnStart = parcel.readString();
        commandsOnStop = parcel.readString();
        platformType = parcel.readInt();
        this.feedbackChannel = parcel.readInt();
        this.settingOne = parcel.readString();
        this.settingTwo = parcel.readString();
        this.priority = parcel.readInt();
        this.reuseOlcLog = parcel.readBoolean();
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCommandsOnStart(String commandsOnStart) {
        this.commandsOnStart = commandsOnStart;
    }

    public void setAllLogComplete(boolean allLogComplete) {
        this.allLogComplete = allLogComplete;
    }

    public boolean isSameTask(TaskRecord taskRecord) {
        // Identity rests on the request id alone; every other field may differ.
        if (this.requestId.equals(taskRecord.requestId)) {
            return true;
        }
        return false;
    }

    public void setFeedbackChannel(int feedbackChannel) {
        this.feedbackChannel = feedbackChannel;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void copyFrom(TaskRecord taskRecord) {
        // A null argument leaves this record unchanged; otherwise every field is overwritten,
        // including both setting strings, which the SharedPreferences pair does not store.
        if (taskRecord == null) return;
        requestId = taskRecord.getRequestId();
        startTime = taskRecord.getStartTime();
        duration = taskRecord.getDuration();
        logType = taskRecord.getLogType();
        logName = taskRecord.getLogName();
        savePath = taskRecord.getSavePath();
        finalLogPath = taskRecord.getFinalLogPath();
        state = taskRecord.getState();
        action = taskRecord.getAction();
        versionCode = taskRecord.getVersionCode();
        allLogComplete = taskRecord.isAllLogComplete();
        commandsOnStart = taskRecord.getCommandsOnStart();
        commandsOnStop = taskRecord.getCommandsOnStop();
        platformType = taskRecord.getPlatformType();
        feedbackChannel = taskRecord.getFeedbackChannel();
        settingOne = taskRecord.getSettingOne();
        settingTwo = taskRecord.getSettingTwo();
        priority = taskRecord.priority;
        reuseOlcLog = taskRecord.reuseOlcLog;
    }

    public void setCommandsOnStop(String commandsOnStop) {
        this.commandsOnStop = commandsOnStop;
    }

    public void setReuseOlcLog(boolean reuseOlcLog) {
        this.reuseOlcLog = reuseOlcLog;
    }

    public boolean isAllLogComplete() {
        return this.allLogComplete;
    }

    public String getCommandsOnStart() {
        return this.commandsOnStart;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public void setFinalLogPath(String finalLogPath) {
        this.finalLogPath = finalLogPath;
    }

    /**
     * Returns the value just stored.
     */
    public int setPlatformType(int platformType) {
        this.platformType = platformType;
        return platformType;
    }


    public String getCommandsOnStop() {
        return this.commandsOnStop;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public int describeContents() {
        return 0;
    }

    public long getDuration() {
        return this.duration;
    }


    public void setState(int state) {
        this.state = state;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getFeedbackChannel() {
        return this.feedbackChannel;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getFinalLogPath() {
        // A null path is returned as an empty string, so callers never receive null.
        if (finalLogPath == null) {
            return "";
        }
        return this.finalLogPath;
    }

    public void setSettingOne(String settingOne) {
        this.settingOne = settingOne;
    }

    public String getLogName() {
        return this.logName;
    }

    public void setSettingTwo(String settingTwo) {
        this.settingTwo = settingTwo;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public int getLogType() {
        return this.logType;
    }

    public int getPlatformType() {
        return this.platformType;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public String getSettingOne() {
        return this.settingOne;
    }

    public String getSettingTwo() {
        return this.settingTwo;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getState() {
        return this.state;
    }

    public int getPriority() {
        return this.priority;
    }

    public boolean isCompleteForVersion() {
        // Example: with versionCode 20, the loadCurrentTask default, the stored flag is returned;
        // with 10 the result is true even when the flag is false.
        if (versionCode > 10) {
            return allLogComplete;
        }
        return true;
    }

    public boolean isReuseOlcLog() {
        return this.reuseOlcLog;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Short labels: st is start time, du duration, cpt completeness flag, vt version, pt platform,
     * cmds0 and cmds1 the start and stop commands, set0 and set1 the settings.
     */
    public String toString() {
        return "task:" + "[" + "id:" + requestId + " state:" + state + " action:" + action + " st:" + startTime + " du:" + duration + " cpt:" + allLogComplete + " name:" + logName + " type:" + logType + " savePath:" + savePath + " finalLog:" + finalLogPath
                + " vt:" + versionCode + " pt:" + platformType + " cmds0:" + commandsOnStart + " cmds1:" + commandsOnStop + " channel:" + feedbackChannel + " set0:" + settingOne + " set1:" + settingTwo + " taskPrio：" + priority
                + " reuseOlcLog:" + reuseOlcLog + "]";


    }

    public void writeToParcel(Parcel parcel, int i) {
        // This order defines the layout that the Parcel constructor reads; new fields belong at
        // the end of both.
        parcel.writeStringNoHelper(this.requestId);
        parcel.writeLong(this.startTime);
        parcel.writeLong(this.duration);
        parcel.writeInt(this.logType);
        parcel.writeStringNoHelper(this.logName);
        parcel.writeStringNoHelper(this.savePath);
        parcel.writeStringNoHelper(this.finalLogPath);
        parcel.writeInt(this.state);
        parcel.writeInt(this.action);
        parcel.writeInt(this.versionCode);
        parcel.writeBoolean(this.allLogComplete);
        parcel.writeStringNoHelper(this.commandsOnStart);
        parcel.writeStringNoHelper(this.commandsOnStop);
        parcel.writeInt(this.platformType);
        parcel.writeInt(this.feedbackChannel);
        parcel.writeStringNoHelper(this.settingOne);
        parcel.writeStringNoHelper(this.settingTwo);

        parcel.writeInt(this.priority);
        parcel.writeBoolean(this.reuseOlcLog);
    }
}
