/*
 * Implements both extraction modes on top of a ThumbDecoder, which owns seeking, decoding and the
 * key frame timeline; this class only steps through times and packages frames. An instance is
 * initialized once with a thumbnail area and the configured bitmap format, then used for
 * extractAccurate or extractKeyFrames, then released. Each extraction asks the decoder to seek and
 * reads the frame time it lands on. It fetches the current frame only when an item needs one, and
 * it reports unreported items to the callback, using lastNoY as the index of the last item already
 * reported.
 */
package app.thumb.extract;

import android.graphics.Bitmap;
import android.util.Log;

import app.thumb.Debug;

import com.prilaren.vavcomposition.thumb.extractor.simpleDecoder.ThumbDecoder;

import java.util.List;

/**
 * 内置解码器提取器。支持精准提取和关键帧提取。
 */
abstract class SimpleDecoderExtractor implements ThumbExtractor {
    protected final String tag = getClass().getSimpleName();
    protected final ThumbDecoder decoder;
    /**
     * Bitmap format handed to the decoder at init.
     */
    private final Bitmap.Config config;

    protected SimpleDecoderExtractor(ThumbDecoder decoder, Bitmap.Config config) {
        this.decoder = decoder;
        this.config = config;
    }

    @Override
    public boolean init(int thumbArea) {
        // A second init is rejected with an exception, while a non-positive area only returns
        // false.
        if (isInitialized()) {
            throw new IllegalStateException("has initialized");
        }

        if (thumbArea <= 0) {
            Log.e(tag, "init: thumbArea->" + thumbArea);
            return false;
        }
        long t = System.currentTimeMillis();
        boolean s = decoder.init(thumbArea, config);
        if (Debug.ENABLED) {
            t = System.currentTimeMillis() - t;
            Log.e(tag, "init:  " + s + " cost:" + t);
        }
        return s;
    }

    public boolean isInitialized() {
        return decoder.isInitialized();
    }

    @Override
    public long getDuration() {
        // The duration reported is the decoder's average key frame gap.
        return decoder.getAvgKeyFrameGap();
    }


    @Override
    public void release() {
        decoder.release();
    }

