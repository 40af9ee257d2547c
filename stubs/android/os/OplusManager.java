// Stand-in for the OEM framework's android.os.OplusManager; the device provides the real one.
// The app reaches it only by reflection:
//  - onStamp(String, Map), called on a new instance: the device's event stamp. Here each stamp is
//    logged and kept in the static STAMPS list, so a run can read what the app stamped.
//  - static readCriticalData(int) and readRawPartition(int, int): the device's critical-data
//    words and its raw log partition. Here a run feeds them with putCriticalData and
//    setRawPartition, kept in memory; they answer -1 / null for what was not fed.
package android.os;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OplusManager {
    private static final String TAG = "OplusManager";

    /** One stamp as the app sent it. */
    public static final class Stamp {
        public final String eventId;
        public final Map<?, ?> values;

        Stamp(String eventId, Map<?, ?> values) {
            this.eventId = eventId;
            this.values = Collections.unmodifiableMap(
                    values == null ? new HashMap<>() : new HashMap<>(values));
        }

        @Override
        public String toString() {
            return "eventId=" + eventId + " values=" + values;
        }
    }

    /** Every stamp taken since the class was loaded, in order. */
    public static final List<Stamp> STAMPS = new CopyOnWriteArrayList<>();

    private static final Map<Integer, Integer> sCriticalData = new ConcurrentHashMap<>();
    private static volatile String sRawPartition;

    public OplusManager() {
    }

    public void onStamp(String eventId, Map<?, ?> values) {
        Stamp stamp = new Stamp(eventId, values);
        STAMPS.add(stamp);
        Log.i(TAG, "onStamp: " + stamp);
    }

    /** Sets the critical-data word with the given id. */
    public static void putCriticalData(int id, int value) {
        sCriticalData.put(id, value);
    }

    /** The critical-data word with the given id, or -1 if there is none. */
    public static int readCriticalData(int id) {
        Integer value = sCriticalData.get(id);
        return value != null ? value : -1;
    }

    /** Sets the text the raw log partition holds. */
    public static void setRawPartition(String content) {
        sRawPartition = content;
    }

    /**
     * Up to size characters of the raw partition from pos on (fewer at its end). Null when there
     * is no partition content, or pos or size is out of range.
     */
    public static String readRawPartition(int pos, int size) {
        String content = sRawPartition;
        if (content == null || pos < 0 || size < 0 || pos > content.length()) {
            return null;
        }
        return content.substring(pos, Math.min(content.length(), pos + size));
    }
}
