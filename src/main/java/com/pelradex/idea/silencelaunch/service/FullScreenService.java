/*
 * Detects full-screen mode by placing a 1x1 translucent overlay at the top-left corner and
 * checking where it lands. Each time the overlay is laid out, its on-screen y is read. A value of
 * 0 means nothing pushes it down, so full screen is recorded in FullScreenCheckUtil. Any other
 * value records not full screen. The overlay is added once per service instance and removed in
 * onDestroy.
 */
package com.pelradex.idea.silencelaunch.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pelradex.idea.silencelaunch.utils.FullScreenCheckUtil;

public class FullScreenService extends Service {

    private PixelView mFullScreenCheckView;

    /**
     * Inner class, so its layout callback can call the service's private setters.
     */
    private class PixelView extends View {

        public PixelView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PixelView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            checkFullScreen();
        }

        private void checkFullScreen() {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // For example, when something occupies the top edge the view lands below it at a y
            // above 0, and not full screen is recorded. With the top free it lands at 0.
            if (location[1] == 0) {
                isFullScreen();
            } else {
                notFullScreen();
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start keeps the overlay already added; onDestroy removes that one.
        if (mFullScreenCheckView != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        mFullScreenCheckView = new PixelView(this);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Not touchable, so touches pass through to whatever lies underneath and the probe never
        // blocks input.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.START | Gravity.TOP;
        params.height = 1;
        params.width = 1;
        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for such windows. Older
        // releases take TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.format = PixelFormat.TRANSLUCENT;
        windowManager.addView(mFullScreenCheckView, params);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mFullScreenCheckView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mFullScreenCheckView);
            mFullScreenCheckView = null;
        }
    }

    private void isFullScreen() {
        FullScreenCheckUtil.setIsFullScreen(true);
    }

    private void notFullScreen() {
        FullScreenCheckUtil.setIsFullScreen(false);
    }

}
