/*
 * Holds state shared across broadcast dispatches: the latest receiver context, whether the screen
 * is on, and the last time each action was handled. BroadcastHandlerManager calls beforeReceive
 * before handlers run and afterReceive after they all finish.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.content.Context;
import android.content.Intent;

import com.pelradex.idea.silencelaunch.manager.Manager;

import java.util.HashMap;

/**
 * 管理广播传入后的操作
 */
public class BroadcastProcessManager implements Manager {

    // 广播时间
    private final HashMap<String, Long> time = new HashMap<>();

    // 当前上下文
    private Context timelyContext;

    // 当前屏幕状态
    private boolean isScreenOn = true;

    /**
     * 获取时时上下文
     *
     * @return 时时上下文
     */
    public Context getTimelyContext() {
        return timelyContext;
    }

    /**
     * 广播处理前的操作
     *
     * @param context 时时上下文
     */
    public void beforeReceive(Context context, Intent intent) {
        timelyContext = context;

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // The screen counts as on only after the user-present action, not on screen on. Any
            // other action leaves the flag unchanged.
            isScreenOn = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            isScreenOn = false;
        }
    }

    /**
     * 广播处理后的操作
     */
    public void afterReceive(Intent intent) {
        // 添加上次时间记录
        time.put(intent.getAction(), System.currentTimeMillis());
    }

    /**
     * 判断广播是否可用<br />
     * 传入的时间将与上一次广播的时间进行比较，当传入的时间大于或等于<code>interval</code>时，返回true。
     *
     * @param action   广播
     * @param interval 最小响应时间
     * @return 当前广播是否可用
     */
    public boolean interval(String action, long interval) {
        Long lastTime = time.get(action);
        // Example: last handled at 10000 ms with an interval of 5000. At now 14000, 10000 is
        // greater than 9000, so the result is false. At 15000, 10000 is at most 10000, so the
        // result is true. An action never handled returns true.
        return lastTime == null || lastTime.compareTo(System.currentTimeMillis() - interval) <= 0;
    }

    public boolean isScreenOn() {
        return isScreenOn;
    }

    @Override
    public void init() {
    }
}
