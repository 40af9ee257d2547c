/*
 * Checks that booting the app sends refresh rate 3 to the binder registered as SurfaceFlinger. It
 * then checks that the daily RTC_WAKEUP alarm for SaveStatsReceiver fires at hour 18 and sends the
 * rate again. The binder is added through ShadowAddedServices, so the service's lookup of that
 * name finds it. tearDown empties that registry and nulls the static sf, so no test starts with a
 * binder left by another.
 */
package com.oplus.powermonitor.alarmevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ServiceManager;

import com.oplus.powermonitor.AppHost;
import com.oplus.powermonitor.ShadowAddedServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAddedServices.class)
public class SaveDisplayStatsServiceTest {

    /** Stand-in for SurfaceFlinger: keeps the refresh rates sent with transaction 21007. */
    static class SurfaceFlinger extends Binder {
        /**
         * A copy-on-write list, because the rate can be added on another thread while the test
         * reads its size.
         */
        final List<Integer> rates = new CopyOnWriteArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Any other transaction code returns false, which Binder treats as not handled, so
            // only 21007 adds an entry.
            if (code != 21007) {
                return false;
            }
            // The interface token precedes the rate in the parcel and must be read first.
            // enforceInterface throws if the token differs.
            data.enforceInterface("android.ui.ISurfaceComposer");
            rates.add(data.readInt());
            return true;
        }
    }

    @After
    public void tearDown() {
        ShadowAddedServices.clear();
        SaveDisplayStatsService.sf = null;
    }

    /**
     * Polls at most 100 times at 20 ms, about 2 s, and returns quietly on timeout. The assertion
     * after it then reports the shortfall.
     */
    private static void waitFor(List<Integer> rates, int count) throws InterruptedException {
        for (int i = 0; i < 100 && rates.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startAndDailyAlarmSendTheRefreshRateToSurfaceFlinger() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SaveDisplayStatsService.sf = null;
        SurfaceFlinger flinger = new SurfaceFlinger();
        ServiceManager.addService("SurfaceFlinger", flinger);

        AppHost.boot();
        waitFor(flinger.rates, 1);
        assertEquals(List.of(3), flinger.rates);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Picks the first alarm whose PendingIntent targets SaveStatsReceiver. Alarms without an
        // operation are skipped, and get() fails the test if none matches.
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && new ComponentName(app, SaveStatsReceiver.class)
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent()))
                .findFirst().get();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        // The trigger is the next hour-18 occurrence, so it lies no more than one day ahead.
        assertTrue(daily.getTriggerAtMs() - System.currentTimeMillis() <= 24 * 3600_000L);

        alarms.fireAlarm(daily);
        // Idling delivers the fired alarm's broadcast, and only then are the started services run.
        // The second rate is awaited after both steps.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.runStartedServices();
        waitFor(flinger.rates, 2);
        assertEquals(List.of(3, 3), flinger.rates);
    }
}
