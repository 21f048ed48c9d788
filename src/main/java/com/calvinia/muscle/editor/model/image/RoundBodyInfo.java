/*
 * Generic base for body rounds that keep per-body automatic entries and an ordered list of manual
 * entries. The type parameters make every entry copy itself with its own type, so the update
 * methods and copyEntriesTo can deep-copy lists without casts. A concrete round's instanceCopy
 * passes a fresh instance to copyEntriesTo, which fills it through the two update methods.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

/**
 * A body edit of a photo round made of automatic entries (one per body, found by its
 * targetIndex) and manual entries (the last one is the one being edited). A and M are the
 * entry types of the edit.
 */
public abstract class RoundBodyInfo<A extends RoundBodyInfo.Auto<A>, M extends RoundBodyInfo.Copyable<M>>
        extends RoundBaseInfo {
    public List<A> autoInfos = new ArrayList<>();
    public List<M> manualInfos = new ArrayList<>();

    public RoundBodyInfo(int roundId) {
        super(roundId);
    }

    public List<A> getAutoInfos() {
        // Both getters return the live lists, so adding through them changes this round.
        return autoInfos;
    }

    public List<M> getManualInfos() {
        return manualInfos;
    }

    public A findAutoInfo(int targetIndex) {
        // Returns the first entry whose targetIndex matches, or null if there is none.
        for (A info : autoInfos) {
            if (info.targetIndex == targetIndex) return info;
        }
        return null;
    }

    public void addAutoInfo(A info) {
        autoInfos.add(info);
    }

    /**
     * The manual entry being edited: the last one, or null when there is none.
     */
    public M findLastManualInfo() {
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public void addManualInfo(M info) {
        manualInfos.add(info);
    }

    /**
     * Replaces the automatic entries with copies of infos (the entries a step recorded).
     */
    public void updateAutoInfos(List<A> infos) {
        // The list is cleared before copying, so null leaves no entries, and passing this round's
        // own list would empty it first. copyEntriesTo avoids that by calling the update methods
        // on the new round.
        autoInfos.clear();
        if (infos != null) {
            for (A info : infos) autoInfos.add(info.instanceCopy());
        }
    }

    /**
     * Replaces the manual entries with copies of infos.
     */
    public void updateManualInfos(List<M> infos) {
        manualInfos.clear();
        if (infos != null) {
            for (M info : infos) manualInfos.add(info.instanceCopy());
        }
    }

    public boolean isEmpty() {
        // Counts entries only, so a round holding one manual entry of strength 0 is not empty.
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    /**
     * Gives copy (a new round of the same edit) copies of this round's entries.
     */
    protected <T extends RoundBodyInfo<A, M>> T copyEntriesTo(T copy) {
        copy.updateAutoInfos(autoInfos);
        copy.updateManualInfos(manualInfos);
        return copy;
    }

    /**
     * An entry that gives a deep copy of itself.
     */
    public interface Copyable<T> {
        T instanceCopy();
    }

    /**
     * The automatic edit of one body.
     */
    public abstract static class Auto<T> implements Copyable<T> {
        public int targetIndex;
    }

    /**
     * The automatic edit of one body with a single strength.
     */
    public abstract static class IntensityAuto<T> extends Auto<T> {
        public float intensity;

        /**
         * Sets the base fields on a subclass instance and returns it typed, so a subclass's
         * instanceCopy is a one-line call.
         */
        protected <C extends IntensityAuto<T>> C copyTo(C copy) {
            copy.targetIndex = targetIndex;
            copy.intensity = intensity;
            return copy;
        }
    }

    /**
     * A manual circle: centre and radius as fractions of the picture, its strength, and the
     * circle on screen (pos).
     */
    public abstract static class CircleManual<T, P extends Copyable<P>> implements Copyable<T> {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity;
        public P pos;

        protected <C extends CircleManual<T, P>> C copyTo(C copy) {
            copy.centerX = centerX;
            copy.centerY = centerY;
            copy.radius = radius;
            copy.intensity = intensity;
            // pos is copied through its own instanceCopy, so the screen circle is not shared; a
            // null pos stays null.
            copy.pos = pos != null ? pos.instanceCopy() : null;
            return copy;
        }
    }
}
