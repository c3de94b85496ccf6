/*
 * Reminds the user of the time during a set window, driven by screen-unlock and once-a-minute
 * time-tick broadcasts. onReceive compares the current time string with endTime and startTime. At
 * the exact end minute it shows targetMessage and closes the handler. Inside the window it shows
 * message on each unlock, or once interval minutes have passed since the last tip.
 * getDefaultConfig exposes the five fields as tagged params, and loadConfig writes values back to
 * the fields by the same tags.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.List;

/**
 * 倒计时提醒器，在设定的时间段内提醒一下时间
 */
public class TimeToEvent extends BroadcastHandler {

    /**
     * Time of the last shown tip, in the same unit as TimeUtil.getNowTime. It is static, so all
     * instances share it, and constructing any instance restarts the interval for every one of
     * them.
     */
    private static long lastTipTime;

    /**
     * 再经过多少分钟发送一次
     */
    private int interval = 20;

    /**
     * 发送的内容
     */
    private String message = "当当当，现在是 ${nowTimeMin} ，距离 ${timeSet} 还有 ${timeInterval}";

    /**
     * 达到时间时的提示
     */
    private String targetMessage = "当~当~当~！！！到 ${nowTimeMin} 了！";

    /**
     * 开始统计的时间
     */
    private String startTime = "22:00";

    /**
     * 结束时间，也是目标时间，当到了这一刻后关闭此处理器
     */
    private String endTime = "04:00";

    /**
     * Because the count starts at creation, the first timed tip comes one full interval later
     * rather than on the first tick; an unlock can still show a tip sooner.
     */
    public TimeToEvent() {
        // 每次创建处理器时重置上次提醒时间
        lastTipTime = TimeUtil.getNowTime();
    }

    @Override
    public String[] tags() {
        return new String[]{"计时"};
    }

    @Override
    public String[] broadcastName() {
        // ACTION_TIME_TICK arrives once a minute, so both the interval check and the exact-minute
        // endTime match run at minute granularity. ACTION_USER_PRESENT adds one check on each
        // unlock.
        return new String[]{Intent.ACTION_USER_PRESENT, Intent.ACTION_TIME_TICK};
    }

