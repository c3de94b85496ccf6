/*
 * Notification-intercepting counterpart of a BroadcastHandler. It takes the owner's config at
 * construction through getConfig, which may create the default config. BroadcastHandler.setConfig
 * then pushes each later config in through updateConfig, and isEnabled reads whichever config is
 * current.
 */
package com.pelradex.idea.silencelaunch.module;

import android.service.notification.StatusBarNotification;

/**
 * 用于取代广播监听的通知拦截处理器
 */
public abstract class NotificationHandler {

    private HandlerConfig config;

    public NotificationHandler(BroadcastHandler broadcastHandler) {
        config = broadcastHandler.getConfig();
    }

    /**
     * 获取要处理的目标app的包名
     *
     * @return 包名列表
     */
    public abstract String[] packageNameList();

    public void updateConfig(HandlerConfig config) {
        this.config = config;
    }

    /**
     * 通知处理方式
     *
     * @param sbn 目标通知
     */
    public abstract void handler(StatusBarNotification sbn);

    /**
     * 判断此通知处理器是否已启用
     */
    public boolean isEnabled() {
        return config.isEnabled();
    }
}
