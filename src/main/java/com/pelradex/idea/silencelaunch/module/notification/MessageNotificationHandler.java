/*
 * Abstract base for handlers of notifications from SMS apps. It fixes the packages watched to the
 * stock and Google messaging apps and leaves the handling to subclasses.
 */
package com.pelradex.idea.silencelaunch.module.notification;

import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.NotificationHandler;

/**
 * 短信应用的通知处理
 *
 */
public abstract class MessageNotificationHandler extends NotificationHandler {

    public MessageNotificationHandler(BroadcastHandler broadcastHandler) {
        super(broadcastHandler);
    }

    @Override
    public String[] packageNameList() {
        return new String[]{
                "com.android.mms",
                "com.google.android.apps.messaging"
        };
    }

}
