/*
 * Checks for a newer app version and installs it. The update JSON is fetched with OkHttpUtils and
 * parsed into an UpdateBean, its release notes can be overridden, and its versionCode is compared
 * with the installed one. A newer version opens a dialog whose Update button queues an APK
 * download with DownloadManager and keeps its id. DownLoadBroadcastReceiver, once registered
 * through registerUpdateBoradcastReceiver, matches the completed download by that id and launches
 * the installer. The context is cast to Activity in several places, so it must be one.
 */
package com.example.usung.toolkit.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.bean.UpdateBean;
import com.google.gson.JsonParseException;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;

import okhttp3.Call;

/**
 * 自定义版本更新的Helper
 *
 */
public class CustomUpdateAppHelper {
    private Context context;
    /**
     * Public so the owning Activity can unregister it; it only acts on the download whose id is in
     * downloadId.
     */
    public DownLoadBroadcastReceiver mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
    /**
     * Id returned by the most recent enqueue; the receiver compares completion broadcasts against
     * it.
     */
    private long downloadId;

    public CustomUpdateAppHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds the update dialog from the bean's version name, release time and release note, then
     * sizes it to the screen.
     */
    private void show(final UpdateBean mUpdateBean) {
        final Dialog dialog = new Dialog(context, R.style.genaralDialog);
        dialog.getWindow().setContentView(R.layout.dialog_found_version);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView title = dialog.findViewById(R.id.title);
        TextView feature = dialog.findViewById(R.id.feature);
        TextView time = dialog.findViewById(R.id.time);

        title.setText(String.format(context.getResources().getString(R.string.latest_version_title), mUpdateBean.getVersionName()));
        time.setText(String.format(context.getResources().getString(R.string.latest_version_time), mUpdateBean.getReleaseTime()));

        //根据当前语言来显示不同语言的版本特性
        if (SystemLanguage.getLanguage(context).endsWith("zh")) {
            feature.setText(mUpdateBean.getReleaseNote());
        } else {
            feature.setText(mUpdateBean.getReleaseNote_en());
        }
        View  ignore = dialog.findViewById(R.id.ignore);
        View  update = dialog.findViewById(R.id.update);

        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignoring stores nothing, so the next check shows the dialog again.
                dialog.dismiss();
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                downloadPAK(mUpdateBean);
            }
        });
        dialog.show();

        // Width is set after show(); a portrait 1080x1920 screen gives 1080*0.9 = 972 px and a
        // landscape 1920x1080 screen gives 1920*0.5 = 960 px.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        android.view.Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (height > width) {
            lp.width = (int) (width * 0.9);//定义宽度
        } else {
            lp.width = (int) (width * 0.5);//定义宽度
        }
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * 获取服务器上的json文件，json文件描述了软件的名字，最新版本versioncode和版本特性等信息
     * @param url                 json文件的地址
     * @param requestReleaseNote  对版本更新说明的格式进行要求，若为""则使用服务端提供的更新说明
     * @param isShowToast         若已是最新版本是否弹出toast提醒
     */
    public void getUpdateJsonAndCheckNew(String url, final String requestReleaseNote, final boolean isShowToast) {
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // Network errors always toast, whatever isShowToast is.
                ToastUtil.showToast(R.string.network_not_activated);
            }

            @Override
            public void onResponse(String response) {
                // Skips a finishing Activity so no dialog is shown on a window that is closing.
                if (((Activity) context).isFinishing()) {
                    return;
                }
                String requestReleaseNotes, requestReleaseNotes_en;
                UpdateBean mUpdateBean = null;
                try {
                    // An empty response makes Gson return null, and malformed JSON throws
                    // JsonParseException; both leave mUpdateBean null and end the check.
                    mUpdateBean = GsonHelper.getGson().fromJson(response, UpdateBean.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (mUpdateBean == null) {//内容为空或不是JSON，不做检查
                    return;
                }
                // A null or empty override keeps the server's notes in both languages; otherwise
                // the one override text replaces both.
                if (TextUtils.isEmpty(requestReleaseNote)) {
                    requestReleaseNotes = mUpdateBean.getReleaseNote();
                    requestReleaseNotes_en = mUpdateBean.getReleaseNote_en();
                } else {
                    requestReleaseNotes = requestReleaseNote;
                    requestReleaseNotes_en = requestReleaseNote;
                }
                mUpdateBean.setReleaseNote(requestReleaseNotes);
                mUpdateBean.setReleaseNote_en(requestReleaseNotes_en);
                checkNewAppVersion(mUpdateBean, isShowToast);
            }
        });
    }

    /**
     * 在外置储存卡中下载安装包
     * @param updateBean
     */
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    private void downloadPAK(UpdateBean updateBean) {
        // The same releaseApp_en value names the local directory, the public-dir subfolder, the
        // file name and the notification title.
        File mDirectory = new File(updateBean.getReleaseApp_en());// 下载目录
        if (!mDirectory.exists()) {// 准备要下载的文件的保存路径
            mDirectory.mkdirs();// 创建此抽象路径名指定的目录
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String downloadUrl = updateBean.getReleaseUrl();//升级包下载地址
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // For example, a value of "Toolkit" saves the APK as Toolkit/Toolkit.apk under the
        // external public storage root.
        request.setDestinationInExternalPublicDir(updateBean.getReleaseApp_en(), updateBean.getReleaseApp_en() + ".apk");
        request.setTitle(updateBean.getReleaseApp_en());
        request.setDescription(updateBean.getReleaseApp_en() + "更新下载");
        // The notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);//下载可见
        request.setMimeType("application/vnd.android.package-archive");
        // Saves the id so DownLoadBroadcastReceiver can recognise this download's completion.
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * 检查新版本号并显示dialog
     *
     * @param mUpdateBean 由准备好的UpdateBean
     * @param isShowToast 已是最新版本时弹出toast提醒
     */
    private void checkNewAppVersion(UpdateBean mUpdateBean, boolean isShowToast) {
        // Only a strictly higher code counts as new, and getVersionCode falls back to 1, so on
        // lookup failure any server code of 2 or more opens the dialog.
        if (mUpdateBean.getVersionCode() > getVersionCode(context)) {
            show(mUpdateBean);
        } else {
            if (isShowToast) {
                ToastUtil.showToast(R.string.is_latest_version_label);
            }
        }
    }

    /**
     * 获取当前应用的版本号，获取失败时返回1
     *
     * @return
     */
    public static int getVersionCode(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi;
        try {
            // getPackageName()是当前应用的包名
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 1 when the package lookup fails.
            return 1;
        }
    }
    /**
     * 注册广播接收者
     */
    public void registerUpdateBoradcastReceiver() {
        // Install starts only if this has been called before the download finishes; the receiver
        // is tied to the Activity's registration.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ((Activity) context).registerReceiver(mDownLoadBroadcastReceiver, myIntentFilter);//注册广播接收者
    }

    /**
     * 广播接收器
     */
    public class DownLoadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the refId from the download manager
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The -1 default when the extra is missing never equals a real enqueue id, so only
            // this helper's download triggers install.
            if (downloadId == referenceId)
            {
                //开启安装包
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // DownloadManager returns null here for a download that did not succeed, leaving
                // the install intent without data.
                Uri downloadFileUri = downloadManager.getUriForDownloadedFile(referenceId);
                installIntent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                // NEW_TASK lets startActivity work from the receiver's context, which need not be
                // an Activity.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            }
        }
    }
}
