/*
 * Keeps, for one media path, a grid of thumbnail slots aligned to a power-of-two multiple of 1000
 * time values, and fills it from a shared thumbnail pool, key-frame extraction and accurate
 * extraction before posting slot lists to a ThumbListener through the host. update validates the
 * range, stores it in rangeAndGap, cancels the previous pending future and submits a
 * ThumbUpdateTask to the host executor. AlignThumbRange.updateRangeAndGap reshapes the grid,
 * keeping slots that still fit the new range and gap, then doReuseExtractAndNotify picks an
 * extractor and runs the key and accurate passes. Extraction callbacks fill grid slots and the
 * sorted extracted map, and a stopped flag guarded by lock lets the extraction stages abort with
 * AbandonedException.
 */
package app.thumb;

import android.util.Log;

import app.thumb.extract.ThumbExtractor;
import app.thumb.pool.ThumbPool;
import app.util.bitmap.BitmapUtil;
import app.util.Equality;

import androidx.core.util.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ThumbClient {

    /**
     * Shared counter across all clients; each constructor call takes the current value as its
     * serial and advances it by one.
     */
    private static int nextId = 0;

    /**
     * Per-instance number used in the log tag and in extraction log lines to tell clients apart.
     */
    final int serial = nextId++;
    private final String tag = "ThumbClient " + serial;

    final ThumbManager host;
    final Object path;
    /**
     * Extractor factories tried in list order by doReuseExtractAndNotify; the first one whose init
     * accepts thumbArea is used for the whole pass.
     */
    final List<Supplier<ThumbExtractor>> extractors;
    /**
     * Size key passed to extractor init and used with path for every pool find and create, so
     * pooled thumbs are only shared between requests with the same area.
     */
    final int thumbArea;

    // update时间范围及其之间的空隙
    final RangeAndGap rangeAndGap = new RangeAndGap();

    final AlignThumbRange alignThumbRange;

    /**
     * Zero-length array used only as a monitor for reading stopped, both in checkNotBraked and in
     * BaseCallback.isCancelled.
     */
    final int[] lock = new int[0];
    boolean paused = false;
    /**
     * When true, checkNotBraked throws AbandonedException and the callbacks report cancellation to
     * the extractor, so a running update stops at its next check.
     */
    boolean stopped = false;

    /**
     * Future of the last submitted update task; replaced on each update and cleared by
     * cancelPending.
     */
    Future pending;
    /**
     * Set by abandon; after that every public call that goes through checkAlive throws
     * IllegalStateException.
     */
    private boolean abandoned;
    private ThumbListener listener;

    private void checkNotAbandoned() {
        if (abandoned) {
            throw new IllegalStateException(tag + " has been abandoned.");
        }
    }

    /**
     * Precondition for public calls: the client must not be abandoned and the host must pass its
     * own checkState.
     */
    private void checkAlive() {
        checkNotAbandoned();
        host.checkState();
    }

    ThumbClient(ThumbManager host, Object path, List<Supplier<ThumbExtractor>> extractors, int thumbArea) {
        this.host = host;
        this.path = path;
        this.extractors = extractors;
        this.thumbArea = thumbArea;
        this.alignThumbRange = new AlignThumbRange();
    }

    void abandon() {
        abandoned = true;
    }


    public Object getPath() {
        return path;
    }

    public ThumbListener getListener() {
        return listener;
    }

    /**
     * Equality uses path, thumbArea and the current rangeAndGap, so two clients compare equal only
     * while their last update ranges also match; the hash follows the same three values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ThumbClient.class != o.getClass()) return false;
        ThumbClient that = (ThumbClient) o;
        return thumbArea == that.thumbArea &&
                Equality.deepEquals(path, that.path) &&
                Equality.deepEquals(rangeAndGap, that.rangeAndGap);
    }

    @Override
    public int hashCode() {
        return Equality.hash(path, thumbArea, rangeAndGap);
    }

    @Override
    public String toString() {
        return "ThumbClient{" +
                "path='" + path + '\'' +
                ", thumbArea=" +
                thumbArea +
                ", rangeAndGap=" +
                rangeAndGap +
                '}';
    }

    /**
     * Counts grid cells from s rounded down to g up to e. Example: s=1500, e=5000, g=2000 gives
     * alignDown 0 and ceil(5000/2000)=3; s equal to e gives 0.
     */
    private static int countExpectedThumbs(long s, long e, long g) {
        if (e == s) return 0;
        int alignThumbCnt = (int) Math.ceil((e - alignDown(s, g)) * 1.0 / g);
        if (Debug.enabled)
            Log.e("ThumbClient", "calcExpectedThumbCnt: " + s + " " + e + " " + g + " " + alignThumbCnt);
        return alignThumbCnt;
    }

    /**
     * Integer division truncates, so for the non-negative times used here this rounds down:
     * alignDown(2500, 1000) is 2000.
     */
    private static long alignDown(long x, long factor) {
        return (x / factor) * factor;
    }

    public void setListener(ThumbListener listener) {
        checkAlive();
        this.listener = listener;
    }

    /**
     * Uses g as the expected extraction gap and priority 0 through the overload chain.
     */
    public void update(long s, long e, long g) {
        update(s, e, g, g);
    }

    public void update(long s, long e, long g, long expectExtractGap) {
        update(s, e, g, expectExtractGap, 0);
    }

    /**
     * Rejects an empty-inverted range or non-positive gaps before any state changes, then replaces
     * any running update with a new task for this range.
     */
    public void update(long s, long e, long g, long expectExtractGap, int priority) {
        checkAlive();
        if (Debug.enabled)
            Log.e(tag, "update() called with: s = [" + s + "], e = [" + e + "], g = [" + g + "], expectExtractGap = [" + expectExtractGap + "], priority = [" + priority + "]");
        if (e < s || g <= 0 || expectExtractGap <= 0) {
            throw new IllegalArgumentException("s->" + s + " e->" + e + " g->" + g + " eg->" + expectExtractGap);
        }
        // The range is recorded before the task is submitted, so equals, hashCode and toString
        // reflect the newest request even while the previous task is still being cancelled.
        rangeAndGap.set(s, e, g);
        cancelPending();
        ThumbTasks.ThumbUpdateTask updateTask = new ThumbTasks.ThumbUpdateTask(this, s, e, g, expectExtractGap, priority);
        pending = host.executor.submit(updateTask);
    }

    /**
     * Reads the field once into a local so the null check and cancel act on the same future;
     * cancel(true) also interrupts a running task, which the extraction code notices through its
     * stop checks.
     */
    void cancelPending() {
        host.checkState();
        Future pending = this.pending;
        if (pending != null) {
            pending.cancel(true);
            this.pending = null;
        }
    }

    /**
     * Hands the client back to the host for removal after checking it is still usable.
     */
    public void release() {
        checkAlive();
        host.remove(this);
    }

    /**
     * Rounds up to the next multiple unless already aligned. Example: alignUp(2500, 1000) is
     * alignDown(3500, 1000) = 3000, while alignUp(3000, 1000) stays 3000.
     */
    private static long alignUp(long x, long factor) {
        if (x % factor != 0) {
            return alignDown(x + factor, factor);
        }
        return x;
    }

    /**
     * Called between extraction steps; the hint becomes the exception message so logs show which
     * stage was interrupted.
     */
    void checkNotBraked(String hint) {
        synchronized (lock) {
            if (stopped) throw new AbandonedException(hint);
        }
    }

    /**
     * Unchecked exception used only to unwind an update in progress once stopped is set.
     */
    static final class AbandonedException extends RuntimeException {
        public AbandonedException(String message) {
            super(message);
        }
    }

    /**
     * Holds the aligned grid for the current request: alignThumbs covers [alignStart, alignEnd) in
     * cells of alignGap, alignThumbCnt counts filled cells, and extracted holds key-frame slots by
     * frame time outside the grid.
     */
    class AlignThumbRange {
        long alignStart = 0;
        long alignEnd = 0;
        /**
         * Starts at floorPow2GapShifted of one second in microseconds, which is 1,024,000, with
         * start and end both 0, so the grid begins empty and the invariants already hold.
         */
        long alignGap = floorPow2GapShifted(TimeUnit.SECONDS.toMicros(1));
        /**
         * Set by tryCollectAndNotify and cleared when a pass needs no accurate extraction; a later
         * accurate pass then posts what is already collected instead of running another key pass.
         */
        boolean fullExtractPending;

        /**
         * One slot per grid cell in time order; during updateRangeAndGap entries are temporarily
         * set to null and then removed.
         */
        final List<ThumbSlot> alignThumbs = new LinkedList<>();
        /**
         * Number of filled slots in alignThumbs; incremented on every fill and decremented when a
         * slot's thumb is released, so it equals alignThumbs.size() only when the grid is
         * complete.
         */
        int alignThumbCnt = 0;

        private final KeyFrameCallback keyCallback = new KeyFrameCallback();
        private final FrameCallback frameCallback = new FrameCallback();

        /**
         * Key-frame slots keyed by frame time, kept apart from the grid; notifyFromExtracted and
         * estimateGap read it in key order.
         */
        final TreeMap<Long, ThumbSlot> extracted = new TreeMap<>();

        AlignThumbRange() {
        }

        /**
         * Checked through Debug.check: the gap is a power-of-two multiple of 1000, both ends sit
         * on that gap and the slot count equals (alignEnd - alignStart) / alignGap.
         */
        private void verifyInvariants() {
            Debug.check(() -> alignEnd >= alignStart && alignStart >= 0);
            Debug.check(() -> floorPow2Gap(alignGap) == alignGap);
            Debug.check(() -> alignDown(alignStart, alignGap) == alignStart);
            Debug.check(() -> alignUp(alignEnd, alignGap) == alignEnd);
            Debug.check(() -> (alignEnd - alignStart) % alignGap == 0);
            Debug.check(() -> alignThumbs.size() == (alignEnd - alignStart) / alignGap);
        }

        @Override
        public String toString() {
            return "AlignThumbRange{" +
                    "alignStart=" + alignStart +
                    ", alignEnd=" + alignEnd +
                    ", alignGap=" + alignGap +
                    ", alignThumbs=" + alignThumbs +
                    ", alignThumbCnt=" + alignThumbCnt +
                    '}';
        }

        /**
         * Rebuilds the grid from scratch: releases every held thumb, clears both collections and
         * creates empty slots. Example: alignStart 0, alignEnd 6000, alignGap 2000 gives slots at
         * 0, 2000 and 4000.
         */
        private void reallocThumbArray() {
            long startTime = System.currentTimeMillis();
            recycleAll();
            Debug.check(() -> (alignEnd - alignStart) % alignGap == 0);
            alignThumbs.clear();
            extracted.clear();
            int alignThumbCnt = ThumbClient.countExpectedThumbs(alignStart, alignEnd, alignGap);
            for (int i = 0; i < alignThumbCnt; i++) {
                alignThumbs.add(new ThumbSlot(alignStart + i * alignGap, alignGap));
            }

            if (Debug.enabled)
                Log.e(tag, "reallocThumbArray: cost: " + (System.currentTimeMillis() - startTime));
        }

        /**
         * Releases each filled grid slot and every extracted slot once, then resets the filled
         * count; synchronized on the same monitor as updateRangeAndGap.
         */
        synchronized void recycleAll() {
            for (ThumbSlot slot : alignThumbs) {
                if (slot.isFilled()) {
                    slot.thumb.release();
                }
            }
            alignThumbCnt = 0;
            for (Map.Entry<Long, ThumbSlot> slot : extracted.entrySet()) {
                slot.getValue().thumb.release();
            }
            extracted.clear();
        }

        /**
         * Moves the grid to a new range and gap, reusing filled slots where the old and new ranges
         * overlap, then runs the extraction and notification pass; negative starts are rejected
         * here as well.
         */
        synchronized void updateRangeAndGap(long s, long e, long g, long expectExtractedGap) {
            if (s < 0 || e < s || g <= 0 || expectExtractedGap <= 0) {
                throw new IllegalArgumentException(s + " " + e + " " + g + " " + expectExtractedGap);
            }

            long startTime = System.currentTimeMillis();
            long oldAlignStart = this.alignStart;
            long oldAlignEnd = this.alignEnd;
            long oldAlignGap = this.alignGap;

            // Example: s=1500, e=5200, expectExtractedGap=2500 gives gap 2000, alignStart 0 and
            // alignEnd 6000, so three cells.
            long alignGap = floorPow2Gap(expectExtractedGap);
            long alignStart = alignDown(s, alignGap);
            long alignEnd = alignUp(e, alignGap);

            int comparedStartWithNew = oldAlignStart < alignStart ? -1 : (oldAlignStart == alignStart ? 0 : 1);

            // Only when the grid is unchanged and every slot is filled does this skip extraction
            // and just post the collected slots again.
            if (comparedStartWithNew == 0 && oldAlignEnd == alignEnd && oldAlignGap == alignGap && alignThumbs.size() == alignThumbCnt) {
                if (Debug.enabled)
                    Log.e(tag, "updateRangeAndGap: same " + this.alignStart + " " + this.alignEnd + " " + this.alignGap);
                verifyInvariants();

                tryCollectAndNotify(s, e, g, true);
                return;
            }

            if (Debug.enabled)
                Log.e(tag, "updateRangeAndGap: (" + oldAlignStart + ", " + oldAlignEnd + ", " + oldAlignGap + ") ==> (" + alignStart + ", " + alignEnd + ", " + alignGap + ")");

            // Overlapping ranges keep surviving slots; disjoint ranges fall through to a full
            // rebuild below.
            if (alignStart < oldAlignEnd && alignEnd > oldAlignStart) {
                // The fields still hold the old range here, so this drops extracted key frames
                // that lie outside the old range and releases their thumbs.
                for (Iterator<Map.Entry<Long, ThumbSlot>> iterator = extracted.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, ThumbSlot> slot = iterator.next();
                    if (slot.getValue().frameTime < this.alignStart || slot.getValue().frameTime > this.alignEnd) {
                        slot.getValue().thumb.release();
                        iterator.remove();
                    }
                }

                long t1 = oldAlignStart;
                long t2 = oldAlignEnd;
                long g1 = oldAlignGap;
                long g2 = alignGap;
                // Old start lies before the new one: walk the old cells in front and null them
                // out. setThumb indexes with the fields, which still describe the old grid, so
                // indices here are old-grid indices.
                if (comparedStartWithNew < 0) {
                    Debug.check(() -> (alignStart - t1) % Math.min(g1, g2) == 0);
                    ThumbSlot slot;
                    long iter = t1;
                    while (iter < alignStart) {
                        slot = setThumb(iter, null);
                        if (slot.isFilled()) {
                            slot.thumb.release();
                            alignThumbCnt--;
                        }
                        iter = iter + oldAlignGap;
                    }
                }
                // Same for cells at or past the new end, walked backwards from the last old cell
                // so each index is still valid when it is nulled.
                if (alignEnd < t2) {
                    Debug.check(() -> (t2 - alignEnd) % Math.min(g1, g2) == 0);
                    ThumbSlot slot;
                    long iter = t2 - oldAlignGap;
                    while (iter >= alignEnd) {
                        slot = setThumb(iter, null);
                        if (slot.thumb != null) {
                            slot.thumb.release();
                            alignThumbCnt--;
                        }
                        iter = iter - oldAlignGap;
                    }
                }
                // A coarser gap keeps only cells whose start is a multiple of it. Example: old gap
                // 1000 with cells 0, 1000, 2000, 3000 and new gap 2000 drop 1000 and 3000 and
                // release their thumbs if filled.
                if (oldAlignGap != alignGap) {
                    ListIterator<ThumbSlot> listIterator = this.alignThumbs.listIterator();
                    while (listIterator.hasNext()) {
                        ThumbSlot next = listIterator.next();
                        if (next != null && next.start % alignGap != 0) {
                            listIterator.set(null);
                            if (next.isFilled()) {
                                next.thumb.release();
                                this.alignThumbCnt--;
                            }
                        }
                    }
                }

                // Removes the nulled cells, leaving surviving slots in time order.
                int cur = 0;
                ThumbSlot slot;
                ListIterator<ThumbSlot> iter = alignThumbs.listIterator(cur);
                while (iter.hasNext()) {
                    slot = iter.next();
                    if (slot == null) iter.remove();
                }

                // Nothing survived, so this behaves like a disjoint update: new fields, fresh grid
                // and a key-frame pass.
                if (alignThumbs.isEmpty()) {
                    this.alignStart = alignStart;
                    this.alignEnd = alignEnd;
                    this.alignGap = alignGap;
                    reallocThumbArray();
                    if (Debug.enabled)
                        Log.e(tag, "updateRangeAndGap: before doResuseExtractAndNotify " + (System.currentTimeMillis() - startTime));

                    doReuseExtractAndNotify(s, e, g, expectExtractedGap, true);
                    return;
                }

                // Merges survivors into the new grid by inserting empty cells before each survivor
                // and appending after the last one. Example: survivors at 2000 and 4000, new range
                // 0 to 8000 with gap 1000, inserts 0, 1000 and 3000, then appends 5000, 6000 and
                // 7000 for eight cells.
                slot = alignThumbs.get(cur);
                for (long curT = alignStart; curT < alignEnd; ) {
                    while (curT < slot.start) {
                        alignThumbs.add(cur, new ThumbSlot(curT, alignGap));
                        curT = curT + alignGap;
                        cur += 1;
                    }
                    slot.setGap(alignGap);
                    curT = curT + alignGap;
                    cur += 1;

                    if (cur < alignThumbs.size()) {
                        slot = alignThumbs.get(cur);
                    } else {
                        while (curT < alignEnd) {
                            alignThumbs.add(alignThumbs.size(), new ThumbSlot(curT, alignGap));
                            curT = curT + alignGap;
                        }
                        break;
                    }
                }

                // The fields are only assigned after the merge, because the index helpers used
                // while trimming must see the old grid.
                this.alignStart = alignStart;
                this.alignEnd = alignEnd;
                this.alignGap = alignGap;
                if (Debug.enabled)
                    Log.e(tag, "updateRangeAndGap: before doResuseExtractAndNotify " + (System.currentTimeMillis() - startTime));

                doReuseExtractAndNotify(s, e, g, expectExtractedGap, false);
                return;
            }

            // Disjoint ranges: drop everything, build the new grid and request a key-frame pass
            // first.
            this.alignStart = alignStart;
            this.alignEnd = alignEnd;
            this.alignGap = alignGap;
            reallocThumbArray();

            if (Debug.enabled)
                Log.e(tag, "updateRangeAndGap: before doResuseExtractAndNotify " + (System.currentTimeMillis() - startTime));

            doReuseExtractAndNotify(s, e, g, expectExtractedGap, true);
        }

        /**
         * Releases each slot's thumb once; used to undo the acquisitions made before a post that
         * the host did not accept.
         */
        private void releaseThumbs(List<ThumbSlot> slots) {
            for (ThumbSlot slot : slots) {
                if (slot.thumb != null) {
                    slot.thumb.release();
                }
            }
        }

        // Largest power of two multiple of 1000 not above the gap (at least 1000)
        private long floorPow2Gap(long gap) {
            // Example: 2500 gives t=2, one shift, result 2000; 7999 gives t=7, two shifts, result
            // 4000; anything below 1000 returns 1000.
            long t = gap / 1000L;
            if (t < 1) return 1000L;
            int k = 0;
            while (t != 1) {
                t >>= 1;
                k += 1;
            }
            return (t << k) * 1000L;
        }

        /**
         * Runs one extraction pass for the current grid; popKey requests a key-frame pass and
         * early notification before anything else.
         */
        private void doReuseExtractAndNotify(long s, long e, long g, long expectExtractedGap, boolean popKey) {
            long start = System.currentTimeMillis();

            ThumbExtractor extractor = null;
            try {
                // Each supplier is asked for a new extractor; one that fails init is released
                // immediately, so at most one extractor is held when the loop ends.
                for (Supplier<ThumbExtractor> extractorRef : extractors) {
                    extractor = extractorRef.get();
                    if (extractor.init(thumbArea)) break;
                    extractor.release();
                    extractor = null;
                }
                if (extractor == null) {
                    Log.e(tag, "doReuseExtractAndNotify: all thumbExtractor init failed.");
                    return;
                }

                // After a rebuild the key frames of the whole range are extracted with the
                // caller's gap and posted right away so the listener gets a coarse strip quickly.
                boolean extractedKey = false;
                if (popKey) {
                    doExtractKeyAndNotifyFirst(extractor, s, e, g, true);
                    notifyFromExtracted(s, e, g);
                    extractedKey = true;
                }

                // The value from getDuration is compared as the average key-frame gap: an expected
                // gap smaller than it means key frames alone are too sparse and the grid must be
                // filled accurately.
                long avgKeyFrameGap = extractor.getDuration();
                boolean needToExtractAccurate = expectExtractedGap < avgKeyFrameGap;
                if (Debug.enabled)
                    Log.e(tag, "doReuseExtractAndNotify: needToExtractAccurate expectGap->" + expectExtractedGap + " avgKeyFrameGap->" + avgKeyFrameGap);
                if (needToExtractAccurate) {
                    if (Debug.enabled)
                        Log.i(tag, "doReuseExtractAndNotify: expectExtractedGap->" + expectExtractedGap + " avgKeyFrameGap->" + avgKeyFrameGap);
                    if (!extractedKey) {
                        // A key pass runs only if the extracted key frames are sparser than that
                        // average; with nothing extracted estimateGap returns Long.MAX_VALUE, so
                        // the pass always runs.
                        long estimatedGap = estimateGap(avgKeyFrameGap);
                        if (!fullExtractPending) {
                            // 不完全模式下，估算的缝隙比关键帧的缝隙密度要大 才弹出
                            if (estimatedGap > avgKeyFrameGap) {
                                doExtractKeyAndNotifyFirst(extractor, s, e, expectExtractedGap, false);
                                notifyFromExtracted(s, e, g);
                            }
                        } else {
                            // 完全模式下总是弹出
                            tryCollectAndNotify(s, e, g, false);
                        }
                    }
                    // Fills what the pool can supply first, extracts the rest over one span, then
                    // posts the collected grid.
                    doExtractAccurate(extractor, tryReuseAndCollectNeedToExtract());
                    tryCollectAndNotify(s, e, g, true);
                } else {
                    // Key frames are dense enough, so no accurate pass is pending and the key pass
                    // is the final output.
                    fullExtractPending = false;
                    if (!extractedKey) {
                        doExtractKeyAndNotifyFirst(extractor, s, e, expectExtractedGap, false);
                        notifyFromExtracted(s, e, g);
                    }
                }
                verifyInvariants();
                if (Debug.enabled)
                    Log.e(tag, "doReuseExtractAndNotify: cost: " + (System.currentTimeMillis() - start));
            } finally {
                // The chosen extractor is released on every exit, including AbandonedException
                // thrown from a stop check.
                if (extractor != null) extractor.release();
            }
        }

        /**
         * For each empty slot, looks up the frame time recorded for that slot start in the frame
         * index and takes the matching pooled thumb; slots without a record or pooled thumb are
         * returned for extraction.
         */
        private List<ThumbSlot> tryReuseAndCollectNeedToExtract() {
            long start = System.currentTimeMillis();
            ThumbManager manager = host;
            FrameIndex frameIndex = manager.frameIndex;
            ThumbPool pool = manager.pool;

            List<ThumbSlot> needToExtract = new ArrayList<>();
            int reuseFromPoolCnt = 0;
            for (ThumbSlot thumb : alignThumbs) {
                if (!thumb.isFilled()) {
                    // Long.MIN_VALUE is passed as the not-found value and tested right after, so a
                    // real frame time equal to it would be treated as missing.
                    long timeHint = frameIndex.findKeyFrame(path, thumb.start, Long.MIN_VALUE);
                    if (timeHint != Long.MIN_VALUE) {
                        ThumbPool.PooledThumb acquired = pool.find(path, thumbArea, timeHint);
                        if (acquired != null) {
                            float ratio = 0.0f;
                            Object value = acquired.getValue();
                            if (value instanceof Float) {
                                ratio = (float) value;
                            }
                            thumb.fill(acquired, timeHint, ratio);
                            alignThumbCnt += 1;
                            reuseFromPoolCnt += 1;
                            continue;
                        }
                    }
                    needToExtract.add(thumb);
                }

                // Runs once per slot, filled or not, so a stop request interrupts the scan of a
                // long grid.
                checkNotBraked("brake while get thumb from pool.");
            }

            if (Debug.enabled) {
                Log.e(tag, "tryReuseAndCollectNeedToExtract: " + "reuseFromPoolCnt->" + reuseFromPoolCnt + " needToExtract->" + needToExtract.size());
                Log.e(tag, "tryReuseAndCollectNeedToExtract: cost: " + (System.currentTimeMillis() - start));
            }

            return needToExtract;
        }

        /**
         * Finds the cell containing curTime via indexFloor; the caller must pass a time inside the
         * grid.
         */
        private ThumbSlot thumbAt(long curTime) {
            int cur = indexFloor(curTime);
            return alignThumbs.get(cur);
        }

        private ThumbSlot setThumb(long curTime, ThumbSlot slot) {
            int cur = indexFloor(curTime);
            return alignThumbs.set(cur, slot);
        }

        /**
         * Both helpers map a time to a cell index from alignStart. Example: alignStart 4000,
         * alignGap 2000 and time 7500 give floor index 1 (6000) and ceil index 2 (8000).
         */
        private int indexCeil(long curTime) {
            long alignCurTime = alignUp(curTime, alignGap);
            return (int) ((alignCurTime - alignStart) / alignGap);
        }

        private int indexFloor(long curTime) {
            long alignCurTime = alignDown(curTime, alignGap);
            return (int) ((alignCurTime - alignStart) / alignGap);
        }

        /**
         * Extracts one span from the first needed slot's start to the end of the last one.
         * Example: needed slots at 2000 and 6000 with gap 2000 give [2000, 8000), so the filled
         * slot at 4000 is also offered and accepted by acceptAccurateItem without extraction.
         */
        private boolean doExtractAccurate(ThumbExtractor extractor, List<ThumbSlot> needToExtract) {
            if (needToExtract.isEmpty()) {
                verifyInvariants();
                return false;
            }

            ThumbSlot first = needToExtract.get(0);
            ThumbSlot last = needToExtract.get(needToExtract.size() - 1);
            long extractStart = first.start;
            long extractEnd = last.start + last.gap;
            Debug.check(() -> (extractEnd - extractStart) % alignGap == 0);

            List<ThumbExtractor.ExtractedAccurateItem> availableThumbs = new LinkedList<>();

            // The filled count before extraction, so the log shows how many slots the callbacks
            // filled.
            int startExtractCnt = alignThumbCnt;
            long cst = System.currentTimeMillis();
            extractor.extractAccurate(availableThumbs, extractStart, extractEnd, alignGap, 1, frameCallback);
            long ct = System.currentTimeMillis() - cst;
            if (Debug.enabled)
                Log.e(tag, "doExtractAccurate:" + serial + " " + path + " extractCnt -> " + (alignThumbCnt - startExtractCnt) + "----------------cur pool count -> " + host.pool.size() + "---------cost time:" + ct + "----------------------------------------------");
            verifyInvariants();
            checkNotBraked("brake while extracting accurate thumb.");
            return true;
        }

        /**
         * Receives key-frame results; keyOnly decides whether the first batch is posted
         * immediately.
         */
        private class KeyFrameCallback extends BaseCallback implements ThumbExtractor.KeyExtractCallback {
            boolean keyOnly;

            void reset(long s, long e, long g, boolean keyOnly) {
                this.keyOnly = keyOnly;
            }

            /**
             * Returns true only when a thumb for this key frame is already in extracted or was
             * just found in the pool and stored there; non-key frames always return false.
             */
            @Override
            public boolean acceptKeyItem(boolean keyFrame, long frameTime) {
                if (keyFrame) {
                    if (extracted.containsKey(frameTime)) return true;
                    ThumbPool.PooledThumb acquired = host.pool.find(path, thumbArea, frameTime);
                    if (acquired != null) {
                        float ratio = 0.0f;
                        if (acquired.getValue() instanceof Float) {
                            ratio = (float) acquired.getValue();
                        }
                        ThumbSlot slot = new ThumbSlot();
                        slot.fill(acquired, frameTime, ratio);
                        extracted.put(frameTime, slot);
                        if (Debug.enabled) Log.e(simpleName, "ignore: extractKey reuse " + frameTime);
                    }
                    return acquired != null;
                }
                return false;
            }

            /**
             * Under the pool lock, either reuses the pooled thumb for this frame time or creates
             * one with the extracted bitmap and its ratio; the lock keeps the find and create from
             * interleaving with other clients.
             */
            private ThumbSlot extractKeyThumb(ThumbExtractor.ExtractedKeyItem item) {
                ThumbPool pool = host.pool;
                ThumbPool.PooledThumb pooledThumb;
                try {
                    pool.lock();
                    pooledThumb = pool.find(path, thumbArea, item.frameTime);
                    if (pooledThumb != null) {
                        // If the pool already holds a different bitmap for this frame, the newly
                        // extracted one is recycled and the pooled one is used.
                        if (pooledThumb.getBitmap() != item.frame) {
                            BitmapUtil.recycle(item.frame);

                            if (Debug.enabled)
                                Log.e(simpleName, "onAvailable: " + serial + " " + path + " redundant extract " + item.frameTime);
                        }
                    } else {
                        pooledThumb = pool.create(path, thumbArea, item.frameTime, item.frame, 1);
                        pooledThumb.setValue(item.ratio);
                    }
                } finally {
                    pool.unlock();
                }

                // Key slots are not grid cells, so start and gap are set to Long.MIN_VALUE and
                // only frameTime is meaningful.
                ThumbSlot slot = new ThumbSlot(Long.MIN_VALUE, Long.MIN_VALUE);
                slot.fill(pooledThumb, item.frameTime, item.ratio);

                return slot;
            }

            /**
             * Posts a single key thumb on its own, acquiring it before the post and releasing it
             * again if the host rejects the post.
             */
            @Override
            public void onKeyItem(ThumbExtractor.ExtractedKeyItem item) {
                ThumbSlot slot = extractKeyThumb(item);
                final List<ThumbSlot> list = Collections.singletonList(slot);
                for (ThumbSlot s : list) {
                    s.thumb.acquire();
                }
                boolean posted = host.post(() -> getListener().onThumbs(list));
                if (!posted) releaseThumbs(list);
                // The slot is not stored anywhere, so its own reference is released whether or not
                // the post succeeded.
                slot.thumb.release();
            }

            /**
             * Items without a frame are skipped; the others go into extracted by frame time,
             * replacing any entry with the same time.
             */
            @Override
            public void onKeyItems(List<ThumbExtractor.ExtractedKeyItem> available, int off, int len, boolean eof) {
                Debug.check(() -> len > 0);
                for (int i = 0; i < len; i++) {
                    ThumbExtractor.ExtractedKeyItem item = available.get(off + i);
                    Debug.check(() -> item != null);
                    if (item.frame == null) continue;

                    ThumbSlot slot = extractKeyThumb(item);
                    extracted.put(slot.frameTime, slot);
                }

                // On the first, non-final batch of a key-only pass, the earliest extracted thumb
                // is posted at once, even if it came from an earlier reuse rather than this batch.
                if (!eof && off == 0 && keyOnly) {
                    Map.Entry<Long, ThumbSlot> first = extracted.firstEntry();
                    final List<ThumbSlot> list = Collections.singletonList(first.getValue());
                    for (ThumbSlot s : list) {
                        s.thumb.acquire();
                    }
                    boolean posted = host.post(() -> getListener().onThumbs(list));
                    if (!posted) releaseThumbs(list);
                }
            }

            @Override
            public boolean wantsEmptyFallback() {
                return true;
            }
        }

        /**
         * Average spacing of the extracted key frames, counting one average gap after the last.
         * Example: keys 0, 4000, 8000 with avg 4000 give (12000 - 0) / 3 = 4000.
         */
        private long estimateGap(long avgKeyFrameGap) {
            if (extracted.isEmpty()) return Long.MAX_VALUE;
            long first = extracted.firstKey();
            long last = extracted.lastKey() + avgKeyFrameGap;
            return (long) ((last - first) * 1.0 / extracted.size());
        }

        /**
         * Resets the key callback for this pass, runs the extractor over [s, e) with gap g and
         * then checks for a stop; returns the size of the list handed to extractKeyFrames.
         */
        private int doExtractKeyAndNotifyFirst(ThumbExtractor extractor, long s, long e, long g, boolean justKey) {
            long start = System.currentTimeMillis();
            List<ThumbExtractor.ExtractedKeyItem> availableKeys = new LinkedList<>();

            long ks = System.currentTimeMillis();
            keyCallback.reset(s, e, g, justKey);
            extractor.extractKeyFrames(availableKeys, s, e, g, 1, keyCallback);
            long kt = System.currentTimeMillis() - ks;
            if (Debug.enabled)
                Log.e(tag, "doExtractKeyAndNotifyFirst:" + serial + " " + path + "---------cost time:" + kt + "----------------------------------------------");
            checkNotBraked("brake while extracting key thumb.");
            if (Debug.enabled)
                Log.e(tag, "doExtractKeyAndNotifyFirst: cost: " + (System.currentTimeMillis() - start));
            return availableKeys.size();
        }

        /**
         * Posts the filled grid slots covering [s, e) at gap g; skips the post with a log when the
         * range is empty or no slot is filled.
         */
        private void tryCollectAndNotify(long s, long e, long g, boolean waitFull) {
            // Set before the early return too, so any attempt marks the accurate pass as pending.
            fullExtractPending = true;

            long start = System.currentTimeMillis();
            if (e <= s || this.alignThumbCnt == 0) {
                Log.e(tag, "s:" + s + " e:" + e + " " + "alignThumbCnt->" + alignThumbCnt);
                return;
            }
            final List<ThumbSlot> list = collectThumbs(s, e, g);

            Debug.check(() -> {
                for (int i = 1, n = list.size(); i < n; i++) {
                    if (list.get(i).start <= list.get(i - 1).start) {
                        Log.e(tag, "tryCollectAndNotify: " + i);
                        return false;
                    }
                }
                return true;
            });

            // One acquisition per posted slot; if the host does not take the task the same slots
            // are released below.
            for (ThumbSlot s2 : list) {
                s2.thumb.acquire();
            }

            boolean posted = host.post(() -> {
                ThumbListener listener = getListener();
                if (waitFull) {
                    listener.onThumbs(list);
                } else {
                    listener.onThumbs(list);
                }
            });
            if (!posted) {
                releaseThumbs(list);
            }
            if (Debug.enabled)
                Log.e(tag, "tryCollectAndNotify: cost: " + (System.currentTimeMillis() - start));
        }

        /**
         * Picks one extracted key frame per gap step from s rounded down. Example: keys 0, 3000,
         * 7000 with s=0, e=8000, g=2000 post 0, 3000 and 7000; t jumps past each chosen frame's
         * cell. An empty map posts an empty list.
         */
        private void notifyFromExtracted(long s, long e, long g) {
            List<ThumbSlot> list = new ArrayList<>();
            if (!extracted.isEmpty()) {
                long t = alignDown(s, g);
                ThumbSlot slot;
                while (t < e) {
                    Map.Entry<Long, ThumbSlot> next = extracted.ceilingEntry(t);
                    // No key frame at or after t: the last one before t is added and the walk
                    // ends, so the strip still reaches the end of the range.
                    if (next == null) {
                        Map.Entry<Long, ThumbSlot> prev = extracted.floorEntry(t);
                        if (prev == null) {
                            if (Debug.enabled)
                                Log.e(tag, "collectFromExtractedForNotify: " + t + " " + extracted);
                            throw new IllegalStateException("should not reach here!");
                        }
                        list.add(prev.getValue());
                        break;
                    }
                    slot = next.getValue();
                    list.add(slot);
                    t = Math.max(t + g, alignDown(slot.frameTime, g) + g);
                }
            }

            for (ThumbSlot slot : list) {
                slot.thumb.acquire();
            }
            boolean posted = host.post(() -> {
                host.markDelivered();
                getListener().onThumbs(list);
            });
            if (!posted) {
                releaseThumbs(list);
            }
        }

        /**
         * Receives accurate-extraction results and fills grid cells, recording each slot start to
         * frame time mapping in the frame index.
         */
        private class FrameCallback extends BaseCallback implements ThumbExtractor.AccurateExtractCallback {
            @Override
            public boolean acceptAccurateItem(long requestTime, boolean mightExist, long availableTime) {
                ThumbSlot slot = thumbAt(requestTime);
                Debug.check(() -> slot != null);
                if (slot.isFilled()) {
                    return true;
                }

                boolean accept = false;
                if (mightExist) {
                    ThumbPool.PooledThumb acquired = host.pool.find(path, thumbArea, availableTime);
                    if (acquired != null) {
                        float ratio = 0.0f;
                        Object value = acquired.getValue();
                        if (value instanceof Float) {
                            ratio = (float) value;
                        }
                        slot.fill(acquired, availableTime, ratio);
                        alignThumbCnt += 1;
                        host.frameIndex.record(path, slot.start, slot.frameTime);
                        accept = true;
                    }
                }
                return accept;
            }

            /**
             * For each item with a frame, reuses or creates the pooled thumb under the pool lock,
             * fills the cell for forTime and counts it; items without a frame are skipped.
             */
            @Override
            public void onAccurateItems(List<ThumbExtractor.ExtractedAccurateItem> available, int off, int len) {
                if (Debug.enabled)
                    Log.d(simpleName, "onAvailable() called with: from = [" + off + "], cnt = [" + len + "] + ret = [" + available + "]");
                long start = System.currentTimeMillis();
                ThumbPool.PooledThumb pooledThumb;
                ThumbPool pool = host.pool;
                ThumbSlot slot;
                for (int i = 0; i < len; i++) {
                    ThumbExtractor.ExtractedAccurateItem item = available.get(off + i);
                    Debug.check(() -> item != null);

                    slot = thumbAt(item.forTime);
                    if (item.frame == null) {
                        // slot可能被提前填了
                        Debug.check(slot::isFilled);
                        continue;
                    }
                    try {
                        pool.lock();
                        pooledThumb = pool.find(path, thumbArea, item.frameTime);
                        if (pooledThumb != null) {
                            if (pooledThumb.getBitmap() != item.frame) {
                                BitmapUtil.recycle(item.frame);
                                if (Debug.enabled)
                                    Log.e(simpleName, "onAvailable: " + serial + " " + path + " redundant extract " + item.forTime + " " + item.frameTime);
                            }
                        } else {
                            pooledThumb = pool.create(path, thumbArea, item.frameTime, item.frame, 1);
                            pooledThumb.setValue(item.ratio);
                        }
                    } finally {
                        pool.unlock();
                    }
                    float ratio = 0;
                    Object value = pooledThumb.getValue();
                    if (value instanceof Float) {
                        ratio = (float) value;
                    }
                    slot.fill(pooledThumb, item.frameTime, ratio);
                    alignThumbCnt += 1;
                    // This record is what tryReuseAndCollectNeedToExtract later finds with
                    // findKeyFrame, letting a later grid reuse the pooled thumb without
                    // extraction.
                    host.frameIndex.record(path, slot.start, slot.frameTime);
                }
                if (Debug.enabled)
                    Log.e(simpleName, "onAvailable: cost: " + (System.currentTimeMillis() - start));
            }
        }

        /**
         * Walks [s, e) at gap g taking the next filled slot each time. Example: g=1000 and a
         * filled slot starting at 0 with gap 2000 move t to max(1000, 2000) = 2000, so results
         * never repeat a slot.
         */
        private List<ThumbSlot> collectThumbs(long s, long e, long g) {
            // 要返回的缩略图
            List<ThumbSlot> thumbs = new ArrayList<>();
            long alignStart = alignDown(s, g);
            long alignEnd = alignUp(e, g);
            long t = alignStart;
            ThumbSlot slot;
            while (t < alignEnd) {
                slot = findThumb(t, () -> checkNotBraked("brake while collecting thumb 1."));
                // 如果缺失了 则丢弃
                if (slot == null) break;
                thumbs.add(slot);
                t = Math.max(t + g, slot.start + slot.gap);
            }

            return thumbs;
        }

        /**
         * Clamps time to alignStart, starts at the ceiling cell and scans forward to the first
         * filled slot, running interruptAndThrow for each empty one; returns null past the grid
         * end.
         */
        private ThumbSlot findThumb(long time, Runnable interruptAndThrow) {
            if (time >= alignEnd) return null;

            int len = alignThumbs.size();
            if (time < alignStart) time = alignStart;
            int cur = indexCeil(time);
            if (cur >= len) return null;

            ThumbSlot slot = alignThumbs.get(cur);
            while (true) {
                if (slot.isFilled()) return slot;
                if (interruptAndThrow != null) {
                    interruptAndThrow.run();
                }
                cur += 1;
                if (cur >= len) return null;
                slot = alignThumbs.get(cur);
            }
        }

        // Like floorPow2Gap, but one power of two larger
        private long floorPow2GapShifted(long gap) {
            // Example: one second in microseconds, 1,000,000, gives t=1000, nine shifts and (1 <<
            // 10) * 1000 = 1,024,000, where floorPow2Gap gives 512,000; below 1000 both return
            // 1000.
            long t = gap / 1000L;
            if (t < 1) return 1000L;
            int k = 0;
            while (t != 1) {
                t >>= 1;
                k += 1;
            }
            return (t << (k + 1)) * 1000L;
        }

        /**
         * Shared cancellation check for both callbacks: the extractor sees cancellation exactly
         * when stopped is set.
         */
        private abstract class BaseCallback implements ThumbExtractor.CancelCallback {
            protected final String simpleName = getClass().getSimpleName();

            @Override
            public boolean isCancelled() {
                synchronized (lock) {
                    return stopped;
                }
            }
        }
    }

    /**
     * Receives lists of thumbnail slots; in this class every call is made inside a task passed to
     * host.post, with the listener read when that task runs.
     */
    public interface ThumbListener {
        void onThumbs(List<ThumbSlot> thumbs);
    }

}
