/*
 * Keeps one shared helper that sends a WebView's file requests to other activities and passes the
 * chosen Uri back to the page. A chooser call stores the page's callback and starts a GET_CONTENT
 * picker. The host activity then forwards its onActivityResult to handleActivityResult, which
 * answers whichever callbacks are stored and clears them. The newer array callback and the older
 * single-Uri callback share request code 1, so one result answers both if both are pending.
 */
package app.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Answers the page's file inputs: the system picker, or video capture, both under request code 1.
 */
public class WebViewHelper {

    /**
     * Used by both the picker and the capture intent, so handleActivityResult cannot tell them
     * apart; both yield data.getData().
     */
    public static final int REQUEST_CODE = 1;

    private static WebViewHelper instance;

    private WebView webView;
    private Context context;
    /**
     * The array-based chooser's pending callback; it is null again once answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMsg;

    public static WebViewHelper getInstance() {
        if (instance == null) {
            synchronized (WebViewHelper.class) {
                if (instance == null) {
                    instance = new WebViewHelper();
                }
            }
        }
        return instance;
    }

    public void attachWebView(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * Opens the picker and returns true unless the input asks for capture.
     */
    public boolean showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, Activity activity,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
        // Capture inputs return false before any callback is stored, so nothing pending changes.
        if (fileChooserParams != null && fileChooserParams.isCaptureEnabled()) {
            return false;
        }
        String[] acceptTypes = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
        sendFilePathCallback(filePathCallback);
        activity.startActivityForResult(pickIntent(acceptTypes == null || acceptTypes.length == 0 ? null : acceptTypes[0]), REQUEST_CODE);
        return true;
    }

    public boolean showOldFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, Activity activity) {
        sendUploadMsg(uploadMsg);
        activity.startActivityForResult(pickIntent(acceptType), REQUEST_CODE);
        return true;
    }

    private Intent pickIntent(String acceptType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        return intent;
    }

    public void sendFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public void sendUploadMsg(ValueCallback<Uri> uploadMsg) {
        this.uploadMsg = uploadMsg;
    }

    public void startCapture(Activity activity) {
        // No callback is stored here; the video reaches the page only through a callback stored
        // earlier with sendFilePathCallback or sendUploadMsg.
        activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CODE);
    }

    /**
     * Answers the kept callback with the picked or captured Uri, null when cancelled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // Cancel, failure or a missing Intent all give null, and the array callback then receives
        // null rather than an empty array.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            // Cleared after answering, so a later result cannot call the same callback twice.
            filePathCallback = null;
        }
        if (uploadMsg != null) {
            uploadMsg.onReceiveValue(uri);
            uploadMsg = null;
        }
        // true tells the caller this request code was consumed, even when no callback was pending.
        return true;
    }
}
