/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.cache.policy;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import okhttp3.Call;

/**
 * Runs a request once, synchronously or asynchronously; subclasses do the network step.
 */
public abstract class BaseCachePolicy<T> {

    protected Request<T, ? extends Request> request;
    protected volatile boolean canceled;
    protected volatile int currentRetryCount = 0;
    protected Call rawCall;
    private Callback<T> callback;

    public BaseCachePolicy(Request<T, ? extends Request> request) {
        this.request = request;
    }

    public boolean onAnalysisResponse(Call call, okhttp3.Response response) {
        return false;
    }

    private synchronized void prepareRawCall() {
        rawCall = request.getRawCall();
        if (canceled) rawCall.cancel();
    }

    public Response<T> requestSync() {
        prepareRawCall();
        return requestNetworkSync();
    }

    public void requestAsync(Callback<T> callback) {
        this.callback = callback;
        prepareRawCall();
        requestNetworkAsync();
    }

    public void onSuccess(Response<T> response) {
        callback.onSuccess(response);
    }

    public void onError(Response<T> response) {
        callback.onError(response);
    }

    public synchronized void cancel() {
        canceled = true;
        if (rawCall != null) rawCall.cancel();
    }

    protected abstract Response<T> requestNetworkSync();

    protected abstract void requestNetworkAsync();
}
