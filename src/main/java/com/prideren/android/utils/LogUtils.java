/*
 * Forwards log switches and debug and error output to the utilcode LogUtils.
 */
package com.prideren.android.utils;

/**
 * Log switches and output; the first value may be a tag.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * The three switches are separate settings on one shared config, so a change applies to every
     * later log call in the app.
     */
    public static void enableLog(boolean enable) {
        com.blankj.utilcode.util.LogUtils.getConfig().setLogSwitch(enable);
    }

    public static void enableLogIntoConsole(boolean enable) {
        com.blankj.utilcode.util.LogUtils.getConfig().setConsoleSwitch(enable);
    }

    public static void enableLogIntoFile(boolean enable) {
        com.blankj.utilcode.util.LogUtils.getConfig().setLog2FileSwitch(enable);
    }

    public static void d(Object... contents) {
        com.blankj.utilcode.util.LogUtils.d(contents);
    }

    public static void e(Object... contents) {
        com.blankj.utilcode.util.LogUtils.e(contents);
    }
}
