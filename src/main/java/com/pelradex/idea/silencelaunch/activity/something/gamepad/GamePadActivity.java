/*
 * Gamepad feature screen that only supplies its label; everything else comes from the fullscreen
 * parent.
 */
package com.pelradex.idea.silencelaunch.activity.something.gamepad;

import com.pelradex.idea.silencelaunch.activity.something.SomethingActivity;

/**
 * 模拟手柄功能界面
 */
public class GamePadActivity extends SomethingActivity {

    @Override
    public String getTag() {
        return "模拟手柄";
    }
}
