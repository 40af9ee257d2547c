/*
 * Tests the heat-info upload: a heat broadcast sent while charging with a game in front makes one
 * OplusManager stamp with event id 040201. Its values combine the broadcast's temperature and heat
 * map with charge details and the game details from today's game-over entry in a stamp database.
 * gameOverStamp writes that database and shifts the default time zone so the entry is dated today;
 * heat sends the broadcast and waits for the stamp; tearDown restores the zone and removes the
 * database files. The cases check how heatReason is built and that a second broadcast carries none
 * of the first one's heat map or reasons.
 */
package com.oplus.powermonitor.uploadthermalinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.OplusManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.oplus.powermonitor.tools.FileTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UploadHeatEventTest {
    // The code reads the stamp DB at a relative path: on a device the working folder is "/", here
    // it is the checkout, so the test's copy goes there and is removed after.
    private static final File STAMP_DB = new File("data/oplus/log/stamp/stamp.db");
    /**
     * Taken when the test object is built, before gameOverStamp changes the zone, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // Removes the relative data folder that holds the written stamp.db.
        FileTools.deleteRecursively(new File("data"));
        // Also removed so no copy from this run is left under /data/oplus/psw for the next test.
        new File("/data/oplus/psw/stamp1.db").delete();
    }

    /** Today's game-over stamp with the given keys, 5 minutes ago, in a zone where it is about noon. */
    private static void gameOverStamp(String keys) {
        long now = System.currentTimeMillis();
        // The current UTC hour: milliseconds since the epoch divided by 3600000, mod 24; at 03:xx
        // UTC this gives 3.
        int utcHour = (int) (now / 3600_000L % 24);
        // An offset of 12 - utcHour puts local time near noon: at 03 UTC the zone is GMT+9, at 20
        // UTC GMT-8, so five minutes ago and now share one local date.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", 12 - utcHour)));
        // The game-over time, five minutes before now, in Date.toString's pattern.
        String over = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(new Date(now - 300_000L));
        STAMP_DB.getParentFile().mkdirs();
        new File("/data/oplus/psw").mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(STAMP_DB, null);
        db.execSQL("CREATE TABLE systemstamp (eventid TEXT, dayno TEXT, logmap TEXT)");
        ContentValues row = new ContentValues();
        row.put("eventid", "080100");
        // dayno is today's date in the shifted zone, the same local day as the over time.
        row.put("dayno", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(now)));
        // logmap is a comma-separated list of key:"value" pairs; the app name and over time are
        // always there, and keys adds the case's own pairs between them.
        row.put("logmap", "gamespace_app_name:\"Game\"," + keys + ","
                + "gamespace_game_over_time:\"" + over + "\"");
        db.insert("systemstamp", null, row);
        db.close();
    }

    /** Sends a heat broadcast while charging with the game in front, and gives the stamp it made. */
    private static OplusManager.Stamp heat(Application app, String phoneHeatMap) throws InterruptedException {
        // Counting first lets heat return exactly the stamp this broadcast adds, even if earlier
        // ones remain.
        int before = OplusManager.STAMPS.size();
        ArrayList<String> keys = new ArrayList<>(List.of("temp", "phoneHeatMap"));
        // keyList names the extras to take from the intent; plugedType 1 is the charging state and
        // forapk the app in front.
        app.sendBroadcast(new Intent("oplus.intent.action.ACTION_HEAT_INFO").putStringArrayListExtra("keyList", keys)
                .putExtra("temp", "45").putExtra("phoneHeatMap", phoneHeatMap)
                .putExtra("plugedType", 1).putExtra("forapk", "com.example.game"));
        // Idling delivers the broadcast; the stamp may come from another thread, so the loop polls
        // every 20 ms for up to about 2 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && OplusManager.STAMPS.size() == before; i++) {
            Thread.sleep(20);
        }
        // Exactly one new stamp is required; none or two fail here.
        assertEquals("stamps taken", before + 1, OplusManager.STAMPS.size());
        return OplusManager.STAMPS.get(before);
    }

    @Test
    public void heatInfoIsStampedWithChargeAndGameDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        gameOverStamp("gamespace_key8:\"4\",gamespace_key10:\"1\"");
        // Cleared after setup so only stamps from the heat broadcasts are counted.
        OplusManager.STAMPS.clear();

        OplusManager.Stamp stamp = heat(app, "phoneSignal:1;heatReason:5");
        assertEquals("040201", stamp.eventId);
        Map<?, ?> values = stamp.values;
        assertEquals("45", values.get("temp"));
        // The heatReason:5 pair is taken out of the heat map, leaving phoneSignal:1; behind.
        assertEquals("phoneSignal:1;", values.get("phoneHeatMap"));
        // The map's reason 5 comes first, followed by 11, 13 and 14 that this setup adds.
        assertEquals("5;11;13;14", values.get("heatReason"));
        assertTrue(((String) values.get("Gameheat")).contains("gamespace_app_name:Game;"));
        // isScreenOn is true because the power manager shadow was set interactive.
        assertTrue(((String) values.get("ChargedHeat")).contains("isScreenOn:true;"));
    }

    @Test
    public void aGameLogWithoutKey10IsStillStamped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        gameOverStamp("gamespace_key8:\"2\"");
        OplusManager.STAMPS.clear();

        OplusManager.Stamp stamp = heat(app, "phoneSignal:3");
        // With no reason in the heat map the list begins empty, hence the leading ';', and with
        // key8 at 2 and no key10 only 11 follows.
        assertEquals(";11", stamp.values.get("heatReason"));
        // Quotes are dropped from the game values and each pair ends with ';'.
        assertTrue(((String) stamp.values.get("Gameheat")).contains("gamespace_key8:2;"));
    }

    @Test
    public void aSecondHeatBroadcastReportsOnlyItsOwnHeatMapAndReasons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        gameOverStamp("gamespace_key8:\"4\",gamespace_key10:\"1\"");
        OplusManager.STAMPS.clear();

        heat(app, "phoneSignal:1;heatReason:5");
        // The second map gives phoneHeatMap without its heatReason:7, and heatReason holds 7;11;13
        // with neither the first broadcast's 5 nor its 14.
        OplusManager.Stamp second = heat(app, "cpuLoad:9;heatReason:7");
        assertEquals("cpuLoad:9;", second.values.get("phoneHeatMap"));
        assertEquals("7;11;13", second.values.get("heatReason"));
    }
}
