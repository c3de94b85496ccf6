/*
 * Bottom sheet for picking a recurring date as a month and day pair. The chosen values are shown
 * in a text preview, and both numbers are passed to onSave. Month 0 stands for every month, and 1
 * to 12 for that month of each year.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.tool;

import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;

/**
 * 日期选择对话框，月份为0时为每月，否则为每年
 */
public abstract class DatePickerDialog extends BottomDialog {

    /**
     * Starts as day 1 of every month. The pickers below are seeded from these fields, so saving
     * without touching them returns (0, 1).
     */
    private int monthSelected = 0;
    private int daySelected = 1;

    private TextView selectedView;

    public DatePickerDialog(Context context) {
        super(context);
    }

    @Override
    protected int layout() {
        return R.layout.dialog_date_picker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NumberPicker monthPicker = findViewById(R.id.dialogDatePicker_month);
        NumberPicker dayPicker = findViewById(R.id.dialogDatePicker_day);
        selectedView = findViewById(R.id.dialogDatePicker_dateSelected);

        monthPicker.setMinValue(0);
        monthPicker.setValue(monthSelected);
        monthPicker.setMaxValue(12);
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            monthSelected = newVal;
            displaySelected();
        });
        dayPicker.setMinValue(1);
        dayPicker.setValue(daySelected);
        // Days run from 1 to 31 for every month, so 2 and 31 can be chosen together.
        dayPicker.setMaxValue(31);
        dayPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            daySelected = newVal;
            displaySelected();
        });
        displaySelected();

        // Reads the fields at click time, so the last values scrolled to are the ones saved.
        findViewById(R.id.dialogDatePicker_saveButton).setOnClickListener(v -> onSave(monthSelected, daySelected));
        findViewById(R.id.dialogDatePicker_cancelButton).setOnClickListener(v -> cancel());
    }

    private void displaySelected() {
        // For example, month 0 with day 5 shows "每月5日", and month 3 with day 8 shows "3月8日".
        if (monthSelected == 0) {
            selectedView.setText("每月" + daySelected + "日");
        } else {
            selectedView.setText(monthSelected + "月" + daySelected + "日");
        }
    }

    /**
     * 保存选择的日期
     */
    public abstract void onSave(int month, int day);

}
