/*
 * Boots the app through AppHost and checks the outcome: the Application Robolectric made is the
 * app's own class and the context it hands out, the first service run is the bound OidtService,
 * the controller exists, and the fallback dispatcher logged at INFO.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.oplus.powermonitor.oidt.OidtService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesTheAppBindsOidtServiceAndRunsBootstrap() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PMApplication);
        assertEquals(RuntimeEnvironment.getApplication(), PMApplication.getAppContext());

        // Index 0 is the bound service, because boot adds it before any service started by the
        // boot broadcast.
        assertTrue(AppHost.boot().get(0) instanceof OidtService);
        assertNotNull(PMApplication.getOidtController());
        // Not a system image here, so the Router picks the fallback dispatcher.
        assertTrue(ShadowLog.getLogsForTag("FallbackDispatcher").stream()
                .anyMatch(item -> item.type == Log.INFO));
    }
}
