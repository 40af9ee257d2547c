/*
 * Starts the app flow by passing the context and settings straight to the shared Router's
 * dispatch.
 */
package app.launch;

import android.content.Context;

import app.lifecycle.Router;

import app.config.Settings2;

public class Bootstrap extends BaseLauncher {

    public static void start(Context context, Settings2 settings) {
        Router.getInstance().dispatch(context, settings);
    }
}
