/*
 * Limits browser behaviour for the payment WebView: requests to open new windows are refused, and
 * before-unload prompts are answered automatically so navigation never waits on a dialog.
 */
package com.payu.threedsui.webivew;

import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class PaymentChromeClient extends WebChromeClient {

    @Override
    public boolean onCreateWindow(
            WebView webView,
            boolean isDialog,
            boolean isUserGesture,
            Message resultMsg) {
        // no new windows are opened
        return false;
    }

    @Override
    public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result) {
        // A null result is skipped; otherwise confirming it lets the pending navigation continue,
        // and returning true marks the prompt as handled here.
        if (result != null) {
            result.confirm();
        }
        // leave the page without showing the before-unload dialog
        return true;
    }
}
