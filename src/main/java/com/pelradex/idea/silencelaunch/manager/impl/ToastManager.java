/*
 * Shows the app's styled toasts on the main thread. Every showToast form ends by posting to the
 * main looper a fresh InnerToast, whose layout follows the chosen ToastStyle and whose text colour
 * comes from a progress value in the settings. The synchronized four-argument form drops a repeat
 * of the last content within one second and, when both caller and setting ask for mixing, queues
 * the text; one background thread waits 700 ms and then shows all queued texts as one toast, one
 * per line. The Context form skips the repeat check and mixing, and init must run first so the
 * settings are reachable.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.utils.ColorUtil;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.ArrayList;

public class ToastManager implements Manager {

    private ContextManager contextManager;
    private SettingManager settingManager;
    private InnerToast innerToast;
    private Thread toastThread;
    /**
     * Content of the last toast let through, compared with the next one for the one-second repeat
     * check.
     */
    private String lastContent = "";

    /**
     * Texts waiting for the next combined toast; added to and cleared only while holding this
     * manager's lock.
     */
    private final ArrayList<String> messageList = new ArrayList<>();

    // 创建吐司的时间，为了避免短时间内弹出一大堆吐司
    private long lastTipTime = TimeUtil.getNowTime();

    @Override
    public void init() {
        this.contextManager = Managers.getInstance().getManager(ContextManager.class);
        this.settingManager = Managers.getInstance().getManager(SettingManager.class);
    }

    public void showToast(String content) {
        // These shorter forms take position and duration from the current settings, or default
        // mixing to off.
        showToast(content, settingManager.getSetting().getToastPosition(), settingManager.getSetting().getToastLength(), false);
    }

    public void showToast(String content, boolean mix) {
        showToast(content, settingManager.getSetting().getToastPosition(), settingManager.getSetting().getToastLength(), mix);
    }

    public void showToast(String content, Setting.Position position, int duration) {
        showToast(content, position, duration, false);
    }

    /**
     * Takes the caller's context and goes straight to the main thread, bypassing the repeat check
     * and mixing.
     */
    public void showToast(Context context, String content, Setting.Position position, int duration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            innerToast = new InnerToast(context);
            innerToast.setPosition(position);
            innerToast.setTextAndShow(content, duration);
        });
    }

    /**
     * 弹出吐司
     *
     * @param content  吐司内容
     * @param position 吐司位置
     */
    public synchronized void showToast(String content, Setting.Position position, int duration, boolean mix) {
        // 1秒内不能相同内容弹出吐司
        long nowTime = TimeUtil.getNowTime();
        // Example: "a" at 0 ms is shown; "a" at 800 ms is dropped without moving the clock; "a" at
        // 1200 ms is shown. Different content always passes and restarts the clock.
        if (lastContent.equals(content) && nowTime - lastTipTime < 1000) {
            return;
        }
        lastTipTime = nowTime;
        lastContent = content;
        // Mixing happens only when the caller asks for it and the user setting also has it on.
        if (mix && settingManager.getSetting().isToastMix()) {
            messageList.add(content);
            showToastWithDelay(position, duration);
        } else {
            // A Toast must be built on a thread with a looper, so construction and showing are
            // posted to the main looper rather than done on the caller's thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                innerToast = new InnerToast(contextManager.getContext());
                innerToast.setPosition(position);
                innerToast.setTextAndShow(content, duration);
            });
        }
    }

    /**
     * 延迟弹出吐司
     */
    private void showToastWithDelay(Setting.Position position, int duration) {
        // Only one waiting thread exists at a time; texts added while it sleeps join the same
        // toast. Example: "a" at 0 ms starts the thread, "b" at 300 ms is queued, and near 700 ms
        // one toast shows "a\nb".
        if (toastThread == null || !toastThread.isAlive()) {
            toastThread = new Thread(() -> {
                try {
                    // 延迟时间
                    Thread.sleep(700);
                    // The same lock showToast adds under; the thread is let go in it, so a
                    // message added after the clear starts a new one.
                    synchronized (ToastManager.this) {
                        StringBuilder content = new StringBuilder();
                        for (String message : messageList) {
                            content.append(message).append("\n");
                        }
                        new Handler(Looper.getMainLooper()).post(() -> {
                            innerToast = new InnerToast(contextManager.getContext());
                            innerToast.setPosition(position);
                            // Drops the final newline, so "a\nb\n" becomes "a\nb"; the text was
                            // copied into the builder before the list is cleared below.
                            innerToast.setTextAndShow(content.deleteCharAt(content.length() - 1).toString(), duration);
                        });
                        messageList.clear();
                        toastThread = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
            toastThread.start();
        }
    }

    /**
     * Toast with a custom view whose toast_msg TextView receives the text, which is why both
     * setText forms are overridden; being an inner class lets it read the settings.
     */
    private class InnerToast extends Toast {

        private final TextView textView;

        public InnerToast(Context context) {
            super(context);
            View view;
            // Picks the layout from the current style setting; TOAST_DEFAULT and any style without
            // its own case use the plain layout.
            switch (settingManager.getSetting().getToastStyle()) {
                case TOAST_SQUARE:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout_square, null);
                    break;
                case TOAST_BLUE:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout_blue, null);
                    break;
                case TOAST_RED:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout_red, null);
                    break;
                case TOAST_COLORFUL_BLUERED:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout_colorful_bluered, null);
                    break;
                case TOAST_COLORFUL_CYAN:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout_colorful_cyan, null);
                    break;
                case TOAST_SELF_PELRADEX:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout_self_pelradex, null);
                    break;
                case TOAST_SELF_RING:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout_self_ring, null);
                    break;
                default:
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.toast_layout, null);
                    break;
            }
            textView = view.findViewById(R.id.toast_msg);
            setView(view);
            // Starting duration and gravity; showToast replaces them through setPosition and
            // setTextAndShow.
            setDuration(Toast.LENGTH_SHORT);
            setGravity(Gravity.TOP, 0, 40);
        }

        @Override
        public void setText(int resId) {
            textView.setText(resId);
        }

        @Override
        public void setText(CharSequence text) {
            textView.setText(text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The stored progress is scaled by 1000, so the default 255 gives 0.255; colour is
                // applied only from Android O on and only for text, not resource ids.
                textView.setTextColor(ColorUtil.getColor(settingManager.getSetting().getToastColorProgress()/1000f));
            }
        }

        public void setTextAndShow(int resId) {
            setText(resId);
            show();
        }

        public void setTextAndShow(CharSequence text) {
            setText(text);
            show();
        }

        public void setTextAndShow(CharSequence text, int duration) {
            setText(text);
            setDuration(duration);
            show();
        }

        public void setPosition(Setting.Position position) {
            switch (position) {
                case TOP:
                    setGravity(Gravity.TOP, 0, 40);
                    break;
                case CENTER:
                    setGravity(Gravity.CENTER, 0, 0);
                    break;
                case BOTTOM:
                    setGravity(Gravity.BOTTOM, 0, 40);
                    break;
            }
        }

    }

    /**
     * SettingManager stores these constants by name, so renaming one breaks loading of the saved
     * style.
     */
    public enum ToastStyle {
        TOAST_DEFAULT,
        TOAST_SQUARE,
        TOAST_BLUE,
        TOAST_RED,
        TOAST_COLORFUL_BLUERED,
        TOAST_COLORFUL_CYAN,
        TOAST_SELF_RING,
        TOAST_SELF_PELRADEX
    }
}
