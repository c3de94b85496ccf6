/*
 * Finds the broadcast handler classes packaged in the app, builds one handler object per saved
 * config, and sends each received broadcast to the handlers listening for its action. init scans
 * the app's dex file for classes in the handler package, then loads each class's configs from
 * HandlerConfigManager and makes one copy of the handler per config. Two maps share these objects:
 * one keyed by handler tag for the settings side, one keyed by broadcast action for dispatch.
 * registerBroadcast builds its intent filter from the action map, so it must run after init; the
 * inner receiver then runs matching handlers on a new thread.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 广播处理器管理器
 */
public class BroadcastHandlerManager implements Manager {

    /**
     * Only classes whose names start with this prefix are scanned. getHandlerFromTag also prepends
     * it to a tag to form a class name.
     */
    private final static String BROADCAST_HANDLER_PACKAGE = "com.pelradex.idea.silencelaunch.module.broadcast";

    // 配置与广播处理器集合的对应关系
    private final Hashtable<String, List<BroadcastHandler>> configHandlerHashMap = new Hashtable<>();

    // 广播与广播处理器集合的对应关系
    private final Hashtable<String, List<BroadcastHandler>> handlerHashtable = new Hashtable<>();

    // 广播接收器
    private final BroadcastReceiver receiver;

    // 上下文管理器对象
    private ContextManager contextManager;
    // 处理器配置管理器
    private HandlerConfigManager handlerConfigManager;
    // 管理器管理器对象
    private final Managers managers;
    // 设置类对象
    private Setting setting;
    // 当前存在的广播处理器集合
    private Set<BroadcastHandler> handlerSet;

    public Hashtable<String, List<BroadcastHandler>> getConfigHandlerHashMap() {
        return configHandlerHashMap;
    }

    public Set<BroadcastHandler> getHandlerSet() {
        return handlerSet;
    }

