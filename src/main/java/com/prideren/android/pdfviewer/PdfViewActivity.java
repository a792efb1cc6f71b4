/*
 * Shows a PDF from a URL inside this screen, first downloading it into the app cache unless an
 * earlier instance left a file name behind. Once permissions are granted, the intent's URL and
 * type are checked. Then either the cached file or a fresh download goes to showPdfFile, which
 * builds the PDFView and consumes the saved state. onSaveInstanceState stores the page and file
 * name in the pdf_viewer preferences, so a recreated screen reopens the same file at the same page
 * without downloading again. onDestroy drops that state when the screen is really closing, and
 * whenever no file name remains it deletes the cached file and removes the HTTP module created for
 * the download.
 */
package com.prideren.android.pdfviewer;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.Constants;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.lzy.okgo.OkGo;
import com.prideren.android.httphelper.HttpUtils;
import com.prideren.android.httphelper.constant.HttpCacheMode;
import com.prideren.android.httphelper.constant.HttpMethodEnum;
import com.prideren.android.httphelper.httpinterface.HttpRequestParams;
import com.prideren.android.httphelper.httpinterface.rx.RxUploadDownloadResult;
import com.prideren.android.utils.SPUtils;
import com.prideren.android.utils.ToastUtils;
import com.prideren.android.utils.YtuserAgentUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * @description: pdfviewActivity
 */
public class PdfViewActivity extends AppCompatActivity {
    /**
     * Intent extra keys; the screen proceeds only when the URL is non-empty and the type equals
     * "pdf".
     */
    public static final String INTENT_EXTRA_PDF_VIEW_TYPE = "INTENT_EXTRA_PDF_VIEW_TYPE";
    public static final String INTENT_EXTRA_PDF_VIEW_SIZE = "INTENT_EXTRA_PDF_VIEW_SIZE";
    public static final String INTENT_EXTRA_PDF_VIEW_URL = "INTENT_EXTRA_PDF_VIEW_URL";
    public static final String FILE_NAME = "FILE_NAME";
    /**
     * Preference keys that carry state from one instance to the next; showPdfFile clears
     * LAST_PAGE, LAST_POSITION and FILE_NAME after reading them.
     */
    public static final String LAST_PAGE = "LAST_PAGE";
    public static final String LAST_ORIENTATION = "LAST_ORIENTATION";
    public static final String LAST_POSITION = "LAST_POSITION";

    /**
     * Zero-based page index, updated on each page change and used as the default page when a file
     * loads.
     */
    private int currentPage;
    /**
     * Name of the PDF inside getCacheDir(); deleteFile and the saved FILE_NAME both resolve
     * against it.
     */
    private String fileName;
    private Toast toast;
    private SPUtils spUtils;
    private PDFView pdfView;
    private TextView toastTextView;
    /**
     * Static, so the module tag outlives the instance that started the download and a later
     * instance's onDestroy can still remove the module.
     */
    private static HttpUtils httpUtils;
    private static String httpModuleTag;

