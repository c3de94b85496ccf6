/*
 * Holds the app's Setting object and maps it to and from a shared-preferences store named
 * "setting". init, which needs ContextManager ready, creates a Setting and fills it from stored
 * values, using defaults for keys never saved; saveSetting writes every field back under the same
 * keys. setSetting swaps the object but stores nothing until saveSetting runs.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.tools.SPTool;

public class SettingManager implements Manager {

    private static final String SP_NAME = "setting";

    private ContextManager contextManager;

    private Setting setting;

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void init() {
        this.contextManager = Managers.getInstance().getManager(ContextManager.class);
        this.setting = new Setting();
        loadSetting();
    }

    /**
     * 从预设信息中加载设置参数
     */
    private void loadSetting() {
        SPTool spTool = new SPTool(contextManager.getContext(), SP_NAME);
        setting.setShowNotification(spTool.loadBoolean("showNotification", false));
        // Enums are stored by constant name and restored with valueOf, so renaming a Position or
        // ToastStyle constant makes an old stored name throw IllegalArgumentException here.
        setting.setToastPosition(Setting.Position.valueOf(spTool.loadString("toastPosition", Setting.Position.TOP.name())));
        setting.setToastLength(spTool.loadInt("toastLength", 0));
        setting.setToastColorProgress(spTool.loadInt("toastColor", 255));
        setting.setToastMix(spTool.loadBoolean("toastMix", false));
        setting.setToastStyle(ToastManager.ToastStyle.valueOf(spTool.loadString("toastStyle", ToastManager.ToastStyle.TOAST_DEFAULT.name())));
        setting.setEnabled(spTool.loadBoolean("enabled", true));
        setting.setDevMode(spTool.loadBoolean("devMode", false));
    }

    public void saveSetting() {
        SPTool spTool = new SPTool(contextManager.getContext(), SP_NAME);
        // Each key must match the one read in loadSetting, or the value falls back to its default
        // on the next load.
        spTool.saveValue("showNotification", setting.isShowNotification());
        spTool.saveValue("toastPosition", setting.getToastPosition().name());
        spTool.saveValue("toastLength", setting.getToastLength());
        spTool.saveValue("toastMix", setting.isToastMix());
        spTool.saveValue("toastColor", setting.getToastColorProgress());
        spTool.saveValue("toastStyle", setting.getToastStyle().name());
        spTool.saveValue("enabled", setting.isEnabled());
        spTool.saveValue("devMode", setting.isDevMode());
    }
}
