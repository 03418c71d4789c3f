package com.obmetro.kl.tools;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obmetro.kl.R;

/**
 * Loading dialog: a spinner with a message. It cannot be cancelled by the user; the caller
 * dismisses it.
 */
public class DialogUtils extends Dialog {

    private TextView message;

    public DialogUtils(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        message = findViewById(R.id.dialog_loading_text);
    }

    public void setText(String text) {
        message.setText(text);
    }
}
