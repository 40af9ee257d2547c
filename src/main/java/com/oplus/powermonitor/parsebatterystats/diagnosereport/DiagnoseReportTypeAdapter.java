/*
 * Converts a DiagnoseReport to and from one JSON object by reading and writing every field by hand
 * through Gson's streaming JsonReader and JsonWriter. read walks the top-level names and stores
 * each value in the matching report field. For each element of the "Hourly" array it hands the
 * reader to readHourlyReport, which reads exactly one nested object and returns either a
 * ReportData or null. write emits the same names, so a written report can be read back. Times go
 * through SimpleDateFormat with the "yyyy-MM-dd HH:mm:ss" pattern in both directions, and every
 * use creates a new formatter, so no formatter state is shared between calls.
 */
package com.oplus.powermonitor.parsebatterystats.diagnosereport;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Handles only DiagnoseReport. Hourly entries have no adapter of their own: readHourlyReport
 * parses them and write emits them inline.
 */
public class DiagnoseReportTypeAdapter extends TypeAdapter<DiagnoseReport> {

    /**
     * Reads one hourly object starting at its BEGIN_OBJECT token and ends after its END_OBJECT. It
     * returns null when BeginTime or EndTime fails to parse, and read drops that hour. After an
     * IOException, which is printed, it returns the fields read so far.
     */
    private DiagnoseReport.ReportData readHourlyReport(JsonReader jsonReader) {
        String temp;
        DiagnoseReport.ReportData singleRd = new DiagnoseReport.ReportData();
        // The parse failure is only recorded here, so the loop keeps consuming the rest of the
        // object and the reader stays aligned with the next array element.
        boolean badTime = false;
        try {
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                temp = jsonReader.nextName();
                switch (temp) {
                    // Hour and PowerLevel are consumed only to move the reader past them. write
                    // rebuilds Hour from endTime and writes PowerLevel from the same result field
                    // as BeginPowerLevel. nextString also accepts a numeric token and returns its
                    // text.
                    case "Hour":
                        jsonReader.nextString();
                        continue; // value is read and ignored
                    case "PowerLevel":
                        jsonReader.nextString();
                        continue; // value is read and ignored
                    // BeginPowerLevel fills result and EndPowerLevel fills powerConsumptionLevel,
                    // the same pairing write uses, so both values survive a round trip.
                    case "BeginPowerLevel":
                        singleRd.result = jsonReader.nextInt();
                        continue;
                    case "EndPowerLevel":
                        singleRd.powerConsumptionLevel = jsonReader.nextInt();
                        continue;
                    case "CountTurnOnOffScreen":
                        singleRd.countTurnOnOffScreen = jsonReader.nextInt();
                        continue;
                    case "LightDuration":
                        singleRd.lightDuration = jsonReader.nextDouble();
                        continue;
                    case "DarkDuration":
                        singleRd.darkDuration = jsonReader.nextDouble();
                        continue;
                    case "Brightness":
                        // The value is an array of single-key objects. For example,
                        // [{"a":1.5},{"b":2}] gives a→1.5f and b→2.0f. If a key repeats, the later
                        // value replaces the earlier one.
                        singleRd.brightnessDuration = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            singleRd.brightnessDuration.put(jsonReader.nextName(), ((float) jsonReader.nextDouble()));
                            jsonReader.endObject();
                        }
                        break;
                    case "BeginTime":
                        try {
                            // When parsing fails, the string has already been consumed, so the
                            // loop moves on to the next name. Parsing uses the default locale and
                            // time zone.
                            singleRd.beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonReader.nextString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            badTime = true;
                        }
                        continue;
                    case "EndTime":
                        try {
                            singleRd.endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonReader.nextString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            badTime = true;
                        }
                        continue;
                    // Hourly app current keeps full double precision, while write rounds the
                    // top-level Top5AppCurrent values to two decimals.
                    case "Top3AppCurrent":
                        singleRd.topAppsCurrent = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            singleRd.topAppsCurrent.put(jsonReader.nextName(), jsonReader.nextDouble());
                            jsonReader.endObject();
                        }
                        break;
                    case "Top3AppUsage":
                        singleRd.topAppsUsage = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            singleRd.topAppsUsage.put(jsonReader.nextName(), ((float) jsonReader.nextDouble()));
                            jsonReader.endObject();
                        }
                        break;
                    // Unknown names are logged at verbose level.
                    default:
                        Log.v("DiagnoseReportTypeAdapter", "Unrecognizable name " + temp);
                        continue;
                }
                // only array values reach here; close the array
                jsonReader.endArray();
            }
            // Closing the object leaves the reader at the next Hourly element or at the end of
            // that array.
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With a null return, a single bad timestamp discards the whole hour rather than keeping
        // it with a missing time.
        return badTime ? null : singleRd;
    }

    @Override
    public DiagnoseReport read(JsonReader jsonReader) {
        String temp;
        // dr is returned even after a failure, holding every field assigned before the exception.
        DiagnoseReport dr = new DiagnoseReport();
        String date;
        try {
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                temp = jsonReader.nextName();
                switch (temp) {
                    case "Reason":
                        dr.mReason = jsonReader.nextString();
                        continue;
                    case "Extra":
                        dr.mExtra = jsonReader.nextString();
                        continue;
                    case "Result":
                        dr.mResult = jsonReader.nextInt();
                        continue;
                    case "PowerConsumptionLevel":
                        dr.mPowerConsumptionLevel = jsonReader.nextInt();
                        continue;
                    case "ScreenOnCurrent":
                        dr.mScreenOnCurrent = jsonReader.nextDouble();
                        continue;
                    case "ScreenOffCurrent":
                        dr.mScreenOffCurrent = jsonReader.nextDouble();
                        continue;
                    case "StandbyCurrent":
                        dr.mStandbyCurrent = jsonReader.nextDouble();
                        continue;
                    case "StandbyErrorCode":
                        dr.mStandbyErrorCode = jsonReader.nextInt();
                        continue;
                    case "StandbyExtra":
                        dr.mStandbyExtra = jsonReader.nextString();
                        continue;
                    // The value is read as a double and narrowed to float.
                    case "EventDuration":
                        dr.mEventDuration = ((float) jsonReader.nextDouble());
                        continue;
                    // If this text does not match the pattern, control jumps to the outer catch,
                    // and no names after BeginTime are read.
                    case "BeginTime":
                        date = jsonReader.nextString();
                        dr.mBeginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                        continue;
                    // Date is skipped because write derives it from mBeginTime.
                    case "Date":
                        jsonReader.nextString();
                        continue;
                    case "EndTime":
                        date = jsonReader.nextString();
                        dr.mEndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                        continue;
                    // Each element is a one-entry object. For example, [{"x":12.5},{"y":3}] gives
                    // x→12.5f and y→3.0f. A repeated key keeps its last value, and a HashMap does
                    // not keep the array order.
                    case "Brightness":
                        dr.mBrightnessDuration = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            dr.mBrightnessDuration.put(jsonReader.nextName(), ((float) jsonReader.nextDouble()));
                            jsonReader.endObject();
                        }
                        break;
                    // write stores these values as strings such as "12.35". nextDouble also parses
                    // a string token, so reading one back gives 12.35 rather than the unrounded
                    // value.
                    case "Top5AppCurrent":
                        dr.mTopAppsCurrent = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            dr.mTopAppsCurrent.put(jsonReader.nextName(), jsonReader.nextDouble());
                            jsonReader.endObject();
                        }
                        break;
                    // Each key is a timestamp parsed to a Date and each value is an int. One
                    // malformed key throws a ParseException that ends the entire read, not just
                    // this array.
                    case "PowerAndDate":
                        dr.mPowerAndDate = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            dr.mPowerAndDate.put(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonReader.nextName()), jsonReader.nextInt());
                            jsonReader.endObject();
                        }
                        break;
                    case "Top5AppUsage":
                        dr.mTopAppsUsage = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            dr.mTopAppsUsage.put(jsonReader.nextName(), ((float) jsonReader.nextDouble()));
                            jsonReader.endObject();
                        }
                        break;
                    // Traffic values per key are read as longs. As in the other maps, a repeated
                    // key keeps its last value.
                    case "AppTraffic":
                        dr.mAppTraffic = new HashMap<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            dr.mAppTraffic.put(jsonReader.nextName(), jsonReader.nextLong());
                            jsonReader.endObject();
                        }
                        break;
                    case "TotalWifiTraffic":
                        dr.mTotalWifiTraffic = jsonReader.nextLong();
                        continue;
                    case "TotalMobileTraffic":
                        dr.mTotalMobileTraffic = jsonReader.nextLong();
                        continue;
                    case "OtaVersion":
                        dr.mOtaVersion = jsonReader.nextString();
                        continue;
                    case "CpuUseApps":
                        dr.mCpuUseInfo = jsonReader.nextString();
                        continue;
                    case "LightDuration":
                        dr.mLightDuration = jsonReader.nextDouble();
                        continue;
                    case "DarkDuration":
                        dr.mDarkDuration = jsonReader.nextDouble();
                        continue;
                    case "CountTurnOnOffScreen":
                        dr.mCountTurnOnOffScreen = jsonReader.nextInt();
                        continue;
                    // The list is attached to dr before it is filled, so hours read before a
                    // failure stay in the report. Each loop pass consumes exactly one element
                    // through readHourlyReport. Nulls are dropped, so the list can be shorter than
                    // the array.
                    case "Hourly":
                        ArrayList<DiagnoseReport.ReportData> hourly = new ArrayList<>();
                        dr.mHoursReport = hourly;
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            DiagnoseReport.ReportData hrd = readHourlyReport(jsonReader);
                            if (hrd != null) {
                                hourly.add(hrd);
                            }
                        }
                        break;
                    case "HighRefreshRatio":
                        dr.mHighRefreshRatio = jsonReader.nextDouble();
                        continue;
                    case "QHDRatio":
                        dr.mQHDRatio = jsonReader.nextDouble();
                        continue;
                    case "RingSpeakerVolumeHighRatio":
                        dr.mRingSpeakerVolumeHighRatio = jsonReader.nextDouble();
                        continue;
                    case "MusicSpeakerVolumeHighRatio":
                        dr.mMusicSpeakerVolumeHighRatio = jsonReader.nextDouble();
                        continue;
                    case "NotificationSpeakerVolumeHighRatio":
                        dr.mNotificationSpeakerVolumeHighRatio = jsonReader.nextDouble();
                        continue;
                    case "AlarmSpeakerVolumeHighRatio":
                        dr.mAlarmSpeakerVolumeHighRatio = jsonReader.nextDouble();
                        continue;
                    // The unknown name is logged at verbose level.
                    default:
                        Log.v("DiagnoseReportTypeAdapter", "Unrecognizable name " + temp);
                        continue;
                }
                // only array values reach here; close the array
                jsonReader.endArray();
            }
            jsonReader.endObject();
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }
        return dr;
    }

    @Override
    public void write(JsonWriter jsonWriter, DiagnoseReport dr) throws IOException {
        jsonWriter.beginObject();
        // The seconds-precision pattern drops milliseconds, so reading a written report back
        // truncates times to the second.
        jsonWriter.name("BeginTime").value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dr.mBeginTime));
        // Date is the calendar-day part of mBeginTime in the default time zone, and read ignores
        // it.
        jsonWriter.name("Date").value(new SimpleDateFormat("yyyy-MM-dd").format(dr.mBeginTime));
        jsonWriter.name("EndTime").value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dr.mEndTime));
        jsonWriter.name("OtaVersion").value(dr.mOtaVersion);
        jsonWriter.name("EventDuration").value(dr.mEventDuration);
        jsonWriter.name("PowerConsumptionLevel").value(dr.mPowerConsumptionLevel);
        jsonWriter.name("CountTurnOnOffScreen").value(dr.mCountTurnOnOffScreen);
        jsonWriter.name("CpuUseApps").value(dr.mCpuUseInfo);
        jsonWriter.name("DarkDuration").value(dr.mDarkDuration);
        jsonWriter.name("LightDuration").value(dr.mLightDuration);
        jsonWriter.name("ScreenOnCurrent").value(dr.mScreenOnCurrent);
        jsonWriter.name("ScreenOffCurrent").value(dr.mScreenOffCurrent);
        jsonWriter.name("TotalMobileTraffic").value(dr.mTotalMobileTraffic);
        jsonWriter.name("TotalWifiTraffic").value(dr.mTotalWifiTraffic);
        jsonWriter.name("HighRefreshRatio").value(dr.mHighRefreshRatio);
        jsonWriter.name("QHDRatio").value(dr.mQHDRatio);
        jsonWriter.name("AlarmSpeakerVolumeHighRatio").value(dr.mAlarmSpeakerVolumeHighRatio);
        jsonWriter.name("MusicSpeakerVolumeHighRatio").value(dr.mMusicSpeakerVolumeHighRatio);
        jsonWriter.name("NotificationSpeakerVolumeHighRatio").value(dr.mNotificationSpeakerVolumeHighRatio);
        jsonWriter.name("RingSpeakerVolumeHighRatio").value(dr.mRingSpeakerVolumeHighRatio);
        jsonWriter.name("StandbyCurrent").value(dr.mStandbyCurrent);
        jsonWriter.name("StandbyErrorCode").value(dr.mStandbyErrorCode);
        jsonWriter.name("StandbyExtra").value(dr.mStandbyExtra);
        jsonWriter.name("Extra").value(dr.mExtra);
        jsonWriter.name("Reason").value(dr.mReason);
        jsonWriter.name("Result").value(dr.mResult);

        // Each array follows the same shape read expects: one single-key object per map entry.
        jsonWriter.name("Brightness");
        jsonWriter.beginArray();
        for (Map.Entry<String, Float> entry : dr.mBrightnessDuration.entrySet()) {
            jsonWriter.beginObject();
            jsonWriter.name(entry.getKey()).value(entry.getValue());
            jsonWriter.endObject();
        }
        jsonWriter.endArray();

        // Keys are formatted with the pattern read parses. Two Dates within the same second become
        // the same text and collapse into one key when read back.
        jsonWriter.name("PowerAndDate");
        jsonWriter.beginArray();
        for (Map.Entry<Date, Integer> entry : dr.mPowerAndDate.entrySet()) {
            jsonWriter.beginObject();
            jsonWriter.name(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(entry.getKey())).value(entry.getValue());
            jsonWriter.endObject();
        }
        jsonWriter.endArray();

        jsonWriter.name("Top5AppUsage");
        jsonWriter.beginArray();
        for (Map.Entry<String, Float> entry : dr.mTopAppsUsage.entrySet()) {
            jsonWriter.beginObject();
            jsonWriter.name(entry.getKey()).value(entry.getValue());
            jsonWriter.endObject();
        }
        jsonWriter.endArray();

        jsonWriter.name("Top5AppCurrent");
        jsonWriter.beginArray();
        for (Map.Entry<String, Double> entry : dr.mTopAppsCurrent.entrySet()) {
            jsonWriter.beginObject();
            // Current is written here as a two-decimal string but as a plain number in the hourly
            // Top3AppCurrent; 12.345 becomes "12.35". String.format uses Locale.US, so the decimal
            // separator is always a dot.
            jsonWriter.name(entry.getKey()).value(String.format(Locale.US, "%.2f", entry.getValue()));
            jsonWriter.endObject();
        }
        jsonWriter.endArray();

        // AppTraffic values are written as JSON integers, which match read's nextLong.
        jsonWriter.name("AppTraffic");
        jsonWriter.beginArray();
        for (Map.Entry<String, Long> entry : dr.mAppTraffic.entrySet()) {
            jsonWriter.beginObject();
            jsonWriter.name(entry.getKey()).value(entry.getValue());
            jsonWriter.endObject();
        }
        jsonWriter.endArray();

        // Each hourly entry is written inline with the names readHourlyReport recognises.
        jsonWriter.name("Hourly");
        jsonWriter.beginArray();
        for (DiagnoseReport.ReportData rd : dr.mHoursReport) {
            jsonWriter.beginObject();
            jsonWriter.name("BeginTime").value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rd.beginTime));
            jsonWriter.name("EndTime").value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rd.endTime));
            // The hour of endTime in the default time zone, from 0 to 23, is written as text. An
            // hour ending at 14:00:00 gives "14".
            jsonWriter.name("Hour").value(String.format("%d", rd.endTime.getHours()));
            // PowerLevel repeats result, the same value as BeginPowerLevel, and readHourlyReport
            // discards it.
            jsonWriter.name("PowerLevel").value(rd.result);
            jsonWriter.name("CountTurnOnOffScreen").value(rd.countTurnOnOffScreen);
            jsonWriter.name("DarkDuration").value(rd.darkDuration);

            jsonWriter.name("BeginPowerLevel").value(rd.result);
            jsonWriter.name("EndPowerLevel").value(rd.powerConsumptionLevel);

            jsonWriter.name("LightDuration").value(rd.lightDuration);
            jsonWriter.name("Brightness");
            jsonWriter.beginArray();
            for (Map.Entry<String, Float> entry : rd.brightnessDuration.entrySet()) {
                jsonWriter.beginObject();
                jsonWriter.name(entry.getKey()).value(entry.getValue());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();

            jsonWriter.name("Top3AppUsage");
            jsonWriter.beginArray();
            for (Map.Entry<String, Float> entry : rd.topAppsUsage.entrySet()) {
                jsonWriter.beginObject();
                jsonWriter.name(entry.getKey()).value(entry.getValue());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();

            jsonWriter.name("Top3AppCurrent");
            jsonWriter.beginArray();
            for (Map.Entry<String, Double> entry : rd.topAppsCurrent.entrySet()) {
                jsonWriter.beginObject();
                // Unlike Top5AppCurrent, hourly current is written as a plain number with no
                // rounding.
                jsonWriter.name(entry.getKey()).value(entry.getValue());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();

            jsonWriter.endObject();
        }
        jsonWriter.endArray();

        jsonWriter.endObject();
        // Flushing pushes the finished object to the underlying writer before write returns.
        jsonWriter.flush();
    }
}
