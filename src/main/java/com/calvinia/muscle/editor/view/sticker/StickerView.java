/*
 * Implements an on-screen sticker: a four-corner quad over an image that the user edits by
 * dragging its body, its corner icons, its edge midpoints or its landmark dots, by a two-finger
 * pinch, and by tilt sliders for two axes, while mask painting is handed to BaseEditView. The
 * geometry lives in three arrays: displayVerts holds the untilted quad in image pixels, verts
 * holds it after updateTransform's tilt (still image pixels), and transformedVerts holds verts
 * mapped to view coordinates by transformHelper's display matrix. Gestures build a view-space
 * Matrix, and applyTransform maps verts through it and back to image pixels. updatePerspective
 * then re-derives displayVerts, so tilt changes start from the new position. Touches must arrive
 * as onTouchDown3, then optionally onPointerDown and onScale, then onTouchMove3 and onTouchUp3;
 * each of these returns early until the posted layout step has set initialized.
 */
package com.calvinia.muscle.editor.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.helper.LandmarkUtils;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.image.MaskDrawInfo;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.brush.BaseEditView;
import com.calvinia.muscle.editor.view.shape.GeometryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mode flags decide which branch each handler takes: drawMask sends touches to the base brush code
 * and skips all geometry, while drawKeyPoint sends them to the base class and still runs the hit
 * tests.
 */
public class StickerView extends BaseEditView {

    /**
     * Set by onTouchDown3 from the hit results or by setSelected; drawContent draws nothing while
     * it is false.
     */
    private boolean selected = false;
    public StickerBean stickerBean;

    // the initial dimensions
    private int width = ScreenUtils.dpToPx(150.0f);
    /**
     * width and height are view pixels; initVerts adds them to baseX/baseY before converting the
     * corners to image pixels.
     */
    private int height = ScreenUtils.dpToPx(143.4f);
    /**
     * Used by initVerts as the top-left corner of the first quad in view coordinates, though both
     * callers pass them in as centerX/centerY.
     */
    private float baseX, baseY;
    
    /**
     * Landmark offsets as x,y pairs indexed by landmark id: x maps to u = x/2 + 0.5 and y to v =
     * 0.5 - y/2, so (-1,1) is the quad's top-left and (0,0) its middle; moveSelected writes into
     * this array in place.
     */
    private float[] offsetLandmark;
    /**
     * Only stored here and copied into or out of StickerItemInfo.
     */
    private float[] textureCoordinates;
    
    // 可拉伸控制点数据
    private final RectF handleRect = new RectF();
    public float[] verts = new float[8];  // 编辑中相对于图片的坐标 顺序为 lt rt lb rb
    private float[] displayVerts = new float[8];     // 透视旋转前的顶点坐标
    private float[] transformedVerts = new float[8];  // 当前view中的顶点坐标
    /**
     * Baseline of verts taken at touch down and touch up; revertIfOutside restores it and
     * updateCenter averages it.
     */
    private float[] lastVerts;
    private float[] handlePoints = new float[8];  // 边缘中点的坐标 top, right, bottom, left
    /**
     * Both are reset in bindTransformView to 0.7 times the cancel icon's width.
     */
    private float iconHalfWidth = ScreenUtils.dpToPx(15), iconHalfHeight = ScreenUtils.dpToPx(15);          // 控制点图标相对顶点的偏移
    /**
     * Indexed by vertex 0..3 (lt, rt, lb, rb); drawHandles picks each icon by that index.
     */
    private List<Bitmap> iconBitmaps = new ArrayList<>();  // 控制点icon
    /**
     * findTouchedHandle also uses it to turn a touched corner into a TouchMode ordinal.
     */
    private final int[] cornerOrder = new int[]{0, 1, 3, 2};   // 绘制选框路径时的顶点顺序
    /**
     * Values below the landmark count select a landmark, the next four select the top, right,
     * bottom and left edge handles, and -1 means none.
     */
    private int activeIndex = -1;  // 当前选中的控制点索引
    /**
     * Stays null until initPaints runs, which hitTest checks for.
     */
    private Region hitRegion;
    private Path outlinePath;

    // 手势缩放旋转数据
    private float touchDownX, touchDownY;
    private float lastAngle;  // 存储两指角度
    /**
     * In single-finger ROTATE mode this holds the distance from the finger to the quad center
     * instead.
     */
    private float pinchStartDistance;   // 双指起始距离
    // 缩放旋转中心
    private PointF center = new PointF();
    // Image-space pivot that displayVerts was last derived with
    private PointF perspectiveCenter;
    /**
     * True while the body is dragged or pinched; it gates translation in applyGesture and the work
     * in onScale and keepInsideBounds.
     */
    private boolean zooming = false;
    /**
     * null until the first touch down, which handleTouchAction allows for; isTouching and
     * isTouchInside compare it with NONE.
     */
    private TouchMode touchMode;
    /**
     * Rotation in degrees summed over pinch and rotate-handle gestures; getCornerPoint turns the
     * icon offsets by it.
     */
    private float angle;
    /**
     * Tilt slider values: the angle formula maps -1 to 45°, 0 to 90° (no change) and 1 to 135°.
     */
    private float rotateX, rotateY;
    public float contrast;
    public float brighten;
    public float blend = 0.5f;

    /**
     * transformMatrix holds one incremental view-space step and is reset before each use;
     * getCornerPoint resets rotateMatrix on every call.
     */
    private Matrix transformMatrix, rotateMatrix;
    private List<MaskDrawInfo> maskInfoList = new ArrayList<>();
    private boolean initialized = false;
    /**
     * Carried unchanged through StickerItemInfo snapshots and restores.
     */
    private float[] controls = new float[]{0.5f, 0.5f};
    public boolean horizontalFlip;
    public boolean verticalFlip;

    // 涂抹遮罩和关键点
    public boolean drawMask;
    public String maskFilePath;
    public boolean drawKeyPoint;
    private boolean editMode;
    /**
     * drawStroke uses blur·20/displayScale + 1 as the mask radius and drawMaskCircle uses blur·10
     * + 1; a blur of 0 turns the mask filter off.
     */
    public float paintBlur = 0.4f;
    public float eraserBlur = 0.4f;
    private float paintRadius = EditConst.STICKER_DEFAULT;
    private float eraserRadius = EditConst.STICKER_DEFAULT;
    /**
     * View position of the landmark being dragged; getHandlePoint seeds it and moveSelected adds
     * each move delta.
     */
    private float[] handleOffset = new float[2];
    private float[] cornerSigns;    // 图标相对四个顶点的偏移方向

    /**
     * Identity hash for new stickers; the restoring constructor takes the saved id, so getId stays
     * the same across save and restore.
     */
    private int stickerId;

    // user operation
    public long lastEditTime;
    private Paint fillPaint, strokePaint, dashPaint;
    /**
     * Read by drawGuideLines to draw dashed center lines.
     */
    public boolean drawHorizontalGuide, drawVerticalGuide;
    private Paint shadowPaint, blurPaint;   // 关键点阴影   选框阴影
    private Path guidePath;  // 贴纸自身的选框和网格的path

    /**
     * Its width sets both the icon offset from each corner and the hit radius, half that width, in
     * findTouchedHandle.
     */
    private Bitmap cancelIcon;   // 布局的操作图标
    /**
     * Gates both drawing and hit testing of the four edge handles.
     */
    public boolean showHandles = true;

    private Paint keyPointPaint;

    private StickerListener listener;


    /**
     * Runs after the constructor's post so that the view has a size. If the width is still zero it
     * returns without retrying, which leaves initialized false and every touch handler inert.
     * Paints and icons come first, then matrices, then initVerts, which maps through
     * transformHelper.
     */
    private void onLayoutReady() {
        if (getWidth() == 0) {
            return;
        }
        initPaints();
        initMatrices();
        initVerts();
        if (listener != null) {
            listener.onStickerLayout(this, true);
            // The listener gets onStickerLayout at once and onStickerStateChanged(true, true) 50
            // ms later.
            postDelayed(() -> {
                listener.onStickerStateChanged(true, true);
            }, 50);
        }
        initialized = true;
    }

