/*
 * Writes one snapshot through PowerDataHistory and drops an empty file with a newer modification
 * time next to it in the snapshot bin folder. It then expects getLastScreenOffPowerDataSnapshot to
 * still return the written snapshot, with its event time and battery metrics intact.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;

import com.oplus.powermonitor.powerstats.battery.BatteryInfoMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** What the power data files give back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class SnapshotFilesTest {

    @Test
    public void theScreenOffSnapshotIsFoundWhateverElseTheFolderHolds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PowerDataHistory history = new PowerDataHistory(null, app.getDataDir(), app);
        PowerDataSnapshot screenOff = new PowerDataSnapshot(app);
        screenOff.status = 8;
        screenOff.eventTime = SystemClock.elapsedRealtime();
        screenOff.batteryInfoMetrics = new BatteryInfoMetrics();
        screenOff.batteryInfoMetrics.totalBatteryFullTime = 5000;
        history.writeParcelToFile(screenOff, false);
        File stray = new File(history.getPowerDataSnapshotBinDir(), "copy-in-progress.tmp");
        PsDevice.write(stray.getPath(), "");
        // The stray file's mtime is one minute ahead, which makes it the newest entry in the
        // folder.
        stray.setLastModified(System.currentTimeMillis() + 60_000);

        // Moving the clock on a minute puts the snapshot's eventTime in the past when it is looked
        // up.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        PowerDataSnapshot found = history.getLastScreenOffPowerDataSnapshot(0);
        assertEquals(screenOff.eventTime, found.eventTime);
        // 5000 checks that the parcel round trip kept the nested battery metrics, not just the
        // top-level fields.
        assertEquals(5000, found.batteryInfoMetrics.totalBatteryFullTime);
    }
}
