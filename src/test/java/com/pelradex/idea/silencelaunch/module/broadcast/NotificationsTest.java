/*
 * Tests the modules that filter other apps' notifications by delivering notifications straight to
 * a `NotificationListenerService` that Robolectric builds, then checking which remain active. The
 * `ModuleRun` rule starts the app, adds modules with their config pairs, settles pending work and
 * collects tips. `start()` must run before `post`, because it creates the listener. `post` builds
 * one notification per sender, registers it as active, delivers it and settles, then maps the
 * surviving keys back to sender titles. The editor test configures the modules through `Hand`
 * dialogs instead of `run.add`, and the dev-mode test reads the result back through
 * `BroadcastHandlerManager`.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.module.ModuleRun;
import com.pelradex.idea.silencelaunch.service.NotificationListenerService;
import com.pelradex.idea.silencelaunch.ui.dialog.Hand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Other apps' notifications reach the modules through the notification listener the system binds;
 * the SMS module is for dev mode only.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * JUnit makes a new instance for every test, so this rule, `id` and `ticker` start fresh each
     * time.
     */
    @Rule
    public final ModuleRun run = new ModuleRun();

    private static final List<String> NONE = List.of();
    private static final String WECHAT = "com.tencent.mm";
    private static final String QQ = "com.tencent.mobileqq";

    private NotificationListenerService listener;
    /**
     * Raised before each post, so every notification within a test gets its own id and therefore
     * its own key.
     */
    private int id;
    /** What follows the sender in a posted notification's ticker; null for none. */
    private String ticker = ": 在吗";

    @Test
    public void weChatSenderHandlerCancelsIgnoredSendersAndTellsTheCount() {
        start();
        // List entries are separated by newlines.
        run.add(WeChatSenderHandler.class, "ignoredList", "老板\n推销");
        // Both posts from one ignored sender are cancelled, which makes three rejections here with
        // no tip yet. The two more in the next call bring the total to five, and only then does a
        // tip appear.
        assertEquals(List.of("同事"), post(WECHAT, "老板", "同事", "推销", "老板"));
        assertEquals(NONE, run.tips());
        assertEquals(List.of(), post(WECHAT, "推销", "推销"));
        assertEquals(List.of("当前拒绝的消息已累计 5 条"), run.tips());
    }

    @Test
    public void qqSenderHandlerLetsOnlyTheAllowedListThroughWhenItIsSet() {
        start();
        // `key` "2" sets the tip to two rejections. Alice is on both lists and still stays, so the
        // allowed list wins over the ignored one. Bob and Carol are not on it, and are rejected.
        run.add(QQSenderHandler.class, "allowedList", "Alice", "ignoredList", "Alice\nBob", "key", "2");
        assertEquals(List.of("Alice"), post(QQ, "Alice", "Bob", "Carol"));
        assertEquals(List.of("当前拒绝的消息已累计 2 条"), run.tips());
        // The same names on WeChat are not this module's.
        assertEquals(List.of("Bob"), post(WECHAT, "Bob"));
    }

    @Test
    public void weChatSenderHandlerFiltersANotificationWithoutTickerByItsTitle() {
        start();
        run.add(WeChatSenderHandler.class, "ignoredList", "老板");
        // With `ticker` null, the notification is built with no ticker at all.
        ticker = null;
        // Without a ticker, the WeChat handler still matches the sender from the content title.
        assertEquals(List.of("同事"), post(WECHAT, "老板", "同事"));
    }

    @Test
    public void qqSenderHandlerLeavesANotificationWithoutTickerAlone() {
        start();
        run.add(QQSenderHandler.class, "ignoredList", "Bob");
        ticker = null;
        List<Throwable> crashes = new ArrayList<>();
        // The previous default handler is kept so the `finally` below can restore it for later
        // tests, whether or not the assertion passes.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception left uncaught on the listener's thread ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            assertEquals(List.of("Bob"), post(QQ, "Bob"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list shows no thread ended with an exception while the notification was
        // handled.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aListSavedInTheEditorStillFiltersAfterTheModuleIsShownAgain() {
        MainActivity main = start();
        // Both modules run through the same steps. Each pair is a card name and the package its
        // notifications come from.
        for (String[] module : new String[][]{{"微信通知处理", WECHAT}, {"QQ通知处理", QQ}}) {
            Hand.openModule(main, module[0]).getChildAt(0).performClick();
            Dialog editor = Hand.top();
            RecyclerView params = Hand.laidOut(editor.findViewById(R.id.dialogConfig_recycler));
            // Param row 1 gets two names and row 2 a key of 2, so the two rejections below produce
            // exactly one tip.
            Hand.type(params, 1, "张三\n李四");
            Hand.type(params, 2, "2");
            // The config is switched on before saving. Otherwise the saved list would not filter
            // at all.
            editor.findViewById(R.id.dialogConfig_enableArea).performClick();
            editor.findViewById(R.id.dialogConfig_saveButton).performClick();
            run.settle();
            assertEquals(List.of("保存成功"), run.tips());
            // The editor is cancelled and the module shown again. Posting afterwards checks that
            // the saved list survives being shown again.
            Hand.top().cancel();
            Hand.openModule(main, module[0]);
            assertEquals(List.of("王五"), post(module[1], "张三", "王五", "李四"));
            assertEquals(List.of("当前拒绝的消息已累计 2 条"), run.tips());
        }
    }

    @Test
    public void notificationsAreLeftAloneWhileRemindersAreOff() {
        start();
        run.add(QQSenderHandler.class, "ignoredList", "Bob");
        SettingManager settings = Managers.getInstance().getManager(SettingManager.class);
        // Turns off the global setting and saves it. The configured handler then leaves Bob's
        // notification in place.
        settings.getSetting().setEnabled(false);
        settings.saveSetting();
        assertEquals(List.of("Bob"), post(QQ, "Bob"));
    }

    @Test
    public void messageFilterShowsInDevModeOnlyAndRefusesToBeEnabled() {
        // Without dev mode, the SMS module's card is not on the main screen.
        assertNull(card(FreshStart.startMain().get(), "短信过滤"));
        SettingManager settings = Managers.getInstance().getManager(SettingManager.class);
        settings.getSetting().setDevMode(true);
        settings.saveSetting();
        // Only after dev mode is saved and the main screen started again does the card appear.
        card(FreshStart.startMain().get(), "短信过滤").performClick();
        // The tips gathered so far are dropped, so the check below sees only what the enable click
        // produced.
        run.tips();
        RecyclerView configs = ShadowDialog.getLatestDialog().findViewById(R.id.dialogHandlerDetail_configList);
        bind(configs, 0).findViewById(R.id.itemHandlerConfigDetail_enableType).performClick();
        run.settle();
        assertEquals(List.of("该模块已被禁止"), run.tips());
        // The first handler of `MessageFilter` is still disabled after the refused click.
        assertFalse(Managers.getInstance().getManager(BroadcastHandlerManager.class)
                .getHandlerList(new MessageFilter()).get(0).getConfig().isEnabled());
    }

    /**
     * The main screen's card of the module so named, or null.
     */
    private static View card(Activity main, String name) {
        // Binds each position in turn and returns the first card whose shown name matches, or null
        // when none does.
        RecyclerView cards = main.findViewById(R.id.main_recycler);
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            View card = bind(cards, i);
            if (((TextView) card.findViewById(R.id.itemMainBcHandler_name)).getText().toString().equals(name)) {
                return card;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static View bind(RecyclerView list, int position) {
        // Creates and binds a new holder for the position directly through the adapter, with no
        // measure or layout pass. The cast is unchecked because `getAdapter` returns a wildcard
        // type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private MainActivity start() {
        // `post` uses `listener`, so every test that posts calls this before it.
        MainActivity main = run.start();
        listener = Robolectric.buildService(NotificationListenerService.class).create().get();
        return main;
    }

    /**
     * Another app posts one notification per sender; returns the senders whose notifications are
     * still there.
     */
    private List<String> post(String pkg, String... senders) {
        List<StatusBarNotification> posted = new ArrayList<>();
        for (String sender : senders) {
            // The title carries the sender, and the ticker is the sender plus `ticker`, or none
            // when `ticker` is null.
            Notification notification = new Notification.Builder(run.app, "chat")
                    .setContentTitle(sender).setContentText("在吗").setTicker(ticker == null ? null : sender + ticker).build();
            // The package is used as both the package and the op package. The key is built from
            // the user, the package, the id and the null tag, so the rising id keeps each key
            // distinct.
            StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++id, null, 10_100,
                    0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
            // The notification is made active before it is delivered, so a handler that cancels it
            // can remove it from the list read below.
            shadowOf(listener).addActiveNotification(sbn);
            listener.onNotificationPosted(sbn);
            // Settling after each post lets one notification be fully handled before the next
            // arrives.
            run.settle();
            posted.add(sbn);
        }
        List<String> left = new ArrayList<>();
        // Compares by key against this call's posts only. Notifications from earlier calls that
        // are still active are not counted again.
        for (StatusBarNotification active : listener.getActiveNotifications()) {
            for (StatusBarNotification sbn : posted) {
                if (sbn.getKey().equals(active.getKey())) {
                    left.add(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
                }
            }
        }
        return left;
    }
}
