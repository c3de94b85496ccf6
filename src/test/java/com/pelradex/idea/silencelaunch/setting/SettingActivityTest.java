/*
 * Tests the settings screen as a user reaches it. openSettings starts the app fresh, clicks the
 * main menu's settings item, builds the SettingActivity that click started and waits until the
 * style spinner is filled. The helpers below drive widgets as a finger would: dragging seek bars
 * through their listener, swiping with synthetic touch events and turning the about dialog's
 * number pickers. The tests then check the stored "setting" preferences, the widgets restored on
 * the next opening and the look of later toasts. Other tests cover merged toasts, the history,
 * keep-alive and help screens, and the about dialog's developer-mode switch.
 */
package com.pelradex.idea.silencelaunch.setting;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.activity.setting.SettingActivity;
import com.pelradex.idea.silencelaunch.activity.tips.TipsOverviewActivity;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.ui.dialog.AboutDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.HelpDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.ToLiveDialog;
import com.pelradex.idea.silencelaunch.utils.ColorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Each test's own application, used to reach the "setting" preferences and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A fresh start, then the main screen's menu opens the settings. */
    private SettingActivity openSettings() {
        // Each call starts the main screen afresh, which the tests use to stand for a new process.
        MainActivity main = FreshStart.startMain().get();
        shadowOf(main).clickMenuItem(R.id.main_setting);
        // Built from the intent the menu click started, so the activity gets whatever MainActivity
        // put into it.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The style spinner is filled from a background thread.
        Spinner spinner = setting.findViewById(R.id.setting_toastStyleSpinner);
        // Polls for at most five seconds of real time; yielding lets the filling thread run, and
        // idling lets its posted result land. If the adapter never arrives, the loop just ends and
        // the spinner checks fail later.
        long end = System.currentTimeMillis() + 5000;
        while (spinner.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return setting;
    }

    /** The user drags a bar to a value and lets go. */
    private static void drag(SettingActivity setting, int id, int progress) {
        SeekBar bar = setting.findViewById(id);
        // The listener comes from the shadow, and start and stop tracking are sent by hand around
        // setProgress, so code that acts only when the user lets go also runs.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        // Runs what the drag posted, such as the preview toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toastText() {
        // The text is read from the custom layout's toast_msg view, since these toasts carry their
        // own view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg))
                .getText().toString();
    }

    private static int backgroundColor(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0, event time now and meta state 0; only the action and position matter to the
        // views under test.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(View view, float dx, float dy) {
        // Starts at (500, 500), moves halfway and lifts at the full offset, then runs the looper a
        // second ahead for any delayed work.
        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        touch(view, MotionEvent.ACTION_MOVE, 500 + dx / 2, 500 + dy / 2);
        touch(view, MotionEvent.ACTION_UP, 500 + dx, 500 + dy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void eachSettingIsSavedReadBackAndUsedByTheNextToast() {
        SettingActivity setting = openSettings();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turned on, off (the notification with id -1 must be gone), then on again, so the saved
        // value ends up true.
        setting.findViewById(R.id.setting_showNotification).performClick();
        assertTrue((shadowOf(notifications).getNotification(-1).flags
                & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        setting.findViewById(R.id.setting_showNotification).performClick();
        assertNull(shadowOf(notifications).getNotification(-1));
        setting.findViewById(R.id.setting_showNotification).performClick();

        // The enable click turns reminders off, as the prefs check below expects.
        setting.findViewById(R.id.setting_enable).performClick();
        setting.findViewById(R.id.setting_toastMixArea).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning merging on explains itself in a toast.
        assertTrue(toastText().startsWith("开启轻提醒合并后"));
        drag(setting, R.id.setting_toastLengthSeekBar, 1);
        drag(setting, R.id.setting_toastPositionSeekBar, 2);
        drag(setting, R.id.setting_toastColorSeekBar, 500);
        // The colour bar previews its colour in a toast; 500 is expected to map to
        // ColorUtil.getColor(0.5f).
        assertEquals("这个颜色如何？", toastText());
        int color = ColorUtil.getColor(0.5f);
        assertEquals(color, backgroundColor(setting.findViewById(R.id.setting_toastColorView)));
        ((Spinner) setting.findViewById(R.id.setting_toastStyleSpinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("这个样式如何？", toastText());

        // Each change is already in the preferences before the screen is left.
        assertTrue(prefs().getBoolean("showNotification", false));
        assertFalse(prefs().getBoolean("enabled", true));
        assertTrue(prefs().getBoolean("toastMix", false));
        assertEquals(1, prefs().getInt("toastLength", 0));
        assertEquals("BOTTOM", prefs().getString("toastPosition", null));
        assertEquals(500, prefs().getInt("toastColor", 0));
        assertEquals("TOAST_BLUE", prefs().getString("toastStyle", null));

        // A new process: the settings screen shows what was saved.
        setting = openSettings();
        assertTrue(((CheckBox) setting.findViewById(R.id.setting_showNotification_checkBox)).isChecked());
        assertFalse(((CheckBox) setting.findViewById(R.id.setting_enable_checkBox)).isChecked());
        assertTrue(((CheckBox) setting.findViewById(R.id.setting_toastMix_checkBox)).isChecked());
        assertEquals(1, ((SeekBar) setting.findViewById(R.id.setting_toastLengthSeekBar)).getProgress());
        assertEquals(2, ((SeekBar) setting.findViewById(R.id.setting_toastPositionSeekBar)).getProgress());
        assertEquals(500, ((SeekBar) setting.findViewById(R.id.setting_toastColorSeekBar)).getProgress());
        assertEquals(color, backgroundColor(setting.findViewById(R.id.setting_toastColorView)));
        assertEquals(2, ((Spinner) setting.findViewById(R.id.setting_toastStyleSpinner)).getSelectedItemPosition());

        // The next toast, here the main screen's own one after turning reminders back on, wears
        // them.
        MainActivity main = FreshStart.startMain().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirm_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        TextView msg = toast.getView().findViewById(R.id.toast_msg);
        assertEquals("已启用提醒", msg.getText().toString());
        assertEquals(Gravity.BOTTOM, toast.getGravity());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(color, msg.getCurrentTextColor());
        // The blue style is expected to paint the toast view with blue_light.
        assertEquals(main.getColor(R.color.blue_light), backgroundColor(toast.getView()));
    }

    @Test
    public void positionAndLengthBarsMapToThePlaceAndLengthOfTheToast() {
        SettingActivity setting = openSettings();
        ToastManager toastManager = Managers.getInstance().getManager(ToastManager.class);
        // Indexed by progress: 0 is top, 1 centre, 2 bottom.
        int[] gravity = {Gravity.TOP, Gravity.CENTER, Gravity.BOTTOM};
        for (int progress = 0; progress < 3; progress++) {
            drag(setting, R.id.setting_toastPositionSeekBar, progress);
            // progress % 2 alternates 0, 1, 0, so the lengths checked are SHORT, LONG and SHORT.
            drag(setting, R.id.setting_toastLengthSeekBar, progress % 2);
            // A tip shown directly through ToastManager, without merging, picks up the bar values
            // just saved.
            toastManager.showToast("位置" + progress);
            shadowOf(Looper.getMainLooper()).idle();
            Toast toast = ShadowToast.getLatestToast();
            assertEquals("位置" + progress, toastText());
            assertEquals(gravity[progress], toast.getGravity());
            assertEquals(progress % 2 == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG, toast.getDuration());
        }
    }

    @Test
    public void mergedTipsShowAsOneToastWhileMergeIsOn() throws InterruptedException {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.setting_toastMixArea).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Baseline count, so only the merged toast is counted.
        int shown = ShadowToast.shownToastCount();
        ToastManager toastManager = Managers.getInstance().getManager(ToastManager.class);
        // The second argument marks each tip as one to merge; right after idling, nothing new may
        // show.
        toastManager.showToast("电量低", true);
        toastManager.showToast("网络已断开", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowToast.shownToastCount());
        // They wait a moment for each other, then show together.
        long end = System.currentTimeMillis() + 5000;
        // Polls in real time every 50 ms, idling the looper each turn, for at most five seconds.
        while (ShadowToast.shownToastCount() == shown && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one new toast, holding both tips joined by a newline.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("电量低\n网络已断开", toastText());
    }

    @Test
    public void opensTipsHistoryKeepAliveAndHelpPagedBySwipes() {
        SettingActivity setting = openSettings();
        // The history row must start TipsOverviewActivity.
        setting.findViewById(R.id.setting_tipsOverview).performClick();
        assertEquals(TipsOverviewActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.findViewById(R.id.setting_howToLive).performClick();
        Dialog toLive = ShadowDialog.getLatestDialog();
        assertTrue(toLive instanceof ToLiveDialog && toLive.isShowing());
        // The keep-alive dialog's button closes it.
        toLive.findViewById(R.id.dialogToLive_button).performClick();
        assertFalse(toLive.isShowing());

        setting.findViewById(R.id.setting_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog);
        // Runs the looper a second ahead, so whatever the help dialog posted before showing its
        // first card has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView page = help.findViewById(R.id.dialogHelp_cardPage);
        TextView card = help.findViewById(R.id.dialogHelp_cardDesc);
        // Nine cards in all, the first shown first.
        assertEquals("1 / 9", page.getText().toString());
        String first = card.getText().toString();
        // A swipe to the left shows the next card, one to the right the one before.
        swipe(card, -300, 0);
        assertEquals("2 / 9", page.getText().toString());
        assertFalse(first.equals(card.getText().toString()));
        swipe(card, 300, 0);
        assertEquals("1 / 9", page.getText().toString());
        assertEquals(first, card.getText().toString());
        // On the first card there is nothing before it: the page stays.
        swipe(card, 300, 0);
        assertEquals("1 / 9", page.getText().toString());
        assertTrue(help.isShowing());
    }

    /** Scrolls the about dialog's eight pickers to the number, highest digit first. */
    private static void dial(Dialog about, String number) {
        // Three type digits, then five room digits, so the number needs exactly eight characters.
        int[] ids = {R.id.dialogAbout_type100, R.id.dialogAbout_type10, R.id.dialogAbout_type1,
                R.id.dialogAbout_room10000, R.id.dialogAbout_room1000, R.id.dialogAbout_room100,
                R.id.dialogAbout_room10, R.id.dialogAbout_room1};
        for (int i = 0; i < ids.length; i++) {
            NumberPicker picker = about.findViewById(ids[i]);
            int old = picker.getValue();
            // Subtracting '0' gives the digit: for "00000007", every picker gets 0 except the
            // last, which gets 7.
            int value = number.charAt(i) - '0';
            picker.setValue(value);
            // setValue does not notify the listener, so the change is reported by hand with its
            // old and new values.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        }
    }

    private AboutDialog openAbout(SettingActivity setting) {
        setting.findViewById(R.id.setting_about).performClick();
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the app's version in its header.
        assertEquals("1.2.2", ((TextView) about.findViewById(R.id.dialogAbout_version)).getText().toString());
        return about;
    }

    @Test
    public void aboutAtSevenTogglesDevModeOnASwipeDown() {
        SettingActivity setting = openSettings();
        AboutDialog about = openAbout(setting);
        dial(about, "00000007");
        // A 300-pixel swipe down on the content with 00000007 dialled closes the dialog and
        // switches dev mode.
        swipe(about.findViewById(R.id.dialogAbout_content), 0, 300);
        assertFalse(about.isShowing());
        assertTrue(prefs().getBoolean("devMode", false));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("已开启开发者模式，是否重启悄悄以应用",
                ((TextView) ask.findViewById(R.id.dialogConfirm_message)).getText().toString());
        // The right button answers the restart question, leaving the saved dev mode as it is for
        // the next check.
        ask.findViewById(R.id.dialogConfirm_right).performClick();

        about = openAbout(openSettings());
        dial(about, "00000007");
        swipe(about.findViewById(R.id.dialogAbout_content), 0, 300);
        // The same code and swipe a second time turn dev mode back off.
        assertFalse(prefs().getBoolean("devMode", true));
        assertEquals("已关闭开发者模式，是否重启悄悄以应用", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialogConfirm_message)).getText().toString());
    }

    @Test
    public void aboutAtAnotherCodeOrAShortSwipeDoesNothing() {
        SettingActivity setting = openSettings();
        AboutDialog about = openAbout(setting);
        dial(about, "00000007");
        // Too short a swipe leaves the dialog open.
        swipe(about.findViewById(R.id.dialogAbout_content), 0, 100);
        assertTrue(about.isShowing());
        // 00000070 puts the 7 one digit higher, which is another code.
        dial(about, "00000070");
        swipe(about.findViewById(R.id.dialogAbout_content), 0, 300);
        assertFalse(about.isShowing());
        // A long swipe still closes the dialog, but no confirm dialog follows and dev mode stays
        // off.
        assertSame(about, ShadowDialog.getLatestDialog());
        assertFalse(prefs().getBoolean("devMode", false));
    }
}
