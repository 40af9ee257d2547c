/*
 * Keeps pending TaskRecords in a map keyed by request id and hands out the highest-priority one,
 * guarding map access with a lock supplied by CustomLogManagerService. enqueueTask creates the map
 * on first use and merges duplicates by id. dequeueTopPriorityTask sorts a snapshot with
 * TaskRecordComparator, returns a copy of the first entry and removes the stored original.
 */
package com.oplus.powermonitor.customlog;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待执行任务管理工具
 */
public class PendingTaskQueue {
    public static final String QUEUE_TAG = "q";
    private Map taskMap;// 管理任务的map
    /**
     * The constructor replaces this default object, so the queue and the service synchronize on
     * the same monitor.
     */
    private Object lock = new Object();
    private CustomLogManagerService service;

    public PendingTaskQueue(CustomLogManagerService customLogManagerService, Object lock) {
        this.service = customLogManagerService;
        this.lock = lock;
    }

    /**
     * 取出待执行的任务
     * @return 优先级最高的task
     */
    public TaskRecord dequeueTopPriorityTask() {
        Log.d(QUEUE_TAG, "dequeueTopPriorityTaskFormPending");
        synchronized (lock) {
            if (taskMap == null || taskMap.size() == 0) {
                return null;
            }
            // The caller gets a fresh copy, so changes to the returned record never reach a stored
            // map entry.
            TaskRecord taskRecord = new TaskRecord();
            List<Map.Entry<String, TaskRecord>> sortedTaskList = new ArrayList<>();
            sortedTaskList.addAll(taskMap.entrySet());
            // Sorted highest priority first; among equal priorities, the pick depends on HashMap
            // iteration order, because the sort is stable over that order.
            sortedTaskList.sort(new TaskRecordComparator(this));
            if (sortedTaskList.size() > 0) {
                taskRecord.copyFrom((TaskRecord) (sortedTaskList.get(0)).getValue());
                Log.d(QUEUE_TAG, "find task:" + taskRecord.toString());
            } else {
                Log.d(QUEUE_TAG, "no more task");
                taskRecord = null;
            }
            // removeTask takes the same lock again, which Java monitors allow for the holding
            // thread; the copy's request id matches the original's key.
            removeTask(taskRecord);
            return taskRecord;
        }
    }

    /**
     * 添加待执行的任务
     * @param taskRecord 添加的task
     */
    public void enqueueTask(TaskRecord taskRecord) {
        synchronized (lock) {
            if (taskRecord != null) {
                if (taskMap == null) {
                    initTaskMap();
                }
                // A second enqueue with an existing request id copies the new fields into the
                // stored record, so the map keeps one record per id.
                if (!taskMap.containsKey(taskRecord.getRequestId())) {
                    taskMap.put(taskRecord.getRequestId(), taskRecord);
                } else {
                    ((TaskRecord) taskMap.get(taskRecord.getRequestId())).copyFrom(taskRecord);
                }
            }
        }

    }

    /**
     * 打印待执行的任务
     */
    public void dumpPendingTasks() {
        synchronized (lock) {
            if (taskMap == null) {
                return;
            }
            Log.d(PendingTaskQueue.class.getSimpleName(), "dumpPendingTaskRecord");
            ArrayList<Map.Entry<String, Object>> sortedTaskList = new ArrayList<>();
            sortedTaskList.addAll(taskMap.entrySet());
            for (Map.Entry entry : sortedTaskList) {
                Log.d(PendingTaskQueue.class.getSimpleName(), ((TaskRecord) entry.getValue()).toString());
            }
        }

    }

    /**
     * 从待办任务列表中删除指定的任务
     * @param removeTask 指定删除的任务
     */
    public void removeTask(TaskRecord removeTask) {
        synchronized (lock) {
            if (taskMap == null || removeTask == null) {
                return;
            }
            taskMap.remove(removeTask.getRequestId());
        }
    }

    /**
     * 初始化待执行任务map
     */
    public void initTaskMap() {
        // Not synchronized itself; enqueueTask calls it while already holding the lock.
        taskMap = new HashMap();
    }


    /**
     * 清空待执行队列
     */
    public void removeAllTasks() {
        Log.d(QUEUE_TAG, "removeAllTask");
        synchronized (lock) {
            if (taskMap != null) {
                taskMap.clear();
            }
        }
    }
}
