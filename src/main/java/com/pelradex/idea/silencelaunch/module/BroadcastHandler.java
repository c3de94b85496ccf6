/*
 * Base for pluggable event handlers. Subclasses name the broadcasts they listen to and receive
 * intents in onReceive. They call display to show a tip as a toast, notification or dialog, record
 * it, and fire ring, speech, vibration or flash reminders as their HandlerConfig allows. The
 * config is created lazily from getDefaultConfig or set through setConfig. setConfig binds it,
 * lets the subclass load it and forwards it to any notification handler registered in the instance
 * initializer. Share strings round-trip a handler through its config's handlerTag.
 */
package com.pelradex.idea.silencelaunch.module;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.AllTipsCacheManager;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastProcessManager;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.FlashLightManager;
import com.pelradex.idea.silencelaunch.manager.impl.MediaPlayerManager;
import com.pelradex.idea.silencelaunch.manager.impl.NotificationHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.NotificationManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.manager.impl.TTSManager;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.manager.impl.inner.Message;
import com.pelradex.idea.silencelaunch.ui.dialog.DisplayMessageDialog;
import com.pelradex.idea.silencelaunch.utils.FullScreenCheckUtil;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 广播监听器<br/>
 * 通过继承此类，可以自定义广播接收并处理。
 */
@Data
public abstract class BroadcastHandler {

    /**
     * These managers are resolved once, when the class is initialised, and shared by every handler
     * instance. setting is likewise captured once at that point.
     */
    protected static Managers managers = Managers.getInstance();
    protected static BroadcastProcessManager broadcastProcessManager
            = managers.getManager(BroadcastProcessManager.class);
    protected static FlashLightManager flashLightManager
            = managers.getManager(FlashLightManager.class);
    protected static NotificationHandlerManager notificationHandlerManager
            = managers.getManager(NotificationHandlerManager.class);
    private static AllTipsCacheManager allTipsCacheManager
            = managers.getManager(AllTipsCacheManager.class);
    protected static Setting setting
            = managers.getManager(SettingManager.class).getSetting();
    private static MediaPlayerManager mediaPlayerManager
            = managers.getManager(MediaPlayerManager.class);
    private static TTSManager ttsManager
            = managers.getManager(TTSManager.class);

    protected static final String DEFAULT_BROADCAST_NAME = "default";

    private NotificationHandler notificationHandler;

    protected String handlerName;

    protected String handlerDesc;

    /**
     * 持有配置类
     */
    protected HandlerConfig config;

    /**
     * 注册通知处理器。<br/>
     * 避免在{@link #registerNotificationHandler()}内使用{@link #config} 或 {@link #notificationHandler}的值
     *
     * @return 返回注册好的通知处理器，<code>null</code>为无
     */
    @SuppressWarnings("all")
    protected NotificationHandler registerNotificationHandler() {
        return null;
    }

    // 加载自带通知监听器
    {
        // This initializer runs inside the base constructor, before any subclass field
        // initializers or constructor body. An override of registerNotificationHandler therefore
        // sees subclass fields at their defaults and config still null, and the same holds for
        // handlerName() and handlerDesc() below.
        notificationHandler = registerNotificationHandler();
        if (notificationHandler != null) {
            registerNotificationHandler(notificationHandler);
        }
        // A null name falls back to the class's simple name and a null description to an empty
        // string. When the result is non-null, each method is called a second time.
        handlerName = handlerName() == null ? getClass().getSimpleName() : handlerName();
        handlerDesc = handlerDesc() == null ? "" : handlerDesc();
    }

    public abstract String handlerName();

    public abstract String handlerDesc();

    /**
     * 获取广播处理器的监听内容
     *
     * @return 所有监听的广播名
     */
    public abstract String[] broadcastName();

    public String handlerTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * 获取标签，过滤用
     *
     * @return 标签列表
     */
    public String[] tags() {
        return new String[0];
    }

    /**
     * 是否可被启用
     *
     * @return 是否可被启用
     */
    public boolean canEnabled() {
        return true;
    }

    public boolean accessible() {
        return true;
    }

    protected void registerNotificationHandler(NotificationHandler notificationHandler) {
        notificationHandlerManager.register(notificationHandler);
    }

    /**
     * 给设置{@link Setting}赋一个初始值以配置好广播接收器
     *
     * @return 默认配置
     */
    @SuppressWarnings("deprecation")
    public abstract HandlerConfig getDefaultConfig();

    /**
     * 载入一个配置
     *
     * @param config 配置类
     */
    public abstract void loadConfig(HandlerConfig config);

