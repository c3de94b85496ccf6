/*
 * Leaves the two TextWatcher callbacks that fire before and during an edit empty, so a subclass
 * implements only afterTextChanged, which stays abstract.
 */
package com.pelradex.idea.silencelaunch.listener;

import android.text.TextWatcher;

/**
 * 文本修改结束监听器。
 * <p>
 * 只需实现{@link #afterTextChanged(android.text.Editable)}，在文本修改后做出操作。
 */
public abstract class TextChangedEndListener implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
