/*
 * Wraps a native VideoPlayer behind Flutter method-channel calls: init and startTask advance the
 * status, create the player with this object as its event callback, and start a reconnect timer
 * and a data-timeout timer. OnEvent turns native events into status changes and fans each received
 * frame out to the registered callbacks according to playerViewType. OpenGL frames are throttled,
 * copied into pooled direct buffers and delivered on the render thread, which also drains queued
 * jobs. stopTask cancels the timers and, depending on status, stops the player and releases
 * callbacks at once or defers that work until the native loop-end event.
 */
package com.video.decoder.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.nova_video.NovaVideoPlugin;
import com.video.PlayerCallBack;
import com.video.decoder.Job;
import com.video.decoder.PlayerInstance;
import com.video.modle.CutParam;
import com.video.util.ByteBufferInputStream;
import com.video.util.DirectFrameBufferPool;
import com.video.util.RenderThread;
import com.video.view.BaseVideoView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import video.VideoPlayer;

public class FFMpegPlayerInstance extends PlayerInstance implements VideoPlayer.ICallBack {
    /**
     * 66,000,000 ns is 66 ms, so a 30 fps source (frames 33 ms apart) has about every other frame
     * dispatched, capping OpenGL delivery near 15 frames per second.
     */
    private static final long MIN_RENDER_INTERVAL_NS = 66000000L;

    private final boolean log = false;
    private String url;
    private VideoPlayer player;
    private int videoW;
    private int videoH;
    private int rowNum;
    private int colNum;
    private final Timer timerTestReCon = new Timer();

    //加一个数据最近时间的时间戳
    private long lastDataReceiveTime = 0;
    /**
     * Gap allowed between data events once the first frame has arrived; before that, the 10-second
     * first-frame window below applies.
     */
    private static final int DATA_TIMEOUT_MILLISECONDS = 3000;
    private static final int FIRST_FRAME_TIMEOUT_MILLISECONDS = 10000;
    private volatile boolean firstFrameReceived = false; // 标记是否收到第一帧

    /**
     * 核心任务
     */
    private final RenderThread renderThread = new RenderThread();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while a render post is queued but has not yet run, so at most one post is outstanding
     * and later frames only replace pendingFrameCopy.
     */
    private final AtomicBoolean renderDispatchScheduled = new AtomicBoolean(false);
    private long lastRenderDispatchTimeNs = 0;
    /**
     * pendingFrameCopy holds the newest pooled copy not yet taken by the render thread; every copy
     * leaving it must go back to this pool.
     */
    private final DirectFrameBufferPool frameBufferPool = new DirectFrameBufferPool(3);
    private final AtomicReference<ByteBuffer> pendingFrameCopy = new AtomicReference<>();

    /**
     * 判断此次连接失败是否需要回调onVideoStreamConnectFailed，防止重复回调
     */
    private boolean needCallConnectFailedCallback = true;

    public FFMpegPlayerInstance(int id) {
        super(id);
    }

    @Override
    public void init(MethodCall call, MethodChannel.Result result) {
        // Ordinals are compared, so any status from Init onward counts as already initialised and
        // the call answers -1.
        if (getStatus().ordinal() >= Status.Init.ordinal()) {
            Log.i(TAG, "error:already init(" + getStatus() + ")");
            if (result != null) {
                result.success(-1);
                return;
            }
        }

        Log.i(TAG, "init.player view type=" + playerViewType);

        this.setStatus(Status.Init);

        Log.i(TAG, "VideoPlayer.Init() with external storage path: " + NovaVideoPlugin.EXTERNAL_STORAGE_PATH);
        VideoPlayer.Init(NovaVideoPlugin.EXTERNAL_STORAGE_PATH);

        if (result != null) {
            result.success(0);
        }
    }

