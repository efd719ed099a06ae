/*
 * Checks WechatUtil's share requests against a WeChat package faked in Robolectric's package
 * manager. Before each test the private static instance field is cleared through reflection, so
 * getInstance builds a new object that sees that test's package state. Each share is read back
 * from the activity start it causes: the intent must target WeChat's entry activity, and its
 * extras are rebuilt into a SendMessageToWX.Req so the scene, transaction and message can be
 * checked.
 */
package cordova.plugin.sesPlugin.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetSingleton() throws Exception {
        // Without this reset, the singleton made in one test, registered or not, would carry into
        // the next.
        Field f = WechatUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void installWeChat() throws Exception {
        // The signature constant is read from the SDK class by reflection and used to sign the
        // fake package, which also gets an SDK version in its metadata. The tests below then
        // expect isWXAppInstalled and isRegisterSuccess to be true.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = "com.tencent.mm";
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    private SendMessageToWX.Req sent() {
        // getNextStartedActivity consumes the recorded start, so successive calls return requests
        // in the order they were sent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.getComponent().getClassName());
        return new SendMessageToWX.Req(intent.getExtras());
    }

    private static Bitmap noise(int w, int h) {
        int[] px = new int[w * h];
        java.util.Random r = new java.util.Random(1);
        // OR-ing in 0xff000000 makes every pixel fully opaque, and the fixed seed makes the bitmap
        // the same on every run.
        for (int i = 0; i < px.length; i++) px[i] = r.nextInt() | 0xff000000;
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void withoutWeChat() {
        WechatUtil wx = WechatUtil.getInstance(app);
        assertFalse(wx.isWXAppInstalled());
        // The bitmap passed is null, and the call is still expected to return false rather than
        // throw.
        assertFalse(wx.sendImageReq("t", "d", null, "Session"));
    }

    @Test
    public void sharesToWeChat() throws Exception {
        installWeChat();
        WechatUtil wx = WechatUtil.getInstance(app);
        assertTrue(wx.isWXAppInstalled());
        assertTrue(wx.isRegisterSuccess());
        assertTrue(wx.sendTextReqToFriend("hello"));
        SendMessageToWX.Req req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertTrue(wx.sendTextReqToMoments("m"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent().scene);

        // A link share with false as its last argument is expected in the timeline scene, with the
        // title and description carried on the message.
        assertTrue(wx.sendLinkReq("Title", "Desc", "https://example.com/a", null, false));
        req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);
        assertEquals("Desc", req.message.description);

        // A 2000 by 1500 noise image is shared. The test expects a non-empty thumbnail of at most
        // 12 KiB and a transaction of digits followed by _FRIEND, even though the scene is
        // Timeline.
        assertTrue(wx.sendImageReq("img", "d", noise(2000, 1500), "Timeline"));
        req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.transaction, req.transaction.matches("\\d+_FRIEND"));
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 12 * 1024);

        // The path pages/index?x=1 is expected to arrive with .html inserted before the query
        // string.
        wx.sendMiniProgramToFriend("mp", "d", noise(300, 300), "https://example.com", "gh_1", "pages/index?x=1", 0, false);
        req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // WeChat's wire form of a page path ends the page with .html
        assertEquals("pages/index.html?x=1", ((WXMiniProgramObject) req.message.mediaObject).path);
    }
}
