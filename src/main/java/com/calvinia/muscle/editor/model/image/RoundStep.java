/*
 * Pairs a confirmed round with the picture saved after it and the edit type that produced it,
 * making one step of the editor's history.
 */
package com.calvinia.muscle.editor.model.image;

/**
 * A step of the photo editor's history: the confirmed round of a panel (editType is the panel's
 * edit type) and the picture saved after it.
 */
public class RoundStep {
    public int editType;
    /**
     * Raw EditRound so that steps of every feature share one type. castEditRound hands it back
     * typed.
     */
    public EditRound round;
    public RoundImage roundImage;

    public RoundStep(int editType, EditRound round, RoundImage roundImage) {
        this.editType = editType;
        this.round = round;
        this.roundImage = roundImage;
    }

    @SuppressWarnings("unchecked")
    public <T extends RoundBaseInfo> EditRound<T> castEditRound() {
        // The cast is unchecked, so it succeeds for any T, and a wrong T only fails later where
        // the info is used as that type. T has to match the feature given by editType.
        return (EditRound<T>) round;
    }

    /**
     * The picture file saved after a round, with its size.
     */
    public static class RoundImage {
        public String path;
        public int width;
        public int height;

        public RoundImage(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }
}
