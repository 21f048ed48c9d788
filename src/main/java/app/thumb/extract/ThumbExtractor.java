/*
 * Declares the contract shared by the thumbnail extractors: init with a target thumbnail area,
 * extract key frame items or per-time items into a caller-supplied empty list, then release.
 * Callbacks can cancel, accept placeholders without bitmaps, and receive results in batches given
 * by a start position and a count.
 */
package app.thumb.extract;

import android.graphics.Bitmap;

import java.util.List;

public interface ThumbExtractor {
	/**
	 * Returns false when the source cannot be opened or decoded; the shown implementations differ
	 * on a second call, one returning true and one throwing.
	 */
	boolean init(int thumbArea);

	long getDuration();

	void extractKeyFrames(List<ExtractedKeyItem> ret, long start, long seek, long step, int notifyThreshold, KeyExtractCallback extractCb);

    void extractAccurate(List<ExtractedAccurateItem> ret, long start, long seek, long step, int notifyThreshold, AccurateExtractCallback extractCb);

    void release();

    interface CancelCallback {

        /**
         * is task has cancelled?
         *
         * @return YES if cancel notify, NO do nothing.
         */
        boolean isCancelled();
    }
    
    interface KeyExtractCallback extends CancelCallback{
		boolean wantsEmptyFallback();

		/**
		 * Returning true makes the extractor store an item with no bitmap and ratio 0 for that
		 * time.
		 */
		boolean acceptKeyItem(boolean onlyA, long curT);

		void onKeyItem(ExtractedKeyItem item);

		/**
		 * pos is the index in ret of the first new item and size is their count; last is true only
		 * for the final batch.
		 */
		void onKeyItems(List<ExtractedKeyItem> ret, int pos, int size, boolean last);

	}

    interface AccurateExtractCallback extends CancelCallback {
		/**
		 * expT is the requested sample time and curT is the time of the frame that would be used
		 * for it.
		 */
		boolean acceptAccurateItem(long expT, boolean onlyA, long curT);

		void onAccurateItems(List<ExtractedAccurateItem> ret, int i, int diff);
    }

    final class ExtractedAccurateItem {
		public final Bitmap frame;
		// 实际帧的时间
		public final long frameTime;
		// 希望的时间
		public final long forTime;
		/**
		 * Zero for placeholder items that carry no frame.
		 */
		public final float ratio;

		public ExtractedAccurateItem(Bitmap frame, long frameTime, long forTime, float ratio) {
			this.frame = frame;
			this.frameTime = frameTime;
			this.forTime = forTime;
			this.ratio = ratio;
		}

		@Override
		public String toString() {
			return "ExtractedAccurateItem{" +
					"frame=" + frame +
					", frameT=" + frameTime +
					", forT=" + forTime +
					'}';
		}
	}

	final class ExtractedKeyItem {
		public final Bitmap frame;
		// 帧时间
		public final long frameTime;
		public final float ratio;

		public ExtractedKeyItem(Bitmap frame, long frameTime, float ratio) {
			this.frame = frame;
			this.frameTime = frameTime;
			this.ratio = ratio;
		}

		@Override
		public String toString() {
			return "ExtractedKeyItem{" +
					"frame=" + frame +
					", frameT=" + frameTime +
					'}';
		}
	}
}
