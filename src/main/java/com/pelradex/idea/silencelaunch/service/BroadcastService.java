/*
 * Long-running service that sets up the app's broadcast handling. On creation it registers itself
 * as the shared context and shows or hides the persistent notification according to the saved
 * setting. It then registers the broadcast handlers, refreshes the handler-count widget and shows
 * a start toast. On destruction it undoes these steps and removes the context last. The manager
 * fields keep the instances fetched in onCreate, so onDestroy releases the same ones.
 */
package com.pelradex.idea.silencelaunch.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.NotificationManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.ui.widget.HandlerCountWidget;

public class BroadcastService extends Service {

    private BroadcastHandlerManager bcHandlerManager;
    private ContextManager contextManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        Managers managers = Managers.getInstance();
        contextManager = managers.getManager(ContextManager.class);
        // Set before the managers below are used, since they may reach the context through
        // ContextManager.
        contextManager.setContext(this);
        ToastManager toastManager = managers.getManager(ToastManager.class);
        notificationManager = managers.getManager(NotificationManager.class);
        SettingManager settingManager = managers.getManager(SettingManager.class);
        bcHandlerManager = managers.getManager(BroadcastHandlerManager.class);
        // The setting is read on every creation. Cancelling in the else branch makes sure no
        // notification stays visible while the setting is off.
        if (settingManager.getSetting().isShowNotification()) {
            notificationManager.showDefaultNotification();
        } else {
            notificationManager.cancelDefaultNotification();
        }
        bcHandlerManager.registerBroadcast();
        HandlerCountWidget.update(this);
        toastManager.showToast(this, "悄悄已启动，打扰了", Setting.Position.TOP, Toast.LENGTH_SHORT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. That runs
        // onCreate again, along with its registrations.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, not bound: returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        ToastManager toastManager = Managers.getInstance().getManager(ToastManager.class);
        toastManager.showToast(this, "悄悄已停止运行...不好意思", Setting.Position.TOP, Toast.LENGTH_SHORT);
        notificationManager.cancelDefaultNotification();
        bcHandlerManager.unregisterBroadcast();
        // Last: unregistering needs a context, and this may be the only one left.
        contextManager.removeContext(this);
    }
}
