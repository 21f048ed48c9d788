/*
 * Static GL helpers for the filters. Most methods forward directly to GlUtil, so texture creation,
 * deletion and read-back behave as GlUtil does. fitRect does the aspect-fit arithmetic that
 * getFitRect rounds to whole pixels, and readAsset loads asset text through App.appContext. The
 * shared matrices and quad buffers are created once at class load and used by every caller, so
 * writing into them changes what every later user sees.
 */
package com.calvinia.muscle.editor.gl.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.gl.GlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Texture, read-back, sizing and asset helpers shared by the filters. Shader assets are read as
 * stored, under the names the callers give.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    public static final float[] IDENTITY_MATRIX = GlUtil.createIdentityMatrix();
    /** Vertex matrix for the final draws: the quad as it is. */
    public static final float[] TEXTURE_TARGET = IDENTITY_MATRIX;
    /** Flips y, for textures uploaded from bitmaps (top row first). */
    public static final float[] bitmapMatrix = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public static final FloatBuffer vertexCoords = GlUtil.createFloatBuffer(GlUtil.QUAD_VERTICES);
    public static final FloatBuffer textureCoords = GlUtil.createFloatBuffer(GlUtil.QUAD_TEX_COORDS);
    /**
     * These are the same buffer objects under a second name, not copies, so a position or content
     * change made through one name shows through the other.
     */
    public static final FloatBuffer DEFAULT_VERTEX_BUFFER = vertexCoords;
    public static final FloatBuffer DEFAULT_TEXTURE_COORD_BUFFER = textureCoords;

    /** Largest texture side, filled in by getMaxTextureSize. */
    public static int maxWidth;
    /**
     * Always set together with maxWidth to the same value, because GL reports a single limit for
     * both sides.
     */
    public static int maxHeight;

    public static int getMaxTextureSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        // A result of 0 leaves the earlier limits in place, but the raw value is still returned.
        if (size[0] > 0) {
            maxWidth = size[0];
            maxHeight = size[0];
        }
        return size[0];
    }

    public static int loadTexture(Bitmap bitmap) {
        return GlUtil.createTexture(bitmap);
    }

    public static int createTexture(Bitmap bitmap) {
        return GlUtil.createTexture(bitmap);
    }

    public static void deleteTexture(int textureId) {
        GlUtil.deleteTexture(textureId);
    }

    public static Bitmap readBitmap(int x, int y, int width, int height, boolean flipY) {
        return GlUtil.readBitmap(x, y, width, height, flipY);
    }

    public static Bitmap readBitmap(int width, int height, boolean flipY) {
        return GlUtil.readBitmap(0, 0, width, height, flipY);
    }

    public static int readPixel(int x, int y) {
        return GlUtil.readPixel(x, y);
    }

    public static int readPixelColor(int x, int y) {
        return GlUtil.readPixel(x, y);
    }

    /**
     * The largest rect of the given aspect ratio centred in width x height, after leaving
     * edgeSpace (a fraction of each side) free. For example 1000x1000 at ratio 2 and no edge
     * gives (0, 250, 1000, 750).
     */
    public static RectF fitRect(float width, float height, float ratio, float edgeSpace) {
        float w = width * (1 - edgeSpace * 2);
        float h = height * (1 - edgeSpace * 2);
        // Compares the free area's own ratio with the wanted one: a wider area is narrowed,
        // otherwise height is cut. Example: 1000x1000 with edge 0.1 leaves 800x800; at ratio 2
        // that becomes 800x400, giving (100, 300, 900, 700).
        if (w / h > ratio) {
            w = h * ratio;
        } else {
            h = w / ratio;
        }
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    public static Rect getFitRect(int width, int height, float ratio) {
        RectF r = fitRect(width, height, ratio, 0);
        // Each edge is rounded on its own, so the width of the Rect can differ by one from the
        // rounded float width.
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /** Text of an asset as stored; null when it cannot be read. */
    public static String readAsset(String name) {
        // There is nothing to open assets with before the application context is set.
        if (App.appContext == null) {
            return null;
        }
        try (InputStream in = App.appContext.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream. The loop also stops on 0, which a blocking
            // stream returns only for an empty buffer.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Always decoded as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "readAsset: " + name + " " + e);
            return null;
        }
    }

    /** Shader text of a temp asset path such as "tmp/&lt;name&gt;". */
    public static String resolveTempPath(String path) {
        // The path is not rewritten; it is opened as an asset name exactly as given.
        return readAsset(path);
    }
}
