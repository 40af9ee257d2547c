// Stand-in for the device's rpmh HAL service ("vendor.oplus.hardware.rpmh.IRpmh/default"); the
// device provides the real one. It answers with the subsystem sleep states a run last gave it:
//     RpmhService rpmh = new RpmhService();
//     rpmh.setStates(new PowerStateSubsystemSleepState("ADSP", 10, 60000), ...);
//     ShadowServiceManager.addBinderService("vendor.oplus.hardware.rpmh.IRpmh/default", IRpmh.class, rpmh);
package vendor.oplus.hardware.rpmh;

import java.util.ArrayList;
import java.util.List;

public class RpmhService extends IRpmh.Stub {
    private final List<PowerStateSubsystemSleepState> mStates = new ArrayList<>();

    public synchronized void setStates(PowerStateSubsystemSleepState... states) {
        mStates.clear();
        for (PowerStateSubsystemSleepState state : states) {
            mStates.add(new PowerStateSubsystemSleepState(state.name, state.totalTransitions,
                    state.residencyInMsecSinceBoot));
        }
    }

    @Override
    public synchronized int getPowerStateSubsystemSleepStateList(
            List<PowerStateSubsystemSleepState> states) {
        for (PowerStateSubsystemSleepState state : mStates) {
            states.add(new PowerStateSubsystemSleepState(state.name, state.totalTransitions,
                    state.residencyInMsecSinceBoot));
        }
        return 0;
    }
}
