/*
 * Hosts a web-based signing flow inside a bridged WebView and connects the page to native
 * features. initView styles the title bar from EsignSdk settings, configures the WebView,
 * registers bridge handlers and clients, and then calls authorize. Only when authorization
 * succeeds does processExtraData load a URL, taken from either the intent data or the url extra.
 * File-chooser and media-permission requests from the page become runtime permission requests,
 * which are resolved in onRequestPermissionsResult and onActivityResult. State shared with the
 * static nested clients lives in the companion object and is cleared in finish.
 */
package com.belretra.esignsdk.h5

import app.crypto.Base64Utils
import com.sylarix.sxdd.mobile.business.widget.loadingdialog.SizeUtils
import sdk.core.common.util.FileUtils
import app.crypto.WebViewHelper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.belretra.base.base.BaseActivity
import com.belretra.esignsdk.EsignSdk
import com.belretra.esignsdk.R
import com.belretra.esignsdk.data.AuthEvent
import com.belretra.esignsdk.data.CloseEvent
import com.belretra.esignsdk.h5.base.BaseWebViewClient
import com.belretra.esignsdk.h5.handle.CloseBridgeHandler
import com.belretra.esignsdk.h5.handle.NotificationBridgeHandler
import com.belretra.esignsdk.h5.handle.RouterBridgeHandler
import com.belretra.esignsdk.h5.jsbridge.BridgeUtil
import com.belretra.esignsdk.h5.jsbridge.BridgeWebView
import com.belretra.esignsdk.h5.view.CustomDialog
import com.belretra.esignsdk.h5.view.LoadingCircularRing
import com.belretra.esignsdk.h5.view.X5WebView
import com.belretra.esignsdk.video.PreviewActivity

import java.io.File
import java.io.UnsupportedEncodingException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Of the BaseActivity hooks overridden here, only setNoTitle, layoutId and initView do any work;
 * initData and start are empty.
 */
class H5Activity : BaseActivity(), View.OnClickListener {
    private var llException: LinearLayout? = null
    private var tvException: TextView? = null
    private var loading: LoadingCircularRing? = null
    private var mBack: ImageView? = null
    private var mClose: TextView? = null
    /**
     * Holds the first URL taken from the url extra; processExtraData sets it only while it is
     * null, so later intents do not replace it.
     */
    var curUrl: String? = null
    private var rlTitle: RelativeLayout? = null
    /**
     * Kept so the permission result paths can call enterTrtcFaceVerify and enterOldModeFaceVerify.
     * It is assigned in setJSBridge, and the !! uses elsewhere depend on initView having run
     * first.
     */
    private var chromeClient: H5FaceWebChromeClient? = null

