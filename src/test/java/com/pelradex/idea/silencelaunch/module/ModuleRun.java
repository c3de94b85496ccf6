package com.pelradex.idea.silencelaunch.module;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.AllTipsCacheManager;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.service.BroadcastService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user has it for the module tests: main screen opened, BroadcastService started,
 * configs added as the module detail dialog adds them, broadcasts sent as the system sends them.
 * The wall clock is real; {@link #at(String)} sets the device's time zone so that its local time
 * reads as asked, and every clock the modules read (Calendar, SimpleDateFormat) follows it.
 */
public class ModuleRun extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private int toastsSeen;

    @Override
    protected void after() {
        TimeZone.setDefault(zone);
    }

    public MainActivity start() {
        MainActivity main = FreshStart.startMain().get();
        Robolectric.buildService(BroadcastService.class, shadowOf(app).getNextStartedService()).create();
        settle();
        tips();
        return main;
    }

    /**
     * Adds an enabled config of the module with params (tag, text, ...) stored as the config
     * editor stores a user's input, as the detail dialog's add and enable icon do it.
     */
    public <T extends BroadcastHandler> T add(Class<T> module, String... params) {
        try {
            HandlerConfig config = new HandlerConfig();
            config.loadSavedString(module.newInstance().getConfig().toSavedString());
            for (int i = 0; i < params.length; i += 2) {
                for (HandlerConfig.ConfigParam param : config.getParams()) {
                    if (param.getTag().equals(params[i])) {
                        param.setParam(params[i + 1]);
                    }
                }
            }
            T handler = module.newInstance();
            handler.setConfig(config);
            if (handler.canEnabled()) {
                config.setEnabled(true);
            }
            Managers.getInstance().getManager(BroadcastHandlerManager.class).addHandler(handler);
            return handler;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system sends a broadcast; returns once the module threads it started have ended.
     */
    public void send(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    public void send(String action) {
        send(new Intent(action));
    }

    /**
     * Runs the main looper until it and the app's worker threads are done (bounded).
     */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.isAlive() && thread.getName().startsWith("Thread-")) {
                    try {
                        thread.join(5000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    waited = true;
                }
            }
            if (!waited && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /**
     * The texts of the toasts shown since the last call.
     */
    public List<String> tips() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (Toast toast : toasts.subList(toastsSeen, toasts.size())) {
            texts.add(((TextView) toast.getView().findViewById(R.id.toast_msg)).getText().toString());
        }
        toastsSeen = toasts.size();
        return texts;
    }

    /**
     * How many tips the tips history holds (a toast repeated within a second shows once).
     */
    public int history() {
        settle();
        return Managers.getInstance().getManager(AllTipsCacheManager.class).getTipsList().size();
    }

    /**
     * Sets the local time to hh:mm of today's UTC date, waiting out a minute's last ten seconds.
     */
    public void at(String time) {
        while (System.currentTimeMillis() % 60_000 > 50_000) {
            sleep(250);
        }
        String[] hm = time.split(":");
        int offset = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])
                - (int) (System.currentTimeMillis() / 60_000 % 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a module's private field, as time passing would.
     */
    public static void set(Object module, String name, Object value) {
        try {
            Field field = module.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(module, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
