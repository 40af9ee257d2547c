/*
 * Checks AppTrafficMetrics.diff: per-uid wifi and mobile byte counts become newer minus older, an
 * app found only in the newer snapshot keeps its full counts, and the longest connected and
 * disconnected times come through without being subtracted.
 */
package com.oplus.powermonitor.powerstats.traffic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTrafficMetricsTest {

    /**
     * Builds an entry with only the uid and both byte totals set; every other field keeps its
     * default.
     */
    private static AppTrafficInfor app(int uid, long wifi, long mobile) {
        AppTrafficInfor infor = new AppTrafficInfor();
        infor.uid = uid;
        infor.totalWifiBytes = wifi;
        infor.totalMobileBytes = mobile;
        return infor;
    }

    @Test
    public void theDiffKeepsEachAppsWifiAndMobileBytes() {
        AppTrafficMetrics before = new AppTrafficMetrics();
        before.appTrafficInfors.add(app(10050, 100, 1000));
        AppTrafficMetrics after = new AppTrafficMetrics();
        after.appTrafficInfors.add(app(10050, 300, 4000));
        after.appTrafficInfors.add(app(10060, 50, 700));

        AppTrafficMetrics delta = after.diff(before);
        // Items come back untyped, so each is cast; uid 10050 goes from 100 to 300 wifi and 1000
        // to 4000 mobile, giving 200 and 3000, while 10060 has no older entry and keeps 50 and
        // 700.
        for (Object item : delta.appTrafficInfors) {
            AppTrafficInfor infor = (AppTrafficInfor) item;
            assertEquals(infor.uid == 10050 ? 200 : 50, infor.totalWifiBytes);
            assertEquals(infor.uid == 10050 ? 3000 : 700, infor.totalMobileBytes);
        }
        // Checked after the loop because the loop alone would pass on an empty list.
        assertEquals(2, delta.appTrafficInfors.size());
    }

    @Test
    public void theDiffKeepsTheLongestConnectionTimesSoFar() {
        AppTrafficMetrics before = new AppTrafficMetrics();
        before.maxLongConnTime = 60_000;
        before.maxLongDisConnTime = 30_000;
        AppTrafficMetrics after = new AppTrafficMetrics();
        after.maxLongConnTime = 90_000;
        after.maxLongDisConnTime = 30_000;

        AppTrafficMetrics delta = after.diff(before);
        // 90000 rather than the 30000 a subtraction would give.
        assertEquals(90_000, delta.maxLongConnTime);
        assertEquals(30_000, delta.maxLongDisConnTime);
    }
}
