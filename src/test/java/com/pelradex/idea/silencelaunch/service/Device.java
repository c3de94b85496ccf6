package com.pelradex.idea.silencelaunch.service;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.broadcast.LowPower;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's and the user's part in the reminder tests: the app opened from the launcher,
 * the BroadcastService it starts created as the system creates it, LowPower configs added as the
 * app adds them, battery and screen broadcasts, and a bounded wait for the app's own threads.
 */
public final class Device {

    private static final Set<Thread> before = new HashSet<>();

    public ActivityController<?> main;
    public ServiceController<BroadcastService> service;

    /** Each test runs with its own application. */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user opens the app (both permissions granted); MainActivity starts the service. */
    public Device start() {
        main = FreshStart.startMain();
        before.addAll(Thread.getAllStackTraces().keySet());
        return this;
    }

    /** The system creates the service MainActivity started. */
    public Device startService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        service = Robolectric.buildService(BroadcastService.class, intent).create();
        settle();
        return this;
    }

    /** Adds an enabled LowPower config (threshold 20) with this message, changed as asked. */
    public static void addLowPower(String message, Consumer<HandlerConfig> change) {
        LowPower handler = new LowPower();
        HandlerConfig config = handler.getDefaultConfig();
        config.setEnabled(true);
        config.getParams().get(1).setParam(message);
        change.accept(config);
        handler.setConfig(config);
        Managers.getInstance().getManager(BroadcastHandlerManager.class).addHandler(handler);
    }

    public static void send(String action) {
        app().sendBroadcast(new Intent(action));
        settle();
    }

    /** The battery at this level, not charging. */
    public static void battery(int level) {
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        settle();
    }

    /**
     * Runs the main looper until no thread the app started (unnamed ones, in this thread's group)
     * is left: a thread joins its group when started and leaves it when it ends, so one started
     * by another thread before that one ends is met too.
     */
    public static void settle() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        long end = System.nanoTime() + 15_000_000_000L;
        boolean met = true;
        while (met && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            met = false;
            Thread[] threads = new Thread[group.activeCount() + 8];
            for (int i = group.enumerate(threads) - 1; i >= 0; i--) {
                if (!before.contains(threads[i]) && threads[i].getName().startsWith("Thread-")) {
                    met = true;
                    try {
                        threads[i].join(5000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every toast shown so far, as the user read them. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.toast_msg)).getText().toString());
        }
        return texts;
    }

    public static String lastToast() {
        List<String> texts = toasts();
        return texts.get(texts.size() - 1);
    }
}
