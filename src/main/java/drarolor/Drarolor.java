/*
 * Static entry points into a native library bridged through go.Seq: credential and capability
 * checks against a device URL, string decoders, device lookup, ping, and factories that return Ptz
 * handles.
 */
package drarolor;

import go.Seq;

public abstract class Drarolor {
    private static native void _init();

    static {
        // Seq is touched before _init so the bridge runtime is loaded before this library sets
        // itself up.
        Seq.touch();
        _init();
    }

    private Drarolor() {}

    /**
     * Has no body; calling it forces the static initializer above to run, which Ptz relies on
     * before using its own natives.
     */
    public static void touch() {
    }

    public static native boolean checkAuth(String name, String password, String url);

    public static native boolean checkFocus(String name, String password, String url);

    public static native boolean checkIris(String name, String password, String url);

    public static native boolean checkOnvif(String url);

    public static native boolean checkZoom(String name, String password, String url);

    public static native String decoderDeviceInfo(String info);

    public static native String decoderElePot(String pot);

    public static native String decoderInAndOUtStatus(String status);

    public static native String decoderMixed(String username);

    public static native String getDevices(String ip);

    public static native boolean hasPtz(String name, String password, String url) throws Exception;

    public static native Ptz newPtz(String url, String username, String password) throws Exception;

    public static native Ptz newVideoPtz(String url, String name, String password) throws Exception;

    public static native boolean ping(String addr);
}
