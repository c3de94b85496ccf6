/*
 * Holds one configuration for a broadcast handler: its parameters, enable flags, reminder
 * settings, allowed weekdays and result display mode, plus the handler tag that links it to a
 * handler. Each nested type can write itself as JSON text in two forms: a saved form with full key
 * names, and a share form with short keys that leaves out descriptive fields. The outer object
 * builds its JSON from the nested types' own strings. In the saved form the nested parts are
 * embedded as strings; in the share form they are re-parsed and embedded as objects. Loading a
 * share string only updates parameters that already exist, so the parameter list must be populated
 * before loadShareString is called.
 */
package com.pelradex.idea.silencelaunch.module;

import android.util.ArraySet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * 配置类。一个配置包含标签、参数等通用信息
 *
 */
@Data
public class HandlerConfig implements CanSave, CanShare {

    /**
     * 版本号
     */
    protected int version = 1;

    /**
     * 配置名
     */
    protected String configName;

    /**
     * 配置标签
     */
    protected String configTag;

    /**
     * Handler标签。使用{@link BroadcastHandler#handlerTag()}指定
     */
    protected String handlerTag = "config";

    /**
     * 参数列表
     * {@link ConfigParam}
     */
    protected List<ConfigParam> params;

    /**
     * 配置描述
     */
    protected String configDesc;

    /**
     * 结果显示模式
     */
    protected MODE displayMode;

    /**
     * Stored by name() and restored with valueOf in both encodings, so renaming or removing a
     * constant makes previously written strings fail to load.
     */
    public enum MODE {
        TOAST,
        NOTIFICATION,
        DIALOG
    }

    /**
     * 配置启用类型
     */
    protected EnableType enableType;

    /**
     * 配置提醒类型
     */
    protected Remind remind;

    /**
     * 配置适用类型
     */
    protected Allowed allowed;

    /**
     * Every field that serialization reads gets a non-null default here, so a fresh instance can
     * be written at once. configTag takes the runtime simple class name, so a subclass gets its
     * own name; handlerTag stays "config" until bindHandler runs.
     */
    public HandlerConfig() {
        this.configTag = this.getClass().getSimpleName();
        this.displayMode = MODE.TOAST;
        this.params = new ArrayList<>();
        this.configName = "默认";
        this.configDesc = "没有什么要说的";
        this.enableType = new EnableType();
        this.remind = new Remind();
        this.allowed = new Allowed();
    }

    /**
     * Runs the no-argument constructor first so all defaults exist, then overwrites only
     * handlerTag from the handler.
     */
    public HandlerConfig(BroadcastHandler handler) {
        this();
        bindHandler(handler);
    }

    /**
     * 绑定要执行的处理类
     *
     * @param handler 处理类
     */
    public void bindHandler(BroadcastHandler handler) {
        // Only the tag string is kept, not the handler itself, so this is all that links the
        // config back to its handler after saving and loading.
        this.handlerTag = handler.handlerTag();
    }

    /**
     * 设置配置参数
     *
     * @param params 参数列表
     */
    public void setParams(List<ConfigParam> params) {
        // Stores the caller's list reference as is, replacing the whole list, whereas the varargs
        // overload below appends to the current one.
        this.params = params;
    }

    /**
     * 设置配置参数
     *
     * @param params 参数列表
     */
    public void setParams(ConfigParam... params) {
        // Appends to the existing list, so two calls accumulate entries, and tags that are already
        // present are added again rather than replaced.
        this.params.addAll(Arrays.asList(params));
    }

    /**
     * Turning the config off also clears isOnce and deleteAfterTip. Turning it back on leaves them
     * false, so they must be set again if needed.
     */
    public void setEnabled(boolean enabled) {
        this.enableType.enabled = enabled;
        if (!enabled) {
            this.enableType.isOnce = false;
            this.enableType.deleteAfterTip = false;
        }
    }

    public boolean isEnabled() {
        return this.enableType.enabled;
    }

