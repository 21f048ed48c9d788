package com.prilaren.vavcomposition.videoextractor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 自定义视频帧提取器。
 */
public class VideoExtractor {

    /**
     * Each instance creates its own native object at construction, and every call below passes
     * this handle.
     */
    private long handle = nativeSetup();

    private FrameCallback listener;

    /**
     * Decodes the bytes as an encoded image for the listener. Null data gives a null bitmap, and
     * nothing is decoded when no listener is set.
     */
    private void onFrameGot(byte[] rgbData) {
        if (listener != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            Bitmap bitmap = rgbData != null ?
                    BitmapFactory.decodeByteArray(rgbData, 0, rgbData.length, opts) : null;
            listener.onFrame(bitmap);
        }
    }

    //Helps set a data source to be used for extracting frames.
    public void setDataSourceDescriptor(FileDescriptor netFD) throws IllegalArgumentException {
        // Reads from offset 0 with a fixed large length, used when no declared length is known.
        setDataSourceFd(handle, netFD, 0, 0x7ffffffffffffffL);
    }

    public void setDataSourcePath(String path) {
        setDataSource(handle, path);
    }

    public void release2() {
        release(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private native long nativeSetup();

    private native void release(long handle);

    private native int[] native_getSampleAspectRatio(long handle);

    private native String extractMetadata(long handle, String key);

    private native long getDuration(long handle);

    private native void setDataSource(long handle, String path) throws IllegalArgumentException;

    private native void setDataSourceFd(long handle, FileDescriptor fd, long offset, long length) throws IllegalArgumentException;

    /**
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri     the Content URI of the data you want to extract from.
     */
    public void setDataSource2(Context context, Uri uri)
            throws IllegalArgumentException, SecurityException {
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        String scheme = uri.getScheme();
        // A missing scheme or the file scheme is treated as a plain local path.
        if (scheme == null || scheme.equals("file")) {
            setDataSource(handle, uri.getPath());
            return;
        }

        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            try {
                fd = resolver.openAssetFileDescriptor(uri, "r");
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException();
            }
            if (fd == null) {
                throw new IllegalArgumentException();
            }
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            if (!fileDescriptor.valid()) {
                throw new IllegalArgumentException();
            }
            // A negative declared length means the length is unknown, so the whole-descriptor form
            // is used.
            if (fd.getDeclaredLength() < 0) {
                setDataSourceDescriptor(fileDescriptor);
            } else {
                setDataSourceFd(handle, fileDescriptor, fd.getStartOffset(), fd.getDeclaredLength());
            }
            return;
        } catch (SecurityException ignored) {

        } finally {
            // The descriptor is closed on every exit, including after it has been passed to native
            // code.
            try {
                if (fd != null) {
                    fd.close();
                }
            } catch (IOException devNull) {
                // do nothing
            }
        }
        // Reached only after a SecurityException; the full Uri string is passed as the path.
        setDataSource(handle, uri.toString());
    }

    /**
     * Gets the sample aspect ratio.
     *
     * @return the sample aspect ratio
     */
    public int[] getSampleAspectRatio() {
        return native_getSampleAspectRatio(handle);
    }

    /**
     * Retrieves the meta data value associated with the given key.
     *
     * @param key the meta data key
     * @return The meta data value associated with the given key.
     */
    public String extractMetadata2(String key) {
        return extractMetadata(handle, key);
    }

    /**
     * Gets time length of video.
     *
     * @return the length of the video.
     */
    public long getDuration2() {
        return getDuration(handle);
    }

    public interface FrameCallback {

        /**
         * On get frame.
         *
         * @param bitmap the bitmap
         */
        void onFrame(Bitmap bitmap);
    }
}
