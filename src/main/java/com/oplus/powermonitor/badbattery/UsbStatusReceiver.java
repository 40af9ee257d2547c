/*
 * Handles three broadcasts. A USB hardware status broadcast is forwarded with its extras to
 * UsbStatusWarningService. Boot schedules a one-off status read 100 ms later. The periodic-check
 * alarm is re-sent inside the package. The boot read is entered in the power monitor service's
 * check list under the wake lock tag and is removed when the task ends, whatever the outcome.
 */
package com.oplus.powermonitor.badbattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.ServiceLifeManager;
import com.oplus.powermonitor.tools.BatteryHidlUtils;

public class UsbStatusReceiver extends BroadcastReceiver {
    /**
     * A no-argument Handler uses the looper of the creating thread, the same thread onReceive runs
     * on, so the delayed task runs there.
     */
    private final Handler handler = new Handler();
    private static final String LOG_TAG = UsbStatusReceiver.class.getSimpleName();

    /**
     * The same key is used for the check-list entry and for the ServiceLifeManager release.
     */
    public static String getWakeLockTag() {
        return "UsbStatusCheck";
    }

    public static class usbStatusCheckTask implements Runnable {
        private Context context = null;

        public usbStatusCheckTask(Context ctx) {
            context = ctx;
        }

        @Override
        public void run() {
            int retry = 0;
            try {
                // at most two attempts; an error ends the check
                while (++retry <= 2) {
                    try {
                        int state;

                        // The status is read through BatteryHidlUtils when it is available,
                        // otherwise through BadBatteryManager.
                        if (BatteryHidlUtils.isAvailable()) {
                            state = BatteryHidlUtils.getUsbStatus();
                        } else {
                            state = BadBatteryManager.getUsbStatus();
                        }

                        Log.d(LOG_TAG, "run: usbstatus = " + state);

                        // A zero reading releases the tag and reads again, so two zero readings
                        // end the loop without starting the service.
                        if (state == 0) { //0 is normal state
                            ServiceLifeManager.getInstance().release(getWakeLockTag());
                            continue;
                        }

                        // Only the status extra is sent, so the service reads otg and plug type as
                        // 0.
                        Intent usbStatusWarning = new Intent();
                        usbStatusWarning.putExtra("usb_hw_status_extra", state);
                        usbStatusWarning.setClass(context, UsbStatusWarningService.class);
                        context.startServiceAsUser(usbStatusWarning, UserHandle.CURRENT);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
            } finally {
                // This runs on every exit: after a non-zero status starts the service, after an
                // exception, or after two normal readings.
                OplusPowerMonitorService.getInstance(context).removeTaskToCheckList(getWakeLockTag());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        OplusPowerMonitorService pmservice;
        Log.d(LOG_TAG, "onReceive:" + intent.toString());
        pmservice = OplusPowerMonitorService.getInstance(context);
        if ("oplus.intent.action.USB_HW_STATUS".equals(action)) {
            Intent usbStatusWarning = new Intent();
            int usb_hw_status = 0;
            int otg_online = 0;
            int plug_type = 0;

            try {
                // Missing extras default to 0; a failure part-way keeps the values already read
                // and leaves 0 for the rest.
                usb_hw_status = intent.getIntExtra("usb_hw_status_extra", 0);
                otg_online = intent.getIntExtra("otg_online_extra", 0);
                plug_type = intent.getIntExtra("plug_type_extra", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            usbStatusWarning.putExtra("usb_hw_status_extra", usb_hw_status);
            usbStatusWarning.putExtra("otg_online_extra", otg_online);
            usbStatusWarning.putExtra("plug_type_extra", plug_type);
            usbStatusWarning.setClass(context, UsbStatusWarningService.class);
            context.startServiceAsUser(usbStatusWarning, UserHandle.CURRENT);
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            // Adding the task before posting keeps its check-list entry in place during the 100 ms
            // delay.
            BadBatteryManager.debugFlag = false;
            pmservice.addTaskToCheckList(getWakeLockTag());
            usbStatusCheckTask task = new usbStatusCheckTask(context);
            handler.postDelayed(task, 100);
        } else if ("oplus.intent.action.ACTION_PERIODIC_USB_CHECK".equals(action)) {
            // The alarm reaches this receiver by class name. This copy is limited to the package
            // and needs the permission; UsbStatusWarningService registers a receiver for this
            // action in onCreate.
            Intent i = new Intent("oplus.intent.action.ACTION_PERIODIC_USB_CHECK");
            i.setPackage("com.oplus.powermonitor");
            context.sendBroadcast(i,"com.oplus.powermonitor.permission.POWER_MONITOR");
        }
    }
}
