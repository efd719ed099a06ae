/*
 * Converts dp to pixels by multiplying by the display density, without rounding; for example,
 * 267dp at density 2 gives 534.0.
 */
package com.sylarix.sxdd.mobile.business.widget.loadingdialog;

import android.content.Context;

// 实用工具类
public class SizeUtils {

    /**
     * dip转成Pixel
     */
    public static float dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (dipValue * scale);
    }

}
