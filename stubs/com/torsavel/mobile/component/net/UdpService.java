// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the service that talks to the
// receivers over UDP. Each datagram is a tab-separated text line, then, after '\n', any binary
// payload. The phone sends "COMMAND\targs..." to the receiver's port PORT; a receiver answers with
// "code\tkey=value..." (key "obj" becomes the message's obj), which goes, as a Message of that
// code, to the handlers in HandlerManager; code 0 carries a piece of the receiver's screen stream.
// Scans go to the addresses in the setting "torsavel.scan" (a system property, comma-separated;
// the broadcast address when unset).
package com.torsavel.mobile.component.net;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppStatusManager.EnumAppStatus;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.component.play.ScreenPlayer;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.sdk.TFFMobileItf;
import com.torsavel.mobile.ui.ClientApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpService extends Service {
    private static final String TAG = "UdpService";
    public static final int PORT = 47800;
    public static final int VIDEO_DATA = 0;

    private DatagramSocket socket;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final ScreenPlayer screenPlayer = new ScreenPlayer(this);
    private volatile TFFMobileItf.MirrorControlListener screenPlayListener;
    private VideoRecordThread mirrorThread;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (IOException e) {
            Log.e(TAG, "no UDP socket", e);
            return;
        }
        DatagramSocket receiving = socket;
        Thread thread = new Thread(() -> receive(receiving), "torsavel-udp");
        thread.setDaemon(true);
        thread.start();
        ClientApplication.getInstance().udpService = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (ClientApplication.getInstance().udpService == this) {
            ClientApplication.getInstance().udpService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void release() {
        stopMediaProjection();
        sender.shutdown();
        if (socket != null) {
            socket.close();
        }
    }

    public ScreenPlayer getScreenPlayer() {
        return screenPlayer;
    }

    /** Sends "name\tfields..." and the payload, if any, to ip; nothing without an ip. */
    public void send(String ip, byte[] payload, Object... fields) {
        if (ip == null || ip.isEmpty() || sender.isShutdown()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (Object field : fields) {
            line.append(line.length() > 0 ? "\t" : "").append(field);
        }
        byte[] head = line.toString().getBytes(StandardCharsets.UTF_8);
        int length = head.length + (payload == null ? 0 : 1 + payload.length);
        byte[] data = new byte[length];
        System.arraycopy(head, 0, data, 0, head.length);
        if (payload != null) {
            data[head.length] = '\n';
            System.arraycopy(payload, 0, data, head.length + 1, payload.length);
        }
        sender.execute(() -> {
            try {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), PORT));
            } catch (IOException e) {
                Log.e(TAG, "can't send to " + ip, e);
            }
        });
    }

    private void command(String ip, Object... fields) {
        send(ip, null, fields);
    }

    private void receive(DatagramSocket receiving) {
        byte[] buffer = new byte[65536];
        while (!receiving.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                receiving.receive(packet);
            } catch (IOException e) {
                return;
            }
            int end = 0;
            while (end < packet.getLength() && buffer[end] != '\n') {
                end++;
            }
            String[] fields = new String(buffer, 0, end, StandardCharsets.UTF_8).split("\t");
            try {
                onReply(packet.getAddress().getHostAddress(), fields, buffer, end + 1, Math.max(0, packet.getLength() - end - 1));
            } catch (RuntimeException e) {
                Log.e(TAG, "bad reply " + fields[0], e);
            }
        }
    }

    private void onReply(String from, String[] fields, byte[] buffer, int offset, int length) {
        int what = Integer.parseInt(fields[0]);
        if (what == VIDEO_DATA) {
            TFFMobileItf.MirrorControlListener listener = screenPlayListener;
            if (listener != null) {
                byte[] data = new byte[length];
                System.arraycopy(buffer, offset, data, 0, length);
                listener.onVideoData(data, 0, length);
            }
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        Bundle data = new Bundle();
        for (int i = 1; i < fields.length; i++) {
            String[] pair = fields[i].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            if (pair[0].equals("obj")) {
                msg.obj = value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : (Object) Integer.valueOf(value);
            } else if (value.matches("-?\\d{1,9}")) {
                data.putInt(pair[0], Integer.parseInt(value));
            } else {
                data.putString(pair[0], value);
            }
        }
        msg.setData(data);
        switch (what) {
            case 4208: // a receiver answered the scan
                DeviceInfo info = new DeviceInfo();
                info.ip = from;
                info.devname = data.getString("name", from);
                info.compatibleId = (byte) data.getInt("compatible");
                info.isUsePinCode = data.getInt("use_pincode");
                byte[] pincode = data.getString("pincode", "").getBytes(StandardCharsets.UTF_8);
                System.arraycopy(pincode, 0, info.pincodeBytes, 0, Math.min(8, pincode.length));
                GlobalData.addDevice(info);
                break;
            case 4240: // connect refused
            case 4252:
                if (from.equals(GlobalData.CURRENT_SELECTED_IP)) {
                    GlobalData.setCurrentSelectedIp(null);
                }
                break;
            case 4205: // mirror accepted: the screen goes to the receiver
                AppStatusManager.setStatus(EnumAppStatus.played_mirror);
                synchronized (this) {
                    synchronized (StopLockObject.getInstance()) {
                        StopLockObject.getInstance().setLockFlag(0);
                    }
                    mirrorThread = new VideoRecordThread(this, from);
                    mirrorThread.start();
                }
                break;
            case 4206: // mirror ended
                AppStatusManager.setStatus(EnumAppStatus.free);
                break;
            case 4297: // the receiver plays what it fetched
                int type = GlobalData.playAVEntity.type;
                AppStatusManager.setStatus(type == 1 ? EnumAppStatus.played_video : type == 2 ? EnumAppStatus.played_music : EnumAppStatus.played_photo);
                break;
            case 4214: // the receiver's screen stream starts
            case 4219: // remote control ready
                GlobalData.g_server_screen_width = data.getInt("screen_width");
                GlobalData.g_server_screen_height = data.getInt("screen_height");
                screenPlayer.setPaintLine(data.getInt("paint_line") == 1);
                break;
            default:
                break;
        }
        HandlerManager.getInstance().sendMessage(msg);
    }

    public void scanDevices() {
        for (String address : System.getProperty("torsavel.scan", "255.255.255.255").split(",")) {
            command(address.trim(), "SCAN", GlobalData.getMobileDevName());
        }
    }

    /** The phone now talks to newIp ("" for none) instead of oldIp. */
    public void switchIp(String oldIp, String newIp) {
        GlobalData.setCurrentSelectedIp(newIp);
    }

    public void connectDevice(String ip, int type) {
        command(ip, "CONNECT", GlobalData.getMobileDevName(), "");
    }

    public void connectWithPincode(String ip, String pincode) {
        command(ip, "CONNECT", GlobalData.getMobileDevName(), pincode);
    }

    public void sendCheckPincode(String ip, String pincode) {
        command(ip, "CHECK_PINCODE", pincode);
    }

    public void sendDisconnect(String ip) {
        command(ip, "DISCONNECT");
    }

    public void setAppStatus(EnumAppStatus status) {
        command(GlobalData.CURRENT_SELECTED_IP, "APP_STATUS", status);
    }

    public void startMirror(String ip) {
        command(ip, "MIRROR");
    }

    public void stopMirror() {
        command(GlobalData.CURRENT_SELECTED_IP, "STOP_MIRROR");
    }

    /** Ends the mirror's stream. */
    public synchronized void stopMediaProjection() {
        if (mirrorThread != null) {
            mirrorThread.interrupt();
            mirrorThread = null;
        }
    }

    public void sendMirrorAuth(int type) {
        command(GlobalData.CURRENT_SELECTED_IP, "MIRROR_AUTH", type);
    }

    /** Asks ip to fetch fileName from this phone's HTTP server and play it. */
    public void startMedia(int type, String ip, String fileName) {
        GlobalData.playAVEntity.type = type;
        GlobalData.playAVEntity.fileName = fileName;
        command(ip, "MEDIA", type, fileName, ServerManager.getInstance().getPort());
    }

    public void startDocument(String ip, String fileName, long playAt, long duraTime) {
        command(ip, "DOCUMENT", fileName, ServerManager.getInstance().getPort(), playAt, duraTime);
    }

    public void stopMovie() {
        command(GlobalData.CURRENT_SELECTED_IP, "STOP_MEDIA");
        AppStatusManager.setStatus(EnumAppStatus.free);
    }

    public void pausePlay() {
        command(GlobalData.CURRENT_SELECTED_IP, "PAUSE");
    }

    public void resumePlay() {
        command(GlobalData.CURRENT_SELECTED_IP, "RESUME");
    }

    public void seekProgress(int progress) {
        command(GlobalData.CURRENT_SELECTED_IP, "SEEK", progress);
    }

    public void muteMedia() {
        command(GlobalData.CURRENT_SELECTED_IP, "MUTE");
    }

    public void setMediaState(int state) {
        command(GlobalData.CURRENT_SELECTED_IP, "MEDIA_STATE", state);
    }

    /** type 0 asks for the volume, 1 sets it to volume. */
    public void setVolume(int type, int volume) {
        command(GlobalData.CURRENT_SELECTED_IP, "VOLUME", type, volume);
    }

    public void scalePhoto(float scale, float x, float y) {
        command(GlobalData.CURRENT_SELECTED_IP, "SCALE", scale, x, y);
    }

    public void sendSinglePhoto(String ip, String path) {
        command(ip, "PHOTO", path);
    }

    public void stopSinglePhoto(String ip) {
        command(ip, "STOP_PHOTO");
    }

    public void sendImageRotate(String ip, int rotate) {
        command(ip, "ROTATE", rotate);
    }

    public void startSnapshot(String ip, int type) {
        command(ip, "SNAPSHOT", type);
    }

    public void sendCameraSleep(String ip, int sleep) {
        command(ip, "CAMERA_SLEEP", sleep);
    }

    public void sendCameraStatus(String ip, int id) {
        command(ip, "CAMERA_STATUS", id);
    }

    /** Drops what was kept of the camera's last session. */
    public static void resetCamera() {
        GlobalData.tag_camera_running = 0;
    }

    public void requestAppList(String ip) {
        command(ip, "APP_LIST", String.join(",", GlobalData.appFilterList));
    }

    public void startServerApp(String ip, String packageName) {
        command(ip, "START_APP", packageName);
    }

    public void sendSmallBallUi(byte boxType, int sort, int id, int show, int time, int v1, int v2) {
        command(GlobalData.CURRENT_SELECTED_IP, "SMALL_BALL", boxType, sort, id, show, time, v1, v2);
    }

    public void sendInputContent(String ip, String content) {
        command(ip, "INPUT", content);
    }

    public void sendTouchData(String ip, byte[] data) {
        send(ip, data.clone(), "TOUCH");
    }

    public void startRemoteControl(String ip, int type) {
        command(ip, "REMOTE", type);
    }

    public void sendRemoteCmd(String ip, int keyCode, int v1, int v2) {
        command(ip, "KEY", keyCode, v1, v2);
    }

    public void setScreenPlayListener(TFFMobileItf.MirrorControlListener listener) {
        screenPlayListener = listener;
    }

    public void startServerScreenPlay(String ip) {
        command(ip, "SCREEN_PLAY", screenPlayer.getPlayMode());
    }

    public void stopServerScreenPlay(String ip) {
        screenPlayListener = null;
        command(ip, "STOP_SCREEN_PLAY");
    }
}
