/*
 * Fans status-bar notifications out to handlers by the posting app's package name. register files
 * a handler under every package it lists, and handlerNotification looks the package up on a new
 * thread per notification and calls each enabled handler in registration order. init must run
 * before either, since it creates the table.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.service.notification.StatusBarNotification;

import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.module.NotificationHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class NotificationHandlerManager implements Manager {

    private Hashtable<String, List<NotificationHandler>> handlerTable;

    @Override
    public void init() {
        handlerTable = new Hashtable<>();
    }

    public void register(NotificationHandler notificationHandler) {
        synchronized (this) {
            for (String packageName : notificationHandler.packageNameList()) {
                List<NotificationHandler> handlerList = handlerTable.get(packageName);
                if (handlerList == null) {
                    handlerList = new ArrayList<>();
                    handlerTable.put(packageName, handlerList);
                }
                // Registering the same handler twice, or listing a package twice in its list,
                // makes it run twice for each notification of that package.
                handlerList.add(notificationHandler);
            }
        }
    }

    public void handlerNotification(final StatusBarNotification sbn) {
        new Thread(() -> {
            List<NotificationHandler> notificationHandlerList = handlerTable.get(sbn.getPackageName());
            if (notificationHandlerList != null) {
                for (NotificationHandler handler : notificationHandlerList) {
                    if (handler.isEnabled()) {
                        handler.handler(sbn);
                    }
                }
            }
        }).start();
    }
}
