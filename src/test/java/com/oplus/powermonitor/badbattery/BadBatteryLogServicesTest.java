/*
 * Runs two services the check starts after an error. BadBatteryFeedBackService sets a log path,
 * asks init to run opmgetps, then zips the files found there into the dcs folder and removes the
 * log folder. BadBatteryLoopService copies the kernel charge log from the raw partition, counts
 * its charge cycles and hands the count to the registered BadBatteryCheckHelper. Results arrive
 * after real time passes, so tests alternate short sleeps with looper time. tearDown clears the
 * partition and the relative folders the capture made.
 */
package com.oplus.powermonitor.badbattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.OplusManager;
import android.os.SystemProperties;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.tools.FileTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

/** The error log capture and the charge-cycle count that the check starts. */
@RunWith(RobolectricTestRunner.class)
public class BadBatteryLogServicesTest {
    private Application app;

    @Before
    public void setUp() {
        TestDevice.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestDevice.reset();
        OplusManager.setRawPartition(null);
        // The capture's folders are relative, as on the device (where the working folder is /).
        FileTools.deleteRecursively(new File("data/oplus/psw"));
        // delete only removes empty folders, so the parents go last and are kept if anything else
        // is in them.
        new File("data/oplus").delete();
        new File("data").delete();
    }

    @Test
    public void errorLogsAreCollectedAndZippedForUpload() throws Exception {
        ServiceController<BadBatteryFeedBackService> service =
                Robolectric.buildService(BadBatteryFeedBackService.class).create().startCommand(0, 1);
        // Runs the start, which sets sys.opm.logpath and writes opmgetps to ctl.start, the init
        // property that starts a named service.
        shadowOf(Looper.getMainLooper()).idle();

        String logPath = SystemProperties.get("sys.opm.logpath");
        assertTrue(logPath, logPath.startsWith("data/oplus/psw/powermonitor/"));
        assertEquals("opmgetps", SystemProperties.get("ctl.start"));
        // The test writes a log file into that folder itself. The next 30 s of looper time let the
        // capture zip what it finds.
        TestDevice.write(logPath + "/dmesg.txt", "kernel log");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        File[] zips = new File("data/oplus/psw/dcs").listFiles();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().startsWith("POWER.BATTERYSTATS@bbc"));
        try (ZipFile zip = new ZipFile(zips[0])) {
            // Entry names are relative to the powermonitor folder: the log folder's own name, then
            // /dmesg.txt.
            String entry = logPath.substring("data/oplus/psw/powermonitor/".length()) + "/dmesg.txt";
            assertEquals("kernel log", new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes()));
        }
        assertFalse(new File(logPath).exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void chargeCyclesOfHalfTheCapacityAreCounted() throws Exception {
        // Each plug-in and plug-out pair gives a rise in capital. 85 - 20 = 65 and 60 - 10 = 50
        // count, but 85 - 40 = 45 does not. A cycle needs at least 50, and the count is 2.
        String log = "kernel-charger_plugin-begin\ncapital:20\nkernel-charger_plugin-end\n"
                + "kernel-charger_plugout-begin\ncapital:85\nkernel-charger_plugout-end\n"   // 65: counts
                + "kernel-charger_plugin-begin\ncapital:40\nkernel-charger_plugin-end\n"
                + "kernel-charger_plugout-begin\ncapital:85\nkernel-charger_plugout-end\n"   // 45: no
                + "kernel-charger_plugin-begin\ncapital:10\nkernel-charger_plugin-end\n"
                + "kernel-charger_plugout-begin\ncapital:60\nkernel-charger_plugout-end\n";  // 50: counts
        // Stores the log's length under 1022, next to the partition text itself.
        OplusManager.putCriticalData(1022, log.length());
        OplusManager.setRawPartition(log);
        BadBatteryCheckHelper check = new BadBatteryCheckHelper(app);
        // The helper is registered as the callback, and its config.reserved0 receives the count.
        OplusPowerMonitorService.getInstance(app).setBadBatteryCallback(check);

        ServiceController<BadBatteryLoopService> service =
                Robolectric.buildService(BadBatteryLoopService.class).create().startCommand(0, 1);
        // Up to 100 rounds of 20 ms sleep plus 100 ms of looper time, ending once the service has
        // stopped itself.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(log, new String(Files.readAllBytes(new File("/cache/critical_log.txt").toPath())));
        assertEquals(2, BadBatteryManager.readReserveData(app, -1046436));
        assertTrue(BadBatteryManager.hasEngErrFlag(app));
        assertEquals(2, check.config.reserved0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondPassStoresTheCyclesOfTheLogNotARunningTotal() throws Exception {
        // A single qualifying cycle, 85 - 20 = 65.
        String log = "kernel-charger_plugin-begin\ncapital:20\nkernel-charger_plugin-end\n"
                + "kernel-charger_plugout-begin\ncapital:85\nkernel-charger_plugout-end\n";
        OplusManager.putCriticalData(1022, log.length());
        OplusManager.setRawPartition(log);
        BadBatteryCheckHelper check = new BadBatteryCheckHelper(app);
        OplusPowerMonitorService.getInstance(app).setBadBatteryCallback(check);
        ServiceController<BadBatteryLoopService> service =
                Robolectric.buildService(BadBatteryLoopService.class).create();

        for (int pass = 1; pass <= 2; pass++) {
            // -1 is the test's not-yet-delivered mark. The poll below waits for the callback to
            // overwrite it.
            check.config.reserved0 = -1;
            service.startCommand(0, pass);
            for (int i = 0; i < 100 && check.config.reserved0 == -1; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Both passes read the same log and store 1, not 1 then 2.
            assertEquals(1, BadBatteryManager.readReserveData(app, -1046436));
            assertEquals(1, check.config.reserved0);
        }
    }
}
