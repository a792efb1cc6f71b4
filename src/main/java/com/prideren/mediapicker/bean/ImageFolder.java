/*
 * Holds one media folder's name, path, cover item and item list; two folders are equal when path
 * and name both match, ignoring case.
 */
package com.prideren.mediapicker.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 文件夹数据集类
 *
 */
public class ImageFolder implements Serializable {

    public String name; //当前文件夹的名字
    public String path; //当前文件夹的路径
    public ImageItem cover; //当前文件夹需要要显示的缩略图文件
    public ArrayList<ImageItem> images; //当前文件夹下所有图片的集合

    @Override
    public boolean equals(Object o) {
        try {
            // An argument that is not an ImageFolder makes this cast throw, and the catch falls
            // back to Object identity comparison.
            ImageFolder other = (ImageFolder) o;
            return path.equalsIgnoreCase(other.path) && name.equalsIgnoreCase(other.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return super.equals(o);
        }
    }
}
