/*
 * The caller renders into the encoder's input Surface, and drain moves finished H.264 buffers into
 * the MediaMuxer. The muxer can only start once the encoder reports its output format. Audio
 * samples that arrive before then are queued, and the first of them decides the audio track.
 * writeSample and drain are synchronized on the writer so that the queue, the track ids and
 * muxerStarted change together. Call prepare, then notifyFrameAvailable after each frame, then
 * finish.
 */
package com.calvinia.muscle.editor.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.calvinia.muscle.editor.decoder.MediaDecoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes frames drawn on its input surface to H.264 and writes them into an MP4 file. Frames are
 * drained after each notifyFrameAvailable; finish ends the stream and closes the file. The source's
 * sound comes to writeSample as ADTS frames: the file gets an audio track told by the first frame's
 * header, added when the video track is, and the samples at their times (those before that wait).
 */
public class VideoWriter {
    private static final String TAG = "VideoWriter";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    public interface WriterListener {
        /** The encoder failed; writing has stopped. */
        void onStopped();
    }

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private final List<byte[]> pendingSamples = new ArrayList<>();
    private final List<Long> pendingTimes = new ArrayList<>();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    private boolean muxerStarted;
    private long startUs;
    private int width;
    private int height;
    private WriterListener listener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * Sizes are rounded down to even numbers. startUs is the source's first time stamp, taken off
     * every written time so the file starts at 0.
     */
    public boolean prepare(String path, int width, int height, int frameRate, int bitrate,
                           long startUs, int orientation) {
        // Clearing the low bit rounds down to even: 721 gives 720, and 1 gives 0, which is raised
        // to the minimum of 2.
        this.width = Math.max(2, width & ~1);
        this.height = Math.max(2, height & ~1);
        this.startUs = startUs;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, this.width, this.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE,
                    bitrate > 0 ? bitrate : this.width * this.height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate > 0 ? frameRate : 30);
            // A key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start.
            inputSurface = encoder.createInputSurface();
            encoder.start();
            // The muxer is created here but started only in drain, once the encoder reports its
            // format; the orientation hint must be set before that start.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientation);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "prepare: " + e);
            // Frees whatever was made before the failure, so a false return leaves nothing open.
            release();
            return false;
        }
    }

    public void setListener(WriterListener listener) {
        this.listener = listener;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A frame was drawn on the input surface: writes out what the encoder has ready. */
    public void notifyFrameAvailable() {
        drain(false);
    }

    /** One audio sample of the source, an ADTS frame; false once the writer is closed. */
    public synchronized boolean writeSample(byte[] data, long ptsUs) {
        if (muxer == null) {
            return false;
        }
        if (!muxerStarted) {
            // Kept until drain starts the muxer; the first kept sample also decides the audio
            // track's format.
            pendingSamples.add(data);
            pendingTimes.add(ptsUs);
            return true;
        }
        try {
            writeAudio(data, ptsUs);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeSample: " + e);
            return false;
        }
    }

    private void writeAudio(byte[] adts, long ptsUs) {
        // If no audio track was added when the muxer started, samples that come only after the
        // start are dropped here.
        if (audioTrack < 0) {
            return;
        }
        // Skips the 7-byte header so only the AAC frame is written. Every frame is marked a key
        // frame, and its time is shifted by startUs and kept at 0 or above.
        audioInfo.set(7, adts.length - 7, Math.max(0, ptsUs - startUs), MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(audioTrack, ByteBuffer.wrap(adts), audioInfo);
    }

    /** The AAC track an ADTS header tells of: profile, sample rate and channels (csd-0 from them). */
    private static MediaFormat audioFormat(byte[] adts) {
        // Reads the ADTS bits: the 2-bit profile plus 1 is the AAC object type, and the next 4
        // bits are the sample-rate index. The 3-bit channel count spans the last bit of byte 2 and
        // the top two bits of byte 3.
        int profile = (adts[2] >> 6 & 3) + 1;
        int rate = adts[2] >> 2 & 15;
        int channels = (adts[2] & 1) << 2 | (adts[3] >> 6 & 3);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                MediaDecoder.ADTS_SAMPLE_RATES[rate], channels);
        // csd-0 packs 5 bits of object type, 4 bits of rate index and 4 bits of channels. AAC LC
        // (type 2) with index 4 and 2 channels gives 0x12 0x10.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{
                (byte) (profile << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)}));
        return format;
    }

    private synchronized void drain(boolean endOfStream) {
        if (encoder == null) {
            return;
        }
        try {
            // At the end the encoder is told that no more frames come, so it flushes what it
            // holds.
            if (endOfStream) {
                encoder.signalEndOfInputStream();
            }
            // While frames keep coming, nothing is waited for, and the loop returns on the first
            // empty poll. At the end each poll waits 10 ms, for at most 100 polls.
            for (int tries = 0; tries < 100; tries++) {
                int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // All tracks must be added before muxer.start, so the audio track is added
                    // here too; without queued samples the file gets no audio.
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (!pendingSamples.isEmpty()) {
                        audioTrack = muxer.addTrack(audioFormat(pendingSamples.get(0)));
                    }
                    muxer.start();
                    muxerStarted = true;
                    for (int i = 0; i < pendingSamples.size(); i++) {
                        writeAudio(pendingSamples.get(i), pendingTimes.get(i));
                    }
                    pendingSamples.clear();
                    pendingTimes.clear();
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec config buffers are not written, since the output format passed to
                    // addTrack carries them.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (data != null && info.size > 0 && muxerStarted && !config) {
                        info.presentationTimeUs = Math.max(0, info.presentationTimeUs - startUs);
                        muxer.writeSampleData(videoTrack, data, info);
                    }
                    // Every dequeued buffer is handed back, whether written or not, or the encoder
                    // runs out of output buffers.
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends this drain and notifies the listener; the encoder and muxer stay
            // open until release.
            Log.e(TAG, "drain: " + e);
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    /** Ends writing; with complete the encoder's last frames are written first. */
    public void finish(boolean complete) {
        // Without complete the encoder is not flushed, so its last frames are not written.
        if (complete) {
            drain(true);
        }
        release();
    }

    public synchronized void release() {
        if (encoder != null) {
            try {
                // An exception from stop is only logged, so release and the rest of the cleanup
                // still run.
                encoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "release: " + e);
            }
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            try {
                // A muxer that never started cannot be stopped, so it is only released.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "release: " + e);
            }
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
        audioTrack = -1;
        pendingSamples.clear();
        pendingTimes.clear();
    }
}
