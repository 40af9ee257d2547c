/*
 * Sets up the power monitor tests' shared state. serve inserts one row into the registered config
 * provider after nulling two static singletons, so the next use of those classes meets this row
 * rather than an earlier test's. write and delete put files on disk and remove them.
 */
package com.oplus.powermonitor;

import android.content.ContentValues;
import android.net.Uri;

import com.oplus.romupdate.RomUpdateProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The config provider's sys_powermonitor_config row, the app's singletons and device files. */
final class TestConfig {
    private TestConfig() {
    }

    /** Serves a config whose body is the given tags, and drops the singletons that read it. */
    static void serve(String tags) {
        // Runs first so the service and the template manager are created anew after the row below
        // is in place, instead of being reused from a previous test.
        reset();
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
        ContentValues row = new ContentValues();
        row.put("filtername", "sys_powermonitor_config");
        row.put("version", 2024);
        row.put("xml", "<filter-conf>" + tags + "</filter-conf>");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://com.oplus.romupdate.provider.db/update_list"), row);
    }

    static void reset() {
        // Both fields are private statics set through reflection, so their names must match the
        // fields in those classes.
        ReflectionHelpers.setStaticField(OplusPowerMonitorService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PowerLogTemplateManager.class, "instance", null);
    }

    static void write(String path, String text) throws IOException {
        File file = new File(path);
        // The path needs a parent folder. mkdirs creates any that are missing, and its false
        // result for folders that already exist is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static void delete(File file) {
        // Deletes depth first. listFiles gives null for a plain file or a missing path, so only
        // folders recurse, and each folder is already empty when its own delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
