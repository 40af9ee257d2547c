package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.engineer.OplusEngineerManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.oplus.powermonitor.badbattery.BadBatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PowermonitorOplusSafeReceiverTest {
    @After
    public void tearDown() {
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
        SystemProperties.set("persist.sys.msgSend", "1");

        app.sendBroadcast(new Intent("oplus.intent.action.ACTION_ERR_CODE").putExtra("extra", "clear_errcode"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, BadBatteryManager.readCriticalErrCode(app));
        assertFalse(BadBatteryManager.hasHwErrFlag(app));
        assertFalse(BadBatteryManager.readReserveHwErrFlag(app));
        assertEquals("", BadBatteryManager.getHwErrHappenTime(app));
        assertEquals("success", SystemProperties.get("sys.clear_errcode"));
        assertEquals("0", SystemProperties.get("persist.sys.msgSend"));
    }

    @Test
    public void presentStatsRequestStartsTheStatsDump() {
        Application app = RuntimeEnvironment.getApplication();
        TestConfig.serve("");
        shadowOf(app).clearStartedServices();

        // Sent as BatteryStatsParser2 sends it when it needs a fresh log.
        app.sendBroadcast(new Intent("oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED")
                .setPackage(app.getPackageName()), "com.oplus.powermonitor.permission.POWER_MONITOR");
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FeedBackBatteryStatsService.class.getName(), start.getComponent().getClassName());
        assertEquals("dumppresentstats", start.getStringExtra("service_action"));
    }
}
