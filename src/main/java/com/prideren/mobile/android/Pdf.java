/*
 * Opens a PDF from the url the page passes in the PDF viewer activity, answering the page before
 * the activity starts.
 */
package com.prideren.mobile.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.prideren.android.pdfviewer.PdfViewActivity;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;

import org.json.JSONObject;

/**
 * PDF
 */
public class Pdf extends JsApiInterface {
    @JavascriptInterface
    public void openDocument(JSONObject json, CompletionHandler completionHandler) {
        // A missing url key makes getString throw; the empty default then fails with param error,
        // just like an empty url.
        String url = "";
        try {
            url = json.getString("url");
        } catch (Throwable e) {

        }
        if (TextUtils.isEmpty(url)) {
            completionHandler.failed("param error");
            return;
        }
        completionHandler.success();
        Intent intent = new Intent(activityResultProxy.getActivity(), PdfViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_EXTRA_PDF_VIEW_TYPE", "pdf");
        bundle.putString("INTENT_EXTRA_PDF_VIEW_URL", url);
        intent.putExtras(bundle);
        activityResultProxy.getActivity().startActivity(intent);
    }
}
