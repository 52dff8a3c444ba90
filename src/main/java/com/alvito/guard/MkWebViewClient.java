/*
 * WebViewClient for the Capacitor bridge that passes each navigation and page start through
 * MkGuardPlugin before the bridge's own handling, and drops HTTP error callbacks.
 */
package com.alvito.guard;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Gezinmeleri ve sayfa başlangıçlarını bekçiden geçiren WebViewClient.
 */
class MkWebViewClient extends BridgeWebViewClient {

    private final MkGuardPlugin guard;

    MkWebViewClient(Bridge bridge, MkGuardPlugin guard) {
        super(bridge);
        this.guard = guard;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null result from gate leaves the decision to the bridge; a non-null value is returned
        // as is, and true stops the WebView from loading the URL.
        Boolean denied = guard.gate(request.getUrl(), request.isForMainFrame(), request.hasGesture());
        if (denied != null) return denied;
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // pageStarted false dönerse başlangıç üst sınıfa iletilmez.
        if (guard.pageStarted(view, url)) {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Bilerek boş: HTTP hataları üst sınıfa iletilmez.
    }
}
