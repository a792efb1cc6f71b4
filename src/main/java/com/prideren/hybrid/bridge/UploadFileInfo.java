/*
 * Value pair of a local file path and a name for an upload.
 */
package com.prideren.hybrid.bridge;

public class UploadFileInfo {
    public String path;
    public String name;

    public UploadFileInfo(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
