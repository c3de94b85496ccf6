/*
 * A dialog base built with the bottomDialog style that, once created, docks its window to the
 * bottom of the screen at full width and content height, and sets the bottom animation whenever
 * shown.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelradex.idea.silencelaunch.R;

/**
 * 居于屏幕底部的Dialog
 */
public abstract class BottomDialog extends BasicDialog {

    public BottomDialog(Context context) {
        super(context, R.style.bottomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (window != null) {
            // 贴于底部，宽度占满屏幕
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The changed LayoutParams take effect only once they are set back on the window.
            window.setAttributes(lp);
        }
    }

    @Override
    public void show() {
        super.show();
        window.setWindowAnimations(R.style.bottomAnimation);
    }
}
