// Stand-in for the vendor rpmh HAL's parcelable (vendor.oplus.hardware.rpmh.PowerStateSubsystemSleepState):
// one subsystem's sleep residency and transition count since boot, as IRpmh reports them.
package vendor.oplus.hardware.rpmh;

public class PowerStateSubsystemSleepState {
    public String name;
    public long totalTransitions;
    public long residencyInMsecSinceBoot;

    public PowerStateSubsystemSleepState() {
    }

    public PowerStateSubsystemSleepState(String name, long totalTransitions,
            long residencyInMsecSinceBoot) {
        this.name = name;
        this.totalTransitions = totalTransitions;
        this.residencyInMsecSinceBoot = residencyInMsecSinceBoot;
    }

    @Override
    public String toString() {
        return "{ name:" + name + ", transitions:" + totalTransitions + ", residency:"
                + residencyInMsecSinceBoot + " }";
    }
}
