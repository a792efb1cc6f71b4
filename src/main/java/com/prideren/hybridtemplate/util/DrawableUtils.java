/*
 * Builds button backgrounds in code: rounded solid-color shapes combined into a StateListDrawable
 * with pressed, enabled and disabled looks. The two-argument getDrawable derives the pressed color
 * by darkening the normal color through ColorUtils.colorDeep.
 */
package com.prideren.hybridtemplate.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Drawable操作工具类
 */
public final class DrawableUtils {
    private DrawableUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 获取一个具有实心矩形边角的Drawable
     *
     * @param corner 边角大小
     * @param color  填充色
     * @return Drawable（GradientDrawable）
     */
    public static GradientDrawable getSolidRectDrawable(int corner, int color) {
        GradientDrawable drawable = new GradientDrawable();
        // The corner value is used directly as a radius in pixels.
        drawable.setCornerRadius(corner);
        drawable.setColor(color);
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        return drawable;
    }

    /**
     * 两个Drawable的状态选择
     * （使用代表控件状态的StateListDrawable）
     *
     * @param pressedDrawable 按下状态的Drawable
     * @param enabledDrawable 可用状态的Drawable
     * @return StateListDrawable
     */
    public static StateListDrawable getStateListDrawable(Drawable pressedDrawable, Drawable enabledDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable takes the first state set that matches, so pressed-and-enabled must
        // come before plain enabled, or presses would show enabledDrawable.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
        Drawable disabledDrawable = getSolidRectDrawable(10, Color.GRAY);
        // The empty set matches any state, so it must stay last. It catches disabled views and
        // always uses a 10 px gray shape, whatever corner the caller chose.
        stateListDrawable.addState(new int[]{}, disabledDrawable);

        return stateListDrawable;
    }

    @SuppressWarnings("all")
    public static StateListDrawable getDrawable(int corner, int pressColor, int origColor) {
        return getStateListDrawable(getSolidRectDrawable(corner, pressColor), getSolidRectDrawable(corner, origColor));
    }

    /**
     * @param corner    圆角大小
     * @param origColor 原色
     * @return 点击变深的Drawable
     */
    @SuppressWarnings("all")
    public static StateListDrawable getDrawable(int corner, int origColor) {
        // For example, 0xFF3366CC gives a pressed color of 0xFF2851A3, with each RGB channel
        // scaled by 0.8 and truncated.
        return getDrawable(corner, ColorUtils.colorDeep(origColor), origColor);
    }

}
