/*
 * Abstract base for a player controlled over a Flutter method channel. Subclasses implement init,
 * start, pause, stop and getUrl. The base keeps a set of PlayerCallBack listeners with no
 * duplicates, a queue of Jobs, a render view type chosen from an int, and a lifecycle Status. Once
 * stopped is true, addCallBack and addJob drop new entries without signalling. Removing a listener
 * calls the overridable onNoActiveRenderCallbacks hook when no remaining listener is still
 * rendering.
 */
package com.video.decoder;

import com.video.PlayerCallBack;
import com.video.modle.CutParam;
import com.video.player.PlayerViewType;
import com.video.view.BaseVideoView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class PlayerInstance {
    /**
     * Listeners in insertion order. Membership checks and changes lock on the queue, so each
     * contains-then-add or contains-then-remove is one atomic step.
     */
    protected final ConcurrentLinkedQueue<PlayerCallBack> callBacks = new ConcurrentLinkedQueue<>();
    public String TAG;
    public MethodChannel methodChannel;
    public TextureRegistry textureRegistry;
    public String id;
    /**
     * 初始化成功后将返回一个muxId给客户端，客户端间信息的传递需要通过muxId。
     */
    public String muxId;
    protected PlayerViewType playerViewType = PlayerViewType.Surface; //视频渲染界面类型
    protected boolean paused = false;
    /**
     * When true, addCallBack and addJob return without adding anything; nothing in this class sets
     * it.
     */
    protected boolean stopped = false;
    /**
     * Pending work. addJob and clearJobs also lock on the queue, so an add and a clear never
     * interleave.
     */
    protected final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    protected CutParam cutParam;
    /**
     * Starts as Created and changes only through setStatus.
     */
    private Status status = Status.Created;

    /**
     * An unknown type keeps the Surface default set in the field initializer.
     */
    public PlayerInstance(int type) {
        setPlayerViewType(type);
    }

    public CutParam getCutParam() {
        return cutParam;
    }

    public abstract void init(MethodCall call, MethodChannel.Result result);

    public abstract void pauseTask(MethodCall call, MethodChannel.Result result);

    public abstract void startTask(MethodCall call, MethodChannel.Result result);

    public abstract void stopTask(MethodCall call, MethodChannel.Result result);

    public abstract String getUrl();

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public PlayerViewType getPlayerViewType() {
        return playerViewType;
    }

    private void setPlayerViewType(int type) {
        // 0 selects OpenGL, 1 Surface and 2 Platform. For example, type 5 falls to default and
        // playerViewType stays Surface.
        switch (type) {
            case 0:
                playerViewType = PlayerViewType.OpenGL;
                break;
            case 1:
                playerViewType = PlayerViewType.Surface;
                break;
            case 2:
                playerViewType = PlayerViewType.Platform;
                break;
            default:
                break;
        }
    }

    public void addCallBack(PlayerCallBack call) {
        // Once stopped, new listeners are dropped, and a listener already present is not added
        // twice.
        if (stopped) return;
        synchronized (callBacks) {
            if (callBacks.contains(call)) return;
            callBacks.add(call);
        }
    }

    public void removeCallBack(PlayerCallBack call) {
        synchronized (callBacks) {
            if (!callBacks.contains(call)) return;
            callBacks.remove(call);
        }
        // Reached only when the listener was present. Removing an unknown listener returns early
        // and never fires the hook.
        if (!hasActiveRenderCallbacks()) {
            onNoActiveRenderCallbacks();
        }
    }

    public boolean hasActiveRenderCallbacks() {
        // A listener counts as active if it is a BaseVideoView whose render has not stopped, or if
        // it is any other PlayerCallBack type. For example, one stopped BaseVideoView plus one
        // plain callback still gives true, and an empty set gives false.
        synchronized (callBacks) {
            for (PlayerCallBack cb : callBacks) {
                if (cb instanceof BaseVideoView) {
                    if (!((BaseVideoView) cb).isRenderStopped()) return true;
                } else {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Does nothing by default; subclasses may override it to respond once no rendering listener
     * remains.
     */
    protected void onNoActiveRenderCallbacks() {}

    public void addJob(Job job) {
        if (stopped) return;
        synchronized (jobs) {
            jobs.add(job);
        }
    }

    public void clearJobs() {
        synchronized (jobs) {
            jobs.clear();
        }
    }

    /**
     * Lifecycle states stored through setStatus; this class never moves between them by itself.
     */
    public enum Status {
        Created,
        Init,
        Start,
        Connected,    //流连接成功状态
        DisConnected, //流断开状态
        LoopEnd,      //循环结束
    }

}
