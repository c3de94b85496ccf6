/*
 * Cancels QQ notifications from chosen senders and shows a prompt once enough of them have been
 * cancelled. The work runs in the notification handler that registerNotificationHandler builds on
 * QQNotificationHelper, not in onReceive. Each sender name is tested against the allow list when
 * that list has a non-empty first entry, and otherwise against the ignore list. Each cancellation
 * raises a running count; reaching the threshold key displays the message with that count and
 * restarts it. loadConfig fills the lists, threshold and template from newline-separated settings.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.NotificationHandler;
import com.pelradex.idea.silencelaunch.module.notification.QQNotificationHelper;
import com.pelradex.idea.silencelaunch.service.NotificationListenerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * QQ指定联系人处理
 * 如果你有什么不想要接收的消息，又不方便把别人屏蔽，就可以在这里打开设置，存入拦截名单
 */
public class QQSenderHandler extends BroadcastHandler {

    /**
     * One name per line. Both lists are made by loadConfig, which getConfig runs before any
     * notification arrives; getDefaultConfig leaves them as they are.
     */
    private List<String> allowedList;
    private List<String> ignoredList;
    /**
     * Number of cancellations that triggers a prompt. 0 means never prompt, and a negative value
     * prompts on every cancellation, because count >= key then always holds.
     */
    private int key;
    /**
     * Cancellations since the last prompt; loadConfig does not reset it.
     */
    private int count;
    private String message;

    @Override
    public String[] tags() {
        return new String[]{"消息处理", "通知栏权限"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{"default"};
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.setVersion(1);
        handlerConfig.bindHandler(this);
        handlerConfig.setConfigDesc("如果你有什么不想要接收的消息，又不方便把别人屏蔽，就可以在这里打开设置，存入拦截名单");
        HandlerConfig.ConfigParam allowedListConfig = new HandlerConfig.ConfigParam();
        // An empty string splits into a one-element list holding "", which is why the checks look
        // at get(0) and not only at size.
        allowedListConfig.setParam("");
        allowedListConfig.setTag("allowedList");
        allowedListConfig.setParamName("允许名单");
        allowedListConfig.setParamDesc("当允许名单中存在用户时，拦截名单不会生效。且仅会接收允许名单中的同名用户发送的消息通知。每行一个用户名（请注意不要有多余的空格哦）。");
        allowedListConfig.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);
        HandlerConfig.ConfigParam blackListConfig = new HandlerConfig.ConfigParam();
        blackListConfig.setParam("");
        blackListConfig.setTag("ignoredList");
        blackListConfig.setParamName("拦截名单");
        blackListConfig.setParamDesc("拦截名单会被允许名单所屏蔽。当拦截名单中的同名用户发送消息时，不会弹出消息通知。每行一个用户名（请注意不要有多余的空格哦）。");
        blackListConfig.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);
        HandlerConfig.ConfigParam keyConfig = new HandlerConfig.ConfigParam();
        keyConfig.setParam(5);
        keyConfig.setTag("key");
        keyConfig.setParamName("统计数");
        keyConfig.setParamDesc("当统计数不为0时，被拦截的消息通知数量到达统计数时，就会触发提示。");
        keyConfig.setParamType(HandlerConfig.ConfigParam.ParamType.INT);
        HandlerConfig.ConfigParam messageConfig = new HandlerConfig.ConfigParam();
        messageConfig.setParam("当前拒绝的消息已累计 ${count} 条");
        messageConfig.setTag("message");
        messageConfig.setParamName("提示语");
        messageConfig.setParamDesc("当统计数不为0时，被拦截的消息通知数量到达统计数时，就会触发此提示语。");
        messageConfig.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);
        handlerConfig.setParams(allowedListConfig, blackListConfig, keyConfig, messageConfig);
        return handlerConfig;
    }

    @Override
    public void onReceive(Intent intent) {

    }

    @Override
    public void loadConfig(HandlerConfig handlerConfig) {
        // New lists, so that reloading replaces the names instead of adding to them.
        allowedList = new ArrayList<>();
        ignoredList = new ArrayList<>();
        List<HandlerConfig.ConfigParam> params = handlerConfig.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                HandlerConfig.ConfigParam configParam = params.get(i);
                switch (configParam.getTag()) {
                    case "allowedList":
                        // Splitting "alice\nbob" gives [alice, bob]. split drops trailing empty
                        // lines, spaces are kept, and names are later compared exactly.
                        allowedList.addAll(Arrays.asList(configParam.getParam().toString().split("\n")));
                        break;
                    case "ignoredList":
                        ignoredList.addAll(Arrays.asList(configParam.getParam().toString().split("\n")));
                        break;
                    case "key":
                        key = Integer.parseInt(configParam.getParam().toString());
                        break;
                    case "message":
                        message = configParam.getParam().toString();
                        break;
                    default:
                }
            }
        }
    }

    @Override
    protected NotificationHandler registerNotificationHandler() {
        return new QQNotificationHelper(this) {
            @Override
            public void handlerMessage(StatusBarNotification notification) {
                // Allow mode depends on the first line alone: a value that starts with a blank
                // line, such as "\nalice", has "" at index 0 and falls back to the ignore list.
                if (allowedList.size() > 0 && !allowedList.get(0).equals("")) {
                    // An empty sender name is never cancelled in either mode; in allow mode, every
                    // other name that is not listed is cancelled.
                    if (!getSendName().equals("") && !allowedList.contains(getSendName())) {
                        NotificationListenerService.getService().cancelNotification(notification.getKey());
                        setCount();
                    }
                } else {
                    if (!getSendName().equals("") && ignoredList.contains(getSendName())) {
                        NotificationListenerService.getService().cancelNotification(notification.getKey());
                        setCount();
                    }
                }
            }

            // With key 5, the fifth cancellation shows "当前拒绝的消息已累计 5 条". display runs before the
            // reset, so the placeholder still sees the count that was reached.
            private void setCount() {
                count++;
                if (key != 0 && count >= key) {
                    display(message, getInnerReplaceKeys());
                    closeThis();
                    count = 0;
                }
            }
        };
    }

    public ReplaceKeys getInnerReplaceKeys() {
        // Reads count at the moment of the call, so the value depends on when this runs relative
        // to the reset in setCount.
        return new ReplaceKeys().addKeyValue("${count}", String.valueOf(count));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("统计数", "${count}");
    }

    @Override
    public void preview() {
        // Uses the same mode choice as handlerMessage and lists the names of whichever list is in
        // effect, one per line.
        if (allowedList.size() > 0 && !allowedList.get(0).equals("")) {
            StringBuilder builder = new StringBuilder();
            builder.append("当前仅允许用户\n");
            for (String name : allowedList) {
                builder.append(name).append("\n");
            }
            display(builder.toString());
        } else {
            if (ignoredList.size() > 0 && !ignoredList.get(0).equals("")) {
                StringBuilder builder = new StringBuilder();
                builder.append("当前已拒绝用户\n");
                for (String name : ignoredList) {
                    builder.append(name).append("\n");
                }
                display(builder.toString());
            } else {
                display("当前未配置需处理的用户", null, false);
            }
        }
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_qqsenderhandler;
    }

    @Override
    public String handlerDesc() {
        return "处理指定联系人的QQ消息弹窗，即当设定的联系人发送QQ消息时，通知栏可以不显示该消息通知";
    }

    @Override
    public String handlerName() {
        return "QQ通知处理";
    }
}
