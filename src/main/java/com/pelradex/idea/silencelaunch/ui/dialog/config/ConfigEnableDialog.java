/*
 * Shows a dialog where a four-step seek bar picks how a handler is enabled, and hands the chosen
 * setting to the subclass's onSave. The constructor works on a fresh EnableType filled from the
 * given one's saved string, so dragging the bar never changes the caller's object. onCreate
 * derives the starting step from the flags. The bar listener restyles on every move and writes the
 * flags back only when a touch ends, and the save button passes the working copy out.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.config;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.base.CenterDialog;

/**
 * enable类型配置
 */
public abstract class ConfigEnableDialog extends CenterDialog {

    /**
     * Working copy edited by the seek bar; callers only see it through onSave.
     */
    private final HandlerConfig.EnableType enableType;

    public ConfigEnableDialog(Context context, HandlerConfig.EnableType enableType) {
        super(context);
        // Round-trips through toSavedString and loadSavedString so this instance is separate from
        // the argument; a null argument throws here.
        this.enableType = new HandlerConfig.EnableType();
        this.enableType.loadSavedString(enableType.toSavedString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View enableTypeImage = findViewById(R.id.dialogConfigEnable_statusView);
        final TextView enableTypeView = findViewById(R.id.dialogConfigEnable_status);
        SeekBar seekBar = findViewById(R.id.dialogConfigEnable_seekBar);
        // 设置枚举的颜色
        final Drawable seekBarDrawable = seekBar.getProgressDrawable();
        final Drawable thumbDrawable = seekBar.getThumb();
        // One-element array so the anonymous listener below can update the step while the variable
        // stays effectively final.
        final int[] nowProgress = new int[1];
        // Maps flags to a step: off is 0, once is 1, once plus delete-after-tip is 2, and enabled
        // but not once is 3. For example, enabled, once and no delete gives 1; when disabled, the
        // other flags are ignored.
        if (enableType.isEnabled()) {
            if (enableType.isOnce()) {
                if (enableType.isDeleteAfterTip()) {
                    nowProgress[0] = 2;
                } else {
                    nowProgress[0] = 1;
                }
            } else {
                nowProgress[0] = 3;
            }
        } else {
            nowProgress[0] = 0;
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including the programmatic one below, only records the
                // step and restyles; the model is written in onStopTrackingTouch.
                nowProgress[0] = progress;
                // seekBar换色
                int color;
                ObjectAnimator.ofFloat(enableTypeImage, "rotation", 0f, 360f)
                        .setDuration(getContext().getResources().getInteger(R.integer.animationDuration))
                        .start();
                // Step 1 shows once in blue, 2 shows delete-after-use in red, and 3 shows forever
                // in green; any other value shows off in grey.
                switch (progress) {
                    case 1:
                        enableTypeView.setText("单次");
                        color = ContextCompat.getColor(getContext(), R.color.blue);
                        enableTypeImage.setBackgroundResource(R.drawable.bg_enable_type_conce);
                        break;
                    case 2:
                        enableTypeView.setText("用后即删");
                        color = ContextCompat.getColor(getContext(), R.color.red);
                        enableTypeImage.setBackgroundResource(R.drawable.bg_enable_type_delete);
                        break;
                    case 3:
                        enableTypeView.setText("永久");
                        color = ContextCompat.getColor(getContext(), R.color.green);
                        enableTypeImage.setBackgroundResource(R.drawable.bg_enable_type_forever);
                        break;
                    default:
                        enableTypeView.setText("关闭");
                        color = ContextCompat.getColor(getContext(), R.color.grey);
                        enableTypeImage.setBackgroundResource(R.drawable.bg_enable_type_close);
                }
                // SRC_ATOP tints the existing thumb and track shapes with the step's color while
                // keeping their alpha.
                thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                seekBarDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes the three flags back from the last recorded step, the inverse of the
                // mapping above; a value outside 0 to 3 leaves the flags unchanged. Changes made
                // without touching, such as setProgress, do not reach here.
                switch (nowProgress[0]) {
                    case 1:
                        enableType.setEnabled(true);
                        enableType.setOnce(true);
                        enableType.setDeleteAfterTip(false);
                        break;
                    case 2:
                        enableType.setEnabled(true);
                        enableType.setOnce(true);
                        enableType.setDeleteAfterTip(true);
                        break;
                    case 3:
                        enableType.setEnabled(true);
                        enableType.setOnce(false);
                        enableType.setDeleteAfterTip(false);
                        break;
                    case 0:
                        enableType.setEnabled(false);
                        enableType.setOnce(false);
                        enableType.setDeleteAfterTip(false);
                        break;
                }
            }
        });
        // Called after the listener is attached so that, when this changes the bar's value,
        // onProgressChanged applies the label, icon and color for the loaded state.
        seekBar.setProgress(nowProgress[0]);

        // Passes the working copy itself, so the subclass receives what the last completed drag
        // set; this listener does not close the dialog.
        findViewById(R.id.dialogConfigEnable_saveButton).setOnClickListener(view ->
                onSave(enableType));
        findViewById(R.id.dialogConfigEnable_cancelButton).setOnClickListener(view ->
                cancel());
    }

    @Override
    protected int layout() {
        return R.layout.dialog_config_enable_type;
    }

    /**
     * 存储一个enableType
     *
     * @param enableType 被存储的enable类型
     */
    public abstract void onSave(HandlerConfig.EnableType enableType);
}