    @Override
    public void loadSavedString(String saveString) {
        // Rebuilds the parameter list from the saved form. Each array element is a string written
        // by ConfigParam.toSavedString, so getString yields that text for parsing.
        JSONObject object = JSONObject.parseObject(saveString);
        this.version = object.getIntValue("version");
        this.handlerTag = object.getString("handlerTag");
        JSONArray ja = object.getJSONArray("params");
        // Clears rather than merges, unlike loadShareString, so any parameters set up by the
        // constructor are replaced by exactly what was saved.
        this.params.clear();
        for (int i = 0; i < ja.size(); i++) {
            JSONObject jo = JSON.parseObject(ja.getString(i));
            ConfigParam param = new ConfigParam();
            param.loadSavedString(jo.toJSONString());
            this.params.add(param);
        }
        // configTag appears in neither encoding, so it keeps whatever the constructor assigned.
        this.configName = object.getString("configName");
        this.configDesc = object.getString("configDesc");
        // Fresh nested objects are created here. If a key is missing, getString returns null and
        // the nested null checks leave the new object at its defaults.
        this.enableType = new EnableType();
        this.enableType.loadSavedString(object.getString("enableType"));
        this.remind = new Remind();
        this.remind.loadSavedString(object.getString("remind"));
        this.allowed = new Allowed();
        this.allowed.loadSavedString(object.getString("allowed"));
        // valueOf throws if displayMode is absent or names no MODE constant, after all other
        // fields have already been overwritten.
        this.displayMode = MODE.valueOf(object.getString("displayMode"));
    }

    @Override
    public String toSavedString() {
        // Nested parts are put in as their own JSON strings, so the output is JSON with
        // string-encoded JSON inside. Null nested objects are simply omitted.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", this.version);
        jsonObject.put("handlerTag", this.handlerTag);
        JSONArray ja = new JSONArray();
        for (ConfigParam param : this.params) {
            ja.add(param.toSavedString());
        }
        jsonObject.put("params", ja);
        jsonObject.put("configName", this.configName);
        jsonObject.put("configDesc", this.configDesc);
        if (enableType != null) {
            jsonObject.put("enableType", enableType.toSavedString());
        }
        if (remind != null) {
            jsonObject.put("remind", remind.toSavedString());
        }
        if (allowed != null) {
            jsonObject.put("allowed", allowed.toSavedString());
        }
        jsonObject.put("displayMode", this.displayMode.name());
        return jsonObject.toJSONString();
    }

    @Override
    public String toShareString() {
        // Uses one- or two-letter keys and leaves out configDesc and each parameter's name,
        // description and type. Parameters travel only as tag and value pairs.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("v", this.version);
        jsonObject.put("h", this.handlerTag);
        jsonObject.put("n", this.configName);
        JSONArray ja = new JSONArray();
        for (ConfigParam param : this.params) {
            // Parsing each nested string back to an object embeds it as a JSON object instead of
            // an escaped string, which keeps the share text shorter.
            ja.add(JSON.parseObject(param.toShareString()));
        }
        jsonObject.put("p", ja);
        if (enableType != null) {
            jsonObject.put("e", JSON.parseObject(enableType.toShareString()));
        }
        if (remind != null) {
            jsonObject.put("r", JSON.parseObject(remind.toShareString()));
        }
        if (allowed != null) {
            jsonObject.put("a", JSON.parseObject(allowed.toShareString()));
        }
        jsonObject.put("d", this.displayMode.name());
        return jsonObject.toJSONString();
    }

