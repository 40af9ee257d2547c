/*
 * Talks to PowerStatsService over the Messenger wrapped around the binder returned by onBind, with
 * a client Messenger on the main looper that records the replies. Each send carries what, arg1, an
 * optional bundle and the client as replyTo, then advances time so the service handles it and any
 * reply reaches the client. The test checks the version reply, a snapshot request and the SIM info
 * the service stores.
 */
package com.oplus.powermonitor.powerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.powermonitor")
public class MessengerTest {
    private final List<Message> mReplies = new ArrayList<>();
    private Application app;
    private PowerStatsService service;
    private Messenger mService;
    private Messenger mClient;

    @Before
    public void setUp() throws Exception {
        PsDevice.prepare(Duration.ofMinutes(11));
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PowerStatsService.class).create().get();
        mService = new Messenger(service.onBind(new Intent()));
        mClient = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the delivered message once handleMessage
                // returns.
                mReplies.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        PsDevice.reset();
    }

    private void send(int what, int arg1, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = mClient;
        if (data != null) {
            msg.setData(data);
        }
        mService.send(msg);
        // The second of passed time lets the service handle the message and lets the reply be
        // delivered on the main looper.
        PsDevice.pass(service, Duration.ofSeconds(1));
    }

    @Test
    public void systemClientGetsTheVersionAndDrivesSnapshotsAndSimInfo() throws Exception {
        send(0, 0, null);
        send(1, 1, null);
        // Message 0 draws no reply. Only message 1 with arg1 1 is answered, with what 2, the same
        // arg1 and version 300 in its data.
        assertEquals(1, mReplies.size());
        assertEquals(2, mReplies.get(0).what);
        assertEquals(1, mReplies.get(0).arg1);
        assertEquals(300, mReplies.get(0).getData().getInt("version"));

        send(1, 2, null);
        String[] snapshots = new File(app.getDataDir(), "powerdata/powerdata_snapshot_bin").list();
        // With arg1 2, the service takes a snapshot tagged lss_80.
        assertTrue(snapshots[0], snapshots[0].contains("[lss_80]"));

        Bundle sims = new Bundle();
        sims.putInt("count", 2);
        sims.putString("carrier1", "China Mobile");
        send(1, 4, sims);
        // With arg1 4, the service stores the SIM count in shared preferences.
        assertEquals(2, SharedPrefHelper.getInt(app, "simCount", 0));
        // the carrier names go to the upload hashed
        assertTrue(StandbyKeyDataUploader.getInstance().getString("SimCard1").matches("[0-9a-f]{64}"));
    }
}
