/*
 * Reshapes each detected face in a frame, one person at a time, and returns the warped frame.
 * setRoundId queues creation of the warp filter, a plain texture drawer and the buffer pool
 * together with the round id. applyFilter then reads that round's per-person settings from
 * RoundPool and its landmark array from FaceDataManager. Each person's block is pulled out with
 * copyFaceRegion and warped, and one person's output is the next person's input. A missing round,
 * missing settings or missing landmarks return the source unchanged.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.model.image.RoundFaceInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.gl.filter.retouch.face.warp.FaceWarpFilter;

import java.util.List;

public class FaceWarpEffect extends WarpEffectBase {

    /**
     * Negative means no round has been chosen, and applyFilter passes the frame through until
     * setRoundId has run.
     */
    private int roundId = -1;

    private FaceWarpFilter warpFilter;
    private DrawFilter textureDrawer;
    private BufferPool texturePool;

    public FaceWarpEffect(FilterContext context) {
        super(context);
    }

    private void initProcessors() {
        if (warpFilter == null) {
            warpFilter = new FaceWarpFilter();
        }
        if (textureDrawer == null) {
            textureDrawer = new DrawFilter();
        }
        texturePool = FrameBufferFactory.getPool();
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        // The extra reference lets every early return hand src back as is. It also balances the
        // first texture.release() in the loop, where texture is still src.
        src.retain();

        if (roundId < 0) {
            return src;
        }

        RoundFaceInfo roundFaceInfo = RoundPool.getInstance()
                .getRoundFaceInfo(roundId);
        if (roundFaceInfo == null
                || roundFaceInfo.personInfos.isEmpty()) {
            return src;
        }
        //记录调整信息
        List<RoundFaceInfo.PersonFace> personInfos = roundFaceInfo.getPersonInfos();

        float[] faceData = new float[212]; //单张脸数据
        float[] rectData = new float[4];

        float[] facePoints = FaceDataManager.getInstance().getFacePoints(roundId);
        if (facePoints == null) {
            return src;
        }
        FrameBuffer texture = src;
        // 设置脸部调整效果
        for (RoundFaceInfo.PersonFace personInfo : personInfos) {
            // A person whose targetIndex has no full block in facePoints is skipped, and the
            // current texture stays as it is.
            if (!copyFaceRegion(facePoints, personInfo.targetIndex, faceData, rectData)) {
                continue;
            }
            warpFilter.setFaceData(faceData, facePoints, w, h, personInfo.shapeMode, personInfo.leftIntensities, personInfo.rightIntensities);
            warpFilter.setBufferPool(texturePool);

            FrameBuffer warpTexture = warpFilter.draw(texture, w, h, personInfo.leftIntensities, personInfo.rightIntensities);
            // The warped result is copied into a fresh pool buffer through textureDrawer, so after
            // each pass the loop holds a pooled buffer of its own and warpTexture can be released.
            texture.release();
            texture = texturePool.obtain(w, h);
            texturePool.bind(texture);
            textureDrawer.draw(warpTexture.getTextureId(), null, null);
            texturePool.unbind();

            warpTexture.release();
        }

        return texture;
    }

    public void setRoundId(int roundId) {
        runOnGl(() -> {
            // The processors are built before roundId is set, in the same queued task, so an id
            // that lets applyFilter proceed always comes with filters in place.
            initProcessors();
            this.roundId = roundId;
        });
    }

    @Override
    public void release() {
        super.release();
        if (warpFilter != null) {
            warpFilter.release();
            warpFilter = null;
        }
        if (textureDrawer != null) {
            textureDrawer.release();
            textureDrawer = null;
        }
        if (texturePool != null) {
            texturePool.release();
            texturePool = null;
        }
    }

}