    /**
     * Each sample time from s in steps of g takes the decoder's current frame until the sample
     * time passes that frame's time; then the decoder seeks to the sample time. Here s equal to e
     * is allowed and adds nothing. lastNoY starts at -1, meaning nothing has been reported yet.
     */
    @Override
    public void extractAccurate(List<ExtractedAccurateItem> ret, long s, long e, long g, int no, AccurateExtractCallback extractCb) {
        if (Debug.ENABLED) {
            Log.d(tag, "extract() called with: ret = [" + ret + "], s = [" + s + "], e = [" + e + "], gap = [" + g + "], notifyThreshold = [" + no + "], extractCb = [" + extractCb + "]");
        }
        if (ret == null || !ret.isEmpty()) {
            throw new IllegalArgumentException("ret should be an empty list.");
        }
        if (s > e || g <= 0 || no <= 0) {
            throw new IllegalArgumentException("s->" + s + " e->" + e + " g->" + g + " no->" + no);
        }

        long t_ = System.currentTimeMillis();

        long t = System.currentTimeMillis();
        // The returned value is the time of the frame the decoder landed on, which the items
        // record as frameTime.
        final long f_t = decoder.seekTo(s, 5);
        if (Debug.ENABLED) {
            Log.e(tag, "extract: seekTo cost: " + (System.currentTimeMillis() - t));
        }
        long curT = s;
        long curFrameT = f_t;
        int lastNoY = -1;
        outer:
        while ((extractCb == null || !extractCb.isCancelled()) && curT < e) {
            //noinspection PointlessBooleanExpression
            if (Debug.ENABLED) {
                Log.i(tag, "extract: loop begin ---------------------------------" + "curFrameT->" + curFrameT + " curT->" + curT);
            }
            // One frame reference per decoder position: getCurFrame is called at most once and
            // only when an item needs a bitmap, so runs made only of placeholders never fetch one.
            Bitmap f = null;
            // Once the decoder reports its end, the current frame fills every remaining sample
            // time, and all items after lastNoY go out in one final report, whose size can be
            // zero.
            if (decoder.reachEnd()) {
                // 已经到尾了。
                while (curT < e) {
                    if (extractCb != null && extractCb.acceptAccurateItem(curT, true, curFrameT)) {
                        ret.add(new ExtractedAccurateItem(null, curFrameT, curT, 0));
                    } else {
                        if (f == null) {
                            f = decoder.getCurFrame();
                        }
                        ret.add(new ExtractedAccurateItem(f, curFrameT, curT, getRatio(curFrameT)));
                    }
                    curT += g;
                }
                if (extractCb != null) {
                    int fs = lastNoY + 1;
                    extractCb.onAccurateItems(ret, fs, ret.size() - fs);
                }
                break;
            } else {
                // 没到尾部
                while (curT < e) {
                    // When the sample time passes the current frame time, the decoder seeks to it
                    // and the outer loop restarts with the new frame time; Debug.BUG receives the
                    // expectation that the new time is later than the previous one.
                    if (extractCb != null && extractCb.isCancelled() || curT >= e || curT > curFrameT) {
                        if (curT < e) {
                            long tt = System.currentTimeMillis();
                            final long preCurFrameT = curFrameT;
                            final long newFrameT = decoder.seekTo(curT, 4);
                            Debug.BUG(() -> newFrameT > preCurFrameT);
                            if (Debug.ENABLED) {
                                Log.e(tag, "extract: seekTo cost: " + (System.currentTimeMillis() - tt) + " curT->" + curT + " curFrameT->" + newFrameT + " originT->" + preCurFrameT);
                            }
                            curFrameT = newFrameT;
                            continue outer;
                        } else {
                            break outer;
                        }
                    }
                    if (extractCb != null && extractCb.acceptAccurateItem(curT, true, curFrameT)) {
                        ret.add(new ExtractedAccurateItem(null, curFrameT, curT, 0));
                    } else {
                        if (f == null) {
                            f = decoder.getCurFrame();
                        }
                        ret.add(new ExtractedAccurateItem(f, curFrameT, curT, getRatio(curFrameT)));
                    }
                    curT += g;
                    if (extractCb != null) {
                        // Reports everything after lastNoY each time the size reaches a multiple
                        // of no or the range ends; with no=4 and 10 items in total, the reports
                        // cover items 0-3, 4-7 and 8-9.
                        if (ret.size() % no == 0 || curT >= e) {
                            int fs = lastNoY + 1;
                            extractCb.onAccurateItems(ret, fs, ret.size() - fs);
                            lastNoY = ret.size() - 1;
                        }
                    }
                }
            }
        }

        if (Debug.ENABLED) {
            Log.e(tag, "extract: cost: " + (System.currentTimeMillis() - t_) + " " + ret.size() + " " + ret);
        }
    }

