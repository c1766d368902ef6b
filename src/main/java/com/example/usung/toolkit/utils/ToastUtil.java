/*
 * Shows short toasts through MyApplication's static context, so callers pass no Context; the
 * resource overload resolves the string first.
 */
package com.example.usung.toolkit.utils;

import android.widget.Toast;

import com.example.usung.toolkit.base.MyApplication;

public class ToastUtil {
    public static void showToast(int resId) {
        showToast(MyApplication.getContext().getString(resId));
    }

    public static void showToast(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
