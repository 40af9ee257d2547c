/*
 * Holds breath light on-time per colour (red, green, blue) and for all colours together in
 * seconds, plus the matching charge in mAh. It can subtract an earlier snapshot and travel through
 * a Parcel. LightMetrics embeds one and writes it inline by calling writeToParcel and the
 * protected Parcel constructor directly. The write order and the read order must match exactly:
 * four ints (red, green, blue, all), then four doubles (green, blue, red, all).
 */
package com.oplus.powermonitor.powerstats.light;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * @ClassName BreathLightStats
 * @Descripton describe all breath states and time
 */
public class BreathLightStats implements Parcelable{
    /**
     * Whole-second totals held as int, so diff and the parcel both use int arithmetic and writeInt
     * for them.
     */
    private int mRedLightTimeStamp = 0; // s
    private int mGreenLightTimeStamp = 0; // s
    private int mBlueLightTimeStamp = 0; // s
    private int mLightAllTimeStamp = 0; // s
    /**
     * Charge fields are declared green, blue, red, all, which is also the order the doubles take
     * in the parcel.
     */
    private double mGreenLightPower = 0; // mAh
    private double mBlueLightPower = 0; // mAh
    private double mRedLightPower = 0; // mAh
    private double mLightAllPower = 0; // mAh

    /**
     * Leaves all eight fields at zero, so diffing a snapshot against a fresh instance returns that
     * snapshot's own values.
     */
    public BreathLightStats(){

    }

    /**
     * Each field of the result is this one's value minus oldData's, as for the flash time. For
     * example, this red time 120 s and old red time 100 s give 20 s. This object and oldData are
     * left unchanged.
     */
    public BreathLightStats diff(BreathLightStats oldData) {
        BreathLightStats breathLightStats = new BreathLightStats();

        // A current value smaller than the old one gives a negative difference here; nothing
        // clamps the result.
        breathLightStats.mRedLightTimeStamp = mRedLightTimeStamp - oldData.mRedLightTimeStamp;
        breathLightStats.mGreenLightTimeStamp = mGreenLightTimeStamp - oldData.mGreenLightTimeStamp;
        breathLightStats.mBlueLightTimeStamp = mBlueLightTimeStamp - oldData.mBlueLightTimeStamp;
        breathLightStats.mLightAllTimeStamp = mLightAllTimeStamp - oldData.mLightAllTimeStamp;
        breathLightStats.mRedLightPower = mRedLightPower - oldData.mRedLightPower;
        breathLightStats.mGreenLightPower = mGreenLightPower - oldData.mGreenLightPower;
        breathLightStats.mBlueLightPower = mBlueLightPower - oldData.mBlueLightPower;
        breathLightStats.mLightAllPower = mLightAllPower - oldData.mLightAllPower;
        return breathLightStats;
    }

    /**
     * Setters store the value as given, with no range check, so negative values are kept as they
     * are.
     */
    public void setBlueLightPower(double blueLightPower) {
        mBlueLightPower = blueLightPower;
    }

    public void setBlueLightTimeStamp(int blueLightTimeStamp) {
        mBlueLightTimeStamp = blueLightTimeStamp;
    }

    public void setGreenLightPower(double greenLightPower) {
        mGreenLightPower = greenLightPower;
    }

    public void setGreenLightTimeStamp(int greenLightTimeStamp) {
        mGreenLightTimeStamp = greenLightTimeStamp;
    }

    public void setLightAllPower(double lightAllPower) {
        mLightAllPower = lightAllPower;
    }

    public void setLightAllTimeStamp(int lightAllTimeStamp) {
        mLightAllTimeStamp = lightAllTimeStamp;
    }

    public void setRedLightPower(double redLightPower) {
        mRedLightPower = redLightPower;
    }

    public void setRedLightTimeStamp(int redLightTimeStamp) {
        mRedLightTimeStamp = redLightTimeStamp;
    }

    /**
     * Produces eight labelled lines joined by newlines, with no trailing newline;
     * LightMetrics.toString appends its own line after this text.
     */
    @NonNull
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("RedLightTime(s): " + mRedLightTimeStamp);
        builder.append("\nGreenLightTime(s): " + mGreenLightTimeStamp);
        builder.append("\nBlueLightTime(s): " + mBlueLightTimeStamp);
        builder.append("\nAllLightTime(s): " + mLightAllTimeStamp);
        builder.append("\nRedLightPower(mAh): " + mRedLightPower);
        builder.append("\nGreenLightPower(mAh): " + mGreenLightPower);
        builder.append("\nBlueLightPower(mAh): " + mBlueLightPower);
        builder.append("\nAllLightPower(mAh): " + mLightAllPower);
        return builder.toString();
    }

    @Override
    public int describeContents() {
        // Zero because only primitives are written and no file descriptors are involved.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ints go out red, green, blue, all; the Parcel constructor reads them back in this
        // same sequence.
        dest.writeInt(mRedLightTimeStamp);
        dest.writeInt(mGreenLightTimeStamp);
        dest.writeInt(mBlueLightTimeStamp);
        dest.writeInt(mLightAllTimeStamp);
        // The doubles start with green, not red, and the reader must follow this order or the
        // values land in the wrong fields.
        dest.writeDouble(mGreenLightPower);
        dest.writeDouble(mBlueLightPower);
        dest.writeDouble(mRedLightPower);
        dest.writeDouble(mLightAllPower);
    }

    /**
     * The framework looks up this static field to rebuild instances; both methods hand off to the
     * protected constructor or a plain array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<BreathLightStats>() {

        @Override
        public BreathLightStats createFromParcel(Parcel source) {
            return new BreathLightStats(source);
        }

        @Override
        public BreathLightStats[] newArray(int size) {
            // The returned array holds only nulls until the caller fills it.
            return new BreathLightStats[size];
        }
    };

    /**
     * Reads from the parcel's current position, which lets LightMetrics call it straight after
     * reading its own leading long.
     */
    protected BreathLightStats(Parcel in) {
        this.mRedLightTimeStamp = in.readInt();
        this.mGreenLightTimeStamp = in.readInt();
        this.mBlueLightTimeStamp = in.readInt();
        this.mLightAllTimeStamp = in.readInt();
        this.mGreenLightPower = in.readDouble();
        this.mBlueLightPower = in.readDouble();
        this.mRedLightPower = in.readDouble();
        this.mLightAllPower = in.readDouble();
    }

}
