/*
 * Shows the app's version and the current app language on the About screen, and opens the language
 * chooser when the language row is tapped. initViews writes into the bound TextViews, so onCreate
 * must call it after ButterKnife.bind.
 */
package com.example.usung.toolkit.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.base.BaseActivity;
import com.example.usung.toolkit.utils.LanguageUtil;

import java.util.Locale;

public class ActivityAbout extends BaseActivity{


    @BindView(R.id.tvVersion)
    TextView tvVersion;
    @BindView(R.id.tvChoseLanguage)
    TextView tvChoseLanguage;

    private Locale currentAppLocale;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        PackageManager pm =getPackageManager();
        // Falls back to 1 when the package lookup throws, so the label still reads "1.0".
        int versionCode = 1;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionCode =  packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The integer code gets ".0" appended before it goes into the version format string; for
        // example, versionCode 3 is shown as "3.0".
        tvVersion.setText(getString(R.string.version, versionCode+".0"));

        currentAppLocale = LanguageUtil.getAppLocale();
        // Any language other than "en" is labelled simplified Chinese, so only these two labels
        // can appear.
        if (currentAppLocale.getLanguage().equals("en")) {
            tvChoseLanguage.setText(getString(R.string.english));
        }else{
            tvChoseLanguage.setText(getString(R.string.simplified_Chinese));
        }
    }


    @OnClick(R.id.llChoseLanguage)
    public void onViewClicked() {
        Intent intent = new Intent(this, ActivityChooseLanguage.class);
        startActivity(intent);
    }
}
