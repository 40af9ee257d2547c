/*
 * Robolectric tests for OidtService as started by AppHost.boot(). Before boot, a sticky battery
 * broadcast sets the battery state, and after boot the service's worker handler is fetched by
 * reflection. The service is then driven by the hourly alarm, broadcasts, settings changes and
 * dump commands. Results are read from the static OplusManager.STAMPS and ReportSender.SENT lists,
 * from rows of its oidt.db tables and from the encrypted oidtcurrent.txt. The hourly alarm's work
 * depends on the local hour, which atHour fixes by moving the default time zone; tearDown restores
 * the zone and deletes the folders the tests write.
 */
package com.oplus.powermonitor.oidt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.OplusManager;
import android.provider.Settings;

import com.oplus.powermonitor.AppHost;
import com.oplus.powermonitor.PMApplication;
import com.oplus.powermonitor.oidt.crypto.OidtCrypto;
import com.oplus.powermonitor.oidt.database.MidasDatabaseManager;

import lib.common.report.ReportSender;
import lib.common.thermal.AmbientThermalMonitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OidtServiceTest {
    /**
     * Backup folder used by the static-power copy and the midas zip, emptied after each test.
     */
    private static final String BACKUP = "/data/oplus/psw/powermonitor_backup/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone at construction, restored in tearDown because atHour changes it for the
     * whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private OidtService service;
    private Handler worker;

    /**
     * The static collectors keep entries across tests, and each test starts from an ambient
     * temperature of -1.
     */
    @Before
    public void setUp() {
        OplusManager.STAMPS.clear();
        ReportSender.SENT.clear();
        AmbientThermalMonitor.getInstance().setAmbientTemperature(-1);
    }

    /**
     * Paths are deleted deepest first, so every folder is already empty when File.delete reaches
     * it.
     */
    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        for (String dir : new String[] {"/data/oplus/psw/oidt", BACKUP, "/sys/kernel/debug/static_power"}) {
            if (new File(dir).exists()) {
                try (Stream<java.nio.file.Path> paths = Files.walk(new File(dir).toPath())) {
                    paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** Sets the default zone so that the clock reads hour:30 now. */
    private static void atHour(int hour) {
        // Computes the zone offset that turns the current instant into hour:30, folded into the
        // half day either side of UTC. Example: at 20:00 UTC with hour 18, the raw offset is -1.5
        // h and floorMod gives 22.5 h; since that exceeds 12 h, the zone gets -1.5 h. The half
        // hour leaves a margin before the hour changes.
        long day = 24 * 3600_000L;
        long offset = Math.floorMod(hour * 3600_000L + 1800_000L - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    /**
     * Boots discharging and unplugged.
     */
    private void boot(int status) {
        boot(status, 0);
    }

    /**
     * The battery state is made sticky before boot so the service can read it when it starts. The
     * service is the first object AppHost.boot() returns, and its private handler becomes the
     * worker whose looper idle() runs.
     */
    private void boot(int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        service = (OidtService) AppHost.boot().get(0);
        worker = ReflectionHelpers.getField(service, "handler");
        idle();
    }

    /**
     * Runs the main looper, then the worker, then main again, so main-thread work posted from the
     * worker also runs before the asserts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the scheduled alarm whose PendingIntent carries the hourly-timer action, or returns
     * null when none is set.
     */
    private ScheduledAlarm hourlyAlarm() {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.oplus.oidt.hourly_timer".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void fireHourlyAlarm() {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(hourlyAlarm());
        idle();
    }

    /**
     * Calls the service's dump with no file descriptor and returns what it printed; idling
     * afterwards lets any work the dump queued on the worker finish.
     */
    private String dump(String... args) {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out, true), args);
        idle();
        return out.toString();
    }

    /** Each row of a query on the app's own oidt.db, its columns joined by ",". */
    private List<String> rows(String sql) {
        // The database is the one the worker's dbHelper holds, reached by reflection.
        SQLiteDatabase db = ReflectionHelpers.getField(ReflectionHelpers.getField(worker, "dbHelper"), "database");
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> cols = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Each column is read as a string, so status 1 comes back as "1".
                    cols.add(c.getString(i));
                }
                rows.add(String.join(",", cols));
            }
        }
        return rows;
    }

    /**
     * Decrypts oidtcurrent.txt with the app's key from OidtCrypto and parses the UTF-8 text as
     * JSON.
     */
    private JSONObject savedStats() throws Exception {
        byte[] bytes = Files.readAllBytes(new File("/data/oplus/psw/oidt/oidtcurrent.txt").toPath());
        return new JSONObject(new String(OidtCrypto.decrypt(app, bytes, OidtCrypto.loadKey(app)), "UTF-8"));
    }

    /**
     * Returns the first report sent with this event id, or null.
     */
    private ReportSender.Report sent(String eventId) {
        return ReportSender.SENT.stream().filter(r -> r.eventId.equals(eventId)).findFirst().orElse(null);
    }

    @Test
    public void startArmsTheHourlyTimerAndOpensAPowerPeriod() {
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        ScheduledAlarm alarm = hourlyAlarm();
        assertNotNull(alarm);
        // The hourly timer repeats every hour as an RTC wakeup alarm and starts within the first
        // second of a whole minute.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(3600_000L, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() % 60_000L < 1000);
        // While discharging, boot opens one power_state row with status 1 and one charge_state row
        // with status 0.
        assertEquals(Arrays.asList("1"), rows("SELECT status FROM power_state"));
        assertEquals(Arrays.asList("0"), rows("SELECT status FROM charge_state"));
    }

    @Test
    public void hourlyTimerAtMidnightStampsTheDayQueuesTheParseAndDeletesExpiredRows() {
        atHour(0);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);
        SQLiteDatabase db = ReflectionHelpers.getField(ReflectionHelpers.getField(worker, "dbHelper"), "database");
        // A power_state row 8 days old, which the midnight timer is expected to delete as expired.
        db.execSQL("INSERT INTO power_state VALUES (1, 5, ?, 80)", new Object[] {System.currentTimeMillis() - 8 * 24 * 3600_000L});
        AmbientThermalMonitor.getInstance().setAmbientTemperature(25.5);

        fireHourlyAlarm();

        // At hour 0 the stamp holds the 25.5 reading as "25.50" under the hour key "0", plus a
        // date.
        assertEquals("040202", OplusManager.STAMPS.get(0).eventId);
        assertEquals("25.50", OplusManager.STAMPS.get(0).values.get("0"));
        assertTrue(OplusManager.STAMPS.get(0).values.containsKey("date"));
        // The midas-db-saved broadcast is addressed to a single named package.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "oplus.intent.action.ACTION_OPLUS_POWER_MIDAS_DB_SAVED".equals(i.getAction())
                        && "com.oplus.obrain".equals(i.getPackage())));
        // Message 5 stays queued on the worker as the pending parse.
        assertTrue(worker.hasMessages(5));
        assertEquals(Arrays.asList("1"), rows("SELECT status FROM power_state"));
    }

    @Test
    public void hourlyTimerAt17CopiesStaticPowerOnMediaTekOnly() throws Exception {
        atHour(17);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);
        Files.write(new File("/sys/kernel/debug/static_power").toPath(), "leak 12\n".getBytes());
        File copy = new File(BACKUP, "static_power.txt");

        // With ro.hardware set to qcom nothing is copied; with mt6877 the static_power text is
        // copied with one extra newline.
        ShadowSystemProperties.override("ro.hardware", "qcom");
        fireHourlyAlarm();
        assertFalse(copy.exists());

        ShadowSystemProperties.override("ro.hardware", "mt6877");
        fireHourlyAlarm();
        assertEquals("leak 12\n\n", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void hourlyTimerAt18ReportsSavesTheStatsAndStartsANewPeriod() throws Exception {
        atHour(18);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        fireHourlyAlarm();

        // Without midas data the machine report carries 0.00, and the apps report uses tag 20139.
        assertEquals("0.00", sent("machine").data.get("screen_on"));
        assertEquals("20139", sent("apps").tag);
        JSONObject stats = savedStats();
        for (String key : new String[] {"date", "screen_on", "screen_off", "apps", "total_mobile_traffic",
                "total_wifi_traffic", "traffic", "highrefreshratio", "ringVolumeHighRatio"}) {
            assertTrue(key, stats.has(key));
        }
        // The daily split adds a status-0 row and then a new status-1 row, and charge_state gets
        // its second row.
        assertEquals(Arrays.asList("1", "0", "1"), rows("SELECT status FROM power_state"));
        assertEquals(2, rows("SELECT status FROM charge_state").size());

        // a second save of the day is encrypted under an IV of its own
        byte[] first = Files.readAllBytes(new File("/data/oplus/psw/oidt/oidtcurrent.txt").toPath());
        fireHourlyAlarm();
        byte[] second = Files.readAllBytes(new File("/data/oplus/psw/oidt/oidtcurrent.txt").toPath());
        // The first 12 bytes of each file are compared as its IV.
        assertFalse(Arrays.equals(Arrays.copyOf(first, 12), Arrays.copyOf(second, 12)));
        assertTrue(savedStats().has("date"));
    }

    @Test
    public void hourlyTimerAtOtherHoursOnlyKeepsTheTemperature() {
        atHour(9);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        // dump("timer", "3") stamps this reading under key "3"; the alarm at hour 9 then runs with
        // -1 set.
        AmbientThermalMonitor.getInstance().setAmbientTemperature(-3.5);
        assertEquals("OidtHandler timer.\n", dump("timer", "3"));
        AmbientThermalMonitor.getInstance().setAmbientTemperature(-1);
        fireHourlyAlarm();
        app.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR_NOTIFICATION"));
        idle();

        // The dump's hour is only the key; -3.5 is kept as 0, an unavailable reading not at all.
        assertEquals(1, OplusManager.STAMPS.size());
        assertEquals("0.00", OplusManager.STAMPS.get(0).values.get("3"));
        assertEquals(3, OplusManager.STAMPS.get(0).values.size());
        // Outside hour 18 no daily report is sent and no power period is split.
        assertTrue(ReportSender.SENT.isEmpty());
        assertEquals(Arrays.asList("1"), rows("SELECT status FROM power_state"));
    }

    @Test
    public void dailyRatiosAreTheShareOfClosedPowerPeriods() throws Exception {
        atHour(18);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Refresh rate 3 counts as high and is set at the start of the period; after 30 minutes it
        // drops to 1 and music volume goes to 15.
        Settings.Secure.putInt(app.getContentResolver(), "oplus_customize_screen_refresh_rate", 3);
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        Settings.Secure.putInt(app.getContentResolver(), "oplus_customize_screen_refresh_rate", 1);
        Settings.System.putInt(app.getContentResolver(), "volume_music_speaker", 15);
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Shutdown closes the period that boot opened, so the ratios are taken over its 40
        // minutes.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();

        fireHourlyAlarm();

        // One 40-minute period: high refresh rate for 30 minutes, loud music for the last 10.
        assertEquals(0.75, savedStats().getDouble("highrefreshratio"), 1e-9);
        assertEquals(0.25, savedStats().getDouble("musicVolumeHighRatio"), 1e-9);
    }

    @Test
    public void dailyRatiosWithNoClosedPeriodCountTheWholeDay() throws Exception {
        atHour(18);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);
        Settings.Secure.putInt(app.getContentResolver(), "oplus_customize_screen_refresh_rate", 3);
        idle();
        // No shutdown follows, so the boot period is still open when the timer fires.
        ShadowSystemClock.advanceBy(Duration.ofHours(6));

        fireHourlyAlarm();

        // The rate set 6 hours ago still holds: 6 of 24 hours.
        assertEquals(0.25, savedStats().getDouble("highrefreshratio"), 1e-6);
    }

    @Test
    public void settingChangesAreLoggedInTheirTables() {
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        // Each setting change is written to its own table, holding the new value.
        Settings.System.putInt(app.getContentResolver(), "volume_alarm_speaker", 14);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.Secure.putInt(app.getContentResolver(), "oplus_customize_screen_resolution_adjust", 2);
        idle();

        assertEquals(Arrays.asList("14"), rows("SELECT volume FROM alarm_speaker_volume"));
        assertEquals(Arrays.asList("1"), rows("SELECT mode FROM screen_brightness_mode"));
        assertEquals(Arrays.asList("2"), rows("SELECT resolution FROM screen_resolution"));
    }

    @Test
    public void dumpBootCompletedRecordsEverySetting() {
        // All seven settings are set before boot, so bootCompleted has a value for each one.
        String[] system = {Settings.System.SCREEN_BRIGHTNESS_MODE, "volume_alarm_speaker",
                "volume_music_speaker", "volume_ring_speaker", "volume_notification_speaker"};
        for (String key : system) {
            Settings.System.putInt(app.getContentResolver(), key, 1);
        }
        Settings.Secure.putInt(app.getContentResolver(), "oplus_customize_screen_refresh_rate", 1);
        Settings.Secure.putInt(app.getContentResolver(), "oplus_customize_screen_resolution_adjust", 1);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        // The dump echoes the command and writes one row into each setting table.
        assertEquals("OidtHandler bootCompleted.\n", dump("bootCompleted"));

        for (String table : new String[] {"screen_brightness_mode", "screen_refresh_rate", "screen_resolution",
                "alarm_speaker_volume", "music_speaker_volume", "ring_speaker_volume", "notification_speaker_volume"}) {
            assertEquals(table, 1, rows("SELECT * FROM " + table).size());
        }
    }

    /** The zipped Midas database that the Midas app leaves in the backup folder, with these app rows. */
    private void midasZip(String appCurrents) throws Exception {
        // The database is built in the cache dir with two current tables, and appCurrents is
        // spliced into the INSERT as SQL value tuples.
        File db = new File(app.getCacheDir(), "obrain.db");
        SQLiteDatabase midas = SQLiteDatabase.openOrCreateDatabase(db, null);
        midas.execSQL("CREATE TABLE machine_current (screen_on INTEGER, current REAL)");
        midas.execSQL("CREATE TABLE app_current (pkg TEXT, current REAL)");
        // A screen-on current of 250 and a screen-off current of 12.5, which the daily machine
        // report shows as "250.00" and "12.50".
        midas.execSQL("INSERT INTO machine_current VALUES (1, 250), (0, 12.5)");
        midas.execSQL("INSERT INTO app_current VALUES " + appCurrents);
        midas.close();
        new File(BACKUP, "app_midas").mkdirs();
        // The zip holds obrain.db at its top level.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(BACKUP + "app_midas/midasdb.zip"))) {
            zip.putNextEntry(new ZipEntry("obrain.db"));
            zip.write(Files.readAllBytes(db.toPath()));
        }
    }

    @Test
    public void midasImportFeedsTheDailyReports() throws Exception {
        // lastSyncCalendar is static and survives between tests, so it is cleared to let this
        // import run.
        ReflectionHelpers.setStaticField(MidasDatabaseManager.class, "lastSyncCalendar", null);
        midasZip("('com.example.heavy', 450), ('com.example.light', 120)");
        atHour(18);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Reports sent during boot are dropped, so only the hourly timer's reports are checked.
        ReportSender.SENT.clear();

        assertEquals("OidtHandler parse_midas_db.\n", dump("parse_midas_db"));
        fireHourlyAlarm();

        assertEquals("250.00", sent("machine").data.get("screen_on"));
        assertEquals("12.50", sent("machine").data.get("screen_off"));
        // Only the app over the 400 mA line is reported, under a hash of its name.
        assertEquals(1, sent("apps").data.size());
        // The app key is 64 hex digits.
        assertTrue(sent("apps").data.keySet().iterator().next().matches("[0-9a-f]{64}"));
        assertEquals("450.00", sent("apps").data.values().iterator().next());
        // The saved stats keep both apps under their plain names.
        assertEquals("{\"com.example.heavy\":450,\"com.example.light\":120}",
                savedStats().getJSONObject("apps").toString());
        // The import removes the app_midas folder and leaves no obrain_ file in the backup folder.
        assertFalse(new File(BACKUP, "app_midas").exists());
        assertEquals(Arrays.asList(), Arrays.stream(new File(BACKUP).list())
                .filter(name -> name.startsWith("obrain_")).collect(Collectors.toList()));
    }

    @Test
    public void midasImportRunsAgainOnTheSameDayOfAnotherYear() throws Exception {
        midasZip("('com.example.heavy', 450)");
        atHour(18);
        // One year before now, on the same date.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // The last import was a year ago today: the same day of the month, but not the same day.
        ReflectionHelpers.setStaticField(MidasDatabaseManager.class, "lastSyncCalendar", lastYear);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        dump("parse_midas_db");
        fireHourlyAlarm();

        assertEquals("250.00", sent("machine").data.get("screen_on"));
        assertFalse(new File(BACKUP, "app_midas").exists());
    }

    @Test
    public void manyAppsWithEqualCurrentsAreSavedLargestFirst() throws Exception {
        ReflectionHelpers.setStaticField(MidasDatabaseManager.class, "lastSyncCalendar", null);
        // Thirty-two apps: even indexes draw 100 and odd indexes 150.
        midasZip(IntStream.range(0, 32).mapToObj(i -> "('com.example.app" + i + "', " + (i % 2 == 0 ? 100 : 150) + ")")
                .collect(Collectors.joining(", ")));
        atHour(18);
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        dump("parse_midas_db");
        fireHourlyAlarm();

        JSONObject apps = savedStats().getJSONObject("apps");
        List<Double> currents = new ArrayList<>();
        // keys() is read in stored order, so the saved object must list the 16 apps at 150 before
        // the 16 at 100.
        apps.keys().forEachRemaining(pkg -> currents.add(apps.optDouble(pkg)));
        List<Double> expected = new ArrayList<>(Collections.nCopies(16, 150.0));
        expected.addAll(Collections.nCopies(16, 100.0));
        assertEquals(expected, currents);
    }

    @Test
    public void chargeStateHoldsTheChargeFlagNotThePlugType() {
        atHour(18);
        // Status charging, plugged in on USB.
        boot(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        fireHourlyAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();

        // Charging on USB is 1 at boot and at the daily split, so the plug-in adds no row.
        assertEquals(Arrays.asList("1", "1"), rows("SELECT status FROM charge_state"));
    }

    @Test
    public void broadcastsReachTheHandlerOnceThroughTheController() {
        boot(BatteryManager.BATTERY_STATUS_DISCHARGING);

        // Shutdown closes the power period with a status-0 row.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Power connected while the sticky status reads charging adds a charge_state row of 1, and
        // the second power connected adds nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR_NOTIFICATION"));
        idle();

        assertEquals(Arrays.asList("1", "0"), rows("SELECT status FROM power_state"));
        assertEquals(Arrays.asList("0", "1"), rows("SELECT status FROM charge_state"));
        // Master clear gives exactly one stamp, carrying last_factory_reset_time, so each
        // broadcast reached the handler once.
        assertEquals(1, OplusManager.STAMPS.size());
        assertTrue(OplusManager.STAMPS.get(0).values.containsKey("last_factory_reset_time"));

        // With no service bound, the receiver binds it.
        ReflectionHelpers.setStaticField(PMApplication.class, "oidtController", null);
        // The count is taken first, so the check measures only the binding this broadcast makes.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        app.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR_NOTIFICATION"));
        idle();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
    }
}
