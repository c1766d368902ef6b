/*
 * Lets the user choose simplified Chinese or English for the app, with a check image beside the
 * active language. initViews reads the app locale once into currentAppLocale. The click handler
 * then uses that value to ignore taps on the language that is already active. Choosing the other
 * language swaps the images, passes the new locale to LanguageUtil, shows a toast and calls
 * restartApplication.
 */
package com.example.usung.toolkit.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.base.BaseActivity;
import com.example.usung.toolkit.utils.LanguageUtil;
import com.example.usung.toolkit.utils.ToastUtil;

import java.util.Locale;

public class ActivityChooseLanguage extends BaseActivity {
    @BindView(R.id.imgChinese)
    ImageView imgChinese;
    @BindView(R.id.imgEnglish)
    ImageView imgEnglish;
    private Locale currentAppLocale;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);
        ButterKnife.bind(this);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        currentAppLocale = LanguageUtil.getAppLocale();
        // Any locale whose language is not "en" marks Chinese as active.
        if (currentAppLocale.getLanguage().equals("en")) {
            imgEnglish.setVisibility(View.VISIBLE);
            imgChinese.setVisibility(View.GONE);
        }else{
            imgEnglish.setVisibility(View.GONE);
            imgChinese.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.llSimpleChinese, R.id.llEnglish})
    public void onViewClicked(View view) {
        // Both rows share this handler, which tells them apart by view id.
        switch (view.getId()) {
            case R.id.llSimpleChinese:
                // A tap on the active language does nothing. For a locale that is neither "zh" nor
                // "en", a tap on either row switches the language.
                if (currentAppLocale.getLanguage().equals("zh")){
                    return;
                }
                appLanguageSwitchToChinese();
                break;
            case R.id.llEnglish:
                if (currentAppLocale.getLanguage().equals("en")){
                    return;
                }
                appLanguageSwitchToEnglish();
                break;
        }
    }

    /**
     *   app语言切换至简体中文
     */
    private void appLanguageSwitchToChinese() {
        // The images are flipped here directly because currentAppLocale still holds the old
        // language and is not re-read.
        Locale locale = new Locale("zh", "CN");
        imgEnglish.setVisibility(View.GONE);
        imgChinese.setVisibility(View.VISIBLE);
        LanguageUtil.changeAppLanguage(locale, true);
        ToastUtil.showToast("当前App语言已切换为简体中文");
        restartApplication();
    }

    /**
     * app语言切换为英文
     */
    private void appLanguageSwitchToEnglish(){
        // The en_US locale goes through the same steps as the Chinese switch: image swap, locale
        // change, toast, then restart.
        Locale locale = new Locale("en", "US");
        imgEnglish.setVisibility(View.VISIBLE);
        imgChinese.setVisibility(View.GONE);
        LanguageUtil.changeAppLanguage(locale, true);
        ToastUtil.showToast("Current App Language Have Switch To English");
        restartApplication();
    }

}
