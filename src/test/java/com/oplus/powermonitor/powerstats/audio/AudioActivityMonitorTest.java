/*
 * Gives an AudioActivityMonitor the looper of its own started HandlerThread, starts it, advances
 * the clock five minutes and idles only that looper. The dump showing one audio check shows the
 * check was scheduled on the given looper, since no other looper is idled. The thread is quit at
 * the end.
 */
package com.oplus.powermonitor.powerstats.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityMonitorTest {

    @Test
    public void checksRunOnTheLooperTheMonitorWasGiven() {
        HandlerThread work = new HandlerThread("standby_monitor");
        work.start();
        AudioActivityMonitor monitor = new AudioActivityMonitor(RuntimeEnvironment.getApplication(), work.getLooper());
        monitor.startMonitor();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        shadowOf(work.getLooper()).idle();
        StringWriter out = new StringWriter();
        monitor.dump(new PrintWriter(out, true));
        assertTrue(out.toString(), out.toString().contains("mPerformAudioCheckCount:1"));
        work.quit();
    }
}
