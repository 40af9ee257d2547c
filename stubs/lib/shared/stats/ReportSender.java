// Stand-in for the OEM statistics upload SDK (lib.shared.stats.ReportSender); the device provides
// the real one, which uploads events to the maker's server. This one logs each event and keeps it
// in SENT, so a run can read what the app reported. As with the SDK, init must come first: an
// event sent before init is dropped (logged, false).
package lib.shared.stats;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportSender {
    private static final String TAG = "ReportSender";

    /** One event as the app sent it. */
    public static final class Report {
        public final String tag;
        public final String eventId;
        /** Null for report(...); the extra's name for reportWithExtras(...). */
        public final String extraName;
        public final Map<String, String> data;

        Report(String tag, String eventId, String extraName, Map<String, String> data) {
            this.tag = tag;
            this.eventId = eventId;
            this.extraName = extraName;
            this.data = Collections.unmodifiableMap(
                    data == null ? new HashMap<String, String>() : new HashMap<>(data));
        }

        @Override
        public String toString() {
            return "tag=" + tag + " eventId=" + eventId
                    + (extraName == null ? "" : " extraName=" + extraName) + " data=" + data;
        }
    }

    /** Every event taken since the class was loaded, in order. */
    public static final List<Report> SENT = new CopyOnWriteArrayList<>();

    private static volatile boolean sInitialized;

    public static void init(Context context) {
        sInitialized = true;
        Log.i(TAG, "init");
    }

    public static boolean report(Context context, String tag, String eventId,
            Map<String, String> data) {
        return send(new Report(tag, eventId, null, data));
    }

    public static boolean reportWithExtras(Context context, String tag, String eventId,
            String extraName, Map<String, String> data) {
        return send(new Report(tag, eventId, extraName, data));
    }

    private static boolean send(Report report) {
        if (!sInitialized) {
            Log.w(TAG, "not initialized, dropped: " + report);
            return false;
        }
        SENT.add(report);
        Log.i(TAG, "report: " + report);
        return true;
    }
}
