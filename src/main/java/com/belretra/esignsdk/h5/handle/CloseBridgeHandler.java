/*
 * Bridge handler that finishes the hosting activity when the page calls it.
 */
package com.belretra.esignsdk.h5.handle;

import android.app.Activity;

import com.belretra.esignsdk.h5.jsbridge.BridgeHandler;
import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

/**
 * 页面关闭当前 H5 页
 */
public class CloseBridgeHandler implements BridgeHandler {

    private final Activity mActivity;

    public CloseBridgeHandler(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // data and function are both ignored; finishing the activity is the only effect.
        mActivity.finish();
    }
}
