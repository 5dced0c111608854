// Stand-in for the torsavel cast SDK (a vendor SDK, not served): its listeners.
package com.torsavel.mobile.sdk;

public interface TFFMobileItf {
    interface ExtendCmdListener {
    }

    interface SnapshotListener {
    }

    /** The receiver's screen stream, as it comes: data[start_pos, start_pos + len). */
    interface MirrorControlListener {
        void onVideoData(byte[] data, int start_pos, int len);
    }
}
