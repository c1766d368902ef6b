/*
 * Base screen for the app's activities: it gives the window a translucent status bar, builds the
 * activity on LanguageUtil's context, lets an optional back button call onBackPressed, and
 * disposes the RxBus subscription in onDestroy. It also runs a runtime-permission round trip. A
 * subclass passes the permissions it needs to isNeedPermission, which requests only the missing
 * ones under the CONTACTS code. onRequestPermissionsResult then closes the screen if any was
 * refused, or calls the nextDo hook if all were granted.
 */
package com.example.usung.toolkit.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.utils.LanguageUtil;
import com.example.usung.toolkit.utils.ToastUtil;

import java.util.ArrayList;

import io.reactivex.disposables.Disposable;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private View backImg;
    /**
     * Request code for permission requests; onRequestPermissionsResult ignores results that carry
     * any other code.
     */
    private int CONTACTS = 0x0100;

    private InputMethodManager imm;
    //界面对RxBus的订阅，界面销毁时取消
    protected Disposable disposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here, so hideSoftInput works only after onCreate has run.
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4以上才有
            WindowManager.LayoutParams localLayoutParams =
                    getWindow().getAttributes();
            localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
    }

    //ToolBar的返回键
    protected void initViews() {
        backImg = findViewById(R.id.backImg);
        if (backImg != null)
            backImg.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy, so a subscriber set by a subclass stops getting RxBus
        // events as the screen goes away; it stays null when the subclass never subscribed.
        if (disposable != null)
            disposable.dispose();
        super.onDestroy();
    }

    protected void hideSoftInput(View view) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }


    @Override
    public void onClick(View v) {
        // Every view registered with this activity as its listener acts as a back button, not only
        // backImg.
        this.onBackPressed();
    }

    /**
     * Empty hook that onRequestPermissionsResult calls once every requested permission is granted;
     * isNeedPermission does not call it when nothing was missing.
     */
    protected void nextDo() {

    }

    //重启应用恢复到主页面
    protected void restartApplication() {
        Intent intent = MyApplication.getContext().getPackageManager().getLaunchIntentForPackage(getPackageName());
        // setFlags replaces any flags the launch intent carried; NEW_TASK with CLEAR_TASK empties
        // the current task, so the launcher activity starts as its only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    //使用切换语言后的Context
    @Override
    protected void attachBaseContext(Context newBase) {
        // newBase is not passed on; the activity is built on LanguageUtil.appContext, which
        // therefore has to be set before any activity is created.
        super.attachBaseContext(LanguageUtil.appContext);
    }

    /**
     * 判断是否需要检测，防止不停的弹框
     */

    public void isNeedPermission(String[] permissions) {
        // Example: for {CAMERA, RECORD_AUDIO} with CAMERA already granted, only RECORD_AUDIO is
        // requested; with both granted nothing is requested and no result callback follows.
        ArrayList<String> permissionsList = lacksPermissions(permissions);
        if (permissionsList.size() > 0) {
            String[] strings = new String[permissionsList.size()];
            for (int i = 0; i < permissionsList.size(); i++) {
                strings[i] = permissionsList.get(i);
            }
            ActivityCompat.requestPermissions(getActivity(), strings, CONTACTS);
        }
    }

    public BaseActivity getActivity() {
        return this;
    }

    public ArrayList<String> lacksPermissions(String[] permissions) {
        ArrayList<String> permissionsList = new ArrayList<>();
        for (String permission : permissions) {
            if (lacksPermission(permission))
                permissionsList.add(permission);
        }
        return permissionsList;
    }

    // 判断是否缺少权限
    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) ==
                PackageManager.PERMISSION_DENIED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which Android delivers when the request is interrupted, is
        // ignored, so neither finish nor nextDo runs.
        if (requestCode == CONTACTS && grantResults.length > 0) {
            int num = 0;
            for (int resoult : grantResults) {
                if (resoult != PackageManager.PERMISSION_GRANTED) {
                    num++;
                }
            }
            // One refusal is enough to close the screen: results {GRANTED, DENIED} give num = 1.
            if (num > 0) {
                finish();//权限不够，关闭界面
                ToastUtil.showToast(R.string.no_permissions);
            } else {
                //权限可用
                nextDo();
            }
        }
    }
}
