/*
 * Holds the reshape edit of a photo round: the ReshapeType last chosen, an ordered list of
 * freeze-mask steps, a file path and two usage flags. instanceCopy copies the flags and the path
 * and rebuilds each mask step through ReshapeInfoBean.instanceCopy, so points and paints are not
 * shared between copies. Each ReshapeInfoBean copies the points and the paint it is given when it
 * is built, so later changes to the caller's list or paint don't reach the stored step.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.calvinia.muscle.editor.reshape.ReshapeType;

import java.util.ArrayList;
import java.util.List;

/**
 * The reshape edit of a photo round: the tool last used, the file that holds the deformation
 * (null until saved), the freeze mask strokes, and whether a deformation and the freeze mask are
 * in use.
 */
public class RoundReshapeInfo extends RoundBaseInfo {
    public ReshapeType reshape;
    public List<ReshapeInfoBean> reshapeInfoBeans = new ArrayList<>();
    private String filePath;
    private boolean usedReshape;
    private boolean usedFreeze;

    public RoundReshapeInfo(int roundId) {
        super(roundId);
    }

    public List<ReshapeInfoBean> getReshapeInfoBeans() {
        return reshapeInfoBeans;
    }

    public void setReshapeInfoBeans(List<ReshapeInfoBean> beans) {
        // A null list becomes an empty one, so this setter never stores null. A non-null list is
        // kept as given, not copied.
        reshapeInfoBeans = beans != null ? beans : new ArrayList<>();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUsedReshape(boolean usedReshape) {
        this.usedReshape = usedReshape;
    }

    public boolean isUsedFreeze() {
        return usedFreeze;
    }

    public void setUsedFreeze(boolean usedFreeze) {
        this.usedFreeze = usedFreeze;
    }

    /**
     * Copies of this round's mask strokes.
     */
    public List<ReshapeInfoBean> instanceCopyBean() {
        return instanceCopyBean(reshapeInfoBeans);
    }

    /**
     * A null input gives an empty list. Entries must not be null, because instanceCopy is called
     * on each one.
     */
    public static List<ReshapeInfoBean> instanceCopyBean(List<ReshapeInfoBean> beans) {
        List<ReshapeInfoBean> copy = new ArrayList<>();
        if (beans != null) {
            for (ReshapeInfoBean bean : beans) copy.add(bean.instanceCopy());
        }
        return copy;
    }

    @Override
    public RoundReshapeInfo instanceCopy() {
        RoundReshapeInfo copy = new RoundReshapeInfo(roundId);
        copy.reshape = reshape;
        // The mask steps are copied one by one, while reshape and filePath are shared references.
        copy.reshapeInfoBeans = instanceCopyBean();
        copy.filePath = filePath;
        copy.usedReshape = usedReshape;
        copy.usedFreeze = usedFreeze;
        return copy;
    }

    /**
     * One step of the freeze mask: a brush stroke (its points and paint), or a clear or fill of
     * the whole mask.
     */
    public static class ReshapeInfoBean {
        private final List<PointF> pointFList = new ArrayList<>();
        private final Paint paint;
        private final boolean clear;
        private final boolean fill;
        private boolean usedFreeze;

        public ReshapeInfoBean(List<PointF> points, Paint paint, boolean clear, boolean fill) {
            if (points != null) {
                // Each point goes into a new PointF, so moving the caller's points later doesn't
                // change this stroke.
                for (PointF p : points) pointFList.add(new PointF(p.x, p.y));
            }
            // new Paint(paint) takes over the given paint's settings, and without a paint a
            // default Paint is used, so getPaint never returns null.
            this.paint = paint != null ? new Paint(paint) : new Paint();
            this.clear = clear;
            this.fill = fill;
        }

        public List<PointF> getPointFList() {
            return pointFList;
        }

        public Paint getPaint() {
            return paint;
        }

        public boolean isClear() {
            return clear;
        }

        public boolean isFill() {
            return fill;
        }

        public boolean isUsedFreeze() {
            return usedFreeze;
        }

        public void setUsedFreeze(boolean usedFreeze) {
            this.usedFreeze = usedFreeze;
        }

        public ReshapeInfoBean instanceCopy() {
            // The constructor copies the points and the paint again. usedFreeze is set afterwards
            // because the constructor doesn't take it.
            ReshapeInfoBean copy = new ReshapeInfoBean(pointFList, paint, clear, fill);
            copy.usedFreeze = usedFreeze;
            return copy;
        }
    }
}
