/*
 * Holds one standby power snapshot as plain public fields and carries it between processes as an
 * Android Parcelable. The fields cover currents, suspend ratios, radio and AOD state, modem
 * counters, subsystem ratios, breath-light figures and top-app traffic and net-wake entries. The
 * Parcel constructor reads back, in the same order, exactly the values that writeToParcel writes,
 * and CREATOR is the hook the Parcel framework calls to rebuild an instance from that stream.
 * Nothing here derives or checks a value: callers fill the fields directly, and the class only
 * moves them across the parcel boundary.
 */
package com.oplus.powermonitor.powerstats.standby;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Instances are mutable and unsynchronized. A default-constructed object holds zero, false or null
 * in every field until a caller sets it.
 */
public class StandbyKeyData implements Parcelable {
    /**
     * Static, so it is not part of the parcel layout; only instance fields are written and read.
     */
    public static final String TAG = "StandbyKeyData";
    /**
     * Every instance field from here down to top2_NetWakeCount is written by writeToParcel and
     * read by the Parcel constructor in this declaration order. A new field has to go in at the
     * same position in both methods.
     */
    public double averageCurrent;
    public double averageCurrentBackUp;
    /**
     * Parceled with writeBoolean/readBoolean, while the other boolean fields below travel as a
     * 1-or-0 byte. Both sides must keep the same pair of calls for this field.
     */
    public boolean excludeFromStat;
    public double realCurrentWithoutAOD;
    public double realCurrentWithoutPowerLostKnown;
    public double standCurrent;     // standby current
    public double suspendRatio;
    /**
     * These two are longs while screenoffDuration is a double, so they use writeLong/readLong and
     * writeDouble/readDouble respectively. Changing a field's type means changing both calls.
     */
    public long screenOffTime;
    public long screenOnTime;
    public double screenoffDuration;
    public int deltaBC;
    public int simCardCount;
    public String simCard1;
    public String simCard2;
    public String activeNetwork;
    public int wifiState;
    public int bluetoothState;
    public int dataNetwork;
    public int dataNetworkState;
    public int dataNetworkType;
    public int issueType;
    public int netWorkDiagnosekIssueType;
    public int issueTypeSnapshot;
    /**
     * Encoded as a single byte, so it takes the same space as the other byte-encoded flags rather
     * than the writeBoolean form used for excludeFromStat.
     */
    public boolean hasCatchSnapshotLog;
    public double realStepCurrentSnapShot;
    public String extraInfo;
    public double targetCurrent;
    public long wifiDataDelta;
    public long mobileDataDelta;
    public long totalDataDelta;
    public long kernelWakelockTime;
    public int aodState;
    public int aodDisplayModeUserSetTime;
    public int aodDisplayModePowerSave;
    public int aodDisplayModeAllDay;
    public double aodDurationRatio;
    public int aodCurvedDisplayOn;
    public int aodDurationSetted;
    public int aodBeginHour;
    public int aodEndHour;
    public int aodEndMin;
    public double powerLostByAod;
    public int flashLightState;
    public int screenOffFlashLightState;
    public String kernelWakelockReason;
    public double kernelMaxWakelockRate;
    public boolean logIsOn;
    public long deepSleepNetworkDisconectTime;
    /**
     * Held and parceled as a long, not as a boolean or byte.
     */
    public long deepSleepEnable;
    public double powerLostByWifi;
    public double powerLostByTelephone;
    public String modemTopWakeUpReason;
    public int modemSearchCount;
    public int searchCdmaCount;
    public int modemRrcCount;
    public long modemRrcDuration;
    public int cdmaFailedCount;
    public String modemRilTopMsg;
    public boolean hasCatchQxdmLog;
    public String otaVersion;
    public long vminCount;
    public long modemSubsysSuspend;
    public long adspSubsysSuspend;
    public double apssSubsysSuspendRatio;
    public double modemSubsysSuspendRatio;
    public double adspSubsysSuspendRatio;
    public double mVminSuspendRatio;
    public double slpiSubsysSuspendRatio;
    public double slpi_islandSuspendRatio;
    public double mCdspSuspendRatio;
    public double mVlowSuspendRatio;
    public int rpmSummary;
    public long androidFrameworkBlockedTime;
    /**
     * Stored as a long, unlike the double ratio fields around it. It therefore keeps no fractional
     * part and travels with writeLong/readLong.
     */
    public long androidFrameworkBlockedRatio;
    public String topBlockedApp;
    public String mobileIncrementMaxProcess;
    public String wifiIncrementMaxProcess;
    public double alarmResumeCycle;
    public double wlanResumeCycle;
    public double modemResumeCycle;
    public double adspResumeCycle;
    public double spsResumeCycle;
    public double alarmWakeupCycle;
    public double fgaugeResumeCycle;
    public double sensorResumeCycle;
    public String netWakeupMaxApp;
    public boolean wifiApEnabled;
    public boolean rpmhServiceAvailable;
    public boolean isReadThroughHidl;
    public int subsystemAbnormalStateSummary;
    public long wirelessReverseChargingDuration;
    public int breathAllLigthTime;
    public double breathAllLightPower;
    public int breathRedLightTime;
    public double breathRedLightPower;
    public int breathGreenLightTime;
    public double breathGreenLightPower;
    public int breathBlueLightTime;
    public double breathBlueLightPower;
    public String top0_AppTrafficBytesPkg;   // traffic info
    public String top1_AppTrafficBytesPkg;   // traffic info
    public String top2_AppTrafficBytesPkg;   // traffic info

