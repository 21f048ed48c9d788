/*
 * Holds per-frame detection results in memory as observable maps keyed by frame index, and
 * converts between microsecond timestamps and frame indices using a static sample rate. init must
 * run before use: it creates the five caches and wires the face, body and human-segment caches to
 * listeners that forward every put to DetectCache, so in-memory results are also persisted.
 * Timestamp lookups convert to a frame index first and return null when the cache was never
 * created; the OrDefault variants return shared placeholder objects instead of null.
 */
package com.calvinia.muscle.editor.facedata;

import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.EyeLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.FrameResult;
import com.calvinia.muscle.editor.landmark.model.ModelInfo;
import com.calvinia.muscle.editor.detect.render.ObservableCache;

import java.util.Set;

/**
 * The static sampleRate is shared by the conversion helpers and every lookup, so changing it
 * changes which frame any timestamp resolves to. The volatile ready flags and lastTimeUs let one
 * thread's writes be seen by readers on other threads without locking.
 */
public class DetectDataStore {
    /**
     * 元素集合：
     * 1. 人脸信息
     * 2. 手势信息
     * 3. 身体信息
     * 4. 姿势识别信息
     * 5. 人像分割信息
     * <p>
     * 能力：
     * 1. 数据为集合对象，可观察，当前集合某个元素发生变化时可进行回调
     * 2. 按照sampleRate进行微秒时间戳 <-> 帧数的转换
     */

    //当前Rate
    public static int sampleRate = 24;
    //默认Rate
    public static int defaultRate = 24;

