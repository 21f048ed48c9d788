/*
 * Interactive sticker overlay for an image editor: each sticker is four corner points in image
 * coordinates, mapped through the base view's display matrix for drawing and hit tests. Touch
 * handlers send a gesture either to mask painting in the base class or to moving a corner, an edge
 * midpoint, a movable centre handle, a corner icon or the whole quad, while onSecondPointerDown2
 * and onPinchScale handle two fingers. Screen-space changes are built in transformMatrix, applied
 * by applyTransform, pulled back by keepInsideFrame while dragging, and reverted from savedVerts
 * by snapBackIfOutside on release. Tilt sliders rebuild the quad from initialVerts, which
 * applyRotation3D recomputes after each geometric edit. State goes to a StickerListener and
 * round-trips through StickerItemInfo, and the touch handlers do nothing until the posted
 * initialisation has run on a laid-out view.
 */
package com.calvinia.muscle.editor.view.sticker;

import android.content.Context;
import android.content.res.Resources;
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
import com.calvinia.muscle.editor.config.StickerConfigs;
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
 * Extends BaseEditView, whose transformHelper supplies the display and inverse display matrices
 * and whose painting state (pressed, active, eraser, radius, paint) is reused when drawMask is
 * true.
 */
public class StickerView2 extends BaseEditView {

    /**
     * Material description; loadBitmapSize reads the image size from the file StickerConfigs
     * resolves for it, and getStickerItemInfo stores a copy made by instanceCopy.
     */
    public StickerBean stickerBean;
    public String maskFilePath;
    /**
     * Brush sizes for paint and eraser; the preview circle uses half of whichever one matches the
     * eraser flag, and the setters also push the value into the base radius used for strokes.
     */
    private float paintRadius = EditConst.STICKER_DEFAULT;
    private float eraserRadius = EditConst.STICKER_DEFAULT;
    /**
     * Blur strengths, 0.4 by default; 0 removes the mask filter, otherwise drawBrushPreview and
     * drawStroke scale them into blur radii.
     */
    public float eraserBlur = 0.4f;
    public float paintBlur = 0.4f;
    public long lastUpdateTime;//初始化完成时间
    /**
     * The colour adjustments are not applied in this view; they are carried out by
     * getStickerItemInfo and back in by applyInfo.
     */
    public float blend = 1.0f;//混合
    public float brighten;//lightness
    public float colorTemperature = 0.5f;//temperature
    public float hue = 0.5f;//色调
    public float contrast;//对比度
    public boolean showVerticalGuide;//垂直居中指南
    public boolean showHorizontalGuide;//水平居中指南
    public boolean showControls = true;//是否显示边中点控制点
    /**
     * Tilt amounts used by applyRotateX and applyRotateY; a value of 0 maps to a 90° angle, which
     * leaves the points where they are.
     */
    private float rotateX;
    private float rotateY;
    public boolean verticalFlip;//垂直翻转
    public boolean horizontalFlip;//水平翻转

    /**
     * The initial sticker box is fitted inside 150 x 143.4 dp; the icon and box sizes set handle
     * sizes and touch radii.
     */
    private static final int BASE_WIDTH_DP = 150;
    private static final float BASE_HEIGHT_DP = 143.4f;
    private static final float ICON_SIZE_DP = 15;
    private static final float BOX_SIZE_DP = 10;

    /**
     * When true, touch and draw calls go to the base painting code instead of moving the sticker,
     * and the guides and handles are not drawn.
     */
    public boolean drawMask;
    // 拖动时不记录步骤
    public boolean suppressStep;
    /**
     * Set only at the end of onViewReady or initFromInfo; until then every touch entry point
     * returns at once.
     */
    private boolean initialized = false;
    /**
     * While selected in this mode, a new touch-down keeps the selection even if it misses the
     * sticker.
     */
    private boolean editMode;//可绘制模式
    private Paint dashPaint;//虚线画笔
    private Paint controlFillPaint;//控制点填充画笔
    private Paint outlinePaint;//轮廓画笔
    private Paint shadowPaint;//阴影画笔
    private Paint blurPaint;//模糊画笔
    private Paint boxPaint;//边中点方块画笔
    //shapes
    private Path guidePath;//指南线的路径
    private Path contourPath;//外轮廓路径
    /**
     * Filled area of the sticker outline in view pixels, rebuilt by updateTouchRegion before each
     * inside test.
     */
    private Region clipRegion;//剪切区域
    private final RectF tmpRect = new RectF();

    // 触摸状态
    private PointF pivot = new PointF();// 本次手势中心

    /**
     * Order is top-left, top-right, bottom-left, bottom-right as x,y pairs (row-major), in image
     * coordinates; the display matrix maps them to the screen.
     */
    public float[] verts = new float[8];//基础四顶点（两行两列）
    /**
     * refreshPerspective rebuilds verts from this untilted copy, so it has to be refreshed through
     * applyRotation3D after any direct edit of verts.
     */
    private float[] initialVerts = new float[8];//去除三维翻转后的四顶点
    /**
     * Taken at touch-down and touch-up; snapBackIfOutside copies it back into verts when a drag
     * ends in an invalid shape.
     */
    private float[] savedVerts;                  // 手势开始时的顶点，用于回退
    /**
     * Screen-space copy of verts; only as current as the last updateTransformedVerts call.
     */
    private float[] transformedVerts = new float[8];//经过显示矩阵转换后的四顶点
    /**
     * Midpoints of the top, right, bottom and left edges in screen pixels, in that order;
     * hitTestControl reports them as indices 4 to 7.
     */
    private final float[] controlVerts = new float[8];//四条边的中点控制点
    /**
     * Outward offset of each corner icon from its corner; bindTransformView replaces it with 0.7
     * of the delete icon's width.
     */
    private float controlIconWidth = ScreenUtils.dpToPx(ICON_SIZE_DP);//控制icon宽
    private float controlIconHeight = ScreenUtils.dpToPx(ICON_SIZE_DP);//控制icon高
    /**
     * Accumulated degrees from the rotate icon and from pinches; getControlPosition turns each
     * corner icon by it and it is saved as the sticker angle.
     */
    private float rotationAngle;//旋转角度
    private boolean selected = false;//是否选中

    private float touchStartX, touchStartY;//上一次触摸位置
    private List<Bitmap> iconBitmaps = new ArrayList<>();//按钮图标们
    private Bitmap cancelIcon;//删除ICON
    private Bitmap rotateIcon;//缩放ICON
    private Bitmap rotateIconAlt;//旋转ICON---缩放ICON
    private Bitmap editIcon;//ICON-可绘制
    /**
     * Walks TL, TR, BR, BL so outlines follow the perimeter instead of crossing the row-major
     * diagonal; findTouchedControl also uses it to pick a ControlType.
     */
    private int[] vertexOrder = new int[]{0, 1, 3, 2};//顶点连线顺序
    /**
     * -1 for none, 0-3 for a corner, 4-7 for an edge midpoint, 9 for the movable centre handle.
     */
    private int activeControl = -1;                     // 当前控制点index
    private boolean touchInside = false;                // 触摸是否在图片区域内
    private StickerListener listener;                   // 贴纸监听器

