/*
 * Drives StretchMeshBuilder with one horizontal stretch item and records the quad drawn for each
 * source cell through a DrawFilter subclass. Cell widths come from those quads, scaled by the
 * stretched width that StretchSizeCalculator computes for the same item, and are compared with
 * CELL to find which cells were squeezed. Protected areas come either from circles set on the item
 * or from ProtectAreaHolder fed a synthetic face.
 */
package com.calvinia.muscle.editor.freestretch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The free stretch mesh as the photo effect builds it (StretchMeshBuilder), read back from the
 * cell quads it hands to the drawer. Image 1000 x 1000, cells of 1/32, so an undistorted cell is
 * 31.25 px wide.
 */
@RunWith(RobolectricTestRunner.class)
public class StretchMeshTest {
    private static final int SIZE = 1000;
    /**
     * 1000 / 32 = 31.25 px.
     */
    private static final float CELL = SIZE / 32f;

    /** Keeps, per source cell (row * 32 + col), the output quad lb, rb, lt, rt (GL -1..1). */
    private static final class RecordingDrawer extends DrawFilter {
        /**
         * Filled once per drawErase, keyed by the source cell index. A full run must fill all 1024
         * entries.
         */
        final Map<Integer, float[]> cells = new HashMap<>();
        private float[] last;

        @Override
        public void setVertices(float[] vertices) {
            // Copies the vertices so the stored quad stays as set even if the array passed in is
            // changed later.
            last = vertices.clone();
        }

        @Override
        public void drawErase(int textureId, float[] vertexMatrix, float[] texMatrix, boolean clear, boolean erase) {
            // Elements 12 and 13 are the translation of the texture matrix, the source cell's
            // origin in 0..1. Times 32 this gives its column and row, and the row is flipped so
            // that texture y 0.96875 (31) maps to row 0.
            int col = Math.round(texMatrix[12] * 32);
            int row = 31 - Math.round(texMatrix[13] * 32);
            cells.put(row * 32 + col, last);
        }
    }

    private static RoundFreeStretchInfo.ItemInfo horizontal(float left, float right, float scale) {
        RoundFreeStretchInfo.ItemInfo item = new RoundFreeStretchInfo.ItemInfo(1);
        item.left = left;
        item.right = right;
        item.scale = scale;
        return item;
    }

    /**
     * Runs one stretch of a single item over the whole image and checks that every one of the 32 x
     * 32 cells was drawn.
     */
    private static RecordingDrawer run(RoundFreeStretchInfo.ItemInfo item) {
        RecordingDrawer drawer = new RecordingDrawer();
        StretchMeshBuilder builder = new StretchMeshBuilder();
        builder.setSize(SIZE, SIZE);
        builder.setListener(drawer);
        builder.computeStretch(7, Collections.singletonList(item));
        assertEquals(32 * 32, drawer.cells.size());
        return drawer;
    }

    /**
     * Builds StretchParams matching the item's direction and band, so the width used to read quads
     * matches the image the mesh fills.
     */
    private static int stretchedWidth(RoundFreeStretchInfo.ItemInfo item) {
        StretchParams params = new StretchParams();
        params.isVertical = item.isVertical;
        params.left = item.left;
        params.right = item.right;
        StretchSizeCalculator calculator = new StretchSizeCalculator();
        calculator.setParams(params);
        calculator.setStrength(item.scale);
        calculator.setSourceSize(SIZE, SIZE);
        calculator.updateStretchedSize();
        return calculator.getStretchedSize().getWidth();
    }

    /** Output width and height of a cell in pixels of the stretched image. */
    private static float[] cellSize(RecordingDrawer drawer, int row, int col, int outWidth) {
        float[] q = drawer.cells.get(row * 32 + col);
        // Quads are x,y pairs in order lb, rb, lt, rt, so [4] and [6] are the top edge's x values
        // and [1] and [5] the left edge's y values. Dividing a GL span by 2 gives the fraction of
        // the image. Height uses SIZE because a horizontal stretch leaves it unchanged.
        return new float[]{(q[6] - q[4]) / 2f * outWidth, (q[5] - q[1]) / 2f * SIZE};
    }

    @Test
    public void stretchedSizeChangesOnlyTheBand() {
        // A band from 0.2 to 0.8 is 600 px, and at strength 1 it becomes 540. That gives 400 + 540
        // = 940.
        assertEquals(940, stretchedWidth(horizontal(0.2f, 0.8f, 1f)));
        StretchParams params = new StretchParams();
        params.isVertical = true;
        params.top = 0.5f;
        params.bottom = 1f;
        StretchSizeCalculator calculator = new StretchSizeCalculator();
        calculator.setParams(params);
        calculator.setStrength(1f);
        calculator.setSourceSize(400, 1000);
        calculator.updateStretchedSize();
        // Here the band from 0.5 to 1 of the height is 500 px and becomes 550, giving 1050. The
        // width stays 400.
        assertEquals(new android.util.Size(400, 1050), calculator.getStretchedSize());
    }