    @Override
    public void loadShareString(String shareString) {
        // Merges into the current state instead of rebuilding it. Version, handler tag and name
        // are overwritten, while configDesc and configTag stay as they are.
        JSONObject object = JSONObject.parseObject(shareString);
        this.version = object.getIntValue("v");
        this.handlerTag = object.getString("h");
        this.configName = object.getString("n");
        JSONArray ja = object.getJSONArray("p");
        // Each incoming entry is matched by tag against the existing parameters. For example, with
        // existing tags "a" and "b" and shared tags "b" and "c", only "b" gets the new value and
        // "c" is dropped. The temporary param is parsed only to read its tag.
        for (int i = 0; i < ja.size(); i++) {
            JSONObject jo = JSON.parseObject(ja.getString(i));
            ConfigParam param = new ConfigParam();
            param.loadShareString(jo.toJSONString());
            for (ConfigParam configParam : this.params) {
                if (configParam.tag.equals(param.tag)) {
                    configParam.loadShareString(jo.toJSONString());
                }
            }
        }
        // Reuses existing nested objects and creates one only when the field is null. The nested
        // loaders then overwrite every field they carry.
        if (this.enableType == null) {
            this.enableType = new EnableType();
        }
        this.enableType.loadShareString(object.getString("e"));
        if (this.remind == null) {
            this.remind = new Remind();
        }
        this.remind.loadShareString(object.getString("r"));
        if (this.allowed == null) {
            this.allowed = new Allowed();
        }
        this.allowed.loadShareString(object.getString("a"));
        this.displayMode = MODE.valueOf(object.getString("d"));
    }

    /**
     * One named, typed setting. The value is held as Object, and paramType tells callers how to
     * read it.
     */
    @Data
    public static class ConfigParam<T> implements CanSave, CanShare {

        /**
         * 名称
         */
        private String paramName;

        /**
         * 描述
         */
        private String paramDesc;

        /**
         * 参数类型
         */
        private ParamType paramType;

        /**
         * 参数标签
         */
        private String tag;

        /**
         * 参数的值。
         * 请先确定类型正确后，再进行类型转换
         */
        private Object param;

        /**
         * Empty strings and STRING are used as defaults so a new parameter serializes without null
         * fields.
         */
        public ConfigParam() {
            this.paramName = "";
            this.paramDesc = "";
            this.paramType = ParamType.STRING;
            this.tag = "";
            this.param = "";
        }

        @Override
        public void loadSavedString(String saveString) {
            JSONObject jsonObject = JSONObject.parseObject(saveString);
            this.paramName = jsonObject.getString("paramName");
            this.paramDesc = jsonObject.getString("paramDesc");
            this.paramType = ParamType.valueOf(jsonObject.getString("paramType"));
            this.tag = jsonObject.getString("tag");
            // The value always comes back as a String, whatever type it held when saved. For
            // example, an Integer 5 is restored as "5", so callers must convert according to
            // paramType.
            this.param = jsonObject.getString("param");
        }

        @Override
        public String toSavedString() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("paramName", this.paramName);
            jsonObject.put("paramDesc", this.paramDesc);
            jsonObject.put("paramType", this.paramType.name());
            jsonObject.put("tag", this.tag);
            jsonObject.put("param", this.param);
            return jsonObject.toJSONString();
        }

        @Override
        public String toShareString() {
            JSONObject jsonObject = new JSONObject();
            // Only tag and value are shared. The tag is the key that HandlerConfig.loadShareString
            // uses to find the matching local parameter.
            jsonObject.put("t", this.tag);
            jsonObject.put("p", this.param);
            return jsonObject.toJSONString();
        }

        @Override
        public void loadShareString(String shareString) {
            JSONObject jsonObject = JSONObject.parseObject(shareString);
            this.tag = jsonObject.getString("t");
            // As in the saved form, the value comes back as a String even if the sender held a
            // number or boolean.
            this.param = jsonObject.getString("p");
        }

        public enum ParamType {
            /**
             * 字符串类型
             */
            STRING,

            /**
             * 整数类型
             */
            INT,

            /**
             * 布尔类型
             */
            BOOLEAN,

            /**
             * 选择器
             */
            SELECT,

            /**
             * 时间
             */
            TIME,

            /**
             * 日期
             */
            DATE,

            /**
             * 带样式的消息信息
             */
            MESSAGE,

