/*
 * Shows an hourly reminder. Each ACTION_TIME_TICK, which the system sends once a minute, is
 * checked against the current minute. At minute 0 the configurable template has its ${timeHour}
 * placeholder replaced with the hour of day and is then displayed. loadConfig may replace the
 * template, and getDefaultConfig exposes it as an editable message parameter.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.Calendar;
import java.util.List;

/**
 * 时间提醒。在时间为整点时提醒并刷存在。
 */
public class OnTimeAlarm extends BroadcastHandler {

    private String message;

    {
        // Default template; the literal ${timeHour} must stay exactly as written, because
        // getInnerReplaceKeys matches only that key.
        message = "现在是XX时间 ${timeHour}点整";
    }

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
        Calendar calendar = Calendar.getInstance();
        // Only ticks at minute 0 act. At 14:00, HOUR_OF_DAY gives 14 on a 0–23 scale, so midnight
        // appears as 0.
        if (calendar.get(Calendar.MINUTE) == 0) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            display(message, getInnerReplaceKeys(hour));
            closeThis();
        }
    }

    @Override
    public void loadConfig(HandlerConfig handlerConfig) {
        List<HandlerConfig.ConfigParam> params = handlerConfig.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                HandlerConfig.ConfigParam configParam = params.get(i);
                if (configParam.getTag().equals("message")) {
                    // Only the "message" tag is read, and any other tag is ignored; a null
                    // parameter list leaves the current template in place.
                    message = configParam.getParam().toString();
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.setVersion(1);
        handlerConfig.bindHandler(this);
        handlerConfig.setConfigDesc("在这里设置提示语");
        HandlerConfig.ConfigParam messageParam = new HandlerConfig.ConfigParam();
        messageParam.setParam(message);
        messageParam.setTag("message");
        messageParam.setParamName("提示语");
        messageParam.setParamDesc("触发的提示语，啦啦啦啦啦啦");
        messageParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);
        handlerConfig.setParams(messageParam);
        return handlerConfig;
    }

    /**
     * Maps the placeholder to an actual hour value, while getReplaceKeys pairs a user-facing label
     * with the placeholder text itself.
     */
    public ReplaceKeys getInnerReplaceKeys(int hour) {
        return new ReplaceKeys().addKeyValue("${timeHour}", String.valueOf(hour));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("当前小时数", "${timeHour}");
    }

    @Override
    public void preview() {
        display("测试:\n" + message, getInnerReplaceKeys(TimeUtil.getHour()), false);
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_ontimealarm;
    }

    @Override
    public String handlerDesc() {
        return "负责在系统时间整点时蹦出来刷存在";
    }

    @Override
    public String handlerName() {
        return "整点提醒";
    }
}
