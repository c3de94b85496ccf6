package com.pelradex.idea.silencelaunch.manager.impl.inner;

import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.MessageHandlerManager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 消息处理器<br/>
 * 创建时即注册到{@link MessageHandlerManager}，不再使用时调用{@link #finish()}移除
 */
public abstract class MessageHandler {

    /**
     * 处理器计数，使每个处理器的所有者各不相同
     */
    private static final AtomicLong COUNT = new AtomicLong();

    /**
     * 所有者，管理器中的键
     */
    private final String owner;

    /**
     * 标签，处理器所在的顶层类的类名
     */
    private final String tag;

    public MessageHandler() {
        // Anonymous and inner handlers take the name of the top-level class they are written in,
        // the same name Message.target(Class) stores for that class.
        Class<?> clazz = getClass();
        while (clazz.getEnclosingClass() != null) {
            clazz = clazz.getEnclosingClass();
        }
        this.tag = clazz.getSimpleName();
        this.owner = getClass().getName() + "#" + COUNT.incrementAndGet();
        Managers.getInstance().getManager(MessageHandlerManager.class).addHandler(this);
    }

    /**
     * 处理消息
     *
     * @param message 消息
     */
    public abstract void handlerMessage(Message message);

    /**
     * 获取所有者
     *
     * @return 所有者，每个处理器唯一
     */
    public String getOwner() {
        return owner;
    }

    /**
     * 获取标签
     *
     * @return 处理器所在类的类名
     */
    public String getTag() {
        return tag;
    }

    /**
     * 结束处理，从管理器中移除
     */
    public void finish() {
        Managers.getInstance().getManager(MessageHandlerManager.class).removeHandler(this);
    }
}
