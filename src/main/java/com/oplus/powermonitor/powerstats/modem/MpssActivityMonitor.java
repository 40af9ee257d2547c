/*
 * Tracks modem (MPSS) activity while the screen is off by binding to a service in another package
 * and exchanging Messenger messages with it. onScreenOff and onScreenOn open and close a
 * monitoring session. They bind at once, unbind after a short delay, and send start, stop and
 * network connected/disconnected notices. Replies come back through mReplyMessenger to
 * WorkHandler, which parses them into per-SIM MpssActivityInfo summaries and a ranked list of app
 * wake counts. Most shared state is guarded by mLock, and after each reply the summaries are saved
 * in shared preferences as a Base64 Parcel that readFromLocal restores; update copies them into a
 * metrics object.
 */
package com.oplus.powermonitor.powerstats.modem;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerStatsService;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.utils.EncryptionUtils;
import com.oplus.powermonitor.powerstats.utils.NetworkUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expected call pattern: construct once, then alternate onScreenOff and onScreenOn, with
 * notifyNetWorkTypeChanged in between; readFromLocal restores a cached summary, and update or dump
 * read the current one.
 */
public class MpssActivityMonitor extends Monitor {
    public static final String TAG = "MpssActivityMonitor";
    public static final boolean DEBUG = true;
    public static final boolean DEBUG_MPSS_INFO = false;

    //action
    public static final String REMOTE_NHS_SERVICE_PKG_NAME = "com.oplus.nhs";
    /**
     * Class name that connectService binds inside REMOTE_NHS_SERVICE_PKG_NAME.
     */
    public static final String REMOTE_NHS_MODEM_SERVICE_S
            = "com.oplus.nhs.pwr.ModemAci.ModemAciMessengerService";
    public static final String REMOTE_NHS_MODEM_SERVICE_R
            = "com.oplus.nhs.damila.cellular.pwr.NhsMdPwrModemActivityInfoService";

    /**
     * Broadcast sent by notifyVpnPowerScene once a VPN has been seen on the third check of a
     * screen-off period; only receivers holding POWER_MONITOR_SAFE_PERMISSION get it.
     */
    public static final String BROADCAST_ACTION_POWER_MONITOR_SCENE =
            "oplus.intent.action.POWER_MONITOR_SCENE";

    // Safe permission
    public static final String POWER_MONITOR_SAFE_PERMISSION =
            "com.oplus.powermonitor.permission.POWER_MONITOR";

    //timeout
    public static final long DEF_UNBIND_DELAY_TIME = 5000L;
    public static final long DELAY_BIND_UNBIND_TIME = 10000L;
    /**
     * Gap between VPN checks after the first, which onScreenOff posts 60 s after screen-off. With
     * MAX_CHECK_VPN_STATE_COUNTS of 3 the checks fall at 60 s, 240 s and 420 s.
     */
    public static final long CHECK_VPN_STATE_INTERVAL_TIME = 3 * 60 * 1000L;


    //message
    public static final int MSG_CONNECT_NHS_SERVICE = 10;
    public static final int MSG_UNBIND_NHS_SERVICE = 11;
    public static final int MSG_START_MONITOR_SCREENOFF = 12;
    public static final int MSG_STOP_MONITOR_SCREENOFF = 13;
    /**
     * Codes 40 and 41 arrive from the remote service through mReplyMessenger, each carrying a
     * string under the matching WorkHandler key; codes 42 to 45 are the notices this class sends
     * to it.
     */
    public static final int POWER_REPORT_MODEM_INFO_SCREENON = 40;
    public static final int POWER_REPORT_MODEM_INFO_DISCONN = 41;
    public static final int POWER_NOTIFY_SCREENOFF = 42;
    public static final int POWER_NOTIFY_SCREENON = 43;
    public static final int POWER_NOTIFY_NW_CONNECTED = 44;
    public static final int POWER_NOTIFY_NW_DISCONNECTED = 45;
    /**
     * Local handler codes: 30 triggers checkSimCardCount, 31 is queued with a delay by
     * notifyStartMonitorScreenOff.
     */
    public static final int POWER_CHECK_PHONE_STATE = 30;
    public static final int POWER_CHECK_MODEM_LOG_STATUS = 31;
    //key
    public static final String KEY_CACHE_DATA = "MpssActivityMonitor_cache_data";
    /**
     * Number of SIM slots parsed from each reply at start; checkSimCardCount raises it to two.
     */
    public static final int DEF_SIM_CARD_COUNT = 1;
    //timeunit
    public static final long ONE_SECOND_MILLS = 1000L;
    public static final long ONE_MINU_MILLS = 60 * 1000;
    public static final long ONE_HOUR_MILLS = 60 * 60 * 1000L;

    //abnormal type
    public static final int TYPE_MODEM_SWITCH_FREQ_ABNORMAL = 1502;
    public static final int TYPE_WLAN_ABNORMAL = 1503;
    public static final int TYPE_MODEM_RRC_CONN_ABNORMAL = 1504;
    public static final int TYPE_MODEM_NO_SERVICE_ABNORMAL = 1505;
    public static final int TYPE_POOR_SIGNAL_APP_WAKE_ABNORMAL = 1506;
    public static final int TYPE_APP_WAKE_ABNORMAL = 1507;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 锁
     */
    private Object mLock;
    /**
     * 工作者线程
     */
    private WorkHandler mHandler;
    /**
     * messenger
     */
    private Messenger mMessenger;
    /**
     * NHS客户端响应连接
     */
    private NhsConnection mNhsConnection;
    /**
     * Registered in onScreenOff and unregistered in onScreenOn, so the modem report broadcast is
     * only received while the screen is off.
     */
    private ModemDetailsReceiver mModemDetailsReceiver;

    /**
     * mReplyMessenger
     */
    private Messenger mReplyMessenger;

    private long mScreenOffCurrentTime = 0L; //mpss息屏后当前电量

    private long mScreenOffElapsedRealTime = 0L; //息屏时间戳

    private long mScreenOffUpTime = 0L;  //息屏时长

    private long mScreenOnCurrentTime = 0L;  //mpss亮屏后当前电量

