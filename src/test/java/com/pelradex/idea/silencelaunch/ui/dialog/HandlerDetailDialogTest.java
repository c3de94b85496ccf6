/*
 * Tests the module detail dialog that lists a module's configs. Configs are added, renamed,
 * toggled and deleted, and each time both the shown names and the saved file are checked.
 * FreshStart.startMain starts a new main screen, so reopening the module proves the changes were
 * read back from the file. Further tests check that the adapter announces an insertion at the row
 * where it lands, and that a row which moved up after a delete edits the right config. The last
 * test checks that modules whose preconditions are not met refuse to be turned on, answering with
 * a message dialog or a toast.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.FreshStart;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.names;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.openModule;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.saved;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.text;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.toast;
import static com.pelradex.idea.silencelaunch.ui.dialog.Hand.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HandlerDetailDialogTest {

    /**
     * Fills the editor's name and taps save. A new config gets the add toast and an existing one
     * gets the save toast.
     */
    private static void saveNamed(Dialog configDialog, String name) {
        ((EditText) configDialog.findViewById(R.id.dialogConfig_configName)).setText(name);
        configDialog.findViewById(R.id.dialogConfig_saveButton).performClick();
    }

    @Test
    public void addEditToggleAndDeleteConfigsAreSavedAndSurviveARestart() throws Exception {
        MainActivity main = FreshStart.startMain().get();
        RecyclerView configs = openModule(main, "今天周五吗");
        // A fresh module lists only its default config.
        assertEquals(Arrays.asList("默认"), names(configs));
        top().findViewById(R.id.dialogHandlerDetail_add).performClick();
        saveNamed(top(), "晨间");
        assertEquals("添加成功", toast());
        assertEquals(Arrays.asList("默认", "晨间"), names(configs));

        // A new main screen reads the configs back from the file.
        main = FreshStart.startMain().get();
        configs = openModule(main, "今天周五吗");
        assertEquals(Arrays.asList("默认", "晨间"), names(configs));
        // Tapping an existing row opens its editor, so saving renames that config in place.
        configs.getChildAt(1).performClick();
        saveNamed(top(), "午间");
        assertEquals("保存成功", toast());
        assertEquals(Arrays.asList("默认", "午间"), names(configs));
        // The enable-type area toggles just that config: in the file, row 1 is now on and the
        // default stays off.
        configs.getChildAt(1).findViewById(R.id.itemHandlerConfigDetail_enableType).performClick();
        List<HandlerConfig> file = saved("IsFriday");
        assertEquals("午间", file.get(1).getConfigName());
        assertTrue(file.get(1).isEnabled());
        assertFalse(file.get(0).isEnabled());

        configs.getChildAt(0).performClick();
        // Deleting asks for confirmation, and its left button confirms.
        top().findViewById(R.id.dialogConfig_deleteButton).performClick();
        top().findViewById(R.id.dialogConfirm_left).performClick();
        assertEquals(Arrays.asList("午间"), names(configs));

        main = FreshStart.startMain().get();
        assertEquals(Arrays.asList("午间"), names(openModule(main, "今天周五吗")));
        // The file shrinks too, not just the list.
        assertEquals(1, saved("IsFriday").size());
    }

    @Test
    public void anAddedConfigIsAnnouncedAtItsOwnRow() {
        RecyclerView configs = openModule(FreshStart.startMain().get(), "今天周五吗");
        // The observer is registered before the add, so only that insertion is recorded: at
        // position 1, after the default.
        List<Integer> inserted = Hand.inserted(configs);
        top().findViewById(R.id.dialogHandlerDetail_add).performClick();
        saveNamed(top(), "晨间");
        assertEquals(Arrays.asList(1), inserted);
    }

    @Test
    public void aConfigEditedAfterADeleteShowsItsNewName() {
        RecyclerView configs = openModule(FreshStart.startMain().get(), "今天周五吗");
        Dialog detail = top();
        // The list becomes default, 甲, 乙. Deleting row 1 removes 甲 and moves 乙 up to row 1.
        for (String name : new String[]{"甲", "乙"}) {
            detail.findViewById(R.id.dialogHandlerDetail_add).performClick();
            saveNamed(top(), name);
        }
        // names also lays the list out again, so getChildAt returns the current rows.
        names(configs);
        configs.getChildAt(1).performClick();
        top().findViewById(R.id.dialogConfig_deleteButton).performClick();
        top().findViewById(R.id.dialogConfirm_left).performClick();
        names(configs);
        // The row that moved up is tapped and renamed.
        configs.getChildAt(1).performClick();
        saveNamed(top(), "丙");
        // The rename must reach 乙 at its new position, not the config that was deleted.
        assertEquals(Arrays.asList("默认", "丙"), names(configs));
    }

    @Test
    public void modulesThatCannotBeEnabledRefuseTheToggleWithTheirMessage() throws Exception {
        // commit writes synchronously, so the flag is stored before the main screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit()
                .putBoolean("devMode", true).commit();
        MainActivity main = FreshStart.startMain().get();
        RecyclerView configs = openModule(main, "每日天气");
        // The refusal comes as a message dialog, and the file still has the config off.
        configs.getChildAt(0).findViewById(R.id.itemHandlerConfigDetail_enableType).performClick();
        assertEquals("请输入AppId和AppSecret并保存后，开启此模块。", text(top(), R.id.dialogDefault_message));
        assertFalse(saved("MorningWeather").get(0).isEnabled());
        // Closes the message before the next steps.
        top().cancel();
        // With both filled in and saved, the same tap turns it on.
        configs.getChildAt(0).performClick();
        Dialog editor = top();
        RecyclerView params = Hand.laidOut(editor.findViewById(R.id.dialogConfig_recycler));
        // Rows 2 and 3 get "k2" and "k3". Once these are saved, the same toggle succeeds.
        for (int row : new int[]{2, 3}) {
            Hand.type(params, row, "k" + row);
        }
        editor.findViewById(R.id.dialogConfig_saveButton).performClick();
        configs.getChildAt(0).findViewById(R.id.itemHandlerConfigDetail_enableType).performClick();
        assertTrue(saved("MorningWeather").get(0).isEnabled());
        top().cancel();

        configs = openModule(main, "定时启动");
        // A default launch config with no package refuses with its own message.
        configs.getChildAt(0).findViewById(R.id.itemHandlerConfigDetail_enableType).performClick();
        assertEquals("请先填入正确的App包名再开启模块", text(top(), R.id.dialogDefault_message));
        assertFalse(saved("LaunchApp").get(0).isEnabled());
        top().cancel();

        configs = openModule(main, "短信过滤");
        configs.getChildAt(0).findViewById(R.id.itemHandlerConfigDetail_enableType).performClick();
        // This module refuses with a toast instead of a dialog, so there is nothing to cancel.
        assertEquals("该模块已被禁止", toast());
        assertFalse(saved("MessageFilter").get(0).isEnabled());
    }
}
