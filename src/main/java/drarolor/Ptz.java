/*
 * Java handle to a native PTZ object reached through go.Seq. Each instance holds one reference
 * number, registered with Seq when it is built. Every zoom, focus, iris, movement and preset call
 * is a native method acting on that object, and most report failure by throwing Exception.
 */
package drarolor;

import go.Seq;

import java.util.Arrays;

public final class Ptz implements Seq.Proxy {
    /**
     * Identifies the native object and stays fixed for the life of this proxy.
     */
    private final int refnum;

    static {
        // Makes sure Drarolor's static initializer, and with it the native bridge, has run before
        // any Ptz native is called.
        Drarolor.touch();
    }

    @Override
    public final int incRefnum() {
        // Adds a native-side reference for this proxy and returns its number, as the Seq.Proxy
        // contract requires.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    private static native int __NewPtz(String url, String username, String password);

    public Ptz(String url, String username, String password) {
        // The native side creates the object and returns its number; tracking it with Seq ties
        // that object to this proxy.
        this.refnum = __NewPtz(url, username, password);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a reference number that already exists instead of creating a new native object.
     */
    Ptz(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native void bigFocus(double value) throws Exception;

    public native void bigIris(double value) throws Exception;

    public native void bigZoom(double value) throws Exception;

    public native void down(double value) throws Exception;

    public native String getVideoUrl(boolean hasAuth);

    public native void iris(long gid, double value) throws Exception;

    public native void left(double value) throws Exception;

    public native void leftDown(double value) throws Exception;

    public native void leftUp(double value) throws Exception;

    public native void panTiltStop() throws Exception;

    public native void presetCall(String profileToken) throws Exception;

    /**
     * The preset list comes back as a single String whose format is set on the native side.
     */
    public native String presetList() throws Exception;

    public native String presetSet(String profileToken, String profileName) throws Exception;

    public native void right(double value) throws Exception;

    public native void rightDown(double value) throws Exception;

    public native void rightUp(double value) throws Exception;

    public native void smallFocus(double value) throws Exception;

    public native void smallIris(double value) throws Exception;

    public native void smallZoom(double value) throws Exception;

    public native void up(double value) throws Exception;

    public native void zoomStop() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Ptz)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Ptz").append("{");
        return b.append("}").toString();
    }
}