            /**
             * 应用包名
             */
            PKG
        }
    }

    /**
     * Three flags controlling whether the config runs. getBooleanValue reads a missing key as
     * false.
     */
    @Data
    public static class EnableType implements CanSave, CanShare {

        /**
         * 是否启用
         */
        private boolean enabled;

        /**
         * 配置是否只使用一次
         */
        private boolean isOnce;

        /**
         * 提示后删除配置
         */
        private boolean deleteAfterTip;

        @Override
        public void loadSavedString(String saveString) {
            JSONObject jsonObject = JSON.parseObject(saveString);
            // Null input, such as the enableType key being absent from a saved config, leaves all
            // three flags unchanged.
            if (jsonObject != null) {
                this.enabled = jsonObject.getBooleanValue("enabled");
                this.isOnce = jsonObject.getBooleanValue("isOnce");
                this.deleteAfterTip = jsonObject.getBooleanValue("deleteAfterTip");
            }
        }

        @Override
        public String toSavedString() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enabled", this.enabled);
            jsonObject.put("isOnce", this.isOnce);
            jsonObject.put("deleteAfterTip", this.deleteAfterTip);
            return jsonObject.toJSONString();
        }

        @Override
        public String toShareString() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("e", this.enabled);
            jsonObject.put("i", this.isOnce);
            jsonObject.put("d", this.deleteAfterTip);
            return jsonObject.toJSONString();
        }

        @Override
        public void loadShareString(String shareString) {
            JSONObject jsonObject = JSON.parseObject(shareString);
            if (jsonObject != null) {
                this.enabled = jsonObject.getBooleanValue("e");
                this.isOnce = jsonObject.getBooleanValue("i");
                this.deleteAfterTip = jsonObject.getBooleanValue("d");
            }
        }
    }

    /**
     * Vibration, blink, ring and speech reminder settings. Each has an on/off flag, and vibration
     * and blink also carry a number.
     */
    @Data
    public static class Remind implements CanSave, CanShare {

        // 震动配置

        /**
         * 是否允许震动提醒
         */
        private boolean allowVibrate;

        /**
         * 震动时长
         */
        private int vibrateLength;

        // 闪光灯配置

        /**
         * 是否允许闪光灯提醒
         */
        private boolean allowBlink;

        /**
         * 闪光灯闪烁频率
         */
        private int blinkTime;

        // 铃声配置

        /**
         * 是否允许播放铃声提醒
         */
        private boolean allowRing;

        // 语音播报配置

        /**
         * 是否允许语音播报提示
         */
        private boolean allowSpeak;

        @Override
        public void loadSavedString(String saveString) {
            // Exceptions are swallowed, so malformed input leaves the fields assigned so far
            // updated and the rest at their previous values.
            try {
                JSONObject jsonObject = JSON.parseObject(saveString);
                if (jsonObject != null) {
                    this.allowVibrate = jsonObject.getBooleanValue("allowVibrate");
                    this.vibrateLength = jsonObject.getIntValue("vibrateLength");
                    this.allowBlink = jsonObject.getBooleanValue("allowBlink");
                    // getInteger returns an Integer that is unboxed here. If blinkTime is absent,
                    // this throws inside the try, so allowRing and allowSpeak are not read.
                    this.blinkTime = jsonObject.getInteger("blinkTime");
                    this.allowRing = jsonObject.getBooleanValue("allowRing");
                    this.allowSpeak = jsonObject.getBooleanValue("allowSpeak");
                }
            } catch (Exception e) {
            }
        }

        @Override
        public String toSavedString() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("allowVibrate", this.allowVibrate);
            jsonObject.put("vibrateLength", this.vibrateLength);
            jsonObject.put("allowBlink", this.allowBlink);
            jsonObject.put("blinkTime", this.blinkTime);
            jsonObject.put("allowRing", this.allowRing);
            jsonObject.put("allowSpeak", this.allowSpeak);
            return jsonObject.toJSONString();
        }

        @Override
        public String toShareString() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("av", this.allowVibrate);
            jsonObject.put("vl", this.vibrateLength);
            jsonObject.put("ab", this.allowBlink);
            jsonObject.put("bt", this.blinkTime);
            jsonObject.put("ar", this.allowRing);
            jsonObject.put("as", this.allowSpeak);
            return jsonObject.toJSONString();
        }

        @Override
        public void loadShareString(String shareString) {
            try {
                JSONObject jsonObject = JSON.parseObject(shareString);
                if (jsonObject != null) {
                    this.allowVibrate = jsonObject.getBooleanValue("av");
                    this.vibrateLength = jsonObject.getIntValue("vl");
                    this.allowBlink = jsonObject.getBooleanValue("ab");
                    // Same unboxing as in the saved form: a missing "bt" stops the load at this
                    // step, and the catch below hides the failure.
                    this.blinkTime = jsonObject.getInteger("bt");
                    this.allowRing = jsonObject.getBooleanValue("ar");
                    this.allowSpeak = jsonObject.getBooleanValue("as");
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Conditions under which the config may take effect: allowed weekdays, screen-off only, and
     * silence while other audio plays.
     */
    @Data
    public static class Allowed implements CanSave, CanShare {

        /**
         * 允许的星期，默认都是允许的
         * 取值为：[1, 7]
         */
        private ArraySet<Integer> weekList;

        /**
         * 是否在屏幕关闭之后才启用。
         */
        private boolean ifOnScreenOff;

        /**
         * 在有声音播放时不提示。
         */
        private boolean noNoiseOnPlaying;

        /**
         * All seven weekdays are allowed by default. Being an ArraySet, weekList collapses
         * duplicate day numbers.
         */
        public Allowed() {
            this.weekList = new ArraySet<>();
            this.weekList.addAll(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        }

        @Override
        public void loadSavedString(String saveString) {
            JSONObject jsonObject = JSON.parseObject(saveString);
            if (jsonObject != null) {
                // The set is emptied before reloading, so the stored list replaces the defaults
                // entirely. An empty stored array leaves no day allowed.
                this.weekList.clear();
                JSONArray ja = jsonObject.getJSONArray("weekList");
                for (int i = 0; i < ja.size(); i++) {
                    weekList.add(ja.getIntValue(i));
                }
                this.ifOnScreenOff = jsonObject.getBooleanValue("ifOnScreenOff");
                this.noNoiseOnPlaying = jsonObject.getBooleanValue("noNoiseOnPlaying");
            }
        }

        @Override
        public String toSavedString() {
            JSONObject jsonObject = new JSONObject();
            JSONArray ja = new JSONArray();
            // The set is copied into a JSON array in whatever order the ArraySet iterates.
            ja.addAll(this.weekList);
            jsonObject.put("weekList", ja);
            jsonObject.put("ifOnScreenOff", this.ifOnScreenOff);
            jsonObject.put("noNoiseOnPlaying", this.noNoiseOnPlaying);
            return jsonObject.toJSONString();
        }

        @Override
        public String toShareString() {
            JSONObject jsonObject = new JSONObject();
            JSONArray ja = new JSONArray();
            ja.addAll(this.weekList);
            jsonObject.put("w", ja);
            jsonObject.put("i", this.ifOnScreenOff);
            jsonObject.put("n", this.noNoiseOnPlaying);
            return jsonObject.toJSONString();
        }

        @Override
        public void loadShareString(String shareString) {
            JSONObject jsonObject = JSON.parseObject(shareString);
            if (jsonObject != null) {
                // Same replacement as in loadSavedString: the shared list fully replaces the local
                // weekdays.
                this.weekList.clear();
                JSONArray ja = jsonObject.getJSONArray("w");
                for (int i = 0; i < ja.size(); i++) {
                    weekList.add(ja.getIntValue(i));
                }
                this.ifOnScreenOff = jsonObject.getBooleanValue("i");
                this.noNoiseOnPlaying = jsonObject.getBooleanValue("n");
            }
        }
    }
}
