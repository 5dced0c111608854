/*
 * Base for the video render targets that receive player frames as a PlayerCallBack. It keeps the
 * player and view IDs, the texture bound to the view, and the pause and stop flags that subclasses
 * check before drawing. The player is looked up lazily in the plugin's shared player map and then
 * cached.
 */
package com.video.view;

import android.text.TextUtils;

import com.example.nova_video.NovaVideoPlugin;
import com.video.PlayerCallBack;
import com.video.decoder.PlayerInstance;
import com.video.modle.TextureInfo;

import java.util.Map;

abstract public class BaseVideoView implements PlayerCallBack {
    public String TAG = this.getClass().getSimpleName();

    protected boolean log = false;

    //播放器ID
    public String videoPlayerId;
    //播放器对应的渲染对象ID
    public String videoViewId;

    //当前渲染对象的播放状态
    protected boolean paused = false;
    //当前渲染对象是否已经终结
    protected volatile boolean renderStopped = false;

    protected PlayerInstance mPlayer;

    protected TextureInfo textureInfo;

    public BaseVideoView(String videoId, String videoViewId) {
        this.videoPlayerId = videoId;
        this.videoViewId = videoViewId;
    }

    public boolean isRenderStopped() {
        return renderStopped;
    }

    public long getTextureId() {
        // Returns 0 while no texture is attached, so callers get a placeholder ID before
        // setTextureInfo runs.
        return textureInfo == null ? 0L : textureInfo.textureId;
    }

    /**
     * Returns null for an empty player ID. Once a player is found it is cached for good; while the
     * ID is missing from the map nothing is cached, so the next call looks again.
     */
    protected PlayerInstance getPlayer() {
        if (TextUtils.isEmpty(videoPlayerId)) {
            return null;
        }
        if (mPlayer != null) {
            return mPlayer;
        }
        Map<String, PlayerInstance> players = NovaVideoPlugin.playerEntry.getPlayers();
        if (players != null && players.containsKey(videoPlayerId)) {
            mPlayer = players.get(videoPlayerId);
        }
        return mPlayer;
    }

    public TextureInfo getTextureInfo() {
        return this.textureInfo;
    }

    public void setTextureInfo(TextureInfo textureInfo) {
        this.textureInfo = textureInfo;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

}
