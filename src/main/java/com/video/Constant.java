/*
 * Holds shared constants: preference file and key names, a dialog id, broadcast action strings,
 * activity request codes, and handler message codes built as offsets from one base.
 */
package com.video;

public class Constant {
    /**
     * Preference file name; SP_KEY_FIRST_START_APP is a key stored inside it.
     */
    public static final String SP_NAME = "screen_cast";
    public static final String SP_KEY_FIRST_START_APP = "first_start_app";//是否是第一次启动应用

    /**
     * Identifies the dialog shown when the overlay permission is missing; 10001 equals MSG_BASE +
     * 1, an offset no message constant below uses.
     */
    public static final int DIALOG_HAS_NO_FLOAT_PERMISSION = 10001;

    /**
     * Key under which a device to connect is passed; the action strings that follow name
     * broadcasts, so sender and receiver must use the same literal.
     */
    public static final String CONNECT_DEVICE = "connectDevice";
    public static final String NOTIFICATION_ACTION = "com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF";
    public static final String ACTION_PIN_CODE_ERROR = "com.mphotool.testtffmobilesdk.ACTION_PIN_CODE_ERROR";
    public static final String ACTION_FINISH_MAINACTIVITY = "com.mphotool.testtffmobilesdk.FINISH_MAINACTIVITY";
    public static final String ACTION_FINISH_ONE_PX_ACTIVITY = "com.mphotool.testtffmobilesdk.FINISH_ONE_PX_ACTIVITY";
    public static final String ACTION_FINISH_MUSIC_PLAY_ACTIVITY = "com.mphotool.testtffmobilesdk.ACTION_FINISH_MUSIC_PLAY_ACTIVITY";
    public static final String ACTION_DEVICE_REMOVED_FROM_SDK = "com.mphotool.testtffmobilesdk.DEVICE_REMOVED_FROM_SDK";

    /**
     * 媒体投影的requestCode
     */
    public static final int REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE = 1000;
    /**
     * 获取悬浮窗权限的requestCode
     */
    public static final int REQUEST_OVERLAY_PERMISSION_CODE = 1001;
    /**
     * 获取录音权限的requestCode
     */
    public static final int REQUEST_AUDIO_RECORD_PERMISSION_CODE = 1002;

    /**
     * Message codes are MSG_BASE plus an offset, e.g. MSG_REFRESH_DEVICE = 10000 + 3 = 10003; the
     * 10000 base keeps them above the SDK codes between 4098 and 4303 that FlyTuActivityHandler
     * switches on alongside them.
     */
    public static final int MSG_BASE = 10000;
    public static final int MSG_REFRESH_DEVICE = MSG_BASE + 3;
    public static final int MSG_READY_TO_REFRESH_DEVICE = MSG_BASE + 4;
    public static final int MSG_GO_TO_CONNECTED_LAYOUT = MSG_BASE + 5;
    public static final int MSG_PHOTO_LIST_CHANGED = MSG_BASE + 6;
    public static final int MSG_START_LOAD_IMG = MSG_BASE + 7;
    public static final int MSG_START_LOAD_VIDEO = MSG_BASE + 8;
    public static final int MSG_VIDEO_LIST_CHANGED = MSG_BASE + 9;
    public static final int MSG_START_LOAD_AUDIO = MSG_BASE + 10;
    public static final int MSG_AUDIO_LIST_CHANGED = MSG_BASE + 11;
    public static final int MSG_START_CHECK_UPDATE = MSG_BASE + 12;
    public static final int MSG_CHECK_UPDATE_FAILED_NET_ERROR = MSG_BASE + 13;
    public static final int MSG_CHECK_UPDATE_NET_SUCCESS = MSG_BASE + 14;
    public static final int MSG_FIND_NEW_VERSION = MSG_BASE + 15;
    public static final int MSG_NO_NEED_UPDATE = MSG_BASE + 16;
    public static final int MSG_START_DOWNLOAD_APP = MSG_BASE + 17;
    public static final int MSG_CHECK_UPDATE_FAILED = MSG_BASE + 18;
    public static final int MSG_CHECK_UPDATE_IS_LATEST = MSG_BASE + 19;
    public static final int MSG_DOWNLOAD_APP_FAILED = MSG_BASE + 20;
    public static final int MSG_CONNECTING_DEVICE = MSG_BASE + 21;
    public static final int MSG_DOWNLOAD_APP_COMPLETE = MSG_BASE + 22;
    public static final int MSG_INSTALL_APP_FAILED = MSG_BASE + 23;
    /**
     * Named without the MSG_ prefix but drawn from the same range: 10000 + 24 = 10024.
     */
    public static final int APP_UPDATE_PROGRESS = MSG_BASE + 24;
    public static final int MSG_CONNECT_DEVICE = MSG_BASE + 25;

    public static final int MSG_BIND_LOCAL_SERVICE = MSG_BASE + 26;

    /**
     * Offsets from here on are not in ascending order: this one is 10002, below
     * MSG_REFRESH_DEVICE, so a new code needs its offset checked against the whole list rather
     * than just the last line.
     */
    public static final int MSG_SPLASH_ENTER = MSG_BASE + 2;
    public static final int MSG_FINISH_SPLASH = MSG_BASE + 29;
    public static final int MSG_SHOW_PIN_INPUT_DIALOG_BY_GRATED_PERMISSION = MSG_BASE + 28;
    public static final int SHOW_PIN_INPUT_DIALOG_BY_ERROR = MSG_BASE + 27;
    public static final int MSG_WHEN_WIFI_CONNECTED = MSG_BASE + 30;
    public static final int MSG_DISMISS_FIND_DEV_PROGRESS_BAR = MSG_BASE + 31;
    public static final int MSG_REFRESH_DEVICE_ON_RESUME = MSG_BASE + 32;
    public static final int MSG_DELAY_SHOW_POP_WINDOW = MSG_BASE + 33;
    public static final int MSG_DELAY_DISMISS_POP_WINDOW = MSG_BASE + 34;
    public static final int MSG_GO_TO_CONNECTED_LAYOUT_NO_DELAY = MSG_BASE + 35;
    public static final int MSG_DISMISS_LOADING_DELAY = MSG_BASE + 35;
    /**
     * Offset 36 is the highest used, giving 10036.
     */
    public static final int MSG_WIFI_CONNECT_TIMEOUT = MSG_BASE + 36;
}
