/*
 * Runs BadBatterySmsService against a local SmsReportServer. The service fetches the SMS numbers,
 * sends the error text through the default SmsManager and, once the sent PendingIntent reports
 * RESULT_OK, requests feedback from the server, writes reserve data and sets persist.sys.msgSend.
 * The test registers an ISms proxy so the SMS stack finds a service. Results arrive after real
 * time passes, so it polls with sleeps and looper time. tearDown stops the server and resets the
 * device state.
 */
package com.oplus.powermonitor.badbattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.oplus.powermonitor.tools.LoginClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.SmsReportServer;

@RunWith(RobolectricTestRunner.class)
public class BadBatterySmsServiceTest {
    private final SmsReportServer server;

    public BadBatterySmsServiceTest() throws Exception {
        // JUnit builds a new instance for each test, so each test has its own server.
        server = new SmsReportServer();
    }

    @After
    public void tearDown() {
        server.stop();
        TestDevice.reset();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms sleep and 500 ms of looper time, and returns quietly on
        // timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void smsReportGetsNumbersSendsAndIsConfirmed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemProperties.set("ro.product.model", "TestPhone");
        SystemProperties.set("ro.build.display.id", "BUILD1");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        BadBatteryManager.writeReserveData(app, -1046456, 2405);
        BadBatteryManager.writeReserveData(app, -1046452, 131200);
        // The device's SMS service: subscription 1 sends, no IMS, GSM format.
        Binder binder = new Binder();
        // Answers by return type alone, so every int query, not only the subscription, returns 1,
        // and asBinder gives the plain binder above.
        ISms isms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, isms);
        // Marks isms as available, so lookups of that name return the proxy's binder.
        ShadowServiceManager.setServiceAvailability("isms", true);
        // The server replies with version 7 and two numbers. The first is the destination, and
        // both are stored comma-joined.
        server.setNumbers("7", "5550001", "5550002");
        server.arrived("TestPhone");

        ServiceController<BadBatterySmsService> service = Robolectric.buildService(BadBatterySmsService.class,
                new Intent().putExtra("errMsg", "ab068").putExtra("sms_url", server.url())).create().startCommand(0, 1);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentTextMessageParams() != null);

        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        // Fields are joined by #, and the last field is the two reserve values written above, 2405
        // followed by 131200. The first ten characters of the text's MD5 are appended after one
        // more #.
        String text = "b#TestPhone#000#BUILD1#ab068#2405131200";
        assertEquals("5550001", sent.getDestinationAddress());
        assertEquals(text + "#" + LoginClient.md5(text).substring(0, 10), sent.getText());
        assertEquals("5550001,5550002", BadBatteryManager.getNumber(app));
        assertEquals("7", BadBatteryManager.getSmsVer(app));

        // Delivers RESULT_OK through the sent PendingIntent, the path by which SmsManager reports
        // a send. The service then goes on to the feedback request.
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        await(() -> BadBatteryManager.hasHwErrFlag(app));

        assertEquals(400300176, BadBatteryManager.readReserveData(app, -1046460));
        assertEquals("1", SystemProperties.get("persist.sys.msgSend"));
        // The number query comes first, with ver -1, and the feedback request with model and build
        // comes second.
        assertEquals("/smscode?ver=-1", server.requests.get(0));
        assertEquals("/feedback/000?model=TestPhone&ver=BUILD1", server.requests.get(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
