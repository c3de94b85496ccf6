/*
 * Edits a reminder's ring, speech, vibration and flash settings in a dialog, writing each change
 * straight into the Remind object passed in. Ring and speech are toggled by tapping their areas,
 * with a half-flip animation that swaps the icon tint at its midpoint, and long presses preview
 * the sound or speech through managers looked up in onCreate. Vibration length and blink count
 * open a nested SeekBarDialog whose onSave stores the number and derives the allow flag from
 * whether it is zero. Because edits apply immediately, the save button only closes the dialog.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.config;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.listener.OnAnimatorEndListener;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.MediaPlayerManager;
import com.pelradex.idea.silencelaunch.manager.impl.TTSManager;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.base.CenterDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.tool.SeekBarDialog;

public class ConfigRemindDialog extends CenterDialog {

    /**
     * Shared with the caller and mutated in place by every handler below; there is no separate
     * copy to discard.
     */
    final HandlerConfig.Remind remind;

    private MediaPlayerManager mediaPlayerManager;

    private TTSManager ttsManager;

    public ConfigRemindDialog(Context context, HandlerConfig.Remind remind) {
        super(context);
        this.widthFraction = 0;
        this.remind = remind;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up once here; the long-press handlers below depend on these being set, which
        // holds because they are only attached after this point.
        mediaPlayerManager = Managers.getInstance().getManager(MediaPlayerManager.class);
        ttsManager = Managers.getInstance().getManager(TTSManager.class);

        View ringArea = findViewById(R.id.dialogConfigRemind_allowRingArea);
        final ImageView ringView = findViewById(R.id.dialogConfigRemind_allowRing);
        // Accent tint means enabled and grey means disabled; the same rule is applied again after
        // each toggle.
        if (remind.isAllowRing()) {
            ringView.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
        } else {
            ringView.setColorFilter(Color.GRAY);
        }
        ringArea.setOnClickListener(v -> {
            // The flag flips before the animation starts so the end callback reads the new value.
            remind.setAllowRing(!remind.isAllowRing());
            // Turns the icon to 90 degrees, edge-on, then the listener recolors it and finishes
            // from 270 to 360, so the color change happens while the icon is side-on.
            ObjectAnimator animator = ObjectAnimator.ofFloat(ringView, "rotationY", 0F, 90F);
            animator.addListener(new OnAnimatorEndListener() {
                @Override
                public void onTheEnd(Animator animation) {
                    if (remind.isAllowRing()) {
                        ringView.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                    } else {
                        ringView.setColorFilter(Color.GRAY);
                    }
                    ObjectAnimator.ofFloat(ringView, "rotationY", 270F, 360F).start();
                }
            });
            animator.start();
        });
        ringArea.setOnLongClickListener(v -> {
            // Long press previews the default tip sound and consumes the event, so no click toggle
            // follows.
            mediaPlayerManager.startRawResource(R.raw.sound_tip_default);
            return true;
        });

        View speakArea = findViewById(R.id.dialogConfigRemind_allowSpeakArea);
        final ImageView speakView = findViewById(R.id.dialogConfigRemind_allowSpeak);
        if (remind.isAllowSpeak()) {
            speakView.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
        } else {
            speakView.setColorFilter(Color.GRAY);
        }
        // Same toggle-and-flip pattern as the ring area, applied to the speech flag.
        speakArea.setOnClickListener(v -> {
            remind.setAllowSpeak(!remind.isAllowSpeak());
            ObjectAnimator animator = ObjectAnimator.ofFloat(speakView, "rotationY", 0F, 90F);
            animator.addListener(new OnAnimatorEndListener() {
                @Override
                public void onTheEnd(Animator animation) {
                    if (remind.isAllowSpeak()) {
                        speakView.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                    } else {
                        speakView.setColorFilter(Color.GRAY);
                    }
                    ObjectAnimator.ofFloat(speakView, "rotationY", 270F, 360F).start();
                }
            });
            animator.start();
        });
        speakArea.setOnLongClickListener(v -> {
            // Speaks a fixed test phrase so the user can hear the text-to-speech voice.
            ttsManager.speakIt("这里是文字转语音测试哟~");
            return true;
        });

        View vibrateArea = findViewById(R.id.dialogConfigRemind_allowVibrateArea);
        final TextView vibrateView = findViewById(R.id.dialogConfigRemind_allowVibrate);
        // Shows the length above its unit; for example, 300 shows as 300 above ms.
        vibrateView.setText(remind.getVibrateLength() + "\nms");
        if (remind.isAllowVibrate()) {
            vibrateView.setBackgroundResource(R.drawable.bg_dialog_remind);
        } else {
            vibrateView.setBackgroundResource(R.drawable.bg_dialog_remind_not);
        }
        vibrateArea.setOnClickListener(v -> {
            // Prefills the nested dialog with a title, a hint saying 0 disables vibration, the
            // number 5000 and the current length.
            SeekBarDialog.SeekBarMessage message = new SeekBarDialog.SeekBarMessage(
                    "震动时长",
                    "设置提醒时的震动时长，单位为毫秒(1秒 = 1000毫秒)。当设置为0时不触发",
                    5000,
                    remind.getVibrateLength()
            );
            new SeekBarDialog(getContext(), message) {

                @Override
                public void onSave(int nowProgress) {
                    remind.setVibrateLength(nowProgress);
                    vibrateView.setText(remind.getVibrateLength() + "\nms");
                    if (nowProgress == 0) {
                        remind.setAllowVibrate(false);
                        vibrateView.setBackgroundResource(R.drawable.bg_dialog_remind_not);
                    } else {
                        remind.setAllowVibrate(true);
                        vibrateView.setBackgroundResource(R.drawable.bg_dialog_remind);
                    }
                    ObjectAnimator.ofFloat(vibrateView, "rotationY", 0F, 360F).start();
                    // Resolves to the nested SeekBarDialog's own cancel, so only that dialog
                    // closes and this one stays open.
                    cancel();
                }

            }.show();
        });

        View blinkArea = findViewById(R.id.dialogConfigRemind_allowBlinkArea);
        final TextView blinkView = findViewById(R.id.dialogConfigRemind_allowBlink);
        // Blink count label; for example, 3 shows as 3 above the count unit.
        blinkView.setText(remind.getBlinkTime() + "\n次");
        if (remind.isAllowBlink()) {
            blinkView.setBackgroundResource(R.drawable.bg_dialog_remind);
        } else {
            blinkView.setBackgroundResource(R.drawable.bg_dialog_remind_not);
        }
        blinkArea.setOnClickListener(v -> {
            // Same flow as vibration: the hint says blinks are half a second apart and 0 disables
            // them, with 10 passed as the numeric argument.
            SeekBarDialog.SeekBarMessage message = new SeekBarDialog.SeekBarMessage(
                    "闪光灯闪烁",
                    "设置闪光灯闪烁次数，每次闪烁间隔为0.5秒。当设置为0时不触发",
                    10,
                    remind.getBlinkTime()
            );
            new SeekBarDialog(getContext(), message) {

                @Override
                public void onSave(int nowProgress) {
                    // Stores the count and derives allowBlink from it being non-zero, mirroring
                    // the vibration handler.
                    remind.setBlinkTime(nowProgress);
                    blinkView.setText(remind.getBlinkTime() + "\n次");
                    if (nowProgress == 0) {
                        remind.setAllowBlink(false);
                        blinkView.setBackgroundResource(R.drawable.bg_dialog_remind_not);
                    } else {
                        remind.setAllowBlink(true);
                        blinkView.setBackgroundResource(R.drawable.bg_dialog_remind);
                    }
                    ObjectAnimator.ofFloat(blinkView, "rotationY", 0F, 360F).start();
                    cancel();
                }

            }.show();
        });

        // Only closes the dialog, since every edit has already been written to remind.
        findViewById(R.id.dialogConfigRemind_saveButton).setOnClickListener(v -> cancel());
    }

    @Override
    protected int layout() {
        return R.layout.dialog_config_remind_type;
    }
}
