/*
 * Centers a dialog and sizes it to a share of the screen width, after BasicDialog's onCreate has
 * set the content view and the overlay window type. A subclass sets widthFraction before onCreate
 * runs, and a value of 0 skips this step.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.base;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelradex.idea.silencelaunch.R;

/**
 * 居于屏幕中间的Dialog
 */
public abstract class CenterDialog extends BasicDialog {

    protected double widthFraction = 0.8;

    public CenterDialog(Context context) {
        super(context, R.style.messageDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (window != null && widthFraction != 0) {
            window.setGravity(Gravity.CENTER);
            // 根据Dialog距离屏幕两侧的距离进行缩放
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // The width is the screen's pixel width times widthFraction, truncated: 1080 px at 0.8
            // gives 864 px. The height follows the content.
            params.width = (int) ((dm.widthPixels) * widthFraction);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }
}
