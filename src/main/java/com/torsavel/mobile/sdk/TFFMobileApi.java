/*
 * Gives an Android app one entry object for finding receiver devices on the local Wi-Fi and
 * connecting to one. Once connected, it drives mirroring, media playback, snapshots, remote keys
 * and touch input on that device. Almost every method reads GlobalData.CURRENT_SELECTED_IP, which
 * connect sets and updateDataWhenWifiDisconnected clears. Each request is then forwarded to the
 * UdpService held by ClientApplication, and ServerManager serves local files or receives snapshots
 * over HTTP when the device must fetch or return data. The documented order is init, then
 * startTffMobileService, then scanning and connecting, then playback calls, with
 * stopTffMobileService last. Touch events are packed into one shared 72-byte buffer and sent as
 * one packet per accepted event.
 */
package com.torsavel.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.IpAddressUtil;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.net.ServerManager;
import com.torsavel.mobile.component.play.ScreenRecordService;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.PincodeIpUtil;
import com.torsavel.mobile.utils.SpUtils;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Only one instance exists, obtained through getInstance, so the throttle timestamps and
 * touch-tracking fields below are shared by every caller in the process.
 */
public class TFFMobileApi {

    private static final String TAG = TFFMobileApi.class.getSimpleName();

    //避免频繁调用
    private long per_scan_device_time = 0L;
    /**
     * Uptime in milliseconds of the last connect call that went through. Like the scan timestamp
     * above it, it is updated only when a call is accepted, and a call within 1500 ms of it
     * returns without connecting.
     */
    private long per_device_connect_time = 0L;
    /**
     * Uptime of the last accepted startMirror call, used for the same 1500 ms throttle.
     */
    private long per_play_time = 0L;

    /**
     * Holds the uptime of the last forwarded ACTION_MOVE. A move is sent only when more than 40 ms
     * have passed, which caps moves at about 25 packets per second.
     */
    private long moveEventTime = 0;//移动事件最小间隔40毫秒
    /**
     * Layout: byte 0 is a mode flag, and bytes 1 to 60 are ten 6-byte pointer records. Byte 61 is
     * the pointer count, bytes 62 and 71 are the touch mode, and bytes 63 to 66 and 67 to 70 hold
     * the same four action bytes twice. The array is reused for every event, so records past the
     * current pointer count keep values from earlier events.
     */
    public byte[] multiReverseByte = new byte[72];/*10个触控点；72bytes*/
    /**
     * Guards multiReverseByte while procTouchPadEvent fills and sends it. The lock is public, so
     * other code holding it blocks touch packets until it releases.
     */
    public Lock touch_lock = new ReentrantLock();
    /**
     * Starts at 0. In procTouchPadEvent it also selects header byte 0 (0x01 for mode 2, 0x02
     * otherwise) and whether a detected click reports zero pointers.
     */
    private int mRemoteTouchMode = 0;//远程触控模式；2:发送原始坐标；其它:按1920x1080换算后的坐标
    /**
     * Position of the first pointer at ACTION_DOWN, compared with the ACTION_UP position to decide
     * whether the gesture was a click.
     */
    private float downX;
    private float downY;
    /**
     * Uptime of the last ACTION_DOWN; the elapsed time to ACTION_UP must be at most 400 ms for a
     * click.
     */
    private long downEventTime = 0L;
    /**
     * Set true only on a short, nearly still ACTION_UP, and cleared by the next ACTION_DOWN or
     * accepted ACTION_MOVE. It changes the packet only when the touch mode is 2.
     */
    private boolean isClickEvent = false;

    /**
     * Created lazily by getInstance while holding lock_obj.
     */
    private static TFFMobileApi instance = null;
    private static Object lock_obj = new Object();

    /**
     * 启动Tff手机服务。
     *
     * 使用Application或第一个Activity的context。
     * <p>
     * 第一步。
     *
     * @param context 手机服务上下文
     * @return 状态返回
     * 0:成功
     * 1:失败。参数context为null
     */
    public int startTffMobileService(Context context) {
        Log.d(TAG, "startTffMobileService() enter.");
        if (context == null) {
            return 1;
        }
        // Context is used only for the null check. The service is started with the context
        // ClientApplication already holds, which init hands to ClientApplication.init.
        ClientApplication application = ClientApplication.getInstance();
        application.getContext().startService(new Intent(application.getContext(), UdpService.class));
        Log.d(TAG, "startTffMobileService() exit.");
        return 0;
    }

    /**
     * 停止tff手机服务。
     *
     * <p>
     * 最后一步，否则内存泄露。
     *
     * @param context 手机服务上下文
     * @return 状态返回
     * 0:成功
     */
    public int stopTffMobileService(Context context) {
        Log.d(TAG, "stopTffMobileService() enter.");

        ClientApplication application = ClientApplication.getInstance();
        TFFLogUtil.e("ClientApplication", "stopService -- include UdpService and ScreenRecordService ,exit APP!!");
        // UdpService.release runs while the instance is still reachable through ClientApplication.
        // A null service skips release, but the stop request is still sent.
        UdpService udpService = application.getUdpService();
        if (udpService != null) {
            udpService.release();
        }
        application.getContext().stopService(new Intent(application.getContext(), UdpService.class));
        // The ScreenRecordService stop request is sent only when ClientApplication holds a
        // reference to that service.
        if (application.getScreenRecordService() != null) {
            application.getContext().stopService(new Intent(application.getContext(), ScreenRecordService.class));
        }

        Log.d(TAG, "stopTffMobileService() exit.");
        return 0;
    }

    /**
     * 对外接口：初始化Log,常量赋值，获取设备信息
     *
     * @param context
     * @return
     * 0:成功
     * 1:失败。参数context为null
     */
    public int init(Context context) {
        Log.d(TAG, "init() enter.");
        if (context == null) {
            return 1;
        }
        // Passes the context both to ClientApplication and to TFFLogUtil, then fixes the log level
        // at 4 for all later TFFLogUtil output.
        ClientApplication.getInstance().init(context);
        TFFLogUtil.init(context);
        TFFLogUtil.setLogLevel(4);//设置日志级别
        Log.d(TAG, "init() exit.");
        return 0;
    }

