/*
 * Returns the language code of the context's current configuration locale, such as "zh" or "en".
 */
package com.example.usung.toolkit.utils;

import android.content.Context;

import java.util.Locale;

public class SystemLanguage {
    public static String getLanguage(Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }
}
