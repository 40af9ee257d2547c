// Stand-in for the OEM framework's exception record for its on-device log collector
// (android.os.olc.ExceptionInfo); the device provides the real one. The setters are what the app
// calls; the getters let a run read back what OlcManager recorded.
package android.os.olc;

public class ExceptionInfo {
    private long mTime;
    private int mId;
    private int mExceptionType;
    private int mExceptionLevel;
    private long mAtomicLogs;
    private String mLogParams;

    public void setTime(long time) {
        mTime = time;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setExceptionType(int exceptionType) {
        mExceptionType = exceptionType;
    }

    public void setExceptionLevel(int exceptionLevel) {
        mExceptionLevel = exceptionLevel;
    }

    /** A bit mask of the log types to collect. */
    public void setAtomicLogs(long atomicLogs) {
        mAtomicLogs = atomicLogs;
    }

    /** The name's spelling is the one the app calls. */
    public void setLogParmas(String logParams) {
        mLogParams = logParams;
    }

    public long getTime() {
        return mTime;
    }

    public int getId() {
        return mId;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    public int getExceptionLevel() {
        return mExceptionLevel;
    }

    public long getAtomicLogs() {
        return mAtomicLogs;
    }

    public String getLogParams() {
        return mLogParams;
    }

    @Override
    public String toString() {
        return "ExceptionInfo{time=" + mTime + ", id=" + mId + ", type=" + mExceptionType
                + ", level=" + mExceptionLevel + ", atomicLogs=0x" + Long.toHexString(mAtomicLogs)
                + ", logParams=" + mLogParams + "}";
    }
}
