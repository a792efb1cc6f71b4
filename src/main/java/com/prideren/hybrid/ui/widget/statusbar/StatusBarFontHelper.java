package com.prideren.hybrid.ui.widget.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * The colour of the status bar's text.
 */
public class StatusBarFontHelper {

    /**
     * The system's light status bar (dark text) from Android 6.
     */
    private static final IStatusBarFontHelper SYSTEM = (activity, lightMode) -> {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(lightMode ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    };

    /**
     * @param whiteText true for light text (type 0 of nav.changeStatusBarTitleColor), false for dark
     * @return whether the system could set it
     */
    public static boolean setStatusBarMode(Activity activity, boolean whiteText) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        return SYSTEM.setStatusBarLightMode(activity, !whiteText);
    }
}
