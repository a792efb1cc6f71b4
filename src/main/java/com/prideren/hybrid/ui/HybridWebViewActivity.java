/*
 * Shows a full-screen WebViewContainer and uses the intent extras to choose between loading a
 * local H5 module by its identifier and loading a plain web URL. Exactly one of the two must be
 * present, otherwise the activity shows a toast and finishes. It subscribes on EventBus to
 * UrlLoadFinished so that it can call firstUrlLoaded. It sends activity results back to the
 * JsApiInterface that started them and forwards instance-state saving and restoring to the
 * container. Subclasses supply the app id, logo, JS configs, token, user info and trace callbacks,
 * and the base class's setPortrait hook reads the module's orientation before the window is set
 * up.
 */
package com.prideren.hybrid.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.prideren.android.utils.ToastUtils;
import com.prideren.hybrid.appmodule.model.AppModule;
import com.prideren.hybrid.appmodule.util.AppModuleBean;
import com.prideren.hybrid.bridge.YTWebView;
import com.prideren.hybrid.event.UrlLoadFinished;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description 混合webviewActivity
 */
public abstract class HybridWebViewActivity extends HybridBaseActivity implements WebViewContainer.WebViewContainerListener, ShowloadingLifecycleOwner {


    /**
     * These are intent extra keys, and exactly one of them must carry a non-empty value when the
     * activity starts.
     */
    public static final String LOAD_H5_IDENTIFIER_EXTRA = "LOAD_H5_IDENTIFIER_EXTRA";
    public static final String LOAD_WEB_URL_EXTRA = "LOAD_WEB_URL_EXTRA";

    /**
     * 之前进入H5，需要刷新的文件标识
     */
    public static final String ENTER_H5_EXTRA = "ENTER_H5_EXTRA";

    /**
     * 标识进入的H5，不需要判断是否有更新
     */
    public static final String ENTER_H5_IDENTIFIER_EXTRA = "ENTER_H5_IDENTIFIER_EXTRA";


    /**
     * h5传递过来的参数
     */
    public static final String ENTER_H5_PARAM_EXTRA = "ENTER_H5_PARAM_EXTRA";



    public WebViewContainer webViewContainer;

    /**
     * Together with jsRequestCode this records the single pending JS-initiated request, and each
     * new request overwrites the previous one.
     */
    protected JsApiInterface jsApiInterface;

    protected int jsRequestCode;


    protected String appId;

    protected int appLogoId;

    protected String jsConfigs;


    /**
     * This may be replaced by AppModuleBean.enterH5AppModule, and when it is non-null it takes
     * precedence over both the identifier and the URL when loading.
     */
    protected AppModule enterH5Module;

    protected String enterH5Identifier;

    protected String webParam;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before any early finish, so the unregister in onDestroy always has a
        // matching registration.
        EventBus.getDefault().register(this);


        // Without extras nothing can be loaded, so the activity finishes before a container is
        // created.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        // The container must exist before it is laid out and set as the content view, and
        // subclasses can change which container is built by overriding initWebViewContainer.
        initWebViewContainer();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewContainer.setLayoutParams(params);
        webViewContainer.setFitsSystemWindows(true);
        setContentView(webViewContainer);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        //h5调试, 仅可调试的构建
        YTWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The empty default lets a missing key and an empty value both count as "no identifier" in
        // the TextUtils.isEmpty checks below.
        String loadH5Identifier = bundle.getString(LOAD_H5_IDENTIFIER_EXTRA, "");

        enterH5Module = (AppModule) bundle.getSerializable(ENTER_H5_EXTRA);
        enterH5Identifier = bundle.getString(ENTER_H5_IDENTIFIER_EXTRA);
        webParam = bundle.getString(ENTER_H5_PARAM_EXTRA);
        String loadWebUrl = bundle.getString(LOAD_WEB_URL_EXTRA);
        String version = "";
        //加载H5的条件
        if (!TextUtils.isEmpty(loadH5Identifier)) {
            AppModule appModule = AppModuleBean.getInstance(getApplication()).getAppModule(loadH5Identifier);

            //进入的时候的H5
            if (TextUtils.equals(loadH5Identifier, enterH5Identifier)/*进入的H5被加载*/ && AppModuleBean.enterH5AppModule != null/*有进入的module*/) {
                // The module that was held when the H5 was entered replaces the registry lookup,
                // so the version and the load use that snapshot.
                appModule = AppModuleBean.enterH5AppModule;
                enterH5Module = appModule;
            }

            // For example, an unknown identifier with no entered module gives a null lookup and a
            // null enterH5Module, so there is no version to read and the activity finishes.
            if (appModule == null && enterH5Module == null) {
                ToastUtils.showShort("参数错误");
                finish();
                return;
            }

            // The looked-up module wins, and enterH5Module supplies the version only when the
            // lookup returned null.
            version = appModule == null ? enterH5Module.version : appModule.version;
        }

        initAppId();
        initLogoId();
        initJsConfigs();
        webViewContainer.setShowloadingLifecycleOwner(this);
        // The container is initialized before the identifier and URL combination is checked, with
        // this activity passed in as the listener and as the loading lifecycle owner.
        webViewContainer.initWebViewContainer(loadH5Identifier, version, appId, getApplication().getPackageName(), appLogoId, jsConfigs, enterH5Module, this, this, enterH5Identifier, webParam, savedInstanceState, this);

