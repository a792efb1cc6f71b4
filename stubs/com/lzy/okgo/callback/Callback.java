/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
