/*
 * Keeps every module's handler configurations in memory, keyed by module tag, and mirrors each
 * tag's list to one file named after the tag inside a folder under the app's external files
 * directory. init creates that folder and fills the table from every file in it; each file holds a
 * JSON array of saved strings, and each string becomes a HandlerConfig filed under the tag it
 * reports, not under the file name. getConfig, saveConfig and saveConfigList change the table and
 * rewrite the whole file of the affected tag, while addConfig, deleteConfig and deleteAllConfig
 * change only the table until a later save.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.tools.FileTool;
import com.pelradex.idea.silencelaunch.utils.PrintUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 处理器配置的管理器。<br>
 * 一次加载所有的设置表。
 *
 */
public class HandlerConfigManager implements Manager {

    /**
     * Appended to the module tag to form the file name, so tag "abc" is stored in abc.slif.
     */
    private static final String SUF = ".slif";
    private static final String DIR_NAME = "config";

    /**
     * Set by init; every file path is resolved against it, so the save methods need init to have
     * run first.
     */
    private File configFileDir;

    // 设置表 <模块Tag，模块的设置列表>
    private Hashtable<String, List<HandlerConfig>> configHashtable = new Hashtable<>();

    /**
     * Returns the live table rather than a copy, so changes made through it are what later saves
     * write.
     */
    public Hashtable<String, List<HandlerConfig>>  getConfigHashtable() {
        return configHashtable;
    }

    /**
     * Needs ContextManager initialised first, because the directory sits under the context's
     * external files dir. If the directory cannot be created, the method returns before loading
     * and configHashtable stays empty.
     */
    @Override
    public void init() {
        ContextManager contextManager = Managers.getInstance().getManager(ContextManager.class);
        configFileDir = new File(contextManager.getContext().getExternalFilesDir(null), DIR_NAME);
        if (!configFileDir.exists()) {
            if (!configFileDir.mkdirs()) {
                PrintUtil.println("无法创建配置文件夹");
                return;
            }
        }
        // Replaces the table as a whole, so entries put in before init are discarded.
        configHashtable = loadAllConfig();
    }

