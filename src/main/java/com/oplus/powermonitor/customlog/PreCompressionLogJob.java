/*
 * Scheduled job that, while the screen is off, zips the power monitor log directory into a backup
 * folder, optionally copies the zip to a second folder, and then empties the source directory.
 * onStartJob hands the work to a background thread and returns true. The thread's runnable calls
 * jobFinished without reschedule on every path, so the job is released whether or not compression
 * succeeds.
 */
package com.oplus.powermonitor.customlog;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.oplus.powermonitor.tools.FileTools;

import java.io.File;
import java.io.IOException;

public class PreCompressionLogJob extends JobService
{

    /**
     * Overwritten with the id of each job that starts.
     */
    private static int preJobId = 20139;

    public PreCompressionLogJob() {
    }

    public boolean onStartJob(JobParameters params) {
        Log.d("PreCompressionLogJob", "onStartJob: ");
        preJobId = params.getJobId();
        PowerManager powerManager = (PowerManager) getApplicationContext()
                .getSystemService(POWER_SERVICE);
        // With the screen on, returning false ends the job at once with no work done.
        if (powerManager != null && powerManager.isInteractive()) {
            return false;
        }
        new Thread((new LogCompressTask(getApplicationContext(), params)),
                "PreCompressionLogJobTest").start();
        return true;
    }


    public boolean onStopJob(JobParameters params) {
        Log.d("PreCompressionLogJob", "onStopJob: ");
        // Returning false asks the system not to reschedule a stopped job.
        return false;
    }


    private class LogCompressTask implements Runnable {
        private final Context context;
        private final JobParameters params;

        LogCompressTask(Context context, JobParameters params) {
            this.context = context;
            this.params = params;
        }


        public void run() {
            Log.d("PreCompressionLogJob", "PreCompression starts");
            String zipFile = null;
            // Runs before the directory check, so it happens even when there is nothing to
            // compress.
            PreCompressionHelper.saveDcsWaitingUploadList();

            File backupDir = new File("/data/oplus/psw/powermonitor");
            // Compresses only when the directory holds at least one top-level Standby or TempLog
            // file.
            if (backupDir.isDirectory() && PreCompressionLogJob.this.hasLogFiles(backupDir)) {
                zipFile = "POWER.BATTERYSTATS@" + LogFileNames.uuid + "@" +
                        LogFileNames.otaVersion + "@" + LogFileNames.dateFormat
                        .format(Long.valueOf(System.currentTimeMillis())) + ".zip";
                try {
                    FileTools.zipDirectory("/data/oplus/psw/powermonitor",
                            "/data/oplus/psw/powermonitor_backup/" + zipFile);

                    // The zip is copied only when the user experience setting is on; otherwise it
                    // stays in the backup folder alone.
                    if (PreCompressionHelper.isUserExperienceToggleOn(this.context)) {
                        FileTools.copyFile("/data/oplus/psw/powermonitor_backup/" +
                                zipFile, "/data/persist_log/DCS/de/powermonitor/" + zipFile);
                    }
                } catch (IOException e) {
                    // On failure the clear step is skipped, so the source logs stay for the next
                    // run.
                    Log.d("PreCompressionLogJob", "sth wrong when compressing");
                    PreCompressionLogJob.this.jobFinished(this.params, false);
                    return;
                }
                // Reached only after the zip, and the copy when enabled, succeed.
                FileTools.clearDirectory(new File("/data/oplus/psw/powermonitor"));
            }

            PreCompressionLogJob.this.jobFinished(this.params, false);
        }
    }

    private boolean hasLogFiles(File directory) {
        File[] fileList = directory.listFiles();
        // listFiles gives null for a path it cannot list; that case and an empty listing both
        // return false.
        if (directory.isDirectory() && fileList != null && fileList.length != 0) {
            for (File file : fileList) {
                if (file.getName().startsWith("Standby") ||
                        file.getName().startsWith("TempLog")) {
                    return true;
                }
            }
        }
        return false;
    }
}
