/*
 * Keeps per-plugin string caches in MMKV, where each plugin id names its own single-process store
 * and each value is saved as JSON of an H5CacheValue carrying a store timestamp. initialize must
 * run first: it stores the context and the size limits, and the public calls check it through
 * checkInit and reject empty plugin ids. Saves reject empty or oversized values. When the store's
 * totalSize plus the new length passes the total limit, older entries are evicted in the
 * oldest-first order that getAllValues produces. Reads parse the JSON back and restore the key.
 * removeInvalidateValues drops entries older than thirty days, and clearAll deletes every store's
 * files before re-initializing.
 */
package com.prideren.h5cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;
import com.prideren.h5cache.exception.CacheValueParamException;
import com.prideren.h5cache.exception.EmptyPluginIdException;
import com.prideren.h5cache.exception.H5CacheNoInitException;
import com.prideren.h5cache.exception.InitParamErrorException;
import com.prideren.h5cache.exception.TooBigDataException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class H5CacheUtil {

    /**
     * Per-value limit, compared against String.length() in saveValue, so it counts string
     * characters.
     */
    public static final int DEFAULT_MAX_ITEM_SIZE = 100 * 1024; // 100K
    public static final int DEFAULT_MAX_TOTAL_SIZE = 10 * 1024 * 1024; // 10M
    // 一个月
    public static final long ONE_MONTH_MILLIONS = 30 * 24 * 60 * 60 * 1000L;
    /**
     * 单个数据最大
     */
    private static int maxItemSie;
    /**
     * 单个项目最大缓存量
     */
    private static int maxTotalSize;
    /**
     * A non-null context is what checkInit treats as initialized.
     */
    private static Context context;

    /**
     * 使用默认最大数据量和总数据最大量初始化, 单个数据量为100K, 项目最大缓存量为10M
     *
     * @param context
     */
    public static void initialize(Context context) {
        // Both limits fall back to the defaults: 102,400 per value and 10,485,760 in total.
        initialize(context, DEFAULT_MAX_ITEM_SIZE, DEFAULT_MAX_TOTAL_SIZE);
    }

    /**
     * 使用自定义最大数据量和总数据最大量初始化
     *
     * @param context
     * @param itemSize
     * @param totalSize
     */
    private static void initialize(Context context, int itemSize, int totalSize) {
        // Zero limits are rejected before any field is assigned, so a failed call leaves an
        // earlier initialization in place.
        if (itemSize == 0) {
            throw new InitParamErrorException();
        }

        if (totalSize == 0) {
            throw new InitParamErrorException();
        }

        // Setting the context marks the utility as initialized for checkInit.
        H5CacheUtil.context = context;

        MMKV.initialize(context);

        H5CacheUtil.maxItemSie = itemSize;

        H5CacheUtil.maxTotalSize = totalSize;
    }

    /**
     * 根据插件id获取缓存器(单进程模式)
     *
     * @param pluginId
     * @return
     */
    private static MMKV getMMkv(String pluginId) {
        checkInit();
        checkPluginId(pluginId);
        // Repeats the checks because clearAll also calls this with file names taken from the MMKV
        // folder.
        return MMKV.mmkvWithID(pluginId, MMKV.SINGLE_PROCESS_MODE);
    }

    /**
     * 存储值
     *
     * @param pluginId
     * @param value
     * @return
     */
    public static void saveValue(String pluginId, H5CacheValue value) {
        checkInit();
        checkPluginId(pluginId);

        // Rejects a null wrapper or empty content; the wrapper's key is not checked here.
        if (value == null || TextUtils.isEmpty(value.value)) {
            throw new CacheValueParamException();
        }

        long valueSize = value.value.length();

        if (valueSize > maxItemSie) {
            throw new TooBigDataException();
        }

        // 总缓存已经快超出最大值, 需要丢弃老旧的数据
        if ((getMMkv(pluginId).totalSize() + valueSize) > maxTotalSize) {
            clearOlderData(pluginId, value.value.length());
        }

        // The whole wrapper is written as JSON, including whatever storeTimestamp it carries;
        // saving to an existing key replaces the old entry.
        getMMkv(pluginId).putString(value.key, new Gson().toJson(value));
    }

    /**
     * 存储值
     *
     * @param pluginId
     * @return
     */
    public static void saveValue(String pluginId, String key, String value) {
        checkInit();
        checkPluginId(pluginId);

        if (TextUtils.isEmpty(value)) {
            throw new CacheValueParamException();
        }

        long valueSize = value.length();

        if (valueSize > maxItemSie) {
            throw new TooBigDataException();
        }

        // The two-argument constructor stamps the current time and throws a NullPointerException
        // if the key is empty.
        H5CacheValue h5CacheValue = new H5CacheValue(key, value);

        // 总缓存已经快超出最大值, 需要丢弃老旧的数据
        if ((getMMkv(pluginId).totalSize() + valueSize) > maxTotalSize) {
            clearOlderData(pluginId, value.length());
        }

        getMMkv(pluginId).putString(key, new Gson().toJson(h5CacheValue));
    }

    /**
     * 根据key移除值
     *
     * @param pluginId
     * @param key
     */
    public static void removeValue(String pluginId, String key) {
        checkInit();
        checkPluginId(pluginId);

        getMMkv(pluginId).remove(key);
    }

    /**
     * 清除该插件所有数据缓存
     *
     * @param pluginId
     * @return
     */
    public static void clear(String pluginId) {
        checkInit();
        checkPluginId(pluginId);
        getMMkv(pluginId).clear();
    }

    /**
     * 获取所有缓存值
     *
     * @param pluginId
     * @return 按照时间升序
     */
    public static ArrayList<H5CacheValue> getAllValues(String pluginId) {
        checkInit();
        checkPluginId(pluginId);

        MMKV mmkv = getMMkv(pluginId);


        String[] keys = mmkv.allKeys();

        ArrayList<H5CacheValue> result = new ArrayList<>();

        // An empty or missing store yields an empty list rather than null.
        if (keys != null && keys.length != 0) {
            for (String key : keys) {

                String value = mmkv.getString(key, "");

                if (!TextUtils.isEmpty(value)) {
                    H5CacheValue h5CacheValue = new Gson().fromJson(value, H5CacheValue.class);
                    // The key is taken from the store key, whatever the JSON held.
                    h5CacheValue.key = key;
                    result.add(h5CacheValue);
                }
            }

            // Sorts ascending by storeTimestamp through H5CacheValue.compareTo, so the oldest
            // entry comes first; clearOlderData relies on this order.
            Collections.sort(result);
        }

        return result;
    }

    /**
     * 根据key获取值
     *
     * @param pluginId
     * @param key
     * @return
     */
    public static H5CacheValue getValue(String pluginId, String key) {
        checkInit();
        checkPluginId(pluginId);

        // An absent key returns the empty default, which Gson parses to null, so the method
        // returns null.
        String value = getMMkv(pluginId).getString(key, "");

        H5CacheValue cacheValue = new Gson().fromJson(value, H5CacheValue.class);

        if (cacheValue != null) {
            cacheValue.key = key;
            return cacheValue;
        }

        return null;
    }

    /**
     * 获取缓存的总个数
     *
     * @param pluginId
     * @return
     */
    public static long count(String pluginId) {
        checkInit();
        checkPluginId(pluginId);
        return getMMkv(pluginId).count();
    }

    /**
     * 获取缓存的总大小
     *
     * @param pluginId
     * @return
     */
    public static long totalSize(String pluginId) {
        checkInit();
        checkPluginId(pluginId);
        return getMMkv(pluginId).totalSize();
    }

    /**
     * 去除过期的缓存数据
     *
     * @param pluginId
     */
    public static void removeInvalidateValues(String pluginId) {
        checkInit();
        checkPluginId(pluginId);

        ArrayList<H5CacheValue> values = getAllValues(pluginId);

        if (values != null && values.size() != 0) {

            ArrayList<String> invalidateKeys = new ArrayList<>();

            long nowTime = System.currentTimeMillis();

            for (H5CacheValue value : values) {
                // An entry stored at time t expires once the current time passes t + 2,592,000,000
                // ms.
                boolean isInvalidate = nowTime > value.storeTimestamp + ONE_MONTH_MILLIONS;
                if (isInvalidate) {
                    invalidateKeys.add(value.key);
                }
            }

            if (invalidateKeys.size() > 0) {
                // The expired keys are removed in a single batch call.
                getMMkv(pluginId).removeValuesForKeys(invalidateKeys.toArray(new String[invalidateKeys.size()]));
            }

        }
    }

    /**
     * 清除所有插件的缓存数据, 然后重新初始化
     *
     * @param context
     */
    public static void clearAll(Context context) {
        checkInit();

        // Looks in the folder under the app's files directory where MMKV keeps its store files,
        // one per id plus a .crc companion.
        String path = context.getFilesDir().getAbsolutePath() + "/mmkv";

        try {
            File file = new File(path);

            if (file.exists() && file.isDirectory()) {

                String[] children = file.list();

                for (int i = 0; i < children.length; i++) {

                    // Only data files name a store, so .crc names are not opened as ids.
                    if (!children[i].endsWith(".crc")) {
                        getMMkv(children[i]).clear();
                        getMMkv(children[i]).clearMemoryCache();
                    }
                    // Deletes every plain file in the folder, both data and .crc files.
                    File temFile = new File(path + File.separator + children[i]);

                    if (temFile.isFile()) {
                        temFile.delete();
                    }
                }

            }

        } catch (Throwable e) {
        }

        // Re-initializes with the default limits and with the context passed to this call.
        initialize(context);

    }

    /**
     * 清除老旧的数据
     *
     * @param pluginId
     */
    private static void clearOlderData(String pluginId, int valueSize) {
        ArrayList<H5CacheValue> values = getAllValues(pluginId);

        if (values != null && values.size() != 0) {

            int lastSize = 0;

            for (H5CacheValue oldValue : values) {

                // Eviction is measured in string length, the same unit saveValue uses for its
                // check.
                int oldValueSize = oldValue.value.length();

                // 移除该缓存
                removeValue(pluginId, oldValue.key);

                lastSize += oldValueSize;

                // 缓存够用就停止遍历
                if (lastSize > valueSize) {
                    break;
                }

            }
        }

    }

    /**
     * 检查初始化情况
     */
    private static void checkInit() throws H5CacheNoInitException {
        if (context == null) {
            throw new H5CacheNoInitException();
        }
    }

    /**
     * 检查插件id
     * @param pluginId
     */
    private static void checkPluginId(String pluginId) {
        // Rejects both null and empty plugin ids.
        if (TextUtils.isEmpty(pluginId)) {
            throw new EmptyPluginIdException();
        }
    }

    /**
     * 获取空value
     *
     * @return
     */
    public static H5CacheValue getEmptyValueH5CacheValue(String key) {
        // The package constructor leaves value "" and storeTimestamp 0.
        return new H5CacheValue(key);
    }

}