    /**
     * 从配置文件中加载所有的设置
     *
     * @return 设置表
     */
    private Hashtable<String, List<HandlerConfig>> loadAllConfig() {
        FileTool fileTool = new FileTool();
        Hashtable<String, List<HandlerConfig>> configHashtable = new Hashtable<>();
        // listFiles gives null when the folder cannot be listed, leaving the result empty; every
        // file found is read, whatever its suffix.
        File[] files = configFileDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String str = fileTool.getStringFromFile(file);
                if (str != null) {
                    // The file content is a JSON array whose elements are strings written by
                    // toSavedString in the save methods.
                    JSONArray ja = JSON.parseArray(str);
                    List<String> configStringList = ja.toJavaList(String.class);
                    for (String configString : configStringList) {
                        HandlerConfig handlerConfig = new HandlerConfig();
                        handlerConfig.loadSavedString(configString);
                        // Grouping uses the tag inside each saved string, so two files carrying
                        // the same tag merge into one list in listing order.
                        List<HandlerConfig> handlerConfigList = configHashtable.get(handlerConfig.getHandlerTag());
                        if (handlerConfigList == null) {
                            handlerConfigList = new ArrayList<>();
                            configHashtable.put(handlerConfig.getHandlerTag(), handlerConfigList);
                        }
                        handlerConfigList.add(handlerConfig);
                    }
                }
            }
        }
        return configHashtable;
    }

    /**
     * 获取指定模块的设置信息
     *
     * @param handler 模块
     * @return 模块的设置信息列表
     */
    public List<HandlerConfig> getConfig(BroadcastHandler handler) {
        // On the first request for a module with no entry, its default config is bound to the
        // handler, stored as a one-element list and written to disk at once, so later calls return
        // that same list object.
        List<HandlerConfig> configList = configHashtable.get(handler.handlerTag());
        if (configList == null) {
            configList = new ArrayList<>();
            HandlerConfig defaultConfig = handler.getDefaultConfig();
            defaultConfig.bindHandler(handler);
            configHashtable.put(handler.handlerTag(), configList);
            configList.add(defaultConfig);
            saveConfigList(handler);
        }
        return configList;
    }

    /**
     * 为模块添加一份配置信息，不建议直接调用
     *
     * @param handler 模块
     */
    public void addConfig(BroadcastHandler handler) {
        List<HandlerConfig> configList = configHashtable.get(handler.handlerTag());
        if (configList == null) {
            configList = new ArrayList<>();
            configHashtable.put(handler.handlerTag(), configList);
        }
        // Appends without checking for an existing config tag and without writing the file; a save
        // method must follow to persist it.
        configList.add(handler.getConfig());
    }

    /**
     * 删除一份模块的设置信息，不建议直接调用
     *
     * @param handler 模块
     */
    public void deleteConfig(BroadcastHandler handler) {
        // The tag must already have a list here; removal drops the first element equal to the
        // handler's current config, in memory only.
        configHashtable.get(handler.handlerTag()).remove(handler.getConfig());
    }

    /**
     * 删除一个模块的所有配置信息
     *
     * @param handler 模块
     */
    public void deleteAllConfig(BroadcastHandler handler) {
        // Removes the tag from memory only; its file stays, so the next init loads those configs
        // back.
        configHashtable.remove(handler.handlerTag());
    }

    /**
     * 保存单独的一份配置信息
     *
     * @param handlerConfig 配置信息
     */
    public void saveConfig(HandlerConfig handlerConfig) {
        List<HandlerConfig> handlerConfigList = configHashtable.get(handlerConfig.getHandlerTag());
        if (handlerConfigList != null) {
            boolean found = false;
            for (HandlerConfig config: handlerConfigList) {
                // Matches on config tag within one module's list; the stored object is refreshed
                // from the argument's saved string, so holders of the stored object see the new
                // values and the argument itself is not kept.
                if (config.getConfigTag().equals(handlerConfig.getConfigTag())) {
                    config.loadSavedString(handlerConfig.toSavedString());
                    found = true;
                    break;
                }
            }
            // A config whose tag is not in the list yet is a new one of this module.
            if (!found) {
                handlerConfigList.add(handlerConfig);
            }
        } else {
            handlerConfigList = new ArrayList<>();
            configHashtable.put(handlerConfig.getHandlerTag(), handlerConfigList);
            handlerConfigList.add(handlerConfig);
        }
        // The whole list of the tag is serialised and the file overwritten, so the file always
        // holds every config of the module, not only the one saved.
        JSONArray jsonArray = new JSONArray();
        for (HandlerConfig config : handlerConfigList) {
            jsonArray.add(config.toSavedString());
        }
        File file = getConfigFile(handlerConfig);
        FileTool fileTool = new FileTool();
        fileTool.saveTextToFile(jsonArray.toJSONString(), file);
    }

    /**
     * 保存一个模块的所有的配置信息
     *
     * @param handler 配置信息所属模块
     */
    public void saveConfigList(BroadcastHandler handler) {
        List<HandlerConfig> handlerConfigList = configHashtable.get(handler.handlerTag());
        saveConfigList(handler.handlerTag(), handlerConfigList);
    }

    /**
     * 保存一个模块的所有的配置信息
     *
     * @param tag               配置信息所属模块的Tag
     * @param handlerConfigList 配置信息列表
     */
    public void saveConfigList(String tag, List<HandlerConfig> handlerConfigList) {
        // The given list object itself becomes the table entry, replacing any earlier list for the
        // tag.
        configHashtable.put(tag, handlerConfigList);
        JSONArray jsonArray = new JSONArray();
        for (HandlerConfig config : handlerConfigList) {
            jsonArray.add(config.toSavedString());
        }
        File file = getConfigFile(tag);
        FileTool fileTool = new FileTool();
        fileTool.saveTextToFile(jsonArray.toJSONString(), file);
    }

    /**
     * 获取配置信息对应的配置文件
     *
     * @param config 配置信息
     * @return 配置文件
     */
    private File getConfigFile(HandlerConfig config) {
        return getConfigFile(config.getHandlerTag());
    }

    /**
     * 获取模块对应的配置文件
     *
     * @param tag 模块标签
     * @return 配置文件
     */
    private File getConfigFile(String tag) {
        // The tag is used unchanged as the file name.
        return new File(configFileDir, tag + SUF);
    }

}
