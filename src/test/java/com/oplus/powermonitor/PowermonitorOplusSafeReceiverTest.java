/*
 * Sends the app broadcasts the way other system parts do and checks how the receiver handles them:
 * it clears stored battery error data, starts the feedback service with a given action, and copies
 * a history folder to external storage. feedbackActionStartedBy clears earlier starts, sends the
 * broadcast to this package with a permission, runs the main looper, and returns the
 * service_action of the first start, asserting that this start is for the feedback service.
 * tearDown deletes the reserve data files and resets the config.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.engineer.OplusEngineerManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;

import com.oplus.powermonitor.badbattery.BadBatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PowermonitorOplusSafeReceiverTest {
    @After
    public void tearDown() {
        // Offsets from -1046528 to -1046404 in steps of 4, which include the three written by the
        // error test.
        for (int offset = -1046528; offset <= -1046404; offset += 4) {
            new File(OplusEngineerManager.DATA_DIR, offset + ".bin").delete();
        }
        TestConfig.reset();
    }

    @Test
    public void clearErrcodeClearsTheStoredBatteryError() {
        Application app = RuntimeEnvironment.getApplication();
        BadBatteryManager.writeReserveData(app, -1046528, 398067975);
        BadBatteryManager.writeReserveData(app, -1046508, 32770);
        BadBatteryManager.writeReserveData(app, -1046460, 400300176);
        BadBatteryManager.writeReserveHwErrFlag(app, true);
        BadBatteryManager.recordHwErrTime(app, "202405131200");
        // Set to 1 so that the final check shows the clear reset it to 0.
        SystemProperties.set("persist.sys.msgSend", "1");

        // The clear request travels as the extra string on the error-code action.
        app.sendBroadcast(new Intent("oplus.intent.action.ACTION_ERR_CODE").putExtra("extra", "clear_errcode"));
        shadowOf(Looper.getMainLooper()).idle();

        // After the clear, the critical code reads -1, both flag reads report false, and the
        // recorded time is empty.
        assertEquals(-1, BadBatteryManager.readCriticalErrCode(app));
        assertFalse(BadBatteryManager.hasHwErrFlag(app));
        assertFalse(BadBatteryManager.readReserveHwErrFlag(app));
        assertEquals("", BadBatteryManager.getHwErrHappenTime(app));
        assertEquals("success", SystemProperties.get("sys.clear_errcode"));
        assertEquals("0", SystemProperties.get("persist.sys.msgSend"));
    }

    /** Sends the broadcast to the app and answers the action of the feedback service it starts. */
    private static String feedbackActionStartedBy(Intent broadcast, String permission) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // setPackage aims the broadcast at this app only, and receivers must hold the given
        // permission to get it.
        app.sendBroadcast(broadcast.setPackage(app.getPackageName()), permission);
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FeedBackBatteryStatsService.class.getName(), start.getComponent().getClassName());
        return start.getStringExtra("service_action");
    }

    @Test
    public void presentStatsRequestStartsTheStatsDump() {
        // An empty config is enough for this action.
        TestConfig.serve("");
        // Sent as BatteryStatsParser2 sends it when it needs a fresh log.
        assertEquals("dumppresentstats", feedbackActionStartedBy(
                new Intent("oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED"),
                "com.oplus.powermonitor.permission.POWER_MONITOR"));
    }

    @Test
    public void standbySaveLogStartsTheLogCapture() {
        // The served config allows Android log capture for this case.
        TestConfig.serve("<CanGetAndroidLog>true</CanGetAndroidLog>");
        // Sent as CustomLogManagerService sends it for the screen-off long log.
        assertEquals("savelog", feedbackActionStartedBy(
                new Intent("oplus.intent.action.ACTION_OPLUS_STANDBY_SAVE_LOG")
                        .putExtra("reason", 0).putExtra("extraInfo", "screen_off_long_log"),
                "oplus.permission.OPLUS_COMPONENT_SAFE"));
    }

    @Test
    public void historyToSdCopiesTheNamedFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File history = new File("/data/oplus/psw/battery_history");
        TestConfig.write(history + "/day1/history.txt", "level 80");
        // save_to_path is relative, and the copy is expected under the external storage directory.
        File target = new File(Environment.getExternalStorageDirectory(), "history_copy");
        try {
            app.sendBroadcast(new Intent("oplus.intent.action.ACTION_OPLUS_SAVE_BATTERY_HISTORY_TO_SD")
                    .putExtra("save_path", history.getPath()).putExtra("save_to_path", "history_copy")
                    .setPackage(app.getPackageName()), "oplus.permission.OPLUS_COMPONENT_SAFE");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("level 80", new String(Files.readAllBytes(new File(target, "day1/history.txt").toPath())));
        } finally {
            // Both trees are removed even if the check fails, so a later run never finds an old
            // copy.
            TestConfig.delete(history);
            TestConfig.delete(target);
        }
    }
}