    @Test
    public void bandCellsShrinkWhileCellsOutsideTheBandAndInAProtectedCircleKeepTheirScale() {
        RoundFreeStretchInfo.ItemInfo item = horizontal(0.2f, 0.8f, 1f);
        // A circle centred in the image protects cell (16, 16), whose source origin is at (0.5,
        // 0.5).
        item.updateManualCircles(Collections.singletonList(new PointF(0.5f, 0.5f)), Collections.singletonList(0.1f));
        RecordingDrawer drawer = run(item);
        int out = stretchedWidth(item);
        // Column 2 starts at x 0.0625, before the band. Column 10 starts at 0.3125, inside it, and
        // column 31 starts at 0.96875, after it.
        float[] before = cellSize(drawer, 2, 2, out);
        float[] inBand = cellSize(drawer, 2, 10, out);
        float[] protectedCell = cellSize(drawer, 16, 16, out);
        float[] after = cellSize(drawer, 2, 31, out);
        assertEquals(CELL, before[0], 0.01f);
        // 31.25 * 0.9 = 28.125, the same ratio as the band's 600 px becoming 540.
        assertEquals(CELL * 0.9f, inBand[0], 0.01f);
        assertEquals(CELL, protectedCell[0], 0.01f);
        assertEquals(CELL, protectedCell[1], 0.01f);
        assertEquals(CELL, after[0], 0.01f);
        // the last column still ends at the right edge of the stretched image
        assertEquals(1f, drawer.cells.get(2 * 32 + 31)[6], 1e-4f);
    }

    @Test
    public void overlappingCirclesMergeIntoOneEnclosingProtectedArea() {
        // The band covers the whole width, so every cell outside a protected area is squeezed.
        RoundFreeStretchInfo.ItemInfo item = horizontal(0f, 1f, 1f);
        item.updateManualCircles(Arrays.asList(new PointF(0.4f, 0.5f), new PointF(0.6f, 0.5f)), Arrays.asList(0.2f, 0.2f));
        RecordingDrawer drawer = run(item);
        // this cell lies outside both circles but inside the circle enclosing them
        float[] between = cellSize(drawer, 24, 16, stretchedWidth(item));
        // A full CELL width means this cell was not squeezed.
        assertEquals(CELL, between[0], 0.01f);
    }

    @Test
    public void aFoundFaceIsProtectedAndAStrongerStretchProtectsALargerArea() {
        ProtectAreaHolder holder = new ProtectAreaHolder();
        holder.updateFromFaceData(FaceData.oneFace(), SIZE, SIZE);
        // The single synthetic face gives exactly one primary area.
        assertEquals(1, holder.getPrimaryAreas().size());
        // the tertiary area spans twice the primary one around the nose
        assertEquals(2f * span(holder.getPrimaryAreas().get(0)), span(holder.getTertiaryAreas().get(0)), 0.005f);

        // Strength 0.2 against 1 below; both items share the same face areas.
        RoundFreeStretchInfo.ItemInfo weak = horizontal(0f, 1f, 0.2f);
        weak.updateAutoProtect(holder.getPrimaryAreas(), holder.getSecondaryAreas(), holder.getTertiaryAreas());
        RecordingDrawer weakDrawer = run(weak);
        // cell at the nose (0.5, 0.42)
        assertEquals(CELL, cellSize(weakDrawer, 13, 16, stretchedWidth(weak))[0], 0.01f);

        RoundFreeStretchInfo.ItemInfo strong = horizontal(0f, 1f, 1f);
        strong.updateAutoProtect(holder.getPrimaryAreas(), holder.getSecondaryAreas(), holder.getTertiaryAreas());
        RecordingDrawer strongDrawer = run(strong);
        int out = stretchedWidth(strong);
        // beside the cheek, outside the small area but inside the large one
        float weakSide = cellSize(weakDrawer, 13, FaceData.SIDE_COL, stretchedWidth(weak))[0];
        // The message carries the measured width. Being more than 0.3 px short of CELL shows the
        // weak stretch squeezed this cell.
        assertTrue("weak stretch leaves the cheek side stretched: " + weakSide, weakSide < CELL - 0.3f);
        // With strength 1 the same cell keeps its full width, so the larger area applies.
        assertEquals(CELL, cellSize(strongDrawer, 13, FaceData.SIDE_COL, out)[0], 0.01f);
    }

    /**
     * Horizontal extent of an area given as flat x,y pairs, read from its even indexes only.
     */
    private static float span(float[] area) {
        // -Float.MAX_VALUE, not Float.MIN_VALUE, because MIN_VALUE is the smallest positive float.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < area.length; i += 2) {
            min = Math.min(min, area[i]);
            max = Math.max(max, area[i]);
        }
        return max - min;
    }

    /** One synthetic face in the detector's layout: count, then 4 box values and 106 points (-1..1, y up). */
    static final class FaceData {
        /**
         * Column 21 starts at x 21 / 32 = 0.65625, just past the jaw's right end at 0.6.
         */
        static final int SIDE_COL = 21;

        static float[] oneFace() {
            // 1 count, 4 box values and 212 point values make 217. The box values are left at
            // zero.
            float[] data = new float[1 + 216];
            data[0] = 1;
            float[] tex = new float[212];
            // Landmarks 0..32 form the jaw. a runs from 0 to pi, so x goes from 0.4 to 0.6 and y
            // peaks at 0.52 when j is 16.
            for (int j = 0; j <= 32; j++) {
                // jaw: lower half ellipse from (0.4, 0.4) over the chin (0.5, 0.52) to (0.6, 0.4)
                double a = Math.PI * j / 32;
                tex[2 * j] = (float) (0.5 - 0.1 * Math.cos(a));
                tex[2 * j + 1] = (float) (0.4 + 0.12 * Math.sin(a));
            }
            for (int i = 33; i <= 42; i++) {
                tex[2 * i] = 0.428f + (i - 33) * 0.016f;
                tex[2 * i + 1] = 0.36f;
            }
            // Landmark 46 is placed at (0.5, 0.42), the nose cell the test reads.
            tex[2 * 46] = 0.5f;
            tex[2 * 46 + 1] = 0.42f;
            // Points start at index 5, after the count and the box, and are converted to GL -1..1
            // with y up.
            for (int i = 0; i < 106; i++) {
                data[5 + 2 * i] = tex[2 * i] * 2 - 1;
                data[5 + 2 * i + 1] = 1 - tex[2 * i + 1] * 2;
            }
            return data;
        }
    }
}
