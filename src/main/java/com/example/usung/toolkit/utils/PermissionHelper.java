/*
 * Handles Android runtime permissions in two steps: requestPerssions asks only for permissions not
 * yet granted, and the activity later passes the system's answer to onRequestPermissionsResult.
 * That method splits the answer into granted and denied lists and reports them through the
 * callbacks. The requestCode given in the first step is passed back unchanged in the second, which
 * lets a caller tell its requests apart. openSettingActivity shows a dialog whose OK button opens
 * this app's system settings page, where the user can grant permissions by hand.
 */
package com.example.usung.toolkit.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限的申请和结果处理
 */
public class PermissionHelper {

    public interface OnRequestPermissionsResultCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms, boolean isAllGranted);

        void onPermissionsDenied(int requestCode, List<String> perms, boolean isAllDenied);
    }

    /**
     * Android 6.0以上才需要动态申请权限
     */
    public static boolean needCheckPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 申请还没有的权限
     * @return 权限都已经有了返回true，否则发起申请并返回false
     */
    public static boolean requestPerssions(Activity activity, int requestCode, String[] permissions) {
        List<String> lacks = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                lacks.add(permission);
            }
        }
        if (lacks.isEmpty()) {
            return true;
        }
        // Requests only the missing subset; the system answers later through the activity's result
        // callback, which is why this returns false instead of a result.
        ActivityCompat.requestPermissions(activity, lacks.toArray(new String[0]), requestCode);
        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  OnRequestPermissionsResultCallbacks callbacks) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are parallel arrays from the system, so index i in one
        // matches index i in the other.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // A callback fires only when its list is non-empty, so an all-granted answer never calls
        // onPermissionsDenied. With two granted and one denied, both callbacks fire and both flags
        // are false.
        if (!granted.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied, granted.isEmpty());
        }
    }

    /**
     * 提示用户到设置界面打开权限
     */
    public static void openSettingActivity(final Activity activity, String tag, String message, boolean cancelable) {
        Log.d(tag, message);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .show();
    }
}
