/*
 * Exposes HTTP requests, request aborts, file downloads and single-file uploads to web page script
 * as a JsApiInterface, and answers each call through its CompletionHandler. Each bridge call reads
 * loose JSON parameters and fails with "error param" when a required value is missing. It then
 * builds HttpRequestParams tagged with the task id and registers the handler in
 * H5httpRequestErrorProcessorImpl.completionHandlerMap before starting. When
 * showloadingLifecycleOwner is set, the request runs through an AbstractRxObserver posted to the
 * main thread; otherwise it is subscribed directly, and its Disposable is kept in disposableMap
 * and passed to addDisposable. All calls share one lazily created HttpUtils, which is also what
 * abort and cancel-all act on by tag.
 */
package com.prideren.android.httphelper.jsapi;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.android.httphelper.HttpUtils;
import com.prideren.android.httphelper.constant.HttpCacheMode;
import com.prideren.android.httphelper.constant.HttpMethodEnum;
import com.prideren.android.httphelper.httpinterface.ConvertUtil;
import com.prideren.android.httphelper.httpinterface.HttpRequestParams;
import com.prideren.android.httphelper.httpinterface.rx.AbstractRxObserver;
import com.prideren.android.httphelper.httpinterface.rx.RxUploadDownloadResult;
import com.prideren.android.httphelper.impl.BaseHttpResultConverter;
import com.prideren.android.httphelper.jsapi.bridge.DownloadProgressInfo;
import com.prideren.android.httphelper.jsapi.bridge.DownloadResult;
import com.prideren.android.httphelper.jsapi.bridge.H5HttpRequestResponse;
import com.prideren.android.httphelper.jsapi.bridge.H5httpRequestErrorProcessorImpl;
import com.prideren.android.httphelper.jsapi.bridge.UploadFileInfo;
import com.prideren.android.httphelper.jsapi.bridge.UploadFileProgressInfo;
import com.prideren.android.httphelper.jsapi.bridge.UploadFileResult;
import com.prideren.android.httphelper.util.JSONParseUtil;
import com.prideren.android.utils.FileUtils;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * js桥，主要包含http请求、下载文件、上传文件等功能
 * 可通过{@link H5Http#cancelAllHttpRequest()} 用来取消当前界面所有未执行完成的请求
 */
public class H5Http extends JsApiInterface {
    /**
     * Created on the first request by initHttpUtils and reused afterwards; it stays null until
     * then, which is why the cancel paths check it.
     */
    private HttpUtils httpUtils;
    /**
     * Module tag read from httpUtils when it is created.
     */
    private String httpUtilsTag;
    /**
     * Maps a task id to the Disposable of a directly subscribed request; only the branch without
     * showloadingLifecycleOwner fills it, and completion paths look the entry up by tag to pass it
     * to removeDisposable.
     */
    public HashMap<String, Disposable> disposableMap = new HashMap<>();
    /**
     * Maps a task id to whether its download or upload has already reported success, so a later
     * STATUS_CANCELLED for a task marked true is ignored instead of being reported as a failure; a
     * missing entry reads as false.
     */
    public HashMap<String, Boolean>uploadDownloadFinished= new HashMap<>();

    /**
     * Cancels every request started through the shared httpUtils; when no bridge call has created
     * it yet, there is nothing to cancel.
     */
    @Override
    public void cancelAllHttpRequest() {
        if(httpUtils!=null)
            httpUtils.cancelAll();

    }

    /**
     * Asks for phone-state and external-write permissions before running the request; the grant
     * callback proceeds even when isAll is false, so a partial grant still sends the request.
     */
    @JavascriptInterface
    public void httpRequest(final JSONObject param, final CompletionHandler completionHandler) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(permissionList)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        directHttpRequest(param, completionHandler);
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // Denial ends the call without sending anything.
                        completionHandler.failed("no permission");
                    }
                });

    }

    /**
     * Parses the page's request description and sends it, replying with an H5HttpRequestResponse
     * on success or with a failure text. Each field is read in its own try block, so a missing or
     * mistyped key only leaves its default: url empty, method post, body empty, task id empty.
     */
    private void directHttpRequest(final JSONObject param, final CompletionHandler completionHandler) {
        String url = "";
        String method = "post";
        String requestBody = "";
        String taskId = "";
        try {
            url = param.getString("url");
        } catch (Throwable throwable) {
        }
        try {
            method = param.getString("method");
        } catch (Throwable throwable) {
        }
        try {
            requestBody = param.getString("requestBody");
        } catch (Throwable throwable) {
        }
        try {
            taskId = param.getString("taskId");
        } catch (Throwable throwable) {
        }
        // Without a task id, a random UUID becomes the tag, which keeps the completionHandlerMap
        // and disposableMap entries distinct per request.
        if (TextUtils.isEmpty(taskId))
            taskId = UUID.randomUUID().toString();
        // params is an array of small objects read by position: the value of the first key becomes
        // the name and the value of the second becomes the value, whatever the keys are called, in
        // the order keys() yields them. For example, {"k":"page","v":"2"} adds page=2, while an
        // object with one key or an empty value is skipped. An exception partway through stops the
        // loop but keeps the pairs already added.
        HashMap<String, String> urlParams = new HashMap<>();
        try {
            JSONArray jsonArray = param.getJSONArray("params");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject == null)
                    continue;
                Iterator<String> iterator = jsonObject.keys();
                if (iterator == null)
                    continue;
                String key = "";
                String value = "";
                int nth = 0;
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    String v = jsonObject.getString(k);
                    if (nth == 0)
                        key = v;
                    if (nth == 1)
                        value = v;
                    nth++;
                }
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    urlParams.put(key, value);
                }
            }
        } catch (Throwable thrwable) {
        }
        // Headers use the same positional two-entry format as params.
        HashMap<String, String> headers = new HashMap<>();
        try {
            JSONArray jsonArray = param.getJSONArray("headers");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject == null)
                    continue;
                Iterator<String> iterator = jsonObject.keys();
                if (iterator == null)
                    continue;
                String key = "";
                String value = "";
                int nth = 0;
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    String v = jsonObject.getString(k);
                    if (nth == 0)
                        key = v;
                    if (nth == 1)
                        value = v;
                    nth++;
                }
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    headers.put(key, value);
                }
            }
        } catch (Throwable thrwable) {
        }
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            completionHandler.failed("error param");
            return;
        }
        initHttpUtils();
        // Only "get" in any letter case selects GET; every other method string, such as "put", is
        // sent as POST.
        HttpMethodEnum httpMethodEnum = HttpMethodEnum.POST;
        if (TextUtils.equals(method.toLowerCase(), "get"))
            httpMethodEnum = HttpMethodEnum.GET;
        HttpRequestParams httpRequestParams = new HttpRequestParams().setHttpMethod(httpMethodEnum)
                .setUrl(url).setHeader(headers).setTag(taskId).setRequestBody(requestBody).setTimeout(15);
        // URL parameters are attached only when at least one pair survived parsing.
        if (urlParams.size() > 0)
            httpRequestParams = httpRequestParams.setUrlParams(urlParams);
        // Registered before dispatch; onHttpError treats a missing entry as already settled and
        // stays silent, and each completion path removes the entry through removeHandler.
        H5httpRequestErrorProcessorImpl.completionHandlerMap.put(httpRequestParams.getTag(), completionHandler);
        if(showloadingLifecycleOwner != null){
            HttpRequestParams finalHttpRequestParams = httpRequestParams;
            // Posting to the main looper means the lifecycle-bound observer is built and
            // subscribed on the main thread whatever thread reached this point, since
            // JavascriptInterface calls may arrive off the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                httpUtils.rxRequestString(finalHttpRequestParams,
                        new AbstractRxObserver<String>(showloadingLifecycleOwner,
                                H5httpRequestErrorProcessorImpl.getInstance(), false) {
                    @Override
                    public void onReceiveHttpResponse(String o) {
                        // The page always receives status 200 here, along with the body string.
                        completionHandler.success(new H5HttpRequestResponse(200,o));
                        H5httpRequestErrorProcessorImpl.removeHandler(finalHttpRequestParams.getTag());
                    }

                    @Override
                    public void onHttpError(Throwable throwable) {
                        // Returns silently when the tag has already left completionHandlerMap, so
                        // a request that was already answered is not answered twice.
                        if (H5httpRequestErrorProcessorImpl.completionHandlerMap
                                .get(finalHttpRequestParams.getTag()) == null)
                            return;
                        completionHandler.failed("network error");
                        H5httpRequestErrorProcessorImpl.removeHandler(finalHttpRequestParams.getTag());
                    }
                });
            });
        }else{
            HttpRequestParams finalHttpRequestParams = httpRequestParams;
            // Direct subscription: success and error both unregister the handler and hand the
            // stored Disposable to removeDisposable, and errors go through processException, which
            // receives the handler and the error message.
            Disposable disposable = httpUtils.rxRequestString(httpRequestParams).subscribe(data -> {
                completionHandler.success(new H5HttpRequestResponse(200, data));
                H5httpRequestErrorProcessorImpl.removeHandler(finalHttpRequestParams.getTag());
                removeDisposable(disposableMap.get(finalHttpRequestParams.getTag()));
            }, error -> {
                H5httpRequestErrorProcessorImpl.getInstance().processException(error, completionHandler, error.getMessage());
                H5httpRequestErrorProcessorImpl.removeHandler(finalHttpRequestParams.getTag());
                removeDisposable(disposableMap.get(finalHttpRequestParams.getTag()));
            });
            // Stored under the tag only after subscribe returns, then also registered through
            // addDisposable.
            disposableMap.put(httpRequestParams.getTag(),disposable);
            addDisposable(disposable);
        }
    }

    /**
     * Cancels the listed task ids on the shared httpUtils. Empty strings in taskIds are dropped,
     * and an array that yields no id fails with "error param". Otherwise success is reported even
     * if httpUtils does not exist yet or an id matches no running request.
     */
    @JavascriptInterface
    public void abortHttpRequest(JSONObject param, CompletionHandler completionHandler) {
        ArrayList<String> taskIds = new ArrayList<>();
        try {
            // A non-array value or a failing element ends collection but keeps the ids read before
            // it.
            JSONArray jsonArray = param.getJSONArray("taskIds");
            for (int i = 0; i < jsonArray.length(); i++) {
                String taskId = jsonArray.getString(i);
                if(!TextUtils.isEmpty(taskId))
                    taskIds.add(taskId);
            }
        } catch (Throwable throwable) {
        }
        if (taskIds.size() == 0) {
            completionHandler.failed("error param");
            return;
        }
        if (httpUtils != null) {
            for (String taskId:taskIds)
                httpUtils.cancel(taskId);
        }
        completionHandler.success();
    }

    /**
     * Asks for external storage read/write and INTERNET before downloading; as with httpRequest,
     * any grant callback proceeds, and denial fails with "no permission".
     */
    @JavascriptInterface
    public void downloadFile(final JSONObject param, final CompletionHandler completionHandler) {
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        directDownloadFile(param, completionHandler);
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * Downloads url into an app download folder under a generated name and streams progress to the
     * page, finishing with a DownloadResult that holds the saved path. Unlike httpRequest, a task
     * id is required here, and progress, result and cancellation are all keyed by it.
     */
    private void directDownloadFile(JSONObject param, final CompletionHandler completionHandler) {
        String url = "";
        String taskId = "";
        try {
            url = param.getString("url");
        } catch (Throwable thrwable) {
        }
        try {
            taskId = param.getString("taskId");
        } catch (Throwable thrwable) {
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(taskId)) {
            completionHandler.failed("error param");
            return;
        }
        initHttpUtils();
        String lastPathSegment = Uri.parse(url).getLastPathSegment();
        String fileSuffix = lastPathSegment == null || !lastPathSegment.contains(".") ? null : lastPathSegment.substring(lastPathSegment.lastIndexOf(".") + 1);
        if (fileSuffix == null)
            fileSuffix = "";
        // Below Android Q the folder sits under the external files dir; from Q on it moves to
        // internal files storage, and both paths end in /download.
        String downloadFileDir = activityResultProxy.getActivity().getExternalFilesDir(null).getAbsolutePath() + "/download";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            downloadFileDir = activityResultProxy.getActivity().getFilesDir().getAbsolutePath() + "/download";
        File downloadDir = new File(downloadFileDir);
        // Created when absent so the target folder exists before the request starts.
        if (!downloadDir.exists())
            downloadDir.mkdirs();
        // The name is the current time in milliseconds plus the suffix, for example 12345.pdf.
        String filePath = downloadFileDir + "/" + System.currentTimeMillis() + "." + fileSuffix;
        // GET with a timeout of 120, longer than the 15 used for plain requests.
        HttpRequestParams httpRequestParams = new HttpRequestParams().setHttpMethod(HttpMethodEnum.GET)
                .setUrl(url).setFileDownloadPath(filePath).setTag(taskId).setTimeout(120);
        // Registered like plain requests, so onHttpError can tell whether the task is still
        // pending.
        H5httpRequestErrorProcessorImpl.completionHandlerMap.put(httpRequestParams.getTag(), completionHandler);
        if(showloadingLifecycleOwner != null){
            new Handler(Looper.getMainLooper()).post(() -> {
                httpUtils.rxDownload(httpRequestParams,
                        new AbstractRxObserver<RxUploadDownloadResult<File>>(showloadingLifecycleOwner,
                                H5httpRequestErrorProcessorImpl.getInstance(), false) {
                            @Override
                            public void onReceiveHttpResponse(RxUploadDownloadResult<File> fileRxUploadDownloadResult) {
                                // Null emissions are ignored; each emission carries a status that
                                // the checks below handle one by one.
                                if(fileRxUploadDownloadResult == null)
                                    return;
                                // Each progress emission is forwarded through setProgressData, so
                                // the page may receive many updates before the final answer.
                                if (fileRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_PROGRESS) {
                                    DownloadProgressInfo info = new DownloadProgressInfo(httpRequestParams.getTag(), fileRxUploadDownloadResult.progress);
                                    completionHandler.setProgressData(info);
                                }
                                // Success is reported with the absolute path of the saved file,
                                // then the task is marked finished and its handler unregistered.
                                if (fileRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_DONE) {
                                    completionHandler.success(new DownloadResult(httpRequestParams.getTag(), fileRxUploadDownloadResult.response.getAbsolutePath()));
                                    uploadDownloadFinished.put(httpRequestParams.getTag(), true);
                                    H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                                }
                                // Read after the DONE branch, so a task that finishes in this very
                                // emission already counts as finished; null means no DONE was
                                // seen. Example: DONE followed by CANCELLED yields one success and
                                // no failure, while CANCELLED alone yields "download cancelled".
                                boolean finished = uploadDownloadFinished.get(httpRequestParams.getTag())==null?false:uploadDownloadFinished.get(httpRequestParams.getTag());
                                if (fileRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_CANCELLED && !finished) {
                                    completionHandler.failed("download cancelled");
                                    H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                                }
                            }

                            @Override
                            public void onHttpError(Throwable throwable) {
                                // Same guard as the plain request: no registered handler means the
                                // task was already settled.
                                if (H5httpRequestErrorProcessorImpl.completionHandlerMap
                                        .get(httpRequestParams.getTag()) == null)
                                    return;
                                completionHandler.failed("network error");
                                H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                            }
                        });
            });
        }else{
            // The direct path mirrors the observer above and also passes the stored Disposable to
            // removeDisposable on success, cancellation and error.
            Disposable disposable = httpUtils.rxDownload(httpRequestParams).subscribe(fileRxUploadDownloadResult -> {
                if(fileRxUploadDownloadResult == null)
                    return;
                if (fileRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_PROGRESS) {
                    DownloadProgressInfo info = new DownloadProgressInfo(httpRequestParams.getTag(), fileRxUploadDownloadResult.progress);
                    completionHandler.setProgressData(info);
                }
                if (fileRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_DONE) {
                    completionHandler.success(new DownloadResult(httpRequestParams.getTag(), fileRxUploadDownloadResult.response.getAbsolutePath()));
                    removeDisposable(disposableMap.get(httpRequestParams.getTag()));
                    uploadDownloadFinished.put(httpRequestParams.getTag(), true);
                    H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                }
                boolean finished = uploadDownloadFinished.get(httpRequestParams.getTag())==null?false:uploadDownloadFinished.get(httpRequestParams.getTag());
                if (fileRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_CANCELLED && !finished) {
                    completionHandler.failed("download cancelled");
                    removeDisposable(disposableMap.get(httpRequestParams.getTag()));
                    H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                }
            },error -> {
                // Errors here go through processException instead of the fixed "network error"
                // text of the observer path.
                H5httpRequestErrorProcessorImpl.getInstance().processException(error, completionHandler, error.getMessage());
                H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                removeDisposable(disposableMap.get(httpRequestParams.getTag()));
            });
            // Kept under the task id for the lookups above and registered with addDisposable.
            disposableMap.put(httpRequestParams.getTag(),disposable);
            addDisposable(disposable);
        }
    }

    /**
     * Uploads the first entry of files as a POST with optional headers and form fields, streaming
     * progress and finishing with an UploadFileResult that holds the response converted to a map.
     * No permission request is made here, and url is only checked for being non-empty.
     */
    @JavascriptInterface
    public void uploadFile(JSONObject param, CompletionHandler completionHandler) {
        String url = "";
        try {
            url = param.getString("url");
        } catch (Throwable thrwable) {
        }
        if (TextUtils.isEmpty(url)) {
            completionHandler.failed("error param");
            return;
        }

        // Only files[0] is used; an empty array fails at once, while a missing or malformed files
        // value leaves info null and fails at the later check.
        UploadFileInfo info = null;
        try {
            JSONArray jsonArray = param.getJSONArray("files");
            if (jsonArray.length() < 1) {
                completionHandler.failed("error param");
                return;
            }
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            Iterator<String> iterator = jsonObject.keys();
            String path = "";
            String name = "";
            // Unlike headers, entries here are matched by key name: path and name are taken, and
            // other keys are ignored.
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.getString(key);
                if (TextUtils.equals(key, "path")) {
                    if (value != null && value.startsWith("file:///"))
                        value = value.substring("file://".length());
                    path = value;
                }
                if (TextUtils.equals(key, "name")) {
                    name = value;
                }
            }
            info = new UploadFileInfo(path, name);
        } catch (Throwable thrwable) {
        }

        String taskId = "";
        try {
            taskId = param.getString("taskId");
        } catch (Throwable thrwable) {
        }
        // Task id, path and name are all required.
        if (info == null || TextUtils.isEmpty(taskId) || TextUtils.isEmpty(info.path)
                || TextUtils.isEmpty(info.name)) {
            completionHandler.failed("error param");
            return;
        }
        // Headers and formData both use the positional two-entry format described for
        // directHttpRequest.
        HashMap<String, String> headers = new HashMap<>();
        try {
            JSONArray jsonArray = param.getJSONArray("headers");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject == null)
                    continue;
                Iterator<String> iterator = jsonObject.keys();
                if (iterator == null)
                    continue;
                String key = "";
                String value = "";
                int nth = 0;
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    String v = jsonObject.getString(k);
                    if (nth == 0)
                        key = v;
                    if (nth == 1)
                        value = v;
                    nth++;
                }
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    headers.put(key, value);
                }
            }
        } catch (Throwable thrwable) {
        }
        HashMap<String, String> formData = new HashMap<>();
        try {
            JSONArray jsonArray = param.getJSONArray("formData");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject == null)
                    continue;
                Iterator<String> iterator = jsonObject.keys();
                if (iterator == null)
                    continue;
                String key = "";
                String value = "";
                int nth = 0;
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    String v = jsonObject.getString(k);
                    if (nth == 0)
                        key = v;
                    if (nth == 1)
                        value = v;
                    nth++;
                }
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    formData.put(key, value);
                }
            }
        } catch (Throwable t) {
        }
        // Stays 0 when timeout is absent or not an integer.
        int timeout = 0;
        try {
            timeout = param.getInt("timeout");
        } catch (Throwable t) {
        }
        initHttpUtils();
        // The path must exist on disk, and any file that FileUtils.isPrivateAppFile reports for
        // this activity is refused with "error param".
        if (!new File(info.path).exists()) {
            completionHandler.failed("file not exists");
            return;
        }
        if (FileUtils.isPrivateAppFile(activityResultProxy.getActivity(), new File(info.path))) {
            completionHandler.failed("error param");
            return;
        }
        // The upload field key is the file name, which was already required to be non-empty above.
        HttpRequestParams httpRequestParams = new HttpRequestParams()
                .setHttpMethod(HttpMethodEnum.POST)
                .setUrl(url)
                .setFormData(formData)
                .setHeader(headers)
                .setUploadFilePath(info.path)
                .setUploadFileName(info.name)
                .setTag(taskId)
                .setUploadFileKey(TextUtils.isEmpty(info.name)?"file":info.name)
                .setTimeout(timeout);
        // The anonymous subclass captures JSONObject as the response type; the observer path
        // builds ConvertUtil from it and the direct path builds BaseHttpResultConverter.
        TypeToken<JSONObject> typeToken = new TypeToken<JSONObject>() {
        };
        // Marked unfinished before starting, so the cancelled check reads an explicit false for
        // this task.
        uploadDownloadFinished.put(taskId, false);
        H5httpRequestErrorProcessorImpl.completionHandlerMap.put(httpRequestParams.getTag(), completionHandler);
        //执行
        if(showloadingLifecycleOwner != null){
            new Handler(Looper.getMainLooper()).post(() -> {
                httpUtils.rxUploadFile(httpRequestParams, typeToken,new ConvertUtil(typeToken.getType()), false,
                        new AbstractRxObserver<RxUploadDownloadResult<JSONObject>>(showloadingLifecycleOwner,
                                H5httpRequestErrorProcessorImpl.getInstance()) {
                    @Override
                    public void onReceiveHttpResponse(RxUploadDownloadResult<JSONObject> jsonObjectRxUploadDownloadResult) {
                        if (jsonObjectRxUploadDownloadResult == null)
                            return;
                        // Progress updates carry the progress, process and total values of the
                        // emission.
                        if (jsonObjectRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_PROGRESS) {
                            UploadFileProgressInfo info = new UploadFileProgressInfo(httpRequestParams.getTag(),
                                    jsonObjectRxUploadDownloadResult.progress, jsonObjectRxUploadDownloadResult.process,
                                    jsonObjectRxUploadDownloadResult.total);
                            completionHandler.setProgressData(info);
                        }
                        // The parsed JSONObject response is turned into a map for the page before
                        // success is reported.
                        if (jsonObjectRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_DONE) {
                            UploadFileResult result = new UploadFileResult(httpRequestParams.getTag(),
                                    JSONParseUtil.toMap(jsonObjectRxUploadDownloadResult.response));
                            completionHandler.success(result);
                            uploadDownloadFinished.put(httpRequestParams.getTag(), true);
                            H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                        }
                        // Same ordering rule as for downloads: a cancellation after DONE is
                        // ignored.
                        boolean finished = uploadDownloadFinished.get(httpRequestParams.getTag())==null?false:uploadDownloadFinished.get(httpRequestParams.getTag());
                        if (jsonObjectRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_CANCELLED  && !finished) {
                            completionHandler.failed("upload cancelled");
                            H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                        }
                    }

                    @Override
                    public void onHttpError(Throwable throwable) {
                        if (H5httpRequestErrorProcessorImpl.completionHandlerMap
                                .get(httpRequestParams.getTag()) == null)
                            return;
                        completionHandler.failed("network error");
                        H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                    }
                });
            });
        }else{
            // The direct path mirrors the observer above and also releases the stored Disposable
            // on success, cancellation and error.
            Disposable disposable = httpUtils.rxUploadFile(httpRequestParams, typeToken,
                    new BaseHttpResultConverter(typeToken.getType()),false).subscribe(jsonObjectRxUploadDownloadResult -> {
                if (jsonObjectRxUploadDownloadResult == null)
                    return;
                if (jsonObjectRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_PROGRESS) {
                    UploadFileProgressInfo progressInfo = new UploadFileProgressInfo(httpRequestParams.getTag(),
                            jsonObjectRxUploadDownloadResult.progress, jsonObjectRxUploadDownloadResult.process,
                            jsonObjectRxUploadDownloadResult.total);
                    completionHandler.setProgressData(progressInfo);
                }
                if (jsonObjectRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_DONE) {
                    UploadFileResult result = new UploadFileResult(httpRequestParams.getTag(),
                            JSONParseUtil.toMap(jsonObjectRxUploadDownloadResult.response));
                    completionHandler.success(result);
                    uploadDownloadFinished.put(httpRequestParams.getTag(), true);
                    H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                    removeDisposable(disposableMap.get(httpRequestParams.getTag()));
                }
                boolean finished = uploadDownloadFinished.get(httpRequestParams.getTag())==null?false:uploadDownloadFinished.get(httpRequestParams.getTag());
                if (jsonObjectRxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_CANCELLED&& !finished) {
                    completionHandler.failed("upload cancelled");
                    removeDisposable(disposableMap.get(httpRequestParams.getTag()));
                    H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                }
            },error -> {
                // Errors go through processException rather than the fixed "network error" text.
                H5httpRequestErrorProcessorImpl.getInstance().processException(error, completionHandler, error.getMessage());
                H5httpRequestErrorProcessorImpl.removeHandler(httpRequestParams.getTag());
                removeDisposable(disposableMap.get(httpRequestParams.getTag()));
            });
            disposableMap.put(httpRequestParams.getTag(),disposable);
            addDisposable(disposable);
        }
    }

    /**
     * Creates the shared HttpUtils once from the activity's Application, with a common timeout of
     * 60, no cache, logging on and one retry. Later calls return at once, so every request and
     * every cancel uses the same instance and its tags.
     */
    private void initHttpUtils() {
        if (httpUtils != null)
            return;
        httpUtils = HttpUtils.init(activityResultProxy.getActivity().getApplication()).commonTimeout(60)
                .setCacheMode(HttpCacheMode.NO_CACHE).showLog(true).setRetryCount(1);
        httpUtilsTag = httpUtils.getModuleTag();
    }
}
