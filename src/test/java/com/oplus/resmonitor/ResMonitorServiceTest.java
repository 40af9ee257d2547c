/*
 * Boots the app through AppHost with added binder services shadowed, then checks three
 * ResMonitorService paths. Rom-update configs become system properties at boot, and on the config
 * broadcast become files plus a horae reload. A daily 23:00 alarm uploads horae data as a report
 * and is armed again. Screen-on followed by unlock queries oiface for the wallpaper scene. setUp
 * clears sent reports, resets the boot flag and registers the rom-update provider; tearDown clears
 * the added services, turns the stats flags back off and deletes the written files.
 */
package com.oplus.resmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.oplus.horae.HoraeService;
import com.oplus.oiface.OifaceService;
import com.oplus.powermonitor.AppHost;
import com.oplus.powermonitor.ShadowAddedServices;
import com.oplus.romupdate.RomUpdateProvider;

import lib.shared.stats.ReportSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAddedServices.class)
public class ResMonitorServiceTest {
    /**
     * Permission sent with the broadcasts so receivers that require it accept them.
     */
    private static final String SAFE = "oplus.permission.OPLUS_COMPONENT_SAFE";
    private final Application app = RuntimeEnvironment.getApplication();
    private ResMonitorService service;

    @Before
    public void setUp() {
        ReportSender.SENT.clear();
        // bootCompleted is static, so it is reset to keep one test's boot from leaving it set for
        // the next.
        ReflectionHelpers.setStaticField(ResMonitorService.class, "bootCompleted", false);
        // Registered before any config row is inserted, since config writes the rows through this
        // authority.
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
    }

    @After
    public void tearDown() {
        ShadowAddedServices.clear();
        ReflectionHelpers.setStaticField(ResMonitorService.class, "statsEnabled", false);
        ReflectionHelpers.setStaticField(ResMonitorService.class, "screenEventsEnabled", false);
        // The empty name makes the path the /data/oplus_lib/ folder itself, which File.delete
        // removes only once it is empty.
        for (String name : new String[] {"hypnus_scene.conf", "horae.conf", ""}) {
            new File("/data/oplus_lib/" + name).delete();
        }
    }

    /**
     * Adds one update_list row for a filter; xml carries text config and binary carries file
     * bytes, and either may be null.
     */
    private void config(String filter, String xml, byte[] binary) {
        ContentValues row = new ContentValues();
        row.put("filtername", filter);
        row.put("version", 1);
        row.put("xml", xml);
        row.put("binary", binary);
        app.getContentResolver().insert(Uri.parse("content://com.oplus.romupdate.provider.db/update_list"), row);
    }

    private void boot() {
        // A sticky battery intent exists before boot, so a receiver registered for it at boot gets
        // an intent back at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Picks the ResMonitorService out of what the boot started; get throws if there is none.
        service = (ResMonitorService) AppHost.boot().stream()
                .filter(ResMonitorService.class::isInstance).findFirst().get();
        idle();
    }

    /**
     * Main looper first to deliver broadcasts, then the upload handler's looper for work posted
     * there, then main again for anything that work posts back.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.dataUploadHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the scheduled alarm whose PendingIntent holds the daily upload action, or null if
     * none is set.
     */
    private ScheduledAlarm dailyUploadAlarm() {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("oplus.intent.action.RES_UPLOAD_DATA_DAILY".equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void configUpdateSetsPropertiesAtBootAndWritesFilesOnBroadcast() throws Exception {
        // The xml holds a property line, a comment line and another pair; only the persist
        // property is checked.
        config("neo_property_manage", "persist.sys.resmon_level=5\n#note\nx=1\n", null);
        config("hypnus_scene", null, new byte[] {1, 2, 3});
        config("hypnus_thermal", null, new byte[] {4, 5});
        HoraeService horae = new HoraeService();
        // Added before boot so the service can find horae when it looks it up.
        ServiceManager.addService("horae", horae);
        boot();
        // Set by boot alone, before any config broadcast.
        assertEquals("5", SystemProperties.get("persist.sys.resmon_level"));

        // Only the two hypnus filters are named; hypnus_thermal's bytes end up in horae.conf
        // rather than a file of its own name.
        app.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS").putStringArrayListExtra(
                "ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList("hypnus_scene", "hypnus_thermal"))), SAFE);
        idle();

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File("/data/oplus_lib/hypnus_scene.conf").toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File("/data/oplus_lib/horae.conf").toPath()));
        // Writing the thermal config makes horae reload exactly once.
        assertEquals(1, horae.getReloadCount());
    }

    @Test
    public void dailyAlarmUploadsTheDeviceDataAndRearms() {
        HoraeService horae = new HoraeService();
        // The JSON nests metrics under the app package; the report flattens it into a source key,
        // the package as key2 and one entry per metric.
        horae.setData("{\"horae\":{\"com.example.game\":{\"fps\":58,\"temp\":41}}}");
        ServiceManager.addService("horae", horae);
        boot();
        ScheduledAlarm alarm = dailyUploadAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Only the hour is checked: the alarm is set for 23 local time.
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));

        // The alarm starts the service that already runs since the boot.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // fireAlarm only records a service start; passing that intent to the running service's
        // onStartCommand is what runs the upload.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle();

        Map<String, String> data = new HashMap<>();
        data.put("dc-source", "horae");
        data.put("dc-source-key2", "com.example.game");
        data.put("fps", "58");
        data.put("temp", "41");
        // Only reports tagged 20120 count; exactly one must have been sent, with its data under
        // the extra name oscarData.
        List<ReportSender.Report> sent = ReportSender.SENT.stream()
                .filter(r -> r.tag.equals("20120")).collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals("oscarData", sent.get(0).extraName);
        assertEquals(data, sent.get(0).data);
        // After the upload a daily alarm is scheduled again.
        assertNotNull(dailyUploadAlarm());
    }

    @Test
    public void screenOnAndUnlockQueryTheWallpaperScene() {
        ReflectionHelpers.setStaticField(ResMonitorService.class, "statsEnabled", true);
        ReflectionHelpers.setStaticField(ResMonitorService.class, "screenEventsEnabled", true);
        // lastWallpaper is static, so it is cleared to keep a value from an earlier test from
        // changing the queries.
        ReflectionHelpers.setStaticField(SystemStatsHandler.class, "lastWallpaper", null);
        OifaceService oiface = new OifaceService();
        // oiface answers wallpaper_7 for the keyguard.wallpaper status.
        oiface.putStatus("keyguard.wallpaper", "wallpaper_7");
        ServiceManager.addService("oiface", oiface);
        boot();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON), SAFE);
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT), SAFE);
        idle();

        // oiface keeps every query in order: first the status key, then the wallpaper name it
        // returned.
        assertEquals(Arrays.asList("keyguard.wallpaper", "wallpaper_7"), oiface.queries);
    }
}
