package com.oplus.powermonitor.powerstats;

import android.content.Context;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.customlog.CustomLogUtils;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.core.Events;
import com.oplus.powermonitor.powerstats.core.WarningTimer;
import com.oplus.powermonitor.powerstats.standby.StandbyReportManager;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.tools.FileTools;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Saves power data snapshots and standby reports to files
 */
public class PowerDataHistory {
    public static final String DEFAULT_POWERDATA_SAVE_DIR_PATH = "/data/oplus/psw/powermonitor_backup";
    public static final String POWERDATA_DIR = "powerdata";
    /**
     * Subdirectory paths are relative to the storePath given to the constructor.
     */
    public static final String POWERDATA_SNAP_BIN_DIR = POWERDATA_DIR + File.separator
        + "powerdata_snapshot_bin";

    public static final String POWERDATA_DELTA_DIR = POWERDATA_DIR + File.separator
        + "powerdata_delta";
    public static final String POWERDATA_SNAP_FILE_DIR = POWERDATA_DIR + File.separator
        + "powerdata_snapshot_file";
    public static final String POWERDATA_REPORT_DIR = POWERDATA_DIR + File.separator + "reports";
    public static final String TAG = "PowerDataHistory";
    /**
     * debug on off
     */
    public static boolean sDebug = false;

    private PowerStatsService mService;
    private Context mContext;
    private File mPowerDataParentDir;
    private File mPowerDataSnapshotBinDir;
    private File mPowerDataSnapshotFileDir;
    private File mPowerDataDeltaDir;
    private File mPowerDataReportDir;
    /**
     * Holds absolute path strings queued for deletion, and serves as the lock for collecting and
     * deleting.
     */
    private ArrayList mNeedDeleteFileList = new ArrayList();
    private String mLastParcelFilePath;
    private String mLastPlainTextFilePath;
    private String mLastStandbyReportFilePath;

    /**
     * the constructor
     *
     * @param service   the owning PowerStatsService
     * @param storePath storage po/report states
     * @param context   service application context
     */
    public PowerDataHistory(PowerStatsService service, File storePath, Context context) {
        mService = service;
        mContext = context;
        mPowerDataParentDir = new File(storePath, POWERDATA_DIR);
        // mkdirs results are ignored. A failed create leaves the field pointing at a missing
        // directory, which the write methods try again to create.
        mPowerDataParentDir.mkdirs();
        mPowerDataSnapshotBinDir = new File(storePath, POWERDATA_SNAP_BIN_DIR);
        mPowerDataSnapshotBinDir.mkdirs();
        mPowerDataSnapshotFileDir = new File(storePath, POWERDATA_SNAP_FILE_DIR);
        mPowerDataSnapshotFileDir.mkdirs();
        mPowerDataDeltaDir = new File(storePath, POWERDATA_DELTA_DIR);
        mPowerDataDeltaDir.mkdirs();
        mPowerDataReportDir = new File(storePath, POWERDATA_REPORT_DIR);
        mPowerDataReportDir.mkdirs();
    }

