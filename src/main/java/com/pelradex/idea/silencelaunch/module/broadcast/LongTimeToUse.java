/*
 * Reminds the user at regular intervals how long the screen has been on in one session. SCREEN_OFF
 * records when the screen went off, and USER_PRESENT starts a new session only if that was at
 * least 20 seconds earlier. Each TIME_TICK while the screen is on computes whole minutes since
 * session start and shows the message when that count is a multiple of interval.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import java.util.List;

/**
 * 关键广播：屏幕点亮 (android.intent.action.USER_PRESENT) ,
 *           屏幕关闭 (android.intent.action.SCREEN_OFF) ,
 *           系统时间变动 (android.intent.action.TIME_TICK)
 * 检查点亮的时间，并输出总时间提示
 */
public class LongTimeToUse extends BroadcastHandler {

    /**
     * Milliseconds in a minute, for converting elapsed time to whole minutes.
     */
    private static final int ONE_MINUTE = 1000 * 60;

    private String message = "又过去了差不多 ${timeInterval} 分钟，已经亮屏了 ${timeTotal} 分钟了，注意休息";

    /**
     * Start of the current screen-on session, in epoch milliseconds.
     */
    private Long lastTimeScreenOn;

    /**
     * Time of the last SCREEN_OFF; both fields start at construction time, so the first ticks
     * count from then.
     */
    private Long lastTimeScreenOff;

    /**
     * Reminder period in minutes; values below 1 make every tick show the message.
     */
    private int interval = 30;

    public LongTimeToUse() {
        lastTimeScreenOn = System.currentTimeMillis();
        lastTimeScreenOff = lastTimeScreenOn;
    }

    @Override
    public String[] tags() {
        return new String[]{"计时", "屏幕"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{
                Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF, Intent.ACTION_TIME_TICK
        };
    }

    @Override
    public void onReceive(Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_USER_PRESENT:
                // 当亮屏时
                if (lastTimeScreenOff.compareTo(System.currentTimeMillis() - 20_000) <= 0) {
                    lastTimeScreenOn = System.currentTimeMillis();
                }
                break;

            case Intent.ACTION_TIME_TICK:
                // 当系统时间变化时
                if (broadcastProcessManager.isScreenOn()) {
                    // Integer division truncates, so 61.5 minutes on gives 61.
                    int timeTotal = (int) ((System.currentTimeMillis() - lastTimeScreenOn) / ONE_MINUTE);
                    // With interval 30, ticks at 30, 60 and 90 minutes show the message while 61
                    // does not; timeTotal 0 is excluded so a fresh session does not fire at once.
                    if (interval < 1 || (timeTotal != 0 && timeTotal % interval == 0)) {
                        display(message, getInnerReplaceKeys(timeTotal));
                        closeThis();
                    }
                }
                break;

            case Intent.ACTION_SCREEN_OFF:
                // 当息屏时
                lastTimeScreenOff = System.currentTimeMillis();
                break;
        }
    }

    /**
     * 获取替换替换项（内部使用）
     *
     * @param timeTotal 替换的内容
     * @return 获得替换项
     */
    private ReplaceKeys getInnerReplaceKeys(int timeTotal) {
        // Fills ${timeInterval} with the configured interval and ${timeTotal} with the elapsed
        // minutes.
        return new ReplaceKeys()
                .addKeyValue("${timeInterval}", String.valueOf(interval))
                .addKeyValue("${timeTotal}", String.valueOf(timeTotal));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("间隔时间(分钟数)", "${timeInterval}")
                .addKeyValue("已亮屏总时长(分钟数)", "${timeTotal}");
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig config = new HandlerConfig();
        config.setVersion(1);
        config.bindHandler(this);
        config.setConfigDesc("在这里可以设置触发提示语的息屏期间的电量变化或是时间长度");
        HandlerConfig.ConfigParam intervalParam = new HandlerConfig.ConfigParam();
        intervalParam.setParam(interval);
        intervalParam.setTag("interval");
        intervalParam.setParamName("提示间隔时间");
        intervalParam.setParamDesc("在亮屏状态下，每次经过间隔时间都会触发提示。请设置一个大于0的数");
        intervalParam.setParamType(HandlerConfig.ConfigParam.ParamType.INT);
        HandlerConfig.ConfigParam messageParam = new HandlerConfig.ConfigParam();
        messageParam.setParam(message);
        messageParam.setTag("message");
        messageParam.setParamName("提示语");
        messageParam.setParamDesc("触发的提示语，啦啦啦啦啦啦");
        messageParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);
        config.setParams(intervalParam, messageParam);
        return config;
    }

    @Override
    public void preview() {
        // The preview uses twice the interval as a sample total, e.g. 60 for interval 30.
        display("每经过${timeInterval}分钟即会触发提示语:\n" + message, getInnerReplaceKeys(interval * 2), false);
    }

    @Override
    public void loadConfig(HandlerConfig config) {
        List<HandlerConfig.ConfigParam> paramList = config.getParams();
        if (paramList != null) {
            for (int i = 0; i < paramList.size(); i++) {
                HandlerConfig.ConfigParam configParam = paramList.get(i);
                // Unknown tags are ignored, so a param list may carry extra entries.
                switch (configParam.getTag()) {
                    case "message":
                        this.message = configParam.getParam().toString();
                        break;
                    case "interval":
                        // A non-numeric value makes parseInt throw NumberFormatException.
                        this.interval = Integer.parseInt(configParam.getParam().toString());
                        break;
                }
            }
        }
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_longtimetouse;
    }

    @Override
    public String handlerDesc() {
        return "检测单次屏幕点亮时间，每隔一段时间会给出一个提醒";
    }

    @Override
    public String handlerName() {
        return "亮屏使用时间";
    }
}
