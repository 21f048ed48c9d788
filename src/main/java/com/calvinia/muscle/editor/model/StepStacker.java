/*
 * Undo history that keeps steps in insertion order, with one index marking the current step.
 * Pushing after an undo discards the redo branch, and prev and next move the index. The editType
 * lookups scan backwards from the index and match only EditStep instances, returning null for
 * histories of other types.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An undo/redo history: a list of steps and a pointer to the current one (-1 before the first).
 * push drops the steps after the pointer; prev and next move the pointer and return the step it
 * lands on (null when it moves before the first).
 */
public class StepStacker<T> {
    private final List<T> steps = new ArrayList<>();
    private int pointer = -1;

    public void push(T step) {
        // Example: steps A B C with pointer 0 after two undos; pushing D removes B and C, leaving
        // A D with pointer 1.
        if (pointer < steps.size() - 1) {
            steps.subList(pointer + 1, steps.size()).clear();
        }
        steps.add(step);
        pointer = steps.size() - 1;
    }

    /**
     * Moves back one step and returns the step now current, or null when the pointer reaches -1
     * (and when it already was there).
     */
    public T prev() {
        if (pointer < 0) return null;
        // Example: at pointer 0, prev moves to -1 and returns null, which stands for the state
        // before any step.
        pointer--;
        return pointer >= 0 ? steps.get(pointer) : null;
    }

    /**
     * Moves forward one step and returns it, or null when there is no later step.
     */
    public T next() {
        if (pointer >= steps.size() - 1) return null;
        pointer++;
        return steps.get(pointer);
    }

    public T peekCurrent() {
        return pointer >= 0 && pointer < steps.size() ? steps.get(pointer) : null;
    }

    public T getCurrent() {
        return peekCurrent();
    }

    /**
     * The latest step of editType at or before the pointer; only for histories of EditStep.
     */
    public T peekCurrent(int editType) {
        return findBefore(pointer, editType);
    }

    /**
     * The latest step of editType before the current one.
     */
    public T peekPrev(int editType) {
        return findBefore(pointer - 1, editType);
    }

    private T findBefore(int from, int editType) {
        // The min keeps the start within the list; a negative start skips the loop and returns
        // null.
        for (int i = Math.min(from, steps.size() - 1); i >= 0; i--) {
            T step = steps.get(i);
            if (step instanceof EditStep && ((EditStep) step).editType == editType) return step;
        }
        return null;
    }

    /**
     * True when an earlier step exists to go back to.
     */
    public boolean hasPrev() {
        // At pointer 0 this returns false, although prev would still move to -1 and return null.
        return pointer > 0;
    }

    public boolean hasNext() {
        return pointer < steps.size() - 1;
    }

    /**
     * True while the pointer is on a step, that is while there is something to undo.
     */
    public boolean hasCurrent() {
        return pointer >= 0 && pointer < steps.size();
    }

    public boolean empty() {
        return steps.isEmpty();
    }

    public int size() {
        return steps.size();
    }

    public int currentPointer() {
        return pointer;
    }

    public void movePointer(int pointer) {
        // Example: 7 on a history of 3 steps becomes 2, and any value on an empty history becomes
        // -1.
        this.pointer = Math.max(-1, Math.min(pointer, steps.size() - 1));
    }

    public List<T> getStepList() {
        return steps;
    }

    /**
     * Removes the steps from index from to the end.
     */
    public void removeSubList(int from) {
        removeSubList(from, steps.size());
    }

    /**
     * Removes the steps in [from, to); the pointer keeps its step, or moves to the step before the
     * removed range when its step was removed.
     */
    public void removeSubList(int from, int to) {
        from = Math.max(0, from);
        to = Math.min(to, steps.size());
        if (from >= to) return;
        steps.subList(from, to).clear();
        // Example: with 6 steps and pointer 4, removing [1, 3) moves the pointer down 2 to index
        // 2; with pointer 2 instead, it drops to 0, the step before the range.
        if (pointer >= to) {
            pointer -= to - from;
        } else if (pointer >= from) {
            pointer = from - 1;
        }
    }

    public void clear() {
        steps.clear();
        pointer = -1;
    }
}
