/*
 * Bottom sheet that edits one integer with a seek bar and a text field that track each other. The
 * bar's value is then passed to onSave. The title, description, maximum and starting value come
 * from a SeekBarMessage.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.tool;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.listener.TextChangedEndListener;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 滑动条选择对话框
 */
public abstract class SeekBarDialog extends BottomDialog {

    private final SeekBarMessage seekBarMessage;

    public SeekBarDialog(Context context, SeekBarMessage seekBarMessage) {
        super(context);
        this.seekBarMessage = seekBarMessage;
    }

    @Override
    protected int layout() {
        return R.layout.dialog_seek_bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView title = findViewById(R.id.dialogSeekBar_title);
        TextView desc = findViewById(R.id.dialogSeekBar_desc);
        SeekBar seekBar = findViewById(R.id.dialogSeekBar_seekBar);
        EditText editText = findViewById(R.id.dialogSeekBar_edit);

        title.setText(seekBarMessage.getTitle());
        desc.setText(seekBarMessage.getDesc());

        seekBar.setMax(seekBarMessage.getMax());
        // Progress is set after the maximum, so a starting value above the bar's default maximum
        // is not clamped first.
        seekBar.setProgress(seekBarMessage.getNow());

        editText.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the text. Progress set from the text listener below
                // arrives with fromUser false, so the two listeners do not trigger each other in a
                // loop.
                if (fromUser) {
                    editText.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        editText.addTextChangedListener(new TextChangedEndListener() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text throws and is ignored, and the bar stays where it
                    // was. Numbers outside 0 to max are clamped by the SeekBar, so typing 150 with
                    // a max of 100 moves the bar to 100.
                    int progress = Integer.parseInt(s.toString());
                    // The two-argument setProgress, which animates the move, is only available
                    // from Android N.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgress(progress, true);
                    } else {
                        seekBar.setProgress(progress);
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        });

        // Saves the bar's progress rather than the raw text, so the saved value stays within the
        // bar's range.
        findViewById(R.id.dialogSeekBar_saveButton).setOnClickListener(v -> onSave(seekBar.getProgress()));
        findViewById(R.id.dialogSeekBar_cancelButton).setOnClickListener(v -> cancel());
    }

    public abstract void onSave(int now);

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SeekBarMessage {
        private String title;
        private String desc;
        private int max;
        private int now;
    }
}