    override fun setNoTitle() {
        // Window features must be requested before content is set, which is why this runs as a
        // separate hook rather than inside initView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    override fun initView() {
        // Stored in the companion so MyWebViewClient, a static nested class with no outer
        // reference, can show dialogs and start activities from this activity.
        curContext = this
        // The WebView and the title view are companion fields so that H5FaceWebChromeClient can
        // navigate back and set the page title without holding the activity.
        mWebView = findViewById(R.id.webview)
        llException = findViewById(R.id.ll_exception)
        tvException = findViewById(R.id.tv_exception)
        mTitle = findViewById(R.id.tv_title)
        rlTitle = findViewById(R.id.rl_title)
        mBack = findViewById(R.id.back)
        mBack?.setOnClickListener(this)
        mClose = findViewById(R.id.close)
        loading = findViewById(R.id.loading)
        mClose?.setOnClickListener(this)

        //设置 titlebar 高度
        val height = EsignSdk.getInstance().titleHeight
        // A height of zero or less keeps the layout's own height; a positive value is in dp and is
        // converted to pixels before being applied.
        if (height > 0) {
            val layoutParams = rlTitle?.layoutParams
            layoutParams?.height = SizeUtils.dip2px(this, height.toFloat()).toInt()
            rlTitle?.layoutParams = layoutParams
        }
        //设置 titlebar 背景色
        if (EsignSdk.getInstance().titleColor != 0) {
            // titleColor is treated as a colour resource id and resolved through
            // ContextCompat.getColor; a value of 0 means it is not configured and is skipped.
            rlTitle?.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    EsignSdk.getInstance().titleColor
                )
            )
        }
        //设置 titlebar 标题字体大小
        val titleSize = EsignSdk.getInstance().titleSize
        if (titleSize > 0) {
            mTitle?.textSize = titleSize.toFloat()
        }
        //设置 titlebar 关闭文字字体大小
        val closeSize = EsignSdk.getInstance().closeSize
        if (closeSize > 0) {
            findViewById<TextView>(R.id.close)?.textSize = closeSize.toFloat()
        }
        //设置 titlebar 返回按钮宽度
        val backIconSize = EsignSdk.getInstance().backIconSize
        if (backIconSize > 0) {
            val backIconParams = findViewById<ImageView>(R.id.back)?.layoutParams
            backIconParams?.width = SizeUtils.dip2px(this, backIconSize.toFloat()).toInt()
            findViewById<ImageView>(R.id.back)?.layoutParams = backIconParams
        }
        //设置 titlebar 标题

        val title = EsignSdk.getInstance().title
        // An empty title keeps the layout text. onReceivedTitle later overwrites the title with
        // each page's own title anyway.
        if (title.isNotEmpty()) {
            mTitle?.text = title
        }
        //设置 titlebar 字体颜色
        if (EsignSdk.getInstance().titleTextColor != 0) {
            mTitle?.setTextColor(
                ContextCompat.getColor(
                    this,
                    EsignSdk.getInstance().titleTextColor
                )
            )
        }
        //设置 titlebar 关闭按钮字体颜色
        if (EsignSdk.getInstance().closeTextColor != 0) {
            mClose?.setTextColor(
                ContextCompat.getColor(
                    this,
                    EsignSdk.getInstance().closeTextColor
                )
            )
        }

        // JavaScript and DOM storage are enabled for the bridge pages. Because cacheMode on the
        // line below is LOAD_NO_CACHE, pages load from the network even though an app cache path
        // is configured.
        val webSettings = mWebView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setAppCacheMaxSize(8388608L)
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = true
        //设置开启缓存
        webSettings.setAppCacheEnabled(true)
        //设置缓存文件夹目录到本地
        webSettings.setAppCachePath(application.cacheDir.absolutePath)
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //4.4以上版本的 debuggable 构建支持js代码调试，chrome://inspect/#devices
            // Remote debugging is switched on only when the app is built with the debuggable flag.
            WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        }
        // Handlers and clients are registered here, before any URL loads. No page loads until
        // authorize succeeds, so the bridge is always in place first.
        setJSBridge()
        WebViewHelper.getInstance().attachWebView(mWebView, applicationContext)
        //显示加载
        if (EsignSdk.getInstance().isShowLoading) {
            loading?.visibility = View.VISIBLE
            loading?.startAnim()
        }
        // The page loads only in onSuccess. On failure the WebView stays hidden and msg is shown
        // in the exception area, so there is no web content and no bridge traffic.
        EsignSdk.getInstance()
            .authorize(applicationContext, object : EsignSdk.LicenseCallback {
                override fun onSuccess() {
                    loading?.stopAnim()
                    loading?.visibility = View.GONE
                    mWebView?.visibility = View.VISIBLE
                    llException?.visibility = View.GONE
                    processExtraData()
                }

                override fun onFail(msg: String) {
                    loading?.stopAnim()
                    loading?.visibility = View.GONE
                    llException?.visibility = View.VISIBLE
                    tvException?.text = msg
                    mWebView?.visibility = View.GONE
                }
            })
    }

    override fun layoutId(): Int {
        return R.layout.activity_h5
    }

    override fun initData() {

    }

    override fun start() {

    }

    /**
     * Intent data takes priority. When data is present but has no non-empty realnameUrl query
     * parameter, nothing loads, even if a url extra is set as well.
     */
    private fun processExtraData() {
        val data = intent.data
        if (data != null) {
            val queryParameter = data.getQueryParameter("realnameUrl")
            if (queryParameter != null && queryParameter.isNotEmpty()) {
                try {
                    mWebView!!.loadUrl(queryParameter)
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        } else {
            val url = intent.getStringExtra(URL)
            if (url != null) {
                // A URL with this prefix is handed to the system as a VIEW intent and is never
                // loaded in the WebView. Both outcomes return, so curUrl stays unset.
                if (url.startsWith("alipay")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                }
                if (curUrl == null) {
                    curUrl = url
                }
                mWebView?.loadUrl(url)
            }
        }
    }

    private fun setJSBridge() {
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        // setAcceptThirdPartyCookies exists only from API 21. On older devices only the global
        // setAcceptCookie call below applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true)
        }
        cookieManager.setAcceptCookie(true)
        // These handler names are what page scripts call. The notification callbacks cover three
        // actions: record starts PreviewActivity with request code 18, backToFinish closes the
        // activity, and businessResult posts an AuthEvent on the default EventBus. A null result
        // is dropped.
        mWebView?.registerHandler("router", RouterBridgeHandler(this))
        mWebView?.registerHandler(
            "notification",
            NotificationBridgeHandler(this, object : NotificationBridgeHandler.OnNotification {
                override fun record(actionList: String?) {
                    recordVideo(actionList)
                }

                override fun backToFinish() {
                    finish()
                }

                override fun businessResult(result: String?) {
                    Log.e("test", result.toString())
                    if (result != null) {
                        val event = AuthEvent()
                        event.result = result
                        EventBus.getDefault().post(event)
                    }
                }
            })
        )
        mWebView?.registerHandler("close", CloseBridgeHandler(this))
        // The client receives both this activity and the bridge view; the !! assumes findViewById
        // succeeded in initView.
        mWebView?.setWebViewClient(MyWebViewClient(this, mWebView!!))

        chromeClient = H5FaceWebChromeClient(this)
        mWebView?.webChromeClient = chromeClient
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> {
                // Steps back through the WebView history first and closes the activity only when
                // there is nothing to go back to. onKeyDown applies the same rule to the hardware
                // back key.
                if (mWebView!!.canGoBack()) {
                    mWebView?.goBack()
                } else {
                    finish()
                }
            }
            R.id.close -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregister in onDestroy. It is what lets closeActivity
        // receive CloseEvent posts.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any CloseEvent posted to the default bus while this activity is registered finishes it.
     */
    @Subscribe
    fun closeActivity(event: CloseEvent?) {
        finish()
    }

    override fun onBackPressed() {
        // Unlike the back button and onKeyDown, this finishes outright without consulting the
        // WebView history.
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed by returning true in both branches. Other keys fall through to
        // the default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView!!.canGoBack()) {
                mWebView!!.goBack()
            } else {
                finish()
            }
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Routes navigations by scheme and reaches the activity only through the static curContext,
     * since it is a static nested class.
     */
    class MyWebViewClient(activity: Activity, bridgeWebView: BridgeWebView?) :
        BaseWebViewClient(activity, bridgeWebView) {
        /**
         * Returning true stops the WebView from handling the URL itself. http and https are
         * reloaded into the same view; js, jsbridge and the configured SDK scheme prefixes are
         * swallowed; alipays is handled natively. Any other URL returns false and the WebView
         * loads it normally. For example, a URL with scheme js returns true and nothing else
         * happens.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            Log.e("test", "要加载的地址:" + uri.scheme + " " + url + " ")
            if (uri.scheme == "http" || uri.scheme == "https") {
                view.loadUrl(url)
                return true
            }

            if (uri.scheme == "js" || uri.scheme == "jsbridge") {
                return true
            }
            // 不是 http/https 协议，也不是实名认证自定义协议则拒绝打开
            if (url.startsWith(EsignSdk.getInstance().realScheme) || url.startsWith(
                    EsignSdk.getInstance().signScheme
                )
            ) {
                return true
            }

            if (uri.scheme == "alipays") {
                // When no activity resolves the alipays intent, a non-cancelable hint dialog is
                // shown and the navigation is consumed.
                if (!(curContext as? H5Activity)?.isAliPayInstalled(curContext!!)!!) {
                    //弹出提示框
                    val dialog: Dialog = CustomDialog.Builder(curContext)
                        .setMessage("使用此功能，请确保安装支付宝")
                        .setTitle("提示")
                        .setMessageCenter(true)
                        .setPositiveButton("确定") { dialogInterface, _ -> dialogInterface.dismiss() }
                        .create()
                    dialog.setCanceledOnTouchOutside(false)
                    //根据屏幕设置大小
                    val d = mActivity.windowManager.defaultDisplay
                    val dialogWindow = dialog.window!!
                    val p = dialogWindow.attributes // 获取对话框当前的参数值
                    // The dialog width is 0.8 of the display width; for example, a 1080 px display
                    // gives (1080 * 0.8).toInt() = 864 px.
                    p.width = (d.width * 0.8).toInt() // 宽度是屏幕的的0.8
                    dialogWindow.attributes = p // 设置生效
                    dialog.show()
                    return true
                }

                // Any failure while launching is printed, and the URL is still consumed, so the
                // WebView never tries to load an alipays URL.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    curContext?.startActivity(intent)
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            }
            return false
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // The page load waits until the handler is called. The positive button calls proceed,
            // the negative calls cancel, and the user's choice decides the outcome.
            val builder = AlertDialog.Builder(view.context)
            builder.setMessage("SSL认证失败，是否继续访问？")
            builder.setPositiveButton(
                "确定"
            ) { _, _ -> handler.proceed() }
            builder.setNegativeButton(
                "取消"
            ) { _, _ -> handler.cancel() }
            val dialog = builder.create()
            dialog.show()
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
        }
    }

    /**
     * The casts to H5Activity below require this client to be constructed with an H5Activity, as
     * setJSBridge does.
     */
    class H5FaceWebChromeClient(val activity: Activity) : WebChromeClient() {

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // When progress reaches 100, the bridge script is injected from the local asset
            // through BridgeUtil. If 100 is reported more than once for a page, the script is
            // loaded again.
            if (newProgress == 100) {
                BridgeUtil.webViewLoadLocalJs(view, "EsignWebViewJavascriptBridge.js")
            }
        }

        /**
         * Called once camera permission is confirmed. A pending request with an origin is granted
         * all of the resources it asked for. With no pending request, the WebView steps back a
         * page. A request whose origin is null is left untouched. Nothing happens below API 21.
         */
        fun enterTrtcFaceVerify() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mRequest != null && mRequest?.getOrigin() != null) {
                    mRequest?.grant(mRequest?.getResources())
                } else if (mRequest == null) {
                    if (mWebView?.canGoBack() == true) {
                        mWebView?.goBack()
                    }
                }
            }
        }

        /**
         * Delegates to WebViewHelper's chooser for the legacy or the modern callback, depending on
         * belowApi21. It returns true when the helper reports that it showed a chooser, and
         * callers then skip the direct capture path.
         */
        fun enterOldModeFaceVerify(belowApi21: Boolean): Boolean {
            if (belowApi21) {
                val showOldFile =
                    WebViewHelper.getInstance()
                        .showOldFileChooser(mUploadMsg, mAcceptType, activity)
                if (showOldFile) {
                    return true
                }
            } else {
                val showFile = WebViewHelper.getInstance().showFileChooser(
                    mWebView,
                    mFilePathCallback,
                    activity,
                    mFileChooserParams
                )
                if (showFile) {
                    return true
                }
            }
            return false
        }

        /**
         * Returning true commits the app to calling filePathCallback later. That happens either
         * through WebViewHelper or through cancelFileChooser when permissions are denied. The
         * callback and params are stored in the companion first because the permission flow
         * completes asynchronously.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            mFilePathCallback = filePathCallback
            mFileChooserParams = fileChooserParams
            (activity as H5Activity).requestCameraAndSomePermissions(false)
            return true
        }

        /**
         * The request is parked in mRequest until the camera permission check finishes and
         * enterTrtcFaceVerify grants it.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            mRequest = request
            (activity as H5Activity).requestCameraPermission()
        }

        override fun openFileChooser(
            uploadMsg: ValueCallback<Uri>?,
            acceptType: String?,
            capture: String?,
        ) {
            // The legacy single-Uri callback is stored, and belowApi21 = true is passed so that
            // later steps answer mUploadMsg rather than mFilePathCallback.
            mUploadMsg = uploadMsg
            mAcceptType = acceptType

            (activity as H5Activity).requestCameraAndSomePermissions(true)
        }

        override fun onJsConfirm(
            view: WebView,
            url: String?,
            message: String?,
            result: JsResult,
        ): Boolean {
            // Every JavaScript confirm() is accepted immediately without showing UI, so page
            // scripts always receive true.
            result.confirm()
            return true
        }

        override fun onJsPrompt(
            view: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult?,
        ): Boolean {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            // Writes through the shared companion reference, replacing any title configured in
            // initView. After finish clears mTitle, this does nothing.
            mTitle?.text = title
        }
    }

    /**
     * Request code 1 is passed to WebViewHelper, which returns early when it handles the result.
     * Codes 11 and 12 come back from the settings screen opened by enterSettingActivity, and the
     * permission check is re-run for each. Code 18 is the recording started by recordVideo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult --------|$requestCode")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (WebViewHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
                return
            }
        } else if (requestCode == PERMISSION_QUEST_TRTC_CAMERA_VERIFY) {
            requestCameraPermission()
        } else if (requestCode == PERMISSION_QUEST_CAMERA_RECORD_VERIFY) {
            requestCameraAndSomePermissions(false)
        }
        // Only a successful recording that carries a non-empty fileName extra is uploaded. Other
        // results are ignored.
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val recordFilePath = data.getStringExtra("fileName")
                if (recordFilePath != null && recordFilePath.isNotEmpty()) {
                    uploadFile(recordFilePath)
                }
            }
        }

    }

    //录制视频
    fun recordVideo(actionList: String?) {
        // The actionList string from the page is passed through unchanged as an extra, and the
        // result returns to onActivityResult under code 18.
        val intent = Intent(this, PreviewActivity::class.java)
        intent.putExtra("actionList", actionList)
        startActivityForResult(intent, 18)
    }

    /**
     * Reads the whole file into memory and Base64-encodes it behind a data-URL prefix, wrapping it
     * as JSON {"file": ...}. The local file is deleted before the page's getRecordFile handler is
     * called, and the reply is ignored. For example, bytes "abc" become
     * "data:video/mp4;base64,YWJj".
     */
    fun uploadFile(recordFilePath: String?) {
        val fileLocal = File(recordFilePath)
        val bytes = FileUtils.convertByteArray(fileLocal)
        val data64 = ENCODE_TITLE + Base64Utils.encode(bytes)
        val ret = JSONObject()
        ret.put("file", data64)
        fileLocal.delete()
        mWebView?.callHandler(H5_FUNC, ret.toString()) { }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For code 1, a grant of the first permission delivers the pending chooser callback
        // through WebViewHelper and then starts capture. A denial shows the settings dialog
        // instead.
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!belowApi21) {
                    WebViewHelper.getInstance().sendFilePathCallback(mFilePathCallback)
                } else {
                    WebViewHelper.getInstance().sendUploadMsg(mUploadMsg)
                }
                WebViewHelper.getInstance().startCapture(this)
            } else {
                openAppDetail(1)
            }
        } else if (requestCode == PERMISSION_QUEST_CAMERA_RECORD_VERIFY) {
            // Android delivers empty results when a request is interrupted; such results are
            // ignored here.
            if (grantResults.isEmpty()) {
                return
            }

            // Result indexes follow the array order in requestCameraAndSomePermissions: 0 is
            // camera, 1 is record audio, 2 is storage. For each denial, a false rationale flag
            // leads to the settings dialog. Otherwise the chooser is answered with null and the
            // page steps back.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    openAppDetail(PERMISSION_QUEST_CAMERA_RECORD_VERIFY)
                } else {
                    Log.d(TAG, "onRequestPermissionsResult  camera deny")
                    cancelFileChooser()
                    askPermissionError()
                }
                return
            }
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    openAppDetail(PERMISSION_QUEST_CAMERA_RECORD_VERIFY)
                } else {
                    Log.d(TAG, "onRequestPermissionsResult  record deny")
                    cancelFileChooser()
                    askPermissionError()
                }
                return
            }
            if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    openAppDetail(PERMISSION_QUEST_CAMERA_RECORD_VERIFY)
                } else {
                    Log.d(TAG, "onRequestPermissionsResult  sdcard deny")
                    cancelFileChooser()
                    askPermissionError()
                }
                return
            }
            Log.d(TAG, "onRequestPermissionsResult all grant")
            // Once all three permissions are granted, the flow follows the same path as the
            // already-granted branch of requestCameraAndSomePermissions.
            if (chromeClient!!.enterOldModeFaceVerify(belowApi21)) {
                return
            }
            if (belowApi21) {
                WebViewHelper.getInstance().sendUploadMsg(mUploadMsg)
            } else {
                WebViewHelper.getInstance().sendFilePathCallback(mFilePathCallback)
            }
            WebViewHelper.getInstance().startCapture(this)

        } else if (requestCode == PERMISSION_QUEST_TRTC_CAMERA_VERIFY) {
            if (grantResults.isEmpty()) {
                return
            }
            // Only the camera result is checked, even though storage was requested too. A grant
            // continues into enterTrtcFaceVerify, a denial with no rationale leads to settings,
            // and any other denial steps back a page.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult grant")
                chromeClient!!.enterTrtcFaceVerify()
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                Log.d(TAG, "onRequestPermissionsResult deny")
                openAppDetail(PERMISSION_QUEST_TRTC_CAMERA_VERIFY)
            } else {
                Log.d(TAG, "拒绝权限并且之前没有点击不再提醒")
                askPermissionError()
            }
        }
    }

    //拒绝权限后应答页面的文件选择，否则页面的文件输入不再可用
    private fun cancelFileChooser() {
        if (belowApi21) mUploadMsg?.onReceiveValue(null) else mFilePathCallback.onReceiveValue(null)
    }

    /**
     * Without back history this does nothing and the current page stays.
     */
    private fun askPermissionError() {
        if (mWebView?.canGoBack() == true) {
            mWebView?.goBack()
        }
    }

    /**
     * From API 23 permissions are checked at runtime. Below that, PackageManager.checkPermission
     * reports the install-time state. Both paths return PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    private fun checkSdkPermission(permission: String): Int {
        val result: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(this, permission)
            Log.d(TAG, "checkSdkPermission >=23 $result permission=$permission")
        } else {
            val pm = packageManager
            result = pm.checkPermission(permission, packageName)
            Log.d(TAG, "checkSdkPermission <23 =$result")
        }
        return result
    }

    fun requestCameraPermission() {
        // When camera is missing on API 23+, both rationale branches issue the same request for
        // camera and storage under code 12. Below API 23 the settings dialog is shown. When camera
        // is already granted, the flow goes straight to enterTrtcFaceVerify.
        if (checkSdkPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkSelfPermission false")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    Log.d(TAG, "shouldShowRequestPermissionRationale true")
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), PERMISSION_QUEST_TRTC_CAMERA_VERIFY
                    )
                } else {
                    Log.d(TAG, "shouldShowRequestPermissionRationale false")
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), PERMISSION_QUEST_TRTC_CAMERA_VERIFY
                    )
                }
            } else {
                openAppDetail(PERMISSION_QUEST_TRTC_CAMERA_VERIFY)
            }
        } else {
            Log.d(TAG, "checkSelfPermission true")
            chromeClient!!.enterTrtcFaceVerify()
        }
    }

    /**
     * Records which chooser callback is pending. It must be set before the permission request,
     * because onRequestPermissionsResult and cancelFileChooser read it later.
     */
    private var belowApi21 = false

    fun requestCameraAndSomePermissions(belowApi21: Boolean) {
        Log.d(TAG, "requestCameraAndSomePermissionsNew")
        this.belowApi21 = belowApi21
        // If any of the three permissions is missing, all three are requested together under code
        // 11. Below API 23 the settings dialog is shown instead.
        if (checkSdkPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || checkSdkPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            || checkSdkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "checkSelfPermissionNew false")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                    ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    )
                    ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    Log.d(TAG, "shouldShowRequestPermissionRationale true")
                    //真实弹出权限申请界面
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), PERMISSION_QUEST_CAMERA_RECORD_VERIFY
                    )
                } else {
                    //没有弹出权限申请界面
                    Log.d(TAG, "shouldShowRequestPermissionRationale false")
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), PERMISSION_QUEST_CAMERA_RECORD_VERIFY
                    )
                }
            } else {
                openAppDetail(PERMISSION_QUEST_CAMERA_RECORD_VERIFY)
            }
        } else {
            // When every permission is already held, this either lets WebViewHelper show its
            // chooser or delivers the pending callback and starts capture directly.
            if (chromeClient!!.enterOldModeFaceVerify(belowApi21)) {
                return
            }
            if (belowApi21) {
                WebViewHelper.getInstance().sendUploadMsg(mUploadMsg)
            } else {
                WebViewHelper.getInstance().sendFilePathCallback(mFilePathCallback)
            }
            WebViewHelper.getInstance().startCapture(this)
        }
    }

    /**
     * Opens nothing by itself. The settings screen opens only if the user confirms the warning
     * dialog.
     */
    private fun openAppDetail(permissionCode: Int) {
        showWarningDialog(permissionCode)
    }

    /**
     * Opens this package's app details settings with permissionCode as the request code, so
     * onActivityResult can re-run the matching check on return. If no activity resolves the
     * intent, nothing happens.
     */
    private fun enterSettingActivity(permissionCode: Int) {
        val localIntent = Intent()
        localIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package", applicationContext.packageName, null)
        localIntent.data = uri
        if (packageManager.resolveActivity(localIntent, 0) != null) {
            startActivityForResult(localIntent, permissionCode)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one so processExtraData reads its data and extras;
        // authorize is not called again.
        setIntent(intent)
        processExtraData()
    }

    /**
     * These fields are static so the nested clients, which hold no activity reference, can reach
     * them. A second H5Activity instance would overwrite the same fields.
     */
    companion object {
        const val TAG = "H5Activity"
        val URL = "url"

        //权限request code自定义 不重复就好
        const val PERMISSION_QUEST_CAMERA_RECORD_VERIFY = 11
        const val PERMISSION_QUEST_TRTC_CAMERA_VERIFY = 12

        private var mWebView: X5WebView? = null
        private var mTitle: TextView? = null


        /**
         * Reading this before onShowFileChooser assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mFilePathCallback: ValueCallback<Array<Uri>>
        var mFileChooserParams: WebChromeClient.FileChooserParams? = null
        var mUploadMsg: ValueCallback<Uri>? = null
        var mAcceptType: String? = null

        var mRequest: PermissionRequest? = null

        /**
         * Set in initView and cleared in finish. MyWebViewClient uses it for the install check,
         * the hint dialog and launching intents.
         */
        var curContext: Context? = null

        /**
         * Holds the permission warning dialog so that its button handlers can dismiss it and clear
         * the reference.
         */
        var dialog: AlertDialog? = null

        fun getWebView(): X5WebView? = mWebView

        /**
         * The activity is started for a result with EsignSdk.REQUEST_CODE_H5, so the caller's
         * onActivityResult sees that code when it closes. JvmStatic lets Java call this directly
         * on the class.
         */
        @JvmStatic
        fun startActivity(context: Activity, url: String?) {
            val intent = Intent(context, H5Activity::class.java)
            intent.putExtra(URL, url)
            context.startActivityForResult(intent, EsignSdk.REQUEST_CODE_H5)
        }

        /**
         * H5_FUNC names the page handler that uploadFile calls, and ENCODE_TITLE is the data-URL
         * prefix put in front of the Base64 video.
         */
        val H5_FUNC = "getRecordFile"
        val ENCODE_TITLE = "data:video/mp4;base64,"

    }

    /**
     * Static references are cleared before super.finish. After that, getWebView returns null and
     * calls through the shared fields with ?. do nothing. EsignSdk's callback is cleared as well.
     */
    override fun finish() {
        curContext = null
        mTitle = null
        mWebView = null

        EsignSdk.getInstance().clearCallback()
        System.gc()
        super.finish()
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Confirming opens the settings
     * screen with permissionCode, and declining finishes the activity if it is not already
     * finishing.
     */
    private fun showWarningDialog(permissionCode: Int) {
        dialog =
            AlertDialog.Builder(this)
                .setTitle("权限申请提示")
                .setMessage("请前往设置->应用->权限管理中打开相关权限，否则该功能无法正常使用")
                .setPositiveButton("确定") { _, _ ->
                    dialog?.let {
                        if (it.isShowing) {
                            it.dismiss()
                        }
                    }

                    dialog = null
                    enterSettingActivity(permissionCode)
                }
                .setNegativeButton("取消") { _, _ ->
                    dialog?.let {
                        if (it.isShowing) {
                            it.dismiss()
                        }
                    }

                    dialog = null
                    if (!isFinishing) {
                        finish()
                    }
                }
                .setCancelable(false)
                .show()
    }

    interface onResultListener {
        fun result(result: String)
    }


    /**
     * 判断是否安装支付宝
     *
     * @return true : 已安装 false : 未安装
     */
    fun isAliPayInstalled(mContext: Context): Boolean {
        // Checks by resolving an activity for a fixed URI of that scheme rather than by package
        // name, and is used by MyWebViewClient before launching.
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val componentName = intent.resolveActivity(mContext.packageManager)
        return componentName != null
    }

    /**
     * 与判断微信是否安装类似
     */
    fun isWeixinAvilible(context: Context): Boolean {
        // Scans the full installed-package list and returns true on the first exact match of the
        // hard-coded package name. It returns false when the list is null or contains no match.
        val packageManager = context.packageManager // 获取packagemanager
        val pinfo = packageManager.getInstalledPackages(0) // 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (i in pinfo.indices) {
                if (pinfo[i].packageName == "com.eg.android.AlipayGphone") {
                    return true
                }
            }
        }
        return false
    }
}
