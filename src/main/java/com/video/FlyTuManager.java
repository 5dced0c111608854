/*
 * Wraps a mobile screen-casting SDK in a single shared instance so Flutter plugin code can scan
 * and connect devices, mirror this screen, push media and documents, show the receiver's screen,
 * and send remote commands. Many methods forward straight to TFFMobileApi, while this class keeps
 * the state those calls need: the Context from initTffSdk, the mirror container built by
 * getMirrorView, the media lists read by getMediaFiles and getDocFiles, and the pending connect
 * request. Replies to Flutter go out as JSON strings through MethodChannel.Result, and frames from
 * startServerScreenPlayOnlyVideo are Base64-encoded and posted on the main thread to the video
 * data channel. initTffSdk must run before anything that uses context, and getMirrorView before
 * startServerScreenPlay.
 */
package com.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.component.view.MousePadView;
import com.torsavel.mobile.component.view.TouchPadView;
import com.torsavel.mobile.sdk.TFFMobileApi;
import com.video.FTInterface.IFlyTuCtrlInterface;
import com.video.FTInterface.IFlyTuDeviceInterface;
import com.video.FTInterface.IFlyTuMirrorInterface;
import com.video.FTInterface.IFlyTuRemoteCtrlInterface;
import com.video.FTInterface.IFlyTuScreenPlayInterface;
import com.video.bean.AudioBean;
import com.video.bean.DocumentFile;
import com.video.bean.MediaBean;
import com.video.bean.PhotoBean;
import com.video.bean.VideoBean;
import com.video.util.MediaFileUtil;
import com.video.view.EmptyActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * 飞图：对飞图SDK的封装，供Flutter端调用。
 */
