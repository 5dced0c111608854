// Stand-in for the torsavel cast SDK (a vendor SDK, not served): what the phone is playing on the
// receiver, as the receiver's replies set it.
package com.torsavel.mobile.common;

public class AppStatusManager {
    public enum EnumAppStatus { free, played_mirror, played_video, played_music, played_photo }

    private static volatile EnumAppStatus status = EnumAppStatus.free;

    public static EnumAppStatus getStatus() {
        return status;
    }

    public static void setStatus(EnumAppStatus newStatus) {
        status = newStatus;
    }

    public static EnumAppStatus getPrimaryStatus() {
        return status;
    }

    public static boolean isCameraPlaying() {
        return GlobalData.tag_camera_running == 1;
    }

    public static boolean isScreenControlPlaying() {
        return GlobalData.tag_screencontrol_running == 1;
    }

    public static boolean isIdle() {
        return status == EnumAppStatus.free && !isCameraPlaying() && !isScreenControlPlaying();
    }
}
