/*
 * Passes each item to onReceiveHttpResponse. An error is unwrapped from its tag wrapper before it
 * reaches the error processor and then onHttpError. Loading shown on subscribe is hidden on error
 * or completion.
 */
package com.prideren.android.httphelper.httpinterface.rx;

import com.prideren.android.httphelper.exception.RxHttpErrorWithTag;
import com.prideren.android.httphelper.httpinterface.HttpErrorProcessor;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An observer of HttpUtils' requests: shows the owner's loading while it runs (when asked), and
 * hands an error first to the error processor, with the request's tag, then to
 * {@link #onHttpError}.
 */
public abstract class AbstractRxObserver<T> implements Observer<T> {

    private final ShowloadingLifecycleOwner owner;
    private final HttpErrorProcessor errorProcessor;
    private final boolean showLoading;

    public AbstractRxObserver(ShowloadingLifecycleOwner owner, HttpErrorProcessor errorProcessor) {
        // Loading is shown by default.
        this(owner, errorProcessor, true);
    }

    public AbstractRxObserver(ShowloadingLifecycleOwner owner, HttpErrorProcessor errorProcessor, boolean showLoading) {
        this.owner = owner;
        this.errorProcessor = errorProcessor;
        this.showLoading = showLoading;
    }

    public abstract void onReceiveHttpResponse(T t);

    public void onHttpError(Throwable throwable) {
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Showing and hiding both need the flag and a non-null owner.
        if (showLoading && owner != null) owner.showLoading();
    }

    @Override
    public void onNext(T t) {
        onReceiveHttpResponse(t);
    }

    @Override
    public void onError(Throwable e) {
        hideLoading();
        // An error not wrapped by HttpUtils reaches the processor with a null tag and passes on as
        // it is.
        String tag = null;
        if (e instanceof RxHttpErrorWithTag) {
            tag = ((RxHttpErrorWithTag) e).tag;
            e = ((RxHttpErrorWithTag) e).throwable;
        }
        if (errorProcessor != null) {
            // The processor takes an Exception, so any other Throwable is wrapped, while
            // onHttpError still gets the unwrapped original.
            errorProcessor.processHttpError(tag, e instanceof Exception ? (Exception) e : new Exception(e));
        }
        onHttpError(e);
    }

    @Override
    public void onComplete() {
        hideLoading();
    }

    private void hideLoading() {
        if (showLoading && owner != null) owner.hideLoading();
    }
}