    public long top0_AppTrafficBytes;          // traffic value
    public long top1_AppTrafficBytes;          // traffic value
    public long top2_AppTrafficBytes;          // traffic value

    public String top0_NetWakePkg;          // netwake app
    public String top1_NetWakePkg;          // netwake app
    public String top2_NetWakePkg;          // netwake app

    /**
     * The three net-wake counts are Strings, not numbers, so they travel through the String16
     * calls like the package names above them.
     */
    public String top0_NetWakeCount;          // netWake count
    public String top1_NetWakeCount;          // netWake count
    public String top2_NetWakeCount;          // netWake count

    /**
     * Lets code build and fill an instance field by field before parceling it, alongside the
     * protected Parcel constructor.
     */
    public StandbyKeyData() {
    }

    /**
     * The parcel holds raw values with no names, tags or field count. Each read here must match,
     * in type and position, the write in writeToParcel; one mismatched or missing read shifts
     * every value after it. Being protected, it is reached from outside through CREATOR.
     */
    protected StandbyKeyData(Parcel in) {
        averageCurrent = in.readDouble();
        averageCurrentBackUp = in.readDouble();
        // Pairs with the writeBoolean call for this field in writeToParcel; reading it as a byte
        // instead would misalign the stream.
        excludeFromStat = in.readBoolean();
        realCurrentWithoutAOD = in.readDouble();
        realCurrentWithoutPowerLostKnown = in.readDouble();
        standCurrent = in.readDouble();
        suspendRatio = in.readDouble();
        screenOffTime = in.readLong();
        screenOnTime = in.readLong();
        screenoffDuration = in.readDouble();
        deltaBC = in.readInt();
        simCardCount = in.readInt();
        // String fields may be null. A null written by writeString16NoHelper comes back as null
        // here, so code reading these fields has to allow for it.
        simCard1 = in.readString16NoHelper();
        simCard2 = in.readString16NoHelper();
        activeNetwork = in.readString16NoHelper();
        wifiState = in.readInt();
        bluetoothState = in.readInt();
        dataNetwork = in.readInt();
        dataNetworkState = in.readInt();
        dataNetworkType = in.readInt();
        issueType = in.readInt();
        netWorkDiagnosekIssueType = in.readInt();
        issueTypeSnapshot = in.readInt();
        // Byte-encoded boolean: written as 1 or 0, read back as true for any nonzero byte.
        hasCatchSnapshotLog = in.readByte() != 0;
        realStepCurrentSnapShot = in.readDouble();
        extraInfo = in.readString16NoHelper();
        targetCurrent = in.readDouble();
        wifiDataDelta = in.readLong();
        mobileDataDelta = in.readLong();
        totalDataDelta = in.readLong();
        kernelWakelockTime = in.readLong();
        aodState = in.readInt();
        aodDisplayModeUserSetTime = in.readInt();
        aodDisplayModePowerSave = in.readInt();
        aodDisplayModeAllDay = in.readInt();
        aodDurationRatio = in.readDouble();
        aodCurvedDisplayOn = in.readInt();
        aodDurationSetted = in.readInt();
        aodBeginHour = in.readInt();
        aodEndHour = in.readInt();
        aodEndMin = in.readInt();
        powerLostByAod = in.readDouble();
        flashLightState = in.readInt();
        screenOffFlashLightState = in.readInt();
        kernelWakelockReason = in.readString16NoHelper();
        kernelMaxWakelockRate = in.readDouble();
        logIsOn = in.readByte() != 0;
        deepSleepNetworkDisconectTime = in.readLong();
        // Read with readLong to match the writeLong used for this long field.
        deepSleepEnable = in.readLong();
        powerLostByWifi = in.readDouble();
        powerLostByTelephone = in.readDouble();
        modemTopWakeUpReason = in.readString16NoHelper();
        modemSearchCount = in.readInt();
        searchCdmaCount = in.readInt();
        modemRrcCount = in.readInt();
        modemRrcDuration = in.readLong();
        cdmaFailedCount = in.readInt();
        modemRilTopMsg = in.readString16NoHelper();
        hasCatchQxdmLog = in.readByte() != 0;
        otaVersion = in.readString16NoHelper();
        vminCount = in.readLong();
        modemSubsysSuspend = in.readLong();
        adspSubsysSuspend = in.readLong();
        apssSubsysSuspendRatio = in.readDouble();
        modemSubsysSuspendRatio = in.readDouble();
        adspSubsysSuspendRatio = in.readDouble();
        mVminSuspendRatio = in.readDouble();
        slpiSubsysSuspendRatio = in.readDouble();
        slpi_islandSuspendRatio = in.readDouble();
        mCdspSuspendRatio = in.readDouble();
        mVlowSuspendRatio = in.readDouble();
        rpmSummary = in.readInt();
        androidFrameworkBlockedTime = in.readLong();
        // Read as a long because the field is a long, even though the neighbouring ratios are
        // doubles.
        androidFrameworkBlockedRatio = in.readLong();
        topBlockedApp = in.readString16NoHelper();
        mobileIncrementMaxProcess = in.readString16NoHelper();
        wifiIncrementMaxProcess = in.readString16NoHelper();
        alarmResumeCycle = in.readDouble();
        wlanResumeCycle = in.readDouble();
        modemResumeCycle = in.readDouble();
        adspResumeCycle = in.readDouble();
        spsResumeCycle = in.readDouble();
        alarmWakeupCycle = in.readDouble();
        fgaugeResumeCycle = in.readDouble();
        sensorResumeCycle = in.readDouble();
        netWakeupMaxApp = in.readString16NoHelper();
        wifiApEnabled = in.readByte() != 0;
        rpmhServiceAvailable = in.readByte() != 0;
        isReadThroughHidl = in.readByte() != 0;
        subsystemAbnormalStateSummary = in.readInt();
        wirelessReverseChargingDuration = in.readLong();
        breathAllLigthTime = in.readInt();
        breathAllLightPower = in.readDouble();
        breathRedLightTime = in.readInt();
        breathRedLightPower = in.readDouble();
        breathGreenLightTime = in.readInt();
        breathGreenLightPower = in.readDouble();
        breathBlueLightTime = in.readInt();
        breathBlueLightPower = in.readDouble();
        // Traffic block layout: the three package strings come first and then the three byte
        // totals, rather than alternating name and total per rank. The write side uses the same
        // grouping.
        top0_AppTrafficBytesPkg = in.readString16NoHelper();   // traffic
        top1_AppTrafficBytesPkg = in.readString16NoHelper();   // traffic
        top2_AppTrafficBytesPkg = in.readString16NoHelper();   // traffic
        top0_AppTrafficBytes = in.readLong();               // traffic
        top1_AppTrafficBytes = in.readLong();               // traffic
        top2_AppTrafficBytes = in.readLong();               // traffic
        // Net-wake block layout: three package strings, then three count strings, matching the
        // write order.
        top0_NetWakePkg = in.readString16NoHelper();   //netwake
        top1_NetWakePkg = in.readString16NoHelper();   //netwake
        top2_NetWakePkg = in.readString16NoHelper();   //netwake
        top0_NetWakeCount = in.readString16NoHelper();   //netwake
        top1_NetWakeCount = in.readString16NoHelper();   //netwake
        top2_NetWakeCount = in.readString16NoHelper();   //netwake
    }

