/*
 * Reports an asynchronous call's outcome: success with optional result and extras, failure data,
 * or progress updates.
 */
package com.prideren.jsapi.handler;

import java.util.HashMap;

public interface CompletionHandler {
    public void success();
    public void success(Object responseData);
    public void success(Object result, HashMap<String,Object> extrasHashMap);
    public void failed(Object errorData);
    public void setProgressData(Object progress);
}
