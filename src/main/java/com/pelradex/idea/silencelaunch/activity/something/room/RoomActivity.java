/*
 * Simulates a room whose curtain follows the light sensor. onCreate fetches the light sensor and
 * the two views, and the activity listens for readings once resumed. Each reading is capped at 40
 * and scaled to an opacity for the curtain view, and the switch's own opacity is then set to the
 * complement. The switch's checked state flips whether brighter light makes the curtain more or
 * less opaque.
 */
package com.pelradex.idea.silencelaunch.activity.something.room;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.something.SomethingActivity;

/**
 * 模拟房间界面操作，使用光线传感器来模拟房间窗帘开关
 */
public class RoomActivity extends SomethingActivity implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;
    private View curtain;
    private SwitchCompat antLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_something_room);

        // 初始化传感器设备
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Keeps the default light sensor; onResume registers against this same instance.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // 获取页面组件
        curtain = findViewById(R.id.room_curtain);
        antLight = findViewById(R.id.room_antLightSwitch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册传感器监听器
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 停止监听器运行
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float alpha;
        // 限制最大值为40
        if (event.values[0] > 40) {
            alpha = 40;
        } else {
            alpha = event.values[0];
        }
        // 若功能开启，则窗帘透明度与光线值正相关
        if (antLight.isChecked()) {
            alpha /= 40;
        }
        // 功能关闭时，窗帘透明度与光线值负相关
        else {
            alpha = 1 - alpha / 40;
        }
        // 透明度为0时改为0.1
        if (alpha==0) {
            alpha += 0.1;
        }
        // 设置窗帘、灯泡透明度
        curtain.setAlpha(alpha);
        // Reads the alpha back from the curtain so the switch shows the complement, e.g. a curtain
        // at 0.1 leaves the switch at 0.9.
        antLight.setAlpha(1 - curtain.getAlpha());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public String getTag() {
        return "房间";
    }
}
