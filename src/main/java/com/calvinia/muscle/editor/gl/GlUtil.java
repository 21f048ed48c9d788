/*
 * Gathers the GLES20 plumbing the editor's filters and stages share: compiling and linking
 * programs, creating, filling and deleting textures, building direct float buffers, and reading
 * framebuffer pixels back into buffers, bitmaps or single colours. The static matrices and quad
 * buffers are built once when the class loads and are shared by every caller, so a write to any of
 * them changes every user. The texture helpers leave their target unbound on return. The texture
 * reading path saves the caller's framebuffer binding and restores it.
 */
package com.calvinia.muscle.editor.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES20 helpers: programs, textures, float buffers, pixel read-back and the shared quad.
 * Every method needs a current GL context on the calling thread.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * The same array object is also published as defaultMatrix and identityMatrix, so a write
     * through any of the three names changes all of them and every draw that falls back to
     * identity.
     */
    public static final float[] IDENTITY_MATRIX = createIdentityMatrix();
    /** Texture matrix that flips t, for bitmaps uploaded top row first. */
    public static final float[] TEXTURE_MATRIX = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    public static final float[] defaultMatrix = IDENTITY_MATRIX;
    public static final float[] identityMatrix = IDENTITY_MATRIX;

    /** Full-screen quad as a triangle strip, and the matching texture coordinates. */
    public static final float[] QUAD_VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Pairs with the vertices in the order bottom-left, bottom-right, top-left, top-right, so clip
     * corner (-1, -1) samples texel (0, 0) and the strip's two triangles cover the whole target.
     */
    public static final float[] QUAD_TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};
    /**
     * Shared direct buffers over the quad; GL reads a client buffer from its current position, so
     * anyone who moves that position moves it for every other user too.
     */
    public static final FloatBuffer vertexBuffer = createFloatBuffer(QUAD_VERTICES);
    public static final FloatBuffer texCoordBuffer = createFloatBuffer(QUAD_TEX_COORDS);

    public static float[] createIdentityMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Allocates 4 bytes per float in native byte order, as GL expects for client arrays; an
     * 8-float quad gives 32 bytes. The position is rewound to 0 after the put so GL reads from the
     * first value.
     */
    public static FloatBuffer createFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        // A null source is passed as empty text, so it reaches the compiler instead of throwing
        // here.
        GLES20.glShaderSource(shader, source == null ? "" : source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged and the shader id is still returned, so callers learn of
        // it only through the log or a failed link.
        if (status[0] == 0) {
            Log.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Compiles and links both shaders. The shader objects are deleted once linked; a failed link
     * is logged and its id still returned, as GL gives it.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Deleting right after linking is allowed: GL only flags attached shaders for deletion and
        // frees them with the program, so the linked program keeps working.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return program;
    }

    public static void log(String op) {
        // glGetError returns and clears one recorded error per call, so only one error is logged
        // under this op name even if several are pending.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Linear filtering without mipmaps and clamp-to-edge wrapping are what GLES2 needs for a
     * non-power-of-two texture to be complete, which matters for arbitrary image and frame sizes.
     */
    private static void setTextureParams(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** An empty RGBA texture of the given size. */
    public static int createTexture(int width, int height) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        setTextureParams(GLES20.GL_TEXTURE_2D);
        // Null data allocates width x height RGBA storage with undefined contents, ready to serve
        // as a render target.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return tex[0];
    }

    /** Uploads the bitmap into a new texture; an unusable bitmap gives -1. */
    public static int createTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        setTextureParams(GLES20.GL_TEXTURE_2D);
        // GLUtils.texImage2D takes the format and size from the bitmap, so the texture matches it;
        // the bitmap is not recycled here.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return tex[0];
    }

    /** Replaces the content of an existing texture, recycling the bitmap afterwards if asked. */
    public static void updateTexture(Bitmap bitmap, int textureId, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        setTextureParams(GLES20.GL_TEXTURE_2D);
        // Re-specifying level 0 reallocates the texture at the bitmap's size, so a bitmap of a
        // different size resizes the texture instead of failing.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Recycling waits until after the upload, because texImage2D reads the bitmap's pixels.
        if (recycle) {
            bitmap.recycle();
        }
    }

    /** A texture for SurfaceTexture input. */
    public static int createOesTexture() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        // No image is specified here: the SurfaceTexture attached to this id supplies it, so only
        // filtering and wrapping are set.
        setTextureParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return tex[0];
    }

    public static void deleteTexture(int textureId) {
        // -1 is what createTexture(Bitmap) returns for an unusable bitmap, so that result can be
        // passed back without making a GL call.
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    /** RGBA bytes of the bound framebuffer's area. */
    public static ByteBuffer readPixels(int x, int y, int width, int height) {
        // Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE; a negative product is clamped to
        // an empty buffer. (x, y) is the lower-left corner, and rows arrive bottom row first.
        ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max(0, width * height * 4))
                .order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.position(0);
        return buffer;
    }

    /** Reads the bound framebuffer's area into a bitmap, flipped to top-down rows if asked. */
    public static Bitmap readBitmap(int x, int y, int width, int height, boolean flipY) {
        // Sizes below 1 become 1 because Bitmap.createBitmap rejects zero or negative dimensions.
        width = Math.max(1, width);
        height = Math.max(1, height);
        ByteBuffer pixels = readPixels(x, y, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The RGBA bytes are copied as they are, so the bitmap's rows stay in GL's bottom-up
        // order.
        bitmap.copyPixelsFromBuffer(pixels);
        if (!flipY) {
            return bitmap;
        }
        android.graphics.Matrix flip = new android.graphics.Matrix();
        // Scaling y by -1 turns the rows upside down; createBitmap applies it, so row 0 of the
        // result is the top of the read area.
        flip.postScale(1, -1);
        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        // createBitmap can hand back the same object, so the source is recycled only when a new
        // bitmap was made.
        if (flipped != bitmap) {
            bitmap.recycle();
        }
        return flipped;
    }

    /** Reads an area of a texture by attaching it to a temporary framebuffer. */
    public static Bitmap readBitmap(int textureId, int x, int y, int width, int height) {
        int[] fbo = new int[1];
        int[] previous = new int[1];
        // The current binding is saved so that the caller's target, whether the window or another
        // framebuffer, is bound again afterwards.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        // No flip here: the bitmap keeps bottom-up rows, and x, y are measured from the texture's
        // lower-left corner.
        Bitmap bitmap = readBitmap(x, y, width, height, false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        return bitmap;
    }

    /** ARGB color of one pixel of the bound framebuffer. */
    public static int readPixel(int x, int y) {
        ByteBuffer pixel = readPixels(x, y, 1, 1);
        // Masking with 0xff turns the signed bytes into 0..255 before the channels are reordered
        // from RGBA to ARGB. Example: bytes R=255, G=128, B=0, A=255 give 0xFFFF8000.
        int r = pixel.get(0) & 0xff;
        int g = pixel.get(1) & 0xff;
        int b = pixel.get(2) & 0xff;
        int a = pixel.get(3) & 0xff;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
