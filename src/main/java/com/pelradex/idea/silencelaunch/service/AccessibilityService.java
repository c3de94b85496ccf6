/*
 * Accessibility service that uses a static flag to report whether the system has it connected. On
 * each window-state change it records and logs the foreground window's class and package name.
 */
package com.pelradex.idea.silencelaunch.service;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.pelradex.idea.silencelaunch.utils.PrintUtil;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    /**
     * Static, so other code can read it without a service instance. It is true from connection
     * until unbind.
     */
    private static boolean isOpen;

    public static boolean isOpen() {
        return isOpen;
    }

    private CharSequence mWindowClassName;
    private String mCurrentPackage;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // 记录窗口类名称.
            mWindowClassName = event.getClassName();
            // A null package name becomes "", so the log call and later reads need no null check.
            mCurrentPackage = event.getPackageName() == null ? "" : event.getPackageName().toString();
            PrintUtil.println(mCurrentPackage);
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        isOpen = true;
        PrintUtil.println("isOpen: " + isOpen);
        super.onServiceConnected();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isOpen = false;
        PrintUtil.println("isOpen: " + isOpen);
        return super.onUnbind(intent);
    }
}
