/*
 * Receives each notification the system posts. While the app's enabled setting is on, it passes
 * every one not posted by this app to the notification handler manager. The latest instance is
 * also kept in a static field so other code can reach the running listener. onCreate fetches the
 * managers and the setting used when notifications arrive, and registers this service as the
 * shared context until onDestroy removes it.
 */
package com.pelradex.idea.silencelaunch.service;

import android.service.notification.StatusBarNotification;

import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.NotificationHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;

public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    private static NotificationListenerService service;

    public static NotificationListenerService getService() {
        return service;
    }

    /**
     * The system creates the instance. Because the static field is set here, it points to the
     * newest instance even before onCreate runs.
     */
    public NotificationListenerService() {
        service = this;
    }

    private NotificationHandlerManager notificationHandlerManager;

    private Setting setting;

    private ContextManager contextManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Managers managers = Managers.getInstance();
        notificationHandlerManager = managers.getManager(NotificationHandlerManager.class);
        contextManager = managers.getManager(ContextManager.class);
        contextManager.setContext(this);
        SettingManager settingManager = managers.getManager(SettingManager.class);
        setting = settingManager.getSetting();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (setting.isEnabled() && !isOwnNotification(sbn)) {
            notificationHandlerManager.handlerNotification(sbn);
        }
    }

    /**
     * Skips this app's own notifications, such as its persistent one, so they are not handled like
     * incoming messages.
     */
    private boolean isOwnNotification(StatusBarNotification sbn) {
        return sbn.getPackageName().equals(getPackageName());
    }

    @Override
    public void onDestroy() {
        contextManager.removeContext(this);
        super.onDestroy();
    }
}
