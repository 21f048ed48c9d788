/*
 * Process-wide singleton that coordinates face, body, segmentation, pose and gesture detection for
 * one video at a time. initVideo builds an AsyncDetectService over the video, stores its frame
 * rate in DetectDataStore, loads cached results and creates the detection stages. The
 * startFaceDetection, startBodyDetection and startSegmentDetection calls then register stages as
 * sinks of that service. startDetect runs a separate FrameExtractor pass that fills face and body
 * results. Pose and gesture stages obtain faces through fetchFrame, and decodeBuffer and
 * decodeBytes compute body and segmentation results on demand. Callbacks reach DetectCallback on
 * the main thread, and release must come before another initVideo.
 */
package com.calvinia.muscle.editor.facedata;

import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bitmap.BackgroundExecutor;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.ModelInfo;
import com.calvinia.muscle.editor.detect.render.AsyncDetectService;
import com.calvinia.muscle.editor.detect.render.ObservableCache;
import com.calvinia.muscle.editor.facetrack.EdgeDetector;
import com.calvinia.muscle.editor.facetrack.FaceDetector;
import com.calvinia.muscle.editor.facetrack.FrameExtractor;
import com.calvinia.muscle.editor.facetrack.FrameInterpolator;
import com.calvinia.muscle.editor.facetrack.IrisDetector;
import com.calvinia.muscle.editor.facetrack.MotionDetector;
import com.calvinia.muscle.editor.util.DebugLog;
import com.calvinia.muscle.editor.util.ExtractorUtil;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import java.nio.ByteBuffer;

/**
 * 视频人脸人体识别管理器
 */
public class VideoDetectManager {
    private String videoPath;
    private AsyncDetectService decodeService;
    private DetectCallback callback;
    private FaceDetector faceStage;
    private FrameInterpolator bodyStage;
    private MotionDetector gestureStage;
    private IrisDetector poseStage;
    private EdgeDetector segmentStage;
    /**
     * Set only while a startDetect pass runs. It is volatile because onComplete and cancelDetect
     * clear it.
     */
    private volatile FrameExtractor detector;
    /**
     * Gates every public entry point; release clears it, so late callbacks and cache results are
     * ignored.
     */
    private volatile boolean initialized = false;
    private final RectF cropRect = new RectF(0f, 0f, 1f, 1f);
    public long startTime = -1;
    public long endTime = -1;
    private final AsyncDetectService.DetectListener decodeListener = new AsyncDetectService.DetectListener() {
        @Override
        public void onFrameDone(long timestamp) {
            notifyFrame(timestamp);
        }

        @Override
        public void onFinished() {
            // Ignored after release, when the stage fields are null.
            if (!initialized) {
                return;
            }
            DetectDataStore.getInstance().humanSegmentReady = segmentStage.isComplete();
            DetectDataStore.getInstance().poseReady = poseStage.isComplete();
            DetectDataStore.getInstance().gestureReady = gestureStage.isComplete();
            notifyReady();
        }
    };
    private final FrameExtractor.FrameListener detectListener = new FrameExtractor.FrameListener() {
        @Override
        public void onFrame(long timestamp) {
            notifyFrame(timestamp);
            DetectDataStore.getInstance().lastTimeUs = timestamp;
        }

        @Override
        public void onComplete() {
            // Ignored after release. Otherwise face and body are marked ready unconditionally, and
            // the extractor is released so a later startDetect can create a new one.
            if (!initialized) {
                return;
            }
            DetectDataStore.getInstance().faceReady = true;
            DetectDataStore.getInstance().bodyReady = true;
            releaseDetector();

            if (faceStage != null) {
                faceStage.setForceDetect(true);
            }
            if (bodyStage != null) {
                bodyStage.setEnabled(true);
            }

            notifyReady();
        }
    };

    private void releaseDetector() {
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }

    /** Stops the running frame detection; startDetect can begin it again. */
    public void cancelDetect() {
        releaseDetector();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final VideoDetectManager instance = new VideoDetectManager();
    }

    private VideoDetectManager() {
    }

    public static VideoDetectManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Runs the callback directly when already on the main thread, otherwise posts it there.
     * Reading the field into a local means a callback cleared in the meantime is skipped.
     */
    private void notifyReady() {
        if (ThreadUtils.isMainThread()) {
            DetectCallback cb = callback;
            if (cb != null) {
                cb.onReady();
            }
        } else {
            ThreadUtils.runOnMainThread(() -> {
                DetectCallback cb = callback;
                if (cb != null) {
                    cb.onReady();
                }
            });
        }
    }

