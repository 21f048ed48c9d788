/*
 * Stores one body beautify entry per person and makes deep copies of them. The round copy is built
 * by handing this round to updateBodyInfo on a fresh instance.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.BeautyBodyEditInfo;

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
        // Returns the live list, so changes made through it alter this round.
        return personInfos;
    }

    public PersonBodyInfo findPersonInfos(int targetIndex) {
        for (PersonBodyInfo info : personInfos) {
            // The first entry with the index wins; the result is null when the body has no entry.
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
        // The list is cleared first, so a null argument leaves the round empty, and passing the
        // round itself would empty it before the loop runs.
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
        @Override
        public PersonBodyInfo instanceCopy() {
            // copyTo is the base class's copying step; this override only supplies the subclass
            // instance.
            return copyTo(new PersonBodyInfo());
        }
    }
}
