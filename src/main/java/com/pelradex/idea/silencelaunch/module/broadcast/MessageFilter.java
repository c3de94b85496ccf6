/*
 * Handles SMS_RECEIVED broadcasts by decoding each PDU into an SmsMessage and, on the first one
 * with a body, logging sender and content and showing a fixed message. getNotificationHandler
 * supplies a MessageNotificationHandler that logs the text of posted notifications and a sender
 * derived from their ticker. The module stays off: canEnabled shows a toast and returns false, and
 * accessible returns false.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.NotificationHandler;
import com.pelradex.idea.silencelaunch.module.notification.MessageNotificationHandler;
import com.pelradex.idea.silencelaunch.utils.PrintUtil;

public class MessageFilter extends BroadcastHandler {

    private String filter = "";

    @Override
    public String[] tags() {
        return new String[]{"短信权限"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{"android.provider.Telephony.SMS_RECEIVED"};
    }

    @Override
    public void onReceive(Intent intent) {
        PrintUtil.println(intent.getPackage());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // "pdus" holds the raw PDU byte arrays of the message parts.
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                // Parts are decoded in order, and the loop returns after the first part with a
                // non-null body, so one broadcast shows at most one message.
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                String sender = messages[i].getDisplayOriginatingAddress();
                String content = messages[i].getDisplayMessageBody();
                if (content != null) {
                    PrintUtil.println("号码：" + sender + "内容：" + content);
                    display("收到一条短信啦啦啦");
                    return;
                }
            }
        }
    }

    @Override
    public NotificationHandler getNotificationHandler() {
        return new MessageNotificationHandler(this) {
            @Override
            public void handler(StatusBarNotification sbn) {
                Notification notification = sbn.getNotification();
                // "android.text" is the notification's main text extra, the message body here.
                String mesData = notification.extras.getString("android.text");
                // The sender is taken as tickerText minus the message text and two separator
                // characters. For example, ticker "abc: hi" with text "hi" gives 7 − 2 − 2 = 3
                // characters, "abc". Without either value, or with a ticker too short for both,
                // it is "".
                CharSequence ticker = notification.tickerText;
                String sender = mesData == null || ticker == null || ticker.length() < mesData.length() + 2 ? ""
                        : ticker.subSequence(0, ticker.length() - mesData.length() - 2).toString();
                PrintUtil.println("sender: " + sender + " , message: " + mesData);
            }
        };
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        // A config with no params, matching the empty loadConfig.
        return new HandlerConfig(this);
    }

    @Override
    public boolean canEnabled() {
        // Every enable attempt shows this centred toast and is refused.
        managers.getManager(ToastManager.class).showToast(getContext(), "该模块已被禁止", Setting.Position.CENTER, Toast.LENGTH_SHORT);
        return false;
    }

    @Override
    public boolean accessible() {
        // Reported as not accessible, alongside the refusal in canEnabled.
        return false;
    }

    @Override
    public void loadConfig(HandlerConfig config) {

    }

    @Override
    public void preview() {

    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_dev;
    }

    @Override
    public String handlerDesc() {
        return "利用正则表达式过滤收到的短信提醒，仅能过滤通知，在短信应用里该看还是得看。";
    }

    @Override
    public String handlerName() {
        return "短信过滤";
    }
}