    /**
     * A null config is ignored and leaves the current one in place. The config is bound to this
     * handler before the subclass's loadConfig reads it, and the notification handler receives the
     * same object last.
     */
    public void setConfig(HandlerConfig config) {
        if (config != null) {
            this.config = config;
            this.config.bindHandler(this);
            loadConfig(this.config);
            if (notificationHandler != null) {
                notificationHandler.updateConfig(config);
            }
        }
    }

    /**
     * On first access this installs the default config through setConfig, so it is bound and
     * loaded like any other config. Later calls return the stored object.
     */
    public final HandlerConfig getConfig() {
        if (this.config == null) {
            setConfig(getDefaultConfig());
        }
        return this.config;
    }

    /**
     * 获得图标
     *
     * @return 图标资源id
     */
    public int getHandlerIcon() {
        return 0;
    }

    /**
     * 获取context
     *
     * @return {@link Context}
     */
    public Context getContext() {
        return managers.getManager(ContextManager.class).getContext();
    }

    /**
     * 进行预览。把预约后的提醒提前显示出来，不进行保存。
     */
    public abstract void preview();

    /**
     * 提醒。把提醒进行保存，并进行铃声，语音播报和震动等操作
     */
    public void display(String tip) {
        display(tip, null);
    }

    public void display(String tip, ReplaceKeys keys) {
        display(tip, keys, true);
    }

    /**
     * Reads this.config directly rather than through getConfig, so a config must already be set.
     * Nothing happens for an empty tip, or while the screen is off unless the config allows it.
     */
    public void display(String tip, ReplaceKeys keys, boolean save) {
        if (tip.length() != 0
                && (this.config.getAllowed().isIfOnScreenOff()
                || broadcastProcessManager.isScreenOn())) {
            if (keys != null) {
                HashMap<String, String> keyHashMap = keys.getReplaceKeys();
                String newTip = tip;
                // Every occurrence of each key is replaced, in HashMap iteration order. For
                // example, "Battery ${power}%" with ${power} mapped to "80" becomes "Battery 80%".
                // A value that itself contains another key is expanded or not depending on that
                // order.
                for (String key : keyHashMap.keySet()) {
                    if (newTip.contains(key)) {
                        newTip = newTip.replace(key, keyHashMap.get(key));
                    }
                }
                tip = newTip;
            }
            final Context context = managers.getManager(ContextManager.class).getContext();
            // When the config's no-noise-on-playing flag is on and a full-screen app is detected,
            // the tip goes to a notification whatever display mode is configured.
            if ((this.config.getAllowed().isNoNoiseOnPlaying()) && FullScreenCheckUtil.isFullScreen(context)) {
                managers.getManager(NotificationManager.class)
                        .showMessageNotification(handlerName, tip);
            } else {
                // tip is reassigned above, so it is not effectively final, and this copy lets the
                // dialog lambda capture it.
                final String shownTip = tip;
                switch (this.config.getDisplayMode()) {
                    case TOAST:
                        managers.getManager(ToastManager.class).showToast(shownTip, true);
                        break;
                    case NOTIFICATION:
                        managers.getManager(NotificationManager.class)
                                .showMessageNotification(handlerName, tip);
                        break;
                    case DIALOG:
                        // Posting to the main looper creates and shows the dialog on the UI
                        // thread, whichever thread called display.
                        new Handler(Looper.getMainLooper()).post(() -> new DisplayMessageDialog(context, handlerTag()).setMessageAndShow(shownTip));
                        break;
                }
            }
            // A saved tip carries the current date and time and a source of the form "handlerName
            // : configName". It is handed on as the payload of a NEW_TIPS Message. The reminders
            // below run whether or not save is set.
            if (save) {
                AllTipsCacheManager.Tips tips = new AllTipsCacheManager.Tips();
                tips.setDate(TimeUtil.getDate("/"));
                tips.setTime(TimeUtil.getNowTimeString(true));
                tips.setFrom(handlerName + " : " + this.config.getConfigName());
                tips.setTips(tip);

                Message message = new Message(Message.What.NEW_TIPS);
                message.setObj(tips);
                message.send();
            }
            //响铃、播报、振动和闪光
            HandlerConfig.Remind remind = this.config.getRemind();
            // Each reminder flag is checked on its own, so any combination can fire. Speech reads
            // the tip after key replacement.
            if (remind.isAllowRing()) {
                mediaPlayerManager.startRawResource(R.raw.sound_tip_default);
            }
            if (remind.isAllowSpeak()) {
                ttsManager.speakIt(tip);
            }
            if (remind.isAllowVibrate()) {
                // The vibration runs on a separate thread, and Vibrator.vibrate(long) takes the
                // configured length in milliseconds.
                new Thread(() -> {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(remind.getVibrateLength());
                }).start();
            }
            if (remind.isAllowBlink()) {
                flashLightManager.flashLightOn(remind.getBlinkTime());
            }
        }
    }

