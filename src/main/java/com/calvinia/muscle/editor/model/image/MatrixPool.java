/*
 * Keeps one shared, ordered list of picture transforms behind a singleton, with every method
 * synchronized on the pool. Readers get new lists, but the transforms inside them are the pool's
 * own objects; addMatrices stores copies instead.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture transforms of all confirmed edits, in the order they were made.
 */
public class MatrixPool {
    private static final MatrixPool INSTANCE = new MatrixPool();
    private final List<RoundBaseInfo.EditMatrix> matrices = new ArrayList<>();

    public static MatrixPool getInstance() {
        return INSTANCE;
    }

    public synchronized List<RoundBaseInfo.EditMatrix> getMatrixList() {
        return new ArrayList<>(matrices);
    }

    /**
     * The transforms made before the one with this id.
     */
    public synchronized List<RoundBaseInfo.EditMatrix> getMatrixList(int id) {
        List<RoundBaseInfo.EditMatrix> list = new ArrayList<>();
        for (RoundBaseInfo.EditMatrix m : matrices) {
            // Filters by a strict id comparison and keeps the pool's order: with ids 3, 7 and 9,
            // asking for 7 gives only the transform with id 3.
            if (m.id < id) list.add(m);
        }
        return list;
    }

    public synchronized RoundBaseInfo.EditMatrix getMatrixById(int id) {
        for (RoundBaseInfo.EditMatrix m : matrices) {
            // Returns the first match, or null when no entry has the id.
            if (m.id == id) return m;
        }
        return null;
    }

    public synchronized void addMatrix(RoundBaseInfo.EditMatrix matrix) {
        // EditMatrix does not override equals, so contains checks identity: a different object
        // that carries an id already in the pool is still added.
        if (matrix != null && !matrices.contains(matrix)) matrices.add(matrix);
    }

    /**
     * Adds copies of the transforms (those a step recorded), so later changes in the pool leave
     * the step as it was.
     */
    public synchronized void addMatrices(List<RoundBaseInfo.EditMatrix> list) {
        if (list == null) return;
        for (RoundBaseInfo.EditMatrix m : list) addMatrix(m.instanceCopy());
    }

    /**
     * Removes the entries with the ids of the given transforms.
     */
    public synchronized void removeMatrices(List<RoundBaseInfo.EditMatrix> list) {
        if (list == null) return;
        for (RoundBaseInfo.EditMatrix m : list) {
            RoundBaseInfo.EditMatrix found = getMatrixById(m.id);
            // Each given id removes at most one entry, the first one with that id.
            if (found != null) matrices.remove(found);
        }
    }

    public synchronized void removeMatricesByRound(int roundId) {
        matrices.removeIf(m -> m.roundId == roundId);
    }

    public synchronized void clear() {
        matrices.clear();
    }
}
