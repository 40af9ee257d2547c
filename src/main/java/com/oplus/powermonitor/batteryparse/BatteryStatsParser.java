/*
 * Finds battery-stats log files in a directory, unpacks the most recently modified zipped one into
 * a temporary subdirectory and returns the lines of its checkin file, reads the first
 * standby-current file after sorting, and turns log names and relative offset strings into dates.
 * In loadLog2, files are filtered by name and sorted by modification time, unzipCheckinFile runs
 * on the first file, the single matching extracted file is read, and deleteRecursively then
 * removes the temporary directory. resolveTimestamp works on calibration entries that each pair a
 * date with their own offset string. No mutable state is shared between calls.
 */
package com.oplus.powermonitor.batteryparse;

import android.util.Log;
import com.oplus.powermonitor.tools.NewestFirstComparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BatteryStatsParser {
    private static final String TAG = "ParseBatteryStatsService";
    /**
     * Strips offsets down to digit groups, e.g. "+2m30s100ms" becomes "2 30 100" after the replace
     * and trim below.
     */
    public static final Pattern nonDigitPattern = Pattern.compile("[^0-9]");
    private static int threePartCount = 3;
    private static int fourPartCount = 4;

    /**
     * Extracts entries into path, skipping any whose canonical location falls outside it, then
     * returns the one top-level file whose name contains "batterystats_oplusCheckin". It returns
     * null when there are zero or several matches or when path cannot be listed. A copy error on
     * one entry is logged and the loop goes on; any other exception ends extraction, but the
     * directory is still listed.
     */
    private static File unzipCheckinFile(File file, String path){
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            File baseDir = new File(path);
            Enumeration entryEnum = zipFile.entries();
            while (entryEnum.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entryEnum.nextElement();
                if (zipEntry.isDirectory()) {
                    String dirPath = path + '/' + zipEntry.getName();
                    File dir = new File(dirPath);
                    // Canonical-path check keeps entries containing ".." from being written
                    // outside path.
                    if (!isInsideDir(baseDir, dir)) {
                        Log.w(TAG, "unZip() skip entry " + zipEntry.getName());
                        continue;
                    }
                    dir.mkdirs();
                } else {
                    File targetFile = new File(path + '/' + zipEntry.getName());
                    if (!isInsideDir(baseDir, targetFile)) {
                        Log.w(TAG, "unZip() skip entry " + zipEntry.getName());
                        continue;
                    }
                    if(!targetFile.getParentFile().exists()){
                        targetFile.getParentFile().mkdirs();
                    }
                    targetFile.createNewFile();
                    try(InputStream is = zipFile.getInputStream(zipEntry);
                        FileOutputStream fos = new FileOutputStream(targetFile)) {
                        int len = 0;
                        byte[] buf = new byte[1024];
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    }catch (Exception e){
                        Log.e(TAG, "unZip() error ", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG," error :" + e.toString());
        }finally {
            try{
                if(zipFile != null){
                    zipFile.close();
                }
            }catch (IOException e){
                Log.e(TAG," error :" + e.toString());
            }
        }

        File outFiles = new File(path);
        File checkFile = null;
        File[] files = outFiles.listFiles();
        List<File> target = new ArrayList<>();
        if(files == null){
            return checkFile;
        }
        for (File out : files) {
            if(out.getName().contains("batterystats_oplusCheckin")){
                target.add(out);
            }
        }
        // Only an unambiguous single match is returned; two checkin files give null.
        if(target.size() == 1) {
            checkFile = target.get(0);
        }
        return checkFile;
    }

    /**
     * Shifts the calibration date at index forward by offset, then back by that entry's own
     * mOffset. Digit groups are read as millis, seconds, minutes and hours from the right; one to
     * four groups are accepted and any other count returns null. Example: date 10:00:00.000,
     * mOffset "0", offset "2m30s100ms" gives groups 2, 30, 100 and returns 10:02:30.100; with
     * mOffset "1s0ms" it returns 10:02:29.100.
     */
    public static Date resolveTimestamp(List<BatteryStatsParser2.TimeCalibration> list, int index, String offset) {
        String v;
        if (offset.equals("0")) {
            return list.get(index).mDate;
        }
        Matcher m = BatteryStatsParser.nonDigitPattern.matcher(offset);
        v = m.replaceAll(" ").trim();
        // Adjacent non-digits between numbers leave empty parts, e.g. "1m 2s" becomes "1  2" and
        // splits to "1", "", "2", which the digit check below rejects with null.
        String[] arr = v.split(" ");
        if (arr == null) {
            return null;
        }

        for (int i = 0; i < arr.length; i++) {
            if (!isDigitsOnly(arr[i])) {
                return null;
            }
        }
        int hours = 0, minutes = 0, seconds = 0, millis = 0;
        // A group too large for int throws NumberFormatException, which is only logged; fields
        // parsed before it keep their values and the rest stay 0.
        try {
            if (arr.length == BatteryStatsParser.fourPartCount) {
                hours = Integer.parseInt(arr[0]);
                minutes = Integer.parseInt(arr[1]);
                seconds = Integer.parseInt(arr[2]);
                millis = Integer.parseInt(arr[3]);
            } else if (arr.length == BatteryStatsParser.threePartCount) {
                minutes = Integer.parseInt(arr[0]);
                seconds = Integer.parseInt(arr[1]);
                millis = Integer.parseInt(arr[2]);
            } else if (arr.length == 2) {
                seconds = Integer.parseInt(arr[0]);
                millis = Integer.parseInt(arr[1]);
            } else if (arr.length == 1) {
                millis = Integer.parseInt(arr[0]);
            } else {
                return null;
            }
        }catch (NumberFormatException e){
            Log.e(TAG," error :" + e.toString());
        }
        // The current time is captured first; a shifted result equal to it to the millisecond is
        // treated as unresolved and returns null.
        Calendar t = Calendar.getInstance();
        long orgin = t.getTimeInMillis();
        t.setTime(list.get(index).mDate);
        t.add(Calendar.HOUR, hours);
        t.add(Calendar.MINUTE, minutes);
        t.add(Calendar.SECOND, seconds);
        t.add(Calendar.MILLISECOND, millis);
        if (t.getTime().getTime() == orgin) {
            return null;
        }

        // The entry's own offset is parsed the same way but without the digit-only check, so a bad
        // group is logged and the fields already parsed are still subtracted.
        if (list.get(index).mOffset.equals("0")) {
            return t.getTime();
        }
        m = BatteryStatsParser.nonDigitPattern.matcher(list.get(index).mOffset);
        v = m.replaceAll(" ").trim();
        String[] arrOffset = v.split(" ");
        hours = minutes = seconds = millis = 0;
        if (arrOffset == null) {
            return null;
        }
        try {
            if (arrOffset.length == BatteryStatsParser.fourPartCount) {
                hours = Integer.parseInt(arrOffset[0]);
                minutes = Integer.parseInt(arrOffset[1]);
                seconds = Integer.parseInt(arrOffset[2]);
                millis = Integer.parseInt(arrOffset[3]);
            } else if (arrOffset.length == BatteryStatsParser.threePartCount) {
                minutes = Integer.parseInt(arrOffset[0]);
                seconds = Integer.parseInt(arrOffset[1]);
                millis = Integer.parseInt(arrOffset[2]);
            } else if (arrOffset.length == 2) {
                seconds = Integer.parseInt(arrOffset[0]);
                millis = Integer.parseInt(arrOffset[1]);
            } else if (arrOffset.length == 1) {
                millis = Integer.parseInt(arrOffset[0]);
            } else {
                return null;
            }
        }catch (NumberFormatException e){
            Log.e(TAG," error :" + e.toString());
        }
        t.add(Calendar.HOUR, -hours);
        t.add(Calendar.MINUTE, -minutes);
        t.add(Calendar.SECOND, -seconds);
        t.add(Calendar.MILLISECOND, -millis);
        return t.getTime();
    }

    /**
     * Returns the files whose names contain "POWER.BATTERYSTATS", ordered by
     * NewestFirstComparator; a sort failure is logged and the list is returned unsorted, and an
     * unlistable path gives an empty list.
     */
    static public List getLogFileList2(String path) {
        File f = new File(path);
        File[] tempList = f.listFiles();
        List<File> temp = new ArrayList<>();
        if (tempList != null) {
            for (int i = 0; i < tempList.length; i++) {
                if (tempList[i].getName().contains("POWER.BATTERYSTATS")) {
                    temp.add(tempList[i]);
                }
            }
            try {
                Collections.sort(temp, new NewestFirstComparator());
            }catch (Exception e){
                Log.e(TAG," error :" + e.toString());
            }
        }else {
            Log.e(TAG," getLogFileList() tempList.length = null!");
        }
        return temp;
    }

    /**
     * Parses the last space-separated token of the name with the yyyy-MM-dd-HH-mm-ss pattern; if
     * parsing fails, the current time created at the start is returned.
     */
    static public Date parseLogDate(String fileName) {
        Date res = new Date();
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String str[] = fileName.trim().split(" ");

        try {
            res = dateFormat1.parse(str[str.length - 1]);
        } catch (ParseException e) {
            Log.e(TAG," error :" + e.toString());
        }catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG," error :" + e.toString());
        }
        return res;
    }

    /**
     * Returns false for null and for the empty string; otherwise every character must satisfy
     * Character.isDigit.
     */
    static public boolean isDigitsOnly(String str) {
        if (str == null) {
            return false;
        }
        int sz = str.length();
        for (int i = sz; --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return str.isEmpty() ? false : true;
    }

    /**
     * Returns the lines of the checkin file inside the most recently modified POWER.BATTERYSTATS
     * archive, extracted under path + "/temp/". An unlistable path, no matching archive, or no
     * single checkin file each give an empty list. The temporary directory is removed only after a
     * full read, so early returns and read errors leave it in place.
     */
    static public List loadLog2(String path) throws IOException {
        File f = new File(path);
        File[] tempList = f.listFiles();
        List<String> res = new ArrayList<>();
        List<File> temp = new ArrayList<>();
        if (tempList == null) {
            Log.w(TAG, "loadLog() empty path " + path);
            return res;
        }
        for (int count = 0; count < tempList.length; count++) {
            if (tempList[count].getName().contains("POWER.BATTERYSTATS")) {
                temp.add(tempList[count]);
            }
        }
        if (temp.size() == 0) {
            Log.d(TAG, "loadLog() no file matched");
            return res;
        }
        try {
            // Sorts by lastModified in descending order so index 0 is the most recent; files with
            // equal times keep their order because Collections.sort is stable.
            Collections.sort(temp, (file1, file2) -> {
                long diff = file1.lastModified() - file2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            });
        }catch (Exception e){
            Log.e(TAG," error :" + e.toString());
        }
        FileReader fileReader = null;
        BufferedReader bufReader = null;
        try {
            String checkPath = path + "/temp/";
            File zipFile = unzipCheckinFile(temp.get(0),checkPath);
            if (zipFile == null) {
                Log.w(TAG, "loadLog() no unzip file matched");
                return res;
            }
            fileReader = new FileReader(zipFile);
            bufReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufReader.readLine()) != null) {
                res.add(line);
            }
            // The boolean result of the delete is not checked.
            deleteRecursively(checkPath);
        } catch (IOException e) {
            Log.e(TAG," error :" + e.toString());
        }finally {
            if(fileReader != null) {
                fileReader.close();
            }
            if(bufReader != null) {
                bufReader.close();
            }
        }

        return res;
    }

    /**
     * Returns the lines of the first file containing "standbycurrent" after NewestFirstComparator
     * ordering, or an empty list when the path cannot be listed or no file matches; read errors
     * are logged and the lines read so far are returned.
     */
    static public List loadStandbyCurrent(String path) throws IOException {
        File f = new File(path);
        File[] tempList = f.listFiles();
        List<String> res = new ArrayList<>();
        List<File> temp = new ArrayList<>();
        if (tempList == null) {
            return res;
        }
        for (int count = 0; count < tempList.length; count++) {
            if (tempList[count].getName().contains("standbycurrent")) {
                temp.add(tempList[count]);
            }
        }

        try {
            Collections.sort(temp, new NewestFirstComparator());
        }catch (Exception e){
            Log.e(TAG," error :" + e.toString());
        }
        FileReader fileReader = null;
        BufferedReader bufReader = null;
        if (temp.size() > 0) {
            try {
                fileReader = new FileReader(temp.get(0));
                bufReader = new BufferedReader(fileReader);
                String line;
                while ((line = bufReader.readLine()) != null) {
                    res.add(line);
                }
            } catch (IOException e) {
                Log.e(TAG," error :" + e.toString());
            }finally {
                if(fileReader != null) {
                    fileReader.close();
                }
                if(bufReader != null) {
                    bufReader.close();
                }
            }
        }

        return res;
    }

    /**
     * The separator suffix stops a sibling such as base "/x/temp" from matching "/x/temp2";
     * canonicalization errors propagate as IOException.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false; for a plain
     * file it is a single delete.
     */
    private static boolean deleteRecursively(String fileToBeDeleted) {
        File file = new File(fileToBeDeleted);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]).toString());
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }
}
