/*
 * Tracks one uid's traffic as a short list of TrafficStatRecord segments built from the cumulative
 * counters that android.net.TrafficStats reports, and keeps running totals split by Wi-Fi and
 * mobile. updateTrafficData drives each step: recordData reads the counters and asks the latest
 * record for the change since it, updateTrafficSummary adds that change to the totals, and the
 * list is then trimmed. Passing true closes the current record and opens a new one at the present
 * reading with the given network type, so traffic is attributed to the type of the record it was
 * measured against. The Parcel methods write and read the totals and records in matching order.
 */
package com.oplus.powermonitor.powerstats.traffic;

import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;

class TrafficStatHistory {

    public int uid;

    //这里的累积是从启动开始启的累积
    public long totalRxBytes;
    public long totalTxBytes;
    public long totalRxPackets;
    public long totalTxPackets;

    public long totalBytes;
    public long totalPackets;
    public long totalWifiBytes;
    public long totalMobileBytes;

    /**
     * When the list reaches ten, the oldest five are dropped, so after every update it holds fewer
     * than ten records.
     */
    private static final int MAX_HOSTORY_TRAFFIC_RECOREDS_SIZE = 10;

    private ArrayList mTrafficStatRecords = new ArrayList<TrafficStatRecord>();

    public TrafficStatHistory(int uid) {
        this.uid = uid;
    }

    //：添加新的历史记录；
    private void addNewRecord(long rxBytes, long rxPackets,long txBytes,long txPackets,int NetType,int totalTime) {
        if(mTrafficStatRecords != null) {
            TrafficStatRecord trafficRecord = new TrafficStatRecord(rxBytes,rxPackets,txBytes,txPackets,NetType,totalTime);
            mTrafficStatRecords.add(trafficRecord);
        }
    }

    //检查当前历史记录元素是否已达到最大值；
    private void checkHistoryRecordSizeFulled() {
        //记录数达到上限时，删除最早的一半记录
        if((mTrafficStatRecords != null) && (mTrafficStatRecords.size() >= MAX_HOSTORY_TRAFFIC_RECOREDS_SIZE)){
            Log.d("TrafficMonitor3", "FULL SIZED");
            for(int i = 0; i < (MAX_HOSTORY_TRAFFIC_RECOREDS_SIZE/2); i++) {
                mTrafficStatRecords.remove(0);
            }
        }
    }

    /**
     * On an empty list, seeds a record with the current reading and measures against it, so the
     * first call's baseline equals the present counters; otherwise measures against the last
     * record. Either way the returned delta carries the stored record's network type, not the
     * netType argument, which only goes to a newly added record.
     */
    private TrafficStatRecord recordData(boolean recordDirectly,int netType,int totalTime) {
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        long rxPackets = TrafficStats.getUidRxPackets(uid);
        long txBytes = TrafficStats.getUidTxBytes(uid);
        long txPackets = TrafficStats.getUidTxPackets(uid);
        TrafficStatRecord out = new TrafficStatRecord();

        // This value survives only when the list is null, in which case a blank record with this
        // network type is returned.
        out.netType = netType;

        //第一次需要添加进来
        if (mTrafficStatRecords != null) {
            if(mTrafficStatRecords.size() == 0) {
                addNewRecord(rxBytes,rxPackets,txBytes,txPackets, netType, totalTime);

                TrafficStatRecord trafficRecord = (TrafficStatRecord)( mTrafficStatRecords.get(0) );
                if(trafficRecord != null)  {
                    //返回此次记录与上次记录的差值记录
                    out = trafficRecord.recordData(rxBytes, rxPackets, txBytes, txPackets, totalTime);
                    out.netType = trafficRecord.netType;
                }
            } else {
                //已有记录时，以最后一条记录计算差值
                int recordSize = mTrafficStatRecords.size();
                if(recordSize > 0) {
                    TrafficStatRecord trafficRecord = (TrafficStatRecord) (mTrafficStatRecords.get(recordSize - 1));
                    //返回此次记录与上次记录的差值记录
                    out = trafficRecord.recordData(rxBytes, rxPackets, txBytes, txPackets, totalTime);
                    out.netType = trafficRecord.netType;
                    //结束上一条记录的统计，并新增一条记录
                    if (recordDirectly) {
                        trafficRecord.endRecord(totalTime);
                        addNewRecord(rxBytes,rxPackets,txBytes,txPackets, netType, totalTime);
                    }
                }
            }
        }
        return out;
    }

