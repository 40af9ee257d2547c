// Stand-in for the OEM framework's device feature list (com.oplus.content.OplusFeatureConfigManager);
// the device provides the real one. The device declares its features in its own config; here a
// run declares them with enableFeature, and hasFeature answers from that set.
package com.oplus.content;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager sInstance = new OplusFeatureConfigManager();

    private final Set<String> mFeatures = new CopyOnWriteArraySet<>();

    public static OplusFeatureConfigManager getInstance() {
        return sInstance;
    }

    /** Declares a feature of this device. */
    public void enableFeature(String feature) {
        mFeatures.add(feature);
    }

    public boolean hasFeature(String feature) {
        return feature != null && mFeatures.contains(feature);
    }
}
