/*
 * Checks and requests runtime permissions, and also treats a permission as denied when its
 * matching app-op is set to ignored. The caller creates it with an activity and callback, calls
 * requestPermissions, and forwards the system result to onRequestPermissionsResult, which reports
 * through the callback. checkPermissions only checks and never prompts. Static helpers show a
 * dialog that leads to this app's system settings page.
 */
package com.calvinia.muscle.editor.helper;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

public class PermissionHelper {
    /**
     * Filled only on API 23 and above. Permissions without an entry are checked by runtime
     * permission alone.
     */
    public static final Map<String, String> permissionNameMap = new HashMap<>();
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionNameMap.put(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE);
            permissionNameMap.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE);
            permissionNameMap.put(android.Manifest.permission.CAMERA, AppOpsManager.OPSTR_CAMERA);
        }
    }

    /**
     * Results whose request code is not this value are ignored by onRequestPermissionsResult.
     */
    private static int REQUEST_CODE = 10;

    private Activity activity;
    private Fragment fragment;
    private Context context;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.context = activity;
        this.callback = callback;
    }

    /**
     * @return true if all granted
     */
    public boolean checkPermissions(String[] permissions, boolean showDialog) {
        for (String permission : permissions) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String permissionName = permissionNameMap.get(permission);
            if (appOpsManager != null && permissionName != null) {
                int mode = appOpsManager.checkOp(permissionName, Process.myUid(), context.getPackageName());
                if (mode == AppOpsManager.MODE_IGNORED) {
                    if (callback != null && showDialog) {
                        callback.onResult(false);
                    }
                    return false;
                }
            }
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * If any permission is denied, the whole array is requested again, through the fragment when
     * set or else the activity. If all are granted, the callback gets true right away without a
     * prompt.
     */
    public void requestPermissions(String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // The loop stops at the first denial, since a single denial is enough to trigger the
            // request.
            if (!granted) {
                break;
            }
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String permissionName = permissionNameMap.get(permission);
            if (appOpsManager != null && permissionName != null) {
                int mode = appOpsManager.checkOp(permissionName, Process.myUid(), context.getPackageName());
                if (mode == AppOpsManager.MODE_IGNORED) {
                    granted = false;
                }
            }
            if (granted) {
                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
        }

        if (!granted) {
            if (fragment != null) {
                fragment.requestPermissions(permissions, REQUEST_CODE);
            } else if (activity != null) {
                ActivityCompat.requestPermissions(activity, permissions,
                        REQUEST_CODE);
            }
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            // Otherwise every entry must be 0, which is PERMISSION_GRANTED. For example, [0, -1]
            // gives false.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (granted && grantResult == 0) {
                    granted = true;
                } else {
                    granted = false;
                }
            }
            if (granted) {
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        }
    }

    /**
     * On confirm it opens the application-details settings screen for this package and closes the
     * dialog, and on cancel it only closes the dialog. The dialog can be dismissed by touching
     * outside it.
     */
    public static void showGoToSettingsDialog(Activity activity, String title, String content, boolean cancelable) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitleText(title);
        dialog.setContentText(content);
        dialog.setCancelText(activity.getString(R.string.later));
        dialog.setConfirmText(activity.getString(R.string.setting));

        dialog.setOutsideCancelable(true);
        dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                dialog.close();
            }

            @Override
            public void onCancel() {
                dialog.close();
            }
        });
        dialog.show();
    }

    /**
     * Same as the overload above, except that outside-touch cancel is left at the dialog's
     * default.
     */
    public static void showGoToSettingsDialog(Activity activity, String title, String content) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitleText(title);
        dialog.setContentText(content);
        dialog.setCancelText(activity.getString(R.string.later));
        dialog.setConfirmText(activity.getString(R.string.setting));

        dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                dialog.close();
            }

            @Override
            public void onCancel() {
                dialog.close();
            }
        });
        dialog.show();
    }


    public interface PermissionCallback {
        void onResult(boolean isGranted);
    }

}
