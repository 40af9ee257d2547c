/*
 * Runs as a bound service that answers messages. Each bind returns a new Messenger over one
 * handler, which is created on the first bind on the main looper and reused for later binds. That
 * handler replies to every incoming message with a message whose what is 1. Starting the service
 * only does the default start handling.
 */
package com.oplus.powermonitor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class PowerMonitorDaemonService extends Service {
    private Handler handler = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (this.handler == null) {
            this.handler = new DaemonHandler(getMainLooper());
            Log.d("PowermonitorDaemonService", "onBind: ");
        }
        return new Messenger(this.handler).getBinder();
    }

    static class DaemonHandler extends Handler {
        public DaemonHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Log.d("PowermonitorDaemonService", "handleMessage: ");
            super.handleMessage(message);
            // The reply goes to the sender's replyTo Messenger, so senders must set it; a failed
            // send is only printed.
            Messenger messenger = message.replyTo;
            try {
                messenger.send(Message.obtain((Handler) null, 1));
                Log.d("PowermonitorDaemonService", "handleMessage: send1");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
