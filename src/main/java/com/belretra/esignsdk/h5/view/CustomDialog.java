/*
 * Builds a one-button dialog from a fixed layout with a title, a message and a positive button.
 * The Builder collects texts and a listener, and create inflates them into a new CustomDialog.
 * Nothing here dismisses the dialog, so the listener must do so if the dialog should close.
 */
package com.belretra.esignsdk.h5.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.belretra.esignsdk.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        /**
         * false keeps the layout's own gravity; true centres the message text.
         */
        private boolean messageCenter;
        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessageCenter(boolean messageCenter) {
            this.messageCenter = messageCenter;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Dialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, because window features have to be requested before
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.esign_dialog_custom);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            // findViewById can succeed here because setContentView has already inflated the
            // layout.
            TextView messageView = dialog.findViewById(R.id.dialog_message);
            messageView.setText(message);
            if (messageCenter) {
                messageView.setGravity(Gravity.CENTER);
            }
            TextView positiveButton = dialog.findViewById(R.id.dialog_positive);
            // A null text leaves the button blank.
            positiveButton.setText(positiveButtonText);
            // The listener field is read at click time, so with no listener the click does
            // nothing.
            positiveButton.setOnClickListener(v -> {
                if (positiveButtonClickListener != null) {
                    // Passes the dialog and BUTTON_POSITIVE, following the usual
                    // DialogInterface.OnClickListener contract.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            // Returned unshown; the caller decides when to call show().
            return dialog;
        }
    }
}
