/*
 * Captures one moment's power statistics as timestamps plus fourteen per-area metric objects. It
 * also turns two captures into an interval snapshot whose metrics are deltas and whose baseTime
 * marks the interval start. The interval length, eventTime minus baseTime, drives the file names
 * from buildFormatFileName and the duration-based figures in the text report from toString.
 * Snapshots travel as a Parcel: writeToParcel emits a magic int, the time fields, status and the
 * metric blocks, and the Parcel constructor must read them back in exactly that order.
 */
package com.oplus.powermonitor.powerstats;

import android.content.Context;
import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.powerstats.appwakelock.AppWakelockMetrics;
import com.oplus.powermonitor.powerstats.appwakeup.AppAlarmMetrics;
import com.oplus.powermonitor.powerstats.audio.AudioMetrics;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoMetrics;
import com.oplus.powermonitor.powerstats.core.Events;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.deviceidle.DeepSleepMetrics;
import com.oplus.powermonitor.powerstats.display.DisplayStateMetrics;
import com.oplus.powermonitor.powerstats.instantstatus.InstantStatusMetrics;
import com.oplus.powermonitor.powerstats.kernelwakelock.KernelWakelockMetrics;
import com.oplus.powermonitor.powerstats.kernelwakeup.KernelWakeupMetrics;
import com.oplus.powermonitor.powerstats.light.LightMetrics;
import com.oplus.powermonitor.powerstats.modem.MpssActivityMetrics;
import com.oplus.powermonitor.powerstats.standby.StandbyCurrentCalculator;
import com.oplus.powermonitor.powerstats.subsystem.PowerStateSubsystemSleepState;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;
import com.oplus.powermonitor.powerstats.suspend.SuspendInfoMetrics;
import com.oplus.powermonitor.powerstats.traffic.AppTrafficMetrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.List;

/**
 * Extends Metrics so a whole snapshot can be diffed through the same interface as its member
 * metrics, and implements Parcelable for the magic-guarded layout written and read below.
 */
public class PowerDataSnapshot extends Metrics implements Parcelable {

    public static final String TAG = "PowerDataSnapshot";

    /**
     * Written first by writeToParcel and checked first by the Parcel constructor; a mismatch stops
     * reading with ParcelFormatException, so changing it makes previously written data unreadable.
     */
    public static final int MAGIC = 2023061518;

    // Context
    private Context mConText;

    // Event status
    public int status;

    /**
     * Interval start on the eventTime clock; it is 0 for a fresh capture, and eventTime - baseTime
     * is the interval length in milliseconds used by the file name and the report.
     */
    public long baseTime;

    /**
     * Interval start on the eventUptime clock, derived in diff the same way as baseTime.
     */
    public long baseUpTime;

    public long eventTime;
    public long eventUptime;
    /**
     * The only time formatted as a date; the interval's start date is obtained by subtracting
     * eventTime - baseTime from it.
     */
    public long eventWallTime;

    /**
     * Per-area metrics; each stays null until assigned by the capturing code, by diff or by the
     * Parcel constructor, and writeToParcel fills any null one with an empty instance.
     */
    public BatteryInfoMetrics batteryInfoMetrics;
    public SubSystemMetrics subSystemMetrics;
    public KernelWakelockMetrics kernelWakelockMetrics;
    public KernelWakeupMetrics kernelWakupMetrics;
    public AppWakelockMetrics appWakelockMetrics;
    public AppAlarmMetrics appAlarmMetrics;
    public AppTrafficMetrics appTrafficMetrics;
    public SuspendInfoMetrics suspendInfoMetrics;
    public LightMetrics lightMetrics;
    public DisplayStateMetrics displayStateMetrics;
    public DeepSleepMetrics deepSleepMetrics;
    public AudioMetrics audioMetrics;
    public MpssActivityMetrics mpssActivityMetrics;
    public InstantStatusMetrics instantStatusMetrics;

