/*
 * Plain data record that Gson fills from JSON and writes back to it. Each field's SerializedName
 * makes the short key the one written on output, and also accepts the m-prefixed name on input.
 * Every array field is sized by PHONE_NUMBER.
 */
package com.oplus.powermonitor.powerstats.modem;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

/**
 * The measurements of modem activity statistics.
 */
public class ModemActivity {

    /**
     * Gives every array field two slots, matching TEST_JSON values such as "cellUpdateC":[8,0].
     */
    private static final int PHONE_NUMBER = 2;
    @SerializedName(alternate = {"mTimestamp"}, value = "timestamp")
    long mTimestamp;
    @SerializedName(alternate = {"mDuration"}, value = "duration")
    long mDuration;
    @SerializedName(alternate = {"mWlanActT"}, value = "wlanActT")
    long mWlanActT;
    @SerializedName(alternate = {"mInAppWakeupC"}, value = "inAppWakeupC")
    int mInAppWakeupC;
    @SerializedName(alternate = {"mOutAppWakeupC"}, value = "outAppWakeupC")
    int mOutAppWakeupC;
    /**
     * A raw LinkedHashMap keeps the JSON key order, so in TEST_JSON "me.ele" stays first. Because
     * the map has no declared value type, Gson reads the counts as its default untyped numbers.
     */
    @SerializedName(alternate = {"mAppInTopWakeup"}, value = "appInTopWakeup")
    LinkedHashMap mAppInTopWakeup = new LinkedHashMap();
    @SerializedName(alternate = {"mAppOutTopWakeup"}, value = "appOutTopWakeup")
    LinkedHashMap mAppOutTopWakeup = new LinkedHashMap();
    @SerializedName(alternate = {"mIRatC"}, value = "iRatC")
    final int[] mIRatC = new int[PHONE_NUMBER];
    @SerializedName(alternate = {"mCellUpdateC"}, value = "cellUpdateC")
    final int[] mCellUpdateC = new int[PHONE_NUMBER];
    @SerializedName(alternate = {"mRrcC"}, value = "rrcC")
    final int[] mRrcC = new int[PHONE_NUMBER];
    @SerializedName(alternate = {"mRrcT"}, value = "rrcT")
    final long[] mRrcT = new long[PHONE_NUMBER];
    @SerializedName(alternate = {"mNoRegT"}, value = "noRegT")
    final long[] mNoRegT = new long[PHONE_NUMBER];
    @SerializedName(alternate = {"mSearchT"}, value = "searchT")
    final long[] mSearchT = new long[PHONE_NUMBER];
    @SerializedName(alternate = {"mSigGrid0T"}, value = "sigGrid0T")
    final long[] mSigGrid0T = new long[PHONE_NUMBER];
}
