/*
 * Holds a sticker edit of a photo round: the placed stickers, each found by id, the sticker beans
 * used and a file path. updateRoundStickerInfo resets all three fields and then fills them with
 * copies from another info. instanceCopy runs it on a new object, so a copy shares no sticker or
 * bean with its source. StickerItemInfo.instanceCopy clones every array field and the bean, while
 * strings stay shared.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.bean.StickerBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker edit of a photo round (abs, pectorals, tattoos, beards): the stickers placed, the
 * sticker beans used, and the file of the painted sticker layer.
 */
public class RoundStickerInfo extends RoundBaseInfo {
    public List<StickerItemInfo> stickerItemInfos = new ArrayList<>();
    public List<StickerBean> stickerBeanList = new ArrayList<>();
    public String filePath;

    public RoundStickerInfo(int roundId) {
        super(roundId);
    }

    public List<StickerItemInfo> getStickerItemInfos() {
        return stickerItemInfos;
    }

    public StickerItemInfo getStickerItemInfo(int id) {
        // Linear search where the first match wins. Null entries are skipped, and null is returned
        // when no sticker has the id.
        for (StickerItemInfo item : stickerItemInfos) {
            if (item != null && item.id == id) return item;
        }
        return null;
    }

    /**
     * Replaces the sticker with this id by info; nothing happens when there is none.
     */
    public void updateStickerItemInfo(int id, StickerItemInfo info) {
        for (int i = 0; i < stickerItemInfos.size(); i++) {
            StickerItemInfo item = stickerItemInfos.get(i);
            if (item != null && item.id == id) {
                // The new info goes in at the same index, keeping the stickers' order. info's own
                // id is not checked, so it can differ from id.
                stickerItemInfos.set(i, info);
                return;
            }
        }
    }

    public void deleteStickerItemInfo(int id) {
        StickerItemInfo item = getStickerItemInfo(id);
        // remove(Object) drops the first element equal to the found sticker.
        if (item != null) stickerItemInfos.remove(item);
    }

    public List<StickerBean> copySickerBeanList() {
        List<StickerBean> copy = new ArrayList<>();
        // Null beans stay null in the copy, so positions line up with the source list.
        for (StickerBean bean : stickerBeanList) copy.add(bean != null ? bean.instanceCopy() : null);
        return copy;
    }

    /**
     * Takes copies of everything info holds; a null info clears this one.
     */
    public void updateRoundStickerInfo(RoundStickerInfo info) {
        // Fresh lists are used rather than clear(), so lists handed out earlier by
        // getStickerItemInfos keep their old contents.
        stickerItemInfos = new ArrayList<>();
        stickerBeanList = new ArrayList<>();
        filePath = null;
        // Passing this info itself would lose everything, because its fields are reset before they
        // are read. instanceCopy calls it on the new object instead.
        if (info == null) return;
        for (StickerItemInfo item : info.stickerItemInfos) {
            stickerItemInfos.add(item != null ? item.instanceCopy() : null);
        }
        stickerBeanList = info.copySickerBeanList();
        filePath = info.filePath;
    }

    @Override
    public RoundStickerInfo instanceCopy() {
        RoundStickerInfo copy = new RoundStickerInfo(roundId);
        copy.updateRoundStickerInfo(this);
        return copy;
    }

    /**
     * One placed sticker: its bean, colour settings, placement (corner vertices, transform
     * matrix, rotation and flips, control centre, perspective), the mask painted on it, and for
     * face stickers the texture coordinates and landmark offsets.
     */
    public static class StickerItemInfo {
        public int id;
        public StickerBean stickerBean;
        /**
         * Starting values: blend 1, colour temperature and hue 0.5, controls at (0.5, 0.5), and
         * brighten, contrast and the angles 0.
         */
        public float blend = 1f;
        public float brighten;
        public float contrast;
        public float colorTemperature = 0.5f;
        public float hue = 0.5f;
        public boolean blur;
        public float rotateX;
        public float rotateY;
        public float angle;
        /**
         * verts, matrixValues, textureCoordinates and offsetLandmark stay null until set.
         * instanceCopy clones each one that isn't null.
         */
        public float[] verts;
        public float[] matrixValues;
        public float[] controls = new float[]{0.5f, 0.5f};
        public boolean verticalFlip;
        public boolean horizontalFlip;
        public boolean drawMask;
        public String maskFilePath;
        public boolean eraser;
        public float[] textureCoordinates;
        public float[] offsetLandmark;

        public StickerItemInfo(int id) {
            this.id = id;
        }

        public StickerItemInfo instanceCopy() {
            StickerItemInfo c = new StickerItemInfo(id);
            c.stickerBean = stickerBean != null ? stickerBean.instanceCopy() : null;
            c.blend = blend;
            c.brighten = brighten;
            c.contrast = contrast;
            c.colorTemperature = colorTemperature;
            c.hue = hue;
            c.blur = blur;
            c.rotateX = rotateX;
            c.rotateY = rotateY;
            c.angle = angle;
            // Arrays are cloned so that changing the copy's placement doesn't change this sticker.
            // Strings such as maskFilePath can't change, so sharing them is enough.
            c.verts = verts != null ? verts.clone() : null;
            c.matrixValues = matrixValues != null ? matrixValues.clone() : null;
            c.controls = controls != null ? controls.clone() : null;
            c.verticalFlip = verticalFlip;
            c.horizontalFlip = horizontalFlip;
            c.drawMask = drawMask;
            c.maskFilePath = maskFilePath;
            c.eraser = eraser;
            c.textureCoordinates = textureCoordinates != null ? textureCoordinates.clone() : null;
            c.offsetLandmark = offsetLandmark != null ? offsetLandmark.clone() : null;
            return c;
        }
    }
}