    View progressBar;
    DonutProgress circleProgress;
    FrameLayout pdfViewContainer;
    ImageButton closePdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pdf);
        spUtils = SPUtils.getInstance("pdf_viewer");
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET };
        XXPermissions.with(this).permission(permissions).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                init();
            }

            @Override
            public void noPermission(List<String> denied, boolean quick) {
                closeActivity();
            }
        });
    }

    protected void init() {
        pdfViewContainer = findViewById(R.id.pdfViewContainer);
        circleProgress = findViewById(R.id.circleProgress);
        closePdf = findViewById(R.id.closePdf);
        progressBar = findViewById(R.id.pdfProgressContainer);
        afterViews();
    }

    /**
     * A missing intent, an empty URL or a type other than "pdf" closes the screen instead of
     * showing anything.
     */
    void afterViews() {
        closePdf.setOnClickListener((v) -> {
            closeActivity();
        });
        if (getIntent() == null) {
            closeActivity();
        } else {
            String url = getIntent().getStringExtra(INTENT_EXTRA_PDF_VIEW_URL);
            String type = getIntent().getStringExtra(INTENT_EXTRA_PDF_VIEW_TYPE);
            getIntent().getStringExtra(INTENT_EXTRA_PDF_VIEW_SIZE);
            if (TextUtils.isEmpty(url)) {
                closeActivity();
            } else if ("pdf".equals(type)) {
                justShowPdf(url);
            } else {
                closeActivity();
            }
        }
    }

    private void justShowPdf(String url) {
        currentPage = spUtils.getInt(LAST_PAGE);
        Log.d("PdfViewActivity", "currentPage: " + currentPage);
        // A negative stored page is clamped to 0, so the viewer opens on the first page.
        if (currentPage < 0) {
            currentPage = 0;
        }
        fileName = spUtils.getString(FILE_NAME);
        // An empty name means no earlier instance left a shown file, so the PDF is downloaded;
        // otherwise the cached copy opens directly at the saved page.
        if (TextUtils.isEmpty(fileName)) {
            downloadAndOpenPdf(url);
        } else {
            String openPdfFilePath = getCacheDir() + File.separator + fileName;
            showPdfFile(openPdfFilePath);
        }
    }

    public void closeActivity() {
        // Posted to the UI thread because it is also called from permission and download
        // callbacks; the slide-down animation replaces the default exit transition.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_down);
            }
        });
    }

    private void downloadAndOpenPdf(String url) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The yyyyMMddHHmmss pattern gives 14 digits plus .pdf, so each download gets a name
        // unique to the second.
        fileName = dateFormat.format(new Date()) + ".pdf";
        String ytUserAgent = YtuserAgentUtils.getYtUserAgent(getApplication());
        // Creates a dedicated HTTP module with no caching and three retries; its tag is kept so
        // onDestroy can remove it.
        httpUtils = HttpUtils.init(getApplication()).commonTimeout(60).setCacheMode(HttpCacheMode.NO_CACHE).showLog(true).setCacheTime(10000L).setRetryCount(3);
        httpModuleTag = httpUtils.getModuleTag();
        // Saved in the same cache directory that justShowPdf and deleteFile resolve names against.
        String savePath = getCacheDir().getPath() + "/" + fileName;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("yt-user-agent", ytUserAgent);
        HttpRequestParams httpRequestParams =
            new HttpRequestParams().setHttpMethod(HttpMethodEnum.GET).setUrl(url).setHeader(headers).setFileDownloadPath(savePath).setTimeout(80);
        HttpUtils.getInstance(httpModuleTag).rxDownload(httpRequestParams).subscribe(rxUploadDownloadResult -> {
            if (rxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_DONE) { // complete
                File file = rxUploadDownloadResult.response;
                try {
                    // Takes the name of the file actually returned, so deletion and the saved
                    // state point at it.
                    fileName = file.getName();
                    openPdf(file);
                } catch (Exception e) {
                    ToastUtils.showShort(getString(R.string.download_pdf_failed));
                    deleteFile();
                    closeActivity();
                    return;
                }
            }
            if (rxUploadDownloadResult.status == RxUploadDownloadResult.STATUS_PROGRESS) { // progress
                // The ring fill and its centre text both show the same progress value.
                circleProgress.setProgress(rxUploadDownloadResult.progress);
                circleProgress.setDonut_progress(String.valueOf(rxUploadDownloadResult.progress));
            }
        }, e -> {
            // A message containing "cancel" counts as a deliberate cancellation and ends quietly;
            // any other failure shows a toast, removes the partial file and closes the screen.
            String exceptionMessage = e.getMessage();
            if (!TextUtils.isEmpty(exceptionMessage)) {
                // 取消接口状态
                if (exceptionMessage.contains("cancel")) return;
            }
            ToastUtils.showShort(getString(R.string.download_pdf_failed));
            deleteFile();
            closeActivity();
        }, () -> {
        });
    }

    private void deleteFile() {
        // Any error is swallowed, so cleanup on failure or teardown paths never interrupts the
        // caller.
        try {
            File cacheFilePath;
            cacheFilePath = getCacheDir();
            File cacheFile = new File(cacheFilePath, fileName);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Throwable tr) {

        }
    }

    private void openPdf(File file) {
        showPdfFile(file.getAbsolutePath());
    }

    private void showPdfFile(String path) {
        try {
            progressBar.setVisibility(View.GONE);
            pdfViewContainer.removeAllViews();
            // Sets the library-wide thumbnail ratio to 1 before loading, which affects every
            // PDFView in the process.
            Constants.THUMBNAIL_RATIO = 1f;
            // The view is created once per instance and re-added to the emptied container on each
            // call.
            if (pdfView == null) {
                pdfView = new PDFView(this, null);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            pdfView.setLayoutParams(lp);
            // Opens at currentPage, which after recreation is the restored page; pages scroll
            // vertically and double-tap zoom is on.
            pdfView.fromFile(new File(path)).swipeHorizontal(false).enableDoubletap(true).defaultPage(currentPage).onPageChange(new OnPageChangeListener() {
                @Override
                public void onPageChanged(int page, int pageCount) {
                    currentPage = page;
                    try {
                        // The toast and its text view are built once, then reused for every later
                        // page change.
                        if (toast == null || toastTextView == null) {
                            View layout = View.inflate(PdfViewActivity.this, R.layout.view_custoast, null);
                            toast = new Toast(PdfViewActivity.this);
                            toast.setView(layout);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.LEFT, 10, 10);
                            toastTextView = layout.findViewById(R.id.TextViewInfo);
                        }
                        // Pages are zero-based, so index 0 of a 12-page file reads "1 / 12".
                        toastTextView.setText(currentPage + 1 + " / " + pdfView.getPageCount());
                        toast.show();
                    } catch (Exception e) {

                    }
                }
            }).onError(new OnErrorListener() {
                @Override
                public void onError(Throwable t) {
                    t.printStackTrace();
                    // A load error only shows a toast; the screen stays open.
                    ToastUtils.showShort(getString(R.string.open_pdf_failed));
                }
            }).enableAnnotationRendering(true).spacing(16).load();
            pdfViewContainer.addView(pdfView);
        } catch (Exception e) {
            // Any failure while building or attaching the view deletes the file and closes the
            // screen.
            deleteFile();
            closeActivity();
        } finally {
            // Runs on success and failure alike, so the saved state serves a single open; the next
            // save writes it again.
            spUtils.remove(LAST_PAGE, true);
            spUtils.remove(LAST_POSITION, true);
            spUtils.remove(FILE_NAME, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state goes to preferences, not outState; justShowPdf reads it back from there.
        spUtils.put(LAST_PAGE, currentPage, true);
        // Only a file that is shown, so a download still under way is not taken for a whole file.
        spUtils.put(FILE_NAME, pdfView == null ? "" : fileName, true);
        spUtils.put(LAST_ORIENTATION, getResources().getConfiguration().orientation, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels OkGo requests tagged with this activity; the download error handler ignores an
        // error whose message contains "cancel".
        OkGo.getInstance().cancelTag(this);
        if (pdfView != null) {
            pdfView.destroyDrawingCache();
            pdfView.recycle();
        }
        try {
            // A screen that is closed, not recreated, drops the state onSaveInstanceState stored.
            if (isFinishing()) {
                spUtils.remove(LAST_PAGE, true);
                spUtils.remove(FILE_NAME, true);
            }
            // No stored name means no later instance will reopen the cache file, so it is deleted
            // and the download module removed; a rotation with a shown PDF keeps both.
            if (TextUtils.isEmpty(spUtils.getString(FILE_NAME))) {
                deleteFile();
                if (httpModuleTag != null) {
                    HttpUtils.removeHtttpUtils(httpModuleTag);
                    httpModuleTag = null;
                }
            }
        } catch (Throwable tr) {

        }
    }
}
