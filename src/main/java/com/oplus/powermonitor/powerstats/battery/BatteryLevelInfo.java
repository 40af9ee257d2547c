/*
 * Captures one battery reading. update fills the platform fields from a battery broadcast, and
 * fills the oplus fields from BatteryHidlUtils or derives them from the platform values when that
 * source is unavailable. diff subtracts another reading from this one for the counters that change
 * and keeps the rest of this reading; setTo copies every field. writeToParcel and the Parcel
 * constructor share one field order, which BatteryInfoCollector.getSaveBatteryInfo relies on when
 * it reads stored text.
 */
package com.oplus.powermonitor.powerstats.battery;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.tools.BatteryHidlUtils;

import java.util.ArrayList;

/**
 * 电池电量和状态信息
 */

public class BatteryLevelInfo implements Parcelable {
    public static final String TAG = BatteryLevelInfo.class.getSimpleName();
    public long time;//时间戳

    //BatteryMananger相关
    public int seq;//序号
    public int status;//电池状态
    public int level;//等级:0-scale,和BatteryManager:EXTRA_LEVEL 电池等级相同,0%-100%
    public int temperature;//温度 原始数值是放大10倍
    public int chargeCounter;//电量uAh
    public int plugged;//充电类型
    public int voltage;//电压
    public int health;//健康值
    public boolean present;//是否存在
    public String technology;//电池类型
    public int scale;//电池满值 一般为100

    //oplus 相关
    public int oplusBatteryLevel; //0-100
    public int oplusBatteryRm;//剩余电量 mAh
    public int oplusBatteryFcc; //不可用时为-1

    public BatteryLevelInfo() {
    }

    /**
     * Reads fields in exactly writeToParcel's order. present comes back from a byte, where nonzero
     * means true.
     */
    protected BatteryLevelInfo(Parcel in) {
        time = in.readLong();
        seq = in.readInt();
        status = in.readInt();
        level = in.readInt();
        temperature = in.readInt();
        chargeCounter = in.readInt();
        plugged = in.readInt();
        voltage = in.readInt();
        health = in.readInt();
        present = in.readByte() != 0;
        technology = in.readString();
        scale = in.readInt();

        oplusBatteryLevel = in.readInt();
        oplusBatteryRm = in.readInt();
        oplusBatteryFcc = in.readInt();
    }

    /**
     * Starts from a full copy of this reading, so time, seq, status, plugged, health, present,
     * technology and scale stay as this one's. Only the charge counter, levels, temperature,
     * voltage and oplus values become this minus other, and other must be non-null. For example,
     * 3,800,000 minus 4,000,000 gives -200,000, so later.diff(earlier) shows a drain as negative.
     */
    public BatteryLevelInfo diff(BatteryLevelInfo other) {
        BatteryLevelInfo batteryLevelInfo = new BatteryLevelInfo();
        batteryLevelInfo.setTo(this);
        batteryLevelInfo.chargeCounter = this.chargeCounter - other.chargeCounter;
        batteryLevelInfo.level = this.level - other.level;
        batteryLevelInfo.temperature = this.temperature - other.temperature;
        batteryLevelInfo.voltage = this.voltage - other.voltage;

        batteryLevelInfo.oplusBatteryLevel = this.oplusBatteryLevel - other.oplusBatteryLevel;
        batteryLevelInfo.oplusBatteryRm = this.oplusBatteryRm - other.oplusBatteryRm;
        // When neither reading had an fcc source, both values are -1 and the difference is 0.
        batteryLevelInfo.oplusBatteryFcc = this.oplusBatteryFcc - other.oplusBatteryFcc;
        return batteryLevelInfo;
    }

    /**
     * Copies every field, sharing the technology string reference.
     */
    public void setTo(BatteryLevelInfo other) {
        this.time = other.time;
        this.seq = other.seq;
        this.status = other.status;
        this.level = other.level;
        this.temperature = other.temperature;
        this.chargeCounter = other.chargeCounter;
        this.plugged = other.plugged;
        this.voltage = other.voltage;
        this.health = other.health;
        this.present = other.present;
        this.technology = other.technology;
        this.scale = other.scale;

        this.oplusBatteryRm = other.oplusBatteryRm;
        this.oplusBatteryLevel = other.oplusBatteryLevel;
        this.oplusBatteryFcc = other.oplusBatteryFcc;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ");

        builder.append("time:" + DateTimeUtils.formatLocalDateTime(time) + ", ");
        builder.append("seq:" + seq + ", ");
        builder.append("status:" + status + ", ");
        builder.append("ui_level:" + level + ", ");
        builder.append("temperature:" + temperature + ", ");
        builder.append("chargeCounter:" + chargeCounter + ", ");
        builder.append("plugged:" + plugged + ", ");
        builder.append("voltage:" + voltage + ", ");
        builder.append("health:" + health + ", ");
        builder.append("present:" + present + ", ");
        builder.append("technology:" + technology + ", ");
        builder.append("scale:" + scale + ", ");

        builder.append("op_level:" + oplusBatteryLevel + ", ");
        builder.append("op_rm:" + oplusBatteryRm + ", ");
        builder.append("op_fcc:" + oplusBatteryFcc);

        builder.append(" }");
        return builder.toString();
    }

