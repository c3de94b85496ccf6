/*
 * Keeps the history of tips as a JSON file in the app's cache directory and reads it back as Tips
 * objects. init takes the cache directory from ContextManager, so an activity or service must
 * already be registered there. Each Tips writes itself as a JSON object string, and the file holds
 * a JSON array of those strings rather than nested objects. Reads, appends and deletes all lock on
 * the class object, so file work is serialised across instances.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.inner.Message;
import com.pelradex.idea.silencelaunch.manager.impl.inner.MessageHandler;
import com.pelradex.idea.silencelaunch.module.CanSave;
import com.pelradex.idea.silencelaunch.tools.FileTool;

import java.io.File;
import java.util.ArrayList;

import lombok.Data;

/**
 * 所有提示信息的缓存
 */
public class AllTipsCacheManager implements Manager {

    // 缓存文件名
    private static final String FILE_NAME = "tips.slic";

    // 缓存文件夹
    private File cacheDir;

    @Override
    public void init() {
        ContextManager contextManager = Managers.getInstance().getManager(ContextManager.class);
        // The directory is read once here. Later paths use it even if the current context changes
        // afterwards.
        cacheDir = contextManager.getContext().getCacheDir();

        MessageHandler messageHandler = new MessageHandler() {
            @Override
            public void handlerMessage(Message message) {
                if (message.what == Message.What.NEW_TIPS) {
                    // 新消息记录
                    Tips tips = (Tips) message.obj;
                    addTips(tips);
                }
            }
        };
    }

    public ArrayList<Tips> getTipsList() {
        synchronized (AllTipsCacheManager.class) {
            ArrayList<Tips> tipsArrayList = new ArrayList<>();
            File tipsFile = getTipsFile();
            // A missing file, for example after clear, gives an empty list rather than null.
            if (tipsFile.exists()) {
                FileTool fileTool = new FileTool();
                String jsonString = fileTool.getStringFromFile(tipsFile);
                // Each array element is itself a JSON string, and loadSavedString parses it again
                // into the four fields. For example, an array of two strings gives a list of two
                // Tips in file order.
                if (jsonString != null) {
                    JSONArray array = JSON.parseArray(jsonString);
                    int size = array.size();
                    for (int i = 0; i < size; i++) {
                        String json = array.getString(i);
                        Tips t = new Tips();
                        t.loadSavedString(json);
                        tipsArrayList.add(t);
                    }
                }

            }
            return tipsArrayList;
        }
    }

    public void clear() {
        synchronized (AllTipsCacheManager.class) {
            // The file is deleted outright and the result of delete is not checked. The next read
            // then finds no file and returns an empty list.
            getTipsFile().delete();
        }
    }

    /**
     * This reads, appends and rewrites the whole file, so each add costs more as stored tips grow.
     * All three under one lock, with the write done before it is let go, so a tip that arrives
     * next reads the file with this one in it.
     */
    private void addTips(Tips tips) {
        synchronized (AllTipsCacheManager.class) {
            // getTipsList and saveTipsList take this same class lock again. Because monitors are
            // re-entrant, the nested locking does not block.
            ArrayList<Tips> tipsArrayList = getTipsList();
            tipsArrayList.add(tips);
            saveTipsList(tipsArrayList);
        }
    }

    private void saveTipsList(ArrayList<Tips> tipsArrayList) {
        synchronized (AllTipsCacheManager.class) {
            JSONArray array = new JSONArray();
            int size = tipsArrayList.size();
            for (int i = 0; i < size; i++) {
                String json = tipsArrayList.get(i).toSavedString();
                array.add(json);
            }
            File tipsFile = getTipsFile();
            FileTool fileTool = new FileTool();
            // Every save overwrites the file with the complete list.
            fileTool.saveTextToFile(array.toJSONString(), tipsFile);
        }
    }

    private File getTipsFile() {
        return new File(cacheDir, FILE_NAME);
    }

    /**
     * 提示数据
     */
    @Data
    public static class Tips implements CanSave {

        /**
         * 日期
         */
        private String date;

        /**
         * 时间
         */
        private String time;

        /**
         * 来源
         */
        private String from;

        /**
         * 提示内容
         */
        private String tips;

        @Override
        public void loadSavedString(String savedString) {
            // fastjson's getString gives null for a key that is missing, so the matching field
            // stays null.
            JSONObject jsonObject = JSONObject.parseObject(savedString);
            date = jsonObject.getString("date");
            time = jsonObject.getString("time");
            from = jsonObject.getString("from");
            tips = jsonObject.getString("tips");
        }

        @Override
        public String toSavedString() {
            // Writes the same four keys that loadSavedString reads, so a save-and-load round trip
            // keeps every field.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("date", date);
            jsonObject.put("time", time);
            jsonObject.put("from", from);
            jsonObject.put("tips", tips);
            return jsonObject.toJSONString();
        }
    }
}
