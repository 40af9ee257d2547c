package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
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
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        for (int offset = -1046528; offset <= -1046404; offset += 4) {
            new File(OplusEngineerManager.DATA_DIR, offset + ".bin").delete();
        }
        TestConfig.reset();
    }

    private void send(Intent intent, String permission) {
        app.sendBroadcast(intent, permission);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearErrcodeClearsTheErrorWords() {
        BadBatteryManager.writeReserveData(app, -1046528, 398067975);
        BadBatteryManager.writeReserveData(app, -1046508, 0x8003);

        send(new Intent("oplus.intent.action.ACTION_ERR_CODE").putExtra("extra", "clear_errcode"),
                "oplus.permission.OPLUS_COMPONENT_SAFE");

        assertEquals(0, BadBatteryManager.readReserveData(app, -1046528));
        assertEquals(-1, BadBatteryManager.readCriticalErrCode(app));
        assertEquals("success", SystemProperties.get("sys.clear_errcode"));
        assertEquals("-1", SystemProperties.get("persist.sys.errmsg"));
    }

    @Test
    public void presentStatsRequestStartsTheStatsDump() {
        TestConfig.serve("");
        shadowOf(app).clearStartedServices();

        // Sent as BatteryStatsParser2 sends it when it needs a fresh log.
        send(new Intent("oplus.intent.action.ACTION_OPLUS_PRESENT_BATTERY_STATS_SAVED").setPackage(app.getPackageName()),
                "com.oplus.powermonitor.permission.POWER_MONITOR");

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FeedBackBatteryStatsService.class.getName(), start.getComponent().getClassName());
        assertEquals("dumppresentstats", start.getStringExtra("service_action"));
    }
}
