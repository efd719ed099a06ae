/*
 * Robolectric tests drive the EsignSdk singleton through its licence check and its H5 screen
 * hooks. Before each test, setUp clears the shared instance and deletes the saved licence file, so
 * state from one test does not leak into the next. A licence is built with secret and encrypt and
 * handed to init, and authorize reports through a callback that writes into a one-slot array; each
 * test then checks the error code that ends the reported text. The server test points the licence
 * URL at a MockWebServer and polls the main looper until the answer arrives.
 */
package com.belretra.esignsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belretra.esignsdk.h5.H5Activity;

import app.config.ThemeSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EsignSdkTest {

    /**
     * Used both to encrypt the licence and as its "feature" field; decryption only matches when
     * init receives this same key, as the 1002 case with "another-key" shows.
     */
    static final String KEY = "feature-key";

    /** Encrypts as the licence issuer does: Base64(AES/ECB/PKCS5(SHA-256(key)[0..16])). */
    public static String encrypt(String key, String text) throws Exception {
        // The AES key is the first 16 bytes of the 32-byte SHA-256 digest of the key text, so
        // copyOf truncates to an AES-128 key.
        byte[] aes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        // ECB with PKCS5 padding takes no IV, so the same key and text always give the same Base64
        // output.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The tests vary bundleId, which the package check compares with the app's package, and url,
     * where authorize sends its POST; both are concatenated without escaping, so they must not
     * contain quotes.
     */
    static String secret(String bundleId, String url) throws Exception {
        return encrypt(KEY, "{\"pituLicense\":\"P-1\",\"appDate\":{\"feature\":\"" + KEY + "\",\"bundleId\":\""
                + bundleId + "\",\"platform\":\"android\",\"url\":\"" + url + "\"}}");
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-slot array because the anonymous callback cannot assign a local; it holds "success" or
     * the failure text, and stays null until a callback runs.
     */
    private final String[] message = new String[1];
    private final EsignSdk.LicenseCallback callback = new EsignSdk.LicenseCallback() {
        @Override
        public void onSuccess() {
            message[0] = "success";
        }

        @Override
        public void onFail(String data) {
            message[0] = data;
        }
    };

    @Before
    public void setUp() {
        EsignSdk.sharedInstance = null;
        // expiredSavedLicenceFails writes this file, so it is deleted here to keep other tests
        // starting without a saved licence.
        new File(app.getExternalFilesDir(null), "pituLicense").delete();
    }

    /**
     * Reads message[0] right after authorize, so it only sees results delivered before authorize
     * returns; the server test polls instead.
     */
    private String authorize(String key, String secret) {
        EsignSdk.getInstance().init(key, secret);
        EsignSdk.getInstance().authorize(app, callback);
        return message[0];
    }

    @Test
    public void refusesWithoutInitBadSecretOrOtherPackage() throws Exception {
        // No init gives 1001; then a non-licence secret gives 1002, a licence for another package
        // 1004, and a correct licence under the wrong key 1002 again.
        EsignSdk.getInstance().authorize(app, callback);
        assertTrue(message[0].endsWith("错误码：1001"));
        assertTrue(authorize(KEY, "not a licence").endsWith("错误码：1002"));
        assertTrue(authorize(KEY, secret("com.other.app", "http://localhost/")).endsWith("错误码：1004"));
        assertTrue(authorize("another-key", secret(app.getPackageName(), "http://localhost/")).endsWith("错误码：1002"));
    }

    @Test
    public void asksTheServerWhichRefuses() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // A queued 403 makes the server refuse the licence; the test then expects code 2003.
            server.enqueue(new MockResponse().setResponseCode(403));
            String url = server.url("/license/check").toString();
            authorize(KEY, secret(app.getPackageName(), url));

            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/license/check", request.getPath());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            // Expected sign is SHA-256 over pituLicense, bundleId, "android", timestamp and
            // deviceId joined with no separator, then Base64; timestamp and deviceId are taken
            // from the body because the test cannot predict them.
            String signed = "P-1" + app.getPackageName() + "android" + body.getString("timestamp") + body.getString("deviceId");
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(signed.getBytes())),
                    body.getString("sign"));
            assertEquals("P-1", body.getString("pituLicense"));
            assertEquals(app.getPackageName(), body.getString("bundleId"));
            // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
            // so a callback posted to the main thread can run; stops as soon as message[0] is set.
            for (int i = 0; i < 500 && message[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(message[0], message[0].endsWith("错误码：2003"));
        }
    }

    @Test
    public void expiredSavedLicenceFails() throws Exception {
        File saved = new File(app.getExternalFilesDir(null), "pituLicense");
        // The saved record is encrypted with the same scheme and has expiredTime 1000; the test
        // expects authorize to find it expired and report 3001.
        Files.write(saved.toPath(), encrypt(KEY, "{\"status\":0,\"expiredTime\":1000}").getBytes());
        assertTrue(authorize(KEY, secret(app.getPackageName(), "http://localhost/")).endsWith("错误码：3001"));
    }

    @Test
    public void opensAndClosesTheH5Screen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EsignSdk.getInstance().startH5Activity(host, "https://example.com/sign");
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // startH5Activity is expected to start H5Activity for a result with request code 17,
        // carrying the URL in the "url" extra.
        assertEquals(17, started.requestCode);
        assertEquals(H5Activity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("https://example.com/sign", started.intent.getStringExtra("url"));

        // The H5 screen is built from the captured intent so finishH5Activity acts on this very
        // instance.
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, started.intent).setup().get();
        EsignSdk.getInstance().finishH5Activity();
        assertTrue(h5.isFinishing());

        // setTitleColor is expected to store the resource id unchanged in ThemeSettings.
        EsignSdk.getInstance().setTitleColor(android.R.color.black);
        assertEquals(android.R.color.black, ThemeSettings.getInstance().getTitleColor());
    }
}
