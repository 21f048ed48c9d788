/*
 * Assembles a three-stage preview chain on the inherited render context: a camera texture input, a
 * source texture stage and a result texture stage, passed to addFilter in that order. The camera
 * input receives each SurfaceTexture through updateTexture and supplies the id returned by
 * getTextureId, so initFilters must have run before either is called. The getters give callers
 * direct access to each stage.
 */
package com.calvinia.muscle.editor.camera.render;

import android.graphics.SurfaceTexture;

import com.calvinia.muscle.editor.gl.camera.stage.CameraTextureInput;
import com.calvinia.muscle.editor.gl.camera.stage.ResultTextureStage;
import com.calvinia.muscle.editor.gl.camera.stage.SourceTextureStage;
import com.calvinia.muscle.editor.video.player.EditorPage;

public class PreviewRenderer extends EditorPage {

    private CameraTextureInput cameraTexture;
    private ResultTextureStage outputFilter;
    private SourceTextureStage previewFilter;

    @Override
    public void updateTexture(SurfaceTexture surfaceTexture) {
        // Before initFilters assigns cameraTexture, this dereference throws NullPointerException.
        this.cameraTexture.setSurfaceTexture(surfaceTexture);
    }

    @Override
    protected void initFilters() {
        CameraTextureInput cameraInput = new CameraTextureInput(this.renderContext);
        this.cameraTexture = cameraInput;
        addFilter(cameraInput);

        SourceTextureStage sourceStage = new SourceTextureStage(this.renderContext);
        this.previewFilter = sourceStage;
        addFilter(sourceStage);

        ResultTextureStage resultStage = new ResultTextureStage(this.renderContext);
        this.outputFilter = resultStage;
        addFilter(resultStage);
    }

    @Override
    public int getTextureId() {
        return this.cameraTexture.getTextureId();
    }

    public ResultTextureStage getOutputFilter() {
        return this.outputFilter;
    }

    @Override
    public SourceTextureStage getPreviewFilter() {
        return this.previewFilter;
    }

    @Override
    public CameraTextureInput getCameraTexture() {
        return this.cameraTexture;
    }
}
