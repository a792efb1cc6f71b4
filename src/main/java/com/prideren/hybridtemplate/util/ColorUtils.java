/*
 * Static color helpers: one darkens an ARGB color, the other resolves a color resource through a
 * Context.
 */
package com.prideren.hybridtemplate.util;

import android.content.Context;
import android.graphics.Color;

/**
 * 颜色操作工具类
 */
public final class ColorUtils {
    private ColorUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 颜色变深
     */
    @SuppressWarnings("all")
    public static int colorDeep(int color) {
        int alpha = Color.alpha(color);

        int red = Color.red(color);
        // Compound assignment truncates toward zero: 200 becomes 160 and 101 becomes 80, while
        // alpha keeps its value.
        red *= 0.8;

        int green = Color.green(color);
        green *= 0.8;

        int blue = Color.blue(color);
        blue *= 0.8;

        return Color.argb(alpha, red, green, blue);
    }

    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id);
    }
}