    @Override
    public void startTask(MethodCall call, MethodChannel.Result result) {
        // Unlike init, result is used without a null check here and below.
        if (getStatus().ordinal() >= Status.Start.ordinal()) {
            Log.i(TAG, "error:already startTask(" + getStatus() + ")");
            result.success(-1);
            return;
        }
        this.setStatus(Status.Start);

        // The int targets unbox the channel arguments, so a missing "w", "h", "row" or "column"
        // throws NullPointerException.
        this.url = call.argument("url");
        videoW = call.argument("w");
        videoH = call.argument("h");
        rowNum = call.argument("row");
        colNum = call.argument("column");

        final int defaultStartTime = 0;
        this.cutParam = new CutParam(videoW, videoH, rowNum, colNum, defaultStartTime);

        Log.i(TAG, "startTask url:" + url + ",videoW=" + videoW + ",videoH=" + videoH);
        int success = 0;
        // A null or empty url answers 1 without creating a player, although the status has already
        // moved to Start.
        if (url == null || "".equals(url)) {
            success = 1;
            Log.e(TAG, "视频打开-失败：url为空!");
        } else {
            startTask(url, videoW, videoH, rowNum, colNum);
        }

        result.success(success);
    }

    /**
     * The callback is registered before Play and before the timers run, so connection and data
     * events reach OnEvent from the start; the Play result is only logged.
     */
    private void startTask(String url, int videoW, int videoH, int rowNum, int colNum) {
        if (url == null) {
            Log.i(TAG, "error:startTask inner player is null");
            return;
        }

        this.setStatus(Status.Start);

        //开启切割任务
        player = VideoPlayer.CreateVideoPlayer(url);
        player.SetEventCallBack(this);
        this.startReConTimer();
        // 启动数据接收超时检测
        startDataCheckTimer();
        final int nResult = player.Play();
        if (nResult == 0) {
            Log.i(TAG, "开启切割任务-成功! url:" + url + ", videoW:" + videoW + ", videoH:" + videoH + ", rowNum:" + rowNum + ", colNum:" + colNum);
        } else {
            Log.i(TAG, "开启切割任务-失败! url:" + url + ", videoW:" + videoW + ", videoH:" + videoH + ", rowNum:" + rowNum + ", colNum:" + colNum);
        }
    }

    @Override
    public void pauseTask(MethodCall call, MethodChannel.Result result) {
        // Read by OnEvent, the data-check timer and the render post; while true, frames are
        // dropped and timeouts are not checked.
        this.paused = call.argument("paused");
        result.success(0);
    }

    private Timer timerReCon;
    private Timer timerDataCheck;
    private static final int RECONNECT_TIME_MILE_SECONDS = 3000;

