/*
 * Routes messages to registered handlers, held one per owner so that a later handler with the same
 * owner replaces the earlier one. handlerMessage gives a tagged message to every handler whose tag
 * equals it and an untagged one to all handlers.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.text.TextUtils;

import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.impl.inner.Message;
import com.pelradex.idea.silencelaunch.manager.impl.inner.MessageHandler;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * 消息处理管理
 *
 */
public class MessageHandlerManager implements Manager {

    /**
     * Keyed by owner, not by the tag used for dispatch, so several handlers may share one tag and
     * all receive its messages.
     */
    private final Hashtable<String, MessageHandler> handlerHashMap = new Hashtable<>();

    public void addHandler(MessageHandler handler) {
        handlerHashMap.put(handler.getOwner(), handler);
    }

    public void removeHandler(MessageHandler handler) {
        handlerHashMap.remove(handler.getOwner());
    }

    /**
     * 实现消息的分派
     *
     * @param message 消息
     */
    public void handlerMessage(Message message) {
        String targetTag = message.getTag();
        if (!TextUtils.isEmpty(targetTag)) {
            Iterator<MessageHandler> iterator = handlerHashMap.values().iterator();
            while (iterator.hasNext()) {
                MessageHandler handler = iterator.next();
                // Exact, case-sensitive comparison through String.equals.
                if (handler.getTag().equals(targetTag)) {
                    handler.handlerMessage(message);
                }
            }
        } else {
            // 未带标签的消息分派给所有处理器
            Iterator<MessageHandler> iterator = handlerHashMap.values().iterator();
            while (iterator.hasNext()) {
                MessageHandler handler = iterator.next();
                handler.handlerMessage(message);
            }
        }
    }

    @Override
    public void init() {
        // 初始化时不做处理
    }
}
