/*
 * Lists the host-side actions a JS page can request. These cover title, bar and navigation colours
 * and buttons, leaving or reloading the page, taking over the back key, user info and token,
 * logout, dialogs, the about page and new H5 pages, upgrade checks, running script and watching
 * network status. String callBackFunction arguments travel with a request so the implementer can
 * reply to the page; showNewH5 takes a CompletionHandler instead. No behaviour is defined here,
 * and each method's effect belongs to the implementing class.
 */
package com.prideren.jsapi.listener;

import com.prideren.jsapi.handler.CompletionHandler;

import java.util.HashMap;

/**
 * 通用的js 功能
 */
public interface CommonJsListener {

/*******************************************************
 *  title相关
 *******************************************************/

    void changeTitle(String title);

    /**
     * Colours are passed as plain ints, and their encoding is decided by the implementation.
     */
    void changeTitleColor(int color);

    void changeStatusBarColor(int statusBarColor);

    void changeNavigationColor(int navigationColor);

    /**
     * Takes an int rather than a boolean; which values show or hide is left to the implementation.
     */
    void showHideNav(int showHideNav);

    void changeStatusBarTitleColor(int statusBarTitleColor);

    /*******************************************************
     *  导航栏按钮
     * @param callBackFunction
     *******************************************************/

    void changeLeftButtonIcon(int leftBarBackgroundImage, String callBackFunction);

    void changeRightMenu(String menuName, int menuId, int menuBackgroundImage, String callBackFunction);

    /*******************************************************
     *  退出js环境
     *******************************************************/

    void exit();

    void reloadCurrentPage();

    /*******************************************************
     *  通过H5界面的返回键盘操作功能
     * @param isProcess 1：开启此项操作
     * @param callBackFunction setNeedJsProcessBackPress 返回给JS
     *******************************************************/

    void setNeedJsProcessBackPress(int isProcess, String callBackFunction);

    /**
     * Returns user data as string pairs only, so any non-text value must be encoded as a string.
     */
    HashMap<String, String> userInfo();

    /*******************************************************
     * 登出接口
     *******************************************************/

    void logout();

    /**
     * 显示 修改 密码dialog
     */
    void showModifyPwd();

    /**
     * 返回几级目录
     *
     * @param depth
     */

    void goBack(int depth);

    /**
     * 关于页面
     *
     * @param wapDomainURL
     */

    void showAbout(String wapDomainURL);

    /**
     * 打开一个新的H5界面
     * @param title             title文本
     * @param h5url             h5 url
     * @param completionHandler 完成回调
     */
    void showNewH5(String title, String h5url, CompletionHandler completionHandler);

    /*******************************************************
     *  检测更新版本
     *******************************************************/

    void checkUpgrade();

    /*******************************************************
     *  获取token
     *******************************************************/

    String getToken();

    /**
     * 执行js字符串
     * @param jsScript js字符串
     */
    void executeJavascript(String jsScript);

    /*******************************************************
     * 监听网络状态的功能
     * @param callBackFunction 返回值：监听网络状态的结果
     *******************************************************/

    void startMonitorNetworkStatus(String callBackFunction);

    /*******************************************************
     * 停止监听「startMonitorNetworkStatus」
     *******************************************************/

    void stopMonitorNetworkStatus();
}
