// Stand-in for the vendor rpmh HAL's AIDL interface (vendor.oplus.hardware.rpmh.IRpmh), which the
// powerstats code reaches by reflection under the service name
// "vendor.oplus.hardware.rpmh.IRpmh/default"; the device provides the real service. RpmhService in
// this package answers it.
package vendor.oplus.hardware.rpmh;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IRpmh extends IInterface {

    /** Adds the current sleep state of each subsystem to the list; answers 0 (OK). */
    int getPowerStateSubsystemSleepStateList(List<PowerStateSubsystemSleepState> states)
            throws RemoteException;

    /**
     * Binder side. Only an in-process service is served: asInterface gives the local object; for
     * any other binder it gives null.
     */
    abstract class Stub extends Binder implements IRpmh {
        public static final String DESCRIPTOR = "vendor.oplus.hardware.rpmh.IRpmh";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRpmh asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IRpmh ? (IRpmh) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
