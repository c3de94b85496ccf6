/*
 * A bottom dialog that shows one message, with a button that cancels it. Callers set the text from
 * a string or a resource id, choose start or centered alignment, or set and show in a single call.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;

/**
 * 文字对话窗
 */
public class MessageDialog extends BottomDialog {

    private final TextView textView;

    public MessageDialog(@NonNull Context context) {
        super(context);
        // The TextView is found in the constructor through the base class's view, so the message
        // can be set before show() is called.
        textView = view.findViewById(R.id.dialogDefault_message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.dialogDefault_button).setOnClickListener(view -> cancel());
    }

    public void setMessage(String message) {
        textView.setText(message);
    }

    public void setMessage(int resId) {
        textView.setText(resId);
    }

    /**
     * true aligns the text to the start; false centers it.
     */
    public void textLayout(boolean left) {
        if (left) {
            textView.setGravity(Gravity.START);
        } else {
            textView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The text is set before show(), so the dialog's first display already carries it.
     */
    public void setMessageAndShow(String message) {
        setMessage(message);
        show();
    }

    public void setMessageAndShow(int resId) {
        setMessage(resId);
        show();
    }

    @Override
    protected int layout() {
        return R.layout.dialog_message;
    }
}
