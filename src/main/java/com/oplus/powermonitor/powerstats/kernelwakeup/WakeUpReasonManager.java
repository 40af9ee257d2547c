/*
 * Maps raw kernel wakeup reason strings to wakeup type names, using a table loaded from an XML
 * asset. A caller first runs init, which reads the asset text and passes it to
 * parseWakeUpReasonList. That drives a pull parser through parseXml and parseWakeUpReason, which
 * store each reason name under its type via putWakeReason. getWakeUpReasonType then matches a
 * reason against those names by substring, and printWakeUpReasonType dumps the table. The table is
 * one shared map from type to a list of reason names, guarded by locking on the map itself.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class WakeUpReasonManager {
    public static final String TAG = "WakeUpReasonManager";
    public static final boolean DEBUG = true;

    public static final String DEFAULT_KERNEL_WAKE_REASON_LIST_FILE_PATH = "/odm/etc/power_profile/oplus_kernel_wakeup_reasons.xml";

    private static final String ASSERT_POWER_MONITOR_DIR_NAME = "powermonitor";
    private static final String DEFAULT_KERNEL_WAKEUP_REASONS_FILE_NAME = "default_kernel_wakeup_reasons.xml";

    private static final String TAG_WAKEUP_REASON_LIST = "WakeUpReasons";
    private static final String TAG_WAKEUP_REASON = "Reason";
    private static final String TAG_WAKEUP_REASON_ATTRI_TYPE_NAME = "type";
    private static final String TAG_WAKEUP_REASON_ATTRI_REASON_NAME = "name";

    private static WakeUpReasonManager mInstance = null;

    private Context mContext;

    /**
     * Keys are type names and values are ArrayLists of reason name fragments. Fragments are
     * appended in document order, and duplicates are kept.
     */
    private ArrayMap mWakeUpReasonList = new ArrayMap();
    private WakeUpReasonManager() {
    }

    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls
     * cannot build two. Lookups return only "unknow" until init has loaded the table.
     */
    public static synchronized WakeUpReasonManager getInstance() {
        if (null == mInstance) {
            mInstance = new WakeUpReasonManager();
        }

        return mInstance;
    }

    /**
     * Returns the type whose list holds the first fragment found anywhere in the reason. Types are
     * scanned in the map's iteration order and the scan stops at the first hit, so a reason
     * matching fragments of two types gets whichever type is reached first. Null, empty or
     * unmatched reasons give "unknow".
     */
    public String getWakeUpReasonType(String reason){
        synchronized(mWakeUpReasonList) {
            String ret = "unknow";
            boolean findTypeBool = false;
            if (reason == null || "".equals(reason)) {
                return ret;
            }
            // Abort reasons carry a prefix before the actual source, so only the text after the
            // last colon is matched; e.g. "Abort: foo: bar" is matched as "bar".
            if(reason.startsWith("Abort") || reason.startsWith("abort")){
                reason = getSpecifyAbortReason(reason);
                Log.d(TAG,"spilt abort reason:" + reason);
            }
            Iterator iterWakeUpReason = mWakeUpReasonList.entrySet().iterator();
            while (iterWakeUpReason.hasNext()) {
                Map.Entry<String,ArrayList<String>> entry = (Map.Entry<String,ArrayList<String>>)iterWakeUpReason.next();
                ArrayList<String> reasonList = entry.getValue();
                Iterator<String> iterReason = reasonList.iterator();
                while (iterReason.hasNext()) {
                    if (reason.contains((iterReason.next()))) {
                        ret = entry.getKey();
                        findTypeBool = true;
                        break;
                    }
                }
                // Ends the outer scan once the inner loop has found a match, so the first matching
                // type wins.
                if(findTypeBool) {
                   break;
                }
            }
            return ret;
        }
    }

    /**
     * Must run before lookups. It loads the bundled asset under the powermonitor directory, and
     * the existing table is cleared when the parser meets the root WakeUpReasons tag.
     */
    public void init(Context context) {
        if(DEBUG) {
            Log.d(TAG,"init");
        }
        mContext = context;
        parseWakeUpReasonList(readDefaultWakeupReasonList(context,DEFAULT_KERNEL_WAKEUP_REASONS_FILE_NAME));
    }

    /**
     * Reads the whole asset as UTF-8 text. A null name or an IOException yields the empty string
     * instead of an exception.
     */
    public static String readDefaultWakeupReasonList(Context context,String fileName) {
        InputStream in = null;
        String result = "";
        if(fileName != null){
            try {
                in = context.getAssets().open(ASSERT_POWER_MONITOR_DIR_NAME + File.separator + fileName);
                // The buffer is sized from available() and filled by a single read; only the len
                // bytes actually read are decoded.
                int size = in.available();
                byte[] buffer = new byte[size];
                int len = in.read(buffer);
                result = new String(buffer, 0, len, StandardCharsets.UTF_8);
                Log.i(TAG, "read from assets success");
            } catch (IOException e) {
                Log.i(TAG, "getResourceFile ioexception: " + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                        in = null;
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            Log.d(TAG, "file name is null");
        }
        return result;
    }

    /**
     * Null input leaves the current table untouched. Parsing runs while holding the map's lock, so
     * lookups cannot run while entries are being added. If setting up the parser throws, the table
     * is replaced by an empty map.
     */
    public void parseWakeUpReasonList(String buf) {
        if (buf == null) {
            Log.d(TAG,"nothing");
            return;
        }
        StringReader in = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            in = new StringReader(buf);
            parser.setInput(in);
            synchronized(mWakeUpReasonList) {
                parseXml(parser);
            }
        } catch (Exception e) {
            Log.d(TAG, "parseWakeUpReasonList failed, ", e);
            synchronized(mWakeUpReasonList) {
               mWakeUpReasonList = new ArrayMap();
            }
        } finally {
            if (in != null)
                in.close();
            in = null;
        }
    }

    /**
     * Walks every event until END_DOCUMENT and hands each start tag to parseWakeUpReason; other
     * events are skipped. A parser error stops the walk and returns false, keeping whatever
     * entries were already stored.
     */
    private boolean parseXml(XmlPullParser parser) {
        int type;
        try {
            type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        parseWakeUpReason(parser);
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            Log.i(TAG,"parseXml failed, ", e);
            return false;
        }
        return true;
    }

    /**
     * Only two tags matter. The WakeUpReasons root clears the table so that a reload starts fresh,
     * and each Reason element adds its name attribute under its type attribute. A missing
     * attribute comes back as null and is stored as null.
     */
    private void parseWakeUpReason(XmlPullParser parser) {
        String reason;
        String type;
        if(parser == null) {
            return;
        }

        try {
            Log.d(TAG,"parseWakeUpReason TAG:" + parser.getName());
            if (TAG_WAKEUP_REASON_LIST.equals(parser.getName())) {
                mWakeUpReasonList.clear();
            } else if (TAG_WAKEUP_REASON.equals(parser.getName())) {
                try {
                    reason = parser.getAttributeValue(null, TAG_WAKEUP_REASON_ATTRI_REASON_NAME);
                    type = parser.getAttributeValue(null, TAG_WAKEUP_REASON_ATTRI_TYPE_NAME);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                putWakeReason(reason,type,mWakeUpReasonList);
                Log.d(TAG,"putWakeReason reason:" +reason +" type:" + type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the reason to the type's list, creating the list on first use; e.g. two Reason
     * elements of type "modem" leave one key holding a two-element list. Calling put for an
     * existing list just rebinds the same object.
     */
    private void putWakeReason(String reason,String type,ArrayMap list) {
        try {
            ArrayList reasonList;
            reasonList = (ArrayList)list.get(type);
            if(reasonList == null) {
                reasonList = new ArrayList();
            }
            reasonList.add(reason);
            list.put(type,reasonList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on colons and returns the trimmed last piece. With no colon, or when split drops
     * trailing empty pieces down to one, the reason is returned unchanged. E.g. "Abort: a: b"
     * gives "b", "abort: x:" gives "x", and "Abort:" stays "Abort:".
     */
    private String getSpecifyAbortReason(String reason){
        String[] reasonNameList = reason.split(":");
        if(reasonNameList.length > 1){
            String finalSplitReason = reasonNameList[reasonNameList.length - 1].trim();
            return finalSplitReason;
        }

        return reason;
    }

    private static final class WakeupTypeDes {
        public final String type;
        public final String reason;
        public WakeupTypeDes(String type, String reason) {
            this.type = type;
            this.reason = reason;
        }
    }

    /**
     * Prints one line per stored reason, grouped by type. It holds the map lock so that a reload
     * through parseWakeUpReasonList cannot add entries mid-dump.
     */
    public void printWakeUpReasonType(PrintWriter pw) {
        synchronized(mWakeUpReasonList) {
            ArrayList<WakeupTypeDes> printList = new ArrayList<>();
            Iterator iterWakeUpReason = mWakeUpReasonList.entrySet().iterator();
            while (iterWakeUpReason.hasNext()) {
                Map.Entry<String,ArrayList<String>> entry = (Map.Entry<String,ArrayList<String>>)iterWakeUpReason.next();
                ArrayList<String> reasonList = entry.getValue();
                String type = entry.getKey();
                Iterator iterReason = reasonList.iterator();
                while (iterReason.hasNext()) {
                    pw.println("type:" + type + "  reason:" + (String)iterReason.next());
                }
            }
        }
    }
}
