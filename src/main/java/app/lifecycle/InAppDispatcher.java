package app.lifecycle;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.config.Options;

/**
 * Handles the start inside the app, on a supported device.
 */
public class InAppDispatcher implements Dispatcher {
    private static final String TAG = "InAppDispatcher";

    @Override
    public void dispatch(@NonNull Context context, @NonNull Options settings) {
        Log.i(TAG, "start handled in app for " + context.getPackageName());
    }
}