    /**
     * Walks every class name in the app's code file and keeps a new instance of each top-level
     * class in the handler package that implements BroadcastHandler. Any exception ends the scan
     * and returns what was found up to that point. The LinkedHashSet keeps scan order.
     */
    private Set<BroadcastHandler> getAllHandler() {
        Set<BroadcastHandler> handlerSet = new LinkedHashSet<>();
        try {
            DexFile dexFile = new DexFile(contextManager.getContext().getPackageCodePath());
            Enumeration<String> entries = dexFile.entries();
            String className;

            while (entries.hasMoreElements()) {
                className = entries.nextElement();
                if (className.startsWith(BROADCAST_HANDLER_PACKAGE)) {
                    // A name containing $ is a nested or anonymous class. These are skipped so
                    // only top-level handlers are created.
                    if (className.contains("$")) {
                        continue;
                    }
                    Object created = Class.forName(className).newInstance();
                    if (created instanceof BroadcastHandler) {
                        BroadcastHandler handler = (BroadcastHandler) created;
                        // Handlers that report themselves as not accessible are kept only in dev
                        // mode. setting must already be assigned here, which init does before
                        // calling getAllHandler.
                        if (handler.accessible() || setting.isDevMode()) {
                            handlerSet.add(handler);
                        }
                    }
                }
            }
            dexFile.close();
        } catch (IOException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return handlerSet;
    }

    {
        // 接收器构造时需要用到管理器对象
        managers = Managers.getInstance();
        // managers is assigned just above because the receiver's constructor reads it. As a
        // result, creating this manager also creates BroadcastProcessManager in the registry.
        receiver = new BroadcastReceiver();
    }

    @Override
    public void init() {
        Managers managers = Managers.getInstance();
        contextManager = managers.getManager(ContextManager.class);
        handlerConfigManager = managers.getManager(HandlerConfigManager.class);
        setting = managers.getManager(SettingManager.class).getSetting();
        // The scan needs contextManager and setting from the lines above. handlerSet keeps one
        // template object per class, and templates are not registered for dispatch.
        handlerSet = getAllHandler();
        for (BroadcastHandler handler : handlerSet) {
            loadBroadcastHandler(handler, handlerConfigManager.getConfig(handler));
        }
    }

    /**
     * 从一个标记文字转为广播处理器
     *
     * @param tag 标记
     * @return 广播处理器，标记非法时返回null
     */
    public BroadcastHandler getHandlerFromTag(String tag) {
        // For example, the tag Foo becomes the package prefix followed by .Foo. Any failure
        // returns null, including a class that exists but is not a BroadcastHandler.
        tag = BROADCAST_HANDLER_PACKAGE + "." + tag;
        try {
            return (BroadcastHandler) Class.forName(tag).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 加载某个广播处理器
     * 
     * @param handler 广播处理器模板
     * @param configs 处理器配置集合
     */
    private void loadBroadcastHandler(BroadcastHandler handler, List<HandlerConfig> configs) {
        BroadcastHandler broadcastHandler;
        try {
            for (HandlerConfig config : configs) {
                // Each config gets a fresh object from the template's class, so handlers of one
                // class never share a config. If creating one fails, the configs after it are not
                // loaded.
                broadcastHandler = handler.getClass().newInstance();
                broadcastHandler.setConfig(config);
                // The handler is registered under every action it listens to, then under its tag.
                addBroadcastHandler(broadcastHandler);
                insertConfigHandler(broadcastHandler);
            }
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将广播处理器对象添加到广播处理器集合中
     * 
     * @param handler 广播处理器对象
     */
    private void insertConfigHandler(BroadcastHandler handler) {
        HandlerConfig config = handler.getConfig();
        List<BroadcastHandler> broadcastHandlers = configHandlerHashMap.get(config.getHandlerTag());
        if (broadcastHandlers == null) {
            broadcastHandlers = new ArrayList<>();
            configHandlerHashMap.put(handler.handlerTag(), broadcastHandlers);
        }
        broadcastHandlers.add(handler);
    }

    /**
     * 添加可以被响应广播
     *
     * @param handler 广播器对象
     */
    private void addBroadcastHandler(BroadcastHandler handler) {
        synchronized (this) {
            List<BroadcastHandler> handlers;
            // One handler can listen to several actions, so the same object can appear in several
            // lists.
            for (String action : handler.broadcastName()) {
                handlers = handlerHashtable.get(action);
                if (handlers == null) {
                    handlers = new ArrayList<>();
                    handlerHashtable.put(action, handlers);
                }
                handlers.add(handler);
            }
        }
    }

    /**
     * 移除广播处理类
     *
     * @param handler 广播处理类
     */
    private void removeHandler(BroadcastHandler handler) {
        synchronized (this) {
            BroadcastHandler h;
            for (List<BroadcastHandler> handlers : handlerHashtable.values()) {
                // After a removal, i and j both step back by one. This makes the loop check the
                // element that shifted into slot i, and keeps the bound equal to the shorter
                // list's size.
                for (int i = 0, j = handlers.size(); i < j; i++) {
                    h = handlers.get(i);
                    h.getConfig().setEnabled(false);
                    if (h.handlerTag().equals(handler.handlerTag())) {
                        handlers.remove(i);
                        j--;
                        i--;
                    }
                }
            }
            configHandlerHashMap.remove(handler.handlerTag());
            handlerConfigManager.deleteAllConfig(handler);
        }
    }

    public List<BroadcastHandler> getHandlerList(BroadcastHandler handler) {
        // For an unknown tag this creates and stores an empty list. Callers get the stored list
        // itself, so changing it changes the map.
        List<BroadcastHandler> handlers = configHandlerHashMap.get(handler.handlerTag());
        if (handlers == null) {
            handlers = new ArrayList<>();
            configHandlerHashMap.put(handler.handlerTag(), handlers);
        }
        return handlers;
    }

    /**
     * 添加一个广播处理器
     *
     * @param handler 要添加的广播处理器对象
     */
    public void addHandler(BroadcastHandler handler) {
        // The handler can be dispatched at once. However, the receiver's intent filter is only
        // built in registerBroadcast, so an action not already in the filter is heard only after
        // registering again.
        addBroadcastHandler(handler);
        insertConfigHandler(handler);
        handlerConfigManager.addConfig(handler);
        handlerConfigManager.saveConfigList(handler);
    }

    /**
     * 更新一个广播的所有配置
     * @param handler  广播处理器对象
     */
    public void updateHandler(BroadcastHandler handler) {
        // Collects the current config of every handler under this tag, in list order, and saves
        // them as that tag's whole list. If the tag has no list, nothing is saved.
        List<HandlerConfig> configs = new ArrayList<>();
        List<BroadcastHandler> handlerList = configHandlerHashMap.get(handler.handlerTag());
        if (handlerList != null) {
            for (BroadcastHandler broadcastHandler : handlerList) {
                configs.add(broadcastHandler.getConfig());
            }
            handlerConfigManager.saveConfigList(handler.handlerTag(), configs);
        }
    }

    /**
     * 移除一个广播处理器
     *
     * @param handler 要移除的广播处理器
     */
    public void deleteHandler(BroadcastHandler handler) {
        // The handler is disabled first, so a dispatch thread already working on a copy of the
        // list skips it.
        cancelHandler(handler);
        List<BroadcastHandler> handlers = configHandlerHashMap.get(handler.handlerTag());
        if (handlers != null) {
            handlers.remove(handler);
        }
        String[] actions = handler.broadcastName();
        List<BroadcastHandler> broadcastHandlers;
        synchronized (this) {
            for (String broadcastName : actions) {
                broadcastHandlers = handlerHashtable.get(broadcastName);
                broadcastHandlers.remove(handler);
            }
        }
        // Deletes this handler's config, then rewrites the stored list for its handler.
        handlerConfigManager.deleteConfig(handler);
        handlerConfigManager.saveConfigList(handler);
    }

    /**
     * 启用广播处理器
     *
     * @param handler 要启用的广播处理器
     */
    public void enableHandler(BroadcastHandler handler) {
        // Only the flag changes here and nothing goes through HandlerConfigManager. updateHandler
        // is what saves the tag's configs.
        handler.getConfig().setEnabled(true);
    }

    /**
     * 取消广播处理器
     *
     * @param handler 要取消的广播处理器
     */
    public void cancelHandler(BroadcastHandler handler) {
        handler.getConfig().setEnabled(false);
    }

    /**
     * 注册广播
     */
    public void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        // Screen off is always added, so BroadcastProcessManager can track screen state even when
        // no handler listens for that action.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        for (String action : handlerHashtable.keySet()) {
            filter.addAction(action);
        }
        contextManager.getContext().registerReceiver(receiver, filter);
    }

    /**
     * 移除广播
     */
    public void unregisterBroadcast() {
        if (receiver != null) {
            contextManager.getContext().unregisterReceiver(receiver);
        }
    }

    /**
     * 广播接收器
     */
    class BroadcastReceiver extends android.content.BroadcastReceiver {

        /**
         * Fetched in the constructor, so it exists before any broadcast can arrive.
         */
        private final BroadcastProcessManager broadcastProcessManager;

        public BroadcastReceiver() {
            broadcastProcessManager = managers.getManager(BroadcastProcessManager.class);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // While the setting is disabled, broadcasts are ignored completely, including
            // screen-state tracking.
            if (setting.isEnabled()) {
                broadcastProcessManager.beforeReceive(context, intent);
                // An action with no handler list, such as screen off when no handler wants it,
                // ends here after beforeReceive.
                final List<BroadcastHandler> broadcastHandlers = handlerHashtable.get(intent.getAction());
                if (broadcastHandlers != null && broadcastHandlers.size() > 0) {
                    new Thread(() -> {
                        // The week index from TimeUtil is read once, so every handler in this
                        // dispatch sees the same value.
                        int weekIndex = TimeUtil.getThisWeek();
                        HandlerConfig config;
                        // Over a copy: a config deleted after its tip leaves the list, which
                        // would shift the next handler past the loop. The copy is taken under the
                        // lock that adding and removing handlers hold.
                        List<BroadcastHandler> handlers;
                        synchronized (BroadcastHandlerManager.this) {
                            handlers = new ArrayList<>(broadcastHandlers);
                        }
                        for (BroadcastHandler h : handlers) {
                            config = h.getConfig();
                            // 只有在可用时才响应广播
                            if (config.isEnabled() && config.getAllowed().getWeekList().contains(weekIndex)) {
                                h.onReceive(intent);
                            }
                        }
                        // The time is recorded after all handlers finish, so any interval checks
                        // the handlers make during this dispatch still see the previous
                        // broadcast's time.
                        broadcastProcessManager.afterReceive(intent);
                    }).start();
                }
            }
        }
    }

}
