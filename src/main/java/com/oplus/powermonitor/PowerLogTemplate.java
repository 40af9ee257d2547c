/*
 * Holds the settings of one power log task and carries them across processes as a Parcelable.
 * Instances come either from Builder, which supplies defaults and copies its dump settings into
 * the template's own TriggerDumpConfig, or from a Parcel via CREATOR, which reads fields in
 * exactly the order writeToParcel writes them. The nested TriggerDumpConfig reads and writes its
 * own five values in the middle of that stream, so the template's read order, its write order and
 * the config's order must all change together.
 */
package com.oplus.powermonitor;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerLogTemplate implements Parcelable {
    /**
     * Defaults to 10 here and in Builder; both constructors overwrite it.
     */
    private int versionCode = 10;
    private boolean enabled = true;
    private int eventId = 0;
    private String eventIdList;
    private int logType;
    private int duration;
    private String cmdsOnStart;
    private String cmdsOnStop;
    private String rpmConstraints;
    private String extraInfo;
    /**
     * Each template owns its own config object: both constructors fill a fresh one rather than
     * keeping a caller's instance.
     */
    private TriggerDumpConfig dumpConfig;
    private boolean force;
    /**
     * The -1 preset is always replaced by a constructor; a Builder supplies 0 unless a channel is
     * set.
     */
    private int feedbackChannel;
    private String setPropsOnStart;
    private String setPropsOnStop;
    private int taskPrio;
    private long interval;
    private boolean reuseOlcLog;

    /**
     * Parcel values carry no names, so each read must match the write at the same position; one
     * shifted read would load every later field from the wrong slot.
     */
    public PowerLogTemplate(Parcel parcel) {
        // These presets are all overwritten by the reads below, and the fresh config must exist
        // before readFromParcel fills it.
        this.logType = 0;
        this.duration = 0;
        this.force = false;
        this.feedbackChannel = -1;
        this.taskPrio = 0;
        this.interval = 0;
        this.dumpConfig = new TriggerDumpConfig();
        this.versionCode = parcel.readInt();
        this.enabled = parcel.readBoolean();
        this.eventId = parcel.readInt();
        this.eventIdList = parcel.readString();
        this.logType = parcel.readInt();
        this.duration = parcel.readInt();
        this.cmdsOnStart = parcel.readStringNoHelper();
        this.cmdsOnStop = parcel.readStringNoHelper();
        this.rpmConstraints = parcel.readStringNoHelper();
        this.extraInfo = parcel.readString();
        // Reads the config's three ints, one long and one boolean, which sit between extraInfo and
        // force in the stream.
        this.dumpConfig.readFromParcel(parcel);
        this.force = parcel.readBoolean();
        this.feedbackChannel = parcel.readInt();
        this.setPropsOnStart = parcel.readString();
        this.setPropsOnStop = parcel.readString();
        this.taskPrio = parcel.readInt();
        this.interval = parcel.readLong();
        this.reuseOlcLog = parcel.readBoolean();
    }

    /**
     * Copies the builder's current values, so one builder can produce several templates, and later
     * setter calls do not change templates already built.
     */
    public PowerLogTemplate(Builder builder) {
        this.logType = 0;
        this.duration = 0;
        this.force = false;
        this.feedbackChannel = -1;
        this.taskPrio = 0;
        this.interval = 0;
        this.dumpConfig = new TriggerDumpConfig();
        this.versionCode = builder.versionCode;
        this.enabled = builder.enabled;
        this.eventId = builder.eventId;
        this.eventIdList = builder.eventIdList;
        this.logType = builder.logType;
        this.duration = builder.duration;
        this.cmdsOnStart = builder.cmdsOnStart;
        this.cmdsOnStop = builder.cmdsOnStop;
        this.rpmConstraints = builder.rpmConstraints;
        this.extraInfo = builder.extraInfo;
        // Copies field by field into this template's own config, so a freshly built template
        // always starts with lastTriggerEventTime 0.
        this.dumpConfig.copyFrom(builder.dumpConfig);
        this.force = builder.force;
        this.feedbackChannel = builder.feedbackChannel;
        this.setPropsOnStart = builder.setPropsOnStart;
        this.setPropsOnStop = builder.setPropsOnStop;
        this.taskPrio = builder.taskPrio;
        this.interval = builder.interval;
        this.reuseOlcLog = builder.reuseOlcLog;
    }

    public TriggerDumpConfig getDumpConfig() {
        return this.dumpConfig;
    }

    public String getCmdsOnStart() {
        return this.cmdsOnStart;
    }

    public String getCmdsOnStop() {
        return this.cmdsOnStop;
    }

    public int getDuration() {
        return this.duration;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getEventId() {
        return this.eventId;
    }

    public String getEventIdList() {
        return this.eventIdList;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public int getFeedbackChannel() {
        return this.feedbackChannel;
    }

    public long getInterval() {
        return this.interval;
    }

    public int getLogType() {
        return this.logType;
    }

    public String getRpmConstraints() {
        return this.rpmConstraints;
    }

    public String getSetPropsOnStart() {
        return this.setPropsOnStart;
    }

    public String getSetPropsOnStop() {
        return this.setPropsOnStop;
    }

    public int getTaskPrio() {
        return this.taskPrio;
    }

    public boolean isForce() {
        return this.force;
    }

    public boolean isReuseOlcLog() {
        return this.reuseOlcLog;
    }

    @Override
    public String toString() {
        // Produces one line of the form " { Version:10 Enabled:true ... ReuseOlcLog:false }", with
        // the dump config's fields flattened in between; null strings print as "null".
        return new StringBuilder().append(" {").append(new StringBuilder().append(" Version:").append(this.versionCode).toString()).append(new StringBuilder().append(" Enabled:").append(this.enabled).toString()).append(new StringBuilder().append(" EventId:").append(this.eventId).toString()).append(new StringBuilder().append(" EventIdList:[").append(this.eventIdList).append("]").toString()).append(new StringBuilder().append(" LogType:").append(this.logType).toString()).append(new StringBuilder().append(" Duration:").append(this.duration).toString()).append(new StringBuilder().append(" CmdsOnStart:").append(this.cmdsOnStart).toString()).append(new StringBuilder().append(" CmdsOnStop:").append(this.cmdsOnStop).toString()).append(new StringBuilder().append(" SetPropsOnStart:").append(this.setPropsOnStart).toString()).append(new StringBuilder().append(" SetPropsOnStop:").append(this.setPropsOnStop).toString()).append(new StringBuilder().append(" RpmConstraints:").append(this.rpmConstraints).toString()).append(new StringBuilder().append(" ExtraInfo:").append(this.extraInfo).toString()).append(new StringBuilder().append(" TriggerDumpType:").append(this.dumpConfig.triggerDumpType).toString()).append(new StringBuilder().append(" MaxTriggerDumpIntervel:").append(this.dumpConfig.maxTriggerDumpInterval).toString()).append(new StringBuilder().append(" SubsystemAbnormalStateSummary:").append(this.dumpConfig.subsystemAbnormalStateSummary).toString()).append(new StringBuilder().append(" LastTriggerEventTime:").append(this.dumpConfig.lastTriggerEventTime).toString()).append(new StringBuilder().append(" OnlyMiniDump:").append(this.dumpConfig.onlyMiniDump).toString()).append(new StringBuilder().append(" Force:").append(this.force).toString()).append(new StringBuilder().append(" FeebackChannel:").append(this.feedbackChannel).toString()).append(new StringBuilder().append(" TaskPrio:").append(this.taskPrio).toString()).append(new StringBuilder().append(" Interval:").append(this.interval).toString()).append(new StringBuilder().append(" ReuseOlcLog:").append(this.reuseOlcLog).toString()).append(" }").toString();
    }

    /**
     * Writes fields in the order the parcel constructor reads them; adding or moving a field means
     * changing both methods in step.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.versionCode);
        parcel.writeBoolean(this.enabled);
        parcel.writeInt(this.eventId);
        parcel.writeStringNoHelper(this.eventIdList);
        parcel.writeInt(this.logType);
        parcel.writeInt(this.duration);
        parcel.writeStringNoHelper(this.cmdsOnStart);
        parcel.writeStringNoHelper(this.cmdsOnStop);
        parcel.writeStringNoHelper(this.rpmConstraints);
        parcel.writeString(this.extraInfo);
        // The config's block of five values goes between extraInfo and force.
        this.dumpConfig.writeToParcel2(parcel, i);
        parcel.writeBoolean(this.force);
        parcel.writeInt(this.feedbackChannel);
        parcel.writeStringNoHelper(this.setPropsOnStart);
        parcel.writeStringNoHelper(this.setPropsOnStop);
        parcel.writeInt(this.taskPrio);
        parcel.writeLong(this.interval);
        parcel.writeBoolean(this.reuseOlcLog);
    }

    /**
     * Collects values whose defaults differ in places from a bare template's presets: extraInfo
     * starts as "", feedbackChannel as 0 and interval as 3600.
     */
    public static final class Builder {
        private int versionCode = 10;
        private boolean enabled = true;
        private int eventId = 0;
        private String eventIdList;
        private int logType = 0;
        private int duration = 0;
        private String cmdsOnStart;
        private String cmdsOnStop;
        private String rpmConstraints;
        private String extraInfo = "";
        private TriggerDumpConfig dumpConfig;
        private boolean force = false;
        private int feedbackChannel = 0;
        private String setPropsOnStart;
        private String setPropsOnStop;
        private int taskPrio = 0;
        private long interval = 3600;
        private boolean reuseOlcLog;

        public Builder() {
            this.dumpConfig = new TriggerDumpConfig();
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Copies the argument's fields instead of keeping it, so later changes to the argument do
         * not reach the builder; a null argument leaves the current values.
         */
        public Builder setDumpConfig(TriggerDumpConfig triggerDumpConfig) {
            this.dumpConfig.copyFrom(triggerDumpConfig);
            return this;
        }

        public Builder setCmdsOnStart(String cmdsOnStart) {
            this.cmdsOnStart = cmdsOnStart;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Each call creates a new template from the builder's values at that moment.
         */
        public PowerLogTemplate build() {
            return new PowerLogTemplate(this);
        }

        /**
         * Returns void, unlike most setters, so it cannot sit inside a chain and must be called as
         * its own statement before build(); setReuseOlcLog, setTaskPrio, setSetPropsOnStart and
         * setSetPropsOnStop behave the same way.
         */
        public void setInterval(long interval) {
            this.interval = interval;
        }

        public Builder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setCmdsOnStop(String cmdsOnStop) {
            this.cmdsOnStop = cmdsOnStop;
            return this;
        }

        public Builder setForce(boolean force) {
            this.force = force;
            return this;
        }

        public Builder setFeedbackChannel(int feedbackChannel) {
            this.feedbackChannel = feedbackChannel;
            return this;
        }

        public Builder setEventIdList(String eventIdList) {
            this.eventIdList = eventIdList;
            return this;
        }

        public void setReuseOlcLog(boolean reuseOlcLog) {
            this.reuseOlcLog = reuseOlcLog;
        }

        public Builder setLogType(int logType) {
            this.logType = logType;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setRpmConstraints(String rpmConstraints) {
            this.rpmConstraints = rpmConstraints;
            return this;
        }

        public void setTaskPrio(int taskPrio) {
            this.taskPrio = taskPrio;
        }

        public void setSetPropsOnStart(String setPropsOnStart) {
            this.setPropsOnStart = setPropsOnStart;
        }

        public void setSetPropsOnStop(String setPropsOnStop) {
            this.setPropsOnStop = setPropsOnStop;
        }
    }

    /**
     * Dump settings nested in a template, with defaults of type -1, interval 1800, summary -1,
     * last event time 0 and mini dump only.
     */
    public static class TriggerDumpConfig {
        public int triggerDumpType = -1;
        public int maxTriggerDumpInterval = 1800;
        public int subsystemAbnormalStateSummary = -1;
        public long lastTriggerEventTime = 0;
        public boolean onlyMiniDump = true;

        public TriggerDumpConfig() {
        }

        /**
         * Takes the summary before the dump type, the reverse of the field order, so callers must
         * follow this parameter order; lastTriggerEventTime stays 0.
         */
        public TriggerDumpConfig(int subsystemAbnormalStateSummary, int triggerDumpType, int maxTriggerDumpInterval, boolean onlyMiniDump) {
            this.triggerDumpType = triggerDumpType;
            this.subsystemAbnormalStateSummary = subsystemAbnormalStateSummary;
            this.maxTriggerDumpInterval = maxTriggerDumpInterval;
            this.onlyMiniDump = onlyMiniDump;
        }

        /**
         * Reads the type, interval, summary, last event time and mini dump flag, in the same order
         * that writeToParcel2 writes them.
         */
        public void readFromParcel(Parcel parcel) {
            this.triggerDumpType = parcel.readInt();
            this.maxTriggerDumpInterval = parcel.readInt();
            this.subsystemAbnormalStateSummary = parcel.readInt();
            this.lastTriggerEventTime = parcel.readLong();
            this.onlyMiniDump = parcel.readBoolean();
        }

        public void writeToParcel2(Parcel parcel, int i) {
            parcel.writeInt(this.triggerDumpType);
            parcel.writeInt(this.maxTriggerDumpInterval);
            parcel.writeInt(this.subsystemAbnormalStateSummary);
            parcel.writeLong(this.lastTriggerEventTime);
            parcel.writeBoolean(this.onlyMiniDump);
        }

        // The last trigger event time is not copied.
        public void copyFrom(TriggerDumpConfig triggerDumpConfig) {
            // A null source leaves every field unchanged.
            if (triggerDumpConfig != null) {
                this.triggerDumpType = triggerDumpConfig.triggerDumpType;
                this.maxTriggerDumpInterval = triggerDumpConfig.maxTriggerDumpInterval;
                this.subsystemAbnormalStateSummary = triggerDumpConfig.subsystemAbnormalStateSummary;
                this.onlyMiniDump = triggerDumpConfig.onlyMiniDump;
            }
        }
    }

    /**
     * The Parcelable framework finds this static field by name when it rebuilds templates from a
     * parcel.
     */
    public static final Parcelable.Creator CREATOR = new PowerLogTemplateCreator();
}
