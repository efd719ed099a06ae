/*
 * Opens a new H5 page when the page asks, reading the target URL from the JSON payload.
 */
package com.belretra.esignsdk.h5.handle;

import android.app.Activity;

import com.belretra.esignsdk.h5.H5Activity;
import com.belretra.esignsdk.h5.jsbridge.BridgeHandler;
import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面打开新的 H5 页：{"url": "..."}
 */
public class RouterBridgeHandler implements BridgeHandler {

    private final Activity mActivity;

    public RouterBridgeHandler(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            // getString throws when url is missing or null, so such a payload is only logged and
            // nothing opens; no reply is sent to the page.
            H5Activity.startActivity(mActivity, new JSONObject(data).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
