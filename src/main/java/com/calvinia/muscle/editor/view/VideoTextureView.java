/*
 * Ties one MediaPlayer to the TextureView's surface. openVideo does anything only when a path is
 * set, the surface exists and no player exists. It is called from both setVideoPath and
 * onSurfaceTextureAvailable, so whichever of the two comes last starts the background preparation.
 * prepared and startWhenPrepared carry a start request across that gap, and the prepared callback
 * stores the video size that onMeasure uses when autoResize is on. stopVideo releases the player;
 * it runs on every new path and when the surface is destroyed, which also releases the Surface.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one video file on a TextureView through a MediaPlayer. The player is prepared once both
 * a path and the surface are there; start() before that starts playback when preparation ends.
 * With auto-resize on, the view measures itself to the video's aspect ratio.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoTextureView";

    private MediaPlayer player;
    private Surface surface;
    private String videoPath;
    /**
     * On by default; onMeasure fits the view to the video only once preparation has supplied the
     * size.
     */
    private boolean autoResize = true;
    private boolean prepared;
    /**
     * A pending start request: set by start before preparation, cleared by pauseVideo and
     * stopVideo, or run and cleared by the prepared callback.
     */
    private boolean startWhenPrepared;
    /**
     * stopVideo does not reset these, so the previous video's size is used for measuring until the
     * next video is prepared.
     */
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        // The old player is released first, so openVideo's player != null check does not block the
        // new path.
        stopVideo();
        videoPath = path;
        openVideo();
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
        requestLayout();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
        // Set after an already finished preparation, the listener hears of it at once.
        if (prepared && player != null && listener != null) {
            listener.onPrepared(player);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void start() {
        if (player != null && prepared) {
            player.start();
        } else {
            // Without a prepared player the start is remembered and carried out by the prepared
            // callback.
            startWhenPrepared = true;
        }
    }

    public void pauseVideo() {
        startWhenPrepared = false;
        // Pauses only a prepared player that is playing; otherwise only the pending start is
        // dropped.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Releases the player; setVideoPath opens the video again.
     */
    public void stopVideo() {
        startWhenPrepared = false;
        prepared = false;
        if (player != null) {
            try {
                // stop can throw IllegalStateException when the player was never prepared; it is
                // ignored so that release still runs.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }

    private void openVideo() {
        // Returns until both path and surface exist, and while a player exists, so a second call
        // cannot create another player.
        if (videoPath == null || surface == null || player != null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(videoPath);
            player.setSurface(surface);
            player.setOnPreparedListener(mp -> {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                if (autoResize) {
                    requestLayout();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
            });
            player.setOnCompletionListener(mp -> {
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "play error " + what + "/" + extra + " for " + videoPath);
                // Returning true marks the error as handled, so the MediaPlayer does not also call
                // the completion listener.
                return true;
            });
            // Preparation runs in the background and ends in the prepared listener above, which
            // records the size, notifies the listener and runs a pending start.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "openVideo: " + videoPath, e);
            // On a failure such as an unreadable path, the half-built player is released and
            // cleared, so a later setVideoPath can try again.
            player.release();
            player = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!autoResize || videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Compares the two aspect ratios by cross-multiplying in long, then shrinks whichever side
        // is too long. Example: a 1080×1920 space and a 1920×1080 video give 1080·1080 <
        // 1920·1920, so height becomes 1080·1080/1920 = 607.
        if ((long) width * videoHeight > (long) height * videoWidth) {
            width = height * videoWidth / videoHeight;
        } else {
            height = width * videoHeight / videoWidth;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player draws into this surface, so it is released first; returning true lets the
        // TextureView release the SurfaceTexture itself.
        stopVideo();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
