/*
 * Receives one string answer, from the page or from a native handler.
 */
package com.belretra.esignsdk.h5.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
