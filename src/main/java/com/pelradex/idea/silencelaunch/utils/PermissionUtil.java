package com.pelradex.idea.silencelaunch.utils;

import android.content.Context;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * 权限检查工具
 */
public class PermissionUtil {

    /**
     * 检查是否拥有通知栏读取权限
     *
     * @param context 上下文
     * @return 本应用是否为已启用的通知监听器
     */
    public static boolean checkPermissionNotification(Context context) {
        // Reads the "enabled_notification_listeners" secure setting, which lists each enabled
        // listener's component.
        return NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.getPackageName());
    }

    /**
     * 检查是否拥有悬浮窗权限
     *
     * @param context 上下文
     * @return 是否允许显示在其他应用上层
     */
    public static boolean checkPermissionWindow(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
