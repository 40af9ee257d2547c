/*
 * Holds one window's wakeup alarm counts per package, with startTime and stopTime in
 * elapsedRealtime milliseconds as AppAlarmCollector fills them. diff turns two snapshots into the
 * counts gained between them, sorted highest first, so getTopAppAlarmWakeupInfo returns the
 * busiest package. getCycle converts a count into an hourly rate over the window, and toString
 * prints at most eleven such rates. writeToParcel and the Parcel constructor must read and write
 * startTime, stopTime and the list in the same order.
 */
package com.oplus.powermonitor.powerstats.appwakeup;

import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @Description: Alarm的监控
 */
public class AppAlarmMetrics extends Metrics<AppAlarmMetrics> implements Parcelable {
    public static final String TAG = "AppAlarmMetrics";

    public long startTime;
    public long stopTime;
    public List<WakeupAlarmSummary> wakeupAlarmSummaryList;

    public AppAlarmMetrics() {
        wakeupAlarmSummaryList = new ArrayList<>();
    }

    /**
     * 统计数据的差值
     * @param existed   统计的前一段时间数据对象
     * @return  返回当前的统计数据与{@param existed}所表示的统计数据之间的差值
     */
    @Override
    public AppAlarmMetrics diff(AppAlarmMetrics existed) {
        AppAlarmMetrics newWakeUp = new AppAlarmMetrics();
        // The new window ends at this.stopTime and spans the gap between the two stop times. For
        // example, stops of 10000 and 4000 give delta 6000, so the window is 4000..10000. The
        // absolute value keeps the start at or before the stop even if existed is the later
        // snapshot.
        long delta = Math.abs(this.stopTime - existed.stopTime);
        newWakeUp.startTime = this.stopTime - delta;
        newWakeUp.stopTime = this.stopTime;
        for (WakeupAlarmSummary alarmSummary : this.wakeupAlarmSummaryList) {
            WakeupAlarmSummary updateAlarm = null;
            for (WakeupAlarmSummary inputAlarmSummary : existed.wakeupAlarmSummaryList) {
                // A name matches only when the count did not drop. If it dropped, say 5 now
                // against 8 before, no match is recorded and the fallback below keeps the full 5.
                // Each matching entry in existed adds one result.
                if (inputAlarmSummary.name.equals(alarmSummary.name) && alarmSummary.count >= inputAlarmSummary.count) {
                    updateAlarm = new WakeupAlarmSummary();
                    updateAlarm.name = inputAlarmSummary.name;
                    updateAlarm.count = alarmSummary.count - inputAlarmSummary.count;
                    newWakeUp.wakeupAlarmSummaryList.add(updateAlarm);
                }
            }
            // Names absent from existed, or whose count fell, keep their whole current count as
            // the delta.
            if (updateAlarm == null) {
                updateAlarm = new WakeupAlarmSummary();
                updateAlarm.name = alarmSummary.name;
                updateAlarm.count = alarmSummary.count;
                newWakeUp.wakeupAlarmSummaryList.add(updateAlarm);
            }
        }
        // Sorts by count, largest first, so that index 0 holds the package with the most wakeups
        // in the window.
        Collections.sort(newWakeUp.wakeupAlarmSummaryList,
                new Comparator<WakeupAlarmSummary>() {
                    @Override
                    public int compare(WakeupAlarmSummary o1, WakeupAlarmSummary o2) {
                        if (o1.count < o2.count) {
                            return 1;
                        } else if(o1.count > o2.count){
                            return -1;
                        }
                        return 0;
                    }
                });
        return newWakeUp;
    }

    /**
     * 统计数据之和
     * @param existed 数据叠加
     * @return null
     */
    @Override
    public AppAlarmMetrics sum(AppAlarmMetrics existed) {
        return null;
    }

    /**
     * 非统计数据的操作
     * @param existed   添加其它的Metrics作为扩展，初期可以为null
     * @return  null
     */
    @Override
    public AppAlarmMetrics setTo(AppAlarmMetrics existed) {
        return null;
    }

    // 闹钟唤醒频次（次/小时）
    public float getCycle(WakeupAlarmSummary summary){
        // The rate is the count divided by the window in hours. For example, 3 alarms over 1800000
        // ms (0.5 h) give 6 per hour. A null summary, or a window that is empty or reversed,
        // yields 0 instead of dividing by zero.
        if (stopTime > startTime && summary != null) {
            // 毫秒换算成小时
            float hours = Math.abs(stopTime - startTime)*1.0f/(3600*1000);
            return summary.count / hours;
        } else {
            return 0;
        }
    }

    /**
     *
     * @return 返回列表中的第一项，列表为空时返回null
     */
    public WakeupAlarmSummary getTopAppAlarmWakeupInfo() {
        if (wakeupAlarmSummaryList != null && wakeupAlarmSummaryList.size() > 0) {
            return wakeupAlarmSummaryList.get(0);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        long mWakeupTime = Math.abs(stopTime - startTime);
        stringBuilder.append( "AppAlarmMetrics start:" + startTime + " stop:" + stopTime + " dura:" + mWakeupTime + "ms " + DateTimeUtils.getFormatHours(mWakeupTime) + "\n");
        if (wakeupAlarmSummaryList != null && wakeupAlarmSummaryList.size() > 0) {
            int i = 0;
            for (WakeupAlarmSummary info : wakeupAlarmSummaryList) {
                stringBuilder.append(info.toString() + " " + NumberUtils.formatDoubleValue(getCycle(info)) + " ct/h\n");
                // The test uses i before incrementing it, so entries are appended while i runs 0
                // to 10 and the loop stops after the eleventh line.
                if (i++ >= 10) {
                    break;
                }
            }
        } else {
            stringBuilder.append("no app wakeup alarm info\n");
        }
        return stringBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is startTime, stopTime, then the list; the Parcel constructor reads them
        // back in exactly that order.
        dest.writeLong(startTime);
        dest.writeLong(stopTime);
        dest.writeTypedList(wakeupAlarmSummaryList, flags);
    }

    protected AppAlarmMetrics(Parcel in) {
        startTime = in.readLong();
        stopTime = in.readLong();
        // The list must exist before readTypedList, because readTypedList fills the given list
        // with WakeupAlarmSummary.CREATOR rather than creating one.
        wakeupAlarmSummaryList = new ArrayList<>();
        in.readTypedList(wakeupAlarmSummaryList, WakeupAlarmSummary.CREATOR);
    }

    public static final Creator<AppAlarmMetrics> CREATOR = new Creator<AppAlarmMetrics>() {
        @Override
        public AppAlarmMetrics createFromParcel(Parcel in) {
            return new AppAlarmMetrics(in);
        }

        @Override
        public AppAlarmMetrics[] newArray(int size) {
            return new AppAlarmMetrics[size];
        }
    };
}
