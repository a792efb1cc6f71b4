package com.prideren.android.httphelper.httpinterface;

/**
 * Answers of {@code HttpUtils.requestBaseHttpAsync}, on the main thread.
 */
public abstract class AbstractHttpRequestListener<T> {

    private final HttpErrorProcessor errorProcessor;

    public AbstractHttpRequestListener(HttpErrorProcessor errorProcessor) {
        this.errorProcessor = errorProcessor;
    }

    /**
     * The converted result; never null.
     */
    public abstract void onReceiveResult(String tag, T result);

    /**
     * The response text, before it is converted.
     */
    public void customProcessResult(String tag, String response) {
    }

    public void processError(String tag, Exception exception) {
    }

    /**
     * Hands a failure to the error processor, then to {@link #processError}.
     */
    public void onHttpError(String tag, Exception exception) {
        if (errorProcessor != null) {
            errorProcessor.processHttpError(tag, exception);
        }
        processError(tag, exception);
    }
}
