package com.oplus.powermonitor.powerstats.standby;

/**
 * Integer codes for standby power issue types. The values are neither contiguous nor in
 * declaration order, so a new code must be checked against every existing value to avoid a clash.
 */
public class PowerIssueType {
    /**
     * A sentinel outside every real code. It is distinct from TYPE_ABNORMAL_MONITORING_STATUS
     * (-999).
     */
    public static final int INVALID_TYPE = -999999;
    public static final int TYPE_NOMAL = 0;//normal case
    public static final int TYPE_MUSIC = 1;//during the music playing
    public static final int TYPE_DOWNLOAD = 2;//during the download
    public static final int TYPE_MODEM_LOG_ON = 3;// [modem log on]
    public static final int TYPE_WIFI_HOTSPOT = 4;// [wifi hotspot on]
    public static final int TYPE_MPSS_SUBSYSTEM_SUSPNED_LESS = 141;//mpss subsystem suspend less
    public static final int TYPE_MODEM_DIAGWS_WAKEUP = 5;// [diagws wakeups more]
    public static final int TYPE_ELECTRICITY_LEAKAGE = 140;
    public static final int TYPE_VPN_SCENE = 6;// [vpn log on]
    public static final int TYPE_FLASH_ON_SCENE = 7;//打开闪光灯
    public static final int TYPE_WEAR_WATCH_SCENE = 8;//佩戴的场景
    public static final int TYPE_WIRELESS_DISPLAY = 9; //[wirelessdisplay on]wifi display or miracast on
    public static final int TYPE_SHARE_NETWORK = 10; //[sharenetwork on]wifi/bt share network
    public static final int TYPE_DATA_RECONECTION = 11; //data reconnection
    public static final int TYPE_NOSERVER = 12; //[no service]
    public static final int TYPE_CELL_RESELETION = 13; //cell reselection
    public static final int TYPE_SMS_RETRANSMISSION = 14; //sms retransmission
    public static final int TYPE_NITZ_TIMING = 15; //nitz timing
    public static final int TYPE_SCAN_EVENT = 21; //scan_event
    public static final int TYPE_DHCP_EVENT = 22; //dhcp_event
    public static final int TYPE_KEY_EXCHANGE = 23; //key_exchange_event
    public static final int TYPE_WIFI_DISCONNECT_EVENT = 24; //wifi_disconnect_event
    public static final int TYPE_GPS_NAVIGATION = 34; //GPS navigation scene
    public static final int TYPE_BATTERY_LEVEL_DROP_CATCH_UP = 35; //the capacity of battery level suddenly drop
    public static final int TYPE_OTG_DEVICE = 31; //otg is connected
    public static final int TYPE_AOD_CLOCK = 30; //aod clock running
    public static final int TYPE_BATTERY_CHARGING = 32; //battery cable is connected
    public static final int TYPE_WIRELESS_REVERSE_CHARGING = 36; //wireless charging case of reverse charging
    public static final int TYPE_AUDIO_RECORDING = 33; // audio recording
    public static final int TYPE_BATTERY_FCC_DROP_FOR_TEMPERATURE = 38; //battery fcc drop for temperature
    public static final int TYPE_WIFI_P2P_SCENE = 37;// [wifi p2p on]
    public static final int TYPE_MODEM_SOMETIMES_NO_SERVICE = 1501; //[sometimes no service]
    public static final int TYPE_MODEM_OTHERS_WAKEUP = 122; //modem others wakeups more
    public static final int TYPE_MODEM_SWITCH_FREQ = 1502; //modem switch freq
    public static final int TYPE_MODEM_FREQ_MEASURE_NETWORK = 1503; //modem frequency measure network
    public static final int TYPE_MODEM_LONG_AVC_RRC_CONN_DUT = 1504; //long avc and rrc connection duration
    public static final int TYPE_MODEM_NO_SERVICE_AND_SEARCH_NET = 1505; //no service and search network
    public static final int TYPE_MODEM_POOR_SIGNAL = 1506; //measure network is Poor
    public static final int TYPE_APP_NET_WAKE_FRQ = 1507; //app network wake frequent
    public static final int TYPE_MODEM_FREQ_DISCONNECTION = 1508; //modem frequent disconnect for data service
    public static final int TYPE_MODEM_MANY_WASTE_PACKAGES = 1509; //modem many waste packages
    public static final int TYPE_MODEM_HIGH_RRC_CONN_TIME_RATIO = 1510;// [modem high RRC_Conn Time ratio]
    public static final int TYPE_MODEM_SUBSYSTEM_WAKEUP = 1411; //频繁modem subsystem唤醒
    public static final int TYPE_MODEM_IPAWS_WAKEUP = 1412; //频繁modem IPA唤醒
    public static final int TYPE_MODEM_WCNSS_WAKEUP = 1413;//1413: modem频繁wcnss唤醒
    public static final int TYPE_MODEM_SUSPEND_HARDLY = 1410; //modem subsystem基本不休眠
    public static final int TYPE_WLAN_WAKEUP = 110; //wlan others wakeups more
    public static final int TYPE_WLAN_UCAST_AP_RESUME = 111; //wlan ucast apresume
    public static final int TYPE_WLAN_BCAST_APRESUME = 112; //wlan bcast apresume
    public static final int TYPE_MODEM_QMI_WAKEUP = 120; //modem qmi wakeups
    public static final int TYPE_AP_ALMOST_NEVER_SUSPNED = 192; //ap almost never suspend
    public static final int TYPE_SENSOR_AP_RESUME = 200; //sensor ap wakeups more
    public static final int TYPE_INT_AP_RESUME = 210; //int(interruption) ap wakeups more
    public static final int TYPE_ALARM_AP_RESUME = 131; //alarm ap resume more
    public static final int TYPE_UNKNOWN_REASON = 999; // 存在不知是哪模块唤醒长待机的场景
    public static final int TYPE_UNKONWN = 99; // 存在不知是哪模块唤醒长待机的场景
    public static final int TYPE_LOW_POWER_SUBSYSTEM_SUSPNED_LESS = 146; //lpass subsystem suspend less
    public static final int TYPE_APSS_SUBSYSTEM_HARDLY_SUSPEND = 145; //apps subsystem hardly suspend
    public static final int TYPE_ADSP_SUBSYSTEM_SUSPNED_LESS = 142; //adsp low power subsystem suspend less
    public static final int TYPE_WPSS_SUBSYSTEM_SUSPNED_LESS = 144; // wpss subsystem suspend less
    public static final int TYPE_SLPI_SUBSYSTEM_SUSPNED_LESS = 143; //slpi subsystem suspend less
    public static final int TYPE_CDSP_SUBSYSTEM_SUSPNED_LESS = 147; //cdsp subsystem suspend less
    public static final int TYPE_ADSP_WAKEUP = 150; //adsp frequently wakeups
    public static final int TYPE_SLPI_WAKEUP = 151; //slpi frequently  wakeups
    public static final int TYPE_SPS_WAKEUP = 160; // 频繁sps服务唤醒ap
    public static final int TYPE_FRAMEWORK_ALARM_WAKEUP = 130; // system server alarm wakeup ap framework.
    public static final int TYPE_KERNEL_ALARM_WAKEUP = 170; // ap alarm_wakeup_event wakeups more
    public static final int TYPE_KERNEL_TOUCH_WAKEUP = 171; // ap touch_wakeup_event wakeups more
    public static final int TYPE_FRAMEWORK_LOCKING = 180; //[app long wakelock]
    public static final int TYPE_FRAMEWORK_FREQ_ACQ_WAKELOCK = 181; //[app wakelock too frequently]
    public static final int TYPE_FRAMEWORK_FREQ_START_JOB = 183; //[JOB frequently start]
    public static final int TYPE_NATIVE_PROCESS_LONG_WAKELOCK = 185; //[native process long wakelock]
    public static final int TYPE_SYSTEM_TRY_SUSPEND_LESS = 186; // [system can not suspend]
    public static final int TYPE_AUDIO_WAKELOCK_WITHOUT_PLAYING = 184; //[audio idle but wakelock long]
    public static final int TYPE_KERNEL_FRQ_WAKELOCK = 191; //[kernel wakelock too frequently]
    public static final int TYPE_KERNEL_LOCKING = 190; //[kernel long wakelock]
    public static final int TYPE_FRAMEWORK_LONG_JOB_WAKELOCK = 182;//[JOB holds wakelock long time]
    public static final int TYPE_NORMAL_RESERVE_5 = 39; // 正常的保留类型
    public static final int TYPE_ICS_LOG_ON = 400; //ics log on
    public static final int TYPE_BT_LOG_ON = 401; //bt log on
    public static final int TYPE_ABNORMAL_MONITORING_STATUS = -999; //Abnormal monitoring status

