/*
 * Serializable holder for a captured file's path, name, type, size, creation time and pixel
 * dimensions, kept in public fields that callers set and read directly.
 */
package com.prideren.cameraview.model;

import java.io.Serializable;

/**
 * 文件信息
 */
public class PictureInfo implements Serializable {

    private static final long serialVersionUID = -936346667464137363L;
    /**
     * 文件绝对路径
     */
    public String path;
    /**
     * 文件名
     */
    public String name;
    /**
     *　文件类型
     */
    public String type;
    /**
     *　文件大小
     */
    public long size;
    /**
     *　文件创建时间
     */
    public long createDate;
    /**
     *　文件宽度,图片拍摄时使用
     */
    public int width;
    /**
     *　文件高度,图片拍摄时使用
     */
    public int height;

}
