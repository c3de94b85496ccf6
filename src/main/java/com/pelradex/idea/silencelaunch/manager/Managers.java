/*
 * Keeps one process-wide registry that builds each Manager the first time it is requested and
 * returns that same object on later requests. getInstance creates the single registry lazily.
 * getManager looks a manager up by its class; on a miss it creates one through the class's
 * no-argument constructor while holding the registry's lock, stores it, then calls init.
 */
package com.pelradex.idea.silencelaunch.manager;

import java.util.Hashtable;

/**
 * 管理器总枢纽<br/>
 * 获取每个具体的管理器
 */
public class Managers {

    private static Managers instance;

    private final Hashtable<String, Manager> managerHashtable;

    private Managers() {
        managerHashtable = new Hashtable<>();
    }

    public static Managers getInstance() {
        if (instance == null) {
            synchronized (Managers.class) {
                if (instance == null) {
                    instance = new Managers();
                }
            }
        }
        return instance;
    }

    /**
     * 获得一个管理器
     *
     * @param clazz 管理器相对应的类对象
     * @param <T>   对应的管理器类型
     * @return 具体的管理器。当获取的管理器未实现管理器接口时，返回null。
     */
    @SuppressWarnings("unchecked")
    public <T extends Manager> T getManager(Class<T> clazz) {
        // The key is the simple class name only, so two classes with the same simple name in
        // different packages share one entry.
        Manager manager = managerHashtable.get(clazz.getSimpleName());
        if (manager == null) {
            synchronized (this) {
                // Another thread may have made it while this one waited for the lock.
                manager = managerHashtable.get(clazz.getSimpleName());
                if (manager != null) {
                    return (T) manager;
                }
                try {
                    Object created = Class.forName(clazz.getName()).newInstance();
                    if (created instanceof Manager) {
                        manager = (Manager) created;
                        // The manager is stored before init runs. Java monitors are re-entrant, so
                        // if init asks for this same manager through getManager, it gets this
                        // object back instead of building a second one. init runs while the lock
                        // is still held.
                        managerHashtable.put(clazz.getSimpleName(), manager);
                        manager.init();
                    }
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    // When reflection fails, nothing is stored and null is returned, so the next
                    // call tries again.
                    e.printStackTrace();
                }
            }
        }
        return (T) manager;
    }
}
