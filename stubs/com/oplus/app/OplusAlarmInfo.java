// Stand-in for the OEM framework's alarm wakeup record (com.oplus.app.OplusAlarmInfo); the
// device provides the real one. One alarm that woke the device: the app and the AlarmManager
// alarm type (0 = RTC_WAKEUP, 2 = ELAPSED_REALTIME_WAKEUP).
package com.oplus.app;

public class OplusAlarmInfo {
    public String packageName;
    public int type;
}
