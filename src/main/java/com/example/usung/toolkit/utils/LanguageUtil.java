/*
 * Changes the app locale by updating the application Resources configuration with the
 * API-level-specific calls. It can also save the locale as Gson JSON under "language" in
 * SharedPreferencesUtils. getAppLocale reads that saved value back and falls back to the system
 * locale. The static appContext is the context used for those preference reads and writes.
 */
package com.example.usung.toolkit.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.example.usung.toolkit.base.MyApplication;

import java.util.Locale;

/**
 * 获取系统语言和切换APP语言
 *
 */
public class LanguageUtil {
    /**
     * Set from MyApplication when the class loads; on API 25 and up, changeAppLanguage replaces it
     * with a configuration context.
     */
    public static Context appContext = MyApplication.getContext();
    public static void changeAppLanguage(Locale locale, boolean isSave) {
        Resources appResource = MyApplication.getContext().getResources();
        DisplayMetrics displayMetrics = appResource.getDisplayMetrics();
        Configuration configuration = appResource.getConfiguration();
        // Below API 17 only the public locale field is set, from 17 to 24 setLocale is used, and
        // from 25 the locale list and a new configuration context are also set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.locale = locale;
            appContext = MyApplication.getContext();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            configuration.setLocale(locale);
            appContext = MyApplication.getContext();
        } else {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(locale));
            appContext = MyApplication.getContext().createConfigurationContext(configuration);
        }
        appResource.updateConfiguration(configuration, displayMetrics);
        if (isSave) {
            SharedPreferencesUtils.saveData(appContext, "language", GsonHelper.getGson().toJson(locale));
        }
    }

    public static Locale getAppLocale() {
        // The default "" parses to null, so when nothing is saved the system locale is returned.
        Locale locale = GsonHelper.getGson().fromJson((String) SharedPreferencesUtils.getData(appContext, "language", ""), Locale.class);
        if (locale == null) {
            locale = LanguageUtil.getSystemLocale();
        }
        return locale;
    }
    public static Locale getSystemLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up, the first entry of the system locale list is used.
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            return Resources.getSystem().getConfiguration().locale;
        }
    }
}
