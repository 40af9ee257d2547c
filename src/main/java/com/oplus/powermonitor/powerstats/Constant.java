/*
 * Maps PowerStatsService's command codes and handler message codes back to their constant names,
 * so log lines show names rather than numbers. Any code without a case here comes back as
 * "unknown", including a new command or message that was never added to these switches.
 */
package com.oplus.powermonitor.powerstats;

/**
 * Names of PowerStatsService's commands and handler messages, for its log lines.
 */
public class Constant {

    /**
     * Command codes are the values of the service's COMMAND extra, such as those
     * AlarmManagerHelper puts in its alarms. Case labels must be compile-time constants, and two
     * commands sharing a value would fail to compile here.
     */
    public static String getCmdStr(int command) {
        switch (command) {
            case PowerStatsService.CMD_NOTIFY_POWER_DATA_UPDATE:
                return "CMD_NOTIFY_POWER_DATA_UPDATE";
            case PowerStatsService.CMD_POWER_MONITOR_DAILY_CHECK:
                return "CMD_POWER_MONITOR_DAILY_CHECK";
            case PowerStatsService.CMD_LONG_SRN_OFF_DELAY_ALARM:
                return "CMD_LONG_SRN_OFF_DELAY_ALARM";
            case PowerStatsService.CMD_DEVICE_BOOT_DELAY_INIT:
                return "CMD_DEVICE_BOOT_DELAY_INIT";
            case PowerStatsService.CMD_NOTIFY_BOOT_COMPLETED:
                return "CMD_NOTIFY_BOOT_COMPLETED";
            case PowerStatsService.CMD_PERIODIC_UPDATE:
                return "CMD_PERIODIC_UPDATE";
            default:
                return "unknown";
        }
    }

    /**
     * Message codes are Message.what values of the service's handler. As above, every case must be
     * a distinct constant, and any value matching none gives "unknown".
     */
    public static String getMsgStr(int what) {
        switch (what) {
            case PowerStatsService.MSG_HANDLE_SCREENOFF:
                return "MSG_HANDLE_SCREENOFF";
            case PowerStatsService.MSG_HANDLE_SCREENON:
                return "MSG_HANDLE_SCREENON";
            case PowerStatsService.MSG_GET_POWER_DATA_SNAPSHOT:
                return "MSG_GET_POWER_DATA_SNAPSHOT";
            case PowerStatsService.MSG_ANASYS_SCREEN_OFF_STANDBY_RESULT:
                return "MSG_ANASYS_SCREEN_OFF_STANDBY_RESULT";
            case PowerStatsService.MSG_ANASYS_BATTERY_DRAIN_RESULT:
                return "MSG_ANASYS_BATTERY_DRAIN_RESULT";
            case PowerStatsService.MSG_RUS_UPDATE:
                return "MSG_RUS_UPDATE";
            // The returned text keeps the constant's own spelling, so a log line can be searched
            // straight back to the constant.
            case PowerStatsService.MSG_HANDLE_BATTERY_LEVEL_CHANED:
                return "MSG_HANDLE_BATTERY_LEVEL_CHANED";
            case PowerStatsService.MSG_ANALYSIS_SUBSYSTEM_POWER_STATE:
                return "MSG_ANALYSIS_SUBSYSTEM_POWER_STATE";
            case PowerStatsService.MSG_NOTIFY_ACTIVE_NETWORK_TYPE_CHANEGD:
                return "MSG_NOTIFY_ACTIVE_NETWORK_TYPE_CHANEGD";
            case PowerStatsService.MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT:
                return "MSG_CHECK_HISTORY_FILE_COUNTS_LIMIT";
            case PowerStatsService.MSG_BACKUP_POWER_DATA_FILES:
                return "MSG_BACKUP_POWER_DATA_FILES";
            case PowerStatsService.MSG_TRY_FINISH_SELF:
                return "MSG_TRY_FINISH_SELF";
            case PowerStatsService.MSG_PACKAGE_OLD_FILES_FOR_SYSTEM_BOOT:
                return "MSG_PACKAGE_OLD_FILES_FOR_SYSTEM_BOOT";
            case PowerStatsService.MSG_DEVICE_BOOT_INIT:
                return "MSG_DEVICE_BOOT_INIT";
            case PowerStatsService.MSG_HANDLE_START_MEASURE_WHEN_SVC_CRTE:
                return "MSG_HANDLE_START_MEASURE_WHEN_SVC_CRTE";
            default:
                return "unknown";
        }
    }
}
