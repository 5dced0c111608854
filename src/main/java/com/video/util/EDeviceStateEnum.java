/*
 * States of a device: scan, wait, connect, disconnect, then start/stop pairs for screen, mirror
 * and movie, plus doc start.
 */
package com.video.util;

public enum EDeviceStateEnum {
    DEVICE_STATE_SCAN_DEVICE,
    DEVICE_STATE_WAIT_CONNECT,
    DEVICE_STATE_CONNECT,
    DEVICE_STATE_DISCONNECT,
    DEVICE_STATE_START_SCREEN,
    DEVICE_STATE_STOP_SCREEN,
    DEVICE_STATE_START_MIRROR,
    DEVICE_STATE_STOP_MIRROR,
    DEVICE_STATE_START_MOVIE,
    DEVICE_STATE_STOP_MOVIE,
    DEVICE_STATE_START_DOC
}
