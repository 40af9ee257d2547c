/*
 * Value object for one power event: an int type, boxed start, end and duration times, and a name.
 * All are set only in the constructor, read back through getters, and the object can be
 * Java-serialized.
 */
package com.oplus.powermonitor;

import java.io.Serializable;

public class PowerEventRecord implements Serializable {
    private Long duration;
    private Long endTime;
    private Long startTime;
    private int type = 0;
    private String name = "";

    /**
     * Duration is stored exactly as given, not computed from the two times. Any of the boxed Long
     * arguments may be null.
     */
    public PowerEventRecord(int type, Long startTime, Long endTime, Long duration, String name) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.name = name;
    }

    public Long getDuration() {
        return this.duration;
    }

    public int getType() {
        return this.type;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    public Long getStartTime() {
        return this.startTime;
    }

    public String getName() {
        return this.name;
    }
}