    @Override
    public void onReceive(Intent intent) {
        // The end check runs before the window check, so on the endTime minute targetMessage is
        // shown instead of a regular tip.
        long nowTime = TimeUtil.getNowTime();
        // 达到指定时间
        if (TimeUtil.getNowTimeString(false).equals(endTime)) {
            // 显示结束语
            display(targetMessage, getInnerReplaceKeys());
            lastTipTime = nowTime;
            closeThis();
        } else {
            // 在指定时间范围内
            if (TimeUtil.betweenTime(TimeUtil.getNowTimeString(false), startTime, endTime)) {
                // 在用户解锁屏幕或时间间隔到达时显示
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) ||
                        nowTime >= lastTipTime + interval * 60 * 1000) {
                    // 显示信息
                    display(message, getInnerReplaceKeys());
                    // Unlock tips reset the timer as well as timed tips do. With interval 20, an
                    // unlock at 22:30 pushes the next timed tip to 22:50 or later.
                    lastTipTime = nowTime;
                }
            }
        }
    }

    /**
     * 获取内置的替换关键字
     * @return 内置关键字的替换源
     */
    private ReplaceKeys getInnerReplaceKeys() {
        // Builds the remaining-time text from the hour and minute parts of the formatted
        // difference between now and endTime. An hour part of "0" is dropped, so parts "0" and
        // "40" give "40分钟", while "3" and "5" give "3小时5分钟".
        StringBuilder intervalMsg = new StringBuilder();
        String nowTimeMin = TimeUtil.getNowTimeString(false);
        // Needs getTimeString to yield at least two ':'-separated parts; with fewer,
        // intervalParts[1] throws ArrayIndexOutOfBoundsException.
        String[] intervalParts = TimeUtil.getTimeString(
                TimeUtil.differenceTime(
                        TimeUtil.getTimeLong(nowTimeMin),
                        TimeUtil.getTimeLong(endTime)
                )).split(":");
        if (!intervalParts[0].equals("0")) {
            intervalMsg.append(intervalParts[0]);
            intervalMsg.append("小时");
        }
        intervalMsg.append(intervalParts[1]).append("分钟");
        // Maps each literal placeholder token found in message and targetMessage to its current
        // value.
        return new ReplaceKeys()
                .addKeyValue("${nowTimeMin}", nowTimeMin)
                .addKeyValue("${timeSet}", endTime)
                .addKeyValue("${timeInterval}", intervalMsg.toString());
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        // Maps the user-facing labels to the placeholder tokens, the other direction from
        // getInnerReplaceKeys.
        return new ReplaceKeys()
                .addKeyValue("当前时间", "${nowTimeMin}")
                .addKeyValue("设定的时间", "${timeSet}")
                .addKeyValue("时间间隔", "${timeInterval}");
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        // Each param starts from the current field value and carries the tag that loadConfig
        // switches on, so the tags in both methods must stay identical.
        final HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.bindHandler(this);
        handlerConfig.setVersion(2);
        handlerConfig.setConfigName("默认");
        handlerConfig.setConfigDesc("这里的设置可以调整提醒的时间等参数");

        final HandlerConfig.ConfigParam<Integer> intervalParam = new HandlerConfig.ConfigParam<>();
        intervalParam.setParam(interval);
        intervalParam.setTag("interval");
        intervalParam.setParamName("提醒间隔时间");
        intervalParam.setParamDesc("提醒间隔时间已分钟为单位，这里输入一个整数，例如“20”");
        intervalParam.setParamType(HandlerConfig.ConfigParam.ParamType.INT);

        final HandlerConfig.ConfigParam<String> startTimeParam = new HandlerConfig.ConfigParam<>();
        startTimeParam.setParam(startTime);
        startTimeParam.setTag("startTime");
        startTimeParam.setParamName("提醒开始时间");
        startTimeParam.setParamDesc("提醒开始的时间，在此时间之前都不会提醒");
        startTimeParam.setParamType(HandlerConfig.ConfigParam.ParamType.TIME);

        final HandlerConfig.ConfigParam<String> endTimeParam = new HandlerConfig.ConfigParam<>();
        endTimeParam.setParam(endTime);
        endTimeParam.setTag("endTime");
        endTimeParam.setParamName("目标时间");
        endTimeParam.setParamDesc("提醒结束的时间，在此时间之后都不会提醒");
        endTimeParam.setParamType(HandlerConfig.ConfigParam.ParamType.TIME);

        final HandlerConfig.ConfigParam<String> messageParam = new HandlerConfig.ConfigParam<>();
        messageParam.setParam(message);
        messageParam.setTag("message");
        messageParam.setParamName("倒计时内容");
        messageParam.setParamDesc("当时间未到达时，触发的提醒内容");
        messageParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        final HandlerConfig.ConfigParam<String> targetMessageParam = new HandlerConfig.ConfigParam<>();
        targetMessageParam.setParam(targetMessage);
        targetMessageParam.setTag("targetMessage");
        targetMessageParam.setParamName("到点提醒内容");
        targetMessageParam.setParamDesc("当到达设定时间时，触发的提醒内容");
        targetMessageParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        handlerConfig.setParams(intervalParam, startTimeParam, endTimeParam, messageParam, targetMessageParam);
        return handlerConfig;
    }

    @Override
    public void preview() {
        // Shows the raw templates, placeholders included, together with the live values from
        // getInnerReplaceKeys.
        display("当前配置为\n" +
                "触发时间: " + startTime + " - " + endTime + "\n"
                + "间隔时间: " + interval + "分钟\n"
                + "倒计时提示语为: \n"
                + message + "\n"
                + "到点提示语为: \n"
                + targetMessage, getInnerReplaceKeys(), false);
    }

    @Override
    public void loadConfig(HandlerConfig handlerConfig) {
        // A missing param or a null tag leaves its field at the current value, and unknown tags
        // are ignored. An interval that is not an integer string makes Integer.parseInt throw
        // NumberFormatException.
        final List<HandlerConfig.ConfigParam> params = handlerConfig.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                String tag = params.get(i).getTag();
                if (tag != null) {
                    String value = params.get(i).getParam().toString();
                    switch (tag) {
                        case "interval" :
                            interval = Integer.parseInt(value);
                            break;
                        case "startTime" :
                            startTime = value;
                            break;
                        case "endTime" :
                            endTime = value;
                            break;
                        case "message":
                            message = value;
                            break;
                        case "targetMessage":
                            targetMessage = value;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_timetoevent;
    }

    @Override
    public String handlerDesc() {
        return "一个小的倒计时提醒服务，可以在事件开始前周期性地发出提示。";
    }

    @Override
    public String handlerName() {
        return "倒计时提醒";
    }
}
