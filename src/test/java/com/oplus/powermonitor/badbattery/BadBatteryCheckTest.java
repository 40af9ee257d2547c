/*
 * Drives BadBatteryCheckService through charge sessions. setUp puts a charged battery and the
 * check's config in place on a screen-off device with first API level 29. plugIn has the monitor
 * service request the check and builds it under Robolectric. runCheck steps the voltage node
 * through three values while the main looper clock advances. Tests then read the id_bat_err and
 * id_bat_check reports, the reserve data and the badbattery_records history the check leaves.
 * TestDevice.reset runs in setUp, in tearDown and before each table case.
 */
package com.oplus.powermonitor.badbattery;

import static com.oplus.powermonitor.badbattery.TestDevice.node;
import static com.oplus.powermonitor.badbattery.TestDevice.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.romupdate.RomUpdateProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BadBatteryCheckTest {
    private Application app;
    private ServiceController<BadBatteryCheckService> service;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        app = RuntimeEnvironment.getApplication();
        SystemProperties.set("ro.product.first_api_level", "29");
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        TestDevice.chargedBattery(app);
        TestDevice.config();
    }

    @After
    public void tearDown() {
        TestDevice.reset();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Plugging in starts the check service the way OplusPowerMonitorService does. */
    private void plugIn() {
        // Robolectric only records a startService call, so the service is built from the queued
        // intent here, which leaves the test holding its controller.
        OplusPowerMonitorService.getInstance(app).onPowerConnected(true);
        Intent intent = nextStarted(BadBatteryCheckService.class);
        // Flags 0 and start id 1. Then one second of looper time runs the work posted during
        // start.
        service = Robolectric.buildService(BadBatteryCheckService.class, intent).create().startCommand(0, 1);
        idle(1);
    }

    /** Rbat sample at vR, drop 1 ends at v1 and drop 2 at v2 (mV); returns the error reports. */
    private List<Map<String, String>> runCheck(int vR, int v1, int v2) throws Exception {
        plugIn();
        node("voltage_now", vR * 1000);
        idle(40);
        node("voltage_now", v1 * 1000);
        idle(80);
        node("voltage_now", v2 * 1000);
        idle(80);
        return reports("id_bat_err");
    }

    private Intent nextStarted(Class<?> cls) {
        // Each getNextStartedService call removes the head of the queue, so non-matching starts
        // ahead of the match are dropped, and a second call only finds a later start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void chargeCheckReportsDropErrorStoresItAndShowsTheDialogOnce() throws Exception {
        // Drop 1 is 4380 - 4260 = 120 mV. It appears as errcode2_delt 120 and gives error code 2.
        List<Map<String, String>> errors = runCheck(4380, 4260, 4260);

        assertEquals("2", errors.get(0).get("errcode_id"));
        assertEquals("120", errors.get(0).get("errcode2_delt"));
        assertEquals(398067975, BadBatteryManager.readReserveData(app, -1046528));
        assertEquals(2, BadBatteryManager.readCriticalErrCode(app));
        assertTrue(BadBatteryManager.getErrHappenTime(app).matches("\\d{10}"));
        // Order matters because nextStarted consumes the queue. The loop and feedback services are
        // taken before the dialog, and the final null shows the dialog was started once.
        assertTrue(nextStarted(BadBatteryLoopService.class) != null);
        assertTrue(nextStarted(BadBatteryFeedBackService.class) != null);
        Intent dialog = nextStarted(BadBatteryErrDialog.class);
        assertEquals(2, dialog.getIntExtra("err_code", -1));
        assertNull(nextStarted(BadBatteryErrDialog.class));
    }

    @Test
    public void providerConfigTurningTheFeatureOffStopsTheCheckAndLaterPlugIns() throws Exception {
        // The config provider's row wins over the (enabling) system file.
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
        ContentValues row = new ContentValues();
        row.put("filtername", "sys_bad_battery_config");
        row.put("version", 5);
        row.put("xml", "<bad_battery_config><featureEnable>false</featureEnable></bad_battery_config>");
        app.getContentResolver().insert(Uri.parse("content://com.oplus.romupdate.provider.db/update_list"), row);
        // The feature-off row is inserted before the plug-in, so the check meets it the first time
        // it runs.
        plugIn();

        assertTrue(BadBatteryManager.isFeatureDisabled(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A later power connection, after the check has read the disabled feature, queues no new
        // start of the check service.
        OplusPowerMonitorService.getInstance(app).onPowerConnected(true);
        assertNull(nextStarted(BadBatteryCheckService.class));
    }

    @Test
    public void waitsForThePlateauThenReportsAFullThatNeverComes() throws Exception {
        // With a 30 s hold time, the rise to 4400 mV gives no report after 20 s but error 1 by 40
        // s.
        TestDevice.config("historyValidateHoldTime", 30);
        node("status", "Charging");
        node("voltage_now", 4200000);
        plugIn();
        // A steady 4200 mV while charging passes 60 s without an error report.
        idle(60);
        assertTrue(reports("id_bat_err").isEmpty());

        node("voltage_now", 4400000);
        idle(20);
        assertTrue(reports("id_bat_err").isEmpty());
        idle(20);
        assertEquals("1", reports("id_bat_err").get(0).get("errcode_id"));
        assertEquals(32769, BadBatteryManager.readReserveData(app, -1046508));
    }

    @Test
    public void resistanceAboveTheBandLimitEndsTheCheck() throws Exception {
        // (4400 - 4300) mV * 1000 / 200 mA = 500 mOhm, above the 25 C band's 250
        runCheck(4300, 4300, 4300);

        // The resistance limit ends the check with exit code 12 and the computed value in
        // stable_rbat, and it adds no error report.
        Map<String, String> check = reports("id_bat_check").get(0);
        assertEquals("12", check.get("exitcode_id"));
        assertEquals("500", check.get("stable_rbat"));
        assertTrue(reports("id_bat_err").isEmpty());
    }

    @Test
    public void eachVoltageDropErrorIsReported() throws Exception {
        // {chargeLoopCount, stored bucket 2 (drop 1 above 12 C), bucket 3, vR, v1, v2, error}
        Object[][] cases = {
                {50, "", "", 4380, 4260, 4260, "2"},   // drop 1 of 120 > 100
                {50, "", "", 4380, 4350, 4200, "3"},   // drop 2 of 180 > 150
                {0, "40,40", "", 4380, 4260, 4260, "4"},  // 120 is 80 above the usual 40
                {0, "", "100", 4380, 4350, 4180, "5"},   // 200 is 100 above the usual 100
        };
        // Each case starts from a reset device, a charged battery and its own chargeLoopCount. The
        // two history buckets are replaced, so a case sees only its own stored drops.
        for (Object[] c : cases) {
            TestDevice.reset();
            TestDevice.chargedBattery(app);
            TestDevice.config("chargeLoopCount", c[0]);
            // Within one commit, clear() is applied before the puts, so only the two bucket keys
            // remain.
            app.getSharedPreferences("badbattery_records", 0).edit().clear()
                    .putString("history_2", (String) c[1]).putString("history_3", (String) c[2]).commit();
            List<Map<String, String>> errors = runCheck((int) c[3], (int) c[4], (int) c[5]);
            // The case's code is the assertion message, which names the failing row.
            assertEquals("case " + c[6], c[6], errors.get(0).get("errcode_id"));
            // Destroys this case's service before the next case builds its own.
            service.destroy();
        }
    }

    @Test
    public void healthyChecksFillTheHistoryBucketsOfTheirTemperature() throws Exception {
        // With the temp node at 100, the results land in bucket 1: the history_1 key and the al1
        // fields.
        node("temp", 100);
        // Drop 1 is 4380 - 4350 = 30, and drop 2 is measured from vR, 4380 - 4320 = 60. Only 60 is
        // kept in history_1.
        runCheck(4380, 4350, 4320);

        Map<String, String> check = reports("id_bat_check").get(0);
        assertEquals("30", check.get("volreduce1_al1"));
        assertEquals("60", check.get("volreduce2_al1"));
        assertEquals("60", check.get("volreduce2_all_avg"));
        assertEquals("9999", check.get("volreduce1_al2"));
        assertEquals("60", app.getSharedPreferences("badbattery_records", 0).getString("history_1", ""));
        assertTrue(reports("id_bat_err").isEmpty());
    }
}