    /**
     * 判断是否存在指定wifi下名称为devname的设备
     *
     * @param ip       设备ip地址
     * @param wifiSsid wifi名称
     * @param devname  设备名称
     * @return
     * 0:设备存在；
     * 1:设备不存在,deviceInfo == null
     * 2:设备不存在,wifSsid == null ||curWifSsid == null；
     * 3:设备不存在,!wifiSsid.equals(curWifiSsid)；
     * 4:设备不存在,curDevName == null || devName == null；
     * 5:设备不存在,!curDevName.equals(devName)
     */
    public int isDeviceExisted(String ip, String wifiSsid, String devname) {
        // Checks run in a fixed order and the first failure decides the code. For example, after
        // updateDataWhenWifiDisconnected the device table is empty, so the result is 1 even though
        // the SSID is also null.
        String curWifiSsid = GlobalData.CURRENT_WIFI_SSID;
        DeviceInfo deviceInfo = GlobalData.getDevice(ip);
        TFFLogUtil.e(TAG, "isDeviceExisted() enter. ip=" + ip + "; wifiSsid=" + wifiSsid + "; devName=" + devname + "; curWifSsid=" + curWifiSsid);
        if (deviceInfo == null) {
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. deviceInfo == null, rstCode=1");
            return 1;
        }

        if (wifiSsid == null || curWifiSsid == null) {
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. wifiSsid == null ||curWifSsid == null, rstCode=2");
            return 2;
        }

        // Both comparisons are exact, case-sensitive String.equals. An SSID read as "unknown id"
        // by getWIFISSID never matches a real network name.
        if (!wifiSsid.equals(curWifiSsid)) {
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. !wifiSsid.equals(curWifSsid), rstCode=3");
            return 3;
        }

        String curDevName = deviceInfo.devname;
        TFFLogUtil.e(TAG, "isDeviceExisted() curDevName=" + curDevName);
        if (curDevName == null || devname == null) {
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. curDevName == null || devName == null, rstCode=4");
            return 4;
        }

        if (!curDevName.equals(devname)) {
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. !curDevName.equals(devName), rstCode=5");
            return 5;
        }

        TFFLogUtil.e(TAG, "isDeviceExisted() exit.");
        return 0;
    }

    /**
     * 根据 IP 判断设备是否存在
     *
     * @param ip 设备 IP
     * @return true：设备存在；false:设备不存在
     */
    public boolean isDeviceExisted(String ip) {
        // Looks only at the scanned device table by IP; SSID and device name are not compared,
        // unlike the three-argument overload.
        DeviceInfo deviceInfo = GlobalData.getDevice(ip);
        TFFLogUtil.e(TAG, "isDeviceExisted() enter. ip=" + ip);
        if (deviceInfo == null) {
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. deviceInfo == null, rstCode=1");
            return false;
        }
        return true;
    }

    public boolean isMediaprojectionUsable() {

        ScreenRecordService screenSerice = ClientApplication.getInstance().getScreenRecordService();
        if (screenSerice == null) {
            return false;
        }
        // A status of 0 from ScreenRecordService counts as usable. When the service has not been
        // created, the result is false without asking it.
        return 0 == ClientApplication.getInstance().getScreenRecordService().getStatus()?true:false;
    }

    /**
     * 设置Mirro媒体投影结果(媒体投影Activity:resultCode==-1,应该在该Activity中调用以下函数)
     *
     * @param data 为投影result.data
     */
    public void setProjectionResultData(Intent data) {
        TFFLogUtil.e(TAG, "setProjectionResultData() enter. data=" + data);

        // The projection result Intent is carried as the "result_data" extra. If
        // ScreenRecordService is already running, Android delivers this intent to its
        // onStartCommand instead of creating a second instance.
        Intent service = new Intent(ClientApplication.getInstance().getContext(), ScreenRecordService.class);
        service.putExtra("result_data", data);
        ClientApplication.getInstance().getContext().startService(service);
        TFFLogUtil.e(TAG, "setProjectionResultData() exit. data=" + data);
    }

    public void stopMediaProjection() {
        Log.d(TAG, "stopMediaProjection() enter.");

        // Each service is checked for null on its own, so stopping works when only one of them
        // exists.
        if (ClientApplication.getInstance().getUdpService() != null) {
            ClientApplication.getInstance().getUdpService().stopMediaProjection();
        }

        if (ClientApplication.getInstance().getScreenRecordService() != null) {
            ClientApplication.getInstance().getScreenRecordService().stopProjection();
        }

        Log.d(TAG, "stopMediaProjection() exit.");
    }

    /**
     * 获取当前wifi的ssid
     *
     * @return 当前wifi的ssid
     */
    public String getWifiSsid() {
        String wifiSsid;
        wifiSsid = GlobalData.CURRENT_WIFI_SSID;
        TFFLogUtil.e(TAG, "getWifiSsid() enter. wifiSsid=" + wifiSsid);
        return wifiSsid;
    }

    /**
     * 获得设备名称
     *
     * @param ip 设备 IP
     * @return
     */
    public String getDevName(String ip) {
        Log.d(TAG, "getDevName() enter.");
        String devName = GlobalData.getDeviceName(ip);
        Log.d(TAG, "getDevName() devName=" + devName);
        return devName;
    }

    /**
     * 获取扫描到的设备
     *
     * @return 返回设备数据
     */
    public Collection<DeviceInfo> getDevices() {
        Collection<DeviceInfo> collection = null;
        collection = GlobalData.getDevices();
        return collection;
    }

    /**
     * 清除已经扫描到的设备
     */
    public void clearDevices() {
        GlobalData.clearDevices();
    }

    /**
     * 获取当前播放状态
     *
     * @return 0:空闲；1:镜像；2:视频；3:音乐；4:图片；10、11:其它播放状态
     */
    public int getMirrorStatus() {
        AppStatusManager.EnumAppStatus appStatus = AppStatusManager.getStatus();
        TFFLogUtil.e(TAG, "getMirrorStatus() enter. appStatus=" + appStatus);
        int status = 0;
        // Camera and screen-control states are tested only when the status is none of the four
        // play states. A non-free status that matches nothing here reports 0, the same as idle.
        if (AppStatusManager.EnumAppStatus.free != appStatus) {
            if (AppStatusManager.EnumAppStatus.played_mirror == appStatus) {
                status = 1;
            } else if (AppStatusManager.EnumAppStatus.played_video == appStatus) {
                status = 2;
            } else if (AppStatusManager.EnumAppStatus.played_music == appStatus) {
                status = 3;
            } else if (AppStatusManager.EnumAppStatus.played_photo == appStatus) {
                status = 4;
            } else if (AppStatusManager.isCameraPlaying()) {
                status = 10;
            } else if (AppStatusManager.isScreenControlPlaying()) {
                status = 11;
            }
        }
        TFFLogUtil.e(TAG, "getMirrorStatus() exit.");
        return status;
    }

    /**
     * 暂停或继续镜像
     *
     * @param isPause true:暂停；false:继续
     */
    public void pauseMirror(boolean isPause) {
        TFFLogUtil.d(TAG, "pauseMirror() VideoRecordThread.mirror_pause = " + VideoRecordThread.mirror_pause);
        // The log shows the previous value; the static flag is then set to 1 for pause or 0 for
        // continue.
        VideoRecordThread.mirror_pause = isPause ? 1 : 0;
    }

    /**
     * 停止投屏镜像服务(当使用媒体投影进行投屏时无效)。
     *
     */
    public void stopMirror() {
        TFFLogUtil.d(TAG, "stopTffMirror() enter.");

        ClientApplication.getInstance().getUdpService().stopMirror();

        // Object.notify must run while holding that object's monitor, otherwise it throws
        // IllegalMonitorStateException. It wakes one thread waiting on StopLockObject after the
        // flag is set to 1.
        synchronized (StopLockObject.getInstance()) {
            StopLockObject.getInstance().setLockFlag(1);
            StopLockObject.getInstance().notify();
        }

        // Runs after the mirror stop and the wake-up, so the media-projection path is stopped as
        // well.
        stopMediaProjection();

        TFFLogUtil.d(TAG, "stopTffMirror() exit.");
    }

