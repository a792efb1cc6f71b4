/*
 * Holds one request's settings in public fields that HttpUtils reads directly. Each setter
 * replaces the value, maps included, and returns this for chaining. The defaults are GET, empty
 * header, query and form maps, and no body or upload.
 */
package com.prideren.android.httphelper.httpinterface;

import com.prideren.android.httphelper.constant.HttpMethodEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * What one request sends; every setter returns this params object.
 */
public class HttpRequestParams {

    public HttpMethodEnum httpMethod = HttpMethodEnum.GET;
    public String url;
    /**
     * Also supplies the Content-Type of a text body. A null map is allowed, since HttpUtils checks
     * for null.
     */
    public Map<String, String> header = new HashMap<>();
    /**
     * Set on the OkGo request and used by HttpUtils.cancel and in tagged errors.
     */
    public String tag = "";
    /**
     * Sent only for POST, and only when there is neither an upload path nor form data.
     */
    public String requestBody;
    /**
     * Seconds; 0 takes the module's timeout.
     */
    public int timeout;
    public Map<String, String> urlParams = new HashMap<>();
    /**
     * The full path of the file a download is saved to.
     */
    public String fileDownloadPath;
    /**
     * When non-empty this makes a form body; with an upload path its entries become multipart
     * fields instead.
     */
    public Map<String, String> formData = new HashMap<>();
    /**
     * When non-empty the request becomes a multipart upload.
     */
    public String uploadFilePath;
    public String uploadFileName;
    /**
     * The multipart part name of the uploaded file.
     */
    public String uploadFileKey;

    public HttpRequestParams setHttpMethod(HttpMethodEnum httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public HttpRequestParams setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestParams setHeader(Map<String, String> header) {
        this.header = header;
        return this;
    }

    public HttpRequestParams setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public HttpRequestParams setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public HttpRequestParams setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpRequestParams setUrlParams(Map<String, String> urlParams) {
        this.urlParams = urlParams;
        return this;
    }

    public HttpRequestParams setFileDownloadPath(String fileDownloadPath) {
        this.fileDownloadPath = fileDownloadPath;
        return this;
    }

    public HttpRequestParams setFormData(Map<String, String> formData) {
        this.formData = formData;
        return this;
    }

    public HttpRequestParams setUploadFilePath(String uploadFilePath) {
        this.uploadFilePath = uploadFilePath;
        return this;
    }

    public HttpRequestParams setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
        return this;
    }

    public HttpRequestParams setUploadFileKey(String uploadFileKey) {
        this.uploadFileKey = uploadFileKey;
        return this;
    }
}
