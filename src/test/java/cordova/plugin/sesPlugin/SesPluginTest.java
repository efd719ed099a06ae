/*
 * Drives the SesPlugin selectFile action end to end under Robolectric. A Cordova activity calls
 * the plugin as JavaScript would, Robolectric's shadow records the document-picker intent the
 * plugin starts, and the test feeds a result back through that same shadow so the plugin answers
 * on the captured callback. A content provider registered under the authority docs reports a name
 * and MIME type for each picked URI, while the shadow content resolver supplies each file's bytes.
 * The tests check the picker's intent extras, the JSON or error string sent back, the toasts for
 * bad arguments, and the storage dialog that has to be confirmed before a picker opens.
 */
package cordova.plugin.sesPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.sylarix.sxdd.mobile.business.R;

import java.io.ByteArrayInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets a fresh Host from setUp, and the picker result, the plugin's answer and the
 * toasts all pass through Robolectric shadows, so no real user action is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class SesPluginTest {

    /** The app's Cordova activity: loads res/xml/config.xml, which registers SesPlugin. */
    public static class Host extends CordovaActivity {
        /**
         * super.onCreate must run first because it loads config.xml and sets launchUrl. loadUrl
         * then creates appView and its plugin manager, which selectFile looks up.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loadUrl(launchUrl);
        }

        /**
         * Holds the last PluginResult the plugin sent. It is null until the plugin answers and is
         * overwritten by each later answer, so tests read it right after the step that should
         * produce it.
         */
        public PluginResult answer;

        /** What JS does: cordova.exec(..., "SesPlugin", "selectFile", [types, num]). */
        public void selectFile(String types, String num) throws Exception {
            // The callback overrides sendPluginResult only to capture the result, so nothing is
            // sent to a web page. The arguments go as a two-element JSON array, types first and
            // num second.
            appView.getPluginManager().getPlugin("SesPlugin").execute("selectFile", new JSONArray().put(types).put(num),
                    new CallbackContext("cb", appView) {
                        @Override
                        public void sendPluginResult(PluginResult pluginResult) {
                            answer = pluginResult;
                        }
                    });
        }
    }

    /** The document provider: names and types of the picked files. */
    public static class Docs extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), 3});
            return cursor;
        }
        /**
         * The type depends only on the suffix: a path ending in .pdf is application/pdf, and every
         * other path, b.png included, is image/png.
         */
        public String getType(Uri uri) { return uri.getPath().endsWith(".pdf") ? "application/pdf" : "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private Host host;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the plugin is loaded before any test calls
        // selectFile. The provider's authority docs matches the URIs that doc builds.
        host = Robolectric.buildActivity(Host.class).setup().get();
        Robolectric.setupContentProvider(Docs.class, "docs");
    }

    /**
     * Returns the picker intent the plugin started, or null if it started none; tests use null to
     * detect rejected arguments or a pending permission prompt. getNextStartedActivityForResult
     * also consumes the entry, so a later call sees only later starts.
     */
    private Intent select(String types, String num) throws Exception {
        host.selectFile(types, num);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * The registered stream holds the name's own bytes. That is why the base64 payloads the tests
     * expect are derived from the file names.
     */
    private Uri doc(String name) {
        Uri uri = Uri.parse("content://docs/" + name);
        shadowOf(host.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(name.getBytes()));
        return uri;
    }

    /**
     * Builds the result the way a multi-select picker returns it: every URI goes in ClipData and
     * none as the intent's data. It is delivered with RESULT_OK to the request that matches the
     * picker intent. At least one URI is required, since uris[0] throws on an empty call.
     */
    private void pick(Intent picker, Uri... uris) {
        ClipData clip = ClipData.newRawUri("files", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, data);
    }

    /**
     * Without this grant, select returns null and a dialog appears instead, as asksForStorageFirst
     * checks.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void selectsFilesAndAnswersJs() throws Exception {
        grantStorage();
        // Each extension maps to a MIME type in the given order, and num 2 comes back as
        // EXTRA_ALLOW_MULTIPLE set to true.
        Intent picker = select(".pdf,.png", "2");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        pick(picker, doc("a.pdf"), doc("b.png"));
        // getStatus returns an int, so the expected status is compared by ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), host.answer.getStatus());
        // The success message is a JSON object whose fileList keeps the picked order. Each entry
        // has the provider's name and a data URL made of the type from Docs.getType and the base64
        // of doc's bytes.
        JSONArray files = new JSONObject(host.answer.getStrMessage()).getJSONArray("fileList");
        assertEquals(2, files.length());
        assertEquals("a.pdf", files.getJSONObject(0).getString("name"));
        assertEquals("data:application/pdf;base64,YS5wZGY=", files.getJSONObject(0).getString("data"));
        assertEquals("data:image/png;base64,Yi5wbmc=", files.getJSONObject(1).getString("data"));
    }

    @Test
    public void tooManyFilesCancelAndBadTypesFail() throws Exception {
        grantStorage();
        // Three picked files against num 2 get an error string back rather than a trimmed list.
        pick(select(".pdf", "2"), doc("a.pdf"), doc("b.pdf"), doc("c.pdf"));
        assertEquals("文件数量超出", host.answer.getStrMessage());
        // A cancelled picker, delivered with no data intent, produces the cancel message.
        shadowOf(host).receiveResult(select(".pdf", "2"), Activity.RESULT_CANCELED, null);
        assertEquals("取消选择文件", host.answer.getStrMessage());

        // An empty type list and an unknown extension both stop before any picker starts and only
        // show a toast. The reset between them keeps the second check from passing on the first
        // toast.
        assertNull(select("", "1"));
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNull(select(".exe", "1"));
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());

        // .jpg and .jpeg together yield a single image/jpeg entry, not two.
        assertArrayEquals(new String[]{"text/plain"}, select(".txt", "1").getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertArrayEquals(new String[]{"image/jpeg"}, select(".jpg,.jpeg", "1").getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertArrayEquals(new String[]{"application/pdf", "image/*"},
                select(".pdf,.png,image/*,.gif", "").getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void asksForStorageFirst() throws Exception {
        // Runs the same flow twice on fresh activities, first denying and then granting storage.
        // Each pass starts no picker from select and instead shows a dialog whose right button
        // leads to the permission request.
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            host = Robolectric.buildActivity(Host.class).setup().get();
            assertNull(select(".pdf", "1"));
            assertEquals("温馨提示", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_dialog)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_right).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // Drains any start recorded so far, so the final check sees only the picker opened
            // after the grant.
            shadowOf(host).getNextStartedActivityForResult();
            host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
        }
        // The latest toast still comes from the denied pass, which the check relies on since the
        // granted pass must show none. The granted pass is expected to have started the picker.
        assertEquals("请打开文件存储权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(host).getNextStartedActivityForResult().intent.getAction());
    }
}
