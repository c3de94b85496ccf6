/*
 * Copies plain text to the system clipboard and reads it back; both methods fetch the clipboard
 * service on each call and report its absence through the return value.
 */
package com.pelradex.idea.silencelaunch.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪切板工具
 */
public class ClipBoardUtil {

    /**
     * 复制文本到剪切板
     *
     * @param context 上下文
     * @param text    文本
     * @return 是否复制成功
     */
    public static boolean clipIt(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return false;
        }
        // The "text" label only describes the clip; paste reads the item's text and ignores it.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    /**
     * 获取剪切板中的文本
     *
     * @param context 上下文
     * @return 剪切板中的文本，没有时返回null
     */
    public static String paste(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return null;
        }
        ClipData clipData = cm.getPrimaryClip();
        // No clip and a clip with no items both give null; only the first item is ever read.
        if (clipData == null || clipData.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clipData.getItemAt(0).getText();
        // getText is null for an item that holds only a URI or an intent.
        return text == null ? null : text.toString();
    }
}