        // When both are given the activity rejects them, and the next check rejects the case where
        // neither is given, so only one source can pass.
        if (!TextUtils.isEmpty(loadH5Identifier) && !TextUtils.isEmpty(loadWebUrl)) {
            ToastUtils.showShort("参数错误");
            finish();
            return;
        }
        if (TextUtils.isEmpty(loadH5Identifier) && TextUtils.isEmpty(loadWebUrl)) {
            ToastUtils.showShort("参数错误");
            finish();
            return;
        }


        //这里导航栏颜色设置
        webViewContainer.changeNavigationColor(defaultBgColor);

        // When the activity is being recreated, the WebView page comes back through
        // onRestoreInstanceState, so loading again here would replace it.
        if (savedInstanceState != null) {
            //已经被系统销毁过，由webview onRestoreInstanceState方法恢复原来页面
            return;
        }

        // By this point at most one of the identifier and the URL is non-empty, so at most one of
        // the loads below runs.
        if (enterH5Module != null) {
            //加载H5
            webViewContainer.loadAppModule(enterH5Module);
        } else {
            //加载使用的h5，h5识别符可不能为空
            if (!TextUtils.isEmpty(loadH5Identifier)) {
                webViewContainer.loadH5(loadH5Identifier);
            }

            //加载的url
            if (!TextUtils.isEmpty(loadWebUrl)) {
                webViewContainer.loadUrl(loadWebUrl);
            }
        }


    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setJsApiInterface(JsApiInterface jsApiInterface) {
        this.jsApiInterface = jsApiInterface;
    }

    @Override
    public void setJsRequestCode(int jsRequestCode) {
        this.jsRequestCode = jsRequestCode;
    }

    @Override
    public void startActivityForResult(JsApiInterface jsApiInterface, Intent intent, int requestCode) {
        //记录jsApi与请求码，结果由jsApi的onActivityResult处理
        this.jsApiInterface = jsApiInterface;
        this.jsRequestCode = requestCode;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result whose code matches the last recorded jsRequestCode goes to the JS API; for
        // example, with a recorded code of 100, a result with code 200 goes to super instead.
        if (requestCode == this.jsRequestCode && this.jsApiInterface != null) {
            this.jsApiInterface.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Delivery on the main thread lets firstUrlLoaded update the UI directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirstUrlLoaded(UrlLoadFinished finished) {

        firstUrlLoaded();
    }

    /**
     * h5页面第一个url加载完成
     */
    public abstract void firstUrlLoaded();

    /**
     * This is a no-op by default, and subclasses override it to show their own indicator.
     */
    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    /**
     * 获取token
     *
     * @return
     */
    @Override
    public abstract String getToken();

    /**
     * 保存离开h5痕迹
     */
    @Override
    public abstract void saveCloseH5Trace();

    /**
     * 保存进入h5痕迹
     */
    @Override
    public abstract void saveOpenH5Trace();

    /**
     * 下载H5模块失败
     *
     * @param msg
     */
    @Override
    public abstract void saveDownloadH5FailedTrace(String msg);

    /**
     * 执行js代码
     *
     * @param js
     */
    public void executeJavascript(String js) {
        // This only works once onCreate has created the container, because it delegates straight
        // to it.
        webViewContainer.executeJavascript(js);
    }

    /**
     * 用户注销
     */
    @Override
    public abstract void logout();

    /**
     * 跳转修改密码页面
     */
    @Override
    public abstract void showModifyPwd();


    /**
     * 用户信息
     *
     * @return
     */
    @Override
    public abstract HashMap<String, String> userInfo();

    /**
     * 检测更新
     */
    @Override
    public abstract void checkUpgrade();



    /**
     * 显示关于app
     */
    @Override
    public abstract void showAbout(String about);

    /**
     * 初始化appId
     */
    protected abstract void initAppId();

    /**
     * 初始化appLogo
     */
    protected abstract void initLogoId();

    protected abstract void initJsConfigs();


    /**
     * The base onCreate calls this before this class's onCreate body runs, so it reads the intent
     * itself; URL loads, missing extras and unknown modules all fall back to 0, which means
     * portrait.
     */
    @Override
    public void setPortrait() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            portrait = 0;
            return;
        }
        //本地或者H5的module
        String loadH5Identifier = getIntent().getExtras().getString(LOAD_H5_IDENTIFIER_EXTRA, "");
        if (!TextUtils.isEmpty(loadH5Identifier)) {
            AppModule appModule = AppModuleBean.getInstance(getApplication()).getAppModule(loadH5Identifier);
            if (appModule == null) {
                portrait = 0;
            } else {
                // The module's screenOrientation value goes straight into the base class switch,
                // where 1 means landscape and 2 means sensor.
                portrait = appModule.getCubeInfo().screenOrientation;
            }
        } else {
            portrait = 0;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The container saves its WebView state here, and onCreate depends on that state being
        // restored when savedInstanceState is non-null.
        webViewContainer.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webViewContainer.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 初始化一个web container
     */
    protected void initWebViewContainer() {
        // An override must return a non-null container, because onCreate lays it out immediately.
        webViewContainer = new WebViewContainer(this);
    }
}
