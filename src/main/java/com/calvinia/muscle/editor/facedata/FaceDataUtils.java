/*
 * Reads face and body results from DetectDataStore for a timestamp and prepares them for
 * rendering: normalizing, capping the number of faces, and converting pixel coordinates into
 * normalized device coordinates. It also holds helpers for picking the closest key in a set,
 * sizing the preview canvas and reordering face blocks by score. All methods are static and keep
 * no state of their own.
 */
package com.calvinia.muscle.editor.facedata;

import android.graphics.Rect;
import android.util.Size;

import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.util.PoseArrayUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class FaceDataUtils {

    //人脸最大数量
    public static int getDisplayRate() {
        // Returns DetectSettings.maxFace, used as the cap passed to limitPersons.
        return DetectSettings.maxFace;
    }


    /**
     * 根据当前时间，获取人脸坐标
     *
     * @param timeUs 当前时间，微秒
     * @return Face信息，格式为 [n, x1,y1 x2,y2, ...]
     */
    public static float[] getFaceCoords(long timeUs) {
        // Exact-frame lookup only; returns null when that frame has no face data, without trying
        // neighbors.
        FaceLandmarks faces = DetectDataStore.getInstance().getFaceAtFrame(timeUs);
        if (faces != null) {
            float[] normalizedFaces = faces.normalize();
            return PoseArrayUtils.limitPersons(normalizedFaces, getDisplayRate());
        }
        return null;
    }

    /**
     * 获取一个最近帧的人脸坐标
     *
     * @param timeUs 当前时间，微秒。有容差，容差范围会尝试取前后最近一帧，前提是时间差不超过500ms
     * @return Face信息，格式为 [n, x1,y1 x2,y2, ...]
     */
    public static float[] getNearestFaceCoords(long timeUs) {
        FaceLandmarks faces = DetectDataStore.getInstance().getFaceAtFrame(timeUs);
        if (faces == null) {
            // Only on a miss: take the key nearest to timeUs and accept it when it lies less than
            // 500000 away.
            Long key = findNearest(DetectDataStore.getInstance().getFaceKeys(), timeUs);
            long diff = 500000; //500ms
            if (key != null && Math.abs(key - timeUs) < diff) {
                faces = DetectDataStore.getInstance().getFaceAtFrame(key);
            }
        }
        if (faces != null) {
            float[] normalizedFaces = faces.normalize();
            return PoseArrayUtils.limitPersons(normalizedFaces, getDisplayRate());
        }
        return null;
    }

    //根据当前时间，获取身体坐标
    public static float[] getBodyCoords(long timeUs) {
        BodyLandmarks bodies = DetectDataStore.getInstance().getBodyAtTime(timeUs);
        if (bodies != null) {
            return bodies.scale(1.0f, 1.0f);
        }
        return null;
    }


    /**
     * 查找Key Set中的最近Frame key，key就是微秒时间戳
     *
     * @param set 时间key set
     * @param t   时间戳
     * @return 最近key
     */
    public static Long findNearest(Set<Long> set, long t) {
        // Copies the set into a TreeSet on each call, so cost grows with the number of keys.
        // Example: keys {10, 20} and t = 14 give floor 10 and ceiling 20, distances 4 and 6, so 10
        // wins; at t = 15 the distances tie and 20 is returned because the comparison is strict.
        TreeSet<Long> tree = new TreeSet<>(set);
        Long l = tree.floor(t); // <= t
        Long g = tree.ceiling(t); // >= t
        return (l == null && g == null) ? null :
                (l == null ? g :
                        (g == null ? l :
                                ((float) Math.abs(t - l) < Math.abs(t - g) ? l : g)));
    }


    //计算预览画布大小
    public static Size computeSize(int videoW, int videoH, int rotation) {
        int previewW, previewH;
        int refSize = 720;
        if (videoW > videoH) {
            //横屏视频，以宽度为基准
            float ratio = (float) videoW / videoH;
            previewW = refSize;
            previewH = (int) (previewW / ratio);
        } else {
            //竖屏视频，以高度为基准
            float ratio = (float) videoW / videoH;
            previewH = refSize;
            previewW = (int) (previewH * ratio);
        }
        // A 90 or 270 degree rotation swaps the sides: a 1440 x 720 video gives 720 x 360, which
        // becomes 360 x 720.
        if (rotation == 90 || rotation == 270) {
            int t = previewW;
            previewW = previewH;
            previewH = t;
        }
        return new Size(previewW, previewH);
    }


    /**
     * 将坐标转换为NDC归一化坐标系。x = x / width * 2.0 - 1.0，y = (height - y) / height * 2.0 - 1.0
     *
     * @param coords 首项为count，每2个数字为一个坐标
     * @param w      原宽
     * @param h      原高
     * @return NDC坐标
     */
    public static float[] normalizeCoords(float[] coords, int w, int h) {
        float[] out = new float[coords.length];

        out[0] = coords[0];

        // Values after the leading count are x,y pairs, x at odd and y at even indices; with
        // length 5 the loop runs i = 1, 2 and covers indices 1 to 4. Example: w 720, h 1280, point
        // (180, 0) becomes (-0.5, 1.0), so the top edge maps to +1.
        for (int i = 1; i <= coords.length / 2; ++i) {
            out[i * 2] = (h - coords[i * 2]) / h * 2f - 1f;
            out[i * 2 - 1] = coords[i * 2 - 1] / w * 2f - 1f;
        }

        return out;
    }

    /**
     * For coordinates from a crop: points are scaled by srcRect.width()/w, shifted by the crop's
     * left and top, then mapped to NDC over predictWidth x predictHeight with y flipped. Example:
     * w 180 and a crop with left 100 and width 360 give coeff 2; x 90 becomes 280, and with
     * predictWidth 560 that is (280/560 - 0.5) * 2 = 0.
     */
    public static float[] mapCoords(float[] coords, int w, int h, int predictWidth, int predictHeight, Rect srcRect) {
        if (srcRect == null) {
            return normalizeCoords(coords, w, h);
        }
        float[] out = new float[coords.length];

        out[0] = coords[0];
        float coeff = (float) srcRect.width() / w;
        for (int i = 1; i <= coords.length / 2; ++i) {
            out[2 * i] = (((coords[2 * i] * coeff) + srcRect.top) / predictHeight - 0.5f) * -2f;
            out[2 * i - 1] = (((coords[2 * i - 1] * coeff) + srcRect.left) / predictWidth - 0.5f) * 2f;
        }
        return out;
    }


    /**
     * 根据score将人脸从小到大排序
     */
    public static float[] sortByScore(float[] faces) {
        // 第一个索引是人脸数，每张人脸占216个数字
        final int STRIDE = 216;
        // Assumes one leading count plus 216 values per face; integer division drops the leading
        // value, so 433 values give 2 faces.
        int count = faces.length / STRIDE;

        // 如果数量小于2，则不必排序
        if (count < 2) {
            return faces;
        }

        // 每个位置保存人脸的下标
        int[] indexArr = new int[count];
        Arrays.fill(indexArr, -1);

        // 排序，score最小的排在最前面
        for (int i = 0; i < count; ++i) {
            // 每一人脸Score起始位置
            int faceStartPos = i * STRIDE + 1;
            // The score is the first value of each face block.
            float faceScore = faces[faceStartPos];

            // 遍历indexArr
            for (int j = 0; j < count; ++j) {
                if (indexArr[j] == -1) {
                    indexArr[j] = faceStartPos;
                    break;
                } else {
                    // 某一张脸下标不为-1，比较score
                    if (faceScore < faces[indexArr[j]]) {
                        // 小于了，将后面的元素复制一份往后推
                        System.arraycopy(indexArr, j, indexArr, j + 1, count - j - 1);
                        // Insertion sort over block start positions; the shift drops the last
                        // slot, which is still -1 while fewer than count faces are placed. Equal
                        // scores keep input order because the test is strict. Example: scores 0.9
                        // then 0.3 yield positions [217, 1].
                        indexArr[j] = faceStartPos;
                        break;
                    }
                }
            }
        }

        // 按照排序好的下标复制数组
        float[] out = new float[faces.length];
        out[0] = faces[0];
        int outPos = 1;
        for (int i = 0; i < count; ++i) {
            // Copies each whole block in ascending score order after the unchanged leading count.
            System.arraycopy(faces, indexArr[i], out, outPos, STRIDE);
            outPos += STRIDE;
        }

        return out;
    }
}
