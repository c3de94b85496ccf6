/*
 * Shows a weather message once a day, on the first unlock at or after a configured hour. onReceive
 * checks the day of month against lastTipDay and the hour against startHour, then calls
 * getWeather. getWeather posts to a weather API with appId and secret. Its asynchronous callback
 * parses the reply into WeatherInfo, then either shows a toast or displays the message template
 * with ${date}, ${time}, ${tem} and ${wea} filled in. loadConfig copies saved parameters into the
 * fields, getDefaultConfig exports the current field values, and canEnabled blocks enabling while
 * appId or secret is empty.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.tools.HttpTool;
import com.pelradex.idea.silencelaunch.ui.dialog.MessageDialog;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import lombok.Data;

@SuppressWarnings("FieldCanBeLocal")
public class MorningWeather extends BroadcastHandler {

    /**
     * Set to today in the constructor, so a freshly created handler shows nothing until the day of
     * month changes.
     */
    private int lastTipDay;
    /**
     * Hour of day in 24-hour form; onReceive fires only when the current hour is greater than or
     * equal to it.
     */
    private int startHour ;
    private String message;
    private String appId;
    private String secret;

    public MorningWeather() {
        lastTipDay = TimeUtil.getDayOfMonth();
        startHour = 7;
        appId = "";
        secret = "";
        // Template whose ${...} placeholders are replaced by the values built in
        // getInnerReplaceKeys.
        message = "今天是${date}的${time}\n" +
                "当前气温为: ${tem}℃\n" +
                "当前天气为: ${wea}";
    }

    @Override
    public String[] tags() {
        return new String[]{
                "网络",
                "联网"
        };
    }

    @Override
    public boolean canEnabled() {
        // Both credentials must be non-empty; otherwise a dialog asks for them and the module
        // stays disabled.
        if ("".equals(appId) || "".equals(secret)) {
            new MessageDialog(getContext()).setMessageAndShow("请输入AppId和AppSecret并保存后，开启此模块。");
            return false;
        }
        return true;
    }

    @Override
    public String[] broadcastName() {
        return new String[]{"android.intent.action.USER_PRESENT"};
    }

    @Override
    public void onReceive(Intent intent) {
        int dayOfMonth = TimeUtil.getDayOfMonth();
        // With startHour 7, an unlock at 6:50 does nothing, while an unlock at 7:05 on a new day
        // fetches the weather.
        if (dayOfMonth != lastTipDay &&
                (intent.getAction()
                        .equals(Intent.ACTION_USER_PRESENT))
                && TimeUtil.getHour() >= startHour) {
            getWeather();
            // Updated as soon as the request is sent, not when it succeeds, so a failed fetch is
            // not retried again that day.
            lastTipDay = dayOfMonth;
        }
    }

    /**
     * 获得天气信息
     */
    private void getWeather() {
        // The system property silencelaunch.weather.api points it elsewhere, e.g. at stubs/weather/.
        new HttpTool().post(System.getProperty("silencelaunch.weather.api", "https://www.tianqiapi.com/api")
                        + "?version=v6&appid=" + appId + "&appsecret=" + secret,
                new HttpTool.InnerCallBack() {
                    @Override
                    public void stateOnTrue(String s) {
                        WeatherInfo info = new WeatherInfo(s);
                        // wea stays null when the body is not JSON, when "tem" is missing or not a
                        // number, or when "wea_img" is absent. In those cases the exception is
                        // swallowed in WeatherInfo.
                        if (info.wea == null) {
                            managers.getManager(ToastManager.class).showToast("未获取到相关天气信息，请检查填入的AppId和AppSecret是否有误。");
                        } else {
                            display(message, getInnerReplaceKeys(info));
                        }
                    }

                    @Override
                    public void stateOnFalse(String s) {
                        display("没有访问到服务器");
                    }
                });
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        // Pairs each label shown to the user with the placeholder it stands for in the message
        // template.
        return new ReplaceKeys()
                .addKeyValue("当前日期", "${date}")
                .addKeyValue("当前时间", "${time}")
                .addKeyValue("气温", "${tem}")
                .addKeyValue("天气情况", "${wea}");
    }

    private ReplaceKeys getInnerReplaceKeys(WeatherInfo info) {
        // Maps each placeholder to its live value; for example, the fifth of March gives "3月5日"
        // for ${date}, and a tem of 25 gives "25".
        return new ReplaceKeys()
                .addKeyValue("${date}", TimeUtil.getMon() + "月" + TimeUtil.getDayOfMonth() + "日")
                .addKeyValue("${time}", TimeUtil.getNowTimeString(false))
                .addKeyValue("${tem}", String.valueOf(info.tem))
                .addKeyValue("${wea}", info.wea);
    }

    @Override
    public void loadConfig(HandlerConfig config) {
        // Fewer than two parameters leaves every default in place, and unknown tags are ignored.
        if (config != null && config.getParams().size() >= 2) {
            for (HandlerConfig.ConfigParam param : config.getParams()) {
                switch (param.getTag()) {
                    case "startHour":
                        // A non-numeric value throws NumberFormatException out of loadConfig.
                        startHour = Integer.parseInt(param.getParam().toString());
                        break;
                    case "message":
                        message = param.getParam().toString();
                        break;
                    case "appId":
                        appId = param.getParam().toString();
                        break;
                    case "secret":
                        secret = param.getParam().toString();
                        break;
                }
            }
        }
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        // Built from the current field values, so after loadConfig it carries the loaded settings;
        // each tag must match a case in loadConfig.
        HandlerConfig config = new HandlerConfig();

        config.bindHandler(this);
        config.setVersion(1);

        // 参数1：推送开始时间
        HandlerConfig.ConfigParam param1 = new HandlerConfig.ConfigParam();
        param1.setParam(startHour);
        param1.setTag("startHour");
        param1.setParamName("推送时间");
        param1.setParamDesc("每天仅在推送时间后的第一次亮屏后触发提示。当前的时间为整点，24小时制。例如输入数字“5”，则表示推送会在5点后进行。");
        param1.setParamType(HandlerConfig.ConfigParam.ParamType.INT);

        // 参数2：消息内容
        HandlerConfig.ConfigParam param2 = new HandlerConfig.ConfigParam();
        param2.setParam(message);
        param2.setTag("message");
        param2.setParamName("消息提示");
        param2.setParamDesc("当到达推送时间后的亮屏期间推送的消息");
        param2.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        // 参数3：AppId
        HandlerConfig.ConfigParam param3 = new HandlerConfig.ConfigParam();
        param3.setParam(appId);
        param3.setTag("appId");
        param3.setParamName("AppId");
        param3.setParamDesc("从天气API网获取的appId");
        param3.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);

        // 参数4：AppSecret
        HandlerConfig.ConfigParam param4 = new HandlerConfig.ConfigParam();
        param4.setParam(secret);
        param4.setTag("secret");
        param4.setParamName("AppSecret");
        param4.setParamDesc("从天气API网获取的appSecret");
        param4.setParamType(HandlerConfig.ConfigParam.ParamType.STRING);

        config.setParams(param1, param2, param3, param4);
        return config;
    }

    @Override
    public void preview() {
        // Sends a real request right away, skipping the day and hour checks in onReceive.
        getWeather();
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_weathermoring;
    }

    @Override
    public String handlerDesc() {
        return "早上获取温度信息。本模块需要联网权限，并通过天气API(www.tianqiapi.com)获取天气信息。" +
                "请在配置中填入appId与appSecret(请在天气API网注册)。";
    }

    @Override
    public String handlerName() {
        return "每日天气";
    }

    @Data
    private static class WeatherInfo {
        private int tem;
        private String wea;

        public WeatherInfo() {
        }

        /**
         * Parsing stops at the first failure. A body that is not JSON or a bad "tem" leaves both
         * fields at their defaults (0 and null).
         */
        public WeatherInfo(String s) {
            try {
                JSONObject obj = JSON.parseObject(s);
                // "tem" is read as text and parsed as an int, so a decimal such as "25.5" throws
                // and leaves wea null.
                this.tem = Integer.parseInt(obj.getString("tem"));
                switch (obj.getString("wea_img")) {
                    case "qing":
                        this.wea = "晴";
                        break;
                    case "yin":
                        this.wea = "阴";
                        break;
                    case "yun":
                        this.wea = "多云";
                        break;
                    case "yu":
                        this.wea = "有雨";
                        break;
                    case "wu":
                        this.wea = "雾";
                        break;
                    case "xue":
                        this.wea = "雪";
                        break;
                    case "lei":
                        this.wea = "雷";
                        break;
                    case "shachen":
                        this.wea = "沙尘";
                        break;
                    case "bingbao":
                        this.wea = "冰雹";
                        break;
                    // Any other "wea_img" value still sets wea, so the caller treats the reply as
                    // a success.
                    default:
                        this.wea = "未知";
                        break;
                }
            } catch (Exception e) {
            }
        }

    }

}
