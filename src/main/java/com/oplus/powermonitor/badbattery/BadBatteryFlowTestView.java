/*
 * Builds a translucent text overlay at the top of the screen that takes neither focus nor touches,
 * and keeps a rolling log of check steps in it. Each show method formats one step and passes it to
 * show, which logs it, appends it, trims the list to the newest MAX_LINES and redraws the whole
 * list. playSound also plays the default notification sound.
 */
package com.oplus.powermonitor.badbattery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Debug overlay of the check flow, made while the config's testFlow is set: a system-alert text
 * window that lists the newest steps the helper reports.
 */
public class BadBatteryFlowTestView extends TextView {
    private static final String TAG = "BadBatteryFlowTestView";
    private static final int MAX_LINES = 12;
    private final BadBatteryCheckHelper helper;
    private final ArrayList<String> lines = new ArrayList<>();

    public BadBatteryFlowTestView(Context context, BadBatteryCheckHelper helper) {
        super(context);
        this.helper = helper;
        // 0x99000000 is black at alpha 0x99 (153 of 255), so the screen below stays partly
        // visible.
        setBackgroundColor(0x99000000);
        setTextColor(Color.WHITE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP;
        // Adding a system-alert window may be refused; the failure is only logged, and the view
        // keeps collecting lines even though it is not shown.
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(this, lp);
        } catch (Exception e) {
            Log.w(TAG, "addView failed", e);
        }
    }

    private void show(String line) {
        Log.i(TAG, line);
        lines.add(line);
        // Each call adds one line and removes at most one, so the list never exceeds MAX_LINES:
        // the 13th line drops the first.
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
        setText(TextUtils.join("\n", lines));
    }

    public void showExitInfo(int exitCode, float startTemp, float temp) {
        show("exit " + exitCode + " t1=" + startTemp + " tn=" + temp);
    }

    public void showCvStatus(boolean stable, String vol) {
        show("cv " + (stable ? "stable " + vol : "lost"));
    }

    public void showStableRbat(int rbat) {
        show("rbat " + rbat);
    }

    public void showVolReduce1(int reduce, int startVol, float endVol) {
        show("reduce1 " + reduce + " vbat1=" + startVol + " vbatn=" + endVol);
    }

    public void showVolReduce2(int reduce, int startVol, int endVol) {
        show("reduce2 " + reduce + " vbat1=" + startVol + " vbatn=" + endVol);
    }

    public void showFullStatus(boolean full) {
        show("full " + full);
    }

    public void showErrCode(int errCode) {
        show("errcode " + errCode + " config " + helper.config.configVersion);
    }

    /** Marks the start of a check. */
    public void playSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone can return null when no notification sound resolves; the step is still
        // shown.
        if (ringtone != null) {
            ringtone.play();
        }
        show("check started");
    }
}
