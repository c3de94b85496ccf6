/*
 * Reports how long the screen stayed off and how far the battery level moved, once the user
 * unlocks afterwards. A screen-off broadcast stores the battery percentage and the time as
 * baselines and arms a flag. The next user-present broadcast acts only while that flag is armed:
 * it compares the current values with the baselines against two thresholds that loadConfig can
 * set, and passes the triggered lines to display. The flag limits each screen-off to at most one
 * report.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.text.format.DateUtils;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import java.util.List;

/**
 * 息屏统计
 */
public class OnScreenOff extends BroadcastHandler {

    /**
     * Battery change in percentage points, in either direction, that adds the battery line; any
     * value below 0 disables that line.
     */
    private int powerChangedLimit = 1;

    /**
     * Off-screen time in whole minutes that adds the time line; any value below 0 disables it, and
     * 0 adds it on every armed unlock.
     */
    private int timeChangedLimit = 5;

    private final BatteryManager batteryManager;

    /**
     * Battery capacity percentage and wall-clock milliseconds from the last screen-off, or from
     * construction if no screen-off has been seen yet.
     */
    private int lastPower;

    private long lastTime;

    /**
     * Set by a screen-off and cleared by the next unlock; unlocks that arrive while it is false
     * are ignored, including any before the first screen-off.
     */
    private boolean waitingForUnlock;

    public OnScreenOff() {
        batteryManager = (BatteryManager) managers.getManager(ContextManager.class)
                .getContext().getSystemService(Context.BATTERY_SERVICE);
        lastPower = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        lastTime = System.currentTimeMillis();
        waitingForUnlock = false;
    }

    @Override
    public String[] tags() {
        return new String[]{"屏幕", "计时"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF};
    }

    @Override
    public void onReceive(Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) && waitingForUnlock) {
            // Cleared before the checks run, so a later unlock without a new screen-off reports
            // nothing, even when no line was triggered here.
            waitingForUnlock = false;
            // 记录亮屏
            long nowTime = System.currentTimeMillis();
            int nowPower = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            StringBuilder message = new StringBuilder();
            boolean triggered = false;
            // 息屏时间改变判定
            if (timeChangedLimit > -1 && (nowTime - lastTime) / DateUtils.MINUTE_IN_MILLIS >= timeChangedLimit) {
                message.append("一共息屏了 ");
                triggered = true;
                // 125 minutes gives hour 2 and 125 % 60 = 5, which produces "一共息屏了 2 小时5 分钟"; for
                // less than an hour the hour part is left out.
                int hour = (int) ((nowTime - lastTime) / DateUtils.HOUR_IN_MILLIS);
                if (hour > 0) {
                    message.append(hour).append(" 小时");
                }
                message.append((nowTime - lastTime) % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS).append(" 分钟\n");
            }
            // 80% at screen-off and 73% now give -7, which meets the default limit 1 and reads
            // "电量减少了 7%". With limit 0 and no change, the 0 takes the else branch and reads as a
            // decrease of 0%.
            int powerChanged = nowPower - lastPower;
            // 电量改变判定
            if (powerChangedLimit > -1 && Math.abs(powerChanged) >= Math.abs(powerChangedLimit)) {
                message.append("电量");
                if (powerChanged > 0) {
                    message.append("增加了 ");
                } else {
                    message.append("减少了 ");
                }
                message.append(Math.abs(powerChanged)).append("%\n");
                triggered = true;
            }
            // Each triggered line ends in a newline, so the last character is removed before
            // display; if neither line was triggered, nothing is shown.
            if (message.length() > 0 && triggered) {
                display(message.deleteCharAt(message.length() - 1).toString());
                closeThis();
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // 记录息屏
            lastPower = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Both baselines are overwritten on every screen-off, so several screen-offs without
            // an unlock are measured from the latest one.
            lastTime = System.currentTimeMillis();
            waitingForUnlock = true;
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        // Defaults are taken from the current field values, and the tags set here must match the
        // cases in loadConfig.
        HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.setVersion(1);
        handlerConfig.bindHandler(this);
        handlerConfig.setConfigDesc("在这里可以设置触发提示语的息屏期间的电量变化或是时间长度");
        HandlerConfig.ConfigParam powerChangedLimitConfig = new HandlerConfig.ConfigParam();
        powerChangedLimitConfig.setParam(powerChangedLimit);
        powerChangedLimitConfig.setTag("powerChangedLimit");
        powerChangedLimitConfig.setParamName("电量变化阈值");
        powerChangedLimitConfig.setParamDesc("当息屏时，电量变化超过了设定阈值就会触发提示语。当阈值为-1时，则不显示该信息。");
        powerChangedLimitConfig.setParamType(HandlerConfig.ConfigParam.ParamType.INT);
        HandlerConfig.ConfigParam timeChangedLimitConfig = new HandlerConfig.ConfigParam();
        timeChangedLimitConfig.setParam(timeChangedLimit);
        timeChangedLimitConfig.setTag("timeChangedLimit");
        timeChangedLimitConfig.setParamName("时间长度阈值");
        timeChangedLimitConfig.setParamDesc("当息屏时间超过了设定阈值就会触发提示语。时间单位为分钟。当阈值为-1时，则不显示该信息。");
        timeChangedLimitConfig.setParamType(HandlerConfig.ConfigParam.ParamType.INT);
        handlerConfig.setParams(powerChangedLimitConfig, timeChangedLimitConfig);
        return handlerConfig;
    }

    @Override
    public void preview() {
        display("电量变化阈值为: " + powerChangedLimit + "%\n" +
                "时间长度变化阈值为" + timeChangedLimit + "分钟", null, false);
    }

    @Override
    public void loadConfig(HandlerConfig handlerConfig) {
        List<HandlerConfig.ConfigParam> params = handlerConfig.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                HandlerConfig.ConfigParam configParam = params.get(i);
                switch (configParam.getTag()) {
                    case "powerChangedLimit":
                        // A non-integer text such as "5.0" makes Integer.parseInt throw
                        // NumberFormatException; unknown tags are skipped, and absent tags keep
                        // their earlier value.
                        powerChangedLimit = Integer.parseInt(configParam.getParam().toString());
                        break;
                    case "timeChangedLimit":
                        timeChangedLimit = Integer.parseInt(configParam.getParam().toString());
                        break;
                    default:
                }
            }
        }
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_onscreenoff;
    }

    @Override
    public String handlerDesc() {
        return "在息屏结束后，会提示一些息屏相关的信息";
    }

    @Override
    public String handlerName() {
        return "息屏统计";
    }
}
