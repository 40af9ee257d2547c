/*
 * Schedules and runs a single job, under one fixed id, that triggers the power data sync.
 * scheduleJob turns a Constrains into a JobInfo, keeping an identical pending job and replacing a
 * different one; when the job fires, onStartJob launches a PowerDataSyncThread unless a check is
 * already flagged as running, and that thread reschedules the job when conditions are not met.
 * Scheduling, cancelling and the checking flag all lock on the class object.
 */
package com.oplus.powermonitor.customlog.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class PowerDataSyncJobService extends JobService {

    /**
     * Set by PowerDataSyncThread for the length of its run and read through isChecking, so a
     * second job start does not launch a parallel check.
     */
    public static boolean checking;

    public static final int POWER_SYNC_JOBID = 504453410;

    public static Constrains createDefaultConstrains(){
        Constrains constrains = new Constrains();
        constrains.requireWifi = true;
        constrains.requireCharging = true;
        constrains.requirePeriodic = false;
        return constrains;
    }

    /**
     * Chosen by PowerDataSyncThread when the screen being on was the only unmet condition: the job
     * then repeats at the given interval with no charging or network requirement.
     */
    public static Constrains createPeriodicConstrains(long intervalMillis){
        Constrains constrains = new Constrains();
        constrains.requireWifi = false;
        constrains.requireCharging = false;
        constrains.requirePeriodic = true;
        constrains.intervalMillis = intervalMillis;
        return constrains;
    }

    public static void cancelJob(Context context){
        synchronized (PowerDataSyncJobService.class){
            JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            JobInfo pending = js.getPendingJob(POWER_SYNC_JOBID);
            if (pending != null) {
                js.cancel(POWER_SYNC_JOBID);
                Log.d("PowerDataSyncJobService", "job canceled");
            }
        }
    }

    public static void scheduleJob(Context context, Constrains rule){
        synchronized (PowerDataSyncJobService.class){
            if (rule == null){
                return;
            }
            Log.d("PowerDataSyncJobService", "scheduleJob Constrains:" + rule.toString());
            JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            ComponentName comp = new ComponentName(context, PowerDataSyncJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(POWER_SYNC_JOBID, comp);
            // Periodic and minimum latency are exclusive in JobInfo, so only one of them is set.
            if (rule.requirePeriodic){
                builder.setPeriodic(rule.intervalMillis);
            }else {
                builder.setMinimumLatency(rule.minimumLatency);
            }
            if (rule.requireCharging){
                builder.setRequiresCharging(true);
            }
            if (rule.requireWifi){
                // requireWifi maps to an unmetered network requirement.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            }
            if (rule.persisted){
                builder.setPersisted(true);
            }
            JobInfo jobInfo = builder.build();
            JobInfo pendingJob = js.getPendingJob(POWER_SYNC_JOBID);
            if (pendingJob != null){
                // When the rebuilt JobInfo equals the pending one it is left pending, so repeated
                // calls with the same rules do not restart its timing.
                if (!pendingJob.equals(jobInfo)){
                    Log.d("PowerDataSyncJobService", "cancel pending but different job,"+ POWER_SYNC_JOBID);
                    js.cancel(POWER_SYNC_JOBID);
                    pendingJob = null;
                }
            }
            if (pendingJob == null){
                js.schedule(jobInfo);
                Log.d("PowerDataSyncJobService", "has scheduled new job,"+ POWER_SYNC_JOBID);
            }else {
                Log.d("PowerDataSyncJobService", "exist same pending job,"+ POWER_SYNC_JOBID);
            }
        }
    }

    public static void setChecking(boolean checking) {
        synchronized (PowerDataSyncJobService.class){
            PowerDataSyncJobService.checking = checking;
        }
    }

    public static boolean isChecking() {
        synchronized (PowerDataSyncJobService.class){
            Log.d("PowerDataSyncJobService", "isChecking="+PowerDataSyncJobService.checking);
            return PowerDataSyncJobService.checking;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("PowerDataSyncJobService", "onStartJob");
        if (!isChecking()) {
            new PowerDataSyncThread(this.getApplicationContext()).start();
        }
        // Returning false tells JobScheduler the work is done; the sync runs on its own thread,
        // outside the job's lifetime.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("PowerDataSyncJobService", "onStopJob");
        // Returning false asks the scheduler not to retry the job.
        return false;
    }

}
