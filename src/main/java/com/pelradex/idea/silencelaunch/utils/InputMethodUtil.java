/*
 * Gives a view focus and asks the input method manager to show the soft keyboard for it.
 */
package com.pelradex.idea.silencelaunch.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 输入法工具
 */
public class InputMethodUtil {

    /**
     * 使控件获得焦点并弹出软键盘
     *
     * @param context 上下文
     * @param view    接收输入的控件
     */
    public static void showInputMethod(Context context, View view) {
        // Focus comes first because showSoftInput acts on the view that currently holds input
        // focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
