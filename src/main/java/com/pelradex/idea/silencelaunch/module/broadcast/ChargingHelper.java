/*
 * Tracks one charging session from plug-in to unplug or full battery, then reports how much charge
 * went in and how long the screen was on meanwhile. POWER_CONNECTED starts a session: it saves the
 * start time and battery percentage, zeroes the screen counter and sets charging. Until charging
 * is cleared, screen-on and screen-off broadcasts add up screen time, and either unplugging or a
 * full-battery BATTERY_CHANGED calls totalIt. totalIt closes any open screen interval, fills the
 * summary template, clears charging and calls closeThis. Apart from POWER_CONNECTED, every
 * broadcast is ignored while no session is active.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.List;

public class ChargingHelper extends BroadcastHandler {

    /**
     * Session start in TimeUtil.getNowTime units; it stays -1 until the first POWER_CONNECTED.
     */
    private long startTime = -1;
    /**
     * Start of the current screen-on interval; SCREEN_OFF resets it to 0, so it holds a timestamp
     * only while the screen is on.
     */
    private long lastScreenOn = 0;
    private int startPower = 0;
    /**
     * Screen-on time accumulated for this session; it is divided by DateUtils.MINUTE_IN_MILLIS for
     * display, so it is handled as milliseconds.
     */
    private long screenTime = 0;
    private String startCharging = "哔哔哔~~~充电中！";
    private String message = "从 ${timeStart} 到 ${nowTimeMin}\n" +
            "共充入 ${powerDiff}%\n" +
            "期间亮屏共计 ${timeTotal}分钟";
    private final PowerManager powerManager;
    private final BatteryManager batteryManager;
    private boolean charging = false;

    /**
     * Both system services are fetched once here, so getContext must already return a usable
     * context when the handler is constructed.
     */
    public ChargingHelper() {
        powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        batteryManager = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
    }

    @Override
    public String[] tags() {
        return new String[]{"电池", "计时"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_BATTERY_CHANGED,
                Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF
        };
    }

    @Override
    public void onReceive(Intent intent) {
        // A new POWER_CONNECTED always restarts the session, even when one is already active, and
        // the earlier totals are discarded.
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            startTime = TimeUtil.getNowTime();
            startPower = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // If the screen is already on when charging starts, that interval counts from the
            // start time, because no SCREEN_ON broadcast marks it.
            if (powerManager.isInteractive()) {
                lastScreenOn = startTime;
            }
            screenTime = 0;
            charging = true;
            display(startCharging);
        } else if (charging) {
            switch (intent.getAction()) {
                case Intent.ACTION_BATTERY_CHANGED:
                    int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    // Both conditions are required. A level of 100 reported with a status other
                    // than FULL does not end the session, and the -1 default for a missing level
                    // never matches.
                    if (level == 100 && batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
                        totalIt(level);
                    }
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    totalIt(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
                    break;
                case Intent.ACTION_SCREEN_ON:
                    lastScreenOn = TimeUtil.getNowTime();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    // Adds the interval since the matching SCREEN_ON; for example, on at 10:00:00
                    // and off at 10:05:00 adds 300000.
                    screenTime += TimeUtil.getNowTime() - lastScreenOn;
                    lastScreenOn = 0;
                    break;
                default:
            }
        }
    }

    private void totalIt(int nowPower) {
        // A screen interval that is still open is counted up to now, because no SCREEN_OFF has
        // closed it yet.
        if (powerManager.isInteractive()) {
            screenTime += TimeUtil.getNowTime() - lastScreenOn;
        }
        display(message, getInnerReplaceKeys(
                TimeUtil.getTimeString(startTime),
                TimeUtil.getNowTimeString(false),
                nowPower - startPower,
                screenTime
        ));
        // Cleared before closeThis, so later BATTERY_CHANGED or POWER_DISCONNECTED broadcasts
        // cannot report the same session a second time.
        charging = false;
        closeThis();
    }

    private ReplaceKeys getInnerReplaceKeys(
            String timeStart,
            String nowTimeMin,
            int powerDiff,
            long timeTotal
    ) {
        // timeTotal is truncated to whole minutes by integer division, so 179999 ms gives 1.
        // powerDiff is in percentage points and is negative if the capacity ended lower than it
        // started.
        return new ReplaceKeys()
                .addKeyValue("${timeStart}", timeStart)
                .addKeyValue("${nowTimeMin}", nowTimeMin)
                .addKeyValue("${powerDiff}", String.valueOf(powerDiff))
                .addKeyValue("${timeTotal}", String.valueOf(timeTotal / DateUtils.MINUTE_IN_MILLIS));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("开始时间", "${timeStart}")
                .addKeyValue("当前时间", "${nowTimeMin}")
                .addKeyValue("电量差值", "${powerDiff}")
                .addKeyValue("亮屏时间", "${timeTotal}");
    }

    @Override
    public void loadConfig(HandlerConfig config) {
        List<HandlerConfig.ConfigParam> params = config.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                HandlerConfig.ConfigParam target = params.get(i);
                // Only the message tag is matched; any other tag, startCharging included, replaces
                // startCharging.
                if ("message".equals(target.getTag())) {
                    message = target.getParam().toString();
                } else {
                    startCharging = target.getParam().toString();
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig config = new HandlerConfig();
        config.setVersion(2);
        config.bindHandler(this);
        config.setConfigDesc("在这里设定充电完毕后的提示语");

        HandlerConfig.ConfigParam startChargingParam = new HandlerConfig.ConfigParam();
        startChargingParam.setParam(startCharging);
        startChargingParam.setTag("startCharging");
        startChargingParam.setParamName("连接提示");
        startChargingParam.setParamDesc("当接通电源后触发的提示语");
        // The plug-in text is a STRING param, unlike the MESSAGE summary, and onReceive displays
        // it without replace keys.
        startChargingParam.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);

        HandlerConfig.ConfigParam messageParam = new HandlerConfig.ConfigParam();
        messageParam.setParam(message);
        messageParam.setTag("message");
        messageParam.setParamName("提示语");
        messageParam.setParamDesc("当断开电源或是充电至满电量时的提示语");
        messageParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        config.setParams(startChargingParam, messageParam);
        return config;
    }

    @Override
    public void preview() {
        // Fills the summary with fixed sample values; 120000L ms shows as 2 minutes of screen
        // time.
        display("连接电源时:\n" +
                        startCharging + "\n" +
                        "断开电源后:\n" +
                        message,
                getInnerReplaceKeys("12:31",
                        "13:20",
                        82,
                        120000L), false);
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_charginghelper;
    }

    @Override
    public String handlerDesc() {
        return "统计单次充电过程中的一些信息，包括了总亮屏时间、电量充入百分比等。" +
                "当电池充满时自动停止记录。注意在提醒限制里把息屏提醒打开哦。";
    }

    @Override
    public String handlerName() {
        return "充电助手";
    }
}
