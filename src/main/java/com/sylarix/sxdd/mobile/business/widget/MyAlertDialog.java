/*
 * A centered alert dialog with a title, a content area and left and right buttons. Its chainable
 * setters only store values in fields. onCreate runs when the dialog is first shown and copies
 * those values onto the views and the window. So every setter must be called before the first
 * show, and setCustomDialogListener, which calls show() itself, belongs at the end of the chain.
 * After creation, the reSetRight methods change the right button directly, and button taps go
 * through onClick, which may dismiss and then forwards to the MyDialogClickListener.
 */
package com.sylarix.sxdd.mobile.business.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylarix.sxdd.mobile.business.R;
import com.sylarix.sxdd.mobile.business.widget.loadingdialog.SizeUtils;

public class MyAlertDialog extends Dialog implements View.OnClickListener {

    private TextView left, right;
    private TextView dialogTitle, dialogContent;
    private LinearLayout mDlgLlRoot, mDlgLlContent;
    private CharSequence dialogContentText;
    /**
     * Besides labelling the left button, the value "noleft" hides that button, just as
     * setLeftGone(true) does.
     */
    private String cancleText;
    private String confirmText;
    private String title;
    private MyDialogClickListener mMyDialogClickListener;
    /**
     * When set, it replaces every child of the content container in onCreate, the text view
     * included, so content text, size, color and gravity then have no visible effect.
     */
    private View selfView = null;
    private boolean leftGone = false;
    /**
     * When true, a button tap dismisses the dialog before the listener runs; when false, the
     * listener must dismiss it itself.
     */
    private boolean btnClickDismiss = true;
    private boolean backCancelable = true;
    /**
     * -1 in this field and the color, size and gravity fields below means keep the layout's own
     * value; sizes are in sp.
     */
    private int titleColor = -1;
    private int contentColor = -1;
    private int leftColor = -1;
    private int rightColor = -1;
    private int titleSize = -1;
    private int contentSize = -1;
    private int leftSize = -1;
    private int rightSize = -1;
    private int contentGravity = -1;
    /**
     * 0 means 267dp, a positive value is a width in pixels, and a negative value keeps the window
     * width from the dialog style.
     */
    private int width = 0;
    /**
     * Both heights are in pixels and apply only when positive: contentHeight sets the whole
     * window's height, while maxContentHeight caps only the content container.
     */
    private int contentHeight = 0;
    private int maxContentHeight = 0;
    private View alt_dlg_btline;


    /**
     * Uses the alert_dialog_center theme; no views exist until onCreate inflates the layout.
     */
    public MyAlertDialog(Context context) {
        super(context, R.style.alert_dialog_center);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        mDlgLlRoot = findViewById(R.id.ll_dlg_root);
        mDlgLlContent = findViewById(R.id.dlg_ll_content);
        dialogTitle = findViewById(R.id.tv_title_dialog);
        dialogContent = findViewById(R.id.tv_dailog_content);
        left = findViewById(R.id.tv_dialog_left);
        right = findViewById(R.id.tv_dialog_right);
        alt_dlg_btline = findViewById(R.id.alt_dlg_btline);
        // 设置可点击网址
        dialogContent.setMovementMethod(LinkMovementMethod.getInstance());

        // backCancelable is read only here, so calling setBackCancelable after the first show has
        // no effect.
        setCancelable(backCancelable);

        // A null or empty title hides the title view so that the layout closes up around it.
        if (TextUtils.isEmpty(title)) {
            dialogTitle.setVisibility(View.GONE);
        } else {
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
        }

        // Without content text, the text view keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(dialogContentText)) {
            dialogContent.setText(dialogContentText);
            dialogContent.setAutoLinkMask(0);
        }
        if (!TextUtils.isEmpty(cancleText)) {
            left.setText(cancleText);
        }
        // With the left button gone, the right button takes a single-button background and the
        // divider between the buttons is hidden.
        if ("noleft".equals(cancleText) || leftGone) {
            left.setVisibility(View.GONE);
            right.setBackgroundResource(R.drawable.bg_dialog_noleft);
            alt_dlg_btline.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            right.setText(confirmText);
        }

        if (titleSize != -1) {
            dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        }
        if (contentSize != -1) {
            dialogContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        }
        if (leftSize != -1) {
            left.setTextSize(TypedValue.COMPLEX_UNIT_SP, leftSize);
        }

        if (rightSize != -1) {
            right.setTextSize(TypedValue.COMPLEX_UNIT_SP, rightSize);
        }
        if (titleColor != -1) {
            dialogTitle.setTextColor(titleColor);
        }
        if (contentColor != -1) {
            dialogContent.setTextColor(contentColor);
        }

        if (leftColor != -1) {
            left.setTextColor(leftColor);
        }

        if (rightColor != -1) {
            right.setTextColor(rightColor);
        }

        if (contentGravity != -1) {
            dialogContent.setGravity(contentGravity);
        }

        if (selfView != null) {
            mDlgLlContent.removeAllViews();
            mDlgLlContent.addView(selfView);
        }

        // The window width is set before the max-height check below because that measurement reads
        // it; for example, 267dp at density 3 gives 801 pixels.
        if (width == 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = (int) SizeUtils.dip2px(getContext(), 267);
            getWindow().setAttributes(params);
        } else if (width > 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = width;
            getWindow().setAttributes(params);
        }

