/*
 * Holds metadata for one audio item, namely its id, path, display name, title, artist, album and
 * duration. The fields are public and also have matching getters and setters, so callers may use
 * either route. Nothing is validated or defaulted beyond Java's zero and null.
 */
package com.video.bean;

public class AudioBean {
    /**
     * Defaults to 0 until set, so an unset id cannot be told apart from an id of 0.
     */
    public int audio_id;
    /**
     * Stored exactly as given, and nothing here checks that the path exists.
     */
    public String audio_path;
    public String audio_display_name;
    public String audio_title;
    public String audio_artist;
    public String audio_album;
    /**
     * Kept as an int, and this class does not fix its unit.
     */
    public int audio_duration;

    /**
     * The getters and setters only read or write the public field of the same name, so writing the
     * field directly has the same effect as calling the setter.
     */
    public int getAudio_id() {
        return audio_id;
    }

    public void setAudio_id(int audio_id) {
        this.audio_id = audio_id;
    }

    public String getAudio_path() {
        return audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public String getAudio_display_name() {
        return audio_display_name;
    }

    public void setAudio_display_name(String audio_display_name) {
        this.audio_display_name = audio_display_name;
    }

    public String getAudio_title() {
        return audio_title;
    }

    public void setAudio_title(String audio_title) {
        this.audio_title = audio_title;
    }

    public String getAudio_artist() {
        return audio_artist;
    }

    public void setAudio_artist(String audio_artist) {
        this.audio_artist = audio_artist;
    }

    public String getAudio_album() {
        return audio_album;
    }

    public void setAudio_album(String audio_album) {
        this.audio_album = audio_album;
    }

    public int getAudio_duration() {
        return audio_duration;
    }

    public void setAudio_duration(int audio_duration) {
        this.audio_duration = audio_duration;
    }
}
