/*
 * Receives heat-info broadcasts, gathers the charging, screen, foreground-app, phone-heat and
 * recent-game details behind a heating event, and reports them as one key-value map through a
 * platform manager class loaded by reflection. onReceive clears the shared state and copies the
 * broadcast's listed extras into mOnstamp, splitting the phoneHeatMap extra with
 * parsePhoneHeatMap. It then starts a HeatUploadTask thread, which holds the same lock as
 * onReceive. That task adds charging details, reads today's game start and stop logs from a copied
 * stamp database through StampEventTool, appends numeric heat-reason codes and passes the map to
 * reportOnStamp. All collected data lives in instance fields, so resetUploadHeatInfo has to run
 * before each new event is filled in.
 */
package com.oplus.powermonitor.uploadthermalinfo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UploadHeatEvent extends BroadcastReceiver {

    private static final String TAG = "UploadHeatEvent";
    private static final String ACTION_HEAT_INFO = "oplus.intent.action.ACTION_HEAT_INFO";

    /**
     * Values parsed from recent game logs by parseGameInfo, keyed by the log's field names. A
     * non-empty map is what makes getGameHeatInfo report gaming.
     */
    private HashMap mGameHeatInfo = new HashMap();
    /**
     * Screen state and foreground app label, filled only while a charger is plugged in.
     */
    private HashMap mChargedHeatUpload = new HashMap();
    private StringBuffer mSbufferTemp = new StringBuffer();
    private Long mLongTime = null;
    private Context mContext = null;
    private boolean mScreenOn = false;
    private boolean mIsCharging = false;
    private boolean mHeatFlag = false;
    private boolean mIsGaming = false;
    private StringBuffer mHeatReasonTitle = new StringBuffer("heatReason: ");
    private int mChargerType = 0;
    private ArrayList mKeyList = new ArrayList();
    /**
     * The map that is finally reported: the broadcast extras plus the flattened charging, game and
     * heat-reason entries added by the upload task.
     */
    private Map mOnstamp = new HashMap();
    /**
     * Heat-reason text: any reason carried in the phoneHeatMap extra, followed by the codes from
     * appendHeatReasons, each prefixed with ';'.
     */
    private StringBuffer mHeatReason = new StringBuffer();
    /**
     * Integer values of the gamespace_key8 and gamespace_key10 log fields, or null when absent.
     * appendHeatReasons compares them against 3.
     */
    private Integer mGamespace_key8 = null;
    private Integer mGamespace_key10 = null;
    /**
     * Pairs parsed from the phoneHeatMap extra, without its heatReason piece. Its phoneSignal
     * value feeds appendHeatReasons.
     */
    private Map  mPhoneHeatMap = new HashMap();
    private String mHeat_log_map = null;
    private String mForeAPK = null;

    /**
     * this is a heat upload timing starter
     * when we receive the heat broadcast,we start a task
     */
    @Override
    public synchronized void onReceive(Context context,Intent intent) {

        // onReceive is synchronized on this receiver and the task's run locks the same object, so
        // the two never interleave on the shared fields. A task works on the state left by the
        // last onReceive that finished before the task took the lock.
        mContext = context;
        String action = intent.getAction();

        // receive the heat info broadcast
        if (ACTION_HEAT_INFO.equals(action)) {

            ArrayList<String> keyList = new ArrayList<>();
            keyList = intent.getStringArrayListExtra("keyList");

            // reset every parameter before every  new thread start
            resetUploadHeatInfo();

            if (keyList == null) {
                Log.d(TAG, " onReceive: keyList == null,return");
                return;
            }
            mForeAPK = intent.getStringExtra("forapk");
            // Only keys listed in keyList with a non-null string extra are copied. phoneHeatMap is
            // replaced by its parsed pairs, re-serialised, and is left out when no pair parses;
            // its heatReason piece goes to mHeatReason instead.
            for (String key : keyList) {
                if (intent.getStringExtra(key) != null) {
                    if (key.equals("phoneHeatMap")) {
                        parsePhoneHeatMap(intent.getStringExtra(key));
                        if (!mPhoneHeatMap.isEmpty()) {
                            mOnstamp.put("phoneHeatMap", mapToString(mPhoneHeatMap));
                        }
                    } else {
                        mOnstamp.put(key, intent.getStringExtra(key));
                    }
                }
            }
            mChargerType = intent.getIntExtra("plugedType", 0);
            // A plug type above zero marks charging, which enables the charging details and, with
            // the screen on, reason code 11 or 12.
            if (mChargerType > 0) mIsCharging = true;

            Log.d(TAG, "onReceive: " + action);

            // Gathering and reporting run on a separate thread, so onReceive returns as soon as
            // the thread is started.
            new Thread(new HeatUploadTask(), "upload__heat_info").start();
        }

    }

    private void noOp(){}

    private class HeatUploadTask implements Runnable {

        /**
         * get the label of the app with the given package name,
         * or the package name itself when no label is found
         */
        @SuppressLint("WrongConstant")
        private String getAppLabel(String packageName) {
            // A null package gives the literal text "null". An unknown package is printed and
            // falls back to the package name, so the result is never null.
            if (packageName == null) return "null";
            PackageManager pm;
            ApplicationInfo applicationInfo;
            String label = null;
            try {
                pm = mContext.getPackageManager();
                applicationInfo = pm.getApplicationInfo(packageName,
                            PackageManager.GET_ACTIVITIES);
                label = applicationInfo.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return (label == null ? packageName : label);

        }
        /**
         * record whether the screen is on
         */
        private boolean recordScreenState() {
            PowerManager powerManager = (PowerManager) mContext.
                    getSystemService(Context.POWER_SERVICE);
            // isInteractive tells whether the device is ready for user interaction. The value is
            // kept in mScreenOn for appendHeatReasons and as "true"/"false" text in the charging
            // details.
            mScreenOn = powerManager.isInteractive();
            mChargedHeatUpload.put("isScreenOn",String.valueOf(mScreenOn));
            return mScreenOn;
        }
        /**
         * Steps run in a fixed order because appendHeatReasons needs mScreenOn from the charging
         * step and mIsGaming from the game step.
         */
        private void uploadHeatInfo(){
            // Charging details are gathered only with a charger plugged in. An exception here is
            // printed, and any entries already put remain.
            if (mChargerType > 0) {
                try {
                    recordScreenState();
                    Log.d(TAG, "getChargeHeatUpload: screen state = " + mScreenOn);
                    String label = getAppLabel(mForeAPK);
                    mChargedHeatUpload.put("procApp", label);
                    Log.d(TAG, "getChargeHeatUpload: ForeAPK = " + mForeAPK);
                    noOp();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mChargedHeatUpload.size() > 0) {
                Log.d(TAG, "run: mChargedHeatUpload =" + mChargedHeatUpload.toString());
                mOnstamp.put("ChargedHeat", mapToString(mChargedHeatUpload));
            }
            mIsGaming = getGameHeatInfo();
            if (mGameHeatInfo.size() > 0) {
                Log.d(TAG, "getUploadHeatInfo: =" + mGameHeatInfo.toString());
                mOnstamp.put("Gameheat", mapToString(mGameHeatInfo));
            }

            appendHeatReasons();

            Log.d(TAG, "getUploadHeatInfo: mHeatReason = " + mHeatReason.toString());
            // heatReason is put even when it is an empty string, so the map passed on is never
            // empty at this point.
            mOnstamp.put("heatReason",mHeatReason.toString());
            Log.d(TAG, "getUploadHeatInfo: mOnstamp = " + mOnstamp.toString());
            reportOnStamp("040201",mOnstamp);

        }

        /**
         * Runs under the receiver's lock, so onReceive cannot reset or refill the fields while a
         * pass is reading them.
         */
        @Override
        public void run() {
            synchronized (UploadHeatEvent.this) {
                uploadHeatInfo();
            }
        }
    }

    /**
     * Flattens a map into "key:value;" pairs; for example {a=1} gives "a:1;". Entries follow the
     * map's iteration order, and every key and value must be a String or the cast throws.
     */
    private String mapToString(Map map) {

        StringBuilder stringBuilder = new StringBuilder();

        Set mapSet = map.entrySet();
        String key;
        String value;
        for (Object aMapSet : mapSet) {
            Map.Entry entry = (Map.Entry) aMapSet;
            key = (String) entry.getKey();
            value = (String) entry.getValue();
            stringBuilder.append(key + ":" + value + ";");
        }
        return stringBuilder.toString();
    }
    /**
     * 用这个方法去parse手机的热量log
     * @param phoneHeatSign
     */
    private void parsePhoneHeatMap(String phoneHeatSign) {

        // Splits the text on ';' and each piece on ':'. For "temp:40;heatReason:3" the map gets
        // temp=40 and mHeatReason gets 3. Any piece containing heatReason counts as a reason, and
        // several such pieces are appended with no separator. Pieces without ':' are dropped, and
        // only the first two tokens are used, so a value containing ':' is cut at that colon.
        try {
            String[] heatMapsPart = phoneHeatSign.split(";");
            for (String heatMapsAll : heatMapsPart) {
                if (heatMapsAll.contains("heatReason")) {
                    if (heatMapsAll.split(":").length >=2 ){
                        mHeatReason.append(heatMapsAll.split(":")[1]);
                    }
                } else {
                    String[] eachPart = heatMapsAll.split(":");
                    if (eachPart.length >=2){
                        mPhoneHeatMap.put(eachPart[0], eachPart[1]);
                    }
                }
            }
            Log.d(TAG, "parsePhoneHeatMap: mPhoneHeatMap = " + mPhoneHeatMap.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds a platform manager class by name, creates an instance with its no-argument constructor
     * and calls onStamp(String, Map) on it; an empty map skips the call. Any failure, such as the
     * class or method not being found, is logged and the event is not reported.
     */
    private void reportOnStamp(String eventId,Map mapOnstamp) {

        Class c = null;
        Method method = null;
        try {
            c = Class.forName("android.os.OplusManager");

            method = c.getMethod("onStamp",String.class,Map.class);

            if (mapOnstamp.size() > 0) {
                Object object = c.newInstance();
                method.invoke(object,eventId,mapOnstamp);
            }

        } catch (Exception e) {
            Log.e(TAG," error :" + e.toString());
        }
    }

    /**
     * Returns the seconds from startTime to endTime, both HH:mm:ss, or -1 when their lengths
     * differ, start sorts after end, or the seconds fields do not parse. Zero-padded times of
     * equal length compare lexicographically in clock order, so an end time past midnight counts
     * as earlier and gives -1. The seconds difference is lowered by one before minutes and hours
     * are added: 10:00:00 to 10:05:30 gives 30 - 1 + 300 = 329.
     */
    private int secondTimeDiff(String startTime, String endTime) {
        if (startTime.length() != endTime.length()) return -1;

        int Result = -1;
        int hour , minute;

        try {
            if (startTime.compareTo(endTime) > 0) return -1;
            String[] startTimes = startTime.split(":");
            String[] endTimes = endTime.split(":");

            Result = Integer.parseInt(endTimes[2]) - Integer.parseInt(startTimes[2]);
            Result--;
            minute = Integer.parseInt(endTimes[1]) - Integer.parseInt(startTimes[1]);
            minute *= 60;
            Result = Result + minute;
            hour = Integer.parseInt(endTimes[0]) - Integer.parseInt(startTimes[0]);
            hour *=3600;
            Result = Result + hour;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    /* judge  the last game is a 30 minutes ago game */
    private boolean isRecentGameOver(String[] logParts) {

        String dateTime = "HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateTime);
        long currentTimeMillis = System.currentTimeMillis();
        // The current time is formatted as HH:mm:ss in the default time zone, the same shape as
        // the time taken from the log.
        String currentTime  = sdf.format(currentTimeMillis);
        String gameOverTime;

        // For a gamespace_game_over_time part, the text after its first ':' is split on spaces and
        // the fourth token is used as the time. The game counts as recent when that time lies
        // under 1800 seconds before now, comparing clock time only. One matching part is enough,
        // and parts of any other shape are passed over.
        for (String part : logParts){
            if (part.contains("gamespace_game_over_time")){
                if (part.split(":",2).length >= 2) {
                    gameOverTime = new String(part.split(":", 2)[1]);
                    if (gameOverTime.split(" ").length >=4){
                        gameOverTime = gameOverTime.split(" ")[3];
                        Log.d(TAG, "isCurrentTime: + " + gameOverTime);
                        if (secondTimeDiff(gameOverTime,currentTime) < 30*60 && secondTimeDiff(gameOverTime, currentTime) != -1) {
                            return  true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /*
    *parse the log and put the parsed key and value into HashMap
    */
    private void parseGameInfo(ArrayList<String> gameLogs) {

        String[] logParts;
        String temp;

        // Each log is a ','-separated list of name:value parts. Logs whose game did not end within
        // the last 30 minutes are skipped.
        for (String gameLog:gameLogs){

            logParts = gameLog.split(",");

            if (!isRecentGameOver(logParts)) {
                Log.d(TAG, "parseGameInfo: continues");
                continue;
            }
            try {
                // A part without ':' throws at the split and ends this log's parsing, keeping the
                // values already stored. A value shorter than one character throws at substring,
                // and a non-numeric key8 or key10 throws at the parse, with the same effect.
                for (String part : logParts) {
                    temp = part.split(":")[1];
                    String tempValue = new String(temp);
                    // Each value loses its first and last character, so a part
                    // gamespace_avg_fps:"60" stores 60. Matching uses contains, so the first name
                    // found anywhere in a part wins. The two time fields split on the first ':'
                    // only, so the colons inside their values survive.
                    if (part.contains("gamespace_app_name")) {
                        mGameHeatInfo.put("gamespace_app_name",tempValue.substring(1,tempValue.length() - 1));
                    } else if (part.contains("gamespace_game_start_time")) {
                        temp = part.split(":",2)[1];
                        mGameHeatInfo.put("gamespace_game_start_time", temp.substring(1, temp.length() - 1));
                    } else if (part.contains("gamespace_sound_type")) {
                        mGameHeatInfo.put("gamespace_sound_type", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_game_over_time")) {
                        temp = part.split(":",2)[1];
                        mGameHeatInfo.put("gamespace_game_over_time", temp.substring(1, temp.length() - 1));
                    } else if (part.contains("gamespace_sound_value")) {
                        mGameHeatInfo.put("gamespace_sound_value", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_start_thermal")) {
                        mGameHeatInfo.put("gamespace_start_thermal", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("frameCnt")) {
                        mGameHeatInfo.put("frameCnt", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_brightness")) {
                        mGameHeatInfo.put("gamespace_brightness", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_avg_fps")) {
                        mGameHeatInfo.put("gamespace_avg_fps", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_min_fps")) {
                        mGameHeatInfo.put("gamespace_min_fps", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_performance_value")) {
                        mGameHeatInfo.put("gamespace_performance_value", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_ischarging")) {
                        mGameHeatInfo.put("gamespace_ischarging", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_game_batteryusage")) {
                        mGameHeatInfo.put("gamespace_game_batteryusage", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_total_brightness")) {
                        mGameHeatInfo.put("gamespace_total_brightness", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_avg_current")) {
                        mGameHeatInfo.put("gamespace_avg_current", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("tgpa_traget_fps")) {
                        mGameHeatInfo.put("tgpa_traget_fps", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_key10")) {
                        // key10 and key8 are also kept as integers for appendHeatReasons.
                        mGamespace_key10 = Integer.parseInt(tempValue.substring(1, tempValue.length() - 1));
                        mGameHeatInfo.put("gamespace_key10", tempValue.substring(1, tempValue.length() - 1));
                    } else if (part.contains("gamespace_key8")) {
                        mGamespace_key8 = Integer.valueOf(tempValue.substring(1, tempValue.length() - 1));
                        mGameHeatInfo.put("gamespace_key8", tempValue.substring(1, tempValue.length() - 1));
                    }else if (part.contains("gamespace_thermal_end")){
                        mGameHeatInfo.put("gamespace_thermal_end", tempValue.substring(1, tempValue.length() - 1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the working copy of the stamp database, reads today's logs for two event ids and
     * parses the ones whose game ended recently. The copy is deleted on every path where it
     * exists. Returns true only when at least one field reached mGameHeatInfo; when the working
     * copy is missing it returns false without querying.
     */
    private boolean getGameHeatInfo() {
        ArrayList<String> gameStarts = new ArrayList<>();
        ArrayList<String> gameStops  = new ArrayList<>();
        mLongTime = System.currentTimeMillis();
        StampEventTool.copyStampDb();

        if (StampEventTool.stampDbExists()) {

            gameStarts = StampEventTool.queryLogMaps("080000");
            gameStops = StampEventTool.queryLogMaps("080100");

            if (gameStarts.size() == 0 && gameStops.size() == 0) {
                Log.d(TAG, "getGameHeatInfo: no gaming");
                StampEventTool.deleteStampDb();
                return false;
            }
            Log.d(TAG, "getGameHeatInfo: " + gameStarts.size());
            Log.d(TAG, "etGameHeatInfo: " + gameStops.size());
            // Stop logs are parsed after start logs, so for a name present in both, the value from
            // the later-parsed log is kept.
            parseGameInfo(gameStarts);
            parseGameInfo(gameStops);
            if (mGameHeatInfo.size() == 0) {
                Log.d(TAG, "getGameHeatInfo: no gaming");
                StampEventTool.deleteStampDb();
                return false;
            }

            StampEventTool.deleteStampDb();
            return  true;
        } else {
            Log.d(TAG, "getGameHeatInfo: database copy failed!");
            return false;
        }
    }

    /**
     * Appends codes after any reason from the phone heat map: 11 (gaming) or 12 (not gaming) when
     * charging with the screen on. When gaming it also appends 13 if key8 is at least 3, or if
     * key8 is present and key10 is at least 3, and 14 if phoneSignal is below 2. Charging, screen
     * on, gaming, key8 = 3 and phoneSignal = 1 give ";11;13;14".
     */
    private void appendHeatReasons() {
        if (mIsCharging && mScreenOn) {
            if (mIsGaming) {
                mHeatReason.append(";11");
            } else {
                mHeatReason.append(";12");
            }
        }
        if (mIsGaming) {
            if (mGamespace_key8 != null){
                if (mGamespace_key8 >= 3  || (mGamespace_key10 != null && mGamespace_key10 >= 3)) {
                    mHeatReason.append(";13");
                }
            }
            // A missing phoneSignal passes null to parseInt, which throws NumberFormatException,
            // so code 14 is skipped and the trace is printed.
            String signal = (String) mPhoneHeatMap.get("phoneSignal");
            try{
                if (Integer.parseInt(signal) < 2) {
                    mHeatReason.append(";14");
                }
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * reset all the data
     */
    private void resetUploadHeatInfo() {
        // Runs inside the synchronized onReceive. It empties the maps and buffers and nulls the
        // game keys and app name, so each event's data starts from empty collections.
        mGameHeatInfo.clear();
        mChargedHeatUpload.clear();
        mSbufferTemp.delete(0,mSbufferTemp.length());
        mLongTime = null;
        mScreenOn = false;
        mHeatFlag = false;
        mIsGaming = false;
        mChargerType = 0;
        mKeyList.clear();
        mOnstamp.clear();
        mForeAPK = null;
        mPhoneHeatMap.clear();
        mGamespace_key8 = null;
        mGamespace_key10 = null;
        mHeatReason.delete(0, mHeatReason.length());
    }

}
