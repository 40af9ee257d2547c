/*
 * Holds a set of tunable double values as public fields: a base value, several deltas, target and
 * ignore figures, and a three-element light array, each with a default. setTo copies another
 * instance's values into this one in place. toString renders each value on a labeled line for
 * output.
 */
package com.oplus.powermonitor.powerstats.standby;

public class BaseCurrents {
    public double mBaseCurrent = 6.5;

    public double mNoSimCardDelta = 2.5;
    public double mSingleSimCardDelta = 3.5;
    public double mDoubleSimCardDelta = 5.5;
    public double mWifiDelta = 5.74;
    public double mNetworkDelta = 5.0;
    public double mBluetoothDelta = 1.64;
    public double mWifiBluetoothDelta = 7.4;

    public double mFloatDelta = 5.0;
    public double mAodFloateDelta = 13.0;

    public double mCommonDiffDelta = 2.0;

    public double mTargetCurrent = 16.6;
    public double mIgnoreThreshold = 21.6;

    public double mFlashLightOnDelta = 130;
    public double mAodOnDelta = 55;

    /**
     * Has three elements by default; setTo copies into this array rather than taking the source's,
     * so two instances never share it.
     */
    public double[] mLightPowerBase = {3.5, 3.5, 3.5};

    /**
     * A null source leaves everything unchanged. Scalars are copied unconditionally, but the light
     * array is copied element by element only when the lengths match: a source with a 2-element
     * array leaves all three current light values in place while every scalar still updates.
     */
    public void setTo(BaseCurrents source) {
        if ( source == null ) {
            return;
        }

        this.mBaseCurrent = source.mBaseCurrent;
        this.mNoSimCardDelta = source.mNoSimCardDelta;
        this.mSingleSimCardDelta = source.mSingleSimCardDelta;
        this.mDoubleSimCardDelta = source.mDoubleSimCardDelta;
        this.mWifiDelta = source.mWifiDelta;
        this.mNetworkDelta = source.mNetworkDelta;
        this.mBluetoothDelta = source.mBluetoothDelta;
        this.mWifiBluetoothDelta = source.mWifiBluetoothDelta;
        this.mFloatDelta = source.mFloatDelta;
        this.mAodFloateDelta = source.mAodFloateDelta;

        this.mCommonDiffDelta = source.mCommonDiffDelta;
        this.mTargetCurrent = source.mTargetCurrent;
        this.mIgnoreThreshold = source.mIgnoreThreshold;
        this.mFlashLightOnDelta = source.mFlashLightOnDelta;

        this.mAodOnDelta = source.mAodOnDelta;
        // Comparing the lengths first keeps the copy loop from reading or writing past either
        // array.
        int thisLen = mLightPowerBase.length;
        int sourceLen = source.mLightPowerBase.length;
        if ( thisLen == sourceLen ) {
            for (int i = 0; i < thisLen; i++) {
                this.mLightPowerBase[i] = source.mLightPowerBase[i];
            }

        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BaseCurrent:         " + mBaseCurrent + "\n");
        builder.append("NoSimCardDelta:      " + mNoSimCardDelta + "\n");
        builder.append("SingleSimCardDelta:  " + mSingleSimCardDelta + "\n");
        builder.append("DoubleSimCardDelta:  " + mDoubleSimCardDelta + "\n");
        builder.append("WifiDelta:           " + mWifiDelta + "\n");
        builder.append("NetworkDelta:        " + mNetworkDelta + "\n");
        builder.append("BluetoothDelta:      " + mBluetoothDelta + "\n");
        builder.append("WifiBluetoothDelta:  " + mWifiBluetoothDelta + "\n");
        builder.append("FloatDelta:          " + mFloatDelta + "\n");
        builder.append("AodFloateDelta:      " + mAodFloateDelta + "\n");
        builder.append("CommonDiffDelta:     " + mCommonDiffDelta + "\n");
        builder.append("TargetCurrent:       " + mTargetCurrent + "\n");
        builder.append("IgnoreThreshold:     " + mIgnoreThreshold + "\n");
        builder.append("FlashLightOnDelta:   " + mFlashLightOnDelta + "\n");
        builder.append("AodOnDelta:          " + mAodOnDelta + "\n");
        // Each light value is followed by a space and there is no final newline; an empty array
        // omits the LightPowerBase label entirely.
        int len = mLightPowerBase.length;
        if ( len > 0 ) {
            builder.append("LightPowerBase:");
            for (int i = 0; i < len; i++) {
                builder.append(mLightPowerBase[i] + " ");
            }
        }
        return builder.toString();
    }
}