    /**
     * Handles one video at a time: a second call before release is logged and ignored. The path
     * may be a plain file path or a content or file URI string.
     */
    public void initVideo(String path, boolean useCache) {
        Log.d("VideoDetectManager2", "initVideo: ");
        if (initialized) {
            DebugLog.logDetail(false, VideoDetectManager.class.getName() + " 初始化失败");
            return;
        }
        initialized = true;
        videoPath = path;

        if (UriUtils.isContentOrFileUri(path)) {
            Uri uri = Uri.parse(path);
            decodeService = new AsyncDetectService(uri);
        } else {
            decodeService = new AsyncDetectService(path);
        }
        // Crop and range must be set before initVideo, because they are copied into the service
        // before start.
        decodeService.setCropRect(cropRect);
        decodeService.setRange(startTime, endTime);
        decodeService.start();

        // 视频的帧率
        int frameRate = 30;
        try {
            MediaExtractor extractor = new MediaExtractor();
            if (UriUtils.isContentOrFileUri(path)) {
                Uri uri = Uri.parse(path);
                ParcelFileDescriptor fileDescriptor = ExtractorUtil.openDescriptor(App.appContext, uri);
                extractor.setDataSource(fileDescriptor.getFileDescriptor());
                fileDescriptor.close();
            } else {
                extractor.setDataSource(path);
            }
            int videoTrackIndex = ExtractorUtil.findVideoTrack(extractor);
            extractor.selectTrack(videoTrackIndex);
            MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            extractor.release();
        } catch (Exception ignored) {
        }

        DetectDataStore.getInstance().frameCounter = startTime;
        DetectDataStore.getInstance().init(frameRate);

        ObservableCache<Long, FaceLandmarks> faces = DetectDataStore.getInstance().getFaces();
        ObservableCache<Long, BodyLandmarks> bodies = DetectDataStore.getInstance().getBodies();
        ObservableCache poseResults = DetectDataStore.getInstance().getPoses();
        ObservableCache frameSegments = DetectDataStore.getInstance().getHumanSegments();
        ObservableCache gestureResults = DetectDataStore.getInstance().getGestures();

        // 尝试加载检测数据缓存
        DetectCache.load(path, useCache, (isLoaded, cachedFaces, cachedPoses, cachedSegs) -> {
            // Skipped once released, so results that arrive after release do not refill the
            // cleared stores.
            if (!initialized) {
                return;
            }
            if (isLoaded) {
                faces.putAll(cachedFaces);
                bodies.putAll(cachedPoses);
                frameSegments.putAll(cachedSegs);
            }
        });

        faceStage = new FaceDetector(faces);
        bodyStage = new FrameInterpolator(bodies);
        gestureStage = new MotionDetector(gestureResults);
        // The gesture and pose stages get face landmarks through fetchFrame, which runs the face
        // stage on demand for frames not yet cached.
        gestureStage.setDetector((bytes, w, h, time) -> {
            FaceLandmarks face = fetchFrame(bytes, w, h, time);
            return face;
        });
        poseStage = new IrisDetector(poseResults);
        poseStage.setDetector((buffer, w, h, time) -> {
            FaceLandmarks face = fetchFrame(buffer, w, h, time);
            return face;
        });
        segmentStage = new EdgeDetector(frameSegments);
    }

    /**
     * 释放资源，内部使用异步调用
     */
    public void release() {
        if (!initialized) {
            return;
        }
        initialized = false;
        callback = null;

        if (decodeService != null) {
            decodeService.release();
            decodeService = null;
        }

        releaseDetector();

        DetectDataStore.getInstance().clearAll();

        // Stage fields are nulled before their release moves to a background thread. fetchFrame,
        // decodeBuffer and decodeBytes then see null and skip work, instead of using a stage that
        // is being released.
        FaceDetector tempFace = faceStage;
        FrameInterpolator tempBody = bodyStage;
        MotionDetector tempGesture = gestureStage;
        IrisDetector tempPose = poseStage;
        EdgeDetector tempSegment = segmentStage;

        faceStage = null;
        bodyStage = null;
        gestureStage = null;
        poseStage = null;
        segmentStage = null;

        BackgroundExecutor.execute(() -> {
            try {
                tempFace.release();
                tempBody.reset();
                tempGesture.release();
                tempPose.release();
                tempSegment.release();
            } catch (Throwable e) {
                DebugLog.logError(e);
            }
        });
    }

