/*
 * Exposes native phone features to web pages through a JavaScript bridge. Most methods read a
 * JSONObject from the page, check its fields, and answer through the CompletionHandler with
 * success or a short failure string; `callPhoneSync` and `sendSmsSync` return 0 or 1 instead. Many
 * calls first ask for a runtime permission with XXPermissions and do their work only in the
 * granted callback. Navigation and session calls go to `commonJsListener`, which may be null. Tags
 * and a session key are stored under two Hawk keys and later read by `upgrade`, which posts a
 * signed update check. `monitorScreenLock` registers a screen on/off receiver once, and
 * `onStateChanged` removes it when the activity is destroyed.
 */
package com.prideren.hybrid.bridge.jsapi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.android.httphelper.HttpUtils;
import com.prideren.android.httphelper.constant.Constants;
import com.prideren.android.httphelper.constant.HttpCacheMode;
import com.prideren.android.httphelper.constant.HttpMethodEnum;
import com.prideren.android.httphelper.httpinterface.AbstractHttpRequestListener;
import com.prideren.android.httphelper.httpinterface.BaseHttpResult;
import com.prideren.android.httphelper.httpinterface.HttpErrorProcessor;
import com.prideren.android.httphelper.httpinterface.HttpRequestParams;
import com.prideren.android.utils.AppUtils;
import com.prideren.android.utils.ContactUtils;
import com.prideren.android.utils.HawkUtils;
import com.prideren.android.utils.LogUtils;
import com.prideren.android.utils.NetworkUtils;
import com.prideren.android.utils.PhoneUtils;
import com.prideren.android.utils.VibrationUtils;
import com.prideren.android.utils.YtuserAgentUtils;
import com.prideren.android.utils.model.SystemInfo;
import com.prideren.android.utils.widget.calendarview.CalendarViewDialog;
import com.prideren.hybrid.appmodule.util.SignUtil;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.util.ConfigUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

/**
 * 杂项工具类
 *
 */
public class H5Tool extends JsApiInterface implements LifecycleEventObserver {

    /**
     * Hawk key for the tag string saved by setUserTags; upgrade sends it in the x-ca-mc-tags
     * header when session-key requests are off.
     */
    public static final String H5_APP_TAGS = "H5_APP_TAGS";

    /**
     * Hawk key for the session key saved by setUserSessionKey; getUserSessionKey returns it, and
     * upgrade sends it in the sessionkey header.
     */
    public static final String H5_USER_SESSIONKEY = "H5_USER_SESSIONKEY";

