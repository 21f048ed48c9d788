/*
 * Lets a test put photos and videos where the app's album looks for them. install registers
 * Provider under the MediaStore authority and grants the media permissions, and the write methods
 * put files into the public Pictures folder. Provider lists whatever is in the folders each time
 * it is queried, so files written after install still appear. pick then polls the album screen
 * until a cell described by the file's name shows up, clicks it and follows the activities that
 * start.
 */
package com.calvinia.muscle.editor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media folders for a test: files that the test writes into Pictures and Movies,
 * listed by a small MediaStore provider that reads those folders, and the read permissions
 * granted as a user would grant them.
 */
public final class DeviceMedia {
    private DeviceMedia() {
    }

    /** Registers the media provider and grants the storage and media permissions. */
    public static void install() {
        Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA);
    }

    /** Writes a JPEG photo of the given size into Pictures: a skin-toned figure on a blue ground. */
    public static File writePhoto(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(70, 110, 170));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(220, 170, 140));
        // For a 400 x 600 photo, the head is a circle at (200, 120) with radius 40, and the body
        // spans x 140 to 260 and y 180 to 540.
        canvas.drawCircle(width / 2f, height * 0.2f, Math.min(width, height) * 0.1f, paint);
        canvas.drawRect(width * 0.35f, height * 0.3f, width * 0.65f, height * 0.9f, paint);
        File file = new File(folder(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes bytes that are no image at all, under an image name. */
    public static File writeBrokenPhoto(String name) throws IOException {
        File file = new File(folder(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        }
        return file;
    }

    public static File folder(String type) {
        // mkdirs creates the folder on first use. Its result is not checked, because an existing
        // folder also returns false.
        File dir = Environment.getExternalStoragePublicDirectory(type);
        dir.mkdirs();
        return dir;
    }

    /** Taps the album cell that shows the given file, as a user picks it. */
    public static Activity pick(Activity album, String fileName) {
        View cell = null;
        // Makes up to 200 tries, each one 100 ms of looper time plus a 50 ms real sleep while
        // nothing has been found.
        for (int tries = 0; cell == null && tries < 200; tries++) {
            AppHost.idle(100);
            cell = find(album.getWindow().getDecorView(), fileName);
            if (cell == null) {
                try {
                    Thread.sleep(50); // the album lists the folders on a thread of its own
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (cell == null) {
            throw new AssertionError("the album does not show " + fileName);
        }
        cell.performClick();
        // Runs 3000 ms of looper time after the click, before the started activities are followed.
        AppHost.idle(3000);
        return AppHost.follow(album);
    }

    private static View find(View view, String description) {
        // A view without a content description is compared as empty text. The search is
        // depth-first and returns the first match.
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** MediaStore as the device keeps it: the files in Pictures/DCIM (images) and Movies/DCIM (videos). */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the URI path decides between images and videos: a path containing /video/ lists
            // videos, and any other path lists images.
            boolean video = uri.getPath() != null && uri.getPath().contains("/video/");
            List<File> files = new ArrayList<>();
            // Each query searches DCIM as well as Movies or Pictures.
            for (String type : new String[]{video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
                File[] list = folder(type).listFiles();
                if (list == null) continue;
                for (File f : list) {
                    String n = f.getName().toLowerCase();
                    // The file extension decides what is listed. A video query keeps .mp4, .3gp
                    // and .webm files, and an image query keeps every other file, including one
                    // such as writeBrokenPhoto makes.
                    if (video == (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".webm"))) files.add(f);
                }
            }
            // The cursor has exactly the columns asked for, and the caller must pass a projection
            // because its length sizes each row. Selection, arguments and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            long id = 1;
            for (File f : files) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Only the size is read, through inJustDecodeBounds, and only for images; video
                // rows keep the width and height the options start with.
                if (!video) BitmapFactory.decodeFile(f.getPath(), bounds);
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        // IDs run 1, 2, 3 in listing order.
                        case MediaStore.MediaColumns._ID: row[i] = id; break;
                        case MediaStore.MediaColumns.DATA: row[i] = f.getPath(); break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[i] = video ? "video/mp4" : "image/jpeg"; break;
                        case MediaStore.MediaColumns.WIDTH: row[i] = bounds.outWidth; break;
                        case MediaStore.MediaColumns.HEIGHT: row[i] = bounds.outHeight; break;
                        // Adding the id keeps dates distinct: two files modified in the same
                        // second 1000 get 1001 and 1002, so later-listed files count as newer.
                        case MediaStore.MediaColumns.DATE_MODIFIED: row[i] = f.lastModified() / 1000 + id; break;
                        case MediaStore.MediaColumns.SIZE: row[i] = f.length(); break;
                        // Any other column asked for is 0.
                        default: row[i] = 0;
                    }
                }
                cursor.addRow(row);
                id++;
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // This and the remaining methods do nothing, so the provider only answers queries.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