    /**
     * 获得服务端设备播放投屏模式是否支持画线
     * @return boolean
     *
     */
    public boolean hasPaintLine(){
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        boolean rtn = false;
        // With no selected device, the result is false and ScreenPlayer is not touched.
        if (TextUtils.isEmpty(curr_ip)){
            StringBuilder log = new StringBuilder();
            log.append("hasPaintLine() failed, rstCode=");
            log.append(rtn);
            log.append(",cause by:ip=");
            log.append(curr_ip);

            TFFLogUtil.e(TAG, log.toString());

            return rtn;
        }
        rtn = ClientApplication.getInstance().getUdpService().getScreenPlayer().hasPaintLine();
        return rtn;
    }

    /**
     * 设置服务端设备播放投屏模式(用户自定义播放模式时，不会产生自定义的UI)。
     * @param mode 为ScreenPlayer.PM_第一部分 或 ScreenPlayer.PM_其它
     * @return 状态返回
     * 0:成功
     * 1:失败。传进的ip为null
     */
    public int setServerScreenPlayMode(int mode) {
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        int rtn = 0;

        // An empty or null selected IP returns 1 before the mode reaches ScreenPlayer.
        if (TextUtils.isEmpty(curr_ip)) {
            StringBuilder log = new StringBuilder();
            log.append("setServerScreenPlayMode() failed, rstCode=");
            log.append(1);
            log.append(",cause by:ip=");
            log.append(curr_ip);

            TFFLogUtil.e(TAG, log.toString());

            return 1;
        }

        ClientApplication.getInstance().getUdpService().getScreenPlayer().setPlayMode(mode);

        return rtn;
    }

    /**
     * 设置画笔
     * @param color 为-1或Color.RED、Color.BLUE、Color.Yellow,为-1的时候，为无画笔属性
     * @return 状态返回
     * 0:成功
     * 1:失败。传进的ip为null
     */
    public int setServerScreenPlayMarkingPen(int mode,int color){
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        int rtn = 0;

        // Same guard as setServerScreenPlayMode; mode and color go to ScreenPlayer.setMarkingPen
        // unchanged.
        if (TextUtils.isEmpty(curr_ip)) {
            StringBuilder log = new StringBuilder();
            log.append("setServerScreenPlayMarkingPan() failed, rstCode=");
            log.append(1);
            log.append(",cause by:ip=");
            log.append(curr_ip);

            TFFLogUtil.e(TAG, log.toString());

            return 1;
        }

        ClientApplication.getInstance().getUdpService().getScreenPlayer().setMarkingPen(mode,color);

        return rtn;
    }

    /**
     * 点击事件
     * @param x 为服务端投影屏幕的x坐标
     * @param y 为服务端投影屏幕的y坐标
     * @return 状态返回
     * 0:成功
     * 1:失败。传进的ip为null
     */
    public int procClickEvent(float x, float y) {
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        int rtn = 0;

        if (TextUtils.isEmpty(curr_ip)){
            StringBuilder log = new StringBuilder();
            log.append("procClickEvent() failed, rstCode=");
            log.append(1);
            log.append(",cause by:ip=");
            log.append(curr_ip);

            TFFLogUtil.e(TAG, log.toString());

            return 1;
        }
        // Coordinates go to ScreenPlayer.clickAt as given, without the 1920x1080 scaling that
        // procTouchPadEvent applies.
        ClientApplication.getInstance().getUdpService().getScreenPlayer().clickAt(x, y);
        return rtn;
    }

    /**
     * 处理触控板事件，并将触控数据发送给服务端。
     * @param event  触屏事件
     * @param touch_area_x 为触控区域宽度，单位：像素
     * @param touch_area_y 为触控区域高度，单位：像素
     */
    public void procTouchPadEvent(MotionEvent event, int touch_area_x, int touch_area_y){
        // getAction keeps the pointer-index bits of pointer down and up events, so those events
        // match none of the branches below and leave click state unchanged. The raw action is what
        // goes into the header bytes, while each pointer record gets the masked action.
        int action = event.getAction();
        int maskedAction = event.getActionMasked();
        int touch_action =   action ;
        // The pointer count can exceed 10. The loop writes at most ten records, but byte 61 still
        // stores the full count cast to a byte.
        int touch_points = event.getPointerCount();

        if (MotionEvent.ACTION_MOVE == action)//移动事件距上一次不超过40毫秒则跳过
        {

            isClickEvent = false;


            // Example: if the last accepted move was at 1000 ms, a move at 1030 ms is dropped (30
            // is not over 40). A move at 1041 ms is sent and becomes the new reference time.
            if (40 < (SystemClock.uptimeMillis() - moveEventTime)) {
                moveEventTime = SystemClock.uptimeMillis();

            } else {
                return;
            }

        } else if (MotionEvent.ACTION_DOWN == action) {
            // Only pointer 0 is recorded; positions of other fingers do not affect click
            // detection.
            downEventTime = SystemClock.uptimeMillis();
            downX = event.getX(0);
            downY = event.getY(0);
            isClickEvent = false;
        } else if (action == MotionEvent.ACTION_UP) {

            int delay = 400;
            // A click needs the up within 400 ms of the down and less than 10 px of movement on
            // each axis. Down at (100,200) with up 250 ms later at (105,203) is a click. An up
            // after 450 ms, or at (112,200), is not.
            if ((SystemClock.uptimeMillis() - downEventTime) <= delay && Math.abs(event.getX(0) - downX) < 10 && Math.abs(event.getY(0) - downY) < 10) {
                isClickEvent = true;
            }


        }


        // The lock is taken only after the throttle check, so dropped moves never wait on it.
        touch_lock.lock();


        // In mode 2, header byte 0 is 0x01 and a click reports zero pointers. Other modes use 0x02
        // and always report the real count.
        if (mRemoteTouchMode == 2){
            multiReverseByte[0] = 0x01;
            if (isClickEvent) {
                multiReverseByte[61] = 0x00;
            } else {
                multiReverseByte[61] = (byte) touch_points;
            }
        }
        else
        {
            multiReverseByte[0] = 0x02;
            multiReverseByte[61] = (byte) touch_points;
        }

        multiReverseByte[62] =  (byte) mRemoteTouchMode;
        // Both four-byte copies use whatever byte order ByteUtils.int2Bytes produces.
        byte[] action_bytes = ByteUtils.int2Bytes(touch_action);//触屏事件占四个字节
        System.arraycopy(action_bytes,0,multiReverseByte,63,4);
        System.arraycopy(action_bytes,0,multiReverseByte,67,4);
        multiReverseByte[71] = (byte) mRemoteTouchMode;
        for (int i = 0; i <= touch_points - 1 && i < 10; i++) {
            // Each record is 6 bytes starting at 1 + i*6: masked action, pointer slot i, x low and
            // high byte, y low and high byte. The slot number i is written, not
            // MotionEvent.getPointerId.
            multiReverseByte[1 + i * (6)] = (byte) maskedAction;
            //测试必须要传touch_id,也就是传当前触点的唯一序号。
            multiReverseByte[2 + i * (6)] = (byte) i;
            int bx = (int) (event.getX(i));
            int by = (int) (event.getY(i));
            // 这里是固定的1920x1080，服务端需要做换算处理
            int abx = bx;
            // Example: on a 1080x2340 area, touch (540,1170) becomes 1920*540/1080 = 960 and
            // 1080*1170/2340 = 540. Integer division truncates, and a zero area width or height
            // throws ArithmeticException.
            bx = 1920 * bx / touch_area_x;
            int aby = by;
            by = 1080 * by / touch_area_y;

            if (mRemoteTouchMode == 2){
                // Little-endian 16 bits: 960 is stored as 0xC0 then 0x03. Values above 65535 lose
                // their upper bits.
                multiReverseByte[3 + i * (6)] = (byte) (abx & 0xFF);
                multiReverseByte[3 + i * (6) + 1] = (byte) ((abx >> 8) & 0xFF);
            }
            else {
                multiReverseByte[3 + i * (6)] = (byte) (bx & 0xFF);
                multiReverseByte[3 + i * (6) + 1] = (byte) ((bx >> 8) & 0xFF);
            }
            if (mRemoteTouchMode == 2){
                multiReverseByte[3 + i * (6) + 2] = (byte) (aby & 0xFF);
                multiReverseByte[3 + i * (6) + 2 + 1] = (byte) ((aby >> 8) & 0xFF);
            }
            else {
                multiReverseByte[3 + i * (6) + 2] = (byte) (by & 0xFF);
                multiReverseByte[3 + i * (6) + 2 + 1] = (byte) ((by >> 8) & 0xFF);
            }
        }
        // The whole buffer goes to the currently selected IP, then the lock is released.
        ClientApplication.getInstance().getUdpService().sendTouchData(GlobalData.CURRENT_SELECTED_IP, multiReverseByte);
        touch_lock.unlock();
    }

