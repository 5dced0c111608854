/*
 * Receives numeric what codes from the casting SDK's activity handler and routes them two ways:
 * connection results and the timeout code go into ChannelSyncTask.onResult to complete pending
 * tasks, while mirror, playback, document and remote-control events become JSON strings pushed to
 * Flutter through the plugin channel. handleMessage passes every code except the timeout to all
 * four category handlers in turn; each switch ignores codes it does not list. Device-list results
 * are merged into FlyTuManager's list, and some mirror and screen events stop SDK playback
 * directly.
 */
package com.video;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.example.nova_flytuav.NovaFlytuavPlugin;
import com.torsavel.mobile.base.FTActivityHandler;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.sdk.TFFMobileApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlyTuActivityHandler extends FTActivityHandler {
    private static final String TAG = "FlyTuActivityHandler";

    public FlyTuActivityHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void handleMessage(Message msg, int what) {
        // Timeout is reported as code -1, so it fails only pending tasks whose failure list
        // contains -1; the early return keeps it out of the other handlers.
        if (what == 4098) {// 请求超时
            ChannelSyncTask.onResult(-1, "请求超时");
            return;
        }
        // Call order would decide the order of Flutter messages and SDK calls if one code were
        // listed in several handlers; as written, each code appears in just one switch.
        handleDeviceMsg(msg, what);
        handleScreenMsg(msg, what);
        handleMirrorMsg(msg, what);
        handleRemoteControlMsg(msg, what);
    }

    private void handleRemoteControlMsg(Message msg, int what) {
        switch (what){
            case 4219://REMOTE_CONTROL_READY 发起无线遥控器请求成功
                Log.i(TAG,"handleMessage REMOTE_CONTROL_READY , 发起无线遥控器请求成功");
                // The bundle values are only logged, with defaults of 10 for maximum volume and 0
                // for the rest when a key is absent; Flutter receives just the code and name.
                Bundle data = msg.getData();
                if (data != null){
                    int maxVolValue = data.getInt("max_vol_value", 10);//最大音量
                    int curVolValue = data.getInt("cur_vol_value", 0);//当前音量
                    int serverScreenWidth = data.getInt("screen_width", 0);
                    int serverScreenHeight = data.getInt("screen_height", 0);//服务端设备的屏幕宽和高
                    Log.i(TAG,"REMOTE_CONTROL_READY maxVolValue = " + maxVolValue + " , curVolValue = " + curVolValue +
                            ", serverScreenWidth = " + serverScreenWidth + " , serverScreenHeight = " + serverScreenHeight);
                }

                sendMessageToFlutter(what, "REMOTE_CONTROL_READY");
                break;
            case 4256://REFUSE_PLAY_BY_SOME_REASON 未知错误
                Log.i(TAG,"handleMessage REFUSE_PLAY_BY_SOME_REASON , 未知错误");
                sendMessageToFlutter(what, "REFUSE_PLAY_BY_SOME_REASON");
                break;
        }
    }

    private void handleMirrorMsg(Message msg, int what) {
        switch (what) {
            case 4205://START_MIRROR 投屏开始
                sendMessageToFlutter(what, "START_MIRROR");
                break;
            case 4206://STOP_MIRROR 这是收到停止的命令，停止投屏
                Log.e(TAG, "FlyTuActivityHandler handleMessages() STOP_MIRROR: 投屏结束/失败");
                // Media projection is stopped before Flutter is told, so capture ends even if the
                // Flutter side does not react.
                TFFMobileApi.getInstance().stopMediaProjection();
                sendMessageToFlutter(what, "STOP_MIRROR");
                break;
            /*
             * 本地播放-图片、视频、音频、文档
             */
            case 4301://VIDEONAME_TOO_LONG 文件名过长
                Log.e(TAG, "handleMessage() VIDEONAME_TOO_LONG,文件名过长");
                sendMessageToFlutter(what, "VIDEONAME_TOO_LONG");
                break;
            case 4297://START_MOVIE 收到服务端发起播放视频命令
                sendMessageToFlutter(what, "START_MOVIE");
                break;
            case 4298:// 以固定进度值 -10000 通知进度更新
                // Reuses the progress payload of UPDATE_POS_UI with the constant -10000 instead of
                // a real position, so Flutter sees code 4298 carrying progress -10000.
                sendMessageToFlutter(what, "UPDATE_POS_UI", "progress", -10000);
                break;
            case 4300://PAUSE_MOVIE 视频播放暂停
                // msg.obj must hold a Boolean here, since a null or other type makes the cast
                // throw; the flag is only logged, not sent.
                boolean isPauseOk = (boolean) msg.obj;
                Log.e(TAG, "handleMessage() PAUSE_MOVIE, isPauseOk=" + isPauseOk);
                sendMessageToFlutter(what, "PAUSE_MOVIE");
                break;
            case 4299://RESUME_MOVIE 继续播放音视频
                boolean isResumeOk = (boolean) msg.obj;
                Log.e(TAG, "handleMessage() RESUME_MOVIE,继续播放音视频: isResumeOk=" + isResumeOk);
                sendMessageToFlutter(what, "RESUME_MOVIE");
                break;

            case 4107://UPDATE_POS_UI 更新播放文件进度UI
                // msg.obj must hold an Integer; e.g. 35 yields a message with code 4107, message
                // UPDATE_POS_UI and progress 35 inside obj.
                int progress = (int) msg.obj;
                Log.e(TAG, "handleMessage() UPDATE_POS_UI, progress=" + progress);
                sendMessageToFlutter(what, "UPDATE_POS_UI", "progress", progress);
                break;
            case 4215://DOCUMENT_PLAY_READY 投送文档成功
                Log.e(TAG, "handleMessage() DOCUMENT_PLAY_READY,投送文档成功");
                sendMessageToFlutter(what, "DOCUMENT_PLAY_READY");
                break;

            // 文档投递出错
            case 4216://DOCUMENT_PLAY_NO_WPS 接收端未安装WPS
                Log.e(TAG, "handleMessage() DOCUMENT_PLAY_NO_WPS,接收端未安装 WPS");
                sendMessageToFlutter(what, "DOCUMENT_PLAY_NO_WPS");
                break;
            case 4232://DOCUMENT_PLAY_NO_MEMORY 接收端内存不足
                Log.e(TAG, "handleMessage() DOCUMENT_PLAY_NO_MEMORY,接收端内存不足");
                sendMessageToFlutter(what, "DOCUMENT_PLAY_NO_MEMORY");
                break;
            case 4233://DOCUMENT_PLAY_CREATE_ERROR 创建文件失败
                Log.e(TAG, "handleMessage() DOCUMENT_PLAY_CREATE_ERROR,创建文件失败");
                sendMessageToFlutter(what, "DOCUMENT_PLAY_CREATE_ERROR");
                break;
            case 4228://DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR 文件解析失败
                Log.e(TAG, "handleMessage() DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR,文件解析失败");
                sendMessageToFlutter(what, "DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR");
                break;
            case 4229:
                //REFUSE_PLAY_BY_LOCK_MODE 锁定模式拒绝投文档
                Log.e(TAG, "handleMessage() REFUSE_PLAY_BY_LOCK_MODE,锁定模式拒绝投文档");
                sendMessageToFlutter(what, "REFUSE_PLAY_BY_LOCK_MODE");
                break;
            case 4230:
                //REFUSE_PLAY_BY_MASTER_PAPA_MODE 主发射器模式拒绝投文档
                Log.e(TAG, "handleMessage() REFUSE_PLAY_BY_MASTER_PAPA_MODE,主发射器模式拒绝投文档");
                sendMessageToFlutter(what, "REFUSE_PLAY_BY_MASTER_PAPA_MODE");
                break;
        }
    }

    private void handleScreenMsg(Message msg, int what) {
        // 镜像反控相关消息
        switch (what) {
            case 4248:
                // 没有使用镜像反控功能的权限
                Log.e(TAG, "have no permission to use this SERVER_SCREEN function!");
                // Without permission the server screen session is stopped at once; no code in this
                // switch sends anything to Flutter.
                TFFMobileApi.getInstance().stopServerScreenPlay();
                break;
            case 4214://SERVER_SCREEN_READY
                Log.i(TAG, "handleMessage What.SERVER_SCREEN_READY , 镜像反控准备就绪");
                break;
            case 4303://STOP_HEARTBIT_TIMEOUT 屏控心跳超时强制停止本次服务播放
                Log.i(TAG, "handleMessage What.STOP_HEARTBIT_TIMEOUT , 镜像反控心跳超时");
                TFFMobileApi.getInstance().stopServerScreenPlay();
                break;
        }
    }

    private void handleDeviceMsg(Message msg, int what) {
        // Every incoming code except the timeout is logged here, including those the later
        // switches handle, since this handler runs first.
        Log.i(TAG, "what:" + what);
        switch (what) {
            case 4239://MOBILE_DEV_CONNECT_SUCCESS 连接设备成功
                Log.i(TAG, "MOBILE_DEV_CONNECT_SUCCESS");
                // The SDK code itself is the result code, so a connect task completes when its
                // success code or failure list holds 4239, 4240 or 4252.
                ChannelSyncTask.onResult(4239, "连接设备成功");
                break;
            case 4240://MOBILE_DEV_CONNECT_FAILED 连接设备失败
                Log.e(TAG, "MOBILE_DEV_CONNECT_FAILED");
                ChannelSyncTask.onResult(4240, "连接设备失败");
                break;
            case 4252://MOBILE_DEV_CONNECT_NEED_PINCODE
                Log.e(TAG, "MOBILE_DEV_CONNECT_NEED_PINCODE");
                ChannelSyncTask.onResult(4252, "连接设备投屏码错误");
                break;
            case 4236://GET_DEVICE_LIST_TIMEOUT_BY_THREAD 超时
                Log.i(TAG, "GET_DEVICE_LIST_TIMEOUT_BY_THREAD");
                break;
            case 4208://GET_DEVICE_LIST_OK 获取设备成功，把新发现的设备按ip去重加入列表
                Log.i(TAG, "GET_DEVICE_LIST_OK." + "搜到设备：" + TFFMobileApi.getInstance().getDevices().size());
                // Merges newly found devices into the manager's list by IP: the IPs already listed
                // are collected first, and a device is appended only when its IP is absent, so a
                // device rediscovered at the same IP keeps its earlier entry.
                Collection<DeviceInfo> devices = TFFMobileApi.getInstance().getDevices();

                List<String> tempList = new ArrayList<>();
                List<DeviceInfo> deviceInfoList = FlyTuManager.getInstance().getDeviceInfoList();
                for (DeviceInfo deviceInfo : deviceInfoList) {
                    tempList.add(deviceInfo.ip);
                    Log.i(TAG, "deviceInfoList before:" + deviceInfo.ip + " " + deviceInfo.devname);
                }

                for (DeviceInfo device : devices) {
                    if (!tempList.contains(device.ip)) {
                        FlyTuManager.getInstance().getDeviceInfoList().add(device);
                    }
                    Log.i(TAG, "device:" + device.ip + " " + device.devname);
                }

                for (DeviceInfo deviceInfo : FlyTuManager.getInstance().getDeviceInfoList()) {
                    Log.i(TAG, "deviceInfoList after:" + deviceInfo.ip + " " + deviceInfo.devname);
                }

                break;

            // Application message codes (10004 and 10032) share this switch with SDK codes; both
            // are only logged.
            case Constant.MSG_READY_TO_REFRESH_DEVICE://即将刷新设备
                Log.i(TAG, "MSG_READY_TO_REFRESH_DEVICE");
                break;
            case Constant.MSG_REFRESH_DEVICE_ON_RESUME://即将刷新设备
                Log.i(TAG, "MSG_REFRESH_DEVICE_ON_RESUME");

                break;

        }
    }

    /**
     * 用于将当前界面变化的消息发送到flutter，让flutter更新界面
     */
    private static void sendMessageToFlutter(int code, String message) {
        // Builds a map with keys code, message and obj and serialises it with fastjson; here obj
        // is the two-character string {}, so the JSON carries it as a string, not as an empty
        // object.
        Map<String, Object> response = new HashMap<>();
        response.put("code", code);
        response.put("message", message);
        response.put("obj", "{}");
        String resultMsg = JSON.toJSONString(response);
        // flyTuChannel is read from the plugin's static field at each call, so it must be set
        // before any of these events arrive.
        NovaFlytuavPlugin.flyTuChannel.sendMessageToFlutter(resultMsg);
    }

    private static void sendMessageToFlutter(int code, String message, String key, Object value) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", code);
        response.put("message", message);
        // Nests a one-entry map under obj, so the value becomes a field of a JSON object rather
        // than the string used by the other overload.
        Map<String, Object> obj = new HashMap<>();
        obj.put(key, value);
        response.put("obj", obj);
        String resultMsg = JSON.toJSONString(response);
        NovaFlytuavPlugin.flyTuChannel.sendMessageToFlutter(resultMsg);
    }


}
