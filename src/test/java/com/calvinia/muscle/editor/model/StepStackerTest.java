/*
 * Exercises StepStacker as a history with a pointer. push places a step after the pointer and
 * drops any steps beyond it, prev and next move the pointer and return the step at its new place
 * (or null), and the peek methods read steps without moving it. The typed lookups search back from
 * the pointer for the latest step of an edit type.
 */
package com.calvinia.muscle.editor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The undo/redo history as the video panels and EditActivity drive it: a panel pushes the
 * activity's step as its base, then one step per change, and enables undo/redo with
 * hasPrev()/hasNext(); EditActivity looks steps up by edit type.
 */
public class StepStackerTest {

    @Test
    public void undoAndRedoWalkThePanelHistoryButNeverPastItsBase() {
        StepStacker<EditStep> steps = new StepStacker<>();
        EditStep base = new EditStep(23), a = new EditStep(23), b = new EditStep(23);
        steps.push(base);
        steps.push(a);
        steps.push(b);
        assertTrue(steps.hasPrev());
        assertFalse(steps.hasNext());
        // prev from the base returns the base itself. hasPrev is then false at the base, which is
        // how a panel keeps undo off its starting step.
        assertSame(a, steps.prev());
        assertSame(base, steps.prev());
        assertFalse(steps.hasPrev());
        assertTrue(steps.hasNext());
        assertSame(a, steps.next());
        assertSame(b, steps.next());
        // next at the end returns null and leaves the pointer on the last step, which peekCurrent
        // confirms.
        assertNull(steps.next());
        assertSame(b, steps.peekCurrent());
    }

    @Test
    public void pushAfterUndoDropsTheRedoBranch() {
        StepStacker<EditStep> steps = new StepStacker<>();
        EditStep a = new EditStep(1), b = new EditStep(1), c = new EditStep(1), d = new EditStep(1);
        steps.push(a);
        steps.push(b);
        steps.push(c);
        steps.prev();
        steps.prev();
        // After two undos the pointer is on a. Pushing d discards b and c, leaving [a, d], so redo
        // has nothing.
        steps.push(d);
        assertFalse(steps.hasNext());
        assertNull(steps.next());
        assertEquals(2, steps.size());
        assertSame(a, steps.prev());
    }

    @Test
    public void undoOfTheFirstStepGoesBackToNoStep() {
        // The photo editor's shared history has no base step: undoing its first step hands the
        // panel a null previous step (the original picture) and leaves nothing to undo.
        StepStacker<EditStep> steps = new StepStacker<>();
        EditStep a = new EditStep(1);
        steps.push(a);
        assertTrue(steps.hasCurrent());
        // Undo of the only step moves the pointer before it and returns null. A further prev stays
        // there, and next brings back the same step.
        assertNull(steps.prev());
        assertFalse(steps.hasCurrent());
        assertNull(steps.prev());
        assertSame(a, steps.next());
    }

    @Test
    public void clearForgetsEveryStep() {
        StepStacker<EditStep> steps = new StepStacker<>();
        steps.push(new EditStep(1));
        steps.push(new EditStep(1));
        steps.clear();
        // After clear, every query gives null or false, as for a stacker that never had a push.
        assertTrue(steps.empty());
        assertNull(steps.peekCurrent());
        assertNull(steps.prev());
        assertNull(steps.next());
        assertFalse(steps.hasPrev() || steps.hasNext() || steps.hasCurrent());
    }

    @Test
    public void stepsAreLookedUpByEditTypeUpToThePointer() {
        // EditActivity.peekStep(type) and, on undo, the previous step of the current one's type.
        StepStacker<EditStep> steps = new StepStacker<>();
        EditStep belly1 = new EditStep(23), face = new EditStep(5), belly2 = new EditStep(23);
        steps.push(belly1);
        steps.push(face);
        steps.push(belly2);
        // peekCurrent(type) finds the latest step of that type at or before the pointer, and
        // peekPrev(type) the latest one strictly before it. Here that gives belly2 and belly1 for
        // 23, and face for 5.
        assertSame(belly2, steps.peekCurrent(23));
        assertSame(belly1, steps.peekPrev(23));
        assertSame(face, steps.peekPrev(5));
        steps.prev();
        // With the pointer on face, belly1 is the current belly step, and nothing of type 5 lies
        // before the pointer.
        assertSame(belly1, steps.peekCurrent(23));
        assertNull(steps.peekPrev(5));
    }

    @Test
    public void aPushedSegmentStepKeepsWhatItRecorded() {
        // BellyPanel.pushStep stores instanceCopy(true) of the pool's segments; editing on after
        // the push must not reach the stored step, so undo gives the recorded value back.
        EditSegment<BellyEditInfo> live = new EditSegment<>();
        live.editInfo = new BellyEditInfo();
        live.editInfo.intensity = 0.3f;
        live.editInfo.getLastManualBellyInfo().radius = 0.1f;
        List<EditSegment<BellyEditInfo>> copies = new ArrayList<>();
        // instanceCopy(true) copies the segment together with its edit info, so the pushed step
        // holds values of its own.
        copies.add(live.instanceCopy(true));
        StepStacker<SegmentStep<BellyEditInfo>> steps = new StepStacker<>();
        steps.push(new SegmentStep<>(23, 23, copies, 0));

        live.editInfo.intensity = 0.9f;
        live.editInfo.getLastManualBellyInfo().radius = 0.5f;
        live.editInfo.manualBellyInfos.add(new BellyEditInfo.ManualBellyInfo());

        // The stored copy keeps intensity 0.3, radius 0.1 and a single manual entry, although the
        // live segment changed all three after the push.
        BellyEditInfo stored = steps.peekCurrent().segments.get(0).editInfo;
        assertEquals(0.3f, stored.intensity, 0f);
        assertEquals(1, stored.manualBellyInfos.size());
        assertEquals(0.1f, stored.getLastManualBellyInfo().radius, 0f);
    }
}
