/*
 * Checks that building the display state monitor copies the two AOD secure settings, both set to 1
 * here, into shared preferences once the main looper has run.
 */
package com.oplus.powermonitor.powerstats.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OplusDisplayStateMonitorTest {

    @Test
    public void theAodSettingsAreKept() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), "Setting_AodSwitchEnable", 1);
        Settings.Secure.putInt(app.getContentResolver(), "Setting_AodUserEnergySavingSet", 1);
        // Only the constructor is called; no start method runs, so the copy must come from work
        // the constructor sets up.
        new OplusDisplayStateMonitor(null, app, Looper.getMainLooper());
        // Advancing the main looper by one second runs what the constructor posted, including work
        // delayed by up to a second, before the preferences are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default of 0 makes a key that was never copied fail the check.
        assertEquals(1, SharedPrefHelper.getInt(app, "Setting_AodSwitchEnable", 0));
        assertEquals(1, SharedPrefHelper.getInt(app, "Setting_AodUserEnergySavingSet", 0));
    }
}
