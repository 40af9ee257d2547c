/*
 * Lazily creates one shared instance that looks up the power_monitor binder service a single time
 * and forwards calls for wakeup, wakelock and alarm statistics to it. If the lookup found nothing,
 * every forwarding call returns null for the life of the process, because the binder is not
 * fetched again. Remote failures are swallowed and also reported as null. The two
 * FromSystemSuspend methods turn the array results into lists that are never null.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import power.monitor.service.IPowerMonitor;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.app.KernelWakeupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the power_monitor system service
 */

public class SystemPowerMonitorWrapper {
    private static final String TAG = "OplusPowerMonitor";
    private static final String OPLUS_POWER_MONITOR_SERVICE = "power_monitor";
    /**
     * Stays null when the service was not registered at construction time, and nothing refreshes
     * it afterwards.
     */
    private IPowerMonitor mOplusPowerMonitor = null;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile  SystemPowerMonitorWrapper sInstance;

    public static SystemPowerMonitorWrapper getInstance(){
        // The first check skips the lock once the instance exists; the second one, inside the
        // lock, stops two racing threads from each creating an instance.
        if(sInstance==null){
            synchronized(SystemPowerMonitorWrapper.class){
                if(sInstance==null){
                    sInstance = new SystemPowerMonitorWrapper();
                }
            }
        }
        return sInstance;
    }
    private SystemPowerMonitorWrapper(){
        // ServiceManager.getService returns null when no service has that name, and asInterface
        // then yields null.
        mOplusPowerMonitor =
                IPowerMonitor.Stub.asInterface(ServiceManager.getService(OPLUS_POWER_MONITOR_SERVICE));
    }

    public KernelWakeupInfo[] getWakeupStats(){
        if(mOplusPowerMonitor!=null) {
            try {
                return mOplusPowerMonitor.getWakeupStats();
            }
            catch (RemoteException remoteException){
                return null;
            }
        }
        return null;
    }

    public KernelWakeLockInfo[] getWakeLockStats(){
        if(mOplusPowerMonitor!=null) {
            try {
                return mOplusPowerMonitor.getWakeLockStats();
            }
            catch (RemoteException remoteException){
                return null;
            }
        }
        return null;
    }

    /**
     * startTime and endTime are passed to the service unchanged. A RemoteException falls through
     * to the null return below.
     */
    public List getAlarmWakeUpInfo(long startTime, long endTime)
    {
        if (mOplusPowerMonitor != null)
        {
            try
            {
                return mOplusPowerMonitor.getAlarmWakeUpInfo(startTime, endTime);
            }
            catch (RemoteException remoteException) {}
        }
        return null;
    }

    public List getWakeLockInfo(long startTime, long endTime)
    {
        if (mOplusPowerMonitor != null)
        {
            try
            {
                return mOplusPowerMonitor.getWakeLockInfo(startTime, endTime);
            }
            catch (RemoteException remoteException) {}
        }
        return null;
    }


    /**
     * Returns an empty list both when the service is missing and when it reports nothing, so
     * callers cannot tell these cases apart.
     */
    public List getWakeupStatsFromSystemSuspend(){
        Log.d(TAG,"getWakeupStatsFromSystemSuspend");
        List arrayList = new ArrayList(); 
        KernelWakeupInfo[] arrayOfKernelWakeupInfo = getWakeupStats();
        if (null != arrayOfKernelWakeupInfo && arrayOfKernelWakeupInfo.length > 0) {
            for (KernelWakeupInfo kernelWakeupInfo : arrayOfKernelWakeupInfo) {
                arrayList.add(kernelWakeupInfo); 
            } 
        } 
        return arrayList;
    }

    /**
     * Same conversion as above for wakelock stats: a null or empty array gives an empty list.
     */
    public List getWakeLockStatsFromSystemSuspend(){
        Log.d(TAG,"getWakeLockStatsFromSystemSuspend");
        List arrayList = new ArrayList();
        KernelWakeLockInfo[] arrayOfKernelWakeupInfo = getWakeLockStats();
        if (null != arrayOfKernelWakeupInfo && arrayOfKernelWakeupInfo.length > 0) {
            for (KernelWakeLockInfo kernelWakeLockInfo : arrayOfKernelWakeupInfo) {
                arrayList.add(kernelWakeLockInfo);
            }
        }
        return arrayList;
    }

}
