/*
 * A mutable record of one image: its id, path, name, date and size. MediaFileUtil.queryImages
 * fills it through the setters. The fields are public as well, so readers use them directly.
 */
package com.video.bean;

/**
 * One image found by MediaFileUtil.queryImages.
 */
public class PhotoBean {
    public int image_id;
    public String image_path;
    public String image_name;
    public long image_date;
    public int image_size;

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    public void setImage_date(long image_date) {
        this.image_date = image_date;
    }

    public void setImage_size(int image_size) {
        this.image_size = image_size;
    }
}
