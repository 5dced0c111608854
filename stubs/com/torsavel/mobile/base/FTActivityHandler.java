// Stand-in for the torsavel cast SDK (a vendor SDK, not served): a page's handler of the SDK's
// messages, on the main thread; subclasses get each message with its code.
package com.torsavel.mobile.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class FTActivityHandler extends Handler {
    protected final Activity activity;

    public FTActivityHandler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        handleMessage(msg, msg.what);
    }

    public void handleMessage(Message msg, int what) {
    }
}
