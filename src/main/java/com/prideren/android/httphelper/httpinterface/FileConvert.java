package com.prideren.android.httphelper.httpinterface;

import java.io.File;
import java.io.InputStream;

/**
 * 下载文件的转换
 */

public abstract class FileConvert {

    /**
     * 子类可以在方法中实现文件的重命名和改变保存目录等功能
     */
    protected String folder;
    /**
     * Like folder, this is left for subclasses; this class never reads or writes it.
     */
    protected String fileName;
    /**
     * 下载进度监听
     */
    protected FileDownloadProgressListener fileDownloadProgressListener;

    /**
     * 将输入流保存为文件
     *
     * @param inputStream   输入流
     * @param contentLength content-length文件总长度
     * @return 保存后的文件
     * @throws Exception
     */
    public abstract File convert(InputStream inputStream, long contentLength) throws Exception;

}
