/*
 * Robolectric tests for the handler-count home-screen widget and for MainReceiver. The first test
 * creates a widget through the shadow AppWidgetManager and checks its count. The count is read
 * before and after a countdown is saved from the EventComingTile dialog and the main activity is
 * stopped. The test then taps the widget and expects MainActivity to start. The second test sends
 * a screen-on broadcast to MainReceiver and expects no activity to start. Both tests begin with
 * FreshStart.startMain().
 */
package com.pelradex.idea.silencelaunch.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.receiver.MainReceiver;
import com.pelradex.idea.silencelaunch.service.tile.EventComingTile;
import com.pelradex.idea.silencelaunch.ui.widget.HandlerCountWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandlerCountWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a child's text as a String. It fails if the id is absent or not a TextView.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheEnabledCountAndItsTapOpensTheMainScreen() {
        ActivityController<MainActivity> main = FreshStart.startMain();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        View widget = shadowOf(widgets).getViewFor(
                shadowOf(widgets).createWidget(HandlerCountWidget.class, R.layout.widget_handler_count));
        assertEquals("0", text(widget, R.id.widgetHandlerCount_count));
        assertEquals("提醒已开启", text(widget, R.id.widgetHandlerCount_state));

        // An enabled countdown saved from its tile; the main screen redraws the widget as it
        // leaves.
        Robolectric.buildService(EventComingTile.class).create().get().onClick();
        // Saving from the tile's latest dialog is what enables the one countdown that the count
        // later shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfig_saveButton).performClick();
        main.pause().stop();
        assertEquals("1", text(widget, R.id.widgetHandlerCount_count));

        // Drops MainActivity's own start from startMain, so the next started activity can only
        // come from the tap.
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(R.id.widgetHandlerCount_content).performClick();
        // Runs work posted to the main looper, so the launch from the tap is recorded before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainReceiverIgnoresOtherActions() {
        FreshStart.startMain();
        shadowOf(app).clearNextStartedActivities();
        // The intent names MainReceiver explicitly, so it reaches that receiver alone.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON).setComponent(new ComponentName(app, MainReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the receiver started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