    /**
     * calc the difference between the snapshot and the last one.
     */
    public PowerDataSnapshot diff(PowerDataSnapshot lastStates) {

        // first snapshot, just return itself.
        if (lastStates == null) {
            // With no previous capture, the current snapshot is returned unchanged and no new
            // object is made.
            return this;
        }

        // reset event status and set bit 2
        status = 0;
        // The current snapshot, not the returned one, is marked here: its status becomes exactly
        // 2, dropping any earlier bits.
        status |= 2;

        // The result is a new object sharing this snapshot's context; its own status keeps the int
        // default of 0.
        PowerDataSnapshot diffSnapshot = new PowerDataSnapshot(mConText);
        diffSnapshot.eventTime = eventTime;
        diffSnapshot.eventUptime = eventUptime;
        diffSnapshot.eventWallTime = eventWallTime;
        // Taking the absolute gap makes eventTime - baseTime equal the gap's size whichever
        // capture is later: eventTime 5000 gives baseTime 2000 with a previous eventTime of 2000,
        // and also 2000 with a previous eventTime of 8000, so the duration is 3000 either way.
        diffSnapshot.baseTime = eventTime - (Math.abs(eventTime - lastStates.eventTime));
        diffSnapshot.baseUpTime = eventUptime - (Math.abs(eventUptime - lastStates.eventUptime));

        // Every metric field of both snapshots must be non-null from here on, or a
        // NullPointerException follows. The battery delta is the only one called on the previous
        // snapshot with the current one as argument; all the others run current.diff(previous).
        diffSnapshot.batteryInfoMetrics = lastStates.batteryInfoMetrics.diff(batteryInfoMetrics);
        diffSnapshot.subSystemMetrics = subSystemMetrics.diff(lastStates.subSystemMetrics);
        diffSnapshot.kernelWakelockMetrics = kernelWakelockMetrics.diff(lastStates.kernelWakelockMetrics);
        diffSnapshot.kernelWakupMetrics = kernelWakupMetrics.diff(lastStates.kernelWakupMetrics);
        diffSnapshot.appWakelockMetrics = appWakelockMetrics.diff(lastStates.appWakelockMetrics);
        diffSnapshot.appAlarmMetrics = appAlarmMetrics.diff(lastStates.appAlarmMetrics);
        diffSnapshot.appTrafficMetrics = appTrafficMetrics.diff(lastStates.appTrafficMetrics);
        diffSnapshot.displayStateMetrics = displayStateMetrics.diff(lastStates.displayStateMetrics);
        diffSnapshot.suspendInfoMetrics = suspendInfoMetrics.diff(lastStates.suspendInfoMetrics);
        diffSnapshot.lightMetrics = lightMetrics.diff(lastStates.lightMetrics);
        diffSnapshot.deepSleepMetrics = deepSleepMetrics.diff(lastStates.deepSleepMetrics);
        diffSnapshot.audioMetrics = audioMetrics.diff(lastStates.audioMetrics);
        diffSnapshot.mpssActivityMetrics = mpssActivityMetrics.diff(lastStates.mpssActivityMetrics);
        diffSnapshot.instantStatusMetrics = instantStatusMetrics.diff(lastStates.instantStatusMetrics);

        return diffSnapshot;
    }

    @Override
    public Metrics diff(Metrics metrics) {
        // Bridges the Metrics interface to the typed overload; any other Metrics subtype throws
        // ClassCastException, while null passes the cast and reaches the first-snapshot branch.
        return diff((PowerDataSnapshot) metrics);
    }

    public PowerDataSnapshot sum(PowerDataSnapshot last) {
        return null;
    }

    @Override
    public Metrics sum(Metrics metrics) {
        // Casts and delegates to the typed overload in the same way as diff(Metrics).
        return sum((PowerDataSnapshot) metrics);
    }

    public PowerDataSnapshot setTo(PowerDataSnapshot last) {
        return null;
    }

