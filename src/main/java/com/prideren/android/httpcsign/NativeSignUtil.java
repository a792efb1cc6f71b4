package com.prideren.android.httpcsign;

/**
 * The native library is loaded by HttpSignUtil, so call these methods through that class.
 */
public class NativeSignUtil {

    /**
     * 进行签名，得到签名结果
     * @param param 参与签名的参数信息
     * @return 返回签名结果
     */
    public native SignResult getSignInfo(SignParam param);

    /**
     * 签名方法
     * @param appKey 加签的key
     * @param zipStr 加签的内容
     * @return 签名结果
     */
    public native String signWithKeyAndMsg(String appKey, String zipStr);

}
