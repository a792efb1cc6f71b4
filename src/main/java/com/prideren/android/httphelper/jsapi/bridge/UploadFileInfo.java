/*
 * Pairs a local file path with a name, describing one file for an upload.
 */
package com.prideren.android.httphelper.jsapi.bridge;

/**
 * @description: 上传文件
 */
public class UploadFileInfo {
    public String path;
    public String name;

    public UploadFileInfo(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
