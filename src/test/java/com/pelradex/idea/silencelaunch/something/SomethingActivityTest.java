/*
 * Robolectric tests for two things: the room screen's curtain and lamp-switch alphas follow a
 * simulated light sensor, and two other screens open with the fullscreen window flag. Light
 * readings go through the shadow SensorManager to whatever listeners are registered at that
 * moment. Each test calls FreshStart.reset first so no state carries over. The lamp switch's alpha
 * is always asserted to be 1 minus the curtain's.
 */
package com.pelradex.idea.silencelaunch.something;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.something.ball.BallActivity;
import com.pelradex.idea.silencelaunch.activity.something.gamepad.GamePadActivity;
import com.pelradex.idea.silencelaunch.activity.something.room.RoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SomethingActivityTest {

    /**
     * One fake light sensor shared by shine and the room tests. Events are built for this sensor,
     * and the room tests register it with addSensor before building RoomActivity.
     */
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

    /**
     * Builds a one-value event with the lux reading in values[0] and hands it straight to every
     * listener on the shadow manager; with no listener registered it has no effect.
     */
    private void shine(float lux) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{lux}).build());
    }

    /**
     * The 0.001 tolerance absorbs float rounding. For example, a curtain of 0.25 requires a switch
     * alpha of 0.75.
     */
    private static void assertAlphas(Activity room, float curtain) {
        assertEquals(curtain, room.findViewById(R.id.room_curtain).getAlpha(), 0.001f);
        assertEquals(1 - curtain, room.findViewById(R.id.room_antLightSwitch).getAlpha(), 0.001f);
    }

    @Test
    public void roomCurtainFollowsTheLightAndTheLampIsItsOpposite() {
        FreshStart.reset();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class).setup().get();
        View lamp = room.findViewById(R.id.room_antLightSwitch);
        // Turns the lamp on first, so the readings below are taken with the switch on.
        lamp.performClick();
        assertTrue(((android.widget.Checkable) lamp).isChecked());
        // With the switch on, 10 lux gives a curtain of 0.25 and 100 lux gives 1.
        shine(10);
        assertAlphas(room, 0.25f);
        shine(100);
        assertAlphas(room, 1f);
        lamp.performClick();
        // With the switch off, the same 10 lux gives 0.75, the complement of the 0.25 seen with it
        // on.
        shine(10);
        assertAlphas(room, 0.75f);
    }

    @Test
    public void roomCurtainNeverVanishes() {
        FreshStart.reset();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class).setup().get();
        // Bright past the cap with the switch off (or dark with it on) is a curtain at 0: it stays
        // faintly there.
        shine(400);
        // The lamp switch is then at 0.9.
        assertAlphas(room, 0.1f);
    }

    @Test
    public void ballAndGamePadOpenFullScreen() {
        FreshStart.reset();
        // Each screen is built through its whole lifecycle, and the test checks the fullscreen bit
        // in its window attributes.
        for (Class<? extends Activity> screen : new Class[]{BallActivity.class, GamePadActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        }
    }
}
