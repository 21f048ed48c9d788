/*
 * Stores per-face beautify entries and the menu id, and copies both when a round is duplicated.
 * Lookups return the first entry with the matching face index, or null.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.BeautyEditInfo;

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
        // With a null argument the entries are gone, but menuId keeps its old value.
        if (info == null) return;
        menuId = info.menuId;
        // Each entry is copied, so later edits to the panel's entries leave the step's round
        // unchanged.
        for (PersonBeauty p : info.personInfos) personInfos.add(p.instanceCopy());
    }

    @Override
    public RoundBeautyInfo instanceCopy() {
        RoundBeautyInfo copy = new RoundBeautyInfo(roundId);
        copy.updateBeautyInfo(this);
        return copy;
    }

    /**
     * The beautify of one face: a strength from 0 for each retouch, as a video segment holds it,
     * and the photo's own acne and even retouches.
     */
    public static class PersonBeauty extends BeautyEditInfo {
        public float acneIntensity;
        public float evenIntensity;

        @Override
        public PersonBeauty instanceCopy() {
            // The base copyTo fills the shared retouch fields, and the two photo-only strengths
            // are then set here. A new field in PersonBeauty must be added to this method too.
            PersonBeauty c = copyTo(new PersonBeauty());
            c.acneIntensity = acneIntensity;
            c.evenIntensity = evenIntensity;
            return c;
        }
    }
}