    /**
     * 广播处理方式
     *
     * @param intent 内容
     */
    public abstract void onReceive(Intent intent);

    /**
     * 获取到一个关键词替换方案
     *
     * @return 关键词替换方案
     */
    public ReplaceKeys getReplaceKeys() {
        return null;
    }

    /**
     * 将BroadcastHandler类的简易对象分享成字符串<br/>
     * 仅分享简易对象内的设置参数，不分享设置参数外的其他信息
     *
     * @param broadcastHandler 处理器简易对象
     * @return 分享内容
     */
    public static String toShareString(BroadcastHandler broadcastHandler) {
        return broadcastHandler.config.toShareString();
    }

    /**
     * 加载分享字符串
     *
     * @param shareString 分享字符串
     * @return 返回处理器，加载失败则为null
     */
    public static BroadcastHandler loadShareString(String shareString) {
        // The string is first parsed into a throwaway config only to read handlerTag and find the
        // matching handler. It is then parsed again into that handler's own default config, which
        // setConfig binds and loads. An unknown tag, or any exception while parsing or looking up,
        // yields null.
        try {
            HandlerConfig newConfig = new HandlerConfig();
            newConfig.loadShareString(shareString);
            String tag = newConfig.handlerTag;
            BroadcastHandler handler = managers.getManager(BroadcastHandlerManager.class)
                    .getHandlerFromTag(tag);
            if (handler != null) {
                HandlerConfig config = handler.getDefaultConfig();
                config.loadShareString(shareString);
                handler.setConfig(config);
                return handler;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 关闭此广播监听器的设置
     */
    protected void closeThis() {
        // Only handlers enabled for a single run are turned off here; any other handler is left
        // untouched. With deleteAfterTip, all three flags are cleared and the handler is deleted
        // from the manager. Otherwise it is disabled and passed to updateHandler.
        final HandlerConfig.EnableType enableType = this.config.getEnableType();
        if (enableType.isOnce()) {
            if (enableType.isDeleteAfterTip()) {
                enableType.setEnabled(false);
                enableType.setOnce(false);
                enableType.setDeleteAfterTip(false);
                managers.getManager(BroadcastHandlerManager.class).deleteHandler(this);
            } else {
                enableType.setEnabled(false);
                enableType.setOnce(false);
                managers.getManager(BroadcastHandlerManager.class).updateHandler(this);
            }
        }
    }

    /**
     * 广播内容替换键名
     */
    @SuppressWarnings("unused")
    @Getter
    @Setter
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class ReplaceKeys {

        /**
         * Placeholder tokens of the form ${name} that a tip may contain. display replaces each one
         * with the value a ReplaceKeys instance maps it to.
         */
        public interface Key {
            // 电量
            String NOW_POWER = "${power}";
            String POWER_NEED = "${powerNeed}";
            String POWER_DIFF = "${powerDiff}";
            // 时间
            String NOW_TIME = "${time}";
            String NOW_HOUR = "${timeHour}";
            String NOW_TIME_MIN = "${nowTimeMin}";
            String NOW_TIME_SEC = "${nowTimeSec}";
            String NOW_DATE = "${date}";
            String NOW_WEEK = "${nowWeek}";
            String TIME_START = "${timeStart}";
            String TIME_USED_TOTAL = "${timeTotal}";
            String TIME_SET = "${timeSet}";
            String WEEK_SET = "${weekSet}";
            String DATE_SET = "${dateSet}";
            String TIME_INTERVAL = "${timeInterval}";
            // 名称
            String APP_NAME = "${appName}";
            String BLUETOOTH_DEVICE_NAME = "${bluetoothDeviceName}";
            String NETWORK_TYPE = "${networkType}";
            // 数字
            String COUNT = "${count}";
            String TEM = "${tem}";
            // 字符串
            String WEA = "${wea}";
        }

        /**
         * 键值对列表
         */
        private HashMap<String, String> replaceKeys = new HashMap<>();

        /**
         * Returns this so calls can be chained. Adding a key that is already present overwrites
         * its value.
         */
        public ReplaceKeys addKeyValue(String key, String value) {
            replaceKeys.put(key, value);
            return this;
        }
    }

    /**
     * Category and permission label strings available to subclasses.
     */
    protected interface BroTag {
        String TYPE_TIME = "计时";
        String TYPE_BATTERY = "电池";
        String TYPE_NETWORK = "网络";
        String TYPE_BLUETOOTH = "蓝牙";
        String TYPE_SCREEN = "屏幕";
        String TYPE_APP = "应用";
        String TYPE_MESSAGE = "消息处理";
        String PERMISSION_NOTIFICATION = "通知栏权限";
        String PERMISSION_MESSAGE = "短信权限";
        String PERMISSION_INTERNET = "联网";
    }
}
