/*
 * Edits the weekdays and conditions under which a reminder may pop up, then hands the result to
 * the subclass's onSave. The constructor rebuilds the given Allowed from its saved-string form, so
 * the checkboxes work on their own object rather than the one passed in. onCreate binds each
 * checkbox to that object. The save button passes it on, while the cancel button only closes the
 * dialog.
 */
package com.pelradex.idea.silencelaunch.ui.dialog.config;

import android.content.Context;
import android.os.Bundle;
import android.util.ArraySet;
import android.widget.CheckBox;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.base.CenterDialog;

/**
 * 允许弹窗的情况设置
 */
public abstract class ConfigAllowedDialog extends CenterDialog {

    private final HandlerConfig.Allowed allowed;

    public ConfigAllowedDialog(Context context, HandlerConfig.Allowed allowed) {
        super(context);
        // Setting the fraction to 0 here, before onCreate runs, makes CenterDialog skip its
        // centering and resizing, so the window keeps the size its style gives.
        this.widthFraction = 0;
        // A fresh Allowed is loaded from the caller's saved string, and every listener below
        // writes into it instead of into the argument.
        this.allowed = new HandlerConfig.Allowed();
        this.allowed.loadSavedString(allowed.toSavedString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The day listeners add and remove entries in this set in place and never call a setter.
        // The boxes map Monday to 1, and so on up to Sunday as 7.
        ArraySet<Integer> weekList = allowed.getWeekList();
        CheckBox mon = findViewById(R.id.dialogConfigAllowed_weekMon);
        CheckBox tue = findViewById(R.id.dialogConfigAllowed_weekTue);
        CheckBox wed = findViewById(R.id.dialogConfigAllowed_weekWed);
        CheckBox thu = findViewById(R.id.dialogConfigAllowed_weekThur);
        CheckBox fri = findViewById(R.id.dialogConfigAllowed_weekFri);
        CheckBox sat = findViewById(R.id.dialogConfigAllowed_weekSat);
        CheckBox sun = findViewById(R.id.dialogConfigAllowed_weekSun);
        // Each box is checked from the set before its listener is attached, so the initial state
        // fires no add or remove. With weekList {1, 5}, only Monday and Friday start checked.
        mon.setChecked(weekList.contains(1));
        mon.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                weekList.add(1);
            } else {
                weekList.remove(1);
            }
        });
        tue.setChecked(weekList.contains(2));
        tue.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                weekList.add(2);
            } else {
                weekList.remove(2);
            }
        });
        wed.setChecked(weekList.contains(3));
        wed.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                weekList.add(3);
            } else {
                weekList.remove(3);
            }
        });
        thu.setChecked(weekList.contains(4));
        thu.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                weekList.add(4);
            } else {
                weekList.remove(4);
            }
        });
        fri.setChecked(weekList.contains(5));
        fri.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                weekList.add(5);
            } else {
                weekList.remove(5);
            }
        });
        sat.setChecked(weekList.contains(6));
        sat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                weekList.add(6);
            } else {
                weekList.remove(6);
            }
        });
        sun.setChecked(weekList.contains(7));
        sun.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                weekList.add(7);
            } else {
                weekList.remove(7);
            }
        });

        CheckBox ifOnScreenOffBox = findViewById(R.id.dialogConfigAllowed_ifOnScreenOff);
        ifOnScreenOffBox.setChecked(allowed.isIfOnScreenOff());
        ifOnScreenOffBox.setOnCheckedChangeListener((buttonView, isChecked) -> allowed.setIfOnScreenOff(isChecked));

        CheckBox noNoiseOnPlayingBox = findViewById(R.id.dialogConfigAllowed_noNoiseOnPlaying);
        noNoiseOnPlayingBox.setChecked(allowed.isNoNoiseOnPlaying());
        noNoiseOnPlayingBox.setOnCheckedChangeListener((buttonView, isChecked) -> allowed.setNoNoiseOnPlaying(isChecked));

        // Save passes the copy even when nothing changed and does not close this dialog itself,
        // which leaves closing to the onSave override.
        findViewById(R.id.dialogConfigAllowed_saveButton).setOnClickListener(v -> onSave(allowed));
        findViewById(R.id.dialogConfigAllowed_cancelButton).setOnClickListener(v -> cancel());
    }

    /**
     * 保存按钮事件（配置未被更改时也会执行）
     *
     * @param allowed 可以弹出通知的情况配置
     */
    public abstract void onSave(HandlerConfig.Allowed allowed);

    @Override
    protected int layout() {
        return R.layout.dialog_config_remind_allowed;
    }
}
