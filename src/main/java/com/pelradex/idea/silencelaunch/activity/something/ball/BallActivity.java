/*
 * Ball feature screen that inflates its own layout on top of the parent's fullscreen setup and
 * returns its label as the tag; both sensor listener callbacks have empty bodies.
 */
package com.pelradex.idea.silencelaunch.activity.something.ball;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.something.SomethingActivity;

/**
 * 弹球功能界面
 */
public class BallActivity extends SomethingActivity implements SensorEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the fullscreen flag is already on the window when the
        // content view is attached.
        setContentView(R.layout.activity_something_ball);


    }

    @Override
    public String getTag() {
        return "弹球";
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
