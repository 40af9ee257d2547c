/*
 * Follows PowerStatsService from the start request the app makes at boot through each command
 * carried by its alarms. The service is built with the boot intent. fire() then finds an alarm by
 * its COMMAND extra, fires it, takes the resulting PowerStatsService start from the app's
 * started-service queue and delivers it through the controller with a new startId. The test checks
 * the files, preferences and re-armed alarms that each command leaves behind.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class CommandTest {
    private Application app;
    private ServiceController<PowerStatsService> controller;
    /**
     * Incremented before each delivery, so every command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        PsDevice.prepare(Duration.ofDays(10));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PsDevice.reset();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The alarm that starts the service with the command, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int command) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // An alarm whose intent has no COMMAND extra reads as 0 and never matches the commands
            // 1 to 6 used here.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("COMMAND", 0) == command) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm the way the system does: its intent starts the running service. */
    private void fire(int command) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(command);
        alarms().fireAlarm(alarm);
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!PowerStatsService.class.getName().equals(intent.getComponent().getClassName()));
        command(intent);
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Two seconds of passed time let the work the command queued complete before the test
        // checks its results.
        PsDevice.pass(controller.get(), Duration.ofSeconds(2));
    }

    private String[] snapshots() {
        String[] names = new File(app.getDataDir(), "powerdata/powerdata_snapshot_bin").list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void bootArmsTheAlarmsAndEachAlarmRunsItsCommand() throws Exception {
        File old = new File(app.getDataDir(), "powerdata/powerdata_snapshot_bin/old.bin");
        PsDevice.write(old.getPath(), "old");
        // the app's start asks for the service with its boot command
        Intent boot;
        do {
            boot = shadowOf(app).getNextStartedService();
        } while (!PowerStatsService.class.getName().equals(boot.getComponent().getClassName()));
        assertEquals(5, boot.getIntExtra("COMMAND", 0));
        controller = Robolectric.buildService(PowerStatsService.class, boot);
        controller.create();
        command(boot);
        // Boot moves the old snapshot out of the app's folder into the power_data folder under
        // /data/oplus/psw.
        assertFalse(old.exists());
        assertTrue(new File("/data/oplus/psw/powermonitor/power_data/powerdata_snapshot_bin/old.bin").exists());
        // Boot arms the alarms for commands 2, 6 and 4.
        assertNotNull(alarm(2));
        assertNotNull(alarm(6));
        assertNotNull(alarm(4));

        // the screen went off with nothing listening: the boot check starts the measurement
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        fire(4);
        // Command 4, run with the screen off, writes a snapshot tagged srf_80 and arms command 3.
        assertTrue(snapshots()[0], snapshots()[0].contains("[srf_80]"));
        assertNotNull(alarm(3));

        PsDevice.battery(78, 3900000);
        // Command 3 runs after the battery is set to level 78. It records a start-point battery
        // entry and a short screen-off consumption of 100.
        fire(3);
        assertNotNull(SharedPrefHelper.getString(app, "LongSrnOffDelayStartPointBatteryInfo", null));
        assertEquals(100, SharedPrefHelper.getLong(app, "ConsumeBcOnShortSrf", -1));

        alarms().getScheduledAlarms().clear();
        fire(6);
        // After running, command 6 leaves an alarm for command 6 scheduled again.
        assertNotNull(alarm(6));

        // a report untouched since day 2 of the 10, over the 3 days kept, in a live folder
        File expired = new File(app.getDataDir(), "powerdata/reports/old-report.txt");
        PsDevice.write(expired.getPath(), "report");
        expired.setLastModified(Duration.ofDays(2).toMillis());
        fire(2);
        // Polls for the deletion at most 100 times at 50 ms each, five seconds in all.
        for (int i = 0; i < 100 && expired.exists(); i++) {
            Thread.sleep(50); // the app deletes on a thread of its own
        }
        assertFalse(expired.exists());
        // Only the expired file is removed; the reports folder stays.
        assertTrue(expired.getParentFile().exists());
        assertNotNull(SharedPrefHelper.getString(app, "LastDailyCheckTime", null));
        // Command 2 records LastDailyCheckTime and re-arms its own alarm.
        assertNotNull(alarm(2));

        command(new Intent(app, PowerStatsService.class).putExtra("COMMAND", 1));
        // A direct command 1 adds the second snapshot in sorted order, tagged with the current
        // level 78.
        assertTrue(Arrays.toString(snapshots()), snapshots()[1].contains("[ud_78]"));
    }
}
