/*
 * Static helpers that copy a stamp SQLite database to a working path, read logmap values from that
 * copy and delete it afterwards. copyStampDb takes the first of two candidate sources that exists
 * and overwrites the working copy, stampDbExists checks for that copy, queryLogMaps opens it,
 * selects today's rows for one event id and closes it, and deleteStampDb removes it. Callers need
 * that order, because queryLogMaps on a missing copy would open or create an empty database at the
 * working path. The query method, openDb and closeDb share one static connection field.
 */
package com.oplus.powermonitor.uploadthermalinfo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StampEventTool {
    /**
     * Connection to the working copy. Each openDb call reassigns it and closeDb closes it, and
     * after closeDb it still holds the closed instance.
     */
    private static SQLiteDatabase database;
    private static final String TAG = "StampEventTool";

    /**
     * Returns the logmap column of each systemstamp row whose eventid equals the argument and
     * whose dayno equals today's date in the yyyyMMdd pattern, in the default time zone. The list
     * is empty when no row matches. Any failure while opening or querying is caught and printed,
     * and the method returns the values gathered so far, so an error looks the same as a day with
     * no rows.
     */
    public static ArrayList queryLogMaps(String queryEventID) {

        ArrayList logList = new ArrayList();
        Cursor cursor = null;
        String dayNo;

        DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        long timeNow = System.currentTimeMillis();
        dayNo = df.format(timeNow);

        try {
            StampEventTool.openDb();
            String sql = "select * from systemstamp WHERE eventid  =  ? AND  dayno = ?";
            cursor = database.rawQuery(sql, new String[]{queryEventID, dayNo});
            cursor.getColumnNames();

            // This first moveToNext places the cursor on the first row, so the block below reads
            // that row before the loop advances through the rest. With no rows the method closes
            // everything and returns the empty list.
            if (cursor.moveToNext() == false) {
                Log.d(TAG, "Database is empty---------------------");
                StampEventTool.closeDb();
                cursor.close();
                return logList;
            }

            if (cursor != null) {
                // A result without a logmap column gives a negative index, and those rows are
                // skipped rather than added as nulls.
                int index = cursor.getColumnIndex("logmap");
                if (index >= 0) {
                    logList.add(cursor.getString(index));
                    Log.d(TAG, "query: " + cursor.getString(index));
                }
            }

            while (cursor.moveToNext()) {
                int logMapIndex = cursor.getColumnIndex("logmap");
                if (logMapIndex != -1) {
                    logList.add(cursor.getString(logMapIndex));
                    Log.d(TAG, "query: " + cursor.getString(logMapIndex));
                }
            }
            StampEventTool.closeDb();
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing here too shuts the cursor and the connection when the query throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDb();
        }
        return logList;
    }

    public static boolean stampDbExists() {
        if (new File("/data/oplus/psw/stamp1.db").exists())
            return true;
        else return false;
    }

    /**
     * copy stamp.db to the path /data/oplus/psw/stamp1.db
     * Does nothing when no stamp.db exists
     */
    public static void copyStampDb() {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        // The first source path is preferred and the second is tried only when the first does not
        // exist. With neither present nothing is copied, and any earlier working copy is left as
        // it was.
        File file = new File("data/oplus/log/stamp/stamp.db");
        if (!file.exists()) {
            file = new File("data/persist_log/stamp/stamp.db");
        }
        if (!file.exists()) {
            Log.d(TAG, "copyNewStamp: no stamp!!!");
            return;
        }
        try {
            fileInputStream = new FileInputStream(file);
            // FileOutputStream truncates an existing working copy, and each pass writes exactly
            // the bytes the read returned, at most 1024. An exception mid-copy is printed and
            // leaves a partial file behind.
            fileOutputStream = new FileOutputStream("/data/oplus/psw/stamp1.db");
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
            fileOutputStream.flush();
            Log.d(TAG, "copyNewStamp: copy success!!");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * delete stamp1.db
     */
    public static void deleteStampDb() {
        // The boolean result of delete is ignored, so a copy that cannot be removed stays until
        // the next copyStampDb overwrites it.
        File filePath = new File("/data/oplus/psw/stamp1.db");
        if (filePath.exists()) {
            filePath.delete();
        }
    }

    /**
     * close stampDb
     */
    private static void closeDb() {
        // A null connection, left when openDb has never succeeded, is skipped, and errors while
        // closing are only logged at verbose level.
        try {
            if (database != null) {
                database.close();
            }
        } catch (Exception e) {
            Log.v(TAG, "executeDbEnd e:" + e.toString());
        }
    }

    /**
     * connect stampDb
     */
    private static void openDb() {
        try {
            // openOrCreateDatabase creates an empty database file when the copy is missing. On
            // failure the field keeps its earlier value (null or a closed connection), so the
            // rawQuery in queryLogMaps throws inside its catch and the empty list comes back.
            database = SQLiteDatabase.openOrCreateDatabase(new File("/data/oplus/psw/stamp1.db"), null);
        } catch (Exception e) {
            Log.v(TAG, "executeDbBegin e:" + e.toString());
        }
    }

}
