/*
 * Runs PowerStatsService through whole standby cycles on the simulated device. boot() starts it
 * with a start command, and screenOff() and screenOn() flip the display shadow and interactive
 * state, broadcast, then pass time. In between, wakelock() and battery() change what the fake
 * power_monitor and the sticky battery intent report. The tests check the files under powerdata,
 * the diagnosis broadcast, the started capture service, the reports in ReportSender.SENT and the
 * messages the modem fake received. setUp leaves 11 minutes of uptime, an 80% battery and a config
 * with MinReportKeyDataDuration 3600; a test that writes ODM_CONFIG again replaces that file
 * whole.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.powermonitor.SuspendRecord;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import lib.shared.stats.ReportSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class StandbyMeasureTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        PsDevice.reset();
        app = RuntimeEnvironment.getApplication();
        PsDevice.write(PsDevice.ODM_CONFIG, PsDevice.configXml("PowerMonitorVersion", 300,
                "MinReportKeyDataDuration", 3600));
        PsDevice.battery(80, 4000000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
    }

    @After
    public void tearDown() {
        PsDevice.reset();
    }

    /**
     * Replaces the fake's whole wakelock list with one entry. totalTime is cumulative, so a later
     * call with a larger value makes the difference the hold time within the window.
     */
    private static void wakelock(long totalTime) {
        KernelWakeLockInfo info = new KernelWakeLockInfo();
        info.name = "qcom_rx_wakelock";
        info.totalTime = totalTime;
        info.activeCount = 1;
        PsDevice.powerMonitor.setWakeLockStats(new KernelWakeLockInfo[]{info});
    }

    private void display(int state) {
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY))
                .setState(state);
    }

    /**
     * One simulated second lets the start command's work run on the loopers before the test goes
     * on.
     */
    private PowerStatsService boot() {
        PowerStatsService service = Robolectric.buildService(PowerStatsService.class,
                new Intent().putExtra("COMMAND", 5)).create().startCommand(0, 1).get();
        PsDevice.pass(service, Duration.ofSeconds(1));
        return service;
    }

    private void screenOff(PowerStatsService service) {
        display(Display.STATE_OFF);
        PsDevice.screen(false);
        PsDevice.pass(service, Duration.ofSeconds(61));
    }

    private void screenOn(PowerStatsService service) {
        display(Display.STATE_ON);
        PsDevice.screen(true);
        PsDevice.pass(service, Duration.ofSeconds(3));
    }

    /**
     * Lists the given folder under the app's powerdata dir; File.list() gives null when the folder
     * does not exist.
     */
    private String[] files(String dir) {
        return new File(app.getDataDir(), "powerdata/" + dir).list();
    }

    @Test
    public void screenOffThenOnMeasuresDiagnosesAndReports() {
        wakelock(10_000);
        Bundle modem = new Bundle();
        modem.putString("POWER_REPORT_MODEM_INFO_SCREENON",
                "{\"timestamp\":[1700000000000],\"duration\":[7200],\"rrcC\":[42]}");
        // The JSON's rrcC of 42 is what later shows up as RrcConnC:42 in the MpssSrfActivityInfo0
        // field.
        PsDevice.nhs.answer(43, 40, modem);
        PowerStatsService service = boot();

        screenOff(service);
        assertTrue(SharedPrefHelper.getBoolean(app, "LongStandbyMonitoringStarted", false));
        // Between the screen-off and screen-on snapshots, the battery drops 10 points and 500,000
        // uAh, which is 500 mAh.
        PsDevice.battery(70, 3500000);
        // The wakelock gains 5,400,000 ms, or 1.5 h. That is 75% of the roughly two-hour window,
        // above the half that DiagnosticsRulesTest shows the wakelock diagnosis needs, so reason
        // 190 is expected.
        wakelock(10_000 + 5_400_000);
        PsDevice.pass(service, Duration.ofHours(2));
        screenOn(service);

        assertEquals(2, files("powerdata_snapshot_bin").length);
        assertEquals(2, files("powerdata_delta").length);
        String report = files("reports")[0];
        // The report name carries the window as 2.00h, the average as 249ma with the fraction
        // dropped, and 190 as the issue type.
        assertTrue(report, report.contains("[srf_10]-[2.00h]-[249ma]-[pdst]-[190]"));
        assertFalse(SharedPrefHelper.getBoolean(app, "LongStandbyMonitoringStarted", true));
        Intent current = shadowOf(app).getBroadcastIntents().stream().filter(intent ->
                DiagnosticProcessController.ACTION_OPLUS_POWER_STANDBY_CURRENT.equals(intent.getAction()))
                .findFirst().get();
        assertEquals(190, current.getIntExtra("Reason", 0));
        // Worked numbers: 7,203,000 ms is 2.00083 h, and 500 mAh / 2.00083 h ≈ 249.896 mA, which
        // gives the 249.9 checked here and the 2.0 h the record gives.
        assertEquals(7_203_000L, current.getLongExtra("Duration", 0));
        assertEquals(249.9, current.getDoubleExtra("Average", 0), 0.001);
        // the app's receiver hands the measurement, in hours, to the standby log capture
        Intent capture = shadowOf(app).getAllStartedServices().stream().filter(intent ->
                "standbycurrent".equals(intent.getStringExtra("service_action"))).findFirst().get();
        SuspendRecord record = (SuspendRecord) capture.getSerializableExtra("extraobject");
        assertEquals(2.0, record.getDuration(), 0.01);
        assertEquals(249.9, record.getAverageCurrent(), 0.001);
        ReportSender.Report sent = ReportSender.SENT.get(0);
        assertEquals("20120", sent.eventId);
        Map<String, String> data = sent.data;
        assertEquals("190", data.get("IssueType"));
        assertEquals("qcom_rx_wakelock", data.get("KernelWakelockReason"));
        // 80 and 70 are the levels from setUp's battery() call and the mid-window one.
        assertEquals("80", data.get("BattStartUiLevel"));
        assertEquals("70", data.get("BattEndUiLevel"));
        assertTrue(data.get("MpssSrfActivityInfo0").contains("RrcConnC:42"));
    }

    /** The screen goes off again before the modem binding of the last screen-off is let go. */
    @Test
    public void aQuickScreenOffAgainKeepsTheModemBindingAndNotifiesIt() throws Exception {
        // Rewrites the config from setUp, so here MinReportKeyDataDuration is absent and
        // ScreenOffActionDelayTime is 2.
        PsDevice.write(PsDevice.ODM_CONFIG, PsDevice.configXml("PowerMonitorVersion", 300,
                "ScreenOffActionDelayTime", 2));
        PowerStatsService service = boot();
        screenOff(service);
        display(Display.STATE_ON);
        PsDevice.screen(true);
        // 1500 ms replaces screenOn()'s usual 3 s, so the screen goes off again sooner.
        PsDevice.pass(service, Duration.ofMillis(1500));
        screenOff(service);

        // The fake records each message it gets in order. The expected sequence is 42, 43, 42, and
        // the next assertion checks that no service connection was unbound.
        assertEquals(Arrays.asList(42, 43, 42), PsDevice.nhs.getReceived());
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    /** A kill during the screen-off keeps what the monitors had: the new process restores it. */
    @Test
    public void aNewProcessRestoresTheMonitorsOfAKilledOne() {
        // Distinct pids mark the two service instances as two processes.
        ShadowProcess.setPid(100);
        PowerStatsService killed = boot();
        // The setting is in place before screen-off, so the first process has it for its whole
        // part of the window.
        Settings.System.putInt(app.getContentResolver(), "oplus_deepsleep_network_type", 1);
        screenOff(killed);
        PsDevice.pass(killed, Duration.ofHours(1));
        // kill() skips onDestroy, so only what the first process had already persisted can reach
        // the second.
        PsDevice.kill(killed);

        ShadowProcess.setPid(200);
        // The second instance gets create() but no start command, unlike boot().
        PowerStatsService service = Robolectric.buildService(PowerStatsService.class).create().get();
        PsDevice.pass(service, Duration.ofHours(1));
        screenOn(service);

        // deep sleep held from the first snapshot (screen off + 60 s) up to the screen-on one
        assertEquals("7203000", ReportSender.SENT.get(0).data.get("DeepSleepNetworkDisconectTime"));
    }
}
