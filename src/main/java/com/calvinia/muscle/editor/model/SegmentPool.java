/*
 * Single shared store of every edit, with one CopyOnWriteArrayList per body or face feature plus
 * single whole-video skin and free stretch edits. Panels add segments and use the find methods to
 * fetch a target's segment. Renderers call the get...EditInfo methods to fill a caller-owned list
 * with the edits that cover a playback time. Each list copies on write, so a renderer can iterate
 * while a panel adds or clears without a ConcurrentModificationException. The edits' own fields
 * are shared objects and are not guarded.
 */
package com.calvinia.muscle.editor.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The segments of every video edit, one list per feature, shared by the panels (which edit them)
 * and the renderers (which read the edits active at a time). Each body or face (targetIndex) has
 * one segment per feature. Skin colour and free stretch hold one edit for the whole video.
 */
public class SegmentPool {
    /**
     * Eager singleton; every caller sees the same lists.
     */
    private static final SegmentPool INSTANCE = new SegmentPool();
    /**
     * Each add or clear copies the backing array, which keeps iteration snapshots consistent while
     * edits are added.
     */
    private final List<EditSegment<BeautyBodyEditInfo>> beautyBodySegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<BeautyEditInfo>> beautySegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<BellyEditInfo>> bellySegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<BoobsEditInfo>> boobSegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<ButtsEditInfo>> buttsSegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<FaceEditInfo>> faceSegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<LegsSlimEditInfo>> legsSlimSegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<NecksEditInfo>> necksSegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<SlimEditInfo>> slimSegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<StereoEditInfo>> stereoSegments = new CopyOnWriteArrayList<>();
    private final List<EditSegment<StretchEditInfo>> stretchSegments = new CopyOnWriteArrayList<>();
    /**
     * The setters and clear swap in a fresh object, so any code that cached the old reference
     * keeps editing an object the pool no longer holds.
     */
    private SkinEditInfo skinEditInfo = new SkinEditInfo();
    private FreeStretchEditInfo freeStretchEditInfo = new FreeStretchEditInfo();

    public static SegmentPool getInstance() {
        return INSTANCE;
    }

    /**
     * The segment of list whose edit is for target, or null.
     */
    private static <T extends BaseEditInfo> EditSegment<T> find(List<EditSegment<T>> list, int target) {
        for (EditSegment<T> segment : list) {
            if (segment != null && segment.editInfo != null && segment.editInfo.targetIndex == target) {
                // Matching uses targetIndex only; the time range plays no part.
                return segment;
            }
        }
        return null;
    }

    /**
     * Fills out with the edits of the segments that cover time.
     */
    private static <T extends BaseEditInfo> void collect(List<EditSegment<T>> list, List<T> out, long time) {
        // out is cleared first so the caller's list can be reused across frames. Example: with
        // segments 0-1000 and 500-2000, time 700 puts both edits in out, in list order.
        out.clear();
        for (EditSegment<T> segment : list) {
            // contains treats an unset end as covering all times, so such segments are collected
            // at every time.
            if (segment != null && segment.editInfo != null && segment.contains(time)) {
                out.add(segment.editInfo);
            }
        }
    }

    /**
     * Returns the pool's own list, so removals through it change the pool.
     */
    public List<EditSegment<BeautyBodyEditInfo>> getBeautyBodySegmentList() {
        return beautyBodySegments;
    }

    public void addBeautyBodySegment(EditSegment<BeautyBodyEditInfo> segment) {
        // Null segments are dropped. Nothing prevents a second segment for the same target, and
        // find then returns the earlier one.
        if (segment != null) beautyBodySegments.add(segment);
    }

    public EditSegment<BeautyBodyEditInfo> findBeautyBodySegment(int target) {
        return find(beautyBodySegments, target);
    }

    /**
     * Clears out and fills it with the edits covering time; every feature below follows the same
     * pattern.
     */
    public void getBeautyBodyEditInfo(List<BeautyBodyEditInfo> out, long time) {
        collect(beautyBodySegments, out, time);
    }

    public List<EditSegment<BeautyEditInfo>> getBeautySegmentList() {
        return beautySegments;
    }

    public void addBeautyESegment(EditSegment<BeautyEditInfo> segment) {
        if (segment != null) beautySegments.add(segment);
    }

    public EditSegment<BeautyEditInfo> findBeautyESegment(int target) {
        return find(beautySegments, target);
    }

    public void getBeautyEditInfo(List<BeautyEditInfo> out, long time) {
        collect(beautySegments, out, time);
    }

    public List<EditSegment<BellyEditInfo>> getBellySegmentList() {
        return bellySegments;
    }

    public void addBellySegment(EditSegment<BellyEditInfo> segment) {
        if (segment != null) bellySegments.add(segment);
    }

    public EditSegment<BellyEditInfo> findBellySegment(int target) {
        return find(bellySegments, target);
    }

    public void getBellyEditInfo(List<BellyEditInfo> out, long time) {
        collect(bellySegments, out, time);
    }

    public List<EditSegment<BoobsEditInfo>> getBoobSegmentList() {
        return boobSegments;
    }

