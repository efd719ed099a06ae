(function () {
    if (window.EsignWebViewJavascriptBridge) {
        return;
    }
    var callbacks = {};
    var handlers = {};
    var uniqueId = 1;

    function toText(data) {
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    // page -> native: EsignNativeBridge is added by BridgeWebView
    function callHandler(handlerName, data, responseCallback) {
        var callbackId = '';
        if (responseCallback) {
            callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            callbacks[callbackId] = responseCallback;
        }
        EsignNativeBridge.send(handlerName, toText(data), callbackId);
    }

    function registerHandler(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    function _handleResponse(callbackId, data) {
        var callback = callbacks[callbackId];
        if (callback) {
            delete callbacks[callbackId];
            callback(data);
        }
    }

    // native -> page
    function _handleMessageFromNative(message) {
        var handler = handlers[message.handlerName];
        if (handler) {
            handler(message.data, function (responseData) {
                EsignNativeBridge.response(message.callbackId, toText(responseData));
            });
        }
    }

    window.EsignWebViewJavascriptBridge = {
        callHandler: callHandler,
        registerHandler: registerHandler,
        _handleResponse: _handleResponse,
        _handleMessageFromNative: _handleMessageFromNative
    };
    document.dispatchEvent(new Event('EsignWebViewJavascriptBridgeReady'));
})();
