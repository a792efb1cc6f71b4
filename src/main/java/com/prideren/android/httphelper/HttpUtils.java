/*
 * Builds every request from an HttpRequestParams: policy() turns the url, query, headers, timeout,
 * retry count and cache mode into an OkGo request inside a cache policy, and requestBody() picks a
 * multipart, form or text body. execute() runs a policy synchronously and keeps it in the module's
 * running set while it is in flight, so cancelAll and Rx disposal can cancel it. The Rx methods
 * call execute on the io scheduler and downloadSync calls it on the caller's thread, while
 * requestBaseHttpAsync uses OkGo's async call and posts to the main thread. A failed response goes
 * through error(), which maps cancellation and HTTP status failures to exceptions. Module settings
 * are read when a request is built, so changing them affects later requests only.
 */
package com.prideren.android.httphelper;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cache.policy.BaseCachePolicy;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.prideren.android.httphelper.constant.Constants;
import com.prideren.android.httphelper.constant.HttpCacheMode;
import com.prideren.android.httphelper.constant.HttpMethodEnum;
import com.prideren.android.httphelper.exception.ApiException;
import com.prideren.android.httphelper.exception.RxHttpErrorWithTag;
import com.prideren.android.httphelper.exception.UrlEmptyException;
import com.prideren.android.httphelper.httpinterface.AbstractHttpRequestListener;
import com.prideren.android.httphelper.httpinterface.ApplicationEmptyException;
import com.prideren.android.httphelper.httpinterface.ConvertUtil;
import com.prideren.android.httphelper.httpinterface.FileDownloadProgressListener;
import com.prideren.android.httphelper.httpinterface.HttpRequestParams;
import com.prideren.android.httphelper.httpinterface.ResultConverter;
import com.prideren.android.httphelper.httpinterface.rx.AbstractRxObserver;
import com.prideren.android.httphelper.httpinterface.rx.RxUploadDownloadResult;
import com.prideren.android.httphelper.impl.BaseHttpResultConverter;
import com.prideren.android.httphelper.impl.cache.policy.OkGoFirstCacheRequestPolicy;
import com.prideren.android.httphelper.impl.cache.policy.OkGoNoCachePolicy;
import com.prideren.android.httphelper.impl.cache.policy.OkGoNoneCacheRequestPolicy;
import com.prideren.android.httphelper.impl.cache.policy.OkGoRequestFailedCachePolicy;
import com.prideren.android.httphelper.impl.exception.HttpStatusException;
import com.prideren.android.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * HTTP requests through OkGo. {@link #init} registers a configured module under its own tag,
 * {@link #getInstance} finds it again. Observables deliver on the main thread. A cancelled request
 * fails with a message holding "cancel"; an upload or download ends with status 2 instead.
 */
public class HttpUtils {

    /**
     * Module registry keyed by tag. It is a plain HashMap, so it is only touched inside the
     * synchronized static methods below.
     */
    private static final Map<String, HttpUtils> MODULES = new HashMap<>();

    private final String moduleTag;
    /**
     * Used for requests whose own timeout is 0 or negative; read in policy().
     */
    private int timeout = Constants.HTTP_DEFAULT_TIMEOUT;
    /**
     * Picks both OkGo's CacheMode, matched by name, and the policy class built in policy().
     */
    private HttpCacheMode cacheMode = HttpCacheMode.NO_CACHE;
    private boolean showLog;
    private long cacheTime = Constants.HTTP_CACHE_NEVER_EXPIRE;
    private int retryCount = Constants.HTTP_RETRY_COUNT;
    /**
     * Policies whose request is in flight, added before sending and removed when it ends. It is
     * concurrent because io threads, OkGo callbacks and cancelAll reach it from different threads.
     */
    private final Set<BaseCachePolicy<?>> running = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private HttpUtils(String moduleTag) {
        this.moduleTag = moduleTag;
    }

    /**
     * Each call makes and registers a new module under a random UUID tag, so keep getModuleTag()
     * to find it again through getInstance. A null application throws before anything is
     * registered.
     */
    public static synchronized HttpUtils init(Application application) {
        if (application == null) {
            throw new ApplicationEmptyException("application is null");
        }
        HttpUtils httpUtils = new HttpUtils(UUID.randomUUID().toString());
        MODULES.put(httpUtils.moduleTag, httpUtils);
        return httpUtils;
    }

    /**
     * The module registered under the tag; an unknown tag gets a module with the default settings.
     */
    public static synchronized HttpUtils getInstance(String moduleTag) {
        HttpUtils httpUtils = MODULES.get(moduleTag);
        // An unknown tag is registered now, so later calls with the same tag get this same module
        // and its settings.
        if (httpUtils == null) {
            httpUtils = new HttpUtils(moduleTag);
            MODULES.put(moduleTag, httpUtils);
        }
        return httpUtils;
    }

    public static synchronized void removeHtttpUtils(String moduleTag) {
        // Unregisters first, then cancels the module's in-flight requests; an unknown tag does
        // nothing.
        HttpUtils httpUtils = MODULES.remove(moduleTag);
        if (httpUtils != null) httpUtils.cancelAll();
    }

    /**
     * @param timeout seconds
     */
    public HttpUtils commonTimeout(int timeout) {
        // Applied to connect, read and write alike when a request sets no positive timeout of its
        // own.
        this.timeout = timeout;
        return this;
    }

    public HttpUtils setCacheMode(HttpCacheMode cacheMode) {
        // The name must match an OkGo CacheMode constant, because policy() converts it with
        // valueOf, which throws IllegalArgumentException otherwise.
        this.cacheMode = cacheMode;
        return this;
    }

    public HttpUtils showLog(boolean showLog) {
        // When on, execute() logs the outcome of each synchronous request; requestBaseHttpAsync
        // does not go through execute and so does not log.
        this.showLog = showLog;
        return this;
    }

    /**
     * Kept for the cache modes; the entries that OkGo stores carry their own time.
     */
    public HttpUtils setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    /**
     * How often a request that timed out is sent again.
     */
    public HttpUtils setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public String getModuleTag() {
        return moduleTag;
    }

    /**
     * Cancels every request of this module that is still running.
     */
    public void cancelAll() {
        // Only policies still in the running set are reached, because a finished request has
        // already removed itself.
        for (BaseCachePolicy<?> policy : running) policy.cancel();
    }

    /**
     * Cancels the requests sent with this tag.
     */
    public void cancel(String tag) {
        // Each request carries params.getTag() from policy(). OkGo cancels by tag on the shared
        // client, so requests of other modules with the same tag are cancelled too.
        OkGo.getInstance().cancelTag(tag);
    }

    public Observable<String> rxRequestString(HttpRequestParams params) {
        // The body text is read in the converter on the io thread; only delivery moves to the main
        // thread.
        return request(params, requestBody(params, null), response -> response.body().string())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void rxRequestString(HttpRequestParams params, AbstractRxObserver<String> observer) {
        // withTag wraps any error with the request's tag, so the observer can hand both to its
        // error processor.
        withTag(rxRequestString(params), params).subscribe(observer);
    }

    /**
     * The envelope's data, as the type.
     */
    public <T> Observable<T> rxBaseHttpRequest(HttpRequestParams params, TypeToken<T> typeToken) {
        // Makes one converter per call; it reads the {code, msg, data} envelope from the body text
        // on the io thread.
        BaseHttpResultConverter<T> converter = new BaseHttpResultConverter<>(typeToken.getType());
        return request(params, requestBody(params, null), response -> converter.convertResponse(response.body().string()))
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<RxUploadDownloadResult<File>> rxDownload(HttpRequestParams params) {
        return Observable.<RxUploadDownloadResult<File>>create(emitter -> {
            // The target is fileDownloadPath as given. save() creates missing parent folders and
            // overwrites an existing file.
            File file = new File(params.fileDownloadPath);
            // Progress steps are emitted from save() on the io thread while the body is written,
            // and observeOn moves them to the main thread in order.
            Response<File> response = execute(policy(params, null, raw -> save(raw, file,
                    (done, total) -> emitter.onNext(new RxUploadDownloadResult<>(RxUploadDownloadResult.STATUS_PROGRESS, done, total, null)))), emitter);
            // The saved file's length is reported as both done and total for the final step.
            finishTransfer(emitter, response, file.length());
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public void rxDownload(HttpRequestParams params, AbstractRxObserver<RxUploadDownloadResult<File>> observer) {
        withTag(rxDownload(params), params).subscribe(observer);
    }

    /**
     * A multipart POST of the form data and the file; the answer is given by the converter.
     *
     * @param reserved kept for the callers' form; it changes nothing
     */
    @SuppressWarnings("unchecked")
    public <T> Observable<RxUploadDownloadResult<T>> rxUploadFile(HttpRequestParams params, TypeToken<T> typeToken,
                                                                  ResultConverter<?> converter, boolean reserved) {
        return Observable.<RxUploadDownloadResult<T>>create(emitter -> {
            // Progress comes from counting() while the multipart body is written, so its total is
            // the whole body length with the form fields, while the final step below uses the
            // file's length.
            ProgressListener progress = (done, total) -> emitter.onNext(new RxUploadDownloadResult<>(RxUploadDownloadResult.STATUS_PROGRESS, done, total, null));
            Response<T> response = execute(policy(params, requestBody(params, progress),
                    raw -> (T) converter.convertResponse(raw.body().string())), emitter);
            finishTransfer(emitter, response, new File(params.uploadFilePath).length());
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public <T> void rxUploadFile(HttpRequestParams params, TypeToken<T> typeToken, ResultConverter<?> converter,
                                 boolean reserved, AbstractRxObserver<RxUploadDownloadResult<T>> observer) {
        withTag(rxUploadFile(params, typeToken, converter, reserved), params).subscribe(observer);
    }

    /**
     * Downloads on the calling thread into folder/fileName, reporting progress as a 0..1
     * fraction and the speed in bytes per second.
     *
     * @throws Exception when the download fails or is cancelled
     */
    public void downloadSync(HttpRequestParams params, String folder, String fileName, FileDownloadProgressListener listener) throws Exception {
        File file = new File(folder, fileName);
        long start = System.currentTimeMillis();
        // There is no emitter here, so only cancelAll or cancel(tag) can stop this call.
        Response<File> response = execute(policy(params, null, raw -> save(raw, file, (done, total) -> {
            if (listener != null) {
                // Speed is bytes per elapsed millisecond times 1000, and the floor of 1 ms avoids
                // dividing by zero on an early chunk. Example: 500,000 bytes after 250 ms gives
                // 500000 * 1000 / 250 = 2,000,000 bytes per second, and with a total of 1,000,000
                // the fraction is 0.5.
                long millis = Math.max(1, System.currentTimeMillis() - start);
                listener.downloadProgress(done, total, total > 0 ? (float) done / total : 0, done * 1000 / millis);
            }
        })), null);
        // A cancelled download throws the IOException from error(), and an HTTP status failure
        // throws an ApiException. A Throwable that is not an Exception is wrapped.
        if (!response.isSuccessful()) {
            Throwable error = error(response);
            throw error instanceof Exception ? (Exception) error : new Exception(error);
        }
    }

    /**
     * Sends the request without blocking; the answer, converted to the type, reaches the listener
     * on the main thread, and so does a failure or an empty answer.
     */
    public <T> void requestBaseHttpAsync(HttpRequestParams params, AbstractHttpRequestListener<T> listener, Type type) {
        // The Handler is bound to the main looper, so every listener call reaches the main thread
        // whatever thread calls this method.
        Handler main = new Handler(Looper.getMainLooper());
        // Only the body text is produced here; conversion to the type happens later on the main
        // thread through ConvertUtil.
        BaseCachePolicy<String> policy = policy(params, requestBody(params, null), raw -> raw.body().string());
        // Added before sending so cancelAll can reach it; each callback removes it first.
        running.add(policy);
        policy.requestAsync(new Callback<String>() {
            @Override
            public void onSuccess(Response<String> response) {
                running.remove(policy);
                main.post(() -> {
                    try {
                        // customProcessResult sees the raw text before conversion. Anything it or
                        // onReceiveResult throws goes to onHttpError, and so does a conversion
                        // failure.
                        listener.customProcessResult(params.getTag(), response.body());
                        T result = new ConvertUtil<T>(type).convertResponse(response.body());
                        // A null conversion becomes CODE_NO_DATA with HTTP code 0, so
                        // onReceiveResult is never handed null.
                        if (result == null) throw new ApiException(ApiException.CODE_NO_DATA, 0, "empty response");
                        listener.onReceiveResult(params.getTag(), result);
                    } catch (Exception e) {
                        listener.onHttpError(params.getTag(), e);
                    }
                });
            }

            @Override
            public void onError(Response<String> response) {
                running.remove(policy);
                // The error is mapped on the callback's thread before posting. A throwable that is
                // not an Exception is wrapped, so the listener always gets an Exception.
                Throwable error = error(response);
                main.post(() -> listener.onHttpError(params.getTag(), error instanceof Exception ? (Exception) error : new Exception(error)));
            }
        });
    }

    /**
     * Reports bytes done and the total, which is -1 when OkHttp does not know the length.
     */
    private interface ProgressListener {
        void onProgress(long done, long total);
    }

    private <T> Observable<T> withTag(Observable<T> observable, HttpRequestParams params) {
        // Only the error path changes; items and completion pass through unchanged.
        return observable.onErrorResumeNext((Throwable e) -> Observable.error(new RxHttpErrorWithTag(params.getTag(), e)));
    }

    private <T> Observable<T> request(HttpRequestParams params, RequestBody body, Converter<T> converter) {
        // The blocking request runs on subscription, and subscribeOn(io) keeps it off the
        // subscriber's thread.
        return Observable.<T>create(emitter -> {
            Response<T> response = execute(policy(params, body, converter), emitter);
            if (response.isSuccessful()) {
                emitter.onNext(response.body());
                emitter.onComplete();
            } else {
                // tryOnError drops the error instead of routing it to RxJavaPlugins when the
                // subscriber has already disposed, as happens after a cancel by disposal.
                emitter.tryOnError(error(response));
            }
        }).subscribeOn(Schedulers.io());
    }

    private <T> Response<T> execute(BaseCachePolicy<T> policy, ObservableEmitter<?> emitter) {
        // The policy is registered before setCancellable, so disposing the observable and
        // cancelAll can both reach it. The finally removes it however requestSync ends, an
        // exception included.
        running.add(policy);
        if (emitter != null) emitter.setCancellable(policy::cancel);
        try {
            Response<T> response = policy.requestSync();
            // Logs "ok" or the response's exception under the module tag.
            if (showLog) LogUtils.d("HttpUtils", moduleTag, response.isSuccessful() ? "ok" : response.getException());
            return response;
        } finally {
            running.remove(policy);
        }
    }

    private <T> void finishTransfer(ObservableEmitter<RxUploadDownloadResult<T>> emitter, Response<T> response, long length) {
        // There are three outcomes. Success emits a done step and completes, cancellation emits a
        // cancelled step and completes without error, and any other failure errors. Example: a
        // 2048-byte file ends with 2048 done of 2048 and progress 100.
        if (response.isSuccessful()) {
            emitter.onNext(new RxUploadDownloadResult<>(RxUploadDownloadResult.STATUS_DONE, length, length, response.body()));
            emitter.onComplete();
        } else if (isCancelled(response)) {
            emitter.onNext(new RxUploadDownloadResult<>(RxUploadDownloadResult.STATUS_CANCELLED, 0, length, null));
            emitter.onComplete();
        } else {
            emitter.tryOnError(error(response));
        }
    }

    private static boolean isCancelled(Response<?> response) {
        // A response without a raw call counts as not cancelled.
        return response.getRawCall() != null && response.getRawCall().isCanceled();
    }

    /**
     * A status of 400 or more becomes an ApiException with that status and the answer's text.
     */
    private static Throwable error(Response<?> response) {
        // Cancellation is checked first, so a cancelled call reports this IOException rather than
        // the exception OkGo recorded.
        if (isCancelled(response)) {
            return new IOException("request cancelled");
        }
        Throwable throwable = response.getException();
        if (throwable instanceof HttpStatusException) {
            String text = throwable.getMessage();
            // The message is read from the answer's body. If there is no raw response, or reading
            // fails, the exception's message stays. The raw response is closed in both cases.
            okhttp3.Response raw = response.getRawResponse();
            if (raw != null) {
                try {
                    text = raw.body().string();
                } catch (IOException ignore) {
                } finally {
                    raw.close();
                }
            }
            // This gives code 0 with the HTTP status, while envelope failures from
            // BaseHttpResultConverter carry the envelope's code and HTTP code 0.
            return new ApiException(0, ((HttpStatusException) throwable).getHttpCode(), text);
        }
        // Any other exception passes through unchanged.
        return throwable;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> BaseCachePolicy<T> policy(HttpRequestParams params, RequestBody body, Converter<T> converter) {
        // A null or empty url fails here, before any request is built or registered.
        if (TextUtils.isEmpty(params.url)) {
            throw new UrlEmptyException();
        }
        // HttpUrl.get throws IllegalArgumentException for a url it cannot parse. Query parameters
        // are encoded and appended after any already in the url.
        HttpUrl.Builder url = HttpUrl.get(params.url).newBuilder();
        if (params.urlParams != null) {
            for (Map.Entry<String, String> param : params.urlParams.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        // Example: params.timeout 0 with a module timeout of 30 gives 30 seconds, and
        // params.timeout 10 gives 10.
        int seconds = params.timeout > 0 ? params.timeout : timeout;
        // Any method other than POST is sent as GET. The client comes from OkGo's shared client
        // through newBuilder, so it shares its dispatcher and connection pool and only the
        // timeouts differ.
        Request<T, Request> request = new Request<T, Request>(url.build().toString(), params.httpMethod == HttpMethodEnum.POST ? "POST" : "GET")
                .tag(params.getTag())
                .client(OkGo.getInstance().getOkHttpClient().newBuilder()
                        .connectTimeout(seconds, TimeUnit.SECONDS)
                        .readTimeout(seconds, TimeUnit.SECONDS)
                        .writeTimeout(seconds, TimeUnit.SECONDS)
                        .build())
                .retryCount(retryCount)
                .cacheMode(CacheMode.valueOf(cacheMode.name()))
                .converter(converter);
        if (params.header != null) {
            for (Map.Entry<String, String> header : params.header.entrySet()) {
                // Entries with a null key or value are skipped.
                if (header.getKey() != null && header.getValue() != null) request.headers(header.getKey(), header.getValue());
            }
        }
        // Only POST gets the body; for GET the body passed in is ignored.
        if (params.httpMethod == HttpMethodEnum.POST) request.upRequestBody(body);
        // NO_CACHE and any mode not listed fall to the no-cache policy.
        switch (cacheMode) {
            case REQUEST_FAILED_READ_CACHE:
                return new OkGoRequestFailedCachePolicy<>(request);
            case IF_NONE_CACHE_REQUEST:
                return new OkGoNoneCacheRequestPolicy<>(request);
            case FIRST_CACHE_THEN_REQUEST:
                return new OkGoFirstCacheRequestPolicy<>(request);
            default:
                return new OkGoNoCachePolicy<>(request);
        }
    }

    /**
     * Multipart when a file is uploaded (with progress), a form when there is form data, else the
     * body text with the content type of the headers.
     */
    private static RequestBody requestBody(HttpRequestParams params, ProgressListener progress) {
        // An upload path wins over form data, which wins over the text body. Example: formData
        // {a=1} with uploadFilePath set gives a multipart with field a and then the file part, not
        // a form.
        if (!TextUtils.isEmpty(params.uploadFilePath)) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params.formData != null) {
                for (Map.Entry<String, String> field : params.formData.entrySet()) {
                    multipart.addFormDataPart(field.getKey(), field.getValue());
                }
            }
            File file = new File(params.uploadFilePath);
            // The file part is always typed application/octet-stream, named by uploadFileKey, with
            // uploadFileName as its filename.
            multipart.addFormDataPart(params.uploadFileKey, params.uploadFileName,
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            return progress == null ? multipart.build() : counting(multipart.build(), progress);
        }
        // An empty form map falls through to the text body.
        if (params.formData != null && !params.formData.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : params.formData.entrySet()) {
                form.add(field.getKey(), field.getValue());
            }
            return form.build();
        }
        String contentType = "text/plain; charset=utf-8";
        if (params.header != null) {
            for (Map.Entry<String, String> header : params.header.entrySet()) {
                // The Content-Type header is matched case-insensitively, and if several match, the
                // last in the map's iteration order wins. Example: Content-Type=application/json
                // with requestBody {} sends that JSON text.
                if ("content-type".equalsIgnoreCase(header.getKey()) && header.getValue() != null) contentType = header.getValue();
            }
        }
        // A null requestBody is sent as an empty body.
        return RequestBody.create(MediaType.parse(contentType), params.requestBody == null ? "" : params.requestBody);
    }

    private static RequestBody counting(RequestBody body, ProgressListener progress) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Read once per write, so a body of unknown length reports -1 as its total
                // throughout.
                long total = contentLength();
                // Makes a fresh counter for each writeTo call, so a rewrite on retry starts again
                // from 0.
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    long done;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        done += byteCount;
                        // Called after each write has been passed to the real sink, so done never
                        // runs ahead of what was forwarded.
                        progress.onProgress(done, total);
                    }
                });
                body.writeTo(counted);
                // Flushing pushes the bytes still held by the Okio buffer through the counting
                // sink. Without it the tail would be neither written nor counted.
                counted.flush();
            }
        };
    }

    /**
     * Writes the answer's body to the file, reporting each whole percent.
     */
    private static File save(okhttp3.Response response, File file, ProgressListener progress) throws IOException {
        File folder = file.getParentFile();
        // Missing parent folders are created, and a file already at the path is overwritten.
        if (folder != null && !folder.exists()) folder.mkdirs();
        // This is -1 when the length is unknown, and then every read is reported.
        long total = response.body().contentLength();
        byte[] buffer = new byte[8192];
        long done = 0;
        int lastPercent = -1;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Example: with a total of 10,485,760 bytes and 8192-byte reads, the first read
                // gives 0 percent and is reported because lastPercent starts at -1. The next
                // report comes at the first read that brings done to 104,858 bytes or more, which
                // is 1 percent.
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (percent != lastPercent || total <= 0) {
                    lastPercent = percent;
                    progress.onProgress(done, total);
                }
            }
        }
        return file;
    }
}
