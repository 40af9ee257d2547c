/*
 * Robolectric tests that drive CustomLogManagerService through the helpers of CustomLogHost. A log
 * task is started by intent or over a Messenger, then moved on by firing its alarms, by broadcasts
 * and by log kit answers fed in with logKitAnswers. Each result is checked through system
 * properties, sent broadcasts, the files under CUSTOM and OCLOUD, and the value of state(). The
 * asserts expect state() to read 0 while a task collects, 1 once collecting has stopped, and -1
 * when no task is left. Every step is followed by idling, so queued work has run before the
 * asserts.
 */
package com.oplus.powermonitor.customlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CustomLogManagerServiceTest extends CustomLogHost {

    @Test
    public void logTaskCollectsStopsOnTimeoutPackagesAndClears() throws Exception {
        start(logTask("PowerMonitor_t", 0));
        // Starting collection sets the ctl.start service and turns the power log switch on.
        assertEquals("startSsLogPower", SystemProperties.get("ctl.start"));
        assertEquals("on", SystemProperties.get("debug.cl.power"));
        // A batterystats dump is taken into CUSTOM/dumpsys at start, named with a
        // batterystats_start_ prefix.
        assertTrue(new File(CUSTOM, "dumpsys").list()[0].startsWith("batterystats_start_"));
        assertTrue(sent().contains("oplus.intent.action.CustomizedTypeLogStart"));
        assertEquals(0, state());

        ShadowAlarmManager.ScheduledAlarm timeout = alarm("customlog_timeout");
        // The timeout alarm is set on the elapsed-realtime clock, 120 s ahead of now.
        assertEquals(120_000, timeout.getTriggerAtMs() - SystemClock.elapsedRealtime());
        // Firing the timeout stops collection: the switch goes off and ctl.start moves to the
        // transfer service.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(timeout);
        idle();
        assertEquals("off", SystemProperties.get("debug.cl.power"));
        assertEquals("tranferPowerRelated", SystemProperties.get("ctl.start"));
        assertTrue(sent().contains("oplus.intent.action.CustomizedTypeLogStop"));

        // The task is packaged into OCLOUD only after the log kit answers 1, under its request id
        // with an _V20 suffix.
        logKitAnswers(1);
        File zip = new File(OCLOUD, "PowerMonitor_t@OTA1_V20.zip");
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("log_task_info.txt"));
        }
        Intent done = shadowOf(app).getBroadcastIntents().stream().filter(i ->
                "oplus.intent.action.CUSTOMER_LOG_PACKAGE_COMPLETED_ACTION".equals(i.getAction())).findFirst().get();
        // The completion broadcast carries the zip path; afterwards the task is gone and the whole
        // CUSTOM folder is deleted.
        assertEquals(zip.getPath(), done.getStringExtra("log_save_path"));
        assertTrue(sent().contains("oplus.intent.action.CustomizedTypeLogCopyDone"));
        assertEquals(-1, state());
        assertFalse(new File(CUSTOM).exists());
        // Packaging leaves the sync job pending, and that job may run only while charging on an
        // unmetered network.
        JobInfo sync = app.getSystemService(JobScheduler.class).getPendingJob(504453410);
        assertTrue(sync.isRequireCharging() && sync.getNetworkType() == JobInfo.NETWORK_TYPE_UNMETERED);
    }

    @Test
    public void logThatFailsToZipLeavesNoZipAndNoLogPath() throws Exception {
        start(logTask("PowerMonitor_z", 0));
        // A link whose log the log kit has already rotated away cannot be read into the zip.
        Files.createSymbolicLink(new File(CUSTOM, "current.log").toPath(), new File(CUSTOM, "rotated.log").toPath());
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm("customlog_timeout"));
        idle();
        logKitAnswers(1);

        // A failed zip still ends the task and still sends the completion broadcast, with an empty
        // log_save_path instead of a path.
        assertFalse(new File(OCLOUD, "PowerMonitor_z@OTA1_V20.zip").exists());
        Intent done = shadowOf(app).getBroadcastIntents().stream().filter(i ->
                "oplus.intent.action.CUSTOMER_LOG_PACKAGE_COMPLETED_ACTION".equals(i.getAction())).findFirst().get();
        assertEquals("", done.getStringExtra("log_save_path"));
        assertEquals(-1, state());
    }

    @Test
    public void messengerStartsATaskForAnAllowedCallerAndStopsItByName() {
        // The service is started with no CMD extra first, so onBind is called on a running
        // service.
        start(new Intent(app, CustomLogManagerService.class));
        Messenger service = new Messenger(controller.get().onBind(new Intent()));
        List<String> replies = new ArrayList<>();
        // Each reply is recorded as "what:arg1", so the list at the end holds one entry per
        // request, in order.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(),
                m -> replies.add(m.what + ":" + m.arg1)));
        // Uid 2000 maps to the package the caller check lets through, and uid 3000 to one it
        // refuses.
        shadowOf(app.getPackageManager()).setPackagesForUid(2000, "com.oplus.onetrace");
        shadowOf(app.getPackageManager()).setPackagesForUid(3000, "com.example.other");
        ShadowBinder.setCallingUid(2000);
        Bundle request = new Bundle();
        request.putString("log_name", "trace1");
        request.putInt("log_duration", 30);
        request.putInt("log_type", 31);

        // What 1 asks for a start. The service answers 2 at once but begins the task only through
        // a CMD 1 start intent, which the test must deliver with command().
        send(service, 1, request, client);
        Intent started = nextStart();
        assertEquals(1, started.getIntExtra("CMD", 0));
        command(started);
        assertEquals(0, state());
        // A requested log_duration of 30 is expected to be stored as 60_000 ms.
        assertEquals(60_000, app.getSharedPreferences("LogTask", 0).getLong("duration", 0));
        // With the task running, a second start is refused as busy and a stop without log_name is
        // refused. The uid 3000 caller is then refused, and only the named stop from the allowed
        // caller succeeds.
        send(service, 1, request, client);
        send(service, 3, new Bundle(), client);
        ShadowBinder.setCallingUid(3000);
        send(service, 1, request, client);
        ShadowBinder.setCallingUid(2000);
        send(service, 3, request, client);
        assertEquals(1, state());
        // accepted, busy, wrong name, caller not allowed, stopped
        assertEquals(List.of("2:0", "2:-3", "4:-7", "2:-4", "4:0"), replies);
    }

    /**
     * Sends one request with its reply address, then idles so the reply has reached the client
     * handler before the caller asserts; a failed send becomes an AssertionError.
     */
    void send(Messenger service, int what, Bundle data, Messenger replyTo) {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = replyTo;
        try {
            service.send(msg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    @Test
    public void screenOnStopsPowerMonitorTasksOnly() {
        // A task whose name lacks the PowerMonitor_ prefix keeps collecting when the screen turns
        // on.
        start(logTask("Other", 0));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(0, state());
        logKitAnswers(6); // the log kit gave up: the task ends at once
        assertEquals(-1, state());

        // The same screen-on event stops a PowerMonitor_ task and turns its log switch off.
        command(logTask("PowerMonitor_s", 0));
        assertEquals(0, state());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(1, state());
        assertEquals("off", SystemProperties.get("debug.cl.power"));
    }

    @Test
    public void statusCheckAlarmMovesOnATaskWhoseProcessDied() throws Exception {
        start(logTask("PowerMonitor_d", 0));
        // The status-check alarm is captured before the controller is destroyed, which simulates
        // the service process dying.
        ShadowAlarmManager.ScheduledAlarm check = alarm("oplus.intent.action.POWER_MONITOR_CUSTOMLOG_STATUS_CHECK");
        controller.destroy();
        // The timeout is cancelled, so only the status check can move the task on after 180 s.
        app.getSystemService(AlarmManager.class).cancel(alarm("customlog_timeout").onAlarmListener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));

        check.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The check does not stop the task itself; it asks for a CMD 3 start, and that start stops
        // collection.
        Intent check3 = nextStart();
        assertEquals(3, check3.getIntExtra("CMD", 0));
        start(check3);
        assertEquals(1, state());
        assertEquals("tranferPowerRelated", SystemProperties.get("ctl.start"));
    }

    @Test
    public void higherPriorityTaskPreemptsAndThePreemptedOneResumesAfterIt() {
        start(logTask("PowerMonitor_low", 1));
        // A task of equal priority does not replace the running one.
        command(logTask("PowerMonitor_same", 1));
        assertEquals("PowerMonitor_low@OTA1", requestId());
        // Priority 2 preempts priority 1, so the low task stops collecting and the state reads 1.
        command(logTask("PowerMonitor_high", 2));
        assertEquals(1, state());

        logKitAnswers(1);
        assertEquals("PowerMonitor_high@OTA1", requestId());
        assertEquals(0, state());
        // Once the high task is packaged, the low one runs again under a new request id with a
        // _resume_at_ suffix.
        logKitAnswers(1);
        assertTrue(requestId().startsWith("PowerMonitor_low@OTA1_resume_at_"));
        assertEquals(0, state());
        logKitAnswers(1);
        assertEquals(-1, state());
        // Three zips remain, one each for the low run, the high run and the resumed low run.
        assertEquals(3, new File(OCLOUD).list().length);
    }

    @Test
    public void reuseOlcTaskIsPackagedFromTheMinilogWhenItStops() throws Exception {
        // With ReuseOlcLogSwitch on and the alwayson property set, the third logTask argument
        // marks a task that is packaged from the minilog folder.
        config("<ReuseOlcLogSwitch>true</ReuseOlcLogSwitch>");
        SystemProperties.set("persist.sys.alwayson.enable", "true");
        File minilog = new File("/data/debugging/minilog/olc.txt");
        minilog.getParentFile().mkdirs();
        Files.write(minilog.toPath(), "olc".getBytes());
        start(logTask("PowerMonitor_olc", 0, true));

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm("customlog_timeout"));
        idle();
        // After the timeout this task waits in state 2, and about 30 s later the minilog is zipped
        // under an _olc_bk name.
        assertEquals(2, state());
        idleFor(30);
        try (ZipFile z = new ZipFile(new File(OCLOUD, "PowerMonitor_olc@OTA1_olc_bk.zip"))) {
            assertNotNull(z.getEntry("olc.txt"));
        }
        assertEquals(-1, state());
        // No force-package alarm is left set once the task has finished.
        assertNull(alarm("com.oplus.powermonitor.customlog.force_package"));
    }
}
