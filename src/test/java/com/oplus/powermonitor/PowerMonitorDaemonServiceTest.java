/*
 * Binds the daemon service and sends it two messages, with what 0 and 7, each carrying a reply
 * Messenger whose handler runs on the main looper. After the looper idles, each message is
 * expected to have been answered with what 1, in the order sent.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerMonitorDaemonServiceTest {

    @Test
    public void everyMessageGetsAnAnswer() throws Exception {
        Messenger daemon = new Messenger(Robolectric.buildService(PowerMonitorDaemonService.class)
                .create().get().onBind(new Intent()));
        List<Integer> answers = new ArrayList<>();
        // The callback returns add's true, which marks the reply as handled.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what)));

        for (int what : new int[]{0, 7}) {
            Message ping = Message.obtain(null, what);
            ping.replyTo = client;
            daemon.send(ping);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1, 1), answers);
    }
}
