/*
 * Runs one condition check off the job thread and acts on its result: on success it asks
 * CustomLogManagerService to start the upload, otherwise it reschedules the sync job with rules
 * matched to what failed. The checking flag is held for the whole run.
 */
package com.oplus.powermonitor.customlog.job;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oplus.powermonitor.customlog.CustomLogManagerService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class PowerDataSyncThread extends Thread {

    public static final String TAG = "c";

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;

    public PowerDataSyncThread(Context context){
        this.context = context;
    }

    private int checkStatus() {
        Log.d(TAG, "checkStatus");
        int code = 0;
        ConditionCheckTask conditionCheckTask = new ConditionCheckTask(context);
        FutureTask<Integer> future = new FutureTask<Integer>(conditionCheckTask);
        executor.submit(future);
        // The executor is shut down right after this first task, so checkStatus can run only once
        // per thread object.
        executor.shutdown();
        try {
            // Blocks until the check finishes, up to about five minutes; if the wait is
            // interrupted or the task fails, code stays 0.
            code = future.get();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        } catch (ExecutionException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "code:" + code);
        return code;
    }

    private void notifyStartUpload(Context context){
        Log.d(TAG, "notifyStartUploadTask");
        Intent intent = new Intent();
        intent.setClass(context, CustomLogManagerService.class);
        intent.putExtra("CMD", 2);
        context.startService(intent);
    }

    @Override
    public void run() {
        PowerDataSyncJobService.setChecking(true);
        int code = checkStatus();
        if (code == 0){
            notifyStartUpload(context);
        }else {
            // Example: code 3 (mobile data, screen on) has bit 1 set, so a one-shot job needing
            // wifi and charging is scheduled; code 2 (only screen on) falls to the 5 h periodic
            // job of 18,000,000 ms.
            if ((code & 1) != 0 || (code & 4) != 0){
                PowerDataSyncJobService.scheduleJob(context, PowerDataSyncJobService.createDefaultConstrains());
            }else {
                PowerDataSyncJobService.scheduleJob(context, PowerDataSyncJobService.createPeriodicConstrains(5 * 60 * 60 * 1000));
            }
        }
        PowerDataSyncJobService.setChecking(false);
    }
}
