/*
 * Tests the daily battery-stats parse: each test zips a checkin history into the backup directory,
 * runs the parse task on the test thread and reads what it stamped through OplusManager.STAMPS,
 * event 030101 per charging session and 040101 per day report. setUp resets the parser singleton
 * and the stamp list, writes a capacity of 4000 to the fcc node and writes a standby-current
 * record that feeds the day report. tearDown removes every backup file, including the parse flag,
 * plus the fcc node and the oidt current file. One test parses a DiagnoseReport string directly,
 * with no archive.
 */
package com.oplus.powermonitor.batteryparse;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.OplusManager;

import com.oplus.powermonitor.oidt.crypto.OidtCrypto;
import com.oplus.powermonitor.parsebatterystats.diagnosereport.DiagnoseReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatsParser2Test {
    private static final File BACKUP = new File("/data/oplus/psw/powermonitor_backup");
    private static final File FCC = new File("/sys/class/power_supply/battery/batt_fcc");
    private static final File OIDT_CURRENT = new File("/data/oplus/psw/oidt/oidtcurrent.txt");
    /** 09:50 to 11:10: a USB charge from 10:05 (55%) to 10:40 (75%), screen on 10:05 to 10:30. */
    private static final String CHECKIN = String.join("\n",
            "0 (2) 060 RESET:TIME: 2026-12-15-09-50-00",
            "+5m00s000ms (2) 058 status=not-charging",
            "+15m00s000ms (2) 055 status=charging plug=usb temp=300 +screen",
            "+20m00s000ms (2) 060 temp=310",
            "+40m00s000ms (2) 070 -screen",
            "+50m00s000ms (2) 075 status=not-charging",
            "+1h20m00s000ms (2) 072");

    @Before
    public void setUp() throws Exception {
        // A new parser instance per test, so nothing cached by an earlier test carries over.
        ReflectionHelpers.setStaticField(BatteryStatsParser2.class, "sInstance", null);
        OplusManager.STAMPS.clear();
        BACKUP.mkdirs();
        FCC.getParentFile().mkdirs();
        // The 4000 mAh capacity turns percentage gains into currents: 20% (55 to 75) is 800 mAh
        // over 35 min, which is the 1.371 A asserted for CHECKIN.
        Files.write(FCC.toPath(), "4000".getBytes());
        // AverageCurrent 12.5MA and Reason 3_modem come back as the day report's mStandbyCurrent
        // 12.5 and mStandbyErrorCode 3.
        Files.write(new File(BACKUP, "standbycurrent.dat").toPath(), ("OffTime:2026-12-15 10:45:00;Duration:0.5 H;"
                + "SuspendRate:0.9;AverageCurrent:12.5MA;Reason:3_modem;").getBytes());
    }

    /**
     * Every call writes the same zip name, so a second call replaces the earlier archive.
     */
    private static void archive(String checkin) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(BACKUP, "POWER.BATTERYSTATS@0@ota_version@2026_12_15_23_00_00.zip")))) {
            zip.putNextEntry(new ZipEntry("batterystats_oplusCheckin.txt"));
            zip.write(checkin.getBytes());
        }
    }

    @After
    public void tearDown() {
        // Deleting the parse flag here keeps one test's parse from holding back the next test's;
        // BACKUP must exist, which setUp ensures.
        for (File file : BACKUP.listFiles()) {
            file.delete();
        }
        FCC.delete();
        OIDT_CURRENT.delete();
    }

    private static void runDailyParse() {
        // run() is called on the test thread, so all stamps exist when it returns.
        BatteryStatsParser2.getInstance().setBootMode(0);
        BatteryStatsParser2.getInstance().createParseTask().run();
    }

    private static List<Map<?, ?>> stamps(String id) {
        return OplusManager.STAMPS.stream().filter(s -> id.equals(s.eventId)).map(s -> s.values)
                .collect(Collectors.toList());
    }

    @Test
    public void newestArchiveIsParsedIntoTheDayReportAndChargingRecords() throws Exception {
        archive(CHECKIN);
        runDailyParse();

        // Duration 2100 is 35 min in seconds (10:05 to 10:40); one screen-on falls inside the
        // session.
        Map<?, ?> charge = stamps("030101").get(0);
        assertEquals("2026-12-15-10-05-00,55", charge.get("BeginTimeAndPowerLevel"));
        assertEquals("2026-12-15-10-40-00,75", charge.get("EndTimeAndPowerLevel"));
        assertEquals("2100.0", charge.get("Duration"));
        assertEquals("1", charge.get("CountTurnOnOffScreen"));
        assertEquals("usb", charge.get("chargeType"));
        assertEquals("0", charge.get("Result"));
        assertEquals("3333,", charge.get("Reason"));
        assertEquals(1.371f, Float.parseFloat((String) charge.get("ChargingAverageCurrent")), 0.001f);
        assertEquals("[0, 0, 0, 0, 1, 0, 0]", charge.get("temperatureInfo"));

        DiagnoseReport day = DiagnoseReport.parseDiagnoseReport((String) stamps("040101").get(0).get("DayReport"));
        // 4800 s is 09:50 to 11:10 and 1500 s is the screen-on span 10:05 to 10:30.
        assertEquals(4800f, day.mEventDuration, 0);
        assertEquals(1500, day.mLightDuration, 0);
        assertEquals(2, day.mPowerConsumptionLevel);
        assertEquals(12.5, day.mStandbyCurrent, 0);
        assertEquals(3, day.mStandbyErrorCode);
        assertEquals(2, day.mHoursReport.size());
        assertEquals(List.of(60, 55, 60, 72), List.of(day.mHoursReport.get(0).result,
                day.mHoursReport.get(0).powerConsumptionLevel, day.mHoursReport.get(1).result,
                day.mHoursReport.get(1).powerConsumptionLevel));

        // The day's flag holds back a second parse until a newer archive comes; that one reports
        // its own charging record only.
        runDailyParse();
        // No newer archive yet, so the second parse stamps nothing new.
        assertEquals(1, stamps("030101").size());
        File zip = BACKUP.listFiles((dir, name) -> name.endsWith(".zip"))[0];
        // Dating the zip a minute after the flag file makes it count as newer, so the third parse
        // reads it again and stamps one more of each event.
        zip.setLastModified(new File(BACKUP, "parsebatterystatsflag").lastModified() + 60_000L);
        runDailyParse();
        assertEquals(2, stamps("030101").size());
        assertEquals(2, stamps("040101").size());
    }

    @Test
    public void dayReportWrittenWhereTheDecimalSeparatorIsACommaReadsBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OIDT_CURRENT.getParentFile().mkdirs();
        // The oidt file is the encrypted JSON, written with the app's own key as loaded by
        // OidtCrypto.
        Files.write(OIDT_CURRENT.toPath(), OidtCrypto.encrypt(app, ("{\"date\":\"2026-12-15\",\"screen_on\":250,"
                + "\"screen_off\":12.5,\"apps\":{\"com.example.heavy\":450.5},\"total_mobile_traffic\":0,"
                + "\"total_wifi_traffic\":0,\"traffic\":{},\"highrefreshratio\":0,\"QHDratio\":0,"
                + "\"alarmVolumeHighRatio\":0,\"musicVolumeHighRatio\":0,\"notificationVolumeHighRatio\":0,"
                + "\"ringVolumeHighRatio\":0}").getBytes(), OidtCrypto.loadKey(app)));
        archive(CHECKIN);
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma, so 450.5 must survive being written as text and
        // parsed back; finally restores the default for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            runDailyParse();
            DiagnoseReport day = DiagnoseReport.parseDiagnoseReport((String) stamps("040101").get(0).get("DayReport"));
            assertEquals(450.5, day.mTopAppsCurrent.get("com.example.heavy"), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void hourlyEntryWithAnUnreadableTimeIsDroppedAndTheNextOneKept() {
        // The first entry's BeginTime cannot be parsed as a date, the second can; Result is read
        // regardless.
        DiagnoseReport report = DiagnoseReport.parseDiagnoseReport("{\"Hourly\":["
                + "{\"BeginTime\":\"10 o'clock\",\"BeginPowerLevel\":60},"
                + "{\"BeginTime\":\"2026-12-15 11:00:00\",\"BeginPowerLevel\":55}],\"Result\":1}");

        assertEquals(1, report.mHoursReport.size());
        assertEquals(55, report.mHoursReport.get(0).result);
        assertEquals(1, report.mResult);
    }

    @Test
    public void chargingRecordCountsOnlyWhatHappensInsideTheSession() throws Exception {
        // Mail is on screen 09:55 to 10:00, before the 10:05 to 10:40 charge, so only maps counts:
        // 10:05 to 10:25 is 1200 s with one screen-on.
        archive(String.join("\n",
                "0 (2) 060 RESET:TIME: 2026-12-15-09-50-00",
                "+5m00s000ms (2) 058 +screen brightness=dim +top=u0a10:\"com.example.mail\"",
                "+10m00s000ms (2) 057 -screen -top=u0a10:\"com.example.mail\"",
                "+15m00s000ms (2) 055 status=charging plug=ac +screen brightness=bright +top=u0a11:\"com.example.maps\"",
                "+25m00s000ms (2) 060 brightness=dim",
                "+35m00s000ms (2) 065 -screen -top=u0a11:\"com.example.maps\"",
                "+50m00s000ms (2) 075 status=not-charging"));
        runDailyParse();

        Map<?, ?> charge = stamps("030101").get(0);
        assertEquals("1", charge.get("CountTurnOnOffScreen"));
        assertEquals("com.example.maps,1200.0", charge.get("Top5App"));
        // 10 min bright, then 10 min dim, in the order bright;light;medium;dim;dark
        assertEquals("50.00%;0.00%;0.00%;50.00%;0.00%", charge.get("Brightness"));
    }

    @Test
    public void slowFullChargeWithLongScreenAndColdIsFlagged() throws Exception {
        // Charging starts at 20:01 at 86%, reaches 100% at 20:50 and stays plugged until 22:01.
        archive(String.join("\n",
                "0 (2) 085 RESET:TIME: 2026-12-15-20-00-00",
                "+1m00s000ms (2) 086 status=charging plug=ac temp=30 +screen",
                "+50m00s000ms (2) 100 -screen",
                "+2h01m00s000ms (2) 100 status=not-charging"));
        runDailyParse();

        Map<?, ?> charge = stamps("030101").get(0);
        assertEquals("1", charge.get("IsFullCharging"));
        // The rate runs to the full time: 14% of 4000 mAh in 49 min.
        assertEquals(0.686f, Float.parseFloat((String) charge.get("ChargingAverageCurrent")), 0.001f);
        assertEquals("3331,3332,3334,", charge.get("Reason"));
        assertEquals("0", charge.get("Result"));
    }
}
