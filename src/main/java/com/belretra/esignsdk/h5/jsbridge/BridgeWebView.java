/*
 * Keeps two string-keyed tables: handlers registered by name for calls from the page, and
 * callbacks waiting for answers from the page, keyed by generated ids. Calls arriving from the
 * page are posted to the main looper before either table is touched. The maps are therefore used
 * only on the main thread, as long as registerHandler and callHandler are called there too.
 */
package com.belretra.esignsdk.h5.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Page to native: the page script (assets/EsignWebViewJavascriptBridge.js) calls
 * EsignNativeBridge.send(handlerName, data, callbackId); the handler's answer goes back through
 * EsignWebViewJavascriptBridge._handleResponse. Native to page: callHandler evaluates
 * EsignWebViewJavascriptBridge._handleMessageFromNative, and the page answers through
 * EsignNativeBridge.response(callbackId, data). Handlers and callbacks run on the main thread.
 */
public class BridgeWebView extends WebView {

    public static final String NATIVE_NAME = "EsignNativeBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * An entry leaves this map only when the page answers, so an id the page never answers stays
     * here.
     */
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counter behind callback ids; it is pre-incremented, so the first call gets native_1, then
     * native_2, and so on.
     */
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Exposes NativeBridge to page scripts as window.EsignNativeBridge; only its
        // @JavascriptInterface methods can be called from the page.
        addJavascriptInterface(new NativeBridge(), NATIVE_NAME);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        // Registering the same name again replaces the earlier handler.
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "native_" + (++uniqueId);
        // Stored before the script is evaluated, so the callback is already in place when the page
        // answers.
        callbacks.put(callbackId, callBack);
        // JSONObject.quote escapes quotes and backslashes, so any text still forms a valid JS
        // object literal; data travels as a JSON string and is not parsed.
        String message = "{\"handlerName\":" + JSONObject.quote(handlerName)
                + ",\"data\":" + JSONObject.quote(data)
                + ",\"callbackId\":" + JSONObject.quote(callbackId) + "}";
        evaluateJavascript("window.EsignWebViewJavascriptBridge._handleMessageFromNative(" + message + ")", null);
    }

    public class NativeBridge {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            // JavascriptInterface methods run on a background thread, so the lookup and the
            // handler are moved to the main looper.
            mainHandler.post(() -> {
                BridgeHandler handler = handlers.get(handlerName);
                if (handler == null) {
                    // Unknown handler names are dropped without answering, so the page's callback
                    // is never called.
                    return;
                }
                handler.handler(data, response -> {
                    // A null or empty callbackId means the page expects no answer.
                    if (callbackId != null && !callbackId.isEmpty()) {
                        evaluateJavascript("window.EsignWebViewJavascriptBridge._handleResponse("
                                + JSONObject.quote(callbackId) + "," + JSONObject.quote(response) + ")", null);
                    }
                });
            });
        }

        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            mainHandler.post(() -> {
                // remove makes each callback fire at most once; a second answer with the same id
                // finds nothing.
                CallBackFunction callBack = callbacks.remove(callbackId);
                if (callBack != null) {
                    callBack.onCallBack(data);
                }
            });
        }
    }
}
