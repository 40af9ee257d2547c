/*
 * Gives the Robolectric power-statistics tests one simulated device. reset() nulls the singletons,
 * deletes files an earlier test left, and registers fresh fake power_monitor, IRpmh and modem
 * services; prepare() then writes the monitor config and a discharging battery. Tests drive the
 * device with battery(), screen() and the display shadow, start PowerStatsService, and move time
 * with pass(), which steps the fake clock while running what the main, work and background loopers
 * have due. The static fields are shared by every test in the process, so RusConfigTest and
 * StandbyMeasureTest call reset() in both setUp and tearDown. kill() imitates a process death.
 */
package com.oplus.powermonitor.powerstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;

import com.android.internal.os.BackgroundThread;
import com.oplus.nhs.pwr.ModemAci.ModemAciMessengerService;
import com.oplus.powermonitor.PowerMonitorManager;
import com.oplus.powermonitor.powerstats.diagnostics.DiagnosticsManager;
import com.oplus.powermonitor.powerstats.display.OplusDisplayStateMonitor;
import com.oplus.powermonitor.powerstats.kernelwakeup.WakeUpReasonManager;
import com.oplus.powermonitor.powerstats.ploy.PowerMonitorWhiteListManager;
import com.oplus.powermonitor.powerstats.standby.OplusPowerProfile;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.utils.RpmAidlHelper;
import com.oplus.powermonitor.powerstats.utils.RpmManager;
import com.oplus.powermonitor.powerstats.utils.SystemPowerMonitorWrapper;

import lib.shared.stats.ReportSender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import power.monitor.service.IPowerMonitor;
import power.monitor.service.PowerMonitorService;

import vendor.oplus.hardware.rpmh.IRpmh;
import vendor.oplus.hardware.rpmh.RpmhService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** Device state, config and resets shared by the power statistics tests. */
final class PsDevice {
    /**
     * Absolute path where the tests place the monitor config; reset() removes it together with the
     * rest of /odm/etc.
     */
    static final String ODM_CONFIG = "/odm/etc/power_profile/power_monitor_config.xml";
    /** The device's power_monitor service and NHS modem service, fresh after reset(). */
    static PowerMonitorService powerMonitor;
    /**
     * Replaced by a new instance on each reset() and registered as the default IRpmh binder.
     */
    static RpmhService rpmh;
    static ModemAciMessengerService nhs;

    private PsDevice() {
    }

    /** Clears the process-wide state a test may have left, and registers a fresh power_monitor. */
    static void reset() {
        // Emptied first, so index 0 of ReportSender.SENT is the first report sent in the current
        // test.
        ReportSender.SENT.clear();
        // Each class is tried against every singleton name. setStaticField throws a
        // RuntimeException for a field the class lacks, and that is swallowed, so only the names a
        // class really declares get nulled.
        for (Class<?> c : new Class<?>[]{PolicyManager.class, StandbyReportManager.class,
                StandbyKeyDataUploader.class, DiagnosticsManager.class, OplusPowerProfile.class,
                PowerMonitorWhiteListManager.class, WakeUpReasonManager.class}) {
            for (String name : new String[]{"sPolice", "sInstance", "sPowerProfile", "mInstance"}) {
                try {
                    ReflectionHelpers.setStaticField(c, name, null);
                } catch (RuntimeException ignored) {
                    // not this class's field
                }
            }
        }
        // A primitive field can't take null, so sDebugMode and sIPCType get explicit values, false
        // and -1, instead of being nulled.
        ReflectionHelpers.setStaticField(PolicyManager.class, "sDebugMode", false);
        ReflectionHelpers.setStaticField(PowerMonitorManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SystemPowerMonitorWrapper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RpmAidlHelper.class, "sRpmh", null);
        ReflectionHelpers.setStaticField(RpmManager.class, "sIPCType", -1);
        // Config and data files written by earlier tests are deleted, so each test sees only what
        // it writes after reset().
        deleteTree(new File("/odm/etc"));
        deleteTree(new File("/data/oplus"));
        // Gives the app's files dir a fake file system of 1,048,576 blocks with 524,288 free and
        // available, so StatFs queries on it report half the blocks free.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        // New fakes every time, so state a test set on powerMonitor, such as wakelock stats, does
        // not carry over to the next test.
        powerMonitor = new PowerMonitorService();
        // Registered by name, so ServiceManager lookups of power_monitor in the code under test
        // reach this fake.
        ShadowServiceManager.addBinderService("power_monitor", IPowerMonitor.class, powerMonitor);
        rpmh = new RpmhService();
        ShadowServiceManager.addBinderService("vendor.oplus.hardware.rpmh.IRpmh/default", IRpmh.class, rpmh);
        // The modem service goes through Robolectric's service lifecycle, and its onBind binder is
        // what a bindService to ModemAciMessengerService.COMPONENT receives.
        nhs = Robolectric.buildService(ModemAciMessengerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                ModemAciMessengerService.COMPONENT, nhs.onBind(null));
    }