    @Override
    public Metrics setTo(Metrics metrics) {
        return setTo((PowerDataSnapshot) metrics);
    }

    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // Methods dealing with file name info for current power data
    /**
     * Build current power data file format name as following:
     * [end_time]-[start_time]-[event_status_level](-[hours]-[average_current])-[pds|pdst]
     */
    public String buildFormatFileName(boolean addBaseLine) {
        StringBuilder name = new StringBuilder();
        // Interval length in milliseconds; for a lone capture with baseTime 0, this equals
        // eventTime itself.
        long durationTime = (eventTime - baseTime);
        // This local shadows the eventTime field and holds the interval start, eventWallTime minus
        // the interval. For example, a capture at 10:30:00 with a 3,600,000 ms interval gives
        // 09:30:00, formatted with the yyyy_MMdd_HHmm_ss pattern.
        String eventTime = DateTimeUtils.formatLocalDateTime(eventWallTime - durationTime, "yyyy_MMdd_HHmm_ss");
        String latestEventTime = DateTimeUtils.formatLocalDateTime(eventWallTime, "yyyy_MMdd_HHmm_ss");

        name.append("[").append(latestEventTime).append("]");
        name.append("-").append("[").append(eventTime).append("]");
        String scText = Events.getEventString(status);
        name.append("-");
        // A status with no label falls back to its number; status 2 with battery level 85 yields
        // the part [2_85].
        if (!TextUtils.isEmpty(scText)) {
            name.append("[").append(scText);
        } else {
            name.append("[").append(status);
        }
        // batteryInfoMetrics and its batteryLevelInfo must be non-null here.
        name.append("_").append(batteryInfoMetrics.batteryLevelInfo.level).append("]");
        if (addBaseLine) {
            // The baseline form adds the interval in hours and the average current from
            // StandbyCurrentCalculator, as parts ending in h and ma.
            name.append("-").append("[").append(NumberUtils.formatDoubleValue(DateTimeUtils.getHours(durationTime)) + "h").append("]");
            name.append("-").append("[").append(NumberUtils.formatIntValue(StandbyCurrentCalculator.getAverageCurrent(this)) + "ma").append("]");
        }
        // The final tag separates baseline names (pdst) from plain ones (pds).
        name.append("-").append("[").append(addBaseLine ? "pdst" : "pds").append("]");
        return name.toString();
    }

    public String formatPersistFileName(boolean addBaseLine, boolean addSuffix) {
        String filename = buildFormatFileName(addBaseLine);

        // addSuffix only chooses the extension, .bin when true and .txt when false; the name
        // before it is the same in both cases.
        if (addSuffix) {
            StringBuilder name = new StringBuilder();
            name.append(filename);
            name.append(".bin");
            filename = name.toString();
        } else {
            StringBuilder name = new StringBuilder();
            name.append(filename);
            name.append(".txt");
            filename = name.toString();
        }

        return filename;
    }

    // Constructor
    public PowerDataSnapshot(Context context) {
        // Metric fields stay null and event times 0 until the caller fills them; zero base times
        // make a lone capture's interval run from 0 to eventTime.
        this.mConText = context;
        baseTime = 0L;
        baseUpTime = 0L;
    }

