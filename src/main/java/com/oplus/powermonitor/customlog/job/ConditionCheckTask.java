/*
 * Polls device state until it suits a log upload: the screen is off, the active network is wifi
 * and the device is charging. Each check packs the unmet conditions into a bit code, and the loop
 * stops at the first zero code or after ten checks, returning the last code.
 */
package com.oplus.powermonitor.customlog.job;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

import com.oplus.powermonitor.customlog.CustomLogUtils;

import java.util.concurrent.Callable;

public class ConditionCheckTask implements Callable<Integer> {

    public static final String TAG = "b";
    private int retryCount = 0;
    private Context context;

    public ConditionCheckTask(Context context){
        this.context = context;
    }

    @Override
    public Integer call() {
        Log.d(TAG, "call start");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        retryCount = 0;
        int code = 0;
        //如果所有条件都满足，跳出循环
        while (retryCount < 10) {
            code = 0;
            retryCount++;
            try {
                boolean isInteractive = pm.isInteractive();
                int activeNetType = CustomLogUtils.getActiveNetworkType(context);
                boolean isCharging = CustomLogUtils.isCharging(context);
                Log.d(TAG, "isInteractive:" + isInteractive + " activeNetType:" + activeNetType + " isCharging:" + isCharging);
                // bit 1: not on wifi, bit 2: screen on, bit 4: not charging
                code |= (isInteractive ? 2 : 0);
                // Example: screen on while charging on mobile data gives 2|1 = 3; screen off on
                // wifi but unplugged gives 4.
                code |= (activeNetType != ConnectivityManager.TYPE_WIFI ? 1 : 0);
                code |= (isCharging ? 0 : 4);
                if (code == 0) {
                    break;
                }
                // A failed check sleeps 30 s even on the tenth try, so a call can block about five
                // minutes before returning a nonzero code.
                Thread.sleep(30 * 1000);// 30s
            } catch (InterruptedException e) {
                // An interrupted sleep still counts as one of the ten checks.
                Log.e(TAG, "sleep failed," + e.getMessage());
            }
        }
        Log.d(TAG, "call end, code=" + code);
        return code;
    }
}
