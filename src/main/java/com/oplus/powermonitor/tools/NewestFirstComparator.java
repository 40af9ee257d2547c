package com.oplus.powermonitor.tools;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator used for sorting files in descending order of their last modified time.
 */
public class NewestFirstComparator implements Comparator<File> {
    @Override
    public int compare(File file1, File file2) {
        // Comparing with mod time in descending order
        return Long.compare(file2.lastModified(), file1.lastModified());
    }
}
