/*
 * Drives the permission gate and the main screen under Robolectric as a user would: passing the
 * gate once granted, opening a permission dialog, reading the module cards, the extra developer
 * module, the prompt when reminders are off, and loading a config shared through the clipboard.
 * Each test starts through FreshStart, which drops static state from earlier tests; startMain
 * repeats that reset within a test, and files written before it stay, so a second startMain
 * behaves like a relaunch.
 */
package com.pelradex.idea.silencelaunch.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.load.LoadActivity;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.HandlerConfigManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.broadcast.LowPower;
import com.pelradex.idea.silencelaunch.service.BroadcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, used for preferences, the clipboard and the external files
     * directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void grantedGateOpensTheMainScreenWhichStays() {
        FreshStart.reset();
        FreshStart.grantPermissions();
        // Built without an intent; with both grants in place its boxes come up checked.
        LoadActivity gate = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertTrue(((CheckBox) gate.findViewById(R.id.load_permission_notificationCheck)).isChecked());
        assertTrue(((CheckBox) gate.findViewById(R.id.load_permission_windowCheck)).isChecked());
        gate.findViewById(R.id.load_start).performClick();
        // Passing the gate starts MainActivity and finishes the gate itself.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        // Creating the main screen starts BroadcastService; the shadow records the intent instead
        // of running the service.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(BroadcastService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void aGateRowOpensItsPermissionDialog() {
        FreshStart.reset();
        LoadActivity gate = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // With no grants the overlay row opens a dialog for that permission, which is the latest
        // dialog Robolectric recorded.
        gate.findViewById(R.id.load_permission_windowBar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("悬浮窗权限", ((TextView) dialog.findViewById(R.id.dialogPermission_name)).getText().toString());
        assertFalse(((CheckBox) dialog.findViewById(R.id.dialogPermission_check)).isChecked());
        // The dialog's bar sends the user to the system overlay settings, seen as the action of
        // the next started activity.
        dialog.findViewById(R.id.dialogPermission_bar).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(gate).getNextStartedActivity().getAction());
    }

    @Test
    public void cardsShowEachModuleAndItsEnabledLook() {
        FreshStart.reset();
        FreshStart.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<View> cards = cards(main);
        // Sixteen modules with developer mode off; devModeAddsTheDevModule expects seventeen with
        // it on.
        assertEquals(16, cards.size());
        View lowPower = card(cards, "低电量提醒");
        assertEquals("当电量低于设定阈值时，触发提示语", text(lowPower, R.id.itemMainBcHandler_desc));
        assertEquals("电池", text(lowPower, R.id.itemBcHandler_tagList_tag));
        // Descriptions longer than 25 characters are cut.
        assertEquals("检测单次屏幕点亮时间，每隔一段时间会给出一个提醒", text(card(cards, "亮屏使用时间"), R.id.itemMainBcHandler_desc));
        // A cut description keeps 25 characters and adds six dots, 31 in all.
        String cut = text(card(cards, "蓝牙连接"), R.id.itemMainBcHandler_desc);
        assertEquals(25 + 6, cut.length());
        assertTrue(cut.endsWith("......"));
        // A module with no enabled config shows its description in grey 0xff888888.
        assertEquals(0xff888888, ((TextView) lowPower.findViewById(R.id.itemMainBcHandler_desc)).getCurrentTextColor());

        // An enabled config lights its card.
        LowPower handler = new LowPower();
        handler.setConfig(handler.getDefaultConfig());
        handler.getConfig().setEnabled(true);
        Managers.getInstance().getManager(BroadcastHandlerManager.class).addHandler(handler);
        assertEquals(0xffffffff, ((TextView) card(cards(main), "低电量提醒").findViewById(R.id.itemMainBcHandler_desc)).getCurrentTextColor());
    }

    @Test
    public void devModeAddsTheDevModule() {
        FreshStart.reset();
        // commit writes synchronously, so devMode is saved before startMain resets state and opens
        // the screen.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("devMode", true).commit();
        List<View> cards = cards(FreshStart.startMain().get());
        // The seventeenth card is the 短信过滤 module, listed only in developer mode.
        assertEquals(17, cards.size());
        assertNotNull(card(cards, "短信过滤"));
    }

    @Test
    public void remindersOffAsksToTurnThemOn() {
        FreshStart.reset();
        // Reminders saved as off before the start, so the main screen opens with a confirm dialog.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        FreshStart.startMain();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("悄悄的提醒已被关闭，是否开启？", text(ask.getWindow().getDecorView(), R.id.dialogConfirm_message));
        // The left button accepts: afterwards the saved enabled flag reads true.
        ask.findViewById(R.id.dialogConfirm_left).performClick();
        assertTrue(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("enabled", false));
    }

    @Test
    public void pullToRefreshLoadsASharedConfig() {
        // startMain resets and grants, so the screen opens as on a first launch with both
        // permissions.
        MainActivity main = FreshStart.startMain().get();
        LowPower shared = new LowPower();
        HandlerConfig config = shared.getDefaultConfig();
        config.setConfigName("分享的配置");
        shared.setConfig(config);
        // The share string of a LowPower with a renamed default config goes on the clipboard,
        // where the pull looks for it.
        clip(BroadcastHandler.toShareString(shared));
        // Dropping earlier dialogs lets getLatestDialog return only what the pull shows.
        ShadowDialog.reset();
        pull(main);
        Dialog ask = ShadowDialog.getLatestDialog();
        String message = text(ask.getWindow().getDecorView(), R.id.dialogConfirm_message);
        // Passing the message as the assertion text prints it if the check fails.
        assertTrue(message, message.contains("所属模块: 低电量提醒") && message.contains("配置名称: 分享的配置"));
        assertFalse(message.contains("版本较低"));
        // Accepting stores the config as config/LowPower.slif under the app's external files
        // directory.
        ask.findViewById(R.id.dialogConfirm_left).performClick();

        assertTrue(new File(app.getExternalFilesDir(null), "config/LowPower.slif").exists());
        // A second start loads configs again from that file, as a relaunch would.
        FreshStart.startMain();
        List<HandlerConfig> configs = Managers.getInstance().getManager(HandlerConfigManager.class).getConfig(new LowPower());
        // The module's default config, made when its card was first shown, and the shared one.
        assertEquals(2, configs.size());
        // Index 1 is the shared config, after the default one.
        assertEquals("分享的配置", configs.get(1).getConfigName());
    }

    @Test
    public void sharedConfigRules() {
        MainActivity main = FreshStart.startMain().get();
        // Text that is no share string, or one for a module that does not exist, asks nothing.
        for (String paste : new String[]{"明天见", "{\"v\":1,\"h\":\"NoSuchModule\",\"n\":\"x\",\"p\":[],\"d\":\"TOAST\"}"}) {
            clip(paste);
            // Reset before each pull, so a null latest dialog means that pull showed nothing.
            ShadowDialog.reset();
            pull(main);
            assertNull(paste, ShadowDialog.getLatestDialog());
        }
        // A config from an older version is flagged.
        LowPower shared = new LowPower();
        HandlerConfig config = shared.getDefaultConfig();
        // One version below the module's default marks the config as older.
        config.setVersion(config.getVersion() - 1);
        shared.setConfig(config);
        clip(BroadcastHandler.toShareString(shared));
        // No reset is needed: the loop's last pull left no dialog, so the latest one comes from
        // this pull.
        pull(main);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogConfirm_message)
                .contains("!请注意，当前加载的配置版本较低!"));
    }

    /**
     * Puts plain text on the clipboard, where the main screen's refresh looks for a share string.
     */
    private void clip(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("share", text));
    }

    /**
     * The user pulls the list down: once the spinner has settled, SwipeRefreshLayout calls its
     * refresh listener.
     */
    private static void pull(MainActivity main) {
        SwipeRefreshLayout swipe = main.findViewById(R.id.main_swipe);
        try {
            // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection
            // and called directly instead of replaying a drag gesture.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Idling the main looper runs the work the refresh posts, so its dialog exists once pull
        // returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Every card, as the user sees it scrolling through the list.
     */
    @SuppressWarnings("unchecked")
    private static List<View> cards(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.main_recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own new holder rather than a recycled one, so every card
            // stays a separate view the caller can inspect.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            cards.add(holder.itemView);
        }
        return cards;
    }

    private static View card(List<View> cards, String name) {
        for (View card : cards) {
            if (text(card, R.id.itemMainBcHandler_name).equals(name)) {
                return card;
            }
        }
        // null when no card carries that name.
        return null;
    }

    private static String text(View view, int id) {
        // Expects a TextView with that id inside the view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
