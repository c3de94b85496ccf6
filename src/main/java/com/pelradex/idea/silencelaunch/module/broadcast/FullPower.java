/*
 * Prompts while charging once the battery level reaches keyPower, once for each new level, and
 * shows fullMessage at 100%. onReceive handles two broadcasts: ACTION_BATTERY_CHANGED drives the
 * stepwise charging prompts, and ACTION_USER_PRESENT shows the full prompt on unlock. lastPower is
 * written by both paths and read by the BATTERY_CHANGED path, so the same level is not announced
 * twice there. loadConfig overwrites the threshold and both messages from params tagged as in
 * getDefaultConfig. getInnerReplaceKeys fills ${power} and ${powerNeed} in either message.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.HandlerConfig.ConfigParam;

import java.util.List;

/**
 * 充电至指定电量提醒
 */
public class FullPower extends BroadcastHandler {

    /**
     * Last level a prompt was shown for. Its initial -1 means none yet, so the first qualifying
     * level always differs from it.
     */
    private int lastPower = -1;

    /**
     * Inclusive threshold, compared with >= against EXTRA_LEVEL.
     */
    private int keyPower = 95;
    private String chargingMessage = "已充电至 ${power}%，还差 ${powerNeed}%充满";
    private String fullMessage = "电池已充满，断开充电器啦";

    @Override
    public String[] tags() {
        return new String[]{"电池"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_USER_PRESENT};
    }

    @Override
    public void onReceive(Intent intent) {
        // When an extra is absent these defaults apply: status UNKNOWN and level -1 fail every
        // later check.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                // With keyPower 95, levels 95 to 99 each show chargingMessage once as the level
                // changes. Repeated broadcasts at the same level are skipped by the lastPower
                // check. Reaching 100 shows fullMessage and calls closeThis().
                if (level >= keyPower) {
                    if (level != lastPower) {
                        if (level == 100) {
                            display(fullMessage, getInnerReplaceKeys(level));
                            closeThis();
                        } else {
                            display(chargingMessage, getInnerReplaceKeys(level));
                        }
                        lastPower = level;
                    }
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // The unlock carries no battery extras: they are read from the sticky
            // BATTERY_CHANGED that the system keeps.
            Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // If the sticky intent is null, status and level keep the values read from the unlock
            // intent itself.
            if (battery != null) {
                status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
            // && binds tighter than ||, so this fires when charging at exactly 100, or whenever
            // status is FULL whatever the level. Unlike the BATTERY_CHANGED path, it does not
            // consult lastPower.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING && level == 100 || status == BatteryManager.BATTERY_STATUS_FULL) {
                display(fullMessage, getInnerReplaceKeys(level));
                closeThis();
                lastPower = level;
            }
        }
    }

    /**
     * ${powerNeed} is 100 minus level. For example, level 72 gives 28, which is what preview shows
     * since it passes 72 as a sample.
     */
    private ReplaceKeys getInnerReplaceKeys(int level) {
        return new ReplaceKeys()
                .addKeyValue("${power}", String.valueOf(level))
                .addKeyValue("${powerNeed}", String.valueOf(100 - level));
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("当前电量", "${power}")
                .addKeyValue("满电差值", "${powerNeed}");
    }

    @SuppressWarnings("DataFlowIssue")
    @Override
    public void loadConfig(HandlerConfig configs) {
        List<ConfigParam> params = configs.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                ConfigParam param = params.get(i);
                // Tags other than the three cases fall into the empty default and are ignored.
                switch (param.getTag()) {
                    case "keyPower":
                        // parseInt throws NumberFormatException on a non-numeric value. That
                        // exception leaves loadConfig and stops the loop, so later params stay
                        // unread.
                        keyPower = Integer.parseInt(param.getParam().toString());
                        break;
                    case "chargingMessage":
                        chargingMessage = param.getParam().toString();
                        break;
                    case "fullMessage":
                        fullMessage = param.getParam().toString();
                        break;
                    default:
                }
            }
        }
    }

    @Override
    public void preview() {
        StringBuilder sb = new StringBuilder();
        sb.append("当电量大于 ")
                .append(keyPower)
                .append("%时触发，提示语为:\n")
                .append(chargingMessage)
                .append("\n满电量的提示语为:\n")
                .append(fullMessage);
        display(sb.toString(), getInnerReplaceKeys(72), false);
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.setVersion(1);
        handlerConfig.bindHandler(this);
        handlerConfig.setConfigDesc("当充电时且电量高于设置值时触发提示");

        ConfigParam keyPowerParam = new ConfigParam();
        // Passes the int itself; loadConfig reads it back through toString and parseInt.
        keyPowerParam.setParam(keyPower);
        keyPowerParam.setTag("keyPower");
        keyPowerParam.setParamName("电量阈值");
        keyPowerParam.setParamDesc("当电量大于或等于此阈值时触发提示语");
        keyPowerParam.setParamType(ConfigParam.ParamType.INT);

        ConfigParam chargingMessageParam = new ConfigParam();
        chargingMessageParam.setParam(chargingMessage);
        chargingMessageParam.setTag("chargingMessage");
        chargingMessageParam.setParamName("充电提示");
        chargingMessageParam.setParamDesc("当处于充电状态且电量未满时的提示语");
        chargingMessageParam.setParamType(ConfigParam.ParamType.MESSAGE);

        ConfigParam fullMessageParam = new ConfigParam();
        fullMessageParam.setParam(fullMessage);
        fullMessageParam.setTag("fullMessage");
        fullMessageParam.setParamName("满电提醒");
        fullMessageParam.setParamDesc("当处于充电状态且电量被充满时的提示语");
        fullMessageParam.setParamType(ConfigParam.ParamType.MESSAGE);

        handlerConfig.setParams(keyPowerParam, chargingMessageParam, fullMessageParam);

        return handlerConfig;
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_fullpower;
    }

    @Override
    public String handlerDesc() {
        return "在充电状态下, 当电量大于阈值时, 每充入一格电提示一次";
    }

    @Override
    public String handlerName() {
        return "充电提醒";
    }
}
