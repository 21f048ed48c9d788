package com.calvinia.muscle.editor.model.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.model.StepStacker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The photo panels' rounds: RoundPool holds the live round of each feature by id, a panel pushes
 * FuncSteps holding instanceCopy() of it, and undo merges a step back into the pool's round.
 */
@RunWith(RobolectricTestRunner.class)
public class RoundHistoryTest {
    private final RoundPool pool = RoundPool.getInstance();

    @Before
    public void emptyPool() {
        pool.clear();
    }

    private static EditRound<RoundBellyInfo> bellyRound(int id, float auto) {
        EditRound<RoundBellyInfo> round = new EditRound<>(id);
        round.editInfo = new RoundBellyInfo(id);
        RoundBellyInfo.AutoInfo info = new RoundBellyInfo.AutoInfo(0);
        info.intensity = auto;
        round.editInfo.addAutoInfo(info);
        return round;
    }

    @Test
    public void undoGivesBackTheRoundAsItWasWhenTheStepWasPushed() {
        // As BellyPanel: pushEditStep copies the pool's round, the edit goes on, undo merges.
        pool.addBellyRound(bellyRound(7, 0.2f));
        StepStacker<FuncStep> steps = new StepStacker<>();
        steps.push(new FuncStep(23, pool.findBellyRound(7).instanceCopy(), 0));

        RoundBellyInfo live = pool.getRoundBellyInfo(7);
        live.findAutoInfo(0).intensity = 0.7f;
        RoundBellyInfo.ManualInfo manual = new RoundBellyInfo.ManualInfo();
        manual.intensity = 0.4f;
        manual.pos = new RoundBellyInfo.ManualPos(10f, 20f, 5f);
        live.addManualInfo(manual);
        steps.push(new FuncStep(23, pool.findBellyRound(7).instanceCopy(), 0));
        manual.pos.radius = 50f;

        EditRound<RoundBellyInfo> back = steps.prev().castEditRound();
        assertEquals(0.2f, back.editInfo.findAutoInfo(0).intensity, 0f);
        assertTrue(back.editInfo.getManualInfos().isEmpty());
        live.updateAutoInfos(back.editInfo.autoInfos);
        live.updateManualInfos(back.editInfo.manualInfos);
        assertEquals(0.2f, pool.getRoundBellyInfo(7).findAutoInfo(0).intensity, 0f);
        assertTrue(pool.getRoundBellyInfo(7).getManualInfos().isEmpty());

        // Editing the merged round leaves the step alone; redo still has the second state.
        live.findAutoInfo(0).intensity = 1f;
        assertEquals(0.2f, back.editInfo.findAutoInfo(0).intensity, 0f);
        RoundBellyInfo redone = steps.next().<RoundBellyInfo>castEditRound().editInfo;
        assertEquals(0.7f, redone.findAutoInfo(0).intensity, 0f);
        assertEquals(5f, redone.findLastManualInfo().pos.radius, 0f);
    }

    @Test
    public void addingARoundReplacesTheOneWithTheSameIdInPlace() {
        EditRound<RoundBellyInfo> first = bellyRound(1, 0.1f), other = bellyRound(2, 0.2f);
        EditRound<RoundBellyInfo> again = bellyRound(1, 0.3f);
        pool.addBellyRound(first);
        pool.addBellyRound(other);
        pool.addBellyRound(again);
        assertEquals(2, pool.getBellyRoundList().size());
        assertSame(again, pool.getBellyRoundList().get(0));
        assertSame(again, pool.findBellyRound(1));
        assertSame(again.editInfo, pool.getRoundBellyInfo(1));

        // Undo of a confirmed round (undoRoundStep) deletes it by id; effects then find nothing.
        pool.deleteBellyRound(1);
        assertNull(pool.findBellyRound(1));
        assertNull(pool.getRoundBellyInfo(1));
        assertSame(other, pool.findBellyRound(2));
    }

    @Test
    public void clearDropsTheRoundsOfEveryFeature() {
        pool.addBellyRound(bellyRound(1, 0.1f));
        EditRound<RoundStickerInfo> abs = new EditRound<>(3);
        abs.editInfo = new RoundStickerInfo(3);
        pool.addAbsRound(abs);
        pool.clear();
        assertTrue(pool.getBellyRoundList().isEmpty());
        assertNull(pool.getAbsStickerInfo(3));
    }

    @Test
    public void stickerAndStretchCopiesShareNothingWithTheLiveRound() {
        RoundStickerInfo stickers = new RoundStickerInfo(4);
        RoundStickerInfo.StickerItemInfo item = new RoundStickerInfo.StickerItemInfo(9);
        item.matrixValues = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        item.stickerBean = new StickerBean();
        item.stickerBean.imageName = "a";
        stickers.stickerItemInfos.add(item);
        RoundStickerInfo stickerCopy = stickers.instanceCopy();
        item.matrixValues[0] = 2f;
        item.stickerBean.imageName = "b";
        stickers.deleteStickerItemInfo(9);
        assertEquals(1f, stickerCopy.getStickerItemInfo(9).matrixValues[0], 0f);
        assertEquals("a", stickerCopy.getStickerItemInfo(9).stickerBean.imageName);

        RoundFreeStretchInfo stretch = new RoundFreeStretchInfo(5);
        RoundFreeStretchInfo.ItemInfo band = new RoundFreeStretchInfo.ItemInfo(5);
        band.updateManualCircles(Collections.singletonList(new PointF(0.5f, 0.5f)), Collections.singletonList(0.1f));
        band.matrix.matrix.setScale(1f, 1.2f);
        stretch.addItemInfo(band);
        RoundFreeStretchInfo stretchCopy = stretch.instanceCopy();
        band.matrix.matrix.setScale(1f, 2f);
        band.updateManualCircles(null, null);
        RoundFreeStretchInfo.ItemInfo copied = stretchCopy.findLastItemInfo();
        assertNotSame(band, copied);
        assertEquals(1.2f, copied.matrix.getMatrixScale()[1], 1e-6f);
        List<Float> radii = new ArrayList<>();
        copied.getManualProtect(radii, new ArrayList<>());
        assertEquals(Collections.singletonList(0.1f), radii);
    }
}
