package com.prideren.android.httphelper.httpinterface.rx;

/**
 * One step of an upload or download.
 */
public class RxUploadDownloadResult<T> {

    public static final int STATUS_PROGRESS = 0;
    public static final int STATUS_DONE = 1;
    public static final int STATUS_CANCELLED = 2;

    /**
     * 0 in progress, 1 done, 2 cancelled.
     */
    public int status;
    /**
     * Percent, 0 to 100.
     */
    public int progress;
    /**
     * Bytes done.
     */
    public long process;
    /**
     * All bytes, or -1 when unknown.
     */
    public long total;
    /**
     * The saved file or the converted answer, when done.
     */
    public T response;

    public RxUploadDownloadResult(int status, long process, long total, T response) {
        this.status = status;
        this.process = process;
        this.total = total;
        this.progress = status == STATUS_DONE ? 100 : total > 0 ? (int) (process * 100 / total) : 0;
        this.response = response;
    }
}
