/*
 * Persists face, body and human-segment detection results in a database and builds file paths for
 * mask images under the app's files directory. load decides whether stored data can be reused by
 * comparing a version number and the last edited path, both kept in MMKV. On a mismatch it wipes
 * everything; otherwise it reads all three tables on the database executor and passes the maps to
 * the callback on the main thread. The save methods queue single-row writes on the same executor,
 * so callers do not block on the database.
 */
package com.calvinia.muscle.editor.facedata;

import com.prilaren.utils.FileUtil;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.ModelInfo;
import com.calvinia.muscle.editor.detect.room.DBExecutor;
import com.calvinia.muscle.editor.detect.room.entities.BodyEntity;
import com.calvinia.muscle.editor.detect.room.entities.FaceEntity;
import com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity;
import com.calvinia.muscle.editor.util.DebugLog;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DetectCache {
    /**
     * Created when the class is first loaded; load treats a null store as unusable and returns
     * without ever calling the callback.
     */
    private static final MMKV cacheStore = MMKV.mmkvWithID("detect_cache");
    /**
     * Root of every cached file, and clearAll deletes this whole tree. Building it dereferences
     * App.appContext during class loading, so the context must be set before this class is first
     * used.
     */
    private static final String cacheRoot = App.appContext.getFilesDir() + File.separator + "detect_cache";

    public static final String videoDataDir = cacheRoot + File.separator + "video_data";
    private static final String normalDataDir = videoDataDir + File.separator + "normal";

    public static final String imageDataDir = cacheRoot + File.separator + "image_data";


    /**
     * 加载数据缓存信息，用于判断缓存是否可用
     *
     * @param path     编辑文件路径
     * @param isGallay 是否来自相册
     * @param callback 加载回调
     */
    public static void load(String path, boolean isGallay, DetectCache.LoadCallback callback) {
        if (cacheStore == null) {
            DebugLog.log(false);
            return;
        }
        // Version 2 is the only accepted value; a store that was never written yields 0 and forces
        // a full clear.
        int cacheVersion = cacheStore.decodeInt("detect_cache_version", 0);
        String lastPath = cacheStore.decodeString("detect_cache_path", "");
        boolean cacheAvailable;
        // Both conditions must hold: the same path with an older version, or a different path with
        // version 2, both fall into the clearing branch.
        if (cacheVersion == 2 && Objects.equals(lastPath, path)) {
            //缓存版本和路径一致，缓存可用
            cacheAvailable = true;
        } else {
            //否则删除全部缓存
            clearAll();
            cacheAvailable = false;
        }

        //更新缓存版本
        cacheStore.encode("detect_cache_version", 2);
        // Written even when the cache was just cleared, so the next load for this same path finds
        // a match.
        cacheStore.encode("detect_cache_path", path);
        //不存在缓存
        if (!cacheAvailable) {
            // Reported on the main thread with null maps, the same thread the available case uses.
            ThreadUtils.runOnMain(() ->
                    callback.onLoaded(false, null, null, null));
            return;
        }
        //加载缓存数据
        DBExecutor.execute((database) -> {
            // Maps are keyed by each entity's time field; if two rows share a time, the later one
            // in findAll order replaces the earlier.
            Map<Long, FaceLandmarks> faces = new HashMap<>();
            Map<Long, BodyLandmarks> bodies = new HashMap<>();
            Map<Long, ModelInfo> humanSegments = new HashMap<>();

            //人脸
            List<FaceEntity> faceEntities = database.faceDao().findAll();
            for (FaceEntity faceEntity : faceEntities) {
                faces.put(faceEntity.time, faceEntity.toPTFace());
            }

            //身体
            List<BodyEntity> bodyEntities = database.bodyDao().findAll();
            for (BodyEntity bodyEntity : bodyEntities) {
                bodies.put(bodyEntity.time, bodyEntity.toPTBody());
            }

            //人像分割
            List<HumanSegmentEntity> humanSegmentEntities = database.humanSegmentDao().findAll();
            for (HumanSegmentEntity humanSegmentEntity : humanSegmentEntities) {
                humanSegments.put(humanSegmentEntity.time, humanSegmentEntity.toPTHumanSegment());
            }

            // Posted only after all three tables are read, so the callback gets every map at once.
            ThreadUtils.runOnMain(() ->
                    callback.onLoaded(true, faces, bodies, humanSegments));
        });
    }

    /**
     * 清空数据
     */
    public static void clearAll() {
        DBExecutor.execute((database) -> {
            // Drops every table and then the whole cacheRoot directory, including both video and
            // image mask files.
            database.clearAllTables();
            FileUtil.deleteDir(cacheRoot);
        });
    }

    /**
     * 缓存人脸信息
     *
     * @param time 当前时间
     * @param data 人脸信息
     */
    public static void saveFace(long time, FaceLandmarks data) {
        // The entity is built on the calling thread and only the insertOrUpdate is deferred; an
        // existing row for the same time is replaced.
        FaceEntity entity = FaceEntity.by(time, data);
        DBExecutor.execute((database) ->
                database.faceDao().insertOrUpdate(entity));
    }

    /**
     * 缓存人体信息
     *
     * @param time 当前时间
     * @param data 身体信息
     */
    public static void saveBody(long time, BodyLandmarks data) {
        BodyEntity entity = BodyEntity.by(time, data);
        DBExecutor.execute((database) ->
                database.bodyDao().insertOrUpdate(entity));
    }

    public static void saveHumanSegment(long time, ModelInfo data) {
        HumanSegmentEntity entity = HumanSegmentEntity.by(time, data);
        DBExecutor.execute((database) ->
                database.humanSegmentDao().insertOrUpdate(entity));
    }


    //删除视频面部分割缓存
    public static void deleteVideoData() {
        // Removes only the face-segment image folder; human-segment images under the same normal
        // directory stay.
        FileUtil.deleteDir(getFaceSegmentDir());
    }


    //视频目录

    //视频分割面部的目录
    public static String getFaceSegmentDir() {
        return normalDataDir + File.separator + "facesegment_imgs";
    }

    //视频分割面部路径
    public static String getFaceImagePath(long usTime, int faceIndex) {
        // Example: usTime 1000000 and faceIndex 0 give
        // video_data/normal/facesegment_imgs/1000000_0.png under cacheRoot.
        return getFaceSegmentDir() + File.separator + usTime + "_" + faceIndex + ".png";
    }


    //视频分割人体目录
    public static String getHumanSegmentDir() {
        return normalDataDir + File.separator + "humansegment_imgs";
    }

    //视频分割人体路径
    public static String getHumanSegmentImagePath(long usTime) {
        return getHumanSegmentDir() + File.separator + usTime + ".png";
    }


    //图像目录

    //图像分割路径
    public static String getSegmentPath() {
        return imageDataDir + File.separator + "segment.jpg";
    }

    //图像SkinMask路径
    public static String getSkinPath() {
        return imageDataDir + File.separator + "skin.jpg";
    }

    //痘痘遮罩图路径
    public static String getAcnePath(int index) {
        // The index is appended directly, so getAcnePath(2) yields image_data/acne2.jpg.
        return imageDataDir + File.separator + "acne" + index + ".jpg";
    }

    public static String getMixedSegmentPath() {
        return imageDataDir + File.separator + "mixed_segment.jpg";
    }


    public interface LoadCallback {
        /**
         * When available is false all three maps are null; when true they are non-null but may be
         * empty.
         */
        void onLoaded(boolean available,
                      Map<Long, FaceLandmarks> faces,
                      Map<Long, BodyLandmarks> bodies,
                      Map<Long, ModelInfo> humanSegments);
    }
}
