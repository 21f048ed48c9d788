/*
 * Decodes bitmaps from file paths, content URIs and app resources, corrects them by EXIF
 * orientation and optionally shrinks them; it also reads sizes and orientation, saves bitmaps and
 * stamps a watermark. Loading follows one pattern: a bounds-only decode fills
 * BitmapFactory.Options, a sample size is chosen, a second decode produces pixels, then
 * rotateBitmap and scaleBitmap transform the result. Those transforms recycle their input whenever
 * they return a different bitmap, so callers must keep only the returned reference. URI methods
 * open a ParcelFileDescriptor through openUriDescriptor and release it with closeDescriptor.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Size;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Caps size by the original's longer side: at 3600 px or more it only subsamples while
     * decoding, between 1800 and 3600 exclusive it decodes fully and then scales the longer side
     * to 1800, and at 1800 or less it keeps full size; EXIF orientation is applied last, and an
     * undecodable file returns null.
     */
    public static Bitmap loadBitmap(String path) {
        //根据文件数据流生成Bitmap对象
        Bitmap result = null;
        //加载参数
        BitmapFactory.Options opts = null;
        //原始宽高
        int[] size = new int[2];
        //原始大小
        float maxSize = 0;

        //压缩原始图像
        //测定大图的bitmap尺寸
        opts = new BitmapFactory.Options();
        // The first pass reads only the header into outHeight and outWidth, without allocating
        // pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        //获得宽高，计算最大值
        size[0] = opts.outHeight;
        size[1] = opts.outWidth;
        maxSize = Math.max(size[0], size[1]);
        int targetSize = 3600;
        //原图的最大值若大于此边界值则利用位图工厂进行获得等比缩小
        int sScale = 1;
        // Each ratio is rounded up and the larger becomes the sample size: 8000×6000 gives
        // ceil(8000/3600) = 3 and ceil(6000/3600) = 2, so inSampleSize is 3; BitmapFactory rounds
        // non-power-of-two values down, so the decode may come out at half size rather than a
        // third.
        if (maxSize >= targetSize) {
            int w = (int) Math.ceil((float) size[1] / (float) targetSize);
            int h = (int) Math.ceil((float) size[0] / (float) targetSize);
            if (w < h && w >= 1) {
                sScale = h;
            } else if (w >= h && h >= 1) {
                sScale = w;
            } else {
                sScale = 1;
            }
        }
        // Must be cleared before the second decode, otherwise decodeFile would again return only
        // bounds and a null bitmap.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sScale;
        result = BitmapFactory.decodeFile(path, opts);
        if (result == null) {
            return null;
        }

        //进一步压缩
        int targetSize2 = 1800;
        // Uses the original size, not the decoded one; in this range sScale stayed 1, so the
        // bitmap is full size and zoom = 1800/maxSize, e.g. 3000 px gives 0.6.
        if (maxSize > targetSize2 && maxSize < targetSize) {
            //用缩放矩阵等比缩小到原图最大值为targetSize2
            Matrix matrix = new Matrix();
            float zoom = (float) targetSize2 / maxSize;
            matrix.postScale(zoom, zoom);
            //获得缩放的新图
            Bitmap scaledBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
            // createBitmap can hand back the source itself, so the source is recycled only when a
            // distinct copy was made.
            if (result != scaledBitmap && !result.isRecycled()) {
                result.recycle();
                result = null;
                //内存回收
                System.gc();
            }
            result = scaledBitmap;
        }

        //根据原图中的方向信息给出正确方向
        int orientation = readExifOrientation(path);
        Bitmap rotatedBitmap = rotateBitmap(result, orientation);
        // rotateBitmap already recycles its input when it returns a new bitmap, so the isRecycled
        // test keeps it from being recycled a second time.
        if (result != rotatedBitmap && !result.isRecycled()) {
            result.recycle();
            result = null;
            //内存回收
            System.gc();
        }
        result = rotatedBitmap;
        return result;
    }

    /**
     * Unpacks the ARGB ints from getPixels into tightly packed RGBA bytes, four per pixel, row by
     * row; a 100×50 bitmap yields 20000 bytes, and pixel 0x80FF0000 becomes FF 00 00 80.
     */
    public static byte[] toRgbaBytes(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int size = w * h;
        byte[] bytes = new byte[size * 4];
        int[] ps = new int[size];
        bitmap.getPixels(ps, 0, w, 0, 0, w, h);
        int r;
        int g;
        int b;
        int a;
        int index;
        for (int i = 0; i < size; i++) {
            r = Color.red(ps[i]); //取r
            g = Color.green(ps[i]);//取g
            b = Color.blue(ps[i]);//取b
            a = Color.alpha(ps[i]);//取a
            index = i * 4;
            bytes[index + 0] = (byte) r;
            bytes[index + 1] = (byte) g;
            bytes[index + 2] = (byte) b;
            bytes[index + 3] = (byte) a;
        }
        return bytes;
    }

    /**
     * Zero requested sizes make loadSampledBitmap skip both subsampling and scaling, so only EXIF
     * orientation is applied.
     */
    public static Bitmap loadFullBitmap(String path) {
        return loadSampledBitmap(path, 0, 0, false);
    }

    /**
     * Opens the URI read-only and maps its EXIF orientation to 0, 90, 180 or 270 through the
     * descriptor overload; a URI that can't be opened yields 0.
     */
    public static int readExifDegrees(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            // The descriptor is still null here because the open threw, so this close does
            // nothing.
            closeDescriptor(parcelFileDescriptor);
            return 0;
        }
        // The descriptor is closed only after the EXIF read, which still uses it.
        int degree = readExifDegrees(parcelFileDescriptor.getFileDescriptor());
        closeDescriptor(parcelFileDescriptor);
        return degree;
    }

    /**
     * A bounds-only decode returns no pixels, so this reads just the header; when the file can't
     * be decoded BitmapFactory sets outWidth and outHeight to -1.
     */
    public static Size readImageSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return new Size(opts.outWidth, opts.outHeight);
    }

    /**
     * Collapses the EXIF orientation to a clockwise angle and ignores mirroring: transpose counts
     * as 90, vertical flip as 180, transverse as 270, and horizontal flip or unknown values as 0.
     */
    public static int readExifRotationDegrees(String path) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | Error e) {
            Log.e(ImageUtils.class.getSimpleName(), "readPictureDegree: " + e.getMessage());
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Returns the unmapped EXIF constant for rotateBitmap; a read failure gives
     * ORIENTATION_NORMAL, which makes rotateBitmap return its input untouched.
     */
    public static int readExifOrientation(String path) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | Error e) {
            Log.e(ImageUtils.class.getSimpleName(), "readPictureOrientation: " + e.getMessage());
            return ExifInterface.ORIENTATION_NORMAL;
        }
        return orientation;
    }

    /**
     * Same header-only decode as readImageSize but through a content URI; returns null when the
     * URI can't be opened and -1 dimensions when it opens but doesn't decode.
     */
    public static Size readUriSize(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            closeDescriptor(parcelFileDescriptor);
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, opts);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        closeDescriptor(parcelFileDescriptor);
        return new Size(opts.outWidth, opts.outHeight);
    }

    /**
     * Returns the text after the last dot, or the input unchanged when there is no dot or the dot
     * ends the string: "a/b.png" gives "png", while "a/b" and "x." come back as is. The dot is
     * searched in the whole path, so "dir.v2/file" gives "v2/file".
     */
    public static String getFileExtension(String path) {
        if (path != null && path.length() > 0) {
            int index = path.lastIndexOf('.');
            if (index > -1 && index < path.length() - 1) {
                path = path.substring(index + 1);
            }
        }
        return path;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static boolean isBitmapUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Turns a null result from the resolver into an exception so callers handle both failure kinds
     * in one catch; the caller owns the returned descriptor and must close it.
     */
    private static ParcelFileDescriptor openUriDescriptor(Context context, Uri uri) throws Exception {
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        if (parcelFileDescriptor == null) {
            throw new IllegalArgumentException("Uri is invalid");
        }
        return parcelFileDescriptor;
    }

    /**
     * Like readExifOrientation but from an open descriptor: it returns the raw EXIF constant, not
     * degrees, and leaves the descriptor open.
     */
    private static int readOrientation(FileDescriptor fd) {
        try {
            ExifInterface exif = new ExifInterface(fd);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | Error e) {
            e.printStackTrace();
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * 等比缩放
     *
     * @param bitmap       要缩放的bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        return scaleBitmap(bitmap, targetWidth, targetHeight, true);
    }

    /**
     * Scales uniformly so the image fits inside targetWidth×targetHeight: 4000×3000 into 1000×1000
     * gives ratios 4 and 3, the larger wins, and the result is 1000×750. Smaller images are
     * enlarged the same way, e.g. 500×500 into 1000×1000 doubles. A null bitmap or a non-positive
     * target returns the input unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight, boolean recycle) {
        if (bitmap == null || targetHeight <= 0 || targetWidth <= 0) {
            return bitmap;
        }
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();
        float scaleWidth;
        float scaleHeight;
        // All three branches compute the same two ratios, so the source's orientation does not
        // change the outcome.
        if (widthOrg > heightOrg) {
            scaleWidth = widthOrg * 1.0f / targetWidth;
            scaleHeight = heightOrg * 1.0f / targetHeight;
        } else if (widthOrg < heightOrg) {
            scaleWidth = widthOrg * 1.0f / targetWidth;
            scaleHeight = heightOrg * 1.0f / targetHeight;
        } else {
            scaleWidth = widthOrg * 1.0f / targetWidth;
            scaleHeight = heightOrg * 1.0f / targetHeight;
        }
        // Using the larger shrink ratio on both axes keeps either side from exceeding its target.
        if (scaleWidth > scaleHeight) {
            scaleHeight = scaleWidth;
        } else {
            scaleWidth = scaleHeight;
        }
        scaleWidth = 1 / scaleWidth;
        scaleHeight = 1 / scaleHeight;
        // 缩放图片动作
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap targetBitmap = null;
        // A zero-sized source, or an IllegalArgumentException from createBitmap, makes the method
        // return null and leaves the source unrecycled.
        if (widthOrg > 0 && heightOrg > 0) {
            try {
                targetBitmap = Bitmap.createBitmap(bitmap, 0, 0, widthOrg, heightOrg, matrix,
                        true);
                // The recycle flag lets callers keep the source; the identity check avoids
                // recycling a bitmap that createBitmap returned as-is.
                if (bitmap != null && bitmap != targetBitmap && recycle) {
                    bitmap.recycle();
                }
            } catch (IllegalArgumentException e) {

            }
        }
        return targetBitmap;
    }

    /**
     * Calculate a sample size value based on a target width and height
     *
     * @param options   BitmapFactory Options.
     * @param reqWidth  The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return A sample size value based on a target width and height
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqHeight <= 0 || reqWidth <= 0) {
            return sampleSize;
        }

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sample size that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) > reqHeight
                    && (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * 利用BitmapFactory.Options按缩放比例读取图片
     *
     * @param res       该类封装了应用程序资源并管理资源映射
     * @param resId     表示资源的ID
     * @param reqWidth  要求压缩的图片宽
     * @param reqHeight 要求压缩的图片高
     * @return 位图
     */
    public static Bitmap decodeSampledResource(Resources res, int resId,
                                               int reqWidth, int reqHeight) {
        //首先读取位图的边界信息（inJustDecodeBounds= true）
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        //读取尺寸信息
        BitmapFactory.decodeResource(res, resId, options);

        // Must follow the bounds pass, since calculateInSampleSize reads outWidth and outHeight
        // from these options.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap btm = BitmapFactory.decodeResource(res, resId, options);
        return scaleBitmap(btm, reqWidth, reqHeight);
    }

    /**
     * Header-only decode of a resource into a Size, with no pixel allocation.
     */
    public static Size readResourceSize(Resources res, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        //读取尺寸信息
        BitmapFactory.decodeResource(res, resId, options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * 利用BitmapFactory.Options按缩放比例读取图片
     *
     * @param pathName  要读取图片的路径
     * @param reqWidth  要求压缩的图片宽
     * @param reqHeight 要求压缩的图片高
     * @return 位图
     */
    public static Bitmap loadSampledBitmap(String pathName,
                                           int reqWidth, int reqHeight) {
        // Delegates with byMax false, so the result is only power-of-two subsampled and may be
        // larger than requested.
        return loadSampledBitmap(pathName, reqWidth, reqHeight, false);
    }

    public static Bitmap loadSampledBitmap(String pathName,
                                           int reqWidth, int reqHeight, boolean byMax) {
        // Delegates without requesting sRGB decoding.
        return loadSampledBitmap(pathName, reqWidth, reqHeight, byMax, false);
    }

    /**
     * Only when both requested sizes are positive does it run the bounds pass and subsample;
     * options stays null when neither sizing nor sRGB applies, and decodeFile then decodes at full
     * size. EXIF orientation is applied next, and byMax finally fits the image inside the box,
     * since subsampling alone stops at a power of two that can still be larger.
     */
    public static Bitmap loadSampledBitmap(String pathName,
                                           int reqWidth, int reqHeight, boolean byMax, boolean srgb) {
        BitmapFactory.Options options = null;
        if (reqWidth > 0 && reqHeight > 0) {
            //首先读取位图的边界信息（inJustDecodeBounds= true）
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            //加载原始位图，用于测量
            BitmapFactory.decodeFile(pathName, options);
            //计算采样比例
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            //利用计算的比例值获取压缩后的图片对象
            options.inJustDecodeBounds = false;
        }
        // inPreferredColorSpace exists only from API 26, so older devices ignore the srgb flag;
        // options is created here when no sizing was requested.
        if (srgb && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (options == null) {
                options = new BitmapFactory.Options();
            }
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
        Bitmap btm = BitmapFactory.decodeFile(pathName, options);
        // Returning early keeps a null decode out of rotateBitmap.
        if (btm == null) {
            return null;
        }
        //根据原图中的方向信息给出正确方向
        int orientation = readExifOrientation(pathName);
        // rotateBitmap recycles the decoded bitmap when it creates a rotated copy, so btm must be
        // reassigned.
        btm = rotateBitmap(btm, orientation);
        //普通压缩模式（否则返回原图像btm）
        if (byMax && reqWidth > 0 && reqHeight > 0) {
            btm = scaleBitmap(btm, reqWidth, reqHeight);
        }
        return btm;
    }

    /**
     * Accepts null so the catch blocks can call it unconditionally; close failures are only
     * logged.
     */
    private static void closeDescriptor(ParcelFileDescriptor fileDescriptor) {
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates without requesting sRGB decoding.
     */
    public static Bitmap loadSampledUriBitmap(Context context, Uri uri,
                                              int reqWidth, int reqHeight, boolean byMax) {
        return loadSampledUriBitmap(context, uri, reqWidth, reqHeight, byMax, false);
    }

    /**
     * Mirrors the path version over a content URI, using one descriptor for the bounds pass, the
     * pixel decode and the EXIF read, and closing it after rotation; here options is always
     * created, so an unsized call passes empty options.
     */
    public static Bitmap loadSampledUriBitmap(Context context, Uri uri,
                                              int reqWidth, int reqHeight, boolean byMax, boolean srgb) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            closeDescriptor(parcelFileDescriptor);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            //首先读取位图的边界信息（inJustDecodeBounds= true）
            options.inJustDecodeBounds = true;
            //加载原始位图，用于测量
            BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
            //计算采样比例
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            //利用计算的比例值获取压缩后的图片对象
            options.inJustDecodeBounds = false;
        }
        // Applied only on API 26 and later, as in the path version.
        if (srgb && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
        Bitmap btm = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
        if (btm == null) {
            return null;
        }
        //根据原图中的方向信息给出正确方向
        int degree = readOrientation(parcelFileDescriptor.getFileDescriptor());
        btm = rotateBitmap(btm, degree);
        closeDescriptor(parcelFileDescriptor);
        //普通压缩模式（否则返回原图像btm）
        if (byMax && reqWidth > 0 && reqHeight > 0) {
            btm = scaleBitmap(btm, reqWidth, reqHeight);
        }

        return btm;
    }

    /**
     * Full-resolution decode from a URI with EXIF orientation applied; a failed open or decode
     * returns null.
     */
    public static Bitmap loadUriBitmap(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            closeDescriptor(parcelFileDescriptor);
            return null;
        }
        Bitmap btm;
        // Exceptions from decoding are caught and treated like a null result.
        try {
            btm = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
        } catch (Exception e) {
            e.printStackTrace();
            btm = null;
        }
        if (btm == null) {
            return null;
        }
        //根据原图中的方向信息给出正确方向
        int degree = readOrientation(parcelFileDescriptor.getFileDescriptor());
        btm = rotateBitmap(btm, degree);
        closeDescriptor(parcelFileDescriptor);
        return btm;
    }

    /**
     * Same angle mapping as readExifRotationDegrees but from an open descriptor; any failure
     * leaves the default 0.
     */
    private static int readExifDegrees(FileDescriptor fd) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(fd);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        } catch (IOException | Error e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 将图片按照EXIF方向信息进行旋转或翻转
     *
     * @param bm     需要旋转的图片
     * @param degree EXIF方向值
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmap(Bitmap bm, int degree) {
        // degree holds an EXIF orientation constant, not an angle; NORMAL and UNDEFINED return the
        // input instance itself.
        if (degree == ExifInterface.ORIENTATION_NORMAL
                || degree == ExifInterface.ORIENTATION_UNDEFINED) {
            return bm;
        }
        Bitmap returnBm = null;
        Matrix matrix = new Matrix();
        switch (degree) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                // 90度
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                //180度
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                //270度
                matrix.postRotate(270);
                break;
            // A negative scale mirrors around the origin; createBitmap shifts the transformed
            // bounds back to (0,0), so the flipped image stays on the bitmap.
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // 水平翻转
                matrix.setScale(-1, 1);
                break;
            // post calls apply in order, so the rotation happens first and the mirror is applied
            // to the rotated image.
            case ExifInterface.ORIENTATION_TRANSPOSE: // 水平翻转 + 90度旋转
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: // 水平翻转 + 270度旋转
                // setRotate replaces the matrix, which is still identity here, so it acts like
                // postRotate.
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 垂直翻转
                // A 180° turn followed by a horizontal mirror amounts to a vertical flip.
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                break;
        }
        // On OutOfMemoryError the original is returned unrotated instead of failing the load.
        try {
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (returnBm == null) {
            returnBm = bm;
        }
        // The input is recycled only when a new bitmap replaced it, so callers must drop their old
        // reference and use the return value.
        if (bm != returnBm) {
            bm.recycle();
        }
        return returnBm;
    }

    /**
     * Writes the bitmap, picking PNG or WEBP from a lowercase extension and JPEG for anything
     * else, including "PNG" or a path without an extension; parent directories are created first.
     * Returns false for a null or recycled bitmap or when the file can't be opened.
     */
    public static boolean saveBitmap(Bitmap bitmap, String pathName) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File file = new File(pathName);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // A creation failure is only logged; opening the stream below still reports the actual
        // error.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            String extension = getFileExtension(pathName);
            Bitmap.CompressFormat format;
            switch (extension) {
                case "png":
                    format = Bitmap.CompressFormat.PNG;
                    break;
                case "webp":
                    format = Bitmap.CompressFormat.WEBP;
                    break;
                default:
                    format = Bitmap.CompressFormat.JPEG;
                    break;
            }
            // Quality 100 matters only for the lossy JPEG and WEBP formats.
            bitmap.compress(format, 100, fos);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing in finally releases the file even after the return inside the try block.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 带水印
     */
    public static Bitmap createWatermarkBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap watermarkBitmap = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.watermark_im_manlook);
        Rect src = new Rect(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
        Rect dst = WatermarkPlacement.calcWatermarkRect(w, h);
        canvas.drawBitmap(watermarkBitmap, src, dst, null);
        if (!watermarkBitmap.isRecycled()) {
            watermarkBitmap.recycle();
        }
        return bitmap;
    }

    /**
     * 添加水印
     *
     * @param src 要添加水印的Bitmap
     * @return 返回一个新的带有水印的Bitmap
     */
    public static Bitmap addWatermark(Bitmap src) {
        Bitmap result = null;
        int cnt = 0;
        //创建结果图像，失败时最多尝试20次
        while (result == null && cnt < 20) {
            try {
                result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (Exception ignored) {
                cnt++;
            }
        }
        //绘制原图后回收原图
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        src.recycle();
        Bitmap bitmapWatermark = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.watermark_im_manlook);
        Rect rectSrc = new Rect(0, 0, bitmapWatermark.getWidth(), bitmapWatermark.getHeight());
        //水印位置
        Rect rectDst = WatermarkPlacement.calcWatermarkRect(src.getWidth(), src.getHeight());
        canvas.drawBitmap(bitmapWatermark, rectSrc, rectDst, null);
        return result;
    }

}
