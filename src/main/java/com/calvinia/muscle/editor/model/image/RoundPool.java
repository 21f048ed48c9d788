/*
 * Keeps the confirmed edit rounds of the photo editor in one list per feature, behind a single
 * shared instance. Every public method forwards to four private helpers. find walks a list for the
 * round with an id, add replaces that round in place or appends it, delete removes it, and infoOf
 * returns its editInfo. The lists are copy-on-write, so a reader can loop over one while another
 * thread adds or deletes, and it sees the list as it was when the loop began. clear empties every
 * list.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.bean.RoundArmsInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The confirmed rounds of every photo feature, one list per feature, shared by the panels and
 * the effects that render them. A round is found by its id; adding a round replaces the one with
 * the same id.
 */
public class RoundPool {
    /**
     * Created when the class loads, so getInstance needs no locking and always returns this same
     * object.
     */
    private static final RoundPool INSTANCE = new RoundPool();
    /**
     * Copy-on-write lists copy their backing array on each add, set or remove. That suits few
     * writes and many reads, and their iterators work on a snapshot and never throw
     * ConcurrentModificationException.
     */
    private final List<EditRound<RoundStickerInfo>> absRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundArmsInfo>> armsRounds = new CopyOnWriteArrayList<>();
    /**
     * Abs, beard, pectorals and tattoo rounds all carry RoundStickerInfo but live in separate
     * lists, so an id looked up in one never matches a round stored in another.
     */
    private final List<EditRound<RoundStickerInfo>> beardRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundBeautyBodyInfo>> beautyBodyRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundBeautyInfo>> beautyRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundBellyInfo>> bellyRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundChestInfo>> chestRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundFaceInfo>> faceRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundFilterInfo>> filterRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundFreeStretchInfo>> freeStretchRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundHipInfo>> hipRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundLegsInfo>> legsRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundStickerInfo>> pectoralsRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundReshapeInfo>> reshapeRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundSkinInfo>> skinRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundStereoInfo>> stereoRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundStickerInfo>> tattooRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundToneInfo>> toneRounds = new CopyOnWriteArrayList<>();
    private final List<EditRound<RoundWaistInfo>> waistRounds = new CopyOnWriteArrayList<>();

    public static RoundPool getInstance() {
        return INSTANCE;
    }

    /**
     * Linear search in list order that returns the first round whose id matches. Null entries are
     * skipped, and null comes back when the list is empty or no round has the id. If an id
     * appeared twice, only the earliest entry would ever be found.
     */
    private static <T extends RoundBaseInfo> EditRound<T> find(List<EditRound<T>> list, int id) {
        for (EditRound<T> round : list) {
            if (round != null && round.id == id) return round;
        }
        return null;
    }

    /**
     * Null rounds are ignored. If a round with id 3 already sits at index 1, adding a new round
     * with id 3 puts it at index 1, which keeps the order and one entry per id. A new id goes to
     * the end.
     */
    private static <T extends RoundBaseInfo> void add(List<EditRound<T>> list, EditRound<T> round) {
        if (round == null) return;
        EditRound<T> old = find(list, round.id);
        if (old != null) {
            // set keeps the old round's position, so anything that reads rounds in list order sees
            // the replacement where the old one was.
            list.set(list.indexOf(old), round);
        } else {
            list.add(round);
        }
    }

    /**
     * Removes the first round with this id, and an unknown id leaves the list unchanged.
     */
    private static <T extends RoundBaseInfo> void delete(List<EditRound<T>> list, int id) {
        EditRound<T> old = find(list, id);
        // remove(Object) drops the first element equal to old, which is the same entry find
        // returned.
        if (old != null) list.remove(old);
    }