    //更新总的累加流量总数
    private void updateTrafficSummary(TrafficStatRecord TrafficData) {
        //累加流量存在未被有效初始化的情况
        if(TrafficData != null) {
            totalRxBytes += TrafficData.rxBytes;
            totalTxBytes += TrafficData.txBytes;

            totalRxPackets += TrafficData.rxPackets;
            totalTxPackets += TrafficData.txPackets;

            totalBytes = totalRxBytes + totalTxBytes;
            totalPackets = totalRxPackets + totalTxPackets;

            if(TrafficData.netType == ConnectivityManager.TYPE_WIFI) {
                totalWifiBytes += TrafficData.rxBytes + TrafficData.txBytes;
            } else if(TrafficData.netType == ConnectivityManager.TYPE_MOBILE) {
                totalMobileBytes += TrafficData.rxBytes + TrafficData.txBytes;
            }
        }
    }


    /**
     * Keeps uid; with the list emptied, the next update reseeds from the current counters.
     */
    public void clear() {
        totalWifiBytes = 0;
        totalMobileBytes = 0;

        totalRxBytes = 0;
        totalTxBytes = 0;
        totalRxPackets = 0;
        totalTxPackets = 0;

        totalBytes = 0;//统计所有的流量
        totalPackets = 0; //统计流量包的个数

        if(mTrafficStatRecords != null) {
            mTrafficStatRecords.clear();
        }
    }
    public void dumpHistory() {
        for (Object trafficStatRecord : mTrafficStatRecords) {
            TrafficStatRecord trafficRecord = (TrafficStatRecord) trafficStatRecord;
            Log.d("TrafficMonitor3", trafficRecord.toString());
        }
    }

    public int getHistoryRecordSize() {
        if(mTrafficStatRecords != null) {
            return mTrafficStatRecords.size();
        }

        return 0;
    }

    /**
     * Returns the live list, so changes made by the caller affect this history.
     */
    public ArrayList getTrafficStatRecords() {
        return this.mTrafficStatRecords;
    }

    /**
     * Mirrors writeToParcel; with a record count of zero the existing list is left as it was
     * rather than emptied.
     */
    public void readFromParcel(Parcel in) {
        uid = in.readInt();
        totalRxBytes = in.readLong();
        totalTxBytes = in.readLong();
        totalRxPackets = in.readLong();
        totalTxPackets = in.readLong();

        totalBytes = in.readLong();
        totalPackets = in.readLong();

        totalWifiBytes = in.readLong();
        totalMobileBytes = in.readLong();

        int trafficRecordSize = in.readInt();
        if(trafficRecordSize > 0) {
            mTrafficStatRecords = new ArrayList<TrafficStatRecord>();

            TrafficStatRecord trafficStatRecord;
            for(int i = 0; i < trafficRecordSize; i++) {
                trafficStatRecord = (TrafficStatRecord)TrafficStatRecord.CREATOR.createFromParcel(in);
                mTrafficStatRecords.add(trafficStatRecord);
            }
        }
    }
    /**
     * Trimming runs after the new record is added, so the list can briefly reach ten before being
     * cut back.
     */
    public void updateTrafficData(boolean updateState, int netType, int totalTime) {
        TrafficStatRecord trafficStatRecord = recordData(updateState, netType, totalTime);

        updateTrafficSummary(trafficStatRecord);
        checkHistoryRecordSizeFulled();
    }
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeLong(totalRxBytes);
        dest.writeLong(totalTxBytes);
        dest.writeLong(totalRxPackets);
        dest.writeLong(totalTxPackets);

        dest.writeLong(totalBytes);
        dest.writeLong(totalPackets);

        dest.writeLong(totalWifiBytes);
        dest.writeLong(totalMobileBytes);

        int trafficRecordSize = mTrafficStatRecords.size();
        dest.writeInt(trafficRecordSize);

        if(trafficRecordSize > 0) {
            for (Object trafficStatRecord : mTrafficStatRecords) {
                ((TrafficStatRecord) trafficStatRecord).writeToParcel(dest,flags);
            }
        }
    }

}
