/*
 * Asks the audio service, through AudioManager parameter queries, whether any playback or
 * recording pid is reported, and sends a parameter that requests an ADSP dump. Both query methods
 * handle the reply the same way: it is split on colons and each token is parsed as an integer pid.
 * A static service reference and a death recipient for the rpmh HIDL interface are also held here.
 * When that service dies, the recipient unlinks itself and clears the reference.
 */
package com.oplus.powermonitor.tools;

import android.content.Context;
import android.media.AudioManager;
import android.os.IHwBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class PowerMonitorAudioHelper {

    private static AudioHidlDeathRecipient deathRecipient = new AudioHidlDeathRecipient();
    private static Object service;
    private static String lastMessage = null;

    /**
     * Checks whether the audio HAL reports any active playback pid.
     */
    public static boolean isAudioPlaying(Context context) {
        if (context == null) return false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int pid = -1;
        boolean isPlaying = false;
        String parameters = null;
        if (am != null) {
            // A null or empty reply leaves isPlaying false, so a missing AudioManager and an idle
            // audio path give the same result.
            parameters = am.getParameters("get_pid");
            Log.d("PowerMonitorHidlHelper", "getActiveAudioPids : " + parameters);
        }
        if (parameters != null && parameters.length() != 0) {
            String[] tmp = parameters.split(":");
            for (String t : tmp) {
                try {
                    // pid is not reset per token, so a token that fails to parse keeps the
                    // previous value: "12:abc" gives true, while "12:-1:abc" gives false because
                    // the catch clears the flag and the stale pid is -1.
                    pid = Integer.parseInt(t);
                } catch (NumberFormatException le) {
                    isPlaying = false;
                }
                if (pid >= 0) isPlaying = true;
                Log.d("PowerMonitorHidlHelper", "pid:" + pid);
            }
        }
        Log.d("PowerMonitorHidlHelper", "playing:" + isPlaying);
        return isPlaying;
    }

    /**
     * Checks whether the audio HAL reports any active recording pid.
     */
    public static boolean isAudioRecording(Context context) {
        if (context == null) return false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int pid = -1;
        boolean recording = false;
        String parameters = null;
        if (am != null) {
            parameters = am.getParameters("get_record_pid");
            Log.d("PowerMonitorHidlHelper", "getActiveRecordPids : " + parameters);
        }

        if (parameters != null && parameters.length() != 0) {
            String[] tmp = parameters.split(":");
            for (String t : tmp) {
                try {
                    // Parsing follows the same rules as in isAudioPlaying, including the
                    // carried-over pid on a token that does not parse.
                    pid = Integer.parseInt(t);
                } catch (NumberFormatException le) {
                    recording = false;
                }
                if (pid >= 0) recording = true;
                Log.d("PowerMonitorHidlHelper", "pid:" + pid);
            }
        }
        Log.d("PowerMonitorHidlHelper", "recording:" + recording);
        return recording;
    }

    /**
     * Asks the audio HAL to trigger an ADSP dump.
     */
    public static void triggerAudioDspDump(Context context) {
        Log.d("PowerMonitorHidlHelper", "triggerAudioManagerAdspDump");
        if (context != null) {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The string goes to the audio service as it is; no reply or status is read back.
            manager.setParameters("oplus_adsp_ssr=true");
        }
    }

    private static class AudioHidlDeathRecipient implements IHwBinder.DeathRecipient {
        AudioHidlDeathRecipient() {
        }

        @Override
        public void serviceDied(long cookie) {
            Log.d("PowerMonitorHidlHelper", "PowerMonitor serviceDied! cookie = " + cookie);

            if (service != null) {
                try {
                    Class<?> clazz = Class.forName("vendor.oplus.hardware.rpmh.V2_0.IRpmh");
                    Method unlinkToDeath = clazz.getMethod("unlinkToDeath", IHwBinder.DeathRecipient.class);
                    // The class is looked up by name at each death, so a missing class is only
                    // logged.
                    unlinkToDeath.invoke(PowerMonitorAudioHelper.service, deathRecipient);

                } catch (Exception e) {
                    Log.e("PowerMonitorHidlHelper", "serviceDied exception caught " + e.getMessage());
                } finally {
                    // Runs in finally so the reference is dropped even when unlinking throws.
                    service = null;
                }
            }
        }

    }
}
