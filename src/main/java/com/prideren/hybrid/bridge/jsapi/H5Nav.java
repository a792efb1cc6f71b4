/*
 * JavaScript calls that change the native navigation bar, status bar, title and right menu. Each
 * method reads its JSON params and replies failed("error param") on bad input. Otherwise it
 * forwards the values to the inherited commonJsListener and replies success; when no listener is
 * set, the change is skipped but success is still reported. The color calls share
 * jsonObjectToColor, which turns alpha, red, green and blue fields into an ARGB int.
 */
package com.prideren.hybrid.bridge.jsapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.prideren.android.utils.EncodeUtils;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class H5Nav extends JsApiInterface {
    /**
     * 显示或者隐藏左上角返回按钮和标题的区域
     *
     * @param params
     * @param completionHandler {showNav：0 隐藏| 1 显示}
     */
    @JavascriptInterface
    public void showHideNav(JSONObject params, CompletionHandler completionHandler) {
        // Stays -1 when showNav is missing or not an int, which then fails the check below.
        int showNav = -1;
        try {
            showNav = params.getInt("showNav");
        } catch (Throwable t) {

        }
        if (showNav != 0 && showNav != 1) {
            completionHandler.failed("error param");
            return;
        }
        if (commonJsListener != null) {
            commonJsListener.showHideNav(showNav);
        }
        completionHandler.success();
    }

    /**
     * 显示导航栏
     *
     * @param params
     * @param completionHandler
     */
    @JavascriptInterface
    public void showNav(JSONObject params, CompletionHandler completionHandler) {
        // Reads no parameters and always reports success, as hideNav does with 0.
        if (commonJsListener != null) {
            commonJsListener.showHideNav(1);
        }
        completionHandler.success();
    }

    /**
     * 隐藏导航栏
     *
     * @param params
     * @param completionHandler
     */
    @JavascriptInterface
    public void hideNav(JSONObject params, CompletionHandler completionHandler) {
        if (commonJsListener != null) {
            commonJsListener.showHideNav(0);
        }
        completionHandler.success();
    }

    /**
     * 修改页面标题
     *
     * @param params
     * @param completionHandler {title}
     */
    @JavascriptInterface
    public void changeTitle(JSONObject params, CompletionHandler completionHandler) {
        String title = "";
        // has is checked before getString, so a present empty title passes while an absent title
        // fails; {title:""} sends an empty title to the listener.
        boolean exist = false;
        try {
            exist = params.has("title");
            title = params.getString("title");
        } catch (Throwable t) {

        }
        if (!exist && TextUtils.isEmpty(title)) {
            completionHandler.failed("error param");
            return;
        }
        if (commonJsListener != null) {
            commonJsListener.changeTitle(title);
        }
        completionHandler.success();
    }

    /**
     * 修该navigation控件左边按钮
     *
     * @param params
     * @param completionHandler {type($(int)):取值0~3
     *                          icon($(String)):
     *                          当type:3时，值为Base64编码的图片数据
     *                          当type:2时，值为图标的URL地址
     *                          当type:0，type:1时，值可为空字符串}
     */
    @JavascriptInterface
    public void changeLeftButtonIcon(JSONObject params, CompletionHandler completionHandler) {
        int type = -1;
        // If icon is missing, getString throws after type is set, so icon stays empty: types 0 and
        // 1 still pass, and 2 and 3 fail below.
        String icon = "";
        try {
            type = params.getInt("type");
            icon = params.getString("icon");
        } catch (Throwable t) {

        }
        if (type < 0 || type > 3) {
            completionHandler.failed("error param");
            return;
        }
        if ((type == 2 || type == 3) && TextUtils.isEmpty(icon)) {
            completionHandler.failed("error param");
            return;
        }
        if (type == 2) {
            // Accepts strings that start with http, https or ftp in any letter case plus a colon
            // and slashes, followed by a host, a path and an optional query built from a
            // restricted character set.
            String regex = "^([hH][tT]{2}[pP]:/*|[hH][tT]{2}[pP][sS]:/*|[fF][tT][pP]:/*)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+(\\?{0,1}(([A-Za-z0-9-~]+\\={0,1})([A-Za-z0-9-~]*)\\&{0,1})*)$";
            Pattern pattern = Pattern.compile(regex);
            Matcher isUrl = pattern.matcher(icon);
            if (!isUrl.matches()) {
                completionHandler.failed("error param");
                return;
            }
        }
        if (type == 3) {
            // The image is decoded only to prove the Base64 holds a valid picture; the bitmap is
            // discarded and the original string is forwarded.
            try {
                byte[] iconBytes = EncodeUtils.base64Decode(icon);
                Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                    completionHandler.failed("error param");
                    return;
                }
            } catch (Throwable t) {
                completionHandler.failed("error param");
                return;
            }
        }
        if (commonJsListener != null) {
            commonJsListener.changeLeftButtonIcon(type, icon);
        }
        completionHandler.success();
    }

    /**
     * 修改statusbar上时间、电量、信号等字体的颜色
     *
     * @param params
     * @param completionHandler {type:0 使用白色字体| 1使用黑色字体}
     */
    @JavascriptInterface
    public void changeStatusBarTitleColor(JSONObject params, CompletionHandler completionHandler) {
        int type = -1;
        boolean exist = false;
        try {
            // A missing key fails through exist, and a non-int type leaves -1, which fails the
            // range check.
            exist = params.has("type");
            type = params.getInt("type");
        } catch (Throwable t) {

        }
        if (!exist || type < 0 || type > 1) {
            completionHandler.failed("error param");
            return;
        }
        if (commonJsListener != null) {
            commonJsListener.changeStatusBarTitleColor(type);
        }
        completionHandler.success();
    }

    /**
     * 修改状态栏的背景色
     *
     * @param params
     * @param completionHandler {alpha:透明度(double),red:红色(int),green:绿色(int),blue:蓝色(int)}
     */
    @JavascriptInterface
    public void changeStatusBarColor(JSONObject params, CompletionHandler completionHandler) {
        // Shares jsonObjectToColor with the other color calls, so any missing channel rejects the
        // whole request.
        ColorConvert colorConvert = jsonObjectToColor(params);
        if (colorConvert.convertSuccess != 1) {
            completionHandler.failed("error param");
            return;
        }

        if (commonJsListener != null) {
            commonJsListener.changeStatusBarColor(colorConvert.color);
        }
        completionHandler.success();
    }

    /**
     * 修改状态栏navigation的颜色
     *
     * @param params
     * @param completionHandler {alpha:透明度(double),red:红色(int),green:绿色(int),blue:蓝色(int)}
     */
    @JavascriptInterface
    public void changeNavigationColor(JSONObject params, CompletionHandler completionHandler) {
        // Same validation as changeStatusBarColor, but forwards to changeNavigationColor.
        ColorConvert colorConvert = jsonObjectToColor(params);
        if (colorConvert.convertSuccess != 1) {
            completionHandler.failed("error param");
            return;
        }

        if (commonJsListener != null) {
            commonJsListener.changeNavigationColor(colorConvert.color);
        }
        completionHandler.success();
    }

    /**
     * 修改标题颜色
     *
     * @param params
     * @param completionHandler {alpha:透明度(double),red:红色(int),green:绿色(int),blue:蓝色(int)}
     */
    @JavascriptInterface
    public void changeTitleColor(JSONObject params, CompletionHandler completionHandler) {
        ColorConvert colorConvert = jsonObjectToColor(params);
        if (colorConvert.convertSuccess != 1) {
            completionHandler.failed("error param");
            return;
        }
        if (commonJsListener != null) {
            commonJsListener.changeTitleColor(colorConvert.color);
        }
        completionHandler.success();
    }

    /**
     * alpha is a fraction that is scaled by 255 and truncated: alpha 0.5, red 255, green 0, blue 0
     * gives Color.argb(127, 255, 0, 0). A missing or non-numeric field throws, leaving
     * convertSuccess at 0 and color unset.
     */
    private ColorConvert jsonObjectToColor(JSONObject params) {
        ColorConvert colorConvert = new ColorConvert();
        colorConvert.convertSuccess = 0;
        try {
            int alpha = (int) (params.getDouble("alpha") * 255);
            int red = params.getInt("red");
            int green = params.getInt("green");
            int blue = params.getInt("blue");
            colorConvert.color = Color.argb(alpha, red, green, blue);
            colorConvert.convertSuccess = 1;
        } catch (Exception e) {

        }
        return colorConvert;
    }

    /**
     * convertSuccess is 1 only after all four channels were read; callers check it before they use
     * color.
     */
    public static class ColorConvert {
        int convertSuccess;
        int color;
    }


    @JavascriptInterface
    public void changeRightMenu(JSONObject params, CompletionHandler completionHandler) {
        //如果title为空并且clickable=-1保持原有的状态  clickable=1 时 title为空正常
        String title = "";
        // A new ColorConvert has convertSuccess 0, so a missing or invalid color falls back to
        // white below.
        ColorConvert colorConvert = new ColorConvert();
        int clickable = -1;
        boolean clickableExists = false;
        String rightFunction = "";
        // Fields are read in order, and one failure leaves the later ones at their defaults;
        // clickable given as "x" sets clickableExists but keeps -1, so it fails the range check.
        try {
            title = params.has("title") ? params.getString("title") : "";
            clickableExists = params.has("clickable");
            clickable = clickableExists ? params.getInt("clickable") : -1;
            colorConvert = params.has("color") ? jsonObjectToColor(params.getJSONObject("color")) : colorConvert;
            rightFunction = params.has("rightFunction") ? params.getString("rightFunction") : "";
        } catch (Throwable t) {

        }
        // Checked only when clickable was sent; an absent key keeps -1 and skips this check.
        if (clickableExists && (clickable < 0 || clickable > 1)) {
            completionHandler.failed("error param");
            return;
        }
        if (colorConvert.convertSuccess == 0) {
            colorConvert.color = Color.WHITE;
        }
        // Rejects a title sent without clickable, and clickable 1 without rightFunction;
        // {clickable:0} passes with an empty title, while {title:"Share"} alone fails.
        if ((!TextUtils.isEmpty(title) && clickable == -1) || (clickable == 1 && TextUtils.isEmpty(rightFunction))) {
            completionHandler.failed("error param");
            return;
        }
        // clickable -1 reaches the listener only when the key is absent and the title is empty.
        if (commonJsListener != null) {
            commonJsListener.changeRightMenu(title, colorConvert.color, clickable, rightFunction);
        }
        completionHandler.success();
    }
}
