// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the SDK's shared state, the
// receivers found by the last scan and the selected one.
package com.torsavel.mobile.common;

import android.os.Build;

import com.torsavel.mobile.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlobalData {
    public static volatile String CURRENT_SELECTED_IP;
    public static String CURRENT_WIFI_SSID;
    public static String LOCAL_IP;
    public static int LOCAL_IP_SUFFIX;
    public static String PINCODE_STR;
    public static volatile int tag_screencontrol_running;
    public static volatile int tag_camera_running;
    public static volatile int g_server_screen_play_by_sdk;
    public static int screencontrol_surface_type;
    public static boolean isDefauteUI = true;
    public static boolean isUseAndroidSurface;
    public static volatile int g_server_screen_width;
    public static volatile int g_server_screen_height;
    public static List<String> appFilterList = new ArrayList<>();
    /** What the receiver is asked to play. */
    public static final PlayAVEntity playAVEntity = new PlayAVEntity();

    private static final Map<String, DeviceInfo> devices = new LinkedHashMap<>();
    private static String funcPlayIp;
    private static String mobileDevName = Build.MODEL;

    public static class PlayAVEntity {
        /** 1 video, 2 music, 3 photo; 0 none. */
        public volatile int type;
        public volatile String fileName;

        public void init() {
            type = 0;
            fileName = null;
        }
    }

    public static synchronized void addDevice(DeviceInfo info) {
        devices.put(info.ip, info);
    }

    public static synchronized DeviceInfo getDevice(String ip) {
        return devices.get(ip);
    }

    public static synchronized Collection<DeviceInfo> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public static synchronized void clearDevices() {
        devices.clear();
    }

    public static String getDeviceName(String ip) {
        DeviceInfo info = getDevice(ip);
        return info == null ? null : info.devname;
    }

    public static void setCurrentSelectedIp(String ip) {
        CURRENT_SELECTED_IP = ip;
    }

    public static void setFuncPlayIp(String ip) {
        funcPlayIp = ip;
    }

    public static void setMobileDevName(String name) {
        mobileDevName = name;
    }

    public static String getMobileDevName() {
        return mobileDevName;
    }
}
