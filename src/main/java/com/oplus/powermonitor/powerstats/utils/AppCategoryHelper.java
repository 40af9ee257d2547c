/*
 * Maps package names to numeric app categories through a lazily created singleton. Entries are
 * strings of the form category#package. The constructor loads the built-in table, and either
 * updateAppCategoryList overload later replaces the whole map, parsing entries into package lists
 * keyed by category. getAppCategory searches those lists for a package, and dump prints them.
 * Updates, lookups and dumps all lock on the map itself, so a lookup waits until a replacement has
 * finished clearing and refilling it.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.util.ArrayMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AppCategoryHelper {
    public static final int CATEGORY_APP_MUSIC = 1;
    public static final int CATEGORY_APP_SOCIAL = 2;
    public static final int CATEGORY_APP_VIDEO = 3;

    public static final int CATEGORY_APP_LIVE = 4;
    public static final int CATEGORY_APP_GAME = 5;
    public static final int CATEGORY_APP_BROWSER = 6;
    public static final int CATEGORY_APP_NEWS = 7;

    public static final int CATEGORY_APP_HEALTH = 8;
    public static final int CATEGORY_APP_BOOK_READER = 9;
    public static final int CATEGORY_APP_DOWNLOAD = 10;
    public static final int CATEGORY_APP_SHOP = 11;

    public static final int CATEGORY_APP_INPUT = 12;
    public static final int CATEGORY_APP_CAMERA = 13;
    public static final int CATEGORY_APP_MAP = 14;
    public static final int CATEGORY_APP_OFFICE = 15;

    public static final int CATEGORY_APP_TOOLS = 16;
    public static final int CATEGORY_APP_SLEEP = 17;

    public static final int CATEGORY_APP_UNKNOW = -1;
    /**
     * Category 0 is the white list. A package can appear in it and also in a numbered category.
     */
    public static final int CATEGORY_APP_WHITE_LIST = 0;

    /**
     * Each entry is a category number, '#', then a package name. One package can be listed under
     * several categories, and a repeated line adds the package twice to that category's list.
     */
    private static final String[] DEFAULT_APP_PACKAGES = {
            "0#com.tencent.mobileqq",
            "0#com.tencent.mm",
            "0#com.tencent.wework",
            "0#com.teamtalk.im",
            "0#com.tencent.tim",

            "0#com.alibaba.android.rimet",
            "0#com.sdu.didi.gsui",
            "0#com.sdu.didi.beatles",
            "0#com.xiaolachuxing.driver",
            "0#android.uid.system:1000",

            "0#android.uid.system",
            "0#com.google.uid.shared",
            "0#com.whatsapp",
            "0#com.facebook.katana",
            "0#com.instagram.android",

            "0#com.google.android.gms",
            "0#com.whatsapp.w4b",

            "1#com.tencent.qqmusic",
            "1#bubei.tingshu",
            "1#com.netease.cloudmusic",
            "1#com.kugou.android",
            "1#com.ximalaya.ting.android",

            "1#fm.qingting.qtradio",
            "1#com.xfplay.play",
            "1#com.yibasan.lizhifm",
            "1#com.heytap.music",
            "1#com.ximalaya.ting.android:player",

            "1#com.netease.cloudmusic:play",
            "1#cmccwm.mobilemusic",
            "1#fm.xiami.main",
            "1#cn.kuwo.player",
            "1#cn.missevan",

            "1#com.ting.mp3.android",
            "1#com.tencent.karaoke",
            "1#com.changba",
            "1#com.tencent.radio",
            "1#cn.fmsyjhgb",

            "2#com.tencent.mobileqq",
            "2#com.tencent.mm",
            "2#cn.soulapp.android",
            "2#com.immomo.momo",
            "2#me.yidui",

            "2#com.p1.mobile.putong",
            "2#com.tencent.wework",
            "2#com.teamtalk.im",
            "2#com.tencent.tim",
            "2#com.alibaba.android.rimet",

            "4#air.tv.douyu.android",
            "4#com.duowan.mobile",
            "4#com.duowan.kiwi",
            "4#tv.danmaku.bili",

            "8#com.gotokeep.keep",
            "8#com.yuedong.sport",
            "8#com.heytap.health",

            "9#io.dushu.fandengreader",
            "9#com.kmxs.reader",
            "9#com.heytap.reader",
            "9#com.tencent.weread",

            "17#com.seblong.idream",
            "17#com.coloros.relax",
            "17#com.seblong.idream",
            "17#io.moreless.tide",
    };

    /**
     * Keys are Integer categories; values are ArrayLists of package names.
     */
    private ArrayMap mAppCategoryList;

    private static AppCategoryHelper sInstance;

    private AppCategoryHelper() {
        mAppCategoryList = new ArrayMap<>();
        init();
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance.
     */
    public static synchronized AppCategoryHelper getInstance() {
        if(sInstance == null) {
            sInstance = new AppCategoryHelper();
        }

        return sInstance;
    }

    private void init() {
        updateAppCategoryList(DEFAULT_APP_PACKAGES);
    }

    public void dump(PrintWriter pw) {
        synchronized(mAppCategoryList) {
            pw.print("App category list:\n");
            ArrayList tmp = new ArrayList<>();
            Set<Map.Entry<Integer, ArrayList>> entrySet;
            entrySet = mAppCategoryList.entrySet();
            // Prints each category key followed by its packages, one per line.
            for(Map.Entry<Integer, ArrayList> entry : entrySet) {
                tmp = entry.getValue();
                pw.print("type:" + entry.getKey() + "\n");
                if(tmp != null) {
                    for(int i = 0, size = tmp.size(); i < size; i++) {
                        pw.print("  pkg:" + tmp.get(i) + "\n");
                    }
                }
            }
        }
    }

    public int getAppCategory(String packageName) {
        synchronized(mAppCategoryList) {
            ArrayList tmp = new ArrayList<>();
            Set<Map.Entry<Integer, ArrayList>> entrySet;
            entrySet = mAppCategoryList.entrySet();
            // ArrayMap iterates in ascending hash order, which for Integer keys is ascending
            // value, so the lowest matching category is returned. For example, com.tencent.mm is
            // listed under 0 and 2 and yields 0.
            for(Map.Entry<Integer, ArrayList> entry : entrySet) {
                tmp = entry.getValue();
                if(tmp != null && tmp.contains(packageName)) {
                    return entry.getKey();
                }
            }
        }

        // Returned when no category list contains the package.
        return CATEGORY_APP_UNKNOW;
    }

    private void parseContentFromXMLValue(ArrayMap map, String xs) {
        if(xs == null)
            return ;

        // The input is a comma-separated list of entries, so "1#a,2#b" becomes two entries.
        String[] value = xs.split(",");
        if(value != null && value.length > 0) {
            ArrayList<String> content = new ArrayList<String>();
            for(String str : value) {
                content.add(str);
            }

            addToAppListMap(map, content);
        }
    }

    /**
     * Same as the string overload, but the entries arrive already split.
     */
    private void parseContentFromXMLValue(ArrayMap map, String[] value) {
        if(value == null)
            return ;

        if(value != null && value.length > 0) {
            ArrayList<String> content = new ArrayList<String>();
            for(String str : value) {
                content.add(str);
            }

            addToAppListMap(map, content);
        }
    }

    private void addToAppListMap(ArrayMap map, ArrayList<String> list) {
        for(String str : list) {
            // An entry without exactly one '#' ends the loop. That entry and every later one are
            // skipped, while the earlier ones stay.
            String[] s = str.split("#");
            if(s == null || s.length != 2) {
                break;
            }
            try {
                s[0] = CommonUtils.clearStringFormatSymbol(s[0]);
                s[1] = CommonUtils.clearStringFormatSymbol(s[1]);
                // A non-numeric category makes parseInt throw. The catch prints the stack trace
                // and stops the loop in the same way.
                int category = Integer.parseInt(s[0]);
                String pkg = s[1];
                // Entries go into mAppCategoryList, and the category's list is created on first
                // use. put runs every time but stores the same list object.
                ArrayList<String> txdata = (ArrayList<String>)mAppCategoryList.get(category);
                if(txdata == null)
                    txdata = new ArrayList<>();

                txdata.add(pkg);
                mAppCategoryList.put(category, txdata);
            } catch(Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public void updateAppCategoryList(String xs) {
        synchronized(mAppCategoryList) {
            // Clearing first makes each call a full replacement. Entries parsed before a malformed
            // one remain, so bad input can leave only part of the map.
            mAppCategoryList.clear();
            parseContentFromXMLValue(mAppCategoryList, xs);
        }
    }

    public void updateAppCategoryList(String[] products) {
        synchronized(mAppCategoryList) {
            // Runs under the map lock, so getAppCategory and dump wait until the new content is in
            // place.
            mAppCategoryList.clear();
            parseContentFromXMLValue(mAppCategoryList, products);
        }
    }
}