    //人脸集合。时间戳-> 人脸数据
    private ObservableCache<Long, FaceLandmarks> faces;
    //身体集合。时间戳-> 身体数据
    private ObservableCache<Long, BodyLandmarks> bodies;
    //姿势集合。时间戳-> 姿势数据
    private ObservableCache<Long, EyeLandmarks> poses;
    //人像抠图分割集合。时间戳-> 人像分割数据
    private ObservableCache<Long, ModelInfo> humanSegments;
    //手势数据
    private ObservableCache<Long, FrameResult> gestures;
    //最近一个时间戳
    public volatile long lastTimeUs;
    //人脸检测完毕
    public volatile boolean faceReady;
    //身体检测完毕
    public volatile boolean bodyReady;
    //姿势识别检测完毕
    public volatile boolean poseReady;
    //人像分割检测完毕
    public volatile boolean humanSegmentReady;
    //手势识别完毕
    public volatile boolean gestureReady;
    //数据帧计数
    public long frameCounter;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final DetectDataStore instance = new DetectDataStore();
    }

    public static DetectDataStore getInstance() { return SingletonHolder.instance; }

    //空脸。用于填充null值
    private static final FaceLandmarks emptyFace = new FaceLandmarks(new float[]{0f});

    //空身体。用于填充null值
    private static final BodyLandmarks emptyBody = new BodyLandmarks(new float[]{0f});

    // 空眼睛
    private static final EyeLandmarks emptyPose = new EyeLandmarks(new float[]{0f});


    /**
     * Replaces every cache with a new empty one, so an ObservableCache reference obtained earlier
     * no longer sees new data. Both sampleRate and defaultRate take the given rate, and the
     * counters and ready flags return to their initial values.
     */
    public void init(int sampleRate) {
        //初始化所有集合数据
        faces = new ObservableCache<>(faceListener);
        bodies = new ObservableCache<>(bodyListener);
        poses = new ObservableCache<>();
        humanSegments = new ObservableCache<>(humanSegmentListener);
        gestures = new ObservableCache<>();

        //设置检测Rate
        DetectDataStore.sampleRate = sampleRate;
        DetectDataStore.defaultRate = sampleRate;

        lastTimeUs = 0;
        faceReady = false;
        bodyReady = false;
        poseReady = false;
        humanSegmentReady = false;
        gestureReady = false;
        frameCounter = 0;
    }

    private DetectDataStore() {
    }

    /**
     * 微秒到帧的转换
     *
     * @param timeUs 微秒
     * @return 时间戳对应帧索引
     */
    public static long toFrameIndex(long timeUs) {
        // Rounds to the nearest frame: at 24 fps, 1,000,000 us gives 24, 41,667 us gives 1.000008
        // which rounds to 1, and 20,000 us gives 0.48 which rounds to 0.
        return Math.round(timeUs / (1000.0 * 1000.0) * DetectDataStore.sampleRate);
    }

    /**
     * 帧到微秒的转换
     *
     * @param frameIndex 当前帧索引
     * @return 帧索引对应时间戳
     */
    public static long toTimeUs(long frameIndex) {
        // Inverse of toFrameIndex: frame 1 at 24 fps is 41,666.67 us, rounded to 41,667, which
        // maps back to frame 1.
        return Math.round((double) frameIndex / DetectDataStore.sampleRate * (1000.0 * 1000.0));
    }

    //获取单帧数据
    public BodyLandmarks getBodyAtFrame(long frame) {
        // Expects a frame index, not a timestamp; returns null before init or when that frame has
        // no entry.
        return bodies != null ? bodies.get(frame) : null;
    }

    //根据时间戳索引一帧画面，获取身体信息，包含默认值，确保不为null。注意，这里时间信息为时间戳（微秒），而非帧索引。进行转换
    public BodyLandmarks getBodyOrDefault(long timeUs) {
        BodyLandmarks body = getBodyAtTime(timeUs);
        // Falls back to one shared placeholder, so a change made to the returned object would be
        // seen by every later caller that gets the default.
        return body != null ? body : emptyBody;
    }

    //获取身体信息
    public ObservableCache<Long, BodyLandmarks> getBodies() {
        return bodies;
    }

    //获取所有身体Keys
    public Set<Long> getBodyKeys() {
        // Dereferences bodies without a null check, so this throws NullPointerException if init
        // has not run.
        return bodies.keySet();
    }

    //根据时间戳索引一帧画面，获取身体信息。注意，这里时间信息为时间戳（微秒），会转换为帧索引
    public BodyLandmarks getBodyAtTime(long timeUs) {
        return getBodyAtFrame(toFrameIndex(timeUs));
    }

    //获取姿势识别信息
    public ObservableCache<Long, EyeLandmarks> getPoses() {
        return poses;
    }

    //获取手势识别信息
    public ObservableCache<Long, FrameResult> getGestures() {
        return gestures;
    }

    //根据时间戳索引一帧画面，获取人脸信息。注意，这里时间信息为时间戳（微秒），会转换为帧索引
    public FaceLandmarks getFaceAtFrame(long usTime) {
        // The parameter is a timestamp that is converted here, unlike getBodyAtFrame, which takes
        // a frame index directly.
        long frame = toFrameIndex(usTime);
        return faces != null ? faces.get(frame) : null;
    }

    //根据时间戳索引一帧画面，获取人脸信息，包含默认值，确保不为null。注意，这里时间信息为时间戳（微秒），而非帧索引。进行转换
    public FaceLandmarks getFaceOrDefault(long timeUs) {
        FaceLandmarks face = getFaceAtFrame(timeUs);
        return face != null ? face : emptyFace;
    }

    //获取人脸信息
    public ObservableCache<Long, FaceLandmarks> getFaces() {
        return faces;
    }

    //获取所有人脸Keys
    public Set<Long> getFaceKeys() {
        return faces.keySet();
    }

    //根据时间戳索引一帧画面，获取人像分割信息。注意，这里时间信息为时间戳（微秒），会转换为帧索引
    public ModelInfo getHumanSegmentAtFrame(long timeUs) {
        // Converted with the current sampleRate; null when the cache does not exist or that frame
        // has no segment.
        long index = toFrameIndex(timeUs);
        return humanSegments != null ? humanSegments.get(index) : null;
    }

    //获取所有人像分割信息
    public ObservableCache<Long, ModelInfo> getHumanSegments() {
        return humanSegments;
    }

    //获取所有人像分割Keys
    public Set<Long> getHumanSegmentKeys() {
        return humanSegments.keySet();
    }

    //清空所有数据
    public void clearAll() {
        // Empties the caches but keeps the same instances and leaves sampleRate, counters and
        // ready flags unchanged; the null checks allow calling before init.
        if (faces != null) faces.clear();
        if (bodies != null) bodies.clear();
        if (poses != null) poses.clear();
        if (humanSegments != null) humanSegments.clear();
        if (gestures != null) gestures.clear();
    }

    //监听人脸数据，放入后同步缓存
    private final ObservableCache.Listener<Long, FaceLandmarks> faceListener = new ObservableCache.Listener<Long, FaceLandmarks>() {
        @Override
        public void onPut(Long frameIndex, FaceLandmarks data) {
            // The frame index is passed on as the entity time, so persisted rows, and the maps
            // DetectCache.load rebuilds from them, use the same frame-index keys.
            DetectCache.saveFace(frameIndex, data);
        }
    };

    //监听身体数据，放入后同步缓存
    private final ObservableCache.Listener<Long, BodyLandmarks> bodyListener = new ObservableCache.Listener<Long, BodyLandmarks>() {
        @Override
        public void onPut(Long frameIndex, BodyLandmarks data) {
            // Each body put queues one database write on DBExecutor.
            DetectCache.saveBody(frameIndex, data);
        }
    };

    //监听人像分割数据，放入后同步缓存
    private final ObservableCache.Listener<Long, ModelInfo> humanSegmentListener =
            new ObservableCache.Listener<Long, ModelInfo>() {
                @Override
                public void onPut(Long frameIndex, ModelInfo data) {
                    DetectCache.saveHumanSegment(frameIndex, data);
                }
            };
}
