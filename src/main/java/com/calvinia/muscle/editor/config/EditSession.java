/*
 * Holds the current editing session in a lazily created, process-wide singleton: the source path,
 * its width and height, the preview SurfaceView and the VideoPlayer. setup fills these in and the
 * getters read them back. reset clears the path, player and size, so setup must run again before
 * anything asks about the player.
 */
package com.calvinia.muscle.editor.config;

import android.annotation.SuppressLint;
import android.view.SurfaceView;

import com.calvinia.muscle.editor.video.player.RenderTarget;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

public class EditSession {
    @SuppressLint("StaticFieldLeak")
    private static EditSession instance;
    private String path;
    private int width;
    private int height;
    private SurfaceView surfaceview;
    private VideoPlayer player;

    /**
     * Double-checked locking: the first test skips the lock once the instance exists, and the
     * second test inside the lock stops two racing threads from each creating one.
     */
    public static EditSession getInstance() {
        if (instance == null) {
            synchronized (EditSession.class) {
                if (instance == null) {
                    instance = new EditSession();
                }
            }
        }
        return instance;
    }

    public void setup(String path, int width, int height, long startUs, SurfaceView surfaceView,
                      VideoPlayer player, RenderTarget glRenderTarget) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.surfaceview = surfaceView;
        this.player = player;
    }

    public String getPath() {
        return path;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getPlayerStatus() {
        return player.getState();
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public long getPlayerDuration() {
        return player.getDuration();
    }

    public void reset() {
        path = null;
        player = null;
        width = 0;
        height = 0;
    }

}
