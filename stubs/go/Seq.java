// Stand-in for gomobile's go.Seq (the Go library behind drarolor and the cameras it talks to can't
// be had): loads the camera stand-in libgojni (stubs/native/gojni.c) and counts the Java proxies
// that hold each native object's refnum.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Seq {
    private static final Map<Integer, Integer> refs = new ConcurrentHashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    /** Calling it runs the static initializer, which loads the library. */
    public static void touch() {
    }

    /** A proxy for refnum is handed to the native side again. */
    public static void incGoRef(int refnum, Proxy proxy) {
        refs.merge(refnum, 1, Integer::sum);
    }

    /** A new Java proxy holds refnum. */
    public static void trackGoRef(int refnum, Proxy proxy) {
        refs.merge(refnum, 1, Integer::sum);
    }

    public interface Proxy {
        int incRefnum();
    }
}
