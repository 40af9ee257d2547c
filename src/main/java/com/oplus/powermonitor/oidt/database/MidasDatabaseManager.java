/*
 * Extracts a database file from a zip archive into a backup directory under a name carrying
 * yesterday's date, then opens it read-only so the query methods can run SQL text loaded through
 * AssetsUtil against it. importMidasDatabase first deletes .db files older than seven days, then
 * extracts at most once per calendar day per process, deletes the extraction source directory, and
 * finally opens the dated backup. The static lastSyncCalendar and the instance fields context and
 * database are shared by all callers of the single instance. The query methods return null until
 * importMidasDatabase has opened a backup, and again after clearBackupFiles closes it.
 */
package com.oplus.powermonitor.oidt.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MidasDatabaseManager {
    private static final String TAG = "MidasDatabaseParser";
    private static final String DATABASE_FILE_NAME = "midasdb.zip";
    private static final String DATABASE_PATH = "/data/oplus/psw/powermonitor_backup/app_midas/";
    private static final String BACKUP_DIR = "/data/oplus/psw/powermonitor_backup/";
    private static final String BACKUP_DB_BASE_NAME = "obrain_";
    private static final String BACKUP_DB_FORMAT = "yyyyMMdd";
    private static final String BACKUP_DB_SUFFIX = ".db";

    // For singleton
    private MidasDatabaseManager() {
    }

    /**
     * Time of the last extraction attempt in this process; it is static and checked under the
     * class lock, so any call within the same year and day of year skips extraction.
     */
    private static Calendar lastSyncCalendar;
    /**
     * Set by each importMidasDatabase call and used by the query methods to load their SQL text; a
     * later call replaces it.
     */
    private Context context = null;
    /**
     * Read-only handle set by openBackupDatabase; null means no backup is open, and every query
     * method checks it first.
     */
    private SQLiteDatabase database = null;

    /**
     * Holder idiom: the JVM creates INSTANCE once, when this nested class is first loaded by
     * getInstance.
     */
    private static class InstanceHolder {
        public static final MidasDatabaseManager INSTANCE = new MidasDatabaseManager();
    }

    public static MidasDatabaseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * directory that still has entries; failed deletes are ignored.
     */
    private void deleteRecursively(File file) {
        if (null != file) {
            if (file.exists()) {
                if (!file.isFile()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            deleteRecursively(f);
                        }
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * Closes the open handle before deleting so no backup file is removed while still open; only
     * direct entries of the backup directory whose names start with obrain_ are deleted.
     */
    public void clearBackupFiles() {
        closeDatabase();
        File file = new File(BACKUP_DIR);
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        if (files != null && files.length != 0) {
            for (File f : files) { // 遍历目录下所有的文件
                if (f.getName().startsWith(BACKUP_DB_BASE_NAME)) {
                    f.delete(); // 删除以obrain_开头的文件
                }
            }
        }

    }

    /**
     * Nulls the field even when the handle was already closed, so the query methods return null
     * instead of using a closed database.
     */
    private void closeDatabase() {
        if (null == database) {
            return;
        }
        if (database.isOpen()) {
            database.close();
        }
        database = null;
    }

    /**
     * Builds the path from yesterday's date in the default time zone, as BACKUP_DIR + "obrain_" +
     * eight digits in yyyyMMdd order + ".db"; Calendar.add rolls over the month and year, so on
     * the first of a month the name carries the previous month's last day.
     */
    private String getBackupDbPath() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        SimpleDateFormat sdf = new SimpleDateFormat(BACKUP_DB_FORMAT);
        String dateStr = sdf.format(calendar.getTime());
        return BACKUP_DIR + BACKUP_DB_BASE_NAME + dateStr + BACKUP_DB_SUFFIX;

    }

    /**
     * Does nothing if the dated file is absent; the new handle is opened before the old one is
     * closed, so a failed open leaves the previous handle in place.
     */
    private void openBackupDatabase() {
        File file = new File(getBackupDbPath());
        if (file.exists()) {
            try {
                SQLiteDatabase opened = SQLiteDatabase.openDatabase(getBackupDbPath(), null, SQLiteDatabase.OPEN_READONLY);
                closeDatabase();
                database = opened;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the backup directory is missing or empty, or when a due extraction
     * finds no zip or fails. Extraction errors are printed.
     */
    public boolean importMidasDatabase(Context context) {
        this.context = context;
        // Serializes pruning and extraction across all callers by locking the class object.
        synchronized (MidasDatabaseManager.class) {
            File backupDir = new File(BACKUP_DIR);
            if (!backupDir.exists()) {
                return false;
            }
            String[] files = backupDir.list();
            if (files == null || files.length == 0) {
                return false;
            }
            Calendar keepCalendar = Calendar.getInstance();
            // Any .db file in the backup directory, not only obrain_ ones, whose last-modified
            // time is more than seven 24-hour days before now is deleted.
            keepCalendar.add(Calendar.DATE, -7);
            for (String fileName : files) {
                if (fileName.endsWith(BACKUP_DB_SUFFIX)) {
                    File file1 = new File(backupDir, fileName);
                    if (file1.lastModified() < keepCalendar.getTimeInMillis()) {
                        file1.delete();
                    }
                }
            }
            // Extraction runs at most once per day for this process. The year and day of year are
            // compared.
            if ((lastSyncCalendar == null) || (
                lastSyncCalendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                || (lastSyncCalendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))) {
                // Recorded before the zip is checked, so a missing zip or a failed extraction
                // still counts as today's attempt and is not retried until the day changes.
                lastSyncCalendar = Calendar.getInstance();
                File file = new File(DATABASE_PATH + DATABASE_FILE_NAME);
                if (!file.exists()) {
                    Log.d(TAG, "File " + file.getAbsolutePath() + " not exists!");
                    return false;
                }
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(file);
                    Enumeration<?> zipEnum = zipFile.entries();
                    while (zipEnum.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) zipEnum.nextElement();
                        InputStream in = null;
                        FileOutputStream out = null;
                        Log.d(TAG, "entry name is " + entry.getName());
                        // Only entries whose names end with obrain.db are copied; each one goes to
                        // the same dated path, and FileOutputStream truncates the file, so with
                        // several matching entries the last one wins.
                        if (null != entry.getName() && entry.getName().endsWith("obrain.db")) {
                            try {
                                File f = new File(getBackupDbPath());
                                if (f.exists() == false) {
                                    f.createNewFile();
                                }
                                out = new FileOutputStream(f);
                                in = zipFile.getInputStream(entry);
                                byte[] by = new byte[1024];
                                int c;
                                // Copies in chunks of up to 1024 bytes until read returns -1 at
                                // the end of the entry.
                                while ((c = in.read(by, 0, 1024)) != -1) {
                                    out.write(by, 0, c);
                                }
                                out.flush();
                                out.close();
                                in.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Removes the partly written file, then rethrows so the outer
                                // catch returns false and skips deleting the source directory.
                                new File(getBackupDbPath()).delete();
                                throw e;
                            } finally {
                                if (null != in) {
                                    try {
                                        in.close();
                                    } catch (Exception e) {
                                        // close failures are ignored
                                    }
                                }
                                if (null != out) {
                                    try {
                                        out.flush();
                                        out.close();
                                    } catch (Exception e) {
                                        // close failures are ignored
                                    }
                                }
                            }

                        }
                    }
                    // Runs only after every entry has been processed; it removes the whole source
                    // directory, including the zip, so the next extraction needs a new archive.
                    deleteRecursively(new File(DATABASE_PATH));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.d(TAG, "Midas db has been inited.");
            }
        }
        // Runs outside the lock and also when extraction was skipped; true is returned even if no
        // dated file exists, in which case database keeps its previous value.
        openBackupDatabase();
        return true;
    }

    /**
     * Returns null when no database is open or rawQuery throws; otherwise the caller owns the
     * returned cursor and must close it.
     */
    public Cursor queryAppsCurrent() {
        if (database == null) {
            return null;
        }
        String sql = AssetsUtil.readMidasText(context, "query_apps_current.sql");
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Query whole machine screen off current.
     *
     * @return The cursor of screen off current
     */
    public Cursor queryWholeMachineScreenOffCurrent() {
        if (database == null) {
            return null;
        }
        String sql = AssetsUtil.readMidasText(context, "query_whole_machine_screen_off_current.sql");

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor queryWholeMachineScreenOnCurrent() {
        if (database == null) {
            return null;
        }
        // Same pattern as the screen-off query, except that a failure is logged under TAG rather
        // than printed as a stack trace.
        String sql = AssetsUtil.readMidasText(context, "query_whole_machine_screen_on_current.sql");

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            Log.e(TAG, "queryScreenOnCurrent exception.");
        }
        return cursor;
    }

}
