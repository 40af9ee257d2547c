/*
 * Serves four power log templates and checks how the manager finds one and launches its log task.
 * Each template gets logType 65, duration 30 and channel -1 from template(). setUp creates the
 * monitor so the config is applied, takes the manager, and clears the starts made so far, so any
 * later start comes from the call under test. nextCustomLogStart takes the next start and fails if
 * that start is for any service other than the custom log service.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.oplus.powermonitor.customlog.CustomLogManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PowerLogTemplateManagerTest {
    private Application app;
    private PowerLogTemplateManager manager;

    private static String template(String attributes, String children) {
        return "<PowerLogTemplate logType=\"65\" duration=\"30\" enabled=\"true\" channel=\"-1\" " + attributes
                + ">" + children + "</PowerLogTemplate>";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestConfig.serve("<PowerLogTemplateList>"
                + template("eventId=\"120\" force=\"true\" taskPriority=\"1\" interval=\"3600\"", "")
                + template("eventId=\"141\" force=\"false\" taskPriority=\"2\" interval=\"0\"", "<ExtraInfo>wlan</ExtraInfo>")
                + template("eventId=\"7\" force=\"true\" taskPriority=\"5\" interval=\"0\"", "<EventIdList>11,12</EventIdList>")
                + template("eventId=\"9\" force=\"true\" taskPriority=\"9\" interval=\"0\" enabled=\"false\"", "")
                + "</PowerLogTemplateList>");
        OplusPowerMonitorService.getInstance(app);
        manager = PowerLogTemplateManager.getInstance(app);
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        TestConfig.reset();
    }

    private Intent nextCustomLogStart() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue(intent == null || CustomLogManagerService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void templateLaunchesTheCustomLogTaskOncePerInterval() {
        // Template 120 has an interval, so this first launch goes through and the repeat below is
        // expected to start nothing.
        manager.launchCustomLogTask(120, "any", false);

        Intent start = nextCustomLogStart();
        assertEquals(1, start.getIntExtra("CMD", 0));
        // No modem log allowed: bit 64 is dropped and the slow channel is chosen.
        assertEquals(1, start.getIntExtra("logtype", 0));
        assertEquals(1, start.getIntExtra("feedBackChannel", -1));
        assertEquals(30, start.getIntExtra("duration", 0));
        assertTrue(start.getStringExtra("name").startsWith("PowerMonitor_120@"));
        // The whole template travels in the ExtraInfo bundle, so the service receives its settings
        // and not only the id.
        PowerLogTemplate sent = start.getBundleExtra("ExtraInfo").getParcelable("PowerLogTemplate");
        assertEquals(120, sent.getEventId());

        manager.launchCustomLogTask(120, "any", false);
        assertNull(nextCustomLogStart());
        // Without an interval there is no limit.
        manager.launchCustomLogTask(141, "wlan0 down", false);
        manager.launchCustomLogTask(141, "wlan0 down", false);
        // Both launches for 141 made a start, and the two are read one after the other.
        assertTrue(nextCustomLogStart() != null && nextCustomLogStart() != null);
    }

    @Test
    public void templatesMatchByIdListExtraInfoAndPriority() {
        // Template 141 is found with "wlan0 down", but not with other text or with null.
        assertEquals(141, manager.findTemplate(141, "wlan0 down").getEventId());
        assertNull(manager.findTemplate(141, "modem down"));
        assertNull(manager.findTemplate(141, null));
        // Event 12 has no template of its own, but it is on template 7's EventIdList.
        assertEquals(7, manager.findTemplate(12, null).getEventId());
        assertNull(manager.findTemplate(9, null));
        assertEquals(7, manager.findBestTemplate(Collections.singletonList(11)).getEventId());
        // Given 120 and 11, template 7, which covers 11 with taskPriority 5, wins over 120's
        // template with priority 1.
        assertEquals(7, manager.findBestTemplate(Arrays.asList(120, 11)).getEventId());
    }
}
