/*
 * Robolectric tests of H5Activity, the web screen that loads its page only after EsignSdk reports
 * a passed licence check. Each test builds the activity from an intent, finds its BridgeWebView
 * and, through openBehindCheck, calls notifySuccess so the page loads. The shadow WebView exposes
 * the clients the activity installed, and the tests call them directly to simulate navigation,
 * titles, file choosers and page permission requests. Activities started for results are read back
 * from the shadow activity and answered with receiveResult or onRequestPermissionsResult. The
 * EsignSdk singleton is reset first because title settings and licence state live in it.
 */
package com.belretra.esignsdk.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belretra.esignsdk.EsignSdk;
import com.belretra.esignsdk.R;
import com.belretra.esignsdk.data.AuthEvent;
import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;
import com.belretra.esignsdk.h5.view.CustomDialog;
import com.belretra.esignsdk.video.PreviewActivity;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {

    private H5Activity activity;
    private BridgeWebView web;
    /**
     * Set by onAuth while the test is registered on the default EventBus; holds the result of the
     * last AuthEvent.
     */
    private String authResult;

    @Before
    public void setUp() {
        EsignSdk.sharedInstance = null;
    }

    /**
     * Builds and starts the activity through setup, then returns the WebView's shadow so tests can
     * read loaded URLs, scripts and installed clients.
     */
    private ShadowWebView open(Intent intent) {
        activity = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        web = activity.findViewById(R.id.webview);
        return shadowOf(web);
    }

    /**
     * Reports licence success after opening; without it the page is not loaded, as the first test
     * shows with the WebView hidden and no URL loaded.
     */
    private ShadowWebView openBehindCheck(String url) {
        ShadowWebView shadow = open(new Intent().putExtra("url", url));
        EsignSdk.getInstance().notifySuccess();
        return shadow;
    }

    private void grant(String... permissions) {
        // Granted at application level so the activity's own permission checks see them as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void click(View view) {
        view.performClick();
        // Runs work posted to the main looper by the click, such as dialog handling, before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps what the screen asks of the remote WebView inspector. */
    @Implements(WebView.class)
    public static class InspectorShadow extends ShadowWebView {
        /**
         * Boxed so null means the activity never called setWebContentsDebuggingEnabled; static
         * because the shadowed method is static.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Subscribe
    public void onAuth(AuthEvent event) {
        authResult = event.getResult();
    }

    @Test
    @Config(shadows = InspectorShadow.class)
    public void settingsShapeTheTitleBarAndLicenceFailureShows() {
        EsignSdk sdk = EsignSdk.getInstance();
        sdk.setTitle("签署");
        sdk.setTitleHeight(60);
        sdk.setTitleSize(20);
        sdk.setTitleTextColor(android.R.color.holo_red_dark);
        open(new Intent().putExtra("url", "https://example.com/"));
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("签署", title.getText().toString());
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals(activity.getColor(android.R.color.holo_red_dark), title.getCurrentTextColor());
        assertEquals(60, activity.findViewById(R.id.rl_title).getLayoutParams().height);
        assertTrue(((TextView) activity.findViewById(R.id.tv_exception)).getText().toString().endsWith("错误码：1001"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_exception).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(Boolean.FALSE, InspectorShadow.debugging);
    }

    @Test
    public void behindTheCheckThePageLoads() {
        // A plain https URL in the "url" extra is loaded as given and the WebView is shown.
        assertEquals("https://example.com/a", openBehindCheck("https://example.com/a").getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        // In the deep-link form the URL-encoded realnameUrl query parameter is decoded, so
        // %3A%2F%2F becomes "://", and that page is loaded.
        ShadowWebView shadow = open(new Intent().setData(Uri.parse("esign://facesdk?realnameUrl=https%3A%2F%2Fexample.com%2Fr")));
        EsignSdk.getInstance().notifySuccess();
        assertEquals("https://example.com/r", shadow.getLastLoadedUrl());

        // A start URL with a non-web scheme is not loaded in the WebView but handed on as an
        // ACTION_VIEW intent with the same data string.
        openBehindCheck("alipays://platformapi/startapp?appId=1");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("alipays://platformapi/startapp?appId=1", outside.getDataString());
    }

    @Test
    public void navigationRules() {
        ShadowWebView shadow = openBehindCheck("https://example.com/a");
        WebViewClient client = shadow.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/b"));
        assertEquals("http://example.com/b", shadow.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "esign://facesdk/done"));
        assertTrue(client.shouldOverrideUrlLoading(web, "jsbridge://message"));
        assertEquals("http://example.com/b", shadow.getLastLoadedUrl());

        // Reached by navigation inside the page, the same kind of non-web scheme shows a
        // CustomDialog instead of starting another app.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        boolean[] proceeded = {false};
        // The SSL error is expected to raise an AlertDialog; pressing its positive button makes
        // the activity call proceed on the handler.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://example.com/"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(proceeded[0]);
    }

    @Test
    public void titleBackCloseAndBridgeScript() {
        ShadowWebView shadow = openBehindCheck("https://example.com/a");
        WebChromeClient chrome = shadow.getWebChromeClient();
        // The page title received by the chrome client replaces the text in the title bar.
        chrome.onReceivedTitle(web, "页面标题");
        assertEquals("页面标题", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Progress 100 is expected to inject the bridge script that defines
        // window.EsignWebViewJavascriptBridge.
        chrome.onProgressChanged(web, 100);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.EsignWebViewJavascriptBridge = {"));

        // With history available, the back button and the back key each go back in the page (two
        // goBack calls) instead of finishing.
        shadow.setCanGoBack(true);
        activity.findViewById(R.id.back).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The close button finishes the activity even though the page can still go back.
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageCallsNativeHandlersAndGetsTheRecordFile() throws Exception {
        ShadowWebView shadow = openBehindCheck("https://example.com/a");
        // The object the page calls as native code; send takes a handler name, a JSON data string
        // and a callback id.
        BridgeWebView.NativeBridge page = (BridgeWebView.NativeBridge) shadow.getJavascriptInterface(BridgeWebView.NATIVE_NAME);
        // Registered so onAuth receives the AuthEvent posted for the "result" notification;
        // unregistered right after idling.
        EventBus.getDefault().register(this);
        page.send("router", "{\"url\":\"https://example.com/next\"}", "");
        page.send("notification", "{\"type\":\"result\",\"data\":\"ok\"}", "");
        page.send("notification", "{\"type\":\"record\",\"data\":\"[\\\"blink\\\"]\"}", "");
        // The handlers' work is posted to the main looper, so it is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        assertEquals("ok", authResult);
        // The "record" notification starts PreviewActivity with request code 18, passing the
        // decoded action list as the "actionList" extra.
        ShadowActivity.IntentForResult record = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18, record.requestCode);
        assertEquals(PreviewActivity.class.getName(), record.intent.getComponent().getClassName());
        assertEquals("[\"blink\"]", record.intent.getStringExtra("actionList"));
        // The "router" handler starts the H5 screen again with request code 17 and the new URL, as
        // startH5Activity does.
        ShadowActivity.IntentForResult router = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(17, router.requestCode);
        assertEquals("https://example.com/next", router.intent.getStringExtra("url"));

        File video = new File(activity.getFilesDir(), "v.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4});
        // Answering the preview with a file path makes the activity read the file, send it to the
        // page as a data URL and delete it; bytes 1, 2, 3, 4 Base64-encode to "AQIDBA==".
        shadowOf(activity).receiveResult(record.intent, Activity.RESULT_OK, new Intent().putExtra("fileName", video.getPath()));
        String js = shadow.getLastEvaluatedJavascript();
        // The evaluated script wraps one JSON message in a call; the text between the first '('
        // and the last ')' is that message, and its data field is itself a JSON string.
        JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("getRecordFile", message.getString("handlerName"));
        assertEquals("data:video/mp4;base64,AQIDBA==", new JSONObject(message.getString("data")).getString("file"));
        assertFalse(video.exists());

        // The "close" handler finishes the activity once the main looper runs.
        page.send("close", "{}", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputsPickOrCaptureOnceGranted() {
        // With camera, audio and storage granted up front, the chooser opens straight away without
        // a permission request.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebChromeClient chrome = openBehindCheck("https://example.com/a").getWebChromeClient();
        Uri[][] answer = new Uri[1][];
        // Null params start ACTION_GET_CONTENT with request code 1; the picked Uri comes back to
        // the callback as a one-element array.
        chrome.onShowFileChooser(web, uris -> answer[0] = uris, null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);

        // Params that accept video with capture enabled start a video capture intent instead of a
        // picker.
        chrome.onShowFileChooser(web, uris -> answer[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"video/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.VIDEO_CAPTURE", capture.intent.getAction());
        // A cancelled capture answers the callback with null.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void refusedCameraLeadsToSettings() {
        // The app-details settings intent for the test package, registered with the package
        // manager so that starting it resolves.
        Intent settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", "com.belretra.esignsdk", null));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(settings, info);
        openBehindCheck("https://example.com/a").getWebChromeClient().onShowFileChooser(web, uris -> { }, null);
        // Without granted permissions the chooser first asks Android with
        // PERMISSION_QUEST_CAMERA_RECORD_VERIFY.
        assertEquals(H5Activity.PERMISSION_QUEST_CAMERA_RECORD_VERIFY, shadowOf(activity).getLastRequestedPermission().requestCode);
        int denied = PackageManager.PERMISSION_DENIED;
        // All three permissions denied while shouldShowRequestPermissionRationale is false; the
        // activity is expected to show an AlertDialog whose positive button opens the app details
        // settings.
        activity.onRequestPermissionsResult(H5Activity.PERMISSION_QUEST_CAMERA_RECORD_VERIFY,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{denied, denied, denied});
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(settings.getAction(), started.getAction());
        assertEquals(settings.getData(), started.getData());

        // Starts as an empty array, not null, so a null afterwards shows the callback ran with
        // null.
        Uri[][] answer = {new Uri[0]};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> answer[0] = uris, null);
        // Now the rationale flag is true for the camera, and the denial is expected to answer the
        // pending chooser with null.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(H5Activity.PERMISSION_QUEST_CAMERA_RECORD_VERIFY,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{denied, denied, denied});
        assertNull(answer[0]);
    }

    @Test
    public void pageCameraRequestIsGrantedOnceAndroidGrants() {
        WebChromeClient chrome = openBehindCheck("https://example.com/a").getWebChromeClient();
        String[] granted = new String[1];
        // The page asks for video capture; the activity does not grant it at once but asks Android
        // with PERMISSION_QUEST_TRTC_CAMERA_VERIFY.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources[0]; }
            public void deny() { }
        });
        assertNull(granted[0]);
        assertEquals(H5Activity.PERMISSION_QUEST_TRTC_CAMERA_VERIFY, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.CAMERA);
        // Once Android grants the camera, the activity grants the page the resource it asked for.
        activity.onRequestPermissionsResult(H5Activity.PERMISSION_QUEST_TRTC_CAMERA_VERIFY,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
    }
}
