/*
 * Lists the stored tips in a scrolling list and appends new ones live. onCreate takes the tips
 * list from AllTipsCacheManager and builds TipsViewManager, which wires the adapter, a
 * bottom-anchored layout and a MessageHandler for NEW_TIPS messages. The adapter reads straight
 * from tipsList, so every change to that list must be followed by an adapter notification. The
 * menu's clear item empties both the manager and this list after confirmation. onDestroy calls
 * finish on the handler.
 */
package com.pelradex.idea.silencelaunch.activity.tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.base.BaseActivity;
import com.pelradex.idea.silencelaunch.manager.impl.AllTipsCacheManager;
import com.pelradex.idea.silencelaunch.manager.impl.inner.Message;
import com.pelradex.idea.silencelaunch.manager.impl.inner.MessageHandler;
import com.pelradex.idea.silencelaunch.ui.dialog.tool.ConfirmDialog;

import java.util.ArrayList;

/**
 * 提示消息功能界面
 */
public class TipsOverviewActivity extends BaseActivity {

    private AllTipsCacheManager allTipsCacheManager;

    /**
     * The adapter's only data source; it is filled from the manager in onCreate and then changed
     * by clear and by incoming tips.
     */
    private ArrayList<AllTipsCacheManager.Tips> tipsList;
    private TipsViewManager tipsViewManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_overview);

        allTipsCacheManager = managers.getManager(AllTipsCacheManager.class);
        tipsList = allTipsCacheManager.getTipsList();
        // Must come after tipsList is set, because the constructor reads its size to choose the
        // first visible row.
        tipsViewManager = new TipsViewManager(R.id.TipsOverview_recycler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tips_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tipsOverview_clear) {
            // The dialog's buttons only call back, so each one must cancel the dialog itself.
            new ConfirmDialog(this, "是否清空所有的提示记录") {

                @Override
                public void positive() {
                    // Clears the manager's store and then this screen's list, so the cleared
                    // records do not come back as rows here.
                    allTipsCacheManager.clear();
                    tipsList.clear();
                    // A full refresh is used because every row has just been removed at once.
                    tipsViewManager.notifyDataChanged();
                    cancel();
                }

                @Override
                public void negative() {
                    cancel();
                }
            }.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tipsViewManager.finish();
    }

    /**
     * Owns the list view wiring and the message listener, so the activity only needs
     * notifyDataChanged after bulk edits and finish on destroy.
     */
    private class TipsViewManager {

        private final TipsAdapter tipsAdapter;
        private final MessageHandler messageHandler;

        private TipsViewManager(int recyclerId) {
            RecyclerView tipsRecycler = findViewById(recyclerId);
            tipsAdapter = new TipsAdapter();
            tipsRecycler.setAdapter(tipsAdapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TipsOverviewActivity.this);
            // Stacking from the end plus scrolling to the last index opens the list on the newest
            // tip, e.g. with 12 tips it starts at index 11.
            linearLayoutManager.setStackFromEnd(true);
            linearLayoutManager.scrollToPositionWithOffset(tipsList.size() - 1, Integer.MIN_VALUE);
            tipsRecycler.setLayoutManager(linearLayoutManager);
            // 监听通知
            messageHandler = new MessageHandler() {
                @Override
                public void handlerMessage(Message msg) {
                    // Only NEW_TIPS messages are handled; the cast relies on such messages
                    // carrying a Tips object in obj.
                    if (msg.what == Message.What.NEW_TIPS) {
                        AllTipsCacheManager.Tips tips = (AllTipsCacheManager.Tips) msg.obj;
                        // The adapter reads tipsList on the UI thread, so the add, notify and
                        // scroll are posted there together.
                        runOnUiThread(() -> {
                            tipsList.add(tips);
                            tipsAdapter.notifyItemInserted(tipsList.size() - 1);
                            // The index is computed after the add, so it points at the row that
                            // was just inserted.
                            tipsRecycler.smoothScrollToPosition(tipsList.size() - 1);
                        });
                    }
                }
            };
        }

        private void notifyDataChanged() {
            tipsAdapter.notifyDataSetChanged();
        }

        /**
         * Called from onDestroy; the handler is reachable only through this field, so this is the
         * one place its finish runs.
         */
        private void finish() {
            messageHandler.finish();
        }

        /**
         * Renders tipsList directly, so the item count and bound rows always reflect the list as
         * it is at that moment.
         */
        private class TipsAdapter extends RecyclerView.Adapter<TipsAdapter.ViewHolder> {

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tipsoverview_tips, parent, false);
                return new ViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                AllTipsCacheManager.Tips tips = tipsList.get(position);
                // Date and time get a trailing space so they read apart from the next field in the
                // row.
                holder.dateView.setText(tips.getDate() + " ");
                holder.timeView.setText(tips.getTime() + " ");
                holder.fromView.setText(tips.getFrom());
                holder.tipsView.setText(tips.getTips());
            }

            @Override
            public int getItemCount() {
                return tipsList.size();
            }

            /**
             * Looks up the four text views once per inflated row, so rebinding only sets text.
             */
            private class ViewHolder extends RecyclerView.ViewHolder {
                private final TextView dateView;
                private final TextView timeView;
                private final TextView fromView;
                private final TextView tipsView;

                public ViewHolder(@NonNull View itemView) {
                    super(itemView);
                    dateView = itemView.findViewById(R.id.itemTipsOverview_date);
                    timeView = itemView.findViewById(R.id.itemTipsOverview_time);
                    fromView = itemView.findViewById(R.id.itemTipsOverview_from);
                    tipsView = itemView.findViewById(R.id.itemTipsOverview_tips);
                }
            }

        }
    }
}
