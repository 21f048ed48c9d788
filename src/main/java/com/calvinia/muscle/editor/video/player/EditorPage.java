/*
 * Base class for render pipelines driven by VideoPlayer. A subclass adds its stages in
 * initFilters, which onInit runs when the pipeline initialises, and names its input and source
 * stages. For each decoded frame the player calls setTimestamp and updateTexImage, then draw
 * renders the latched frame. The timestamp, recording and show-original flags are kept here for
 * subclasses to read.
 */
package com.calvinia.muscle.editor.video.player;

import android.graphics.SurfaceTexture;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.AbstractFilterPipeline;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.filter.FilterHost;

/**
 * A video render pipeline: its first stage draws the decoder's external (OES) texture, the
 * stages after it edit the frame, and the last one draws it to the current EGL surface (the
 * screen or an encoder). updateTexImage latches the next decoded frame, draw renders it.
 */
public abstract class EditorPage extends AbstractFilterPipeline {
    /**
     * Another name for the pipeline's context, passed to each stage when it is built.
     */
    protected final FilterContext renderContext = context;
    protected long timestampUs;
    /**
     * Read by the screen stage, which leaves out the pan and zoom while this is true.
     */
    protected boolean recording;
    protected boolean showOriginal;

    /** Adds the stages, on the GL thread, during init. */
    protected abstract void initFilters();

    @Override
    protected void onInit() {
        initFilters();
    }

    public void setFilterHost(FilterHost host) {
        setHost(host);
    }

    /** The external texture the decoder draws into. */
    public abstract int getTextureId();

    public int getInputTextureId() {
        // The texture VideoPlayer binds the decoder's output to, valid only after init.
        return getTextureId();
    }

    /** The first stage, which reads the decoder's texture. */
    public abstract AbstractFilter getCameraTexture();

    /** The stage that holds the unedited source frame. */
    public abstract AbstractFilter getPreviewFilter();

    @Override
    public AbstractFilter createSourceFilter() {
        return getPreviewFilter();
    }

    @Override
    public AbstractFilter createOutputFilter() {
        return getCameraTexture();
    }

    /** Hands the frame's SurfaceTexture to the input stage. */
    public abstract void updateTexture(SurfaceTexture surfaceTexture);

    /** Latches the newest decoded frame; must run on the GL thread. */
    public void updateTexImage(SurfaceTexture surfaceTexture) {
        // With a null SurfaceTexture no frame is latched and the input stage keeps its old one.
        if (surfaceTexture == null) {
            return;
        }
        // The frame must be latched before the texture is handed on, so the input stage samples
        // the new frame. SurfaceTexture.updateTexImage needs the GL context current on the calling
        // thread.
        surfaceTexture.updateTexImage();
        updateTexture(surfaceTexture);
    }

    public void setTimestamp(long timestampUs) {
        this.timestampUs = timestampUs;
    }

    /** While recording the frame goes to the encoder's surface instead of the screen. */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    /** Renders the latched frame through every stage. */
    public void draw() {
        render();
    }
}
