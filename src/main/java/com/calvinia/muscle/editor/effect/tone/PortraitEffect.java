/*
 * Base for filters that read per-frame detection data from the DetectDataStore singleton by a
 * timestamp in microseconds. Subclasses can fetch body points, face data limited by
 * FaceDataUtils.getDisplayRate(), or the segmentation model for a frame as a Portrait, and can
 * slice one record out of a flat portrait array with copyPortraitData. isPortraitReady returns
 * false unless a subclass overrides it.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.landmark.model.ModelInfo;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.util.PoseArrayUtils;

public abstract class PortraitEffect extends AbstractFilter {

    public int faceCount = 3;

    protected long portraitId;
    protected long portraitIndex;

    public PortraitEffect(FilterContext context) {
        super(context);
    }

    public boolean isPortraitReady() {
        return false;
    }

    protected float[] getSegmentPoints(long usTime) {
        float[] points = DetectDataStore.getInstance().getBodyOrDefault(usTime).scale(1f, 1f);
        return points;
    }

    protected float[] getSegmentMask(long usTime) {
        float[] segmentMask = DetectDataStore.getInstance().getFaceOrDefault(usTime).getData();
        segmentMask = PoseArrayUtils.limitPersons(segmentMask, FaceDataUtils.getDisplayRate());
        return segmentMask;
    }

    //获取当前人像分割模型的数据
    protected Portrait getPortrait(long usTime) {
        // Returns null when the store has no segmentation model for this frame, so callers must
        // handle a missing Portrait.
        ModelInfo modelInfo = DetectDataStore.getInstance().getHumanSegmentAtFrame(usTime);
        if (modelInfo == null) {
            return null;
        }
        Portrait portrait = new Portrait();
        portrait.segmentPath = modelInfo.name;
        // Each of the first four point values is multiplied by 320 and truncated toward zero, e.g.
        // 0.5 gives 160 and 0.999 gives 319.
        portrait.segmentRect = new int[]{
                (int) (modelInfo.points[0] * 320.0f),
                (int) (modelInfo.points[1] * 320.0f),
                (int) (modelInfo.points[2] * 320.0f),
                (int) (modelInfo.points[3] * 320.0f),
        };
        portrait.contours = modelInfo.normals;
        return portrait;
    }

    // 设置人像分割视频的id
    public void setPortraitId(long portraitId) {
        this.portraitId = portraitId;
    }

    // each record: 4 rect values followed by 212 point values, after one leading value
    protected boolean copyPortraitData(float[] portraitData, int i, float[] segmentPoints, float[] modelRectF) {
        // Record i starts after the leading value at i*216+1, so i=2 starts at 433 and needs an
        // array of at least 649 floats; a negative i or a short array returns false without
        // copying anything.
        int offset = i * 216 + 1;
        if (i >= 0 && offset + 216 <= portraitData.length) {
            System.arraycopy(portraitData, offset, modelRectF, 0,  4);
            System.arraycopy(portraitData, offset + 4, segmentPoints,  0, 212);
            return true;
        }
        return false;
    }
}
