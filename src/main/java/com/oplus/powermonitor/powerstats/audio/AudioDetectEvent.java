/*
 * Carries one audio detection result: a type, a hit count and a name. It writes itself to and
 * reads itself from a Parcel so event lists can be saved and carried inside AudioMetrics. In this
 * document the monitor fills procName with a pid string.
 */
package com.oplus.powermonitor.powerstats.audio;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioDetectEvent implements Parcelable {
    public int type;  //event type
    public int count;  //出现次数
    public String procName; //进程名

    /**
     * Defaults mark an event with no known type or process.
     */
    public AudioDetectEvent() {
        type = -1;
        count = 0;
        procName = "UNKNOWN";
    }

    public AudioDetectEvent(int type, int count, String procName) {
        this.type = type;
        this.count = count;
        this.procName = procName;
    }

    /**
     * Reads in the same order writeToParcel writes: type, count, then procName.
     */
    protected AudioDetectEvent(Parcel in) {
        type = in.readInt();
        count = in.readInt();
        procName = in.readString16NoHelper();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(count);
        dest.writeString16NoHelper(procName);
    }

    public static final Creator<AudioDetectEvent> CREATOR = new Creator<AudioDetectEvent>() {
        @Override
        public AudioDetectEvent createFromParcel(Parcel in) {
            return new AudioDetectEvent(in);
        }

        @Override
        public AudioDetectEvent[] newArray(int size) {
            return new AudioDetectEvent[size];
        }
    };

    /**
     * A null procName prints as UNKNOWN.
     */
    @Override
    public String toString() {
        return "{ proc:" + (procName == null ? "UNKNOWN" : procName)
                + " , count:" + count
                + ", type:" + type + " }";
    }
}
