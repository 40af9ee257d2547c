/*
 * Checks the power-on reports: the sticky battery state posted before AppHost.boot is what the
 * service sees at startup. The sequence sends unplugged at 42 before boot, 41 unplugged after it,
 * then AC at 40 and 41, and expects one on-battery report at 42 and one first-charging report at
 * 40, so neither the second unplugged level nor the second AC level adds a report.
 */
package com.oplus.powermonitor.batterystatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.oplus.powermonitor.AppHost;

import lib.shared.stats.ReportSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnchargeTurnOnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int plugged, int level) {
        // Sticky, so a receiver registering later still gets the latest state, and the idle lets
        // any registered receiver run before the next step.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> levels(String id) {
        return ReportSender.SENT.stream().filter(r -> id.equals(r.eventId))
                .map(r -> r.data.get("batteryLevel")).collect(Collectors.toList());
    }

    @Test
    public void powerOnIsReportedOnceOnBatteryAndOnceCharging() {
        // Cleared first because SENT is static and may hold reports from earlier tests.
        ReportSender.SENT.clear();
        battery(0, 42);
        AppHost.boot();
        battery(0, 41);
        battery(BatteryManager.BATTERY_PLUGGED_AC, 40);
        battery(BatteryManager.BATTERY_PLUGGED_AC, 41);

        assertEquals(List.of("42"), levels("id_nocharging_turnon"));
        assertEquals(List.of("40"), levels("id_firstcharging_turnon"));
    }
}
