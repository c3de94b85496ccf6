/*
 * Robolectric tests for the two quick-settings tile services. Tapping the enabled tile writes
 * "enabled" as false in the "setting" preferences, shows a toast, and updates both the tile state
 * and a home-screen widget's state text; starting to listen changes none of these. It also works
 * when only the service exists. Tapping the event-coming tile opens a ConfigDialog, and saving
 * that dialog adds a config. After a restart, that config is the second row of the countdown
 * module's detail list and carries the delete-after-use background.
 */
package com.pelradex.idea.silencelaunch.tile;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.service.tile.EnabledTile;
import com.pelradex.idea.silencelaunch.service.tile.EventComingTile;
import com.pelradex.idea.silencelaunch.ui.dialog.HandlerDetailDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.config.ConfigDialog;
import com.pelradex.idea.silencelaunch.ui.widget.HandlerCountWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TileTest {

    /**
     * Drains the main looper first so posted toasts have been shown, then reads the toast's
     * message view; if no toast was ever shown, getLatestToast returns null and this throws.
     */
    private static String toastText() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg))
                .getText().toString();
    }

    @Test
    public void enabledTileTurnsRemindersOffOnATapNotWhenItShows() {
        FreshStart.startMain();
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Creates a widget through the shadow AppWidgetManager and keeps its state view. The test
        // reads this same view again after the tap, so it relies on the update reaching this view.
        TextView state = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(
                HandlerCountWidget.class, R.layout.widget_handler_count)).findViewById(R.id.widgetHandlerCount_state);
        EnabledTile tile = Robolectric.buildService(EnabledTile.class).create().get();
        // Starting to listen must only reflect the current setting: the widget and tile still show
        // "on" below.
        tile.onStartListening();
        assertEquals("提醒已开启", state.getText().toString());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals("已关闭提醒", toastText());
        assertEquals("提醒已关闭", state.getText().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The default of true means this passes only if the key was actually written as false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).getBoolean("enabled", true));
    }

    @Test
    public void enabledTileWorksWithNoScreenOrServiceOpen() {
        // Uses reset instead of startMain, so no activity exists when the tile is tapped.
        FreshStart.reset();
        EnabledTile tile = Robolectric.buildService(EnabledTile.class).create().get();
        tile.onClick();
        assertEquals("已关闭提醒", toastText());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).getBoolean("enabled", true));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eventComingTileSavesAOneShotCountdownTheModuleDetailLists() {
        FreshStart.startMain();
        EventComingTile tile = Robolectric.buildService(EventComingTile.class).create().get();
        tile.onStartListening();
        // Proves that starting to listen opens no editor; only the tap below should.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfigDialog);
        tile.onClick();
        Dialog config = ShadowDialog.getLatestDialog();
        assertTrue(config instanceof ConfigDialog && config.isShowing());
        // Keeps the name the dialog filled in, to match it against the detail row later.
        String name = ((TextView) config.findViewById(R.id.dialogConfig_configName)).getText().toString();
        config.findViewById(R.id.dialogConfig_saveButton).performClick();
        assertEquals("倒计时创建完成", toastText());
        assertFalse(config.isShowing());

        // After a restart, the countdown module's card lists it in its detail.
        MainActivity main = FreshStart.startMain().get();
        // Cards are bound by hand through the adapter instead of by layout. Only the card whose
        // name matches is clicked, so the latest dialog afterwards is its detail dialog.
        RecyclerView cards = main.findViewById(R.id.main_recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) cards.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(cards, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView cardName = holder.itemView.findViewById(R.id.itemMainBcHandler_name);
            if (cardName.getText().toString().equals("倒计时提醒")) {
                holder.itemView.performClick();
            }
        }
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail instanceof HandlerDetailDialog);
        RecyclerView list = detail.findViewById(R.id.dialogHandlerDetail_configList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // The module's default config, then the countdown.
        assertEquals(2, rows.getItemCount());
        RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(1));
        rows.bindViewHolder(row, 1);
        assertEquals(name, ((TextView) row.itemView.findViewById(R.id.itemHandlerConfigDetail_name)).getText().toString());
        // The enable-type background must be the delete-after-use drawable, matching the one-shot
        // countdown.
        assertEquals(R.drawable.bg_enable_type_delete,
                shadowOf(row.itemView.findViewById(R.id.itemHandlerConfigDetail_enableType).getBackground()).getCreatedFromResId());
    }
}
