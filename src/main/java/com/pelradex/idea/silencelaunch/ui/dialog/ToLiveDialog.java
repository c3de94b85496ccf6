/*
 * A dialog anchored to the bottom of the screen and sized to 80% of its height. It closes from its
 * button or from a long enough downward drag. The window animation style is applied after show().
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.listener.ViewScrollTouchListener;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BasicDialog;

public class ToLiveDialog extends BasicDialog {

    public ToLiveDialog(@NonNull Context context) {
        super(context, R.style.messageDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // window comes from the base class; when it is null, the gravity and sizing steps are
        // skipped.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // For example, a display 2400 px high gives a height of 1920 px.
            layoutParams.height = (int) (0.8 * displayMetrics.heightPixels);
            window.setAttributes(layoutParams);
        }

        findViewById(R.id.dialogToLive_button).setOnClickListener(view -> cancel());

        // Swiping down far enough closes the dialog
        ViewScrollTouchListener viewScrollTouchListener = new ViewScrollTouchListener() {

            @Override
            public boolean down(int length) {
                // A length of 121 cancels the dialog and returns true; 120 or less returns false
                // and leaves it open.
                if (length > 120) {
                    ToLiveDialog.this.cancel();
                    return true;
                }
                return false;
            }
        };
        // Only downward drags are acted on, so upward movement is switched off on the listener.
        viewScrollTouchListener.setAllowUp(false);
        view.setOnTouchListener(viewScrollTouchListener);
    }

    @Override
    public void show() {
        super.show();
        // The animation style is set after super.show(), and getWindow() is used here without a
        // null check.
        getWindow().setWindowAnimations(R.style.bottomAnimation);
    }

    @Override
    protected int layout() {
        return R.layout.dialog_to_live;
    }
}
