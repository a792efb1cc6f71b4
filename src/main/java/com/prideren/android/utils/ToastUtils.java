package com.prideren.android.utils;

public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * Shows a short toast; may be called from any thread.
     */
    public static void showShort(CharSequence text) {
        com.blankj.utilcode.util.ToastUtils.showShort(text);
    }
}
