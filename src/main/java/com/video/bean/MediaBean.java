/*
 * Carries one media or document entry: its URL, file name, video duration, document size,
 * modification date, type and a video thumbnail path. The fields are public and have paired
 * getters and setters. toString renders every field for logging.
 */
package com.video.bean;

public class MediaBean {
    /**
     * Null until set, as are fileName and videoThumbnailPath.
     */
    public String url;
    public String fileName;
    /**
     * An int, while docSize and docModifiedDate are longs, so large byte counts fit only in the
     * document fields.
     */
    public int videoDuration;
    public long docSize;
    public long docModifiedDate;
    /**
     * Kept as a plain int; nothing in this class ties it to DocumentFile's FILE_TYPE_ constants.
     */
    public int docType;
    public String videoThumbnailPath;

    /**
     * The accessors only read or write the matching public field, with no conversion or
     * validation.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getDocSize() {
        return docSize;
    }

    public void setDocSize(long docSize) {
        this.docSize = docSize;
    }

    public long getDocModifiedDate() {
        return docModifiedDate;
    }

    public void setDocModifiedDate(long docModifiedDate) {
        this.docModifiedDate = docModifiedDate;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public String getVideoThumbnailPath() {
        return videoThumbnailPath;
    }

    public void setVideoThumbnailPath(String videoThumbnailPath) {
        this.videoThumbnailPath = videoThumbnailPath;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and a null string prints as null, so an
        // unset url shows as url='null'. Numeric fields are printed bare, for example docSize=0
        // when unset.
        return "MediaBean{" +
                "url='" + url + '\'' +
                ", fileName='" + fileName + '\'' +
                ", videoDuration=" + videoDuration +
                ", docSize=" + docSize +
                ", docModifiedDate=" + docModifiedDate +
                ", docType=" + docType +
                ", videoThumbnailPath='" + videoThumbnailPath + '\'' +
                '}';
    }
}
