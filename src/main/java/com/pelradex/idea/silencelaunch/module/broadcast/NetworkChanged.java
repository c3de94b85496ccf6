/*
 * Announces the current network connection whenever connectivity changes. If the screen is on, a
 * connectivity broadcast triggers an immediate check. If the screen is off, it sets showOnScreenOn
 * so the next unlock runs the check. The check scans every network that is connected, prefers
 * Wi-Fi over mobile data, and displays either noNetwork or connectedMessage with ${networkType}
 * filled in. lastTime enforces a two-second gap between tips. loadConfig and getDefaultConfig
 * exchange the two message templates.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import java.util.List;

public class NetworkChanged extends BroadcastHandler {

    /**
     * Marks a connectivity change that arrived while the screen was off; it is cleared only after
     * a tip has been processed.
     */
    private boolean showOnScreenOn = false;
    /**
     * Set at construction, so events within two seconds of creating the handler are skipped by the
     * throttle.
     */
    private Long lastTime = System.currentTimeMillis();
    private String noNetwork = "当前无网络连接";
    private String connectedMessage = "当前网络连接方式为: " + "${networkType}";

    /**
     * 获得模块的标签签名。
     *
     * @return 模块标签签名
     */
    @Override
    public String[] tags() {
        return new String[]{"网络", };
    }

    /**
     * 指明此模块要监听哪些广播。
     *
     * @return 要监听的广播
     */
    @Override
    public String[] broadcastName() {
        return new String[]{
                Intent.ACTION_USER_PRESENT,
                Intent.ACTION_SCREEN_OFF,
                ConnectivityManager.CONNECTIVITY_ACTION
        };
    }

    @Override
    public void onReceive(Intent intent) {
        // A change while the screen is off is deferred until the user unlocks.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && !broadcastProcessManager.isScreenOn()) {
            showOnScreenOn = true;
        }
        // A USER_PRESENT broadcast proceeds only if a change is pending, and a connectivity
        // broadcast proceeds only if the screen is on; SCREEN_OFF never passes this test.
        if ((intent.getAction().equals(Intent.ACTION_USER_PRESENT) && showOnScreenOn)
                || (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && broadcastProcessManager.isScreenOn())) {
            ContextManager contextManager = managers.getManager(ContextManager.class);
            ConnectivityManager manager = (ConnectivityManager) contextManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = manager.getAllNetworks();
            NetworkInfo networkInfo;
            // 0: 数据   1：Wifi
            int type = -1;
            int networkType;
            String name = "";
            for (Network network : networks) {
                networkInfo = manager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.isConnected()) {
                    networkType = networkInfo.getType();
                    switch (networkType) {
                        case ConnectivityManager.TYPE_MOBILE:
                            // Mobile is chosen only if nothing has been chosen yet, while Wi-Fi
                            // always overwrites, so with both mobile and Wi-Fi connected the
                            // result is Wi-Fi.
                            if (type == -1) {
                                type = ConnectivityManager.TYPE_MOBILE;
                            }
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            type = ConnectivityManager.TYPE_WIFI;
                            // The network's extra info is used as the Wi-Fi label when present;
                            // otherwise the label is plain "Wifi".
                            name = networkInfo.getExtraInfo() == null
                                    || networkInfo.getExtraInfo().equals("")
                                    ? "Wifi" : "Wifi: " + networkInfo.getExtraInfo();
                            break;
                    }
                }
            }


            // Proceeds only if more than 2000 ms have passed: with lastTime 10000, a check at
            // 11500 is skipped, and one at 12500 runs. A skipped check leaves showOnScreenOn set.
            if (lastTime.compareTo(System.currentTimeMillis() - 2000) < 0) {
                if (type == -1) {
                    display(noNetwork);
                } else {
                    switch (type) {
                        case ConnectivityManager.TYPE_MOBILE:
                            // For mobile networks the label is always "数据流量", replacing anything
                            // gathered in the loop.
                            name = "数据流量";
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            // Falls back to WifiManager only when no label was found and the SDK
                            // is below Android P. A null connection info gives "Wifi: null".
                            if (name.equals("") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                Context context = contextManager.getContext().getApplicationContext();
                                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                name = "Wifi: " + (connectionInfo == null ? null : connectionInfo.getSSID());
                            }
                            break;
                    }
                    display(connectedMessage, getInnerReplaceKeys(name));
                    closeThis();
                }

                // Both resets happen only inside the throttle branch, so the next tip needs
                // another two seconds and a new pending change.
                lastTime = System.currentTimeMillis();
                showOnScreenOn = false;
            }
        }
    }

    /**
     * 获得此模块的内置替换标识符
     *
     * @return 替换规则
     */
    private ReplaceKeys getInnerReplaceKeys(String type) {
        return new ReplaceKeys()
                .addKeyValue("${networkType}", type);
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        return new ReplaceKeys()
                .addKeyValue("网络类型", "${networkType}");
    }

    /**
     * 读取独立的配置信息
     *
     * @param config 配置信息
     */
    @Override
    public void loadConfig(HandlerConfig config) {
        // Unlike the weather module, there is no minimum parameter count; each known tag found
        // overrides its default, and unknown tags are ignored.
        List<HandlerConfig.ConfigParam> params = config.getParams();
        if (params != null) {
            HandlerConfig.ConfigParam param;
            for (int i = 0; i < params.size(); i++) {
                param = params.get(i);
                switch (param.getTag()) {
                    case "noNetwork":
                        noNetwork = param.getParam().toString();
                        break;
                    case "connectedMessage":
                        connectedMessage = param.getParam().toString();
                        break;
                }
            }
        }
    }

    /**
     * 获得模块默认的配置信息
     *
     * @return 配置信息
     */
    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig config = new HandlerConfig();
        config.setVersion(1);
        config.bindHandler(this);
        // The tag strings below must match the cases in loadConfig for saved values to load back.
        config.setConfigDesc("检测网络连接状态，当网络连接状态改变，例如连接到WiFi、断开WiFi、无网络时等情况时触发提示");

        HandlerConfig.ConfigParam param1 = new HandlerConfig.ConfigParam();
        param1.setParam(noNetwork);
        param1.setTag("noNetwork");
        param1.setParamName("无网络");
        param1.setParamDesc("当前无网络可用时的提示语");
        param1.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);

        HandlerConfig.ConfigParam param2 = new HandlerConfig.ConfigParam();
        param2.setParam(connectedMessage);
        param2.setTag("connectedMessage");
        param2.setParamName("网络改变");
        param2.setParamDesc("当前的网络状态改变，例如连接了WiFi或是断开WiFi时的提示语");
        param2.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        config.setParams(param1, param2);
        return config;
    }

    /**
     * 预览效果
     */
    @Override
    public void preview() {
        // Shows both templates together, with the sample label "[数据流量]" filling ${networkType}, so
        // no network query is made.
        display("无网络提示语:\n" +
                noNetwork +
                "\n网络连接改变提示语:\n" +
                connectedMessage, getInnerReplaceKeys("[数据流量]"), false);
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_networkchanged;
    }

    @Override
    public String handlerDesc() {
        return "当网络连接方式改变时，给予提示。息屏过程中网络连接方式变化了，会在下一次开屏后显示提示";
    }

    @Override
    public String handlerName(){
        return "联网状态提示";
    }
}
