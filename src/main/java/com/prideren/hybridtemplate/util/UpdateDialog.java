/*
 * Shows an app update prompt, downloads the APK from versionInfo.bundleUrl into the app's external
 * files directory, then launches the system installer. newInstance builds the dialog, fills in the
 * version text and applies the theme. The update button then obtains storage permission and
 * downloads with progress. It then either installs at once for a forced update or turns into an
 * install button. A forced update also hides the close control, and the static isShowUpdateDialog
 * flag follows every show and dismiss.
 */
package com.prideren.hybridtemplate.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.android.httphelper.HttpUtils;
import com.prideren.android.httphelper.constant.HttpCacheMode;
import com.prideren.android.httphelper.constant.HttpMethodEnum;
import com.prideren.android.httphelper.httpinterface.HttpRequestParams;
import com.prideren.android.httphelper.httpinterface.rx.RxUploadDownloadResult;
import com.prideren.android.utils.ToastUtils;
import com.prideren.android.utils.Utils;
import com.prideren.android.utils.YtuserAgentUtils;
import com.prideren.hybrid.bridge.jsapi.H5Tool;
import com.prideren.hybridtemplate.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * app更新提示窗
 */
public class UpdateDialog extends BaseDialog implements View.OnClickListener {

    private ImageView mIvTop;
    private TextView mTvTitle;
    private TextView mTvUpdateInfo;
    private Button mBtnUpdate;
    private NumberProgressBar mNumberProgressBar;
    /**
     * Shared by all instances: it is true after any show and false after any dismiss, so it
     * reflects the most recent call rather than a particular dialog.
     */
    public static boolean isShowUpdateDialog;

    private LinearLayout mLlClose;
    private ImageView mIvClose;
    private H5Tool.VersionInfo versionInfo;
    private Activity activity;
    private String fileName;
    private String httpModuleTag;
    private HttpUtils httpUtils;
    /**
     * setVersionInfo and initTheme write to views, so the views looked up in initViews must
     * already be bound by this point.
     */
    public static UpdateDialog newInstance(H5Tool.VersionInfo versionInfo, Activity activity) {
        UpdateDialog updateAppDialog = new UpdateDialog(activity);
        updateAppDialog.setVersionInfo(versionInfo);
        updateAppDialog.initTheme();
        return updateAppDialog;
    }

    private UpdateDialog(Activity activity) {
        super(activity, R.layout.update_dialog_app);
        this.activity = activity;

        // Each dialog configures its own client, but downloadApk does not use httpUtils directly;
        // it looks the client up again through HttpUtils.getInstance with the module tag stored
        // below.
        httpUtils = HttpUtils.init(activity.getApplication())
                    .commonTimeout(120)
                    .setCacheMode(HttpCacheMode.NO_CACHE)
                    .showLog(true)
                    .setCacheTime(1000 * 10)
                    .setRetryCount(3);

        httpModuleTag = httpUtils.getModuleTag();
    }

    @Override
    protected void initViews() {
        mIvTop = findViewById(R.id.iv_top);
        mTvTitle = findViewById(R.id.tv_title);
        mTvUpdateInfo = findViewById(R.id.tv_update_info);
        mBtnUpdate = findViewById(R.id.btn_update);
        mNumberProgressBar = findViewById(R.id.npb_progress);


        mLlClose =findViewById(R.id.ll_close);
        mIvClose = findViewById(R.id.iv_close);
    }

    @Override
    protected void initListeners() {
        mBtnUpdate.setOnClickListener(this);
        mIvClose.setOnClickListener(this);
        // Neither the back key nor an outside touch closes the dialog; only the close icon or the
        // flows below dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside (false);
    }

    @Override
    public void show() {
        super.show();
        isShowUpdateDialog = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShowUpdateDialog = false;
    }

    /**
     * 设置版本信息
     *
     */
    public UpdateDialog setVersionInfo(H5Tool.VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
        initUpdateInfo(versionInfo);

        return UpdateDialog.this;
    }

