/*
 * Declares device discovery and connection operations; connectDevice reports its outcome through a
 * Flutter MethodChannel.Result instead of a return value.
 */
package com.video.FTInterface;

import com.torsavel.mobile.bean.DeviceInfo;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collection;

public interface IFlyTuDeviceInterface {
    void scanDevices();

    void disconnect(String currIp);

    void connectDevice(String ip, MethodChannel.Result result);

    String getCurrentIp();

    Collection<DeviceInfo> getDevices();
}
