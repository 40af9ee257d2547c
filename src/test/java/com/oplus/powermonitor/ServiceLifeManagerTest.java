/*
 * Checks when ServiceLifeManager kills the process as tags are acquired and released. setUp resets
 * its static singleton, its count, its deadline (600000 ms, 10 minutes) and the record of killed
 * processes, because these outlive a test. killedAfter advances the main looper's clock by the
 * given time and reports whether this process was killed.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifeManagerTest {
    private ServiceLifeManager manager;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ServiceLifeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ServiceLifeManager.class, "activeCount", 0);
        ReflectionHelpers.setStaticField(ServiceLifeManager.class, "deadline", 600000L);
        ShadowProcess.clearKilledProcesses();
        manager = ServiceLifeManager.getInstance();
    }

    private static boolean killedAfter(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void processEndsAMinuteAfterTheLastHolderLeaves() {
        // Two holders: releasing one leaves one, so nothing is killed even after 2 minutes.
        manager.acquire("PowerStatsService", false);
        manager.acquire("OidtHandler", false);
        manager.release("PowerStatsService");
        assertFalse(killedAfter(Duration.ofMinutes(2)));
        manager.release("OidtHandler");
        // The kill comes exactly 60 s after the last release: not at 59 s, but at 60.
        assertFalse(killedAfter(Duration.ofSeconds(59)));
        assertTrue(killedAfter(Duration.ofSeconds(1)));
    }

    @Test
    public void reacquiringATagRestartsItsAutoRelease() {
        // A one-hour deadline keeps the boot window open past the 36 minutes this test runs (15 +
        // 19 + 2).
        manager.setDeadline(3600_000L);
        manager.acquire("OidtHandler", true);
        assertFalse(killedAfter(Duration.ofMinutes(15)));
        manager.acquire("OidtHandler", true);
        // The first acquire's release (at 20 min) no longer comes; the second one's does, at 35.
        assertFalse(killedAfter(Duration.ofMinutes(19)));
        assertTrue(killedAfter(Duration.ofMinutes(2)));
    }

    @Test
    public void noKillOutsideTheBootWindow() {
        manager.acquire("OidtHandler", false);
        // Eleven minutes passes the 10-minute deadline set in setUp, so the last release after it
        // ends nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        manager.release("OidtHandler");
        assertFalse(killedAfter(Duration.ofMinutes(2)));
    }
}
