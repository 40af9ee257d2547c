// Stand-in for the OEM framework's app wakelock record (com.oplus.app.OplusWakeLockInfo); the
// device provides the real one. One hold of an app wakelock: who held it, from when
// (elapsed-realtime ms) and for how long (ms).
package com.oplus.app;

public class OplusWakeLockInfo {
    public String packageName;
    public String tag;
    public long starttime;
    public long duration;
}