    /**
     * delete all files in the given directory
     */
    private void clearFiles(File dirFile) {
        // A null path or a plain file is ignored.
        if (dirFile == null || !dirFile.isDirectory()) {
            return;
        }

        File[] files = dirFile.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Only direct children are removed. File.delete returns false without throwing on
                // a non-empty subdirectory, and the log line is written either way.
                file.delete();
                Log.d(TAG, "old file deleted:" + file.getAbsolutePath());
            }
        }
    }

    private boolean isContainsEvent(String fileName, int type) {
        String tag = Events.getEventString(type);
        Log.d(TAG, "isContainsEvent fileName:" + fileName + " tag:" + tag);
        boolean match = false;
        if (!TextUtils.isEmpty(fileName)) {
            // Only the last underscore-separated part of the name is searched, so "a_b_c" is
            // tested on "c". A name without underscores is tested whole. An empty or null name, or
            // one made only of underscores, gives false.
            String[] splits = fileName.split("_");
            int length = splits.length;
            if (length > 0) {
                String event = splits[length - 1];
                match = event.contains(tag);
            }
        }
        Log.d(TAG, "match:" + match);

        return match;
    }

    private boolean isParcelFile(File file) {
        String fileName = file.getName();
        // Any name ending in "bin" counts, with or without a dot before it.
        if (fileName.endsWith("bin")) {
            return true;
        }

        return false;
    }

    /**
     * package the power data files and backUp
     */
    public void backUpPowerDataFile(boolean isZip) {
        WarningTimer timer = new WarningTimer("backUpPowerDataFile", 0);
        String srcDir = mPowerDataParentDir.getAbsolutePath();
        // Both overloads write the whole parent directory, with all four subdirectories, to fixed
        // paths. A zip failure is only logged.
        if (isZip) {
            String destZipPath = "/data/oplus/psw/powermonitor" + File.separator + "power_data.zip";
            try {
                FileTools.zipDirectory(srcDir, destZipPath);
            } catch (IOException e) {
                Log.d(TAG, "back power data file failed, " + e.getMessage());
            }
        } else {
            String destDir = "/data/oplus/psw/powermonitor" + File.separator + "power_data";
            FileTools.copyFolder(new File(srcDir), new File(destDir));
        }

        timer.stop();
    }

    /**
     * package the power data files and backUp
     */
    public void backUpPowerDataFile(boolean isZip, long modifiedTime) {
        WarningTimer timer = new WarningTimer("backUpPowerDataFile", 0);
        String srcDir = mPowerDataParentDir.getAbsolutePath();
        if (isZip) {
            String destZipPath = "/data/oplus/psw/powermonitor" + File.separator + "power_data.zip";
            try {
                FileTools.zipDirectory(srcDir, destZipPath);
            } catch (IOException e) {
                Log.d(TAG, "back power data file failed, " + e.getMessage());
            }
        } else {
            String destDir = "/data/oplus/psw/powermonitor" + File.separator + "power_data";
            FileTools.copyFolderIfModified(new File(srcDir), new File(destDir), modifiedTime);
        }

        timer.stop();
    }

    /**
     * clear expired history files checked by expired time and max history files count
     *
     * @param expiredTime is the inaccessible timepoint
     */
    public void clearExpiredHistoryFiles(long expiredTime) {
        collectExpiredHistoryFiles(mPowerDataParentDir.getAbsolutePath(), expiredTime);
        // The boolean from collecting is ignored here; deletion proceeds whenever anything was
        // queued.
        deletExpiredHistoryFiles();
    }

    /**
     * collect expired history files checked by expired time and
     * max history files count
     *
     * @param dirPath     the file directory path to collect
     * @param expiredTime is the last inaccessible timepoint
     * @return true if space is enough and the files count exceeds the limit
     */
    public boolean collectExpiredHistoryFiles(String dirPath, long expiredTime) {
        Log.d(TAG, "collectExpiredHistoryFiles expiredTime:"
            + DateTimeUtils.formatLocalDateTime(expiredTime));

        // The list doubles as the lock. Collecting clears it, so holding the lock keeps it from
        // being cleared while a delete thread is still walking it.
        synchronized (mNeedDeleteFileList) {
            int maxHistoryFilesCount = PolicyManager.getInstance().getMaxHistoryFilesCount();
            long maxPowerDataStorageSize = PolicyManager.getInstance().getMaxPowerDataFilesStorageSize();
            long minPowerDataDirStorageCapLimit = PolicyManager.getInstance()
                .getMinPowerDataDirStorageCapLimit();
            mNeedDeleteFileList.clear();

            long freeDiskSize = CustomLogUtils.getAvailableStorage(mContext);
            long totalHistoryFilesSize = FileTools.getFolderSize(mPowerDataParentDir);
            Log.d(TAG, "totalHistoryFilesSize:" + totalHistoryFilesSize);
            boolean enoughSpace = totalHistoryFilesSize <= maxPowerDataStorageSize;
            // Low free space queues the whole directory path ahead of any single file. It also
            // forces the result to false even when the size cap is met.
            if (freeDiskSize < minPowerDataDirStorageCapLimit) {
                Log.d(TAG, "low freeDiskSize:" + freeDiskSize);
                if (totalHistoryFilesSize > 0) {
                    // if space not enough, remove all files
                    mNeedDeleteFileList.add(dirPath);
                }
                enoughSpace = false;
            }

            List files = FileTools.listFilesRecursively(dirPath);
            // This is computed from the configured count before it is clamped below, so a count of
            // 0 makes any non-empty directory exceed.
            boolean filesCountExceed = files.size() > maxHistoryFilesCount;

            long curTime = System.currentTimeMillis();
            if (files != null && files.size() > 0) {
                Iterator iterator = files.iterator();
                while (iterator.hasNext()) {
                    File file = (File) iterator.next();
                    if (sDebug) {
                        Log.d(TAG, "[" + file.getPath() + " " + CustomLogUtils.formatTimestamp(file.lastModified()) + "]");
                    }

                    // Files strictly older than expiredTime are queued. The same file can also be
                    // queued again by the count rule below.
                    if (file.lastModified() < expiredTime) {
                        // the file is older than the expired time
                        mNeedDeleteFileList.add(file.getAbsolutePath());
                        Log.d(TAG, "expired file " + file.getPath());
                    }
                }
            }

            // Counts of one or less are raised to 1 so the loop below starts at index 0. With a
            // count of 5 and 7 listed files, indexes 4 to 6 are queued and 4 files remain. With a
            // count of 1 or 0, every listed file is queued.
            if (maxHistoryFilesCount - 1 <= 0) {
                maxHistoryFilesCount = 1;
            }

            if (files != null && files.size() > 0) {
                // the files beyond the max history files count
                for (int i = maxHistoryFilesCount - 1; i < files.size(); i++) {
                    if (sDebug) {
                        Log.d(TAG, "exceeded amount file " + ((File) files.get(i)).getPath());
                    }
                    mNeedDeleteFileList.add(((File) files.get(i)).getAbsolutePath());
                }
            }

            Log.d(TAG, "enoughSpace:" + enoughSpace + " filesCountExceed:" + filesCountExceed);
            // Returns true only when the stored data is within the size cap, free disk space is
            // not below the minimum, and there are more files than the configured count.
            return enoughSpace && filesCountExceed;
        }
    }

    /**
     * delete expired history files
     */
    public void deletExpiredHistoryFiles() {
        synchronized (mNeedDeleteFileList) {
            if (mNeedDeleteFileList.size() > 0) {
                // Deletion runs on a new thread that blocks until this method releases the lock,
                // so files may still exist when it returns. A second call with no fresh collect
                // reruns over the same paths.
                new Thread(new FileDeleteThreadRunnable()).start();
            }
        }
    }

    /**
     * get binary history files by modify time
     *
     * @return snapshot files order by modify time
     */
    public List getBinaryHistoryFilesByModifyTime() {
        return FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
    }

    /**
     * get delta history files by modify time
     *
     * @return snapshot files order by modify time
     */
    public List getDeltaHistoryFilesByModifyTime() {
        return FileTools.listFiles(mPowerDataDeltaDir.getAbsolutePath());
    }

    /**
     * get history file path names
     *
     * @return file path names
     */
    public List getHistoryFilePaths() {
        if (mPowerDataSnapshotBinDir.exists()) {
            File[] files = mPowerDataSnapshotBinDir.listFiles();
            // Null means the directory is missing or could not be listed. Otherwise paths keep the
            // unspecified order of File.listFiles.
            if (files == null) {
                return null;
            }

            List paths = new ArrayList();
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
            return paths;
        }
        return null;
    }

    public List getHistoryFilesByTime(long time1, long time2) {
        List files = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        // Fewer than two files gives null, not an empty list.
        if (files.size() < 2) {
            return null;
        }

        List results = new ArrayList();
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            // A file within one minute (60000 ms) of time2 is taken. The loop stops once two
            // entries are collected, so the result may hold fewer than two or be empty.
            if (Math.abs(file.lastModified() - time2) < 60000) {
                results.add(file);
            }

            if (Math.abs(file.lastModified() - time1) < 60000) {
                results.add(file);
            }

            if (results.size() >= 2) {
                break;
            }
        }

        return results;
    }

    /**
     * get history standby report files by modify time
     *
     * @return snapshot files order by modify time
     */
    public List getHistoryReportFilesByModifyTime() {
        return FileTools.listFiles(mPowerDataReportDir.getAbsolutePath());
    }

    /**
     * get the latest battery level changed power data snapshot
     *
     * @return battery level changed PowerDataSnapshot
     */
    public PowerDataSnapshot getLastBatteryLevelPowerDataSnapshot(int newLevel) {
        List<File> pdsFiles = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        if (pdsFiles == null || pdsFiles.size() == 0) {
            return null;
        }

        // get the latest persist pds files, parses status correctly
        for (File file : pdsFiles) {
            if (!isParcelFile(file)) {
                continue;
            }

            isContainsEvent(file.getName(), 16);
            PowerDataSnapshot pds = readFileToParcel(file.getAbsolutePath());
            if (pds == null) {
                return null;
            }

            // Bit 0x10 is the same value as the event 16 passed above; a match also needs battery
            // metrics with the requested level.
            if ((pds.status & 0x10) > 0) {
                if (pds.batteryInfoMetrics != null &&
                    pds.batteryInfoMetrics.batteryLevelInfo.level == newLevel) {
                    return pds;
                }
            }
        }

        return null;
    }

    /**
     * get last second latest PowerDataSnapshot
     *
     * @return second latest PowerDataSnapshot
     */
    public PowerDataSnapshot getLastLastPersistPowerDataSnapshot() {
        List<File> pdsFiles = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        if (pdsFiles == null || pdsFiles.size() == 0) {
            return null;
        }
        // get second latest persist pds files, parses status correctly
        if (pdsFiles.size() > 1) {
            // Needs at least two listed files, and entry 1 is read only when its name ends in
            // "bin".
            if (!isParcelFile(pdsFiles.get(1))) {
                return null;
            }
            return readFileToParcel(pdsFiles.get(1).getAbsolutePath());
        }

        return null;
    }

    /**
     * get last parcel file path
     */
    public String getLastParcelFilePath() {
        return mLastParcelFilePath;
    }

    /**
     * get the latest persist pds file, parses status correctly
     *
     * @return the newest PowerDataSnapshot
     */
    public PowerDataSnapshot getLastPersistPowerDataSnapshot() {
        List<File> pdsFiles = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        if (pdsFiles == null || pdsFiles.size() == 0) {
            return null;
        }

        // get the latest persist pds file, parses status correctly
        if (pdsFiles.size() > 0) {
            if (!isParcelFile(pdsFiles.get(0))) {
                return null;
            }
            return readFileToParcel(pdsFiles.get(0).getAbsolutePath());
        }
        return null;
    }

    /**
     * get last plain text file path
     */
    public String getLastPlainTextFilePath() {
        return mLastPlainTextFilePath;
    }

    /**
     * get screen off resume PowerDataSnapshot
     *
     * @return PowerDataSnapshot when screen off
     */
    public PowerDataSnapshot getLastScreenOffPowerDataSnapshot(long srfStartTime) {
        Log.d(TAG, "getSrfPds " + srfStartTime);
        // A negative start time is rejected before any file is listed.
        if (srfStartTime < 0) {
            Log.e(TAG, "invalid srf time");
            return null;
        }

        List<File> pdsFiles = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        // Snapshot times are compared with elapsedRealtime, so srfStartTime, baseTime and
        // eventTime must all be on that clock.
        long curElapsedTime = SystemClock.elapsedRealtime();
        if (pdsFiles == null || pdsFiles.size() == 0) {
            return null;
        }

        if (sDebug) {
            for (File file : pdsFiles) {
                Log.d(TAG, "sorted: " + file.getName() + " time:" +
                    DateTimeUtils.formatLocalDateTime(file.lastModified()));
            }
        }

        // get the latest persist screen off pds file, parses status correctly
        for (File file : pdsFiles) {
            if (!isParcelFile(file)) {
                continue;
            }
            PowerDataSnapshot pds = readFileToParcel(file.getAbsolutePath());
            // An unreadable snapshot ends the search with null rather than being skipped.
            if (pds == null) {
                return null;
            }

            Log.d(TAG, "pds.status " + pds.status + " " + Events.getEventString(pds.status) +
                    " baseTime:" + pds.baseTime + " eventTime:" + pds.eventTime +
                    " curElapsTime:" + curElapsedTime +
                    " screenOffStartTime:" + srfStartTime);
            // Only the first snapshot with bit 8 set is judged. If its times fall outside the
            // window, the search ends with null instead of moving on to later entries.
            if ((pds.status & 8) > 0) {
                if (pds.baseTime < curElapsedTime &&
                    pds.eventTime >= srfStartTime && pds.eventTime < curElapsedTime) {
                    Log.d(TAG, "match " + file.getName());
                    return pds;
                } else {
                    Log.e(TAG, "time mismatched");
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * get the latest screen on PowerDataSnapshot
     *
     * @return PowerDataSnapshot when screen on
     */
    public PowerDataSnapshot getLastScreenOnPowerDataSnapshot() {
        Log.d(TAG, "getSrnPds");
        List<File> pdsFiles = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        if (pdsFiles == null || pdsFiles.size() <= 0) {
            return null;
        }

        if (sDebug) {
            for (File file : pdsFiles) {
                Log.d(TAG, "sorted: " + file.getName() + " time:" +
                    DateTimeUtils.formatLocalDateTime(file.lastModified()));
            }
        }

        // get the latest persist screen on pds file, parses status correctly
        if (!isParcelFile(pdsFiles.get(0))) {
            return null;
        }

        PowerDataSnapshot pds = readFileToParcel(pdsFiles.get(0).getAbsolutePath());
        if (pds == null) {
            return null;
        }

        // Only entry 0 is examined. It must carry bit 4, otherwise null is returned even if a
        // later entry has it.
        if ((pds.status & 4) > 0) {
            Log.d(TAG, "match " + pdsFiles.get(0).getName());
            return pds;
        } else {
            return null;
        }
    }

    /**
     * get last standby report file path
     */
    public String getLastStandbyReportFilePath() {
        return mLastStandbyReportFilePath;
    }

    /**
     * get screen off start PowerDataSnapshot
     *
     * @return PowerDataSnapshot when screen off start
     */
    public PowerDataSnapshot getLongScreenOffStartPowerDataSnapshot() {
        List<File> pdsFiles = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        if (pdsFiles == null || pdsFiles.size() == 0) {
            return null;
        }

        // get the latest persist long screen off pds file, parses status correctly
        for (File file : pdsFiles) {
            if (!isParcelFile(file)) {
                continue;
            }

            isContainsEvent(file.getName(), 4096);
            PowerDataSnapshot pds = readFileToParcel(file.getAbsolutePath());
            if (pds == null) {
                return null;
            }

            if ((pds.status & 0x1000) > 0) {
                return pds;
            }
        }

        return null;
    }

    public List getPlainTextHistoryFilesByModifyTime() {
        return FileTools.listFiles(mPowerDataSnapshotFileDir.getAbsolutePath());
    }

    /**
     * power data delta dir
     *
     * @return power data delta dir
     */
    public File getPowerDataDeltaDir() {
        return mPowerDataDeltaDir;
    }

    /**
     * get power data files persist directory
     *
     * @return power data persist dir path
     */
    public File getPowerDataHistoryDir() {
        // Same directory as getPowerDataSnapshotBinDir.
        return mPowerDataSnapshotBinDir;
    }

    /**
     * power data parent dir
     *
     * @return power data parent dir
     */
    public File getPowerDataParentDir() {
        return mPowerDataParentDir;
    }

    /**
     * power data report dir
     *
     * @return power data report dir
     */
    public File getPowerDataReportDir() {
        return mPowerDataReportDir;
    }

    /**
     * get power data snapshot by time range
     *
     * @return always null
     */
    public PowerDataSnapshot getPowerDataSnapshot(long startTime, long endTime) {
        return null;
    }

    /**
     * power data persist dir
     *
     * @return power data persist dir
     */
    public File getPowerDataSnapshotBinDir() {
        return mPowerDataSnapshotBinDir;
    }

    /**
     * power data snapshot file path dir
     *
     * @return power data snapshot file path dir
     */
    public File getPowerDataSnapshotFileDir() {
        return mPowerDataSnapshotFileDir;
    }

    /**
     * get screen off delay PowerDataSnapshot
     *
     * @return PowerDataSnapshot when screen off delay
     */
    public PowerDataSnapshot getScreenOffDelayPowerDataSnapshot() {
        List<File> pdsFiles = FileTools.listFiles(mPowerDataSnapshotBinDir.getAbsolutePath());
        if (pdsFiles == null || pdsFiles.size() == 0) {
            return null;
        }

        // get the latest persist screen off delay pds file, parses status correctly
        for (File file : pdsFiles) {
            if (!isParcelFile(file)) {
                continue;
            }

            isContainsEvent(file.getName(), 128);
            PowerDataSnapshot pds = readFileToParcel(file.getAbsolutePath());
            if (pds == null) {
                return null;
            }

            if ((pds.status & 0x80) > 0) {
                return pds;
            }
        }

        return null;
    }

    /**
     * back up the old power data files and clear them at system boot
     */
    public void packageOldFilesForSystemBoot() {
        Log.d(TAG, "packageOldFilesForSystemBoot");
        // The backup runs before the clears so old data is copied out before it is deleted.
        backUpPowerDataFile(false, 0);
        // Clears the four subdirectories, but files sitting directly in the parent directory are
        // left.
        clearFiles(mPowerDataSnapshotBinDir);
        clearFiles(mPowerDataSnapshotFileDir);
        clearFiles(mPowerDataDeltaDir);
        clearFiles(mPowerDataReportDir);
        Log.d(TAG, "packageOldFilesForSystemBoot end");
    }

    /**
     * print history files
     *
     * @param pw the writer to print to
     */
    public void printHistoryFiles(PrintWriter pw) {
        pw.println("History files:");
        pw.println("last parcel file: " + mLastParcelFilePath);
        pw.println("last plain text file: " + mLastPlainTextFilePath);
        pw.println("\n");
        // parcel file
        List files = getBinaryHistoryFilesByModifyTime();
        int totalFileCounts = 0;
        if (files != null) {
            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                // Size is bytes divided by 1024, so a 2560-byte file prints 2.5KB.
                pw.println(file.getAbsolutePath() + " size:" + ((float) file.length()) / 1024f + "KB");
            }
            totalFileCounts += files.size();
        }

        pw.println("\n");
        // text file
        files = getPlainTextHistoryFilesByModifyTime();
        if (files != null) {
            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                pw.println(file.getAbsolutePath() + " size:" + ((float) file.length()) / 1024f + "KB");
            }
            totalFileCounts += files.size();
        }

        pw.println("\n");
        // delta file
        files = getDeltaHistoryFilesByModifyTime();
        if (files != null) {
            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                pw.println(file.getAbsolutePath() + " size:" + ((float) file.length()) / 1024f + "KB");
            }
            totalFileCounts += files.size();
        }

        pw.println("\n");
        // report file
        files = getHistoryReportFilesByModifyTime();
        if (files != null) {
            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                pw.println(file.getAbsolutePath() + " size:" + ((float) file.length()) / 1024f + "KB");
            }
            totalFileCounts += files.size();
        }

        // Sum over the four directories; a null listing adds nothing.
        pw.println("totalFileCounts: " + totalFileCounts + "\n");
    }

    /**
     * read file to parcel
     *
     * @param file the input file to transducer to PowerDataSnapshot
     * @return the resolved PowerDataSnapshot from input file
     */
    public PowerDataSnapshot readFileToParcel(String file) {
        Log.d(TAG, "readFileToParcel file:" + file);
        long startCurrentMills = SystemClock.uptimeMillis();
        int bufferSize = 1024;
        byte[] data = FileTools.readFileToByteData(file, bufferSize);
        PowerDataSnapshot pds = null;

        // Null is returned for a missing or empty read and for any exception thrown while parsing.
        // Callers treat null as no snapshot.
        if (data != null && data.length > 0) {
            try {
                Parcel parcel = ParcelUtils.unmarshall(data);
                pds = PowerDataSnapshot.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } catch (Exception e) {
                Log.e(TAG, "read failed," + e.getMessage());
            }
        }

        long endCurrentMills = SystemClock.uptimeMillis();
        long insumeTime = endCurrentMills - startCurrentMills;
        Log.d(TAG, "readFileToParcel took " + insumeTime + " ms");
        return pds;
    }

    /**
     * reset files
     */
    public void reset() {
        // Removes the four subdirectories themselves, not just their contents; the parent stays.
        // The write methods recreate their directory before writing.
        if (mPowerDataSnapshotBinDir.exists()) {
            FileTools.deleteRecursively(mPowerDataSnapshotBinDir);
        }

        if (mPowerDataSnapshotFileDir.exists()) {
            FileTools.deleteRecursively(mPowerDataSnapshotFileDir);
        }

        if (mPowerDataReportDir.exists()) {
            FileTools.deleteRecursively(mPowerDataReportDir);
        }

        if (mPowerDataDeltaDir.exists()) {
            FileTools.deleteRecursively(mPowerDataDeltaDir);
        }
    }

    /**
     * save standby report to file
     *
     * @param pds               PowerDataSnapshot
     * @param standbyReportMngr Standby Report Manager
     */
    public String saveStandByReport(PowerDataSnapshot pds, StandbyReportManager standbyReportMngr) {
        Log.d(TAG, "saveStandByReport");
        if (!mPowerDataReportDir.exists()) {
            mPowerDataReportDir.mkdirs();
        }

        long startCurrentMills = SystemClock.uptimeMillis();
        // The report directory is created even when pds is null and nothing is written.
        if (pds == null) {
            return null;
        }

        String fileName;
        DiasResult dr;

        String diasName = "StandbyDiagnostics";
        // The event types come from the shared StandbyReportManager instance, while the report
        // body comes from the manager passed in, which need not be the same object.
        dr = StandbyReportManager.getsInstance().getRecentDiasResult(diasName);
        String eventTypes = "[0]";
        if (dr != null) {
            eventTypes = dr.getEventTypesStr();
        }

        // With no recent StandbyDiagnostics result, the name ends in "-[0]-report.txt".
        fileName = pds.buildFormatFileName(true) + "-" + eventTypes + "-report.txt";

        String reportPath = mPowerDataReportDir + File.separator + fileName;
        StringBuilder sb = new StringBuilder();
        sb.append(pds.toString()).append("\n").append("\n");
        sb.append(standbyReportMngr.getRecentFormatDiasResults());

        // output to logcat only if sample time is long enough
        if (Math.abs((pds.eventTime - pds.baseTime)) < PolicyManager.getInstance().getSampleTimeThreshold()) {
        } else {
            // Logged only when |eventTime - baseTime| reaches the sample time threshold. The
            // history results appended below are never in this log output.
            Log.d("StandByReport", sb.toString());
        }

        // For screen off/on measurements, the file also gets the historical diagnostics.
        if (Events.isMeasureScreenOffOn(pds.status)) {
            sb.append("\n");
            sb.append(standbyReportMngr.getHistoryFormatDiasResults());
        }

        FileTools.saveTextToFile(reportPath, sb.toString());

        long endCurrentMills = SystemClock.uptimeMillis();
        long insumeTime = endCurrentMills - startCurrentMills;
        Log.d(TAG, "saveStandByReport took " + insumeTime + " ms");
        // Set after the save call, whose outcome is not checked.
        mLastStandbyReportFilePath = reportPath;

        return reportPath;
    }

    /**
     * save PowerDataSnapshot as plain text to file
     *
     * @param pds the source PowerDataSnapshot
     */
    public void writeContentToFile(PowerDataSnapshot pds, boolean isDelta) {
        Log.d(TAG, "writeContentToFile");
        // Recreated here for the same reason as in writeParcelToFile, since reset() removes them.
        if (!mPowerDataSnapshotFileDir.exists()) {
            mPowerDataSnapshotFileDir.mkdirs();
        }

        if (!mPowerDataDeltaDir.exists()) {
            mPowerDataDeltaDir.mkdirs();
        }

        long startCurrentMills = SystemClock.uptimeMillis();
        if (pds == null) {
            return;
        }

        // generate a non binary file
        String filePath = !isDelta ? mPowerDataSnapshotFileDir + "/" +
            pds.formatPersistFileName(isDelta, false) :
            mPowerDataDeltaDir + "/" +
                pds.formatPersistFileName(isDelta, false);
        // Set before the write. Delta text and delta parcel files share the delta directory and
        // differ only in the last argument to formatPersistFileName.
        mLastPlainTextFilePath = filePath;

        // write data into this file
        boolean isParcel = false;
        FileTools.writeStringToFile(filePath, pds.toString(), isParcel);
        long endCurrentMills = SystemClock.uptimeMillis();
        long insumeTime = endCurrentMills - startCurrentMills;
        Log.d(TAG, "writeContentToFile took " + insumeTime + " ms");
    }

    /**
     * save PowerDataSnapshot to parcel
     *
     * @param pds the source PowerDataSnapshot
     */
    public void writeParcelToFile(PowerDataSnapshot pds, boolean isDelta) {
        Log.d(TAG, "writeParceToFile");
        // The directories may have been removed by reset(), so they are recreated before each
        // write.
        if (!mPowerDataSnapshotBinDir.exists()) {
            mPowerDataSnapshotBinDir.mkdirs();
        }

        if (!mPowerDataDeltaDir.exists()) {
            mPowerDataDeltaDir.mkdirs();
        }

        long startCurrentMills = SystemClock.uptimeMillis();
        if (pds == null) {
            return;
        }

        byte[] data = ParcelUtils.marshall(pds);
        // generate a binary file
        String filePath = !isDelta ? mPowerDataSnapshotBinDir + "/" +
            pds.formatPersistFileName(isDelta, true) :
            mPowerDataDeltaDir + "/" +
                pds.formatPersistFileName(isDelta, true);
        // Set before the write, so it names the intended target even if writing fails. Delta
        // snapshots update it too.
        mLastParcelFilePath = filePath;

        // write data into this file
        FileTools.writeByteDataToFile(filePath, data);
        long endCurrentMills = SystemClock.uptimeMillis();
        long insumeTime = endCurrentMills - startCurrentMills;
        Log.d(TAG, "writeParceToFile took " + insumeTime + " ms");
    }

    // delete scheduled expired files internal
    private class FileDeleteThreadRunnable implements Runnable {

        @Override
        public void run() {
            // Holds the list lock for the whole pass, so a collect started meanwhile waits until
            // every queued path has been handled. The list is not cleared here; the next collect
            // clears it.
            synchronized (mNeedDeleteFileList) {
                Log.d(TAG, "FileDeleteThreadRunnable start");
                Iterator iterator = mNeedDeleteFileList.iterator();
                while (iterator.hasNext()) {
                    String path = (String) iterator.next();
                    File file = new File(path);
                    // A path can be queued more than once, as expired and as over the count. It
                    // can also sit inside a directory already removed earlier in the pass. The
                    // existence check skips those.
                    if (file.exists()) {
                        FileTools.deleteRecursively(file);
                    }
                }
            }
        }

    }
}
