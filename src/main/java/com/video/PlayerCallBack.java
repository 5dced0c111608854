/*
 * Declares two callbacks: onStop with a boolean flag, and onData with any object.
 */
package com.video;

public interface PlayerCallBack {
    public void onStop(boolean playVideo);
    public void onData(Object opt);
}