    /**
     * Membership comes only from this explicit list, not from the name prefix. For example,
     * TYPE_MODEM_LOG_ON (3) returns false. A new modem type is not covered until it is added here.
     */
    public static boolean isModemRelatedType(int type){
        if(type == TYPE_MPSS_SUBSYSTEM_SUSPNED_LESS
              || type == TYPE_MODEM_SUSPEND_HARDLY
              || type == TYPE_MODEM_SUBSYSTEM_WAKEUP
              || type == TYPE_MODEM_IPAWS_WAKEUP
              || type == TYPE_MODEM_WCNSS_WAKEUP
              || type == TYPE_MODEM_OTHERS_WAKEUP
              || type == TYPE_MODEM_SWITCH_FREQ
              || type == TYPE_DATA_RECONECTION
              || type == TYPE_NOSERVER
              || type == TYPE_CELL_RESELETION
              || type == TYPE_SMS_RETRANSMISSION
              || type == TYPE_MODEM_LONG_AVC_RRC_CONN_DUT
              || type == TYPE_MODEM_NO_SERVICE_AND_SEARCH_NET
              || type == TYPE_MODEM_POOR_SIGNAL
              || type == TYPE_MODEM_QMI_WAKEUP){
            return true;
        }
        return  false;
    }

    /**
     * Only TYPE_ELECTRICITY_LEAKAGE (140) qualifies.
     */
    public static boolean isLowPowerModeStaysShortType(int type){
        return  (type == TYPE_ELECTRICITY_LEAKAGE);
    }

    /**
     * The result starts from isModemRelatedType, so every modem-related code counts here,
     * including ones that are not about suspending, such as TYPE_NOSERVER (12). The switch can
     * only turn the result on, never off.
     */
    public static boolean isSubSystemSuspendLessType(int type){
        boolean r = isModemRelatedType(type);
        switch (type){
            case PowerIssueType.TYPE_ADSP_SUBSYSTEM_SUSPNED_LESS:
            case PowerIssueType.TYPE_SLPI_SUBSYSTEM_SUSPNED_LESS:
            case PowerIssueType.TYPE_WPSS_SUBSYSTEM_SUSPNED_LESS:
            case PowerIssueType.TYPE_APSS_SUBSYSTEM_HARDLY_SUSPEND:
            case PowerIssueType.TYPE_CDSP_SUBSYSTEM_SUSPNED_LESS:
                // Falls through into default, which just breaks. Adding another case after default
                // would need its own break.
                r = true;
            default:
                break;
        }
        return r;
    }
}
