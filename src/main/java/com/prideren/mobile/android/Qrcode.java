/*
 * Scans a QR code or barcode for the page: scanQrCode asks for camera and storage permission,
 * opens the capture activity with options from the page, and the result returns through
 * onActivityResult. The handler, this object and the request code are stored on this instance and
 * on activityResultProxy before the permission request, so the later result can reach the saved
 * handler.
 */
package com.prideren.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.qrcode.activity.CommonCaptureActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描
 */
public class Qrcode extends JsApiInterface {
    /**
     * 扫描二维码/条码回传
     */
    public static final int REQUEST_CODE_SCAN_QR_CODE = 10004;

    @JavascriptInterface
    public void scanQrCode(final JSONObject param, final CompletionHandler completionHandler) {
        // Kept for processScanQrCodeResult, which runs in a later callback; a new scan replaces
        // the handler of an earlier one.
        handler = completionHandler;
        activityResultProxy.setJsApiInterface(this);
        activityResultProxy.setJsRequestCode(REQUEST_CODE_SCAN_QR_CODE);
        XXPermissions.with(activityResultProxy.getActivity())
                .permission("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")
                .request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        // The scanner opens only when every requested permission was granted.
                        if (!all) {
                            return;
                        }
                        Intent intent = new Intent(activityResultProxy.getActivity(), CommonCaptureActivity.class);
                        Bundle bundle = new Bundle();
                        // Defaults for options the page omits: no manual input, empty hints and a
                        // fixed Chinese title.
                        int manualInput = 0;
                        String scanHint = "";
                        String title = "扫描二维码/条码";
                        String inputHint = "";
                        try {
                            if (param.has("manualInput")) {
                                manualInput = param.getInt("manualInput");
                            }
                            if (param.has("title")) {
                                title = param.getString("title");
                            }
                            if (param.has("scanHint")) {
                                scanHint = param.getString("scanHint");
                            }
                            if (param.has("inputHint")) {
                                inputHint = param.getString("inputHint");
                            }
                        } catch (Exception e) {
                            // A JSONException while reading any option sets manualInput to -1,
                            // e.g. for manualInput "abc", so the check below fails the call with
                            // error param.
                            if (e instanceof JSONException) {
                                manualInput = -1;
                            }
                        }
                        // manualInput must be 0 or 1; e.g. 2 fails here before the scanner opens.
                        if (manualInput != 0 && manualInput != 1) {
                            completionHandler.failed("error param");
                            return;
                        }
                        bundle.putInt("manual_input", manualInput);
                        bundle.putString("scan_hint_extra", scanHint);
                        bundle.putString("title_extra", title);
                        bundle.putString("input_hint_extra", inputHint);
                        intent.putExtras(bundle);
                        // The proxy starts the scanner with this object as receiver, so the result
                        // comes back to onActivityResult below.
                        activityResultProxy.startActivityForResult(Qrcode.this, intent, REQUEST_CODE_SCAN_QR_CODE);
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }

                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SCAN_QR_CODE) {
            processScanQrCodeResult(resultCode, data);
        }
    }

    private void processScanQrCodeResult(int resultCode, Intent data) {
        // OK with extras answers with the "result" string, which is null if that key is absent; OK
        // without extras and a cancel both fail with code 1.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                handler.failed(1);
                return;
            }
            String result = bundle.getString("result");
            handler.success(result);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            handler.failed(1);
        }
    }
}
