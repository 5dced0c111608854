/*
 * Starts, in its constructor, a thread with its own Looper and hands out a Handler for it.
 * getHandler returns null until run has created the Handler, and again after quit.
 */
package com.video.util;

import android.os.Handler;
import android.os.Looper;

public class RenderThread extends Thread {

    private volatile Handler handler;

    public RenderThread() {
        start();
    }

    @Override
    public void run() {
        super.run();
        Looper.prepare();
        Looper mLooper = Looper.myLooper();
        handler = new Handler(mLooper);
        Looper.loop();
    }

    public void quit(Runnable runnable) {
        if (handler != null) {
            handler.post(() -> {
                if(runnable != null) runnable.run();
                Looper myLooper = Looper.myLooper();
                if (myLooper != Looper.getMainLooper()) {
                    myLooper.quit();
                }
            });
            // Cleared at once so later quit calls do nothing; the task posted above still runs.
            handler = null;
        }
    }

    public Handler getHandler() {
        return handler;
    }
}
