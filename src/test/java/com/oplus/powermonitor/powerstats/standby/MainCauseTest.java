/*
 * Exercises how StandbyReportManager picks the main cause. Each case clears the manager, adds one
 * DiasResult per diagnosis name with a single event type, and reads the first type of the judged
 * result. setUp resets the PolicyManager and StandbyReportManager singletons through reflection
 * and installs a fresh StandbyCurrentInfo, so no test inherits state from another. A last case
 * covers looking up a past result by its stop time.
 */
package com.oplus.powermonitor.powerstats.standby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.core.DiasResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** How the standby report picks the main cause among the diagnoses of one window. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class MainCauseTest {
    /**
     * The manager under test, rebuilt before each test.
     */
    private StandbyReportManager mReports;

    @Before
    public void setUp() {
        // Nulling the static instance makes getInstance build a new one, which init then binds to
        // this run's application.
        ReflectionHelpers.setStaticField(PolicyManager.class, "sPolice", null);
        PolicyManager.getInstance().init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(StandbyReportManager.class, "sInstance", null);
        mReports = StandbyReportManager.getsInstance();
        // A blank current-info object replaces whatever the new manager holds, so judging starts
        // from empty.
        ReflectionHelpers.setField(mReports, "mStandbyCurrentInfo", new StandbyCurrentInfo());
    }

    /** The main cause when each named diagnosis gave the type after it. */
    private int mainCause(Object... results) {
        // Clearing first keeps results from an earlier call in the same test out of this one.
        mReports.clear();
        // results alternates name and type, so the loop steps by two; an odd count would fail on
        // the missing type.
        for (int i = 0; i < results.length; i += 2) {
            DiasResult result = new DiasResult();
            result.eventTypes = new int[]{(Integer) results[i + 1]};
            mReports.addDiasResult((String) results[i], result);
        }
        return mReports.judgeMainReasonForPowerConsumption().getFirstType();
    }

    @Test
    public void wakelocksComeFirstThenWakeupsUnlessASubsystemSleptLittle() {
        // With all four, the app wakelock 180 wins over the kernel wakelock 190; without it, 190
        // wins; the subsystem 142 beats the wakeup 120, but a subsystem type of 0 leaves 120.
        assertEquals(180, mainCause("AppWakelockDiagnostics", 180, "KernelWakelockDiagnostics", 190,
                "KernelWakeupDiagnostics", 120, "SubsystemDiagnostics", 142));
        assertEquals(190, mainCause("KernelWakelockDiagnostics", 190, "KernelWakeupDiagnostics", 120,
                "SubsystemDiagnostics", 142));
        assertEquals(142, mainCause("KernelWakeupDiagnostics", 120, "SubsystemDiagnostics", 142));
        assertEquals(120, mainCause("KernelWakeupDiagnostics", 120, "SubsystemDiagnostics", 0));
    }

    @Test
    public void batteryModemAndNormalUseOverrideInThatOrder() {
        // The battery type 38 overrides a kernel wakelock.
        assertEquals(38, mainCause("KernelWakelockDiagnostics", 190, "BatteryDiagnostics", 38));
        // a modem-related cause is refined by the modem diagnosis
        assertEquals(1504, mainCause("SubsystemDiagnostics", 1410, "ModemPowerDiagnostics", 1504));
        // The modem type 1504 replaces a modem-related cause such as 1410, but not the wakelock
        // 190.
        assertEquals(190, mainCause("KernelWakelockDiagnostics", 190, "ModemPowerDiagnostics", 1504));
        // The display type -999 wins even over the battery override.
        assertEquals(-999, mainCause("KernelWakelockDiagnostics", 190, "BatteryDiagnostics", 38,
                "DisplayDiagnostics", -999));
        // The normal-use type 30 wins over an app wakelock.
        assertEquals(30, mainCause("AppWakelockDiagnostics", 180, "NormalPowerSceneDiagnostics", 30));
    }

    @Test
    public void theRecentHistoryResultIsOneThatEndedBeforeTheGivenTime() {
        DiasResult result = new DiasResult();
        result.stopTime = 5000;
        mReports.addDiasResult("StandbyDiagnostics", result);
        // A result that stopped at exactly the query time is not returned; it must have stopped
        // strictly before it, so 5001 finds it.
        assertNull(mReports.getRecentHistoryDiasResult("StandbyDiagnostics", 5000));
        assertSame(result, mReports.getRecentHistoryDiasResult("StandbyDiagnostics", 5001));
    }
}
