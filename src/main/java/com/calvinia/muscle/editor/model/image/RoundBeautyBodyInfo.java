package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.BeautyBodyIntensityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The body beautify edit of a photo round: one entry per body.
 */
public class RoundBeautyBodyInfo extends RoundBaseInfo {
    public List<PersonBodyInfo> personInfos = new ArrayList<>();

    public RoundBeautyBodyInfo(int roundId) {
        super(roundId);
    }

    public List<PersonBodyInfo> getPersonInfos() {
        return personInfos;
    }

    public PersonBodyInfo findPersonInfos(int targetIndex) {
        for (PersonBodyInfo info : personInfos) {
            if (info.targetIndex == targetIndex) return info;
        }
        return null;
    }

    public void addPersonInfo(PersonBodyInfo info) {
        personInfos.add(info);
    }

    /**
     * Takes copies of the entries of info (a step's round).
     */
    public void updateBodyInfo(RoundBeautyBodyInfo info) {
        personInfos.clear();
        if (info == null) return;
        for (PersonBodyInfo p : info.personInfos) personInfos.add(p.instanceCopy());
    }

    @Override
    public RoundBeautyBodyInfo instanceCopy() {
        RoundBeautyBodyInfo copy = new RoundBeautyBodyInfo(roundId);
        copy.updateBodyInfo(this);
        return copy;
    }

    /**
     * The beautify of one body: the mode (0 none, 1 natural, 3 macho, 4 top) and the strength of
     * each mode.
     */
    public static class PersonBodyInfo {
        public int targetIndex;
        public int beautyBodyMode;
        public float natureIntensity;
        public float bananaIntensity;
        public float topIntensity;

        public int getBeautyBodyMode() {
            return beautyBodyMode;
        }

        public void setBeautyBodyMode(int beautyBodyMode) {
            this.beautyBodyMode = beautyBodyMode;
        }

        public float getNatureIntensity() {
            return natureIntensity;
        }

        public void setNatureIntensity(float natureIntensity) {
            this.natureIntensity = natureIntensity;
        }

        public float getBananaIntensity() {
            return bananaIntensity;
        }

        public void setBananaIntensity(float bananaIntensity) {
            this.bananaIntensity = bananaIntensity;
        }

        public float getTopIntensity() {
            return topIntensity;
        }

        public void setTopIntensity(float topIntensity) {
            this.topIntensity = topIntensity;
        }

        /**
         * The strength of the current mode; 0 for none.
         */
        public float getIntensity() {
            switch (beautyBodyMode) {
                case 1: return natureIntensity;
                case 3: return bananaIntensity;
                case 4: return topIntensity;
                default: return 0f;
            }
        }

        /**
         * True when the current mode has a strength set.
         */
        public boolean isAdjusted() {
            return Math.abs(getIntensity()) > 1e-5f;
        }

        /**
         * The body shape warps the mode stands for, scaled by its strength: natural slims and
         * lifts a little, macho widens the shoulders and neck, top lengthens the body and makes
         * the head smaller.
         */
        public BeautyBodyIntensityInfo getIntensityInfo() {
            BeautyBodyIntensityInfo info = new BeautyBodyIntensityInfo();
            float i = getIntensity();
            switch (beautyBodyMode) {
                case 1:
                    info.slimMode = 0;
                    info.slimIntensity = 0.5f * i;
                    info.hipIntensity = 0.3f * i;
                    info.swanNeckIntensity = 0.3f * i;
                    info.tallerIntensity = 0.2f * i;
                    break;
                case 3:
                    info.slimMode = 1;
                    info.slimIntensity = 0.4f * i;
                    info.shoulderIntensity = 0.6f * i;
                    info.swanNeckIntensity = 0.2f * i;
                    info.tallerIntensity = 0.2f * i;
                    break;
                case 4:
                    info.slimMode = 0;
                    info.slimIntensity = 0.3f * i;
                    info.tallerIntensity = 0.5f * i;
                    info.headSizeIntensity = -0.3f * i;
                    info.headSizeOffsetIntensity = 0.1f * i;
                    break;
                default:
                    break;
            }
            return info;
        }

        public PersonBodyInfo instanceCopy() {
            PersonBodyInfo copy = new PersonBodyInfo();
            copy.targetIndex = targetIndex;
            copy.beautyBodyMode = beautyBodyMode;
            copy.natureIntensity = natureIntensity;
            copy.bananaIntensity = bananaIntensity;
            copy.topIntensity = topIntensity;
            return copy;
        }
    }
}
