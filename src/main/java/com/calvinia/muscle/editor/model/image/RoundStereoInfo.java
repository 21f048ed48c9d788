package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The face touch-up edit of a photo round: one entry per face, and the menu last used.
 */
public class RoundStereoInfo extends RoundBaseInfo {
    public int menuId;
    public List<PersonStereo> personInfos = new ArrayList<>();

    public RoundStereoInfo(int roundId) {
        super(roundId);
    }

    public List<PersonStereo> getPersonInfos() {
        return personInfos;
    }

    public PersonStereo findPersonInfos(int targetIndex) {
        for (PersonStereo info : personInfos) {
            if (info.targetIndex == targetIndex) return info;
        }
        return null;
    }

    public void addPersonInfo(PersonStereo info) {
        personInfos.add(info);
    }

    /**
     * Takes copies of infos (a step's entries).
     */
    public void updatePersonInfos(List<PersonStereo> infos) {
        personInfos.clear();
        if (infos == null) return;
        for (PersonStereo p : infos) personInfos.add(p.instanceCopy());
    }

    @Override
    public RoundStereoInfo instanceCopy() {
        RoundStereoInfo copy = new RoundStereoInfo(roundId);
        copy.menuId = menuId;
        copy.updatePersonInfos(personInfos);
        return copy;
    }

    /**
     * The touch-up of one face: a strength from 0 for the one-key effect and each part.
     */
    public static class PersonStereo {
        public int targetIndex;
        public float oneKeyIntensity;
        public float browIntensity;
        public float noseIntensity;
        public float mouthIntensity;
        public float foreheadIntensity;
        public float cheekIntensity;
        public float jawIntensity;

        /**
         * The one-key effect sets every part to its strength.
         */
        public void setAllIntensity(float intensity) {
            oneKeyIntensity = intensity;
            browIntensity = intensity;
            noseIntensity = intensity;
            mouthIntensity = intensity;
            foreheadIntensity = intensity;
            cheekIntensity = intensity;
            jawIntensity = intensity;
        }

        public PersonStereo instanceCopy() {
            PersonStereo c = new PersonStereo();
            c.targetIndex = targetIndex;
            c.oneKeyIntensity = oneKeyIntensity;
            c.browIntensity = browIntensity;
            c.noseIntensity = noseIntensity;
            c.mouthIntensity = mouthIntensity;
            c.foreheadIntensity = foreheadIntensity;
            c.cheekIntensity = cheekIntensity;
            c.jawIntensity = jawIntensity;
            return c;
        }
    }
}
