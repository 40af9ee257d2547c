/*
 * Tests BatteryStatusService as AppHost boots it, with sysfs node files and sticky
 * ACTION_BATTERY_CHANGED broadcasts standing in for the battery and reports read from
 * ReportSender.SENT under tag 20139. setUp writes base readings (capacity and chip_soc 80,
 * current_now -35), turns the screen off and posts an unplugged, discharging state before boot so
 * the service starts from it, then clears the reports so only those a test causes are counted.
 * Tests cover level jumps, charge balance, charger I2C errors, full and disconnect events and the
 * weekly full-charge leakage upload driven by an alarm.
 */
package com.oplus.powermonitor.batterystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.oplus.powermonitor.AppHost;
import com.oplus.powermonitor.badbattery.BadBatteryManager;

import lib.shared.stats.ReportSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusServiceTest {
    private static final String NODES = "/sys/class/power_supply/battery/";
    private final Application app = RuntimeEnvironment.getApplication();
    private BatteryStatusService service;

    /**
     * Creates the node directory if needed and replaces the file's content with the value's string
     * form.
     */
    private static void node(String name, Object value) throws Exception {
        new File(NODES).mkdirs();
        Files.write(new File(NODES + name).toPath(), String.valueOf(value).getBytes());
    }

    @Before
    public void setUp() throws Exception {
        node("batt_rm", 3000);
        node("capacity", 80);
        node("chip_soc", 80);
        node("current_now", -35);
        BadBatteryManager.setBatteryLevelRecordLow(app, 1);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Plugged 0 and status 3 (BATTERY_STATUS_DISCHARGING): on battery, posted sticky so the
        // service sees it when it registers during boot.
        battery(0, 3, 0);
        service = (BatteryStatusService) AppHost.boot().stream()
                .filter(s -> s instanceof BatteryStatusService).findFirst().get();
        ReportSender.SENT.clear();
    }

    @After
    public void tearDown() {
        // chg_i2c_err is listed because one test writes it.
        for (String name : new String[]{"batt_rm", "capacity", "chip_soc", "current_now", "chg_i2c_err"}) {
            new File(NODES + name).delete();
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendSticky(Intent intent) {
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int plugged, int status, int balanceType) {
        // The intent's level stays 80; the levels under test come from the chip_soc and capacity
        // nodes.
        sendSticky(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("plugged", plugged)
                .putExtra("status", status).putExtra("battery_charge_balance_type", balanceType));
    }

    private static List<Map<String, String>> reports(String id) {
        return ReportSender.SENT.stream().filter(r -> "20139".equals(r.tag) && id.equals(r.eventId))
                .map(r -> r.data).collect(Collectors.toList());
    }

    @Test
    public void batteryChangesAreReported() throws Exception {
        // chip_soc drops from 80 to 74, so the jump report carries the last real capacity, 80.
        node("chip_soc", 74);
        battery(0, 3, 0);
        assertEquals("80", reports("id_real_percent_jump").get(0).get("last_real_capacity"));

        // Plugged 2 (USB) with status 2 (charging) and balance type 1.
        battery(2, 2, 1);
        assertEquals("1", reports("id_battery_chargebalance").get(0).get("mBattCbStatus"));
        node("chg_i2c_err", 3);
        send(new Intent("android.intent.action.ADDITIONAL_BATTERY_CHANGED").putExtra("chargeplugged", 2)
                .putExtra("batterycurrent", 1500));
        assertEquals("1500", reports("id_iic_charging").get(0).get("current"));
        // The node held 3 before the broadcast and "1" after, so the service rewrites it.
        assertEquals("1", new String(Files.readAllBytes(new File(NODES + "chg_i2c_err").toPath())));

        battery(2, 5, 0);
        // The same full state twice gives a single full report.
        battery(2, 5, 0);
        assertEquals(1, reports("id_battery_charging_full").size());
        assertEquals("74", reports("id_battery_charging_full").get(0).get("battery_level_full"));

        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(1, reports("id_battery_disconnected").size());
        battery(0, 3, 0);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("74", reports("id_battery_disconnected").get(0).get("battery_level_disconnect"));
    }

    private static List<String> values(String id, String key) {
        return reports(id).stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    @Test
    public void jumpsCountFromTheLastReportedLevel() throws Exception {
        // Pairs of {chip_soc, capacity} against a start of 80/80: real 76 (down 4) is not
        // reported, 75 (down 5) is; UI 71 (down 9) is not, 70 (down 10) is, and 85 is reported as
        // it moves 15 from that 70; of the real/UI gaps only 75/85 (10 apart) is reported, while
        // 75/70 (5 apart) is not.
        int[][] realAndUi = {{76, 80}, {75, 80}, {75, 71}, {75, 70}, {75, 85}};
        for (int[] levels : realAndUi) {
            node("chip_soc", levels[0]);
            node("capacity", levels[1]);
            battery(0, 3, 0);
        }
        assertEquals(List.of("75"), values("id_real_percent_jump", "real_capacity_now"));
        assertEquals(List.of("70", "85"), values("id_ui_percent_jump", "ui_capacity_now"));
        assertEquals(List.of("85"), values("id_real_ui_percent_diff", "ui_capacity"));
    }

    @Test
    public void leakageWhileFullIsSampledWithTheScreenOffAndSentWeekly() throws Exception {
        // Full with the screen off takes a sample of -35; the second full state comes with the
        // screen on and -60, and only -35 ends up in the upload.
        battery(2, 5, 0);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        node("current_now", -60);
        battery(2, 5, 0);

        ShadowAlarmManager.ScheduledAlarm weekly = weeklyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, weekly.getType());
        // RTC_WAKEUP and more than six days away.
        assertTrue(weekly.getTriggerAtMs() - System.currentTimeMillis() > 6 * 24 * 3600_000L);
        // The alarm fires: the system hands its intent to the running service.
        service.onStartCommand(shadowOf(weekly.operation).getSavedIntent(), 0, 2);

        assertEquals(Map.of("leakage_1", "-35"), reports("id_battery_full_leakage").get(0));
        // After the upload the next weekly alarm is set no earlier than the one that fired.
        assertTrue(weeklyAlarm().getTriggerAtMs() >= weekly.getTriggerAtMs());
    }

    @Test
    public void aSecondWeeklyUploadDoesNotResendTheEarlierSamples() throws Exception {
        battery(2, 5, 0);   // full with the screen off: one sample
        // The weekly alarm fires twice, with no sample taken in the second week.
        service.onStartCommand(shadowOf(weeklyAlarm().operation).getSavedIntent(), 0, 2);
        service.onStartCommand(shadowOf(weeklyAlarm().operation).getSavedIntent(), 0, 3);

        assertEquals(Map.of("leakage_1", "-35"), reports("id_battery_full_leakage").get(0));
        // The second upload is an empty map, so samples already sent are not carried into the next
        // week.
        assertEquals(Map.of(), reports("id_battery_full_leakage").get(1));
    }

    private ShadowAlarmManager.ScheduledAlarm weeklyAlarm() {
        // Picks the last scheduled upload alarm; get() throws if none is scheduled.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && "oplus.intent.action.ACTION_UPLOAD_LEAKAGE".equals(
                        shadowOf(a.operation).getSavedIntent().getAction()))
                .reduce((first, second) -> second).get();
    }
}
