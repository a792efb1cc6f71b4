/*
 * Result of sign(); resultCode starts at 1, and failReason explains rejected input.
 */
package com.prideren.android.httpcsign;

public class SignResult {

    public int resultCode = 1;
    public String failReason;

    public String nonce;
    public String sign;
    public String signHeaders;
    public String signTimestamp;

}
