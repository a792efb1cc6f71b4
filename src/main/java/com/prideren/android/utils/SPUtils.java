package com.prideren.android.utils;

/**
 * Named SharedPreferences.
 */
public final class SPUtils {

    private final com.blankj.utilcode.util.SPUtils sp;

    private SPUtils(com.blankj.utilcode.util.SPUtils sp) {
        this.sp = sp;
    }

    public static SPUtils getInstance(String spName) {
        return new SPUtils(com.blankj.utilcode.util.SPUtils.getInstance(spName));
    }

    /**
     * @return the value, or -1 when the key is missing
     */
    public int getInt(String key) {
        return sp.getInt(key);
    }

    /**
     * @return the value, or "" when the key is missing
     */
    public String getString(String key) {
        return sp.getString(key);
    }

    public void put(String key, int value, boolean isCommit) {
        sp.put(key, value, isCommit);
    }

    public void put(String key, String value, boolean isCommit) {
        sp.put(key, value, isCommit);
    }

    public void remove(String key, boolean isCommit) {
        sp.remove(key, isCommit);
    }
}