    /**
     * 设置版本更新文案
     *
     * @param versionInfo 版本信息
     */
    private void initUpdateInfo(H5Tool.VersionInfo versionInfo) {
        String version = versionInfo.version;
        String popupText = versionInfo.releaseNote;

        mTvUpdateInfo.setText(popupText);
        // The version string is passed as the format argument of the title resource.
        mTvTitle.setText(String.format(getString(R.string.sign_update_lab_ready_update), version));

        // A forced update hides the whole close row, so the close icon cannot be tapped.
        if(versionInfo.forceUpdate) {
            mLlClose.setVisibility(View.GONE);
        } else {
            mLlClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 升级框主题设置
     */
    private void initTheme() {
        int themeColor = ColorUtils.getColor(getContext(), R.color.update_default_theme_color);
        setDialogTheme(themeColor, R.drawable.ic_update_head);
    }

    /**
     * 设置弹窗主题
     *
     * @param themeColor 主题颜色
     * @param topResId 头部资源
     */
    private void setDialogTheme(@ColorInt int themeColor, @DrawableRes int topResId) {
        mIvTop.setImageResource(topResId);

        float density = activity.getResources().getDisplayMetrics().density;
        // Converts 4 dp to pixels with rounding: at density 2.75 this is 11 + 0.5, giving 11 px.
        int radius = (int) (4 * density + 0.5);
        Drawable drawable = DrawableUtils.getDrawable(radius, themeColor);
        mBtnUpdate.setBackgroundDrawable(drawable);
        mNumberProgressBar.setProgressTextColor(themeColor);
        mNumberProgressBar.setReachedBarColor(themeColor);
        mBtnUpdate.setTextColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            // Storage permission is checked on every tap. When it is missing, XXPermissions asks
            // for it and the download starts from its callback instead.
            int hasStoragePermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                XXPermissions.with(activity)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // The download starts on any grant; isAll is not checked.
                                downloadApk();
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                ToastUtils.showShort(getString(R.string.no_storage_permission));
                                dismiss();
                            }
                        });
            } else {
                downloadApk();
            }
        } else if (id == R.id.iv_close) {
            dismiss();
        }
    }


    private void downloadApk() {

        // With no version info or an empty bundleUrl, the tap ends silently and the update button
        // stays visible.
        if (versionInfo==null||TextUtils.isEmpty(versionInfo.bundleUrl)) {
            return ;
        }

        // For example, version 2.1.0 gives appupdate2.1.0.apk; the version text becomes part of
        // the file path unchanged.
        fileName = "appupdate"+ versionInfo.version + ".apk";

        File downloadDir = activity.getExternalFilesDir(null);
        String apkFilePath = downloadDir.getPath() + "/" + fileName;
        // Rejects names that resolve outside the directory, such as a version containing ../
        // sequences, before anything is downloaded.
        if (!isInsideDir(downloadDir, new File(apkFilePath))) {
            ToastUtils.showShort(getString(R.string.download_apk_failed));
            if(isShowing()) {
                dismiss();
            }
            return;
        }

        // The progress bar replaces the update button only while the dialog is on screen.
        if(isShowing()) {
            mNumberProgressBar.setVisibility(View.VISIBLE);
            mBtnUpdate.setVisibility(View.GONE);
        }

        String yt_user_agent = YtuserAgentUtils.getYtUserAgent(activity.getApplication());

        // A random 32-character hex tag, the UUID with its dashes removed, identifies this
        // request.
        String tag = UUID.randomUUID().toString().replaceAll("-", "");
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("yt-user-agent", yt_user_agent);
        HttpRequestParams httpRequestParams = new HttpRequestParams()
                .setHttpMethod(HttpMethodEnum.GET)
                .setUrl(versionInfo.bundleUrl)//下载的地址
                .setFileDownloadPath(apkFilePath)//apk保存的地址
                .setTag(tag)
                .setHeader(headerMap)
                .setTimeout(80);

        // Each emission is either a progress or a completion event. Progress always updates the
        // bar, but completion acts only if the dialog is still showing.
        HttpUtils.getInstance(httpModuleTag).rxDownload(httpRequestParams).subscribe(httpResponseEntity -> {
            if (httpResponseEntity == null) {
                return;
            }

            // 0: 下载中
            if (httpResponseEntity.status == RxUploadDownloadResult.STATUS_PROGRESS){
                    int progress = httpResponseEntity.progress;
                    mNumberProgressBar.setProgress(progress);
            }

            // 1: 下载完成
            if (httpResponseEntity.status == RxUploadDownloadResult.STATUS_DONE && isShowing()) {
                // Forced updates install straight away; otherwise the user must tap the new
                // install button.
                if(versionInfo.forceUpdate) {
                    onInstallApk(httpResponseEntity.response);
                     dismiss();
                 } else {
                    showInstallButton(httpResponseEntity.response);
                 }
             }
        }, throwable -> {
            final String tips = getString(R.string.download_apk_failed);
            ToastUtils.showShort(tips);
            if(isShowing()) {
                dismiss();
            }
        });
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling such as files2 from matching files, and it
            // rejects the directory itself. Canonical paths resolve .. segments before the
            // comparison.
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as outside.
            return false;
        }
    }

    private void showInstallButton(File file) {
        mNumberProgressBar.setVisibility(View.GONE);
        mBtnUpdate.setText(R.string.sign_update_lab_install);
        mBtnUpdate.setVisibility(View.VISIBLE);
        // Replaces the listener set in initListeners, so this button no longer reaches onClick and
        // a tap installs the downloaded file instead of downloading again.
        mBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInstallApk(file);
                dismiss();
            }
        });
    }

    private void onInstallApk(File file) {
        // Before Android O no install permission is checked here. From O on, the app must be
        // allowed to request package installs, and it asks through XXPermissions when this is not
        // yet granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            installApk(file);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canRequestInstalls = activity.getPackageManager().canRequestPackageInstalls();
            if (canRequestInstalls) {
                installApk(file);
                return;
            }

            XXPermissions.with(activity)
                    .permission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            installApk(file);
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // A refusal ends the flow: a toast is shown and the dialog is closed.
                            ToastUtils.showShort(getString(R.string.no_install_app_permission));
                            dismiss();
                        }
                    });
        }
    }

    /**
     * 安装apk
     *
     * @param file 文件
     */
    private void installApk(File file) {
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Before Android N a plain file Uri is used. From N on, a FileProvider content Uri is
        // needed instead, because file Uris may not be handed to other apps there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {// 7

            uri = Uri.fromFile(file);
        } else {
            /**
             * 在AndroidManifest中的android:authorities值
             */
            String authority = Utils.getApp().getPackageName() + ".utilcode.provider";

            intent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // 授予安装程序读取该Uri的权限

            uri = FileProvider.getUriForFile(Utils.getApp(), authority, file);
        }

        // The APK MIME type is what routes this intent to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
