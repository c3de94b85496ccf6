/*
 * Suppresses WeChat message notifications by sender name and reports how many were suppressed.
 * registerNotificationHandler returns a WeChatNotificationHelper whose handlerMessage cancels a
 * notification in two cases: an allowed list is active and the sender is not on it, or there is no
 * allowed list and the sender is on the ignored list. Each cancellation raises count; once it
 * reaches key, the message is shown with ${count} filled in and the handler is closed. loadConfig
 * builds the lists and settings from the tagged params that getDefaultConfig declares. Broadcasts
 * play no part, so onReceive is empty.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.NotificationHandler;
import com.pelradex.idea.silencelaunch.module.notification.WeChatNotificationHelper;
import com.pelradex.idea.silencelaunch.service.NotificationListenerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 微信联系人消息拦截
 */
public class WeChatSenderHandler extends BroadcastHandler {

    /**
     * Both lists are made by loadConfig, which getConfig runs before preview or any notification
     * handling; getDefaultConfig leaves them as they are.
     */
    private List<String> ignoredList;

    private List<String> allowedList;

    /**
     * Number of cancelled notifications that triggers the tip; 0 turns the tip off.
     */
    private int key;

    /**
     * Cancellations since the last tip, set back to 0 after each tip.
     */
    private int count;

    /**
     * Tip template; ${count} is the only token getInnerReplaceKeys fills.
     */
    private String message;

    @Override
    public String[] tags() {
        return new String[]{"消息处理", "通知栏权限"};
    }

    @Override
    public String[] broadcastName() {
        // 没有可以监听的广播事件
        return new String[]{"default"};
    }

    @Override
    public HandlerConfig getDefaultConfig() {

        final HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.setVersion(1);
        handlerConfig.bindHandler(this);
        handlerConfig.setConfigDesc("如果你有什么不想要接收的消息，又不方便把别人屏蔽，就可以在这里打开设置，存入拦截名单");

        // Both lists default to an empty string. loadConfig turns that into a one-element list
        // holding "", which handlerMessage and preview treat as not configured.
        final HandlerConfig.ConfigParam<String> allowListParam = new HandlerConfig.ConfigParam<>();
        allowListParam.setParam("");
        allowListParam.setTag("allowedList");
        allowListParam.setParamName("允许名单");
        allowListParam.setParamDesc("当允许名单中存在用户时，拦截名单不会生效。且仅会接收允许名单中的同名用户发送的消息通知。每行一个用户名（请注意不要有多余的空格哦）。");
        allowListParam.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);

