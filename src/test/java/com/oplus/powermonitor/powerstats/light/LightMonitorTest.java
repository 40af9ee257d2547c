/*
 * Covers how the light monitor keeps torch time across a new process and how light metrics are
 * diffed. The first test records ten minutes of torch use with one monitor, then builds a second
 * on the same context and handler and expects readFromLocal to bring those minutes back into
 * update's output. The second test expects diff to subtract older from newer for both the torch
 * time and the red breathing-light time.
 */
package com.oplus.powermonitor.powerstats.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LightMonitorTest {

    @Test
    public void aNewProcessRestoresTheTorchTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager camera = app.getSystemService(CameraManager.class);
        // Registers camera 0 so setTorchMode on that id has a camera to act on.
        shadowOf(camera).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        Handler handler = new Handler(Looper.getMainLooper());
        LightMonitor killed = new LightMonitor(app, handler);
        killed.startMonitor();
        camera.setTorchMode("0", true);
        // Ten minutes of looper time pass with the torch on; this is the on-time the second
        // monitor must report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        camera.setTorchMode("0", false);
        shadowOf(Looper.getMainLooper()).idle();

        // The first monitor is never stopped; the second can only know the ten minutes from what
        // the first saved.
        LightMonitor restored = new LightMonitor(app, handler);
        restored.startMonitor();
        restored.readFromLocal();
        LightMetrics metrics = new LightMetrics();
        restored.update(metrics);
        // Ten minutes is 600000 ms.
        assertEquals(Duration.ofMinutes(10).toMillis(), metrics.flashLightOnTime);
    }

    @Test
    public void aDiffIsNewerMinusOlderForBreathLightsAsForTheTorch() {
        LightMetrics older = new LightMetrics();
        older.flashLightOnTime = 3000;
        older.breathLightStats.setRedLightTimeStamp(100);
        LightMetrics newer = new LightMetrics();
        newer.flashLightOnTime = 5000;
        newer.breathLightStats.setRedLightTimeStamp(120);

        // Torch time 3000 to 5000 gives 2000; the red timestamp 100 to 120 gives 20, which the
        // stats text prints first as RedLightTime(s).
        LightMetrics diff = newer.diff(older);
        assertEquals(2000, diff.flashLightOnTime);
        assertTrue(diff.breathLightStats.toString(),
                diff.breathLightStats.toString().startsWith("RedLightTime(s): 20\n"));
    }
}
