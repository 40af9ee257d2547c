/*
 * Keeps four string lists that decide whether an app wakelock, a sync job wakelock, a kernel
 * wakelock or a GMS app name is exempted, matching by substring. One shared instance comes from
 * getInstance. init stores the context and loads each list from a string-array resource. The
 * update methods later replace a list with the pieces of a semicolon-separated string. Every load,
 * replace, query and dump holds mLock, so a query sees either the old list or the new one whole,
 * never a mix.
 */
package com.oplus.powermonitor.powerstats.ploy;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.R;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PowerMonitorWhiteListManager {

    public static final String TAG = PowerMonitorWhiteListManager.class
            .getSimpleName();

    private Context mContext;

    /**
     * Starts empty, so each isIn query on this list returns false until init or an update fills
     * it.
     */
    private List mAppWakelockWhiteListList = new ArrayList();

    private List mJobWakelockWhiteListList = new ArrayList();

    private List mKernelWakelockWhiteList = new ArrayList();

    private List mGmsAppWhiteList = new ArrayList();

    /**
     * Guards all four list references; the update methods take the instance monitor first and then
     * this lock.
     */
    private Object mLock = new Object();

    private static PowerMonitorWhiteListManager sInstance;

    private PowerMonitorWhiteListManager() {
    }

    /**
     * Synchronized on the class so two first callers cannot build two instances.
     */
    public synchronized static PowerMonitorWhiteListManager getInstance() {
        if (sInstance == null) {
            sInstance = new PowerMonitorWhiteListManager();
        }
        return sInstance;
    }

    /**
     * Each array loads in its own try, so a missing resource keeps only that list's previous
     * contents (empty at first) while the others still load. Needs mContext, which only init sets.
     */
    private void initWhiteList() {
        synchronized (mLock) {
            try {
                // Arrays.asList gives a fixed-size view over the array; lists are always replaced
                // whole, never added to.
                mKernelWakelockWhiteList = Arrays.asList(mContext.getResources()
                        .getStringArray(R.array.kernel_wakelock_whitelist));
            } catch (Resources.NotFoundException e) {
                Log.d(TAG, e.getMessage());
            }
            try {
                mAppWakelockWhiteListList = Arrays.asList(mContext.getResources()
                        .getStringArray(R.array.app_wakelock_whitelist));
            } catch (Resources.NotFoundException e) {
                Log.d(TAG, e.getMessage());
            }
            try {
                mJobWakelockWhiteListList = Arrays.asList(mContext.getResources()
                        .getStringArray(R.array.sync_job_wakelock_whitelist));
            } catch (Resources.NotFoundException e) {
                Log.d(TAG, e.getMessage());
            }
            try {
                mGmsAppWhiteList = Arrays.asList(mContext.getResources()
                        .getStringArray(R.array.gms_app_whitelist));
            } catch (Resources.NotFoundException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Prints GMS, app, job, then kernel lists with a blank line after each of the first three
     * sections, holding the lock so no update swaps a list midway.
     */
    public void dump(PrintWriter writer) {
        synchronized (mLock) {
            writer.println("Current WhiteList:");
            writer.println("GmsAppWhiteList:");
            if (mGmsAppWhiteList != null) {
                for (String str : (List<String>)mGmsAppWhiteList) {
                    writer.println(str);

                }
            }
            writer.println();
            writer.println("AppWakelockWhiteList:");
            if (mAppWakelockWhiteListList != null)
                for (String str : (List<String>)mAppWakelockWhiteListList) {
                    writer.println(str);

                }
            writer.println();
            writer.println("JobWakelockWhiteList:");
            if (mJobWakelockWhiteListList != null)
                for (String str : (List<String>)mJobWakelockWhiteListList) {
                    writer.println(str);

                }
            writer.println();
            writer.println("KernelWakelockWhiteList:");
            if (mKernelWakelockWhiteList != null)
                for (String str : (List<String>)mKernelWakelockWhiteList) {
                    writer.println(str);

                }
        }
    }

    /**
     * Must run before resource-loaded entries can match; calling it again reloads all four lists
     * from the given context.
     */
    public void init(Context context) {
        synchronized (mLock) {
            this.mContext = context;
            initWhiteList();
        }
    }

    /**
     * Matches when the target contains any entry as a substring, not by equality: entry "sync"
     * matches target "abc_sync_1". A null or empty target returns false.
     */
    public boolean isInAppWakelockWhiteListList(String target) {
        synchronized (mLock) {
            if (!TextUtils.isEmpty(target) && mAppWakelockWhiteListList != null) {
                for (String source : (List<String>)mAppWakelockWhiteListList) {
                    if (target.contains(source)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Same substring rule as the app wakelock check, applied to the GMS list.
     */
    public boolean isInGmsAppWhiteList(String target) {
        synchronized (mLock) {
            if (!TextUtils.isEmpty(target) && mGmsAppWhiteList != null) {
                for (String source : (List<String>)mGmsAppWhiteList) {
                    if (target.contains(source)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Same substring rule, applied to the sync job wakelock list.
     */
    public boolean isInJobWakelockWhiteListList(String target) {
        synchronized (mLock) {
            if (!TextUtils.isEmpty(target) && mJobWakelockWhiteListList != null) {
                for (String source : (List<String>)mJobWakelockWhiteListList) {
                    if (target.contains(source)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Same substring rule, applied to the kernel wakelock list; the first containing entry returns
     * true.
     */
    public boolean isInKernelWakelockWhiteList(String target) {
        synchronized (mLock) {
            if (!TextUtils.isEmpty(target) && mKernelWakelockWhiteList != null) {
                for (String source : (List<String>)mKernelWakelockWhiteList) {
                    if (target.contains(source)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Splits on ';' and installs the pieces as the new list. Trailing empty pieces are dropped, so
     * "a;b;" gives [a, b]. An empty source gives [""], and every non-empty target contains "", so
     * all app wakelock queries then return true. A null source throws NullPointerException.
     */
    public synchronized void updateAppWakelockWhiteListFromRus(String source) {
        synchronized (mLock) {
            String[] copyElements = source.split(";");
            if (copyElements != null && copyElements.length > 0) {
                mAppWakelockWhiteListList = Arrays.asList(copyElements);
            }
        }
    }

    /**
     * Same split-and-replace as the app wakelock update, for the GMS list.
     */
    public synchronized void updateGmsAppWhiteListFromRus(String source) {
        synchronized (mLock) {
            String[] copyElements = source.split(";");
            if (copyElements != null && copyElements.length > 0) {
                mGmsAppWhiteList = Arrays.asList(copyElements);
            }
        }
    }

    /**
     * Same split-and-replace, for the sync job wakelock list.
     */
    public synchronized void updateJobWakelockWhiteListFromRus(String source) {
        synchronized (mLock) {
            String[] copyElements = source.split(";");
            if (copyElements != null && copyElements.length > 0) {
                mJobWakelockWhiteListList = Arrays.asList(copyElements);
            }
        }
    }

    /**
     * Same split-and-replace, for the kernel wakelock list.
     */
    public synchronized void updateKernelWakelockWhiteListFromRus(String source) {
        synchronized (mLock) {
            String[] copyElements = source.split(";");
            if (copyElements != null && copyElements.length > 0) {
                mKernelWakelockWhiteList = Arrays.asList(copyElements);
            }
        }
    }
}
