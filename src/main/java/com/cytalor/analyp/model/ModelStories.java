/*
 * A plain holder of strings set and read through accessors, with a getter for every field except
 * videoTime. The same shape serves a tray entry and a single story item, so which fields are
 * filled depends on the caller.
 */
package com.cytalor.analyp.model;

/**
 * One story tray entry or one story item. storie_type is "1" for an image and "2" for a video.
 */
public class ModelStories {
    private String uuid;
    private String name;
    private String profile_pic;
    private String storie_pk;
    private String image;
    private String video;
    /**
     * Kept as a string, so a caller comparing it must match "1" or "2" as text; any other value
     * matches neither.
     */
    private String storie_type;
    private int videoTime;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getStorie_pk() {
        return storie_pk;
    }

    public void setStorie_pk(String storie_pk) {
        this.storie_pk = storie_pk;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getStorie_type() {
        return storie_type;
    }

    public void setStorie_type(String storie_type) {
        this.storie_type = storie_type;
    }

    public void setVideoTime(int videoTime) {
        this.videoTime = videoTime;
    }
}
