// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the UI pages' handlers, keyed by
// page, that the SDK's messages go to.
package com.torsavel.mobile.base;

import android.os.Handler;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerManager {
    private static final HandlerManager instance = new HandlerManager();
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();

    public static HandlerManager getInstance() {
        return instance;
    }

    /** The key of UI page number page. */
    public int getClazzHashCode(int page) {
        return Integer.hashCode(page);
    }

    public void addHandler(int key, Handler handler) {
        if (handler != null) {
            handlers.put(key, handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.values().remove(handler);
    }

    public void sendEmptyMessage(int what) {
        for (Handler handler : handlers.values()) {
            handler.sendEmptyMessage(what);
        }
    }

    /** A copy of msg to every handler. */
    public void sendMessage(Message msg) {
        for (Handler handler : handlers.values()) {
            Message copy = Message.obtain(msg);
            copy.setTarget(handler);
            handler.sendMessage(copy);
        }
    }
}
