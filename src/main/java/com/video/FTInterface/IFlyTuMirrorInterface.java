/*
 * Declares mirroring and media controls: starting and stopping a mirror, playing media or
 * documents by path, playback control, and paged file listings returned as strings.
 */
package com.video.FTInterface;

public interface IFlyTuMirrorInterface {
    void startMirror();

    int startMedia(int mediaType, String path);

    void stopMedia();

    int startDocument(String filePath, long startTime, long endTime);

    void stopMirror();

    void seek(int time);

    void pause();

    void resume();

    void setMediaVol(int vol);

    void scalePhoto(float scale, float centerX, float centerY);

    String getMediaFiles(int type, int offset, int requestCount);

    int getMirrorStatus();

    /**
     * Takes requestCount before offset, the reverse of getMediaFiles.
     */
    String getDocFiles(int requestCount, int offset);
}
