// Stand-in for the common share helper: sends a saved picture or video, or the app's store link,
// through the system share sheet or straight to one app.
package common.support.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ShareHelper {
    public static final String INSTAGRAM = "com.instagram.android";
    public static final String WHATSAPP = "com.whatsapp";

    private final Activity activity;
    /** Request code for the share activity's result; -1 asks for none. */
    private final int requestCode;

    public ShareHelper(Activity activity) {
        this(activity, -1);
    }

    public ShareHelper(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** Shares the app's store link as text. */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        start(Intent.createChooser(intent, null));
    }

    public void shareImage(String path) {
        start(Intent.createChooser(mediaIntent(path, "image/*"), null));
    }

    public void shareVideo(String path) {
        start(Intent.createChooser(mediaIntent(path, "video/*"), null));
    }

    /** Sends the file to the app with this package; false when that app is not installed. */
    public boolean shareToApp(String path, String packageName) {
        String lower = path.toLowerCase();
        boolean video = lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".3gp");
        Intent intent = mediaIntent(path, video ? "video/*" : "image/*");
        intent.setPackage(packageName);
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        return start(intent);
    }

    public void shareImage(Uri uri) {
        start(Intent.createChooser(mediaIntent(uri, "image/*"), null));
    }

    public void shareVideo(Uri uri) {
        start(Intent.createChooser(mediaIntent(uri, "video/*"), null));
    }

    private Intent mediaIntent(String path, String type) {
        return mediaIntent(uriOf(path), type);
    }

    private Intent mediaIntent(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** The media store's content URI for a saved file, else the path's own URI. */
    private Uri uriOf(String path) {
        if (path.startsWith("content://")) return Uri.parse(path);
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor c = activity.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) return Uri.withAppendedPath(files, String.valueOf(c.getLong(0)));
        } catch (RuntimeException ignored) {
        }
        return Uri.fromFile(new File(path));
    }

    private boolean start(Intent intent) {
        try {
            if (requestCode >= 0) activity.startActivityForResult(intent, requestCode);
            else activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
