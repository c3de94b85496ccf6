/*
 * Once per calendar day, on the first unlock at or after startHour, tells the user whether today
 * is the configured weekday. onReceive compares TimeUtil.getDayOfMonth with lastTipDay so that
 * later unlocks that day do nothing. On a match it shows theDayMessage and calls closeThis();
 * otherwise it shows notTheDayMessage. Both messages use ${nowWeek} and ${weekSet}, which
 * getInnerReplaceKeys fills with Chinese numerals via intToString. loadConfig reads the hour,
 * weekday and messages from params tagged as in getDefaultConfig.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.HandlerConfig.ConfigParam;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.List;

public class IsFriday extends BroadcastHandler {

    /**
     * Starts at today's day of month, so no prompt appears on the day the handler is created. Only
     * the day number is kept, so the same date a month later is not seen as a new day.
     */
    private int lastTipDay = TimeUtil.getDayOfMonth();

    /**
     * Hour of day, compared with >= against TimeUtil.getHour(). The default 5 means the first
     * unlock from five o'clock on.
     */
    private int startHour = 5;
    /**
     * Compared directly with TimeUtil.getThisWeek(), so it must use that numbering. intToString
     * renders 1 to 6 as 一 to 六 and 7 as 日.
     */
    private int keyWeek = 5;
    private String notTheDayMessage = "今天是周${nowWeek}, 并不是周${weekSet}";
    private String theDayMessage = "当当当当当！！！！！！\n今天是周${weekSet}了哦，周${weekSet}了哦";

    @Override
    public String[] tags() {
        return new String[]{"计时"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{Intent.ACTION_USER_PRESENT};
    }

    @Override
    public void onReceive(Intent intent) {
        int nowDay = TimeUtil.getDayOfMonth();
        // lastTipDay changes only after a prompt is shown. Unlocks before startHour therefore
        // leave the day open for a later unlock.
        if (nowDay != lastTipDay) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (TimeUtil.getHour() >= startHour) {
                    int nowWeek = TimeUtil.getThisWeek();
                    if (nowWeek == keyWeek) {
                        display(theDayMessage, getInnerReplaceKeys(nowWeek));
                        closeThis();
                    } else {
                        display(notTheDayMessage, getInnerReplaceKeys(nowWeek));
                    }
                    lastTipDay = nowDay;
                }
            }
        }
    }

    /**
     * Converts the current and configured weekdays separately, so a match shows the same numeral
     * in both placeholders.
     */
    private ReplaceKeys getInnerReplaceKeys(int nowWeek) {
        return new ReplaceKeys()
                .addKeyValue("${nowWeek}", intToString(nowWeek))
                .addKeyValue("${weekSet}", intToString(keyWeek));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("当前星期数", "${nowWeek}")
                .addKeyValue("设定的星期数", "${weekSet}");
    }

    @Override
    public void loadConfig(HandlerConfig configs) {
        List<ConfigParam> params = configs.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                ConfigParam param = params.get(i);
                switch (param.getTag()) {
                    case "startHour":
                        // parseInt throws NumberFormatException on non-numeric input. The
                        // exception leaves loadConfig, so later params are not read.
                        startHour = Integer.parseInt(param.getParam().toString());
                        break;
                    case "notTheDayMessage":
                        notTheDayMessage = param.getParam().toString();
                        break;
                    case "theDayMessage":
                        theDayMessage = param.getParam().toString();
                        break;
                    // No break follows; control drops into the empty default, which does nothing.
                    case "keyWeek":
                        keyWeek = Integer.parseInt(param.getParam().toString());
                    default:
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.bindHandler(this);
        handlerConfig.setVersion(1);
        handlerConfig.setConfigDesc("这里设定选定星期");

        ConfigParam startHourParam = new ConfigParam();
        startHourParam.setParam(startHour);
        startHourParam.setTag("startHour");
        startHourParam.setParamName("推送时间");
        startHourParam.setParamDesc("每天仅在推送时间后的第一次亮屏后触发提示。当前的时间为整点，24小时制。例如输入数字“5”，则表示推送会在5点后进行。");
        startHourParam.setParamType(ConfigParam.ParamType.INT);

        ConfigParam keyWeekParam = new ConfigParam();
        keyWeekParam.setParam(keyWeek);
        keyWeekParam.setTag("keyWeek");
        keyWeekParam.setParamName("设定星期数");
        keyWeekParam.setParamDesc("设定的星期数");
        keyWeekParam.setParamType(ConfigParam.ParamType.INT);

        ConfigParam notTheParam = new ConfigParam();
        notTheParam.setParam(notTheDayMessage);
        notTheParam.setTag("notTheDayMessage");
        notTheParam.setParamName("非设定");
        notTheParam.setParamDesc("当今天不是设定的星期数时，会显示的提示语");
        notTheParam.setParamType(ConfigParam.ParamType.MESSAGE);

        ConfigParam theParam = new ConfigParam();
        theParam.setParam(theDayMessage);
        theParam.setTag("theDayMessage");
        theParam.setParamName("当天");
        theParam.setParamDesc("当今天是设定的星期数时，会显示的提示语");
        theParam.setParamType(ConfigParam.ParamType.MESSAGE);

        // The order here fixes the order of params that loadConfig later walks; each is matched by
        // tag, not position.
        handlerConfig.setParams(startHourParam,  keyWeekParam, notTheParam, theParam);

        return handlerConfig;
    }

    @Override
    public void preview() {
        StringBuilder sb = new StringBuilder();
        sb.append("当前设定为: 周")
                .append(keyWeek)
                .append("\n推送起始时间是:")
                .append(startHour)
                .append("点")
                .append("\n当天的推送语为:\n")
                .append(theDayMessage)
                .append("\n非当天的推送语为:\n")
                .append(notTheDayMessage);
        // Uses the real current weekday, so the sample text shown changes from day to day.
        display(sb.toString(), getInnerReplaceKeys(TimeUtil.getThisWeek()), false);
    }

    /**
     * Any value outside 1 to 7 returns the fallback phrase instead of throwing, so a bad keyWeek
     * still renders.
     */
    private String intToString(int week) {
        switch (week) {
            case 1:
                return "一";
            case 2:
                return "二";
            case 3:
                return "三";
            case 4:
                return "四";
            case 5:
                return "五";
            case 6:
                return "六";
            case 7:
                return "日";
            default:
                return "不知道几";
        }
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_isfriday;
    }

    @Override
    public String handlerDesc() {
        return "判定今天是否是周五（也可以设置其他星期啦），并且在每天早上提示你";
    }

    @Override
    public String handlerName() {
        return "今天周五吗";
    }
}