    /**
     * 按类型震动
     * @param param
     * {
     *     vibrateType:0
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void vibrate(JSONObject param, final CompletionHandler completionHandler) {
        int vibrateType;
        try {
            // getInt also takes numeric strings such as "2"; a missing or non-numeric vibrateType
            // fails the call before anything vibrates.
            vibrateType = param.getInt("vibrateType");
        } catch (Throwable throwable) {
            completionHandler.failed("param error");
            return;
        }

        VibrationUtils.vibrateWithType(activityResultProxy.getActivity(), vibrateType);
        completionHandler.success();
    }

    /**
     * H5弹出日期选择器
     * @param param
     *  {
     *      "selectDate" : 10000000000L,
     *      "maxDate"    : 20000000000L,
     *      "minDate"    : 1L
     *  }
     * @param completionHandler
     * 回调结果是选择的时间戳
     */
    @JavascriptInterface
    public void pickDate(JSONObject param, final CompletionHandler completionHandler) {
        // The whole body runs on the UI thread because it builds and shows a dialog. The handler
        // is therefore answered from that thread, after this method has already returned.
        activityResultProxy.getActivity().runOnUiThread(() -> {
            long current = System.currentTimeMillis();
            // The sentinel values stand in for absent bounds, so the range checks below pass
            // without special cases. For example, with no minDate, minDate stays Long.MIN_VALUE
            // and current >= minDate always holds.
            long selectDate = Long.MIN_VALUE;
            long maxDate = Long.MAX_VALUE;
            long minDate = Long.MIN_VALUE;

            // Each flag turns false when its field is missing or is not a number, and only the
            // fields that were really given are checked and applied to the dialog.
            boolean hasSelectDate = true;
            boolean hasMaxDate = true;
            boolean hasMinDate = true;

            try {
                selectDate = param.getLong("selectDate");
            } catch (Throwable throwable) {
                hasSelectDate = false;
            }

            try {
                maxDate = param.getLong("maxDate");
            } catch (Throwable throwable) {
                hasMaxDate = false;
            }

            try {
                minDate = param.getLong("minDate");
            } catch (Throwable throwable) {
                hasMinDate = false;
            }

            // Rejects any given combination outside minDate <= selectDate <= maxDate. For example,
            // select=50, min=10, max=40 fails on the first check. min=30 with max=20 fails on the
            // third, even if no selectDate is given.
            boolean errorParam = false;
            if (hasMaxDate && hasSelectDate) {
                if (selectDate > maxDate) {
                    errorParam = true;
                }
            }

            if (hasSelectDate) {
                if (hasMinDate && selectDate < minDate) {
                    errorParam = true;
                }
            }

            if (hasMaxDate) {
                if (hasMinDate && minDate > maxDate) {
                    errorParam = true;
                }
            }

            if (errorParam) {
                completionHandler.failed("error param");
                return;
            }

            CalendarViewDialog calendarViewDialog = new CalendarViewDialog(
                    activityResultProxy.getActivity());
            if (hasMaxDate) {
                Calendar maxCalendar = Calendar.getInstance();
                maxCalendar.setTimeInMillis(maxDate);
                calendarViewDialog.setMaxCalendar(maxCalendar);
            }

            if (hasMinDate) {
                Calendar minCalendar = Calendar.getInstance();
                minCalendar.setTimeInMillis(minDate);
                calendarViewDialog.setMinCalendar(minCalendar);
            }

            if (hasSelectDate) {
                Calendar selectCalendar = Calendar.getInstance();
                selectCalendar.setTimeInMillis(selectDate);
                calendarViewDialog.setSelectedCalendar(selectCalendar);
            } else {
                // With no selectDate, today is preselected only when it lies within the bounds.
                // For example, with maxDate given as a past time, current > maxDate, so nothing is
                // preselected and the dialog keeps its own default.
                if (current >= minDate && current <= maxDate) {
                    Calendar selectCalendar = Calendar.getInstance();
                    selectCalendar.setTimeInMillis(current);
                    calendarViewDialog.setSelectedCalendar(selectCalendar);
                }
            }

            calendarViewDialog.setCalendarClickListener(new CalendarViewDialog.CalendarClickListener() {
                @Override
                public void onCalendarCancelled() {
                    // Dismissing the dialog fails the call with "canceled", so the page gets
                    // exactly one answer: this failure or the chosen time.
                    completionHandler.failed("canceled");
                }

                @Override
                public boolean onCalendarOk(Calendar calendar) {
                    long time = calendar.getTimeInMillis();
                    // The timestamp goes back as a decimal string of milliseconds, not as a
                    // number. Returning true tells the dialog that the click was handled.
                    completionHandler.success(time + "");
                    return true;
                }
            });

            // Outside taps are disabled, so the dialog ends only through its OK or cancel paths,
            // and each of those answers the handler.
            calendarViewDialog.setCanceledOnTouchOutside(false);
            calendarViewDialog.show();
        });
    }


    @JavascriptInterface
    public void close(JSONObject param, final CompletionHandler completionHandler) {
        // Finishes the hosting activity directly; the handler is not called on this path.
        activityResultProxy.getActivity().finish();
    }

    @JavascriptInterface
    public void getUser(JSONObject param, final CompletionHandler completionHandler) {
        if (commonJsListener != null) {
            // The listener's user map is passed through as is; with no listener the page gets an
            // empty map instead of a failure.
            completionHandler.success(commonJsListener.userInfo());
        } else {
            completionHandler.success(new HashMap<String, String>());
        }
    }


    @JavascriptInterface
    public void logout(JSONObject param, final CompletionHandler completionHandler) {
        if (commonJsListener != null) {
            commonJsListener.logout();
            completionHandler.success();
        } else {
            completionHandler.failed("no listener");
        }
    }

    @JavascriptInterface
    public void finishPage(JSONObject param, final CompletionHandler completionHandler) {
        if (commonJsListener != null) {
            // Success is reported before exit is requested, so the reply is sent while the page
            // still exists.
            completionHandler.success();
            commonJsListener.exit();
        } else {
            completionHandler.failed("no listener");
        }
    }

