/*
 * Wraps a single WeChat Open SDK handle and builds share requests for text, web links, images and
 * mini programs. The first getInstance call creates the IWXAPI from the given context, registers
 * the app id and records whether that worked; later calls return the same object. Each send method
 * puts the matching media object in a WXMediaMessage and wraps it in a SendMessageToWX.Req, using
 * the current time in milliseconds as the transaction. It then picks a scene and passes the
 * request to iwxapi.sendReq. Image thumbnails are built by BitmapUtils, while mini-program
 * thumbnails use the private halving encoder below.
 */
package cordova.plugin.sesPlugin.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Desc  工具方法
 */

public class WechatUtil {

    private static final String TAG = WechatUtil.class.getSimpleName();
    private IWXAPI iwxapi;
    /**
     * Size limit in kilobytes for bmpToByteArray, which divides the byte count by 1024 before
     * comparing against it.
     */
    private static final float MAX_SIZE = 32;

    public IWXAPI getWxApi() {
        return iwxapi;
    }

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a partly built object.
     */
    private static volatile WechatUtil instance = null;

    private WechatUtil(Context context) {

        if (null == iwxapi) {
            iwxapi = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER", true);
            // Registration happens once, right after the handle is created, and its result is kept
            // for isRegisterSuccess.
            isRegisterSuccess = iwxapi.registerApp("WX_APP_ID_PLACEHOLDER");
        }
    }

    public static WechatUtil getInstance(Context context) {
        // The context only matters on the first call; once the instance exists, any context passed
        // later is ignored.
        if (instance == null) {
            synchronized (WechatUtil.class) {
                if (instance == null) {
                    instance = new WechatUtil(context);
                }
            }
        }

        return instance;
    }

    /**
     * Field initializers run before the constructor body, so this false default is set first and
     * never overwrites the registration result.
     */
    private boolean isRegisterSuccess = false;

    public boolean isRegisterSuccess() {
        return isRegisterSuccess;
    }

    /**
     * 判断是否安装了微信客户端
     *
     * @return true 安装了
     */
    public boolean isWXAppInstalled() {
        return iwxapi.isWXAppInstalled();
    }

    /**
     * 分享文本至朋友圈
     *
     * @param text 文本
     * @return 是否成功
     */
    public boolean sendTextReqToMoments(String text) {
        return sendTextReq(text, false);
    }

    /**
     * 分享文本至朋友
     *
     * @param text 文本
     * @return 是否成功
     */
    public boolean sendTextReqToFriend(String text) {
        return sendTextReq(text, true);
    }

    /**
     * 发送文本至微信
     *
     * @param text  发送内容
     * @param scene true 发送给好友 false 发送到朋友圈
     * @return 是否发送成功
     */
    private boolean sendTextReq(String text, boolean scene) {
        WXTextObject wxTextObject = new WXTextObject();
        wxTextObject.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxTextObject;
        // The text is also used as the message description, so both fields carry the same string.
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction identifies this request so that the SDK's later response can be matched
        // to it.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // A true scene sends to a chat session, and false posts to the Moments timeline.
        if (scene) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        return iwxapi.sendReq(req);
    }

    /**
     * 分享链接
     *
     * @param content  内容
     * @param desc     描述
     * @param url      链接
     * @param thumbimg 展示的图片
     * @param scene    场境 true分享给好友 false 分享到朋友圈
     * @return 是否发送成功
     */
    public boolean sendLinkReq(String content, String desc, String url, byte[] thumbimg, boolean scene) {

        WXWebpageObject webpageObject = new WXWebpageObject();

        webpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(webpageObject);
        wxMediaMessage.title = content;
        wxMediaMessage.description = desc;

        // The thumbnail bytes are passed through unchanged; this method does no resizing, so the
        // caller must supply an already small image.
        wxMediaMessage.thumbData = thumbimg;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = wxMediaMessage;

        if (scene) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        return iwxapi.sendReq(req);
    }



    public boolean sendImageReq(String title, String desc, Bitmap bmp, String scene) {
        // With a null bitmap nothing is built or sent, and false is returned.
        if (bmp == null) {
            return false;
        }
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();

        msg.title = title;
        msg.description = desc;
        msg.mediaObject = imgObj;
        // 设置缩略图
        int THUMB_WIDTH = 600;
        int THUMB_HEIGHT = 600;
        long MSG_MAX_SIZE = 12L;

        // The full bitmap goes in the image object, and a reduced copy produced by BitmapUtils
        // becomes the thumbnail.
        msg.thumbData = BitmapUtils.compressBmpToByteArray(bmp, THUMB_WIDTH, THUMB_HEIGHT, MSG_MAX_SIZE, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;

        // The match is exact and case-sensitive; any other value leaves the scene as the Req
        // default and the transaction without a suffix.
        if ("Session".equals(scene)) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
            // Each suffix records which scene the request targeted, so a response handler can tell
            // them apart from the transaction alone.
            req.transaction = req.transaction + "_USER";
        } else if ("Timeline".equals(scene)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.transaction = req.transaction + "_FRIEND";
        } else if ("Favorite".equals(scene)) {
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            req.transaction = req.transaction + "_FAVORITE";
        }

        return iwxapi.sendReq(req);
    }

    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the size can only shrink
        // through scaling.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] bytes = output.toByteArray();

        // 每次将尺寸减半，直到不超过 MAX_SIZE KB
        Bitmap bt = bmp;
        // For example, 40960 bytes is 40.0 KB, which exceeds 32, so the loop runs; 32768 bytes
        // gives exactly 32.0 and stops it.
        while (bytes.length / 1024.0f > MAX_SIZE) {
            output.reset();
            // Each pass halves the previous result using integer division, so an 800x600 image
            // becomes 400x300, then 200x150.
            bt = Bitmap.createScaledBitmap(bt, bt.getWidth() / 2, bt.getHeight() / 2, true);
            bt.compress(Bitmap.CompressFormat.PNG, 100, output);
            bytes = output.toByteArray();
        }

        // Only the bitmap passed in is recycled, and only on request; sendMiniProgramToFriend
        // passes false.
        if (needRecycle) {
            bmp.recycle();
        }

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }


    /**
     * @param title              主标题
     * @param path               小程序页面路径
     * @param miniprogramType    小程序分享的版本0：正式版,1：开发版,2：体验版
     * @param withShareTicket    是否使用带 shareTicket 的分享
     */
    public void sendMiniProgramToFriend(String title, String desc, Bitmap bitmap, String webpageUrl, String userName, String path, int miniprogramType, boolean withShareTicket) {
        // 初始化一个WXMiniProgramObject，填写xml字符串描述的消息内容
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webpageUrl; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = miniprogramType;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = userName;     // 小程序原始id
        miniProgramObj.path = path;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
        miniProgramObj.withShareTicket = withShareTicket;
        // 用WXMiniProgramObject对象初始化一个WXMediaMessage对象，填写小程序标题、描述、缩略图
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = desc;               // 小程序消息desc
        // 小程序消息thumbData
        if (bitmap != null) {
            // The thumbnail is encoded from a bitmap scaled to the same dimensions rather than
            // from the caller's bitmap itself.
            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            msg.thumbData = bmpToByteArray(bmp, false);
        }
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // This method always sends to a chat session, and it discards the result of sendReq
        // because it returns nothing.
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 目前支持会话
        iwxapi.sendReq(req);
    }



}
