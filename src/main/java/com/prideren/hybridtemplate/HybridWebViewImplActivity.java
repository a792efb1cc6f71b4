/*
 * Hybrid web view screen that fills in the base activity's settings (background colour, app id,
 * logo, status bar flag, JS configs) and the user data sent to H5, and runs the upgrade check. The
 * check calls H5Tool.upgrade and shows an UpdateDialog when the server returns a bundle URL whose
 * build number differs from the installed version code, unless that dialog is already showing.
 * checkUpgrade starts the check directly. firstUrlLoaded starts it only when autoUpgrade is "1" in
 * the hybrid config and no earlier check has returned a result, which the static HAS_CHECK_UPGRADE
 * flag tracks.
 */
package com.prideren.hybridtemplate;

import android.os.Bundle;
import android.text.TextUtils;

import com.prideren.android.httphelper.httpinterface.BaseHttpResult;
import com.prideren.android.utils.AppUtils;
import com.prideren.android.utils.LogUtils;
import com.prideren.hybrid.bridge.jsapi.H5Tool;
import com.prideren.hybrid.ui.HybridWebViewActivity;
import com.prideren.hybridtemplate.util.UpdateDialog;
import com.prideren.jsapi.util.ConfigUtil;

import java.util.HashMap;

public class HybridWebViewImplActivity extends HybridWebViewActivity {
    /**
     * Static, so it is shared by every instance for the life of the process: set true when any
     * check returns a result and reset to false on error, so a later firstUrlLoaded tries again.
     */
    private static boolean HAS_CHECK_UPGRADE = false;
    private boolean autoUpgrade = false;
    private H5Tool.VersionInfo upgradleVersionInfo;

    @Override
    public void setDefaultBgColor() {
        defaultBgColor = getResources().getColor(R.color.colorPrimary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initAppId() {
        appId = "YOUR_APP_ID";
    }

    @Override
    public void showLoading() {
        //todo 显示加载页
    }

    @Override
    public void hideLoading() {
        //todo 隐藏加载页
    }

    @Override
    public void showAbout(String about) {
        //todo 显示about页
    }

    @Override
    public void showModifyPwd() {
        //todo 显示修改密码页
    }

    @Override
    public void logout() {
        //todo 退出登录
        LogUtils.d("WebViewContainerActivity", "logout");
    }

    @Override
    public void checkUpgrade() {
        //todo 检查更新
        LogUtils.d("WebViewContainerActivity", "checkUpgrade");
        upgrade();
    }

    @Override
    public HashMap<String, String> userInfo() {
        //todo 发给h5个人信息
        HashMap<String,String> params = new HashMap<>();
        params.put("uid","123456");
        params.put("userName","testName");
        return params;
    }

    @Override
    public String getToken() {
        //todo 发给h5token
        return "testToken_1234567890";
    }

    @Override
    public void saveOpenH5Trace() {
        LogUtils.d("WebViewContainerActivity", "saveOpenH5Trace");
    }

    @Override
    public void saveCloseH5Trace() {
        LogUtils.d("WebViewContainerActivity", "saveCloseH5Trace");
    }

    @Override
    public void saveDownloadH5FailedTrace(String msg) {
        LogUtils.d("WebViewContainerActivity", "saveDownloadH5FailedTrace");
    }

    @Override
    public void setShowStatusBar() {
        // The status bar is shown only when the build constant equals 1.
        showStatusBar = BuildConfig.h5ShowStatusBar == 1;
    }

    @Override
    protected void initLogoId() {
        appLogoId = R.drawable.ic_launcher;
    }

    @Override
    protected void initJsConfigs() {
        // The same module list that Application reflects over at startup, so the native and web
        // sides work from one configuration.
        jsConfigs = Application.js_config;
    }

    private void upgrade(){
        H5Tool.upgrade(this, BuildConfig.appId, BuildConfig.appKey, new H5Tool.UpgradeListener() {
            @Override
            public void onResult(String tag, BaseHttpResult<H5Tool.VersionInfo> result) {
                // Set on any result, even when no dialog follows, so firstUrlLoaded will not start
                // another check.
                HAS_CHECK_UPGRADE = true;
                int localBuildNo = AppUtils.getAppVersionCode();
                // Any difference counts, higher or lower: with a local version code of 100, a
                // server buildNo of 101 shows the dialog, and so would 99.
                if (result!=null && result.data!=null &&!TextUtils.isEmpty(result.data.bundleUrl) && result.data.buildNo != localBuildNo && !UpdateDialog.isShowUpdateDialog){
                    upgradleVersionInfo = result.data;
                    UpdateDialog.newInstance(upgradleVersionInfo,HybridWebViewImplActivity.this).show();
                }
            }

            @Override
            public void onError(String tag, Exception e) {
                // Error details are logged only in test mode; the flag reset below happens in
                // every case.
                if (Application.isTest) {
                    LogUtils.d("Upgrade", "error: " + e.getMessage());
                }
                HAS_CHECK_UPGRADE = false;
            }
        });
    }

    @Override
    public void firstUrlLoaded() {
        // Read again on each call, so a config change applies to the next first-URL load.
        autoUpgrade = TextUtils.equals(ConfigUtil.getInstance().getConfig("comm_config_hybrid", "autoUpgrade"), "1");
        // 首个H5加载完成且第一次进入H5首页
        if (autoUpgrade && !HAS_CHECK_UPGRADE){
            // 升级
            upgrade();
        }
    }
}
