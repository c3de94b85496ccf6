/*
 * Switches the device torch through the camera service and can blink it a set number of times on a
 * background thread. init reads whether the device reports a flash feature and fetches the
 * CameraManager from the current context. Every light call does nothing when there is no flash.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;

import com.pelradex.idea.silencelaunch.manager.Manager;
import com.pelradex.idea.silencelaunch.manager.Managers;

/**
 * 手电筒管理器
 */
public class FlashLightManager implements Manager {

    private CameraManager cameraManager;
    private boolean hasFlashLight;
    private boolean isFlash = false;

    @Override
    public void init() {
        ContextManager contextManager = Managers.getInstance().getManager(ContextManager.class);
        hasFlashLight = contextManager.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        cameraManager = (CameraManager) contextManager.getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * 打开闪光灯
     */
    public void lightOn() {
        if (hasFlashLight) {
            try {
                cameraManager.setTorchMode("0", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭闪光灯
     */
    public void lightOff() {
        if (hasFlashLight) {
            try {
                cameraManager.setTorchMode("0", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 闪光时先亮后灭
     *
     * @param times 闪光次数
     */
    public void flashLightOn(int times) {
        synchronized (this) {
            // isFlash is set under the lock, so a second call made while a blink run is going is
            // dropped rather than queued.
            if (hasFlashLight && !isFlash) {
                isFlash = true;
                new Thread(() -> {
                    try {
                        // Each cycle lasts 500 ms: 300 on, then 200 off. For example, times 3
                        // takes about 1.5 s and ends with the light off. A times value of zero or
                        // less skips the loop and only clears the flag.
                        for (int i = 0; i < times; i++) {
                            lightOn();
                            Thread.sleep(300);
                            lightOff();
                            Thread.sleep(200);
                        }
                        isFlash = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }
}