    public PowerDataSnapshot(Parcel in) {
        // The context is not part of the parcel, so mConText stays null in snapshots built here.
        Log.d(TAG, "PowerDataSnapshot from Parcel");
        int magic = in.readInt();
        if (magic != MAGIC) {
            Log.d("PowerDataSnapshot", "magic not match");
            throw new ParcelFormatException("Bad magic number: #" + Integer.toHexString(magic));
        }

        baseTime = in.readLong();
        baseUpTime = in.readLong();

        eventTime = in.readLong();
        eventUptime = in.readLong();
        eventWallTime = in.readLong();
        status = in.readInt();

        // The metric blocks must be read in exactly the writeToParcel order, since a Parcel
        // carries no field names. App wakelock and alarm come before the kernel ones, and display
        // comes before suspend.
        batteryInfoMetrics = BatteryInfoMetrics.CREATOR.createFromParcel(in);
        subSystemMetrics = SubSystemMetrics.CREATOR.createFromParcel(in);
        appWakelockMetrics = AppWakelockMetrics.CREATOR.createFromParcel(in);
        appAlarmMetrics = AppAlarmMetrics.CREATOR.createFromParcel(in);
        kernelWakelockMetrics = KernelWakelockMetrics.CREATOR.createFromParcel(in);
        kernelWakupMetrics = KernelWakeupMetrics.CREATOR.createFromParcel(in);
        appTrafficMetrics = AppTrafficMetrics.CREATOR.createFromParcel(in);
        displayStateMetrics = DisplayStateMetrics.CREATOR.createFromParcel(in);
        suspendInfoMetrics = SuspendInfoMetrics.CREATOR.createFromParcel(in);
        lightMetrics = LightMetrics.CREATOR.createFromParcel(in);
        deepSleepMetrics = DeepSleepMetrics.CREATOR.createFromParcel(in);
        audioMetrics = AudioMetrics.CREATOR.createFromParcel(in);
        mpssActivityMetrics = MpssActivityMetrics.CREATOR.createFromParcel(in);
        instantStatusMetrics = InstantStatusMetrics.CREATOR.createFromParcel(in);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Same interval length as in the file name; the duration-aware sections format their
        // figures against it.
        long duration = eventTime - baseTime;
        long eventUpTime = eventUptime;
        long base_Uptime = baseUpTime;

        buffer.append("==========================================================================\n"
                + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Power data<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n" +
                "==========================================================================\n");

        buffer.append("MAGIC:" + MAGIC + "\n");
        // time info
        buffer.append("Time information:\n");
        buffer.append("BaseTime " + baseTime + "\n");
        buffer.append("BaseUpTime " + baseUpTime + "\n");
        buffer.append("EventTime " + eventTime + "\n");
        buffer.append("EventUptime " + eventUptime + "\n");
        buffer.append("EventWallTime " + DateTimeUtils.formatLocalDateTime(eventWallTime) + "\n");
        buffer.append("Statistics form " + DateTimeUtils.formatLocalDateTime(eventWallTime - duration) +
                " to " + DateTimeUtils.formatLocalDateTime(eventWallTime) + "\n");
        buffer.append("Duration " + duration + "ms " + DateTimeUtils.getFormatHours(duration)).append("\n");
        buffer.append("Status:" + status + " " + Events.getEventString(status)).append("\n");
        buffer.append("\n");

        // battery info
        buffer.append("Battery consumption stats:\n")
                .append(batteryInfoMetrics != null ? batteryInfoMetrics.toString((duration)) : "no battery info").append("\n")
                .append("\n");

        // From here on, a null metric prints a placeholder in place of its section body, so
        // toString works on partly filled snapshots, unlike diff and buildFormatFileName.
        buffer.append("Display state stats:\n")
                .append(displayStateMetrics != null ? displayStateMetrics.toString((duration)) : "no display data").append("\n")
                .append("\n");

        // subsystem info
        buffer.append("SubSystem sleep stats:\n");

        final SubSystemMetrics ssMetrics = subSystemMetrics;
        // Without subsystem data the header is followed only by blank lines, and the suspend
        // history is skipped as well.
        if (ssMetrics != null) {
            final List<PowerStateSubsystemSleepState> subsystemSleepStateList = ssMetrics.powerStateSubsystemSleepStateList;
            // A null entry prints as an empty line; every other entry gets its sleep percentage
            // over the interval appended.
            for (final PowerStateSubsystemSleepState sleepState : subsystemSleepStateList) {
                buffer.append(sleepState != null ? (sleepState.toString() + " " + NumberUtils.formatDoubleValue(subSystemMetrics.getSleepPercentage(sleepState.name, (duration))) + "%") : "")
                        .append("\n");
            }
            buffer.append("suspend history:\n");
            buffer.append(subSystemMetrics.suspendHistory);
        }

        buffer.append("\n")
                .append("\n");

        buffer.append("System suspend stats:\n");
        if (suspendInfoMetrics != null) {
            buffer.append(suspendInfoMetrics.toString()).append("\n");
            // Share of the interval spent suspended: 1,800,000 ms over a 3,600,000 ms interval
            // prints 50.0%. The division is in float, so a zero interval gives Infinity or NaN
            // rather than an exception.
            buffer.append("System suspend percentage:" + suspendInfoMetrics.suspendTimeMillis * 100.0f / duration + "%").append("\n").append("\n");
        }
        // wakelock info
        buffer.append("Partial wake locks stats:\n")
                .append(appWakelockMetrics != null ? appWakelockMetrics.toString() : "no app wakelock data").append("\n")
                .append("\n");

        // wakeup other info
        buffer.append("Wakeup alarms stats:\n")
                .append(appAlarmMetrics != null ? appAlarmMetrics.toString() : "no app rtc alarm data").append("\n")
                .append("\n");

        buffer.append("Kernel wake locks stats:\n")
                .append(kernelWakelockMetrics != null ? kernelWakelockMetrics.toString() : "no kernel wakelock data").append("\n")
                .append("\n");

        buffer.append("Kernel wakeup stats:\n")
                .append(kernelWakupMetrics != null ? kernelWakupMetrics.toString() : "no kernel wakeup data").append("\n")
                .append("\n");

        // Traffic, deep sleep and audio, like battery and display, take the interval length to
        // format their figures; the other sections print without it.
        buffer.append("Traffic stats:\n")
                .append(appTrafficMetrics != null ? appTrafficMetrics.toString((duration)) : "no traffic data").append("\n")
                .append("\n");

        buffer.append("Deep sleep stats:\n")
                .append(deepSleepMetrics != null ? deepSleepMetrics.toString((duration)) : "no deep sleep data").append("\n")
                .append("\n");

        buffer.append("Audio stats:\n")
                .append(audioMetrics != null ? audioMetrics.toString((duration)) : "no audio data").append("\n")
                .append("\n");

        buffer.append("Modem stats:\n")
                .append(mpssActivityMetrics != null ? mpssActivityMetrics.toString() : "no modem data").append("\n")
                .append("\n");

        buffer.append("Light stats:\n")
                .append(lightMetrics != null ? lightMetrics.toString() : "no breathLight data").append("\n")
                .append("\n");

        // The last section ends without a trailing newline.
        buffer.append("Instants status:\n")
                .append(instantStatusMetrics != null ? instantStatusMetrics.toString() : "no data");

        return buffer.toString();
    }

