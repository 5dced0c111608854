// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the monitor that the mirror's
// sending thread waits on; flag 1, set under the monitor and notified, stops it.
package com.torsavel.mobile.common;

public class StopLockObject {
    private static final StopLockObject instance = new StopLockObject();
    private volatile int lockFlag;

    public static StopLockObject getInstance() {
        return instance;
    }

    public void setLockFlag(int flag) {
        lockFlag = flag;
    }

    public int getLockFlag() {
        return lockFlag;
    }
}
