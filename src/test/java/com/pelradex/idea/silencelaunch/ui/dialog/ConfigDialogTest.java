/*
 * Drives the config editor through its nested dialogs with the Hand helpers. Each dialog is
 * reached through top(), which idles the main looper and returns the most recently shown dialog.
 * Every tap that opens a dialog must therefore come just before the top() call that uses it. The
 * first test fills every param, previews the config as a notification, sets enabling, allowed days
 * and reminders, shares the config to the clipboard, then saves it and reads the file back as the
 * app does. The second test checks that an empty int param becomes "0" and that a picked date is
 * stored as month-dash-day.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.laidOut;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.openModule;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.saved;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.text;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.toast;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigDialogTest {

    /**
     * Registers a fake installed package with a label and flags through the shadow PackageManager.
     * The first test installs one ordinary app and one with FLAG_SYSTEM, and expects only the
     * ordinary app in the picker.
     */
    private static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Taps the value of the editor's param row and returns its ParamInputDialog.
     */
    private static Dialog param(RecyclerView params, int row) {
        // getChildAt(row) matches adapter position only after the list has been laid out with
        // laidOut, which the callers do first. The dialog the tap opens is then returned by top().
        params.getChildAt(row).findViewById(R.id.itemConfigParam_param).performClick();
        return top();
    }

    /**
     * Reads the same view that param taps, so it shows the value as last saved.
     */
    private static String value(RecyclerView params, int row) {
        return ((TextView) params.getChildAt(row).findViewById(R.id.itemConfigParam_param)).getText().toString();
    }

    /**
     * Drags the seek bar to that position and lets go.
     */
    private static void drag(SeekBar bar, int progress) {
        // Calls the listener's start and stop callbacks around setProgress, as a real drag would.
        // Anything the dialog does on release then sees the final position.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Opens the seek dialog behind one of the remind dialog's areas, types the value into its box
     * and saves it.
     */
    private static void seekTo(Dialog remind, int area, String value) {
        remind.findViewById(area).performClick();
        Dialog seek = top();
        ((EditText) seek.findViewById(R.id.dialogSeekBar_edit)).setText(value);
        seek.findViewById(R.id.dialogSeekBar_saveButton).performClick();
    }

    @Test
    public void editorSetsEveryPartPreviewsSharesAndSaves() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        install("org.example.notes", "Notes", 0);
        install("org.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        MainActivity main = FreshStart.startMain().get();
        // The detail dialog is on top, and its add button opens an empty editor.
        openModule(main, "定时启动");
        top().findViewById(R.id.dialogHandlerDetail_add).performClick();
        Dialog editor = top();
        ((EditText) editor.findViewById(R.id.dialogConfig_configName)).setText("上班");
        // Laid out so that param rows 0 to 2 all have views.
        RecyclerView params = laidOut(editor.findViewById(R.id.dialogConfig_recycler));

        // Row 0 is a time. Tapping the message field opens a time picker, and 7 and 5 are shown
        // zero-padded as "07:05".
        Dialog input = param(params, 0);
        input.findViewById(R.id.dialogParamInput_message).performClick();
        Dialog time = top();
        TimePicker picker = time.findViewById(R.id.dialogTimePicker_timePicker);
        picker.setHour(7);
        picker.setMinute(5);
        assertEquals("07:05", text(time, R.id.dialogTimePicker_timeSelected));
        time.findViewById(R.id.dialogTimePicker_saveButton).performClick();
        // The input dialog is saved only after the picker has written the time back into it.
        input.findViewById(R.id.dialogParamInput_save).performClick();

        input = param(params, 1);
        input.findViewById(R.id.dialogParamInput_message).performClick();
        Dialog apps = top();
        RecyclerView appList = apps.findViewById(R.id.dialogInstalledApp_recycler);
        // The apps are read on a thread of their own, then shown from the main thread.
        for (long end = System.currentTimeMillis() + 10000; appList.getAdapter() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // If the 10 s limit passes without an adapter, the assertions below fail instead of
            // the loop hanging.
            Hand.idle();
        }
        laidOut(appList);
        // One child only, because the FLAG_SYSTEM app is left out of the list.
        assertEquals(1, appList.getChildCount());
        assertEquals("Notes", ((TextView) appList.getChildAt(0).findViewById(R.id.itemInstalledApp_appName)).getText().toString());
        // Selecting the row and confirming writes the package name, not the label, into the param.
        appList.getChildAt(0).performClick();
        apps.findViewById(R.id.dialogInstalledApp_confirm).performClick();
        input.findViewById(R.id.dialogParamInput_save).performClick();

        input = param(params, 2);
        EditText message = input.findViewById(R.id.dialogParamInput_message);
        message.setText("打开");
        // The cursor is put after the two typed characters, so the chip's placeholder is inserted
        // there, giving "打开${appName}".
        message.setSelection(2);
        TextView chip = laidOut(input.findViewById(R.id.dialogParamInput_replaceKeysRecycler))
                .getChildAt(0).findViewById(R.id.itemReplaceKeysList_name);
        assertEquals("应用名称", chip.getText().toString());
        chip.performClick();
        input.findViewById(R.id.dialogParamInput_save).performClick();
        assertEquals(Arrays.asList("07:05", "org.example.notes", "打开${appName}"),
                Arrays.asList(value(params, 0), value(params, 1), value(params, 2)));

        // In notification mode the preview posts a notification. In its text the ${appName}
        // placeholder is filled with the app's label and the time is filled in.
        editor.findViewById(R.id.dialogConfig_modeNotification).performClick();
        editor.findViewById(R.id.dialogConfig_previewButton).performClick();
        Hand.idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("悄悄会在07:05时启动Notes\n启动语为:\n打开Notes",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A long press opens the enable dialog. Seek position 2 is the delete-after-use status,
        // and saving it leaves the enable box checked.
        editor.findViewById(R.id.dialogConfig_enableArea).performLongClick();
        Dialog enable = top();
        drag(enable.findViewById(R.id.dialogConfigEnable_seekBar), 2);
        assertEquals("用后即删", text(enable, R.id.dialogConfigEnable_status));
        enable.findViewById(R.id.dialogConfigEnable_saveButton).performClick();
        assertTrue(((CheckBox) editor.findViewById(R.id.dialogConfig_enable)).isChecked());

        editor.findViewById(R.id.dialogConfig_allowed).performClick();
        Dialog allowed = top();
        // After this tap the saved week list is 1 to 6, as asserted at the end.
        allowed.findViewById(R.id.dialogConfigAllowed_weekSun).performClick();
        allowed.findViewById(R.id.dialogConfigAllowed_ifOnScreenOff).performClick();
        allowed.findViewById(R.id.dialogConfigAllowed_noNoiseOnPlaying).performClick();
        allowed.findViewById(R.id.dialogConfigAllowed_saveButton).performClick();

        editor.findViewById(R.id.dialogConfig_remindType).performClick();
        Dialog remind = top();
        remind.findViewById(R.id.dialogConfigRemind_allowRingArea).performClick();
        remind.findViewById(R.id.dialogConfigRemind_allowSpeakArea).performClick();
        // Both seek values are set through their dialogs; the vibrate length shows with its unit
        // on a second line.
        seekTo(remind, R.id.dialogConfigRemind_allowVibrateArea, "800");
        seekTo(remind, R.id.dialogConfigRemind_allowBlinkArea, "3");
        assertEquals("800\nms", text(remind, R.id.dialogConfigRemind_allowVibrate));
        remind.findViewById(R.id.dialogConfigRemind_saveButton).performClick();

        editor.findViewById(R.id.dialogConfig_shareButton).performClick();
        // The left confirm button copies the share string, which is compared with the saved
        // config's toShareString at the end.
        top().findViewById(R.id.dialogConfirm_left).performClick();
        String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        editor.findViewById(R.id.dialogConfig_saveButton).performClick();
        assertEquals("添加成功", toast());

        // Index 1, because the module's default config stays at index 0 and the new config comes
        // after it.
        HandlerConfig config = saved("LaunchApp").get(1);
        assertEquals("上班", config.getConfigName());
        assertEquals("org.example.notes", config.getParams().get(1).getParam());
        assertEquals(HandlerConfig.MODE.NOTIFICATION, config.getDisplayMode());
        // Delete-after-use is stored as all three flags set together: enabled, once and delete
        // after tip.
        assertTrue(config.getEnableType().isEnabled() && config.getEnableType().isOnce()
                && config.getEnableType().isDeleteAfterTip());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), Arrays.asList(config.getAllowed().getWeekList().toArray()));
        assertTrue(config.getAllowed().isIfOnScreenOff() && config.getAllowed().isNoNoiseOnPlaying());
        HandlerConfig.Remind r = config.getRemind();
        assertTrue(r.isAllowRing() && r.isAllowSpeak() && r.isAllowVibrate() && r.isAllowBlink());
        assertEquals(800, r.getVibrateLength());
        assertEquals(3, r.getBlinkTime());
        assertEquals(config.toShareString(), clip);
    }

    @Test
    public void anEmptyIntIsZeroAndAPickedDateIsMonthDashDay() throws Exception {
        MainActivity main = FreshStart.startMain().get();
        // Row 0 is the module's default config, so this edits it instead of adding a new one.
        openModule(main, "岁月将至").getChildAt(0).performClick();
        Dialog editor = top();
        RecyclerView params = laidOut(editor.findViewById(R.id.dialogConfig_recycler));

        // Saving an empty int param stores and shows "0".
        Hand.type(params, 1, "");
        assertEquals("0", value(params, 1));

        Dialog input = param(params, 0);
        input.findViewById(R.id.dialogParamInput_message).performClick();
        Dialog date = top();
        NumberPicker month = date.findViewById(R.id.dialogDatePicker_month);
        NumberPicker day = date.findViewById(R.id.dialogDatePicker_day);
        // Before any change, the dialog shows the default day.
        assertEquals("每月1日", text(date, R.id.dialogDatePicker_dateSelected));
        month.setValue(12);
        // setValue does not fire the value-change listener, so the test calls it by hand with the
        // old and new values, as a user's scroll would.
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 0, 12);
        day.setValue(5);
        shadowOf(day).getOnValueChangeListener().onValueChange(day, 1, 5);
        assertEquals("12月5日", text(date, R.id.dialogDatePicker_dateSelected));
        date.findViewById(R.id.dialogDatePicker_saveButton).performClick();
        input.findViewById(R.id.dialogParamInput_save).performClick();
        // Stored without zero padding, so December 5 becomes "12-5".
        assertEquals("12-5", value(params, 0));
        editor.findViewById(R.id.dialogConfig_saveButton).performClick();
        // Index 0 is the default config edited in place. Saving it does not turn it on.
        HandlerConfig config = saved("DateComing").get(0);
        assertEquals("12-5", config.getParams().get(0).getParam());
        assertEquals("0", config.getParams().get(1).getParam());
        assertFalse(config.isEnabled());
    }
}
