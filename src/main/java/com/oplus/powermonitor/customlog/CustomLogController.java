/*
 * Routes logging tasks to per-request collectors. Each public entry point hands the task to
 * dealTask, which finds or creates a collector keyed by requestId, stores the task on it and acts
 * on the task's action value. Actions 1 and 2 start and stop collection, 3 packages logs and picks
 * the package's folder by size, and 4 clears saved files and drops the collector. The map is
 * guarded by synchronizing on itself, and callbacks are invoked directly from dealTask.
 */
package com.oplus.powermonitor.customlog;

import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.powermonitor.tools.FileTools;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class CustomLogController {
    private final Context context;
    private final Handler handler;
    private final ControllerCallback callback;
    /**
     * Maps requestId to its collector; the values are CustomLogCollector or PowerOlcLogCollector,
     * chosen by the task's isReuseOlcLog flag.
     */
    private ArrayMap collectors = new ArrayMap();

    /**
     * Each method receives the task's requestId after dealTask finishes the matching action;
     * onLogMoved also receives the final log path.
     */
    public interface ControllerCallback {
        void onTaskStarted(String requestId);
        void onTaskStopped(String requestId);
        void onTaskCleared(String requestId);
        void onLogMoved(String requestId, String logPath);
    }

    /**
     * Logs each collector's name and task for debugging, skipping entries that have no task.
     */
    private void dumpCollectors()
    {
        Log.d("CustomLogController", "dumpAllLogCollector");
        if (collectors == null) {
            return;
        }
        synchronized (collectors) {
            for (Map.Entry entry : (Set<Map.Entry>) collectors.entrySet()) {
                if (entry != null) {
                    BaseCollector collector = (BaseCollector)entry.getValue();
                    if (collector != null && collector.getData() != null) {
                        Log.d("CustomLogController", "Collector: " + collector.getCollectorName() + "/" + collector.getData().toString());
                    }
                }
            }

         }
    }

    /**
     * Only drops the map's references; no collector is stopped and no files are deleted.
     */
    private void clearCollectors() {

        if (collectors == null) {
            return;
        }
        synchronized (collectors) {
            if (collectors != null) {
                collectors.clear();
            }
        }

        dumpCollectors();
    }

    /**
     * Returns -1 for a null task or when no collector is available, otherwise 0; an unknown action
     * still stores the task and returns 0.
     */
    private int dealTask(TaskRecord currentTask) {
        Log.d("CustomLogController", "dealingTask " + ((currentTask!=null)?currentTask.toString():"invalid task"));
        if (currentTask == null) {
            return -1;
        }

        int action = currentTask.getAction();
        BaseCollector collector = findOrCreateCollector(currentTask);

        if (collector == null) {
            return -1;
        }

        // The task is stored before any action so the collector works on this request's latest
        // fields.
        collector.setData(currentTask);
        if (action == 1) {
            collector.startCollector();
            callback.onTaskStarted(currentTask.getRequestId());
        } else if (action == 2) {
            collector.stopCollector();
            callback.onTaskStopped(currentTask.getRequestId());
        } else if (action == 3) {
            //set destDir depend on feedback channel
            String tmpDestDir = "/data/oplus/psw/powermonitor_backup/custom";
            int feedbackChannel = 0;
            if (collector.getData() != null) {
                feedbackChannel = currentTask.getFeedbackChannel();
                tmpDestDir = currentTask.getSavePath();
            }

            long totalLogSize = FileTools.getFolderSize(new File(tmpDestDir));
            Log.d("CustomLogController", "custom log totalLogFilesSize=" + totalLogSize + " / " + CustomLogUpdateHelper.getInstance(context).getMaxDcsFeedBackLogSize());

            // Example: feedback channel 1 with 30 MB measured against a 50 MB limit packages into
            // the powermonitor folder; a larger size, or any other channel, packages into the
            // large ocloud_log folder.
            if (feedbackChannel == 1 && totalLogSize <= CustomLogUpdateHelper.getInstance(context).getMaxDcsFeedBackLogSize()) {
                collector.backupLogs("/data/oplus/psw/powermonitor", false);
            } else {
                //file is large, back it up to the large folder
                collector.backupLogs("/data/oplus/psw/powermonitor_backup_large/ocloud_log", false);
            }

            //dcs feedback channel limit
            long dcsPowerMonitorSize = FileTools.getFolderSize(new File("/data/oplus/psw/powermonitor"));
            long dcsBackupSize = FileTools.getFolderSize(new File("/data/oplus/psw/powermonitor_backup"));
            long totalDcsDirSize = dcsPowerMonitorSize + dcsBackupSize;

            Log.d("CustomLogController", "totalDcsDirSize: " + totalDcsDirSize + " | " + dcsPowerMonitorSize + " | " + dcsBackupSize);
            if (feedbackChannel == 1 && totalDcsDirSize >= CustomLogUpdateHelper.getInstance(context).getMaxPowerMonitorDcsDirLogSize()) {
                //if dcs dir size exceeds the limit, move final log to large folder;
                if (collector.getData() != null) {
                    String oldPath = ((TaskRecord)collector.getData()).getFinalLogPath();
                    String newPath = "/data/oplus/psw/powermonitor_backup_large/ocloud_log/" + new File(oldPath).getName();
                    // Skips the move when the package is already in the large folder; otherwise
                    // the file would be copied onto itself and then deleted.
                    if (!newPath.equals(oldPath)) {
                        FileTools.copyFile(oldPath, newPath);
                        new File(oldPath).delete();
                        ((TaskRecord)collector.getData()).setFinalLogPath(newPath);
                        Log.d("CustomLogController", "after move " + ((TaskRecord)collector.getData()).toString());
                    }
                }
            }
            callback.onLogMoved(currentTask.getRequestId(), ((TaskRecord)collector.getData()).getFinalLogPath());
        } else if (action == 4) {
            // Files are cleared before the collector is removed because clearing reads the task
            // the collector holds.
            collector.clearHistoryLogFiles();
            removeCollector(currentTask);
            callback.onTaskCleared(currentTask.getRequestId());
        }

        return 0;
    }

    /**
     * Looks up the collector by requestId and, if none exists, creates one of the type selected by
     * isReuseOlcLog; the cast on lookup relies on the stored type matching that flag.
     */
    private BaseCollector findOrCreateCollector(TaskRecord task)
    {
        Log.d("CustomLogController", "findOrCreatLogCollectorFromTask " + task.toString());
        if (collectors == null) {
            Log.d("CustomLogController", "mCollectors is null");
            return null;
        }

        CustomLogCollector customLogCollector = null;
        PowerOlcLogCollector olcLogCollector = null;

        synchronized (collectors) {
            boolean find = false;
            for (Map.Entry entry : (Set<Map.Entry>) collectors.entrySet()) {
                if (entry != null && ((String)entry.getKey()).equals(task.getRequestId())) {
                    if (!task.isReuseOlcLog()) {
                        customLogCollector = (CustomLogCollector)entry.getValue();
                    } else {
                        olcLogCollector = (PowerOlcLogCollector)entry.getValue();
                    }
                    find = true;
                    break;
                }
            }

            if (!find) {
                Log.d("CustomLogController", "new collector");
                if (!task.isReuseOlcLog()) {
                    customLogCollector = new CustomLogCollector(context);
                    customLogCollector.setData(task);
                    collectors.put(task.getRequestId(), customLogCollector);
                } else {
                    olcLogCollector = new PowerOlcLogCollector(context);
                    olcLogCollector.setData(task);
                    collectors.put(task.getRequestId(), olcLogCollector);
                }
            } else {
                Log.d("CustomLogController", "old collector");
            }
            dumpCollectors();
            if (task.isReuseOlcLog()) {
                return olcLogCollector;
            }
            return customLogCollector;
        }
    }

    /**
     * Removing an unknown requestId leaves the map unchanged.
     */
    private void removeCollector(TaskRecord task)
    {
        Log.d("CustomLogController", "removeLogCollectorFromTask " + task.toString());
        if (collectors == null) {
            return;
        }
        synchronized (collectors) {
            if (collectors != null) {
                collectors.remove(task.getRequestId());
            }
        }
        dumpCollectors();
    }

    public CustomLogController(Context context, Handler handler, ControllerCallback callback) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    public void reset() {
        clearCollectors();
    }

    /**
     * Each public entry forwards to dealTask; the branch taken follows task.getAction(), not which
     * method was called, and the return code is discarded.
     */
    public void start(TaskRecord task) {
        dealTask(task);
    }

    public void stop(TaskRecord task) {
        dealTask(task);
    }

    public void upload(TaskRecord task) {
        dealTask(task);
    }

    public void clearTask(TaskRecord task) {
        dealTask(task);
    }
}
