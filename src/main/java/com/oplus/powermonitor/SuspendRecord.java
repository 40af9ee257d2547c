/*
 * Stores one suspend period's measurements: the off time in epoch milliseconds, duration, suspend
 * rate, reason code and average current, set in the constructor, plus optional fields set
 * afterwards. toString formats only the constructor values and the remark into one
 * semicolon-separated line.
 */
package com.oplus.powermonitor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SuspendRecord implements Serializable {
    private Long offTime = (long)0;
    private float duration = 0;
    private float suspendRate = 0;
    private int reason = 0;
    private float averageCurrent = 0;
    /**
     * level, state, caller, owner and source are written through setters but are neither read by a
     * getter nor printed by toString.
     */
    private int level = 0;
    private int state = 0;

    private String caller = "";
    private String owner = "";
    private String source = "";
    private String remark = "";



    public SuspendRecord(Long offTime, float duration, float suspendRate, int reason, float averageCurrent) {
        this.offTime = offTime;
        this.duration = duration;
        this.suspendRate = suspendRate;
        this.reason = reason;
        this.averageCurrent = averageCurrent;
    }

    /**
     * Builds a new formatter on each call and uses the device's default time zone; Locale.US keeps
     * the digits ASCII.
     */
    private String formatTime(long millis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(new Date(millis));
    }

    public float getAverageCurrent() {
        return averageCurrent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public int getReason() {
        return reason;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public float getDuration() {
        return duration;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("OffTime:" + formatTime(offTime, "yyyy-MM-dd HH:mm:ss") + ";");
        // The unit labels are appended as literal text, so a duration of 1.5 prints as
        // "Duration:1.5 H;".
        sb.append("Duration:" + duration + " H;");
        sb.append("SuspendRate:" + suspendRate + ";");
        sb.append("AverageCurrent:" + averageCurrent + "MA;");
        sb.append("Reason:" + reason);
        // A non-empty remark is joined to the reason, so reason 3 with remark "x" prints
        // "Reason:3_x;".
        if (remark != null && !"".equals(remark)) {
            sb.append("_" + this.remark);
        }

        sb.append(";");
        return sb.toString();
    }
}
