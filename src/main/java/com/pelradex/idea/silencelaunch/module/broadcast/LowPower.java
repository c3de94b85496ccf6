/*
 * Shows a low-battery message when the level from ACTION_BATTERY_CHANGED is at or below keyPower
 * and the device is not charging. lastPower holds the level from the previous broadcast, so the
 * message appears once per new level rather than on every broadcast at the same level. keyPower
 * and message come from loadConfig.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;
import android.os.BatteryManager;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import java.util.List;

/**
 * 关键广播：电池电量变化 (android.intent.action.BATTERY_CHANGED)
 * 检查当前电量
 */
public class LowPower extends BroadcastHandler {

    /**
     * Level seen in the previous broadcast, -1 before any has arrived.
     */
    private int lastPower = -1;

    /**
     * Threshold percentage; a level equal to it also triggers.
     */
    private int keyPower = 20;

    private String message = "当前电量还剩余 ${power}%";

    @Override
    public String[] tags() {
        return new String[]{"电池"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{
                Intent.ACTION_BATTERY_CHANGED
        };
    }

    @Override
    public void onReceive(Intent intent) {
        // -1 when the broadcast lacks EXTRA_LEVEL.
        int power = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // With keyPower 20, a drop from 21 to 20 fires, another broadcast at 20 does not, and 19
        // fires again.
        if (power <= keyPower && power != lastPower) {
            int chargeNow = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Only CHARGING suppresses the message; FULL, DISCHARGING, NOT_CHARGING and UNKNOWN
            // all show it.
            if (chargeNow != BatteryManager.BATTERY_STATUS_CHARGING) {
                display(message, getInnerReplaceKeys(power));
                closeThis();
            }
        }
        // Updated on every broadcast, charging ones included, so unplugging at a level already
        // seen while charging does not fire until the level changes.
        lastPower = power;
    }

    /**
     * 获取替换替换项（内部使用）
     *
     * @param power 替换的内容
     * @return 获得
     */
    public ReplaceKeys getInnerReplaceKeys(int power) {
        // Substitutes the level number for ${power} in message.
        return new ReplaceKeys()
                .addKeyValue("${power}", String.valueOf(power));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("当前电量", "${power}");
    }

    @Override
    public void loadConfig(HandlerConfig config) {
        List<HandlerConfig.ConfigParam> paramList = config.getParams();
        if (paramList != null) {
            for (int i = 0; i < paramList.size(); i++) {
                HandlerConfig.ConfigParam param = paramList.get(i);
                // Unknown tags are ignored; a non-numeric keyPower makes parseInt throw.
                switch (param.getTag()) {
                    case "keyPower":
                        keyPower = Integer.parseInt(param.getParam().toString());
                        break;
                    case "message":
                        message = param.getParam().toString();
                        break;
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig config = new HandlerConfig();
        config.setVersion(1);
        config.bindHandler(this);
        config.setConfigDesc("当未充电且电量低于设置值时触发提示");
        HandlerConfig.ConfigParam lowPow = new HandlerConfig.ConfigParam();
        lowPow.setParam(keyPower);
        lowPow.setTag("keyPower");
        lowPow.setParamName("电量阈值");
        lowPow.setParamDesc("当电量小于或等于此阈值时触发提示语");
        lowPow.setParamType(HandlerConfig.ConfigParam.ParamType.INT);
        HandlerConfig.ConfigParam messageParam = new HandlerConfig.ConfigParam();
        messageParam.setParam(message);
        messageParam.setTag("message");
        messageParam.setParamName("提示语");
        messageParam.setParamDesc("当电量处于设置阈值一下且未在充电时的提示语");
        messageParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);
        config.setParams(lowPow, messageParam);
        return config;
    }

    @Override
    public void preview() {
        // 72 is a sample level for previewing the message text.
        display("当电量小于 " + keyPower + "%时触发，提示语为:\n" + message, getInnerReplaceKeys(72), false);
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_lowpower;
    }

    @Override
    public String handlerDesc() {
        return "当电量低于设定阈值时，触发提示语";
    }

    @Override
    public String handlerName() {
        return "低电量提醒";
    }
}
