/*
 * Drives the USB hardware-status path end to end: a broadcast to UsbStatusReceiver starts
 * UsbStatusWarningService, whose handler thread does the work and whose dialog and notification
 * appear on the main looper. One service instance is kept across every usbStatus call, so the
 * state built while warning is still there when status 0 clears it. The test checks the dialog,
 * vibration, notification and recheck alarm while the port is hot, then that clearing removes them
 * all and sends one report.
 */
package com.oplus.powermonitor.badbattery;

import static com.oplus.powermonitor.badbattery.TestDevice.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;


import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsbStatusWarningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first usbStatus call and reused afterwards; JUnit makes a new test object per
     * test, so each test starts with null.
     */
    private UsbStatusWarningService service;

    @After
    public void tearDown() {
        TestDevice.reset();
    }

    /** The charger driver's broadcast, and the warning service it starts. */
    private void usbStatus(int status) {
        // setClass makes the broadcast explicit; plug type 2 comes back as PlugType "2" in the
        // report.
        app.sendBroadcast(new Intent("oplus.intent.action.USB_HW_STATUS").putExtra("usb_hw_status_extra", status)
                .putExtra("plug_type_extra", 2).setClass(app, UsbStatusReceiver.class));
        // Runs the receiver's onReceive so the start request it makes gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // Skips other services the app started; the receiver must have asked for the warning
        // service, as the loop dereferences each entry.
        while (!start.getComponent().getClassName().equals(UsbStatusWarningService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        if (service == null) {
            // create runs only for the first status, so later commands reach the same instance.
            service = Robolectric.buildService(UsbStatusWarningService.class, start).create().get();
        }
        // Robolectric only records startService calls, so the command is delivered by hand.
        service.onStartCommand(start, 0, 1);
        work();
    }

    private void work() {
        // The handler looper is drained first so anything it posts to the main looper also runs in
        // the same call.
        shadowOf(service.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotUsbPortWarnsRechecksOnTheAlarmAndReportsWhenCleared() throws Exception {
        BadBatteryManager.setUsbTempWarnSwitch(app, true);
        // With a 30 s interval the check at 167 accepts a delay in (29000, 30000] ms, leaving room
        // for clock time already spent.
        BadBatteryManager.setUsbTempWarnInterval(app, 30);
        TestDevice.node("usbtemp_volt_l", 812);
        usbStatus(1);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("usb_warning_notification_tag", notifications.getActiveNotifications()[0].getTag());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long delay = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue("alarm in " + delay, delay > 29000 && delay <= 30000);

        // The alarm fires: the periodic check shows the warning again and sets the next alarm.
        dialog.dismiss();
        // Sends the alarm's PendingIntent by hand; the one-second idle lets the resulting work be
        // delivered.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Still exactly one alarm, meaning the recheck set the next one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        usbStatus(0);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Map<String, String> report = reports("id_usb_temp_high").get(0);
        assertEquals("1", report.get("usbStatus"));
        assertEquals("2", report.get("PlugType"));
        // The key is matched character for character, trailing space included; 812 is the
        // usbtemp_volt_l node value.
        assertEquals("812", report.get("usb_ntcVoltl "));
    }
}
