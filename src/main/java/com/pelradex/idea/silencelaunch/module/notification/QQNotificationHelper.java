package com.pelradex.idea.silencelaunch.module.notification;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.NotificationHandler;

public abstract class QQNotificationHelper extends NotificationHandler {

    private String sendName;

    private String message;

    public String getSendName() {
        return sendName;
    }

    public String getMessage() {
        return message;
    }

    public QQNotificationHelper(BroadcastHandler broadcastHandler) {
        super(broadcastHandler);
    }

    @Override
    public String[] packageNameList() {
        return new String[]{
                "com.tencent.mobileqq"
        };
    }

    /**
     * Expects tickerText to be the sender, two separator characters, then android.text; e.g.
     * ticker "abc: hello" (10) and text "hello" (5) keep 10-5-2=3 chars, "abc". Without either
     * value, or with a ticker too short for both, the sender is "".
     */
    @Override
    public void handler(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        message = notification.extras.getString("android.text");
        CharSequence ticker = notification.tickerText;
        sendName = message == null || ticker == null || ticker.length() < message.length() + 2 ? ""
                : ticker.subSequence(0, ticker.length() - message.length() - 2).toString();
        // Both fields are filled before the subclass hook runs, so the getters hold this
        // notification's values inside handlerMessage.
        handlerMessage(sbn);
    }

    public abstract void handlerMessage(StatusBarNotification sbn);
}