public class FlyTuManager
        implements IFlyTuCtrlInterface, IFlyTuDeviceInterface, IFlyTuMirrorInterface, IFlyTuScreenPlayInterface, IFlyTuRemoteCtrlInterface {
    static String TAG = "FlyTuManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same lists, views and pending connect state.
     */
    private static final FlyTuManager sFlyTuManager = new FlyTuManager();
    /**
     * connectPost searches this list by ip. getDeviceInfoList hands out the list itself, so
     * whatever callers add or remove is what connectPost sees.
     */
    private final List<DeviceInfo> deviceInfoList = new ArrayList<>();
    /**
     * Built together with mirrorViewContainer on the first getMirrorView call; this outer layout
     * is what callers place in their view tree.
     */
    private RelativeLayout mirrorViewContainerParent = null;
    /**
     * Stays null until getMirrorView runs, and startServerScreenPlay returns -1 while it is null.
     * stopServerScreenPlay empties it but keeps it for reuse.
     */
    private LinearLayout mirrorViewContainer = null;
    /**
     * Set only by initTffSdk. The overlay check, media queries, storage permission check and the
     * pad and mirror views all read it, so they need initTffSdk to have run first.
     */
    private Context context;
    /**
     * Replaced on each doActivityCreate; doActivityResume registers it and doActivityPause removes
     * it again.
     */
    private FlyTuActivityHandler ftActivityHandler;

    // 视频数据文件存储
    private MethodChannel methodChannel;
    /**
     * Only sendVideoDataToFlutter reads this; while it is null every frame is logged and dropped.
     */
    private MethodChannel videoDataChannel;
    /**
     * The file stays referenced after stopVideoRecording, but getCurrentVideoFilePath only reports
     * it while isRecording is true.
     */
    private File videoFile;
    private FileOutputStream videoFileOutputStream;
    /**
     * Set true only after the output stream opened, and cleared first in stopVideoRecording, so
     * writeVideoDataToFile writes only between those two points.
     */
    private boolean isRecording = false;

    // 媒体列表
    public List<PhotoBean> photoBeanList = new ArrayList<>();
    /**
     * Public and shared: the startMedia and startDocument "test" paths and the getters read
     * whichever entries these lists hold at call time.
     */
    public List<VideoBean> videoBeanList = new ArrayList<>();
    public List<AudioBean> audioBeanList = new ArrayList<>();
    public List<DocumentFile> documentFileList = new ArrayList<>();

    // WebSocket服务器配置
    private static final int WEBSOCKET_PORT = 7999;

    /**
     * Bound to the main looper, so the delayed connect runnable and the video data posts all run
     * on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not cleared after it runs, so a later connectDevice may remove an already-finished runnable,
     * which does nothing.
     */
    Runnable connectRunnable = null;
    /**
     * The connect request that connectRunnable will answer.
     */
    MethodChannel.Result connectResult = null;

    public static FlyTuManager getInstance() {
        return sFlyTuManager;
    }

    public void setMethodChannel(MethodChannel channel) {
        this.methodChannel = channel;
        Log.i(TAG, "MethodChannel已设置: " + channel);
    }

    /**
     * Frames produced before this is called are dropped, not queued.
     */
    public void setVideoDataChannel(MethodChannel channel) {
        this.videoDataChannel = channel;
        Log.i(TAG, "VideoDataChannel已设置: " + channel);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DeviceInfo> getDeviceInfoList() {
        return deviceInfoList;
    }

    @Override
    public void initTffSdk(Context context) {
        Log.d(TAG, " initTffSdk() enter: VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // The SDK is initialised before its service is started; context is stored only afterwards,
        // so a failing call here leaves context unset.
        TFFMobileApi.getInstance().init(context);
        TFFMobileApi.getInstance().startTffMobileService(context);
        this.context = context;

        Log.d(TAG, " initTffSdk() context = " + this.context);
        Log.d(TAG, " initTffSdk() exit");
    }

    @Override
    public void stopTffSdk(Context context) {
        Log.d(TAG, " stopTffSdk() enter");
        TFFMobileApi.getInstance().stopTffMobileService(context);
        Log.d(TAG, "stopTffSdk() exit.");
    }

    @Override
    public void doActivityCreate(Activity activity, WindowManager compatibleScalingWindowManager) {
        Log.d(TAG, " doActivityCreate() enter");

        // Each new activity gets its own handler, so a destroyed one is not kept. The old handler
        // was removed when its activity paused.
        this.ftActivityHandler = new FlyTuActivityHandler(activity);
    }

    @Override
    public void doActivityResume() {
        Log.d(TAG, " doActivityResume() enter");

        // doActivityCreate must have run first, or a null handler is registered here. The key
        // comes from HandlerManager and is the one used each time, so pause and resume pair up.
        HandlerManager.getInstance().addHandler(HandlerManager.getInstance().getClazzHashCode(2),
                ftActivityHandler);

        // Sent after the handler is added so the resumed activity's handler can receive the
        // refresh.
        HandlerManager.getInstance().sendEmptyMessage(Constant.MSG_REFRESH_DEVICE_ON_RESUME);

        // 扫描设备
        scanDevices();

    }

    @Override
    public void doActivityPause() {
        Log.d(TAG, " doActivityPause() enter");
        // Keeps a paused or destroyed activity from getting device messages until the next resume
        // registers a handler again.
        HandlerManager.getInstance().removeHandler(ftActivityHandler);
    }

    @Override
    public void doActivityDestroy(Context context) {
        // Mirroring is stopped only when the SDK reports status 1, the mirroring state.
        if (1 == TFFMobileApi.getInstance().getMirrorStatus()) {
            TFFMobileApi.getInstance().stopMirror();
        }

        // Stops receiving the remote screen and empties the mirror container; the container itself
        // remains for the next getMirrorView.
        stopServerScreenPlay();

        // 清空媒体列表，释放资源
        clearBeanList();

        // The service is stopped last, after mirroring and playback through it have been ended.
        stopTffSdk(context);
    }

    /*------------------------------ IFlyTuDeviceInterface ------------------------------*/
    @Override
    public void scanDevices() {
        // Only starts a scan; results arrive asynchronously and connectPost searches
        // deviceInfoList, not this call's outcome.
        TFFMobileApi.getInstance().scanDevices();
    }

    @Override
    public Collection<DeviceInfo> getDevices() {
        return TFFMobileApi.getInstance().getDevices();
    }

    @Override
    public String getCurrentIp() {
        // Shared global state; connectPost compares against it to answer "already connected"
        // without calling connect again.
        return GlobalData.CURRENT_SELECTED_IP;
    }

    @Override
    public void connectDevice(final String deviceIp, MethodChannel.Result result) {
        Log.d(TAG, "connectDevice() enter deviceIp=" + deviceIp);
        // Reply codes from this flow: 0 means issued or already connected, 1 means the ip was
        // empty, 2 means no listed device had that ip; a superseded request gets the error -1.
        getInstance().scanDevices();

        // A null or empty ip is answered at once with code 1 and never touches the pending
        // request.
        if (deviceIp != null && !deviceIp.isEmpty()) {
            Log.d(TAG, "connectDevice() connectRunnable=" + connectRunnable);
            // Only the latest request within the 500 ms window runs. A superseded request is
            // answered at once with -1, as a repeated call, since its runnable is removed.
            if (connectRunnable != null) {
                handler.removeCallbacks(connectRunnable);
            }
            // A MethodChannel.Result may be answered only once, so the replaced request gets its
            // -1 error here, before its reference is dropped.
            if (connectResult != null) {
                sendMethodErrorObj(connectResult, "connectDevice", -1, "连接请求已被新的请求取代");
            }
            connectResult = result;

            connectRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared before the reply so a later connectDevice does not send a second
                    // answer to this already-answered result.
                    connectResult = null;
                    FlyTuManager.this.connectPost(deviceIp, result, "connectDevice");
                }
            };

            // Example: calls at 0 ms and 300 ms; the first gets -1 at 300 ms and only the second
            // connects, at 800 ms, after the scans both calls started.
            handler.postDelayed(connectRunnable, 500);
        } else {
            Log.i(TAG, "ip为空，无法连接设备");
            sendMethodSuccessObj(result, "connectDevice", 1, "ip为空，无法连接设备");
        }
    }

    private void connectPost(String deviceIp, MethodChannel.Result result, String methodName) {
        Log.d(TAG, "connectPost() enter deviceIp=" + deviceIp);
        // Comparing by equals also covers a null ip against a null current ip; either way no
        // reconnect is made.
        if (Objects.equals(deviceIp, GlobalData.CURRENT_SELECTED_IP)) {
            Log.i(TAG, "ip已连接");
            sendMethodSuccessObj(result, methodName, 0, "飞图异步连接成功：deviceIp=" + deviceIp);
            return;
        }
        DeviceInfo deviceInfo = null;

        // 未匹配时每轮置空，遍历结束仍为null表示未找到设备
        for (Iterator<DeviceInfo> iterator = getInstance().getDeviceInfoList().iterator();
             iterator.hasNext(); deviceInfo = null) {
            deviceInfo = iterator.next();
            // Only the first matching entry is connected; duplicates with the same ip later in the
            // list are never reached.
            if (deviceInfo.ip.equals(deviceIp) && "" != deviceInfo.ip) {
                Log.d(TAG, "connectPost() connect info.ip:" + deviceInfo.ip + ", deviceInfo=" + deviceInfo);
                TFFMobileApi.getInstance().connect(deviceInfo);
                break;
            }
        }

        // Code 0 here means the connect call was issued, not that the link is up; the SDK connects
        // asynchronously.
        if (deviceInfo == null) {
            Log.i(TAG, "未搜索到设备");
            sendMethodSuccessObj(result, methodName, 2, "未搜索到设备");
        } else {
            sendMethodSuccessObj(result, methodName, 0, "飞图异步连接成功：deviceIp=" + deviceIp);
        }
    }

    @Override
    public void disconnect(String deviceIp) {
        Log.d(TAG, "disconnect() enter ip=" + deviceIp);
        Log.d(TAG, "disconnect() deviceIp=" + deviceIp);
        // Mirroring and remote-screen playback are stopped before the link goes down; deviceIp is
        // only logged, and the SDK disconnect takes no ip.
        stopMirror();
        stopServerScreenPlay();
        TFFMobileApi.getInstance().disconnect();
    }

    /*------------------------------ IFlyTuMirrorInterface ------------------------------*/
    public int checkHasCanDrawOverlaysPermission() {
        // Inverted as an int: 0 means overlay drawing is allowed, 1 means it is not. Needs context
        // from initTffSdk.
        return !Settings.canDrawOverlays(this.context) ? 1 : 0;
    }

    @Override
    public void startMirror() {
        // Status 1 is mirroring, so a second start is ignored; any status above 1 first stops
        // media so mirroring can take over.
        int status = getMirrorStatus();
        if (status == 1) {
            Log.d(TAG, "startMirror() 正在投屏");
        } else {
            if (status > 1) {
                TFFMobileApi.getInstance().stopMedia();
            }

            // Without overlay permission the method only logs and returns; nothing here asks the
            // user for it.
            if (checkHasCanDrawOverlaysPermission() == 0) {
                boolean isUsable = TFFMobileApi.getInstance().isMediaprojectionUsable();
                Log.d(TAG, "startMirror() isUsable = " + isUsable);

                // When media projection is already usable the SDK starts directly, skipping the
                // permission activity.
                if (isUsable) {
                    TFFMobileApi.getInstance().startMirror();
                } else {
                    // This path needs context set by initTffSdk. The user is asked for screen
                    // capture first: EmptyActivity hands the granted result to the SDK and starts
                    // mirroring.
                    Intent intent = new Intent(this.context, EmptyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                }
            } else {
                Log.d(TAG, "startMirror() checkHasCanDrawOverlaysPermission failed");
            }
        }
    }

    @Override
    public void stopMirror() {
        Log.d(TAG, "stopMirror() enter.");

        // Read fresh from the SDK rather than a cached value, so a mirror ended elsewhere is not
        // stopped twice.
        int status = TFFMobileApi.getInstance().getMirrorStatus();
        Log.d(TAG, "stopMirror() status=" + status);

        // 1为正在投屏中
        if (1 == status) {
            TFFMobileApi.getInstance().stopMirror();
        }
    }

    @Override
    public int startMedia(int mediaType, String mediaPath) {
        Log.i(TAG, "startMedia() enter!");

        // mediaPath must not be null. "test" is swapped for the first video (type 1) or first
        // photo (type 3); with an empty list, or any other type, "test" itself is sent.
        if (mediaPath.equals("test")) {
            if (1 == mediaType) {
                if (this.videoBeanList != null && !this.videoBeanList.isEmpty()) {
                    mediaPath = this.videoBeanList.get(0).video_path;
                }
            } else if (3 == mediaType) {
                if (this.photoBeanList != null && !this.photoBeanList.isEmpty()) {
                    mediaPath = this.photoBeanList.get(0).image_path;
                }
            }
        }

        Log.i(TAG, "startMedia(): mediaType=" + mediaType + ", path=" + mediaPath);

        // The SDK's int result is passed back unchanged.
        return TFFMobileApi.getInstance().startMedia(mediaType, mediaPath);
    }

    @Override
    public void stopMedia() {
        Log.i(TAG, "stopMedia() enter!");
        TFFMobileApi.getInstance().stopMedia();
    }

    @Override
    public void seek(int progress) {
        // seek, pause, resume and volume calls pass straight to the SDK with no state kept here.
        TFFMobileApi.getInstance().seek(progress);
    }

    public void seekMediaVol(int progress) {
        TFFMobileApi.getInstance().seekMediaVol(progress);
        Log.i(TAG, "seekMediaVol() enter! seekPos=" + progress);
    }

    @Override
    public void pause() {
        TFFMobileApi.getInstance().pause();
    }

    @Override
    public void resume() {
        TFFMobileApi.getInstance().resume();
    }

    @Override
    public void setMediaVol(int volume) {
        TFFMobileApi.getInstance().setMediaVol(volume);
    }

    // 缩放
    @Override
    public void scalePhoto(float scalePhoto, float x, float y) {
        TFFMobileApi.getInstance().scalePhoto(scalePhoto, x, y);
    }

    // 查询投屏状态
    @Override
    public int getMirrorStatus() {
        return TFFMobileApi.getInstance().getMirrorStatus();
    }

    @Override
    public int startDocument(String path, long size, long modifiedDate) {
        Log.i(TAG, "startDocument() enter!");

        // This initial -1 is always overwritten by the SDK result below.
        int error = -1;

        String mediaPath = path;
        // As in startMedia, "test" picks the first listed document, and its size and date replace
        // the arguments too; path must not be null.
        if (path.equals("test")) {
            if (this.documentFileList != null && !this.documentFileList.isEmpty()) {
                mediaPath = this.documentFileList.get(0).path;
                size = this.documentFileList.get(0).size;
                modifiedDate = this.documentFileList.get(0).modified_date;
            }
        }
        Log.i(TAG, "startDocument(): path=" + mediaPath + ", size=" + size + ", modifiedDate=" + modifiedDate);
        error = TFFMobileApi.getInstance().startDocument(mediaPath, size, modifiedDate);

        return error;
    }

    @Override
    public String getMediaFiles(int mediaType, int startIndex, int pageSize) {
        Log.i(TAG, "getMediaFiles() enter!");
        // Only types 1 and 3 produce JSON; other types return a plain message string, so callers
        // must tell the two apart.
        if (1 == mediaType) {
            return getVideoFiles(startIndex, pageSize);
        } else if (3 == mediaType) {
            return getImgFiles(startIndex, pageSize);
        } else {
            Log.e(TAG, "getMediaFiles(): mediaType unsupported!!!");
            return "mediaType unsupported!!!";
        }
    }

    private String getVideoFiles(int startIndex, int pageSize) {
        Log.i(TAG, "getVideoFiles() enter!");
        String result = "";

        // The query's return value is not used; the reply is built from videoBeanList as it stands
        // after this call.
        MediaFileUtil.queryVideos(this.context, startIndex, pageSize);

        Map<String, Object> resultMap = new HashMap<>();
        List<MediaBean> mediaBeanList = new ArrayList<MediaBean>();
        if (this.videoBeanList != null && !this.videoBeanList.isEmpty()) {
            Log.d(TAG, "getVideoFiles: videoBeanList's size = " + this.videoBeanList.size());
            // total is the size of videoBeanList, so with 3 listed videos the reply is
            // {"total":3,"data":[three items]}; startIndex and pageSize only reach the query.
            resultMap.put("total", this.videoBeanList.size());

            for (int i = 0; i < this.videoBeanList.size(); i++) {
                Log.i(TAG, "getVideoFiles: video video_displayName = " + this.videoBeanList.get(i).video_displayName);
                MediaBean mediaBean = new MediaBean();
                // Each video keeps its path, name, duration and thumbnail path; document fields
                // stay unset.
                mediaBean.url = this.videoBeanList.get(i).video_path;
                mediaBean.fileName = this.videoBeanList.get(i).video_displayName;
                mediaBean.videoDuration = this.videoBeanList.get(i).video_duration;
                mediaBean.videoThumbnailPath = this.videoBeanList.get(i).video_thumb_path;
                mediaBeanList.add(mediaBean);
            }
        } else {
            resultMap.put("total", 0);
            Log.i(TAG, "getVideoFiles: empty video data");
        }

        resultMap.put("data", mediaBeanList);
        result = JSON.toJSONString(resultMap);
        Log.i(TAG, "getVideoFiles: resultStr = " + result);

        return result;
    }

    private String getImgFiles(int startIndex, int pageSize) {
        String result = "";
        Log.e(TAG, "getImgFiles() enter!");

        // Same pattern as getVideoFiles, but each item carries only path and name.
        MediaFileUtil.queryImages(this.context, startIndex, pageSize);

        Map<String, Object> resultMap = new HashMap<>();
        List<MediaBean> mediaBeanList = new ArrayList<MediaBean>();
        if (this.photoBeanList != null && !this.photoBeanList.isEmpty()) {
            Log.d(TAG, "getImgFiles: photoBeanList's size = " + this.photoBeanList.size());

            // With an empty or missing list the reply still has total 0 and an empty data array.
            resultMap.put("total", this.photoBeanList.size());
            for (int i = 0; i < this.photoBeanList.size(); i++) {
                Log.i(TAG, "getImgFiles: photo image_path = " + this.photoBeanList.get(i).image_path);
                MediaBean mediaBean = new MediaBean();
                mediaBean.url = this.photoBeanList.get(i).image_path;
                mediaBean.fileName = this.photoBeanList.get(i).image_name;
                mediaBeanList.add(mediaBean);
            }
        } else {
            resultMap.put("total", 0);
            Log.d(TAG, "getImgFiles: empty photo data");
        }

        resultMap.put("data", mediaBeanList);
        result = JSON.toJSONString(resultMap);
        Log.i(TAG, "getImgFiles: resultStr = " + result);

        return result;
    }

    @Override
    public String getDocFiles(int startIndex, int pageSize) {
        String result = "";
        Log.e(TAG, "getDocFiles() enter!");

        // Same pattern again: the reply comes from documentFileList after the query call, with
        // total equal to that list's size.
        MediaFileUtil.queryDocuments(this.context, startIndex, pageSize);

        Map<String, Object> resultMap = new HashMap<>();
        List<MediaBean> mediaBeanList = new ArrayList<MediaBean>();
        if (this.documentFileList != null && !this.documentFileList.isEmpty()) {
            Log.d(TAG, "getMediaFiles: photoBeanList's size = " + this.documentFileList.size());

            resultMap.put("total", this.documentFileList.size());

            for (int i = 0; i < this.documentFileList.size(); i++) {
                Log.i(TAG, "getDocFiles: doc url = " + this.documentFileList.get(i).displayName);
                MediaBean mediaBean = new MediaBean();
                mediaBean.url = this.documentFileList.get(i).path;
                mediaBean.fileName = this.documentFileList.get(i).displayName;
                // Size, modified date and type go along so Flutter can pass them back to
                // startDocument.
                mediaBean.docSize = this.documentFileList.get(i).size;
                mediaBean.docModifiedDate = this.documentFileList.get(i).modified_date;
                mediaBean.docType = this.documentFileList.get(i).doc_type;
                mediaBeanList.add(mediaBean);
            }
        } else {
            resultMap.put("total", 0);
            Log.i(TAG, "getDocFiles:  empty doc data");

        }

        resultMap.put("data", mediaBeanList);
        result = JSON.toJSONString(resultMap);
        Log.i(TAG, "getDocFiles: resultStr = " + result);

        return result;
    }

    @Override
    public int startServerScreenPlay() {
        int retError = -1;

        Log.i(TAG, "startServerScreenPlay:mirrorViewContainer=" + mirrorViewContainer);
        // -1 until getMirrorView has built the container that the SDK renders into.
        if (mirrorViewContainer == null) {
            return retError;
        }

        // 自定义视频显示方式
        TFFMobileApi.getInstance().setServerScreenSurfaceType(1);

        // The SDK's own result is returned after the container is handed over.
        return TFFMobileApi.getInstance().startServerScreenPlay(mirrorViewContainer);
    }

    @Override
    public int startServerScreenPlayOnlyVideo() {
        TFFMobileApi.getInstance().setServerScreenSurfaceType(1);
        // deviceIp is used only for the log line below.
        String deviceIp = this.getCurrentIp();

        Log.d(TAG, "startServerScreenPlayOnlyVideo() currentIp=" + deviceIp);
        // Frames arrive in the callback as a buffer with offset and length, and are forwarded
        // through broadcastVideoData, so no view container is needed here.
        TFFMobileApi.getInstance().startServerScreenPlay((bytes, start_pos, len) -> {
            // 仅回调视频数据，供外层自行处理显示逻辑
            Log.i(TAG, "startServerScreenPlayOnlyVideo: data = " + bytes.length + ",start_pos=" + start_pos + ",len=" + len);

            broadcastVideoData(bytes, start_pos, len);
        });

        // Always 0; the SDK's result for this start is not checked.
        return 0;
    }

    @Override
    public int stopServerScreenPlay() {
        // Emptied before the SDK stops so no stale rendering view stays in the container when
        // playback is started again.
        if (this.mirrorViewContainer != null) {
            this.mirrorViewContainer.removeAllViews();
        }
        return TFFMobileApi.getInstance().stopServerScreenPlay();
    }

    /**
     * 创建视频文件用于存储H264数据
     */
    private void createVideoFile() {
        try {
            // 检查存储权限
            if (!checkStoragePermission()) {
                // Without both storage permissions no file is opened and isRecording stays false.
                Log.e(TAG, "创建视频文件失败：缺少存储权限");
                return;
            }

            // 创建存储目录
            File storageDir = Environment.getExternalStorageDirectory();
            // Files go into a FlyTuVideos folder under the external storage root.
            File flyTuDir = new File(storageDir, "FlyTuVideos");
            if (!flyTuDir.exists()) {
                flyTuDir.mkdirs();
            }

            // 创建视频文件
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // A second-resolution timestamp names the file, so two recordings started within the
            // same second reuse one name.
            String fileName = "h264_video_" + timestamp + ".h264";
            videoFile = new File(flyTuDir, fileName);

            // Opening the stream truncates an existing file of that name; an IOException here
            // skips the next line, so recording never starts.
            videoFileOutputStream = new FileOutputStream(videoFile);
            isRecording = true;

            Log.i(TAG, "创建视频文件: " + videoFile.getAbsolutePath());

        } catch (IOException e) {
            Log.e(TAG, "创建视频文件失败", e);
        }
    }

    /**
     * 检查存储权限
     */
    private boolean checkStoragePermission() {
        // Both write and read permission must be granted; either one missing returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 写入视频数据到文件
     */
    private void writeVideoDataToFile(byte[] data, int start_pos, int len) {
        // Data arriving before createVideoFile succeeds, or after stopVideoRecording, is dropped
        // without error.
        if (!isRecording || videoFileOutputStream == null) {
            return;
        }

        try {
            videoFileOutputStream.write(data, start_pos, len);
            // Flushed after every chunk so the bytes written so far reach the file even if
            // recording ends without a close.
            videoFileOutputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "写入视频数据失败", e);
        }
    }

    /**
     * 停止视频录制并关闭文件
     */
    private void stopVideoRecording() {
        // Cleared before closing so writeVideoDataToFile stops using the stream even if close then
        // fails.
        isRecording = false;

        if (videoFileOutputStream != null) {
            try {
                videoFileOutputStream.close();
                // Nulled only after a successful close; if close throws, the stream reference
                // stays.
                videoFileOutputStream = null;

                Log.i(TAG, "视频录制已停止，文件保存至: " +
                        (videoFile != null ? videoFile.getAbsolutePath() : "未知"));

            } catch (IOException e) {
                Log.e(TAG, "关闭视频文件失败", e);
            }
        }
    }

    /**
     * 获取视频文件路径
     */
    public String getCurrentVideoFilePath() {
        // Returns null whenever recording is off, even though videoFile may still name the last
        // file.
        if (isRecording && videoFile != null) {
            return videoFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * 检查是否正在录制
     */
    public boolean isVideoRecording() {
        return isRecording;
    }

    @Override
    public int setServerScreenPlayMode(int mode) {
        // The mode value is passed through unchanged, and the SDK result is returned.
        return TFFMobileApi.getInstance().setServerScreenPlayMode(mode);
    }

    /**
     * Clears the shared list instances in place, so references held elsewhere see them empty too.
     */
    private void clearBeanList() {
        this.audioBeanList.clear();
        this.videoBeanList.clear();
        this.photoBeanList.clear();
    }

    public RelativeLayout getMirrorView(double x, double y, double w, double h) {
        // The container and its parent are built once and reused; later calls only move and resize
        // the container.
        if (mirrorViewContainer == null) {
            mirrorViewContainer = new LinearLayout(context);
            mirrorViewContainer.setOrientation(LinearLayout.VERTICAL);

            mirrorViewContainerParent = new RelativeLayout(context);
            // The gravity value is passed straight to RelativeLayout.
            mirrorViewContainerParent.setGravity(8);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) w, (int) h);
            layoutParams.setMargins((int) x, (int) y, 0, 0);
            mirrorViewContainer.setLayoutParams(layoutParams);

            mirrorViewContainerParent.addView(mirrorViewContainer);
            Log.e(TAG, "mirrorViewContainer.childView offset:x" + x + ",y=" + y + ",w=" + w + ",h=" + h);
        }

        // Applied on every call so new coordinates take effect; doubles are cut to int, so x 10.7
        // becomes a 10-pixel margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) w, (int) h);
        layoutParams.setMargins((int) x, (int) y, 0, 0);
        mirrorViewContainer.setLayoutParams(layoutParams);

        return mirrorViewContainerParent;
    }

    /**
     * A new view is made on each call from the stored context, so initTffSdk must have run.
     */
    public View getMousePadView() {
        return new MousePadView(context);
    }

    public View getTouchPadView() {
        return new TouchPadView(context);
    }

    @Override
    public void startRemoteControl() {
        Log.i(TAG, "startRemoteControl enter");
        // The remote-control calls below forward to the SDK unchanged and keep no state here.
        TFFMobileApi.getInstance().startRemoteControl();
    }

    @Override
    public void sendRemoteCmd(int cmdValue) {
        Log.i(TAG, "sendRemoteCmd cmdValue = " + cmdValue);
        TFFMobileApi.getInstance().sendRemoteCmd(cmdValue);
    }

    @Override
    public void requestServerAppList(List<String> keys) {
        TFFMobileApi.getInstance().requestServerAppList(keys);
    }

    @Override
    public void startServerApp(String packagename) {
        TFFMobileApi.getInstance().startServerApp(packagename);
    }

    private static void sendMethodSuccessObj(MethodChannel.Result result, String action, int errorCode, String errorMessage) {
        Map<String, Object> resultMap = new HashMap();
        // code and errorCode always carry the same value, so code 2 gives a JSON string with code
        // 2, errorCode 2 and the message.
        resultMap.put("code", errorCode);
        resultMap.put("errorCode", errorCode);
        resultMap.put("errorMessage", errorMessage);
        String resultStr = JSON.toJSONString(resultMap);

        // Answers over the success path even for failure codes such as 1 or 2; Flutter must read
        // code to tell them apart.
        result.success(resultStr);

        io.flutter.Log.i(TAG, "sendMethodSuccessObj: methodName = " + action + ",resultStr=" + resultStr);
    }

    private static void sendMethodErrorObj(MethodChannel.Result result, String action, int errorCode, String errorMessage) {
        Map<String, Object> resultMap = new HashMap();
        resultMap.put("code", errorCode);
        resultMap.put("errorCode", errorCode);
        resultMap.put("errorMessage", errorMessage);
        String resultStr = JSON.toJSONString(resultMap);

        // The error code becomes the string code, and the full JSON goes along as details.
        result.error(String.valueOf(errorCode), errorMessage, resultStr);

        io.flutter.Log.i(TAG, "sendMethodErrorObj: methodName = " + action + ",resultStr=" + resultStr);
    }

    /**
     * 广播视频数据（通过MethodChannel发送给Flutter）
     */
    private void broadcastVideoData(byte[] data, int start_pos, int len) {
        Log.i(TAG, "MethodChannel broadcastVideoData，数据长度: " + len);

        // 复制出有效数据段
        final byte[] dataCopy = new byte[len];
        // Copies exactly len bytes from start_pos, so start_pos 4 and len 100 from a 4096-byte
        // buffer give a 100-byte array; a range past the buffer's end throws.
        System.arraycopy(data, start_pos, dataCopy, 0, len);

        // 发送数据到Flutter
        sendVideoDataToFlutter(dataCopy);
    }

    /**
     * 发送视频数据到Flutter
     */
    private void sendVideoDataToFlutter(byte[] data) {
        Log.i(TAG, "sendVideoDataToFlutter, data.length=" + data.length);
        try {
            // Without a channel the frame is only logged; nothing is buffered for later.
            if (videoDataChannel != null) {
                // 将字节数组转换为Base64字符串传输
                String base64Data = Base64.encodeToString(data, Base64.NO_WRAP);

                // 在主线程中发送数据
                handler.post(() -> {
                    try {
                        // Platform channel calls must be made on the main thread, which is why
                        // this runs inside the main-looper post while Base64 encoding happens on
                        // the calling thread; NO_WRAP keeps the string free of line breaks.
                        videoDataChannel.invokeMethod("sendVideoData", base64Data, new MethodChannel.Result() {
                            @Override
                            public void success(Object result) {
                                Log.i(TAG, "sendVideoDataToFlutter success 视频数据发送到Flutter成功: " + result);
                            }

                            @Override
                            public void error(String errorCode, String errorMessage, Object errorDetails) {
                                Log.e(TAG, "sendVideoDataToFlutter error 视频数据发送到Flutter失败: " + errorCode + " - " + errorMessage);
                            }

                            @Override
                            public void notImplemented() {
                                Log.w(TAG, "sendVideoDataToFlutter notImplemented 方法未在Flutter端实现");
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "sendVideoDataToFlutter error 主线程发送视频数据到Flutter失败", e);
                    }
                });
            } else {
                Log.w(TAG, "sendVideoDataToFlutter error VideoDataChannel未初始化，无法发送数据到Flutter");
            }

        } catch (Exception e) {
            Log.e(TAG, "sendVideoDataToFlutter error 发送视频数据到Flutter失败", e);
        }
    }

    /**
     * 获取WebSocket端口
     */
    public int getWebSocketPort() {
        // Returns the fixed constant 7999; no code in this class opens a socket on it.
        return WEBSOCKET_PORT;
    }
}
