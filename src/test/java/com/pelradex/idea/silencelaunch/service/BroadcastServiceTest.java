/*
 * Runs the `Device` helper through one full start and stop of the service. Before the start it
 * sets a preference for the ongoing notification and places a `HandlerCountWidget`. After the
 * start it checks the start toast, the notification with id −1, the widget's count and the
 * receiver's filter. That filter must cover screen-off and every action from each handler's
 * `broadcastName`. It also checks a low-power toast at 15 %. After the main activity and the
 * service are destroyed, it checks the stop toast, that no notification or receiver is left, and
 * that a later battery change gives no toast. `receiverFilter` finds the receiver as the
 * registered one whose class is nested in `BroadcastHandlerManager`.
 */
package com.pelradex.idea.silencelaunch.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.ui.widget.HandlerCountWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;


import static com.pelradex.idea.silencelaunch.service.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastServiceTest {

    @Test
    public void startRegistersNotifiesToastsAndRedrawsAndStopUndoesIt() {
        // The ongoing notification was switched on in an earlier session; a widget is placed.
        app().getSharedPreferences("setting", 0).edit().putBoolean("showNotification", true).commit();
        // `commit` writes synchronously, so the preference is stored before the service reads it
        // at start.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int widget = shadowOf(widgets).createWidget(HandlerCountWidget.class, R.layout.widget_handler_count);
        Device device = new Device().start();
        // Adds a low-power module whose message fills in `${power}`, with a config callback that
        // does nothing.
        Device.addLowPower("电量 ${power}", config -> { });
        device.startService();

        assertEquals("悄悄已启动，打扰了", Device.lastToast());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals("偷偷告诉你, 悄悄在这里",
                shadowOf(notifications).getNotification(-1).extras.getString(Notification.EXTRA_TEXT));
        // The widget is looked up by the id `createWidget` returned.
        assertEquals("1", ((TextView) shadowOf(widgets).getViewFor(widget)
                .findViewById(R.id.widgetHandlerCount_count)).getText().toString());
        IntentFilter filter = receiverFilter();
        assertTrue(filter.hasAction(Intent.ACTION_SCREEN_OFF));
        for (BroadcastHandler handler : Managers.getInstance().getManager(BroadcastHandlerManager.class).getHandlerSet()) {
            for (String action : handler.broadcastName()) {
                assertTrue(action, filter.hasAction(action));
            }
        }
        // A battery level of 15 fills `${power}` in the low-power module's message.
        Device.battery(15);
        assertEquals("电量 15", Device.lastToast());

        // The user leaves the app, then the service is stopped.
        device.main.pause().stop().destroy();
        device.service.destroy();
        Device.settle();
        assertEquals("悄悄已停止运行...不好意思", Device.lastToast());
        assertNull(shadowOf(notifications).getNotification(-1));
        assertNull(receiverFilter());
        // The toast count is taken now, so a toast from the battery change below would be seen.
        int shown = Device.toasts().size();
        Device.battery(14);
        assertEquals(shown, Device.toasts().size());
    }

    private static IntentFilter receiverFilter() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            // Returns the first registered receiver whose class is nested in
            // `BroadcastHandlerManager`, or null when none remains registered.
            if (wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == BroadcastHandlerManager.class) {
                return wrapper.getIntentFilter();
            }
        }
        return null;
    }
}
