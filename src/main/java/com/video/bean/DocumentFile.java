/*
 * Describes one document file: its index, bare name, MIME type, absolute path, size in bytes,
 * modification date, and a doc_type category drawn from the FILE_TYPE_ constants. The sole
 * constructor sets every field, but the fields stay public and mutable.
 */
package com.video.bean;

public class DocumentFile {
    /**
     * Categories run from 0 (none) to 5 (text); the constructor stores doc_type without checking
     * it against this range.
     */
    public static final int FILE_TYPE_NONE = 0;  // 空
    public static final int FILE_TYPE_DOC = 1;  // 文档
    public static final int FILE_TYPE_XLS = 2;  // 表格
    public static final int FILE_TYPE_PPT = 3;  // 演示文稿
    public static final int FILE_TYPE_PDF = 4;  // PDF类型文件
    public static final int FILE_TYPE_TXT = 5;  // 文本文件

    public int id;                  // file index
    public String displayName;      // 文件名不要带路径，如IMG_0806_crop.jpg
    public String mimeType;         // video/mp4, application/pdf
    public String path;             // 本地绝对路径
    public long size;               // 文件大小，单位Bytes
    public long modified_date;      // MediaStore.Files.FileColumns.DATE_MODIFIED
    public int doc_type;            // 参考 FILE_TYPE_NONE 等定义

    /**
     * Copies each argument into the field of the same name in order, with no null or range checks.
     */
    public DocumentFile(int id, String displayName, String mimeType, String path, long size, long modified_date, int doc_type) {
        this.id = id;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.path = path;
        this.size = size;
        this.modified_date = modified_date;
        this.doc_type = doc_type;
    }
}
