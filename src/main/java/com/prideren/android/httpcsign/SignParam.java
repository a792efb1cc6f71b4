/*
 * Holds the request data that sign() validates and passes to the native signer. Strings default to
 * empty and collections to empty containers, so unset fields fail the emptiness checks instead of
 * being null.
 */
package com.prideren.android.httpcsign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SignParam {

    /**
     * Each new instance gets its own nonce; reusing one instance reuses the same nonce.
     */
    public String nonce = UUID.randomUUID().toString() + "-" + System.currentTimeMillis();

    // 请求的子路径，例如请求 https://baidu.com/abcd/efg, subUrl就是/abcd/efg
    public String subUrl = "";

    public String appId = "";

    public String appKey = "";

    // 参与签名的header
    public ArrayList<String> needSignHeaders = new ArrayList<>();

    // 请求的header
    public HashMap<String, String> headers = new HashMap<>();

    // 如果请求有params，把对应的items传进来
    public HashMap<String, String> querys = new HashMap<>();

    // 如果请求有表单数据,把对应的items传进来
    public HashMap<String, String> formDatas = new HashMap<>();

    // 请求方式，GET,POST等
    public String method = "";

    // 请求的contentType, POST请求支持两种：application/text, application/x-www-form-urlencoded
    public String contentType = "";

    // 请求的body，application/text请求时，body为对应的字符串
    public String bodyStr = "";

}