    /**
     * time is stamped on every call, whatever the action. ACTION_BATTERY_LEVEL_CHANGED takes
     * values from the first Bundle of EXTRA_EVENTS, where missing keys read as 0 (null for
     * technology). ACTION_BATTERY_CHANGED reads intent extras that default to -1 and false. Any
     * other action, or an empty or null events list, leaves the platform fields unchanged, and
     * only the oplus values are refreshed.
     */
    public void update(Intent intent) {
        time = System.currentTimeMillis();
        if (Intent.ACTION_BATTERY_LEVEL_CHANGED.equals(intent.getAction())) {
            final ArrayList<Bundle> events = intent.getParcelableArrayListExtra(BatteryManager.EXTRA_EVENTS);
            if (events != null && events.size() > 0) {
                final Bundle bundle = events.get(0);
                seq = bundle.getInt(BatteryManager.EXTRA_SEQUENCE);
                status = bundle.getInt(BatteryManager.EXTRA_STATUS);
                level = bundle.getInt(BatteryManager.EXTRA_LEVEL);
                temperature = bundle.getInt(BatteryManager.EXTRA_TEMPERATURE);
                chargeCounter = bundle.getInt(BatteryManager.EXTRA_CHARGE_COUNTER);
                plugged = bundle.getInt(BatteryManager.EXTRA_PLUGGED);
                voltage = bundle.getInt(BatteryManager.EXTRA_VOLTAGE);
                health = bundle.getInt(BatteryManager.EXTRA_HEALTH);
                present = bundle.getBoolean(BatteryManager.EXTRA_PRESENT);
                technology = bundle.getString(BatteryManager.EXTRA_TECHNOLOGY);
                scale = bundle.getInt(BatteryManager.EXTRA_SCALE);
            }
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            seq = intent.getIntExtra(BatteryManager.EXTRA_SEQUENCE, -1);
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            chargeCounter = intent.getIntExtra(BatteryManager.EXTRA_CHARGE_COUNTER, -1);
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        //oplus的电池信息
        if (BatteryHidlUtils.isAvailable()) {
            oplusBatteryRm = BatteryHidlUtils.getBatteryRm();
            oplusBatteryFcc = BatteryHidlUtils.getBatteryFcc();
            oplusBatteryLevel = BatteryHidlUtils.getBatteryLevel();
        } else {
            // The fallback runs after the branch above, so it uses whatever chargeCounter is held,
            // which is 0 on a fresh object. 3,456,789 becomes 3456 mAh by integer division, and -1
            // marks fcc as unavailable.
            oplusBatteryRm = chargeCounter / 1000;
            oplusBatteryLevel = level;
            oplusBatteryFcc = -1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the layout for parcels and stored text. Reordering it breaks the Parcel
     * constructor and any text already stored in this layout.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(time);
        parcel.writeInt(seq);
        parcel.writeInt(status);
        parcel.writeInt(level);
        parcel.writeInt(temperature);
        parcel.writeInt(chargeCounter);
        parcel.writeInt(plugged);
        parcel.writeInt(voltage);
        parcel.writeInt(health);
        parcel.writeByte((byte) (present ? 1 : 0));
        parcel.writeString(technology);
        parcel.writeInt(scale);

        parcel.writeInt(oplusBatteryLevel);
        parcel.writeInt(oplusBatteryRm);
        parcel.writeInt(oplusBatteryFcc);
    }

    /**
     * Used to read the history list in BatteryInfoMetrics and by getSaveBatteryInfo, both going
     * through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<BatteryLevelInfo> CREATOR = new Parcelable.Creator<BatteryLevelInfo>() {
        @Override
        public BatteryLevelInfo createFromParcel(Parcel in) {
            return new BatteryLevelInfo(in);
        }

        @Override
        public BatteryLevelInfo[] newArray(int size) {
            return new BatteryLevelInfo[size];
        }
    };
}
