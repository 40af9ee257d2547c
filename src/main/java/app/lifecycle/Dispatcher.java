/*
 * Contract for handing a context and options to a dispatch target, which Router implements.
 */
package app.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.Options;

public interface Dispatcher {

    void dispatch(@NonNull Context context, @NonNull Options settings);

}
