/*
 * Decodes the first video track of a file path or descriptor with MediaCodec, seeking and decoding
 * frame by frame toward a requested time and rendering matching frames to a Surface. Call
 * initFromPath or initFromFd first: it opens the MediaExtractor and reads duration, size,
 * rotation, frame rate and bitrate. Then startDecoder creates and configures the codec.
 * computeSampleDuration measures the keyframe spacing that shouldSkip relies on, and seekTo
 * records the target time that lets decodeFrameAt decode behind or far ahead of the current frame.
 * decodeFrameAt and seekTo share and update currentTimeUs, seekTimeUs and endOfStream.
 */
package com.calvinia.muscle.editor.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.calvinia.muscle.editor.core.DeviceCompat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder {
    private static final String TAG = "g";
    /**
     * Stays -1 when the track format has no bitrate key.
     */
    private int bitrate = -1;
    private MediaCodec codec;
    // 当前时间戳
    private long currentTimeUs = 0;
    /**
     * Created by startDecoder and refilled by each dequeueOutputBuffer call in decodeFrameAt.
     */
    private MediaCodec.BufferInfo bufferInfo;
    // 帧率和帧间隔
    private int frameRate = 30;
    /**
     * The default matches 30 fps, 33333 µs; initInternal recomputes it when the format carries a
     * frame rate.
     */
    private long frameIntervalUs = 1000000 / 30;
    // 视频时长
    private long durationUs;
    // key frame duration
    private long sampleDurationUs = -1L;
    // seek请求标记
    private long seekTimeUs = -1L;
    // 解码输入队列状态
    private boolean inputQueued = false;
    private int height;
    /**
     * Stays 0 when the format has no rotation-degrees key.
     */
    private int rotation;
    private int width;
    private MediaExtractor extractor;
    // 是否已结束
    private boolean endOfStream;

    // 编解码形式
    private MediaFormat format;
    /**
     * Set once decodeFrameAt releases any real output buffer, rendered or not; release does not
     * reset it.
     */
    private boolean hasDecodedFrame = false;

    /**
     * Runs the init steps in order and stops at the first failure, releasing the extractor so a
     * failed call leaves nothing open. A positive duration, width and height are required;
     * rotation, frame rate and bitrate are optional and keep their defaults.
     */
    private boolean initInternal(Object openStyle) {
        try {
            openExtractor(openStyle);
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }
        int trackIndex;
        try {
            //视频轨道
            trackIndex = findVideoTrack();
        } catch (Exception e2) {
            e2.printStackTrace();
            release();
            return false;
        }
        if (trackIndex < 0) {
            Log.e(TAG, "initInternal: not found video track");
            release();
            return false;
        }
        // Selecting the track makes readSampleData and seekTo act on video samples only.
        this.extractor.selectTrack(trackIndex);
        MediaFormat trackFormat = this.extractor.getTrackFormat(trackIndex);
        this.format = trackFormat;
        if (trackFormat.containsKey("durationUs")) {
            this.durationUs = this.format.getLong("durationUs");
        }
        if (this.durationUs <= 0) {
            Log.e(TAG, "initInternal: illegal video duration");
            release();
            return false;
        }
        if (this.format.containsKey("width")) {
            this.width = this.format.getInteger("width");
        }
        if (this.format.containsKey("height")) {
            this.height = this.format.getInteger("height");
        }
        if (this.width <= 0 || this.height <= 0) {
            Log.e(TAG, "initInternal: Illegal video size");
            release();
            return false;
        }
        if (this.format.containsKey("rotation-degrees")) {
            this.rotation = this.format.getInteger("rotation-degrees");
        }
        if (this.format.containsKey("frame-rate")) {
            int integer = this.format.getInteger("frame-rate");
            this.frameRate = integer;
            // Example: 24 fps gives 1000000 / 24 = 41666 µs after the cast.
            this.frameIntervalUs = (long) (1000000.0f / integer);
        }
        if (this.format.containsKey("bitrate")) {
            this.bitrate = this.format.getInteger("bitrate");
        }
        return true;
    }

    /**
     * Returns true when decodeFrameAt should not decode. That happens when the time is behind the
     * current frame, or at least one keyframe interval away from it, unless it is the pending seek
     * target. Example with sampleDurationUs 2000000 and currentTimeUs 1000000: 2500000 is decoded
     * (gap 1500000), while 4000000 is skipped unless seekTo(4000000) was called. Before
     * computeSampleDuration runs, any time not behind is decoded.
     */
    private boolean shouldSkip(long timeUs) {
        if (timeUs < currentTimeUs) {
            return (seekTimeUs == timeUs) ? false : true;
        }

        if (sampleDurationUs < 0L) {
            return false;
        }

        if (Math.abs(currentTimeUs - timeUs) < sampleDurationUs) {
            return false;
        }

        return (seekTimeUs == timeUs) ? false : true;
    }

    /**
     * Returns the first track whose mime starts with video, or -1 when none does.
     */
    private int findVideoTrack() throws Exception {
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            String str = extractor.getTrackFormat(index).getString("mime");
            if (str.startsWith("video")) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 按1秒间隔采集关键帧时间戳
     * @return 关键帧时间戳列表
     */
    private List<Long> collectSampleTimes() {
        // Example: a 3500000 µs video with keyframes every 2 s yields 0, 0, 2000000, 2000000 from
        // the four seeks, each stored once, and durationUs is then appended: [0, 2000000,
        // 3500000].
        List<Long> timestamps = new ArrayList<>();
        long timeUs = 0;
        while (timeUs < durationUs) {
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long sampleTime = extractor.getSampleTime();
            if (!timestamps.contains(sampleTime)) {
                timestamps.add(sampleTime);
            }
            timeUs += 1000000;           //间隔1s获取
        }
        if (!timestamps.isEmpty()) {
            // getSampleTime gives a negative value when no sample is available at the seek point,
            // so the duration replaces that entry instead of being appended.
            if (timestamps.get(timestamps.size() - 1) < 0) {
                timestamps.set(timestamps.size() - 1, durationUs);
            } else {
                timestamps.add(durationUs);
            }
        }
        // Rewinds so that decoding starts from the beginning after the probe seeks.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        return timestamps;
    }

    public boolean initFromFd(FileDescriptor fd) {
        return initInternal(fd);
    }

    public boolean initFromPath(String path) {
        return initInternal(path);
    }

    /**
     * 启动解码器
     * @param surface 绑定纹理
     * @return true: configure success
     */
    public boolean startDecoder(Surface surface) {
        // Requires a successful initFromPath or initFromFd, since format is read here.
        String mime = format.getString("mime");
        if (TextUtils.isEmpty(mime)) {
            Log.e(TAG, "initInternal: Illegal mime type");
            release();
            return false;
        }
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            Log.e(TAG, "initInternal: codec create failed: " + e.getMessage());
            //mc创建失败
            release();
            return false;
        }
        //成功返回true
        if (!configureDecoder(codec, format, surface)) {
            release();
            return false;
        }
        //buffer info创建
        bufferInfo = new MediaCodec.BufferInfo();
        return true;
    }

    /**
     * 重新定位到目标时间
     * @param seekTimeUs 目标时间
     */
    public void seekTo(long seekTimeUs) {
        // The extractor lands on the keyframe at or before the target, so decodeFrameAt then
        // decodes forward and drops frames until the target is reached. Recording seekTimeUs lets
        // shouldSkip accept that exact time even when it lies behind currentTimeUs.
        if (extractor != null) {
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);        //定位到当前时间戳之前最近的一个关键帧时间
        }
        if (codec != null) {
            //且已送入过输入数据
            if (inputQueued) {
                // Flushing discards frames still held from the old position; it is done only once
                // input has been queued.
                try {
                    codec.flush();                  //冲走解码数据
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        endOfStream = false;
        this.seekTimeUs = seekTimeUs;
    }

    /**
     * 解码到目标时间的帧
     * @return 1: 跳过解码, 2: 到达结尾帧, 3: 已输出目标帧, 4: 未输出目标帧
     */
    public int decodeFrameAt(long timeUs) {
        // Returns as soon as one output frame is released, so a caller reaches the target by
        // calling again while the result is 4. Each pass feeds at most one sample and then drains
        // output. Only empty polls (1 ms each) count against maxCount, so about 100 of them end
        // the call with 4.
        if (shouldSkip(timeUs)) {
            return 1;
        }
        int ret = 4;         //解码结果
        boolean flag = true;
        int index = -1;
        int maxCount = 100;
        while (flag && maxCount > 0) {
            //获得可用的缓冲区索引
            index = codec.dequeueInputBuffer(1000L);
            if (index > -1) {
                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                ((Buffer) inputBuffer).clear();
                //read数据到缓冲区中
                int readSize = extractor.readSampleData(inputBuffer, 0);
                // A negative read size means the track has no more samples; queuing an empty
                // buffer flagged end of stream makes the codec emit its remaining frames and then
                // an end flag.
                if (readSize < 0) {
                    //读取完毕，eos帧（空,end）
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long currentTime = extractor.getSampleTime();

                    codec.queueInputBuffer(index, 0, readSize, currentTime, 0);
                    //切换为下个包
                    extractor.advance();
                }
                //标记已送入输入数据
                inputQueued = true;
            }

            while (true) {
                index = codec.dequeueOutputBuffer(bufferInfo, 1000L);       //decode out the valid data
                if (index == -1) {           //try again later
                    flag = true;
                    maxCount--;
                    break;
                }
                // -3 and -2 are the buffers-changed and format-changed notices; like other
                // negative codes, they lead to another poll without ending the pass.
                if (index != -3 && index != -2) {           //跳过缓冲区或格式变化
                    if (index < 0) {
                        continue;
                    }

                    // Bit 4 is the end-of-stream flag; at the end, currentTimeUs is pinned to the
                    // duration.
                    if ((bufferInfo.flags & 4) == 0) {              //非结尾帧
                        endOfStream = false;
                        currentTimeUs = bufferInfo.presentationTimeUs;      //info timestamp

                    } else {                //end
                        endOfStream = true;
                        currentTimeUs = durationUs;
                    }
                    boolean render;
                    if (endOfStream) {
                        seekTimeUs = -1;
                        render = false;
                        ret = 2;
                    } else { //decode frame output
                        long diff = currentTimeUs - timeUs;
                        // A frame is rendered when it lies after the target or less than one frame
                        // interval before it. Example with target 1000000 and interval 33333: a
                        // frame at 970000 is rendered (gap 30000), while one at 900000 is dropped
                        // and 4 is returned.
                        if (diff > 0 || Math.abs(diff) < frameIntervalUs) {
                            // Clearing the seek target makes later calls fall back to the normal
                            // skip rules.
                            seekTimeUs = -1;
                            ret = 3;
                            render = true;
                        } else {
                            render = false;
                        }

                    }

                    // Any released output frame ends this call, whether it was rendered or not.
                    flag = false;

                    hasDecodedFrame = true;
                    //输出到surface
                    codec.releaseOutputBuffer(index, render);
                    break;
                }
            }
        }
        return ret;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public int getRotation() {
        return rotation;
    }

    public long getFrameIntervalUs() {
        return frameIntervalUs;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getSampleDurationUs() {
        return sampleDurationUs;
    }

    /**
     * Scans all tracks, not only the selected one, for an audio mime type.
     */
    public boolean hasAudioTrack() {
        if (extractor == null) {
            return false;
        }
        int number = extractor.getTrackCount();
        for (int i = 0; i < number; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            //is audio
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDecodedFrame() {
        return hasDecodedFrame;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Measures the gap between the first two keyframe times once and caches it; a later call
     * returns at once when the value is already positive. A single-entry list arises only when the
     * one collected time was negative and was replaced by durationUs, and then the whole duration
     * counts as the interval. The probe leaves the extractor positioned at time 0.
     */
    public void computeSampleDuration() {
        if (sampleDurationUs > 0) {
            return;
        }
        List<Long> sampleTimes = collectSampleTimes();
        if (sampleTimes.isEmpty()) {
            return;
        }

        if (sampleTimes.size() == 1 && durationUs > 0) {
            sampleDurationUs = durationUs;
        } else {
            sampleDurationUs = sampleTimes.get(1) - sampleTimes.get(0);
        }
    }

    /**
     * Stops and releases the codec, then the extractor, guarding each codec step so that one
     * failure does not block the other. Format, size and duration fields are kept; only the
     * playback position and the input flag are reset.
     */
    public void release() {
        if (codec != null) {
            try {
                //查错:mc异常
                codec.stop();
            } catch (Exception e) {
                Log.e(TAG, "release: code stop failed: " + e.getMessage());
            }
            try {
                codec.release();
                codec = null;
            } catch (Exception e) {
                Log.e(TAG, "release: code release failed: " + e.getMessage());
            }
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        currentTimeUs = 0L;
        inputQueued = false;
    }

    public int getColorStandard() {
        // KEY_COLOR_STANDARD exists from API 24; -1 means the value is unknown or not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && format != null) {
            if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                return format.getInteger(MediaFormat.KEY_COLOR_STANDARD);
            }
        }
        return -1;
    }

    /**
     * When the device supports full-size decoding, the format is used as is. Otherwise the shorter
     * side is tried from 160 upward in steps of 16, staying below 2048, until configure and start
     * succeed. The longer side is scaled by the aspect ratio and rounded up to a multiple of 16.
     * Example: 1920x1080 first tries 288x160, since 160 * 1.777 = 284 rounds up to 288. The passed
     * format keeps the last size tried.
     */
    private boolean configureDecoder(MediaCodec codec, MediaFormat format, Surface surface) {
        if (DeviceCompat.isFullSizeDecodeSupported()) {
            try {
                codec.configure(format, surface, null, 0);
                codec.start();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "decoder config: " + e.getMessage());
                return false;
            }
        }
        int codec_max_size = 2048;
        int codec_min_size = 160;
        int align;
        int newHeight = 0, newWidth = 0;
        float ratio = (float) width / height;
        boolean isSuccess = false;
        // 逐步增大尺寸（16对齐），直到解码器配置成功
        for (int targetSize = codec_min_size; targetSize < codec_max_size; targetSize += 16) {
            if (ratio < 1.0f) {
                newHeight = (int) (targetSize / ratio);
                align = newHeight % 16;
                if (align != 0) {
                    newHeight = (newHeight / 16 + 1) * 16;
                }
                newWidth = targetSize;
            } else {
                newWidth = (int) (targetSize * ratio);
                align = newWidth % 16;
                if (align != 0) {
                    newWidth = (newWidth / 16 + 1) * 16;
                }
                newHeight = targetSize;
            }
            format.setInteger(MediaFormat.KEY_WIDTH, newWidth);
            format.setInteger(MediaFormat.KEY_HEIGHT, newHeight);
            try {
                codec.configure(format, surface, null, 0);
                codec.start();
                isSuccess = true;
                break;
            } catch (Exception e) {
                Log.e(TAG, "decoder config: " + e.getMessage());
            }
        }
        if (isSuccess) {
            Log.d(TAG, "decoder config success: " + newWidth + "x" + newHeight);
        }
        try {
            // On the reduced-size path only, pauses 100 ms before returning, whether or not a size
            // was accepted.
            Thread.sleep(100L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Only a FileDescriptor or a String path is accepted; anything else throws, which initInternal
     * turns into a false result.
     */
    private void openExtractor(Object openStyle) throws IOException {
        if (openStyle instanceof FileDescriptor) {
            extractor = new MediaExtractor();
            extractor.setDataSource((FileDescriptor) openStyle);
        } else if (openStyle instanceof String) {
            extractor = new MediaExtractor();
            extractor.setDataSource((String) openStyle);
        } else {
            throw new IOException("invalid access style");
        }
    }
}