    /**
     * 注册服务端扩展指令监听器
     *
     * @param listener 服务端扩展指令监听器, 可接收并处理服务端发回的扩展指令
     * @return 扩展指令返回状态
     */
    public int registerServerExtendCmd(TFFMobileItf.ExtendCmdListener listener) {
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        int rtn = 0;

        // The IP check runs first, so a null listener with no selected device returns 1, not 2.
        if (TextUtils.isEmpty(curr_ip)) {
            StringBuilder log = new StringBuilder();
            log.append("registerServerExtendCmd() failed, rstCode=");
            log.append(1);
            log.append(",cause by:ip=");
            log.append(curr_ip);

            TFFLogUtil.e(TAG, log.toString());
            return 1;
        }

        if (listener == null) {
            StringBuilder log = new StringBuilder();
            log.append("registerServerExtendCmd() failed, rstCode=");
            log.append(2);
            log.append(",cause by:(listener == null)");

            TFFLogUtil.e(TAG, log.toString());

            return 2;
        }

        return rtn;
    }

    /**
     * 发送客户端扩展指令需要调用的函数
     *
     * @param extdData      扩展字段
     * @param display_index 显示序号
     * @param extd_type     扩展类型
     * @return 扩展指令返回状态
     */
    public int sendClientExtendCmd(byte[] extdData, int display_index, int extd_type) {
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        int rtn = 0;

        // Returns 1 when no device is selected, otherwise 0.
        if (TextUtils.isEmpty(curr_ip)) {
            StringBuilder log = new StringBuilder();
            log.append("sendClientExtendCmd() failed, rstCode=");
            log.append(1);
            log.append(",cause by:ip=");
            log.append(curr_ip);

            TFFLogUtil.e(TAG, log.toString());

            return 1;
        }
        return rtn;
    }

    /**
     * 启动本地Http Server并通知服务端播放文档。
     *
     * @param path   播放的文件路径，包含文件名，e.g:/mnt/sdcard/Movies/1.mp4
     * @param playAt 播放的时间
     * @param duraTime 播放的时长
     * @return 状态返回
     * 0:成功
     * 1:失败。path或者ip为null，或者path或ip的长度小于1
     * 2:失败。启动本地服务失败
     * 3:失败。file_name为空。
     */
    public int startDocument(String path,long playAt,long duraTime) {

        String ip = GlobalData.CURRENT_SELECTED_IP;
        // Both the path and the selected IP must be non-empty, otherwise 1 is returned before any
        // server starts.
        if (path == null || path.length() < 1 || ip == null || ip.length() < 1) {
            TFFLogUtil.e(TAG, "startTffDocument() failed. path == null || path.length() < 1 || ip == null || ip.length() < 1. rstCode=1");
            return 1;
        }

        String file_name = null;
        // "/mnt/sdcard/Movies/1.mp4" gives "1.mp4", while "/mnt/sdcard/" gives an empty name and
        // code 3. A path without '/' has index -1, so the whole path is used as the name.
        int index = path.lastIndexOf('/');
        file_name = path.substring(index + 1);
        if (TextUtils.isEmpty(file_name)) {
            TFFLogUtil.e(TAG, "startTffDocument() failed. file_name == null, rstCode=3");
            return 3;
        }

        // The local HTTP server must start with the full path before the device is told the file
        // name. On failure, 2 is returned and nothing is sent.
        boolean serverStartedSuccess = ServerManager.getInstance().startServer(path);
        if (!serverStartedSuccess) {

            TFFLogUtil.e(TAG, "startTffDocument() call startServer(path) failed. rstCode=2");
            return 2;
        }

        ClientApplication.getInstance().getUdpService().startDocument(ip,file_name,playAt,duraTime);
        TFFLogUtil.e(TAG, "startTffDocument() exit.");

        return 0;
    }

    /**
     * 启动本地Http Server并通知服务端播放媒体文件。
     *
     * @param play_type 播放类型
     * @param path     播放的文件路径，包含文件名，e.g:/mnt/sdcard/Movies/1.mp4
     * @return 状态返回
     * 0:成功
     * 2:失败。启动本地服务失败
     * 3:失败。path为空、不含'/'或者file_name为空。
     */
    public int startMedia(int play_type,   String path) {
        // The selected IP is not checked here; an empty or null value is passed on to
        // UdpService.startMedia.
        String ipStr = GlobalData.CURRENT_SELECTED_IP;

        TFFLogUtil.d(TAG, "startMedia() enter.ip=" + ipStr + "; path=" + path);
        String file_name = null;
        String err  = "";

        // Unlike startDocument, a path without '/' such as "movie.mp4" is rejected with code 3.
        if (TextUtils.isEmpty(path) || (0 > path.lastIndexOf('/')))
        {
            err = "startMedia() failed. path == null || path.lastIndexOf('/') == -1";
            TFFLogUtil.d(TAG,err);

            return 3;

        }
        else
        {
            int index = path.lastIndexOf('/');
            file_name = path.substring(index + 1);
        }

        if (TextUtils.isEmpty(file_name)) {
            err = "startMedia() failed. file_name is empty, rstCode=3";
            TFFLogUtil.d(TAG,err);

            return 3;

        }

        // Same order as startDocument: server first, and only on success is the device asked to
        // play the file.
        boolean serverStartedSuccess = ServerManager.getInstance().startServer(path);
        TFFLogUtil.e(TAG,"startMedia() call startServer(path) serverStartedSuccess=" + serverStartedSuccess + ", dirPath=" + path);
        if (!serverStartedSuccess) {
            err = "startMedia() call startServer(path) failed. rstCode=2";
            TFFLogUtil.d(TAG,err);

            return 2;
        }

        ClientApplication.getInstance().getUdpService().startMedia(play_type,ipStr,file_name);

        TFFLogUtil.d(TAG,"startMedia() exit.");

        return 0;
    }

