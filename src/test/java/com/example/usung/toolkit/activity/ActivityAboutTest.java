/*
 * Robolectric tests of the About and language screens. Choosing Simplified Chinese shows a Chinese
 * toast, saves the choice and starts a new main screen in Chinese. Choosing the language already
 * in use changes nothing. A language saved before the Application's onCreate runs is applied to
 * screens built afterwards. The saved language lives in shared preferences and outlasts each test,
 * so the After method clears it.
 */
package com.example.usung.toolkit.activity;

import android.view.View;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.utils.GsonHelper;
import com.example.usung.toolkit.utils.LanguageUtil;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {
    private final ServiceHost host = new ServiceHost();

    /**
     * LanguageUtil's context outlives the test in this JVM, and the next test's start reads the
     * saved language through it: forget it, as a new install would have none.
     */
    @After
    public void forgetTheSavedLanguage() {
        SharedPreferencesUtils.clearData(LanguageUtil.appContext, "language");
    }

    @Test
    public void switchingToChineseRestartsTheMainScreenInChinese() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        // Defaults expected with no saved language: the version text, and English as the current
        // language.
        assertEquals("Version 1.0", text(about, R.id.tvVersion));
        assertEquals("English", text(about, R.id.tvChoseLanguage));
        host.click(about.findViewById(R.id.llChoseLanguage));
        ActivityChooseLanguage choose = host.nextActivity(ActivityChooseLanguage.class);
        // The check mark is shown only beside the current language.
        assertEquals(View.VISIBLE, choose.findViewById(R.id.imgEnglish).getVisibility());
        assertEquals(View.GONE, choose.findViewById(R.id.imgChinese).getVisibility());

        host.click(choose.findViewById(R.id.llSimpleChinese));
        // The toast is already in Chinese, so the locale is switched before the toast text is
        // looked up.
        assertEquals("当前App语言已切换为简体中文", ShadowToast.getTextOfLatestToast());
        // Choosing a language starts a new MainActivity, which is built here under the new locale.
        MainActivity main = host.nextActivity(MainActivity.class);
        // Row 2 is TCP Client; its name, button and placeholder message have all switched
        // language.
        assertEquals("TCP客户端", text(row(main, 2), R.id.tvName));
        assertEquals("连接", text(row(main, 2), R.id.tvBottom));
        assertEquals("显示结果", text(row(main, 2), R.id.tvMsg));
        assertEquals("简体中文", text(Robolectric.buildActivity(ActivityAbout.class).setup().get(), R.id.tvChoseLanguage));
    }

    @Test
    public void choosingTheCurrentLanguageDoesNothing() {
        ActivityChooseLanguage choose = Robolectric.buildActivity(ActivityChooseLanguage.class).setup().get();
        // Drops the activity starts recorded during setup, so the peek below sees only what the
        // click requested.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        host.click(choose.findViewById(R.id.llEnglish));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Nothing is saved, so the stored value stays at the empty default.
        assertEquals("", SharedPreferencesUtils.getData(choose, "language", ""));
        assertFalse(choose.isFinishing());
    }

    @Test
    public void theSavedLanguageIsAppliedAtEveryStart() {
        // Saves the language in the same JSON form that start-up reads back, then reruns onCreate
        // as at a cold start.
        SharedPreferencesUtils.saveData(RuntimeEnvironment.getApplication(), "language",
                GsonHelper.getGson().toJson(Locale.SIMPLIFIED_CHINESE));
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 6 is UDP Server; both of its texts come out in Chinese.
        assertEquals("UDP服务端", text(row(main, 6), R.id.tvName));
        assertEquals("开启", text(row(main, 6), R.id.tvBottom));
    }
}
