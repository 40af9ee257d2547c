/*
 * Shows a battery-error alert from a service, with no activity involved. onStartCommand reads the
 * error code, optional warning text, a direct-call flag and an SMS flag from the intent. It then
 * resolves a service phone number through getServiceNumber, builds the dialog in showErrorDialog,
 * and adds itself to the OplusPowerMonitorService check list. The button, dismiss and cancel
 * handling lives in listener classes that receive this service, and they can call back into
 * dialPhone and setSendSmsEnabled. The SMS checkbox state is stored in the "badbattery_dialog"
 * shared preferences under "send_sms". onDestroy dismisses a showing dialog without running its
 * dismiss listener.
 */
package com.oplus.powermonitor.badbattery;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oplus.powermonitor.OplusPowerMonitorService;
import com.oplus.powermonitor.R;
import com.oplus.powermonitor.tools.AppFeatureUtil;
import com.oplus.powermonitor.tools.ReflectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BadBatteryErrDialog extends Service {
    /**
     * getServiceNumber queries this URI, reading the number at column 0 and the English name at
     * column 1, as given by projection.
     */
    private static final Uri specialContactsUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "special_contacts");
    private static final String[] projection = {"number", "en_name"};
    /**
     * Static, so it keeps the value from the most recent start command across instances.
     */
    static boolean sIsCharging = false;
    private AlertDialog.Builder Builder;
    AlertDialog dialog;
    private int errCode = -1;
    /**
     * A value of null, empty or "-1" selects the default string resource. Any other value is used
     * as the message, with "xxxxx" replaced by the error label.
     */
    private String warnWorld = "-1";
    private boolean directCall = false;
    OplusPowerMonitorService powerMonitorService = null;
    /**
     * The checkbox row is shown only when this is true and enableSendSms is also true.
     */
    private boolean mCanCall = false;
    /**
     * Maps English contact name to number. This map is never cleared, so entries from earlier
     * start commands remain.
     */
    private HashMap<String, String> specialNumbers = new HashMap();
    private boolean enableSendSms = false;

    @SuppressLint({"InflateParams"})
    private void showErrorDialog(int errorCode, String phoneNumber) {
        // Does nothing when a dialog is already showing or when
        // BadBatteryManager.isLegacyApiLevel() is false.
        if ((this.dialog == null || !this.dialog.isShowing()) && BadBatteryManager.isLegacyApiLevel()) {
            // Error codes map to labels as 1 to ab069, 6 to cd070, 7 to cd071 and 8 to cd072. Any
            // other code, including -1 when the extra is missing, gets ab068.
            String errorCodeLabel = "ab068";
            if (errorCode == 1) {
                errorCodeLabel = "ab069";
            } else if (errorCode == 6) {
                errorCodeLabel = "cd070";
            } else if (errorCode == 7) {
                errorCodeLabel = "cd071";
            } else if (errorCode == 8) {
                errorCodeLabel = "cd072";
            }
            try {
                // The dialog theme id is read by reflection. If the field yields null, no dialog
                // is built at all.
                Object mValue = ReflectionHelper.getFieldValue(null, "oplus.R$style", "Theme_OPLUS_Dialog_Alert");
                if (mValue != null) {
                    this.Builder = new AlertDialog.Builder(this, ((Integer) mValue).intValue());
                    this.Builder.setTitle(R.string.phone_error);
                    View dialogView = LayoutInflater.from(this).inflate(R.layout.bad_battery_dialog_content, null);
                    final TextView warnTextView = (TextView) dialogView.findViewById(R.id.sms_warn_txt);
                    String dialogMsg = getResources().getString(R.string.err_send_sms_warn);
                    View checkMessageView = dialogView.findViewById(R.id.check_item);
                    // For example, warnWorld "Code xxxxx" with errorCode 6 displays "Code cd070".
                    warnTextView.setText((TextUtils.isEmpty(this.warnWorld) || this.warnWorld.equals("-1")) ? String.format(dialogMsg, new Object[]{errorCodeLabel}) : this.warnWorld.replace("xxxxx", errorCodeLabel));
                    // mValue is reused to hold the checkbox view, which is why the casts below
                    // follow.
                    mValue = dialogView.findViewById(R.id.checkbox);
                    ((CheckBox) mValue).setChecked(isSendSmsEnabled(this));
                    ((CheckBox) mValue).setOnCheckedChangeListener(new ErrDialogCheckListener(this));
                    // Hides the row (8 is View.GONE) and unchecks the box. Because the check
                    // listener is already attached, unchecking a box that was checked notifies
                    // ErrDialogCheckListener.
                    if (!this.mCanCall || !this.enableSendSms) {
                        ((CheckBox) mValue).setChecked(false);
                        checkMessageView.setVisibility(8);
                    }
                    this.Builder.setView(dialogView);
                    this.dialog = this.Builder.create();
                    // The call button (-1, the positive button) is added only when a number was
                    // resolved, since getServiceNumber can return null.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        this.dialog.setButton(-1, getResources().getString(R.string.call_oplus_server), new ErrDialogConfirmListener(this, phoneNumber));
                    }
                    this.dialog.setButton2(getResources().getString(R.string.well), new ErrDialogDismissListener(this));
                    // Both listeners receive the checkbox and the label so they can act on the
                    // final checkbox state when the dialog closes.
                    this.dialog.setOnDismissListener(new BadBatteryDismissListener(this, (CheckBox) mValue, errorCodeLabel));
                    this.dialog.setOnCancelListener(new BadBatteryCancelListener(this, (CheckBox) mValue, errorCodeLabel));
                    // Touching outside the dialog and pressing back both do nothing, so only the
                    // buttons close it.
                    this.dialog.setCanceledOnTouchOutside(false);
                    this.dialog.setCancelable(false);
                    Window window = this.dialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    if (lp != null) {
                        window.setAttributes(lp);
                    }
                    // 2003 is TYPE_SYSTEM_ALERT, which lets a service-owned dialog appear. 524288
                    // is FLAG_SHOW_WHEN_LOCKED, which shows it over the lock screen.
                    window.setType(2003);
                    window.addFlags(524288);
                    if (lp != null) {
                        lp.privateFlags |= 16;
                    }
                    this.dialog.show();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Stores the checkbox state that isSendSmsEnabled reads back. Mode 0 is MODE_PRIVATE.
     */
    void setSendSmsEnabled(Context context, boolean check) {
        SharedPreferences pref = context.getSharedPreferences("badbattery_dialog", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("send_sms", check);
        editor.apply();
        editor.commit();
    }

    /**
     * With directCall set, ACTION_CALL places the call at once. Otherwise ACTION_DIAL opens the
     * dialer with the number filled in.
     */
    void dialPhone(String dialogPhoneNumber) {
        Intent intent;
        if (this.directCall) {
            intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + dialogPhoneNumber));
        } else {
            intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + dialogPhoneNumber));
        }
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a service
        // context.
        intent.addFlags(268435456);
        startActivity(intent);
    }

    private boolean isSendSmsEnabled(Context context) {
        // Defaults to true, so on the first show the box is checked whenever its row is visible.
        return context.getSharedPreferences("badbattery_dialog", 0).getBoolean("send_sms", true);
    }

    /**
     * Matches on a substring of each running service's class name, so a short name can match
     * several services. An empty list returns false.
     */
    private boolean isServiceRunning(Context context, String serviceName) {
        List<ActivityManager.RunningServiceInfo> runningList = ((ActivityManager) context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE);
        if (runningList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningList.size(); i++) {
            if (((ActivityManager.RunningServiceInfo) runningList.get(i)).service.getClassName().contains(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers candidate numbers into specialNumbers. The built-in customer service entry is added
     * only when AppFeatureUtil.isSupportRegion is true, and each special contact whose English
     * name contains "OPLUS" is added too. The method returns null when nothing was collected.
     */
    private String getServiceNumber() {
        Cursor cursor = null;
        ArrayList<String> list_customerService = new ArrayList();
        ArrayList<String> list_other = new ArrayList();
        if (AppFeatureUtil.isSupportRegion(this)) {
            this.specialNumbers.put("OPLUS Customer Service", "5550100000");
        }
        try {
            cursor = getContentResolver().query(specialContactsUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(0);
                    String enName = cursor.getString(1);
                    // A null English name throws here. The catch below then ends the scan and
                    // keeps the entries already added.
                    if (enName.contains("OPLUS")) {
                        this.specialNumbers.put(enName, number);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception error) {
            Log.e("BadBatteryDialog", "initSpecialNumber RuntimeException: ", error);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        if (this.specialNumbers.isEmpty()) {
            return null;
        }
        // Numbers from the special contacts take precedence over the built-in customer service number
        for (Map.Entry<String, String> entry : this.specialNumbers.entrySet()) {
            // HashMap order decides which of several other entries comes first. For example,
            // {"OPLUS Customer Service": A, "OPLUS Care": B} returns B.
            if (entry.getKey().toString().contains("OPLUS Customer Service")) {
                list_customerService.add(entry.getValue());
            } else {
                list_other.add(entry.getValue());
            }
        }
        if (!list_other.isEmpty()) {
            return (String) list_other.get(0);
        }
        // This line is reached only with a non-empty map and no other entries, so
        // list_customerService holds at least one number.
        return (String) list_customerService.get(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        OplusPowerMonitorService mGrm = OplusPowerMonitorService.getInstance(this);
        mGrm.removeTaskToCheckList(BadBatteryErrDialog.class.getSimpleName());
        // The dismiss listener is removed first, so tearing down the service does not run the
        // user-dismiss handling.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sIsCharging = BadBatteryManager.hasHwErrFlag(this);
        // With a null intent the fields keep their earlier values. With the extras absent they
        // fall back to -1, null and false.
        if (intent != null) {
            this.errCode = intent.getIntExtra("err_code", -1);
            this.warnWorld = intent.getStringExtra("warn_world");
            this.directCall = intent.getBooleanExtra("err_call_to_oplus", false);
            this.enableSendSms = intent.getBooleanExtra("enable_send_sms", false);
        }
        this.mCanCall = AppFeatureUtil.isSupportVersion(this);
        showErrorDialog(this.errCode, getServiceNumber());
        this.powerMonitorService = OplusPowerMonitorService.getInstance(this);
        this.powerMonitorService.addTaskToCheckList(BadBatteryErrDialog.class.getSimpleName());
        // 3 is START_REDELIVER_INTENT, so after a kill the service restarts with the same intent
        // and shows the dialog again.
        return 3;
    }
}
