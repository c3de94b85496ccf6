/*
 * Round-trip tests for HandlerConfig's saved and share string forms. A config is written out, read
 * into another instance, and the two must be equal. The config helper builds a DateComing config
 * with date and keyDay params. Unless plain, it also moves the version, name, display mode, enable
 * flags, reminder options and allowed settings off their defaults, so any field that one form
 * leaves out breaks equality.
 */
package com.pelradex.idea.silencelaunch.module;

import com.pelradex.idea.silencelaunch.module.HandlerConfig.ConfigParam;
import com.pelradex.idea.silencelaunch.module.HandlerConfig.ConfigParam.ParamType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HandlerConfigTest {

    /**
     * Name and description are derived from the tag, so each param's text fields are distinct.
     */
    private static ConfigParam param(String tag, ParamType type, String value) {
        ConfigParam param = new ConfigParam();
        param.setTag(tag);
        param.setParamName("名" + tag);
        param.setParamDesc("说明" + tag);
        param.setParamType(type);
        param.setParam(value);
        return param;
    }

    /**
     * A config of DateComing with its params at the given values and everything else off its
     * defaults, or at the defaults when plain.
     */
    private static HandlerConfig config(String date, String keyDay, boolean plain) {
        HandlerConfig config = new HandlerConfig();
        config.setHandlerTag("DateComing");
        config.setConfigDesc("倒计时");
        config.setParams(param("date", ParamType.DATE, date), param("keyDay", ParamType.INT, keyDay));
        if (!plain) {
            config.setVersion(4);
            config.setConfigName("生日");
            config.setDisplayMode(HandlerConfig.MODE.DIALOG);
            config.getEnableType().setEnabled(true);
            config.getEnableType().setOnce(true);
            config.getEnableType().setDeleteAfterTip(true);
            HandlerConfig.Remind remind = config.getRemind();
            remind.setAllowRing(true);
            remind.setAllowSpeak(true);
            remind.setAllowVibrate(true);
            remind.setVibrateLength(800);
            remind.setAllowBlink(true);
            remind.setBlinkTime(3);
            // Two entries are removed from the week list so that it differs from the default one.
            config.getAllowed().getWeekList().remove(1);
            config.getAllowed().getWeekList().remove(7);
            config.getAllowed().setIfOnScreenOff(true);
            config.getAllowed().setNoNoiseOnPlaying(true);
        }
        return config;
    }

    @Test
    public void savedStringLoadsBackEveryValue() {
        HandlerConfig config = config("12-5", "7", false);
        HandlerConfig loaded = new HandlerConfig();
        // The blank instance has no params of its own, so the saved string alone has to carry the
        // params along with every other field.
        loaded.loadSavedString(config.toSavedString());
        assertEquals(config, loaded);
    }

    @Test
    public void shareStringLoadsEveryValueIntoTheReceiversOwnParams() {
        HandlerConfig config = config("12-5", "7", false);
        // As the app loads a share: on top of the module's own config with its param definitions.
        HandlerConfig loaded = config("0-1", "3", true);
        // The receiver's values 0-1 and 3 differ from 12-5 and 7, so equality shows that the
        // shared values replaced them.
        loaded.loadShareString(config.toShareString());
        assertEquals(config, loaded);
    }
}
