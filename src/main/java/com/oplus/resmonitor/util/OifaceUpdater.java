/*
 * Unpacks an update archive into a directory and checks its entries against MD5 sums listed in the
 * archive comment. Both methods walk the entries with a ZipInputStream: extractZip reads each
 * entry's bytes through a separate ZipFile, while verifyZipEntries hashes them straight from the
 * stream. Nothing here links the two. Because extractZip deletes the archive on success, a caller
 * that wants the check must run verifyZipEntries first.
 */
package com.oplus.resmonitor.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class OifaceUpdater {
    /**
     * Destination paths are savePath plus the entry name with no separator added, so savePath must
     * end with one: "dir/" and "lib/a.so" give "dir/lib/a.so", while "dir" would give
     * "dirlib/a.so".
     */
    public static void extractZip(String zipname, String savePath) {
        BufferedInputStream bins = null;
        BufferedOutputStream bouts = null;
        ZipInputStream zins = null;
        ZipFile zipFile = null;
        File file = new File(zipname);

        try {
            zipFile = new ZipFile(file);
            // The stream supplies entry order and names, and the bytes come from zipFile, which
            // opens each entry directly.
            zins = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry = null;
            while ((entry = zins.getNextEntry()) != null) {
                // skip entries whose path would leave the target directory
                if (entry.getName().contains("../")) {
                    continue;
                }
                File tmpFile = new File(savePath + entry.getName());
                // Directory entries only create folders. File entries also create any missing
                // parents, so a file still extracts when its folder is not listed before it.
                if (entry.isDirectory()) {
                    tmpFile.mkdirs();
                    continue;
                }
                if (!tmpFile.getParentFile().exists()) {
                    tmpFile.getParentFile().mkdirs();
                }
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }
                bins = new BufferedInputStream(zipFile.getInputStream(entry));
                bouts = new BufferedOutputStream(new FileOutputStream(tmpFile));
                // Copies in 100-byte chunks until read returns -1 at the entry's end. An existing
                // file is overwritten because FileOutputStream truncates it.
                byte[] bt = new byte[100];
                while (true) {
                    int read = bins.read(bt);
                    if (read == -1) {
                        break;
                    }
                    bouts.write(bt, 0, read);
                }
                bouts.flush();
                bins.close();
                if (bouts != null) {
                    bouts.close();
                }
            }
            zins.close();
            // the archive is removed once everything has been extracted
            if (file.exists()) {
                file.delete();
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception ex) {
            // Any Exception stops extraction at the failing entry, leaving earlier files in place
            // and the archive undeleted, then closes whatever was opened.
            Log.d("resmon", "oifaceUpdate has exception");
            ex.printStackTrace();
            if (bins != null) {
                try {
                    bins.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (bouts != null) {
                try {
                    bouts.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (zins != null) {
                try {
                    zins.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Throwable throwable) {
            if (bins != null) {
                try {
                    bins.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (bouts != null) {
                try {
                    bouts.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (zins != null) {
                try {
                    zins.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            throw throwable;
        }
    }

    // Checks every entry's MD5 against the "name:md5" lines of the zip comment.
    // Returns null when all entries match, otherwise a map describing the error.
    public Map verifyZipEntries(String zipname) {
        HashMap errorLogMap = new HashMap();
        File file = new File(zipname);
        ZipFile zipFile = null;

        try {
            // If the archive cannot be opened, an error map is returned at once, since nothing is
            // open yet to close.
            zipFile = new ZipFile(file);
            ResmonLog.logDebug("get oiface_update zip comments:" + zipFile.getComment());
        } catch (IOException e) {
            ResmonLog.logDebug("read " + zipname + " IOException");
            errorLogMap.put("orus_error", "read " + zipname + " IOException");
            return errorLogMap;
        }


        String zipCommitInfo = zipFile.getComment();
        if (TextUtils.isEmpty(zipCommitInfo)) {
            errorLogMap.put("orus_error", " get zipCommitInfo fialed ");
            try {
                zipFile.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            return errorLogMap;
        }
        // The comment must have at least two lines, so a one-line comment is rejected even if that
        // line is a valid pair.
        String[] zipInfos = zipCommitInfo.split("\n");
        int zipInfoSize = zipInfos.length;
        if (zipInfos == null || zipInfoSize <= 1) {
            errorLogMap.put("orus_error", "zipCommitInfo is not formatter fialed ");
            try {
                zipFile.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } else {
            HashMap zipFileInfo = new HashMap();
            for (String zipinfo : zipInfos) {
                // Lines that do not split into exactly two parts, such as "a:b:c", are ignored.
                // trim also strips the carriage return of CRLF-ended lines.
                String[] zips = zipinfo.split(":");
                int zipsize = zips.length;
                if (zips != null && zipsize == 2) {
                    zipFileInfo.put(zips[0].trim(), zips[1].trim());
                    ResmonLog.logDebug("oiface_update comments key:" + zips[0].trim() + " value:" + zips[1].trim());
                }
            }
            ZipInputStream zips2 = null;

            try {
                zips2 = new ZipInputStream(new FileInputStream(file));
                while (true) {
                    ZipEntry ze = zips2.getNextEntry();
                    // Reaching the last entry with no mismatch is the only way this method returns
                    // null.
                    if (ze == null) {
                        zips2.close();
                        zipFile.close();
                        return null;
                    }

                    // A fresh digest is made for each entry. ZipInputStream reports -1 at the end
                    // of the current entry, so each hash covers only that entry's uncompressed
                    // bytes.
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    DigestInputStream dis = new DigestInputStream(zips2, digest);
                    byte[] buffer = new byte[1024];
                    while (dis.read(buffer) > -1) {
                    }

                    byte[] bytes = dis.getMessageDigest().digest();

                    StringBuilder hexString = new StringBuilder();
                    for (byte b : bytes) {
                        // Each byte becomes two upper-case hex digits, lowered below, so a 16-byte
                        // MD5 gives 32 lower-case characters to compare with the comment.
                        hexString.append(String.format("%02X", b));
                    }
                    String md5num = hexString.toString().toLowerCase();
                    ResmonLog.logDebug("oiface_update fileName and md5num: " + ze.getName() + ":" + md5num + ":\n");

                    // An entry with no line in the comment makes get return null, so this call
                    // throws, and the catch below records a read error instead of a mismatch.
                    if (!((String)zipFileInfo.get(ze.getName())).equals(md5num)) {
                        ResmonLog.logDebug("oiface_update file md5num error:" + (String)zipFileInfo.get(ze.getName()));
                        errorLogMap.put("orus_error", ze.getName()  + ",calculation is:" + md5num + " commentinfo is:" + (String)zipFileInfo.get(ze.getName()));
                        // The first mismatch is recorded and ends the scan; the streams are then
                        // closed and the map is returned.
                        break;
                    }
                }

                try {
                    zips2.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    zipFile.close();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } catch (Exception e) {
                // Any Exception, including I/O errors and a missing MD5 algorithm, is recorded as
                // one generic read error.
                e.printStackTrace();
                ResmonLog.logDebug("oiface_update read: ZipInputStream has Exception");
                errorLogMap.put("orus_error", "read ZipInputStream has Exception");
                if (zips2 != null) {
                    try {
                        zips2.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                try {
                    zipFile.close();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } catch (Throwable throwable) {
                if (zips2 != null) {
                    try {
                        zips2.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                try {
                    zipFile.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                throw throwable;
            }

        }
        // Reached after a malformed comment, a mismatch or a read error, and each of these leaves
        // exactly one orus_error entry.
        return  errorLogMap;
    }


}