    /**
     * Corner icon hit at touch-down, NONE when no icon was hit; it stays null until the first
     * touch-down.
     */
    private ControlType touchTarget;
    /**
     * Holds one step of change in screen coordinates; it is reset before each use and applied by
     * applyTransform.
     */
    private Matrix transformMatrix;//变换矩阵
    /**
     * Scratch matrix; getControlPosition resets it on every call.
     */
    private Matrix controlMatrix;//变换矩阵
    /**
     * Previous finger distance, measured to the sticker centre for the rotate icon and between the
     * fingers for a pinch; each move divides by it and then replaces it.
     */
    private float startRadius;                          // 起始距离
    private float startAngle;                           // 起始角度（双指旋转）
    /**
     * Replaced as a whole by setMaskInfoBeanList and cleared on release.
     */
    private List<MaskDrawInfo> maskInfos = new ArrayList<>();//涂抹记录
    /**
     * Start as the dp box converted to pixels; loadBitmapSize shrinks one side to match the
     * image's aspect ratio.
     */
    private int baseWidth = ScreenUtils.dpToPx(BASE_WIDTH_DP);
    private int baseHeight = ScreenUtils.dpToPx(BASE_HEIGHT_DP);
    /**
     * Centre handle position as fractions across the quad; {0.5, 0.5} is the middle, and
     * getTransformCenterControls turns it into screen pixels.
     */
    private float[] controlCenter = new float[]{0.5f, 0.5f};//贴纸控制点中心
    /**
     * Screen position of the centre handle while it is dragged; translate moves it and converts it
     * back to fractions.
     */
    private float[] rotateStartCenter = new float[2];
    /**
     * Outward diagonal direction per corner in verts order, set in initPaints.
     */
    private float[] unitCorners;                        // 单位四角
    /**
     * Defaults to hashCode; the restoring constructor overwrites it with the saved id, so getId
     * stays the same across save and restore.
     */
    private int viewId = hashCode();


    /**
     * For a new sticker; its geometry is built later by onViewReady from the material's image
     * size.
     */
    public StickerView2(Context context, StickerBean bean) {
        super(context);
        this.stickerBean = bean;
        // 等待布局完成
        post(this::onViewReady);
    }

    /**
     * Restores a saved sticker: verts and id come from the info, and initFromInfo builds paints
     * and screen points without re-reading the image size.
     */
    public StickerView2(Context context, RoundStickerInfo.StickerItemInfo sticker) {
        super(context);
        this.stickerBean = sticker.stickerBean;
        this.verts = sticker.verts;
        this.viewId = sticker.id;
        // 等待布局完成
        post(this::initFromInfo);
    }

    // ========== 初始化 ==========

    @Override
    public void bindTransformView() {
        // Decodes the icon drawables, the rotate one twice, and lists them in corner order, so
        // iconBitmaps.get(i) gives delete for TL, edit for TR, rotate for BL and rotate for BR.
        super.bindTransformView();

        Resources res = getResources();
        //删除
        cancelIcon = BitmapFactory.decodeResource(res, R.drawable.edit_icon_manual_cancel);
        //缩放
        rotateIcon = BitmapFactory.decodeResource(res, R.drawable.edit_icon_manual_rotate);
        rotateIconAlt = BitmapFactory.decodeResource(res, R.drawable.edit_icon_manual_rotate);
        //可绘制
        editIcon = BitmapFactory.decodeResource(res, R.drawable.edit_icon_manual_edit);

        iconBitmaps = Arrays.asList(
                cancelIcon,
                editIcon,
                rotateIcon,
                rotateIconAlt);
        // Icon offset and hit radius derive from this icon: a 60 px wide delete icon gives a 42 px
        // offset, and findTouchedControl then accepts touches within 30 px of an icon centre.
        controlIconWidth = cancelIcon.getWidth() * .7f;
        controlIconHeight = controlIconWidth;
    }

    @Override
    public void release() {
        // Recycles each icon bitmap and empties the mask history after the base class has released
        // its own resources.
        super.release();
        if (iconBitmaps != null && !iconBitmaps.isEmpty()) {
            for (Bitmap bmp : iconBitmaps) {
                ImageUtils.recycleBitmap(bmp);
            }
        }
        if (maskInfos != null) {
            maskInfos.clear();
        }
    }


    /**
     * Runs once, from the posted callback; if the view still has zero width it returns,
     * initialized stays false and the touch handlers stay inert.
     */
    private void onViewReady() {
        // 尚未布局时不初始化
        if (getWidth() == 0) {
            return;
        }
        // initPaints also creates clipRegion, unitCorners and the icons, which loadBitmapSize and
        // the later hit tests depend on.
        initPaints();
        initMatrices();

        loadBitmapSize();
        lastUpdateTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onStickerInit(this, true);
            // The listener gets onStickerInit at once and a (true, true) change notice 50 ms
            // later.
            postDelayed(() -> listener.onStickerChanged(true, true), 50);
        }

