/*
 * Orders map entries of pending tasks by TaskRecord priority, highest first, so PendingTaskQueue
 * can take the first entry.
 */
package com.oplus.powermonitor.customlog;

import java.util.Comparator;
import java.util.Map;

/**
 * 待执行任务排序
 */
class TaskRecordComparator implements Comparator<Map.Entry<String, TaskRecord>> {
    final PendingTaskQueue owner;

    TaskRecordComparator(PendingTaskQueue owner) {
        this.owner = owner;
    }

    /**
     * 比较任务优先级，先执行优先级高的
     * @param o1 比较任务1
     * @param o2 比较任务2
     * @return 比较结果，o1-o2 compare
     */
    public int compareTaskPriority(Map.Entry<String, TaskRecord> o1, Map.Entry<String, TaskRecord> o2) {
        // Negative when o1 has the larger priority: priorities 5 and 3 give -1, so the 5 entry
        // sorts ahead; equal priorities give 0.
        if (o1.getValue().getPriority() - o2.getValue().getPriority() > 0) {
            return -1;
        } else if (o1.getValue().getPriority() - o2.getValue().getPriority() < 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Map.Entry<String, TaskRecord> o1, Map.Entry<String, TaskRecord> o2) {
        return compareTaskPriority(o1, o2);
    }
}
