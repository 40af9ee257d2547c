/*
 * Holds one modem activity sample for one SIM card and turns it into rates and ratios. A sample
 * built from a JSON string goes through parseJson, then parseJsonValue picks this SIM's slot from
 * each array value, then parseKeyValue stores it in the matching field. startTime is then derived
 * by treating duration as seconds and eventTime as milliseconds. add() folds a later sample of the
 * same statsType into this one, and setTo copies every field. writeToParcel and readFromParcel
 * must keep the same field order. Each ratio getter returns -1 when its divisor is not positive.
 */
package com.oplus.powermonitor.powerstats.modem;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MpssActivityInfo implements Parcelable {
    public static final String TAG = "MpssActivityInfo";
    public static final boolean DEBUG = false;

    /**
     * Values for statsType; getTag maps 0 to "srf", 1 to "disconn" and anything else to "unknown".
     */
    public static final int STAT_TYPE_SCREEN_OFF = 0;
    public static final int STAT_TYPE_DIS_CONN = 1;

    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_IRATC = "iRatC";
    public static final String KEY_CELLUPDATEC = "cellUpdateC";
    public static final String KEY_WLANACTT = "wlanActT";
    public static final String KEY_RRCT = "rrcT";
    public static final String KEY_RRCC = "rrcC";
    public static final String KEY_NOREGT = "noRegT";
    public static final String KEY_SEARCHT = "searchT";
    public static final String KEY_SIGGRID0T = "sigGrid0T";
    public static final String KEY_INAPPWAKEUPC = "inAppWakeupC";
    public static final String KEY_OUTAPPWAKEUPC = "outAppWakeupC";

    public static final String KEY_PSREGT = "psRegT";
    public static final String KEY_CSREGT = "csRegT";
    public static final String KEY_PSNOREGT = "psNoRegT";
    public static final String KEY_CSNOREGT = "csNoRegT";
    public static final String KEY_IDLET = "idleT";
    public static final String KEY_SARRCCONNT = "saRrcConnT";
    public static final String KEY_LTERRCCONNT = "lteRrcConnT";
    public static final String KEY_CSCHANGEDC = "csChangedC";
    public static final String KEY_PSCHANGEDC = "psChangedC";
    public static final String KEY_SIMCOUNT = "simCount";

    public static final String KEY_APPINTOPWAKEUP_LIST = "appInTopWakeup";
    public static final String KEY_APPOUTTOPWAKEUP_LIST = "appOutTopWakeup";

    private static final String MPSS_UNKNOWN = "unknown";
    private static final String MPSS_SRF = "srf";
    private static final String MPSS_DISCONN = "disconn";


    /**
     * No JSON key sets statsType, so a parsed sample stays 0 (STAT_TYPE_SCREEN_OFF) unless a
     * caller assigns it or it arrives through setTo or a Parcel.
     */
    public int statsType;
    public long eventTime;
    /**
     * Derived in parseJson as eventTime minus duration seconds; add() only fills it while it is
     * still 0, so it keeps the earliest start of a merged run.
     */
    public long startTime;
    public int duration;
    /**
     * -1 means no SIM slot has been chosen: every value then falls back to "0" in parseJsonValue.
     */
    public int simCardIndex = -1;


    /**
     * The md-prefixed fields come from the keys iRatC, cellUpdateC, wlanActT, rrcT, rrcC, noRegT,
     * searchT, sigGrid0T and the two app wakeup counts. mdCsNoRegT and mdLteRrcConnT are therefore
     * separate from csNoRegT and lteRrcConnT, which have their own keys.
     */
    public int mdIRatC;
    public int mdCellUpdateC;
    public int mdWlanAct;
    public int mdLteRrcConnT;
    public int mdRrcConnC;
    public int mdCsNoRegT;
    public int mdNwSrchT;
    public int mdSigGrid;
    public int mdInAppWakeCounts;
    public int mdOutAppWakeCounts;


    public int psRegT;
    public int csRegT;
    public int psNoRegT;
    public int csNoRegT;
    public int idleT;
    public int saRrcConnT;
    public int lteRrcConnT;
    public int csChangedC;
    public int psChangedC;
    public int simCount;

    /**
     * Keeps the raw text of this SIM's slot. add() does not merge these two strings and toString
     * leaves them out; setTo and the Parcel methods do carry them.
     */
    public String appInTopWakeupList;
    public String appOutTopWakeupList;

    /**
     * Used by CREATOR; a read failure is logged inside readFromParcel and does not throw, so the
     * object may be partly filled.
     */
    protected MpssActivityInfo(Parcel in) {
        readFromParcel(in);
    }

    public MpssActivityInfo() {
    }

    /**
     * Parsing errors are logged rather than thrown, so a bad string yields an object whose fields
     * keep their defaults.
     */
    public MpssActivityInfo(String content, int simIndex) {
        parseJson(content, simIndex);
    }

    /**
     * Merges only when both samples have the same statsType and other starts no earlier than this
     * one ends. Example: this eventTime=100000 and other eventTime=160000 with duration=60 gives a
     * start of 100000, so the samples merge, eventTime becomes 160000 and the durations and
     * counters add up. With duration=61 the start is 99000, so nothing is summed and only a log
     * line is written. simCardIndex and both app lists are left untouched.
     */
    public void add(MpssActivityInfo other) {
        if (statsType != other.statsType) {
            return;
        }

        Log.d(TAG, "add MpssActivityInfo");

        long previousEnd = eventTime;
        // Multiplying by 1000L promotes the product to long, so a large int duration cannot
        // overflow before the subtraction.
        long currentStart = other.eventTime - other.duration * 1000L;

        // Runs before the overlap check, so a sample that is then rejected can still supply
        // startTime.
        if (startTime == 0) {
            startTime = other.startTime;
        }

        Log.d(TAG, "cur:" + toString());
        Log.d(TAG, "new:" + other.toString());

        // Equal times count as back-to-back, so samples that exactly touch are merged.
        if (currentStart >= previousEnd) {
            eventTime = other.eventTime;
            duration += other.duration;
            mdIRatC += other.mdIRatC;
            mdCellUpdateC += other.mdCellUpdateC;
            mdWlanAct += other.mdWlanAct;
            mdLteRrcConnT += other.mdLteRrcConnT;
            mdRrcConnC += other.mdRrcConnC;
            mdCsNoRegT += other.mdCsNoRegT;
            mdNwSrchT += other.mdNwSrchT;
            mdSigGrid += other.mdSigGrid;
            mdInAppWakeCounts += other.mdInAppWakeCounts;
            mdOutAppWakeCounts += other.mdOutAppWakeCounts;


            psRegT += other.psRegT;
            csRegT += other.csRegT;

            psNoRegT += other.psNoRegT;
            csNoRegT += other.csNoRegT;
            idleT += other.idleT;
            saRrcConnT += other.saRrcConnT;
            lteRrcConnT += other.lteRrcConnT;
            csChangedC += other.csChangedC;
            psChangedC += other.psChangedC;
            simCount += other.simCount;
        } else {
            Log.d(TAG, "add start time is previous then current end time, cur stat end at:"
                    + DateTimeUtils.formatLocalDateTime(previousEnd)
                    + " , but add stat start from:" + DateTimeUtils.formatLocalDateTime(currentStart));
        }
    }


    /**
     * A JSONException stops the loop, so keys already read stay set and startTime is not derived;
     * a bad single value is caught per key in parseJsonValue instead.
     */
    private void parseJson(String json, int simCardIndex) {
        this.simCardIndex = simCardIndex;
        try {
            JSONObject jsonObject = new JSONObject(json);
            for (String key : jsonObject.keySet()) {
                // getString returns an array value as its JSON text, such as "[3,5]", which
                // parseJsonValue then splits.
                parseJsonValue(key, jsonObject.getString(key));
            }
            // Example: eventTime=1000000 and duration=60 give startTime=940000.
            startTime = eventTime - duration * 1000L;
            Log.d(TAG, "parse done, start:" + DateTimeUtils.formatLocalDateTime(startTime) + "  stop:"
                    + DateTimeUtils.formatLocalDateTime(eventTime));
        } catch (JSONException e) {
            Log.e(TAG, "parseJson failed " + e.getMessage());
        }
    }

    // Values are per-SIM arrays such as "[a,b]"; pick the entry for this SIM card, or "0" if absent.
    private void parseJsonValue(String key, String valueJsonArray) {
        if (valueJsonArray == null) {
            return;
        }
        try {
            // Example: "[3,5]" becomes "3,5" and then {"3","5"}; simCardIndex 1 picks "5", while
            // index 2 or an empty slot such as "[,5]" at index 0 yields "0". List-valued keys go
            // through the same comma split, so only this SIM's slot is kept.
            String[] strings = trimFirstAndLastChar(valueJsonArray, "[", "]").split(",");
            int count = strings.length;
            String value = (simCardIndex >= 0 && simCardIndex < count && !strings[simCardIndex].isEmpty())
                    ? strings[simCardIndex] : "0";

            parseKeyValue(key, value);

        } catch (Exception e) {
            // Also catches NumberFormatException from parseKeyValue: the field keeps its previous
            // value and parsing goes on with the next key.
            Log.e(TAG, "parseJsonValue failed " + e.getMessage());
        }
    }

    /**
     * Unknown keys are ignored; timestamp is parsed as long, the two wakeup lists are kept as
     * text, and every other key is parsed as int.
     */
    private void parseKeyValue(String key, String value) {
        switch (key) {
            case KEY_TIMESTAMP:
                eventTime = Long.parseLong(value);
                break;
            case KEY_DURATION:
                duration = Integer.parseInt(value);
                break;
            case KEY_IRATC:
                mdIRatC = Integer.parseInt(value);
                break;
            case KEY_CELLUPDATEC:
                mdCellUpdateC = Integer.parseInt(value);
                break;
            case KEY_WLANACTT:
                mdWlanAct = Integer.parseInt(value);
                break;
            case KEY_RRCT:
                mdLteRrcConnT = Integer.parseInt(value);
                break;
            case KEY_RRCC:
                mdRrcConnC = Integer.parseInt(value);
                break;
            case KEY_NOREGT:
                mdCsNoRegT = Integer.parseInt(value);
                break;
            case KEY_SEARCHT:
                mdNwSrchT = Integer.parseInt(value);
                break;
            case KEY_SIGGRID0T:
                mdSigGrid = Integer.parseInt(value);
                break;
            case KEY_INAPPWAKEUPC:
                mdInAppWakeCounts = Integer.parseInt(value);
                break;
            case KEY_OUTAPPWAKEUPC:
                mdOutAppWakeCounts = Integer.parseInt(value);
                break;
            case KEY_PSREGT:
                psRegT = Integer.parseInt(value);
                break;
            case KEY_CSREGT:
                csRegT = Integer.parseInt(value);
                break;
            case KEY_PSNOREGT:
                psNoRegT = Integer.parseInt(value);
                break;
            case KEY_CSNOREGT:
                csNoRegT = Integer.parseInt(value);
                break;
            case KEY_IDLET:
                idleT = Integer.parseInt(value);
                break;
            case KEY_SARRCCONNT:
                saRrcConnT = Integer.parseInt(value);
                break;
            case KEY_LTERRCCONNT:
                lteRrcConnT = Integer.parseInt(value);
                break;
            case KEY_CSCHANGEDC:
                csChangedC = Integer.parseInt(value);
                break;
            case KEY_PSCHANGEDC:
                psChangedC = Integer.parseInt(value);
                break;
            case KEY_SIMCOUNT:
                simCount = Integer.parseInt(value);
                break;
            case KEY_APPINTOPWAKEUP_LIST:
                appInTopWakeupList = value;
                break;
            case KEY_APPOUTTOPWAKEUP_LIST:
                appOutTopWakeupList = value;
                break;
            default:
                break;
        }
    }

    // Repeatedly strips a leading start marker and a trailing end marker until neither remains.
    private String trimFirstAndLastChar(String source, String start, String end) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        boolean flag;
        do {
            // Example: "[[1,2]]" loses one bracket at each end per pass, giving "[1,2]" and then
            // "1,2". The markers are assumed to be one character long, since the start is cut by
            // exactly one position.
            int index = source.indexOf(start);
            source = source.substring(index == 0 ? 1 : 0,
                    source.lastIndexOf(end) + 1 == source.length() ? source.lastIndexOf(end) : source.length());
            flag = source.indexOf(start) == 0;
            // The isEmpty check is needed: on an empty string lastIndexOf returns -1, so -1 + 1
            // equals the length 0 and the loop would never stop.
            flag |= !source.isEmpty() && source.lastIndexOf(end) + 1 == source.length();
        } while (flag);
        return source;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<MpssActivityInfo> CREATOR = new Creator<MpssActivityInfo>() {
        @Override
        public MpssActivityInfo createFromParcel(Parcel in) {
            return new MpssActivityInfo(in);
        }

        @Override
        public MpssActivityInfo[] newArray(int size) {
            return new MpssActivityInfo[size];
        }
    };

    public static String getTag(int type) {
        switch (type) {
            case STAT_TYPE_SCREEN_OFF:
                return MPSS_SRF;
            case STAT_TYPE_DIS_CONN:
                return MPSS_DISCONN;
        }
        return MPSS_UNKNOWN;
    }

    /**
     * Copies every field, including statsType, simCardIndex and both app list strings, so the
     * receiver becomes a full copy of info.
     */
    public void setTo(MpssActivityInfo info) {
        statsType = info.statsType;
        eventTime = info.eventTime;
        startTime = info.startTime;
        duration = info.duration;
        simCardIndex = info.simCardIndex;
        mdIRatC = info.mdIRatC;
        mdCellUpdateC = info.mdCellUpdateC;
        mdWlanAct = info.mdWlanAct;
        mdLteRrcConnT = info.mdLteRrcConnT;
        mdRrcConnC = info.mdRrcConnC;
        mdCsNoRegT = info.mdCsNoRegT;
        mdNwSrchT = info.mdNwSrchT;
        mdSigGrid = info.mdSigGrid;
        psNoRegT = info.psNoRegT;
        csNoRegT = info.csNoRegT;
        psRegT = info.psRegT;
        csRegT = info.csRegT;
        idleT = info.idleT;
        saRrcConnT = info.saRrcConnT;
        lteRrcConnT = info.lteRrcConnT;
        csChangedC = info.csChangedC;
        psChangedC = info.psChangedC;
        simCount = info.simCount;
        mdInAppWakeCounts = info.mdInAppWakeCounts;
        mdOutAppWakeCounts = info.mdOutAppWakeCounts;
        appInTopWakeupList = info.appInTopWakeupList;
        appOutTopWakeupList = info.appOutTopWakeupList;
    }

    /**
     * One-line dump for logs; times are formatted through DateTimeUtils and the two app list
     * strings are not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append(" statsType:").append(getTag(statsType));
        builder.append(", EventTime:").append(DateTimeUtils.formatLocalDateTime(eventTime));
        builder.append(", Duration:").append(duration);
        builder.append(", Since:").append(DateTimeUtils.formatLocalDateTime(startTime));
        builder.append(", SimCardIndex:").append(simCardIndex);
        builder.append(", IRatC:").append(mdIRatC);
        builder.append(", CellUpdateC:").append(mdCellUpdateC);
        builder.append(", WlanAct:").append(mdWlanAct);
        builder.append(", LteRrcConnT:").append(mdLteRrcConnT);
        builder.append(", RrcConnC:").append(mdRrcConnC);
        builder.append(", CsNoRegT:").append(mdCsNoRegT);
        builder.append(", NwSrchT:").append(mdNwSrchT);
        builder.append(", SigGrid:").append(mdSigGrid);
        builder.append(", inAppWakeCounts:").append(mdInAppWakeCounts);
        builder.append(", outAppWakeCounts:").append(mdOutAppWakeCounts);

        builder.append(", psRegT:").append(psRegT);
        builder.append(", csRegT:").append(csRegT);
        builder.append(", psNoRegT:").append(psNoRegT);
        builder.append(", csNoRegT:").append(csNoRegT);
        builder.append(", idleT:").append(idleT);
        builder.append(", saRrcConnT:").append(saRrcConnT);
        builder.append(", lteRrcConnT:").append(lteRrcConnT);
        builder.append(", csChangedC:").append(csChangedC);
        builder.append(", psChangedC:").append(psChangedC);
        builder.append(", simCount:").append(simCount);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match readFromParcel exactly; adding a field means adding it at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statsType);
        dest.writeLong(eventTime);
        dest.writeLong(startTime);
        dest.writeInt(duration);
        dest.writeInt(simCardIndex);
        dest.writeInt(mdIRatC);
        dest.writeInt(mdCellUpdateC);
        dest.writeInt(mdWlanAct);
        dest.writeInt(mdLteRrcConnT);
        dest.writeInt(mdRrcConnC);
        dest.writeInt(mdCsNoRegT);
        dest.writeInt(mdNwSrchT);
        dest.writeInt(mdSigGrid);
        dest.writeInt(mdInAppWakeCounts);
        dest.writeInt(mdOutAppWakeCounts);

        dest.writeInt(psRegT);
        dest.writeInt(csRegT);
        dest.writeInt(psNoRegT);
        dest.writeInt(csNoRegT);
        dest.writeInt(idleT);
        dest.writeInt(saRrcConnT);
        dest.writeInt(lteRrcConnT);
        dest.writeInt(csChangedC);
        dest.writeInt(psChangedC);
        dest.writeInt(simCount);
        dest.writeStringNoHelper(appInTopWakeupList);
        dest.writeStringNoHelper(appOutTopWakeupList);
    }


    /**
     * Reads in the same order writeToParcel writes. A failure part way through is logged and not
     * rethrown, leaving the later fields at their previous values.
     */
    public void readFromParcel(Parcel in) {
        try {
            statsType = in.readInt();
            eventTime = in.readLong();
            startTime = in.readLong();
            duration = in.readInt();
            simCardIndex = in.readInt();
            mdIRatC = in.readInt();
            mdCellUpdateC = in.readInt();
            mdWlanAct = in.readInt();
            mdLteRrcConnT = in.readInt();
            mdRrcConnC = in.readInt();
            mdCsNoRegT = in.readInt();
            mdNwSrchT = in.readInt();
            mdSigGrid = in.readInt();
            mdInAppWakeCounts = in.readInt();
            mdOutAppWakeCounts = in.readInt();

            psRegT = in.readInt();
            csRegT = in.readInt();
            psNoRegT = in.readInt();
            csNoRegT = in.readInt();
            idleT = in.readInt();
            saRrcConnT = in.readInt();
            lteRrcConnT = in.readInt();
            csChangedC = in.readInt();
            psChangedC = in.readInt();
            simCount = in.readInt();
            appInTopWakeupList = in.readString();
            appOutTopWakeupList = in.readString();
        } catch (Exception e) {
            Log.e(TAG, "readFromParcel failed " + e.getMessage());
        }
    }

    /**
     * Network switches are counted as inter-RAT changes plus cell updates.
     */
    public int getTotalNetworkSwitchCounts() {
        return mdIRatC + mdCellUpdateC;
    }

    /**
     * The rate is per whatever unit the caller passes in time. Example: 6 cell updates plus 4 IRAT
     * changes over 2.0 gives 5.0. Zero or a negative time gives -1.
     */
    public double getCellUpdateCountPerHour(double time) {
        return time > 0 ? (mdCellUpdateC + mdIRatC) / time : -1;
    }

    public double getAppResumeCountsPerHour(double time) {
        return time > 0 ? (mdInAppWakeCounts + mdOutAppWakeCounts) / time : -1;
    }

    public double getRrcCountPerHour(double time) {
        return time > 0 ? mdRrcConnC / time : -1;
    }

    /**
     * Same numerator as getCellUpdateCountPerHour; the result is per minute only when time is
     * given in minutes.
     */
    public double getSwitchesPerMinute(double time) {
        return time > 0 ? getTotalNetworkSwitchCounts() / time : -1;
    }

    /**
     * Search time as a share of mdCsNoRegT; -1 when there is no no-registration time to divide by.
     */
    public double getSearchAndNoServiceTimeRatio() {
        return mdCsNoRegT > 0 ? (double) mdNwSrchT / mdCsNoRegT : -1;
    }

    /**
     * Each tick-based ratio divides its time counter by tick and returns -1 when tick <= 0.
     * Example: mdCsNoRegT=30 and tick=120 give 0.25.
     */
    public double getNoRegServiceTimeRatio(long tick) {
        return tick > 0 ? (double) mdCsNoRegT / tick : -1;
    }

    public double getPoorSignalRatio(long tick) {
        return tick > 0 ? (double) mdSigGrid / tick : -1;
    }

    /**
     * Example: mdLteRrcConnT=90 over mdRrcConnC=3 connections gives 30.0; -1 when there were no
     * connections.
     */
    public double getRrcAverageDuration() {
        return mdRrcConnC > 0 ? (double) mdLteRrcConnT / mdRrcConnC : -1;
    }

    public double getWifiActiveTimeRatio(long tick) {
        return tick > 0 ? (double) mdWlanAct / tick : -1;
    }

    /**
     * The PS and CS change counts are divided by the caller's time unit, with -1 for time <= 0.
     */
    public double getPsChangedCountPerHour(double time) {
        return time > 0 ? (double) psChangedC / time : -1;
    }

    public double getCsChangedCountPerHour(double time) {
        return time > 0 ? (double) csChangedC / time : -1;
    }

    /**
     * The PS and CS registered and unregistered times, and idle time, are divided by tick.
     */
    public double getPsRegRatio(long tick) {
        return tick > 0 ? (double) psRegT / tick : -1;
    }

    public double getCsRegRatio(long tick) {
        return tick > 0 ? (double) csRegT / tick : -1;
    }

    public double getPsNoRegRatio(long tick) {
        return tick > 0 ? (double) psNoRegT / tick : -1;
    }

    public double getCsNoRegRatio(long tick) {
        return tick > 0 ? (double) csNoRegT / tick : -1;
    }

    public double getIdleRatio(long tick) {
        return tick > 0 ? (double) idleT / tick : -1;
    }

    /**
     * Adds LTE and SA RRC time from their own keys (not mdLteRrcConnT). Example: 20 + 10 over tick
     * 60 gives 0.5.
     */
    public double getRccConnRatio(long tick) {
        return tick > 0 ? (double) (lteRrcConnT + saRrcConnT) / tick : -1;
    }


}
