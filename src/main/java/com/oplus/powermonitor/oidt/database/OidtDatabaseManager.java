/*
 * Keeps a local SQLite database whose statements all come from asset files read through
 * AssetsUtil, one template per kind of record. The constructor opens or creates the database and
 * runs ten creation scripts. Each update method fills its template with its numeric arguments
 * through String.format and executes it. Each query method fills its template with two long values
 * and returns the raw Cursor. deleteExpiredData runs a script one line at a time. Every method
 * prints or logs SQLite errors instead of throwing them, and the query methods then return null.
 */
package com.oplus.powermonitor.oidt.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class OidtDatabaseManager {
    /**
     * Only gates the logging of the formatted SQL in the query methods.
     */
    private static boolean DEBUG = false;

    private static final String TAG = "OidtDBManager";
    /**
     * The constructor creates this directory if it is absent.
     */
    private static final String OIDT_DATABASE_PATH = "/data/oplus/psw/oidt/";
    private static final String OIDT_DATABASE_NAME = "oidt.db";
    private Context context = null;
    private SQLiteDatabase database = null;

    /**
     * openOrCreateDatabase, given a plain file name, places the database in the application's own
     * database directory; an exception from it is not caught and reaches the caller.
     */
    public OidtDatabaseManager(Context context) {
        this.context = context;
        File path = new File(OIDT_DATABASE_PATH);
        if (!path.exists()) {
            path.mkdirs();
        }
        database =
            this.context.openOrCreateDatabase(OIDT_DATABASE_NAME, Context.MODE_PRIVATE, null);
        // All ten scripts share one try block, so an SQLiteException in one script skips every
        // script after it; they run in the order written on each construction.
        try {
            //创建亮度模式表
            database.execSQL(AssetsUtil
                .readAssetText(this.context, "create_screen_brightness_mode_table.sql"));
            //创建屏幕刷新率表
            database.execSQL(AssetsUtil
                .readAssetText(this.context, "create_screen_refresh_rate_table.sql"));
            //创建屏幕分辨率模式表
            database.execSQL(AssetsUtil
                .readAssetText(this.context, "create_screen_resolution_table.sql"));
            // 创建闹钟表
            database.execSQL(
                AssetsUtil.readAssetText(this.context, "create_alarm_speaker_volume.sql"));
            // 创建多媒体表
            database.execSQL(
                AssetsUtil.readAssetText(this.context, "create_music_speaker_volume_table.sql"));
            // 创建来电表
            database.execSQL(
                AssetsUtil.readAssetText(this.context, "create_ring_speaker_volume_table.sql"));
            // 创建通知表
            database.execSQL(AssetsUtil
                .readAssetText(this.context, "create_notification_speaker_volume_table.sql"));
            // 创建电池电量表
            database
                .execSQL(AssetsUtil.readAssetText(this.context, "create_power_state_table.sql"));
            //创建待机表
            database
                .execSQL(AssetsUtil.readAssetText(this.context, "create_screen_state_table.sql"));
            // 创建充电表
            database
                .execSQL(AssetsUtil.readAssetText(this.context, "create_charge_state_table.sql"));

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The template must take three format arguments in the order status, now, time; Locale.ROOT
     * keeps numbers in ASCII digits whatever the device locale, so with %d a status of 2 becomes
     * "2".
     */
    public void updateScreenBrightnessMode(int status, long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        // The template is read again on every call; nothing is cached.
        String sql = AssetsUtil.readAssetText(context, "update_screen_brightness_mode.sql");
        sql = String.format(Locale.ROOT, sql, status, now, time);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as updateScreenBrightnessMode, with its own template and the arguments status,
     * now, time.
     */
    public void updateScreenRefreshRate(int status, long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_screen_refresh_rate.sql");
        sql = String.format(Locale.ROOT, sql, status, now, time);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow again, using the resolution template with status, now, time.
     */
    public void updateScreenResolution(int status, long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_screen_resolution.sql");
        sql = String.format(Locale.ROOT, sql, status, now, time);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume updates pass status, startTime, endTime to their templates in that order.
     */
    public void updateAlarmSpeakerVolume(int status, long startTime, long endTime) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_alarm_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, status, startTime, endTime);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same argument order as the alarm update, with the music template.
     */
    public void updateMusicSpeakerVolume(int status, long startTime, long endTime) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_music_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, status, startTime, endTime);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same argument order, with the notification template.
     */
    public void updateNotificationSpeakerVolume(int status, long startTime, long endTime) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_notification_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, status, startTime, endTime);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same argument order, with the ring template.
     */
    public void updateRingSpeakerVolume(int status, long startTime, long endTime) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_ring_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, status, startTime, endTime);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes four values, with percent last, so its template must take four format arguments in
     * that order.
     */
    public void updatePowerState(int status, long startTime, long endTime, int percent) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_power_state.sql");
        sql = String.format(Locale.ROOT, sql, status, startTime, endTime, percent);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same four-argument order as updatePowerState, with the charge template.
     */
    public void updateChargeState(int status, long startTime, long endTime, int percent) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return;
        }
        String sql = AssetsUtil.readAssetText(context, "update_charge_state.sql");
        sql = String.format(Locale.ROOT, sql, status, startTime, endTime, percent);
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete expired data.
     */
    public void deleteExpiredData() {
        // Each line of the script is executed as its own statement; a failing line is printed and
        // the remaining lines still run. A null or empty list does nothing, and unlike the other
        // methods a missing database is not logged.
        List<String> sqls = AssetsUtil.readAssetLines(context, "delete_expired_data.sql");
        if (sqls != null && sqls.size() > 0) {
            if (null != database) {
                for (String sql : sqls) {
                    try {
                        database.execSQL(sql);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fills the template with now, then time; returns null if the database is missing or the query
     * throws, otherwise the caller owns the cursor and must close it.
     */
    public Cursor queryResolutionState(long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return null;
        }
        String sql = AssetsUtil.readAssetText(context, "query_resolution_state.sql");
        sql = String.format(Locale.ROOT, sql, now, time);
        Cursor cursor = null;
        try {
            // The SQL is logged after formatting, so the log shows the exact text passed to
            // rawQuery.
            if (DEBUG) {
                Log.d(TAG, "excel sql " + sql);
            }
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same flow as queryResolutionState, using the refresh template.
     */
    public Cursor queryRefreshState(long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return null;
        }
        String sql = AssetsUtil.readAssetText(context, "query_refresh_state.sql");
        sql = String.format(Locale.ROOT, sql, now, time);
        Cursor cursor = null;
        try {
            if (DEBUG) {
                Log.d(TAG, "excel sql " + sql);
            }
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same flow, using the alarm template, with now and time in that order.
     */
    public Cursor queryAlarmSpeakerVolume(long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return null;
        }
        String sql = AssetsUtil.readAssetText(context, "query_alarm_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, now, time);
        Cursor cursor = null;
        try {
            if (DEBUG) {
                Log.d(TAG, "excel sql " + sql);
            }
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same flow, using the music template.
     */
    public Cursor queryMusicSpeakerVolume(long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return null;
        }
        String sql = AssetsUtil.readAssetText(context, "query_music_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, now, time);
        Cursor cursor = null;
        try {
            if (DEBUG) {
                Log.d(TAG, "excel sql " + sql);
            }
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same flow, using the notification template.
     */
    public Cursor queryNotificationSpeakerVolume(long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return null;
        }
        String sql = AssetsUtil.readAssetText(context, "query_notification_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, now, time);
        Cursor cursor = null;
        try {
            if (DEBUG) {
                Log.d(TAG, "excel sql " + sql);
            }
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same flow, using the ring template.
     */
    public Cursor queryRingSpeakerVolume(long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return null;
        }
        String sql = AssetsUtil.readAssetText(context, "query_ring_speaker_volume.sql");
        sql = String.format(Locale.ROOT, sql, now, time);
        Cursor cursor = null;
        try {
            if (DEBUG) {
                Log.d(TAG, "excel sql " + sql);
            }
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same flow, using the power-state template; it also returns null when no database is open or
     * the query fails.
     */
    public Cursor queryPowerState(long now, long time) {
        if (null == database) {
            Log.d(TAG, "Oidt database is not inited.");
            return null;
        }
        String sql = AssetsUtil.readAssetText(context, "query_power_state.sql");
        sql = String.format(Locale.ROOT, sql, now, time);
        Cursor cursor = null;
        try {
            if (DEBUG) {
                Log.d(TAG, "excel sql " + sql);
            }
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

}