    /**
     * Walks key frames on a grid s, s+g, s+2g and so on. After each key it takes the key returned
     * by getNextKeyFrameTime for the next grid point strictly after the current key, so closely
     * spaced keys collapse to one item per step. The walk ends at e or at the decoder's last key
     * frame.
     */
    @Override
    public void extractKeyFrames(List<ExtractedKeyItem> ret, long s, long e, long g
            , int no, KeyExtractCallback extractCb) {
        if (Debug.ENABLED) {
            Log.d(tag, "extractKey2() called with: ret = [" + ret + "], s = [" + s + "], e = [" + e + "], g = [" + g + "], notifyThreashold = [" + no + "], extractCb = [" + extractCb + "]");
        }
        if (ret == null || !ret.isEmpty()) {
            throw new IllegalArgumentException("ret should be an empty list.");
        }
        if (s > e || g <= 0 || no <= 0) {
            throw new IllegalArgumentException("s->" + s + " e->" + e + " g->" + g + " no->" + no);
        }

        long t_ = System.currentTimeMillis();

        long curKeyT;
        final long alignS = s;
        // curT holds the key frame time reached by the seek, while curKeyT tracks the grid
        // position starting at s.
        long curT = decoder.seekTo(alignS, 2);
        curKeyT = s;
        int lastNoY = -1;

        while (true) {
            if (extractCb != null && extractCb.isCancelled()) {
                // 取消了。
                break;
            }
            // If the first key already lies at or after e, the loop ends here before any item is
            // added or reported.
            if (curT >= e) {
                break;
            }
            if (extractCb != null && extractCb.acceptKeyItem(true, curT)) {
                ret.add(new ExtractedKeyItem(null, curT, 0));
            } else {
                // A frame is decoded only when the callback does not accept the time alone; the
                // decoder seeks to the key before reading it.
                decoder.seekTo(curT, 0);
                Bitmap f = decoder.getCurFrame();
                ret.add(new ExtractedKeyItem(f, curT, getRatio(curT)));
            }
            // At the decoder's last key frame, whatever is still unreported goes out as the final
            // batch.
            if (curT >= decoder.getLastKeyFrameTime()) {
                notifyKeyItems(ret, lastNoY, extractCb, alignS);
                break;
            }
            // Moves the grid to its smallest point not below curT. With s=0 and g=1000, curT=2500
            // gives 3000. curT=3000 also gives 3000, which the next step pushes to 4000, so the
            // search always moves strictly past curT.
            curKeyT += Math.ceil((curT - curKeyT) * 1.0 / g) * g;
            // step = g 时，要手动加一下。
            if (curKeyT == curT) {
                curKeyT += g;
            }

            final long preCurT = curT;
            final long nextT = decoder.getNextKeyFrameTime(curKeyT);
            Debug.BUG(() -> preCurT + " " + nextT, () -> nextT > preCurT);
            curT = nextT;

            if (extractCb != null) {
                // Once the next key reaches e, the remainder is reported as final; the loop then
                // stops at the check above.
                if (curT >= e) {
                    lastNoY = notifyKeyItems(ret, lastNoY, extractCb, alignS);
                } else {
                    // restCount counts items added since the last report. A full batch of no items
                    // is reported from lastNoY+1, after which lastNoY marks that batch's final
                    // item.
                    int restCount = ret.size() - 1 - lastNoY;
                    if (restCount % no == 0) {
                        lastNoY++;
                        extractCb.onKeyItems(ret, lastNoY, restCount, false);
                        lastNoY = ret.size() - 1;
                    }
                }
            }
        }

        if (Debug.ENABLED) {
            Log.e(tag, "extractKey2:" + ret.size() + " cost: " + (System.currentTimeMillis() - t_));
        }
    }

    protected float getRatio(long time) {
        return decoder.getSampleScale(time);
    }

    /**
     * Notifies the items not yet reported, or a single fallback frame when nothing was extracted.
     *
     * @return index of the last notified item
     */
    private int notifyKeyItems(List<ExtractedKeyItem> ret, int lastNo, KeyExtractCallback extractCb, long alignS) {
        // Without a callback nothing is reported and lastNo is returned unchanged, as it also is
        // when the list is empty and no fallback is wanted.
        if (extractCb != null) {
            if (ret.size() == 0) {
                if (extractCb.wantsEmptyFallback()) {
                    // The fallback frame is taken by seeking to the start s, and its time is the
                    // position the decoder actually landed on rather than s.
                    decoder.seekTo(alignS, 0);
                    Bitmap f = decoder.getCurFrame();
                    ret.add(new ExtractedKeyItem(f, decoder.getCurPosition(), getRatio(alignS)));
                    extractCb.onKeyItem(ret.get(0));
                    return 0;
                }
            } else {
                // Reports from lastNo+1 to the end with last=true; with lastNo=7 and 10 items,
                // that is position 8, size 2.
                extractCb.onKeyItems(ret, lastNo + 1, ret.size() - 1 - lastNo, true);
                return ret.size() - 1;
            }
        }
        return lastNo;
    }
}
