// Stand-in for the device's "power_monitor" binder interface as the powerstats code sees it
// (power.monitor.service.IPowerMonitor); the device provides the real service. The same service
// is also reached through remote.power.monitor.IPowerMonitor; PowerMonitorService in this
// package answers both.
package power.monitor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.oplus.app.KernelWakeLockInfo;
import com.oplus.app.KernelWakeupInfo;
import com.oplus.app.OplusAlarmInfo;
import com.oplus.app.OplusWakeLockInfo;
import com.oplus.app.SuspendInfo;

import java.util.List;

public interface IPowerMonitor extends IInterface {

    SuspendInfo getSuspendStats() throws RemoteException;

    KernelWakeLockInfo[] getWakeLockStats() throws RemoteException;

    KernelWakeupInfo[] getWakeupStats() throws RemoteException;

    /** Alarms that woke the device between the two elapsed-realtime times (ms). */
    List<OplusAlarmInfo> getAlarmWakeUpInfo(long startTime, long endTime) throws RemoteException;

    /** App wakelock holds that overlap the two elapsed-realtime times (ms). */
    List<OplusWakeLockInfo> getWakeLockInfo(long startTime, long endTime) throws RemoteException;

    /**
     * Binder side. Only an in-process service is served: asInterface gives the local object
     * (queryLocalInterface); for any other binder it gives null, which callers treat as "service
     * unavailable".
     */
    abstract class Stub extends Binder implements IPowerMonitor {
        public static final String DESCRIPTOR = "power.monitor.service.IPowerMonitor";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPowerMonitor asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPowerMonitor) {
                return (IPowerMonitor) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
