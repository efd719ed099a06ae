/*
 * Runs a script stored in the app's assets inside a WebView's page.
 */
package com.belretra.esignsdk.h5.jsbridge;

import android.webkit.WebView;

import sdk.core.common.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeUtil {

    /**
     * 在页面中执行 assets 中的脚本
     */
    public static void webViewLoadLocalJs(WebView view, String path) {
        // A missing asset throws IOException, which is only logged, so the page runs without the
        // script.
        try (InputStream in = view.getContext().getAssets().open(path)) {
            // evaluateJavascript must be called on the UI thread; the null callback drops the
            // script's return value.
            view.evaluateJavascript(new String(FileUtils.readStream(in), StandardCharsets.UTF_8), null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
