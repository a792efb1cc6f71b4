/*
 * Signs a form-urlencoded POST request with HttpSignUtil and writes the signature values back into
 * the caller's header map, which then has to be sent with the request.
 */
package com.prideren.hybrid.appmodule.util;

import com.prideren.android.httpcsign.HttpSignUtil;
import com.prideren.android.httpcsign.SignParam;
import com.prideren.android.httpcsign.SignResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于签名的工具类
 */

public class SignUtil {
    /**
     * Only the x-ca-mc-tags and sessionkey headers are listed for signing; the query map and body
     * string are empty, and form fields are passed separately.
     */
    public static void sign(HashMap<String,String> httpHeaders,HashMap<String,String> httpForms,String url,String appId,String appKey) {
        SignParam param = new SignParam();
        param.contentType = "application/x-www-form-urlencoded";
        param.method = "post";
        param.appId = appId;
        param.appKey = appKey;
        param.headers = httpHeaders;
        param.formDatas = httpForms;
        param.querys = new HashMap<>();
        param.bodyStr = "";
        param.needSignHeaders = new ArrayList<>();
        param.needSignHeaders.add("x-ca-mc-tags");
        param.needSignHeaders.add("sessionkey");
        param.subUrl = URI.create(url).getPath();

        SignResult signResult = HttpSignUtil.sign(param);
        // Added after sign returns, so these entries are not in the map while the signature is
        // computed.
        httpHeaders.put("content-type", "application/x-www-form-urlencoded");
        httpHeaders.put("x-ca-signature", signResult.sign);
        httpHeaders.put("x-ca-signature-headers", signResult.signHeaders);
        httpHeaders.put("x-ca-timestamp", signResult.signTimestamp);
        httpHeaders.put("x-ca-nonce", signResult.nonce);
    }
}
