/*
 * Launches a chosen app once per day when the configured time arrives, driven by per-minute
 * TIME_TICK and unlock broadcasts. A tick inside a five-minute window starting at launchTime sets
 * needLaunch. The launch itself runs only when the keyguard is not restricting input and a timely
 * context is available, so a time reached while locked waits for a later broadcast such as
 * USER_PRESENT. lastDay records the day of the last launch and blocks further launches that day.
 * loadConfig fills launchTime, targetAppPkg and launchMessage from params whose tags match those
 * written by getDefaultConfig.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.MessageDialog;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import java.util.List;

/**
 * 关键广播：系统时间 (android.intent.action.TIME_TICK) ,
 *           解锁 (android.intent.action.USER_PRESENT)
 * 定时启动App
 */
public class LaunchApp extends BroadcastHandler {

    // 启动时间
    private String launchTime = "12:00";
    // 目标App的包名
    private String targetAppPkg = "";
    // 启动前的提示语
    private String launchMessage = "正在启动${appName}";

    /**
     * Set once the time window is hit and cleared only after a launch, so a pending launch
     * survives broadcasts that arrive while the screen is locked.
     */
    private boolean needLaunch = false;

    /**
     * Caches a passed check so the package prompt in canEnabled is not repeated.
     */
    private boolean canEnabled = false;

    /**
     * Starts as yesterday's day-of-month so a launch is allowed today; only inequality with
     * today's value matters, so the 0 produced on the first of a month works too.
     */
    private int lastDay = TimeUtil.getDayOfMonth() - 1;

    @Override
    public boolean canEnabled() {
        // Once passed, later calls return true without rechecking targetAppPkg.
        if (!canEnabled) {
            if (targetAppPkg == null || targetAppPkg.length() == 0) {
                new MessageDialog(getContext()).setMessageAndShow("请先填入正确的App包名再开启模块");
                return false;
            }
            canEnabled = true;
            // Enabling resets the day marker so today's launch is not blocked by an earlier one.
            lastDay = TimeUtil.getDayOfMonth() - 1;
        }
        return true;
    }