    /**
     * 检测更新
     */
    @JavascriptInterface
    public void checkUpdate(JSONObject param, final CompletionHandler completionHandler) {

        // The appKey comes from the "comm_config_hybrid" config group, the same value used by
        // systemInfo and encryptPassword.
        String appKey = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "appKey");
        upgrade(activityResultProxy.getActivity(), appId, appKey, new UpgradeListener() {
            @Override
            public void onResult(String tag, BaseHttpResult<VersionInfo> result) {
                if (result != null) {
                    // Any non-null result is passed through, including one whose data was filled
                    // in by upgrade with the installed version.
                    completionHandler.success(result);
                } else {
                    completionHandler.failed("error response");
                }
            }

            @Override
            public void onError(String tag, Exception e) {
                // Both HTTP failures and non-success response codes from upgrade end here with the
                // same message.
                completionHandler.failed("network error");
            }
        });
    }

    /**
     * 返回n层h5页面
     * @param param
     * {
     *     back:-1
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void goBack(JSONObject param, final CompletionHandler completionHandler) {
        // A missing or non-integer "back" leaves 0, and 0 is rejected below, so the field is
        // required in practice.
        int back = 0;
        try {
            back = param.getInt("back");
        } catch (Throwable throwable) {
        }

        // Only negative counts are accepted, in history style. For example, back=-2 asks the
        // listener to go back two pages, while 0 or 1 fails.
        if (back >= 0) {
            completionHandler.failed("error param");
            return;
        }

        if (commonJsListener != null) {
            completionHandler.success();
            commonJsListener.goBack(back);
        } else {
            completionHandler.failed("no listener");
        }
    }

    /**
     * 刷新webView
     */
    @JavascriptInterface
    public void reloadWebview(JSONObject param, final CompletionHandler completionHandler) {
        if (commonJsListener != null) {
            commonJsListener.reloadCurrentPage();
            completionHandler.success();
        } else {
            completionHandler.failed("no listener");
        }
    }

    /**
     * 获取token
     */
    @JavascriptInterface
    public void getToken(JSONObject param, final CompletionHandler completionHandler) {
        if (commonJsListener != null) {
            completionHandler.success(commonJsListener.getToken());
        } else {
            completionHandler.failed("no listener");
        }
    }


    /**
     * 支持是否使用js方法处理返回键
     *
     * @param param
     * {
     *     needProcess:1,
     *     processFunc:"callBackProcess"
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void needProcessBackPressed(JSONObject param, final CompletionHandler completionHandler) {
        if (commonJsListener == null) {
            completionHandler.failed("no listener");
            return;
        }
        String func = "";
        // -1 marks "not given". getInt throws when the key is missing, so this check only catches
        // a page that passes -1 explicitly.
        int needProcess = -1;
        try {
            needProcess = param.getInt("needProcess");
            // processFunc is optional; has() keeps a missing key from throwing and failing the
            // whole call.
            if (param.has("processFunc")) {
                func = param.getString("processFunc");
            }
        } catch (Throwable throwable) {
            completionHandler.failed("error param");
            return;
        }

        if (needProcess == -1) {
            completionHandler.failed("error param");
            return;
        }

        //防止为空
        func = TextUtils.isEmpty(func) ? "callBackProcess" : func;
        completionHandler.success();

        commonJsListener.setNeedJsProcessBackPress(needProcess, func);
    }

    /**
     * 获取当前网络状态
     *
     */
    @JavascriptInterface
    public void getNetworkType(JSONObject param, final CompletionHandler completionHandler) {
        // ACCESS_NETWORK_STATE is a normal permission, so the request normally reaches
        // hasPermission without a prompt. The handler is answered only from inside these
        // callbacks.
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(Manifest.permission.ACCESS_NETWORK_STATE).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean all) {
                NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
                // The network type goes back as its numeric code converted to a string.
                completionHandler.success(networkType.getCode() + "");
            }

            @Override
            public void noPermission(List<String> denied, boolean never) {
                completionHandler.failed("no permission");
            }
        });
    }

    /**
     * 开启检测当前网络状态
     *
     * @param param
     * {
     *     networkChangeFunc:"callNetChangeFunc"
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void startMonitorNetwork(JSONObject param, final CompletionHandler completionHandler) {
        String networkFunc = "";
        try {
            // networkChangeFunc names the page function the listener will call; without it the
            // monitor is not started.
            networkFunc = param.getString("networkChangeFunc");
        } catch (Throwable throwable) {
        }

        if (TextUtils.isEmpty(networkFunc)) {
            completionHandler.failed("error param");
            return;
        }

        // Copied into a final local so the anonymous OnPermission can capture it.
        String finalNetworkFunc = networkFunc;
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(Manifest.permission.ACCESS_NETWORK_STATE).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean all) {
                // The listener is checked only once permission is granted, so a missing listener
                // is reported after the permission step.
                if (commonJsListener != null) {
                    completionHandler.success();
                    commonJsListener.startMonitorNetworkStatus(finalNetworkFunc);
                } else {
                    completionHandler.failed("no listener");
                }
            }

            @Override
            public void noPermission(List<String> denied, boolean never) {
                completionHandler.failed("no permission");
            }
        });
    }

    /**
     * 停止检测当前网络状态
     *
     */
    @JavascriptInterface
    public void stopMonitorNetwork(JSONObject param, final CompletionHandler completionHandler) {
        if (commonJsListener != null) {
            completionHandler.success();
            commonJsListener.stopMonitorNetworkStatus();
        } else {
            completionHandler.failed("no permission");
        }
    }

    /**
     * 打电话
     *
     * @param param
     * {
     *     phone:"10010"
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void callPhone(JSONObject param, final CompletionHandler completionHandler) {
        String phone = "";
        try {
            phone = param.getString("phone");
        } catch (Throwable throwable) {
        }

        if (TextUtils.isEmpty(phone)) {
            completionHandler.failed("error param");
            return;
        }

        // Scans from the last character down to index 0 and rejects the number on the first
        // non-digit. For example, "10010" passes, but "+8610010" and "100-10" fail.
        // Character.isDigit also accepts digits from non-Latin scripts.
        int offset = phone.length();
        while (--offset >= 0) {
            if (!Character.isDigit(phone.charAt(offset))) {
                completionHandler.failed("error param");
                return;
            }
        }

        // Success is sent before dialing starts, so the page hears back even if the dialer takes
        // over the screen.
        completionHandler.success();
        PhoneUtils.dial(phone);
    }

    /**
     * 发短信
     *
     * @param param
     * {
     *     phone:"10010",
     *     body:"内容"
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void sendSms(JSONObject param, final CompletionHandler completionHandler) {
        String phone = "";
        try {
            phone = param.getString("phone");
        } catch (Throwable throwable) {
        }

        if (TextUtils.isEmpty(phone)) {
            completionHandler.failed("error param");
            return;
        }

        // Uses the same digit-only check as callPhone, so the SMS recipient must be plain digits.
        int offset = phone.length();
        while (--offset >= 0) {
            if (!Character.isDigit(phone.charAt(offset))) {
                completionHandler.failed("error param");
                return;
            }
        }

        // The message body is optional; when it is missing, an empty body is passed on.
        String body = "";
        try {
            body = param.getString("body");
        } catch (Throwable throwable) {
        }

        completionHandler.success();
        PhoneUtils.sendSms(phone, body);
    }

    /**
     * 同步打电话接口
     *
     */
    @JavascriptInterface
    public int callPhoneSync(Object object) {
        String phone = "";
        try {
            // The cast sits inside the try, so an argument that is not a JSONObject, or one
            // without phone, leaves phone empty and returns 1.
            phone = ((JSONObject) object).getString("phone");
        } catch (Throwable throwable) {
        }

        if (TextUtils.isEmpty(phone)) {
            // The synchronous variants return 1 for a bad argument and 0 once the dial or SMS
            // request is made; there is no handler.
            return 1;
        }

        int offset = phone.length();
        while (--offset >= 0) {
            if (!Character.isDigit(phone.charAt(offset))) {
                return 1;
            }
        }

        PhoneUtils.dial(phone);
        return 0;
    }

    /**
     * 同步发短信接口
     *
     */
    @JavascriptInterface
    public int sendSmsSync(Object object) {
        String phone = "";
        try {
            phone = ((JSONObject) object).getString("phone");
        } catch (Throwable throwable) {
        }

        if (TextUtils.isEmpty(phone)) {
            return 1;
        }

        int offset = phone.length();
        while (--offset >= 0) {
            if (!Character.isDigit(phone.charAt(offset))) {
                return 1;
            }
        }

        String body = "";
        try {
            // body is optional here as well and defaults to an empty string.
            body = ((JSONObject) object).getString("body");
        } catch (Throwable throwable) {
        }

        PhoneUtils.sendSms(phone, body);
        return 0;
    }

    /**
     * 拿取系统信息(异步)
     *
     */
    @JavascriptInterface
    public void systemInfo(JSONObject param, final CompletionHandler completionHandler) {
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(Manifest.permission.READ_PHONE_STATE).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean all) {

                // The base device fields are filled from the activity by initBasicInfo. appId,
                // h5Version and pluginId are then copied from the bridge's own fields, and appKey
                // comes from config.
                SystemInfoExtra systemInfo = new SystemInfoExtra();
                systemInfo.initBasicInfo(activityResultProxy.getActivity());

                //追加信息
                systemInfo.appId = appId;
                systemInfo.widgetVersion = h5Version;
                systemInfo.identifier = pluginId;
                String appKey = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "appKey");
                systemInfo.appKey = appKey;

                // The object goes to the handler whole, so the page sees every public field of
                // SystemInfo plus the appended ones.
                completionHandler.success(systemInfo);
            }

            @Override
            public void noPermission(List<String> denied, boolean never) {
                completionHandler.failed("no permission");
            }
        });
    }

    /**
     * 添加联系人
     *
     * @param param :
     *  {
     *      lastName:""
     *      firstName:""
     *      middleName:""
     *      phone:""
     *  }
     *
     * @param completionHandler
     */
    @JavascriptInterface
    public void addPhoneContact(JSONObject param, final CompletionHandler completionHandler) {
        String firstName = "";
        String lastName = "";
        String middleName = "";
        String phone = "";

        try {
            firstName = param.getString("firstName");
        } catch (Throwable throwable) {
        }

        try {
            lastName = param.getString("lastName");
        } catch (Throwable throwable) {
        }

        try {
            middleName = param.getString("middleName");
        } catch (Throwable throwable) {
        }

        try {
            phone = param.getString("phone");
        } catch (Throwable throwable) {
        }

        // Only phone and firstName are required; lastName and middleName may stay empty.
        String finalPhone = phone;
        if (TextUtils.isEmpty(finalPhone) || TextUtils.isEmpty(firstName)) {
            completionHandler.failed("error param");
            return;
        }

        // These final copies exist so the permission callback can capture values that were
        // reassigned above.
        String finalLastName = lastName;
        String finalFirstName = firstName;
        String finalMiddleName = middleName;
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        // The parts are joined last, first, middle with no separator. For example,
                        // lastName "Li", firstName "Lei" and middleName "" give "LiLei".
                        String displayName = finalLastName + finalFirstName + finalMiddleName;
                        // Both read and write contacts permissions are requested together; the
                        // contact is written only after both callbacks report a grant.
                        ContactUtils.AddContact(displayName, "", finalPhone);
                        completionHandler.success("ok");
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * 打开关于页面
     *
     * @param param
     * {
     *     versionUrl:"更新URL链接"
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void showAboutPage(JSONObject param, final CompletionHandler completionHandler) {
        String versionUrl = "";
        try {
            versionUrl = param.getString("versionUrl");
        } catch (Throwable throwable) {
        }

        // With no listener the about page is skipped, but the call still reports success.
        if (commonJsListener != null) {
            commonJsListener.showAbout(versionUrl);
        }
        completionHandler.success();
    }

    /**
     * 打开修改密码页面
     *
     * @param param
     *
     * @param completionHandler
     */
    @JavascriptInterface
    public void showModifyPwdPage(JSONObject param, final CompletionHandler completionHandler) {
         // The page always gets success, whether or not a listener exists to open the password
         // screen.
         if (commonJsListener != null) {
            commonJsListener.showModifyPwd();
        }
        completionHandler.success();
    }


    @JavascriptInterface
    public void installApp(JSONObject param, final CompletionHandler completionHandler) {
        String appPath = "";
        try {
            appPath = param.getString("appPath");
        } catch (Throwable throwable) {
        }

        // An absent appPath leaves "", and new File("") does not exist, so a missing field fails
        // here as well.
        File file = new File(appPath);
        if (!file.exists()) {
            completionHandler.failed("error param");
            return;
        }

        // Below Android 8.0 there is no per-app unknown-sources permission, so installation starts
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //不需要安装未知来源
            installApp(file, completionHandler);
        } else {
            // If the app may already request package installs, no permission prompt is shown.
            if (activityResultProxy.getActivity().getPackageManager().canRequestPackageInstalls()) {
                installApp(file, completionHandler);
            } else {
                XXPermissions.with(activityResultProxy.getActivity())
                        .permission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                installApp(file, completionHandler);
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                // The failure is sent first; the dialog then offers to open the
                                // system setting so the user can grant install permission by hand.
                                completionHandler.failed("no permission");
                                showDialog(activityResultProxy.getActivity());
                            }
                        });
            }
        }
    }

    /**
     * Shown only from the Android 8.0+ branch of installApp, where
     * ACTION_MANAGE_UNKNOWN_APP_SOURCES is available. Confirming opens that settings screen and
     * does not report back to the page.
     */
    private void showDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage("请打开安装未知来源应用的权限?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                activity.startActivity(intent);
            }
        });
        // Cancel only closes the dialog; the page already got its "no permission" failure.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Success means installation was started, not that it finished; AppUtils.installApp runs after
     * the reply.
     */
    private void installApp(File file, final CompletionHandler completionHandler) {
        completionHandler.success("ok");
        AppUtils.installApp(file);
    }

    /**
     * 获得yt-user-agent
     * @param param
     * @param completionHandler
     */
    @JavascriptInterface
    public void ytUserAgent(JSONObject param,  final CompletionHandler completionHandler) {
        // The same user-agent string is sent as the yt-user-agent header in upgrade.
        completionHandler.success(YtuserAgentUtils.getYtUserAgent(activityResultProxy.getActivity().getApplication()));
    }

    /**
     * 加密登录密码
     *
     */
    @JavascriptInterface
    public void encryptPassword(JSONObject param, final CompletionHandler completionHandler) {
        String password = "";
        try {
            password = param.getString("password");
        } catch (Throwable throwable) {
        }

        if (TextUtils.isEmpty(password)) {
            completionHandler.failed("error param");
            return;
        }

        // The password is encrypted with the configured appKey as the DES key material; see
        // encrypt for the key length rule.
        String appKey = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "appKey");
        String encrptyPassword = encryptString(appKey, password);
        // null means a cryptography exception was caught in encryptString. An empty password
        // cannot reach this point, because it was rejected above.
        if (encrptyPassword == null) {
            completionHandler.failed("encrypt failed");
            return;
        }
        completionHandler.success(encrptyPassword);
    }

    /**
     * 设置标签
     *
     */
    @JavascriptInterface
    public void setUserTags(JSONObject param, final CompletionHandler completionHandler) {
        boolean hasTags = false;
        String tags = null;
        try {
            // has is evaluated before getString, so a missing key leaves hasTags false. Unlike the
            // session key, an empty tags string is accepted and stored.
            hasTags = param.has("tags");
            tags = param.getString("tags");
        } catch (Throwable throwable) {

        }

        if (!hasTags || tags == null) {
            completionHandler.failed("error param");
            return;
        }

        // The stored tags replace any earlier value and persist for later upgrade checks.
        HawkUtils.setString(H5_APP_TAGS, tags);

        completionHandler.success();
    }

    /**
     * 设置用户sessionKey
     */
    @JavascriptInterface
    public void setUserSessionKey(JSONObject param, final CompletionHandler completionHandler) {
        boolean hasSessionKey = false;
        String sessionKey = null;
        try {
            // Both a missing key and an empty value are rejected, so an empty session key is never
            // stored.
            hasSessionKey = param.has("sessionKey");
            sessionKey = param.getString("sessionKey");
        } catch (Throwable throwable) {

        }

        if (!hasSessionKey || TextUtils.isEmpty(sessionKey)) {
            completionHandler.failed("error param");
            return;
        }

        HawkUtils.setString(H5_USER_SESSIONKEY, sessionKey);

        completionHandler.success();
    }

    /**
     * 获得保存的用户sessionKey
     */
    @JavascriptInterface
    public void getUserSessionKey(JSONObject param, final CompletionHandler completionHandler) {
        // An unset key is reported to the page as an empty string, not as a failure.
        String sessionKey = HawkUtils.getString(H5_USER_SESSIONKEY, null);
        completionHandler.success(sessionKey == null ? "" : sessionKey);
    }

    /**
     * 加密算法
     */
    public static String encryptString(String appKey, String content) {
        // Empty or null content returns "", not null. Callers therefore tell "nothing to encrypt"
        // apart from "encryption failed".
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        String result = null;
        try {
            // appKey.getBytes() uses the platform default charset. Base64.DEFAULT wraps lines and
            // ends with a newline, so the result carries a trailing line break. Only the checked
            // exceptions listed below are caught; a null appKey throws past them.
            result = Base64.encodeToString(encrypt(appKey.getBytes(), content), Base64.DEFAULT);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        // Stays null when any of the caught exceptions occurred.
        return result;
    }

    /**
     * 加密算法
     */
    public static byte[] encrypt(byte[] key, String password) throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, NoSuchPaddingException, InvalidKeySpecException {
        // 初始化向量
        byte[] byteIv = {1, 2, 3, 4, 5, 6, 7, 8};
        // A fixed IV is used for every call, so the same key and password always produce the same
        // ciphertext.
        IvParameterSpec iVParameterSpec = new IvParameterSpec(byteIv);

        // 创建一个 DESKeySpec 对象
        DESKeySpec desKeySpec = new DESKeySpec(key);
        // 创建一个密匙工厂
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        // 将 DESKeySpec 对象转换成 SecretKey 对象
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        // Cipher 对象实际完成加密操作
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // InvalidAlgorithmParameterException is handled here and is not declared by the method, so
        // callers only see the exceptions in the throws clause.
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iVParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // With PKCS5 padding the output is the input length rounded up to the next multiple of 8,
        // always adding at least one byte. For example, a 5-byte password gives 8 bytes, and an
        // 8-byte password gives 16 bytes.
        return cipher.doFinal(password.getBytes());
    }

    /**
     * 升级检测
     * @param appId
     * @param appKey
     * @param upgradeListener
     */
    public static void upgrade(final Activity activity, final String appId, String appKey, final UpgradeListener upgradeListener) {
        // The form body always carries the app id and the fixed platform "android"; SignUtil.sign
        // receives it together with the headers.
        HashMap<String, String> formData = new HashMap<>();
        formData.put("appId", appId);
        formData.put("platform", "android");

        HashMap<String, String> headers = new HashMap<>();
        headers.put("yt-user-agent", YtuserAgentUtils.getYtUserAgent(activity.getApplication()));


        // isTest equal to "1" selects the test URLs and also turns on HTTP logging and error
        // logging below.
        boolean debug = TextUtils.equals("1", ConfigUtil.getInstance().getConfig("comm_config_hybrid", "isTest"));
        String h5AppTag = HawkUtils.getString(H5_APP_TAGS, null);
        String moduleTag = "";

        String sessionKey = HawkUtils.getString(H5_USER_SESSIONKEY,"");
        String url;
        // When sessionKeyRequest is "1", the stored session key is sent and the session-key URLs
        // are used. Otherwise the stored tags are sent, with "" when unset, and the tag URLs are
        // used. Only one of the two headers is added.
        if (TextUtils.equals("1", ConfigUtil.getInstance().getConfig("comm_config_hybrid", "sessionKeyRequest"))) {
            headers.put("sessionkey", sessionKey);
            if (debug) {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "upgradeSessionKeyTestUrl");
            } else {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "upgradeSessionKeyProUrl");
            }

        } else {
            headers.put("x-ca-mc-tags", h5AppTag == null ? "" : h5AppTag);
            if (debug) {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "upgradeTagTestUrl");
            } else {
                url = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "upgradeTagProUrl");
            }
        }

        // Signing runs after every header and form field is in place; a header added after this
        // line would not be covered by the signature.
        SignUtil.sign(headers, formData, url, appId, appKey);

        // A random UUID with its dashes removed gives a 32-character request tag, which is passed
        // back to the listener callbacks.
        String tag = UUID.randomUUID().toString().replace("-", "");
        // The TypeToken keeps the generic VersionInfo type so the response body can be parsed into
        // BaseHttpResult<VersionInfo>.
        Type type = new TypeToken<BaseHttpResult<VersionInfo>>(){}.getType();
        HttpErrorProcessor errorListener = new HttpErrorProcessor() {
            @Override
            public void processHttpError(String tag, Exception e) {
                if (debug) {
                    LogUtils.d(e.getMessage());
                }
            }
        };

        // init configures the shared client with a 10-unit timeout, no cache and no retries, and
        // returns the module tag. If init throws, moduleTag stays "" and the request below is sent
        // through getInstance("").
        try {
            moduleTag = HttpUtils.init(activity.getApplication())
                    .commonTimeout(10)
                    .setCacheMode(HttpCacheMode.NO_CACHE)
                    .showLog(debug)
                    .setCacheTime(10000L)
                    .setRetryCount(0)
                    .getModuleTag();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        HttpRequestParams httpRequestParams = new HttpRequestParams()
                .setHttpMethod(HttpMethodEnum.POST)
                .setUrl(url)
                .setFormData(formData)
                .setHeader(headers)
                .setTag(tag)
                .setTimeout(0);

        HttpUtils.getInstance(moduleTag).requestBaseHttpAsync(httpRequestParams,
                new AbstractHttpRequestListener<BaseHttpResult<VersionInfo>>(errorListener) {
                    @Override
                    public void onReceiveResult(String tag, BaseHttpResult<VersionInfo> result) {
                        if (upgradeListener != null) {
                            // A success code with no data is treated as "no newer version": the
                            // installed build number and version name are filled in, so the caller
                            // always gets non-null data on success.
                            if (result.code == Constants.HTTP_SUCCESS_CODE) {
                                if (result.data == null) {
                                    result.data = new VersionInfo();
                                    result.data.buildNo = AppUtils.getAppVersionCode();
                                    result.data.version = AppUtils.getAppVersionName();
                                }
                                upgradeListener.onResult(tag, result);
                            } else {
                                // A response that arrives but has a non-success code is sent to
                                // onError as a network error, the same as a transport failure.
                                upgradeListener.onError(tag, new RuntimeException("network error"));
                            }
                        }
                    }

                    @Override
                    public void customProcessResult(String tag, String response) {
                    }

                    @Override
                    public void processError(String tag, Exception exception) {
                        if (upgradeListener != null) {
                            upgradeListener.onError(tag, exception);
                        }
                    }
                }, type);
    }

    /**
     * Callback pair for upgrade. After a request is sent, at most one of the two methods runs, and
     * neither runs when the listener passed in is null.
     */
    public interface UpgradeListener {
        void onResult(String tag, BaseHttpResult<VersionInfo> result);
        void onError(String tag, Exception e);
    }

    /**
     * 升级应用
     */
    public static class VersionInfo {
        /**
         * buildNo and version are also filled from the installed app when the server sends no
         * data.
         */
        public int buildNo;
        //此次升级包md5
        public String bundleMd5;
        //此次升级包url
        public String bundleUrl;
        //此次升级是否强制
        public boolean forceUpdate;
        //升级应用url
        public String plist;
        //此次升级发布说明
        public String releaseNote;
        /**
         * Plain data holder filled from the response body; the page gets the same public field
         * names in its JSON.
         */
        public int size;
        public String version;
    }

    /**
     * Inner subclass that adds appKey to the device info returned by systemInfo.
     */
    class SystemInfoExtra extends SystemInfo {
        public String appKey;
    }

    /**
     * 设置屏幕方向
     *
     * @param param
     * {
     *     portrait:1 // 0, 1, 2
     * }
     * @param completionHandler
     */
    @JavascriptInterface
    public void screenOrientation(JSONObject param, final CompletionHandler completionHandler) {
        int orientation;
        try {
            // "portrait" is required; a missing key and a non-integer value both fail with the
            // same message.
            if (!param.has("portrait")) {
                completionHandler.failed("error param");
                return;
            }
            orientation = param.getInt("portrait");
        } catch (Throwable throwable) {
            completionHandler.failed("error param");
            return;
        }

        // Only 0, 1 and 2 are accepted: 0 locks portrait, 1 locks landscape and 2 follows the
        // sensor. For example, portrait=3 fails here, before any orientation change.
        if (orientation < 0 || orientation > 2) {
            completionHandler.failed("error param");
            return;
        }

        switch (orientation) {
            case 0 :
                activityResultProxy.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                activityResultProxy.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                activityResultProxy.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                activityResultProxy.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

        completionHandler.success();
    }

    /**
     * 获得手机当前系统的语言
     */
    @JavascriptInterface
    public void systemLanguage(JSONObject param, final CompletionHandler completionHandler) {
        Locale locale = Locale.getDefault();
        // From Android 7.0 the first entry of the user's locale list is used; older versions fall
        // back to the JVM default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        }
        LogUtils.d("MainActivity", locale.getLanguage() + "-" + locale.getCountry());
        // The defaults zh and CN remain only when no locale is found.
        LanguageInfo languageInfo = new LanguageInfo();
        if (locale != null) {
            languageInfo.language = locale.getLanguage();
            languageInfo.country = locale.getCountry();
        }
        // The page receives an object with a language code and a country code, for example
        // language "en" and country "US".
        completionHandler.success(languageInfo);
    }

    public static class LanguageInfo {
        public String language = "zh";
        public String country = "CN";
    }

    /**
     * Non-null once monitorScreenLock has registered it with the Application, until the activity
     * is destroyed.
     */
    private BroadcastReceiver screenLockReceiver;
    /**
     * Name of the page function that receives 1 when the screen turns off and 0 when it turns on.
     */
    private String screenLockFunction;

    /**
     * 监听手机锁屏和解屏
     */
    @JavascriptInterface
    public void monitorScreenLock(JSONObject param, final CompletionHandler completionHandler) {
        // A second call while a receiver exists reports success and keeps the first function name.
        if (screenLockReceiver != null) {
            completionHandler.success();
            return;
        }

        try {
            // A missing field leaves the field as it was; with no earlier value it stays null and
            // is rejected below.
            screenLockFunction = param.getString("screenLockFunction");
        } catch (Throwable throwable) {
        }

        if (TextUtils.isEmpty(screenLockFunction)) {
            completionHandler.failed("error param");
            return;
        }

        // 创建接收器
        screenLockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only screen off and screen on trigger a JavaScript call; other actions,
                // including ACTION_USER_PRESENT from the filter, are ignored. For example, with
                // screenLockFunction "onLock", turning the screen off runs "window.onLock(1)".
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // 屏幕息屏
                    commonJsListener.executeJavascript("window." + screenLockFunction
                            + "(" +  1 + ")");
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // 屏幕亮屏
                    commonJsListener.executeJavascript("window." + screenLockFunction
                            + "(" +  0 + ")");
                }
            }
        };

        // 注册接收器并过滤
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // The receiver is registered on the Application context rather than the activity, so it
        // must be removed explicitly; onStateChanged does this on ON_DESTROY.
        activityResultProxy.getActivity().getApplication().registerReceiver(screenLockReceiver, filter);

        completionHandler.success();

        // The observer is added after registration so the destroy event can unregister the
        // receiver.
        activityResultProxy.getActivity().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        try {
            // Only ON_DESTROY is handled, and only when a receiver was registered. Any exception
            // from unregistering is swallowed, so teardown does not crash the activity.
            if (event == Lifecycle.Event.ON_DESTROY) {
                if (screenLockReceiver != null) {
                    activityResultProxy.getActivity().getApplication().unregisterReceiver(screenLockReceiver);
                    activityResultProxy.getActivity().getLifecycle().removeObserver(this);
                }
            }
        }  catch (Throwable ignored) {

        }
    }
}
