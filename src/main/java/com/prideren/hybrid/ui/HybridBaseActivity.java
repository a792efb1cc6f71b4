/*
 * Applies window orientation and status bar settings for hybrid screens, using values that
 * subclasses fill in through three abstract hooks during onCreate. The hooks run in a fixed order:
 * setShowStatusBar, then setPortrait, then the orientation is applied, then the status bar is
 * hidden or kept, then setDefaultBgColor, then the bar is colored.
 */
package com.prideren.hybrid.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;
import com.prideren.android.utils.BarUtils;

/**
 * @description 混合基类
 */
public abstract class HybridBaseActivity extends AppCompatActivity {

    /**
     * 1 means landscape, 2 follows the sensor, and 0 or any other value gives portrait, so an
     * unknown value such as 5 falls to portrait.
     */
    protected int portrait;

    protected boolean showStatusBar = true;

    protected int defaultBgColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowStatusBar();
        setPortrait();
        switch (portrait) {
            case 1:
                //横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                //跟随重力感应
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 0:
            default:
                //竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
        if (!showStatusBar) {
            //全屏显示
            BarUtils.setStatusBarVisibility(this, false);

        }
        //设置导航栏默认背景色(基类使用)
        setDefaultBgColor();
        // defaultBgColor is read only here and only when the bar stays visible, after
        // setDefaultBgColor has set it.
        if (showStatusBar) {
            //普通状态栏
            StatusBarUtil.setColor(this, defaultBgColor, 0);

        }
    }

    /**
     * 设置竖屏或者横屏
     */
    public abstract void setPortrait();


    public abstract void setShowStatusBar();

    public abstract void setDefaultBgColor();
}