    private long mScreenOnElapseRealTime = 0L; //亮屏时间戳

    private long mDelayConnectServiceTime = 120 * 1000; //延时远程绑定NHS服务

    private long mDelayCheckTime = 1 * 1000;

    private long mStartMonitorTime; //开始监控时间


    /**
     * The four summaries are written, read, reported and dumped in the fixed order screen-off SIM
     * 0, screen-off SIM 1, disconnected SIM 0, disconnected SIM 1. clearData replaces them at each
     * monitoring start, and readFromParcel replaces them on restore.
     */
    private MpssActivityInfo mDisConnectedMpssActivitySimCard0;   //单位时间段内的MPSS Activity

    private MpssActivityInfo mScreenOffMpssActivitySimCard0;   //息屏后的MPSS Activity

    private MpssActivityInfo mDisConnectedMpssActivitySimCard1;   //单位时间段内的MPSS Activity

    private MpssActivityInfo mScreenOffMpssActivitySimCard1;   //息屏后的MPSS Activity

    /**
     * 记录NHS客户端返回消息
     */
    private ArrayList mDisConnectedMpssActivityBuffers = new ArrayList(); //单位时间段内的MPSS Activity缓存数组

    /**
     * The screen-off buffer is emptied only by screenOffClear and clearData, so it grows across
     * replies within a session. The disconnected buffer is emptied after every summary update.
     */
    private ArrayList mScreenOffMpssActivityBuffers = new ArrayList();  //息屏后的MPSS Activity缓存数组

    private String mMpssMonitorResult;

    /**
     * In-process counts add up across replies in a session, while mAppOutWakeUpList is rebuilt
     * from each reply.
     */
    private Map mAppInWakeUpList = new HashMap(); //进程内唤醒次数

    private Map mAppOutWakeUpList = new HashMap(); //进程外唤醒次数

    /**
     * Combined per-package totals that rankingAppInOutWakeListLocked sorts; cleared only by
     * clearData.
     */
    private Map mAppInOutWakeList = new HashMap(); //进程内+进程外唤醒次数综合

    /**
     * Sorted map entries and the AppNetWakeInfo list built from them share the same descending
     * order.
     */
    private List mAppNetwakeListMaps = new ArrayList(); //排序后的唤醒列表Map

    private List mAppNetWakeInfoList = new ArrayList(); //排序后的唤醒列表AppNetWakeInfo

    /**
     * The instance onScreenOff posts and onScreenOn removes; later checks are posted as new
     * instances.
     */
    private VpnStateCheckRunable mVpnStateCheckRunable = new VpnStateCheckRunable(); //VPNRunable

    private String mTopAppWakePackageName; //排序后的唤醒最高的App

    private long mNWDisConnectedElapsedRealTime = SystemClock.elapsedRealtime();//记录网络（数据网络、Wifi网络）断开拨号时间戳

    private long mNWDisConnectedTotalTime = 0L;//记录网络（数据网络、Wifi网络）单次断开网络总时长

    private long mEntireDisConnectedTotalTime;//记录整个息屏下，网络（数据网络、Wifi网络）断开拨号总时长

    private long mNWConnectedElapsedRealTime = SystemClock.elapsedRealtime(); //记录网络（数据网络、Wifi网络）连接拨号时间戳

    private long mEntireConnectedTotalTime; //记录整个息屏下，网络（数据网络、Wifi网络）连接拨号总时长

    private ArrayList mConnectedCurrents; //记录整个息屏下，网络（数据网络、Wifi网络）连接拨号电流

    private int mCurrentNetWorkType;  //从phone中获取的实时网络类型

    private int mLastNetWorkType; //从phone中获取的末次网络类型

    private ArrayList mDisConnectedCurrents; //记录整个息屏下，网络（数据网络、Wifi网络）断开拨号电流

    private boolean mScreenOff; //息屏标志位

    private boolean mHasDiagnosed; //标志是否已经诊断过

    private int mDiagnosisType; //诊断类型

    private double mEntireConnectedCurrent; //记录整个息屏下，网络（数据网络、Wifi网络）连接拨号总电流

    private double mEntireDisConnectedCurrent; //记录整个息屏下，网络（数据网络、Wifi网络）断开拨号总电流

    /**
     * Read by addToMpssActivityBuffersLocked to decide how many SIM indexes to parse per reply.
     */
    private int mSimCardCount = DEF_SIM_CARD_COUNT;

    private boolean mIsVpnStateConnected = false;

    /**
     * Counts VPN checks in the current screen-off period; reset on screen-on and in clearData.
     */
    private int mCheckVpnStateCount = 0;

    public static final int MAX_CHECK_VPN_STATE_COUNTS = 3;

    /**
     * Makes startMonitor and stopMonitor act only on a real state change, so repeated calls
     * neither reset data nor reschedule the unbind.
     */
    private boolean mMonitoring = false;

    /**
     * Delay before the modem log status check; once debug mode sets it to one minute it stays at
     * one minute.
     */
    private long mCheckModemLogDelayTime = 2 * 60 * 1000L;

    private HashMap mModemActivityHashMap = new HashMap();


    /**
     * Runs at most MAX_CHECK_VPN_STATE_COUNTS times per screen-off period and reports a VPN only
     * on the last run. For example, a VPN open at 60 s and 240 s but closed at 420 s leaves
     * mIsVpnStateConnected false and sends no broadcast.
     */
    private class VpnStateCheckRunable implements Runnable {
        @Override
        public void run() {
            synchronized (mLock) {
                mCheckVpnStateCount++;
                // The count is taken before the check, so only the third run can set the flag and
                // broadcast.
                if (NetworkUtils.isVpnOpen(mContext) &&
                        (mCheckVpnStateCount >= MAX_CHECK_VPN_STATE_COUNTS)) {
                    mIsVpnStateConnected = true;
                    notifyVpnPowerScene();
                } else {
                    mIsVpnStateConnected = false;
                }

                // Reposts only while the screen is still off and fewer than three checks have run;
                // a run at count 3 ends the chain.
                if (mCheckVpnStateCount < MAX_CHECK_VPN_STATE_COUNTS
                        && mScreenOff) {
                    mHandler.postDelayed(new VpnStateCheckRunable(),
                            CHECK_VPN_STATE_INTERVAL_TIME);
                }
                Log.d(TAG, "IsVpnStateConnected=" + mIsVpnStateConnected
                        + " CheckVpnStateCount=" + mCheckVpnStateCount);
            }
        }
    }

