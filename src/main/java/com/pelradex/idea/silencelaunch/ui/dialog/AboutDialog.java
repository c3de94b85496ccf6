/*
 * Bottom sheet that shows the app version and eight digit pickers preset to a random number. The
 * digits form a code, and dragging the content down far enough closes the dialog and runs the
 * action mapped to that code. The pickers keep the field selected in step with what they display.
 * The constructor fills the action map, where code 7 toggles developer mode, saves the setting and
 * offers to restart by ending the process.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.listener.ViewScrollTouchListener;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BasicDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.tool.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AboutDialog extends BasicDialog {

    /**
     * 记录最后选择的数字
     */
    private int selected = 0;

    /**
     * Keys are the eight-digit code read as an int, so leading zeros drop out: 00000007 is key 7.
     */
    private final HashMap<Integer, Action> actionMap;


    public AboutDialog(Context context) {
        super(context, R.style.bottomDialog);
        actionMap = buildActionMap();
    }

    private HashMap<Integer, Action> buildActionMap() {
        HashMap<Integer, AboutDialog.Action> map = new HashMap<>();
        map.put(7, new Action() {
            @Override
            public void doIt() {
                SettingManager settingManager = Managers.getInstance().getManager(SettingManager.class);
                Setting setting = settingManager.getSetting();
                // The flag is flipped and saved at once; the prompt only decides whether the
                // process ends now.
                setting.setDevMode(!setting.isDevMode());
                settingManager.saveSetting();
                String tip;
                if (setting.isDevMode()) {
                    tip = "已开启开发者模式，是否重启悄悄以应用";
                } else {
                    tip = "已关闭开发者模式，是否重启悄悄以应用";
                }
                new ConfirmDialog(getContext(), tip) {
                    @Override
                    public void positive() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                    @Override
                    public void negative() {
                        cancel();
                    }
                }.show();
            }
        });
        return map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // window comes from BasicDialog and may be null; when present, the dialog is pinned to the
        // bottom at full width.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        ViewScrollTouchListener scrollTouchListener = new ViewScrollTouchListener() {

            @Override
            public boolean down(int move) {
                // A downward drag of more than 240 closes the dialog and fires the action for the
                // current code; returning true marks the gesture handled.
                if (move > 240) {
                    cancel();
                    Action action = actionMap.get(selected);
                    if (action != null) {
                        action.doIt();
                    }
                    return true;
                }
                return false;
            }

        };
        scrollTouchListener.setAllowUp(false);
        findViewById(R.id.dialogAbout_content).setOnTouchListener(scrollTouchListener);

        TextView versionText = findViewById(R.id.dialogAbout_version);
        String version;
        try {
            String packageName = getContext().getPackageName();
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
            // An empty or missing versionName, or a failed lookup, shows a placeholder.
            if (version == null || version.length() <= 0) {
                version = "？？？";
            }
        } catch (Exception e) {
            version = "？？？";
        }
        versionText.setText(version);

        // Math.random() is below 1, so the starting code lies in 0 to 99999999 and fits eight
        // pickers.
        setNumberPickers((int) (Math.random() * 100000000));
    }

    /**
     * 设置NumberPicker<br>
     * 将传入的数字补足为八位后显示在各个NumberPicker上
     *
     * @param count 要显示的数字
     */
    private void setNumberPickers(int count) {
        StringBuilder sb = new StringBuilder();
        sb.append(count);
        // Left-pads with zeros to eight digits, so 1234 becomes 00001234; count must be
        // non-negative and at most eight digits long.
        if (sb.length() < 8) {
            for (int i = sb.length(); i < 8; i++) {
                sb.insert(0, "0");
            }
        }
        selected = Integer.parseInt(sb.substring(0, 8));
        List<NumberPicker> picker = new ArrayList<>();
        NumberPicker type100 = findViewById(R.id.dialogAbout_type100);
        NumberPicker type10 = findViewById(R.id.dialogAbout_type10);
        NumberPicker type1 = findViewById(R.id.dialogAbout_type1);
        NumberPicker room10000 = findViewById(R.id.dialogAbout_room10000);
        NumberPicker room1000 = findViewById(R.id.dialogAbout_room1000);
        NumberPicker room100 = findViewById(R.id.dialogAbout_room100);
        NumberPicker room10 = findViewById(R.id.dialogAbout_room10);
        // The list runs from the least to the most significant digit: index i is the 10^i place.
        Collections.addAll(picker, findViewById(R.id.dialogAbout_room1),
                room10, room100, room1000, room10000,
                type1, type10, type100);
        for (int i = 0; i < picker.size(); i++) {
            NumberPicker np = picker.get(i);
            np.setMinValue(0);
            np.setMaxValue(9);
            // Index i reads character 7-i from the left, so for 00001234 picker 0 shows 4 and
            // picker 1 shows 3.
            np.setValue(Integer.parseInt(sb.substring(7 - i, 8 - i)));
            final int n = i;
            np.setOnValueChangedListener((numberPicker, oldValue, newValue) -> {
                        // Shifts selected by the change in this place value: moving picker 1 from
                        // 3 to 5 turns 1234 into 1254 without reading the other pickers.
                        selected -= (oldValue * (int) (Math.pow(10, n)));
                        selected += (newValue * (int) (Math.pow(10, n)));
                    }
            );
        }
    }

    @Override
    public void show() {
        super.show();
        // Animations are set after super.show(), once the window is showing.
        window.setWindowAnimations(R.style.bottomAnimation);
    }

    @Override
    protected int layout() {
        return R.layout.dialog_about;
    }

    private abstract class Action {
        /**
         * 该 Action 的描述
         */
        private String desc;

        public abstract void doIt();
    }
}
