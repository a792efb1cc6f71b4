/*
 * Replacement for MMKV, whose native library cannot load here: one key-value store per id, kept
 * in a file under filesDir/mmkv so values outlive a restart. Only the members the app calls.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {

    public static final int SINGLE_PROCESS_MODE = 1;

    private static final Map<String, MMKV> STORES = new HashMap<>();
    private static File root;

    private final File file;
    private Properties values;

    private MMKV(File file) {
        this.file = file;
    }

    /**
     * @return the folder the stores are kept in
     */
    public static synchronized String initialize(Context context) {
        root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        STORES.clear();
        return root.getAbsolutePath();
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default", SINGLE_PROCESS_MODE);
    }

    /**
     * mode is ignored in this stub, unlike MMKV, whose MULTI_PROCESS_MODE lets several processes
     * share one store.
     */
    public static synchronized MMKV mmkvWithID(String id, int mode) {
        if (root == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        MMKV store = STORES.get(id);
        if (store == null) {
            store = new MMKV(new File(root, id));
            STORES.put(id, store);
        }
        return store;
    }

    private Properties values() {
        if (values == null) {
            values = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    values.load(in);
                } catch (IOException ignore) {
                }
            }
        }
        return values;
    }

    private void save() {
        // Every put or remove rewrites the whole file, and a write error is silently dropped; MMKV
        // instead appends each change to a memory-mapped file.
        try (OutputStream out = new FileOutputStream(file)) {
            values().store(out, null);
        } catch (IOException ignore) {
        }
    }

    public synchronized boolean putString(String key, String value) {
        values().setProperty(key, value);
        save();
        return true;
    }

    public synchronized String getString(String key, String defaultValue) {
        return values().getProperty(key, defaultValue);
    }

    public synchronized void remove(String key) {
        values().remove(key);
        save();
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String key : keys) values().remove(key);
        save();
    }

    public synchronized void clear() {
        values().clear();
        save();
    }

    public synchronized long count() {
        return values().size();
    }

    /**
     * The size of the store's file, in bytes.
     */
    public synchronized long totalSize() {
        return file.length();
    }

    public synchronized String[] allKeys() {
        return values().stringPropertyNames().toArray(new String[0]);
    }

    public synchronized void clearMemoryCache() {
        values = null;
    }
}
