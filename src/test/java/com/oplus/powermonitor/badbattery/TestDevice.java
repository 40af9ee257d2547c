/*
 * Fakes the device side of the bad-battery tests by writing plain files at the sysfs battery paths
 * and at the system config path, and by posting a sticky battery-changed broadcast. node and
 * config both go through write, which builds any missing parent directories first. config lays the
 * test's element/value pairs over CONFIG before rendering the XML. reset clears the static report
 * list, the service singleton and a fixed run of engineer data files so one test's state cannot
 * reach the next; reports reads that same list back.
 */
package com.oplus.powermonitor.badbattery;

import android.content.Context;
import android.content.Intent;
import android.engineer.OplusEngineerManager;
import android.os.BatteryManager;

import com.oplus.powermonitor.OplusPowerMonitorService;

import lib.shared.stats.ReportSender;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Battery nodes, config file, sticky battery state and resets shared by the bad-battery tests. */
final class TestDevice {
    /** A config with short timers and no exits but the ones a test provokes. */
    private static final Object[] CONFIG = {"featureEnable", true, "isWinWarn", true,
            "reservedOa", 1, "reservedSa", 1, "fullTimer5", 10, "fullTimer2", 10, "fullTimer3", 60,
            "fullTimer4", 60, "historyValidateHoldTime", 600, "screenOnTimeout", 100000,
            "mobileDownloadTime", 100000, "currentOverThreshold1", 1000, "currentOverThreshold2", 1000,
            "currentOverThreshold3", 1000, "reservedXa", 0, "reservedWa", 150, "reservedVa", 300,
            "reservedUa", 500, "reservedYa", 100, "fccRatio", 50};

    /**
     * The value's string form becomes the whole file content, so node("temp", 250) leaves "250" in
     * .../battery/temp.
     */
    static void node(String name, Object value) throws IOException {
        write("/sys/class/power_supply/battery/" + name, String.valueOf(value));
    }

    static void write(String path, String text) throws IOException {
        File file = new File(path);
        // Without this the first write into a fresh directory tree fails; the result is ignored
        // because the directories may already exist.
        file.getParentFile().mkdirs();
        // Replaces any earlier content of the file rather than appending to it.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Writes the system config file: CONFIG, then the given element/value pairs over it. */
    static void config(Object... pairs) throws IOException {
        // A LinkedHashMap lets a key repeated in pairs replace the CONFIG value while keeping
        // CONFIG's position, and appends new keys in call order; pairs must have even length, or
        // list[i + 1] throws ArrayIndexOutOfBoundsException.
        Map<Object, Object> values = new LinkedHashMap<>();
        for (Object[] list : new Object[][]{CONFIG, pairs}) {
            for (int i = 0; i < list.length; i += 2) {
                values.put(list[i], list[i + 1]);
            }
        }
        StringBuilder xml = new StringBuilder("<bad_battery_config>");
        // Values are written unescaped: config("fccRatio", 80) ends the document with
        // <fccRatio>80</fccRatio></bad_battery_config>, since fccRatio already sits last in
        // CONFIG.
        values.forEach((k, v) -> xml.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
        write("/system_ext/etc/sys_bad_battery_config.xml", xml.append("</bad_battery_config>").toString());
    }

    /** A charger on AC with a full battery at 4400 mV, 25 C. */
    static void chargedBattery(Context context) throws IOException {
        // Units follow the Javadoc: 4400000 µV is 4400 mV and 250 tenths of a degree is 25 C.
        node("voltage_now", 4400000);
        node("current_now", 0);
        node("temp", 250);
        node("status", "Full");
        node("input_current_settled", 2000000);
        node("batt_fcc", 4000);
        node("charge_full_design", 5000000);
        node("charge_term_current", 200000);
        // Sticky, so a receiver registered after this call still gets the charging, AC-plugged
        // state at registration.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    static void reset() {
        // SENT is static and outlives a test, so earlier reports would otherwise show up in the
        // next test's reports().
        ReportSender.SENT.clear();
        // Clearing the singleton makes the next test build its service afresh.
        ReflectionHelpers.setStaticField(OplusPowerMonitorService.class, "sInstance", null);
        // The loop steps by 4 from -1046528 to -1046404, deleting 32 files named "<offset>.bin".
        for (int offset = -1046528; offset <= -1046404; offset += 4) {
            new File(OplusEngineerManager.DATA_DIR, offset + ".bin").delete();
        }
    }

    /**
     * Keeps send order and returns an empty list when nothing with eventId was sent.
     */
    static List<Map<String, String>> reports(String eventId) {
        List<Map<String, String>> result = new ArrayList<>();
        for (ReportSender.Report report : ReportSender.SENT) {
            if (report.eventId.equals(eventId)) {
                result.add(report.data);
            }
        }
        return result;
    }
}