    /**
     * Shortcut to a round's editInfo. It returns null both when no round has the id and when the
     * round's editInfo is null, so callers can't tell the two apart.
     */
    private static <T extends RoundBaseInfo> T infoOf(List<EditRound<T>> list, int id) {
        EditRound<T> round = find(list, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Returns the live list, not a copy, so changes made through it reach every reader of the
     * pool.
     */
    public List<EditRound<RoundStickerInfo>> getAbsEditRoundList() {
        return absRounds;
    }

    /**
     * Replaces the abs round with the same id or appends it, and a null round is ignored.
     */
    public void addAbsRound(EditRound<RoundStickerInfo> round) {
        add(absRounds, round);
    }

    /**
     * Deleting an id that isn't in the list does nothing.
     */
    public void deleteAbsRound(int id) {
        delete(absRounds, id);
    }

    public EditRound<RoundStickerInfo> findAbsRound(int id) {
        return find(absRounds, id);
    }

    /**
     * Null when no abs round has this id.
     */
    public RoundStickerInfo getAbsStickerInfo(int id) {
        return infoOf(absRounds, id);
    }

    public List<EditRound<RoundArmsInfo>> getArmsEditRoundList() {
        return armsRounds;
    }

    public void addArmsRound(EditRound<RoundArmsInfo> round) {
        add(armsRounds, round);
    }

    public void deleteArmsRound(int id) {
        delete(armsRounds, id);
    }

    public EditRound<RoundArmsInfo> findArmsRound(int id) {
        return find(armsRounds, id);
    }

    /**
     * Null when no arms round has this id or its editInfo is null.
     */
    public RoundArmsInfo getRoundArmsInfo(int id) {
        return infoOf(armsRounds, id);
    }

    /**
     * Beard rounds use RoundStickerInfo like abs rounds, but in their own list with their own ids.
     */
    public List<EditRound<RoundStickerInfo>> getBeardEditRoundList() {
        return beardRounds;
    }

    public void addBeardRound(EditRound<RoundStickerInfo> round) {
        add(beardRounds, round);
    }

    public void deleteBeardRound(int id) {
        delete(beardRounds, id);
    }

    public EditRound<RoundStickerInfo> findBeardRound(int id) {
        return find(beardRounds, id);
    }

    public List<EditRound<RoundBeautyBodyInfo>> getBeautyBodyRoundList() {
        return beautyBodyRounds;
    }

    public void addBeautyBodyRound(EditRound<RoundBeautyBodyInfo> round) {
        add(beautyBodyRounds, round);
    }

    public void deleteBeautyBodyRound(int id) {
        delete(beautyBodyRounds, id);
    }

    public EditRound<RoundBeautyBodyInfo> findBeautyBodyRound(int id) {
        return find(beautyBodyRounds, id);
    }

    /**
     * Returns the stored RoundBeautyBodyInfo itself, so changes made to it change what the pool
     * holds.
     */
    public RoundBeautyBodyInfo getRoundBeautyBodyInfo(int id) {
        return infoOf(beautyBodyRounds, id);
    }

    public List<EditRound<RoundBeautyInfo>> getBeautyRoundList() {
        return beautyRounds;
    }

    public void addBeautyRound(EditRound<RoundBeautyInfo> round) {
        add(beautyRounds, round);
    }

    public void deleteBeautyRound(int id) {
        delete(beautyRounds, id);
    }

    public EditRound<RoundBeautyInfo> findBeautyRound(int id) {
        return find(beautyRounds, id);
    }

    /**
     * Like every getter here, this returns the pool's own list rather than a snapshot.
     */
    public List<EditRound<RoundBellyInfo>> getBellyRoundList() {
        return bellyRounds;
    }

    public void addBellyRound(EditRound<RoundBellyInfo> round) {
        add(bellyRounds, round);
    }

    public void deleteBellyRound(int id) {
        delete(bellyRounds, id);
    }

    public EditRound<RoundBellyInfo> findBellyRound(int id) {
        return find(bellyRounds, id);
    }

    public RoundBellyInfo getRoundBellyInfo(int id) {
        return infoOf(bellyRounds, id);
    }

    public List<EditRound<RoundChestInfo>> getChestRoundList() {
        return chestRounds;
    }

    public void addChestRound(EditRound<RoundChestInfo> round) {
        add(chestRounds, round);
    }

    public void deleteChestRound(int id) {
        delete(chestRounds, id);
    }

    public EditRound<RoundChestInfo> findChestRound(int id) {
        return find(chestRounds, id);
    }

    public RoundChestInfo getRoundChestInfo(int id) {
        return infoOf(chestRounds, id);
    }

    public List<EditRound<RoundFaceInfo>> getFaceRoundList() {
        return faceRounds;
    }

    public void addFaceRound(EditRound<RoundFaceInfo> round) {
        add(faceRounds, round);
    }

    public void deleteFaceRound(int id) {
        delete(faceRounds, id);
    }

    public EditRound<RoundFaceInfo> findFaceRound(int id) {
        return find(faceRounds, id);
    }

    /**
     * Null when no face round has this id.
     */
    public RoundFaceInfo getRoundFaceInfo(int id) {
        return infoOf(faceRounds, id);
    }

    public List<EditRound<RoundFilterInfo>> getFilterRoundList() {
        return filterRounds;
    }

    /**
     * Same rule as the other features: the id decides whether a round is replaced or appended, not
     * object identity.
     */
    public void addFilterRound(EditRound<RoundFilterInfo> round) {
        add(filterRounds, round);
    }

    public void deleteFilterRound(int id) {
        delete(filterRounds, id);
    }

    public EditRound<RoundFilterInfo> findFilterRound(int id) {
        return find(filterRounds, id);
    }

    public RoundFilterInfo getRoundFilterInfo(int id) {
        return infoOf(filterRounds, id);
    }

    public List<EditRound<RoundFreeStretchInfo>> getFreeStretchEditRoundList() {
        return freeStretchRounds;
    }

    public void addFreeStretchRound(EditRound<RoundFreeStretchInfo> round) {
        add(freeStretchRounds, round);
    }

    public void deleteFreeStretchRound(int id) {
        delete(freeStretchRounds, id);
    }

    public EditRound<RoundFreeStretchInfo> findFreeStretchRound(int id) {
        return find(freeStretchRounds, id);
    }

    /**
     * Null when no free stretch round has this id or its info is null.
     */
    public RoundFreeStretchInfo getRoundFreeStretchInfo(int id) {
        return infoOf(freeStretchRounds, id);
    }

    public List<EditRound<RoundHipInfo>> getHipRoundList() {
        return hipRounds;
    }

    public void addHipRound(EditRound<RoundHipInfo> round) {
        add(hipRounds, round);
    }

    public void deleteHipRound(int id) {
        delete(hipRounds, id);
    }

    public EditRound<RoundHipInfo> findHipRound(int id) {
        return find(hipRounds, id);
    }

    public RoundHipInfo getRoundHipInfo(int id) {
        return infoOf(hipRounds, id);
    }

    public List<EditRound<RoundLegsInfo>> getLegsRoundList() {
        return legsRounds;
    }

    public void addLegsRound(EditRound<RoundLegsInfo> round) {
        add(legsRounds, round);
    }

    public void deleteLegsRound(int id) {
        delete(legsRounds, id);
    }

    /**
     * Returns the stored round object, so editing its editInfo edits the pool's copy directly.
     */
    public EditRound<RoundLegsInfo> findLegsRound(int id) {
        return find(legsRounds, id);
    }

    public RoundLegsInfo getRoundLegsInfo(int id) {
        return infoOf(legsRounds, id);
    }

    /**
     * Pectorals rounds are RoundStickerInfo rounds kept apart from the abs, beard and tattoo
     * lists.
     */
    public List<EditRound<RoundStickerInfo>> getPectoralsEditRoundList() {
        return pectoralsRounds;
    }

    public void addPectoralsRound(EditRound<RoundStickerInfo> round) {
        add(pectoralsRounds, round);
    }

    public void deletePectoralsRound(int id) {
        delete(pectoralsRounds, id);
    }

    public EditRound<RoundStickerInfo> findPectoralsRound(int id) {
        return find(pectoralsRounds, id);
    }

    public RoundStickerInfo getPectoralsStickerInfo(int id) {
        return infoOf(pectoralsRounds, id);
    }

    public List<EditRound<RoundReshapeInfo>> getReshapeRoundList() {
        return reshapeRounds;
    }

    /**
     * A reshape round with an existing id takes the old round's place in the list.
     */
    public void addReshapeRound(EditRound<RoundReshapeInfo> round) {
        add(reshapeRounds, round);
    }

    public void deleteReshapeRound(int id) {
        delete(reshapeRounds, id);
    }

    public EditRound<RoundReshapeInfo> findReshapeRound(int id) {
        return find(reshapeRounds, id);
    }

    public List<EditRound<RoundSkinInfo>> getSkinRoundList() {
        return skinRounds;
    }

    /**
     * Appends the skin round, or swaps it in for the one with the same id.
     */
    public void addSkinRound(EditRound<RoundSkinInfo> round) {
        add(skinRounds, round);
    }

    public void deleteSkinRound(int id) {
        delete(skinRounds, id);
    }

    public EditRound<RoundSkinInfo> findSkinRound(int id) {
        return find(skinRounds, id);
    }

    public List<EditRound<RoundStereoInfo>> getStereoRoundList() {
        return stereoRounds;
    }

    public void addStereoRound(EditRound<RoundStereoInfo> round) {
        add(stereoRounds, round);
    }

    public void deleteStereoRound(int id) {
        delete(stereoRounds, id);
    }

    /**
     * Returns null when no stereo round has this id.
     */
    public EditRound<RoundStereoInfo> findStereoRound(int id) {
        return find(stereoRounds, id);
    }

    public List<EditRound<RoundStickerInfo>> getTattooEditRoundList() {
        return tattooRounds;
    }

    /**
     * Tattoo rounds are RoundStickerInfo rounds in their own list, replaced by id like the rest.
     */
    public void addTattooRound(EditRound<RoundStickerInfo> round) {
        add(tattooRounds, round);
    }

    public void deleteTattooRound(int id) {
        delete(tattooRounds, id);
    }

    public EditRound<RoundStickerInfo> findTattooRound(int id) {
        return find(tattooRounds, id);
    }

    public List<EditRound<RoundToneInfo>> getToneRoundList() {
        return toneRounds;
    }

    public void addToneRound(EditRound<RoundToneInfo> round) {
        add(toneRounds, round);
    }

    public void deleteToneRound(int id) {
        delete(toneRounds, id);
    }

    public EditRound<RoundToneInfo> findToneRound(int id) {
        return find(toneRounds, id);
    }

    /**
     * Returns the stored RoundToneInfo, whose map is concurrent, so it can be read while the same
     * map is being written.
     */
    public RoundToneInfo getRoundToneInfo(int id) {
        return infoOf(toneRounds, id);
    }

    public List<EditRound<RoundWaistInfo>> getWaistRoundList() {
        return waistRounds;
    }

    public void addWaistRound(EditRound<RoundWaistInfo> round) {
        add(waistRounds, round);
    }

    public void deleteWaistRound(int id) {
        delete(waistRounds, id);
    }

    public EditRound<RoundWaistInfo> findWaistRound(int id) {
        return find(waistRounds, id);
    }

    /**
     * Null when the waist list has no round with this id.
     */
    public RoundWaistInfo getRoundWaistInfo(int id) {
        return infoOf(waistRounds, id);
    }

    /**
     * Drops every round, for a new photo.
     */
    public void clear() {
        // Each list is emptied in turn, not all at once, so a reader running during clear may find
        // some features already empty and others not yet. Lists handed out earlier by the getters
        // are these same objects and become empty too.
        absRounds.clear();
        armsRounds.clear();
        beardRounds.clear();
        beautyBodyRounds.clear();
        beautyRounds.clear();
        bellyRounds.clear();
        chestRounds.clear();
        faceRounds.clear();
        filterRounds.clear();
        freeStretchRounds.clear();
        hipRounds.clear();
        legsRounds.clear();
        pectoralsRounds.clear();
        reshapeRounds.clear();
        skinRounds.clear();
        stereoRounds.clear();
        tattooRounds.clear();
        toneRounds.clear();
        waistRounds.clear();
    }
}
