package com.oplus.powermonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.content.ServiceConnection;
import android.os.Looper;

import com.oplus.powermonitor.oidt.OidtService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part in the app's start under Robolectric, which has already created the
 * manifest's Application: it gives the battery's sticky state, runs the service the app binds and hands the app its binder, sends
 * BOOT_COMPLETED to the manifest's receivers, and runs every service they start.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Boots the app; returns the services that were run, in the order they started. */
    public static List<Service> boot() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new ArrayList<>();
        // A device always has the battery's sticky state; a test may have given its own.
        if (app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        }
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection instanceof OidtServiceConnection) {
                // Robolectric records a bind as a start too: take the bind's intent off that list,
                // so that the bound service runs once.
                Intent intent = shadowOf(app).getNextStartedService();
                OidtService service = Robolectric.buildService(OidtService.class, intent).create().get();
                connection.onServiceConnected(new ComponentName(app, OidtService.class), service.onBind(intent));
                services.add(service);
            }
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        services.addAll(runStartedServices());
        return services;
    }

    /** Creates and starts each service the app asked for, until none is left. */
    public static List<Service> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, intent).create()
                        .startCommand(0, services.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError("no service " + intent.getComponent(), e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return services;
    }
}
