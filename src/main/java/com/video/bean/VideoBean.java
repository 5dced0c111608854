/*
 * A mutable record of one video: its id, file path, display name, title, duration and thumbnail
 * path. MediaFileUtil.queryVideos fills it through the setters. The fields are public, so they can
 * also be read or written directly. Only the duration's unit is fixed here.
 */
package com.video.bean;

/**
 * One video found by MediaFileUtil.queryVideos.
 */
public class VideoBean {
    public int video_id;
    public String video_path;
    public String video_displayName;
    public String video_title;
    /**
     * MediaStore's DURATION, in milliseconds.
     */
    public int video_duration;
    public String video_thumb_path;

    public void setVideo_id(int video_id) {
        this.video_id = video_id;
    }

    public void setVideo_path(String video_path) {
        this.video_path = video_path;
    }

    public void setVideo_displayName(String video_displayName) {
        this.video_displayName = video_displayName;
    }

    public void setVideo_title(String video_title) {
        this.video_title = video_title;
    }

    public void setVideo_duration(int video_duration) {
        this.video_duration = video_duration;
    }

    public void setVideo_thumb_path(String video_thumb_path) {
        this.video_thumb_path = video_thumb_path;
    }
}
