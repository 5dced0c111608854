// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the SDK's log, Android's log above
// a level (android.util.Log's levels: 3 debug, 4 info, 6 error).
package com.torsavel.mobile.utils;

import android.content.Context;
import android.util.Log;

public class TFFLogUtil {
    private static int level = Log.DEBUG;

    public static void init(Context context) {
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
