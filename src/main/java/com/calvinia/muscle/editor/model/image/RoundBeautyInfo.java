package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The face beautify edit of a photo round: one entry per face, and the menu last used.
 */
public class RoundBeautyInfo extends RoundBaseInfo {
    public int menuId;
    public List<PersonBeauty> personInfos = new ArrayList<>();

    public RoundBeautyInfo(int roundId) {
        super(roundId);
    }

    public PersonBeauty findPersonInfos(int targetIndex) {
        for (PersonBeauty info : personInfos) {
            if (info.targetIndex == targetIndex) return info;
        }
        return null;
    }

    public void addPersonInfo(PersonBeauty info) {
        personInfos.add(info);
    }

    /**
     * Takes the menu and copies of the entries of info (a step's round).
     */
    public void updateBeautyInfo(RoundBeautyInfo info) {
        personInfos.clear();
        if (info == null) return;
        menuId = info.menuId;
        for (PersonBeauty p : info.personInfos) personInfos.add(p.instanceCopy());
    }

    @Override
    public RoundBeautyInfo instanceCopy() {
        RoundBeautyInfo copy = new RoundBeautyInfo(roundId);
        copy.updateBeautyInfo(this);
        return copy;
    }

    /**
     * The beautify of one face: a strength from 0 for each retouch.
     */
    public static class PersonBeauty {
        public int targetIndex;
        public float smoothIntensity;
        public float teethIntensity;
        public float eyebagIntensity;
        public float nasolabialIntensity;
        public float matteIntensity;
        public float skinIntensity;
        public float acneIntensity;
        public float skinTextureIntensity;
        public float evenIntensity;
        public float highlightIntensity;
        public float lipsBrightenIntensity;
        public float eyesBrightenIntensity;
        public float tuningIntensity;

        public PersonBeauty instanceCopy() {
            PersonBeauty c = new PersonBeauty();
            c.targetIndex = targetIndex;
            c.smoothIntensity = smoothIntensity;
            c.teethIntensity = teethIntensity;
            c.eyebagIntensity = eyebagIntensity;
            c.nasolabialIntensity = nasolabialIntensity;
            c.matteIntensity = matteIntensity;
            c.skinIntensity = skinIntensity;
            c.acneIntensity = acneIntensity;
            c.skinTextureIntensity = skinTextureIntensity;
            c.evenIntensity = evenIntensity;
            c.highlightIntensity = highlightIntensity;
            c.lipsBrightenIntensity = lipsBrightenIntensity;
            c.eyesBrightenIntensity = eyesBrightenIntensity;
            c.tuningIntensity = tuningIntensity;
            return c;
        }
    }
}
