/*
 * Parses a page notification as JSON and routes it by its type field to one of three
 * OnNotification callbacks. The data field is passed on as a string. Unknown types are ignored,
 * and malformed JSON is only logged. The activity argument is not kept.
 */
package com.belretra.esignsdk.h5.handle;

import android.app.Activity;

import com.belretra.esignsdk.h5.jsbridge.BridgeHandler;
import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面通知：{"type":"record","data":...} 录制视频，{"type":"back"} 关闭，{"type":"result","data":...} 业务结果
 */
public class NotificationBridgeHandler implements BridgeHandler {

    private final OnNotification mOnNotification;

    public NotificationBridgeHandler(Activity activity, OnNotification onNotification) {
        this.mOnNotification = onNotification;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(data);
            // optString gives "" for a missing type, which falls through to default and does
            // nothing.
            switch (json.optString("type")) {
                case "record":
                    // optString turns a missing data into "" and a nested object into its JSON
                    // text, e.g. {"a":1}.
                    mOnNotification.record(json.optString("data"));
                    break;
                case "back":
                    mOnNotification.backToFinish();
                    break;
                case "result":
                    mOnNotification.businessResult(json.optString("data"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // function is never called, on success or failure, so the page gets no reply.
            e.printStackTrace();
        }
    }

    public interface OnNotification {

        void record(String actionList);

        void backToFinish();

        void businessResult(String result);
    }
}