    public void setMediaVol(int type)//0：静音；1：播放
    {
        TFFLogUtil.e(TAG,"setMediaVol() enter. type=" + type);
        // Types other than 0 and 1 send nothing.
        if(0 == type)
        {
            ClientApplication.getInstance().getUdpService().muteMedia();
        }
        else if(1 == type)
        {
            ClientApplication.getInstance().getUdpService().setMediaState(0);
        }

        TFFLogUtil.e(TAG,"setMediaVol() exit.");

    }

    public void seekMediaVol(int vol)
    {
        // Range is 0 to 100 inclusive; values outside it are dropped silently.
        if (vol < 0 ||vol > 100) {
            return;
        }
        ClientApplication.getInstance().getUdpService().setVolume(1, vol);//0:静音；1：音量
    }

    public void getMediaVol()
    {
        // Returns nothing; the call only sends setVolume with both arguments 0.
        ClientApplication.getInstance().getUdpService().setVolume(0,0);//0:静音；1：音量
    }

    /**
     * 启动内部Snapshot。
     * <p>
     * 用于拉取设备截图，需要传回调函数callback。
     *
     * @param type             拍照类型 0:连拍 1:单拍 2:倒计时拍照（除支持0和1两种类型外，还支持倒计时（秒））
     * @param snapshotListener 回调函数。接收拍照返回的截图文件
     * @return 状态返回
     * 0:成功
     * 1:失败。当前ip为空
     * 2:失败。启动截图服务失败
     */
    public int startSnapshot(int type, TFFMobileItf.SnapshotListener snapshotListener) {
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        int rstCode = 0;

        if (TextUtils.isEmpty(curr_ip)) {
            StringBuilder log = new StringBuilder();
            log.append("startTffSnapshot() failed, rstCode=");
            log.append(1);
            log.append(",cause by:ip=");
            log.append(curr_ip);

            TFFLogUtil.e(TAG, log.toString());

            return 1;
        }

        // The snapshot server is started with the listener before the device is asked to shoot. If
        // it fails, 2 is returned and no request is sent.
        boolean serverStartedSuccess = ServerManager.getInstance().startSnapServer(snapshotListener);
        if (!serverStartedSuccess) {
            TFFLogUtil.e(TAG, "startTffSnapshot() call startSnapServer(snapshotListener) failed. serverStartedSuccess=" + serverStartedSuccess + ",snapshotListener=" + snapshotListener);
            return 2;
        }

        ClientApplication.getInstance().getUdpService().startSnapshot(curr_ip,type);

        return rstCode;
    }

    /**
     * 发送摄像头状态变化
     * @param id 摄像头状态。13：页面退到后台；1：开始使用摄像头
     */
    public void sendCameraStatusChange(int id){

        // Code 13 first sends the sleep notice with value 1. Code 1 clears cached camera data,
        // marks the camera running and records the play IP. Every code, including these two, is
        // then sent with sendCameraStatus.
        if(id == 13){
            ClientApplication.getInstance().getUdpService().sendCameraSleep(GlobalData.CURRENT_SELECTED_IP,1);//页面退出后台的时候通知服务端

        }else if(id == 1){
            UdpService.resetCamera();//发送之前，清空缓存的数据
            GlobalData.tag_camera_running = 1;
            GlobalData.setFuncPlayIp(GlobalData.CURRENT_SELECTED_IP);

        }
        ClientApplication.getInstance().getUdpService().sendCameraStatus(GlobalData.CURRENT_SELECTED_IP,id);

    }

    /**
     * 发送协议，请求应用列表。（移动设备通过该接口发送请求应用列表的协议）
     *
     */
    public void requestServerAppList(List<String> filterlist) {
        // The filter list is stored even when no device is selected and the request is skipped.
        GlobalData.appFilterList = filterlist;
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(curr_ip)) {
            return;
        }

