/*
 * Holds the standby current figures that StandbyCurrentCalculator.calculate produces, as public
 * doubles, and passes them through a Parcel. writeToParcel writes ten doubles and the Parcel
 * constructor reads them back in the same order, so adding or reordering a field means changing
 * both together. standCurrent is not among the ten, so a copy rebuilt from a parcel has
 * standCurrent 0.
 */
package com.oplus.powermonitor.powerstats.standby;

import android.os.Parcel;
import android.os.Parcelable;

public class StandbyCurrentInfo implements Parcelable {

    public double averageCurrent; // 平均待机电流
    public double averageCurrent1; // 平均待机电流(w/o burst large current)
    public double averageCurrent2; //平均待机电流(w/o burst large current, 基于FCC_DROP的优化计算)
    public double realCurrentWithoutPowerLostKnown; //真实平均待机电流(w/o AOD&Phone&WIFI)
    public double realCurrentWithoutAOD; //真实平均待机电流(w/o AOD)
    public double standCurrent; // 标准待机电流
    public double actualSubSystemExepCurrent;//子系统真实工作电流(APSS)
    public double actualMpssSubSystemExepCurrent;//子系统真实工作电流(MPSS)
    public double powerLostByAod; //AOD耗电
    public double powerLostByTelephone;//通话耗电
    public double powerLostByWifi;//WIFI补电

    /**
     * All fields start at 0: these six explicitly, the rest by Java's default for double fields.
     */
    public StandbyCurrentInfo(){
        this.averageCurrent = 0;
        this.averageCurrent1 = 0;
        this.averageCurrent2 = 0;
        this.realCurrentWithoutPowerLostKnown = 0;
        this.realCurrentWithoutAOD = 0;
        this.standCurrent = 0;
    }

    /**
     * Read order mirrors writeToParcel field for field. Reading out of sequence silently assigns
     * values to the wrong fields.
     */
    protected StandbyCurrentInfo(Parcel in) {
        averageCurrent = in.readDouble();
        averageCurrent1 = in.readDouble();
        averageCurrent2 = in.readDouble();
        realCurrentWithoutPowerLostKnown = in.readDouble();
        realCurrentWithoutAOD = in.readDouble();
        actualSubSystemExepCurrent = in.readDouble();
        actualMpssSubSystemExepCurrent = in.readDouble();
        powerLostByTelephone = in.readDouble();
        powerLostByWifi = in.readDouble();
        powerLostByAod = in.readDouble();
    }

    /**
     * Parcelable requires this static CREATOR. newArray returns an array of null entries.
     */
    public static final Creator<StandbyCurrentInfo> CREATOR = new Creator<StandbyCurrentInfo>() {
        @Override
        public StandbyCurrentInfo createFromParcel(Parcel in) {
            return new StandbyCurrentInfo(in);
        }

        @Override
        public StandbyCurrentInfo[] newArray(int size) {
            return new StandbyCurrentInfo[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("averageCurrent:" + this.averageCurrent).append("\n");
        sb.append("averageCurrent1:" + this.averageCurrent1).append("\n");
        sb.append("realCurrentWithoutPowerLostKnown:" + this.realCurrentWithoutPowerLostKnown).append("\n");
        sb.append("realCurrentWithoutAOD:" + this.realCurrentWithoutAOD).append("\n");
        sb.append("actualSubSystemExepCurrent:" + this.actualSubSystemExepCurrent).append("\n");
        sb.append("actualMpssSubSystemExepCurrent:" + this.actualMpssSubSystemExepCurrent).append("\n");
        sb.append("powerLostByTelephone:" + this.powerLostByTelephone).append("\n");
        sb.append("powerLostByWifi:" + this.powerLostByWifi).append("\n");
        sb.append("powerLostByAod:" + this.powerLostByAod).append("\n");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(averageCurrent);
        parcel.writeDouble(averageCurrent1);
        parcel.writeDouble(averageCurrent2);
        parcel.writeDouble(realCurrentWithoutPowerLostKnown);
        parcel.writeDouble(realCurrentWithoutAOD);
        parcel.writeDouble(actualSubSystemExepCurrent);
        parcel.writeDouble(actualMpssSubSystemExepCurrent);
        parcel.writeDouble(powerLostByTelephone);
        parcel.writeDouble(powerLostByWifi);
        parcel.writeDouble(powerLostByAod);
    }
}
