package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.BeautyBodyEditInfo;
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
     * each mode, as a video segment holds it.
     */
    public static class PersonBodyInfo extends BeautyBodyEditInfo {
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

        @Override
        public PersonBodyInfo instanceCopy() {
            return copyTo(new PersonBodyInfo());
        }
    }
}
