/*
 * Logs a fallback start with the package name when the device check fails; the options passed in
 * are not read.
 */
package app.lifecycle;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.config.Options;

/**
 * Handles the start where the device check fails.
 */
public class FallbackDispatcher implements Dispatcher {
    private static final String TAG = "FallbackDispatcher";

    @Override
    public void dispatch(@NonNull Context context, @NonNull Options settings) {
        Log.i(TAG, "device not supported, fallback start for " + context.getPackageName());
    }
}
