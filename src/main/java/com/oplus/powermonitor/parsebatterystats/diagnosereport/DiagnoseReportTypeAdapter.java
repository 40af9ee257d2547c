package com.oplus.powermonitor.parsebatterystats.diagnosereport;

import android.util.Log;

import b.a.a.J;
import b.a.a.d.b_2;
import b.a.a.d.d;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes DiagnoseReport by JSON key name; key order on input does not matter, and names
 * not listed are logged at verbose level.
 */
public class DiagnoseReportTypeAdapter extends J<DiagnoseReport> {

    /**
     * Reads one hourly entry; its keys differ from the top-level ones, with Top3 instead of Top5
     * and BeginPowerLevel stored into result.
     */
    private DiagnoseReport.ReportData readHourlyReport(b_2 jsonReader) {
        String temp;
        DiagnoseReport.ReportData singleRd = new DiagnoseReport.ReportData();
        try {
            jsonReader.b();

            while (jsonReader.g()) {
                temp = jsonReader.n();
                switch (temp) {
                    // Hour is derived from endTime when writing, so it carries nothing EndTime
                    // does not and is not stored.
                    case "Hour":
                        jsonReader.p();
                        continue; // value is read and ignored
                    // PowerLevel repeats BeginPowerLevel in written output, so it is read and
                    // dropped rather than assigned to result a second time.
                    case "PowerLevel":
                        jsonReader.p();
                        continue; // value is read and ignored
                    case "BeginPowerLevel":
                        singleRd.result = jsonReader.l();
                        continue;
                    case "EndPowerLevel":
                        singleRd.powerConsumptionLevel = jsonReader.l();
                        continue;
                    case "CountTurnOnOffScreen":
                        singleRd.countTurnOnOffScreen = jsonReader.l();
                        continue;
                    case "LightDuration":
                        singleRd.lightDuration = jsonReader.k();
                        continue;
                    case "DarkDuration":
                        singleRd.darkDuration = jsonReader.k();
                        continue;
                    case "Brightness":
                        singleRd.brightnessDuration = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            // Also narrowed to float, unlike topAppsCurrent, which keeps a double.
                            singleRd.brightnessDuration.put(jsonReader.n(), ((float) jsonReader.k()));
                            jsonReader.e();
                        }
                        break;
                    case "BeginTime":
                        // Both times use the pattern yyyy-MM-dd HH:mm:ss in the default time zone;
                        // a fresh SimpleDateFormat per call avoids sharing one instance, since
                        // that class is not thread-safe.
                        singleRd.beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonReader.p());
                        continue;
                    case "EndTime":
                        singleRd.endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonReader.p());
                        continue;
                    case "Top3AppCurrent":
                        singleRd.topAppsCurrent = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            singleRd.topAppsCurrent.put(jsonReader.n(), jsonReader.k());
                            jsonReader.e();
                        }
                        break;
                    case "Top3AppUsage":
                        singleRd.topAppsUsage = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            singleRd.topAppsUsage.put(jsonReader.n(), ((float) jsonReader.k()));
                            jsonReader.e();
                        }
                        break;
                    default:
                        Log.v("DiagnoseReportTypeAdapter", "Unrecognizable name " + temp);
                        continue;
                }
                // only array values reach here; close the array
                jsonReader.d();
            }
            jsonReader.e();
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }
        return singleRd;
    }

    @Override
    public DiagnoseReport a(b_2 jsonReader) {
        String temp;
        DiagnoseReport dr = new DiagnoseReport();
        String date;
        try {
            jsonReader.b();

            while (jsonReader.g()) {
                temp = jsonReader.n();
                switch (temp) {
                    case "Reason":
                        dr.mReason = jsonReader.p();
                        continue;
                    case "Extra":
                        dr.mExtra = jsonReader.p();
                        continue;
                    case "Result":
                        dr.mResult = jsonReader.l();
                        continue;
                    case "PowerConsumptionLevel":
                        dr.mPowerConsumptionLevel = jsonReader.l();
                        continue;
                    case "ScreenOnCurrent":
                        dr.mScreenOnCurrent = jsonReader.k();
                        continue;
                    case "ScreenOffCurrent":
                        dr.mScreenOffCurrent = jsonReader.k();
                        continue;
                    case "StandbyCurrent":
                        dr.mStandbyCurrent = jsonReader.k();
                        continue;
                    case "StandbyErrorCode":
                        dr.mStandbyErrorCode = jsonReader.l();
                        continue;
                    case "StandbyExtra":
                        dr.mStandbyExtra = jsonReader.p();
                        continue;
                    case "EventDuration":
                        // The value is narrowed to float, so digits beyond about seven significant
                        // places are lost.
                        dr.mEventDuration = ((float) jsonReader.k());
                        continue;
                    case "BeginTime":
                        date = jsonReader.p();
                        dr.mBeginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                        continue;
                    case "Date":
                        jsonReader.p();
                        continue;
                    case "EndTime":
                        date = jsonReader.p();
                        dr.mEndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                        continue;
                    case "Brightness":
                        dr.mBrightnessDuration = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            dr.mBrightnessDuration.put(jsonReader.n(), ((float) jsonReader.k()));
                            jsonReader.e();
                        }
                        break;
                    case "Top5AppCurrent":
                        dr.mTopAppsCurrent = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            dr.mTopAppsCurrent.put(jsonReader.n(), jsonReader.k());
                            jsonReader.e();
                        }
                        break;
                    case "PowerAndDate":
                        dr.mPowerAndDate = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            // Keys are timestamps parsed to Date; two keys naming the same second
                            // collapse into one entry, the later value winning. A key not matching
                            // the pattern throws ParseException and ends the whole read.
                            dr.mPowerAndDate.put(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonReader.n()), jsonReader.l());
                            jsonReader.e();
                        }
                        break;
                    case "Top5AppUsage":
                        dr.mTopAppsUsage = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            dr.mTopAppsUsage.put(jsonReader.n(), ((float) jsonReader.k()));
                            jsonReader.e();
                        }
                        break;
                    case "AppTraffic":
                        dr.mAppTraffic = new HashMap<>();
                        jsonReader.a();
                        while (jsonReader.g()) {
                            jsonReader.b();
                            dr.mAppTraffic.put(jsonReader.n(), jsonReader.m());
                            jsonReader.e();
                        }
                        break;
                    case "TotalWifiTraffic":
                        dr.mTotalWifiTraffic = jsonReader.m();
                        continue;
                    case "TotalMobileTraffic":
                        dr.mTotalMobileTraffic = jsonReader.m();
                        continue;
                    case "OtaVersion":
                        dr.mOtaVersion = jsonReader.p();
                        continue;
                    case "CpuUseApps":
                        dr.mCpuUseInfo = jsonReader.p();
                        continue;
                    case "LightDuration":
                        dr.mLightDuration = jsonReader.k();
                        continue;
                    case "DarkDuration":
                        dr.mDarkDuration = jsonReader.k();
                        continue;
                    case "CountTurnOnOffScreen":
                        dr.mCountTurnOnOffScreen = jsonReader.l();
                        continue;
                    case "Hourly":
                        // The list is attached to the report before filling, so a failure partway
                        // leaves the hourly entries read so far in place, in input order.
                        ArrayList<DiagnoseReport.ReportData> hourly = new ArrayList<>();
                        dr.mHoursReport = hourly;
                        jsonReader.a();
                        while (jsonReader.g()) {
                            DiagnoseReport.ReportData hrd = readHourlyReport(jsonReader);
                            hourly.add(hrd);
                        }
                        break;
                    case "HighRefreshRatio":
                        dr.mHighRefreshRatio = jsonReader.k();
                        continue;
                    case "QHDRatio":
                        dr.mQHDRatio = jsonReader.k();
                        continue;
                    case "RingSpeakerVolumeHighRatio":
                        dr.mRingSpeakerVolumeHighRatio = jsonReader.k();
                        continue;
                    case "MusicSpeakerVolumeHighRatio":
                        dr.mMusicSpeakerVolumeHighRatio = jsonReader.k();
                        continue;
                    case "NotificationSpeakerVolumeHighRatio":
                        dr.mNotificationSpeakerVolumeHighRatio = jsonReader.k();
                        continue;
                    case "AlarmSpeakerVolumeHighRatio":
                        dr.mAlarmSpeakerVolumeHighRatio = jsonReader.k();
                        continue;
                    default:
                        Log.v("DiagnoseReportTypeAdapter", "Unrecognizable name " + temp);
                        continue;
                }
                // only array values reach here; close the array
                jsonReader.d();
            }
            jsonReader.e();
        } catch (IOException | ParseException e) {
            // A failure is only printed; the caller gets the report as filled up to that point and
            // cannot tell a failed read from absent keys.
            e.printStackTrace();
        }
        return dr;
    }

    /**
     * Every map field, mHoursReport, and both times of the report and of each hourly entry must be
     * non-null here; the reader assigns a map or list only when its key appears in the input.
     */
    @Override
    public void a(d jsonWriter, DiagnoseReport dr) throws IOException {
        jsonWriter.b();
        jsonWriter.a("BeginTime").c(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dr.mBeginTime));
        // Date is only the day part of BeginTime; the reader ignores it because it can be derived
        // again.
        jsonWriter.a("Date").c(new SimpleDateFormat("yyyy-MM-dd").format(dr.mBeginTime));
        jsonWriter.a("EndTime").c(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dr.mEndTime));
        jsonWriter.a("OtaVersion").c(dr.mOtaVersion);
        jsonWriter.a("EventDuration").a(dr.mEventDuration);
        jsonWriter.a("PowerConsumptionLevel").a(dr.mPowerConsumptionLevel);
        jsonWriter.a("CountTurnOnOffScreen").a(dr.mCountTurnOnOffScreen);
        jsonWriter.a("CpuUseApps").c(dr.mCpuUseInfo);
        jsonWriter.a("DarkDuration").a(dr.mDarkDuration);
        jsonWriter.a("LightDuration").a(dr.mLightDuration);
        jsonWriter.a("ScreenOnCurrent").a(dr.mScreenOnCurrent);
        jsonWriter.a("ScreenOffCurrent").a(dr.mScreenOffCurrent);
        jsonWriter.a("TotalMobileTraffic").a(dr.mTotalMobileTraffic);
        jsonWriter.a("TotalWifiTraffic").a(dr.mTotalWifiTraffic);
        jsonWriter.a("HighRefreshRatio").a(dr.mHighRefreshRatio);
        jsonWriter.a("QHDRatio").a(dr.mQHDRatio);
        jsonWriter.a("AlarmSpeakerVolumeHighRatio").a(dr.mAlarmSpeakerVolumeHighRatio);
        jsonWriter.a("MusicSpeakerVolumeHighRatio").a(dr.mMusicSpeakerVolumeHighRatio);
        jsonWriter.a("NotificationSpeakerVolumeHighRatio").a(dr.mNotificationSpeakerVolumeHighRatio);
        jsonWriter.a("RingSpeakerVolumeHighRatio").a(dr.mRingSpeakerVolumeHighRatio);
        jsonWriter.a("StandbyCurrent").a(dr.mStandbyCurrent);
        jsonWriter.a("StandbyErrorCode").a(dr.mStandbyErrorCode);
        jsonWriter.a("StandbyExtra").c(dr.mStandbyExtra);
        jsonWriter.a("Extra").c(dr.mExtra);
        jsonWriter.a("Reason").c(dr.mReason);
        jsonWriter.a("Result").a(dr.mResult);

        jsonWriter.a("Brightness");
        jsonWriter.a();
        for (Map.Entry<String, Float> entry : dr.mBrightnessDuration.entrySet()) {
            jsonWriter.b();
            jsonWriter.a(entry.getKey()).a(entry.getValue());
            jsonWriter.d();
        }
        jsonWriter.c();

        jsonWriter.a("PowerAndDate");
        jsonWriter.a();
        // HashMap iteration order is not insertion order, so the entries of this array and of the
        // other map arrays come out in no fixed order.
        for (Map.Entry<Date, Integer> entry : dr.mPowerAndDate.entrySet()) {
            jsonWriter.b();
            jsonWriter.a(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(entry.getKey())).a(entry.getValue());
            jsonWriter.d();
        }
        jsonWriter.c();

        jsonWriter.a("Top5AppUsage");
        jsonWriter.a();
        for (Map.Entry<String, Float> entry : dr.mTopAppsUsage.entrySet()) {
            jsonWriter.b();
            jsonWriter.a(entry.getKey()).a(entry.getValue());
            jsonWriter.d();
        }
        jsonWriter.c();

        jsonWriter.a("Top5AppCurrent");
        jsonWriter.a();
        for (Map.Entry<String, Double> entry : dr.mTopAppsCurrent.entrySet()) {
            jsonWriter.b();
            // Current is written here as a two-decimal string but as a plain number in the hourly
            // Top3AppCurrent; 12.345 becomes "12.35". String.format uses the default locale, which
            // may print a comma as the decimal separator.
            jsonWriter.a(entry.getKey()).c(String.format("%.2f", entry.getValue()));
            jsonWriter.d();
        }
        jsonWriter.c();

        jsonWriter.a("AppTraffic");
        jsonWriter.a();
        for (Map.Entry<String, Long> entry : dr.mAppTraffic.entrySet()) {
            jsonWriter.b();
            jsonWriter.a(entry.getKey()).a(entry.getValue());
            jsonWriter.d();
        }
        jsonWriter.c();

        jsonWriter.a("Hourly");
        jsonWriter.a();
        for (DiagnoseReport.ReportData rd : dr.mHoursReport) {
            jsonWriter.b();
            jsonWriter.a("BeginTime").c(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rd.beginTime));
            jsonWriter.a("EndTime").c(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rd.endTime));
            // Hour is the local-time hour of endTime, 0 to 23, written as text; an end at half
            // past two in the afternoon gives "14".
            jsonWriter.a("Hour").c(String.format("%d", rd.endTime.getHours()));
            jsonWriter.a("PowerLevel").a(rd.result);
            jsonWriter.a("CountTurnOnOffScreen").a(rd.countTurnOnOffScreen);
            jsonWriter.a("DarkDuration").a(rd.darkDuration);

            // BeginPowerLevel and PowerLevel both come from rd.result, and EndPowerLevel from
            // rd.powerConsumptionLevel; the reader fills result only from BeginPowerLevel, so
            // these names must stay paired with those fields on both sides.
            jsonWriter.a("BeginPowerLevel").a(rd.result);
            jsonWriter.a("EndPowerLevel").a(rd.powerConsumptionLevel);

            jsonWriter.a("LightDuration").a(rd.lightDuration);
            jsonWriter.a("Brightness");
            jsonWriter.a();
            for (Map.Entry<String, Float> entry : rd.brightnessDuration.entrySet()) {
                jsonWriter.b();
                jsonWriter.a(entry.getKey()).a(entry.getValue());
                jsonWriter.d();
            }
            jsonWriter.c();

            jsonWriter.a("Top3AppUsage");
            jsonWriter.a();
            for (Map.Entry<String, Float> entry : rd.topAppsUsage.entrySet()) {
                jsonWriter.b();
                jsonWriter.a(entry.getKey()).a(entry.getValue());
                jsonWriter.d();
            }
            jsonWriter.c();

            jsonWriter.a("Top3AppCurrent");
            jsonWriter.a();
            for (Map.Entry<String, Double> entry : rd.topAppsCurrent.entrySet()) {
                jsonWriter.b();
                jsonWriter.a(entry.getKey()).a(entry.getValue());
                jsonWriter.d();
            }
            jsonWriter.c();

            jsonWriter.d();
        }
        jsonWriter.c();

        jsonWriter.d();
        jsonWriter.flush();
    }
}
