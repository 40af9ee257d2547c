/*
 * Robolectric tests for the upload, cleanup, configuration and pre-compression paths of the
 * custom-log service. Uploads are watched through the static OcloudUploaderWrapper.UPLOADED list,
 * which is emptied before each test. An upload is expected only while the user-experience setting
 * is on, the screen is off, the network is Wi-Fi, the device is plugged in and no log task runs.
 * Work on other threads is awaited by polling file counts or job state with await. Configuration
 * changes take effect after a ROM update broadcast followed by idling the config looper.
 */
package com.oplus.powermonitor.customlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.oplus.powermonitor.OcloudUploaderWrapper;
import com.oplus.powermonitor.customlog.job.PowerDataSyncJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CustomLogUploadTest extends CustomLogHost {
    /**
     * One hour in milliseconds, used for file ages.
     */
    static final long HOUR = 3_600_000L;

    /**
     * UPLOADED is static and outlives each test, so it is emptied first.
     */
    @Before
    public void clearServer() {
        OcloudUploaderWrapper.UPLOADED.clear();
    }

    /**
     * Writes size zero bytes to path, creating its parent folders, and sets its modification time
     * age milliseconds in the past so age-based cleanup can be tested.
     */
    File file(String path, int size, long age) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /** Screen off, on Wi-Fi, plugged in, with the user-experience program on. */
    void uploadConditions(boolean wifi, boolean plugged) {
        Settings.System.putInt(app.getContentResolver(), "oplus_customize_cta_user_experience", 1);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is sticky, so receivers registered after this call still get the plug
        // state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /**
     * Polls done every 10 ms for at most 500 tries, about 5 seconds, and returns silently if it
     * never holds, so callers still assert afterwards.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void pluggingInUploadsAZipAndDeletesItOnSuccess() throws Exception {
        File zip = file(OCLOUD + "/a.zip", 100, 0);
        uploadConditions(true, true);
        start(new Intent(app, CustomLogManagerService.class));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Plugging in starts the upload, and about 2 s of idling lets it finish.
        idleFor(2);

        assertEquals("a.zip", OcloudUploaderWrapper.UPLOADED.get(0).name);
        // A successful upload deletes the zip, records result code 1 and one attempt, and writes
        // an upload record into the backup folder.
        assertFalse(zip.exists());
        assertEquals(1, app.getSharedPreferences("upload_file_record", 0).getInt("res_code", 0));
        assertEquals(1, app.getSharedPreferences("upload_file_record", 0).getInt("upload_times", 0));
        assertTrue(new File("/data/oplus/psw/powermonitor_backup/uploadrecord.txt").isFile());
    }

    @Test
    public void uploadWaitsForEveryCondition() throws Exception {
        file(OCLOUD + "/a.zip", 100, 0);
        uploadConditions(true, true);
        start(new Intent(app, CustomLogManagerService.class));
        // Each entry breaks exactly one condition. The loop restores all conditions first, so only
        // that one is unmet when CMD 2 asks for an upload.
        Runnable[] unmet = {
            () -> Settings.System.putInt(app.getContentResolver(), "oplus_customize_cta_user_experience", 0),
            () -> shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true),
            () -> uploadConditions(false, true),
            () -> uploadConditions(true, false),
            () -> command(logTask("PowerMonitor_u", 0)),
        };
        for (Runnable condition : unmet) {
            uploadConditions(true, true);
            condition.run();
            command(new Intent(app, CustomLogManagerService.class).putExtra("CMD", 2));
            idleFor(1);
            assertTrue(OcloudUploaderWrapper.UPLOADED.isEmpty());
        }
        // The last entry started a log task, which is still collecting, so the upload request did
        // not stop it.
        assertEquals(0, state());
    }

    @Test
    public void syncJobAsksTheServiceToUploadWhenConditionsHold() throws Exception {
        file(OCLOUD + "/a.zip", 100, 0);
        uploadConditions(true, true);
        // onStartJob returns false, so the job ends at once; the service start it asks for may
        // arrive on another thread, hence the await.
        assertFalse(Robolectric.buildService(PowerDataSyncJobService.class).create().get().onStartJob(null));
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStart()) != null);
        assertEquals(2, started[0].getIntExtra("CMD", 0));
        start(started[0]);
        idleFor(1);
        assertEquals("a.zip", OcloudUploaderWrapper.UPLOADED.get(0).name);
    }

    @Test
    public void cleanupDropsOldBigAndSurplusLogsAndAllWhenSpaceRunsLow() throws Exception {
        // The config sets a cap of 10 files and a 7-day expiry that the 8-day-old zip exceeds. It
        // also sets a single-file size limit that the 2000-byte zip exceeds and the 10-byte ones
        // do not.
        config("<MaxStoreLogFileCount>10</MaxStoreLogFileCount>\n"
                + "<MaxSingleLongLogFileSize>0.000001</MaxSingleLongLogFileSize>\n"
                + "<ForceCleanPeriod>7</ForceCleanPeriod>");
        // Cleanup moves a zip from the upload folder into OCLOUD instead of dropping it.
        file("/data/oplus/psw/powermonitor_backup/upload/moved.zip", 10, 0);
        file(OCLOUD + "/big.zip", 2000, HOUR);
        file(OCLOUD + "/n1.zip", 10, 2 * HOUR);
        file(OCLOUD + "/n2.zip", 10, 3 * HOUR);
        file(OCLOUD + "/old.zip", 10, 8 * 24 * HOUR);
        Intent check = new Intent(app, CustomLogManagerService.class).putExtra("CMD", 3);
        start(check);
        await(() -> new File(OCLOUD).list().length == 3);
        // Of the five zips, big.zip goes for its size and old.zip for its age.
        assertEquals(Arrays.asList("moved.zip", "n1.zip", "n2.zip"), Arrays.asList(sorted(OCLOUD)));
        assertFalse(new File("/data/oplus/psw/powermonitor_backup/upload/moved.zip").exists());

        // The lower cap takes effect only after the ROM update broadcast and the config looper
        // have run; the test then expects only moved.zip, the newest, to be kept.
        config("<MaxStoreLogFileCount>2</MaxStoreLogFileCount>");
        app.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS"));
        idle();
        shadowOf(configLooper()).idleFor(Duration.ofSeconds(1));
        command(check);
        await(() -> new File(OCLOUD).list().length == 1);
        assertArrayEquals(new String[] {"moved.zip"}, sorted(OCLOUD));

        // The files dir now reports 1000 free and available blocks out of 3,000,000. The next
        // cleanup treats this as low space and removes the whole OCLOUD folder.
        ShadowStatFs.registerStats(app.getFilesDir(), 3_000_000, 1000, 1000);
        command(check);
        await(() -> !new File(OCLOUD).exists());
        assertFalse(new File(OCLOUD).exists());
    }

    @Test
    public void startingALogTaskCleansExpiredLogsOutOfTheUploadFolder() throws Exception {
        // Starting a log task also runs the expiry cleanup: the 1-hour-old zip stays and the task
        // keeps collecting.
        config("<ForceCleanPeriod>7</ForceCleanPeriod>");
        File old = file(OCLOUD + "/old.zip", 10, 8 * 24 * HOUR);
        file(OCLOUD + "/new.zip", 10, HOUR);
        start(logTask("PowerMonitor_n", 0));
        await(() -> !old.exists());

        assertArrayEquals(new String[] {"new.zip"}, sorted(OCLOUD));
        assertEquals(0, state());
    }

    /**
     * File.list gives no fixed order, so names are sorted for a stable comparison; the folder must
     * exist.
     */
    static String[] sorted(String dir) {
        String[] names = new File(dir).list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void configIsReadAtStartAndAgainOnRomUpdate() {
        // With the feature disabled at start, a log task request is ignored and no request id is
        // set.
        config("<EnableCustomLogFeature>0</EnableCustomLogFeature>");
        start(logTask("PowerMonitor_c", 0));
        assertNull(requestId());

        config("<EnableCustomLogFeature>1</EnableCustomLogFeature>");
        // The new value is read only after the broadcast is handled on the main looper and the
        // config looper then runs for a second.
        app.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS"));
        idle();
        shadowOf(configLooper()).idleFor(Duration.ofSeconds(1));
        command(logTask("PowerMonitor_c", 0));
        assertEquals(0, state());
    }

    @Test
    public void preCompressionJobScheduledByTheServiceZipsTheWaitingLogs() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "oplus_customize_cta_user_experience", 1);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        file("/data/oplus/psw/powermonitor/TempLog@1/batterystats.txt", 10, 0);
        // CMD 7 schedules job 20139 to run while charging and no sooner than 5 minutes.
        start(new Intent(app, CustomLogManagerService.class).putExtra("CMD", 7));
        JobInfo info = app.getSystemService(JobScheduler.class).getPendingJob(20139);
        assertTrue(info.isRequireCharging() && info.getMinLatencyMillis() == 300_000);

        // The job is built and started directly from the test; onStartJob returning true means it
        // finishes asynchronously, hence the await.
        PreCompressionLogJob job = Robolectric.buildService(PreCompressionLogJob.class).create().get();
        assertEquals(PreCompressionLogJob.class.getName(), info.getService().getClassName());
        assertTrue(job.onStartJob(new JobParameters(null, null, 20139, null, null, null, 0, false, false, false,
                null, null, null)));
        await(() -> shadowOf(job).getIsJobFinished());
        String[] zips = new File("/data/oplus/psw/powermonitor_backup").list();
        // The waiting logs are zipped into one POWER.BATTERYSTATS@ archive, which holds the log
        // under its relative path plus dcs_waiting_upload.txt. The archive is copied to the DCS
        // folder and the source folder is emptied.
        assertEquals(1, zips.length);
        assertTrue(zips[0].startsWith("POWER.BATTERYSTATS@"));
        try (ZipFile z = new ZipFile(new File("/data/oplus/psw/powermonitor_backup", zips[0]))) {
            assertNotNull(z.getEntry("TempLog@1/batterystats.txt"));
            assertNotNull(z.getEntry("dcs_waiting_upload.txt"));
        }
        assertTrue(new File("/data/persist_log/DCS/de/powermonitor/" + zips[0]).isFile());
        assertEquals(0, new File("/data/oplus/psw/powermonitor").list().length);
    }
}
