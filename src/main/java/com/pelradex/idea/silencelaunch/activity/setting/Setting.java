/*
 * Holds the app's user preferences as one mutable object whose getters and setters come from
 * Lombok's @Data, each field paired with a string key constant of the same meaning. The settings
 * screen edits the instance returned by SettingManager.getSetting in place and then asks the
 * manager to save it.
 */
package com.pelradex.idea.silencelaunch.activity.setting;

import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;

import lombok.Data;

@Data
public class Setting {

    /**
     * 显示通知
     */
    private boolean showNotification = false;
    // key
    public static final String SHOW_NOTIFICATION = "showNotification";

    /**
     * 轻提醒持续时间
     */
    private int toastLength = 0;
    // key
    public static final String TOAST_LENGTH = "toastLength";

    /**
     * 轻提醒位置
     */
    private Position toastPosition = Position.TOP;
    // key
    public static final String TOAST_POSITION = "toastPosition";

    /**
     * 轻提醒颜色
     */
    private int toastColorProgress = 255 + 255;
    // key
    public static final String TOAST_COLOR = "toastColor";

    /**
     * 轻提醒样式
     */
    private ToastManager.ToastStyle toastStyle = ToastManager.ToastStyle.TOAST_DEFAULT;
    // key
    public static final String TOAST_STYLE = "toastStyle";

    /**
     * 启用
     */
    private boolean enabled = true;
    // key
    public static final String ENABLED = "enabled";

    /**
     * 轻提醒合并
     */
    private boolean toastMix;
    // key
    public static final String TOAST_MIX = "toastMix";

    private boolean devMode = false;
    // key
    public static final String DEV_MODE = "devMode";

    /**
     * Ordinals 0, 1 and 2 double as the toast position seek bar's progress values, so reordering
     * these constants changes which position a given progress shows and selects.
     */
    public enum Position {
        TOP, CENTER, BOTTOM
    }
}
