/*
 * Carries a What kind, two int arguments, an object payload and a tag set from a target class's
 * simple name. send passes the message itself to a MessageHandlerManager that is looked up once,
 * when the class is first initialised.
 */
package com.pelradex.idea.silencelaunch.manager.impl.inner;

import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.MessageHandlerManager;

import java.io.Serializable;

import lombok.Data;

/**
 * 消息类
 */
@Data
public class Message implements Serializable {

    private static final MessageHandlerManager MESSAGE_HANDLER_MANAGER
            = Managers.getInstance().getManager(MessageHandlerManager.class);

    private String tag;
    public What what;
    public int arg1;
    public int arg2;
    public Object obj;

    public Message() {
    }

    public Message(What what) {
        this.what = what;
    }

    public Message(Class<?> clazz) {
        target(clazz);
    }

    public void target(Class<?> clazz) {
        tag = clazz.getSimpleName();
    }

    public void send() {
        MESSAGE_HANDLER_MANAGER.handlerMessage(this);
    }

    /**
     * Sets the tag from clazz's simple name before sending, so a later plain send() on the same
     * message keeps that tag.
     */
    public void send(Class<?> clazz) {
        target(clazz);
        MESSAGE_HANDLER_MANAGER.handlerMessage(this);
    }

    public enum What {
        TO_HOME,
        NEW_TIPS
    }
}
