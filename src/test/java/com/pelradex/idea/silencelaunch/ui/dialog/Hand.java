package com.pelradex.idea.silencelaunch.ui.dialog;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.tools.FileTool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user's hand and eyes do on the app's screens: lay a list out as the screen would, find a
 * card or row, read the dialog on top, the last toast and the saved config files.
 */
public final class Hand {

    private Hand() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog top() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static String toast() {
        idle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    /**
     * Lays the list out on a tall screen, so every item has its view, lets its item animations
     * end, and returns it.
     */
    public static RecyclerView laidOut(RecyclerView list) {
        for (int i = 0; i < 2; i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return list;
    }

    /**
     * Taps the editor's param row, types the text into its input dialog and saves it.
     */
    public static void type(RecyclerView params, int row, String text) {
        params.getChildAt(row).findViewById(R.id.itemConfigParam_param).performClick();
        Dialog input = top();
        ((EditText) input.findViewById(R.id.dialogParamInput_message)).setText(text);
        input.findViewById(R.id.dialogParamInput_save).performClick();
    }

    /**
     * The main screen's card of the module with that name.
     */
    public static View card(MainActivity main, String name) {
        RecyclerView cards = laidOut(main.findViewById(R.id.main_recycler));
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (name.equals(((TextView) card.findViewById(R.id.itemMainBcHandler_name)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + name);
    }

    /**
     * Taps the module's card and returns its detail dialog's list of configs.
     */
    public static RecyclerView openModule(MainActivity main, String name) {
        card(main, name).performClick();
        return laidOut(top().findViewById(R.id.dialogHandlerDetail_configList));
    }

    public static List<String> names(RecyclerView configs) {
        List<String> names = new ArrayList<>();
        laidOut(configs);
        for (int i = 0; i < configs.getChildCount(); i++) {
            names.add(((TextView) configs.getChildAt(i).findViewById(R.id.itemHandlerConfigDetail_name)).getText().toString());
        }
        return names;
    }

    /**
     * The rows the list's adapter announces as inserted, from now on, as the list hears them.
     */
    public static List<Integer> inserted(RecyclerView list) {
        List<Integer> rows = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                rows.add(start);
            }
        });
        return rows;
    }

    /**
     * The configs saved in the module's file, read as the app reads them.
     */
    public static List<HandlerConfig> saved(String tag) {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "config/" + tag + ".slif");
        List<HandlerConfig> configs = new ArrayList<>();
        for (String s : JSON.parseArray(new FileTool().getStringFromFile(file), String.class)) {
            HandlerConfig config = new HandlerConfig();
            config.loadSavedString(s);
            configs.add(config);
        }
        return configs;
    }
}