    /**
     * Parcel calls createFromParcel to rebuild an object from the stream, and newArray to allocate
     * a typed array. The array comes back with every slot null.
     */
    public static final Creator<StandbyKeyData> CREATOR = new Creator<StandbyKeyData>() {
        @Override
        public StandbyKeyData createFromParcel(Parcel in) {
            return new StandbyKeyData(in);
        }

        @Override
        public StandbyKeyData[] newArray(int size) {
            return new StandbyKeyData[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor or other special parcel object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(averageCurrent);
        dest.writeDouble(averageCurrentBackUp);
        // The one boolean written with writeBoolean; the constructor reads it back with
        // readBoolean.
        dest.writeBoolean(excludeFromStat);
        dest.writeDouble(realCurrentWithoutAOD);
        dest.writeDouble(realCurrentWithoutPowerLostKnown);
        dest.writeDouble(standCurrent);
        dest.writeDouble(suspendRatio);
        dest.writeLong(screenOffTime);
        dest.writeLong(screenOnTime);
        dest.writeDouble(screenoffDuration);
        dest.writeInt(deltaBC);
        dest.writeInt(simCardCount);
        // Strings go through the String16 writer, which also accepts null, so an unset string
        // survives the round trip as null.
        dest.writeString16NoHelper(simCard1);
        dest.writeString16NoHelper(simCard2);
        dest.writeString16NoHelper(activeNetwork);
        dest.writeInt(wifiState);
        dest.writeInt(bluetoothState);
        dest.writeInt(dataNetwork);
        dest.writeInt(dataNetworkState);
        dest.writeInt(dataNetworkType);
        dest.writeInt(issueType);
        dest.writeInt(netWorkDiagnosekIssueType);
        dest.writeInt(issueTypeSnapshot);
        // Apart from excludeFromStat, booleans are encoded by hand as byte 1 for true and 0 for
        // false.
        dest.writeByte((byte) (hasCatchSnapshotLog ? 1 : 0));
        dest.writeDouble(realStepCurrentSnapShot);
        dest.writeString16NoHelper(extraInfo);
        dest.writeDouble(targetCurrent);
        dest.writeLong(wifiDataDelta);
        dest.writeLong(mobileDataDelta);
        dest.writeLong(totalDataDelta);
        dest.writeLong(kernelWakelockTime);
        dest.writeInt(aodState);
        dest.writeInt(aodDisplayModeUserSetTime);
        dest.writeInt(aodDisplayModePowerSave);
        dest.writeInt(aodDisplayModeAllDay);
        dest.writeDouble(aodDurationRatio);
        dest.writeInt(aodCurvedDisplayOn);
        dest.writeInt(aodDurationSetted);
        dest.writeInt(aodBeginHour);
        dest.writeInt(aodEndHour);
        dest.writeInt(aodEndMin);
        dest.writeDouble(powerLostByAod);
        dest.writeInt(flashLightState);
        dest.writeInt(screenOffFlashLightState);
        dest.writeString16NoHelper(kernelWakelockReason);
        dest.writeDouble(kernelMaxWakelockRate);
        dest.writeByte((byte) (logIsOn ? 1 : 0));
        dest.writeLong(deepSleepNetworkDisconectTime);
        dest.writeLong(deepSleepEnable);
        dest.writeDouble(powerLostByWifi);
        dest.writeDouble(powerLostByTelephone);
        dest.writeString16NoHelper(modemTopWakeUpReason);
        dest.writeInt(modemSearchCount);
        dest.writeInt(searchCdmaCount);
        dest.writeInt(modemRrcCount);
        dest.writeLong(modemRrcDuration);
        dest.writeInt(cdmaFailedCount);
        dest.writeString16NoHelper(modemRilTopMsg);
        dest.writeByte((byte) (hasCatchQxdmLog ? 1 : 0));
        dest.writeString16NoHelper(otaVersion);
        dest.writeLong(vminCount);
        dest.writeLong(modemSubsysSuspend);
        dest.writeLong(adspSubsysSuspend);
        dest.writeDouble(apssSubsysSuspendRatio);
        dest.writeDouble(modemSubsysSuspendRatio);
        dest.writeDouble(adspSubsysSuspendRatio);
        dest.writeDouble(mVminSuspendRatio);
        dest.writeDouble(slpiSubsysSuspendRatio);
        dest.writeDouble(slpi_islandSuspendRatio);
        dest.writeDouble(mCdspSuspendRatio);
        dest.writeDouble(mVlowSuspendRatio);
        dest.writeInt(rpmSummary);
        dest.writeLong(androidFrameworkBlockedTime);
        // Written as a long to match the field's type and the readLong in the constructor.
        dest.writeLong(androidFrameworkBlockedRatio);
        dest.writeString16NoHelper(topBlockedApp);
        dest.writeString16NoHelper(mobileIncrementMaxProcess);
        dest.writeString16NoHelper(wifiIncrementMaxProcess);
        dest.writeDouble(alarmResumeCycle);
        dest.writeDouble(wlanResumeCycle);
        dest.writeDouble(modemResumeCycle);
        dest.writeDouble(adspResumeCycle);
        dest.writeDouble(spsResumeCycle);
        dest.writeDouble(alarmWakeupCycle);
        dest.writeDouble(fgaugeResumeCycle);
        dest.writeDouble(sensorResumeCycle);
        dest.writeString16NoHelper(netWakeupMaxApp);
        dest.writeByte((byte) (wifiApEnabled ? 1 : 0));
        dest.writeByte((byte) (rpmhServiceAvailable ? 1 : 0));
        dest.writeByte((byte) (isReadThroughHidl ? 1 : 0));
        dest.writeInt(subsystemAbnormalStateSummary);
        dest.writeLong(wirelessReverseChargingDuration);
        dest.writeInt(breathAllLigthTime);
        dest.writeDouble(breathAllLightPower);
        dest.writeInt(breathRedLightTime);
        dest.writeDouble(breathRedLightPower);
        dest.writeInt(breathGreenLightTime);
        dest.writeDouble(breathGreenLightPower);
        dest.writeInt(breathBlueLightTime);
        dest.writeDouble(breathBlueLightPower);
        // Traffic block: the three package strings, then the three long totals, in the order the
        // constructor expects.
        dest.writeString16NoHelper(top0_AppTrafficBytesPkg);   // traffic
        dest.writeString16NoHelper(top1_AppTrafficBytesPkg);   // traffic
        dest.writeString16NoHelper(top2_AppTrafficBytesPkg);   // traffic
        dest.writeLong(top0_AppTrafficBytes);               // traffic
        dest.writeLong(top1_AppTrafficBytes);               // traffic
        dest.writeLong(top2_AppTrafficBytes);               // traffic
        // Net-wake block: the three package strings, then the three count strings.
        dest.writeString16NoHelper(top0_NetWakePkg);   //netwake
        dest.writeString16NoHelper(top1_NetWakePkg);   //netwake
        dest.writeString16NoHelper(top2_NetWakePkg);   //netwake
        dest.writeString16NoHelper(top0_NetWakeCount);   //netwake
        dest.writeString16NoHelper(top1_NetWakeCount);   //netwake
        dest.writeString16NoHelper(top2_NetWakeCount);   //netwake
    }
}
