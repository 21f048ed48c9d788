/*
 * Warps each face of the current portrait in turn with one face-warp filter, chaining the output
 * of one face into the input of the next. The enable flag and the lazily created filter are both
 * set inside runOnGl, so the filter exists before applyFilter can see the flag as on. Each
 * intermediate buffer other than the input goes back to the shared pool once the next face has
 * read it. Pass-through exits retain the input before returning it.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.FaceEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.gl.filter.retouch.face.warp.FaceWarpFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

public class FaceSlimRenderer extends PortraitEffect {
    private FaceWarpFilter faceWarpFilter;
    private BufferPool bufferPool;
    /**
     * Refilled from SegmentPool on each applyFilter call with the face edit entries for the
     * current portrait.
     */
    private final List<FaceEditInfo> faceEdits = new ArrayList<>(5);
    private boolean faceEnabled;

    public FaceSlimRenderer(FilterContext context) {
        super(context);
    }

    private void ensureFaceFilter() {
        if (faceWarpFilter != null) return;
        faceWarpFilter = new FaceWarpFilter();
        bufferPool = SharedRegistry.getBufferPool();
    }

    public void setFaceEnabled(boolean enabled) {
        runOnGl(() -> {
            ensureFaceFilter();
            faceEnabled = enabled;
        });
    }

    @Override
    public void release() {
        super.release();
        if (faceWarpFilter != null) {
            faceWarpFilter.release();
            faceWarpFilter = null;
        }
    }

    @Override
    public boolean isPortraitReady() {
        // True when at least one face segment has non-default intensities; an empty segment list
        // gives false.
        boolean flag = false;
        for (EditSegment<FaceEditInfo> info : SegmentPool.getInstance().getFaceSegmentList()) {
            if (!info.editInfo.intensitiesIsDefault()) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        if (!faceEnabled) {
            src.retain();
            return src;
        }
        FrameBuffer output = src;
        float[] mask = getSegmentMask(portraitId);
        // With no segment mask, or a first mask entry below 1, there is nothing to warp, so the
        // frame passes through.
        if (mask == null || mask[0] < 1) {
            src.retain();
            return src;
        }

        SegmentPool.getInstance().getFaceEditInfo(faceEdits, portraitId);
        // One scratch mesh of 212 floats and one bounds array serve every face; copyPortraitData
        // fills them for each target, and a false return skips that face.
        float[] rawMesh = new float[106 * 2];
        float[] rawBounds = new float[4];
        for (FaceEditInfo editInfo : faceEdits) {
            if (!copyPortraitData(mask, editInfo.targetIndex, rawMesh, rawBounds))  continue;

            faceWarpFilter.setFaceData(rawMesh, rawBounds, width, height,  editInfo.shapeMode,
                    editInfo.leftIntensities, editInfo.rightIntensities);
            faceWarpFilter.setBufferPool(bufferPool);
            FrameBuffer result = faceWarpFilter.applyFilter(output, width, height,
                    editInfo.leftIntensities, editInfo.rightIntensities);
            if (!output.equals(src)) {
                bufferPool.recycle(output);
            }
            output = result;
        }
        return output;
    }
}
