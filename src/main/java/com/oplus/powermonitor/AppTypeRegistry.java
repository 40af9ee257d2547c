/*
 * Keeps a map from an integer app type to the list of package names of that type. The map is
 * filled at construction from the built-in "type#package" table and can be replaced later from a
 * string array or a comma-separated string. Both setters clear the map and rebuild it through
 * parseEntries while holding the map's lock, and getTypeForPackage takes the same lock, so a
 * lookup sees the map either before the clear or after the rebuild. A package found in no list
 * maps to type 0.
 */
package com.oplus.powermonitor;

import android.content.Context;
import android.net.Uri;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class AppTypeRegistry {
    private Context context;
    /**
     * Keys are Integer type codes parsed from each entry's prefix; values are ArrayLists of
     * package names in input order, with repeats kept.
     */
    private ArrayMap typeMap = new ArrayMap();

    /**
     * Each entry is a decimal type code, a '#', and a package name; entries that share a code are
     * gathered into one list under that key.
     */
    private static final String[] appPackageEntries = new String[]{
            "1#com.tencent.qqmusic", "1#bubei.tingshu", "1#com.netease.cloudmusic", "1#com.kugou.android",
            "1#com.ximalaya.ting.android", "1#fm.qingting.qtradio", "1#com.xfplay.play", "1#com.yibasan.lizhifm",
            "1#com.heytap.music", "1#com.ximalaya.ting.android:player", "1#com.netease.cloudmusic:play",
            "1#cmccwm.mobilemusic", "1#fm.xiami.main", "1#cn.kuwo.player", "1#cn.missevan", "1#com.ting.mp3.android",
            "1#com.tencent.karaoke", "1#com.changba", "1#com.tencent.radio", "1#cn.fmsyjhgb",
            "2#com.tencent.mobileqq", "2#com.tencent.mm", "2#cn.soulapp.android", "2#com.immomo.momo", "2#me.yidui",
            "2#com.p1.mobile.putong", "4#air.tv.douyu.android", "4#com.duowan.mobile", "4#com.duowan.kiwi",
            "4#tv.danmaku.bili", "8#com.gotokeep.keep", "8#com.yuedong.sport", "8#com.heytap.health",
            "9#io.dushu.fandengreader", "9#com.kmxs.reader", "9#com.heytap.reader", "9#com.tencent.weread",
            "17#com.seblong.idream", "17#com.coloros.relax", "17#com.seblong.idream", "17#io.moreless.tide"};

    private static final Uri updateListUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");

    private static String configKey = "sys_powermonitor_config";

    public AppTypeRegistry(Context context) {
        this.context = context;
        this.initFromDefaults();
    }

    private void initFromDefaults() {
        this.setConfigArray(appPackageEntries);
    }

    private void parseConfigString(ArrayMap map, String values) {
        if (values == null) {
            return;
        }

        // An empty string splits into a single empty entry, which has no '#' and so ends parsing
        // with the map left empty.
        String[] split = values.split(",");

        if (split != null && split.length > 0) {

            ArrayList arrayList = new ArrayList();

            for (String entry : split) {
                arrayList.add(entry);
            }

            this.parseEntries(map, arrayList);
        }
    }

    // Entries have the form "type#packageName"; parsing stops at the first malformed entry.
    private void parseEntries(ArrayMap map, ArrayList pkgNames) {
        Iterator iterator = pkgNames.iterator();

        while (iterator.hasNext()) {
            // For example "3#a.b" splits into ["3", "a.b"] and adds "a.b" to the list under key 3,
            // while "3#a#b" (three parts) or "3#" (trailing empty part dropped, one part) fails
            // the length check.
            String[] pkg = ((String) iterator.next()).split("#");

            if (pkg != null && pkg.length == 2) {
                try {
                    pkg[0] = trimValue(pkg[0]);
                    pkg[1] = trimValue(pkg[1]);

                    // Insert package into the appropriate map
                    int key = Integer.parseInt(pkg[0]);
                    String packageName = pkg[1];

                    ArrayList excludePackages = (ArrayList) this.typeMap.get(key);

                    if (excludePackages == null) {
                        excludePackages = new ArrayList();
                    }

                    excludePackages.add(packageName);
                    this.typeMap.put(key, excludePackages);
                } catch(Exception ex){
                    ex.printStackTrace();
                    return;
                }
            } else {
                break;
            }
        }
    }

    private void parseArray(ArrayMap map, String[] entries) {
        if (entries == null) {
            return;
        }

        if (entries != null && entries.length > 0) {

            ArrayList arrayList = new ArrayList();

            for (String entry : entries) {
                arrayList.add(entry);
            }

            this.parseEntries(map, arrayList);
        }
    }

    public String trimValue(String s) {
        // Removes every carriage return and line feed, including ones in the middle, after
        // trimming the ends; null comes back as null. For example " 8\r\n" becomes "8".
        return s != null ? s.trim().replaceAll("\r|\n", "") : s;
    }

    public void setConfigArray(String[] values) {
        synchronized (this.typeMap) {
            // The clear runs even when values is null, so a null or empty array leaves no types.
            this.typeMap.clear();
            this.parseArray(this.typeMap, values);
        }
    }

    public int getTypeForPackage(String packageName) {
        synchronized (this.typeMap) {
            ArrayList appList = new ArrayList();

            Iterator iterator = this.typeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                Map.Entry entry = (Map.Entry) next;
                // Returns the key of the first entry, in the map's iteration order, whose list
                // holds the name, so a package listed under two types yields only one of them.
                appList = (ArrayList) entry.getValue();

                if (appList != null && appList.contains(packageName)) {
                    return (int) entry.getKey();
                }
            }
            return 0;
        }
    }

    public void setConfigString(String values) {
        synchronized (this.typeMap) {
            // Expects comma-separated entries such as "1#a,2#b"; a null string leaves the map
            // empty after the clear.
            this.typeMap.clear();
            this.parseConfigString(this.typeMap, values);
        }
    }
}
