package com.pelradex.idea.silencelaunch.utils;

import android.content.Context;
import android.content.Intent;

import com.pelradex.idea.silencelaunch.service.FullScreenService;

/**
 * 全屏检查工具<br/>
 * 由{@link FullScreenService}报告当前是否处于全屏状态
 */
public class FullScreenCheckUtil {

    /**
     * 最后一次报告的全屏状态
     */
    private static volatile boolean isFullScreen = false;

    /**
     * 检查服务是否已启动
     */
    private static boolean started = false;

    public static void setIsFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }

    /**
     * 当前是否处于全屏状态。第一次调用时启动{@link FullScreenService}
     *
     * @param context 上下文
     * @return 服务最后一次报告的状态，尚未报告时为false
     */
    public static synchronized boolean isFullScreen(Context context) {
        // The service adds a new overlay view on each start command, so it is started only once.
        if (!started) {
            try {
                context.startService(new Intent(context, FullScreenService.class));
                started = true;
            } catch (IllegalStateException e) {
                // From Android O a service cannot be started while the app is in the background;
                // the start is tried again on the next call.
                e.printStackTrace();
            }
        }
        return isFullScreen;
    }
}