    private void initPaints() {
        // Resets the base brush radius, which drawStroke reads.
        radius = EditConst.STICKER_DEFAULT;

        fillPaint = new Paint();
        fillPaint.setStrokeWidth(ScreenUtils.dpToPx(8));
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint(fillPaint);
        strokePaint.setStrokeWidth(ScreenUtils.dpToPx(3));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        dashPaint = new Paint(strokePaint);
        dashPaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        // Dashes 24 px long with 15 px gaps, drawn at 2 dp.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{24, 15}, 0));

        guidePath = new Path();

        blurPaint = new Paint(strokePaint);
        blurPaint.setAntiAlias(true);
        shadowPaint = new Paint(fillPaint);

        // Both paints are half-transparent black: blurPaint shades the outline and shadowPaint
        // sits under each landmark dot.
        blurPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        blurPaint.setColor(Color.parseColor("#80000000"));
        shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setColor(Color.parseColor("#80000000"));

        hitRegion = new Region();
        outlinePath = new Path();
        // Called from here, so each layout or restore decodes the icons again.
        bindTransformView();
        // Signs push each icon outward: lt up-left (-1,-1), rt up-right, lb down-left, rb
        // down-right.
        cornerSigns = new float[]{-1, -1, 1, -1, -1, 1, 1, 1};   // 对应选框四个顶点的方向
        keyPointPaint = new Paint();
        keyPointPaint.setColor(Color.parseColor("#5272FD"));
        keyPointPaint.setStyle(Paint.Style.FILL);
        keyPointPaint.setAntiAlias(true);
    }

    private void initMatrices() {
        rotateMatrix = new Matrix();
        transformMatrix = new Matrix();
    }

    /**
     * rectF supplies only width and height, and centerX/centerY become baseX/baseY. Geometry waits
     * for onLayoutReady, so verts stays all zero until then.
     */
    public StickerView(Context context, StickerBean bean, float[] offsetLandmark, float[] textureCoordinates, RectF rectF, float centerX, float centerY) {
        super(context);
        this.stickerBean = bean;
        this.baseX = centerX;
        this.baseY = centerY;
        this.offsetLandmark = offsetLandmark;
        this.textureCoordinates = textureCoordinates;
        width = (int) rectF.width();
        height = (int) rectF.height();
        stickerId = hashCode();
        post(this::onLayoutReady);
    }

    // 根据基准位置和宽高初始化顶点
    private void initVerts() {
        // Fills lt, rt, lb, rb in that order. For baseX 100, baseY 200, width 150 and height 140
        // the view corners are (100,200), (250,200), (100,340), (250,340), and they are then
        // converted to image pixels.
        int vertexIndex = 0;
        for (int row = 0; row < 2; row++) {
            float centerY = baseY + (row / 1.0f) * height;
            for (int col = 0; col < 2; col++) {
                float centerX = baseX + (col / 1.0f) * width;
                verts[vertexIndex * 2] = centerX;
                verts[vertexIndex * 2 + 1] = centerY;
                vertexIndex++;
            }
        }
        // 屏幕坐标转换为图片像素坐标
        transformHelper.getInverseDisplayMatrix().mapPoints(verts);
        // 赋值给displayVerts, 作为获取控制点参照
        displayVerts = verts.clone();
        // Clearing the pivot makes the next updateTransform average the fresh displayVerts.
        perspectiveCenter = null;
        // The first revert baseline is the starting quad.
        lastVerts = verts.clone();
        // View坐标
        updateTransformedVerts();
        invalidate();
    }

    /**
     * A body hit only counts when no landmark, edge handle or corner icon was hit, so onTouchDown3
     * must set activeIndex and touchMode before it calls this.
     */
    public boolean isTouchInside(MotionEvent event) {
        updateOutline();
        // 判断触点是否在四边形内
        return hitRegion.contains((int) event.getX(), (int) event.getY()) && activeIndex < 0 && touchMode == TouchMode.NONE;
    }

    // 检查四边形是否为凸多边形
    private boolean isConvex() {
        // cp1 and cp2 share a sign when rt and lb lie on opposite sides of the diagonal lt–rb; cp3
        // and cp4 test the same for rb and lt around rt–lb.
        double crossProduct1 = (transformedVerts[2] - transformedVerts[0]) * (transformedVerts[7] - transformedVerts[1]) -
                (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[3] - transformedVerts[1]);
        double crossProduct2 = (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[5] - transformedVerts[1]) -
                (transformedVerts[4] - transformedVerts[0]) * (transformedVerts[7] - transformedVerts[1]);
        double crossProduct3 = (transformedVerts[6] - transformedVerts[2]) * (transformedVerts[5] - transformedVerts[3]) -
                (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[7] - transformedVerts[3]);
        double crossProduct4 = (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[1] - transformedVerts[3]) -
                (transformedVerts[0] - transformedVerts[2]) * (transformedVerts[5] - transformedVerts[3]);

        // Both diagonals must split the other two corners. A zero product, as with three collinear
        // corners, counts as not convex; dragging one corner across the far diagonal fails the
        // test.
        return (crossProduct1 * crossProduct2 > 0) && (crossProduct3 * crossProduct4 > 0);
    }

    // 重置操作状态
    private void resetTouchState() {
        touchMode = TouchMode.NONE;  // 触摸类型
        activeIndex = -1;   // 手势控制点索引
        zooming = false;  // 是否正在缩放或旋转
    }

    // 贴纸是否完全覆盖底图
    private boolean isCrossingBounds() {
        // True only when each corner lies strictly beyond the matching image corner: lt above and
        // left of the top-left, rt above and right, rb below and right, lb below and left.
        // keepInsideBounds skips its correction in that case.
        RectF mappedRect = transformHelper.getMappedRect();
        float[] points = verts.clone();
        transformHelper.getDisplayMatrix().mapPoints(points);
        PointF lt = new PointF(points[0], points[1]);
        PointF rt = new PointF(points[2], points[3]);
        PointF rb = new PointF(points[6], points[7]);
        PointF lb = new PointF(points[4], points[5]);
        return lt.x < mappedRect.left && lt.y < mappedRect.top
                && rt.x > mappedRect.right && rt.y < mappedRect.top
                && rb.x > mappedRect.right && rb.y > mappedRect.bottom
                && lb.x < mappedRect.left && lb.y > mappedRect.bottom;
    }

    @Override
    public boolean isSelected() {
        // Returns this view's own flag, which setSelected and onTouchDown3 keep, instead of View's
        // selection state.
        return selected;
    }

