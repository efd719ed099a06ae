/*
 * WebViewClient base that keeps the hosting activity and the bridge WebView for subclasses; it
 * overrides no callbacks itself.
 */
package com.belretra.esignsdk.h5.base;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;

public class BaseWebViewClient extends WebViewClient {

    protected Activity mActivity;

    protected BridgeWebView mBridgeWebView;

    public BaseWebViewClient(Activity activity, BridgeWebView bridgeWebView) {
        this.mActivity = activity;
        this.mBridgeWebView = bridgeWebView;
    }
}
