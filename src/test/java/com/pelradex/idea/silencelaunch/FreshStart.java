package com.pelradex.idea.silencelaunch;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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

    @SuppressWarnings("unchecked")
    public static void reset() {
        // Robolectric carries the overlay grant over from the test before, and NotificationManagerCompat
        // keeps the listeners it last read while the setting is unset: a test starts with neither.
        ShadowSettings.setCanDrawOverlays(false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners", "");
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
        clearStatic("com.pelradex.idea.silencelaunch.ui.dialog.base.BasicDialog", "dialogList");
        clearStatic("com.pelradex.idea.silencelaunch.ui.dialog.DisplayMessageDialog", "dialogHashMap");
        setStatic("com.pelradex.idea.silencelaunch.utils.FullScreenCheckUtil", "started", false);
        setStatic("com.pelradex.idea.silencelaunch.utils.FullScreenCheckUtil", "isFullScreen", false);
        setStatic("com.pelradex.idea.silencelaunch.service.NotificationListenerService", "service", null);
        setStatic("com.pelradex.idea.silencelaunch.service.AccessibilityService", "isOpen", false);
        // BroadcastHandler takes its managers and the Setting into static fields when it loads,
        // which a new process does once a screen or service has set the context: a stand-in
        // screen gives it one while they are taken again.
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        contextManager.setContext(screen);
        try {
            Class<?> handler = Class.forName(BroadcastHandler.class.getName(), true, FreshStart.class.getClassLoader());
            for (String name : new String[]{"broadcastProcessManager", "flashLightManager",
                    "notificationHandlerManager", "allTipsCacheManager", "mediaPlayerManager", "ttsManager"}) {
                Field field = handler.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, managers.getManager((Class<Manager>) field.getType()));
            }
            Field setting = handler.getDeclaredField("setting");
            setting.setAccessible(true);
            setting.set(null, managers.getManager(SettingManager.class).getSetting());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        contextManager.removeContext(screen);
        setStatic("com.pelradex.idea.silencelaunch.module.broadcast.TimeToEvent", "lastTipTime", 0L);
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
