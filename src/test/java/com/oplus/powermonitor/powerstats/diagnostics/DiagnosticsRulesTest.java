/*
 * Builds one-hour PowerDataSnapshot deltas by hand and feeds them to each diagnosis class,
 * checking which issue type it returns just below and just above its threshold. delta() supplies
 * empty metrics over a window from 4 h to 5 h in which uptime moved as far as elapsed time.
 * wakeups(), alarms() and sleep() each add one kind of data. The multi-subsystem case instead goes
 * through PolicyManager, shared preferences and a SubSystemSleepMonitor fed by battery-level
 * drains.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.app.KernelWakeupInfo;
import com.oplus.powermonitor.PowerLogTemplateManager;
import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.appwakeup.AppAlarmMetrics;
import com.oplus.powermonitor.powerstats.appwakeup.WakeupAlarmSummary;
import com.oplus.powermonitor.powerstats.display.DisplayStateMetrics;
import com.oplus.powermonitor.powerstats.kernelwakelock.KernelWakelockMetrics;
import com.oplus.powermonitor.powerstats.kernelwakeup.KernelWakeupMetrics;
import com.oplus.powermonitor.powerstats.kernelwakeup.WakeUpReasonManager;
import com.oplus.powermonitor.powerstats.subsystem.PowerStateSubsystemSleepState;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemMetrics;
import com.oplus.powermonitor.powerstats.subsystem.SubSystemSleepMonitor;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** The thresholds and branches by which each diagnosis names an issue for a measured hour. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class DiagnosticsRulesTest {
    private static final long HOUR = 3_600_000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton is nulled and initialised again with the app, so each test starts from a
        // fresh instance.
        ReflectionHelpers.setStaticField(WakeUpReasonManager.class, "mInstance", null);
        WakeUpReasonManager.getInstance().init(app);
    }

    /** A one-hour delta in which the AP never suspended, as the test clock has it. */
    private PowerDataSnapshot delta() {
        PowerDataSnapshot snapshot = new PowerDataSnapshot(app);
        // eventUptime - baseUpTime equals eventTime - baseTime, both 3,600,000 ms; the
        // system-suspend test shrinks only the uptime span to vary that.
        snapshot.eventTime = snapshot.eventUptime = snapshot.eventWallTime = 5 * HOUR;
        snapshot.baseTime = snapshot.baseUpTime = 4 * HOUR;
        snapshot.status = 8;
        // Every metrics object starts empty, so a diagnosis sees only what a test adds.
        snapshot.kernelWakupMetrics = new KernelWakeupMetrics();
        snapshot.kernelWakelockMetrics = new KernelWakelockMetrics();
        snapshot.appAlarmMetrics = new AppAlarmMetrics();
        snapshot.displayStateMetrics = new DisplayStateMetrics();
        snapshot.subSystemMetrics = new SubSystemMetrics();
        return snapshot;
    }

    private PowerDataSnapshot wakeups(String name, long count) {
        PowerDataSnapshot snapshot = delta();
        KernelWakeupInfo info = new KernelWakeupInfo();
        info.name = name;
        info.count = count;
        snapshot.kernelWakupMetrics.wakeupInfoList = new ArrayList<>(Arrays.asList(info));
        // sort() runs after the list is replaced, and the tests call it again after changing
        // values, before any diagnosis reads the metrics.
        snapshot.kernelWakupMetrics.sort();
        return snapshot;
    }

    private static WakeupAlarmSummary alarms(PowerDataSnapshot snapshot, int count) {
        WakeupAlarmSummary summary = new WakeupAlarmSummary();
        summary.name = "com.example.chat";
        summary.count = count;
        // Appended to the snapshot's existing list and returned, so a test can change its count in
        // place.
        snapshot.appAlarmMetrics.wakeupAlarmSummaryList.add(summary);
        return summary;
    }

    @Test
    public void kernelWakeupsAboveTwentyAnHourAreNamedByTheirReasonType() {
        KernelWakeupDiagnostics diagnostics = new KernelWakeupDiagnostics("KernelWakeupDiagnostics", 80);
        // With one kernel wakeup source in the hour, 19 wakeups give no type and 21 give 120, so
        // the cut lies above 20 per hour. The names qcom,smp2p-modem, cnss_wlan and gpio_key map
        // to 120, 110 and 999.
        assertFalse(diagnostics.diagnosis(wakeups("qcom,smp2p-modem", 19)).hasValidType());
        assertEquals(120, diagnostics.diagnosis(wakeups("qcom,smp2p-modem", 21)).getFirstType());
        assertEquals(110, diagnostics.diagnosis(wakeups("cnss_wlan", 30)).getFirstType());
        assertEquals(999, diagnostics.diagnosis(wakeups("gpio_key", 30)).getFirstType());
        // rtc wakeups are the kernel's own when the apps' alarms explain less than half of them
        PowerDataSnapshot rtc = wakeups("alarmtimer", 30);
        // Worked numbers: 10 app alarms against 30 alarmtimer wakeups cover a third of them,
        // giving 170. Raising the alarm count to 20 covers two thirds, giving 130.
        WakeupAlarmSummary summary = alarms(rtc, 10);
        assertEquals(170, diagnostics.diagnosis(rtc).getFirstType());
        summary.count = 20;
        assertEquals(130, diagnostics.diagnosis(rtc).getFirstType());
    }

    @Test
    public void aKernelWakelockHeldOverHalfTheAwakeTimeIsNamedUnlessItIsTheDisplay() {
        KernelWakelockDiagnostics diagnostics = new KernelWakelockDiagnostics("KernelWakelockDiagnostics", 90);
        PowerDataSnapshot snapshot = delta();
        KernelWakeLockInfo info = new KernelWakeLockInfo();
        info.name = "qcom_rx_wakelock";
        snapshot.kernelWakelockMetrics.wakeLockInfoList = new ArrayList<>(Arrays.asList(info));
        // The awake time is the full hour, so half is 1,800,000 ms; 1,799,000 ms gives no type (0)
        // and 1,801,000 ms gives 190.
        long[] times = {HOUR / 2 - 1000, HOUR / 2 + 1000};
        int[] expected = {0, 190};
        for (int i = 0; i < times.length; i++) {
            info.totalTime = times[i];
            snapshot.kernelWakelockMetrics.sort();
            assertEquals(expected[i], diagnostics.diagnosis(snapshot).getFirstType());
        }
        // Same list, renamed: even at 95% of the hour, 3,420,000 ms, PowerManagerService.Display
        // gives no type.
        info.name = "PowerManagerService.Display";
        info.totalTime = HOUR * 95 / 100;
        snapshot.kernelWakelockMetrics.sort();
        assertFalse(diagnostics.diagnosis(snapshot).hasValidType());
    }

    @Test
    public void systemSuspendWithoutSuspendStatsGivesNoResult() {
        SystemSuspendDiagnostics diagnostics = new SystemSuspendDiagnostics("SystemSuspendDiagnostics", 59);
        PowerDataSnapshot snapshot = delta();
        // Uptime now covers half the window, but with no suspend statistics in the snapshot the
        // diagnosis returns null rather than an empty result.
        snapshot.eventUptime = snapshot.baseUpTime + HOUR / 2; // the AP slept half the hour
        assertNull(diagnostics.diagnosis(snapshot));
    }

    @Test
    public void appAlarmsMoreThanTwentyAnHourAreNamed() {
        AppWakeupDiagnostics diagnostics = new AppWakeupDiagnostics("AppWakeupDiagnostics", 60);
        PowerDataSnapshot snapshot = delta();
        WakeupAlarmSummary summary = alarms(snapshot, 20);
        // 20 alarms in the hour give no type and 21 give 130, so the limit is more than 20.
        assertFalse(diagnostics.diagnosis(snapshot).hasValidType());
        summary.count = 21;
        assertEquals(130, diagnostics.diagnosis(snapshot).getFirstType());
    }

    @Test
    public void displayOnOverATenthOfTheWindowMeansNormalUse() {
        DisplayDiagnostics diagnostics = new DisplayDiagnostics(app, "DisplayDiagnostics", 100);
        PowerDataSnapshot snapshot = delta();
        snapshot.displayStateMetrics.totalDisplayOffTime = HOUR * 9 / 10;
        snapshot.displayStateMetrics.totalDisplayOnTime = HOUR / 10;
        // 360,000 ms of display-on, exactly a tenth of the hour, gives no type; 420,000 ms gives
        // -999.
        assertFalse(diagnostics.diagnosis(snapshot).hasValidType());
        snapshot.displayStateMetrics.totalDisplayOnTime = HOUR / 10 + 60_000;
        assertEquals(-999, diagnostics.diagnosis(snapshot).getFirstType());
    }

    private static PowerStateSubsystemSleepState sleep(String name, double percent) {
        PowerStateSubsystemSleepState state = new PowerStateSubsystemSleepState();
        state.name = name;
        // Residency is the given percent of one hour, truncated to whole ms; 85% gives 3,060,000
        // ms.
        state.residencyInMsecSinceBoot = (long) (HOUR * percent / 100);
        return state;
    }

    @Test
    public void subsystemsSleepingLittleAreNamed() {
        SubsystemDiagnostics diagnostics = new SubsystemDiagnostics("SubsystemDiagnostics", 10);
        PowerDataSnapshot snapshot = delta();
        snapshot.subSystemMetrics.powerStateSubsystemSleepStateList = new ArrayList<>(Arrays.asList(
                sleep("APSS", 85), sleep("MPSS", 25), sleep("ADSP", 75)));
        // APSS 85%, MPSS 25% and ADSP 75% give the single event string [1410_142]. Raising MPSS to
        // 90% and ADSP to 76% clears every type.
        assertEquals("[1410_142]", diagnostics.diagnosis(snapshot).getEventTypesStr());
        snapshot.subSystemMetrics.powerStateSubsystemSleepStateList = new ArrayList<>(Arrays.asList(
                sleep("APSS", 85), sleep("MPSS", 90), sleep("ADSP", 76)));
        assertFalse(diagnostics.diagnosis(snapshot).hasValidType());
    }

    /** Whether the configured multi-subsystem rules match three battery levels with ADSP asleep 40%. */
    private boolean multiSubsystemRulesMatch(String rules) {
        // Both singletons are nulled and PolicyManager is initialised again, so each call starts
        // from a new policy.
        ReflectionHelpers.setStaticField(PolicyManager.class, "sPolice", null);
        ReflectionHelpers.setStaticField(PowerLogTemplateManager.class, "instance", null);
        PolicyManager.getInstance().init(app);
        // The rules go into shared preferences before the monitor and the diagnosis are built.
        SharedPrefHelper.putString(app, "MutiSubsystemMatchRules", rules);
        SubSystemSleepMonitor monitor = new SubSystemSleepMonitor(app);
        // Four drains, at levels 80, 79, 78 and 77, with event times of 1 h, 2 h, 3 h and 4 h.
        // ADSP's cumulative residency grows 1,440,000 ms each step, 40% of every hour, up to
        // 5,760,000 ms at level 77.
        for (int level = 80; level >= 77; level--) {
            SubSystemMetrics metrics = new SubSystemMetrics();
            metrics.eventTime = (81 - level) * HOUR;
            metrics.powerStateSubsystemSleepStateList.add(sleep("ADSP", 40 * (81 - level)));
            monitor.onBatteryLevelDrain(level, metrics);
        }
        MultiSubsystemDiagnostics diagnostics = new MultiSubsystemDiagnostics(app, "MultiSubsystemDiagnostics", monitor);
        // The diagnosis window runs from 0 to 10 h and so covers every drain above.
        diagnostics.diagnosis(0, 10 * HOUR);
        return diagnostics.isMatchAbnormalRule();
    }

    /**
     * Rules are separated by '#'. In the second call, the first rule has only three fields and the
     * second, ADSP:2:50:0, is complete, and a match is expected with ADSP asleep 40% of each hour.
     */
    @Test
    public void multiSubsystemRulesThatDoNotParseAreSkipped() {
        // a threshold that is not a number installs no rule
        assertFalse(multiSubsystemRulesMatch("ADSP:2:half:0"));
        // a rule with no usable item does not stop the rules after it
        assertTrue(multiSubsystemRulesMatch("ADSP:2:50#ADSP:2:50:0"));
    }
}
