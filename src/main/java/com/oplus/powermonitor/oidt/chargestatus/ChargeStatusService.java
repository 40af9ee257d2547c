/*
 * Watches a kernel event directory for finished "complete.txt" files and hands each one to a
 * KernelDataStampRunnable. onCreate picks the directory and starts a single-thread executor, then
 * posts the observer's creation to the main-thread handler. Matching events queue work on that
 * executor, so files are handled one at a time in arrival order. onDestroy stops the observer and
 * shuts the executor down. onBind returns null, so the service only runs when started.
 */
package com.oplus.powermonitor.oidt.chargestatus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.oidt.KernelDataStampRunnable;
import com.oplus.powermonitor.oidt.OidtUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChargeStatusService extends Service {

    private Context appContext;

    private ChargeFileObserver observer;

    /* The file path that observer is watching. */
    private String watchPath;

    private static final String keventPath = Environment.getDataDirectory()
            .getPath() + "/oplus/kevent/";
    private static final String bspKeventPath = Environment.getDataDirectory()
            .getPath() + "/oplus/bsp_kevent/";

    /* The single thread for executing tasks. */
    private ExecutorService executor;

    /**
     * Set in onDestroy and read by the runnable that onCreate posts; both run on the main thread.
     * If the service is destroyed before that runnable runs, no observer is created.
     */
    private boolean destroyed;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.appContext = getApplicationContext();
        this.executor = Executors.newSingleThreadExecutor();

        // Prefers bsp_kevent when OidtUtils.isFileValid accepts it, and falls back to kevent
        // otherwise. Both paths end in a slash, which onEvent relies on when it appends the
        // relative name it receives.
        this.watchPath = OidtUtils.isFileValid(bspKeventPath) ? bspKeventPath : keventPath;

        Handler handler = new Handler();
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            ChargeStatusService.this.observer = new ChargeFileObserver(watchPath);
            ChargeStatusService.this.observer.startWatching();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (observer != null) {
            observer.stopWatching();
        }
        executor.shutdown();
    }

    private class ChargeFileObserver extends FileObserver {
        private ChargeFileObserver(final String path) {
            super(path);
        }

        private boolean isTargetEvent(final int event) {
            // This is an exact equality test, so an event value with any other bit set alongside
            // MOVED_TO or CLOSE_WRITE does not match.
            return event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE;
        }

        @Override
        public void onEvent(final int event, final String path) {
            if (TextUtils.isEmpty(path)) {
                return;
            }

            if (OidtUtils.isDebugEnabled()) {
                Log.v("ChargeStatusService", "onEvent() event: " + event + ", " +
                        "path: " + path);
            }

            File filePath = new File(watchPath + path);
            // Work starts only for non-directory names ending in complete.txt, and only after the
            // writer closed the file or it was moved into place. Other events on the same file are
            // only logged.
            if (!filePath.isDirectory() && filePath.getName().endsWith("complete.txt")
                    && isTargetEvent(event)) {
                Log.d("ChargeStatusService", "onEvent() observed path: " +
                        filePath.getAbsolutePath());
                executor.execute(new KernelDataStampRunnable(appContext, filePath));
            }
        }
    }

}
