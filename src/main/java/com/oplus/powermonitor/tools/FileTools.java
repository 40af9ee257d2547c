/*
 * Static helpers for reading, writing, copying, listing, sizing, deleting and zipping files and
 * folder trees. The tree walkers (copyFolderIfModified, getFolderSize, collectFiles, and
 * deleteRecursively with clearDirectory) recurse through listFiles and treat a null listing as an
 * empty folder. Every write helper goes through one private write method, and byte reads and file
 * copies share the copyStream loop.
 */
package com.oplus.powermonitor.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers shared by the log, history and report code. Reads answer null on failure, copies
 * and deletes skip what is absent, and failures are logged rather than thrown (but for zipping).
 */
public class FileTools {
    private static final String TAG = "FileTools";

    /** The first line of a file, or null when it can't be read. */
    public static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // An empty file also gives null, because readLine returns null at end of stream, so
            // callers can't tell it from a read failure.
            return reader.readLine();
        } catch (IOException e) {
            Log.w(TAG, "readFirstLine failed: " + path);
            return null;
        }
    }

    /** The whole file as text, or null when it is missing or can't be read. */
    public static String readStringFromFile(String path) {
        if (path == null) {
            return null;
        }
        // 4096 is only the chunk size, and the whole file is read.
        byte[] data = readFileToByteData(path, 4096);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] readFileToByteData(String path, int bufSize) {
        File file = new File(path);
        // A missing path or a directory gives null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out, bufSize);
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "readFileToByteData failed: " + path, e);
            return null;
        }
    }

    public static void writeByteDataToFile(String path, byte[] data) {
        write(path, data, false);
    }

    public static void writeStringToFile(String path, String content) {
        writeStringToFile(path, content, false);
    }

    public static void writeStringToFile(String path, String content, boolean append) {
        // content must be non-null, since getBytes is called on it. Text is stored as UTF-8,
        // matching readStringFromFile.
        write(path, content.getBytes(StandardCharsets.UTF_8), append);
    }

    public static void saveTextToFile(String path, String content) {
        writeStringToFile(path, content, false);
    }

    private static void write(String path, byte[] data, boolean append) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are created first. If that fails, opening the stream throws and
        // the failure is only logged.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // With append false, an existing file is truncated and replaced.
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + path, e);
        }
    }

    public static void copyFile(String src, String dst) {
        File srcFile = new File(src);
        if (!srcFile.isFile()) {
            Log.w(TAG, "copyFile: no file " + src);
            return;
        }
        File dstFile = new File(dst);
        if (dstFile.getParentFile() != null) {
            dstFile.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(dstFile)) {
            copyStream(in, out, 8192);
        } catch (IOException e) {
            Log.w(TAG, "copyFile failed: " + src + " -> " + dst, e);
        }
    }

    /** Copies a file, or a folder with all it holds; an absent source copies nothing. */
    public static void copyFolder(File src, File dst) {
        // Long.MIN_VALUE is below every lastModified value, including the 0 reported for an
        // unknown time, so every file passes the filter.
        copyFolderIfModified(src, dst, Long.MIN_VALUE);
    }

    /** As copyFolder, but only the files modified after {@code since}. */
    public static void copyFolderIfModified(File src, File dst, long since) {
        if (src == null || !src.exists()) {
            return;
        }
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyFolderIfModified(child, new File(dst, child.getName()), since);
                }
            }
        } else if (src.lastModified() > since) {
            // The test is strict, so a file last modified exactly at since is skipped. Folders are
            // still created at the destination even when none of their files are copied.
            copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
        }
    }

    /**
     * Sums the lengths of all files under the path, recursing into folders. Folders add nothing
     * themselves, and a null or missing path gives 0.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /** The entries of a folder, newest first; empty, never null, when there are none. */
    public static List<File> listFiles(String dir) {
        File[] children = new File(dir).listFiles();
        // listFiles gives null for a missing path or a plain file, which becomes an empty list
        // here.
        List<File> list = children == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(children));
        list.sort(new NewestFirstComparator());
        return list;
    }

    /** The files under a folder, at any depth, newest first; empty, never null, when there are none. */
    public static List<File> listFilesRecursively(String dir) {
        List<File> list = new ArrayList<>();
        collectFiles(dir, list);
        list.sort(new NewestFirstComparator());
        return list;
    }

    /** Adds every file under a folder, at any depth, to the list. */
    public static void collectFiles(String dir, List<File> files) {
        File[] children = new File(dir).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child.getAbsolutePath(), files);
            } else {
                files.add(child);
            }
        }
    }

    /**
     * Appends absolute paths to the given list without clearing it, in the order collectFiles
     * finds them.
     */
    public static void collectFilePaths(File dir, List<String> paths) {
        List<File> files = new ArrayList<>();
        collectFiles(dir.getAbsolutePath(), files);
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
    }

    public static void deleteRecursively(File file) {
        // The link is checked first because File.exists follows a link and is false when its
        // target is gone. A link is deleted itself, and its target's contents are never cleared.
        boolean link = file != null && Files.isSymbolicLink(file.toPath());
        // Reads as file == null || (!file.exists() && !link), since && binds tighter than ||.
        if (file == null || !file.exists() && !link) {
            return;
        }
        if (!link) {
            clearDirectory(file);
        }
        // A folder can only be deleted once emptied, so clearDirectory must run first. A folder
        // left non-empty by a failed child delete is logged here.
        if (!file.delete()) {
            Log.w(TAG, "can't delete " + file);
        }
    }

    /** Deletes what a folder holds and keeps the folder. */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /** Zips a folder (or one file) to {@code zipPath}, with entry names relative to the folder. */
    public static void zipDirectory(String srcDir, String zipPath) throws IOException {
        File src = new File(srcDir);
        if (!src.exists()) {
            throw new IOException("no such file: " + srcDir);
        }
        File zip = new File(zipPath);
        if (zip.getParentFile() != null) {
            zip.getParentFile().mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (src.isFile()) {
                addToZip(out, src, src.getName());
            } else {
                List<File> files = new ArrayList<>();
                collectFiles(srcDir, files);
                for (File file : files) {
                    // Skips the zip being written when it lies inside the source folder, so the
                    // archive doesn't try to contain itself.
                    if (!file.getCanonicalPath().equals(zip.getCanonicalPath())) {
                        // Entry names are relative to the source, e.g. source /data/logs and file
                        // /data/logs/a/b.txt give entry a/b.txt.
                        addToZip(out, file, src.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString());
                    }
                }
            }
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }

    private static void copyStream(InputStream in, OutputStream out, int bufSize) throws IOException {
        byte[] buffer = new byte[bufSize];
        int len;
        // read returns -1 only at end of stream, and each chunk writes just the len bytes read,
        // not the whole buffer.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
