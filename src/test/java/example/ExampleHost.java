/*
 * Runs three host-side flows in one Robolectric test and prints what comes back instead of
 * asserting it. The EsignSdk singleton is given a title and credentials, asked to authorize, and
 * then asked to open its H5Activity, whose title and exception text are printed. The SesPlugin
 * picker is driven through SesPluginTest's Host and Docs provider, and a MyAlertDialog is built
 * with four texts and a click listener before its right button is clicked.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belretra.esignsdk.EsignSdk;
import com.belretra.esignsdk.R;
import com.belretra.esignsdk.h5.H5Activity;
import com.sylarix.sxdd.mobile.business.widget.MyAlertDialog;

import cordova.plugin.sesPlugin.SesPluginTest;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hosts' part, under Robolectric: an app, a Cordova activity and a dialog; prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EsignSdk sdk = EsignSdk.getInstance();
        sdk.setTitle("电子签署");
        sdk.init("demo-key", "demo-secret");
        sdk.authorize(app, new EsignSdk.LicenseCallback() {
            public void onSuccess() {
                System.out.println("licence: ok");
            }

            public void onFail(String data) {
                System.out.println("licence: " + data);
            }
        });
        sdk.startH5Activity(app, "https://localhost/sign");
        // The H5Activity is built from the intent that startH5Activity recorded, so it receives
        // the same extras the SDK set.
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("H5 title: " + ((TextView) h5.findViewById(R.id.tv_title)).getText());
        System.out.println("H5 shows: " + ((TextView) h5.findViewById(R.id.tv_exception)).getText());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SesPluginTest.Docs.class, "docs");
        SesPluginTest.Host cordova = Robolectric.buildActivity(SesPluginTest.Host.class).setup().get();
        // Storage was granted above, so selectFile starts the picker right away and the next
        // started-for-result entry is that picker.
        cordova.selectFile(".pdf", "1");
        Intent picker = shadowOf(cordova).getNextStartedActivityForResult().intent;
        System.out.println("picker: " + picker.getAction() + " " + Arrays.toString(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Uri file = Uri.parse("content://docs/contract.pdf");
        shadowOf(cordova.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("%PDF-1.4".getBytes()));
        // Unlike SesPluginTest.pick, this result carries the file as the intent's data rather than
        // in ClipData. The registered stream gives the file its bytes, and Docs gives it its name
        // and PDF type.
        shadowOf(cordova).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        System.out.println("selectFile: " + cordova.answer.getStrMessage());

        MyAlertDialog dialog = new MyAlertDialog(app).setTitleText("温馨提示").setContentText("是否继续？")
                .setLeftText("取消").setRightText("继续");
        dialog.setCustomDialogListener(new MyAlertDialog.MyDialogClickListener() {
            public void clickLeft(Dialog d, Object arg) {
                System.out.println("dialog: left");
            }

            public void clickRight(Dialog d, Object arg) {
                System.out.println("dialog: right");
            }
        });
        System.out.println("dialog showing: " + dialog.isShowing());
        // The click on the right-hand text view is expected to reach clickRight through the
        // listener set above.
        dialog.findViewById(com.sylarix.sxdd.mobile.business.R.id.tv_dialog_right).performClick();
    }
}