    public void addBoobSegment(EditSegment<BoobsEditInfo> segment) {
        if (segment != null) boobSegments.add(segment);
    }

    public EditSegment<BoobsEditInfo> findBoobSegment(int target) {
        return find(boobSegments, target);
    }

    public void getBoobEditInfo(List<BoobsEditInfo> out, long time) {
        collect(boobSegments, out, time);
    }

    public List<EditSegment<ButtsEditInfo>> getButtsSegmentList() {
        return buttsSegments;
    }

    public void addButtsSegment(EditSegment<ButtsEditInfo> segment) {
        if (segment != null) buttsSegments.add(segment);
    }

    public EditSegment<ButtsEditInfo> findButtsSegment(int target) {
        return find(buttsSegments, target);
    }

    public void getButtsEditInfo(List<ButtsEditInfo> out, long time) {
        collect(buttsSegments, out, time);
    }

    public List<EditSegment<FaceEditInfo>> getFaceSegmentList() {
        return faceSegments;
    }

    public void addFaceSegment(EditSegment<FaceEditInfo> segment) {
        if (segment != null) faceSegments.add(segment);
    }

    public EditSegment<FaceEditInfo> findFaceSegment(int target) {
        return find(faceSegments, target);
    }

    public void getFaceEditInfo(List<FaceEditInfo> out, long time) {
        collect(faceSegments, out, time);
    }

    public List<EditSegment<LegsSlimEditInfo>> getLegsSlimSegmentList() {
        return legsSlimSegments;
    }

    public void addLegLegsSlimSegment(EditSegment<LegsSlimEditInfo> segment) {
        if (segment != null) legsSlimSegments.add(segment);
    }

    public EditSegment<LegsSlimEditInfo> findLegsSlimSegment(int target) {
        return find(legsSlimSegments, target);
    }

    public void getLegsSlimEditInfo(List<LegsSlimEditInfo> out, long time) {
        collect(legsSlimSegments, out, time);
    }

    /**
     * The neck and stretch lists have no add or find method here; within this class, segments
     * reach them only through the returned list.
     */
    public List<EditSegment<NecksEditInfo>> getNecksSegmentList() {
        return necksSegments;
    }

    public void getNecksEditInfo(List<NecksEditInfo> out, long time) {
        collect(necksSegments, out, time);
    }

    public List<EditSegment<SlimEditInfo>> getSlimSegmentList() {
        return slimSegments;
    }

    public void addSlimSegment(EditSegment<SlimEditInfo> segment) {
        if (segment != null) slimSegments.add(segment);
    }

    public EditSegment<SlimEditInfo> findSlimSegment(int target) {
        return find(slimSegments, target);
    }

    public void getSlimEditInfo(List<SlimEditInfo> out, long time) {
        collect(slimSegments, out, time);
    }

    public List<EditSegment<StereoEditInfo>> getStereoSegmentList() {
        return stereoSegments;
    }

    public void addStereoESegment(EditSegment<StereoEditInfo> segment) {
        if (segment != null) stereoSegments.add(segment);
    }

    public EditSegment<StereoEditInfo> findStereoESegment(int target) {
        return find(stereoSegments, target);
    }

    public void getStereoEditInfo(List<StereoEditInfo> out, long time) {
        collect(stereoSegments, out, time);
    }

    public List<EditSegment<StretchEditInfo>> getStretchSegmentList() {
        return stretchSegments;
    }

    public void getStretchEditInfo(List<StretchEditInfo> out, long time) {
        collect(stretchSegments, out, time);
    }

    public SkinEditInfo getSkinEditInfo() {
        return skinEditInfo;
    }

    public void setSkinEditInfo(SkinEditInfo skinEditInfo) {
        // Null becomes an empty edit, so getSkinEditInfo never returns null.
        this.skinEditInfo = skinEditInfo != null ? skinEditInfo : new SkinEditInfo();
    }

    public FreeStretchEditInfo getFreeStretchEditInfo() {
        return freeStretchEditInfo;
    }

    public void setFreeStretchEditInfo(FreeStretchEditInfo freeStretchEditInfo) {
        // Null becomes a fresh edit with the full-frame band, which keeps the getter non-null.
        this.freeStretchEditInfo = freeStretchEditInfo != null ? freeStretchEditInfo : new FreeStretchEditInfo();
    }

    /**
     * Drops every edit, for a new video.
     */
    public void clear() {
        // Each list is emptied in place, so references already handed out by the list getters stay
        // valid and see the empty list.
        beautyBodySegments.clear();
        beautySegments.clear();
        bellySegments.clear();
        boobSegments.clear();
        buttsSegments.clear();
        faceSegments.clear();
        legsSlimSegments.clear();
        necksSegments.clear();
        slimSegments.clear();
        stereoSegments.clear();
        stretchSegments.clear();
        // The whole-video edits are replaced with new objects, unlike the lists, which are
        // emptied.
        skinEditInfo = new SkinEditInfo();
        freeStretchEditInfo = new FreeStretchEditInfo();
    }
}
