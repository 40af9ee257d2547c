package com.oplus.powermonitor;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's ServiceManager drops what ServiceManager.addService is given. With this shadow
 * (@Config(shadows = ShadowAddedServices.class)) a binder a test adds is what checkService and
 * getService find under its name, as on a device; other names are looked up as before.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowAddedServices extends ShadowServiceManager {
    private static final Map<String, IBinder> sAdded = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sAdded.put(name, service);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder service = sAdded.get(name);
        return service != null ? service : ShadowServiceManager.checkService(name);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = sAdded.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    /** Forgets the added binders; call it after each test that added one. */
    public static void clear() {
        sAdded.clear();
    }
}
