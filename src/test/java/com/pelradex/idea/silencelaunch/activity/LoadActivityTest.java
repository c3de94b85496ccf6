/*
 * Checks the first launch without either permission: the launcher activity finishes and hands on
 * to LoadActivity, whose two permission boxes show unchecked, and whose start button opens no
 * further screen.
 */
package com.pelradex.idea.silencelaunch.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.load.LoadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    @Test
    public void launcherWithoutPermissionsShowsTheGate() throws Exception {
        // reset sets the overlay grant false and empties the notification-listener setting, so
        // neither permission is held.
        FreshStart.reset();
        // The launcher activity comes from the manifest, so the test follows whatever the app
        // declares as its entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertTrue(main.isFinishing());
        // Robolectric records started activities instead of running them; the next one is read
        // from the shadow.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), next.getComponent().getClassName());

        LoadActivity gate = Robolectric.buildActivity(LoadActivity.class, next).setup().get();
        assertFalse(((CheckBox) gate.findViewById(R.id.load_permission_notificationCheck)).isChecked());
        assertFalse(((CheckBox) gate.findViewById(R.id.load_permission_windowCheck)).isChecked());
        // Clears recorded starts so the check below sees only what the start click launches.
        shadowOf(gate).clearNextStartedActivities();
        gate.findViewById(R.id.load_start).performClick();
        // Without the permissions the click must not move on to any screen.
        assertEquals(null, shadowOf(gate).getNextStartedActivity());
    }
}