    @Override
    public int describeContents() {
        // Reports no special objects, such as file descriptors, in this parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The magic comes first, then the times and status, in the order the Parcel constructor
        // reads them.
        out.writeInt(MAGIC);

        out.writeLong(baseTime);
        out.writeLong(baseUpTime);

        out.writeLong(eventTime);
        out.writeLong(eventUptime);
        out.writeLong(eventWallTime);

        out.writeInt(status);
        // Each null metric is replaced with an empty instance before writing. Writing therefore
        // mutates this snapshot, and the reader finds all fourteen blocks in place.
        if (null == batteryInfoMetrics) {
            batteryInfoMetrics = new BatteryInfoMetrics();
        }
        batteryInfoMetrics.writeToParcel(out, flags);

        if (null == subSystemMetrics) {
            subSystemMetrics = new SubSystemMetrics();
        }
        subSystemMetrics.writeToParcel(out, flags);

        if (null == appWakelockMetrics) {
            appWakelockMetrics = new AppWakelockMetrics();
        }
        appWakelockMetrics.writeToParcel(out, flags);

        if (null == appAlarmMetrics) {
            appAlarmMetrics = new AppAlarmMetrics();
        }

        // App alarm data goes ahead of kernel wakelock data, mirroring the reader.
        appAlarmMetrics.writeToParcel(out, flags);

        if (null == kernelWakelockMetrics) {
            kernelWakelockMetrics = new KernelWakelockMetrics();
        }

        kernelWakelockMetrics.writeToParcel(out, flags);

        if (null == kernelWakupMetrics) {
            kernelWakupMetrics = new KernelWakeupMetrics();
        }

        kernelWakupMetrics.writeToParcel(out, flags);

        if (null == appTrafficMetrics) {
            appTrafficMetrics = new AppTrafficMetrics();
        }
        appTrafficMetrics.writeToParcel(out, flags);

        if (null == displayStateMetrics) {
            displayStateMetrics = new DisplayStateMetrics();
        }
        // Display data precedes suspend data here and in the reader.
        displayStateMetrics.writeToParcel(out, flags);

        if (null == suspendInfoMetrics) {
            suspendInfoMetrics = new SuspendInfoMetrics();
        }
        suspendInfoMetrics.writeToParcel(out, flags);

        if (null == lightMetrics) {
            lightMetrics = new LightMetrics();
        }

        lightMetrics.writeToParcel(out, flags);

        if (null == deepSleepMetrics) {
            deepSleepMetrics = new DeepSleepMetrics();
        }

        deepSleepMetrics.writeToParcel(out, flags);

        if (null == audioMetrics) {
            audioMetrics = new AudioMetrics();
        }
        audioMetrics.writeToParcel(out, flags);

        if (null == mpssActivityMetrics) {
            mpssActivityMetrics = new MpssActivityMetrics();
        }
        mpssActivityMetrics.writeToParcel(out, flags);

        if (null == instantStatusMetrics) {
            instantStatusMetrics = new InstantStatusMetrics();
        }

        instantStatusMetrics.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<PowerDataSnapshot> CREATOR = new Parcelable.Creator<PowerDataSnapshot>() {
        @Override
        public PowerDataSnapshot createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so a bad magic number surfaces here as
            // ParcelFormatException.
            return new PowerDataSnapshot(in);
        }

        @Override
        public PowerDataSnapshot[] newArray(int size) {
            // Returns an array of nulls for the caller to fill.
            return new PowerDataSnapshot[size];
        }
    };
}