    /**
     * Replaces any earlier timer, then ticks immediately and every 3000 ms. Each tick with a
     * status ordinal at or past DisConnected queues a restart on the main thread 2000 ms later, so
     * restarts repeat every tick until a connect event changes the status.
     */
    private synchronized void startReConTimer() {
        final long delay = 0;
        final long period = RECONNECT_TIME_MILE_SECONDS;

        if (timerReCon != null) {
            timerReCon.cancel();
            timerReCon = null;
        }

        timerReCon = new Timer();
        timerReCon.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (FFMpegPlayerInstance.this.getStatus().ordinal() < Status.DisConnected.ordinal()) {
                        // nothing
                    } else {
                        Log.i(TAG, "**************************************进入重连*******************");
                        // The outer post puts the delay on the main looper; the inner check skips
                        // the restart if the instance was stopped during those 2 seconds.
                        mainHandler.post(() -> mainHandler.postDelayed(() -> {
                            if (stopped) {
                                return;
                            }//延迟两秒再重连
                            player.restart();
                        }, 2000));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "重连时-出现异常:{}", e);
                }
            }
        }, delay, period);
    }

    private void testReconnect() {
        final long delay = 1000 * 10;
        final long period = 999999999;
        timerTestReCon.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getStatus() != Status.Connected) {
                    return;
                }
                Log.e(TAG, "模拟重连...");
                FFMpegPlayerInstance.this.setStatus(Status.DisConnected);
            }
        }, delay, period);
    }

    /**
     * 启动数据接收超时检测
     */
    private synchronized void startDataCheckTimer() {
        // Cancelling first keeps at most one check timer; resetting the stamp and flag starts the
        // 10-second first-frame window now.
        stopDataCheckTimer();
        lastDataReceiveTime = System.currentTimeMillis();
        firstFrameReceived = false; // 重置第一帧标志

        // First check after 3 seconds, then one per second.
        final long delay = DATA_TIMEOUT_MILLISECONDS;
        final long period = 1000; // 每秒检查一次

        timerDataCheck = new Timer();
        timerDataCheck.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (stopped || paused) {
                        return;
                    }

                    // 检查连接状态
                    if (getStatus() != Status.Connected) {
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    long timeSinceLastData = currentTime - lastDataReceiveTime;

                    // 如果超时时间内未收到数据，触发重启
                    final long timeoutWindow = firstFrameReceived
                            ? DATA_TIMEOUT_MILLISECONDS
                            : FIRST_FRAME_TIMEOUT_MILLISECONDS;
                    // Example: connected with no frame yet, a check at 10.2 s since the stamp
                    // restarts the player; after the first frame, a 3.1 s gap is enough.
                    if (timeSinceLastData >= timeoutWindow) {
                        Log.w(TAG, "数据接收超时! 超过" + (timeSinceLastData / 1000) + "秒未收到数据，重启播放器");

                        // 在主线程中重启播放器
                        mainHandler.post(() -> {
                            // State is checked again on the main thread because it may change
                            // between the timer tick and this post.
                            if (stopped || paused || player == null) {
                                return;
                            }

                            final Status currentStatus = FFMpegPlayerInstance.this.getStatus();
                            if (currentStatus == Status.Connected) {
                                try {
                                    player.restart();

                                    // 重置计时器
                                    lastDataReceiveTime = System.currentTimeMillis();
                                    // Resetting here gives the restarted stream a fresh 10-second
                                    // window and keeps the next one-second ticks from posting
                                    // another restart at once.
                                    firstFrameReceived = false; // 重启后重置第一帧标志
                                    Log.i(TAG, "因数据超时已重启播放器");
                                } catch (Exception e) {
                                    Log.e(TAG, "重启播放器失败: " + e.getMessage(), e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "数据检测时-出现异常: " + e.getMessage(), e);
                }
            }
        }, delay, period);
    }

    /**
     * 停止数据接收检测
     */
    private synchronized void stopDataCheckTimer() {
        if (timerDataCheck != null) {
            timerDataCheck.cancel();
            timerDataCheck = null;
        }
        lastDataReceiveTime = 0;
    }

    @Override
    public void stopTask(MethodCall call, MethodChannel.Result result) {
        // A call from Flutter is always a manual stop: stopped is set and callbacks are released.
        stopTask(true, result);
    }



    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Holds a deferred action; byebye keeps the teardown built when a Connected player is stopped,
     * run on the main thread at loop end.
     */
    abstract static class LoopEndRun {
        public LoopEndRun() {
        }

        abstract void run();
    }

    private LoopEndRun byebye;

    /**
     * With manual false, stopped is left as is and release keeps the views and callbacks
     * registered.
     */
    public synchronized void stopTask(final boolean manual, final MethodChannel.Result result) {
        if (manual) {
            stopped = true;
            // A manually stopped instance is not started again, so its timer thread ends here.
            timerTestReCon.cancel();
        }
        // Pooled frames are dropped before any status branch, so no stale frame survives the stop.
        frameBufferPool.clear();
        pendingFrameCopy.set(null);

        Log.i(TAG, "stopTask:start=" + System.currentTimeMillis());
        Log.i(TAG, "stop reconnect timer");
        if (timerReCon != null) {
            timerReCon.cancel();
            timerReCon = null;
        }

        // 停止数据检测计时器
        Log.i(TAG, "stop data check timer");
        stopDataCheckTimer();

        Log.i(TAG, "*************** 停止切割任务,status=" + getStatus());

        switch (getStatus()) {
            // Never started: answers -1 and returns before the status reset at the end.
            case Created:
            case Init:
                Log.i(TAG, "error:not startTask(" + player + "),status=" + getStatus() + ",manual=" + manual);
                if (result != null) {
                    result.success(-1);
                }
                return;
            // Not streaming, so the player is stopped and released synchronously and the reply is
            // sent now.
            case Start:
            case DisConnected:
                if (player != null) {
                    player.Stop();
                }
                release(manual);
                if (result != null) {
                    result.success(1);
                }
                break;
            // Stop only asks the native loop to end; release and the reply wait until OnEvent
            // reports LoopEnd and runs byebye.
            case Connected: {
                if (player != null) {
                    player.Stop();
                }
                // Runs on the main thread. Jobs are drained and the render thread quit from its
                // own looper so queued jobs run before it ends; join then waits for it, and the
                // reply is sent in finally even if the join is interrupted.
                byebye = new LoopEndRun() {
                    @Override
                    public void run() {
                        release(manual);
                        Handler handler = renderThread.getHandler();
                        if (handler != null) {
                            handler.post(() -> {
                                processPendingJobs();
                                renderThread.quit(() -> Log.i(TAG, "quit renderThread now..."));
                            });
                        } else {
                            renderThread.quit(() -> Log.i(TAG, "quit renderThread now..."));
                        }
                        try {
                            renderThread.join();
                            Log.i(TAG, "renderThread was quit!destroy surface and surfaceEntry now...");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            if (result != null) {
                                result.success(1);
                            }
                            Log.i(TAG, "stopTask:end=" + System.currentTimeMillis());
                        }
                    }
                };
                break;
            }
            // The native loop has already ended, so only the shared frame buffer is cleared and
            // the player reference dropped.
            case LoopEnd:
                if (player != null) {
                    Log.i(TAG, "stopTask because loop end,clear buffer");
                    if (player.buffer != null) {
                        player.buffer.clear();
                        player.buffer = null;
                    }
                    player = null;
                }
                if (result != null) {
                    result.success(1);
                }
                break;
            default:
                break;
        }
        // Every branch except Created and Init ends by resetting the status to Created.
        this.setStatus(Status.Created);
    }

    /**
     * Only a manual release removes the views and stops the callbacks; the texture-id log runs
     * either way.
     */
    private void release(boolean manual) {
        if (manual) {
            NovaVideoPlugin.videoViewEntry.removeAllVideoView(id);
            synchronized (callBacks) {
                final Iterator<PlayerCallBack> iterator = callBacks.iterator();
                while (iterator.hasNext()) {
                    final PlayerCallBack next = iterator.next();
                    // Each callback is removed before its onStop runs, so the set is empty once
                    // the loop finishes.
                    iterator.remove();
                    next.onStop(manual);
                }
            }
        }
        printCallBackTextureId();
    }

    @Override
    protected void onNoActiveRenderCallbacks() {
        drainIdleFrameResources();
    }

    private void drainIdleFrameResources() {
        final ByteBuffer pending = pendingFrameCopy.getAndSet(null);
        if (pending != null) {
            frameBufferPool.release(pending);
        }
        frameBufferPool.clear();
    }

    @Override
    public void OnEvent(VideoPlayer cPlayer, VideoPlayer.VideoEvent event, Object arg) {
        if (cPlayer == null) {
            Log.w(TAG, "error:OnEvent player is null");
            return;
        }

        if (event == VideoPlayer.VideoEvent.VideoEvenRecvData) {
            // 收到视频数据，更新最后收到数据的时间和标志
            lastDataReceiveTime = System.currentTimeMillis();
            firstFrameReceived = true; // 标记已收到第一帧
        }

        if (event == VideoPlayer.VideoEvent.VideoEvenRecvData) {
            try {
                if (paused || stopped) {
                    return;
                }
                if (!hasActiveRenderCallbacks()) {
                    return;
                }
                //取出Buffer
                final ByteBuffer byteBuffer = cPlayer.buffer;
                if (byteBuffer == null) {//byteBuffer没有赋值说明还没有Init
                    Log.d(TAG, "byteBuffer not init!");
                    return;
                }


                switch (playerViewType) {
                    case OpenGL:
                        dispatchOpenGLFrame(byteBuffer);
                        break;
                    // Each callback decodes its own Bitmap from the encoded bytes, read from
                    // position 0 of a duplicate.
                    case Surface:
                        synchronized (callBacks) {
                            for (final PlayerCallBack callBack : callBacks) {
                                Log.d(TAG, "byteBuffer call back Surface!");
                                ByteBuffer bufferDuplicate = byteBuffer.duplicate();
                                bufferDuplicate.position(0);
                                Bitmap bm = BitmapFactory.decodeStream(new ByteBufferInputStream(bufferDuplicate));
                                callBack.onData(bm);
                            }
                        }
                        break;
                    // The duplicate shares content with the live buffer, so its bytes change when
                    // the player writes the next frame.
                    case Platform:
                        synchronized (callBacks) {
                            for (final PlayerCallBack callBack : callBacks) {
                                callBack.onData(byteBuffer.duplicate());
                            }
                        }
                        break;
                    default:
                        Log.d(TAG, "OnEvent player recevice0006 ... !");
                        break;
                }
            } catch (Throwable e) {
                Log.d(TAG, "catch a throwable=" + e);
                e.printStackTrace();
            }
        } else if (event == VideoPlayer.VideoEvent.VideoEvenConnectSuccess) {
            // A success re-arms the one-shot failure notice and restarts the first-frame window.
            this.setStatus(Status.Connected);
            Log.i(TAG, "eeeeeeeeeeeeeeee VideoEvenConnectSuccess链接成功" + event.name());
            needCallConnectFailedCallback = true;
            // 连接成功，重置数据接收时间和第一帧标志
            lastDataReceiveTime = System.currentTimeMillis();
            firstFrameReceived = false;
        } else if (event == VideoPlayer.VideoEvent.VideoEvenConnectFailure) {
            this.setStatus(Status.DisConnected);
            Log.i(TAG, "eeeeeeeeeeeeeeee VideoEvenConnectFailure链接失败" + event.name() + ",obj=" + arg);
            // Only the first failure after a success (or after creation) notifies Flutter; the
            // call is posted to the main thread.
            if (needCallConnectFailedCallback) {//连接成功前只回调一次
                needCallConnectFailedCallback = false;
                mainHandler.post(() -> methodChannel.invokeMethod("onVideoStreamConnectFailed", null));
            }
        } else if (event == VideoPlayer.VideoEvent.VideoEvenLoopEnd) {
            // byebye is run once on the main thread and cleared, so a second loop-end event does
            // nothing.
            this.setStatus(Status.LoopEnd);
            mainHandler.post(() -> {
                if (byebye != null) {
                    byebye.run();
                    byebye = null;
                }
            });
            Log.i(TAG, "eeeeeeeeeeeeeeee VideoEvenLoopEnd切割任务结束" + event.name());
        }
    }

    private void printNativePlayerAddr() {
        try {
            Field m_cVideoPlayer = player.getClass().getDeclaredField("m_cVideoPlayer");
            m_cVideoPlayer.setAccessible(true);
            long nativePlayerAddr = (long) m_cVideoPlayer.get(player);
            Log.i(TAG, "PlayerSDK.player=" + player + ",nativePlayerAddr=" + nativePlayerAddr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RenderThread getRenderThread() {
        return this.renderThread;
    }

    /**
     * Throttles, copies the frame into a pooled buffer and keeps only the newest copy pending.
     * Example: frames A and B arrive before the render post runs; A's copy is released when B is
     * stored, and the post delivers B.
     */
    private void dispatchOpenGLFrame(ByteBuffer byteBuffer) {
        if (!hasActiveRenderCallbacks()) {
            return;
        }
        final long now = System.nanoTime();
        if (now - lastRenderDispatchTimeNs < MIN_RENDER_INTERVAL_NS) {
            return;
        }
        lastRenderDispatchTimeNs = now;

        // When the pool yields no buffer, the frame is dropped.
        final ByteBuffer frameCopy = frameBufferPool.copyFrom(byteBuffer);
        if (frameCopy == null) {
            return;
        }

        // Only the newest frame is kept. An older copy still waiting is returned to the pool. The
        // swap is one step, so a copy that the render post has just taken is never released here.
        // The identity check keeps the buffer just stored from being released.
        final ByteBuffer oldPending = pendingFrameCopy.getAndSet(frameCopy);
        if (oldPending != null && oldPending != frameCopy) {
            frameBufferPool.release(oldPending);
        }

        // A post already queued will pick up the frame just stored.
        if (!renderDispatchScheduled.compareAndSet(false, true)) {
            return;
        }

        final Handler handler = renderThread.getHandler();
        // With no handler, the flag is cleared and the pending copy returned to the pool so the
        // buffer is not lost.
        if (handler == null) {
            renderDispatchScheduled.set(false);
            final ByteBuffer orphan = pendingFrameCopy.getAndSet(null);
            if (orphan != null) {
                frameBufferPool.release(orphan);
            }
            Log.w(TAG, "renderThread not ready, drop frame");
            return;
        }

        handler.post(() -> {
            // Clearing the flag before taking the frame means a frame arriving afterwards
            // schedules a new post instead of being stranded.
            renderDispatchScheduled.set(false);
            final ByteBuffer latestFrame = pendingFrameCopy.getAndSet(null);
            if (latestFrame == null) {
                return;
            }
            try {
                // Queued jobs run on the render thread before delivery, even when the frame is
                // then skipped.
                processPendingJobs();
                if (paused || stopped || !hasActiveRenderCallbacks()) {
                    return;
                }
                synchronized (callBacks) {
                    for (final PlayerCallBack callBack : callBacks) {
                        if (callBack instanceof BaseVideoView) {
                            final BaseVideoView view = (BaseVideoView) callBack;
                            if (view.isRenderStopped()) {
                                continue;
                            }
                        }
                        // Each callback gets a fresh duplicate read from position 0, whatever
                        // earlier callbacks did to their copies.
                        latestFrame.position(0);
                        callBack.onData(latestFrame.duplicate());
                    }
                }
            } finally {
                // The copy returns to the pool after every callback returns, so a duplicate kept
                // past onData shares memory the pool owns again.
                frameBufferPool.release(latestFrame);
            }
        });
    }

    /**
     * Polls until the queue is empty; each job runs its job and then its callback, and a throwing
     * job is logged without stopping the rest.
     */
    private void processPendingJobs() {
        while (true) {
            final Job job = jobs.poll();
            if (job == null) {
                return;
            }
            try {
                if (job.job != null) {
                    job.job.run();
                }
                if (job.callback != null) {
                    job.callback.run();
                }
            } catch (Throwable t) {
                Log.e(TAG, "processPendingJobs failed: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Logs the texture ids of BaseVideoView callbacks, then asks the plugin's view entry to print
     * the view ids for this id.
     */
    private void printCallBackTextureId() {
        synchronized (callBacks) {
            if (callBacks.size() == 0) {
                Log.i(TAG, "player callBacks is empty!");
                NovaVideoPlugin.videoViewEntry.printViewId(id);
                return;
            }
            final StringBuilder sb = new StringBuilder();
            for (final PlayerCallBack callBack : callBacks) {
                if (callBack instanceof BaseVideoView) {
                    final BaseVideoView baseVideoView = (BaseVideoView) callBack;
                    sb.append(baseVideoView.getTextureId()).append("---");
                }
            }
            Log.i(TAG, "player callBacks:" + sb);
            NovaVideoPlugin.videoViewEntry.printViewId(id);
        }
    }
}
