/*
 * Posts the app's notifications through the system notification service: one persistent
 * notification and tagged message notifications. init, which needs ContextManager ready, gets the
 * service, creates the persistent channel and builds the ongoing notification once; the show and
 * cancel methods post and remove it under the fixed id -1. showMessageNotification builds a fresh
 * auto-cancelling notification per call, and since every message uses the same id, the tag
 * identifies it: a new message with the same tag replaces the shown one, and cancelNotification
 * removes it by tag.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;

public class NotificationManager implements Manager {

    private static final String CHANNEL_NAME_SERVICE = "后台运行提示";
    private static final String CHANNEL_NAME_MESSAGE = "消息提醒";
    private static final String CHANNEL_ID = "silence";
    private static final String CHANNEL_ID_MESSAGE = "silence_message";

    /**
     * One id shared by every message notification; the tag passed in is what tells them apart.
     */
    private final int messageNotificationId = 0;

    private ContextManager contextManager;
    private Notification defaultNotification;
    private android.app.NotificationManager serverNotificationManager;

    /**
     * Changes only in the two methods below, so a second show without a cancel, or a cancel
     * without a show, does nothing.
     */
    private boolean isShowing = false;

    @Override
    public void init() {
        contextManager = Managers.getInstance().getManager(ContextManager.class);
        Context context = contextManager.getContext();
        serverNotificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = getBuilder(CHANNEL_ID, CHANNEL_NAME_SERVICE);
        builder.setSmallIcon(R.mipmap.img_icon).setContentTitle("悄悄")
                .setContentText("偷偷告诉你, 悄悄在这里").setContentIntent(pi);
        defaultNotification = builder.build();
        // Plain assignment replaces every flag the builder set with the ongoing flag alone, which
        // keeps the notification from being swiped away.
        defaultNotification.flags = Notification.FLAG_ONGOING_EVENT;
    }

    /**
     * 返回一个NotificationCompat.Builder
     */
    private NotificationCompat.Builder getBuilder(String channelId, String channelName) {
        NotificationCompat.Builder builder;
        Context context = contextManager.getContext();
        // Channels exist from Android O on; there the channel is registered before the builder
        // uses its id, and registering an existing id again does not add a second channel. Below O
        // the builder has no channel and the name is unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道
            NotificationChannel channel = new NotificationChannel(channelId, channelName, android.app.NotificationManager.IMPORTANCE_HIGH);
            // 将通知渠道添加到通知管理器中
            serverNotificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * 显示默认的常驻通知
     */
    public void showDefaultNotification() {
        if (serverNotificationManager != null && !isShowing) {
            isShowing = true;
            serverNotificationManager.notify(-1, defaultNotification);
        }
    }

    /**
     * 关闭默认的常驻通知
     */
    public void cancelDefaultNotification() {
        if (serverNotificationManager != null && isShowing) {
            isShowing = false;
            serverNotificationManager.cancel(-1);
        }
    }

    /**
     * 显示消息通知
     *
     * @param tag     消息标签
     * @param content 消息内容
     */
    public void showMessageNotification(String tag, String content) {
        Context context = contextManager.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = getBuilder(CHANNEL_ID_MESSAGE, CHANNEL_NAME_MESSAGE);
        builder.setSmallIcon(R.mipmap.img_icon).setContentTitle("悄悄")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content).setContentIntent(pi).setAutoCancel(true);
        Notification notification = builder.build();
        // Posting by tag and id means a later message with the same tag replaces this one instead
        // of adding another.
        serverNotificationManager.notify(tag, messageNotificationId, notification);
    }

    /**
     * 关闭通知
     *
     * @param tag 通知所绑定的标签
     */
    public void cancelNotification(String tag) {
        serverNotificationManager.cancel(tag, messageNotificationId);
    }

}
