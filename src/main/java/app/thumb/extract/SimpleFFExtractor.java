/*
 * Binds the decoder-driven extraction to a SimpleFFThumbDecoder for one path, producing RGB_565
 * frames.
 */
package app.thumb.extract;

import android.graphics.Bitmap;

import com.prilaren.vavcomposition.thumb.extractor.simpleDecoder.SimpleFFThumbDecoder;

public final class SimpleFFExtractor extends SimpleDecoderExtractor {
	public SimpleFFExtractor(String path) {
		super(new SimpleFFThumbDecoder(path), Bitmap.Config.RGB_565);
	}
}