    @Override
    public void bindTransformView() {
        // iconBitmaps follows vertex order (lt cancel, rt edit, lb and rb rotate drawable), and
        // drawHandles relies on that order.
        super.bindTransformView();
        cancelIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_cancel);
        Bitmap deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_rotate);
        Bitmap editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_rotate);
        Bitmap edit2Icon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_edit);

        iconBitmaps = Arrays.asList(cancelIcon, edit2Icon, deleteIcon, editIcon);
        // Icon centers sit this far from each corner along both axes.
        iconHalfWidth = iconHalfHeight = cancelIcon.getWidth() * 0.7f;
    }

    @Override
    protected void drawShape() {
        // Called by the base brush code; only mask and key-point modes paint into bitmapCanvas,
        // from the down point to the last point.
        if (drawMask || drawKeyPoint) {
            drawStroke(bitmapCanvas, downX, downY, lastX, lastY);
        }
    }

    public boolean hitTest(MotionEvent event) {
        // Before initPaints there is no region, so nothing can be hit.
        if (hitRegion == null) {
            return false;
        }
        updateOutline();
        // 判断触点是否在四边形内
        return hitRegion.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public int getId() {
        // Returns the sticker id, not an id set through setId.
        return stickerId;
    }

    /**
     * onStickerStateChanged receives (true, true) after layout, touch up and setBean, (false,
     * false) during drag and pinch, and (true, false) after a flip.
     */
    public interface StickerListener {
        void onStickerReady(StickerView sticker);
        void onStickerUpdated(StickerView sticker);
        void onStickerClicked(StickerView sticker);
        void onStickerEdit(StickerView sticker);
        void onStickerDeleted(StickerView sticker);
        void onStickerMoved(StickerView sticker);
        void onStickerStateChanged(boolean added, boolean detecting);
        void onStickerLayout(StickerView sticker, boolean delay);
    }

    /**
     * drawHorizontalGuide draws a vertical dashed segment through the center, from the top-most to
     * the bottom-most corner; drawVerticalGuide draws the horizontal one. Both reuse guidePath, so
     * each resets it first.
     */
    private void drawGuideLines(Canvas canvas) {
        if (drawHorizontalGuide) {
            PointF centerPoint = getCenter();
            Path horizontalPath = guidePath;
            horizontalPath.reset();
            horizontalPath.moveTo(centerPoint.x, getMinY());
            horizontalPath.lineTo(centerPoint.x, getMaxY());
            canvas.drawPath(horizontalPath, dashPaint);
        }
        if (drawVerticalGuide) {
            PointF centerPoint = getCenter();
            Path verticalPath = guidePath;
            verticalPath.reset();
            verticalPath.moveTo(getMinX(), centerPoint.y);
            verticalPath.lineTo(getMaxX(), centerPoint.y);
            canvas.drawPath(verticalPath, dashPaint);
        }

        // The outline starts at lt and visits lt, rt, rb, lb through cornerOrder before closing,
        // so it traces the perimeter and not the lt–rb diagonal.
        guidePath.reset();
        guidePath.moveTo(transformedVerts[0], transformedVerts[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            guidePath.lineTo(transformedVerts[cornerOrder[i] * 2], transformedVerts[cornerOrder[i] * 2 + 1]);
        }
        guidePath.close();
        // 画阴影
        canvas.drawPath(guidePath, blurPaint);
        // 画边框
        canvas.drawPath(guidePath, strokePaint);
    }

    /**
     * Returns the (u,v) of a view point relative to the on-screen quad, the reverse of the
     * landmark mapping; moveSelected turns it into [-1,1] offsets.
     */
    private float[] mapToTexture(float[] point) {
        //      mapPoint是以屏幕为参考，需转换为基于表情框的点
        PointF lt = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF rt = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF lb = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF rb = new PointF(transformedVerts[6], transformedVerts[7]);
        PointF point0 = new PointF(point[0], point[1]);
        PointF uvPt = GeometryUtils.mapFromQuad(point0, lt, lb, rt, rb);
        float[] mapPoint = new float[2];
        mapPoint[0] = uvPt.x;
        mapPoint[1] = uvPt.y;
        return mapPoint;
    }

    /**
     * Four view-space points on the two diagonals at 20% and 80%: with lt (0,0) and rb (100,100)
     * the first and third are (20,20) and (80,80), and the other two lie on rt–lb.
     * keepInsideBounds tests them against the image.
     */
    public List<PointF> getKeyPoints() {
        float[] verticesCopy = verts.clone();
        transformHelper.getDisplayMatrix().mapPoints(verticesCopy);
        PointF transformedVertToV0 = new PointF(verticesCopy[0], verticesCopy[1]);
        PointF transformedVertToV1 = new PointF(verticesCopy[2], verticesCopy[3]);
        PointF transformedVertToV2 = new PointF(verticesCopy[6], verticesCopy[7]);
        // Index 4,5 is lb, so this diagonal runs from rt to lb.
        PointF transformedVertToV3 = new PointF(verticesCopy[4], verticesCopy[5]);
        return Arrays.asList(new PointF(transformedVertToV0.x + (transformedVertToV2.x - transformedVertToV0.x) * 0.2f, transformedVertToV0.y + (transformedVertToV2.y - transformedVertToV0.y) * 0.2f),
                new PointF(transformedVertToV1.x + (transformedVertToV3.x - transformedVertToV1.x) * 0.2f, transformedVertToV1.y + (transformedVertToV3.y - transformedVertToV1.y) * 0.2f),
                new PointF(transformedVertToV0.x + (transformedVertToV2.x - transformedVertToV0.x) * 0.8f, transformedVertToV0.y + (transformedVertToV2.y - transformedVertToV0.y) * 0.8f),
                new PointF(transformedVertToV1.x + (transformedVertToV3.x - transformedVertToV1.x) * 0.8f, transformedVertToV1.y + (transformedVertToV3.y - transformedVertToV1.y) * 0.8f));
    }

    /**
     * Builds a snapshot for saving and clones its arrays so later edits don't reach it.
     * matrixValues is derived from verts, the view size and the scaled content size.
     * setStickerItemInfo reads back the numeric fields, verts, flips, controls and both coordinate
     * arrays.
     */
    public RoundStickerInfo.StickerItemInfo getStickerItemInfo() {
        RoundStickerInfo.StickerItemInfo info = new RoundStickerInfo.StickerItemInfo(0);
        info.id = stickerId;
        info.blend = blend;
        info.brighten = brighten;
        info.contrast = contrast;
        info.rotateY = rotateY;
        info.rotateX = rotateX;
        info.verts = verts.clone();
        info.matrixValues = GeometryUtils.getMatrixValues(verts.clone(), this.getWidth(), this.getHeight(), transformHelper.getScaledContentWidth(), transformHelper.getScaledHeight());
        info.stickerBean = stickerBean.instanceCopy();
        info.angle = angle;
        info.drawMask = drawMask;
        info.maskFilePath = maskFilePath;
        // 旋转翻转信息需要保存和复原
        info.verticalFlip = verticalFlip;
        info.horizontalFlip = horizontalFlip;
        info.eraser = eraser;

        info.controls = controls.clone();
        if (textureCoordinates != null) {
            info.textureCoordinates = Arrays.copyOf(textureCoordinates, textureCoordinates.length);
        }
        if (offsetLandmark != null) {
            info.offsetLandmark = Arrays.copyOf(offsetLandmark, offsetLandmark.length);
        }
        return info;
    }

    /**
     * Returns whether the sticker claims the touch. Mask mode passes the event to the base brush
     * and stops; key-point mode passes it and still runs the hit tests. Priority goes corner icon,
     * then landmark or edge handle, then body.
     */
    public boolean onTouchDown3(MotionEvent event) {
        if (!initialized) {
            return selected;
        }

        if (drawMask) {
            super.onTouchDown(event);
            return selected;
        } else if (drawKeyPoint) {
            super.onTouchDown(event);
        }

        // Refreshes the view corners and the revert baseline before hit testing; center and
        // pinchStartDistance here feed the ROTATE handle.
        updateTransformedVerts();
        lastVerts = verts.clone();
        touchDownX = event.getX();
        touchDownY = event.getY();
        center = this.getCenter();
        pinchStartDistance = GeometryUtils.distance(new PointF(event.getX(), event.getY()), center);

        // 检测是否触摸在修改控制点上
        touchMode = findTouchedHandle(event);   // 角点定位
        if (touchMode == TouchMode.NONE) {
            int[] landmarkIds = LandmarkUtils.getLandmarkIndices(stickerBean.customType);
            activeIndex = findTouchedIndex(event);
            // Only landmark indices need a start position; edge indices start at
            // landmarkIds.length.
            if (activeIndex >= 0 && activeIndex < landmarkIds.length) {
                handleOffset = getHandlePoint(activeIndex);
            }
        }
        // isTouchInside refuses when an icon or handle was already hit, so zooming marks a
        // body-only hit.
        this.zooming = isTouchInside(event);

        // Key-point mode never drags the body.
        if (this.drawKeyPoint) {
            this.zooming = false;
        }
        // 编辑模式下点击操作控制点功能
        if (this.editMode && selected) {
            return true;
        }
        selected = zooming || touchMode != TouchMode.NONE || activeIndex >= 0;
        return selected;
    }

    // 根据透视旋转后的顶点反算旋转前的顶点 displayVerts
    public void updatePerspective() {
        // Undoes updateTransform in reverse order, X tilt first and then Y, about the mean of the
        // current verts. That mean also becomes perspectiveCenter, so the next updateTransform
        // pivots on it. With both sliders at 0 the angle is 90°: sin is 1 and cos is about 0, so
        // displayVerts comes out equal to verts.
        if (verts == null) {
            return;
        }

        // 计算顶点平均
        float sumX = 0, sumY = 0;
        for (int i = 0; i < verts.length / 2; i++) {
            sumX = sumX + verts[i * 2];
            sumY += verts[i * 2 + 1];
        }
        // The four corners are averaged; this local center hides the center field.
        PointF center = new PointF(sumX / 4f, sumY / 4f);
        perspectiveCenter = center;
        float[] checkPoints = verts.clone();
        // 转弧度, 绕水平轴旋转
        float newAngle = (float) (((rotateX + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        // 反算绕X轴的旋转
        int verticeCount = checkPoints.length / 2;
        for (int i = 0; i < verticeCount; i++) {
            float x = checkPoints[2 * i];
            float y = checkPoints[2 * i + 1];
            // Once y is recovered, solving x' = x + (x - cx)(y - cy)·k1 for x gives x = (x'/k1 +
            // y·cx - cx·cy) / (1/k1 + y - cy), with k1 = cos/2000.
            float k1 = (float) Math.cos(newAngle) / 2000f;
            // Inverts y' = cy + (y - cy)·sin.
            y = (float) ((y - center.y) / Math.sin(newAngle) + center.y);
            x = (x / k1 + y * center.x - center.x * center.y) / (1 / k1 + y - center.y);
            checkPoints[i * 2] = x;
            checkPoints[i * 2 + 1] = y;
        }

        float newAngleY = (float) (((rotateY + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        // 反算绕Y轴的旋转
        for (int i = 0; i < verticeCount; i++) {
            float x = checkPoints[2 * i];
            float y = checkPoints[2 * i + 1];
            // Inverts x' = cx + (x - cx)·sin before solving for y the same way the X step solved
            // for x.
            x = (float) (center.x + (x - center.x) / Math.sin(newAngleY));
            float k1 = (float) Math.cos(newAngleY) / 2000f;
            y = (y / k1 + x * center.y - center.y * center.x) / (1 / k1 + x - center.x);
            checkPoints[i * 2] = x;
            checkPoints[i * 2 + 1] = y;
        }

        displayVerts = checkPoints.clone();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (verts == null) {
            return;
        }
        if (!ImageUtils.isBitmapUsable(canvasBitmap)) {
            return;
        }
        if (drawMask) {
            super.onDraw(canvas);
        }
        updateTransformedVerts();
        drawContent(canvas);
        // Draws the brush preview; drawMaskCircle itself draws only in mask mode while a finger is
        // down.
        drawMaskCircle(canvas, lastX, lastY);
    }

    // 将当前的verts顶点坐标作为基准中心点
    public void updateCenter() {
        // Sets center to the mean of lastVerts in image pixels.
        if (lastVerts == null) {
            return;
        }
        float sumX = 0, sumY = 0;
        for (int i = 0; i < lastVerts.length / 2; i++) {
            sumX = sumX + lastVerts[i * 2];
            sumY += lastVerts[i * 2 + 1];
        }
        float[] checkPoints = new float[2];
        checkPoints[0] = sumX / 4f;
        checkPoints[1] = sumY / 4f;
        // center is in image pixels here, while the gesture code stores view coordinates in the
        // same field.
        center = new PointF(checkPoints[0], checkPoints[1]);
    }

    public void updateTransform() {
        // Rebuilds verts from displayVerts with the Y tilt and then the X tilt about
        // perspectiveCenter. Because it restarts from displayVerts each time, moving a slider back
        // and forth does not pile up changes.
        if (verts != null && center != null) {
            // The pivot is cached, so successive slider moves turn about the same point.
            if (perspectiveCenter == null) {
                perspectiveCenter = new PointF((displayVerts[0] + displayVerts[2] + displayVerts[4] + displayVerts[6]) / 4f,
                        (displayVerts[1] + displayVerts[3] + displayVerts[5] + displayVerts[7]) / 4f);
            }
            // Overwrites the shared center with the image-space pivot that applyRotationX/Y read.
            center = new PointF(perspectiveCenter.x, perspectiveCenter.y);
            float[] checkPoints = displayVerts.clone();
            applyRotationY(checkPoints);
            applyRotationX(checkPoints);
            verts = checkPoints.clone();
            updateTransformedVerts();
        }
    }

    // 特效绕Y轴旋转
    private void applyRotationY(float[] checkPoints) {
        // rotateY = -1 gives 45°, so sin ≈ 0.707. A corner 100 px right of and 50 px below the
        // pivot ends up 70.7 px right and moves 100·50·0.707/2000 ≈ 1.8 px in y. At slider 0 the
        // points stay put.
        float newAngle = (float) (((rotateY + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        float k = 2000f;
        for (int i = 0; i < checkPoints.length / 2; i++) {
            float x = checkPoints[2 * i];
            float y = checkPoints[2 * i + 1];
            checkPoints[i * 2] = (float) (center.x + (x - center.x) * Math.sin(newAngle));
            checkPoints[i * 2 + 1] = (float) (y + (x - center.x) * (y - center.y) * Math.cos(newAngle) / k);
        }
    }

    // 绕X轴旋转
    private void applyRotationX(float[] checkPoints) {
        // Mirror of applyRotationY: y distances from the pivot shrink by sin and x gains the same
        // product term divided by 2000.
        float newAngle = (float) (((rotateX + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        float k = 2000f;
        for (int i = 0; i < checkPoints.length / 2; i++) {
            float x = checkPoints[2 * i];
            float y = checkPoints[2 * i + 1];
            checkPoints[i * 2] = (float) (x + (x - center.x) * (y - center.y) * Math.cos(newAngle) / k);
            checkPoints[i * 2 + 1] = (float) (center.y + (y - center.y) * Math.sin(newAngle));
        }
    }

    /**
     * Scans the x values of the view-space corners starting from 10000, so the result never
     * exceeds 10000.
     */
    private float getMinX() {
        float min = 10000;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            min = Math.min(transformedVerts[i * 2], min);
        }
        return min;
    }

    private float getMinY() {
        float min = 10000;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            min = Math.min(transformedVerts[i * 2 + 1], min);
        }
        return min;
    }

    /**
     * Starts from 0, so the result is never below 0.
     */
    private float getMaxX() {
        float max = 0;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            max = Math.max(transformedVerts[i * 2], max);
        }
        return max;
    }

    private float getMaxY() {
        float max = 0;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            max = Math.max(transformedVerts[i * 2 + 1], max);
        }
        return max;
    }

    /**
     * Runs on touch up and acts only after a landmark or edge drag. It restores lastVerts when the
     * view center leaves the image rect (the rect edges count as inside) or when the quad is no
     * longer convex, then rebuilds displayVerts from the restored corners.
     */
    private void revertIfOutside() {
        if (transformHelper == null) {
            return;
        }
        if (activeIndex >= 0) {
            RectF imageRect = transformHelper.getMappedRect();
            PointF centerPoint = getCenter();
            boolean centerInside = !(centerPoint.x < imageRect.left) && !(centerPoint.x > imageRect.right)
                    && !(centerPoint.y < imageRect.top) && !(centerPoint.y > imageRect.bottom);
            if (!centerInside || !isConvex()) {
                verts = lastVerts.clone();
                updatePerspective();
                invalidate();
            }
        }
    }

    /**
     * Acts on touch up for the corner icons: DELETE (lt) calls onStickerDeleted and EDIT (rt)
     * calls onStickerEdit, while ROTATE, TBD and NONE do nothing here.
     */
    private void handleTouchAction() {
        if (touchMode == null) {
            return;
        }
        switch (touchMode) {
            case DELETE:
                onDelete();
                break;
            case EDIT:
                setupPaints();
                break;
        }
    }

    /**
     * Mean of the four image-space corners, mapped to view coordinates; for corners (0,0),
     * (100,0), (0,50), (100,50) the mean is (50,25) before mapping.
     */
    private PointF getCenter() {
        float sumX = 0, sumY = 0;
        for (int i = 0; i < verts.length / 2; i++) {
            sumX = sumX + verts[i * 2];
            sumY += verts[i * 2 + 1];
        }
        float[] checkPoints = new float[2];
        checkPoints[0] = sumX / 4f;
        checkPoints[1] = sumY / 4f;
        // 图片坐标转换为屏幕坐标
        transformHelper.getDisplayMatrix().mapPoints(checkPoints);
        return new PointF(checkPoints[0], checkPoints[1]);
    }

    // 遍历所有控制点, 找到触摸到的点
    private int findTouchedIndex(MotionEvent event) {
        // 计算当前屏幕坐标上的控制点
        if (!drawMask && !drawKeyPoint && showHandles) {
            // Edge handles return the landmark count plus i, so they sort after the landmarks:
            // with 3 landmarks the top edge is 3 and the left edge is 6. The first handle within
            // 12 dp wins.
            for (int i = 0; i < handlePoints.length / 2; i++) {
                PointF edgePoint = new PointF(event.getX(), event.getY());
                if (GeometryUtils.distance(edgePoint, new PointF(handlePoints[i * 2], handlePoints[i * 2 + 1])) < ScreenUtils.dpToPx(12)) {
                    return LandmarkUtils.getLandmarkIndices(stickerBean.customType).length + i;
                }
            }
        }
        // 编辑模式下，点击操作控制点功能
        if (drawKeyPoint && editMode) {
            // Landmark dots are hit-tested only in key-point edit mode, and the first dot within
            // 12 dp is returned as its position in the index list.
            int[] indexArray = LandmarkUtils.getLandmarkIndices(stickerBean.customType);
            for (int i = 0; i < indexArray.length; i++) {
                int id = indexArray[i];
                // 得到像素坐标
                float[] point0 = {offsetLandmark[id * 2] / 2f + 0.5f, 0.5f - offsetLandmark[id * 2 + 1] / 2f};
                // 获取透视变换后的屏幕坐标
                PointF lt = new PointF(transformedVerts[0], transformedVerts[1]);
                PointF rt = new PointF(transformedVerts[2], transformedVerts[3]);
                PointF lb = new PointF(transformedVerts[4], transformedVerts[5]);
                PointF rb = new PointF(transformedVerts[6], transformedVerts[7]);
                PointF pt1 = new PointF(point0[0], point0[1]);
                // Maps the unit-square (u,v) onto the on-screen quad, the same mapping
                // drawLandmarks uses, so hits match the drawn dots.
                PointF pt2 = GeometryUtils.mapToQuad(pt1, lt, rt, lb, rb);
                float[] dispPoint = {pt2.x, pt2.y};
                PointF edgePoint = new PointF(event.getX(), event.getY());
                if (GeometryUtils.distance(edgePoint, new PointF(dispPoint[0], dispPoint[1])) < ScreenUtils.dpToPx(12)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // 涂抹遮罩时不绘制边框
    private void drawContent(Canvas canvas) {
        // && binds tighter than ||, so nothing is drawn while painting a mask with a finger down,
        // while unselected, or during a pinch (active).
        if (drawMask && pressed || !selected || active) {
            return;
        }
        RectF imageRect = transformHelper.getMappedRect();
        canvas.save();
        canvas.clipRect(imageRect);  // 裁剪imageView去除超出边框的内容

        // 点or涂抹进行绘制
        if (!drawMask) {
            // Key-point mode shows only landmarks; otherwise the outline and handles are drawn,
            // and drawLandmarks adds dots only in key-point edit mode.
            if (!drawKeyPoint) {
                drawGuideLines(canvas);
                drawHandles(canvas);
            }
            drawLandmarks(canvas);
        }
        canvas.restore();
    }

    // 图标按钮
    private void drawHandles(Canvas canvas) {
        // 遍历四个顶点 绘制图标
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            if (editMode && i == 1) {   // 编辑模式下隐藏该图标
                continue;
            }
            // lb (index 2) never gets an icon, though findTouchedHandle still maps a touch there
            // to TBD.
            if (i == 2) continue;
            Bitmap icon = iconBitmaps.get(i);
            canvas.save();
            float[] centerPoint = getCornerPoint(i);
            float onePointX = centerPoint[0] - icon.getWidth() / 2f;   // 图标左上角的x坐标
            if (!drawMask) {
                canvas.drawBitmap(icon, onePointX, centerPoint[1] - icon.getHeight() / 2f, fillPaint);
            }
            canvas.restore();
        }
        // The edge squares are drawn after the icons so they sit on top.
        drawCorners(canvas);
    }

    /**
     * The preview radius is half the brush size plus blur·10, so size 40 with blur 0.4 gives 24
     * px, with a mask radius of 5.
     */
    public void drawMaskCircle(Canvas canvas, float x, float y) {
        if (drawMask && pressed && !active) {
            float blur = eraser ? eraserBlur : paintBlur;
            circlePaint.setMaskFilter(blur == 0 ? null : new BlurMaskFilter(blur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(x, y, (eraser ? eraserRadius : paintRadius) / 2 + blur * 10, circlePaint);
        }
    }

    /**
     * Anything that reads transformedVerts or handlePoints relies on this running after the last
     * change to verts.
     */
    private void updateTransformedVerts() {
        transformedVerts = verts.clone();
        transformHelper.getDisplayMatrix().mapPoints(transformedVerts);
        updateHandles();
    }

    // 手势操作点使用： top, right, bottom, left
    private void updateHandles() {
        // The minimum plus half the distance is the midpoint: lt (0,0) and rt (100,10) give a top
        // handle at (50,5). The order is top, right, bottom, left.
        if (transformedVerts.length == 8) {
            handlePoints[0] = Math.min(transformedVerts[0], transformedVerts[2]) + Math.abs(transformedVerts[2] - transformedVerts[0]) / 2;
            handlePoints[1] = Math.min(transformedVerts[1], transformedVerts[3]) + Math.abs(transformedVerts[3] - transformedVerts[1]) / 2;

            handlePoints[2] = Math.min(transformedVerts[2], transformedVerts[6]) + Math.abs(transformedVerts[6] - transformedVerts[2]) / 2;
            handlePoints[3] = Math.min(transformedVerts[3], transformedVerts[7]) + Math.abs(transformedVerts[7] - transformedVerts[3]) / 2;

            handlePoints[4] = Math.min(transformedVerts[4], transformedVerts[6]) + Math.abs(transformedVerts[6] - transformedVerts[4]) / 2;
            handlePoints[5] = Math.min(transformedVerts[5], transformedVerts[7]) + Math.abs(transformedVerts[7] - transformedVerts[5]) / 2;

            handlePoints[6] = Math.min(transformedVerts[0], transformedVerts[4]) + Math.abs(transformedVerts[4] - transformedVerts[0]) / 2;
            handlePoints[7] = Math.min(transformedVerts[1], transformedVerts[5]) + Math.abs(transformedVerts[5] - transformedVerts[1]) / 2;
        }
    }

    private void drawCorners(Canvas canvas) {
        if (showHandles) {
            for (int i = 0; i < handlePoints.length / 2; i++) {
                // Each edge handle is a 10 dp square centered on its midpoint.
                handleRect.set(handlePoints[i * 2] - ScreenUtils.dpToPx(5),
                        handlePoints[i * 2 + 1] - ScreenUtils.dpToPx(5),
                        handlePoints[i * 2] + ScreenUtils.dpToPx(5),
                        handlePoints[i * 2 + 1] + ScreenUtils.dpToPx(5));
                canvas.drawRect(handleRect, keyPointPaint);
            }
        }
    }

    private void drawLandmarks(Canvas canvas) {
        // Dots appear only in key-point edit mode, each drawn as a blurred shadow with a white dot
        // on top.
        if (drawKeyPoint && editMode) {
            int[] indexArray = LandmarkUtils.getLandmarkIndices(stickerBean.customType);
            for (int index : indexArray) {
                float offsetX = offsetLandmark[index * 2];
                float offsetY = offsetLandmark[index * 2 + 1];
                PointF lt = new PointF(transformedVerts[0], transformedVerts[1]);
                PointF rt = new PointF(transformedVerts[2], transformedVerts[3]);
                PointF lb = new PointF(transformedVerts[4], transformedVerts[5]);
                PointF rb = new PointF(transformedVerts[6], transformedVerts[7]);
                // The offset becomes unit-square coordinates with y flipped: offset (1,1) maps to
                // (1,0), the top-right corner.
                PointF pt1 = new PointF(offsetX / 2f + 0.5f, 0.5f - offsetY / 2);
                PointF pt2 = GeometryUtils.mapToQuad(pt1, lt, rt, lb, rb);
                canvas.drawCircle(pt2.x, pt2.y, ScreenUtils.dpToPx(5), shadowPaint);
                canvas.drawCircle(pt2.x, pt2.y, ScreenUtils.dpToPx(5), fillPaint);
            }
        }
    }

    // 关键点在当前选框中的屏幕坐标
    private float[] getHandlePoint(int index) {
        // index is a position in the landmark index list, not a landmark id; the mapping matches
        // drawLandmarks so that a drag starts at the drawn dot.
        int id = LandmarkUtils.getLandmarkIndices(stickerBean.customType)[index];
        float offsetX = offsetLandmark[id * 2];
        float offsetY = offsetLandmark[id * 2 + 1];
        PointF lt = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF rt = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF lb = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF rb = new PointF(transformedVerts[6], transformedVerts[7]);
        PointF pt = GeometryUtils.mapToQuad(new PointF(offsetX / 2f + 0.5f, 0.5f - offsetY / 2f), lt, rt, lb, rb);
        return new float[]{pt.x, pt.y};
    }

    private void onDelete() {
        if (listener != null) {
            listener.onStickerDeleted(this);
        }
    }

    public void updateSticker(float offsets[], float textureCoordinates[], RectF previewRect, float centerX, float centerY) {
        // Replaces the landmark data and base rect, then 50 ms later rebuilds verts with
        // initVerts, discarding the current position, and reports onStickerReady.
        offsetLandmark = offsets;
        this.textureCoordinates = textureCoordinates;
        baseX = centerX;
        baseY = centerY;
        width = (int) previewRect.width();
        height = (int) previewRect.height();
        postDelayed(() -> {
            initMatrices();
            initVerts();
            listener.onStickerReady(this);
        }, 50);
    }

    /**
     * Layout step for the restoring constructor. It matches onLayoutReady but keeps the saved
     * verts, takes them as displayVerts without undoing any tilt, and reports onStickerLayout with
     * false.
     */
    private void restoreLayout() {
        if (getWidth() == 0) {
            return;
        }
        initPaints();
        initMatrices();

        displayVerts = verts.clone();
        lastVerts = verts.clone();
        updateTransformedVerts();
        invalidate();
        if (listener != null) {
            listener.onStickerLayout(this, false);
            postDelayed(() -> {
                listener.onStickerStateChanged(true, true);
            }, 50);
        }
        initialized = true;
    }

    public void setMaskInfoBeanList(List<MaskDrawInfo> maskInfoBeanList) {
        // Stores the caller's list itself, so release clears that same list.
        this.maskInfoList = maskInfoBeanList;
        onStickerChanged();
        this.invalidate();
    }

    /**
     * Empty hook, called after the mask list changes.
     */
    protected void onStickerChanged() {

    }

    /**
     * Icon center for corner index: the corner is pushed outward by the icon offset along
     * cornerSigns, then turned by angle degrees around the corner, so the icons stay diagonal to a
     * rotated sticker. The reset drops anything else posted to rotateMatrix.
     */
    private float[] getCornerPoint(int index) {
        rotateMatrix.reset();
        // 顶点加上图标偏移后绕顶点旋转 angle
        float left = transformedVerts[index * 2] + iconHalfWidth * cornerSigns[index * 2];
        float top = transformedVerts[index * 2 + 1] + iconHalfHeight * cornerSigns[index * 2 + 1];
        rotateMatrix.postRotate(angle, transformedVerts[index * 2], transformedVerts[index * 2 + 1]);
        float[] point = new float[]{left, top};
        rotateMatrix.mapPoints(point);
        return point;
    }

    /**
     * Corner i maps to TouchMode.values()[cornerOrder[i] + 1]: lt gives DELETE, rt EDIT, lb TBD
     * and rb ROTATE, so reordering the enum or cornerOrder changes what each icon does.
     */
    private TouchMode findTouchedHandle(MotionEvent event) {
        for (int i = 0; i < verts.length / 2; i++) {
            float[] centerPoint = getCornerPoint(i);
            PointF edgePoint = new PointF(event.getX(), event.getY());
            if (GeometryUtils.distance(edgePoint, new PointF(centerPoint[0], centerPoint[1])) < cancelIcon.getWidth() / 2f) {
                return TouchMode.values()[cornerOrder[i] + 1];
            }
        }
        return TouchMode.NONE;
    }

    /**
     * revertIfOutside must run before activeIndex is cleared, because it acts only after a handle
     * drag. lastVerts is then refreshed so the next revert returns here, and clearing active ends
     * a pinch.
     */
    public boolean onTouchUp3(MotionEvent event) {
        if (!initialized) {
            return selected;
        }
        if (drawMask || drawKeyPoint) {
            super.onTouchUp(event);
        }
        handleTouchAction();
        revertIfOutside();
        activeIndex = -1;
        touchMode = TouchMode.NONE;
        active = false;
        lastVerts = verts.clone();
        zooming = false;
        // No state-change callback is sent while painting a mask.
        if (listener != null && !drawMask) {
            listener.onStickerStateChanged(true, true);
        }
        invalidate();
        return selected;
    }

    // 水平翻转
    public void toggleFlipHorizontal() {
        // Flipping toggles only the flag, leaves verts unchanged and lets the listener react.
        horizontalFlip = !horizontalFlip;
        if (listener != null) {
            listener.onStickerStateChanged(true, false);
        }
    }

    public void toggleFlipVertical() {
        verticalFlip = !verticalFlip;
        if (listener != null) {
            listener.onStickerStateChanged(true, false);
        }
    }

    public void setRotateY(float rotateY) {
        // Re-tilts at once from displayVerts; the same holds for setRotateX.
        this.rotateY = rotateY;
        updateTransform();
    }

    public void setRotateX(float rotateX) {
        this.rotateX = rotateX;
        updateTransform();
    }

    // 是否正在操作贴纸
    public boolean isTouching() {
        // True during any body drag, pinch, icon press or handle drag.
        return zooming || touchMode != TouchMode.NONE || activeIndex >= 0;
    }

    // 缩放操作处理
    public void onScale(MotionEvent event) {
        // Incremental pinch: each event is compared with the values stored at the previous one.
        // Fingers moving from 200 px apart to 220 px give a scale of 1.1. The quad is scaled about
        // the new midpoint, shifted by how far the midpoint moved, and turned by the change in
        // finger angle.
        if (!initialized) {
            return;
        }
        if (zooming) {
            transformMatrix.reset();

            // 计算缩放和旋转参数
            PointF point1 = new PointF(event.getX(0), event.getY(0));
            PointF point2 = new PointF(event.getX(1), event.getY(1));
            float currentDistance = GeometryUtils.distance(point1, point2);  // 两指距离
            // 更新两指中心点位置
            PointF pinchCenter = new PointF((point1.x + point2.x) / 2, (point1.y + point2.y) / 2);
            float[] checkPoint = new float[] {pinchCenter.x, pinchCenter.y};
            transformHelper.getInverseDisplayMatrix().mapPoints(checkPoint);

            float scale = currentDistance / pinchStartDistance;   // 放大 or 缩小
            // 应用缩放矩阵
            transformMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);

            // 处理中心点平移
            float deltaX = pinchCenter.x - center.x;
            float deltaY = pinchCenter.y - center.y;
            transformMatrix.postTranslate(deltaX, deltaY);
            float currentAngle = GeometryUtils.getAngle(point1, point2);
            // 添加缩放过程中最新的旋转角度
            float difAngle = currentAngle - lastAngle;
            angle = angle + difAngle;
            transformMatrix.postRotate(difAngle, pinchCenter.x, pinchCenter.y);

            // 更新状态
            pinchStartDistance = currentDistance;
            center = pinchCenter;
            lastAngle = currentAngle;
            applyTransform();
            // Runs after the move so that a pinch cannot push the sticker off the image.
            keepInsideBounds();
            invalidate();

            if (listener != null) {
                listener.onStickerStateChanged(false, false);
            }
        }
    }

    // 贴纸移出底图范围时，平移回底图内
    private void keepInsideBounds() {
        // Acts only while zooming. It leaves the quad alone when any of the four key points lies
        // inside the image rect or when isCrossingBounds holds.
        if (transformHelper == null || !zooming ) {
            return;
        }
        Log.e("checkZoomCenterInside", "aaaaa");
        RectF mappedRect = transformHelper.getMappedRect();
        boolean inside = false;
        List<PointF> keyPoints = getKeyPoints();
        PointF pointLT = new PointF(mappedRect.left, mappedRect.top);
        PointF pointRT = new PointF(mappedRect.right, mappedRect.top);
        PointF pointRB = new PointF(mappedRect.right, mappedRect.bottom);
        PointF pointLB = new PointF(mappedRect.left, mappedRect.bottom);

        for (PointF it : keyPoints) {
            if (GeometryUtils.isPointInQuad(it, pointLT, pointRT, pointRB, pointLB)) {
                inside = true;
                break;
            }
        }

        // 关键点都不在底图内且贴纸未完全覆盖底图时，按最近点平移补偿
        if (!inside && !isCrossingBounds()) {
            // 最近点计算补偿移动
            PointF closestPoint = new PointF();
            // Starting value larger than any view distance, so the first key point always replaces
            // it.
            float distance = Integer.MAX_VALUE;
            for (PointF item : keyPoints) {
                float currDistance = GeometryUtils.distanceToRect(item, mappedRect);
                if (currDistance < distance) {
                    closestPoint = item;
                    distance = currDistance;
                }
            }
            // Clamps the closest key point onto the rect: with left 0 and right 500, x = -30 gives
            // +30, x = 530 gives -30 and x = 200 gives 0.
            float deltaX = Math.min(Math.max(0, mappedRect.left - closestPoint.x), mappedRect.right - closestPoint.x);
            float deltaY = Math.min(Math.max(0, mappedRect.top - closestPoint.y), mappedRect.bottom - closestPoint.y);
            // The shift is in view pixels and goes through applyTransform like any other gesture
            // step.
            transformMatrix.reset();
            transformMatrix.postTranslate(deltaX, deltaY);
            applyTransform();
        }
    }

    // 将变换矩阵应用到顶点，坐标系里都是使用像素
    private void applyTransform() {
        // transformMatrix works in view pixels, so verts go from image to view, through the matrix
        // and back. updatePerspective then re-derives displayVerts so later slider changes start
        // from the moved quad.
        float[] newVerts = verts.clone();
        transformHelper.getDisplayMatrix().mapPoints(newVerts);
        transformMatrix.mapPoints(newVerts);
        transformHelper.getInverseDisplayMatrix().mapPoints(newVerts);
        verts = newVerts.clone();
        updatePerspective();
    }

    // 旋转处理
    private float rotation(PointF point) {
        // Angle swept around center from the previous touch point to this one, treated as radians
        // and converted to degrees for postRotate; onTouchMove3 updates touchDownX/Y after each
        // call.
        float currentAngle = GeometryUtil.angleOf(point.x - center.x, point.y - center.y);
        float radians = GeometryUtil.angleOf(touchDownX - center.x, touchDownY - center.y);
        return (currentAngle - radians) * 180 / (float) Math.PI;
    }

    /**
     * Also sets the base radius that drawStroke reads, so the later of setEraserRadius and
     * setPaintRadius decides the stroke width.
     */
    public void setEraserRadius(float eraserRadius) {
        this.eraserRadius = eraserRadius;
        this.setRadius(eraserRadius);
    }

    public void setEraserBlur(float eraserBlur) {
        this.eraserBlur = eraserBlur;
    }

    @Override
    public void release() {
        // Recycles every icon, cancelIcon included, and empties the mask list, which is the
        // caller's list.
        super.release();

        if (iconBitmaps != null && !iconBitmaps.isEmpty()) {
            for (Bitmap bitmap : iconBitmaps) {
                ImageUtils.recycleBitmap(bitmap);
            }
        }
        if (maskInfoList != null) {
            maskInfoList.clear();
        }
    }

    public void setOnStickerListener(StickerListener stickerListener) {
        this.listener = stickerListener;
    }

    public void setEditMode(boolean edittag) {
        // Edit mode hides the rt icon and turns on landmark dots and their hit tests in key-point
        // mode.
        this.editMode = edittag;
        this.invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        this.invalidate();
    }

    public void setBean(StickerBean bean) {
        // The listener gets onStickerUpdated at once and onStickerStateChanged(true, true) 50 ms
        // later.
        this.stickerBean = bean;
        if (listener != null) {
            listener.onStickerUpdated(this);
            postDelayed(() -> {
                listener.onStickerStateChanged(true, true);
            }, 50);
        }
    }

    // 更新记录当前贴纸键值点信息
    public void setBeanAndLandmarks(StickerBean bean, float[] offsets, float[] textureCoordinates) {
        // Replaces the data without redrawing or telling the listener.
        this.stickerBean = bean;
        this.textureCoordinates = textureCoordinates;
        this.offsetLandmark = offsets;
    }

    public void setupPaints() {
        if (listener != null) {
            listener.onStickerEdit(this);
        }
    }

    /**
     * findTouchedHandle indexes values() by ordinal, so the order of these constants is part of
     * the corner mapping.
     */
    private enum TouchMode {
        NONE, DELETE, EDIT, ROTATE, TBD;
    }

    public void setPaintRadius(float paintRadius) {
        this.paintRadius = paintRadius;
        this.setRadius(paintRadius);
    }

    public void setPaintBlur(float paintBlur) {
        this.paintBlur = paintBlur;
    }

    public void setDrawMask(boolean drawMask) {
        this.drawMask = drawMask;
        this.invalidate();
    }

    public void setDrawKeyPoint(boolean showKeyPoint) {
        this.drawKeyPoint = showKeyPoint;
        this.invalidate();
    }

    /**
     * Ignored during a pinch. Deltas are measured from the previous move, not the first down,
     * because touchDownX/Y are replaced at the end; moveSelected and applyGesture must run before
     * that.
     */
    public void onTouchMove3(MotionEvent event) {
        if (active || !initialized) {
            return;
        }
        if (drawMask) {
            super.onTouchMove(event);
            return;
        } else if (drawKeyPoint) {
            super.onTouchMove(event);
        }

        float deltaX = event.getX() - touchDownX;
        float deltaY = event.getY() - touchDownY;
        // 如果当前有激活的控制点，则移动该控制点
        moveSelected(deltaX, deltaY);
        // 处理手势操作（移动、缩放、旋转）
        applyGesture(event, deltaX, deltaY);
        touchDownX = event.getX();
        touchDownY = event.getY();
        // keepInsideBounds acts only for body drags, since it returns unless zooming.
        keepInsideBounds();
        invalidate();
        if (listener != null) {
            listener.onStickerStateChanged(false, false);
        }
    }

    /**
     * A landmark drag adds the delta to its view-space point, maps that back to (u,v) and stores
     * offset = (2u - 1, 1 - 2v); u 0.75 and v 0.25 give (0.5, 0.5).
     */
    private void moveSelected(float xx, float yy) {
        int[] indexArray = LandmarkUtils.getLandmarkIndices(stickerBean.customType);
        if (activeIndex >= 0 && activeIndex < indexArray.length) {
            int id = indexArray[activeIndex];
            handleOffset[0] += xx;
            handleOffset[1] += yy;
            // 转换到[0-1]区间
            float[] point = mapToTexture(handleOffset);
            offsetLandmark[id * 2] = point[0] * 2 - 1;
            offsetLandmark[id * 2 + 1] = 1 - point[1] * 2;
        } else if (activeIndex >= indexArray.length && activeIndex < indexArray.length + handlePoints.length) {
            moveEdge(indexArray.length, xx, yy);
        }
    }

    // 拉伸边调整顶点坐标，只处理水平，垂直方向的缩放
    private void moveEdge(int index, float xx, float yy) {
        // index is the landmark count, so activeIndex - index picks top (0), right (1), bottom (2)
        // or left (3). Dividing by the display scale turns view pixels into image pixels: a 10 px
        // drag at scale 2 moves the two corners 5 px.
        if (activeIndex == index) {
            verts[1] += yy / transformHelper.getDisplayScale();
            verts[3] += yy / transformHelper.getDisplayScale();
        }
        if (activeIndex == index + 1) {
            verts[2] += xx / transformHelper.getDisplayScale();
            verts[6] += xx / transformHelper.getDisplayScale();
        }
        if (activeIndex == index + 2) {
            verts[5] += yy / transformHelper.getDisplayScale();
            verts[7] += yy / transformHelper.getDisplayScale();
        }
        if (activeIndex == index + 3) {
            verts[0] += xx / transformHelper.getDisplayScale();
            verts[4] += xx / transformHelper.getDisplayScale();
        }
        updatePerspective();
    }

    /**
     * Draws one brush segment into the mask canvas in image pixels. It goes on only when
     * isOutsideDownPoint accepts the end point, a finger is down and no second pointer is active.
     */
    public void drawStroke(Canvas canvas, float startX, float startY, float endX, float endY) {
        if (transformHelper == null) {
            return;
        }
        // 画笔范围必须点位图内
        if (!isOutsideDownPoint(endX, endY) || !pressed || this.active) {
            return;
        }
        // onStart fires only for the first segment, while drawStarted is still false.
        if (!drawStarted) {
            drawListener.onStart();
        }
        drawStarted = true;
        paint.setXfermode(dstOverMode);
        // The stroke width is stored in view pixels and divided into image pixels: radius 40 at
        // scale 2 draws 20.
        paint.setStrokeWidth(radius / transformHelper.getDisplayScale());
        float blur = eraser ? eraserBlur : paintBlur;
        // With blur 0.4 at scale 2 the mask radius is 0.4·20/2 + 1 = 5, and the max keeps it at
        // least 1.
        paint.setMaskFilter(blur == 0 ? null : new BlurMaskFilter(Math.max(blur * 20 / transformHelper.getDisplayScale() + 1, 1), BlurMaskFilter.Blur.NORMAL));
        paint.setStrokeWidth(radius / transformHelper.getDisplayScale());

        float[] points = new float[]{startX, startY, endX, endY};
        // Converts both endpoints from view to image pixels before drawing.
        mapToImage(points);
        canvas.drawLine(points[0], points[1], points[2], points[3], paint);

        // Both endpoints of each segment are recorded.
        pointList.add(new PointF(points[0], points[1]));
        pointList.add(new PointF(points[2], points[3]));
        // The next segment starts where this one ended.
        setDownPosition(endX, endY);
        drawListener.onReset();

        if (listener != null && (drawMask || drawKeyPoint) && drawStarted) {
            // Reports lastX/lastY to drawListener, but only when a sticker listener is set and a
            // paint mode is on.
            drawListener.onPointUpdate(true, new float[]{lastX, lastY});
        }
    }

    /**
     * Restores from a snapshot; verts holds the same array as itemInfo.verts, so in-place edits
     * such as moveEdge also change that object until verts is replaced by a clone.
     */
    public StickerView(Context context, RoundStickerInfo.StickerItemInfo itemInfo) {
        super(context);
        this.stickerBean = itemInfo.stickerBean;
        this.offsetLandmark = itemInfo.offsetLandmark;
        this.textureCoordinates = itemInfo.textureCoordinates;
        this.verts = itemInfo.verts;
        this.stickerId = itemInfo.id;
        post(this::restoreLayout);
    }

    /**
     * Mask and key-point modes send the second finger to the base class. Otherwise a pinch starts
     * only if the first finger selected the body. resetTouchState drops any icon or handle hit,
     * and active makes onTouchMove3 ignore moves and hides the frame until touch up.
     */
    public void onPointerDown(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (drawMask || drawKeyPoint) {
            super.onSecondPointerDown(event);
        } else if (selected && zooming) {
            resetTouchState();
            // 记录双指缩放距离初始数据
            zooming = true;
            active = true;
            PointF point1 = new PointF(event.getX(0), event.getY(0));
            PointF point2 = new PointF(event.getX(1), event.getY(1));
            pinchStartDistance = GeometryUtils.distance(point1, point2);
            // The midpoint goes into center in view coordinates, which onScale's translation
            // compares against.
            center = new PointF((point1.x + point2.x) / 2, (point1.y + point2.y) / 2);
            lastAngle = GeometryUtils.getAngle(point1, point2);
        }
    }

    // 更新手势拖动后的八个方向的点和触控选框范围
    private void updateOutline() {
        // Rebuilds the view corners first, so the region matches the latest verts.
        updateTransformedVerts();
        hitRegion.setEmpty();
        outlinePath.reset();
        outlinePath.moveTo(transformedVerts[0], transformedVerts[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            outlinePath.lineTo(transformedVerts[cornerOrder[i] * 2], transformedVerts[cornerOrder[i] * 2 + 1]);
        }
        outlinePath.close();
        // Clipping to the view bounds means parts of the quad outside the view can't be hit.
        hitRegion.set(0, 0, getWidth(), getHeight());
        hitRegion.setPath(outlinePath, hitRegion);
    }

    /**
     * A body drag translates by the move delta. The ROTATE handle scales by the change in
     * finger-to-center distance and rotates by the swept angle, both about the touch-down center:
     * a finger going from 100 px to 150 px away scales by 1.5.
     */
    private void applyGesture(MotionEvent event, float deltaX, float deltaY) {
        if (zooming) {
            transformMatrix.reset();
            transformMatrix.postTranslate(deltaX, deltaY);
        }

        if (touchMode == TouchMode.ROTATE) {
            transformMatrix.reset();
            // 计算缩放和旋转参数
            float currentDistance = GeometryUtils.distance(new PointF(event.getX(), event.getY()), center);
            float scale = currentDistance / pinchStartDistance;
            pinchStartDistance = currentDistance;
            float[] checkPoint = new float[] {center.x, center.y};
            transformHelper.getInverseDisplayMatrix().mapPoints(checkPoint);
            transformMatrix.postScale(scale, scale, center.x, center.y);
            float difAngle = rotation(new PointF(event.getX(), event.getY()));
            angle = angle + difAngle;
            transformMatrix.postRotate(difAngle, center.x, center.y);
            rotateMatrix.postRotate(difAngle, center.x, center.y);
        }

        if (this.zooming || touchMode == TouchMode.ROTATE) {
            applyTransform();
        }
    }

    // 恢复保存的贴纸信息
    public void setStickerItemInfo(RoundStickerInfo.StickerItemInfo info) {
        // Restores a snapshot. verts must be set before updatePerspective derives displayVerts
        // from it, and lastVerts before updateCenter averages it. After this the shared center
        // holds image pixels until the next touch down.
        blend = info.blend;
        brighten = info.brighten;
        contrast = info.contrast;
        rotateY = info.rotateY;
        rotateX = info.rotateX;
        angle = info.angle;
        verts = info.verts.clone();
        updatePerspective();
        lastVerts = verts.clone();
        controls = info.controls.clone();
        updateCenter();
        verticalFlip = info.verticalFlip;
        horizontalFlip = info.horizontalFlip;
        if (info.textureCoordinates != null) {
            textureCoordinates = Arrays.copyOf(info.textureCoordinates, info.textureCoordinates.length);
        }
        if (info.offsetLandmark != null) {
            offsetLandmark = Arrays.copyOf(info.offsetLandmark, info.offsetLandmark.length);
        }
        invalidate();
    }
}
