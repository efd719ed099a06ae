/*
 * Native handler the page calls by name; its answer goes back through function.
 */
package com.belretra.esignsdk.h5.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
