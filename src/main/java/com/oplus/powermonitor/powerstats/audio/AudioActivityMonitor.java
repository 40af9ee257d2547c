/*
 * Detects whether some process keeps playing or recording audio. It polls audio service parameters
 * on a Handler at a fixed interval and counts, per pid string, how many polls reported each pid.
 * startMonitor resets state and posts the first poll. Each poll updates the playing and recording
 * count maps and flags a scene once a count passes the threshold. It reposts itself until a scene
 * is found or the check budget is spent, then rebuilds the event history and saves it to shared
 * preferences as a Base64 Parcel. All mutable state is guarded by mLock, which is shared between
 * the looper thread running polls and callers of start, stop, update and dump.
 */
package com.oplus.powermonitor.powerstats.audio;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AudioActivityMonitor extends Monitor {
    public static final String TAG = "AudioActivityMonitor";

    public static final int TYPE_AUDIO_PLAYING = 1;
    public static final int TYPE_AUDIO_RECORDING = 2;
    public static final String KEY_CACHE_DATA = "AudioActivityMonitor_cache_data";

    private boolean mMonitoring = false;
    private Context mContext;
    private WorkHandler mHandler;

    /**
     * Keys are pid strings as reported by the audio service, and values are the number of polls
     * that listed that pid. Only reset clears this map.
     */
    private Map mPlayingProcessMap = new HashMap();
    private Map mRecordingProcessMap = new HashMap();

    /**
     * Rebuilt from both count maps after every poll, so it mirrors the maps rather than piling up
     * events across polls.
     */
    private List mAudioDetectEventHistory = new ArrayList(); //List<AudioDetectEvent>

    /**
     * A poll reposts only while the done count is below this value, and the check happens before
     * the increment. With 4, a cycle that finds no scene runs five polls, with counts 0 through 4.
     */
    private int mCheckAudioMaxCount = 4;
    /**
     * A pid must be seen strictly more than this many times. With 4 it needs five sightings, which
     * within a five-poll cycle means being reported in every poll.
     */
    private int mCheckAudioActiveCount = 4;
    private int mPerformAudioCheckCount = 0;

    private boolean mMusicScene = false;
    private boolean mRecordScene = false;

    private String mKeepAudioProcess = "";
    private String mKeepRecordProcess = "";
    /**
     * startMonitor replaces this with 12 s in debug mode, or DEF_CHECK_AUDIO_INTERVAL otherwise.
     */
    private long mDelayTime = 300 * 1000L;

    public final static int DEF_AUDIO_ACTIVE_EVENT_MATCH_COUNT = 4;
    public final static long DEF_CHECK_AUDIO_INTERVAL = 300 * 1000; //5 * 60 *1000 单位ms 5min

    public AudioActivityMonitor(Context context, Looper looper) {
        mContext = context;
        mHandler = new WorkHandler(looper);
    }

    /**
     * Asks AudioManager for the "get_pid" parameter. A null or empty reply becomes null, so
     * callers can treat both alike. The "get_silence" reply is only logged.
     */
    private String getActiveAudioPids() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        String audioPidStr = null;
        if (audioManager != null) {
            audioPidStr = audioManager.getParameters("get_pid");
            Log.i(TAG, "getActiveAudioPids : " + audioPidStr);
        }

        if (audioPidStr == null || audioPidStr.length() == 0) {
            return null;
        }

        String val_silence = audioManager.getParameters("get_silence");
        Log.i(TAG, "isSilence : " + val_silence);

        return audioPidStr;
    }

    /**
     * Same as getActiveAudioPids but reads "get_record_pid", the pids reported as recording.
     */
    @SuppressLint("SuspiciousIndentation")
    private String getActiveRecordPids() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        String audioPidStr = null;
        if (audioManager != null) {
            audioPidStr = audioManager.getParameters("get_record_pid");
            Log.i(TAG, "getActiveRecordPids : " + audioPidStr);
        }

        if (audioPidStr == null || audioPidStr.length() == 0) {
            return null;
        }

        return audioPidStr;
    }

    /**
     * One poll. It runs on the handler's looper and holds mLock for the whole pass, so start, stop
     * and update never see half-updated maps or flags.
     */
    private class AudioProcessRunable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "start AudioProcessRunable");
            synchronized (mLock) {
                String audioPids = getActiveAudioPids();
                if (!TextUtils.isEmpty(audioPids)) {
                    // Pids arrive colon separated. For "1234::5678" the split yields an empty
                    // middle entry, which is skipped, while "1234" and "5678" each gain one count.
                    String[] pidArray = audioPids.split(":");
                    for (int i = 0; i < pidArray.length; i++) {
                        if (TextUtils.isEmpty(pidArray[i])) {
                            continue;
                        }
                        Integer count = (Integer) mPlayingProcessMap.get(pidArray[i]);
                        mPlayingProcessMap.put(pidArray[i], count == null ? 1 : count + 1);
                    }
                }

                // Stops at the first pid over the threshold. HashMap order is unspecified, so when
                // several pids qualify, which one becomes mKeepAudioProcess is not fixed.
                Iterator playingIter = mPlayingProcessMap.entrySet().iterator();
                while (playingIter.hasNext()) {
                    Map.Entry entry = (Map.Entry) playingIter.next();
                    String key = (String) entry.getKey();
                    int pid = -1;
                    try {
                        // A non-numeric key leaves pid at -1, and getPackageNamesFromPid turns
                        // that into null. The scene is still flagged, but the kept package name
                        // stays as it was.
                        pid = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                    }

                    int val = (Integer) entry.getValue();
                    if (val > mCheckAudioActiveCount) {
                        mMusicScene = true;
                        String packageNames[] = getPackageNamesFromPid(pid);
                        if (packageNames != null && packageNames.length > 0) {
                            mKeepAudioProcess = packageNames[0];
                        }
                        Log.i(TAG, "AudioProcessRunable MusicScene=" + mMusicScene
                                + " KeepAudioProcess=" + EncryptionUtils.fuzzyString(mKeepAudioProcess, 0) + " key = " + key);
                        break;
                    }
                }

                String recordPids = getActiveRecordPids();
                if (!TextUtils.isEmpty(recordPids)) {
                    String[] pidArray = recordPids.split(":");
                    for (int i = 0; i < pidArray.length; i++) {
                        if (TextUtils.isEmpty(pidArray[i])) {
                            continue;
                        }
                        Integer count = (Integer) mRecordingProcessMap.get(pidArray[i]);
                        mRecordingProcessMap.put(pidArray[i], count == null ? 1 : count + 1);
                    }
                }

                Set<Map.Entry> recordingEntrys = mRecordingProcessMap.entrySet();
                for (Map.Entry entry : recordingEntrys) {
                    String key = (String) entry.getKey();
                    int val = (Integer) entry.getValue();
                    if (val > mCheckAudioActiveCount) {
                        mRecordScene = true;
                        int pid = -1;
                        try {
                            pid = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                        }
                        String packageNames[] = getPackageNamesFromPid(pid);
                        if (packageNames != null && packageNames.length > 0) {
                            mKeepRecordProcess = packageNames[0];
                        }
                        Log.i(TAG, "AudioProcessRunable mRecordScene=" + mRecordScene
                                + " KeepRecordProcess =" + EncryptionUtils.fuzzyString(mKeepRecordProcess, 0) + " key = " + key);
                        break;
                    }
                }

                // At count 3 the poll reposts and the count becomes 4; at count 4 it does not
                // repost, which ends the cycle. A detected scene also ends it.
                if (!mMusicScene && !mRecordScene && mPerformAudioCheckCount < mCheckAudioMaxCount) {
                    mHandler.postDelayed(mAudioProcessRunable, mDelayTime);
                }

                mPerformAudioCheckCount++;
                Log.d(TAG, "CheckAudioCount " + mPerformAudioCheckCount);
                updateSummary();
            }
        }
    }

    private AudioProcessRunable mAudioProcessRunable = new AudioProcessRunable();

    /**
     * Scans the running processes from ActivityManager for a matching pid and returns that
     * process's package list. A negative pid, no match, or a RemoteException all give null.
     */
    private String[] getPackageNamesFromPid(int pid) {
        if (pid < 0) {
            return null;
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo;
            runningAppProcessInfo = ActivityManager.getService().getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfo) {
                if (appProcess.pid == pid) {
                    return appProcess.pkgList;
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "ActivityManager.getRunningAppProcesses() failed");
        }
        return null;
    }

    /**
     * Java monitors are reentrant, so updateSummary and syncToLocal can take this lock again while
     * a poll already holds it.
     */
    private final Object mLock = new Object();

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Does nothing while already monitoring. Otherwise it clears counts and cached data, picks the
     * interval, and schedules the first poll one full interval later rather than immediately.
     */
    @Override
    public void startMonitor() {
        synchronized (mLock) {
            if (!mMonitoring) {
                reset();
                mDelayTime = PolicyManager.getInstance().isDebugMode() ? 12 * 1000L : DEF_CHECK_AUDIO_INTERVAL;
                mHandler.postDelayed(mAudioProcessRunable, mDelayTime);
                mMonitoring = true;
            }
        }
    }

    /**
     * Does nothing when not monitoring, when a scene was already found, or while a cycle is still
     * running. Only after the budget is spent with no scene does it stop and start again, which
     * resets all counts.
     */
    public void rescheduleCheckTaskIfNeed() {
        synchronized (mLock) {
            if (mMonitoring) {
                if (mMusicScene || mRecordScene) {
                    Log.d(TAG, "has detected audio scene");
                    return;
                }
                if (mPerformAudioCheckCount >= mCheckAudioMaxCount) {
                    Log.d(TAG, "reschedule audio behavior check...");
                    stopMonitor();
                    startMonitor();
                } else {
                    Log.d(TAG, "is checking... ");
                }
            }
        }
    }

    /**
     * reset also removes the pending poll and the persisted cache, so a later readFromLocal finds
     * nothing from this run.
     */
    @Override
    public void stopMonitor() {
        synchronized (mLock) {
            if (mMonitoring) {
                reset();
                mMonitoring = false;
            }
        }
    }

    @Override
    public boolean isMonitoring() {
        synchronized (mLock) {
            return mMonitoring;
        }
    }

    @Override
    public void update(Metrics in) {
        update((AudioMetrics) in);
    }

    /**
     * Gives the snapshot a fresh list of copied events, so later polls that rebuild
     * mAudioDetectEventHistory do not change it. Any list the snapshot already held is replaced,
     * not merged.
     */
    public void update(AudioMetrics in) {
        synchronized (mLock) {
            if (in == null) {
                return;
            }

            in.audioDetectEventHistory = new ArrayList();

            if (mAudioDetectEventHistory != null) {
                for (Iterator iterator = mAudioDetectEventHistory.iterator(); iterator.hasNext(); ) {
                    AudioDetectEvent event = (AudioDetectEvent) iterator.next();
                    AudioDetectEvent tmp_event = new AudioDetectEvent(event.type, event.count, event.procName);
                    in.audioDetectEventHistory.add(tmp_event);
                }
            }
        }
    }

    @Override
    public AudioMetrics getData() {
        return null;
    }

    @Override
    public void dump(PrintWriter pw) {
        synchronized (mLock) {
            pw.println(TAG);
            pw.println("mMusicScene:" + mMusicScene);
            pw.println("mRecordScene:" + mRecordScene);
            pw.println("mPerformAudioCheckCount:" + mPerformAudioCheckCount);
            if (mAudioDetectEventHistory != null) {
                for (Iterator iterator = mAudioDetectEventHistory.iterator(); iterator.hasNext(); ) {
                    AudioDetectEvent event = (AudioDetectEvent) iterator.next();
                    pw.println("AudioDetectEvent:" + event);
                }
            }
            pw.println();
        }
    }

    @Override
    public void dump() {
        Log.d(TAG, "dump");
        synchronized (mLock) {
            Log.d(TAG, "mMusicScene:" + mMusicScene);
            Log.d(TAG, "mRecordScene:" + mRecordScene);
            Log.d(TAG, "mPerformAudioCheckCount:" + mPerformAudioCheckCount);
            if (mAudioDetectEventHistory != null) {
                for (Iterator iterator = mAudioDetectEventHistory.iterator(); iterator.hasNext(); ) {
                    AudioDetectEvent event = (AudioDetectEvent) iterator.next();
                    Log.d(TAG, "AudioDetectEvent:" + event);
                }
            }
        }
    }

    @Override
    public void syncToLocal() {
        Log.d(TAG, "syncToLocal");
        synchronized (mLock) {
            Parcel p = Parcel.obtain();
            p.setDataPosition(0);
            writeToParcel(p, 0);
            byte[] bytes = p.marshall();
            p.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA,
                    Base64.encodeToString(bytes, Base64.DEFAULT));

        }
    }

    /**
     * With nothing stored, the fields keep their current values; either way the state is then
     * logged through dump().
     */
    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            String dataStr = SharedPrefHelper.getString(mContext, KEY_CACHE_DATA, null);
            if (dataStr != null) {
                Parcel p = ParcelUtils.unmarshall(Base64.decode(dataStr, Base64.DEFAULT));
                readFromParcel(p);
                p.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }
            dump();
        }
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. The leading timestamp is
     * read only to move past it. If reading fails partway, the fields already read keep their new
     * values.
     */
    private void readFromParcel(Parcel p) {
        try {
            long timestamp = p.readLong();
            mMusicScene = p.readBoolean();
            mRecordScene = p.readBoolean();
            mPerformAudioCheckCount = p.readInt();
            mAudioDetectEventHistory = new ArrayList();
            p.readTypedList(mAudioDetectEventHistory, AudioDetectEvent.CREATOR);
        } catch (Exception e) {
            Log.e(TAG, "readFromParcel failed, " + e.getMessage());
        }
    }

    /**
     * Removing the pending poll keeps an old cycle from running alongside a new one. The history
     * list and the kept process names are not touched here.
     */
    private void reset() {
        mPlayingProcessMap.clear();
        mRecordingProcessMap.clear();
        mMusicScene = false;
        mRecordScene = false;
        mPerformAudioCheckCount = 0;
        mHandler.removeCallbacks(mAudioProcessRunable);
        SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
    }

    /**
     * Each map entry becomes an event tagged playing or recording, with the pid string as procName
     * and the poll count as count. For example, pid "1234" seen in three polls becomes a playing
     * event with count 3.
     */
    private void updateSummary() {
        synchronized (mLock) {
            mAudioDetectEventHistory.clear();
            Set<Map.Entry> playingEntrys = mPlayingProcessMap.entrySet();
            Iterator playingIter = playingEntrys.iterator();
            while (playingIter.hasNext()) {
                Map.Entry entry = (Map.Entry) playingIter.next();
                String key = (String) entry.getKey();
                int val = (Integer) entry.getValue();
                AudioDetectEvent event = new AudioDetectEvent(TYPE_AUDIO_PLAYING, val, key);
                mAudioDetectEventHistory.add(event);
            }

            Set<Map.Entry> recordingEntrys = mRecordingProcessMap.entrySet();
            Iterator recordingiter = recordingEntrys.iterator();
            while (recordingiter.hasNext()) {
                Map.Entry entry = (Map.Entry) recordingiter.next();
                String key = (String) entry.getKey();
                int val = (Integer) entry.getValue();
                AudioDetectEvent event = new AudioDetectEvent(TYPE_AUDIO_RECORDING, val, key);
                mAudioDetectEventHistory.add(event);
            }
            syncToLocal();
        }
    }

    /**
     * Layout is an elapsed-realtime timestamp, the music flag, the record flag, the check count,
     * then the typed event list. readFromParcel depends on this order.
     */
    private void writeToParcel(Parcel p, int flags) {
        try {
            p.writeLong(SystemClock.elapsedRealtime());
            p.writeBoolean(mMusicScene);
            p.writeBoolean(mRecordScene);
            p.writeInt(mPerformAudioCheckCount);
            p.writeTypedList(mAudioDetectEventHistory);
        } catch (Exception e) {
            Log.e(TAG, "writeToParcel failed, " + e.getMessage());
        }
    }

    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
