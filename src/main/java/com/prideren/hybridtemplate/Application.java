/*
 * Application subclass that sets up shared utilities and logging when the process starts, then
 * loads the raw third-party config. From that config it reads the isTest flag and the push keys,
 * and it also starts crash reporting and creates the JS API modules. The static js_config JSON
 * lists those modules. For each entry, the build implementation is turned into a class name, the
 * class is loaded by reflection, and it is handed this application if it implements
 * ApplicationCreateListener. The same js_config string is passed to the web view activity, and the
 * static isTest flag also controls error logging there.
 */
package com.prideren.hybridtemplate;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.bugly.crashreport.CrashReport;
import com.prideren.android.push.PushManager;
import com.prideren.android.utils.LogUtils;
import com.prideren.android.utils.Utils;
import com.prideren.hybrid.HybridApplication;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.config.JsApiConfig;
import com.prideren.jsapi.listener.ApplicationCreateListener;
import com.prideren.jsapi.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

public class Application extends HybridApplication {

    public static boolean isTest = false;
    public static String js_config = "[{\"buildImplementation\":\"com.prideren.mobile.android:location:0.3.3\",\"name\":\"\u5b9a\u4f4d\",\"nameSpace\":\"location\",\"pods\":\"podYTLocationModule,=0.3.5\"},{\"buildImplementation\":\"com.prideren.mobile.android:MpisPush:0.1.60\",\"name\":\"push\",\"nameSpace\":\"push\",\"pods\":\"...\"},{\"buildImplementation\":\"com.prideren.hybridtemplate.js:RoboBusJsApi:0.0.1\",\"name\":\"robobus\",\"nameSpace\":\"robobus\",\"pods\":\"...\"}]";

    @Override
    public void onCreate() {
        super.onCreate();

        Utils.init(this);
        // File, console and general logging are on only when both DEBUG and IS_TEST are true, so
        // all three are off with the build constants shown here.
        LogUtils.enableLogIntoFile(BuildConfig.DEBUG && BuildConfig.IS_TEST);
        LogUtils.enableLogIntoConsole(BuildConfig.DEBUG && BuildConfig.IS_TEST);
        LogUtils.enableLog(BuildConfig.DEBUG && BuildConfig.IS_TEST);
        // Set during onCreate, so getInstance returns null for any caller that runs before this
        // point.
        instance = this;
        // ConfigUtil has to be initialised before the getConfig calls on the next line and in
        // initUmeng.
        ConfigUtil.init(R.raw.third_party_config);
        // True only when the stored value is exactly "1"; a missing key or any other value leaves
        // isTest false.
        isTest = TextUtils.equals(ConfigUtil.getInstance().getConfig("comm_config_hybrid", "isTest"), "1");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Runs after the config and crash reporting are set up, so module listeners see both
        // already in place.
        initNativeModules();
        initUmeng();
    }

    private void initUmeng() {
        PushManager.getInstance().justInitUmengWithKeys(this,
                ConfigUtil.getInstance().getConfig("push", "umengKey"),
                ConfigUtil.getInstance().getConfig("push", "umengPushSecret"),
                ConfigUtil.getInstance().getConfig("push", "xiaomiId"),
                ConfigUtil.getInstance().getConfig("push", "xiaomiKey"),
                true);
    }

    private static Application instance;
    public static Application getInstance(){
        return instance;
    }


    @Override
    protected ArrayList<String> initExcludeH5Ids() {
        ArrayList<String> excludeH5Ids = new ArrayList<>();
        // The same value as BuildConfig.h5FirstUrl, so the entry H5 module is in this exclude
        // list.
        excludeH5Ids.add("com.prideren.yuecheTest");
        return excludeH5Ids;
    }

    private void initNativeModules() {
        Gson gson = new Gson();
        // The null and size check covers an empty or null parse result, in which case no modules
        // are created.
        ArrayList<JsApiConfig> jsApiConfigs = gson.fromJson(js_config, new TypeToken<List<JsApiConfig>>() {}.getType());
        if (jsApiConfigs != null && jsApiConfigs.size() > 0){
            for (JsApiConfig config : jsApiConfigs){
                if (config == null)
                    continue;
                // Each entry has its own try, so a missing class, a failed construction or a
                // throwing listener skips only that module: the Throwable is printed and the loop
                // moves on.
                try {
                    String clazzName = config.clazzNameFromBuildImplementation();
                    if (TextUtils.isEmpty(clazzName)){
                        continue;
                    }
                    Class<?> clazz = null;
                    if (clazzName != null && !"".equals(clazzName)){
                        clazz = Class.forName(clazzName);
                    }
                    // Only classes that implement JsApiInterface are created, through their
                    // no-argument constructor; any other loaded class is ignored.
                    if (clazz != null && JsApiInterface.class.isAssignableFrom(clazz)){
                        JsApiInterface jsApiInterface = (JsApiInterface) clazz.newInstance();
                        if (jsApiInterface instanceof ApplicationCreateListener){
                            ((ApplicationCreateListener)jsApiInterface).onApplicationCreate(this);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
