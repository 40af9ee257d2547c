/*
 * Shared Dispatcher that forwards each dispatch call to a delegate chosen on first use. The
 * delegate is InAppDispatcher when DeviceCheck supports the first context, otherwise
 * FallbackDispatcher. Later calls reuse it whatever context they pass.
 */
package app.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.Options;

import app.device.DeviceCheck;

public class Router implements Dispatcher {

    private Dispatcher delegate;

    private Router() {

    }

    public static Router getInstance() {
        return InstanceHolder.instance;
    }

    // Picks the dispatcher once, on first use, from the device check.
    private void initDelegate(Context context) {
        if (delegate != null) {
            return;
        }
        delegate = DeviceCheck.isSupported(context) ? new InAppDispatcher() : new FallbackDispatcher();
    }

    @Override
    public void dispatch(@NonNull Context context, @NonNull Options options) {
        // Must run before the delegate call, because delegate stays null until the first dispatch.
        initDelegate(context);
        delegate.dispatch(context, options);
    }


    private static class InstanceHolder {
        private static Router instance = new Router();
    }

}
