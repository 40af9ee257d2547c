/*
 * Runs PowerStatsService's dump commands against a service created after PsDevice.prepare. Each
 * command's text output and the files it leaves under the app's powerdata folder are checked:
 * help, snapshots taken with -g, a diff of two snapshots, a diagnosis of the written delta, the
 * file listing, settings changes and reset.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class DumpTest {
    private Application app;
    private PowerStatsService service;

    @Before
    public void setUp() throws Exception {
        PsDevice.prepare(Duration.ofMinutes(11));
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PowerStatsService.class).create().get();
    }

    @After
    public void tearDown() {
        PsDevice.reset();
    }

    private String dump(String... args) {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out, true), args);
        // A second of passed time lets work started by the command finish before its output and
        // files are read.
        PsDevice.pass(service, Duration.ofSeconds(1));
        return out.toString();
    }

    private String[] files(String dir) {
        String[] names = new File(app.getDataDir(), "powerdata/" + dir).list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void dumpCommandsSnapshotDiffDiagnoseAndReset() {
        assertTrue(dump("-h").contains("diff_data <a.bin> <b.bin>"));
        assertTrue(dump("print_report").endsWith("no report\n"));
        dump("-g");
        PsDevice.pass(service, Duration.ofHours(1));
        PsDevice.battery(75, 3800000);
        // The second snapshot is taken an hour later, after a fall to level 75 with the counter at
        // 3,800,000 uAh.
        dump("-g");
        String bin = new File(app.getDataDir(), "powerdata/powerdata_snapshot_bin").getPath() + "/";
        String[] snapshots = files("powerdata_snapshot_bin");

        String diff = dump("diff_data", bin + snapshots[0], bin + snapshots[1]);
        assertTrue(diff.contains("battery consume: 200mah"));
        // The diff writes a delta file; the first one by sorted name is diagnosed next.
        String[] deltas = files("powerdata_delta");
        String delta = new File(app.getDataDir(), "powerdata/powerdata_delta/" + deltas[0]).getPath();
        String dias = dump("dias=" + delta);
        // The report path is whatever follows the 13-character prefix "report path: ", up to the
        // end of the output.
        String report = dias.substring(dias.indexOf("report path: ") + 13).trim();
        assertTrue(report, new File(report).exists());
        assertTrue(dump("-l").contains("totalFileCounts: 7"));

        assertTrue(dump("set", "maxFileLimit=500").contains("maxFileLimit 500"));
        assertTrue(dump("print_config").contains("MaxHistoryFilesCount:500"));
        // reset removes the snapshot folder itself, not only the files inside it.
        dump("reset");
        assertFalse(new File(app.getDataDir(), "powerdata/powerdata_snapshot_bin").exists());
    }

    @Test
    public void setSubsystemWarningThresholdSetsThatThreshold() {
        dump("set", "SubsystemWarningCurrentThreshold=75");
        assertEquals(75.0, PolicyManager.getInstance().getSubsystemWarningCurrentThreshold(), 0);
        // The battery level jump threshold keeps its 2500, so the set command changed only the key
        // it named.
        assertEquals(2500.0, PolicyManager.getInstance().getBatteryLevelJumpCurrentThreshold(), 0);
    }
}
