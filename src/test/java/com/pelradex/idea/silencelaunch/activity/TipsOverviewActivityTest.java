/*
 * Robolectric tests of the tips history screen. A Device helper registers low-power tip templates,
 * starts the service and pushes battery levels that fire tips. The tests then read the activity's
 * RecyclerView back row by row. The first test checks three things: a tip that already exists is
 * listed on open, a tip fired while the screen is open is appended, and the clear menu plus its
 * confirm empties both the list and the tips.slic cache file. The second test checks that two tips
 * from one battery change land as two inserted rows.
 */
package com.pelradex.idea.silencelaunch.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.tips.TipsOverviewActivity;
import com.pelradex.idea.silencelaunch.service.Device;
import com.pelradex.idea.silencelaunch.ui.dialog.Hand;
import com.pelradex.idea.silencelaunch.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TipsOverviewActivityTest {

    @Test
    public void listsShownTipsAddsNewOnesAndClearsAfterConfirm() {
        // Registering the template and starting the service both come before the battery change,
        // so the tip for level 15 already exists when the activity is built.
        Device device = new Device().start();
        Device.addLowPower("电量 ${power}", config -> { });
        device.startService();
        Device.battery(15);

        TipsOverviewActivity tips = Robolectric.buildActivity(TipsOverviewActivity.class).setup().get();
        RecyclerView list = tips.findViewById(R.id.TipsOverview_recycler);
        // The ${power} placeholder reads 15. The date column is trimmed and compared with
        // TimeUtil.getDate("/"), so the row must carry today's date.
        assertEquals(Collections.singletonList(TimeUtil.getDate("/") + " | 低电量提醒 : 默认 | 电量 15"), rows(list));
        // A tip shown while the history is open comes in last.
        Device.battery(14);
        assertEquals(Arrays.asList("电量 15", "电量 14"), texts(rows(list)));

        // Clearing asks first: only pressing the confirm dialog's left button empties the adapter
        // and removes the cache file.
        shadowOf(tips).clickMenuItem(R.id.tipsOverview_clear);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirm_left).performClick();
        assertEquals(Collections.emptyList(), rows(list));
        assertFalse(new File(tips.getCacheDir(), "tips.slic").exists());
    }

    @Test
    public void twoTipsOfOneBroadcastComeInAtTheirOwnRows() {
        Device device = new Device().start();
        Device.addLowPower("甲 ${power}", config -> { });
        Device.addLowPower("乙 ${power}", config -> { });
        device.startService();
        TipsOverviewActivity tips = Robolectric.buildActivity(TipsOverviewActivity.class).setup().get();
        RecyclerView list = tips.findViewById(R.id.TipsOverview_recycler);
        // The assertion on this list expects positions 0 and 1 after the battery change, one per
        // template, rather than a single insert.
        List<Integer> inserted = Hand.inserted(list);
        Device.battery(15);
        assertEquals(Arrays.asList(0, 1), inserted);
        assertEquals(Arrays.asList("甲 15", "乙 15"), texts(rows(list)));
    }

    /** Each row as the user reads it: date, source and tip. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        // The cast lets createViewHolder and bindViewHolder take plain ViewHolders. Each position
        // gets a fresh holder bound here, so every item is read whether or not the RecyclerView
        // has laid it out.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            rows.add(text(row, R.id.itemTipsOverview_date).trim() + " | " + text(row, R.id.itemTipsOverview_from)
                    + " | " + text(row, R.id.itemTipsOverview_tips));
        }
        return rows;
    }

    private static List<String> texts(List<String> rows) {
        List<String> texts = new ArrayList<>();
        for (String row : rows) {
            // Keeps what follows the last " | ", which is the tip text. The +3 skips the
            // separator, so "d | s | 电量 15" gives "电量 15".
            texts.add(row.substring(row.lastIndexOf(" | ") + 3));
        }
        return texts;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
