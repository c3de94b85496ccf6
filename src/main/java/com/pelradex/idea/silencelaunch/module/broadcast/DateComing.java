/*
 * Shows a countdown to a configured month and day when the device is unlocked (USER_PRESENT), at
 * most once per day of month. On the target day it shows thisDayMessage and calls closeThis. On
 * each of the keyDay days before it, it shows notDayMessage with the number of days left. A month
 * of 0 makes the target repeat every month. The countdown window may begin in the previous month;
 * onReceive handles that by shifting the window start into that month's day numbers using the
 * month's length, with February following the Gregorian leap-year rule.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.List;

public class DateComing extends BroadcastHandler {

    /**
     * 设定的月份
     */
    private int month = 0;
    /**
     * 设定的日
     */
    private int day = 1;
    /**
     * 倒计时天数
     */
    private int keyDay = 3;
    /**
     * 上次提示的天数
     */
    private int lastTipDay = TimeUtil.getDayOfMonth();
    /**
     * 非设定日期的提示语
     */
    private String notDayMessage = "距离${dateSet}还有${timeInterval}天";
    /**
     * 关键日期的提示语
     */
    private String thisDayMessage = "哒！哒！哒！今天是${dateSet}了";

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
        // Every path below stores nowDay in lastTipDay, so later unlocks with the same day of
        // month do nothing.
        if (nowDay != lastTipDay) {
            int nowMon = TimeUtil.getMon();
            // A month of 0 matches any current month.
            if ((nowMon == month || month == 0) && nowDay == day) {
                // 关键日期
                display(thisDayMessage, getInnerReplaceKeys(0));
                lastTipDay = nowDay;
                closeThis();
            } else {
                // dayInterval is the countdown's first day in the target month's numbering. For
                // example, day 10 with keyDay 3 gives 7, so days 7, 8 and 9 show 3, 2 and 1 days
                // left.
                int dayInterval = day - keyDay;
                // A value of 0 or less means the countdown starts in the previous month; its days
                // in the target month still count down here. Days after the target in the same
                // month land in the else branch.
                if (nowDay < day && (dayInterval > 0 || month == 0 || nowMon == month)) {
                    if (month == 0 || nowMon == month) {
                        if (nowDay >= dayInterval) {
                            // dayInterval + keyDay equals day, so the value shown is day - nowDay.
                            display(notDayMessage, getInnerReplaceKeys(dayInterval + keyDay - nowDay));
                        }
                    }
                } else {
                    // A fixed month is only counted down here in the month just before it; for
                    // January, the previous month wraps to 12. In any other month, the day is
                    // recorded and nothing is shown.
                    if (month != 0) {
                        int lastMon = month - 1;
                        if (lastMon == 0) {
                            lastMon = 12;
                        }
                        if (lastMon != nowMon) {
                            lastTipDay = nowDay;
                            return;
                        }
                        // nowMon already equals lastMon at this point, so the switch below uses
                        // that month's length.
                        nowMon = lastMon;
                    }
                    // Adding the current month's length moves the window start into this month's
                    // numbering; with month 0, this is the month before the next occurrence.
                    // Example: March 2 with keyDay 3 gives -1, which becomes 27 in a 28-day
                    // February. February 27 then shows 3, February 28 shows 2, and March 1 shows 1
                    // from the branch above.
                    switch (nowMon) {
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            dayInterval += 30;
                            break;
                        case 2:
                            int year = TimeUtil.getYear();
                            if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                                dayInterval += 29;
                            } else {
                                dayInterval += 28;
                            }
                            break;
                        default:
                            dayInterval += 31;
                            break;
                    }

                    // With month 0, after this month's target day, a window that lies fully inside
                    // the month ends up past the month's end, so nothing is shown. For example,
                    // day 10 and keyDay 3 in a 31-day month give 38.
                    if (nowDay >= dayInterval) {
                        display(notDayMessage, getInnerReplaceKeys(dayInterval + keyDay - nowDay));
                    }
                }
                lastTipDay = nowDay;
            }
        }
    }

    private ReplaceKeys getInnerReplaceKeys(int interval) {
        // The month part is either the every-month text or the month number followed by its
        // suffix, and the day and its suffix come next.
        return new ReplaceKeys()
                .addKeyValue("${dateSet}", (month == 0 ? "每个月" : month + "月") + day + "日")
                .addKeyValue("${timeInterval}", String.valueOf(interval));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("设定的日期", "${dateSet}")
                .addKeyValue("倒计时天数", "${timeInterval}");
    }

    @Override
    public void loadConfig(HandlerConfig config) {
        List<HandlerConfig.ConfigParam> params = config.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                HandlerConfig.ConfigParam target = params.get(i);
                switch (target.getTag()) {
                    case "notDayMessage":
                        notDayMessage = target.getParam().toString();
                        break;
                    case "thisDayMessage":
                        thisDayMessage = target.getParam().toString();
                        break;
                    case "date":
                        // The date is stored as month-day, the same form getDefaultConfig writes,
                        // so the defaults give "0-1". A value without '-' throws
                        // ArrayIndexOutOfBoundsException and a non-numeric part throws
                        // NumberFormatException; either way, the exception leaves this loop and
                        // the remaining params are not read.
                        String[] mds = target.getParam().toString().split("-");
                        month = Integer.parseInt(mds[0]);
                        day = Integer.parseInt(mds[1]);
                        break;
                    case "keyDay":
                        keyDay = Integer.parseInt(target.getParam().toString());
                        break;
                    // Unknown tags are ignored here, so they change no field.
                    default:
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig config = new HandlerConfig();
        config.bindHandler(this);
        config.setVersion(3);
        config.setConfigName("默认");
        config.setConfigDesc("设置可以更改提示语与提示时间列表");

        HandlerConfig.ConfigParam param1 = new HandlerConfig.ConfigParam();
        param1.setParam(month + "-" + day);
        param1.setTag("date");
        param1.setParamName("目标日期");
        param1.setParamDesc("当日期快要到来时触发提示语。当月份为0时表示每个月触发");
        param1.setParamType(HandlerConfig.ConfigParam.ParamType.DATE);

        HandlerConfig.ConfigParam param2 = new HandlerConfig.ConfigParam();
        // Stored as an int here, but loadConfig reads it back through toString and parseInt.
        param2.setParam(keyDay);
        param2.setTag("keyDay");
        param2.setParamName("倒计时");
        param2.setParamDesc("倒计时的天数，在目标日期前的倒计时天数内提醒。请将倒计时天数设置在21天以内。");
        param2.setParamType(HandlerConfig.ConfigParam.ParamType.INT);

        HandlerConfig.ConfigParam param3 = new HandlerConfig.ConfigParam();
        param3.setParam(notDayMessage);
        param3.setTag("notDayMessage");
        param3.setParamName("倒计时提示语");
        param3.setParamDesc("非当天事件触发的提示语");
        param3.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        HandlerConfig.ConfigParam param4 = new HandlerConfig.ConfigParam();
        param4.setParam(thisDayMessage);
        param4.setTag("thisDayMessage");
        param4.setParamName("提示语");
        param4.setParamDesc("当到达预定日期时触发的提示语");
        param4.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        config.setParams(param1, param2, param3, param4);
        return config;
    }

    @Override
    public void preview() {
        StringBuilder desc = new StringBuilder();
        desc.append("当前的目标日期为");
        if (month == 0) {
            desc.append("每个月");
        } else {
            desc.append(month).append("月");
        }
        desc.append("的").append(day).append("日")
                .append("\n").append("悄悄会提前")
                .append(keyDay).append("天提示您")
                .append("\n").append("非当天提示语为:")
                .append("\n").append(notDayMessage)
                .append("\n").append("当天提示语为:")
                .append("\n").append(thisDayMessage);
        // A fixed sample number fills ${timeInterval}, because the preview has no real countdown.
        display(desc.toString(), getInnerReplaceKeys(1024), false);
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_datecoming;
    }

    @Override
    public String handlerDesc() {
        return "一个简单的日期倒计时。" +
                "会在倒计时内的每天第一次打开手机时提醒。";
    }

    @Override
    public String handlerName() {
        return "岁月将至";
    }
}
