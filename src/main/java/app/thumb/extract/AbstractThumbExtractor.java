/*
 * Builds thumbnail lists over a timeline of key frame times, which subclasses expose through the
 * abstract key lookups and the decodeFrameAt hook. extractAccurate walks sample times from s in
 * steps of g and pairs each with the key frame at or after it. extractKeyItems emits one item per
 * key time in [s, e). Both fill a caller-owned empty list and report it to the callback in batches
 * of no items, marking the final batch, and both stop early when the callback reports
 * cancellation. Subclasses must keep the key lookups consistent with each other, since alignment
 * and stepping combine them.
 */
package app.thumb.extract;

import android.graphics.Bitmap;
import android.util.Log;

import app.thumb.Debug;
import app.util.bitmap.BitmapUtil;

import java.util.List;

/*
 * 抽象时间轴的缩略图提取器。
 */
abstract class AbstractThumbExtractor implements ThumbExtractor {
    /**
     * Log tag taken from the concrete subclass name, so each extractor logs under its own class.
     */
    protected final String tag = getClass().getSimpleName();

    protected abstract long firstKeyTime();

    /**
     * keyF <= f
     */
    protected abstract long floorKeyTime(long f);

    protected abstract long followingKey(long f);

    protected abstract long previousKeyTime(long f);

    protected abstract long nextKey(long f);

    protected abstract boolean isEndKey(long f);

    protected abstract boolean isLastKey(long f);

    protected abstract Bitmap decodeFrameAt(long f);

    protected abstract float getRatio(long time);

