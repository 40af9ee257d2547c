package com.oplus.powermonitor.powerstats.modem;

import b.a.a.a.c_2;

import java.util.LinkedHashMap;

/**
 * The measurements of modem activity statistics.
 */
public class ModemActivity {

    private static final int PHONE_NUMBER = 2;
    /**
     * Each field names a short JSON key plus its m-prefixed field name as an alternate.
     */
    @c_2(alternate = {"mTimestamp"}, value = "timestamp")
    long mTimestamp;
    @c_2(alternate = {"mDuration"}, value = "duration")
    long mDuration;
    @c_2(alternate = {"mWlanActT"}, value = "wlanActT")
    long mWlanActT;
    @c_2(alternate = {"mInAppWakeupC"}, value = "inAppWakeupC")
    int mInAppWakeupC;
    @c_2(alternate = {"mOutAppWakeupC"}, value = "outAppWakeupC")
    int mOutAppWakeupC;
    @c_2(alternate = {"mAppInTopWakeup"}, value = "appInTopWakeup")
    LinkedHashMap mAppInTopWakeup = new LinkedHashMap();
    @c_2(alternate = {"mAppOutTopWakeup"}, value = "appOutTopWakeup")
    LinkedHashMap mAppOutTopWakeup = new LinkedHashMap();
    /**
     * Per-phone arrays have PHONE_NUMBER slots, indexed by phone. For example, cellUpdateC [8,0]
     * means 8 on the first phone and 0 on the second. The array references are final, so only
     * their contents change.
     */
    @c_2(alternate = {"mIRatC"}, value = "iRatC")
    final int[] mIRatC = new int[PHONE_NUMBER];
    @c_2(alternate = {"mCellUpdateC"}, value = "cellUpdateC")
    final int[] mCellUpdateC = new int[PHONE_NUMBER];
    @c_2(alternate = {"mRrcC"}, value = "rrcC")
    final int[] mRrcC = new int[PHONE_NUMBER];
    @c_2(alternate = {"mRrcT"}, value = "rrcT")
    final long[] mRrcT = new long[PHONE_NUMBER];
    @c_2(alternate = {"mNoRegT"}, value = "noRegT")
    final long[] mNoRegT = new long[PHONE_NUMBER];
    @c_2(alternate = {"mSearchT"}, value = "searchT")
    final long[] mSearchT = new long[PHONE_NUMBER];
    @c_2(alternate = {"mSigGrid0T"}, value = "sigGrid0T")
    final long[] mSigGrid0T = new long[PHONE_NUMBER];
}
