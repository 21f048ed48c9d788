/*
 * Runs detection on the edited image and stores the results in FaceDataManager under a
 * caller-chosen resultId. Later calls such as applyLevel, analyzeAcne, updatePoints and
 * detectMoles read those results back. Face and body results are flat float arrays whose first
 * element is the record count. Each face record holds a rectangle and 106 points whose coordinates
 * are mapped into 0..1 by v/2 + 0.5. Acne analysis writes one mask file per face. Mole detection
 * crops each face from the source image, runs YOLOX on it and paints the moles it finds into one
 * shared mask texture.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Size;

import com.gzy.moledetect.DetectedObj;
import com.gzy.moledetect.YOLOXDetector;
import com.calvinia.muscle.editor.bean.AcneInfo;
import com.calvinia.muscle.editor.bean.MoleInfoBean;
import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.bitmap.body.BodyDetector;
import com.calvinia.muscle.editor.bitmap.detect.nativedetect.NativeDetector;
import com.calvinia.muscle.editor.facedata.DetectCache;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.teardown.ReleaseManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SkinAnalyzer extends EditPanelHolder {

    /**
     * Last input size pushed to BodyDetector. Both values are zero until the first sync, so the
     * first call pushes any non-zero size.
     */
    private int imageWidth;
    private int imageHeight;

    public SkinAnalyzer(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Forwards the size only when it changed, so repeated calls for the same image make no extra
     * setImageSize calls.
     */
    private void syncImageSize() {
        Size rawSize = controller.getInputSize();
        if (imageWidth != rawSize.getWidth() || imageHeight != rawSize.getHeight()) {
            imageWidth = rawSize.getWidth();
            imageHeight = rawSize.getHeight();
            // Synchronize image size for detection
            BodyDetector.getInstance().setImageSize(rawSize.getWidth(), rawSize.getHeight());
        }
    }

    /**
     * Detection
     * @param mode        Detection mode
     *                    0 - Face detection
     *                    1 - Body detection
     *                    2 - Portrait segmentation
     * @return resultId, or -1 on failure
     */
    public int detect(int mode, int resultId, int framesIndex, Rect mediaRect) {
        // Runs first so that BodyDetector has the current input size before it detects.
        syncImageSize();
        if (mode == 0) {
            float[] detectResult = BodyDetector.getInstance().detectFace(framesIndex, mediaRect);
            if (detectResult == null) {
                return -1; // Detection failed
            }
            // detectResult[0] is the number found. Exactly 1 reports the single-face event, more
            // than 1 the multiple-face event, and 0 reports nothing; the result is stored even
            // when the count is 0.
            if (detectResult.length > 0 && detectResult[0] > 0) {
                if (detectResult[0] == 1) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_singleface", "1.1");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_multipleface", "1.1");
                }
            }
            FaceDataManager.getInstance().setFaceData(resultId, detectResult);
        } else if (mode == 1) {
            float[] detectResult = BodyDetector.getInstance().detectBody(framesIndex, mediaRect);
            if (detectResult == null) {
                return -1; // Detection failed
            }
            // Same counting rule as the face branch, applied to bodies.
            if (detectResult.length > 0 && detectResult[0] > 0) {
                if (detectResult[0] == 1) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_singlebody", "1.1");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_multiplebody", "1.1");
                }
            }
            FaceDataManager.getInstance().setBodyData(resultId, detectResult);
        } else if (mode == 2) {
            Portrait portrait = BodyDetector.getInstance().segmentPortrait(framesIndex); // Segment portrait
            if (portrait == null) {
                return -1; // Segmentation failed
            }
            FaceDataManager.getInstance().setPortrait(resultId, portrait);
        } else {
            // Any mode other than 0, 1 or 2 returns -1 without touching stored data.
            return -1;
        }
        return resultId; // Detection successful
    }

    @Override
    public void onDetach() {
        NativeDetector.init(DetectSettings.maxBody);
        ReleaseManager.getInstance().start();
    }

    @Override
    public void onRelease() {
        FaceDataManager.getInstance().clear();
        BodyDetector.getInstance().clear();
        ReleaseManager.getInstance().stop();
    }

    /**
     * Dispatches to the FaceDataManager apply method that matches actionMode; 5 and any value
     * outside 0 to 4 and 6 do nothing.
     */
    public void applyLevel(int resultId, int actionMode) {
        if (actionMode == 0) {
            FaceDataManager.getInstance().applyFaceLevel(resultId);
        } else if (actionMode == 1) {
            FaceDataManager.getInstance().applyBodyLevel(resultId);
        } else if (actionMode == 2) {
            FaceDataManager.getInstance().applyPortraitLevel(resultId);
        } else if (actionMode == 3) {
            FaceDataManager.getInstance().applyAcneLevel(resultId);
        } else if (actionMode == 4) {
            FaceDataManager.getInstance().applyFaceExtraLevel(resultId);
        } else if (actionMode == 6) {
            FaceDataManager.getInstance().applyMoleLevel(resultId);
        }
    }

    public int analyzeAcne(int resultId, int maskMode) {
        float[] detectResult = FaceDataManager.getInstance().getFaceData(resultId);
        // Needs stored face data with a positive count, as stored by detect in mode 0 or by
        // updatePoints.
        if (detectResult == null || detectResult[0] <= 0) {
            return -1; // No face data
        }
        syncImageSize();
        float[] facePoints = new float[106 * 2]; // 212
        float[] rect = new float[4];
        // The loop runs while faceIndex is below the count, so a count of 2 handles faces 0 and 1.
        // Records that extractRecord cannot fit are skipped and get no AcneInfo.
        for (int faceIndex = 0; faceIndex < detectResult[0]; ++faceIndex) { // Face count
            if (!extractRecord(detectResult, faceIndex, facePoints, rect)) {
                continue; // Record out of range
            }
            // Construct rectangle
            RectF rectF = new RectF(rect[0] / 2f + 0.5f, rect[1] / 2f + 0.5f, rect[2] / 2f + 0.5f, rect[3] / 2f + 0.5f);
            // Expand the face rectangle
            rectF.set(
                    Math.max(0, rectF.left - Math.abs(rectF.width()) * 0.25f),
                    Math.min(1, rectF.top + Math.abs(rectF.height()) * 0.5f),
                    Math.min(1, rectF.right + Math.abs(rectF.width()) * 0.25f),
                    Math.max(0, rectF.bottom - Math.abs(rectF.height()) * 0.2f)
            );
            String pngPath = DetectCache.getAcnePath(faceIndex);
            boolean analyze = BodyDetector.getInstance().detectAcne(maskMode, rectF, pngPath);
            if (!analyze) {
                // A failed analysis still stores an AcneInfo, with an empty path, so every
                // extracted face gets an entry.
                pngPath = "";
            }
            FaceDataManager.getInstance().setAcneInfo(resultId, faceIndex, new AcneInfo(pngPath, rectF));
        }
        return resultId;
    }

    public void updatePoints(int resultId, int maskMode, Size frameSize) {
        float[] result = FaceDataManager.getInstance().getFaceData(resultId);
        if (result == null || result[0] <= 0) {
            return; // No face data
        }
        // The detector returns two arrays: the first replaces the face data under resultId, and
        // the second is stored as extra face data. A null result leaves both untouched.
        float[][] outlinePoints = BodyDetector.getInstance().detectFacePoints(maskMode, frameSize, result);
        if (outlinePoints == null) {
            return;
        }
        FaceDataManager.getInstance().setFaceData(resultId, outlinePoints[0]);
        FaceDataManager.getInstance().setFaceExtraData(resultId, outlinePoints[1]);
    }

    public ConcurrentHashMap<Integer, MoleInfoBean> detectMoles(int resultId, String originImagePath) {
        // Keyed by face index. Faces without a kept mole get no entry, and each early exit returns
        // this empty map rather than null.
        ConcurrentHashMap<Integer, MoleInfoBean> moleMap = new ConcurrentHashMap<>();
        Map<Integer, RectF> rectFMap = new HashMap<>();
        float[] result = FaceDataManager.getInstance().getFaceData(resultId);
        if (result == null || result[0] <= 0) {
            return moleMap; // No face data
        }
        Bitmap bitmap = null;
        // Plain paths are loaded with loadFullBitmap; content or file URIs go through
        // loadUriBitmap with the activity.
        if (!UriUtils.isContentOrFileUri(originImagePath)) {
            bitmap = ImageUtils.loadFullBitmap(originImagePath);
        } else {
            bitmap = ImageUtils.loadUriBitmap(activity, Uri.parse(originImagePath));
        }
        boolean initResult = YOLOXDetector.initNet();
        if (!ImageUtils.isBitmapUsable(bitmap) || !initResult) {
            return moleMap; // Return empty collection
        }
        // All pixel math below uses the size of the scaled bitmap, not the original's.
        Bitmap scaleBitmap = ImageUtils.scaleBitmap(bitmap, 1080, 1080, false);
        // The mask matches the scaled image's size and starts fully transparent. Moles that are
        // found are painted onto it as filled red ovals.
        Bitmap mask = scaleBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);
        RectF rectF;
        float[] facePoints = new float[106 * 2]; // 212
        float[] rect = new float[4];
        for (int faceIndex = 0; faceIndex < result[0]; ++faceIndex) { // Face count
            if (!extractRecord(result, faceIndex, facePoints, rect)) {
                continue; // Record out of range
            }
            // Convert normalized value to image coordinates
            for (int pointIndex = 0; pointIndex < facePoints.length / 2; ++pointIndex) {
                facePoints[pointIndex * 2] = (facePoints[pointIndex * 2] / 2f + 0.5f) * scaleBitmap.getWidth();
                facePoints[pointIndex * 2 + 1] = scaleBitmap.getHeight() - (facePoints[pointIndex * 2 + 1] / 2f + 0.5f) * scaleBitmap.getHeight();
            }
            // Stretching
            float stratchRatio = 0.2f; // Stretching ratio
            // The pixel conversion flips y: a normalized top of 0.6 maps to (1 - (0.3 + 0.5)) *
            // height = 0.2 * height. Left and right are clamped to the bitmap here; top and bottom
            // are clamped after stretching.
            float left = Math.max((rect[0] / 2f + 0.5f) * scaleBitmap.getWidth(), 0);
            float top = (1 - (rect[1] / 2f + 0.5f)) * scaleBitmap.getHeight();
            float right = Math.min((rect[2] / 2f + 0.5f) * scaleBitmap.getWidth(), scaleBitmap.getWidth());
            float bottom = (1 - (rect[3] / 2f + 0.5f)) * scaleBitmap.getHeight();
            // The face box grows by 20% of its height at top and bottom. For example, top 200 and
            // bottom 600 give 80, so the edges move to 120 and 680 before clamping.
            float height = Math.abs(top - bottom) * stratchRatio;
            top = Math.max(0, top - height);
            bottom = Math.min(bottom + height, scaleBitmap.getHeight());
            rectF = new RectF(left, top, right, bottom);
            // Crop the face area for mole detection
            Bitmap yoloxBitmap = Bitmap.createBitmap(scaleBitmap, (int) rectF.left, (int) rectF.top, (int) rectF.width(), (int) rectF.height());
            DetectedObj[] objs = BodyDetector.getInstance().detectMoles(yoloxBitmap);
            boolean existMole = false;
            if (objs != null && objs.length != 0) {
                for (DetectedObj obj : objs) {
                    // Detections with probability below 0.1 are ignored; if none is kept, the face
                    // gets no map entry.
                    if (obj.prob < 0.1) {
                        continue;
                    }
                    // Subtracting 0.2 * -w adds 0.2 * w, so each box shrinks by 20% of its width
                    // and height on every side before being offset into scaled-image coordinates.
                    // For example, x 10 and w 20 give 14 to 26 within the crop.
                    RectF shortRectF = new RectF(rectF.left + obj.x - 0.2f * -obj.w,
                            rectF.top + obj.y - 0.2f * -obj.h,
                            rectF.left + obj.x + obj.w + 0.2f * -obj.w,
                            rectF.top + obj.y + obj.h + 0.2f * -obj.h);
                    // A 360-degree arc with useCenter true fills the oval inscribed in the box.
                    canvas.drawArc(shortRectF, 0, 360, true, paint);
                    existMole = true;
                }
                if (!existMole) {
                    continue;
                }
                // The crop rectangle is stored normalized to 0..1 of the scaled bitmap; for
                // example, left 216 on a bitmap 1080 wide becomes 0.2.
                RectF croppedRect = new RectF();
                croppedRect.left = rectF.left / scaleBitmap.getWidth();
                croppedRect.top = rectF.top / scaleBitmap.getHeight();
                croppedRect.right = (rectF.left + rectF.width()) / scaleBitmap.getWidth();
                croppedRect.bottom = (rectF.top + rectF.height()) / scaleBitmap.getHeight();
                rectFMap.put(faceIndex, croppedRect);
            }
        }
        YOLOXDetector.releaseNet(); // Mole detection complete
        ImageUtils.recycleBitmap(scaleBitmap);
        if (rectFMap.isEmpty()) {
            // No result returned
            ImageUtils.recycleBitmap(bitmap);
            ImageUtils.recycleBitmap(mask);
            return moleMap;
        }
        // One FrameBuffer built from the mask is shared by every MoleInfoBean, because the moles
        // of all faces are painted into the same mask.
        FrameBuffer frameBuffer = new FrameBuffer(mask);
        for (Integer imageIndex : rectFMap.keySet()) {
            moleMap.put(imageIndex, new MoleInfoBean(rectFMap.get(imageIndex), frameBuffer));
        }
        // Both bitmaps are recycled only after the FrameBuffer has been created from the mask.
        ImageUtils.recycleBitmap(bitmap);
        ImageUtils.recycleBitmap(mask);
        return moleMap;
    }

    // Each face record is 216 floats after the leading count: 4 for the rect, 212 for the points
    private boolean extractRecord(float[] detectResult, int faceIndex, float[] facePoints, float[] rect) {
        // A record starts after the leading count. For example, face 1 starts at 217 and needs a
        // length of at least 433; otherwise false is returned and the output arrays are left
        // unchanged.
        int offset = 1 + faceIndex * 216;
        if (faceIndex < 0 || offset + 216 > detectResult.length) {
            return false;
        }
        // The first 4 floats fill rect and the next 212 fill facePoints, overwriting the caller's
        // arrays on each call.
        System.arraycopy(detectResult, offset, rect, 0, rect.length);
        System.arraycopy(detectResult, offset + rect.length, facePoints, 0, facePoints.length);
        return true;
    }

}
