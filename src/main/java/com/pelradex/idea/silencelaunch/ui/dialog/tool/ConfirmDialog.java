/*
 * Bottom sheet that shows a message and sends its two button clicks to positive and negative,
 * which subclasses implement.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.tool;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;

/**
 * 操作确认对话框，需要确认按钮和取消按钮
 */
public abstract class ConfirmDialog extends BottomDialog {

    /**
     * Stays null when the one-argument constructor is used, and the message view is then left
     * blank.
     */
    private String message;

    public ConfirmDialog(Context context, String message) {
        this(context);
        this.message = message;
    }

    public ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView messageView = findViewById(R.id.dialogConfirm_message);
        messageView.setText(message);

        // The left button confirms and the right one cancels. Neither click dismisses the dialog
        // here, so closing is up to the callbacks.
        findViewById(R.id.dialogConfirm_left)
                .setOnClickListener(v -> positive());
        findViewById(R.id.dialogConfirm_right)
                .setOnClickListener(v -> negative());
    }

    @Override
    protected int layout() {
        return R.layout.dialog_confirm;
    }

    /**
     * 确认按钮
     */
    public abstract void positive();

    /**
     * 取消按钮
     */
    public abstract void negative();

}
