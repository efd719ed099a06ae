package com.sylarix.sxdd.mobile.business.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class UIUtils {

    private final Context mContext;

    private UIUtils(Context context) {
        this.mContext = context;
    }

    /**
     * A new instance each call, so the width always comes from the context passed in.
     */
    public static UIUtils getInstance(Context context) {
        return new UIUtils(context);
    }

    /**
     * 屏幕宽度（像素）
     */
    public int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }
}
