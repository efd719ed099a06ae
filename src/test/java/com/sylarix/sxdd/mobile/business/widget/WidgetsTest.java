/*
 * Robolectric tests of the business widgets: MyAlertDialog set up through its chained setters,
 * FieldView's drawing and finish callback, LoadingDialog's back handling, and the ClickThrottle
 * timer. Both dialogs are built on one started plain Activity, and a StringBuilder records the
 * dialog button listeners in the order they run.
 */
package com.sylarix.sxdd.mobile.business.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import app.crypto.ClickThrottle;

import com.sylarix.sxdd.mobile.business.R;
import com.sylarix.sxdd.mobile.business.widget.loadingdialog.FieldView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Gets "L" or "R" per listener call, so one string shows both which buttons were pressed and
     * their order.
     */
    private final StringBuilder clicks = new StringBuilder();

    /** Built as SesHandler.permissionAlert builds it. */
    private MyAlertDialog alert(String left, int width) {
        // alert never calls show, yet the test expects the dialog to be showing once it returns.
        MyAlertDialog d = new MyAlertDialog(activity).setCanceledOnTouchOut(false).setBackCancelable(true);
        d.setTitleText("温馨提示").setLeftText(left).setRightText("继续").setContentText("需要存储权限")
                .setContentSize(15).setWidth(width);
        d.setCustomDialogListener(new MyAlertDialog.MyDialogClickListener() {
            public void clickLeft(Dialog dialog, Object arg) { clicks.append("L"); }
            public void clickRight(Dialog dialog, Object arg) { clicks.append("R"); }
        });
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text wraps only under native graphics
    public void alertShowsTextsAndReachesListener() {
        // Width 0 is expected to give a 267 px window, and both buttons with their divider stay
        // visible.
        MyAlertDialog d = alert("取消", 0);
        assertTrue(d.isShowing());
        assertEquals("温馨提示", text(d, R.id.tv_title_dialog));
        assertEquals("需要存储权限", text(d, R.id.tv_dailog_content));
        assertEquals("取消", text(d, R.id.tv_dialog_left));
        assertEquals("继续", text(d, R.id.tv_dialog_right));
        assertEquals(View.VISIBLE, d.findViewById(R.id.alt_dlg_btline).getVisibility());
        assertEquals(267, d.getWindow().getAttributes().width);
        d.findViewById(R.id.tv_dialog_right).performClick();
        assertFalse(d.isShowing());
        // A second dialog's left click adds "L" after the first dialog's "R"; the right click also
        // dismissed the first dialog.
        alert("取消", 0).findViewById(R.id.tv_dialog_left).performClick();
        assertEquals("RL", clicks.toString());

        // Left text "noleft" is expected to hide the left button and its divider, leaving only the
        // right button; a width of 300 is used as given.
        d = alert("noleft", 300);
        assertEquals(View.GONE, d.findViewById(R.id.tv_dialog_left).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.alt_dlg_btline).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_dialog_right).getVisibility());
        assertEquals(300, d.getWindow().getAttributes().width);

        // 400 characters overflow the content area; initMaxContentHeight(200) caps the content
        // container at 200 px, and the text wraps only under native graphics.
        MyAlertDialog tall = new MyAlertDialog(activity).setContentText(new String(new char[400]).replace('\0', '字'))
                .setWidth(300).initMaxContentHeight(200);
        tall.show();
        assertEquals(200, tall.findViewById(R.id.dlg_ll_content).getLayoutParams().height);
    }

    /**
     * Measured and laid out at exactly 100 by 100 so draw has a size to work with; calls[0] counts
     * finish callbacks.
     */
    private FieldView field(boolean dynamic, int[] calls) {
        FieldView v = new FieldView(activity);
        v.setDrawDynamic(dynamic);
        v.setOnDrawFinishListener(view -> calls[0]++);
        v.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        v.layout(0, 0, 100, 100);
        return v;
    }

    @Test
    public void fieldViewReportsFinishOnceTheCrossIsDrawn() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        int[] calls = {0};
        FieldView v = field(true, calls);
        // speed 2: arc done at frame 50, first diagonal (40 px) passes at frame 70, second at 90
        for (int frame = 1; frame < 90; frame++) v.draw(canvas);
        // After 89 draws the cross is not complete, so no callback yet; the 90th draw completes
        // the second diagonal and fires the listener once.
        assertEquals(0, calls[0]);
        v.draw(canvas);
        assertEquals(1, calls[0]);

        int[] staticCalls = {0};
        // With dynamic drawing off, a single draw is expected to report finish once.
        field(false, staticCalls).draw(canvas);
        assertEquals(1, staticCalls[0]);
    }

    @Test
    public void loadingDialogShowsTextAndKeepsBack() {
        LoadingDialog d = new LoadingDialog(activity);
        d.setLoadingText("加载中");
        d.setInterceptBack(true);
        d.show();
        assertEquals("加载中", text(d, R.id.tv_loading_text));
        // While back is intercepted the dialog stays showing; after clearing the flag, back
        // dismisses it.
        d.onBackPressed();
        assertTrue(d.isShowing());
        d.setInterceptBack(false);
        d.onBackPressed();
        assertFalse(d.isShowing());
    }

    @Test
    public void clickThrottleRapidWithin500ms() {
        // The first call only records the time; a second call straight after counts as rapid.
        ClickThrottle.isRapidCall();
        assertTrue(ClickThrottle.isRapidCall());
        // Moving lastCallTime 500 ms back makes the gap at least 500 ms, so the next call is not
        // rapid.
        ClickThrottle.lastCallTime -= 500;
        assertFalse(ClickThrottle.isRapidCall());
    }
}