    public void startDetect() {
        // Does nothing until initVideo has run, or while a pass is already active.
        if (!initialized) {
            return;
        }
        if (detector != null) {
            return;
        }

        ObservableCache<Long, FaceLandmarks> faceDatas = DetectDataStore.getInstance().getFaces();
        ObservableCache<Long, BodyLandmarks> bodyDatas = DetectDataStore.getInstance().getBodies();

        detector = new FrameExtractor(faceDatas, bodyDatas);
        detector.setListener(detectListener);
        if (UriUtils.isContentOrFileUri(videoPath)) {
            Uri uri = Uri.parse(videoPath);
            detector.setSource(uri);
        } else {
            detector.setSource(videoPath);
        }
        detector.setCropRect(cropRect);
        detector.start();
        // The field is re-read after start, since onComplete or cancelDetect can clear it.
        if (detector != null) {
            detector.setTrimRange(startTime, endTime);
        }
    }

    public void startBodyDetection() {
        // Requires initVideo. addTask ignores a stage that is already registered, and otherwise
        // resumes decoding from the last seek.
        if (!initialized) {
            return;
        }
        decodeService.addTask(bodyStage);
    }

    public void startFaceDetection() {
        if (!initialized) {
            return;
        }
        decodeService.addTask(faceStage);
    }

    public void startSegmentDetection() {
        if (!initialized) {
            return;
        }
        decodeService.addTask(segmentStage);
    }

    public void seekTo(long timestamp) {
        AsyncDetectService service = decodeService;
        if (service != null) {
            service.seekTo(timestamp);
        }
    }

    public void notifyFrame(long timestamp) {
        if (ThreadUtils.isMainThread()) {
            DetectCallback cb = callback;
            if (cb != null) {
                cb.onFrame(timestamp);
            }
        } else {
            ThreadUtils.runOnMainThread(() -> {
                DetectCallback cb = callback;
                if (cb != null) {
                    cb.onFrame(timestamp);
                }
            });
        }
    }

    /**
     * Returns cached face landmarks for the timestamp; if none exist, runs the face stage on this
     * frame and reads the store again. The result is null if the stage is gone or stored nothing
     * for that time.
     */
    private FaceLandmarks fetchFrame(byte[] bytes, int width, int height, long time) {
        FaceLandmarks data = DetectDataStore.getInstance().getFaceAtFrame(time);
        if (data != null) {
            return data;
        }
        FaceDetector stage = faceStage;
        if (stage != null) {
            stage.onFrameData(bytes, width, height, time);
            notifyFrame(time);
        }
        return DetectDataStore.getInstance().getFaceAtFrame(time);
    }

    /**
     * Must follow initVideo, because it also registers the decode listener on the service created
     * there.
     */
    public void setCallback(DetectCallback callback) {
        this.callback = callback;
        decodeService.setListener(decodeListener);
    }

    public void setCropRect(RectF cropRect) {
        this.cropRect.set(cropRect);
    }

    public void setRange(long start, long end) {
        startTime = start;
        endTime = end;
    }

    /**
     * Same lookup-then-compute pattern as fetchFrame, using the body stage. The result is read
     * back from the store, so it may still be null.
     */
    public BodyLandmarks decodeBuffer(ByteBuffer buffer, int w, int h, long time) {
        // 判断是否已有数据，没有则插入
        BodyLandmarks body = DetectDataStore.getInstance().getBodyAtTime(time);
        if (body != null) {
            return body;
        }
        FrameInterpolator stage = bodyStage;
        if (stage != null) {
            stage.processFrame(buffer, w, h, time);
            notifyFrame(time);
        }
        return DetectDataStore.getInstance().getBodyAtTime(time);
    }

    /**
     * Segmentation counterpart of decodeBuffer: it computes the result only on a cache miss and
     * may return null if the stage is gone.
     */
    public ModelInfo decodeBytes(byte[] data, int width, int height, long presentationTimeUs) {
        // 判断是否已有数据，没有则插入
        ModelInfo segment = DetectDataStore.getInstance().getHumanSegmentAtFrame(presentationTimeUs);
        if (segment != null) {
            return segment;
        }
        EdgeDetector stage = segmentStage;
        if (stage != null) {
            stage.onFrameData(data, width, height, presentationTimeUs);
            notifyFrame(presentationTimeUs);
        }
        return DetectDataStore.getInstance().getHumanSegmentAtFrame(presentationTimeUs);
    }

    public interface DetectCallback {
        void onReady();
        void onFrame(long presentationTimeUs);
    }
}
