/*
 * Runs the feedback battery stats service end to end. A batterystats dump in a TempLog folder
 * holds a GPS kernel wakelock of over two hours, the screen is turned off and two hours of
 * main-looper time pass. The test then waits for a power monitor scene broadcast of type 34 and
 * for the NavigationScene preference to be set. tearDown removes the dump and its folder so no
 * later run finds them.
 */
package com.oplus.powermonitor.powerstats.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.oplus.powermonitor.FeedBackBatteryStatsService;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class NavigationSceneTest {
    /**
     * A fixed absolute folder, with a timestamp in its name, where the service is expected to find
     * the dump.
     */
    private static final File TEMP_LOG = new File("/data/oplus/psw/powermonitor/TempLog@2024_0101_0800");

    @After
    public void tearDown() {
        // The file is deleted first because File.delete leaves a directory in place while it still
        // holds anything.
        new File(TEMP_LOG, "batterystats.txt").delete();
        TEMP_LOG.delete();
    }

    @Test
    public void gpsHeldForHoursInTheLastTempLogIsReportedAsNavigation() throws Exception {
        TEMP_LOG.mkdirs();
        // Only the GPS line runs for hours (2h 10m 5s); the display wakelock of about 3 minutes is
        // a second, short entry beside it.
        Files.write(new File(TEMP_LOG, "batterystats.txt").toPath(), String.join("\n",
                "Statistics since last charge:",
                "  Kernel Wake lock PowerManagerService.Display: 3m 2s 1ms (4 times) realtime",
                "  Kernel Wake lock GPS: 2h 10m 5s 7ms (31 times) realtime").getBytes("UTF-8"));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(FeedBackBatteryStatsService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Two hours of looper time let any delayed work queued after screen-off fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        Intent scene = null;
        // The scene can arrive from another thread, so the recorded broadcasts are polled every 50
        // ms for up to about 5 seconds (100 × 50 ms).
        for (int i = 0; i < 100 && scene == null; i++) {
            Thread.sleep(50);
            scene = shadowOf(app).getBroadcastIntents().stream().filter(intent ->
                    "oplus.intent.action.POWER_MONITOR_SCENE".equals(intent.getAction())
                            && intent.getIntExtra("scene_type", 0) == 34).findFirst().orElse(null);
        }
        // If nothing matched, scene is still null and this fails with a NullPointerException
        // rather than an assertion message.
        assertEquals(34, scene.getIntExtra("scene_type", 0));
        assertTrue(SharedPrefHelper.getBoolean(app, "NavigationScene", false));
    }
}
