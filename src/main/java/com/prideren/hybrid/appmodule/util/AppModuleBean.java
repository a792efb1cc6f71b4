/*
 * Keeps the app's catalogue of H5 modules: it fetches category lists from a configured server,
 * caches them as JSON in private app storage, and rebuilds shared static lookup tables from them.
 * On success, both the network path (h5List, getEnterH5) and the cache path (getAppCategoryInfos,
 * getEnterH5Module) end in initAppMaps or initEnterH5. Those compare each module's version with
 * the zip files already stored under the h5zip folder and flag modules that need an upgrade.
 * Results are announced over EventBus, and download-completion events arrive the same way to clear
 * upgrade flags. The static maps and paths are only filled once getInstance has built the
 * singleton, and release resets them.
 */
package com.prideren.hybrid.appmodule.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prideren.android.httphelper.HttpUtils;
import com.prideren.android.httphelper.constant.HttpCacheMode;
import com.prideren.android.httphelper.constant.HttpMethodEnum;
import com.prideren.android.httphelper.httpinterface.HttpRequestParams;
import com.prideren.android.utils.AppUtils;
import com.prideren.android.utils.HawkUtils;
import com.prideren.android.utils.LogUtils;
import com.prideren.android.utils.YtuserAgentUtils;
import com.prideren.hybrid.appmodule.model.AppCategory;
import com.prideren.hybrid.appmodule.model.AppModule;
import com.prideren.hybrid.appmodule.model.H5Event;
import com.prideren.jsapi.util.ConfigUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppModuleBean {

    /**
     * h5 根目录
     */
    public final static String H5_FILES_FOLDER = "h5";
    /**
     * Subfolder of the app's files directory that holds downloaded module zips named
     * identifier_version.zip; initOldAppModuleMap reads installed versions back out of these
     * names.
     */
    public final static String H5_ZIP_FILES_FOLDER = "h5zip";

    /**
     * h5模块安装目录
     */
    public static String AppModuleInstallBasePath;
    /**
     * Both base paths stay null until the constructor runs, so the static path helpers below
     * return paths starting with "null" if called before the first getInstance.
     */
    public static String AppModuleZipBasePath;

    /**
     * Cache file for the main category list, written and read through
     * openFileOutput/openFileInput, so it lives directly in the files directory.
     */
    public static String appModuleFileName = "app_module.json";
    public static String enterH5FileName = "enterH5.json";
    /**
     * Set by initEnterH5 to the last module found in the enter-H5 categories; it keeps its
     * previous value when a later list is empty.
     */
    public static AppModule enterH5AppModule;
    /**
     * 模块列表
     */
    public static HashMap<String, AppModule> appModuleMap = new HashMap<>();
    /**
     * 常用应用列表
     */
    public static ArrayList<AppModule> favoriteAppModules = new ArrayList<>();
    /**
     * initAppMaps replaces this reference with the list it is given rather than copying into it,
     * so callers holding the old list keep a cleared one.
     */
    public static ArrayList<AppCategory> categories = new ArrayList<>();

    /**
     * 本地zip包中的旧版本列表
     */
    public static HashMap<String, String> oldAppModuleMap = new HashMap<>();

    private Application context;

    private static AppModuleBean instance;

    private HttpUtils httpUtils;

    /**
     * Tag of the HttpUtils instance configured in the constructor; the request methods use it with
     * HttpUtils.getInstance so they reuse that configuration.
     */
    private String httpModuleTag;

    private final String TAG = "AppModuleBean";

    private AppModuleBean(Application context) {
        this.context = context;

        // Both folders sit under the app's private files directory, for example <filesDir>/h5 and
        // <filesDir>/h5zip, and are created here if missing.
        File path = context.getFilesDir();
        AppModuleInstallBasePath = path.getPath() + "/" + H5_FILES_FOLDER;
        AppModuleZipBasePath = path.getPath() + "/"
                + H5_ZIP_FILES_FOLDER;
        File appModuleBasePath = new File(AppModuleInstallBasePath);
        if (!appModuleBasePath.exists()) {
            appModuleBasePath.mkdirs();
        }
        File appModuleZipBasePath = new File(AppModuleZipBasePath);
        if (!appModuleZipBasePath.exists()) {
            appModuleZipBasePath.mkdirs();
        }
        // Registration is needed for the @Subscribe handlers at the end of the class; release
        // undoes it.
        EventBus.getDefault().register(this);
        httpUtils = HttpUtils.init(context).commonTimeout(60)
                .setCacheMode(HttpCacheMode.NO_CACHE).showLog(true)
                .setCacheTime(10000L)//设置缓存时间
                .setRetryCount(0);//设置重试次数
        httpModuleTag = httpUtils.getModuleTag();
    }


    public static synchronized AppModuleBean getInstance(Application context) {
        if (instance == null) {
            instance = new AppModuleBean(context);
            // The module map is static, so it starts empty on the first build and again after
            // release; the two loads then refill the tables from the cached JSON files in the
            // background.
            if (appModuleMap == null || appModuleMap.size() == 0) {

                instance.getAppCategoryInfos();
                instance.getEnterH5Module();
            }
        }
        return instance;
    }

    /**
     * 释放资源
     */
    public static synchronized void release() {
        // Resetting with an empty list clears the map, favourites and categories, and the next
        // getInstance builds a fresh instance that reloads from the cache files.
        EventBus.getDefault().unregister(instance);
        ArrayList<AppCategory> empty = new ArrayList<>();
        instance.initAppMaps(empty);
        instance = null;
    }

    public void saveAppCategoryInfos(final ArrayList<AppCategory> categories) {
        // Runs on the io scheduler: the JSON is written first so the cache matches what
        // initAppMaps then loads into memory.
        Observable.create((ObservableOnSubscribe<Object>) e -> {
            String categoriesJson = new Gson().toJson(categories);
            writeAppCategoriesToFile(categoriesJson, appModuleFileName);
            initAppMaps(categories);
            e.onNext(new Object());
            e.onComplete();
        }).subscribeOn(Schedulers.io()).subscribe(o -> {
            // 刷新UI界面
            EventBus.getDefault().post(new H5Event.SaveAppModulesFinishEvent(AppModuleBean.categories));
        }, throwable -> {
            // With no observeOn, this callback runs on the io thread; the finish event is posted
            // on both success and failure, so listeners get the current categories either way.
            EventBus.getDefault().post(new H5Event.SaveAppModulesFinishEvent(AppModuleBean.categories));
        }, () -> {

        });

    }

    /**
     * 保存进入h5的模块信息
     *
     * @param categories
     */
    public void saveEnterH5CategoryInfos(final ArrayList<AppCategory> categories) {
        Observable.create((ObservableOnSubscribe<Object>) e -> {
            String categoriesJson = new Gson().toJson(categories);
            writeAppCategoriesToFile(categoriesJson, enterH5FileName);
            initEnterH5(categories);
            e.onNext(new Object());
            e.onComplete();
        }).subscribeOn(Schedulers.io()).subscribe(o -> {
            // 刷新UI界面
            EventBus.getDefault().post(new H5Event.SaveEnterH5FinishEvent(AppModuleBean.categories));
        }, throwable -> {
            // The event carries the shared main categories list, not the enter-H5 list that was
            // just saved.
            EventBus.getDefault().post(new H5Event.SaveEnterH5FinishEvent(AppModuleBean.categories));
        }, () -> {

        });

    }

    /**
     * 从本地文件读取应用列表并更新模块信息
     */
    public void getAppCategoryInfos() {
        Observable.create((ObservableOnSubscribe<Object>) e -> {
            String jsonStr = readAppCategoriesFromFile(appModuleFileName);
            // A missing or unreadable cache file gives an empty string, so the observable
            // completes and the in-memory tables stay as they are.
            if (TextUtils.isEmpty(jsonStr)) {
                e.onComplete();
                return;
            }
            try {
                Gson gson = new Gson();
                ArrayList<AppCategory> list = gson.fromJson(jsonStr, new TypeToken<List<AppCategory>>() {
                }.getType());
                if (list == null) {
                    e.onComplete();
                    return;
                }
                initAppMaps(list);   //函数出现异常 无需再发消息

            } catch (Exception ex) {
                // Parse failures go to the empty error handler below, so a corrupt cache leaves
                // the tables unchanged and posts no event.
                e.onError(ex);
            }

        }).subscribeOn(Schedulers.io()).subscribe(o -> {

                },
                throwable -> {

                }, () -> {

                });

    }

    /**
     * 从本地文件读取进入h5的模块信息
     */
    public void getEnterH5Module() {
        // Mirrors getAppCategoryInfos but feeds the enter-H5 cache file into initEnterH5, which
        // touches only enterH5AppModule and the module flags.
        Observable.create(e -> {
            String jsonStr = readAppCategoriesFromFile(enterH5FileName);
            if (TextUtils.isEmpty(jsonStr)) {
                e.onComplete();
                return;
            }
            try {
                Gson gson = new Gson();
                ArrayList<AppCategory> list = gson.fromJson(jsonStr, new TypeToken<List<AppCategory>>() {
                }.getType());
                if (list == null) {
                    e.onComplete();
                    return;
                }
                initEnterH5(list);   //函数出现异常 无需再发消息
            } catch (Exception ex) {
                e.onError(ex);
            }

        }).subscribeOn(Schedulers.io()).subscribe(o -> {

                },
                throwable -> {

                }, () -> {

                });

    }

    /**
     * 本地 服务器的相互比对，
     * 判断是否有更新
     *
     * @param categories
     */
    public synchronized void initAppMaps(ArrayList<AppCategory> categories) {
        String oldVersion;
        boolean isNewVersion;
        //重新生成判断模块
        initOldAppModuleMap();
        appModuleMap.clear();
        AppModuleBean.categories.clear();
        favoriteAppModules.clear();
        AppModuleBean.categories = categories;
        for (AppCategory appCategory : categories) {
            if (appCategory.categoryList != null && appCategory.categoryList.size() > 0) {
                for (AppModule appModule : appCategory.categoryList) {
                    appModule.categoryId = appCategory.categoryId;
                    // Example: with news_1.2.0.zip on disk and a server version of 1.3.0,
                    // needUpgrade becomes true; with no zip for the identifier it is always true.
                    oldVersion = oldAppModuleMap.get(appModule.getIdentifier());
                    if (oldVersion != null) {
                        isNewVersion = !TextUtils.equals(oldVersion, appModule.getVersion());
                    } else {
                        isNewVersion = true;
                    }
                    if (isNewVersion) {
                        // Posted once for each module that needs an upgrade, so a list with
                        // several outdated modules produces several events.
                        EventBus.getDefault().post(new H5Event.NewAppModuleEvent(true));
                    }
                    appModule.needUpgrade = isNewVersion;
                    // Keyed by identifier, so a duplicate identifier replaces the earlier map
                    // entry while both copies can still be added to favoriteAppModules.
                    appModuleMap.put(appModule.identifier, appModule);
                    if (appModule.autoFav) {
                        favoriteAppModules.add(appModule);
                    }
                }
            }
        }

    }


    /**
     * Uses the same version comparison as initAppMaps but does not clear or fill appModuleMap,
     * favourites or categories.
     */
    public synchronized void initEnterH5(ArrayList<AppCategory> categories) {
        String oldVersion;
        boolean isNewVersion;
        //重新生成判断模块
        initOldAppModuleMap();

        for (AppCategory appCategory : categories) {
            if (appCategory.categoryList != null && appCategory.categoryList.size() > 0) {
                for (AppModule appModule : appCategory.categoryList) {
                    appModule.categoryId = appCategory.categoryId;
                    oldVersion = oldAppModuleMap.get(appModule.getIdentifier());
                    if (oldVersion != null) {
                        isNewVersion = !TextUtils.equals(oldVersion, appModule.getVersion());
                    } else {
                        isNewVersion = true;
                    }
                    if (isNewVersion) {
                        EventBus.getDefault().post(new H5Event.NewAppModuleEvent(true));
                    }
                    appModule.needUpgrade = isNewVersion;
                    // Each module found overwrites the previous one, so after the loop only the
                    // last module of the last non-empty category remains.
                    enterH5AppModule = appModule;
                }
            }
        }
    }


    /**
     * 获取旧版本列表
     */
    private void initOldAppModuleMap() {
        oldAppModuleMap.clear();
        File appModuleZipBasePath = new File(AppModuleZipBasePath);
        if (!appModuleZipBasePath.exists()) {
            return;
        }
        File[] files = appModuleZipBasePath.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        String filename;
        int lastIndex;
        String identifier;
        String version;
        for (File file : files) {
            filename = file.getName();
            // Splitting at the last underscore lets identifiers contain underscores: "a_b_2.zip"
            // gives identifier "a_b" and version "2", and "news_1.2.0.zip" gives "news" and
            // "1.2.0".
            lastIndex = filename.lastIndexOf("_");
            // Names with no underscore, or one only at index 0 such as "_1.zip", carry no
            // identifier and are skipped.
            if (lastIndex <= 0) {
                continue;
            }
            identifier = filename.substring(0, lastIndex);
            lastIndex = lastIndex + 1;
            if (lastIndex > filename.length()) {
                continue;
            }
            // A trailing underscore, as in "news_", yields an empty version, which is still stored
            // for that identifier.
            version = filename.substring(lastIndex);
            if (!TextUtils.isEmpty(version)) {
                version = version.replace(".zip", "");
            }
            oldAppModuleMap.put(identifier, version);
        }
    }

    public static String getModulePath(String identifier, String version) {
        return AppModuleInstallBasePath + "/www" + "/" + identifier + "_" + version;
    }

    /**
     * zip包存放路径
     *
     * @param identifier
     * @param version
     * @return
     */
    public static String getModuleZipPath(String identifier, String version) {
        // Produces the same identifier_version.zip form that initOldAppModuleMap parses back, for
        // example <filesDir>/h5zip/news_1.2.0.zip.
        return AppModuleZipBasePath + "/" + identifier + "_" + version + ".zip";
    }

    public static String getAppModuleIndexFile(String identifier, String version) {
        String path = getModulePath(identifier, version) + "/index.html";
        return "file://" + path;
    }


    private void writeAppCategoriesToFile(String categoriesJson, String filename) {
        // MODE_PRIVATE replaces any earlier content; on an IOException nothing is reported and the
        // file may be left partly written.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(categoriesJson);
        } catch (IOException e) {
        }
    }

    private String readAppCategoriesFromFile(String fileName) {
        String ret = "";
        try (InputStream inputStream = context.openFileInput(fileName)) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line breaks, so the lines are joined without separators; this is
                // harmless for JSON but changes any multi-line text values.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                ret = stringBuilder.toString();
            }
        } catch (Exception e) {
        }

        return ret;
    }


    public AppModule getAppModule(String identifier) {
        return appModuleMap.get(identifier);
    }


    private void clear() {

        // Points at the same file that writeAppCategoriesToFile fills, since openFileOutput writes
        // into getFilesDir().
        String path = context.getFilesDir() + "/"
                + appModuleFileName;
        File file = new File(path);
        file.delete();

    }

    public void h5List(boolean isTest, String appId, String key) {
        // Delegates with a timeout of 0, the same value the four-argument form clamps negative
        // timeouts to.
        h5List(isTest, appId, key, 0);
    }

    /**
     * 请求服务器获取h5应用列表
     */
    public void h5List(boolean isTest, final String appId, String key, int timeOut) {
        if (timeOut < 0) {
            timeOut = 0;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("platform", "android");
        params.put("version", AppUtils.getAppVersionName());
        String url;
        final String finalUrl;

        HashMap<String, String> headers = new HashMap<>();
        String ua = YtuserAgentUtils.getYtUserAgent(context);
        headers.put("yt-user-agent", ua);
        String tags = HawkUtils.getString("H5_APP_TAGS", null);
        String sessionkey = HawkUtils.getString("H5_USER_SESSIONKEY", "");
        // When the config value is "1" the request carries the stored sessionkey and uses the
        // session-key URLs; otherwise it sends the stored tags (null turned into "") and uses the
        // tag URLs.
        if (TextUtils.equals("1", ConfigUtil.getInstance().getConfig("comm_config_hybrid", "sessionKeyRequest"))) {
            headers.put("sessionkey", sessionkey);
            if (isTest) {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "widgetSessionKeyTestUrl");
            } else {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "widgetSessionKeyProUrl");
            }
        } else {
            if (tags == null) {
                tags = "";
            }
            headers.put("x-ca-mc-tags", tags);
            if (isTest) {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "widgetTagTestUrl");
            } else {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "widgetTagProUrl");
            }
        }
        finalUrl = url;
        // Called only after every header and form field is in place and before the request object
        // is built, so it sees the final values.
        SignUtil.sign(headers, params, finalUrl, appId, key);

        // A random UUID with its dashes removed, giving a 32-character hex tag that is unique for
        // each request.
        String requestTag = UUID.randomUUID().toString().replace("-", "");

        HttpRequestParams httpRequestParams = new HttpRequestParams()
                .setHttpMethod(HttpMethodEnum.POST)
                .setUrl(finalUrl)
                .setFormData(params).setHeader(headers)
                .setTag(requestTag)
                .setTimeout(timeOut);

        TypeToken<ArrayList<AppCategory>> typeToken = new TypeToken<ArrayList<AppCategory>>() {
        };

        HttpUtils.getInstance(httpModuleTag).rxBaseHttpRequest(httpRequestParams, typeToken)
                .subscribe(resultData -> {
                    // A null response is treated as an empty list, so saveAppCategoryInfos then
                    // clears all modules and writes an empty cache.
                    if (resultData == null) {
                        resultData = new ArrayList<>();
                    }

                    saveAppCategoryInfos(resultData);


                }, throwable -> {

                    // On failure the cache and tables are left as they were, and listeners still
                    // receive the finish event with the current categories.
                    EventBus.getDefault()
                            .post(new H5Event.SaveAppModulesFinishEvent(categories));
                });
    }

    /**
     * Same request flow as h5List, but with no session-key or tag branch, a fixed timeout of 0,
     * and a result that goes to saveEnterH5CategoryInfos.
     */
    public void getEnterH5(boolean isTest, final String appId, String key) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("platform", "android");
        params.put("version", AppUtils.getAppVersionName());
        final String finalUrl;

        HashMap<String, String> headers = new HashMap<>();
        String ua = YtuserAgentUtils.getYtUserAgent(context);
        headers.put("yt-user-agent", ua);
        String url;
        if (isTest) {
            url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "enterH5TestUrl");
        } else {
            url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "enterH5ProUrl");
        }

        finalUrl = url;
        SignUtil.sign(headers, params, finalUrl, appId, key);

        String requestTag = UUID.randomUUID().toString().replace("-", "");

        HttpRequestParams httpRequestParams = new HttpRequestParams()
                .setHttpMethod(HttpMethodEnum.POST)
                .setUrl(finalUrl)
                .setFormData(params).setHeader(headers)
                .setTag(requestTag)
                .setTimeout(0);

        TypeToken<ArrayList<AppCategory>> typeToken = new TypeToken<ArrayList<AppCategory>>() {
        };

        HttpUtils.getInstance(httpModuleTag).rxBaseHttpRequest(httpRequestParams, typeToken)
                .subscribe(resultData -> {
                    if (resultData == null) {
                        resultData = new ArrayList<>();
                    }

                    saveEnterH5CategoryInfos(resultData);


                }, throwable -> {

                    EventBus.getDefault()
                            .post(new H5Event.SaveEnterH5FinishEvent(categories));
                });
    }


    /**
     * 模块下载完成后取消升级标记
     *
     * @param event
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onRefreshChangeEvent(H5Event.RefreshModuleChangeEvent event) {
        try {
            LogUtils.d("H5Download", "AppModuleBean downloaded: " + event.getModule().getIdentifier() + " name:" + event.getModule().getName() + " download success");
            // If the identifier is not in the map this throws, the catch below swallows it, and
            // the category loop is skipped.
            getAppModule(event.getModule().getIdentifier()).setNeedUpgrade(false);
            // initAppMaps puts the same AppModule objects into the map and the categories, and the
            // labelled break stops at the first module with a matching identifier.
            out:
            for (AppCategory appCategory : categories) {
                for (AppModule appModule : appCategory.categoryList) {
                    if (TextUtils.equals(appModule.getIdentifier(), event.getModule().getIdentifier())) {
                        appModule.setNeedUpgrade(false);
                        break out;
                    }
                }
            }

        } catch (Throwable e) {

        }
    }

    /**
     * 应用module 进度相关的操作
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(H5Event.RefreshModuleProgressEvent event) {
        if (event.getModule() == null) {

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshFailEvent(H5Event.RefreshModuleFailEvent event) {

    }

}
