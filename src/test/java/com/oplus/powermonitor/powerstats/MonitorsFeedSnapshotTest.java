/*
 * Checks that PowerStatsService's monitors turn what the device reports during a screen-off spell
 * into lines of the measurement's delta text file. Counters are set through PsDevice's power
 * monitor, rpmh and NHS objects and through two shadows, one for audio parameters and one for
 * per-uid traffic. The service is started and the screen turned off, the counters move on while
 * time passes, and turning the screen on closes the measurement. deltaText then reads the .txt
 * delta file that was written.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.app.KernelWakeupInfo;
import com.oplus.app.OplusAlarmInfo;
import com.oplus.app.OplusWakeLockInfo;
import com.oplus.app.SuspendInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTrafficStats;

import vendor.oplus.hardware.rpmh.PowerStateSubsystemSleepState;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor", shadows = {MonitorsFeedSnapshotTest.AudioHal.class, MonitorsFeedSnapshotTest.UidTraffic.class})
public class MonitorsFeedSnapshotTest {

    /** The audio HAL answers the keys it was given with setParameters. */
    @Implements(AudioManager.class)
    public static class AudioHal extends ShadowAudioManager {
        @Implementation
        protected String getParameters(String keys) {
            // Returns what setParameters stored under the same key string, so the test's
            // get_pid=4321; is answered back.
            return getParameter(keys);
        }
    }

    /** Per-uid traffic counters of the kernel. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Received bytes per uid. The map is static so the static shadow methods can read it, and
         * it is cleared in tearDown so values do not carry into the next test.
         */
        static final Map<Integer, Long> RX = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return RX.getOrDefault(uid, 0L);
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return 0;
        }

        @Implementation
        protected static long getUidRxPackets(int uid) {
            // Packets are bytes divided by 1000, so 1000 bytes count as one packet.
            return RX.getOrDefault(uid, 0L) / 1000;
        }

        @Implementation
        protected static long getUidTxPackets(int uid) {
            return 0;
        }
    }

    private Application app;
    private PowerStatsService service;

    @Before
    public void setUp() throws Exception {
        PsDevice.prepare(Duration.ofMinutes(11));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        UidTraffic.RX.clear();
        PsDevice.reset();
    }

    // Sets one kernel wakelock, one modem wakeup source and the suspend stats. wakeups serves as
    // the wakelock count, the wakeup count and the suspend attempt count.
    private void stats(long wakelockMs, long wakeups, long suspendMs) {
        KernelWakeLockInfo wakelock = new KernelWakeLockInfo();
        wakelock.name = "wlan_rx_wake";
        wakelock.totalTime = wakelockMs;
        wakelock.activeCount = wakeups;
        PsDevice.powerMonitor.setWakeLockStats(new KernelWakeLockInfo[]{wakelock});
        KernelWakeupInfo wakeup = new KernelWakeupInfo();
        wakeup.name = "qcom,smp2p-modem";
        wakeup.count = wakeups;
        PsDevice.powerMonitor.setWakeupStats(new KernelWakeupInfo[]{wakeup});
        SuspendInfo suspend = new SuspendInfo();
        suspend.suspendAttemptCount = wakeups;
        suspend.suspendTimeMillis = suspendMs;
        PsDevice.powerMonitor.setSuspendStats(suspend);
    }

    @Test
    public void monitorsFeedWhatTheDeviceGivesIntoTheMeasurement() throws Exception {
        // Start values. The later call stats(601000, 65, 901000) gives deltas of 600000 ms
        // wakelock time, 60 wakeups and 900000 ms of suspend, as expected below.
        stats(1000, 5, 1000);
        PsDevice.rpmh.setStates(new PowerStateSubsystemSleepState("ADSP", 10, 1000));
        app.getSystemService(AudioManager.class).setParameters("get_pid=4321;");
        CameraManager camera = app.getSystemService(CameraManager.class);
        // Registers camera 0, the id that setTorchMode uses below.
        shadowOf(camera).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        ActivityManager.RunningAppProcessInfo chat = new ActivityManager.RunningAppProcessInfo();
        chat.uid = 10050;
        chat.processName = "com.example.chat";
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(chat));
        UidTraffic.RX.put(10050, 1000L);
        Bundle disconnected = new Bundle();
        disconnected.putString("POWER_REPORT_MODEM_INFO_DISCONN", "{\"timestamp\":[1700000000000],"
                + "\"duration\":[300],\"searchT\":[120]}");
        // The NHS answer the service receives; its searchT of 120 becomes NwSrchT:120.
        PsDevice.nhs.answer(44, 41, disconnected);

        service = PsDevice.startThenScreenOff(Duration.ofSeconds(1));

        camera.setTorchMode("0", true);
        Settings.System.putInt(app.getContentResolver(), "oplus_deepsleep_network_type", 1);
        Settings.System.putInt(app.getContentResolver(), "oplus_deep_sleep_status", 1);
        SystemProperties.set("persist.sys.assert.panic", "true");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // The active network is null for the next 10 minutes, giving the disconnected time of
        // 600000 ms.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PsDevice.pass(service, Duration.ofMinutes(10));
        // The torch was on across the same 10 minutes, giving flashLightOnTime 600000.
        camera.setTorchMode("0", false);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        stats(1000 + 600_000, 65, 1000 + 900_000);
        // ADSP count going from 10 to 40 and sleep from 1000 to 541000 give count 30 and 540000.
        PsDevice.rpmh.setStates(new PowerStateSubsystemSleepState("ADSP", 40, 1000 + 540_000));
        // 5,000,000 more bytes: 5,000,000 / 1,048,576 is about 4.77, the MB figure in the
        // totalBytes line.
        UidTraffic.RX.put(10050, 1000L + 5_000_000L);
        OplusWakeLockInfo hold = new OplusWakeLockInfo();
        hold.packageName = "com.example.chat";
        hold.tag = "sync";
        // Started 300 s ago and held for 200000 ms, which is the app wakelock total expected
        // below.
        hold.starttime = android.os.SystemClock.elapsedRealtime() - 300_000;
        hold.duration = 200_000;
        PsDevice.powerMonitor.addWakeLock(hold);
        OplusAlarmInfo alarm = new OplusAlarmInfo();
        alarm.packageName = "com.example.chat";
        alarm.type = 0;
        // One wakeup alarm a second ago, counted once for the package.
        PsDevice.powerMonitor.addAlarmWakeUp(android.os.SystemClock.elapsedRealtime() - 1000, alarm);
        PsDevice.pass(service, Duration.ofMinutes(9));

        PsDevice.screen(true);
        PsDevice.pass(service, Duration.ofSeconds(3));
        String text = deltaText();
        // 1143000 ms is the 10 min, 9 min and 3 s passed after startThenScreenOff. Package names
        // keep their first 8 characters, com.exam, and mask the other 8 with asterisks.
        String[] expected = {
                "totalBatteryDisChargingTime:1143000ms",            // battery broadcast
                "total display off time: 1143000ms",                // display state
                "{name:ADSP, sleepTime:540000, count:30}",          // rpmh subsystem sleep
                "suspendTimeMillis: 900000",                        // suspend stats
                "name:com.exam********:sync, totalTime:200000",     // app wakelocks
                "name:com.exam********, count:1",                   // app wakeup alarms
                "name:wlan_rx_wake, time:600000ms, count:60",       // kernel wakelocks
                "name:qcom,smp2p-modem, count:{count:60, wakeType:modem}", // kernel wakeups
                "entireNetWorkDisConnedTotalTime:600000ms",         // traffic: connectivity
                "totalBytes:4.77MB",                                // traffic: uid counters
                "totalDeepSleepNetworkDisconnectedTime:1142000ms",  // deep sleep settings
                "totalDeepSleepStatusOnTime:1142000ms",
                "{ proc:4321 , count:3, type:1 }",                  // audio HAL pids
                "statsType:disconn",                                // NHS reply
                "NwSrchT:120",
                "flashLightOnTime:600000",                          // torch
                "status:oplogkit/",                                 // instant status
        };
        for (String line : expected) {
            assertTrue(line, text.contains(line));
        }
        // The NHS requests the service sent, in the order they were received.
        assertEquals(Arrays.asList(42, 45, 44, 43), PsDevice.nhs.getReceived());
    }

    /** The text of the measurement's delta file. */
    private String deltaText() throws Exception {
        // Takes the first .txt file found; the test expects the measurement to have written one.
        File[] delta = new File(app.getDataDir(), "powerdata/powerdata_delta")
                .listFiles((dir, name) -> name.endsWith(".txt"));
        return new String(Files.readAllBytes(delta[0].toPath()), "UTF-8");
    }

    /** The network drops and returns, and the NHS reports the spell's modem search time. */
    private void disconnectedSpell(long end, int searchSeconds) {
        Bundle reply = new Bundle();
        // Each spell's modem record reports 300 s down and the given number of search seconds.
        reply.putString("POWER_REPORT_MODEM_INFO_DISCONN", "{\"timestamp\":[" + end + "],"
                + "\"duration\":[300],\"searchT\":[" + searchSeconds + "]}");
        PsDevice.nhs.answer(44, 41, reply);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Ten minutes without a network, then one more minute after it returns before the next
        // spell starts.
        PsDevice.pass(service, Duration.ofMinutes(10));
        shadowOf(cm).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PsDevice.pass(service, Duration.ofMinutes(1));
    }

    @Test
    public void eachDisconnectedSpellOfAScreenOffAddsItsModemTimesOnce() throws Exception {
        service = PsDevice.startThenScreenOff(Duration.ofSeconds(1));
        disconnectedSpell(1700000000000L, 120);
        disconnectedSpell(1700000900000L, 60);
        PsDevice.screen(true);
        PsDevice.pass(service, Duration.ofSeconds(3));

        String text = deltaText();
        // Two spells of 300 s add up to 600, and 120 plus 60 search seconds add up to 180, so each
        // spell is counted once.
        assertTrue(text, text.contains("Duration:600, Since:"));
        assertTrue(text, text.contains("NwSrchT:180"));
    }

    /** Many holds of one wakelock whose start times tie are merged into its blocked time. */
    @Test
    public void manyHoldsStartingTogetherAreMergedIntoTheBlockedTime() throws Exception {
        service = PsDevice.startThenScreenOff(Duration.ofSeconds(1));
        long start = android.os.SystemClock.elapsedRealtime() + 1000;
        for (int i = 0; i < 32; i++) {
            OplusWakeLockInfo hold = new OplusWakeLockInfo();
            hold.packageName = "com.example.chat";
            hold.tag = "sync";
            // i % 2 alternates the start between start and start + 1, so 16 holds share each start
            // time.
            hold.starttime = start + i % 2;
            hold.duration = 100_000;
            PsDevice.powerMonitor.addWakeLock(hold);
        }
        PsDevice.pass(service, Duration.ofMinutes(5));

        PsDevice.screen(true);
        PsDevice.pass(service, Duration.ofSeconds(3));
        String text = deltaText();
        // Merged, the holds cover start to start + 1 + 100000, a blocked time of 100001 ms rather
        // than 32 times 100000.
        assertTrue(text, text.contains("name:com.exam********:sync, totalTime:100001"));
    }
}
