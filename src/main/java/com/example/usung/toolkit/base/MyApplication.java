/*
 * Initializes the process: stores the application context for static access, sets up LitePal, then
 * reapplies the saved app locale.
 */
package com.example.usung.toolkit.base;

import android.app.Application;
import android.content.Context;

import com.example.usung.toolkit.utils.LanguageUtil;

import org.litepal.LitePal;

/**
 * 应用入口：初始化数据库，并应用保存的语言
 */
public class MyApplication extends Application {
    /**
     * Null until onCreate runs; ToastUtil reads it through getContext.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        LitePal.initialize(this);
        LanguageUtil.changeAppLanguage(LanguageUtil.getAppLocale(), false);
    }

    public static Context getContext() {
        return context;
    }
}
