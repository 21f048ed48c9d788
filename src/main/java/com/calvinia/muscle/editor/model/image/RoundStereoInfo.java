/*
 * Holds the face touch-up edit of a photo round as a list of PersonStereo entries, each found by
 * its targetIndex, plus the menu id last used. updatePersonInfos replaces the list's contents with
 * copies, and instanceCopy uses it so that a copy shares no entries with its source.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.StereoEditInfo;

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
        // Returns the first entry with this targetIndex, or null. addPersonInfo doesn't check for
        // duplicates, so a second entry for the same face would never be found here.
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
        // The list is cleared before copying, so passing this info's own list would empty it
        // first. instanceCopy avoids that by calling it on the new object.
        personInfos.clear();
        if (infos == null) return;
        // Entries must be non-null, since instanceCopy is called on each.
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
     * The touch-up of one face: a strength from 0 for the one-key effect and each part, as a
     * video segment holds it.
     */
    public static class PersonStereo extends StereoEditInfo {
        @Override
        public PersonStereo instanceCopy() {
            // copyTo fills the new PersonStereo from this one, so the copy keeps the subtype.
            return copyTo(new PersonStereo());
        }
    }
}
