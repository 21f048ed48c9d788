/*
 * Holds detector outputs (face, body and extra face float arrays), portraits and per-face acne
 * info in concurrent maps keyed by an int id, all in one process-wide instance. Setters store a
 * value, or remove it when given null. Getters look up the id first; when nothing is stored there,
 * they fall back to the id last passed to the matching apply method for face, body, extra face or
 * portrait data. clear empties every map and resets every fallback to -1, so results kept for one
 * image never answer for the next.
 */
package com.calvinia.muscle.editor.bitmap.detect;

import com.calvinia.muscle.editor.bean.AcneInfo;
import com.calvinia.muscle.editor.bean.Portrait;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detection results of the edited image, kept per result id (the edit round id).
 * Face data is [count, then per face 4 rect values and 106 x/y landmark pairs], body data is
 * [count, then per body 17 x/y key points]; both are in the detector's -1..1 space.
 * applyXxxLevel makes the result of one id the fallback for ids that have no result of that kind.
 */
public class FaceDataManager {

    /**
     * Created eagerly; the constructor is private, so every caller shares these same maps.
     */
    private static final FaceDataManager INSTANCE = new FaceDataManager();

    /**
     * Indices into data and applied, which both keep this order.
     */
    private static final int FACE = 0, BODY = 1, FACE_EXTRA = 2;

    /**
     * Java does not allow creating a generic array, hence the raw array and the suppression; each
     * slot maps ids to one kind's arrays.
     */
    @SuppressWarnings("unchecked")
    private final Map<Integer, float[]>[] data = new Map[]{
            new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>()};
    /**
     * Fallback id per kind, indexed by FACE, BODY and FACE_EXTRA; -1 means no fallback.
     */
    private final int[] applied = {-1, -1, -1};
    private final Map<Integer, Portrait> portraits = new ConcurrentHashMap<>();
    private int appliedPortrait = -1;
    private final Map<Integer, Map<Integer, AcneInfo>> acneInfos = new ConcurrentHashMap<>();
    private int appliedAcne = -1;
    private int appliedMole = -1;

    public static FaceDataManager getInstance() {
        return INSTANCE;
    }

    private FaceDataManager() {
    }

    /**
     * The exact id always wins and only a miss consults the fallback. Example: face data is stored
     * for id 3 only and applyFaceLevel(3) has run, so get(FACE, 5) returns id 3's array; before
     * that call it returns null. The stored array itself is returned, so writing into it changes
     * it for every reader.
     */
    private float[] get(int kind, int id) {
        float[] values = data[kind].get(id);
        if (values == null && applied[kind] != -1) {
            values = data[kind].get(applied[kind]);
        }
        return values;
    }

    /**
     * Null removes the entry instead of storing it, because ConcurrentHashMap refuses null values.
     */
    private void put(int kind, int id, float[] values) {
        if (values == null) {
            data[kind].remove(id);
        } else {
            data[kind].put(id, values);
        }
    }

    public void setFaceData(int id, float[] faceData) {
        put(FACE, id, faceData);
    }

    public void setBodyData(int id, float[] bodyData) {
        put(BODY, id, bodyData);
    }

    public void setFaceExtraData(int id, float[] extraData) {
        put(FACE_EXTRA, id, extraData);
    }

    /**
     * Same null-removes rule as put, for the same ConcurrentHashMap reason.
     */
    public void setPortrait(int id, Portrait portrait) {
        if (portrait == null) {
            portraits.remove(id);
        } else {
            portraits.put(id, portrait);
        }
    }

    /**
     * The inner map is created on the first face of an id. acneInfo must not be null, since the
     * inner ConcurrentHashMap refuses null values.
     */
    public void setAcneInfo(int id, int faceIndex, AcneInfo acneInfo) {
        Map<Integer, AcneInfo> faces = acneInfos.get(id);
        if (faces == null) {
            faces = new ConcurrentHashMap<>();
            acneInfos.put(id, faces);
        }
        faces.put(faceIndex, acneInfo);
    }

    // face results: [count, rect(4) + landmarks(212) per face]

    public float[] getFaceData(int id) {
        // All seven face getters return the same array through get, so they share its fallback and
        // the layout noted above.
        return get(FACE, id);
    }

    public float[] getFacePoints(int id) {
        return get(FACE, id);
    }

    public float[] getFaceScales(int id) {
        return get(FACE, id);
    }

    public float[] getFaceRects(int id) {
        return get(FACE, id);
    }

    public float[] getFaceInfo(int id) {
        return get(FACE, id);
    }

    public float[] getFaceResult(int id) {
        return get(FACE, id);
    }

    public float[] getLandmarks(int id) {
        return get(FACE, id);
    }

    // body results: [count, 34 key point values per body]

    public float[] getBodyData(int id) {
        // All five body getters return the same body array, with the same fallback rule.
        return get(BODY, id);
    }

    public float[] getData(int id) {
        return get(BODY, id);
    }

    public float[] getDetectData(int id) {
        return get(BODY, id);
    }

    public float[] getPosePoints(int id) {
        return get(BODY, id);
    }

    public float[] getRatios(int id) {
        return get(BODY, id);
    }

    /**
     * Same lookup-then-fallback rule as get, using the portrait fallback id.
     */
    public Portrait getPortrait(int id) {
        Portrait portrait = portraits.get(id);
        if (portrait == null && appliedPortrait != -1) {
            portrait = portraits.get(appliedPortrait);
        }
        return portrait;
    }

    /**
     * A later call replaces the fallback; passing -1 turns it off for that kind.
     */
    public void applyFaceLevel(int id) {
        applied[FACE] = id;
    }

    public void applyBodyLevel(int id) {
        applied[BODY] = id;
    }

    public void applyFaceExtraLevel(int id) {
        applied[FACE_EXTRA] = id;
    }

    public void applyPortraitLevel(int id) {
        appliedPortrait = id;
    }

    public void applyAcneLevel(int id) {
        appliedAcne = id;
    }

    public void applyMoleLevel(int id) {
        appliedMole = id;
    }

    /**
     * Every map is emptied and every fallback reset together, so no getter can return data from
     * before the clear.
     */
    public void clear() {
        for (Map<Integer, float[]> map : data) {
            map.clear();
        }
        applied[FACE] = applied[BODY] = applied[FACE_EXTRA] = -1;
        portraits.clear();
        acneInfos.clear();
        appliedPortrait = appliedAcne = appliedMole = -1;
    }
}
