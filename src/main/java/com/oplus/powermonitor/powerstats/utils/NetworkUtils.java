/*
 * Queries connectivity and telephony state and turns a modem power-statistics record into a
 * TelephonyEvent. Simple predicates check cellular transport, SIM presence, mobile, Wi-Fi or VPN
 * connection, and whether a modem logger runs, while the traffic helpers add TrafficStats counters
 * together. The telephony record comes by reflection from a vendor telephony manager class. It is
 * split on spaces into "KEY:VALUE" tokens, and each token goes through parseEventField, which sets
 * the matching field. Reflection and number-format failures are logged and leave defaults rather
 * than propagating.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemProperties;
import android.os.SystemService;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.powerstats.modem.TelephonyEvent;

import java.lang.reflect.Method;

public final class NetworkUtils {
    public static final String TAG = "NetworkUtils";

    private NetworkUtils() {
    }

    /**
     * Scans every known network, not only the default one, and stops at the first with cellular
     * transport; a network that has gone away can report null capabilities, so null is skipped.
     */
    public static boolean hasMobileNetwork(ConnectivityManager manager) {
        final Network[] networks = manager.getAllNetworks();
        for (final Network network : networks) {
            final NetworkCapabilities nc = manager.getNetworkCapabilities(network);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSim(final TelephonyManager manager) {
        int simState = manager.getSimState();
        // Any state other than absent or unknown counts, so locked states such as PIN required
        // also give true.
        return simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * Uses the legacy per-type NetworkInfo and needs it both available and connected; a null
     * context gives false.
     */
    public static boolean isMobileConnected(Context context) {
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            isConnected = (mobNetInfo != null && mobNetInfo.isAvailable() && mobNetInfo.isConnected());
        }
        return isConnected;
    }

    public static boolean isModemLogOn() {
        boolean isModemLogsOn = false;
        // True if either form of the logger property reads as running, or if any one of the four
        // named init services is running; the result is logged on each call.
        if (SystemProperties.getBoolean("vendor.mdlogger.Running", false)
                || SystemProperties.get("vendor.mdlogger.Running", "0").equals("1")
                || SystemService.isRunning("diag_mdlog_start") || SystemService.isRunning("diag_mdlog_nrt")
                || SystemService.isRunning("oplus_diag_mdlog_start") || SystemService.isRunning("oplus_diag_mdlog_nrt")) {
            isModemLogsOn = true;
        }
        Log.d(TAG, "isModemLogOn:" + isModemLogsOn);
        return isModemLogsOn;
    }

    /**
     * Walks the legacy NetworkInfo array and stops at the first connected entry of VPN type; a
     * null or empty array gives false.
     */
    public static boolean isVpnOpen(Context context) {
        boolean isVpnOpen = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
        if (networkInfo != null && networkInfo.length > 0) {
            for (int i = 0; i < networkInfo.length; i++) {
                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    if (networkInfo[i].getType() == ConnectivityManager.TYPE_VPN) {
                        if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            isVpnOpen = true;
                            break;
                        }
                    }
                }
            }
        }

        return isVpnOpen;
    }

    /**
     * Same test as isMobileConnected, applied to the Wi-Fi type.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = (mobNetInfo != null && mobNetInfo.isAvailable() && mobNetInfo.isConnected());
        }
        return isConnected;
    }

    /**
     * Parses space-separated "KEY:VALUE" tokens; e.g. "SEARCH_COUNT:3 RRC_COUNT:x" sets
     * modemSearchCount to 3, while the bad RRC_COUNT number is logged and parsing continues.
     * Tokens without a colon or without a value, including empty tokens from repeated spaces, are
     * skipped. Null or empty input returns a default event.
     */
    public static TelephonyEvent convertToTelephonyEvent(String telePowerRecord) {
        TelephonyEvent telephonyEvent = new TelephonyEvent();
        if (TextUtils.isEmpty(telePowerRecord)) {
            return telephonyEvent;
        }

        String[] subRecords = telePowerRecord.split(" ");
        if (subRecords == null || subRecords.length <= 0) {
            return telephonyEvent;
        }

        for (int i = 0; i < subRecords.length; i++) {
            String[] singleRecord = subRecords[i].split(":");
            if (singleRecord == null || singleRecord.length <= 1) {
                continue;
            }

            try {
                parseEventField(telephonyEvent, singleRecord);
            } catch (NumberFormatException e) {
                Log.d(TAG, "parse telephonyEvent NumberFormatException : " + e.getMessage());
            }

        }
        return telephonyEvent;
    }

    /**
     * Sums received and transmitted bytes across all interfaces since boot; when a counter is
     * unsupported, TrafficStats reports -1 for it, and that value goes into the sum.
     */
    public static long getTotalTrafficRxTxBytes() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        Log.d(TAG, "getTotalTrafficRxTxBytes [" + rxBytes + "," + txBytes + "]");
        return rxBytes + txBytes;
    }

    /**
     * Same sum, restricted to mobile interfaces.
     */
    public static long getTotalMobileTrafficRxTxBytes() {
        long txBytes = TrafficStats.getMobileTxBytes();
        long rxBytes = TrafficStats.getMobileRxBytes();
        Log.d(TAG, "getTotalMobileTrafficRxTxBytes [" + rxBytes + "," + txBytes + "]");
        return rxBytes + txBytes;
    }

    /**
     * Applies the same token parsing as convertToTelephonyEvent to the record fetched by
     * reflection; a null record, from a failed lookup or a null return, gives a default event.
     */
    public static TelephonyEvent getTelephonyEvent(Context context) {
        String telephonyEventRecord = getTelephonyPowerStateReflect(context);
        TelephonyEvent telephonyEvent = new TelephonyEvent();
        if (null == telephonyEventRecord) {
            return telephonyEvent;
        }

        String[] subRecords = telephonyEventRecord.split(" ");
        if (subRecords == null || subRecords.length <= 0) {
            return telephonyEvent;
        }

        for (int i = 0; i < subRecords.length; i++) {
            String[] singleRecord = subRecords[i].split(":");
            if (singleRecord == null || singleRecord.length <= 1) {
                continue;
            }
            try {
                parseEventField(telephonyEvent, singleRecord);
            } catch (NumberFormatException e) {
                Log.d(TAG, "parse telephonyEvent NumberFormatException : " + e.getMessage());
            }

        }
        return telephonyEvent;
    }

    /**
     * Returns the legacy type constant of the active network, or -1 when there is no connectivity
     * service or no active network; availability does not change the value.
     */
    public static int getActiveNetworkInfoType(Context context) {
        int networkType = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                networkType = info.getType();

                if (info.isAvailable()) {
                    networkType = info.getType();
                    String extraInfo = info.getExtraInfo();
                    String state = info.getState().toString();
                    String detailState = info.getDetailedState().toString();
                }
            }
        }
        return networkType;
    }

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or "NONE" when no
     * network is active.
     */
    public static String getActiveNetworkInfoTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.getTypeName();
            }
        }
        return "NONE";
    }

    private static void parseEventField(TelephonyEvent telephonyEvent, final String[] singleRecord) {

        // Keys are trimmed and matched exactly, and unknown keys are ignored. Numeric fields use
        // the parse call matching their type, so a non-numeric value throws NumberFormatException
        // to the caller, which logs it; RILJ_TOP is stored as text.
        switch (singleRecord[0].trim()) {
            case "SEARCH_COUNT":
                telephonyEvent.modemSearchCount = Integer.parseInt(singleRecord[1].trim());
                break;
            case "RESELECT_PER_MIN":
                telephonyEvent.reselectCycle = Double.parseDouble(singleRecord[1].trim());
                break;
            case "RRC_COUNT":
                telephonyEvent.modemRrcCount = Integer.parseInt(singleRecord[1].trim());
                break;
            case "RRC_DURATION":
                telephonyEvent.modemRrcDuration = Long.parseLong(singleRecord[1].trim());
                break;
            case "NITZ_COUNT":
                telephonyEvent.nitzCount = Double.parseDouble(singleRecord[1].trim());
                break;
            case "SMS_SEND_COUNT":
                telephonyEvent.smsSendCount = Double.parseDouble(singleRecord[1].trim());
                break;
            case "DATA_CALL_COUNT":
                telephonyEvent.dataCallCount = Double.parseDouble(singleRecord[1].trim());
                break;
            case "RILJ_TOP":
                telephonyEvent.modemRilTopMsg = singleRecord[1].trim();
                break;
            case "CDMA_REGISTERD_FAILED":
                // Only the part before the first '/' is kept; e.g. "CDMA_REGISTERD_FAILED:3/10"
                // sets cdmaFailedCount to 3.
                String[] failedCountStr = singleRecord[1].trim().split("/");
                telephonyEvent.cdmaFailedCount = Integer.parseInt(failedCountStr[0].trim());
                break;
            case "SEARCH_CDMA_COUNT":
                telephonyEvent.searchCdmaCount = Integer.parseInt(singleRecord[1].trim());
                break;
            case "NO_SERVICE_TIME":
                telephonyEvent.noServiceTime = Double.parseDouble(singleRecord[1].trim());
                break;
            default:
                break;
        }
    }

    /**
     * Loads the vendor telephony manager class by name, constructs it with the context, and calls
     * its no-argument power-state getter, invoking it once for the log and once for the result.
     * Any failure, such as a missing class or method or a non-string result, is logged and returns
     * null.
     */
    public static String getTelephonyPowerStateReflect(Context context) {
        String telePowerState = null;
        try {
            Class<?> clazz = Class.forName("android.telephony.OplusTelephonyManager");
            Object obj = clazz.getConstructor(Context.class).newInstance(context);
            Method method = clazz.getMethod("getTelephonyPowerState");
            if (method != null) {
                Log.d(TAG, "getTelephonyPowerStateReflect: " + method.invoke(obj));
                telePowerState = (String) method.invoke(obj);
            }
        } catch (Exception e) {
            Log.e(TAG, "getTelephonyPowerStateReflect failed.", e);
        }
        return telePowerState;
    }

    /**
     * Same reflective lookup for the power-lost getter; the returned value is unboxed to double,
     * and any failure, including a null result, leaves 0.
     */
    public static double getTelephonyPowerLostReflect(Context context) {
        double telephonyPowerLost = 0;
        try {
            Class<?> clazz = Class.forName("android.telephony.OplusTelephonyManager");
            Object obj = clazz.getConstructor(Context.class).newInstance(context);
            Method method = clazz.getMethod("getTelephonyPowerLost");
            if (method != null) {
                telephonyPowerLost = (double) method.invoke(obj);
                Log.d(TAG, "getTelephonyPowerLost " + telephonyPowerLost);
            }
        } catch (Exception e) {
            Log.e(TAG, "getTelephonyPowerLostReflect failed.", e);
        }
        return telephonyPowerLost;
    }
}
