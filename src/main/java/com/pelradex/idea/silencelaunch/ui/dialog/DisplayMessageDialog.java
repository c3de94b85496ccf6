/*
 * Centered message dialog that keeps one live dialog per column id: creating a new one for an id
 * cancels the previous one, and the stored message is written to the view on each show.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.ui.dialog.base.CenterDialog;

import java.util.HashMap;

public class DisplayMessageDialog extends CenterDialog {

    /**
     * 弹窗容器
     */
    private static final HashMap<String, DisplayMessageDialog> dialogHashMap = new HashMap<>();

    private TextView messageView;
    private String message;

    public DisplayMessageDialog(Context context, String columnId) {
        super(context);
        DisplayMessageDialog previous = dialogHashMap.get(columnId);
        if (previous != null) {
            previous.cancel();
        }
        dialogHashMap.put(columnId, this);
        // On dismiss (a cancel dismisses too) the entry goes, unless a newer dialog has taken it.
        setOnDismissListener(dialog -> dialogHashMap.remove(columnId, this));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView = findViewById(R.id.dialogDisplayMessage_message);
        TextView button = findViewById(R.id.dialogDisplayMessage_button);
        button.setOnClickListener(v -> cancel());
    }

    public void setMessageAndShow(String message) {
        this.message = message;
        show();
    }

    @Override
    public void show() {
        super.show();
        getWindow().setWindowAnimations(R.style.alphaAnimation);
        // Set after super.show(), which runs onCreate the first time and so assigns messageView; a
        // direct show() reuses the last stored message.
        messageView.setText(message);
    }

    @Override
    protected int layout() {
        return R.layout.dialog_display_message;
    }
}