    /**
     * Each sample time s, s+g, ... below e gets the frame of the first key time not earlier than
     * it. With keys 0, 1000, 2000 and s=500, g=400, e=1800, times 500 and 900 use key 1000; then
     * 1300 and 1700 use key 2000, which is the end key and fills the rest. Items of one key share
     * one Bitmap instance.
     */
    @Override
    public void extractAccurate(List<ExtractedAccurateItem> ret, long s, long e, long g, int no, AccurateExtractCallback extractCb) {
        if (Debug.ENABLED) {
            Log.d(tag, "extract() called with: ret = [" + ret + "], s = [" + s + "], e = [" + e + "], gap = [" + g + "], notifyThreshold = [" + no + "], extractCb = [" + extractCb + "]");
        }
        if (ret == null || !ret.isEmpty()) {
            throw new IllegalArgumentException("ret should be an empty list.");
        }
        // s must be strictly before e here, unlike extractKeyItems, which returns quietly on s ==
        // e.
        if (s >= e || g <= 0 || no <= 0) {
            throw new IllegalArgumentException("s->" + s + " e->" + e + " g->" + g + " no->" + no);
        }
        // Start from the first key time at or after s; nextFrameT runs one key ahead so the
        // stepping loop below can advance without another lookup.
        long curFrameT = alignFrameTime(s);
        long nextFrameT = nextKey(curFrameT);

        long curT = s;
        outer:
        while ((extractCb == null || !extractCb.isCancelled()) && curT < e) {
            // 是当前帧的关键帧。
            Bitmap f = decodeFrameAt(curFrameT);
            // At the end key no later frame exists, so every remaining sample time is filled with
            // this frame and the loop finishes after one final report.
            if (isEndKey(curFrameT)) {
                // 已经到尾了。
                int startPos = ret.size() - ret.size() % no;
                // Tracks whether any item holds f; if none does, the bitmap is recycled because
                // nothing else references it.
                boolean pci = false;

                while (curT < e) {
                    // When the callback accepts the time without a frame, a placeholder with no
                    // bitmap and ratio 0 is stored instead.
                    if (extractCb != null && extractCb.acceptAccurateItem(curT, true, curFrameT)) {
                        ret.add(new ExtractedAccurateItem(null, curFrameT, curT, 0));
                    } else {
                        ret.add(new ExtractedAccurateItem(f, curFrameT, curT, getRatio(curFrameT)));
                        pci = true;
                    }
                    curT += g;
                }
                if (!pci) {
                    BitmapUtil.recycle(f);
                }
                if (extractCb != null) {
                    extractCb.onAccurateItems(ret, startPos, ret.size() - startPos);
                }
                break;
            } else {
                // 没到尾部
                boolean pci = false;
                while (true) {
                    // Leave this key once cancelled, once past e, or once the sample time passes
                    // the key time; the bitmap is recycled only when no item took it.
                    if (extractCb != null && extractCb.isCancelled() || curT >= e || curT > curFrameT) {
                        if (!pci) {
                            BitmapUtil.recycle(f);
                        }
                        // 可能因为一个 g 跳过多个 curFrameT。
                        while (curFrameT < curT && !isEndKey((curFrameT))) {
                            curFrameT = nextFrameT;
                            nextFrameT = nextKey(nextFrameT);
                        }
                        continue outer;
                    }
                    if (extractCb != null && extractCb.acceptAccurateItem(curT, true, curFrameT)) {
                        ret.add(new ExtractedAccurateItem(null, curFrameT, curT, 0));
                    } else {
                        ret.add(new ExtractedAccurateItem(f, curFrameT, curT, getRatio(curFrameT)));
                        pci = true;
                    }
                    curT += g;

                    if (extractCb != null) {
                        // Report a batch each time the list reaches a multiple of no, and report
                        // the partial remainder when the range is done; with no=4 and 6 items at
                        // the end, items 4 and 5 go out as the last batch.
                        if (ret.size() % no == 0 || curT >= e) {
                            final int size1;
                            final int size2;
                            if (ret.size() % no == 0) {
                                size1 = ret.size() - no;
                                size2 = no;
                            } else {
                                size2 = ret.size() % no;
                                size1 = ret.size() - size2;
                            }
                            extractCb.onAccurateItems(ret, size1, size2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns s when it is itself a key time, otherwise the result of followingKey applied to the
     * key before s.
     */
    protected final long alignToKeyFrame(long s) {
        long mf = previousKeyTime(s);
        if (mf == s) {
            return mf;
        } else {
            return followingKey(mf);
        }
    }

    /**
     * Emits one item per key time from the aligned start while the key is below e, stopping after
     * the last key. Full batches go to onKeyItems with last=false. The closing report carries
     * last=true and covers the remainder, or a full batch when the count divides evenly (6 items
     * with no=3 gives position 3, size 3).
     */
    public void extractKeyItems(List<ExtractedKeyItem> ret, long s, long e,
                                int no, KeyExtractCallback extractCb) {
        if (Debug.ENABLED) {
            Log.d(tag, "extractKey() called with: ret = [" + ret + "], s = [" + s + "], e = [" + e + "], notifyThreshold = [" + no + "], extractCb = [" + extractCb + "]");
        }
        // An empty range returns before ret is checked, so no item and no report are produced.
        if (s == e) {
            return;
        }
        if (ret == null || !ret.isEmpty()) {
            throw new IllegalArgumentException("ret should be an empty list.");
        }
        if (s > e || no <= 0) {
            throw new IllegalArgumentException("s->" + s + " e->" + e + " no->" + no);
        }

        long curT = alignToKeyFrame(s);
        // The key after the current one is fetched in advance and shifted forward each time an
        // item is added.
        long nextKeyT = followingKey(curT);
        boolean reachedLast = false;
        while (true) {
            if (extractCb != null && extractCb.isCancelled()) {
                // 取消了。
                break;
            }
            if (curT < e) {
                if (extractCb != null && extractCb.acceptKeyItem(true, curT)) {
                    // only accept
                    ret.add(new ExtractedKeyItem(null, curT, 0));
                } else {
                    Bitmap f = decodeFrameAt(curT);
                    ret.add(new ExtractedKeyItem(f, curT, getRatio(curT)));
                }
                // Remember whether this key was the last one before curT moves on, since the exit
                // checks below depend on it.
                reachedLast = isLastKey(curT);
                curT = nextKeyT;
                nextKeyT = followingKey(curT);
            }

            if (extractCb != null) {
                if (curT < e && !reachedLast) {
                    int rest = ret.size() % no;
                    if (rest == 0) {
                        extractCb.onKeyItems(ret, ret.size() - no, no, false);
                    }
                } else {
                    // Nothing was added, for example when the aligned start already lies at or
                    // after e; the callback can ask for one frame decoded at curT so it still gets
                    // a thumbnail.
                    if (ret.size() == 0) {
                        if (extractCb.wantsEmptyFallback()) {
                            Bitmap f = decodeFrameAt(curT);
                            ExtractedKeyItem keyItem = new ExtractedKeyItem(f, curT, getRatio(curT));
                            ret.add(keyItem);
                            extractCb.onKeyItem(keyItem);
                        }
                    } else {
                        int rest = ret.size() % no;
                        if (rest == 0) {
                            rest = no;
                        }
                        extractCb.onKeyItems(ret, ret.size() - rest, rest, true);
                    }
                    break;
                }
            }

            // Without a callback, the loop ends only here.
            if (curT >= e || reachedLast) {
                break;
            }
        }
    }

    /**
     * The step g is not used; this path takes every key time in the range.
     */
    @Override
    public void extractKeyFrames(List<ExtractedKeyItem> ret, long s, long e, long g, int no, KeyExtractCallback extractCb) {
        extractKeyItems(ret, s, e, no, extractCb);
    }

    /**
     * Aligns s to a key frame time.
     */
    protected final long alignFrameTime(long s) {
        // Times before the first key snap to it. An exact key time stays as it is, and a time
        // between keys moves to nextKey of its floor key.
        long firstKeyT = firstKeyTime();
        if (s < firstKeyT) {
            return firstKeyT;
        }
        long keyT = floorKeyTime(s);
        if (keyT == s) {
            return keyT;
        } else {
            return nextKey((keyT));
        }
    }
}