        if (contentHeight > 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = contentHeight;
            getWindow().setAttributes(params);
        }

        if (maxContentHeight > 0) {
            // The content is measured at most as wide as the window (the screen when the window
            // keeps its own width), so long text wraps as shown. A height spec of 0 is UNSPECIFIED,
            // so the content reports its natural height. The height is capped only when that
            // exceeds maxContentHeight.
            int windowWidth = getWindow().getAttributes().width;
            int measureWidth = windowWidth > 0 ? windowWidth : getContext().getResources().getDisplayMetrics().widthPixels;
            mDlgLlRoot.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.AT_MOST), 0);
            // Only the content container shrinks to maxContentHeight, and content shorter than the
            // cap keeps its wrapped height.
            if (mDlgLlContent.getMeasuredHeight() > maxContentHeight) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDlgLlContent.getLayoutParams();
                layoutParams.height = maxContentHeight;
                mDlgLlContent.setLayoutParams(layoutParams);
            }
        }

        left.setOnClickListener(this);
        right.setOnClickListener(this);
    }

    public MyAlertDialog setWidth(int width) {
        this.width = width;
        return this;
    }


    public MyAlertDialog initContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        return this;
    }


    public MyAlertDialog initMaxContentHeight(int maxContentHeight) {
        this.maxContentHeight = maxContentHeight;
        return this;
    }

    public MyAlertDialog setBackCancelable(boolean backCancelable) {
        this.backCancelable = backCancelable;
        return this;
    }

    public MyAlertDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public MyAlertDialog setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public MyAlertDialog setTitleSize(int titleSize) {
        this.titleSize = titleSize;
        return this;
    }

    public MyAlertDialog setContentText(CharSequence content) {
        this.dialogContentText = content;
        return this;
    }

    public MyAlertDialog setContentTextGravity(int gravity) {
        this.contentGravity = gravity;
        return this;
    }

    public MyAlertDialog setContentSize(int contentSize) {
        this.contentSize = contentSize;
        return this;
    }

    public MyAlertDialog setContentColor(int contentColor) {
        this.contentColor = contentColor;
        return this;
    }

    public MyAlertDialog setLeftText(String text) {
        this.cancleText = text;
        return this;
    }

    public MyAlertDialog setLeftSize(int leftSize) {
        this.leftSize = leftSize;
        return this;
    }

    public MyAlertDialog setLeftGone(boolean leftGone) {
        this.leftGone = leftGone;
        return this;
    }

    public MyAlertDialog setLeftColor(int leftColor) {
        this.leftColor = leftColor;
        return this;
    }

    public MyAlertDialog setRightText(String text) {
        this.confirmText = text;
        return this;
    }

    public MyAlertDialog setRightSize(int rightSize) {
        this.rightSize = rightSize;
        return this;
    }

    public MyAlertDialog setRightColor(int rightColor) {
        this.rightColor = rightColor;
        return this;
    }

    /**
     * The reSetRight methods act on the live view and do nothing before onCreate has run, while
     * right is still null.
     */
    public void reSetRightBtnEnable(boolean enable) {
        if (right != null) {
            right.setEnabled(enable);
        }
    }

    /**
     * A null text is ignored, so the current label stays.
     */
    public void reSetRightText(String text) {
        if (right != null && text != null) {
            right.setText(text);
        }
    }

    public void reSetRightBg(int res) {
        if (right != null) {
            right.setBackgroundResource(res);
        }
    }

    public void reSetRightBg(Drawable drawable) {
        if (right != null) {
            right.setBackground(drawable);
        }
    }

    public MyAlertDialog setBtnClickDismiss(boolean dismiss) {
        this.btnClickDismiss = dismiss;
        return this;
    }

    /**
     * Unlike the stored setters, this one applies at once through Dialog, so it also works after
     * show.
     */
    public MyAlertDialog setCanceledOnTouchOut(boolean isCancel) {
        this.setCanceledOnTouchOutside(isCancel);
        return this;
    }

    /**
     * Stores the listener and then shows the dialog, so every configuring setter must be called
     * before this one.
     */
    public void setCustomDialogListener(MyDialogClickListener myDialogClickListener) {
        this.mMyDialogClickListener = myDialogClickListener;
       show();
    }


    @Override
    public void onClick(View v) {
        // With btnClickDismiss true, the dialog is dismissed before the callback runs; clicks on
        // any other view fall through the switch unhandled.
        switch (v.getId()) {
            case R.id.tv_dialog_left:
                if (btnClickDismiss) {
                    this.dismiss();
                }
                if (mMyDialogClickListener != null) {
                    mMyDialogClickListener.clickLeft(this,null);
                }
                break;

            case R.id.tv_dialog_right:
                if (btnClickDismiss) {
                    this.dismiss();
                }
                if (mMyDialogClickListener != null) {
                    mMyDialogClickListener.clickRight(this,null);
                }
                break;
        }
    }

    /**
     * This dialog always passes null as arg.
     */
    public interface MyDialogClickListener {
        void clickLeft(Dialog dialog, Object arg);

        void clickRight(Dialog dialog, Object arg);
    }

    /**
     * add self View Inside
     */
    public void removeAndSetContentView(View view) {
        // The view is only stored here and goes into the content container when onCreate runs, so
        // set it before the first show.
        this.selfView = view;
    }
}
