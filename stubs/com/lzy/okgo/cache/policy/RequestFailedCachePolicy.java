/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.cache.policy;

import com.lzy.okgo.request.base.Request;

public abstract class RequestFailedCachePolicy<T> extends BaseCachePolicy<T> {

    public RequestFailedCachePolicy(Request<T, ? extends Request> request) {
        super(request);
    }
}
