package com.pelradex.idea.silencelaunch;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.MessageHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.manager.impl.inner.MessageHandler;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.service.NotificationListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps the app's classes, and so their static state, from one test to the next.
 * {@link #reset()} puts that state back as a new process starts it; the files and preferences of
 * the running test stay, as they do on a device between two starts.
 */
public final class FreshStart {

    private FreshStart() {
    }

    public static void reset() {
        Managers managers = Managers.getInstance();
        // ContextManager and MessageHandlerManager are held by static fields of BaseActivity and
        // Message for the life of the process: they are emptied instead of dropped.
        ContextManager contextManager = managers.getManager(ContextManager.class);
        contextManager.init();
        contextManager.setActivity(null);
        contextManager.setService(null);
        Map<String, ?> all = field(Managers.class, managers, "managerHashtable");
        all.keySet().retainAll(java.util.Arrays.asList("ContextManager", "MessageHandlerManager"));
        // Only BasicDialog's handler is made once per process; every other one belongs to a
        // screen or manager of the run before.
        Map<String, MessageHandler> handlers = field(MessageHandlerManager.class,
                managers.getManager(MessageHandlerManager.class), "handlerHashMap");
        handlers.values().removeIf(handler -> !handler.getTag().equals("BasicDialog"));
        // BroadcastHandler holds its managers in static fields set as the class loads, which a
        // new process does once a context is up: a bare service stands in as that context while
        // the new process's managers take their places (loading a module, as TimeToEvent below,
        // loads BroadcastHandler too).
        Host host = Robolectric.buildService(Host.class).get();
        contextManager.setContext(host);
        for (Field field : BroadcastHandler.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Manager.class.isAssignableFrom(field.getType())) {
                setStatic(BroadcastHandler.class.getName(), field.getName(),
                        managers.getManager(field.getType().asSubclass(Manager.class)));
            }
        }
        setStatic(BroadcastHandler.class.getName(), "setting",
                managers.getManager(SettingManager.class).getSetting());
        setStatic("com.pelradex.idea.silencelaunch.module.broadcast.TimeToEvent", "lastTipTime", 0L);
        contextManager.removeContext(host);
        clearStatic("com.pelradex.idea.silencelaunch.ui.dialog.base.BasicDialog", "dialogList");
        clearStatic("com.pelradex.idea.silencelaunch.ui.dialog.DisplayMessageDialog", "dialogHashMap");
        setStatic("com.pelradex.idea.silencelaunch.utils.FullScreenCheckUtil", "started", false);
        setStatic("com.pelradex.idea.silencelaunch.utils.FullScreenCheckUtil", "isFullScreen", false);
        setStatic("com.pelradex.idea.silencelaunch.service.NotificationListenerService", "service", null);
        setStatic("com.pelradex.idea.silencelaunch.service.AccessibilityService", "isOpen", false);
    }

    /**
     * Plays the settings app's part: the user grants notification access and the overlay.
     */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListenerService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * A fresh start with both permissions granted, opening the main screen as the launcher does.
     */
    public static ActivityController<MainActivity> startMain() {
        reset();
        grantPermissions();
        return Robolectric.buildActivity(MainActivity.class,
                MainActivity.toMainIntent(RuntimeEnvironment.getApplication())).setup();
    }

    /**
     * A service the system knows nothing of: only a context for the managers made in reset().
     */
    public static class Host extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> clazz, Object owner, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(String className, String name) {
        try {
            Object value = field(Class.forName(className), null, name);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((Collection<?>) value).clear();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String name, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
