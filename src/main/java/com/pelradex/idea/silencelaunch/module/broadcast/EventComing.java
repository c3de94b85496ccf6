/*
 * Shows a daily reminder at the configured times of day. On each ACTION_TIME_TICK broadcast,
 * onReceive compares the current time string with timeList. On a match it displays message with
 * ${nowTimeMin} filled in and calls closeThis(). loadConfig fills message and timeList from saved
 * params, and getDefaultConfig builds the two params it reads, with an empty time list. preview
 * and getReplaceKeys expose the same placeholder to the settings screen.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.HandlerConfig.ConfigParam;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 每日事件提醒<br>
 * 每日会在指定的多个时间点，进行提醒
 */
public class EventComing extends BroadcastHandler {

    /**
     * Holds times already passed through getTimeLong and getTimeString, so onReceive matches them
     * by plain string equality. It stays empty until loadConfig reads a list, and while empty
     * onReceive never fires.
     */
    private final ArrayList<String> timeList = new ArrayList<>();
    private String message = "叮！叮！叮！到时间啦";

    @Override
    public String[] tags() {
        return new String[]{"计时"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{Intent.ACTION_TIME_TICK};
    }

    @Override
    public void onReceive(Intent intent) {
        if (timeList.size() > 0) {
            String now = TimeUtil.getNowTimeString(false);
            // contains uses String.equals, so a tick fires only when getNowTimeString(false)
            // yields exactly the stored form; a time listed twice still gives one prompt per tick.
            if (timeList.contains(now)) {
                display(message, getInnerReplaceKeys(now));
                closeThis();
            }
        }
    }

    @Override
    public void preview() {
        StringBuilder sb = new StringBuilder();
        sb.append("当前触发的时间有:\n");
        if (timeList.size() > 0) {
            for (int i = 0; i < timeList.size(); i++) {
                sb.append("\t - ").append(TimeUtil.getTimeString(TimeUtil.getTimeLong(timeList.get(i)))).append("\n");
            }
        }
        sb.append("\n提示语为:\n")
                .append(message);
        display(sb.toString(), getReplaceKeys(), false);
    }

    /**
     * Supplies the actual value for ${nowTimeMin}, the matched time. getReplaceKeys instead maps a
     * display label to the same placeholder for the editor.
     */
    private ReplaceKeys getInnerReplaceKeys(String nowTime) {
        return new ReplaceKeys()
                .addKeyValue("${nowTimeMin}", nowTime);
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("当前的时间", "${nowTimeMin}");
    }

    @Override
    public void loadConfig(HandlerConfig configs) {
        List<ConfigParam> params = configs.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                ConfigParam param = params.get(i);
                // Any param whose tag is not "message" is read as the time list, so the
                // "timeListParam" tag set in getDefaultConfig is never compared.
                if (param.getTag().equals("message")) {
                    message = param.getParam().toString();
                } else {
                    String s = param.getParam().toString();
                    // Values of two characters or fewer, including the empty default, leave
                    // timeList as it was. Longer values replace the list whole, one normalized
                    // entry per line, so a two-line value gives two entries.
                    if (s.length() > 2) {
                        timeList.clear();
                        StringBuilder builder = new StringBuilder();
                        for (String time : s.split("\n")) {
                            String formattedTime = TimeUtil.getTimeString(TimeUtil.getTimeLong(time));
                            builder.append(formattedTime)
                                    .append("\n");
                            timeList.add(formattedTime);
                        }
                        // Writes the normalized list back into the param after removing the
                        // newline the loop appended after the last entry.
                        param.setParam(builder.delete(builder.length() - 1, builder.length()).toString());
                    }
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.bindHandler(this);
        handlerConfig.setVersion(1);
        handlerConfig.setConfigName("默认");
        handlerConfig.setConfigDesc("设置可以更改提示语与提示时间列表");

        ConfigParam messageParam = new ConfigParam();
        messageParam.setParam(message);
        messageParam.setTag("message");
        messageParam.setParamName("提示语");
        messageParam.setParamDesc("当时间到来时触发的提示语");
        messageParam.setParamType(ConfigParam.ParamType.MESSAGE);

        ConfigParam timeListParam = new ConfigParam();
        // The empty default is skipped by loadConfig's length check, so a new handler fires at no
        // time until times are entered.
        timeListParam.setParam("");
        timeListParam.setTag("timeListParam");
        timeListParam.setParamName("时间列表");
        timeListParam.setParamDesc("触发时间列表，使用换行来分割时间");
        timeListParam.setParamType(ConfigParam.ParamType.STRING);

        handlerConfig.setParams(messageParam, timeListParam);

        return handlerConfig;
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_eventcoming;
    }

    @Override
    public String handlerDesc() {
        return "每日触发的事件，可以干什么呢？喝水？吃药？";
    }

    @Override
    public String handlerName() {
        return "每日事件提醒";
    }
}
