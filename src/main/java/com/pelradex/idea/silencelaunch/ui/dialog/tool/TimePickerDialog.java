/*
 * Bottom sheet for choosing a time of day. Each picker change is formatted as hours and minutes
 * with a colon, kept in a field and shown as a preview. That field is passed to onSave.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.tool;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

/**
 * 时间选择对话框
 */
public abstract class TimePickerDialog extends BottomDialog {

    /**
     * Seeded in the constructor with the current time from TimeUtil, so saving without touching
     * the picker returns that string.
     */
    private String timeSelected;

    public TimePickerDialog(Context context) {
        super(context);
        timeSelected = TimeUtil.getNowTimeString(false);
    }

    @Override
    protected int layout() {
        return R.layout.dialog_time_picker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TimePicker timePicker = findViewById(R.id.dialogTimePicker_timePicker);
        TextView timeSelectedView = findViewById(R.id.dialogTimePicker_timeSelected);
        timeSelectedView.setText(timeSelected);
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            String h = String.valueOf(hourOfDay);
            // Pads single-digit values with a leading zero, so hour 7 and minute 5 become "07:05".
            h = h.length() < 2 ? "0" + h : h;
            String m = String.valueOf(minute);
            m = m.length() < 2 ? "0" + m : m;
            timeSelected = h + ':' + m;
            timeSelectedView.setText(timeSelected);
        });
        // Passes on the last formatted value.
        findViewById(R.id.dialogTimePicker_saveButton).setOnClickListener(v -> onSave(timeSelected));
        findViewById(R.id.dialogTimePicker_cancelButton).setOnClickListener(v -> cancel());
    }

    /**
     * 保存按钮点击时获取到选择的时间
     *
     * @param timeSelected 时间，样式为 00:00
     */
    public abstract void onSave(String timeSelected);

}
