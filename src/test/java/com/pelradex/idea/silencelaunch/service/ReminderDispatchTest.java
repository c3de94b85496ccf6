/*
 * Drives the low-battery reminder end to end under Robolectric. Each test commits the "setting"
 * preferences it needs, opens the app through Device, adds LowPower configs, lets the system
 * create BroadcastService and sends battery broadcasts at falling levels (15, then 14, then 13).
 * Results are read back from Robolectric shadows (toasts, notifications, dialogs, media players,
 * vibrator, torch, speech engine) and from the tips history that AllTipsCacheManager keeps. Every
 * test uses the same order: preferences, Device.start, configs, startService, broadcasts.
 */
package com.pelradex.idea.silencelaunch.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.AllTipsCacheManager;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.DisplayMessageDialog;
import com.pelradex.idea.silencelaunch.utils.ColorUtil;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.pelradex.idea.silencelaunch.service.Device.app;
import static com.pelradex.idea.silencelaunch.service.Device.addLowPower;
import static com.pelradex.idea.silencelaunch.service.Device.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A battery broadcast at 15 %, not charging, runs the enabled LowPower configs: their tips, where
 * the user sees them, and the rules around them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderDispatchTest {

    /**
     * Tag that notification() looks the reminder's notification up by, together with id 0.
     */
    private static final String MODULE = "低电量提醒";

    @Test
    public void tipShowsInEachDisplayModeAndIsKept() {
        // Committed before the app starts, so the first toast already uses them. The assertions
        // below expect TOAST_RED to give the background 0xFFFFCDD2, BOTTOM to give Gravity.BOTTOM,
        // toastLength 1 to give LENGTH_LONG, and toastColor 500 to give the text colour
        // ColorUtil.getColor(0.5f).
        app().getSharedPreferences("setting", 0).edit().putString("toastStyle", "TOAST_RED")
                .putString("toastPosition", "BOTTOM").putInt("toastLength", 1).putInt("toastColor", 500).commit();
        Device device = new Device().start();
        // Left at the default display mode, which the toast assertions below expect to be a toast;
        // ${power} is expected to become the broadcast's level, so this reads "吐司 15".
        addLowPower("吐司 ${power}", config -> { });
        addLowPower("通知 ${power}", config -> config.setDisplayMode(HandlerConfig.MODE.NOTIFICATION));
        addLowPower("弹窗 ${power}", config -> config.setDisplayMode(HandlerConfig.MODE.DIALOG));
        device.startService();
        battery(15);

        Toast toast = ShadowToast.getLatestToast();
        TextView text = toast.getView().findViewById(R.id.toast_msg);
        assertEquals("吐司 15", text.getText().toString());
        assertEquals(0xFFFFCDD2, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(Gravity.BOTTOM, toast.getGravity());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(ColorUtil.getColor(0.5f), text.getCurrentTextColor());
        assertEquals("通知 15", notification(MODULE));
        // The tip dialog must be the latest dialog created, already showing and centred in its
        // window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DisplayMessageDialog && dialog.isShowing());
        assertEquals("弹窗 15", ((TextView) dialog.findViewById(R.id.dialogDisplayMessage_message)).getText().toString());
        assertEquals(Gravity.CENTER, dialog.getWindow().getAttributes().gravity);
        // The history keeps each tip whatever its display mode, in the order the configs were
        // added.
        assertEquals(Arrays.asList("吐司 15", "通知 15", "弹窗 15"), history());
    }

    @Test
    public void aTipDialogReplacesTheLastOneEvenAfterOneNeverShown() {
        new Device().start();
        // Created and never shown, to check that a later dialog still finds and closes the shown
        // one.
        new DisplayMessageDialog(app(), "LowPower");
        DisplayMessageDialog shown = new DisplayMessageDialog(app(), "LowPower");
        shown.setMessageAndShow("一");
        // Settling after each show lets its posted work finish before the next dialog with the
        // same key appears.
        Device.settle();
        new DisplayMessageDialog(app(), "LowPower").setMessageAndShow("二");
        Device.settle();
        assertFalse(shown.isShowing());
    }

    @Test
    public void nothingRunsWhileRemindersAreOffNorOnADayNotAllowed() {
        // With reminders off from the start, the main screen is expected to open a dialog asking
        // to turn them back on.
        app().getSharedPreferences("setting", 0).edit().putBoolean("enabled", false).commit();
        Device device = new Device().start();
        addLowPower("每天", config -> { });
        // Removing today's weekday from the allowed days means this config must stay silent even
        // after reminders are turned back on.
        addLowPower("除了今天", config -> config.getAllowed().getWeekList().remove(TimeUtil.getThisWeek()));
        // Taken right after start, while the ask dialog is still the latest one.
        Dialog askToTurnOn = ShadowDialog.getLatestDialog();
        device.startService();
        battery(15);
        assertEquals(Collections.emptyList(), history());

        // The main screen asks to turn reminders back on; the user says yes.
        askToTurnOn.findViewById(R.id.dialogConfirm_left).performClick();
        // A new level after the user said yes; only the every-day config is due today, so it alone
        // reaches the history.
        battery(14);
        assertEquals(Collections.singletonList("每天"), history());
    }

    @Test
    public void screenOffHoldsTipsUnlessTheConfigAllowsThem() {
        Device device = new Device().start();
        addLowPower("亮屏才提醒", config -> { });
        // Only this config may run while the screen is off.
        addLowPower("息屏也提醒", config -> config.getAllowed().setIfOnScreenOff(true));
        device.startService();
        // Screen off first, so the broadcast at 15 runs only the config that allows screen-off
        // tips.
        Device.send(Intent.ACTION_SCREEN_OFF);
        battery(15);
        assertEquals(Collections.singletonList("息屏也提醒"), history());
        // SCREEN_ON alone is not enough: the screen counts as on from the unlock.
        Device.send(Intent.ACTION_SCREEN_ON);
        battery(14);
        assertEquals(Arrays.asList("息屏也提醒", "息屏也提醒"), history());
        // The unlock counts as the screen turning on, so both configs run at 13, in the order they
        // were added.
        Device.send(Intent.ACTION_USER_PRESENT);
        battery(13);
        assertEquals(Arrays.asList("息屏也提醒", "息屏也提醒", "亮屏才提醒", "息屏也提醒"), history());
        // The last toast belongs to the second config, so toasts follow the order the configs were
        // added.
        assertEquals("息屏也提醒", Device.lastToast());
    }

    @Test
    public void fullScreenWithNoNoiseTurnsTheToastIntoANotification() {
        Device device = new Device().start();
        // Asks for this tip to stay silent while something plays full screen.
        addLowPower("电量 ${power}", config -> config.getAllowed().setNoNoiseOnPlaying(true));
        device.startService();
        // Nothing is full screen yet, so the tip still shows as a toast.
        battery(15);
        assertEquals("电量 15", Device.lastToast());
        // The first look at the screen started FullScreenService; the system creates it and its
        // overlay, laid out at the top of the screen, reports full screen.
        Intent fullScreen = shadowOf(app()).getNextStartedService();
        assertEquals(FullScreenService.class.getName(), fullScreen.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 delivers the intent the way the system would
        // after create.
        Robolectric.buildService(FullScreenService.class, fullScreen).create().startCommand(0, 1);
        Device.settle();
        // Count taken before the broadcast, so the next check proves no new toast appeared.
        int toasts = Device.toasts().size();
        battery(14);
        // In full screen the tip moves to the notification instead, and the history still keeps
        // both tips.
        assertEquals("电量 14", notification(MODULE));
        assertEquals(toasts, Device.toasts().size());
        assertEquals(Arrays.asList("电量 15", "电量 14"), history());
    }

    @Test
    public void toastMergeJoinsTheTipsOfOneBroadcast() {
        // Turns toast merging on before the app starts.
        app().getSharedPreferences("setting", 0).edit().putBoolean("toastMix", true).commit();
        Device device = new Device().start();
        addLowPower("甲 ${power}", config -> { });
        addLowPower("乙 ${power}", config -> { });
        device.startService();
        // Baseline count, so only toasts raised by the broadcast below are compared.
        int toasts = Device.toasts().size();
        battery(15);
        // The two tips of one broadcast come as a single toast, joined by a newline in the order
        // the configs were added.
        assertEquals(Collections.singletonList("甲 15\n乙 15"), Device.toasts().subList(toasts, Device.toasts().size()));
    }

    @Test
    public void theSameToastShowsOnceWithinASecond() throws InterruptedException {
        Device device = new Device().start();
        addLowPower("同一句", config -> { });
        addLowPower("同一句", config -> { });
        device.startService();
        battery(15);
        // Two configs with the same text give one toast within the same broadcast.
        assertEquals(1, Collections.frequency(Device.toasts(), "同一句"));
        // Real-time sleep of 1100 ms, just past the one-second window, so the same text may show
        // again.
        Thread.sleep(1100);
        battery(14);
        assertEquals(2, Collections.frequency(Device.toasts(), "同一句"));
        // Two tips per broadcast still reach the history; only the toast is held back.
        assertEquals(4, history().size());
    }

    @Test
    public void ringSpeakVibrateAndBlinkRunWhenSet() {
        // A flash feature and camera "0" give the blink a torch to switch, and the callback
        // records each on or off.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager camera = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(camera).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        List<Boolean> torch = new ArrayList<>();
        camera.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 500 ms length with no preparation delay, so the ring player can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Device device = new Device().start();
        addLowPower("电量 ${power}", config -> {
            HandlerConfig.Remind remind = config.getRemind();
            remind.setAllowRing(true);
            remind.setAllowSpeak(true);
            remind.setAllowVibrate(true);
            remind.setVibrateLength(600);
            remind.setAllowBlink(true);
            // Three blinks are expected as three on/off pairs, six torch changes in all.
            remind.setBlinkTime(3);
        });
        device.startService();
        battery(15);

        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The vibrator must have run for exactly the 600 ms set above.
        assertEquals(600, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Arrays.asList(true, false, true, false, true, false), torch);
        // The speech engine comes up with Chinese.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is called by hand; only then is the tip expected to be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("电量 15", shadowOf(tts).getLastSpokenText());

        // An engine without Chinese: the tip is not spoken and the user is told.
        ShadowTextToSpeech.reset();
        battery(14);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Lets the toast that reports the missing language reach the screen before it is read.
        Device.settle();
        assertNull(shadowOf(tts).getLastSpokenText());
        assertEquals(app().getString(R.string.tip_no_tts), Device.lastToast());
    }

    @Test
    public void theRingPlayerIsReleasedOnceItHasPlayed() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Device device = new Device().start();
        addLowPower("响铃", config -> config.getRemind().setAllowRing(true));
        device.startService();
        battery(15);
        // Moves the main looper clock past the 500 ms length set above, so playback completes and
        // the player must end up in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void theSpeechEngineBeforeIsShutDownWhenTheNextTipIsSpoken() {
        Device device = new Device().start();
        addLowPower("朗读", config -> config.getRemind().setAllowSpeak(true));
        device.startService();
        battery(15);
        // Kept so that the next broadcast's tip can be checked to shut this engine down.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        battery(14);
        assertTrue(shadowOf(first).isShutdown());
    }

    @Test
    public void onceTurnsOffAfterItsTipAndStaysOffAfterARestart() {
        Device device = new Device().start();
        // A once config runs for one tip and then turns itself off; "一直" keeps running.
        addLowPower("一次", config -> config.getEnableType().setOnce(true));
        addLowPower("一直", config -> { });
        device.startService();
        battery(15);
        battery(14);
        assertEquals(Arrays.asList("一次", "一直", "一直"), history());

        // A restart reads the configs back from their file.
        device.service.destroy();
        new Device().start().startService();
        battery(13);
        // The once config stays off after the restart.
        assertEquals(Arrays.asList("一次", "一直", "一直", "一直"), history());
    }

    @Test
    public void deleteAfterTipDeletesItsConfigAndTheOthersStillRun() {
        Device device = new Device().start();
        addLowPower("一次后删除", config -> {
            config.getEnableType().setOnce(true);
            // Deleting after the tip removes the config itself, not only its enabled flag.
            config.getEnableType().setDeleteAfterTip(true);
        });
        addLowPower("一直", config -> { });
        device.startService();
        battery(15);
        battery(14);
        assertEquals(Arrays.asList("一次后删除", "一直", "一直"), history());
        // The saved LowPower file under external files must drop the deleted config's message and
        // keep the other one.
        String saved = read(new File(app().getExternalFilesDir(null), "config/LowPower.slif"));
        assertFalse(saved.contains("一次后删除"));
        assertTrue(saved.contains("一直"));
    }

    private static String notification(String tag) {
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(tag, 0);
        // null when no notification with this tag and id 0 exists, so an assertEquals against text
        // then fails.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The saved tips history, oldest first. */
    private static List<String> history() {
        List<String> tips = new ArrayList<>();
        // Reads the tips as AllTipsCacheManager lists them.
        for (AllTipsCacheManager.Tips tip : Managers.getInstance().getManager(AllTipsCacheManager.class).getTipsList()) {
            tips.add(tip.getTips());
        }
        return tips;
    }

    private static String read(File file) {
        try {
            // UTF-8 so the Chinese messages compare as written.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            // An unchecked wrapper spares the tests from declaring IOException.
            throw new IllegalStateException(e);
        }
    }
}