        final HandlerConfig.ConfigParam<String> ignoredListParam = new HandlerConfig.ConfigParam<>();
        ignoredListParam.setParam("");
        ignoredListParam.setTag("ignoredList");
        ignoredListParam.setParamName("拦截名单");
        ignoredListParam.setParamDesc("拦截名单会被允许名单所屏蔽。当拦截名单中的同名用户发送消息时，不会弹出消息通知。每行一个用户名（请注意不要有多余的空格哦）。");
        ignoredListParam.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);

        final HandlerConfig.ConfigParam<Integer> keyParam = new HandlerConfig.ConfigParam<>();
        keyParam.setParam(5);
        keyParam.setTag("key");
        keyParam.setParamName("统计数");
        keyParam.setParamDesc("当统计数不为0时，被拦截的消息通知数量到达统计数时，就会触发提示。");
        keyParam.setParamType(HandlerConfig.ConfigParam.ParamType.INT);

        final HandlerConfig.ConfigParam<String> messageParam = new HandlerConfig.ConfigParam<>();
        messageParam.setParam("当前拒绝的消息已累计 ${count} 条");
        messageParam.setTag("message");
        messageParam.setParamName("提示语");
        messageParam.setParamDesc("当统计数不为0时，被拦截的消息通知数量到达统计数时，就会触发此提示语。");
        messageParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        handlerConfig.setParams(
                allowListParam,
                ignoredListParam,
                keyParam,
                messageParam
        );

        return handlerConfig;
    }

    @Override
    public void loadConfig(HandlerConfig handlerConfig) {
        // New lists, so that a reload replaces the names rather than appending to them.
        allowedList = new ArrayList<>();
        ignoredList = new ArrayList<>();
        final List<HandlerConfig.ConfigParam> params = handlerConfig.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                final HandlerConfig.ConfigParam configParam = params.get(i);
                switch (configParam.getTag()) {
                    case "allowedList" :
                        // One name per line: "a\nb" gives ["a", "b"], while an empty string gives
                        // [""].
                        allowedList.addAll(Arrays.asList(configParam.getParam().toString().split("\n")));
                        break;
                    case "ignoredList" :
                        ignoredList.addAll(Arrays.asList(configParam.getParam().toString().split("\n")));
                        break;
                    case "key" :
                        // A value that is not an integer string makes Integer.parseInt throw
                        // NumberFormatException.
                        key = Integer.parseInt(configParam.getParam().toString());
                        break;
                    case "message" :
                        message = configParam.getParam().toString();
                        break;
                    default:
                }
            }
        }
    }

    @Override
    protected NotificationHandler registerNotificationHandler() {
        return new WeChatNotificationHelper(this) {
            @Override
            public void handlerMessage(StatusBarNotification sbn) {
                // Allow mode is active only when the first line is non-empty. For example, "\nb"
                // splits to ["", "b"], so filtering falls through to the ignored list.
                if (allowedList.size() > 0 && !allowedList.get(0).equals("")) {
                    // 仅允许允许名单内的人发消息
                    if (!(getSendName().equals("") || allowedList.contains(getSendName()))) {
                        // Cancels this notification by its key through the listener service
                        // instance returned by getService.
                        NotificationListenerService.getService().cancelNotification(sbn.getKey());
                        setCount();
                    }
                } else {
                    if (!getSendName().equals("") && ignoredList.contains(getSendName())) {
                        NotificationListenerService.getService().cancelNotification(sbn.getKey());
                        setCount();
                    }
                }
            }

            private void setCount() {
                // display runs before count is reset, so ${count} shows the number reached. With
                // key 5, the fifth cancellation shows 5, then counting starts again from 0.
                count ++;
                if (key != 0 && count >= key) {
                    display(message, getInnerReplaceKeys());
                    // 关闭处理器事件
                    closeThis();
                    count = 0;
                }
            }

        };
    }

    /**
     * 内置的替换关键字。
     * @return 内置关键字的替换源
     */
    public ReplaceKeys getInnerReplaceKeys() {
        // Reads count at the moment of the call, so the tip carries the value from when display is
        // invoked.
        return new ReplaceKeys()
                .addKeyValue("${count}", String.valueOf(count));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        // Maps the user-facing label to the token, the other direction from getInnerReplaceKeys.
        return new ReplaceKeys()
                .addKeyValue("统计数", "${count}");
    }

    @Override
    public void preview() {
        // Uses the same activation test as handlerMessage, so the preview names the mode that
        // filtering actually applies, listing one name per line.
        if (allowedList.size() > 0 && !allowedList.get(0).equals("")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("当前仅允许用户\n");
            for (String item : allowedList) {
                builder.append(item).append("\n");
            }
            display(builder.toString());
        } else {
            if (ignoredList.size() > 0 && !ignoredList.get(0).equals("")) {
                final StringBuilder builder = new StringBuilder();
                builder.append("当前已拒绝用户\n");
                for (String item : ignoredList) {
                    builder.append(item).append("\n");
                }
                display(builder.toString());
            } else {
                display("当前未配置需处理的用户", null, false);
            }
        }
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_wechatsenderhandler;
    }

    @Override
    public String handlerDesc() {
        return "处理指定联系人的微信消息弹窗，即当设定的联系人发送微信消息时，通知栏可以不显示该消息通知";
    }

    @Override
    public String handlerName() {
        return "微信通知处理";
    }

    @Override
    public void onReceive(Intent intent) {
        // nothing
    }
}
