/*
 * Base for the feature screens: after the BaseActivity setup each one switches its window to
 * fullscreen, and every subclass must supply a tag string.
 */
package com.pelradex.idea.silencelaunch.activity.something;

import android.os.Bundle;
import android.view.WindowManager;

import com.pelradex.idea.silencelaunch.activity.base.BaseActivity;

/**
 * 各种功能页面的父类
 */
public abstract class SomethingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏展示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Each subclass here returns a fixed display label.
     */
    public abstract String getTag();
}