    @Override
    public String[] tags() {
        return new String[]{"计时", "应用"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{
                Intent.ACTION_TIME_TICK,
                Intent.ACTION_USER_PRESENT,
        };
    }

    @Override
    public void onReceive(Intent intent) {
        // 当一天中的第一次，允许执行。
        int day = TimeUtil.getDayOfMonth();
        // Everything is skipped once a launch has happened today, since lastDay then equals day.
        if (lastDay != day) {
            // 在微调范围内，或者是在解锁时，只需要执行一次
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                // 未进行启动准备且目标包名不为空，则开始计算时间
                if (!needLaunch && !TextUtils.isEmpty(targetAppPkg)) {
                    // 提前获取系统时间
                    int nowHour = TimeUtil.getHour();
                    int nowMinute = TimeUtil.getMinute();
                    // launchTime is expected as "HH:mm"; the hour and minute are taken from either
                    // side of the colon.
                    int targetHour = Integer.parseInt(launchTime.split(":")[0]);
                    int targetMinute = Integer.parseInt(launchTime.split(":")[1]);
                    // 在目标时间内允许启动
                    if (nowHour == targetHour && (nowMinute == targetMinute || (nowMinute > targetMinute && nowMinute < targetMinute + 5))) {
                        needLaunch = true;
                    } else if (nowHour == targetHour + 1 && targetMinute > 55 && nowMinute < targetMinute - 55) {
                        needLaunch = true;
                    }
                }
            }
            // 准备启动
            if (needLaunch) {
                KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
                // 不在锁屏环境下才允许启动App
                if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                    // Without a timely context the launch stays pending and is retried on the next
                    // tick or unlock.
                    Context timelyContext = broadcastProcessManager.getTimelyContext();
                    if (timelyContext != null) {
                        // Shows launchMessage with ${appName} replaced by the target's label,
                        // before the activity start is posted.
                        display(launchMessage, getInnerReplaceKeys(getAppName(targetAppPkg)));
                        // startActivity is posted to the main looper, so it runs after onReceive
                        // has returned.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            startApp(timelyContext);
                        });
                        closeThis();
                        // Clearing needLaunch and recording today stop any further launch until
                        // the day of month changes.
                        needLaunch = false;
                        lastDay = day;
                    }
                }
            }
        }
    }

    /**
     * 启动指定App
     *
     * @param context 活动
     */
    private void startApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Returns null when the package is missing or has no launcher activity.
        Intent intent = packageManager.getLaunchIntentForPackage(targetAppPkg);
        // 包不存在或没有启动入口时不启动
        if (intent == null) {
            return;
        }
        intent.setAction(Intent.ACTION_MAIN);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context;
        // setFlags also replaces any flags the launch intent carried.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 获取程序名
     *
     * @param pkgName 包名
     * @return 程序名
     */
    private String getAppName(String pkgName) {
        PackageManager manager = getContext().getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(pkgName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Both a missing package and a missing ApplicationInfo give "", which preview uses to
            // detect an unknown package.
            return applicationInfo != null ? manager.getApplicationLabel(applicationInfo).toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 获取替换项
     *
     * @param appName 替换项的具体值
     * @return 替换项
     */
    private ReplaceKeys getInnerReplaceKeys(String appName) {
        // Maps the placeholder in launchMessage to the real app name at display time.
        return new ReplaceKeys()
                .addKeyValue("${appName}", appName);
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        // Offers the user a label for inserting the ${appName} placeholder into the message.
        return new ReplaceKeys()
                .addKeyValue("应用名称", "${appName}");
    }

    @Override
    public void loadConfig(HandlerConfig config) {
        List<HandlerConfig.ConfigParam> params = config.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                HandlerConfig.ConfigParam configParam = params.get(i);
                // Unknown tags are ignored; each value is taken by toString, so launchTime keeps
                // whatever text is stored.
                switch (configParam.getTag()) {
                    case "launchTime":
                        launchTime = configParam.getParam().toString();
                        break;
                    case "targetAppPkg":
                        targetAppPkg = configParam.getParam().toString();
                        break;
                    case "launchMessage":
                        launchMessage = configParam.getParam().toString();
                        break;
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        // Built from the fields' current values; the tags set here must match the cases in
        // loadConfig.
        HandlerConfig config = new HandlerConfig();
        config.bindHandler(this);
        config.setVersion(3);
        config.setConfigName("默认");
        config.setConfigDesc("设置可以更改提示语与提示时间列表");
        HandlerConfig.ConfigParam timeParam = new HandlerConfig.ConfigParam();
        timeParam.setParam(launchTime);
        timeParam.setTag("launchTime");
        timeParam.setParamName("预定时间");
        timeParam.setParamDesc("当到达预定时间时，启动App。需要注意，当屏幕处于息屏时，App会在下一次亮屏时启动。");
        timeParam.setParamType(HandlerConfig.ConfigParam.ParamType.TIME);

        HandlerConfig.ConfigParam pkgParam = new HandlerConfig.ConfigParam();
        pkgParam.setParam(targetAppPkg);
        pkgParam.setTag("targetAppPkg");
        pkgParam.setParamName("启动的App");
        pkgParam.setParamDesc("当到达预计的时间后，启动的App。(请输入App包名，如“com.pelradex.idea.silencelaunch”)");
        pkgParam.setParamType(HandlerConfig.ConfigParam.ParamType.PKG);

        HandlerConfig.ConfigParam messParam = new HandlerConfig.ConfigParam();
        messParam.setParam(launchMessage);
        messParam.setTag("launchMessage");
        messParam.setParamName("启动提示");
        messParam.setParamDesc("当到达预计的时间启动App时触发的提示语");
        messParam.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);
        config.setParams(timeParam, pkgParam, messParam);
        return config;
    }

    @Override
    public void preview() {
        String appName = getAppName(targetAppPkg);
        // An empty name means getAppName could not resolve targetAppPkg.
        if (appName.length() > 0) {
            display("悄悄会在" + launchTime + "时启动" + appName
                    + "\n启动语为:\n" + launchMessage, getInnerReplaceKeys(appName), false);
        } else {
            display("未能找到该App，请输入正确包名", null, false);
        }
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_launchapp;
    }

    @Override
    public String handlerDesc() {
        return "设定一个时间来启动选定的App，绝对正经的途径（因为一些定制ROM限制了后台启动，所以可能导致后台启动失效。请酌情关闭此模块）。";
    }

    @Override
    public String handlerName() {
        return "定时启动";
    }
}
