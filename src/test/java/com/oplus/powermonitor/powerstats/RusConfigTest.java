/*
 * Checks a ROM update of the power monitor config end to end. A row holding config XML is inserted
 * into the registered RomUpdateProvider, and a ROM_UPDATE_CONFIG_SUCCESS broadcast names its
 * filter. Six simulated seconds later, the service is expected to have copied the XML into the app
 * data dir and applied each key to PolicyManager, OplusPowerProfile, shared preferences and the
 * white list manager. reset() in both setUp and tearDown keeps singletons and files from crossing
 * into other tests.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.oplus.powermonitor.powerstats.ploy.PowerMonitorWhiteListManager;
import com.oplus.powermonitor.powerstats.standby.OplusPowerProfile;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.romupdate.RomUpdateProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class RusConfigTest {
    private Application app;

    @Before
    public void setUp() {
        PsDevice.reset();
        app = RuntimeEnvironment.getApplication();
        // Registered under the authority the update_list URI below uses, so the insert reaches
        // this provider.
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
    }

    @After
    public void tearDown() {
        PsDevice.reset();
    }

    @Test
    public void romUpdateWritesTheConfigAndAppliesEveryKey() throws Exception {
        // Only create() runs here, with no start command; the config update arrives by broadcast.
        PowerStatsService service = Robolectric.buildService(PowerStatsService.class).create().get();
        // No config file exists after reset(), so the policy starts at the low monitor version,
        // and the update's PowerMonitorVersion of 300 is expected to change that.
        assertTrue(PolicyManager.getInstance().isLowPowerMonitorVersion());
        String xml = PsDevice.configXml("version", 7, "PowerMonitorVersion", 300,
                "basic.current", 12.5, "KernelWakelockWhiteList", "qcom_rx_wakelock;ipa_ws",
                "MaxPowerDataHistoryFilesCount", 300, "StopSelfWhenScreenOnIdle", 0,
                "MultiSubsystemMatchRules", "ADSP:2:70:0", "SubsystemWarningCurrentThreshold", 90);
        ContentValues row = new ContentValues();
        row.put("filtername", "sys_power_standbymonitor_config");
        // The row's version, 7, equals the version element inside the XML.
        row.put("version", 7);
        row.put("xml", xml);
        app.getContentResolver().insert(Uri.parse("content://com.oplus.romupdate.provider.db/update_list"), row);

        app.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS").putStringArrayListExtra(
                "ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList("sys_power_standbymonitor_config"))));
        // Six simulated seconds let the receiver, and whatever it posts to the main, work and
        // background loopers, run.
        PsDevice.pass(service, Duration.ofSeconds(6));

        File copy = new File(app.getDataDir(), "sys_power_standbymonitor_config.xml");
        // The copy must match byte for byte, so the update is stored exactly as delivered.
        assertEquals(xml, new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        PolicyManager policy = PolicyManager.getInstance();
        assertFalse(policy.isLowPowerMonitorVersion());
        assertEquals(300, policy.getMaxHistoryFilesCount());
        // StopSelfWhenScreenOnIdle 0 reads back as false.
        assertFalse(policy.stopSelfWhenSrnIdle());
        assertEquals(90.0, policy.getSubsystemWarningCurrentThreshold(), 0);
        // basic.current 12.5 becomes the profile's base current.
        assertEquals(12.5, OplusPowerProfile.getInstance().getBaseCurrents().mBaseCurrent, 0);
        // MultiSubsystemMatchRules is kept in shared preferences under the key spelled
        // MutiSubsystemMatchRules.
        assertEquals("ADSP:2:70:0", SharedPrefHelper.getString(app, "MutiSubsystemMatchRules", ""));
        StringWriter whitelist = new StringWriter();
        PowerMonitorWhiteListManager.getInstance().dump(new PrintWriter(whitelist, true));
        // ipa_ws is the second item of the semicolon-separated KernelWakelockWhiteList, so its
        // presence shows the list was split past its first entry.
        assertTrue(whitelist.toString().contains("ipa_ws"));
    }
}
