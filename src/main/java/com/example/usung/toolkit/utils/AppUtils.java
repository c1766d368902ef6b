/*
 * Finds a running service by its full class name through ActivityManager.
 */
package com.example.usung.toolkit.utils;

import android.app.ActivityManager;
import android.content.Context;

public class AppUtils {
    /**
     * 判断服务是否正在运行
     * @param serviceName Service的完整类名
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE removes the cap on the returned list; the first exact class-name match returns
        // true, and no match returns false.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