    /**
     * Holds the bound service's Messenger; all outgoing notices skip sending while mMessenger is
     * null.
     */
    private final class NhsConnection implements ServiceConnection, IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied");
            mMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mMessenger = new Messenger(service);
            // The bind may finish after onScreenOff returned; when the screen is still off, this
            // sends the start notice that onScreenOff deferred.
            synchronized (mLock) {
                if (mScreenOff) {
                    mHandler.obtainMessage(MSG_START_MONITOR_SCREENOFF).sendToTarget();
                }
            }
        }

        /**
         * Clearing the messenger turns later notices into logged no-ops until onServiceConnected
         * runs again.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mMessenger = null;
        }

    }

    /**
     *  新建工作Handler
     * */
    private class WorkHandler extends Handler {
        //key
        public static final String KEY_MODEM_INFO_SCREENON = "POWER_REPORT_MODEM_INFO_SCREENON";
        public static final String KEY_MODEM_INFO_DISCONN = "POWER_REPORT_MODEM_INFO_DISCONN";

        WorkHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the looper passed to the constructor and takes both local control messages and
         * the remote service's replies, because mReplyMessenger wraps this handler.
         */
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            if (data == null) {
                if (DEBUG) {
                    Log.e(TAG, "msg.getData() is null");
                }
            }
            String reply;
            switch (msg.what) {
                case MSG_CONNECT_NHS_SERVICE:
                    connectService();
                    break;
                // 解绑NHS远程服务
                case MSG_UNBIND_NHS_SERVICE:
                    unbindService();
                    break;
                case MSG_START_MONITOR_SCREENOFF:
                    notifyStartMonitorScreenOff();
                    break;
                case POWER_CHECK_PHONE_STATE:
                    checkSimCardCount();
                    break;
                case POWER_REPORT_MODEM_INFO_SCREENON:
                    // A reply without the expected key gives a null string;
                    // addToMpssActivityBuffers then adds nothing, but the summary update and save
                    // below still run.
                    if (data == null) {
                        break;
                    }
                    reply = data.getString(KEY_MODEM_INFO_SCREENON);
                    Log.d(TAG, "reply=" + reply);
                    Log.d(TAG, "what=" + msg.what);
                    // Buffer first, then summary, then save, so the cached Parcel always includes
                    // this reply.
                    addToMpssActivityBuffers(reply, POWER_REPORT_MODEM_INFO_SCREENON);
                    updateScreenoffMpssActivitySunmary();
                    syncToLocal();
                    break;

                case POWER_REPORT_MODEM_INFO_DISCONN:
                    if (data == null) {
                        break;
                    }
                    reply = data.getString(KEY_MODEM_INFO_DISCONN);
                    Log.d(TAG, "reply=" + reply);
                    Log.d(TAG, "what=" + msg.what);
                    // Disconnected reports only feed the buffer; app wake counts come only from
                    // screen-on reports.
                    addToMpssActivityBuffers(reply, POWER_REPORT_MODEM_INFO_DISCONN);
                    updateDisconnMpssActivitySunmary();
                    syncToLocal();
                    break;

                default:
            }

        }
    }

    private class ModemDetailsReceiver extends BroadcastReceiver {
        private Context mContext;
        private boolean mRegistered = false;
        public static final String ACTION_MDPWR_REPORT_TO_BATTERY_STATES =
                "oplus.intent.action.MDPWR_REPORT_TO_BATTERY_STATES";
        private static final String NHS_MD_ACI_SAFE_PERMISSION =
                "com.oplus.nhs.permission.NHS_MD_ACI_SAFE_PERMISSION";

        public ModemDetailsReceiver(Context context) {
            mContext = context;
        }

        /**
         * Only logs the reported modem details; nothing from this broadcast reaches the summaries.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_MDPWR_REPORT_TO_BATTERY_STATES.equals(intent.getAction())) {
                String modemDetails = intent.getStringExtra("ModemActivityInfo");
                Log.d(TAG, "ModemActivityInfo: " + modemDetails);
            }
        }

        public void register() {
            // The flag keeps a second register from adding the receiver twice, and a null context
            // makes both register and unregister no-ops.
            if (!mRegistered && mContext != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_MDPWR_REPORT_TO_BATTERY_STATES);
                // Broadcasters must hold NHS_MD_ACI_SAFE_PERMISSION to reach this receiver.
                mContext.registerReceiver(this, filter, NHS_MD_ACI_SAFE_PERMISSION, null);
                mRegistered = true;
            }
        }

        public void unregister() {
            if (mRegistered && mContext != null) {
                // An unregister of a receiver the system no longer holds throws
                // IllegalArgumentException. It is logged, and the flag is still cleared so the
                // next register works.
                try {
                    mContext.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "unregister error," + e.getMessage());
                }
                mRegistered = false;
            }
        }
    }

    /**
     *  构造函数
     * */
    public MpssActivityMonitor(PowerStatsService powerStatsService, Context context, Looper looper) {
        // The summaries are created here so update, dump and writeToParcel have non-null objects
        // before any reply arrives.
        mContext = context;
        mHandler = new WorkHandler(looper);
        mNhsConnection = new NhsConnection();
        // Replies sent to this Messenger are handled by WorkHandler.handleMessage.
        mReplyMessenger = new Messenger(mHandler);
        mLock = new Object();
        mDisConnectedMpssActivitySimCard0 = new MpssActivityInfo();
        mScreenOffMpssActivitySimCard0 = new MpssActivityInfo();

        mDisConnectedMpssActivitySimCard1 = new MpssActivityInfo();
        mScreenOffMpssActivitySimCard1 = new MpssActivityInfo();

        mModemDetailsReceiver = new ModemDetailsReceiver(mContext);
    }

    /**
     *  监听息屏
     * */
    public void onScreenOff() {
        Log.d(TAG, "onScreenOff");
        synchronized (mLock) {
            mScreenOff = true;
            // Screen-off start time; onScreenOn records the matching screen-on time.
            mScreenOffElapsedRealTime = SystemClock.elapsedRealtime();
            // Bind at once. The screen-off start notice is sent from onServiceConnected once the
            // messenger exists. A screen-on less than DEF_UNBIND_DELAY_TIME ago left the binding
            // up: its unbind is cancelled and the notice is sent on it.
            boolean bound = mHandler.hasMessages(MSG_UNBIND_NHS_SERVICE) && mMessenger != null;
            mHandler.removeMessages(MSG_UNBIND_NHS_SERVICE);
            if (bound) {
                mHandler.obtainMessage(MSG_START_MONITOR_SCREENOFF).sendToTarget();
            } else {
                scheduleBindNhsService(0);
            }
            // First VPN check one minute after screen-off; VpnStateCheckRunable schedules the
            // rest.
            mHandler.postDelayed(mVpnStateCheckRunable, 60 * 1000);
            // startMonitor resets the data only when no session is running.
            startMonitor();
            mModemDetailsReceiver.register();
        }
    }

    /**
     *  监听亮屏
     * */
    public void onScreenOn() {
        Log.d(TAG, "onScreenOn");
        synchronized (mLock) {
            mScreenOff = false;
            mScreenOnElapseRealTime = SystemClock.elapsedRealtime();
            // When the last transition seen went from a network (type >= 0) to none (type < 0), a
            // connected notice goes out before the screen-on notice, pairing the disconnected
            // notice sent during screen-off.
            if (mCurrentNetWorkType < 0 && mLastNetWorkType >= 0) {
                notifyNetWorkConnected();
            }
            notifyStopMonitorScreenOn();
            // VPN tracking restarts from zero at the next screen-off.
            mHandler.removeCallbacks(mVpnStateCheckRunable);
            mCheckVpnStateCount = 0;
            mIsVpnStateConnected = false;
            // stopMonitor schedules the unbind after DEF_UNBIND_DELAY_TIME, which a quick
            // screen-off can cancel.
            stopMonitor();
            mModemDetailsReceiver.unregister();
        }

    }

    /**
     *  网络类型变更通知
     * */
    public void notifyNetWorkTypeChanged(int type) {
        // Only a real change moves the current type into mLastNetWorkType, so a repeated report of
        // the same type sends no second notice. Example: current -1 then type 13 gives last -1 and
        // current 13, which sends the connected notice below.
        if (mCurrentNetWorkType != type) {
            mLastNetWorkType = mCurrentNetWorkType;
            mCurrentNetWorkType = type;
        }
        Log.d(TAG, "mCurrentNetWorkType=" + mCurrentNetWorkType
                + " mLastNetWorkType=" + mLastNetWorkType
                + " mScreenOff=" + mScreenOff);
        // Negative types mean no network; notices go out only on a crossing between negative and
        // non-negative while the screen is off.
        if (mScreenOff && mCurrentNetWorkType >= 0 && mLastNetWorkType < 0) {
            notifyNetWorkConnected();
        } else if (mScreenOff && mCurrentNetWorkType < 0 && mLastNetWorkType >= 0) {
            notifyNetWorkDisConnected();
        }
    }

    private void notifyNetWorkConnected() {
        Log.d(TAG, "notifyNetWorkConnected");
        // Timestamp is recorded even when no messenger is bound and nothing is sent.
        mNWConnectedElapsedRealTime = SystemClock.elapsedRealtime();
        if (mMessenger == null) {
            Log.d(TAG, "Messenger is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = POWER_NOTIFY_NW_CONNECTED;
        msg.replyTo = mReplyMessenger;
        try {
            mMessenger.send(msg);
            Log.d(TAG, "send conn");
        } catch (RemoteException e) {
            Log.e(TAG, "Messenger send failed");
        }
    }

    private void notifyNetWorkDisConnected() {
        Log.d(TAG, "notifyNetWorkDisConnected");
        // Disconnect start time is recorded before the messenger check, so it is set even when the
        // notice cannot be sent.
        mNWDisConnectedElapsedRealTime = SystemClock.elapsedRealtime();
        if (mMessenger == null) {
            Log.d(TAG, "Messenger is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = POWER_NOTIFY_NW_DISCONNECTED;
        msg.replyTo = mReplyMessenger;
        try {
            mMessenger.send(msg);
            Log.d(TAG, "send disconn");
        } catch (RemoteException e) {
            Log.e(TAG, "Messenger send failed");
        }
    }

    /**
     * Sends the screen-on notice and then the screen-off notice, each with its own send and error
     * handling, so a failed first send does not stop the second.
     */
    private void notifyProduceScreenOffSummaryStatsNow() {
        Log.d(TAG, "notifyProduceScreenOffSummaryStatsNow");
        Message msg = Message.obtain();
        msg.what = POWER_NOTIFY_SCREENON;
        msg.replyTo = mReplyMessenger;
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Messenger send failed");
        }
        Message msg1 = Message.obtain();
        msg1.what = POWER_NOTIFY_SCREENOFF;
        msg1.replyTo = mReplyMessenger;
        try {
            mMessenger.send(msg1);
        } catch (RemoteException e) {
            Log.e(TAG, "Messenger send failed");
        }
    }


    /**
     *  通知NHS远程程序开始统计调制解调器信息
     * */
    private void notifyStartMonitorScreenOff() {
        Log.d(TAG, "notifyStartMonitorScreenOff");
        // Runs on the handler thread, from onScreenOff when the binding survived or from
        // onServiceConnected.
        mNWConnectedElapsedRealTime = SystemClock.elapsedRealtime();
        // The hasMessages guard keeps repeated start notices from queuing more than one pending
        // check.
        if (!mHandler.hasMessages(POWER_CHECK_PHONE_STATE)) {
            Message message = mHandler.obtainMessage(POWER_CHECK_PHONE_STATE);
            mHandler.sendMessageDelayed(message, mDelayCheckTime);
        }

        if (!mHandler.hasMessages(POWER_CHECK_MODEM_LOG_STATUS)) {
            Message message = mHandler.obtainMessage(POWER_CHECK_MODEM_LOG_STATUS);
            if (PolicyManager.getInstance().isDebugMode()) {
                mCheckModemLogDelayTime = ONE_MINU_MILLS;
            }
            mHandler.sendMessageDelayed(message, mCheckModemLogDelayTime);
        }

        // Buffers are emptied before the remote side is told to start, so replies for this period
        // do not mix with older records.
        screenOffClear();
        // The checks and the buffer clear above still take effect when no messenger is bound.
        if (mMessenger == null) {
            Log.d(TAG, "Messenger is null");
            return;
        }

        Message msg = Message.obtain();
        msg.what = POWER_NOTIFY_SCREENOFF;
        msg.replyTo = mReplyMessenger;
        try {
            mMessenger.send(msg);
            Log.d(TAG, "send srf");
        } catch (RemoteException e) {
            Log.e(TAG, "Messenger send failed");
        }
    }

    /**
     *  通知NHS远程程序停止统计调制解调器信息
     * */
    private void notifyStopMonitorScreenOn() {
        Log.d(TAG, "notifyStopMonitorScreenOn");
        // Marks the start of connected time at screen-on, before the messenger check.
        mNWConnectedElapsedRealTime = SystemClock.elapsedRealtime();
        if (mMessenger == null) {
            Log.d(TAG, "Messenger is null");
            return;
        }

        Message msg = Message.obtain();
        msg.what = POWER_NOTIFY_SCREENON;
        msg.replyTo = mReplyMessenger;
        try {
            mMessenger.send(msg);
            Log.d(TAG, "send srn");
        } catch (RemoteException e) {
            Log.e(TAG, "Messenger send failed");
        }
    }

    /**
     *  延时绑定NHS远程程序
     * */
    public void scheduleBindNhsService(long delayTimeMillis) {
        // Removing any pending connect makes the latest call's delay the only one;
        // scheduleBindNhsService(0) then (100) gives a single connect after 100 ms.
        if (mHandler.hasMessages(MSG_CONNECT_NHS_SERVICE)) {
            mHandler.removeMessages(MSG_CONNECT_NHS_SERVICE);
        }
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_NHS_SERVICE, delayTimeMillis);
    }

    /**
     *  延时解除绑定NHS远程程序
     * */
    public void scheduleUnBindNhsService(long delayTimeMillis) {
        // Same replace-pending rule as scheduleBindNhsService, so repeated stopMonitor calls leave
        // one unbind.
        if (mHandler.hasMessages(MSG_UNBIND_NHS_SERVICE)) {
            mHandler.removeMessages(MSG_UNBIND_NHS_SERVICE);
        }
        mHandler.sendEmptyMessageDelayed(MSG_UNBIND_NHS_SERVICE, delayTimeMillis);
    }

    /**
     *  绑定NHS远程程序
     * */
    private void connectService() {
        Log.d(TAG, "connectService");
        Intent intent = new Intent();
        // Explicit component, so the bind targets only that service in that package.
        intent.setComponent(new ComponentName(REMOTE_NHS_SERVICE_PKG_NAME, REMOTE_NHS_MODEM_SERVICE_S));
        // Lets the bind reach the package even when it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        try {
            // A false return or an exception is only logged; mMessenger is set later, when
            // onServiceConnected runs.
            if (!mContext.bindService(intent, mNhsConnection, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Unable to bind service: " + intent);
            } else {
                Log.d(TAG, "success to bind nhs service");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to bind service: " + intent, ex);
        }
    }

    /**
     *  解除绑定NHS远程程序
     * */
    private void unbindService() {
        Log.d(TAG, "unbind service");
        try {
            // Unbinds only when a messenger was obtained; mMessenger is not cleared here.
            if (mMessenger != null) {
                mContext.unbindService(mNhsConnection);
            }
        } catch (Exception e) {
            Log.e(TAG, "bind service failed");
        }
    }

    /**
     *  获取网络唤醒列表
     * */
    public List getAppNetwakeList() {
        // Returns the live list. Each ranking replaces the field with a new list, so a reference
        // taken earlier does not see later rankings, and clearData empties the list the field
        // points to at that moment.
        synchronized (mLock) {
            return mAppNetwakeListMaps;
        }
    }

    /**
     *  获取唤醒最高的App包名
     * */
    public String getTopAppWakePackageName() {
        synchronized (mLock) {
            return mTopAppWakePackageName;
        }
    }

    /**
     *  将mpss统计结果消息添加到缓存中
     * */
    private void addToMpssActivityBuffers(String mpssReply, int type) {
        // Routes the reply by report type; other types are ignored.
        synchronized (mLock) {
            if (type == POWER_REPORT_MODEM_INFO_DISCONN) {
                addToMpssActivityBuffersLocked(mpssReply, mDisConnectedMpssActivityBuffers);
            } else if (type == POWER_REPORT_MODEM_INFO_SCREENON) {
                addToMpssActivityBuffersLocked(mpssReply, mScreenOffMpssActivityBuffers);
                // App wake counts are parsed only from screen-on reports.
                updateAppInOutWakeList(mpssReply);
            }

        }
    }

    /**
     *  将mpss统计结果消息添加到缓存中（加锁）
     * */
    private void addToMpssActivityBuffersLocked(String mpssReply, ArrayList list) {
        Log.d(TAG, "addToMpssActivityBuffers");
        if (mpssReply == null) {
            Log.d(TAG, "mpssReply is null");
            return;
        }
        if (list == null) {
            return;
        }
        // One record is parsed per SIM index from the same reply string. With mSimCardCount 2,
        // indexes 0 and 1 are tried.
        for (int index = 0; index < mSimCardCount; index++) {
            MpssActivityInfo mpssInfo =  new MpssActivityInfo(mpssReply, index);
            // A zero eventTime or duration returns from the whole method, so when index 0 is
            // empty, index 1 is not parsed either.
            if (mpssInfo.eventTime == 0 || mpssInfo.duration == 0) {
                return;
            }
            list.add(mpssInfo);
            if (DEBUG) {
                Log.d(TAG, "add MpssActivityInfo: " + "\n" + mpssInfo.toString());
            }
        }
    }

    /**
     *  清除息屏数据
     * */
    private void screenOffClear() {
        // Called from notifyStartMonitorScreenOff so each screen-off period starts with empty
        // buffers.
        synchronized (mLock) {
            if (mDisConnectedMpssActivityBuffers != null) {
                mDisConnectedMpssActivityBuffers.clear();
            }
            if (mScreenOffMpssActivityBuffers != null) {
                mScreenOffMpssActivityBuffers.clear();
            }
        }
    }

    /**
     *  更新息屏Mpss功耗消息
     * */
    private void updateScreenoffMpssActivitySunmary() {
        Log.d(TAG, "updateScreenoffMpssActivitySunmary");
        MpssActivityInfo mpssInfo ;
        int powerSize;

        synchronized (mLock) {
            powerSize = mScreenOffMpssActivityBuffers.size();
            if (powerSize <= 0) {
                return;
            }
            // Records are copied in buffer order, so the last record for each SIM wins. Example:
            // buffer [sim0 A, sim1 B, sim0 C] leaves summary 0 equal to C and summary 1 equal to
            // B.
            for (int i = 0; i < powerSize; i++) {
                mpssInfo = (MpssActivityInfo) mScreenOffMpssActivityBuffers.get(i);
                if (mpssInfo == null) {
                    continue;
                }
                if (mpssInfo.simCardIndex == 0) {
                    mScreenOffMpssActivitySimCard0.setTo(mpssInfo);
                    mScreenOffMpssActivitySimCard0.statsType = 0;
                } else if (mpssInfo.simCardIndex == 1) {
                    mScreenOffMpssActivitySimCard1.setTo(mpssInfo);
                    mScreenOffMpssActivitySimCard1.statsType = 0;
                }
            }
        }
    }

    /**
     *  更新网络断开时的Mpss功耗消息
     * */
    private void updateDisconnMpssActivitySunmary() {
        Log.d(TAG, "updateDisconnMpssActivitySunmary");
        MpssActivityInfo mpssInfo ;
        int powerSize;

        synchronized (mLock) {
            powerSize = mDisConnectedMpssActivityBuffers.size();
            if (powerSize <= 0) {
                return;
            }
            for (int i = 0; i < powerSize; i++) {
                mpssInfo = (MpssActivityInfo) mDisConnectedMpssActivityBuffers.get(i);
                if (mpssInfo == null) {
                    continue;
                }
                // Each record is a disconnected window (statsType 1), the type that add() merges
                // into a disconnected summary; the buffer is emptied below, so it is added once.
                mpssInfo.statsType = 1;
                // Unlike the screen-off summary, which is overwritten, each record is added on top
                // of the running disconnected totals.
                if (mpssInfo.simCardIndex == 0) {
                    mDisConnectedMpssActivitySimCard0.statsType = 1;
                    mDisConnectedMpssActivitySimCard0.add(mpssInfo);
                } else if (mpssInfo.simCardIndex == 1) {
                    mDisConnectedMpssActivitySimCard1.statsType = 1;
                    mDisConnectedMpssActivitySimCard1.add(mpssInfo);
                }
            }
            mDisConnectedMpssActivityBuffers.clear();
        }
    }

    /**
     *  解析从NHS获取的进程内唤醒次数（加锁）
     * */
    private void parseAppInWakeUpListLocked(String mpssReply) {
        // Runs under mLock, through addToMpssActivityBuffers.
        final String appInWakeUp = "appInTopWakeup";
        Log.d(TAG, "parseAppInWakeUpListLocked:" + mpssReply);
        if (TextUtils.isEmpty((CharSequence) mpssReply)) {
            return;
        }

        try {
            JSONObject mpssInJson = new JSONObject(mpssReply);
            // getJSONObject throws JSONException when the key is absent, which skips the
            // in-process list for this reply and leaves the maps unchanged.
            JSONObject appInTopWakeup = mpssInJson.getJSONObject(appInWakeUp);
            if (appInTopWakeup != null) {
                for (Object key : appInTopWakeup.keySet()) {
                    String appPackage = (String) key;
                    // Each count is read as a string and turned into a number with
                    // Integer.parseInt.
                    String count = appInTopWakeup.getString(appPackage);
                    int appCountInMapData;
                    // Counts add up across replies: 3 then 2 for one package stores 5.
                    if (mAppInWakeUpList.containsKey(appPackage)) {
                        appCountInMapData = (Integer) mAppInWakeUpList.get(appPackage) + Integer.parseInt(count);
                        mAppInWakeUpList.put(appPackage, appCountInMapData);
                    } else {
                        mAppInWakeUpList.put(appPackage, Integer.parseInt(count));
                    }
                    // Every parsed count also goes into the combined map.
                    updateAppInOutWakeListLocked(appPackage, Integer.parseInt(count));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parse json failed:" + appInWakeUp);
        }

    }

    /**
     *  解析进程内唤醒“C”（预留）
     * */
    private void parseAppInWakeupC(String pkgName) {

    }

    /**
     *  更新进程内+进程外唤醒次数综合
     * */
    private void updateAppInOutWakeListLocked(String pkgName, int count) {
        // Sums counts per package across both sources. In {a:3} and out {a:2, b:4} give combined
        // a:5, b:4.
        if (mAppInOutWakeList != null) {
            if (mAppInOutWakeList.containsKey(pkgName)) {
                mAppInOutWakeList.put(pkgName, (Integer) mAppInOutWakeList.get(pkgName) + count);
            } else {
                mAppInOutWakeList.put(pkgName, count);
            }
        }
    }

    /**
     *  解析从NHS获取的进程外唤醒次数（加锁）
     * */
    private void parseAppOutWakeUpListLocked(String mpssReply) {
        final String appOutWakeUp = "appOutTopWakeup";
        if (TextUtils.isEmpty((CharSequence) mpssReply)) {
            return;
        }

        try {
            // The out-of-process map only holds the latest reply, while its counts still add into
            // the cumulative combined map.
            mAppOutWakeUpList = new HashMap();
            JSONObject mpssInJson = new JSONObject(mpssReply);
            JSONObject appOutTopWakeup = mpssInJson.getJSONObject(appOutWakeUp);
            if (appOutTopWakeup != null) {
                for (Object key : appOutTopWakeup.keySet()) {
                    String appPackage = (String) key;
                    String count = appOutTopWakeup.getString(appPackage);
                    int appCountInMapData;
                    if (mAppOutWakeUpList.containsKey(appPackage)) {
                        appCountInMapData = (Integer) mAppOutWakeUpList.get(appPackage) + Integer.parseInt(count);
                        mAppOutWakeUpList.put(appPackage, appCountInMapData);
                    } else {
                        mAppOutWakeUpList.put(appPackage, Integer.parseInt(count));
                    }
                    updateAppInOutWakeListLocked(appPackage, Integer.parseInt(count));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parse json failed:" + appOutWakeUp);
        }
    }

    /**
     *  解析进程外唤醒“C”（预留）
     * */
    private void parseAppOutWakeupC(String pkgName) {

    }

    /**
     *  更新唤醒数据并排序
     * */
    private void updateAppInOutWakeList(String mpssReply) {
        // In-process counts are parsed first, then out-of-process, then the combined map is
        // re-ranked.
        parseAppInWakeUpListLocked(mpssReply);
        parseAppOutWakeUpListLocked(mpssReply);

        Log.d(TAG, "AppInOutWakeList:");
        Iterator<Map.Entry<String, Integer>> iterator = mAppInOutWakeList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            Log.d(TAG, "app:" + EncryptionUtils.fuzzyString(entry.getKey(), 0) + " ct:" + entry.getValue());
        }
        rankingAppInOutWakeListLocked();
    }

    /**
     *  获取排序后的唤醒数据
     * */
    private void rankingAppInOutWakeListLocked() {
        // Fresh lists each time; references handed out earlier keep the previous ranking.
        mAppNetWakeInfoList = new ArrayList<AppNetWakeInfo>();
        mAppNetwakeListMaps = new ArrayList(mAppInOutWakeList.entrySet());
        // Sorts by count, highest first. List.sort is stable, so equal counts keep the HashMap's
        // iteration order; {a:5, b:4, c:5} puts a and c, in map order, ahead of b.
        mAppNetwakeListMaps.sort(new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                if ((o1.getValue() - o2.getValue()) > 0) {
                    return -1;
                } else if ((o1.getValue() - o2.getValue()) < 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        Log.d(TAG, "App network wake list after sort:");
        for (Map.Entry<String, Integer> node : (List<Map.Entry<String, Integer>>)mAppNetwakeListMaps) {
            Log.d(TAG, "app:" + EncryptionUtils.fuzzyString(node.getKey(), 0) + " ct:" + node.getValue());
            AppNetWakeInfo appNetWakeInfo =
                    new AppNetWakeInfo(node.getKey(), node.getValue());
            mAppNetWakeInfoList.add(appNetWakeInfo);
        }
        // With an empty map the previous top package name is kept.
        if (mAppNetwakeListMaps.size() > 0) {
            mTopAppWakePackageName = ((Map.Entry<String, Integer>)mAppNetwakeListMaps.get(0)).getKey();
        }
        Log.d(TAG, "TopAppWakePackageName:" + mTopAppWakePackageName);
    }

    @Override
    public void startMonitor() {
        synchronized (mLock) {
            // A second call during a running session keeps the data and the cache.
            if (!mMonitoring) {
                mMonitoring = true;
                // Drops the cache of the last session so readFromLocal cannot restore it into this
                // one.
                SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
                mStartMonitorTime = SystemClock.elapsedRealtime();
                clearData();
            }
        }
    }

    /**
     * Replaces the summaries and buffers with new objects instead of clearing them, and empties
     * the wake maps. Callers hold mLock.
     */
    private void clearData() {
        mDisConnectedMpssActivitySimCard0 = new MpssActivityInfo();
        mScreenOffMpssActivitySimCard0 = new MpssActivityInfo();
        mDisConnectedMpssActivitySimCard1 = new MpssActivityInfo();
        mScreenOffMpssActivitySimCard1 = new MpssActivityInfo();
        mDisConnectedMpssActivityBuffers = new ArrayList();
        mScreenOffMpssActivityBuffers = new ArrayList();
        mAppInOutWakeList.clear();
        mAppNetwakeListMaps.clear();
        mAppInWakeUpList.clear();
        mAppOutWakeUpList.clear();
        mIsVpnStateConnected = false;
        mCheckVpnStateCount = 0;
    }

    @Override
    public void stopMonitor() {
        synchronized (mLock) {
            // Only acts for a running session, so repeated calls schedule a single unbind.
            if (mMonitoring) {
                mMonitoring = false;
                mStartMonitorTime = 0;
                // The binding stays up for DEF_UNBIND_DELAY_TIME; an onScreenOff in that window
                // cancels the unbind and reuses the connection.
                scheduleUnBindNhsService(DEF_UNBIND_DELAY_TIME);
                SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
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
    public String getName() {
        return "MpssActivityMonitor";
    }

    @Override
    public MpssActivityMetrics getData() {
        // Always null; metrics are filled through update instead.
        return null;
    }

    @Override
    public void update(Metrics metrics) {
        update((MpssActivityMetrics)metrics);
    }

    public void update(MpssActivityMetrics metrics) {
        synchronized (mLock) {
            // A null metrics object is ignored.
            if (metrics == null) {
                return;
            }
            // Telephony power state is read at call time, not cached like the modem summaries.
            metrics.oplusTelephonyEvents = NetworkUtils.getTelephonyPowerStateReflect(mContext);
            // Fills the same four summaries in the parcel order; the objects themselves are
            // shared, not copied.
            metrics.mpssActivityInfoList = new ArrayList<MpssActivityInfo>();
            metrics.mpssActivityInfoList.add(mScreenOffMpssActivitySimCard0);
            metrics.mpssActivityInfoList.add(mScreenOffMpssActivitySimCard1);
            metrics.mpssActivityInfoList.add(mDisConnectedMpssActivitySimCard0);
            metrics.mpssActivityInfoList.add(mDisConnectedMpssActivitySimCard1);
            // New list so the caller's list is independent of later rankings, though the
            // AppNetWakeInfo elements are shared.
            metrics.appNetWakeInfoList = new ArrayList<AppNetWakeInfo>();
            for (AppNetWakeInfo appNetWakeInfo : (List<AppNetWakeInfo>)mAppNetWakeInfoList) {
                metrics.appNetWakeInfoList.add(appNetWakeInfo);
            }
        }
    }

    private void notifyVpnPowerScene() {
        Intent intent = new Intent(BROADCAST_ACTION_POWER_MONITOR_SCENE);
        intent.putExtra("scene_type", 6);
        // Only holders of POWER_MONITOR_SAFE_PERMISSION receive it; the preference flag below
        // records that the scene was reported.
        mContext.sendBroadcast(intent, POWER_MONITOR_SAFE_PERMISSION);
        SharedPrefHelper.putBoolean(mContext, "VpnPowerScene", true);
    }

    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            // A missing key returns null and the in-memory summaries stay as they are.
            String str = SharedPrefHelper.getString(mContext,
                    KEY_CACHE_DATA, null);
            if (str != null) {
                // Base64 text is decoded and unmarshalled into a Parcel, the reverse of
                // syncToLocal.
                Parcel parcel = ParcelUtils.unmarshall(
                        Base64.decode(str, Base64.DEFAULT));
                readFromParcel(parcel);
                parcel.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }
            // Logs the summaries after the read, whether or not anything was restored.
            dump();
        }
    }

    @Override
    public void syncToLocal() {
        Log.d(TAG, "syncToLocal");
        synchronized (mLock) {
            // A new Parcel is filled, marshalled to bytes, recycled, then stored as Base64 text
            // under KEY_CACHE_DATA; startMonitor and stopMonitor both remove that key.
            Parcel parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA,
                    Base64.encodeToString(bytes, Base64.DEFAULT));
        }
    }

    /**
     * Reads must follow writeToParcel's order exactly. An exception part way through is logged,
     * and fields read before it keep their new values while later ones keep their old values.
     */
    private void readFromParcel(Parcel parcel) {
        try {
            // skip the timestamp written by writeToParcel
            parcel.readLong();
            mScreenOffMpssActivitySimCard0 = MpssActivityInfo.CREATOR.createFromParcel(parcel);
            mScreenOffMpssActivitySimCard1 = MpssActivityInfo.CREATOR.createFromParcel(parcel);
            mDisConnectedMpssActivitySimCard0 = MpssActivityInfo.CREATOR.createFromParcel(parcel);
            mDisConnectedMpssActivitySimCard1 = MpssActivityInfo.CREATOR.createFromParcel(parcel);
            mAppNetWakeInfoList = new ArrayList<AppNetWakeInfo>();
            parcel.readTypedList(mAppNetWakeInfoList, AppNetWakeInfo.CREATOR);
        } catch (Exception e) {
            Log.e(TAG, "readFromParcel failed, " + e.getMessage());
        }
    }

    private void writeToParcel(Parcel parcel, int flags) {
        try {
            // Save time goes first; readFromParcel reads it only to move past it.
            parcel.writeLong(SystemClock.elapsedRealtime());
            mScreenOffMpssActivitySimCard0.writeToParcel(parcel, flags);
            mScreenOffMpssActivitySimCard1.writeToParcel(parcel, flags);
            mDisConnectedMpssActivitySimCard0.writeToParcel(parcel, flags);
            mDisConnectedMpssActivitySimCard1.writeToParcel(parcel, flags);
            // The ranked AppNetWakeInfo list is written last and read last with readTypedList.
            parcel.writeTypedList(mAppNetWakeInfoList);
        } catch (Exception e) {
            Log.e(TAG, "writeToParcel failed, " + e.getMessage());
        }
    }

    /**
     * Writes the same text that dump() logs: the four summaries in parcel order, then each app
     * wake entry.
     */
    @Override
    public void dump(PrintWriter pw) {
        synchronized (mLock) {
            pw.println(TAG);
            StringBuilder result = new StringBuilder();
            result.append(mScreenOffMpssActivitySimCard0.toString());
            result.append("\n");
            result.append(mScreenOffMpssActivitySimCard1.toString());
            result.append("\n");
            result.append(mDisConnectedMpssActivitySimCard0.toString());
            result.append("\n");
            result.append(mDisConnectedMpssActivitySimCard1.toString());
            result.append("\n");
            if (mAppNetWakeInfoList != null) {
                for (AppNetWakeInfo appNetWakeInfo : (List<AppNetWakeInfo>)mAppNetWakeInfoList) {
                    result.append("AppNetWakeInfo:" + appNetWakeInfo);
                    result.append("\n");
                }
            }
            pw.println(result.toString());
            pw.println();
        }
    }

    @Override
    public void dump() {
        synchronized (mLock) {
            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append(mScreenOffMpssActivitySimCard0.toString());
            resultBuilder.append("\n");
            resultBuilder.append(mScreenOffMpssActivitySimCard1.toString());
            resultBuilder.append("\n");
            resultBuilder.append(mDisConnectedMpssActivitySimCard0.toString());
            resultBuilder.append("\n");
            resultBuilder.append(mDisConnectedMpssActivitySimCard1.toString());
            resultBuilder.append("\n");
            if (mAppNetWakeInfoList != null) {
                for (AppNetWakeInfo appNetWakeInfo : (List<AppNetWakeInfo>)mAppNetWakeInfoList) {
                    resultBuilder.append("AppNetWakeInfo:" + appNetWakeInfo);
                    resultBuilder.append("\n");
                }
            }
            Log.d(TAG, resultBuilder.toString());
        }
    }


    /**
     * Runs one second after a start notice and sets the count to two (1 + 1), so replies that
     * follow are parsed for SIM indexes 0 and 1.
     */
    private void checkSimCardCount() {
        mSimCardCount = DEF_SIM_CARD_COUNT + DEF_SIM_CARD_COUNT;
    }
}
