package com.prideren.hybrid.ui.widget.statusbar;

import android.app.Activity;

/**
 * @description 设置状态栏字体的颜色
 */
public interface IStatusBarFontHelper {

    /**
     * 设置状态栏字体的颜色
     * @param activity
     * @param lightMode
     * @return
     */
    boolean setStatusBarLightMode(Activity activity, boolean lightMode);
}
