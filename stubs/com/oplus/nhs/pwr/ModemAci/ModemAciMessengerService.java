// Stand-in for the NHS app's modem activity service (com.oplus.nhs,
// com.oplus.nhs.pwr.ModemAci.ModemAciMessengerService) that the modem monitor binds; the device's
// NHS app provides the real one. It takes the monitor's notices (42 screen off, 43 screen on,
// 44 network connected, 45 network disconnected), keeps them in order, and answers a notice with
// the reply a run gave it for that notice, sent to the notice's replyTo. A run binds it in the
// app's place:
//     ModemAciMessengerService nhs = Robolectric.buildService(ModemAciMessengerService.class).create().get();
//     nhs.answer(43, 40, data);
//     shadowOf(app).setComponentNameAndServiceForBindService(ModemAciMessengerService.COMPONENT, nhs.onBind(null));
package com.oplus.nhs.pwr.ModemAci;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModemAciMessengerService extends Service {
    private static final String TAG = "ModemAciMessengerService";
    public static final ComponentName COMPONENT = new ComponentName("com.oplus.nhs",
            "com.oplus.nhs.pwr.ModemAci.ModemAciMessengerService");

    private final List<Integer> mReceived = new CopyOnWriteArrayList<>();
    private final Map<Integer, Message> mReplies = new ConcurrentHashMap<>();
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "notice " + msg.what);
            mReceived.add(msg.what);
            Message reply = mReplies.get(msg.what);
            if (reply != null && msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(reply));
                } catch (RemoteException e) {
                    Log.w(TAG, "reply failed", e);
                }
            }
        }
    });

    /** Answers each later {@code notice} with a message {@code what} that carries {@code data}. */
    public void answer(int notice, int what, Bundle data) {
        Message reply = Message.obtain();
        reply.what = what;
        reply.setData(data);
        mReplies.put(notice, reply);
    }

    /** The notices taken so far, in order. */
    public List<Integer> getReceived() {
        return new ArrayList<>(mReceived);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
