/*
 * Holds audio usage figures for one measured period: a start time, accumulated input and mix
 * times, and the list of AudioDetectEvent entries copied in by the monitor. diff computes the
 * change between two snapshots. The toString variants format them as text, one event per line. The
 * Parcelable methods save and restore them in a fixed field order.
 */
package com.oplus.powermonitor.powerstats.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioMetrics extends Metrics implements Parcelable {
    public static final String TAG = "AudioMetrics";
    public static final String WAKELOCK_NAME_AUDIO_MIX = "audioserver:AudioMix";
    public static final String WAKELOCK_NAME_AUDIO_IN = "audioserver:AudioIn";

    public long startTime;

    public long totalAudioInTime; // Microphone record
    public long totalAudioMixTime;
    public List audioDetectEventHistory; //List<AudioDetectEvent>

    public AudioMetrics() {
    }

    @Override
    public Metrics setTo(Metrics metrics) {
        return setTo((AudioMetrics) metrics);
    }

    public AudioMetrics setTo(AudioMetrics metrics) {
        return null;
    }

    @Override
    public Metrics sum(Metrics metrics) {
        return sum((AudioMetrics) metrics);
    }

    public AudioMetrics sum(AudioMetrics metrics) {
        return null;
    }

    @Override
    public Metrics diff(Metrics metrics) {
        return diff((AudioMetrics) metrics);
    }

    /**
     * Each time is the current value minus the previous one. For example, 9000 ms of input now
     * against 4000 ms before gives 5000. startTime comes from previous, so the result spans from
     * the earlier snapshot. Events come from this snapshot only, and the new list holds the same
     * event objects, not copies.
     */
    public AudioMetrics diff(AudioMetrics previous) {
        AudioMetrics ret = new AudioMetrics();
        ret.startTime = previous.startTime;
        ret.totalAudioInTime = totalAudioInTime - previous.totalAudioInTime;
        ret.totalAudioMixTime = totalAudioMixTime - previous.totalAudioMixTime;
        ret.audioDetectEventHistory = new ArrayList();

        for (Iterator iterator = audioDetectEventHistory.iterator(); iterator.hasNext(); ) {
            AudioDetectEvent event = (AudioDetectEvent) iterator.next();
            ret.audioDetectEventHistory.add(event);
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("totalAudioInTime:" + totalAudioInTime + "\n");
        sb.append("totalAudioMixTime:" + totalAudioMixTime + "\n");
        sb.append("detect times:" + "\n");
        // A null or empty history leaves only the "detect times:" header line.
        if (audioDetectEventHistory != null && audioDetectEventHistory.size() > 0) {
            for (Iterator iterator = audioDetectEventHistory.iterator(); iterator.hasNext(); ) {
                AudioDetectEvent event = (AudioDetectEvent) iterator.next();
                sb.append(event.toString() + "\n");
            }
        }
        return sb.toString();
    }

    /**
     * Same as toString, but labels each time in ms and adds its share of measuredPeriodMs through
     * NumberUtils.getFormatPercentage. For a correct share, both values must be in milliseconds.
     */
    public String toString(long measuredPeriodMs) {
        StringBuilder sb = new StringBuilder();

        sb.append("totalAudioInTime:" + totalAudioInTime + "ms "
                + NumberUtils.getFormatPercentage(totalAudioInTime, measuredPeriodMs) + "\n");
        sb.append("totalAudioMixTime:" + totalAudioMixTime + "ms "
                + NumberUtils.getFormatPercentage(totalAudioMixTime, measuredPeriodMs) + "\n");
        sb.append("detect times:" + "\n");
        if (audioDetectEventHistory != null && audioDetectEventHistory.size() > 0) {
            for (Iterator iterator = audioDetectEventHistory.iterator(); iterator.hasNext(); ) {
                AudioDetectEvent event = (AudioDetectEvent) iterator.next();
                sb.append(event.toString() + "\n");
            }
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes: startTime, the input total, the mix total, then the
     * typed event list.
     */
    protected AudioMetrics(Parcel in) {
        startTime = in.readLong();
        totalAudioInTime = in.readLong();
        totalAudioMixTime = in.readLong();
        audioDetectEventHistory = new ArrayList();
        in.readTypedList(audioDetectEventHistory, AudioDetectEvent.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(totalAudioInTime);
        dest.writeLong(totalAudioMixTime);
        dest.writeTypedList(audioDetectEventHistory);
    }

    public static final Creator<AudioMetrics> CREATOR = new Creator<AudioMetrics>() {
        @Override
        public AudioMetrics createFromParcel(Parcel in) {
            return new AudioMetrics(in);
        }

        @Override
        public AudioMetrics[] newArray(int size) {
            return new AudioMetrics[size];
        }
    };
}
