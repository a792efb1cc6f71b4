/*
 * Startup screen that first requests runtime permissions and then asks AppModuleBean for the H5
 * module list. It waits on EventBus for SaveAppModulesFinishEvent. When that event arrives, it
 * marks the listed entry module as up to date if its version matches firstH5Version. It then makes
 * sure the bundled entry H5 is extracted: with a matching stored marker and a saved version it
 * goes straight on, and otherwise it copies enter.zip from assets and unzips it on an IO thread.
 * Finally it builds the entry AppModule, launches HybridWebViewImplActivity with it and finishes.
 */
package com.prideren.hybridtemplate;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.android.utils.AppUtils;
import com.prideren.android.utils.FileUtils;
import com.prideren.android.utils.HawkUtils;
import com.prideren.android.utils.ResourceUtils;
import com.prideren.android.utils.ToastUtils;
import com.prideren.android.utils.ZipUtils;
import com.prideren.hybrid.appmodule.model.AppModule;
import com.prideren.hybrid.appmodule.model.AppModuleCubeInfo;
import com.prideren.hybrid.appmodule.model.H5Event;
import com.prideren.hybrid.appmodule.util.AppModuleBean;
import com.prideren.hybrid.appmodule.util.AppModuleDownloadUtil;
import com.prideren.hybridtemplate.util.DialogUtils;
import com.prideren.jsapi.util.ConfigUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends AppCompatActivity {

    /**
     * Hawk key that holds the firstH5Md5 of the bundle last extracted; comparing it with the build
     * constant detects a new bundled zip.
     */
    private static final String UNZIP_FIRST_H5_KEY = "UNZIP_FIRST_H5";
    /**
     * Hawk key that holds the cube-info version recorded after extraction; showModules reads it
     * back.
     */
    private static final String FIRST_H5_VERSION = "FIRST_H5_VERSION";
    /**
     * Lets only the first finish event go on to showViews; the handler is synchronized around it.
     */
    boolean startShowH5FromH5ListEvent = false;
    private Disposable unzipDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window background and status bar style are set before super.onCreate and before the
        // layout.
        getWindow().setBackgroundDrawable(null);
        initStatus();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ArrayList<String> permissionGroup = new ArrayList<>();
        permissionGroup.add("android.permission.READ_PHONE_STATE");
        permissionGroup.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissionGroup.add("android.permission.READ_EXTERNAL_STORAGE");
        permissionGroup.add("android.permission.ACCESS_COARSE_LOCATION");
        permissionGroup.add("android.permission.ACCESS_FINE_LOCATION");
        XXPermissions.with(this)
                .permission(permissionGroup)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        // A partial grant returns without loading the module list, so startup goes
                        // on only when all five permissions are granted.
                        if (!all) {
                            return;
                        }
                        h5List();
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        // Any denial leads to a dialog whose button finishes this screen and exits
                        // the app.
                        showPermissionDialog();
                    }
                });

        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void showPermissionDialog() {
        DialogUtils.showNeedPermissionDiloag(this, getString(R.string.need_init_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SplashActivity.this.finish();
                AppUtils.exitApp();
            }
        });
    }

    public void showViews() {
        // Extraction is skipped only if the saved marker equals this build's firstH5Md5 and a past
        // unzip recorded a version; a new bundled zip changes the constant and forces a fresh
        // extraction.
        boolean unzipFirstH5 = TextUtils.equals(HawkUtils.getString(UNZIP_FIRST_H5_KEY), BuildConfig.firstH5Md5);
        String first_h5_version = HawkUtils.getString(FIRST_H5_VERSION);
        if (unzipFirstH5 && !TextUtils.isEmpty(first_h5_version)) {
            showModules();
        } else {
            unzipDisposable = unzip().subscribe(integer -> {
                // 0 means success and 1 means the asset copy failed; the marker is written only on
                // success, so a failure retries on the next start.
                if (integer == 0) {
                    HawkUtils.setString(UNZIP_FIRST_H5_KEY, BuildConfig.firstH5Md5);
                    showModules();
                } else {
                    ToastUtils.showShort(getString(R.string.app_init_failed));
                }
            }, e -> {
                e.printStackTrace();
                ToastUtils.showShort(getString(R.string.app_init_failed));

            });
        }
    }

    private void h5List() {
        boolean isTest = TextUtils.equals(ConfigUtil.getInstance().getConfig("comm_config_hybrid", "isTest"), "1");
        // Startup continues only in onGetWidgetListFinished, when a SaveAppModulesFinishEvent
        // arrives.
        AppModuleBean.getInstance(getApplication()).h5List(isTest, BuildConfig.appId, BuildConfig.appKey);
    }


    @Override
    protected void onDestroy() {
        // Disposing the unzip subscription stops its result from reaching showModules after this
        // activity is destroyed.
        EventBus.getDefault().unregister(this);
        if (unzipDisposable != null) {
            unzipDisposable.dispose();
        }
        super.onDestroy();
    }

    private void initStatus() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // From Lollipop on, the layout runs under a transparent status bar; older versions fall
        // back to the translucent-status window flag.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            int bit = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bit;
        }
    }

    private void showModules() {
        AppModuleBean.getInstance(getApplication());

        Intent intent = new Intent(this, HybridWebViewImplActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("LOAD_H5_IDENTIFIER_EXTRA", BuildConfig.h5FirstUrl);
        bundle.putString("ENTER_H5_IDENTIFIER_EXTRA", BuildConfig.h5FirstUrl);
        // Null when the fetched module list has no entry for the first H5 identifier.
        AppModule enterAppModule = AppModuleBean.appModuleMap.get(BuildConfig.h5FirstUrl);
        AppModule newEnterAppModule = new AppModule();
        newEnterAppModule.identifier = BuildConfig.h5FirstUrl;
        // The version saved after extraction is set before getCubeInfo is called, and is then
        // replaced by the cube's own version.
        newEnterAppModule.version = HawkUtils.getString(FIRST_H5_VERSION);
        AppModuleCubeInfo cubeInfo = newEnterAppModule.getCubeInfo();
        newEnterAppModule.name = cubeInfo.name;
        newEnterAppModule.version = cubeInfo.version;
        // No listed module, or a listed version that differs from the cube's, gives needUpgrade
        // true with the cube build number; if both are 1.0.7, needUpgrade is false and the listed
        // buildNo is kept.
        if (null != enterAppModule) {
            if (!TextUtils.equals(enterAppModule.version, newEnterAppModule.version)) {
                newEnterAppModule.needUpgrade = true;
                newEnterAppModule.buildNo = cubeInfo.build;
            } else {
                newEnterAppModule.needUpgrade = false;
                newEnterAppModule.buildNo = enterAppModule.buildNo;
            }
        } else {
            newEnterAppModule.needUpgrade = true;
            newEnterAppModule.buildNo = cubeInfo.build;
        }

        bundle.putSerializable("ENTER_H5_EXTRA", newEnterAppModule);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing here keeps Back from returning to the splash screen.
        finish();
    }

    /**
     * Emits 0 after a full extract, emits 1 if the asset copy fails, and signals an error if unzip
     * or rename throws; the work runs on the IO scheduler and results arrive on the main thread.
     */
    public Observable<Integer> unzip() {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                AppModuleBean.getInstance(getApplication());
                String module_unzip_path = AppModuleBean.getModulePath(BuildConfig.h5FirstUrl, BuildConfig.firstH5Version);
                // Any earlier extraction at this path is cleared before the new zip is copied in.
                AppModuleDownloadUtil.delAllFile(module_unzip_path);
                AppModuleBean.getInstance(getApplication());
                String moduleZipPath = AppModuleBean.getModuleZipPath(BuildConfig.h5FirstUrl, BuildConfig.firstH5Version);
                if (!ResourceUtils.copyFileFromAssets("enter.zip", moduleZipPath)){
                    emitter.onNext(1);
                    emitter.onComplete();
                    return;
                }
                File zipFile = new File(moduleZipPath);


                File unzipFilePath = new File(module_unzip_path);
                if (!unzipFilePath.exists()) {
                    unzipFilePath.mkdirs();
                }

                try {
                    ZipUtils.unzipFile(zipFile, unzipFilePath);
                    AppModule appModule = new AppModule();
                    appModule.identifier = BuildConfig.h5FirstUrl;
                    appModule.version = BuildConfig.firstH5Version;
                    AppModuleCubeInfo moduleCubeInfo = appModule.getCubeInfo();
                    // Names use the version from the extracted cube info, not firstH5Version. For
                    // identifier com.prideren.yuecheTest and cube version 1.0.7 this gives
                    // com.prideren.yuecheTest_1.0.7.zip and a directory com.prideren.yuecheTest_1.0.7.
                    String h5_version_identifier = appModule.identifier + "_" + moduleCubeInfo.version;
                    FileUtils.rename(moduleZipPath, h5_version_identifier + ".zip");
                    FileUtils.rename(module_unzip_path, h5_version_identifier);
                    // Recorded only after both renames succeed; showViews needs it to be non-empty
                    // before it will skip extraction.
                    HawkUtils.setString(FIRST_H5_VERSION, moduleCubeInfo.version);
                    emitter.onNext(0);
                    emitter.onComplete();
                } catch (Throwable t) {
                    t.printStackTrace();
                    // A failed unzip or rename removes the partly extracted directory so the next
                    // start begins clean.
                    AppModuleDownloadUtil.delAllFile(module_unzip_path);
                    emitter.onError(t);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onGetWidgetListFinished(H5Event.SaveAppModulesFinishEvent baseEvent) {
        Log.d("SplashActivity", "onGetWidgetListFinished " + baseEvent);
        if (startShowH5FromH5ListEvent) {
            return;
        }
        startShowH5FromH5ListEvent = true;
        // Unregistering at once means later finish events no longer reach this screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        AppModuleBean.enterH5AppModule = AppModuleBean.appModuleMap.get(BuildConfig.h5FirstUrl);
        // A listed version equal to the bundled firstH5Version means the extracted copy is already
        // current, so no upgrade is flagged.
        if (AppModuleBean.enterH5AppModule != null
                && TextUtils.equals(AppModuleBean.enterH5AppModule.version, BuildConfig.firstH5Version)) {
            AppModuleBean.enterH5AppModule.needUpgrade = false;
        }
        showViews();
    }
}
