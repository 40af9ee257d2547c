/*
 * Defines single-bit flags for a status mask and turns a mask into a slash-separated tag string.
 */
package com.oplus.powermonitor.powerstats.instantstatus;

public class InstantStatusClass {

    public static final int OPLUS_LOGKIT_ON = 1;
    public static final int SPECIAL_LOG_TYPE_ON_MODEM = 1 << 1;
    public static final int SPECIAL_LOG_TYPE_ON_BT = 1 << 2;
    public static final int SPECIAL_LOG_TYPE_ON_ICS = 1 << 3;
    public static final int WEAR_DEVICE_BONED = 1 << 10;
    public static final int AUDIO_WATCH_BONED = 1 << 11;
    public static final int WIFI_AP_ENABLED = 1 << 20;
    public static final int WIRELESS_DISPLAY = 1 << 21;
    public static final int SHARE_NETWORK = 1 << 22;

    /**
     * Appends one tag per recognised set bit in a fixed order: bt, ics, modem, oplogkit, then the
     * two bonded tags, each followed by a slash. For example, a mask of 6 (bits 1 and 2) gives
     * "bt/modem/". Bits 20 to 22 have no tag, so a mask holding only those gives an empty string.
     * Only a mask of exactly zero gives "none/".
     */
    public static final String getInstantEventsTag(long mask) {
        StringBuilder builder = new StringBuilder();
        if ((mask & SPECIAL_LOG_TYPE_ON_BT) > 0) {
            builder.append("bt/");
        }
        if ((mask & SPECIAL_LOG_TYPE_ON_ICS) > 0) {
            builder.append("ics/");
        }
        if ((mask & SPECIAL_LOG_TYPE_ON_MODEM) > 0) {
            builder.append("modem/");
        }
        if ((mask & OPLUS_LOGKIT_ON) > 0) {
            builder.append("oplogkit/");
        }
        if ((mask & WEAR_DEVICE_BONED) > 0) {
            builder.append("bt_wear_boned").append("/");
        }
        if ((mask & AUDIO_WATCH_BONED) > 0) {
            builder.append("bt_audio_boned").append("/");
        }
        if (mask == 0) {
            builder.append("none").append("/");
        }
        return builder.toString();
    }
}
