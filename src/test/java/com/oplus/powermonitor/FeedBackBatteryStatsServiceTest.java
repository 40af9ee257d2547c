/*
 * Exercises the feedback service through the monitor that feeds it. setUp sends a sticky battery
 * intent, serves a config that allows log capture and holds an app category list, gets the monitor
 * singleton, and creates the service. Each monitor call below queues a start intent, and
 * deliverStarts hands those to the service and runs the main looper. Files and values show up
 * later, so checks poll with waitFor. tearDown removes the /data/oplus/psw tree and resets the
 * config.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import lib.shared.stats.ReportSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedBackBatteryStatsServiceTest {
    private static final File PSW = new File("/data/oplus/psw");
    private Application app;
    private OplusPowerMonitorService monitor;
    private ServiceController<FeedBackBatteryStatsService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An empty sticky battery intent, so code that reads the battery state finds one.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        TestConfig.serve("<CanGetAndroidLog>true</CanGetAndroidLog><CanGetCpuExpLog>true</CanGetCpuExpLog>"
                + "<AppCategoryList>17#com.example.sleep</AppCategoryList>");
        monitor = OplusPowerMonitorService.getInstance(app);
        service = Robolectric.buildService(FeedBackBatteryStatsService.class).create();
    }

    @After
    public void tearDown() {
        TestConfig.delete(PSW);
        TestConfig.reset();
    }

    /** Hands the service every start the monitor made, as the system does, and runs its handler. */
    private void deliverStarts() {
        int id = 0;
        // Starts for other services are taken off the list and dropped, so every call begins from
        // an empty list; start ids count from 1 within each call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (FeedBackBatteryStatsService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++id);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 300 rounds of 50 ms, 15 s in all, then checks once more so that a
        // timeout fails the assertion.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean has(String dir, String prefix) {
        String[] names = new File(dir).list();
        // list gives null for a missing folder, which counts as no match.
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eventsCaptureTheirLogsAndTheConfigUpdatesTheAppList() throws Exception {
        monitor.onStandbyCurrentDump(new SuspendRecord(System.currentTimeMillis(), 10f, 0.5f, 120, 100f));
        monitor.onCpuExceptionDump(new PowerEventRecord(1234, 0L, 20L, 20L, "com.example.busy"));
        monitor.onMonitorHighPowerScene("com.example.hot", 20000L);
        monitor.onMonitorHighThermalScene(7, 460, 30, 900, "com.example.game", true);
        monitor.onSaveAndroidLog(false, 110, null);
        // The calls above only queue starts for the service; delivering them runs the work that
        // writes the files checked below.
        deliverStarts();
        // A config update two hours on is applied again, and its app list handed to the service.
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        app.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();

        String log = "/data/oplus/psw/powermonitor/";
        // File names carry a suffix after @ or _, so only their prefixes are matched.
        waitFor(() -> has(log, "Standby_120@") && has(log, "CPU_com.example.busy@")
                && has(log, "HIGHPOWER_com.example.hot@") && has(log, "TempLog@")
                && has("/data/oplus/psw/thermal_backup/", "HEAT_7_460_com.example.game_"));
        // The record's 100f shows up as the average current and its 120 as the reason.
        assertTrue(new String(Files.readAllBytes(new File(PSW, "powermonitor_backup/standbycurrent.dat").toPath()))
                .contains("AverageCurrent:100.0MA;Reason:120;"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "oplus.intent.action.ACTION_OPLUS_POWER_MIDAS_DB_SAVED".equals(i.getAction())));
        // The CPU exception is expected among the sent reports, with the busy process's name.
        assertTrue(ReportSender.SENT.stream().anyMatch(r -> "20139002".equals(r.eventId)
                && "com.example.busy".equals(r.data.get("ProcessName"))));
        assertEquals("5", SystemProperties.get("sys.opm.systrace.duration"));
        // appChecker is private, so it is read by reflection to see the app list that the config
        // update delivered.
        AppTypeRegistry apps = ReflectionHelpers.getField(service.get(), "appChecker");
        // deliverStarts runs inside the poll because the config update's start for the service may
        // be queued after the first delivery.
        waitFor(() -> {
            deliverStarts();
            return apps.getTypeForPackage("com.example.sleep") == 17;
        });
    }

    @Test
    public void dumpsPackTheLogFolderIntoBatteryStatsArchives() throws Exception {
        // An archive of yesterday and newer power data files in a sub-folder: the archive limit
        // counts the folder's own entries, so the archive stays.
        String backup = "/data/oplus/psw/powermonitor_backup/";
        File older = new File(backup, "POWER.BATTERYSTATS@1@ota@2026_1215.zip");
        new File(backup, "powerdata/reports").mkdirs();
        Files.write(older.toPath(), new byte[1]);
        older.setLastModified(System.currentTimeMillis() - Duration.ofDays(1).toMillis());
        for (int i = 0; i < 8; i++) {
            Files.write(new File(backup, "powerdata/reports/report" + i).toPath(), new byte[1]);
        }
        monitor.dumpHistory();
        monitor.dumpPresentStats();
        deliverStarts();

        // The two dumps leave new archives named with @0@ and @ota_version@, and both must appear.
        waitFor(() -> has(backup, "POWER.BATTERYSTATS@0@") && has(backup, "POWER.BATTERYSTATS@ota_version@"));
        // The UUID property must become exactly 12 lowercase hex digits.
        waitFor(() -> SystemProperties.get("persist.sys.oplus.opmuuid").matches("[0-9a-f]{12}"));
        assertTrue(older.exists());
        assertEquals("/data/oplus/psw/powermonitor/", SystemProperties.get("sys.opm.logpath"));
    }
}
