/*
 * Boots the app's services through AppHost and picks out the ChargeStatusService. It writes a
 * two-line kernel event file under /data/oplus/kevent and passes the service a CLOSE_WRITE event
 * for that file through its private observer. It then checks that the charge_monitor line alone
 * became one OplusManager stamp, carrying the line's key and value pairs.
 */
package com.oplus.powermonitor.oidt.chargestatus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.FileObserver;
import android.os.OplusManager;

import com.oplus.powermonitor.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class ChargeStatusServiceTest {
    private final File file = new File("/data/oplus/kevent/charge_complete.txt");

    @After
    public void tearDown() {
        // The folder is deleted after the file because a folder that still holds a file is not
        // removed.
        file.delete();
        file.getParentFile().delete();
    }

    @Test
    public void completedKernelEventFileBecomesAChargeStamp() throws Exception {
        OplusManager.STAMPS.clear();
        file.getParentFile().mkdirs();
        // Sent sticky so that receivers the services register later during boot still get the
        // battery intent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        ChargeStatusService service = (ChargeStatusService) AppHost.boot().stream()
                .filter(ChargeStatusService.class::isInstance).findFirst().get();
        Files.write(file.toPath(), ("1700000000,charge_monitor,vbat@@4380$$ibat@@-1200\n"
                + "1700000001,other_monitor,x@@1\n").getBytes());

        // Robolectric's observer reports no CLOSE_WRITE; the kernel's is handed over here.
        FileObserver observer = ReflectionHelpers.getField(service, "observer");
        observer.onEvent(FileObserver.CLOSE_WRITE, file.getName());
        ((ExecutorService) ReflectionHelpers.getField(service, "executor")).submit(() -> { }).get();

        // Waiting on the empty task submitted to the service's executor above is what the test
        // relies on to have the work queued by onEvent done before these checks.
        Map<String, String> values = new HashMap<>();
        values.put("vbat", "4380");
        values.put("ibat", "-1200");
        // Of the two lines written, only the charge_monitor one yields a stamp. Its field
        // vbat@@4380$$ibat@@-1200 splits on $$ into pairs and on @@ into key and value.
        assertEquals(1, OplusManager.STAMPS.size());
        assertEquals("030105", OplusManager.STAMPS.get(0).eventId);
        assertEquals(values, OplusManager.STAMPS.get(0).values);
    }
}
