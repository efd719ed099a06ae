/*
 * FieldView calls this with itself once its circle-and-cross drawing is complete.
 */
package com.sylarix.sxdd.mobile.business.widget.loadingdialog;

import android.view.View;

public interface DrawFinishListener {
    void dispatchFinishEvent(View v);
}
