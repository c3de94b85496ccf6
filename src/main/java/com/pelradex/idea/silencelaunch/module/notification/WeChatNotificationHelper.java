package com.pelradex.idea.silencelaunch.module.notification;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.NotificationHandler;

/**
 * 微信信息处理基类
 *
 */
public abstract class WeChatNotificationHelper extends NotificationHandler {

    private String sendName;

    private String message;

    public String getSendName() {
        return sendName;
    }

    public String getMessage() {
        return message;
    }

    public WeChatNotificationHelper(BroadcastHandler broadcastHandler) {
        super(broadcastHandler);
    }

    @Override
    public String[] packageNameList() {
        return new String[]{
                "com.tencent.mm"
        };
    }

    /**
     * Sender comes from android.title, and the message is whatever follows it plus two separator
     * characters in the ticker; e.g. title "abc" and ticker "abc: hello" give substring(5),
     * "hello". A missing title gives sender "", and a missing or too short ticker message "".
     */
    @Override
    public void handler(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // 发送者名称
        sendName = notification.extras.getString("android.title", "");
        // 信息
        CharSequence ticker = notification.tickerText;
        message = ticker == null || ticker.length() < sendName.length() + 2 ? ""
                : ticker.toString().substring(sendName.length() + 2);
        // getSendName and getMessage hold this notification's values when handlerMessage runs.
        handlerMessage(sbn);
    }

    public abstract void handlerMessage(StatusBarNotification sbn);

}
