/*
 * Fixes the order in which subclasses set up a screen inside onCreate: title, layout, views, data,
 * then start.
 */
package com.belretra.base.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, because window features such as no title must be requested
        // before content is set.
        setNoTitle();
        setContentView(layoutId());
        initView();
        initData();
        start();
    }

    protected abstract void setNoTitle();

    protected abstract int layoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void start();
}
