/*
 * Loading dialog whose text and text size may be set before or after it is created. The setters
 * store the values, and applyText pushes them to the view once onCreate has found it. Back is
 * governed by interceptBack, which starts as true.
 */
package com.sylarix.sxdd.mobile.business.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.sylarix.sxdd.mobile.business.R;

/**
 * 加载中弹框：转圈 + 文字。Back closes it only when interceptBack is false; touching outside
 * never does.
 */
public class LoadingDialog extends Dialog {

    private TextView mLoadingText;
    private String loadingText;
    /**
     * Text size in sp, -1 keeps the layout's 14sp.
     */
    private int textSize = -1;
    private boolean interceptBack = true;

    public LoadingDialog(Context context) {
        super(context, R.style.alert_dialog_center);
        // Reads the initial true, so Back stays blocked until setInterceptBack(false).
        setCancelable(!interceptBack);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        mLoadingText = findViewById(R.id.tv_loading_text);
        // Applies any text or size set before the dialog was created.
        applyText();
    }

    public void setLoadingText(String text) {
        this.loadingText = text;
        applyText();
    }

    public void setSize(int size) {
        this.textSize = size;
        applyText();
    }

    /**
     * true: Back 键不关闭弹框
     */
    public void setInterceptBack(boolean interceptBack) {
        this.interceptBack = interceptBack;
        setCancelable(!interceptBack);
    }

    private void applyText() {
        // Before onCreate the view does not exist yet; the stored values are applied later from
        // onCreate.
        if (mLoadingText == null) {
            return;
        }
        mLoadingText.setText(loadingText);
        // setSize(-1) after another size does not restore 14sp; it only skips setting a size, so
        // the earlier one stays.
        if (textSize != -1) {
            mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }
}
