/*
 * Base for CustomLogManagerService tests: setUp resets the config helper singleton, sets the
 * hardware and OTA properties and registers free space, and tearDown deletes three data trees. A
 * subclass calls config before start, which adds a config row to RomUpdateProvider; start builds
 * the service, drains the config helper's thread, then delivers the first command. idle and
 * idleFor pump the main looper and the service's handler-thread looper. The other helpers read
 * back the LogTask preferences, sent broadcasts and scheduled alarms, or build log-task intents.
 */
package com.oplus.powermonitor.customlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemProperties;

import com.oplus.powermonitor.PowerLogTemplate;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.romupdate.RomUpdateProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The device around CustomLogManagerService: a Qualcomm phone with room to spare and the log kit. */
abstract class CustomLogHost {
    /**
     * Permission the log kit's callback broadcast is sent with in logKitAnswers.
     */
    static final String SAFE = "oplus.permission.OPLUS_COMPONENT_SAFE";
    static final String CUSTOM = "/data/oplus/psw/powermonitor_backup/custom";
    static final String OCLOUD = "/data/oplus/psw/powermonitor_backup_large/ocloud_log";

    Application app;
    ServiceController<CustomLogManagerService> controller;
    Looper work;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CustomLogUpdateHelper.class, "instance", null);
        SystemProperties.set("ro.hardware", "qcom");
        SystemProperties.set("ro.build.version.ota", "OTA1");
        // 12 GB free: the service wants 10 GB before it collects.
        ShadowStatFs.registerStats(app.getFilesDir(), 3_000_000, 3_000_000, 3_000_000);
    }

    @After
    public void clearDeviceFiles() {
        for (String dir : new String[] {"/data/oplus/psw", "/data/debugging", "/data/persist_log"}) {
            // Removes all files the service wrote so the next test starts with none.
            FileTools.deleteRecursively(new File(dir));
        }
    }

    /** The config row the config-update app serves; set before the service starts. */
    void config(String items) {
        ContentValues row = new ContentValues();
        // The row carries filter name sys_powermonitor_config, version 1 and the items wrapped in
        // a <config> root.
        row.put("filtername", "sys_powermonitor_config");
        row.put("version", 1);
        row.put("xml", "<config>\n" + items + "\n</config>");
        // Registers the provider under its authority so the insert below resolves to it.
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.nearme.romupdate.provider.db");
        app.getContentResolver().insert(Uri.parse("content://com.nearme.romupdate.provider.db/update_list"), row);
    }

    Looper configLooper() {
        // getInstance(app) builds a new helper after setUp cleared the singleton; its private
        // thread is reached by reflection.
        return ((HandlerThread) ReflectionHelpers.getField(CustomLogUpdateHelper.getInstance(app), "handlerThread"))
                .getLooper();
    }

    CustomLogManagerService start(Intent intent) {
        controller = Robolectric.buildService(CustomLogManagerService.class, intent).create();
        // The service's private handler thread exists only after create(), so its looper is read
        // here.
        work = ((HandlerThread) ReflectionHelpers.getField(controller.get(), "mHandlerThread")).getLooper();
        // Draining the config helper's looper before the command lets whatever it queued at create
        // run first.
        shadowOf(configLooper()).idle();
        controller.startCommand(0, 1);
        idle();
        return controller.get();
    }

    void command(Intent intent) {
        // withIntent swaps the intent for this command; start id 2 follows the 1 used in start.
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    void idle() {
        // Alternating three times runs messages each looper posts to the other, up to three
        // hand-offs.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(work).idle();
        }
    }

    void idleFor(long seconds) {
        idle();
        // Runs delayed messages on the work looper that fall due within the given seconds, with
        // plain idles around it.
        shadowOf(work).idleFor(Duration.ofSeconds(seconds));
        idle();
    }

    /** The next start of this service the app asked for (the app's own start asks for others). */
    Intent nextStart() {
        Intent intent;
        // Each call consumes recorded starts, dropping ones for other services; null once the
        // record is exhausted.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (CustomLogManagerService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    int state() {
        // Returns 9 when no state has been stored.
        return app.getSharedPreferences("LogTask", 0).getInt("state", 9);
    }

    String requestId() {
        // Reads the key "requeystId" exactly as spelled.
        return app.getSharedPreferences("LogTask", 0).getString("requeystId", null);
    }

    List<String> sent() {
        // Actions of every broadcast the app has sent, in send order.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /** The log kit tells the service how the task it was given went. */
    void logKitAnswers(int resCode) {
        // The callback carries the current request id and CUSTOM as the log path, so the service
        // can match it to its running task.
        app.sendBroadcast(new Intent("oplus.intent.action.CustomizedLogCallback").putExtra("resCode", resCode)
                .putExtra("requestId", requestId()).putExtra("logPath", CUSTOM), SAFE);
        idle();
    }

    ShadowAlarmManager.ScheduledAlarm alarm(String tagOrAction) {
        // Matches either an alarm's tag or the action of its PendingIntent's saved intent; returns
        // the first match or null.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> tagOrAction.equals(a.getTag()) || (a.operation != null
                        && tagOrAction.equals(shadowOf(a.operation).getSavedIntent().getAction())))
                .findFirst().orElse(null);
    }

    static Intent logTask(String name, int prio) {
        return logTask(name, prio, false);
    }

    static Intent logTask(String name, int prio, boolean reuseOlcLog) {
        PowerLogTemplate.Builder builder = new PowerLogTemplate.Builder();
        builder.setReuseOlcLog(reuseOlcLog);
        builder.setSetPropsOnStart("debug.cl.power:on");
        builder.setSetPropsOnStop("debug.cl.power:off");
        builder.setTaskPrio(prio);
        Bundle extra = new Bundle();
        extra.putParcelable("PowerLogTemplate", builder.build());
        // The template travels as a parcelable in the ExtraInfo bundle, next to the plain extras
        // CMD 1, duration 120 and logtype 31.
        return new Intent(RuntimeEnvironment.getApplication(), CustomLogManagerService.class)
                .putExtra("CMD", 1).putExtra("name", name).putExtra("duration", 120)
                .putExtra("logtype", 31).putExtra("cmdsOnStart", "dumpsys batterystats")
                .putExtra("feedBackChannel", 0).putExtra("ExtraInfo", extra);
    }
}