        ClientApplication.getInstance().getUdpService().requestAppList(curr_ip);
    }

    /**
     * 发送支持的特殊功能(启动服务端应用)
     *
     * @param pacName 服务端应用名字，取应用提供商提供给用户的应用名字
     */
    public void startServerApp(String pacName) {
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;

        // The package name is passed on unchecked once a device is selected.
        if (TextUtils.isEmpty(curr_ip)) {
            return;
        }

        ClientApplication.getInstance().getUdpService().startServerApp(curr_ip, pacName);
    }


    /**
     * 扫描服务端（不包括Android和IOS移动设备）设备
     */
    public void scanDevices() {
        // Without UdpService the call only logs and does not touch the throttle timestamp, so a
        // later retry is not delayed.
        if (ClientApplication.getInstance().getUdpService() == null) {
            Log.d(TAG, "scanDevices() failed, ClientApplication.getInstance().udpService == null");
        } else {
            // Example: a scan at 10000 ms makes a call at 11000 ms return (1000 < 1500), while a
            // call at 11600 ms scans.
            if (SystemClock.uptimeMillis() - per_scan_device_time < 1500) {
                //function scan device is called more than twice in 1500ms
                return;
            }
            per_scan_device_time = SystemClock.uptimeMillis();

            // Devices found by earlier scans are removed before the new scan request is sent.
            GlobalData.clearDevices();

            Log.e("broadcast_debug", "scanDevices() before call udpService.getDeviceList()");
            ClientApplication.getInstance().getUdpService().scanDevices();
            Log.d(TAG, "scanDevices() exit.");
        }

    }

    /**
     * 发送pincode校验连接指令
     *
     * @param ip      设备ip
     * @param pincode pincode字符串
     */
    public void checkPincode2ConnectCmd(String ip, String pincode) {
        // The pincode is stored globally before the check request goes out, even when ip is null.
        GlobalData.PINCODE_STR = pincode;
        ClientApplication.getInstance().getUdpService().sendCheckPincode(ip, pincode);
    }

    /**
     * pincode连接或者ip连接
     *
     * @param pincodeOrIp pincode或ip字符串
     */
    public void searchAndConnect(String pincodeOrIp) {
        // Any active play state is reported back and the current device is disconnected before the
        // new target is worked out.
        if (!AppStatusManager.isIdle()) {
            ClientApplication.getInstance().getUdpService().setAppStatus(AppStatusManager.getPrimaryStatus());
        }
        ClientApplication.getInstance().getUdpService().sendDisconnect(GlobalData.CURRENT_SELECTED_IP);

        String newIp = "";
        // Input that is not an IP address is treated as a pincode of at most 8 bytes.
        if (!IpAddressUtil.isIpAddress(pincodeOrIp)) {
            //手机广播包中的pincode最多是8个字节
            byte[] pincodeBytes = {0, 0, 0, 0, 0, 0, 0, 0};
            //处理输入的pincode字符串长度大于8情况，最多取前8个字符
            byte[] pincodeStrBytes = pincodeOrIp.getBytes();
            // "ABCD" fills four bytes and leaves four zeros; "123456789" keeps only its first 8
            // bytes. getBytes uses the platform default charset.
            int length = (pincodeStrBytes.length <= 8) ? pincodeStrBytes.length : 8;
            System.arraycopy(pincodeStrBytes, 0, pincodeBytes, 0, length);

            Collection<DeviceInfo> devices = GlobalData.getDevices();
            // The address decoded from the pincode is the default. A scanned device that uses a
            // pincode and has identical bytes overrides it with its own IP.
            newIp = PincodeIpUtil.parsePincodeStr(pincodeOrIp);
            for (DeviceInfo device : devices) {
                if (device.isUsePinCode == 1) {
                    if (ByteUtils.isTheSame(device.pincodeBytes, pincodeBytes)) {
                        TFFLogUtil.e("Pincode", "pincodeBytes = " + Arrays.toString(pincodeBytes) + ", ip already exist, ip = " + device.ip);
                        //存在已一样的pincode的ip。直接连接
                        newIp = device.ip;
                        break;
                    }

                }
            }
            // The selected IP is switched before connecting, so connectWithPincode acts on the new
            // target.
            ClientApplication.getInstance().getUdpService().switchIp(GlobalData.CURRENT_SELECTED_IP,newIp);//切换ip

            ClientApplication.getInstance().getUdpService().connectWithPincode(newIp, pincodeOrIp);
        } else {
            newIp = pincodeOrIp;
            ClientApplication.getInstance().getUdpService().switchIp(GlobalData.CURRENT_SELECTED_IP,newIp);//切换ip

            // A plain IP connects with an empty pincode.
            ClientApplication.getInstance().getUdpService().connectWithPincode(newIp, "");
        }

    }

    /**
     * 连接设备或重连设备(用于用户点击设备等处,会根据各设备进行不同的处理；使用该接口要注意，当该函数被触发时间间隔小于1500ms时，内部不会实现连接操作)
     *
     * @param info 要连接的设备信息
     */
    public void connect(DeviceInfo info) {
        // The throttle is checked before info is read, and the timestamp is updated before info is
        // used. A null info therefore throws NullPointerException and still blocks the next 1500
        // ms.
        if (SystemClock.uptimeMillis() - per_device_connect_time < 1500) {
            //function connect is called more than twice in 1500ms
            return;
        }
        per_device_connect_time = SystemClock.uptimeMillis();

        final String ip = info.ip;
        final byte compatibleId = info.compatibleId;

        TFFLogUtil.d(TAG, "connect() enter. before call manualSendMobileDevConnect() ip=" + info.ip + ",compatibleId = " + compatibleId);

        ClientApplication.getInstance().getUdpService().switchIp(GlobalData.CURRENT_SELECTED_IP,ip);

        // compatibleId is a signed byte. Values 0x06 to 0x7F use the pincode path with an empty
        // code, while 0x80 and above are negative and use connectDevice.
        if (compatibleId >= 0x06) {
            ClientApplication.getInstance().getUdpService().connectWithPincode(ip, "");
        } else {
            ClientApplication.getInstance().getUdpService().connectDevice(ip, 1);//发起ip连接设备
        }
        // The global selection changes only after the connection request is sent.
        GlobalData.setCurrentSelectedIp(ip);

        TFFLogUtil.d(TAG, "connect() exit. after call manualSendMobileDevConnect() ip=" + info.ip);

    }

    /**
     * 断开与服务端（包括Android和IOS移动设备）连接
     */
    public void disconnect() {
        String connected_ip = GlobalData.CURRENT_SELECTED_IP;

        TFFLogUtil.d(TAG, "disconnect() enter to call manualSendMobileDevDisonnect() connected_ip=" + connected_ip);

        // Steps run in order: report any active play state, remove the device from the connection
        // queue, then stop the local HTTP server.
        if (!AppStatusManager.isIdle()) {
            ClientApplication.getInstance().getUdpService().setAppStatus(AppStatusManager.getPrimaryStatus());
        }
        //从连接队列中删除ip
        ClientApplication.getInstance().getUdpService().sendDisconnect(connected_ip);

        ServerManager.getInstance().stopServer();

        // Blocks the calling thread for 100 ms before the selection is cleared through switchIp
        // with an empty target.
        SystemClock.sleep(100);
        ClientApplication.getInstance().getUdpService().switchIp(connected_ip,"");//删除设备
    }

    public void startMirror() {
        TFFLogUtil.d(TAG, "startTffMirror() enter.ip=" + GlobalData.CURRENT_SELECTED_IP);
        final String FUNC_NAME = "startTffMirror() ";

        // Same 1500 ms throttle as connect. The selected IP is forwarded without an emptiness
        // check.
        if (SystemClock.uptimeMillis() - per_play_time < 1500) {
            //function start mirror is called more than twice in 1500ms
            return;
        }
        per_play_time = SystemClock.uptimeMillis();

        ClientApplication.getInstance().getUdpService().startMirror(GlobalData.CURRENT_SELECTED_IP);

        TFFLogUtil.d(TAG, FUNC_NAME + "exit.");
    }



    /**
     * 设置窗口类型
     *
     * @param type 为0时设置为0，其它值设置为1
     */
    public void setServerScreenSurfaceType(int type) {
        GlobalData.screencontrol_surface_type = (type == 0) ? 0 : 1;
    }

    /**
     * 设置是否使用surfaceView
     *
     * @param isUseAndroidSurface 为true使用surfaceView;其它，则不使用
     */
    public void setUseAndroidSurface(boolean isUseAndroidSurface) {
        GlobalData.isUseAndroidSurface = isUseAndroidSurface;
    }

    /**
     * 停止播放
     */
    public void stopMedia() {
        TFFLogUtil.d(TAG, "stopMedia() enter.");
        // Playback is stopped, the local file server closed and the play entity reset before any
        // thread waiting on StopLockObject is woken.
        ClientApplication.getInstance().getUdpService().stopMovie();
        ServerManager.getInstance().stopServer();
        GlobalData.playAVEntity.init();//重置播放实体

        synchronized (StopLockObject.getInstance()) {
            StopLockObject.getInstance().setLockFlag(1);
            StopLockObject.getInstance().notify();
        }
        Log.d(TAG, "stopMedia() exit.");
    }

    /**
     * 播放/继续播放
     */
    public void resume() {
        TFFLogUtil.e(TAG,"resumePlay() enter.");
        ClientApplication.getInstance().getUdpService().resumePlay();
        TFFLogUtil.e(TAG,"resumePlay() exit.");

    }

    /**
     * 暂停播放
     */
    public void pause() {
        TFFLogUtil.e(TAG,"pausePlay() enter.");
        ClientApplication.getInstance().getUdpService().pausePlay();
        TFFLogUtil.e(TAG,"pausePlay() exit.");
    }

    /**
     * 投屏时跳转到相应的进度播放
     * @param time 需要跳转到的进度
     */
    public void seek(int time) {
        TFFLogUtil.e(TAG,"seekMediaProgress() enter. progress=" + time);
        ClientApplication.getInstance().getUdpService().seekProgress(time);
        TFFLogUtil.e(TAG,"seekMediaProgress() exit.");
    }

    /**
     * 获取服务端投屏屏幕宽高。
     *
     * @return 状态返回
     * 0:成功
     * 1:失败。当前ip为空
     * 2:失败。(receiver_screen_wh == null || receiver_screen_wh.length < 2)
     */
    public int getReceiverScreenWH(int[] receiver_screen_wh) {
        String FUNC_NAME = "procClickEvent() ";
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;
        int rstCode = 0;

        if (TextUtils.isEmpty(curr_ip)) {
            StringBuilder err = new StringBuilder();
            err.append(FUNC_NAME).append("failed, rstCode=1").append(",cause by:").append("ip=").append(curr_ip);

            TFFLogUtil.e(TAG, err.toString());
            return 1;
        }

        // The caller supplies an array of at least two ints. Width goes to index 0 and height to
        // index 1.
        if (receiver_screen_wh == null || receiver_screen_wh.length < 2) {
            StringBuilder err = new StringBuilder();
            err.append(FUNC_NAME).append("failed, rstCode=2").append(",cause by:(receiver_screen_wh == null || receiver_screen_wh.length < 2)");
            TFFLogUtil.e(TAG, err.toString());
            return 2;
        }

        // Values are whatever GlobalData last recorded for the server screen.
        receiver_screen_wh[0] = GlobalData.g_server_screen_width;
        receiver_screen_wh[1] = GlobalData.g_server_screen_height;

        return rstCode;
    }

    /**
     * 启动服务端设备播放投屏模式(用户自定义播放模式时，不会产生自定义的UI)。
     *
     * @param callback 回调函数，为null时不启动。
     */
    public void startServerScreenPlay(TFFMobileItf.MirrorControlListener callback) {
        // isDefauteUI is cleared before any check, so it stays false even when the call returns
        // early.
        GlobalData.isDefauteUI =false;
        String curr_ip = GlobalData.CURRENT_SELECTED_IP;

        final String FUNC_NAME = "startServerScreenPlay() ";

        TFFLogUtil.e(TAG, FUNC_NAME + "enter :ip=" + curr_ip);

        if (TextUtils.isEmpty(curr_ip)) {
            StringBuilder err = new StringBuilder();
            err.append(FUNC_NAME)
                    .append("failed");
            TFFLogUtil.e(TAG, err.toString());

            return ;
        }

        // A null callback returns without setting the play flags or contacting the device.
        if (callback != null) {
            GlobalData.g_server_screen_play_by_sdk = 1;
            GlobalData.tag_screencontrol_running = 1;
            ClientApplication.getInstance().getUdpService().setScreenPlayListener(callback);
            ClientApplication.getInstance().getUdpService().startServerScreenPlay(curr_ip);
        } else {
            TFFLogUtil.i(TAG, "startServerScreenPlay callback == null");
            return ;
        }

    }

    /**
     * 启动服务端设备播放投屏模式(用户自定义播放模式时，不会产生自定义的UI)。
     *
     * @param linearLayout 用户添加自定义播放控件用的容器
     * @return 状态返回
     * 0:成功
     * 1:失败。传进的ip为null
     * 2:失败。传进的linearLayout为null
     */
    public int startServerScreenPlay(LinearLayout linearLayout) {

            String ip = GlobalData.CURRENT_SELECTED_IP;

            final String FUNC_NAME = "startServerScreenPlay() ";

            TFFLogUtil.e(TAG, FUNC_NAME + "enter :ip=" + ip);

            String rstCode = "";

            if (ip == null || ip.length() < 1) {
                rstCode = "1";
                StringBuilder err = new StringBuilder();
                err.append(FUNC_NAME)
                        .append("failed, rstCode=")
                        .append(rstCode)
                        .append(",cause by:")
                        .append("ip=").append(ip);

                TFFLogUtil.e(TAG, err.toString());

                return 1;
            }

            if (linearLayout == null) {
                rstCode = "2";
                StringBuilder err = new StringBuilder();
                err.append(FUNC_NAME)
                        .append("failed, rstCode=")
                        .append(rstCode)
                        .append(",cause by:")
                        .append("(linearLayout == null)");

                TFFLogUtil.e(TAG, err.toString());

                return 2;
            }

            // Inflated without a parent and then added to the caller's LinearLayout, so the new
            // view follows the container's layout.
            final LayoutInflater inflater = (LayoutInflater) ClientApplication.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.subview_server_screen, null);
            linearLayout.addView(container);

            // The play flags are set and the view is attached before the start request is sent.
            GlobalData.g_server_screen_play_by_sdk = 1;
            GlobalData.tag_screencontrol_running = 1;
            ClientApplication.getInstance().getUdpService().getScreenPlayer().attachView(container);
            ClientApplication.getInstance().getUdpService().startServerScreenPlay(ip);

        return 0;
    }

    /**
     * 停止服务端设备播放投屏模式。
     *
     * @return 状态返回
     * 0:成功
     * 1:失败。传进的ip为null
     */
    public int stopServerScreenPlay() {
        String ip = GlobalData.CURRENT_SELECTED_IP;
        final String FUNC_NAME = "stopServerScreenPlay() ";

        String rstCode = "";
        if (ip == null || ip.length() < 1) {
            rstCode = "1";
            StringBuilder err = new StringBuilder();
            err.append(FUNC_NAME)
                    .append("failed, rstCode=")
                    .append(rstCode)
                    .append(",cause by:")
                    .append("ip=").append(ip);

            TFFLogUtil.e(TAG, err.toString());

            return 1;
        }

        // After stopping, the view is detached and the flags and isDefauteUI are reset to their
        // defaults.
        ClientApplication.getInstance().getUdpService().stopServerScreenPlay(ip);
        ClientApplication.getInstance().getUdpService().getScreenPlayer().detachView();
        GlobalData.g_server_screen_play_by_sdk = 0;
        GlobalData.tag_screencontrol_running = 0;
        GlobalData.isDefauteUI = true;

        return 0;
    }

    /**
     * 停止内部Snapshot。
     *
     * @return 状态返回
     * 0:成功
     */
    public int stopSnapshot() {

        // Always returns 0, whatever stopSnapServer does.
        ServerManager.getInstance().stopSnapServer();

        return 0;
    }


    /**
     * 向服务端发送镜像授权指令
     * @param type 授权类型
     */
    public void sendMirrorAuthCmd(int type){
        // The selected IP acts only as a guard; sendMirrorAuth receives just the type.
        if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP)) {
            ClientApplication.getInstance().getUdpService().sendMirrorAuth(type);
        }
    }

    /**
     * 图片旋转，主要用于横竖屏切换。
     * @param rotate 图片旋转类型 0：不旋转 1：垂直旋转 2：水平旋转
     */
    public void sendImageRotate(int rotate){
        // The selected IP is passed as is, even when empty or null.
        ClientApplication.getInstance().getUdpService().sendImageRotate(GlobalData.CURRENT_SELECTED_IP,rotate);
    }

    /**
     * 传递文件路径
     * @param photoPath 照片路径
     * @param upDisplayIndex 为0时发送照片，其它值停止发送照片
     */
    public void sendSinglePhoto(String photoPath, int upDisplayIndex) {
        // upDisplayIndex 0 sends the photo at photoPath; any other value stops the photo and
        // ignores the path.
        if (upDisplayIndex == 0) {
            ClientApplication.getInstance().getUdpService().sendSinglePhoto(GlobalData.CURRENT_SELECTED_IP, photoPath);
        } else {
            ClientApplication.getInstance().getUdpService().stopSinglePhoto(GlobalData.CURRENT_SELECTED_IP);
        }
    }

    /**
     * 用于发送Mirage控制(图片，mirage专用)
     * @param boxType 控制类型，0为拍照，1为拍摄倒计时，2为撤销，3为删除，4为闪光灯开启，5为开启关闭灯
     * @param sort 数字，显示控制框时存储已拍摄的个数，取消控制框时存储删除图片的索引（最后参数发0）
     * @param id 第几张图片的id，范围为0-9
     * @param show 显示，0为隐藏，1为显示
     * @param time 剩余的拍摄时间。
     * @param v1 保留
     * @param v2 保留
     */
    public void sendSmallBallUiEvent(byte boxType, int sort, int id, int show, int time, int v1, int v2) {
        // All values are forwarded unchanged; no device or range check happens here.
        ClientApplication.getInstance().getUdpService().sendSmallBallUi(boxType, sort, id, show, time, v1, v2);
    }

    /**
     * 发送给服务端文字内容
     * @param content 为输入的内容，支持中文
     */
    public void sendInputContent( String content){
        String ip = GlobalData.CURRENT_SELECTED_IP;
        if (!TextUtils.isEmpty(ip)) {
            // Content is sent only when a device is selected; null or empty content is forwarded
            // as is.
            ClientApplication.getInstance().getUdpService().sendInputContent(ip,content);
        }
    }

    /**
     * 发送远程控制协议，请求远程控制
     */
    public void startRemoteControl() {
        String ip = GlobalData.CURRENT_SELECTED_IP;

        if (!TextUtils.isEmpty(ip)) {
            // The second argument is fixed at 0.
            ClientApplication.getInstance().getUdpService().startRemoteControl(ip, 0);
        }
    }

    /**
     * 发送远程控制按键命令协议
     * @param remote_key_code 按键键值
     */
    public void sendRemoteCmd(int remote_key_code) {
        String ip = GlobalData.CURRENT_SELECTED_IP;
        if (!TextUtils.isEmpty(ip)) {
            // The key code is sent with its two extra arguments fixed at 0.
            ClientApplication.getInstance().getUdpService().sendRemoteCmd(ip, remote_key_code, 0, 0);
        }
    }


    /**
     * 用于调整缩放比例。
     * @param scale 缩放比例
     * @param x 缩放坐标x
     * @param y 缩放坐标y
     */
    public void scalePhoto(float scale, float x, float y) {
        // No device check; the values go to UdpService unchanged.
        ClientApplication.getInstance().getUdpService().scalePhoto(scale, x, y);
    }

    /**
     * 设置分辨率
     * @param resolution 分辨率
     */
    public void setResolution(int resolution) {
        // The value is saved under "spkey_resolution" before observers on "resolution_change" are
        // told. An observer that reads getResolution then sees the new value.
        SpUtils.setParam("spkey_resolution",resolution);
        TFFLiveDataBus.getInstance().with("resolution_change", Integer.class).setValue(resolution);
    }

    /**
     * 获取已经设置的分辨率
     * @return 默认是1
     */
    public int getResolution() {
        // Returns 1 when nothing has been saved under "spkey_resolution".
        return (int) SpUtils.getParam("spkey_resolution",1);
    }

    /**
     * 设置手机端名字
     * @param mobileDevName 为手机端名字
     */
    public void setMobileDevName(String mobileDevName) {
        // A null or empty name is ignored, and the previous name stays.
        if (!TextUtils.isEmpty(mobileDevName)) {
            GlobalData.setMobileDevName(mobileDevName);
        }
    }

    public String getMobileDevName() {
        return GlobalData.getMobileDevName();
    }


    /**
     * 更新数据（当wifi连接后调用）
     *
     */
    public void updateDataWhenWifiConnected(Context context) {
        //update GlobalData.CURRENT_WIFI_SSID
        String methodTAG = "updateDataWhenWifiConnected() ";
        TFFLogUtil.e(TAG, methodTAG + "enter.");

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // WifiManager gives the IPv4 address packed into an int with the first octet in the low
        // byte; intToIp unpacks it.
        int ipAddress = wifiInfo.getIpAddress();
        String ip = intToIp(ipAddress);

        String ssid = getWIFISSID(context);
        GlobalData.CURRENT_WIFI_SSID = ssid;

        GlobalData.LOCAL_IP = ip == null ? ssid : ip;
        if (GlobalData.LOCAL_IP != null) {
            int index = GlobalData.LOCAL_IP.lastIndexOf(".");
            String suffix = GlobalData.LOCAL_IP.substring(index + 1);
            GlobalData.LOCAL_IP_SUFFIX = Integer.parseInt(suffix);
        }

        StringBuilder log = new StringBuilder();
        log.append(methodTAG)
                .append("exit. ")
                .append("GlobalData.CURRENT_WIFI_SSID=").append(GlobalData.CURRENT_WIFI_SSID)
                .append(",GlobalData.LOCAL_IP=").append(GlobalData.LOCAL_IP)
                .append(",GlobalData.LOCAL_IP_SUFFIX=").append(GlobalData.LOCAL_IP_SUFFIX);

        TFFLogUtil.e(TAG, log.toString());

    }

    /**
     * 更新数据（当wifi断开后，调用该类接口进行清除数据）
     *
     */
    public void updateDataWhenWifiDisconnected() {
        //update GlobalData.CURRENT_WIFI_SSID
        String methodTAG = "updateDataWhenWifiDisconnected() ";

        TFFLogUtil.e(TAG, methodTAG + "enter.");

        // SSID, device table and selected IP are all cleared, so most device calls afterwards fail
        // their IP checks.
        GlobalData.CURRENT_WIFI_SSID = null;
        GlobalData.clearDevices();

        GlobalData.setCurrentSelectedIp(null);

        TFFLogUtil.e(TAG, methodTAG + "exit.");
    }

    /**
     * 获取设备ssid
     *
     * @param context 手机服务上下文
     * @return 设备ssid
     */
    private String getWIFISSID(Context context) {

        String ssid = "unknown id"; // 默认值

        // The SSID is read only when SDK_INT is exactly 28; every other level returns "unknown
        // id". Android returns a UTF-8 SSID in double quotes, so "\"HomeNet\"" becomes HomeNet.
        if (Build.VERSION.SDK_INT == 28) { //28对应的是Android 9.0 的版本
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = mWifiManager.getConnectionInfo();

            ssid = info.getSSID().replace("\"", "");

            return ssid;
        } else  {
            return ssid;
        }

    }

    private String intToIp(int paramInt) {                //paramInt是wifimanager通过getConnectionInfo得到的返回值

        return (paramInt & 0xFF) + "." + ((paramInt >> 8) & 0xFF) + "." + ((paramInt >> 16) & 0xFF) + "." + (paramInt >> 24 & 0xFF);
    }


    public static TFFMobileApi getInstance() {
        // Creation and every read of the field go through lock_obj, so concurrent first calls
        // still produce one instance.
        synchronized (lock_obj) {
            if (instance == null) {
                instance = new TFFMobileApi();
            }
        }
        return instance;
    }

    private TFFMobileApi() {//单例模式：私有的构造函数
    }
}
