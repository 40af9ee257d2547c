/*
 * Sends broadcasts straight to BadBatteryReceiver and checks the reports, system properties and
 * stored flags that follow. setUp marks the device provisioned and sets the hardware short-circuit
 * and IC OTP status nodes to 1, with OTP value 3. With those nodes, a boot broadcast reports
 * errors 6 and 7, and a later boot with the nodes at 0 reports -6 and -7. The last test walks the
 * other actions: the voltage update with min and now extras, the VBUS feedback readout, a manual
 * check time and the hardware status broadcast that brings up the dialog.
 */
package com.oplus.powermonitor.badbattery;

import static com.oplus.powermonitor.badbattery.TestDevice.node;
import static com.oplus.powermonitor.badbattery.TestDevice.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// BadBatteryReceiver reads ro.product.first_api_level (below 30 on devices with the check) when its
// class loads, which is when the app's receivers are registered: the device's Application sets it
// first, in a sandbox of this test's own (the instrumented package) where the class is still new.
@RunWith(RobolectricTestRunner.class)
@Config(application = BadBatteryReceiverTest.LegacyDevice.class,
        instrumentedPackages = "com.oplus.powermonitor.badbattery.BadBatteryReceiver")
public class BadBatteryReceiverTest {
    public static class LegacyDevice extends Application {
        static {
            SystemProperties.set("ro.product.first_api_level", "29");
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        app = RuntimeEnvironment.getApplication();
        // Also set per test, for reads of the property made after the application is up.
        SystemProperties.set("ro.product.first_api_level", "29");
        Settings.Global.putInt(app.getContentResolver(), "device_provisioned", 1);
        node("short_c_hw_status", 1);
        node("short_ic_otp_status", 1);
        node("short_ic_otp_value", 3);
    }

    @After
    public void tearDown() {
        TestDevice.reset();
    }

