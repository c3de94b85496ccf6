/*
 * Checks that the accessibility service tracks its connection and logs each window's package. The
 * test binds the service, calls `onServiceConnected` by hand, and expects the static `isOpen` to
 * be true. It feeds one window-state-changed event and reads the newest entry under the log tag.
 * After unbinding, `isOpen` must be false again.
 */
package com.pelradex.idea.silencelaunch.service;

import android.view.accessibility.AccessibilityEvent;

import com.pelradex.idea.silencelaunch.FreshStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {

    @Test
    public void openWhileConnectedAndLogsEachWindowsPackage() {
        // Resets app state before the service is built, so each test starts from the same state.
        FreshStart.reset();
        ServiceController<AccessibilityService> controller =
                Robolectric.buildService(AccessibilityService.class).create().bind();
        // The system connects the bound service.
        controller.get().onServiceConnected();
        assertTrue(AccessibilityService.isOpen());

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        controller.get().onAccessibilityEvent(event);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("silencelaunch");
        // Only the newest entry under the tag is checked, since others may have been logged before
        // it.
        assertEquals("com.example.game", logs.get(logs.size() - 1).msg);

        // Unbinding alone, without destroying the service, is enough to clear `isOpen`.
        controller.unbind();
        assertFalse(AccessibilityService.isOpen());
    }
}
