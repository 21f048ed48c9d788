/*
 * Keeps a body's manual slim areas in a list whose last entry is the active one. The constructor
 * and getLastManualSlimInfo make sure the list is never empty when read, and subclasses create new
 * areas through newManualSlimInfo.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A slim edit of one body with manual areas, the last of which is the one being edited; M is the
 * area type of the edit.
 */
public abstract class SlimAreasEditInfo<M extends SlimArea<M>> extends BaseEditInfo {
    public List<M> manualInfos = new ArrayList<>();

    protected SlimAreasEditInfo() {
        // This runs before the subclass's field initializers, so an override of newManualSlimInfo
        // must not rely on subclass fields.
        manualInfos.add(newManualSlimInfo());
    }

    /**
     * A new, unset area.
     */
    protected abstract M newManualSlimInfo();

    public M getLastManualSlimInfo() {
        if (manualInfos.isEmpty()) manualInfos.add(newManualSlimInfo());
        return manualInfos.get(manualInfos.size() - 1);
    }

    public M createNewManualSlimInfo() {
        M info = newManualSlimInfo();
        manualInfos.add(info);
        return info;
    }

    public boolean lastManualSlimAdjusted() {
        return getLastManualSlimInfo().adjusted();
    }

    public boolean usedManualSlim() {
        for (M info : manualInfos) {
            if (info.adjusted()) return true;
        }
        return false;
    }

    /**
     * Gives copy (a new edit of the same kind) the body and copies of the areas.
     */
    protected <T extends SlimAreasEditInfo<M>> T copyAreasTo(T copy) {
        copy.targetIndex = targetIndex;
        // Removes the default area that the copy's constructor added, so the copy ends with
        // exactly as many areas as the original.
        copy.manualInfos.clear();
        for (M info : manualInfos) copy.manualInfos.add(info.instanceCopy());
        return copy;
    }
}