        initialized = true;
    }

    /**
     * 初始化 Paint 工具
     */
    private void initPaints() {
        // Resets the base brush size to the default sticker size each time the paints are rebuilt.
        radius = EditConst.STICKER_DEFAULT;

        controlFillPaint = new Paint();
        controlFillPaint.setStrokeWidth(ScreenUtils.dpToPx(8));
        controlFillPaint.setColor(Color.WHITE);
        controlFillPaint.setStyle(Paint.Style.FILL);
        controlFillPaint.setAntiAlias(true);

        outlinePaint = new Paint(controlFillPaint);
        outlinePaint.setStrokeWidth(ScreenUtils.dpToPx(3));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);

        // Dashes of 24 px with 15 px gaps for the centre guides.
        dashPaint = new Paint(outlinePaint);
        dashPaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        dashPaint.setPathEffect(new DashPathEffect(new float[]{24, 15}, 0));

        guidePath = new Path();

        blurPaint = new Paint(outlinePaint);
        blurPaint.setAntiAlias(true);

        // Both shadow paints are semi-transparent black with a blur; blurPaint shadows the outline
        // stroke and shadowPaint the round handles.
        shadowPaint = new Paint(controlFillPaint);
        blurPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        blurPaint.setColor(Color.parseColor("#80000000"));
        shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setColor(Color.parseColor("#80000000"));

        clipRegion = new Region();
        contourPath = new Path();


        // Icons are decoded again here, so each initPaints call refreshes iconBitmaps and
        // controlIconWidth.
        bindTransformView();

        // The pairs (-1,-1), (1,-1), (-1,1), (1,1) put each icon diagonally outside its corner.
        unitCorners = new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

        // 控制框画笔
        boxPaint = new Paint();
        // Solid fill for the squares drawn at the edge midpoints.
        boxPaint.setColor(Color.parseColor("#5272FD"));
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setAntiAlias(true);
    }

    /**
     * 初始化变换矩阵
     */
    private void initMatrices() {
        controlMatrix = new Matrix();
        transformMatrix = new Matrix();
    }

    /**
     * Same guard as onViewReady, but keeps the restored verts as both the untilted base and the
     * snap-back snapshot, and reports onStickerInit with isNew false.
     */
    private void initFromInfo() {
        // 尚未布局时不初始化
        if (getWidth() == 0) {
            return;
        }
        initPaints();
        initMatrices();
        initialVerts = verts.clone();
        savedVerts = verts.clone();
        updateTransformedVerts();
        invalidate();
        lastUpdateTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onStickerInit(this, false);
            postDelayed(() -> listener.onStickerChanged(true, true), 50);
        }

        initialized = true;
    }

    /**
     * 读取贴纸尺寸并生成初始顶点
     */
    private void loadBitmapSize() {
        // inJustDecodeBounds reads only the header, so no pixels are allocated; an unreadable file
        // gives width 0 and the method returns before verts are set.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(StickerConfigs.materialFile(stickerBean).getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width == 0 || height == 0) {
            return;
        }
        // Fits the aspect ratio inside the base box: a 400x200 image (ratio 2) with baseWidth 450
        // px gives baseHeight 225, while a 200x400 image keeps baseHeight and takes half of it as
        // width.
        float ratio = width * 1f / height;
        if (ratio > 1) {
            baseHeight = (int) (baseWidth / ratio);
        } else {
            baseWidth = (int) (baseHeight * ratio);
        }

        // Centres the box in the view, then fills verts row by row (TL, TR, BL, BR), one full
        // width or height apart.
        float startX = getWidth() / 2f - baseWidth / 2f;
        float startY = getHeight() / 2f - baseHeight / 2f;

        float rowSpace = baseHeight / 1f;
        float colSpace = baseWidth / 1f;

        int count = 0;
        for (int row = 0; row < 2; row++) {
            float y = startY + row * rowSpace;
            for (int col = 0; col < 2; col++) {
                float x = startX + col * colSpace;
                verts[count * 2] = x;
                verts[count * 2 + 1] = y;
                count++;
            }
        }
        // Converts the screen-space box into image coordinates so the sticker stays attached to
        // the image when the display matrix changes.
        transformHelper.getInverseDisplayMatrix().mapPoints(verts);
        initialVerts = verts.clone();
        savedVerts = verts.clone();
        updateTransformedVerts();
        invalidate();
    }

    /**
     * Set this before the posted initialisation runs, or onStickerInit and the first change notice
     * are not delivered.
     */
    public void setOnStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the material and notifies the listener; the sticker's size and corners are not
     * recomputed.
     */
    public void setStickerBean(StickerBean bean) {
        this.stickerBean = bean;
        if (listener != null) {
            listener.onStickerBeanSet(this);
            postDelayed(() -> listener.onStickerChanged(true, true), 50);
        }
    }


    /**
     * Silent variant: no listener callback and no redraw.
     */
    public void assignBean(StickerBean bean) {
        this.stickerBean = bean;
    }

    // ========== 触摸事件 ==========

    public boolean onTouchDown5(MotionEvent event) {
        // Returns whether this sticker claims the gesture. Icons are tested first, then the centre
        // handle, corners and edge boxes, and isTouchInside runs last because it rejects touches
        // already claimed by a control.
        if (!initialized) {
            return selected;
        }
        if (drawMask) {
            super.onTouchDown(event);
        } else {
            // Refreshes the screen points and the snap-back snapshot before any hit test.
            updateTransformedVerts();
            savedVerts = verts.clone();
            touchStartX = event.getX();
            touchStartY = event.getY();
            pivot = getCenter();
            // Distance from finger to the sticker's screen centre; the rotate icon scales by the
            // ratio of later distances to this one.
            startRadius = GeometryUtils.distance(new PointF(event.getX(), event.getY()), pivot);

            touchTarget = findTouchedControl(event);            // 1. 点控制点
            if (touchTarget == ControlType.NONE) {
                activeControl = hitTestControl(event);          // 2. 点顶点或旋转区
            } else {
                activeControl = -1;
            }
            // Freezes the handle's screen position, so the drag moves this copy instead of
            // recomputing it from controlCenter.
            if (activeControl == 9) {                 // 旋转区：锁定旋转中心
                rotateStartCenter = getTransformCenterControls();
            }

            touchInside = isTouchInside(event);                  // 3. 点内部可拖动

            if (editMode && selected) {
                // A selected sticker in edit mode keeps the gesture even when this touch missed
                // it.
                return true;
            }

            selected = touchInside || touchTarget != ControlType.NONE || activeControl >= 0;
        }
        return selected;
    }

    /**
     * Ignored while a two-finger gesture is active. dx and dy are deltas since the previous move,
     * so every step applies only the latest change.
     */
    public void onMove(MotionEvent event) {
        if (active || !initialized) {
            return;
        }
        if (drawMask) {
            super.onTouchMove(event);
        } else {
            // 单指：平移、缩放、旋转、控制点
            float dx = event.getX() - touchStartX;
            float dy = event.getY() - touchStartY;
            // translate handles corner, edge and centre-handle drags, and applyGesture handles
            // body drags and the rotate icon; a touch-down sets up only one of these, because
            // isTouchInside rejects touches that hit a control.
            translate(dx, dy);
            applyGesture(event, dx, dy);
            touchStartX = event.getX();
            touchStartY = event.getY();
            // Acts only for body drags and pinches (touchInside) and pulls the sticker back if it
            // has left the visible image.
            keepInsideFrame();
            invalidate();

            if (listener != null) {
                listener.onStickerChanged(false, false);
            }
        }
    }

    /**
     * Finishes a gesture: icon taps take effect, invalid corner or edge drags are reverted, and
     * all touch state is cleared, including active, so single-finger moves work again.
     */
    public boolean onTouchUp5(MotionEvent event) {
        if (!initialized) {
            return selected;
        }
        if (drawMask) {
            super.onTouchUp(event);
        }
        handleTouchAction();
        snapBackIfOutside();
        activeControl = -1;
        touchTarget = ControlType.NONE;
        active = false;
        // The resulting shape becomes the snapshot for the next gesture.
        savedVerts = verts.clone();
        touchInside = false;
        if (listener != null && !drawMask) {
            listener.onStickerChanged(true, true);
        }
        invalidate();
        return selected;
    }

    /**
     * Starts a pinch only when the first finger landed inside a selected sticker; any control drag
     * is dropped in favour of the pinch.
     */
    public void onSecondPointerDown2(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (drawMask) {
            super.onSecondPointerDown(event);
        } else {
            if (!selected || !touchInside) {
                return;
            }

            resetTouchState();
            touchInside = true;
            // With active set, onMove ignores events until touch-up.
            active = true;

            PointF p0 = new PointF(event.getX(0), event.getY(0));
            PointF p1 = new PointF(event.getX(1), event.getY(1));

            startRadius = GeometryUtils.distance(p0, p1);
            pivot = new PointF((p0.x + p1.x) / 2f, (p0.y + p1.y) / 2f);

            // Baseline distance, midpoint and angle that each onPinchScale call compares against.
            startAngle = GeometryUtils.angle(p0, p1);
        }
    }

    /**
     * Applies the change since the previous pinch event, then stores the new values as the
     * baseline: fingers going from 200 to 220 px apart scale by 1.1, and the midpoint's movement
     * translates the sticker.
     */
    public void onPinchScale(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (!touchInside) {
            return;
        }

        transformMatrix.reset();

        PointF p0 = new PointF(event.getX(0), event.getY(0));
        PointF p1 = new PointF(event.getX(1), event.getY(1));

        float radius = GeometryUtils.distance(p0, p1);
        PointF center = new PointF((p0.x + p1.x) / 2f, (p0.y + p1.y) / 2f);
        float[] show = new float[]{center.x, center.y};
        this.transformHelper.getInverseDisplayMatrix().mapPoints(show);

        float scale = radius / startRadius;
        // Scale and rotation are both about the current midpoint, with the translation by the
        // midpoint's shift applied between them.
        transformMatrix.postScale(scale, scale, center.x, center.y);
        float dx = center.x - pivot.x;
        float dy = center.y - pivot.y;
        transformMatrix.postTranslate(dx, dy);

        float angle = GeometryUtils.angle(p0, p1);
        float dAngle = angle - startAngle;
        rotationAngle += dAngle;
        transformMatrix.postRotate(dAngle, center.x, center.y);

        startRadius = radius;
        pivot = center;
        startAngle = angle;

        applyTransform();
        keepInsideFrame();
        invalidate();

        if (listener != null) {
            listener.onStickerChanged(false, false);
        }
    }

    // ---------------- 工具方法 ----------------
    private void resetTouchState() {
        // Clears every hit, so isActive reports false until the next touch-down.
        touchTarget = ControlType.NONE;
        activeControl = -1;
        touchInside = false;
    }

    /**
     * 对角线相交即为凸四边形
     */
    private boolean isQuadConvex() {
        // Uses screen points in verts order (0 TL, 1 TR, 2 BL, 3 BR). The first two cross products
        // check that diagonal 0-3 separates points 1 and 2, the last two that diagonal 1-2
        // separates points 3 and 0; both holding means the diagonals cross. Collinear or
        // self-crossing shapes give a zero or negative product and fail.
        float[] pts = transformedVerts;
        double cross0 = (pts[2] - pts[0]) * (pts[7] - pts[1]) - (pts[6] - pts[0]) * (pts[3] - pts[1]);
        double cross1 = (pts[6] - pts[0]) * (pts[5] - pts[1]) - (pts[4] - pts[0]) * (pts[7] - pts[1]);
        double cross2 = (pts[6] - pts[2]) * (pts[5] - pts[3]) - (pts[4] - pts[2]) * (pts[7] - pts[3]);
        double cross3 = (pts[4] - pts[2]) * (pts[1] - pts[3]) - (pts[0] - pts[2]) * (pts[5] - pts[3]);
        return cross0 * cross1 > 0.0 && cross2 * cross3 > 0.0;
    }

    /**
     * Runs only for body drags and pinches. If none of the four key points lies in the visible
     * image rectangle and the sticker does not cover it, the key point nearest the rectangle is
     * moved onto its border.
     */
    private void keepInsideFrame() {
        if (transformHelper == null) {
            return;
        }
        if (!touchInside) return;
        Log.e("checkZoomCenterInside", "aaaaa");
        RectF visRect = transformHelper.getMappedRect();
        List<PointF> keyPointList = getKeyPoints();
        boolean selfInside = false;
        PointF visLeftUpPF = new PointF(visRect.left, visRect.top);
        PointF visRightUpPF = new PointF(visRect.right, visRect.top);
        PointF visRightBottomPF = new PointF(visRect.right, visRect.bottom);
        PointF visLeftBottomPF = new PointF(visRect.left, visRect.bottom);
        for (PointF pointF : keyPointList) {
            if (GeometryUtils.isInsideQuad(pointF, visLeftUpPF, visRightUpPF, visRightBottomPF, visLeftBottomPF)) {
                selfInside = true;
                break;
            }
        }

        //没有关键点在可见区域内，且贴纸未完全覆盖可见区域
        if (!selfInside && !isFrameCoveredBySticker()) {
            //找到离外框最近的点
            PointF keyPoint = new PointF();
            float mDistance = Integer.MAX_VALUE;
            for (PointF curPoint : keyPointList) {
                float distance = GeometryUtils.distanceToRect(curPoint, visRect);
                if (distance < mDistance) {
                    mDistance = distance;
                    keyPoint = curPoint;
                }
            }

            //把最近点移回可见区域所需的平移
            PointF vec0 = keyPoint;
            // Per axis the shift is 0 when the point is already in range, otherwise it reaches the
            // nearer edge: with left 0 and right 1000, x = -50 moves by +50, x = 1200 by -200, and
            // x = 500 stays.
            PointF vec1 = Math.max(0, visRect.left - vec0.x) < visRect.right - vec0.x ?
                    new PointF(Math.max(0, visRect.left - vec0.x), 0) :
                    new PointF(visRect.right - vec0.x, 0);
            PointF vec2 = Math.max(0, visRect.top - vec0.y) < visRect.bottom - vec0.y ?
                    new PointF(0, Math.max(0, visRect.top - vec0.y)) :
                    new PointF(0, visRect.bottom - vec0.y);
            PointF vec3 = new PointF(vec1.x, vec2.y);
            // The shift is in screen pixels, so it goes through applyTransform like the other
            // gestures.
            transformMatrix.reset();
            transformMatrix.postTranslate(vec3.x, vec3.y);
            applyTransform();
        }
    }

    /**
     * True only when each screen corner lies beyond the matching corner of the visible rectangle
     * on both axes, the case where no key point need be visible while the sticker still fills the
     * frame.
     */
    private boolean isFrameCoveredBySticker() {
        RectF visRect = transformHelper.getMappedRect();

        float[] stickerPoints = verts.clone();
        transformHelper.getDisplayMatrix().mapPoints(stickerPoints);

        PointF lt = new PointF(stickerPoints[0], stickerPoints[1]);// 对应 visRect.left/top
        PointF rt = new PointF(stickerPoints[2], stickerPoints[3]);// 右上
        PointF rb = new PointF(stickerPoints[6], stickerPoints[7]);// 右下
        PointF lb = new PointF(stickerPoints[4], stickerPoints[5]);// 左下

        return lt.x < visRect.left && lt.y < visRect.top
                && rt.x > visRect.right && rt.y < visRect.top
                && rb.x > visRect.right && rb.y > visRect.bottom
                && lb.x < visRect.left && lb.y > visRect.bottom;
    }


    /**
     * Points 20% and 80% along both diagonals in screen pixels; for a 100x100 square at the origin
     * they are (20,20), (80,20), (80,80) and (20,80).
     */
    public List<PointF> getKeyPoints() {
        float[] showPoints = verts.clone();
        this.transformHelper.getDisplayMatrix().mapPoints(showPoints);

        PointF leftTop = new PointF(showPoints[0], showPoints[1]);
        PointF rightTop = new PointF(showPoints[2], showPoints[3]);
        PointF rightBottom = new PointF(showPoints[6], showPoints[7]);
        PointF leftBottom = new PointF(showPoints[4], showPoints[5]);

        float ratio = .2f;

        PointF pf1 = new PointF(
                leftTop.x + ratio * (rightBottom.x - leftTop.x),
                leftTop.y + ratio * (rightBottom.y - leftTop.y));
        PointF pf2 = new PointF(
                rightTop.x + ratio * (leftBottom.x - rightTop.x),
                rightTop.y + ratio * (leftBottom.y - rightTop.y));

        ratio = .8f;

        PointF pf3 = new PointF(
                leftTop.x + ratio * (rightBottom.x - leftTop.x),
                leftTop.y + ratio * (rightBottom.y - leftTop.y));

        PointF pf4 = new PointF(
                rightTop.x + ratio * (leftBottom.x - rightTop.x),
                rightTop.y + ratio * (leftBottom.y - rightTop.y));

        return Arrays.asList(
                pf1,
                pf2,
                pf3,
                pf4
        );
    }

    /**
     * 是否正在被操作
     */
    public boolean isActive() {
        // True while any hit from the last touch-down is still set; onTouchUp5 and resetTouchState
        // clear them.
        return touchInside || touchTarget != ControlType.NONE || activeControl >= 0;
    }

    /**
     * 检测触摸点是否在贴纸控制点上
     */
    private ControlType findTouchedControl(MotionEvent event) {
        // Tests each corner icon centre from getControlPosition against half the delete icon's
        // width. Corner i maps to ControlType.values()[vertexOrder[i] + 1]: TL gives DELETE, TR
        // EDIT, BL TBD and BR ROTATE.
        for (int i = 0; i < verts.length / 2; i++) {
            float[] controlPoint = getControlPosition(i);
            PointF touchPoint = new PointF(event.getX(), event.getY());

            float distance = GeometryUtils.distance(touchPoint, new PointF(controlPoint[0], controlPoint[1]));
            if (distance < cancelIcon.getWidth() / 2f) {
                return ControlType.values()[vertexOrder[i] + 1];
            }
        }
        return ControlType.NONE;
    }

    /**
     * Delete and edit act on release; ROTATE and TBD have no release action here.
     */
    private void handleTouchAction() {
        if (touchTarget == null) {
            return;
        }
        switch (touchTarget) {
            case DELETE:
                notifyDelete();
                break;

            case EDIT:
                setupPaints();
                break;

            default:
                break;
        }
    }

    /**
     * Runs on release. For a corner drag the old shape returns if the screen centre left the
     * visible rectangle or the quad is no longer convex. For an edge drag it returns if the centre
     * left the rectangle or a side has zero length, which is what resizeByControl's clamps produce
     * when an edge is pushed onto the opposite one.
     */
    private void snapBackIfOutside() {
        if (transformHelper != null) {
            if (activeControl >= 0 && activeControl < transformedVerts.length / 2) {
                RectF visRect = transformHelper.getMappedRect();
                PointF center = getCenter();
                if (center.x < visRect.left || center.x > visRect.right ||
                        center.y < visRect.top || center.y > visRect.bottom
                        || !isQuadConvex()) {
                    verts = savedVerts.clone();
                    invalidate();
                    return;
                }
            }
        }
        int mid = transformedVerts.length / 2;
        if (transformHelper != null) {
            if (activeControl >= mid && activeControl < mid + controlVerts.length / 2) {
                RectF visRect = transformHelper.getMappedRect();
                PointF center = getCenter();
                if (center.x < visRect.left || center.x > visRect.right ||
                        center.y < visRect.top || center.y > visRect.bottom
                        || verts[2] == verts[0]
                        || verts[6] == verts[4]
                        || verts[5] == verts[1]
                        || verts[7] == verts[3]) {
                    verts = savedVerts.clone();
                    invalidate();
                    return;
                }
            }
        }
    }

    /**
     * 返回命中的控制点索引：9为中心控制点，0-3为顶点，4-7为边中点，未命中返回-1
     */
    private int hitTestControl(MotionEvent event) {
        // Every target uses a 12 dp radius; the centre handle wins over a corner it overlaps, and
        // edge boxes are tested only while showControls is on.
        float[] controls = getTransformCenterControls();
        PointF touchPoint = new PointF(event.getX(), event.getY());
        float distance = GeometryUtils.distance(touchPoint, new PointF(controls[0], controls[1]));
        if (distance < ScreenUtils.dpToPx(BOX_SIZE_DP + 2)) {
            return 9;
        }

        for (int i = 0; i < transformedVerts.length / 2; i++) {
            distance = GeometryUtils.distance(new PointF(event.getX(), event.getY()), new PointF(transformedVerts[i * 2], transformedVerts[i * 2 + 1]));
            if (distance < ScreenUtils.dpToPx(BOX_SIZE_DP + 2)) {
                return i;
            }
        }

        if (!showControls) return -1;
        for (int i = 0; i < controlVerts.length / 2; i++) {
            distance = GeometryUtils.distance(new PointF(event.getX(), event.getY()), new PointF(controlVerts[i * 2], controlVerts[i * 2 + 1]));
            if (distance < ScreenUtils.dpToPx(BOX_SIZE_DP + 2)) {
                return i + transformedVerts.length / 2;
            }
        }
        return -1;
    }

    /**
     * Converts a screen point to fractions across the current screen quad with
     * GeometryUtils.quadToRatio; getTransformCenterControls does the reverse with ratioToQuad.
     */
    private float[] mapPointToLocal(float[] point) {
        PointF vec0 = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF vec1 = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF vec2 = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF vec3 = new PointF(transformedVerts[6], transformedVerts[7] + 1);
        PointF vecP = new PointF(point[0], point[1]);
        PointF ret = GeometryUtils.quadToRatio(vecP, vec0, vec2, vec1, vec3);
        return new float[]{ret.x, ret.y};
    }

    /**
     * transformMatrix is built in screen pixels, so verts go to the screen, through the matrix and
     * back to image space; applyRotation3D then refreshes initialVerts from the result.
     */
    private void applyTransform() {
        float[] dst = verts.clone();
        transformHelper.getDisplayMatrix().mapPoints(dst);
        transformMatrix.mapPoints(dst);
        transformHelper.getInverseDisplayMatrix().mapPoints(dst);
        verts = dst.clone();
        applyRotation3D();
    }

    /**
     * Moves the centre handle (9), one corner (0-3) or one edge (4-7). Screen deltas are divided
     * by the display scale: a 20 px drag at scale 2 moves the image-space point by 10.
     */
    private void translate(float dx, float dy) {
        if (activeControl == 9) {
            rotateStartCenter[0] += dx;
            rotateStartCenter[1] += dy;
            controlCenter = mapPointToLocal(rotateStartCenter);
        } else {
            float[] boxList = verts.clone();
            if (activeControl < 0 || activeControl >= transformedVerts.length / 2) {
            } else {
                verts[activeControl * 2] += dx / transformHelper.getDisplayScale();
                verts[activeControl * 2 + 1] += dy / transformHelper.getDisplayScale();
            }

            if (activeControl < transformedVerts.length / 2 || activeControl >= transformedVerts.length / 2 + controlVerts.length / 2) {
            } else {
                resizeByControl(dx, dy);
            }

            // A drag step that fails the convexity test is undone from the copy taken on entry.
            if (!isQuadConvex()) {
                verts = boxList.clone();
            }
            applyRotation3D();
        }
    }

    /**
     * 拖动边中点时移动对应边，不允许越过对边
     */
    private void resizeByControl(float dx, float dy) {
        // Index 4 moves the top y values (TL, TR), 5 the right x values (TR, BR), 6 the bottom y
        // values (BL, BR) and 7 the left x values (TL, BL). An edge that passes its opposite is
        // pinned onto it, which leaves a zero-length side that snapBackIfOutside rejects on
        // release.
        int base = controlVerts.length / 2;
        if (activeControl == base) {
            verts[1] += dy / transformHelper.getDisplayScale();
            verts[3] += dy / transformHelper.getDisplayScale();
            if (verts[1] > verts[5] || verts[3] > verts[7]) {
                verts[1] = verts[5];
                verts[3] = verts[7];
            }
        }
        if (activeControl == base + 1) {
            verts[2] += dx / transformHelper.getDisplayScale();
            verts[6] += dx / transformHelper.getDisplayScale();
            if (verts[0] > verts[2] || verts[4] > verts[6]) {
                verts[2] = verts[0];
                verts[6] = verts[4];
            }
        }
        if (activeControl == base + 2) {
            verts[5] += dy / transformHelper.getDisplayScale();
            verts[7] += dy / transformHelper.getDisplayScale();
            if (verts[1] > verts[5] || verts[3] > verts[7]) {
                verts[5] = verts[1];
                verts[7] = verts[3];
            }
        }
        if (activeControl == base + 3) {
            verts[0] += dx / transformHelper.getDisplayScale();
            verts[4] += dx / transformHelper.getDisplayScale();
            if (verts[0] > verts[2] || verts[4] > verts[6]) {
                verts[0] = verts[2];
                verts[4] = verts[6];
            }
        }
    }

    /**
     * Body drag: translate by the screen delta. Rotate icon: scale by the change in finger
     * distance from pivot and rotate by the angle swept around it; a distance going from 100 to
     * 110 px scales by 1.1.
     */
    private void applyGesture(MotionEvent event, float dx, float dy) {
        if (touchInside) {
            transformMatrix.reset();
            transformMatrix.postTranslate(dx, dy);
        }

        if (touchTarget == ControlType.ROTATE) {
            transformMatrix.reset();
            float[] show = new float[]{pivot.x, pivot.y};
            transformHelper.getInverseDisplayMatrix().mapPoints(show);
            float curRadius = GeometryUtils.distance(new PointF(event.getX(), event.getY()), pivot);
            float scale = curRadius / startRadius;
            startRadius = curRadius;
            transformMatrix.postScale(scale, scale, pivot.x, pivot.y);

            float curAngle = angleOf(new PointF(event.getX(), event.getY()));
            rotationAngle += curAngle;
            transformMatrix.postRotate(curAngle, pivot.x, pivot.y);
            controlMatrix.postRotate(curAngle, pivot.x, pivot.y);
        }

        if (touchInside || touchTarget == ControlType.ROTATE) {
            applyTransform();
        }
    }

    /**
     * Signed angle in degrees, measured around pivot, from the previous touch position to the new
     * point; the difference of the two angleOf values is converted from radians.
     */
    private float angleOf(PointF newPoint) {
        float angle = GeometryUtil.angleOf(
                newPoint.x - pivot.x,
                newPoint.y - pivot.y) - GeometryUtil.angleOf(
                touchStartX - pivot.x,
                touchStartY - pivot.y);
        return angle * 180f / (float) Math.PI;
    }

    // ========== 绘制 ==========

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the base bitmap is usable. In mask mode the base draws the
        // painted layer first, and the screen points are refreshed every frame so the overlays
        // follow zoom and pan.
        if (verts == null || !ImageUtils.isBitmapUsable(canvasBitmap)) {
            return;
        }

        // 绘制内容
        if (drawMask) {
            super.onDraw(canvas);
        }
        updateTransformedVerts();

        // 裁剪绘制范围
        drawClipped(canvas);

        // 画笔预览圆
        drawBrushPreview(canvas, lastX, lastY);
    }

    /**
     * Paints the segment from the last down point to the last move point into the mask bitmap, and
     * only in mask mode.
     */
    @Override
    protected void drawShape() {
        if (drawMask) {
            drawStroke(bitmapCanvas, downX, downY, lastX, lastY);
        }
    }

    /**
     * 在裁剪区域内绘制內容
     */
    private void drawClipped(Canvas canvas) {
        // Overlays are hidden while painting with a finger down, when the sticker is not selected,
        // and during pinches; the clip keeps guides and handles inside the visible image.
        if (drawMask && pressed) {
            return;
        }
        if (!selected || active) {
            return;
        }
        RectF visRect = transformHelper.getMappedRect();
        canvas.save();
        canvas.clipRect(visRect);
        if (!drawMask) {
            drawGuides(canvas);    // 中心辅助线
            drawControls(canvas);   // 控制点
        }
        canvas.restore();
    }

    /**
     * 用虚线画垂直/水平居中辅助线
     */
    private void drawGuides(Canvas canvas) {
        // 垂直居中线
        if (showVerticalGuide) {
            PointF c = getCenter();
            guidePath.reset();
            // Guide lines run through the sticker's screen centre across its screen bounding box.
            guidePath.moveTo(c.x, getMinY());
            guidePath.lineTo(c.x, getMaxY());
            canvas.drawPath(guidePath, dashPaint);
        }

        // 水平居中线
        if (showHorizontalGuide) {
            PointF c = getCenter();
            guidePath.reset();
            guidePath.moveTo(getMinX(), c.y);
            guidePath.lineTo(getMaxX(), c.y);
            canvas.drawPath(guidePath, dashPaint);
        }

        // 最终外轮廓
        guidePath.reset();
        // The outline follows vertexOrder and is drawn twice: the blurred shadow first, then the
        // solid white stroke on top.
        guidePath.moveTo(transformedVerts[0], transformedVerts[1]);
        int maxPoints = transformedVerts.length / 2;
        for (int i = 0; i < maxPoints; i++) {
            int idx = vertexOrder[i] * 2;
            guidePath.lineTo(transformedVerts[idx], transformedVerts[idx + 1]);
        }
        guidePath.close();

        // 阴影
        canvas.drawPath(guidePath, blurPaint);
        // 实线
        canvas.drawPath(guidePath, outlinePaint);
    }

    /**
     * Places the icon diagonally outside corner i by the icon size, then rotates it about that
     * corner by rotationAngle; TL at (100,100) with a 42 px offset gives (58,58) before rotation.
     */
    private float[] getControlPosition(int i) {
        controlMatrix.reset();
        float cx = transformedVerts[i * 2] + controlIconWidth * unitCorners[i * 2];
        float cy = transformedVerts[i * 2 + 1] + controlIconHeight * unitCorners[i * 2 + 1];
        controlMatrix.postRotate(rotationAngle, transformedVerts[i * 2], transformedVerts[i * 2 + 1]);
        float[] ret = new float[]{cx, cy};
        controlMatrix.mapPoints(ret);
        return ret;
    }

    /**
     * 绘制所有控制点
     */
    private void drawControls(Canvas canvas) {
        // 4角控制
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            // Each corner gets a shadowed white dot. Icons are drawn for every corner except BL,
            // TR is also skipped in edit mode, and the icon is picked from iconBitmaps by corner
            // index.
            canvas.drawCircle(transformedVerts[i * 2], transformedVerts[i * 2 + 1],
                    ScreenUtils.dpToPx(BOX_SIZE_DP), shadowPaint);
            canvas.drawCircle(transformedVerts[i * 2], transformedVerts[i * 2 + 1],
                    ScreenUtils.dpToPx(BOX_SIZE_DP), controlFillPaint);

            if (editMode && i == 1 || i == 2) {
                continue;
            }

            Bitmap bitmap = iconBitmaps.get(i);
            canvas.save();

            float[] iconPos = getControlPosition(i);
            if (!drawMask) {
                canvas.drawBitmap(bitmap,
                        iconPos[0] - bitmap.getWidth() / 2f,
                        iconPos[1] - bitmap.getHeight() / 2f,
                        controlFillPaint);
            }
            canvas.restore();
        }

        float[] center;
        // While the handle is dragged, its frozen screen copy is drawn, so it follows the finger
        // rather than the quad.
        if (activeControl == 9) {
            center = rotateStartCenter;
        } else {
            center = getTransformCenterControls();
        }

        canvas.drawCircle(center[0], center[1], ScreenUtils.dpToPx(10), shadowPaint);
        canvas.drawCircle(center[0], center[1], ScreenUtils.dpToPx(10), controlFillPaint);

        drawControlBoxes(canvas);
    }

    /**
     * Squares BOX_SIZE_DP wide centred on each edge midpoint; when showControls is off they are
     * hidden and hitTestControl ignores them too.
     */
    private void drawControlBoxes(Canvas canvas) {
        if (!showControls) {
            return;
        }
        for (int i = 0; i < controlVerts.length / 2; i++) {
            tmpRect.set(controlVerts[i * 2] - ScreenUtils.dpToPx(BOX_SIZE_DP / 2),
                    controlVerts[i * 2 + 1] - ScreenUtils.dpToPx(BOX_SIZE_DP / 2),
                    controlVerts[i * 2] + ScreenUtils.dpToPx(BOX_SIZE_DP / 2),
                    controlVerts[i * 2 + 1] + ScreenUtils.dpToPx(BOX_SIZE_DP / 2));
            canvas.drawRect(tmpRect, boxPaint);
        }
    }

    /**
     * Shown only in mask mode while a finger is down and no pinch is active. The radius is half
     * the brush size plus blur*10: size 40 with blur 0.4 gives 24 px and a blur radius of 5.
     */
    public void drawBrushPreview(Canvas canvas, float cx, float cy) {
        if (!drawMask || !pressed || active) {
            return;
        }
        float blur = eraser ? eraserBlur : paintBlur;
        if (blur == 0) {
            circlePaint.setMaskFilter(null);
        } else {
            circlePaint.setMaskFilter(new BlurMaskFilter(1 + blur * 10f, BlurMaskFilter.Blur.NORMAL));
        }
        canvas.drawCircle(cx, cy, (eraser ? eraserRadius : paintRadius) / 2f + blur * 10f, circlePaint);
    }

    /**
     * Tests the outline alone, with no check for control hits.
     */
    public boolean containsTouch(MotionEvent event) {
        if (clipRegion == null) {
            return false;
        }
        updateTouchRegion();
        return clipRegion.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Also requires that no control was hit, so onTouchDown5 calls it after its hit tests.
     */
    public boolean isTouchInside(MotionEvent event) {
        updateTouchRegion();
        return clipRegion.contains((int) event.getX(), (int) event.getY())
                && activeControl < 0
                && touchTarget == ControlType.NONE;
    }

    /**
     * 更新触摸区域路径
     */
    private void updateTouchRegion() {
        // Region.setPath with a full-view clip gives the outline's interior limited to the view
        // bounds.
        updateTransformedVerts();
        clipRegion.setEmpty();

        int targetVertexCount = transformedVerts.length / 2;

        contourPath.reset();
        contourPath.moveTo(transformedVerts[0], transformedVerts[1]);

        for (int i = 0; i < targetVertexCount; i++) {
            int index = vertexOrder[i] * 2;
            contourPath.lineTo(transformedVerts[index], transformedVerts[index + 1]);
        }
        contourPath.close();

        // 裁剪区域为全图，再与轮廓求交
        clipRegion.set(0, 0, getWidth(), getHeight());
        clipRegion.setPath(contourPath, clipRegion);
    }

    /**
     * Every screen-space reader depends on this call; it also refreshes the edge midpoints.
     */
    private void updateTransformedVerts() {
        transformedVerts = verts.clone();
        transformHelper.getDisplayMatrix().mapPoints(transformedVerts);
        updateControlVerts();
    }

    /**
     * Half the absolute difference plus the minimum is the average, so each control is the
     * midpoint of an edge: top (0-1), right (1-3), bottom (2-3) and left (0-2).
     */
    private void updateControlVerts() {
        int count = transformedVerts.length;
        if (count == 8) {
            float x0 = Math.abs(transformedVerts[2] - transformedVerts[0]) / 2f + Math.min(transformedVerts[0], transformedVerts[2]);
            float y0 = Math.abs(transformedVerts[3] - transformedVerts[1]) / 2f + Math.min(transformedVerts[1], transformedVerts[3]);
            controlVerts[0] = x0;
            controlVerts[1] = y0;

            float x1 = Math.abs(transformedVerts[2] - transformedVerts[6]) / 2f + Math.min(transformedVerts[2], transformedVerts[6]);
            float y1 = Math.abs(transformedVerts[3] - transformedVerts[7]) / 2f + Math.min(transformedVerts[3], transformedVerts[7]);
            controlVerts[2] = x1;
            controlVerts[3] = y1;

            float x2 = Math.abs(transformedVerts[4] - transformedVerts[6]) / 2f + Math.min(transformedVerts[4], transformedVerts[6]);
            float y2 = Math.abs(transformedVerts[5] - transformedVerts[7]) / 2f + Math.min(transformedVerts[5], transformedVerts[7]);
            controlVerts[4] = x2;
            controlVerts[5] = y2;

            float x3 = Math.abs(transformedVerts[0] - transformedVerts[4]) / 2f + Math.min(transformedVerts[0], transformedVerts[4]);
            float y3 = Math.abs(transformedVerts[1] - transformedVerts[5]) / 2f + Math.min(transformedVerts[1], transformedVerts[5]);
            controlVerts[6] = x3;
            controlVerts[7] = y3;
        }
    }


    // ========== 状态 ==========

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        invalidate();
    }

    /**
     * Switches between moving and painting; the flag is also saved in StickerItemInfo.
     */
    public void setDrawMask(boolean drawMask) {
        this.drawMask = drawMask;
        invalidate();
    }

    /**
     * Returns early while isOutsideDownPoint is false. Width and blur are divided by the display
     * scale so strokes keep their screen size: radius 40 at scale 2 gives width 20 in image
     * pixels, and blur 0.4 gives a 5 px filter.
     */
    public void drawStroke(Canvas canvas, float downX, float downY, float pointX, float pointY) {
        if (transformHelper == null) {
            return;
        }
        if (!isOutsideDownPoint(pointX, pointY)) {
            return;
        }
        if (pressed && !active) {
            if (!drawStarted) {
                drawListener.onStart();
            }
            drawStarted = true;
            paint.setXfermode(dstOverMode);
            paint.setStrokeWidth(radius / transformHelper.getDisplayScale());
            float blur = eraser ? eraserBlur : paintBlur;
            if (blur == 0) {
                paint.setMaskFilter(null);
            } else {
                paint.setMaskFilter(new BlurMaskFilter(Math.max(blur * 20f / transformHelper.getDisplayScale() + 1, 1), BlurMaskFilter.Blur.NORMAL));
            }
            paint.setStrokeWidth(radius / transformHelper.getDisplayScale());
            // The segment is mapped to image coordinates, drawn, recorded in pointList, and its
            // end becomes the start point of the next segment.
            float[] list = new float[]{downX, downY, pointX, pointY};
            mapToImage(list);
            canvas.drawLine(list[0], list[1], list[2], list[3], paint);
            pointList.add(new PointF(list[0], list[1]));
            pointList.add(new PointF(list[2], list[3]));
            setDownPosition(pointX, pointY);
            drawListener.onReset();
            if (listener != null) {
                if (drawMask && drawStarted) {
                    drawListener.onPointUpdate(true, new float[]{lastX, lastY});
                }
            }
        }
    }

    /**
     * Both tilt setters rebuild verts from initialVerts, so a new value replaces the old tilt
     * instead of adding to it.
     */
    public void setRotateY(float value) {
        this.rotateY = value;
        refreshPerspective();
    }

    public void setRotateX(float value) {
        this.rotateX = value;
        refreshPerspective();
    }

    /**
     * Also sets the base radius, so whichever radius setter ran last decides the stroke width.
     */
    public void setPaintRadius(float paintRadius) {
        this.paintRadius = paintRadius;
        setRadius(paintRadius);
    }

    public void setEraserRadius(float eraserRadius) {
        this.eraserRadius = eraserRadius;
        setRadius(eraserRadius);
    }

    public void setPaintBlur(float paintBlur) {
        this.paintBlur = paintBlur;
    }

    public void setEraserBlur(float eraserBlur) {
        this.eraserBlur = eraserBlur;
    }

    public void setupPaints() {
        if (listener != null) {
            listener.onStickerEdit(this);
        }
    }

    /**
     * Only flips the flag and reports (true, false) to the listener; no redraw happens here.
     */
    public void toggleHorizontalFlip() {
        horizontalFlip = !horizontalFlip;
        if (listener != null) {
            listener.onStickerChanged(true, false);
        }
    }

    public void toggleVerticalFlip() {
        verticalFlip = !verticalFlip;
        if (listener != null) {
            listener.onStickerChanged(true, false);
        }
    }

    private void notifyDelete() {
        if (listener != null) {
            listener.onStickerDelete(this);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /**
     * Keeps the caller's list and calls onMaskChanged, which does nothing here and which
     * subclasses may override.
     */
    public void setMaskInfoBeanList(List<MaskDrawInfo> maskInfoBeanList) {
        maskInfos = maskInfoBeanList;
        onMaskChanged();
        invalidate();
    }

    protected void onMaskChanged() {

    }

    /**
     * Snapshot of the sticker for StickerItemInfo, which applyInfo and the restoring constructor
     * read back; vertex and control arrays are cloned, and matrixValues is derived by
     * GeometryUtils from the vertices and the view and content sizes.
     */
    public RoundStickerInfo.StickerItemInfo getStickerItemInfo() {
        RoundStickerInfo.StickerItemInfo stickerItemInfo = new RoundStickerInfo.StickerItemInfo(0);
        stickerItemInfo.id = viewId;
        stickerItemInfo.blend = blend;
        stickerItemInfo.brighten = brighten;
        stickerItemInfo.colorTemperature = colorTemperature;
        stickerItemInfo.hue = hue;
        stickerItemInfo.contrast = contrast;
        stickerItemInfo.rotateY = rotateY;
        stickerItemInfo.rotateX = rotateX;
        stickerItemInfo.verts = verts.clone();
        stickerItemInfo.matrixValues = GeometryUtils.calcMatrixValues(verts.clone(), getWidth(), getHeight(), transformHelper.getScaledContentWidth(), transformHelper.getScaledHeight());
        stickerItemInfo.stickerBean = stickerBean.instanceCopy();
        stickerItemInfo.angle = rotationAngle;
        stickerItemInfo.drawMask = drawMask;
        stickerItemInfo.maskFilePath = maskFilePath;
        stickerItemInfo.verticalFlip = verticalFlip;
        stickerItemInfo.horizontalFlip = horizontalFlip;
        stickerItemInfo.eraser = eraser;
        stickerItemInfo.controls = controlCenter.clone();
        return stickerItemInfo;
    }

    /**
     * Applies the Y tilt and then the X tilt to the untilted vertices; applyRotation3D undoes them
     * in the reverse order.
     */
    public void refreshPerspective() {
        if (verts == null || pivot == null) {
            return;
        }
        float[] dst = initialVerts.clone();
        applyRotateY(dst);
        applyRotateX(dst);
        verts = dst.clone();
        updateTransformedVerts();
    }

    /**
     * Angle = ((1 + rotateX) / 2 + 0.5) * 90°: 0 gives 90° (sin 1, cos near 0, no change), 1 gives
     * 135° and -1 gives 45°. The y offset from pivot is scaled by sin, and x gets a skew of the
     * offsets' product times cos/2000.
     */
    private void applyRotateX(float[] dst) {
        float degree = (float) (((1 + rotateX) / 2 + .5) * 90 / 180 * Math.PI);
        for (int i = 0; i < dst.length / 2; i++) {
            float x = dst[i * 2];
            float y = dst[i * 2 + 1];
            float mx = x - pivot.x;
            float my = y - pivot.y;
            dst[i * 2] = (float) (x + mx * my * Math.cos(degree) / 2000);
            dst[i * 2 + 1] = (float) (pivot.y + my * Math.sin(degree));
        }
    }

    /**
     * Mirror of applyRotateX: the x offset from pivot.x is scaled by sin, and y gets the same
     * product skew.
     */
    private void applyRotateY(float[] dst) {
        float degree = (float) (((1 + rotateY) / 2 + .5) * 90 / 180 * Math.PI);
        for (int i = 0; i < dst.length / 2; i++) {
            float x = dst[i * 2];
            float y = dst[i * 2 + 1];
            float mx = x - pivot.x;
            float my = y - pivot.y;
            dst[i * 2] = (float) (pivot.x + mx * Math.sin(degree));
            dst[i * 2 + 1] = (float) (y + mx * my * Math.cos(degree) / 2000);
        }
    }

    /**
     * 按控制点比例换算出的屏幕坐标
     */
    private float[] getTransformCenterControls() {
        // Reads transformedVerts, so the result is only current after updateTransformedVerts.
        PointF vec0 = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF vec1 = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF vec2 = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF vec3 = new PointF(transformedVerts[6], transformedVerts[7]);
        PointF vecP = new PointF(controlCenter[0], controlCenter[1]);
        PointF ret = GeometryUtils.ratioToQuad(vecP, vec0, vec1, vec2, vec3);
        return new float[]{ret.x, ret.y};
    }

    /**
     * 四顶点的平均位置（屏幕坐标）
     */
    private PointF getCenter() {
        // Averages the image-space vertices, then maps that one point to the screen; snap-back,
        // guides and the rotate icon all measure from it.
        float cx = 0, cy = 0;
        for (int i = 0; i < verts.length / 2; i++) {
            int j = i * 2;
            cx += verts[j];
            cy += verts[j + 1];
        }
        float[] center = new float[]{cx / 4, cy / 4};
        transformHelper.getDisplayMatrix().mapPoints(center);
        return new PointF(center[0], center[1]);
    }

    /**
     * The extents of the screen points, used as guide line ends; the minimum starts at 10000 and
     * the maximum at 0.
     */
    private float getMinX() {
        float value = 10000;
        int vertexCount = transformedVerts.length / 2;
        for (int i = 0; i < vertexCount; i++) {
            value = Math.min(transformedVerts[i * 2], value);
        }
        return value;
    }

    private float getMaxX() {
        float value = 0;
        int vertexCount = transformedVerts.length / 2;
        for (int i = 0; i < vertexCount; i++) {
            value = Math.max(transformedVerts[i * 2], value);
        }
        return value;
    }

    private float getMinY() {
        float value = 10000;
        int vertexCount = transformedVerts.length / 2;
        for (int i = 0; i < vertexCount; i++) {
            value = Math.min(transformedVerts[i * 2 + 1], value);
        }
        return value;
    }

    private float getMaxY() {
        float value = 0;
        int vertexCount = transformedVerts.length / 2;
        for (int i = 0; i < vertexCount; i++) {
            value = Math.max(transformedVerts[i * 2 + 1], value);
        }
        return value;
    }

    /**
     * Restores values saved by getStickerItemInfo. The stored verts already include the tilt, so
     * applyRotation3D recovers initialVerts before any later tilt change, and savedVerts and pivot
     * are reset to the restored shape.
     */
    public void applyInfo(RoundStickerInfo.StickerItemInfo value) {
        blend = value.blend;
        brighten = value.brighten;
        colorTemperature = value.colorTemperature;
        hue = value.hue;
        contrast = value.contrast;
        rotateY = value.rotateY;
        rotateX = value.rotateX;
        rotationAngle = value.angle;
        verts = value.verts.clone();
        applyRotation3D();
        savedVerts = verts.clone();
        controlCenter = value.controls.clone();
        updatePivot();
        verticalFlip = value.verticalFlip;
        horizontalFlip = value.horizontalFlip;
        invalidate();
    }

    /**
     * Centroid of savedVerts in image coordinates; does nothing before a snapshot exists.
     */
    public void updatePivot() {
        if (savedVerts == null) {
            return;
        }
        float cx = 0, cy = 0;
        for (int i = 0; i < savedVerts.length / 2; i++) {
            int j = i * 2;
            cx += savedVerts[j];
            cy += savedVerts[j + 1];
        }
        float[] dst = new float[]{cx / 4, cy / 4};
        pivot = new PointF(dst[0], dst[1]);
    }

    /**
     * 由当前顶点反推去除三维翻转后的顶点
     */
    public void applyRotation3D() {
        // Solves the applyRotateX and then the applyRotateY formulas algebraically, taking the
        // vertex centroid c as the centre. y comes back by dividing its offset by sin, and from x'
        // = x + (x - cx)(y - cy)k with k = cos/2000 it follows that x = (x'/k + a*cx - cx*cy)/(1/k
        // + a - cy) with a = y.
        if (verts == null) {
            return;
        }
        float cx = 0, cy = 0;
        for (int i = 0; i < verts.length / 2; i++) {
            int j = i * 2;
            cx += verts[j];
            cy += verts[j + 1];
        }
        PointF c = new PointF(cx / 4, cy / 4);
        float[] dst = verts.clone();
        float degree = (float) (((1 + rotateX) / 2 + .5) * 90 / 180 * Math.PI);
        int rows = dst.length / 2;
        for (int i = 0; i < rows; i++) {
            //rotateX
            float pfX = dst[i * 2];
            float pfY = dst[i * 2 + 1];
            float cosScale = (float) Math.cos(degree) / 2000f;
            float mx = pfX / cosScale;
            float my = (float) ((pfY - c.y) / Math.sin(degree) + c.y);
            float a = my;
            float b = 1 / cosScale;
            dst[i * 2 + 1] = my;
            dst[i * 2] = (mx + a * c.x - c.x * c.y) / (b + a - c.y);
        }
        degree = (float) (((1 + rotateY) / 2 + .5) * 90 / 180 * Math.PI);
        for (int i = 0; i < rows; i++) {
            //rotateY
            float pfX = dst[i * 2];
            float pfY = dst[i * 2 + 1];
            float mx = (float) ((pfX - c.x) / Math.sin(degree) + c.x);
            float cosScale = (float) Math.cos(degree) / 2000f;
            float my = pfY / cosScale;
            float a = mx;
            float b = 1 / cosScale;
            dst[i * 2] = mx;
            dst[i * 2 + 1] = (my + a * c.y - c.y * c.x) / (b + a - c.x);
        }
        initialVerts = dst.clone();
    }

    /**
     * Callbacks from this view: init after setup (isNew true for a new sticker, false when
     * restored), change notices with (false, false) during gestures, (true, true) after release or
     * init and (true, false) on flips, plus edit and delete from icon taps and bean replacement.
     */
    public interface StickerListener {
        void onStickerInit(StickerView2 view, boolean isNew);

        void onStickerChanged(boolean movement, boolean delay);

        void onStickerDrag(StickerView2 view);

        void onStickerEdit(StickerView2 view);

        void onStickerBeanSet(StickerView2 view);

        void onStickerDelete(StickerView2 view);

        void onStickerAttached(StickerView2 view);
    }

    /**
     * Order matters: findTouchedControl indexes values() with vertexOrder[i] + 1, so reordering
     * changes which corner deletes, edits or rotates.
     */
    private enum ControlType {
        NONE, DELETE, EDIT, ROTATE, TBD
    }

    /**
     * Returns viewId rather than the id the view framework assigns, so a saved and a restored
     * sticker share one identity.
     */
    @Override
    public int getId() {
        return viewId;
    }
}
