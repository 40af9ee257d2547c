/*
 * Serves one config through TestConfig, creates the monitor singleton, and checks that each
 * setting landed where the app keeps it: system properties, a global setting, the oidt shared
 * preferences, the smooth-switch node and the template manager. tearDown removes the node file and
 * a reserve data file in the engineer data folder, then resets the config.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.engineer.OplusEngineerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OplusPowerMonitorServiceTest {
    private static final String SMOOTH_SWITCH = "/sys/class/power_supply/battery/smooth_switch";

    @After
    public void tearDown() {
        new File(SMOOTH_SWITCH).delete();
        new File(OplusEngineerManager.DATA_DIR, "1000063.bin").delete();
        TestConfig.reset();
    }

    @Test
    public void configFromTheProviderIsApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The node starts at 0, so reading 1 below shows that the app switched it.
        TestConfig.write(SMOOTH_SWITCH, "0");
        TestConfig.serve("<enable>true</enable><pcmenable>false</pcmenable>"
                + "<tempupthreshold>45</tempupthreshold><InternalTestMode>-3</InternalTestMode>"
                + "<light_idle_to>300000</light_idle_to><OPLUSReserveSoc>true</OPLUSReserveSoc>"
                + "<oidt_standby_current_threshold>12.5</oidt_standby_current_threshold>"
                + "<PowerLogTemplateList><PowerLogTemplate eventId=\"120\" logType=\"1\" duration=\"30\""
                + " enabled=\"true\" force=\"true\" channel=\"0\" taskPriority=\"1\" interval=\"60\"/>"
                + "</PowerLogTemplateList>");

        OplusPowerMonitorService.getInstance(app);

        assertEquals("true", SystemProperties.get("persist.sys.opluspm.enable"));
        assertEquals("false", SystemProperties.get("sys.opluspcm.enable"));
        assertEquals("45", SystemProperties.get("sys.thermal.upth"));
        // The config says -3 but the property reads 0, so this value is not copied as given.
        assertEquals("0", SystemProperties.get("sys.opm.internal.testmode"));
        assertEquals(300000, Settings.Global.getLong(app.getContentResolver(), "light_idle_to"));
        // A delta of 0 requires exactly 12.5.
        assertEquals(12.5f, app.getSharedPreferences("oidt", 0).getFloat("oidt_standby_current_threshold", 0), 0);
        // The reserve word is saved, read back, and only then is the node switched.
        assertEquals("1", new String(Files.readAllBytes(new File(SMOOTH_SWITCH).toPath())));
        // Template 120 from the served list can be found by its id with no extra info.
        assertNotNull(PowerLogTemplateManager.getInstance(app).findTemplate(120, null));
    }
}