    private void broadcast(Intent intent, int seconds) {
        // setClass makes the intent explicit, so only BadBatteryReceiver gets it. The looper clock
        // then moves on by the given seconds for delayed work.
        app.sendBroadcast(intent.setClass(app, BadBatteryReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Intent startedDialog() {
        Intent start = shadowOf(app).getNextStartedService();
        // Skips other started services. If the dialog was never started, the queue runs out and
        // this throws NullPointerException.
        while (!start.getComponent().getClassName().equals(BadBatteryErrDialog.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        return start;
    }

    @Test
    public void bootRecheckReportsHwAndIcErrorsThenTheirRepair() throws Exception {
        // Both nodes read 1, so error 6 and then error 7 are reported, and error 7 carries the OTP
        // value.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), 1);

        List<Map<String, String>> errors = reports("id_bat_err");
        assertEquals("6", errors.get(0).get("errcode_id"));
        assertEquals("7", errors.get(1).get("errcode_id"));
        assertEquals("3", errors.get(1).get("ic_opt_value"));
        assertTrue(BadBatteryManager.readReserveHwErrFlag(app) && BadBatteryManager.readReserveIcErrFlag(app));
        assertEquals("0", SystemProperties.get("persist.sys.hw_status"));
        // The hardware error time stored in the property matches the time field of the first
        // report.
        assertEquals(errors.get(0).get("errcode_currenttime"), SystemProperties.get("persist.sys.hw_errTime"));
        assertEquals("true", SystemProperties.get("sys.oplus.recheck_finish"));
        assertEquals("false", SystemProperties.get("persist.sys.first_errTime"));

        node("short_c_hw_status", 0);
        node("short_ic_otp_status", 0);
        // The repairs are appended after the first boot's two reports, as negated codes.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), 1);

        assertEquals("-6", reports("id_bat_err").get(2).get("errcode_id"));
        assertEquals("-7", reports("id_bat_err").get(3).get("errcode_id"));
        assertEquals("1", SystemProperties.get("persist.sys.hw_status"));
        assertEquals("1", SystemProperties.get("persist.sys.ic_status"));
        assertEquals("6", SystemProperties.get("persist.sys.hw_status_flag"));
    }

    @Test
    public void bootRecheckKeepsPollingForAHwErrorThatShowsAfterTheIcError() throws Exception {
        // The short-circuit node reads 0 at the first poll and 1 from then on: the charger raises
        // the error while the recheck runs. A pipe serves the first read, then the file "1" takes
        // its place.
        File hw = new File("/sys/class/power_supply/battery/short_c_hw_status");
        // Written under a .later name, so the move below puts it at the pipe's path in one rename.
        node("short_c_hw_status.later", 1);
        hw.delete();
        // The test fails unless mkfifo exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", hw.getPath()).start().waitFor());
        Thread firstRead = new Thread(() -> {
            // Opening a FIFO for writing blocks until a reader opens it, so this waits for the
            // first poll. The file then replaces the pipe's path for later reads, and 0 is written
            // for the read already open.
            try (FileOutputStream out = new FileOutputStream(hw)) {
                Files.move(Paths.get(hw + ".later"), hw.toPath(), StandardCopyOption.ATOMIC_MOVE);
                out.write('0');
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        firstRead.start();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), 1);
        new RandomAccessFile(hw, "rw").close();  // frees the pipe's writer if no poll came
        firstRead.join();

        // 7 comes first because the first hardware poll read 0. A later poll reads 1 and adds 6.
        assertEquals(List.of("7", "6"), reports("id_bat_err").stream().map(r -> r.get("errcode_id"))
                .collect(Collectors.toList()));
    }

    @Test
    public void oplusActionsReportSuperVoocVbusFeedbackAndManualTimes() throws Exception {
        BadBatteryManager.setEngWarnMsg(app, "Battery xxxxx");
        BadBatteryManager.setChnWarnMsg(app, "CN xxxxx");
        BadBatteryManager.setNeedWarnSvErr(app, true);
        // The delta 4200 - 3000 = 1200 is reported with error 8, and the English warning text goes
        // into the dialog's warn_world.
        broadcast(new Intent("oplus.intent.action.BATTERY_SUPPER_VOOC_UPDATE")
                .putExtra("supper_vooc_volt_min", 3000).putExtra("supper_vooc_volt_now", 4200), 1);
        assertEquals("8", reports("id_bat_err").get(0).get("errcode_id"));
        assertEquals("1200", reports("id_bat_err").get(0).get("supper_vooc_delta_value"));
        Intent dialog = startedDialog();
        assertEquals(8, dialog.getIntExtra("err_code", -1));
        assertEquals("Battery xxxxx", dialog.getStringExtra("warn_world"));

        BadBatteryManager.setVbusFeedbackTime(app, 0);
        node("voltage_now", 4100000);
        broadcast(new Intent("oplus.intent.action.CHECK_VBUS_FEEDBACK"), 1);
        // The CHECK_VBUS_FEEDBACK broadcast leaves 1 in the vbus_feedback node.
        assertEquals("1", new String(java.nio.file.Files.readAllBytes(
                new java.io.File("/sys/class/power_supply/battery/vbus_feedback").toPath())));
        // After 6 s, 12345678 splits into its upper four digits 1234 as usb_feedback1 and its
        // lower four 5678 as usb_feedback0. voltage_now 4100000 is reported as 4100.
        node("vbus_feedback", "12345678");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Map<String, String> feedback = reports("id_usb_feedback").get(0);
        assertEquals("1234", feedback.get("usb_feedback1"));
        assertEquals("5678", feedback.get("usb_feedback0"));
        assertEquals("4100", feedback.get("voltage"));

        broadcast(new Intent("oplus.intent.action.BATTERY_STATUS_MANUAL_CHECK").putExtra("check_time", "202405131200"), 1);
        // The twelve-digit check_time is reported and stored with a slash after its year, month
        // and day digits.
        Map<String, String> manual = reports("id_bat_err").get(1);
        assertEquals("6", manual.get("errcode_id"));
        assertEquals("2024/05/13/1200", manual.get("errcode_currenttime"));
        assertEquals("1", manual.get("errcode_manual_input_time"));
        assertEquals("2024/05/13/1200", BadBatteryManager.getHwErrHappenTime(app));

        // The charger's HW status after the recheck brings the error dialog up.
        BadBatteryManager.setNeedWarnHwErr(app, true);
        broadcast(new Intent("oplus.intent.action.BATTERY_HW_STATUS").putExtra("hw_status_extra", 1), 1);
        assertEquals(6, startedDialog().getIntExtra("err_code", -1));
    }
}
