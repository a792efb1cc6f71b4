/*
 * Looks up per-module string settings from a JSON array stored in a raw resource. init records the
 * resource id on the singleton, and the first getConfig call reads and parses the resource once.
 * The parsed list is cached in a static field, so a later init does not reload it.
 */
package com.prideren.jsapi.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prideren.android.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigUtil {
    private int rawResourceId;

    public static void init(int rawResourceId) {
        ConfigUtil.getInstance().rawResourceId = rawResourceId;
    }


    /**
     * @return 系统单例
     */
    public static ConfigUtil getInstance() {
        return ConfigUtil.ConfigUtilInstance.INSTANCE;
    }

    private static class ConfigUtilInstance {
        private static final ConfigUtil INSTANCE = new ConfigUtil();
    }

    class ThirdPartyConfig {
        public String moduleName;
        public HashMap<String, String> configs;
    }

    private static ArrayList<ThirdPartyConfig> configs;

    public String getConfig(String moduleName, String key) {
        if (configs == null) {
            String config = ResourceUtils.readRaw2String(rawResourceId);
            configs = new Gson().fromJson(config, new TypeToken<ArrayList<ThirdPartyConfig>>() {
            }.getType());
        }
        if (configs != null) {
            for (ThirdPartyConfig moduleConfig : configs) {
                if (TextUtils.equals(moduleName, moduleConfig.moduleName)) {
                    // Only the first entry whose moduleName matches is searched. A missing or
                    // empty value returns "" rather than null; for example,
                    // {moduleName:"map",configs:{}} gives "" for any key.
                    String value = moduleConfig.configs.get(key);
                    if (TextUtils.isEmpty(value)) {
                        return "";
                    }
                    return value;
                }
            }
        }
        return "";
    }
}
