/*
 * One Robolectric test of PreviewActivity: it shows the "actionList" extra as its action text, and
 * two clicks on the record button start and then stop recording. After the second click the
 * activity finishes with RESULT_OK and a "fileName" extra naming an .mp4 file under the app's
 * files directory.
 */
package com.belretra.esignsdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belretra.esignsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void showsActionsRecordsAndReturnsTheFile() {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("actionList", "眨眨眼")).setup().get();
        assertEquals("眨眨眼", ((TextView) activity.findViewById(R.id.tv_action)).getText().toString());
        TextView record = activity.findViewById(R.id.btn_record);
        // The first click starts recording and the button label changes to the stop text.
        record.performClick();
        assertEquals("停止录制", record.getText().toString());
        // The second click stops recording and finishes with the file path as the result.
        record.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String file = shadowOf(activity).getResultIntent().getStringExtra("fileName");
        assertTrue(file, file.startsWith(activity.getFilesDir().getPath()) && file.endsWith(".mp4"));
    }
}
