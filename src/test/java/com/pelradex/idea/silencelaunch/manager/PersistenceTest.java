/*
 * Tests that settings and handler configs are read back after FreshStart.startMain runs again. The
 * first test works through the UI: it toggles an IsFriday config from the module dialog and two
 * switches in SettingActivity, and checks the "setting" SharedPreferences. After the restart it
 * checks the turn-on prompt, the card colour and the checkboxes. The other two tests save one
 * config straight through HandlerConfigManager.saveConfig, first an edited one and then a new one,
 * and check the state after a restart.
 */
package com.pelradex.idea.silencelaunch.manager;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.activity.setting.SettingActivity;
import com.pelradex.idea.silencelaunch.manager.impl.HandlerConfigManager;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.broadcast.IsFriday;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.card;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.names;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.openModule;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.text;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Test
    public void settingsAndConfigsAreReadBackOnTheNextStart() {
        MainActivity main = FreshStart.startMain().get();
        // The first child of the module's list is the default config, as the names in the last
        // test show. Clicking its enableType view switches it on, and top().cancel() closes the
        // dialog before the settings screen is built.
        openModule(main, "今天周五吗").getChildAt(0)
                .findViewById(R.id.itemHandlerConfigDetail_enableType).performClick();
        top().cancel();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each click flips one stored flag. The defaults passed to getBoolean below are the
        // opposite of the expected values, so a key that was never written fails the asserts.
        setting.findViewById(R.id.setting_toastMixArea).performClick();
        setting.findViewById(R.id.setting_enable).performClick();
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
        assertTrue(saved.getBoolean("toastMix", false));
        assertFalse(saved.getBoolean("enabled", true));

        main = FreshStart.startMain().get();
        // Reminders read back as off: the main screen asks to turn them on again.
        assertEquals("悄悄的提醒已被关闭，是否开启？", text(top(), R.id.dialogConfirm_message));
        // The enabled config read back from its file: the card has the enabled look.
        assertEquals(0xffffffff, ((TextView) card(main, "今天周五吗")
                .findViewById(R.id.itemMainBcHandler_desc)).getCurrentTextColor());
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CheckBox) setting.findViewById(R.id.setting_toastMix_checkBox)).isChecked());
        assertFalse(((CheckBox) setting.findViewById(R.id.setting_enable_checkBox)).isChecked());
    }

    @Test
    public void aConfigSavedAloneIsReadBackOnTheNextStart() {
        FreshStart.startMain();
        // The first stored IsFriday config is changed in place. The test compares with equals
        // after the restart, so the name and the once flag must both be stored and read back.
        HandlerConfig config = fridayConfigs().get(0);
        config.setConfigName("周五了");
        config.getEnableType().setOnce(true);
        Managers.getInstance().getManager(HandlerConfigManager.class).saveConfig(config);
        FreshStart.startMain();
        assertEquals(Arrays.asList(config), fridayConfigs());
    }

    @Test
    public void aNewConfigSavedAloneIsAddedToItsModule() {
        FreshStart.startMain();
        // A default config given a new tag has no stored match, so saving it must add it after the
        // default rather than replace it.
        HandlerConfig config = new IsFriday().getDefaultConfig();
        config.setConfigTag("晨间");
        config.setConfigName("晨间");
        Managers.getInstance().getManager(HandlerConfigManager.class).saveConfig(config);
        MainActivity main = FreshStart.startMain().get();
        assertEquals(Arrays.asList("默认", "晨间"), names(openModule(main, "今天周五吗")));
    }

    private static List<HandlerConfig> fridayConfigs() {
        // Configs are grouped in the hashtable by the module's tag string.
        return Managers.getInstance().getManager(HandlerConfigManager.class).getConfigHashtable().get("IsFriday");
    }
}
