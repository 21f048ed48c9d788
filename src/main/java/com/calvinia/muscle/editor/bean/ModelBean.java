/*
 * Plain value holder for one built-in sample media; every field is public and set once by the
 * constructor, with duration in milliseconds for videos.
 */
package com.calvinia.muscle.editor.bean;

/**
 * A built-in model media shown in the album: file name and path, size, whether it is a video, and
 * its duration in milliseconds.
 */
public class ModelBean {
    public String name;
    public String path;
    public int width;
    public int height;
    public boolean video;
    public long duration;

    public ModelBean(String name, String path, int width, int height, boolean video, long duration) {
        this.name = name;
        this.path = path;
        this.width = width;
        this.height = height;
        this.video = video;
        this.duration = duration;
    }
}
