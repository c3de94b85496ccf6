package com.pelradex.idea.silencelaunch.ui.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;

import com.pelradex.idea.silencelaunch.manager.impl.inner.Message;
import com.pelradex.idea.silencelaunch.manager.impl.inner.MessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 以悬浮窗形式显示的Dialog基类
 */
public abstract class BasicDialog extends Dialog {

    protected View view;

    protected Window window;

    /**
     * Shared by every dialog of every subclass. Entries are added in onStart, on every show, and
     * removed only when the dialog is cancelled.
     */
    private static final List<BasicDialog> dialogList = new ArrayList<>();

    public BasicDialog(Context context, int style) {
        super(context, style);
        // The layout is inflated in the base constructor, before subclass fields are set, so
        // layout() must not depend on subclass instance state.
        this.view = LayoutInflater.from(context).inflate(layout(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(view);
        window = this.getWindow();
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for overlay windows. Older
        // versions use TYPE_SYSTEM_ALERT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //noinspection ConstantConditions
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            //noinspection deprecation
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Unregister on cancel; onStart registers it so a TO_HOME message can cancel it.
        setOnCancelListener(dialog -> dialogList.remove(BasicDialog.this));
    }

    /**
     * Runs on every show, while onCreate runs on the first only, so a dialog cancelled and shown
     * again is registered again. The cancel listener, run later, removes one entry.
     */
    @Override
    protected void onStart() {
        super.onStart();
        dialogList.add(this);
    }

    /**
     * Dialog的布局文件id
     *
     * @return 布局id
     */
    @LayoutRes
    protected abstract int layout();

    static {
        // Runs once when the class loads and registers one handler for all dialogs. On TO_HOME it
        // cancels every dialog still in the list.
        new MessageHandler() {
            @Override
            public void handlerMessage(Message message) {
                if (message.what == Message.What.TO_HOME) {
                    synchronized (BasicDialog.class) {
                        for (BasicDialog dialog : dialogList) {
                            dialog.cancel();
                        }
                    }
                }
            }
        };
    }

}
