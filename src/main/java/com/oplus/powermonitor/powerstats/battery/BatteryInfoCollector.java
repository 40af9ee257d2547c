/*
 * Reads battery state for the power statistics code: static helpers read values from the sticky
 * ACTION_BATTERY_CHANGED intent, turn two BatteryLevelInfo readings into an average current, and
 * load readings stored as Base64 text in shared preferences. saveConsumeBcOnShortSrf loads two
 * stored readings through getSaveBatteryInfo and stores the remaining-charge drop between them.
 * The instance side hands out empty BatteryInfoMetrics and has the Monitor fill them, starting the
 * Monitor on first use.
 */
package com.oplus.powermonitor.powerstats.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.internal.os.PowerProfile;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;

public class BatteryInfoCollector extends MetricsCollector<BatteryInfoMetrics> {
    public static final String TAG = BatteryInfoCollector.class.getSimpleName();
    static int UNKNOWN_LEVEL = -1;
    private Context mContext;
    private Monitor mMonitor;

    /**
     * Returns null when the key has no stored text. Otherwise the text is Base64-decoded into a
     * Parcel and read in the field order of BatteryLevelInfo.writeToParcel, so stored values must
     * use that layout.
     */
    public static BatteryLevelInfo getSaveBatteryInfo(Context context, String keyStartPointBatteryInfo) {
        String strStartPointBatteryInfo = SharedPrefHelper.getString(context, keyStartPointBatteryInfo, "");
        if (TextUtils.isEmpty(strStartPointBatteryInfo)) {
            return null;
        }

        final Parcel parcel = ParcelUtils.unmarshall(Base64.decode(strStartPointBatteryInfo, Base64.DEFAULT));
        BatteryLevelInfo startPointBatteryInfo = BatteryLevelInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        return startPointBatteryInfo;
    }

    /**
     * Stores the start reading minus the delay reading: for 3000 and 2988 mAh it saves 12. A rise
     * gives a negative difference, which is saved as 0. It also saves 0 when either reading is
     * missing.
     */
    public static void saveConsumeBcOnShortSrf(Context context) {
        BatteryLevelInfo srfStartPointBatteryInfo = getSaveBatteryInfo(context, "LongSrnOffStartPointBatteryInfo");
        BatteryLevelInfo srfDelayStartPointBatteryInfo = getSaveBatteryInfo(context, "LongSrnOffDelayStartPointBatteryInfo");

        long fuzzyBC = 0;
        if (srfStartPointBatteryInfo != null && srfDelayStartPointBatteryInfo != null) {
            fuzzyBC = srfStartPointBatteryInfo.diff(srfDelayStartPointBatteryInfo).oplusBatteryRm;
            Log.d(TAG, "srf:" + srfStartPointBatteryInfo.toString());
            Log.d(TAG, "srfDelay:" + srfDelayStartPointBatteryInfo.toString());
            Log.d(TAG, "fuzzyBC:" + fuzzyBC);
        }

        //若计算的基线消耗为负数，则取0
        fuzzyBC = fuzzyBC > 0 ? fuzzyBC : 0;
        SharedPrefHelper.putLong(context, "ConsumeBcOnShortSrf", fuzzyBC);
    }

    public BatteryInfoCollector(Context context, Monitor manager) {
        mContext = context;
        mMonitor = manager;
    }

    @Override
    public BatteryInfoMetrics createDataSnapshot() {
        return new BatteryInfoMetrics();
    }

    @Override
    public boolean getDataSnapshot(BatteryInfoMetrics snapshot) {
        if (snapshot == null) {
            return false;
        }

        if (mMonitor != null) {
            if (!mMonitor.isMonitoring()) {
                mMonitor.startMonitor();
            }

            mMonitor.update(snapshot);
        }

        return true;
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * broadcast without subscribing. The result is null for a null context or when registration
     * throws.
     */
    public static Intent getBatteryIntent(Context context) {
        Intent batteryStatus = null;
        try {
            if (context != null) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                batteryStatus = context.registerReceiver(null, ifilter);
            }
        } catch (Exception e) {
            // 获取失败时返回null
        }

        return batteryStatus;
    }

    /**
     * A full battery counts as charging. A null intent leaves status at -1, which gives false.
     */
    public static boolean isCharging(Intent batteryIntent) {
        int status = -1;
        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }

        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * EXTRA_CHARGE_COUNTER is in microamp-hours and integer division truncates, so 3,456,789
     * becomes 3456 mAh. A missing extra reads as 0.
     */
    public static int getChargeCounterMah(Context context) {
        Intent batteryStatus = getBatteryIntent(context);
        int chargeCounterUa = batteryStatus.getIntExtra(BatteryManager.EXTRA_CHARGE_COUNTER, 0);
        int chargeCounterMah = chargeCounterUa / 1000;

        return chargeCounterMah;
    }

    public static int getBatteryLevel(Context context) {
        return getBatteryLevel(getBatteryIntent(context));
    }

    public static int getBatteryLevel(Intent batteryIntent) {
        int level = -1;
        if (batteryIntent == null) {
            return level;
        } else {
            return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    }

    /**
     * Scales level against scale to a percentage: level 45 of scale 50 gives 90.0. A null intent,
     * a negative level or a non-positive scale returns -1.0.
     */
    public static float getBatteryLevelFloat(Intent batteryIntent) {
        float level = UNKNOWN_LEVEL;
        if (batteryIntent == null) {
            return level;
        }

        int blevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int bscale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (blevel >= 0 && bscale > 0) {
            level = (float) blevel / bscale * 100.0f;
        }

        return level;
    }

    /**
     * @param isStandardMethod 是否使用和系统计算方式一样的标准方式
     */
    public static double getBatteryLevelCurrent(BatteryLevelInfo startBatteryLevelInfo, BatteryLevelInfo endBatteryLevelInfo, boolean isStandardMethod) {
        // Returns 0 when either reading is null. The reading difference is start minus end, so a
        // draining battery gives a positive current, while elapsed time is taken as an absolute
        // value.
        long startTime = 0;
        long endTime = 0;
        BatteryLevelInfo batteryLevelInfo = null;
        if (startBatteryLevelInfo == null || endBatteryLevelInfo == null) {
            return 0;
        }

        startTime = startBatteryLevelInfo.time;
        endTime = endBatteryLevelInfo.time;
        batteryLevelInfo = startBatteryLevelInfo.diff(endBatteryLevelInfo);

        //计算时长 小时
        double hourDuration = 1.0f * Math.abs(startTime - endTime) / (3600 * 1000);
        // Timestamps are in ms, so readings 7,200,000 ms apart give 2.0 hours. Equal timestamps
        // give zero and return 0 instead of dividing.
        if (hourDuration <= 0) {
            return 0;
        }

        // Standard mode divides the microamp-hour counter drop by hours and then by 1000: 200,000
        // over 2 hours gives 100 mA. The other mode divides the remaining-charge drop, already in
        // mAh, by hours.
        if (isStandardMethod) {
            return batteryLevelInfo.chargeCounter / hourDuration / 1000;
        } else {
            return batteryLevelInfo.oplusBatteryRm / hourDuration;
        }
    }

    /**
     * Rated battery capacity in mAh, as declared by the device power profile.
     */
    public static double getBatteryCapacity(Context context) {
        return new PowerProfile(context).getBatteryCapacity();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