    /**
     * Writes the text as UTF-8 after creating missing parent directories, and replaces any earlier
     * content. The path needs a parent directory, since getParentFile() is null for a bare name.
     */
    static void write(String path, String text) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** The device's power monitor config, element/value pairs. */
    static String configXml(Object... pairs) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><config>");
        // Arguments alternate element name and value, and both are written through toString() with
        // no escaping. For example, configXml("PowerMonitorVersion", 300) gives the XML header
        // followed by <config><PowerMonitorVersion>300</PowerMonitorVersion></config>. An odd
        // count throws ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append('<').append(pairs[i]).append('>').append(pairs[i + 1])
                    .append("</").append(pairs[i]).append('>');
        }
        return xml.append("</config>").toString();
    }

    /** A fresh device at config version 300 and 80% battery, with the clock moved on by sinceBoot. */
    static void prepare(Duration sinceBoot) throws IOException {
        // reset() deletes /odm/etc, so the config can only be written after it.
        reset();
        write(ODM_CONFIG, configXml("PowerMonitorVersion", 300));
        // 80% with a charge counter of 4,000,000 uAh, the same starting point StandbyMeasureTest
        // sets up.
        battery(80, 4000000);
        ShadowSystemClock.advanceBy(sinceBoot);
    }

    /** The sticky battery state: level (%) and charge counter (uAh), discharging. */
    static void battery(int level, int chargeCounterUah) {
        Context context = RuntimeEnvironment.getApplication();
        // Sent sticky, so a receiver registered later, or a registerReceiver call with a null
        // receiver, still gets this state; a later call replaces it. The scale of 100 makes level
        // a percentage.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_CHARGE_COUNTER, chargeCounterUah)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
    }

    static void screen(boolean on) {
        Context context = RuntimeEnvironment.getApplication();
        // isInteractive is set to match before the broadcast, so receivers that query it while
        // handling the intent see the new state.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(on);
        context.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        // The broadcast is queued on the main looper and this idle delivers it; work the receivers
        // post to other loopers waits for pass().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the service as the app does, lets its start work run for the given time, then turns
     * the screen off and lets a minute pass.
     */
    static PowerStatsService startThenScreenOff(Duration startWork) {
        Context context = RuntimeEnvironment.getApplication();
        // startCommand delivers the COMMAND extra of 5 to onStartCommand, which create() alone
        // does not run.
        PowerStatsService service = Robolectric.buildService(PowerStatsService.class,
                new Intent().putExtra("COMMAND", 5)).create().startCommand(0, 1).get();
        pass(service, startWork);
        // The display state is set before the screen-off broadcast, so a display-state read made
        // while handling it already gets STATE_OFF.
        shadowOf(context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY))
                .setState(Display.STATE_OFF);
        screen(false);
        // 61 s lets a task due 60 s after screen-off run; StandbyMeasureTest's comment gives that
        // as the time of the first snapshot.
        pass(service, Duration.ofSeconds(61));
        return service;
    }

    static Looper workLooper(PowerStatsService service) {
        // Reads the service's private mWorkThread by reflection, so renaming that field breaks
        // both pass() and kill().
        return ((HandlerThread) ReflectionHelpers.getField(service, "mWorkThread")).getLooper();
    }

    /**
     * Lets the given time pass step by step, running on the way what the main looper, the
     * service's work looper and the background looper have due.
     */
    static void pass(PowerStatsService service, Duration duration) {
        // The background looper is the shared BackgroundThread, which can hold tasks from any
        // component, not only the service.
        Looper[] loopers = {Looper.getMainLooper(), workLooper(service),
                BackgroundThread.get().getLooper()};
        // The deadline is fixed once in uptime, and every clock move below lands either on a task
        // time or on this end.
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        while (true) {
            // Each looper is idled twice in turn, so a message that one looper posts to a looper
            // already idled in the first round still runs before the clock moves.
            for (int i = 0; i < 2; i++) {
                for (Looper looper : loopers) {
                    shadowOf(looper).idle();
                }
            }
            long next = end;
            for (Looper looper : loopers) {
                // A looper with nothing queued reports a zero time, which the at > 0 test skips;
                // the earliest task time before the end becomes the next stop.
                long at = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                if (at > 0 && at < next) {
                    next = at;
                }
            }
            long now = SystemClock.uptimeMillis();
            // Example: passing 61 s with one task due at now + 60 s first advances 60 s. The next
            // round idles so the task runs, then the clock advances the last 1 s, and the loop
            // returns once now reaches the end with nothing earlier due.
            if (next > now) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(next - now));
            } else if (now >= end) {
                return;
            }
        }
    }

    /**
     * The process of the service dies: its threads stop and its receivers are gone, with no
     * onDestroy and nothing saved on the way.
     */
    static void kill(PowerStatsService service) {
        ((HandlerThread) ReflectionHelpers.getField(service, "mWorkThread")).quit();
        ((OplusDisplayStateMonitor) ReflectionHelpers.getField(service, "mOplusDisplayStateMonitor"))
                .unRegisterDisplayListener();
        Context context = RuntimeEnvironment.getApplication();
        // Every receiver registered on the application is removed, not only the service's, as when
        // the whole process goes away.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            context.unregisterReceiver(wrapper.broadcastReceiver);
        }
    }

    static void deleteTree(File file) {
        // listFiles() returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because File.delete() fails on a non-empty directory, and its
        // false result is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
