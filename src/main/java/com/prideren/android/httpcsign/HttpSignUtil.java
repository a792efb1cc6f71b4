/*
 * Checks a SignParam for required fields and, for POST, a supported content type, then passes it
 * to the native library for signing. Each failed check returns a SignResult whose failReason holds
 * the first problem found. The static block loads the native library before either method can run.
 * Both methods create a NativeSignUtil and delegate to its native methods.
 */
package com.prideren.android.httpcsign;

import android.text.TextUtils;

public class HttpSignUtil {

    static {
        // Runs once when the class initializes; if the library is absent, class initialization
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("CHttpSign");
    }

    /**
     * 进行签名，得到签名结果
     * @param param 参与签名的参数信息
     * @return 返回签名结果
     */
    public static SignResult sign(SignParam param) {
        SignResult signResult = new SignResult();
        // Every early return below carries this code together with a failReason.
        signResult.resultCode = 1;
        if (TextUtils.isEmpty(param.subUrl)) {
            signResult.failReason = "subUrl 为空";
            return signResult;
        }
        if (TextUtils.isEmpty(param.appId)) {
            signResult.failReason = "appId 为空";
            return signResult;
        }
        if (TextUtils.isEmpty(param.appKey)) {
            signResult.failReason = "appKey 为空";
            return signResult;
        }
        if (TextUtils.isEmpty(param.method)) {
            signResult.failReason = "method 为空";
            return signResult;
        }
        // Upper-casing means "post" also takes this branch; any other method skips the
        // content-type checks.
        if (TextUtils.equals(param.method.toUpperCase(), "POST")) {
            if (TextUtils.isEmpty(param.contentType)) {
                signResult.failReason = "ContentType为空";
                return signResult;
            }
            // For example, "Application/X-WWW-Form-Urlencoded; charset=UTF-8" becomes
            // "application/x-www-form-urlencoded"; only this exact suffix with one space is
            // stripped, so "...;charset=utf-8" is rejected below.
            String contentType = param.contentType.toLowerCase().replace("; charset=utf-8", "");
            if (!TextUtils.equals(contentType, "application/text")
                    && !TextUtils.equals(contentType, "application/x-www-form-urlencoded")) {
                signResult.failReason = "ContentType不合法,post请求的ContentType必须为application/text或application/x-www-form-urlencoded";
                return signResult;
            }
            // Only application/text needs a body; a form-urlencoded POST may have an empty
            // bodyStr.
            if (TextUtils.equals(contentType, "application/text") && TextUtils.isEmpty(param.bodyStr)) {
                signResult.failReason = "body 为空";
                return signResult;
            }
            // Writes the normalized value back into the caller's param, so the native signer sees
            // it.
            param.contentType = contentType;
        }

        return new NativeSignUtil().getSignInfo(param);
    }

    /**
     * 签名
     * @param appKey 加签的key
     * @param msg 加签的内容
     * @return 签名结果
     */
    public static String signWithKeyAndMsg(String appKey, String msg) {
        return new NativeSignUtil().signWithKeyAndMsg(appKey, msg);
    }

}
