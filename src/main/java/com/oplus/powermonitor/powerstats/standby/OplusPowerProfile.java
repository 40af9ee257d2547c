/*
 * Lazily creates one shared holder of a BaseCurrents instance. updateBaseCurrents copies new
 * values into that same object, so references returned earlier by getBaseCurrents see the change,
 * and a null argument changes nothing.
 */
package com.oplus.powermonitor.powerstats.standby;

public class OplusPowerProfile {

    private BaseCurrents mBaseCurrents = null;

    private static OplusPowerProfile sPowerProfile = null;

    private OplusPowerProfile() {
        mBaseCurrents = new BaseCurrents();
    }

    public synchronized static OplusPowerProfile getInstance() {
        if ( sPowerProfile == null ) {
            sPowerProfile = new OplusPowerProfile();
        }

        return sPowerProfile;
    }

    public BaseCurrents getBaseCurrents() {
        return mBaseCurrents;
    }

    public void updateBaseCurrents(BaseCurrents mBaseCurrents) {
        this.mBaseCurrents.setTo(mBaseCurrents);
    }
}
