/*
 * Runs PowerStatsService through battery level step broadcasts while the screen is off and checks
 * what it keeps. setUp loads a rom-update config whose event 1502 template carries RULE. Each step
 * advances time through PsDevice, moves the subsystem sleep counters on and then broadcasts the
 * new level. The tests read the written report, the standby save-log broadcast, the custom-log
 * service start or the monitor's dump.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.powermonitor.customlog.CustomLogManagerService;
import com.oplus.romupdate.RomUpdateProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import vendor.oplus.hardware.rpmh.PowerStateSubsystemSleepState;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class BatteryDrainTest {
    /**
     * Placed in the template's RpmConstraints; the first test expects it to match the sleep shares
     * that subsystems() produces by the third step.
     */
    private static final String RULE = "APSS:2:90:1,MPSS:2:50:0";
    private Application app;
    private PowerStatsService service;
    /**
     * Running sleep totals in ms handed to the rpmh HAL, plus the clock time they were last
     * advanced to.
     */
    private long apss;
    private long mpss;
    private long lastTime;

    @Before
    public void setUp() throws Exception {
        PsDevice.reset();
        app = RuntimeEnvironment.getApplication();
        PsDevice.write(PsDevice.ODM_CONFIG, PsDevice.configXml("PowerMonitorVersion", 300));
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
        ContentValues row = new ContentValues();
        row.put("filtername", "sys_powermonitor_config");
        row.put("version", 1);
        row.put("xml", "<config><PowerLogTemplateList><PowerLogTemplate eventId=\"1502\""
                + " logType=\"1\" duration=\"300\" enabled=\"true\" force=\"false\" channel=\"1\""
                + " taskPriority=\"1\" interval=\"0\" reuseOlcLog=\"false\"><RpmConstraints>" + RULE
                + "</RpmConstraints></PowerLogTemplate></PowerLogTemplateList></config>");
        // The row goes into the rom-update provider's update_list table, from which the 1502
        // template reaches the service.
        app.getContentResolver().insert(Uri.parse("content://com.oplus.romupdate.provider.db/update_list"), row);
        PsDevice.battery(80, 4000000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
    }

    @After
    public void tearDown() {
        PsDevice.reset();
    }

    /** The AP sleeps 95% of the time since the last call and the modem 20%. */
    private void subsystems() {
        long now = SystemClock.elapsedRealtime();
        // Integer ms arithmetic: 70 minutes (4,200,000 ms) adds 3,990,000 to the AP total and
        // 840,000 to the modem total.
        apss += (now - lastTime) * 95 / 100;
        mpss += (now - lastTime) * 20 / 100;
        lastTime = now;
        PsDevice.rpmh.setStates(new PowerStateSubsystemSleepState("APSS", 1, apss),
                new PowerStateSubsystemSleepState("MPSS", 1, mpss));
    }

    /** The system's battery level step broadcast, after the given time. */
    private void levelDrop(Duration after, int level, int chargeCounterUah) {
        PsDevice.pass(service, after);
        // The counters are refreshed after the time passes and before the broadcast, so the
        // service sees sleep totals up to the moment of the step.
        subsystems();
        PsDevice.battery(level, chargeCounterUah);
        Bundle event = new Bundle();
        event.putInt(BatteryManager.EXTRA_LEVEL, level);
        event.putInt(BatteryManager.EXTRA_CHARGE_COUNTER, chargeCounterUah);
        // The step arrives as a one-element EXTRA_EVENTS list whose bundle holds the level and the
        // charge counter.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LEVEL_CHANGED)
                .putParcelableArrayListExtra(BatteryManager.EXTRA_EVENTS, new ArrayList<>(Arrays.asList(event))));
        // The 11 s pass lets the service finish handling this step before the next one arrives.
        PsDevice.pass(service, Duration.ofSeconds(11));
    }

    @Test
    public void levelStepsWhileScreenOffAreDiagnosedAndMatchTheSubsystemRule() {
        KernelWakeLockInfo wakelock = new KernelWakeLockInfo();
        wakelock.name = "qcom_rx_wakelock";
        PsDevice.powerMonitor.setWakeLockStats(new KernelWakeLockInfo[]{wakelock});
        lastTime = SystemClock.elapsedRealtime();
        subsystems();
        // the service's start work (it looks at the screen) is done before the screen goes off
        service = PsDevice.startThenScreenOff(Duration.ZERO);
        // Raised only after the service has started, so the wakelock's time grows inside the
        // measured period.
        wakelock.totalTime = 3_000_000;
        PsDevice.powerMonitor.setWakeLockStats(new KernelWakeLockInfo[]{wakelock});

        // The first drop is 100,000 uAh over 70 minutes; each later drop is 50,000 uAh over 20
        // minutes.
        levelDrop(Duration.ofMinutes(70), 79, 3900000);
        levelDrop(Duration.ofMinutes(20), 78, 3850000);
        levelDrop(Duration.ofMinutes(20), 77, 3800000);

        String[] reports = new File(app.getDataDir(), "powerdata/reports").list();
        Arrays.sort(reports);
        // 100,000 uAh over 70 minutes is 100 mAh over 1.17 h, about 85.7 mA, written as 85ma. The
        // trailing 190 matches the save-log reason checked below.
        assertTrue(reports[0], reports[0].contains("[bl_1]-[1.17h]-[85ma]-[pdst]-[190]"));
        Intent saveLog = shadowOf(app).getBroadcastIntents().stream().filter(intent ->
                "oplus.intent.action.ACTION_OPLUS_STANDBY_SAVE_LOG".equals(intent.getAction()))
                .findFirst().get();
        assertEquals(190, saveLog.getIntExtra("reason", 0));
        // the third step gives two level periods with the AP asleep and the modem awake
        Intent customLog = shadowOf(app).getNextStartedService();
        // Skips the other started services until the CustomLogManagerService start is reached.
        while (!CustomLogManagerService.class.getName().equals(customLog.getComponent().getClassName())) {
            customLog = shadowOf(app).getNextStartedService();
        }
        // The custom log's name carries the event id 1502 of the template loaded in setUp.
        assertTrue(customLog.getStringExtra("name").startsWith("PowerMonitor_1502@"));
    }

    @Test
    public void aRepeatedLevelEventStoresNoSecondStep() {
        lastTime = SystemClock.elapsedRealtime();
        service = PsDevice.startThenScreenOff(Duration.ZERO);

        levelDrop(Duration.ofMinutes(20), 79, 3900000);
        // Same level and charge counter as the step before, one minute later.
        levelDrop(Duration.ofMinutes(1), 79, 3900000);   // the system repeats the same level

        // the monitor's dump lists the level-79 step once
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out, true), new String[]{"call", "dumpMonitor"});
        // Splitting with limit -1 keeps trailing empty strings, so a length of 2 means exactly one
        // occurrence of ui_level:79, even at the very end of the dump.
        assertEquals(out.toString(), 2, out.toString().split("ui_level:79,", -1).length);
    }
}
