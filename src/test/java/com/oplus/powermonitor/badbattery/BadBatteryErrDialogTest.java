/*
 * Exercises the alert that the BadBatteryErrDialog service shows. setUp sets first API level 29
 * and the two support global settings. showErrorDialog starts the service for error 1 with SMS
 * allowed. One test presses the positive button and checks the dial activity, the SMS service
 * start and the stored message. The other destroys the service and checks that the dialog closes
 * without an SMS start or a stored message.
 */
package com.oplus.powermonitor.badbattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oplus.powermonitor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BadBatteryErrDialogTest {
    private Application app;

    @Before
    public void setUp() {
        TestDevice.reset();
        app = RuntimeEnvironment.getApplication();
        SystemProperties.set("ro.product.first_api_level", "29");
        Settings.Global.putString(app.getContentResolver(), "com.oplus.powermonitor.support_version", "1");
        Settings.Global.putString(app.getContentResolver(), "com.oplus.powermonitor.support_region", "1");
    }

    /** Starts the dialog service for an error whose SMS may be sent. */
    private ServiceController<BadBatteryErrDialog> showErrorDialog() {
        // warn_world carries the placeholder xxxxx. The shown text, the SMS extra and the property
        // all carry ab069 in its place.
        Intent intent = new Intent(app, BadBatteryErrDialog.class).putExtra("err_code", 1)
                .putExtra("warn_world", "Battery fault xxxxx").putExtra("enable_send_sms", true);
        return Robolectric.buildService(BadBatteryErrDialog.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void errorDialogCallsServiceAndSendsTheSmsOnClose() {
        ServiceController<BadBatteryErrDialog> service = showErrorDialog();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Battery fault ab069", ((TextView) dialog.findViewById(R.id.sms_warn_txt)).getText().toString());
        CheckBox sms = dialog.findViewById(R.id.checkbox);
        // With enable_send_sms set, the SMS row is visible and checked from the start, so closing
        // the dialog leads to a send.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.check_item).getVisibility());
        assertTrue(sms.isChecked());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper, where the dial and the SMS start take
        // place.
        shadowOf(Looper.getMainLooper()).idle();

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100000", dial.getDataString());
        assertFalse(dialog.isShowing());
        // Other services can be queued before the SMS one, and the loop skips them. If the SMS
        // service never started, the queue runs out and the loop throws NullPointerException.
        Intent smsStart = shadowOf(app).getNextStartedService();
        while (!smsStart.getComponent().getClassName().equals(BadBatterySmsService.class.getName())) {
            smsStart = shadowOf(app).getNextStartedService();
        }
        assertEquals("ab069", smsStart.getStringExtra("errMsg"));
        assertEquals("ab069", SystemProperties.get("persist.sys.errmsg"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void destroyingTheServiceClosesTheDialogWithoutSendingTheSms() {
        ServiceController<BadBatteryErrDialog> service = showErrorDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Ends the service without a click, so onDestroy has to dismiss the dialog, and no SMS may
        // follow.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // Drains every recorded start and fails on any BadBatterySmsService start.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(BadBatterySmsService.class.getName(), start.getComponent().getClassName());
        }
        // SystemProperties.get returns an empty string for an unset key, so this shows nothing was
        // stored.
        assertEquals("", SystemProperties.get("persist.sys.errmsg"));
    }
}
