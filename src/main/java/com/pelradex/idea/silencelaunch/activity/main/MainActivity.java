/*
 * Home screen that lists broadcast handlers in a staggered grid and can launch another app on
 * request. It needs both the notification-listener and overlay permissions; without them, onCreate
 * and onResume redirect to LoadActivity and finish. With them, onCreate builds the
 * HandlerViewManager, wires pull-to-refresh to redraw the list and offer to import a handler
 * shared through the clipboard, starts BroadcastService and updates the count widget. launchApp
 * puts a package name into the intent, and once the window gains focus that package's launch
 * activity is started and this screen finishes.
 */
package com.pelradex.idea.silencelaunch.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.base.BaseActivity;
import com.pelradex.idea.silencelaunch.activity.load.LoadActivity;
import com.pelradex.idea.silencelaunch.activity.setting.SettingActivity;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.HandlerConfigManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.service.BroadcastService;
import com.pelradex.idea.silencelaunch.ui.dialog.HandlerDetailDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.MessageDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.tool.ConfirmDialog;
import com.pelradex.idea.silencelaunch.ui.widget.HandlerCountWidget;
import com.pelradex.idea.silencelaunch.utils.ClipBoardUtil;
import com.pelradex.idea.silencelaunch.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Fetched from the shared managers in onCreate. The adapter snapshot is taken from its handler
     * set, and clipboard imports are added to it.
     */
    BroadcastHandlerManager bcHandlerManager;
    private HandlerConfigManager handlerConfigManager;
    /**
     * Created only when both permissions are granted, so it stays null on the redirect path.
     */
    HandlerViewManager handlerViewManager;
    private SwipeRefreshLayout refreshLayout;
    private SettingManager settingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        bcHandlerManager = managers.getManager(BroadcastHandlerManager.class);
        handlerConfigManager = managers.getManager(HandlerConfigManager.class);
        settingManager = managers.getManager(SettingManager.class);

        // Everything below depends on both permissions. onResume repeats the same check, so
        // revoking either one later also redirects.
        if (PermissionUtil.checkPermissionNotification(this) && PermissionUtil.checkPermissionWindow(this)) {
            handlerViewManager = new HandlerViewManager(R.id.main_recycler);

            refreshLayout = findViewById(R.id.main_swipe);
            // A pull-to-refresh also checks the clipboard for a shared handler string. Only a
            // non-null result from loadShareString leads to a prompt.
            refreshLayout.setOnRefreshListener(() -> {
                handlerViewManager.refresh();
                String paste = ClipBoardUtil.paste(this);
                if (paste != null) {
                    BroadcastHandler handler = BroadcastHandler.loadShareString(paste);
                    if (handler != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("检测到有分享的配置，是否加载？\n\n")
                                .append("所属模块: ").append(handler.getHandlerName())
                                .append("\n配置名称: ").append(handler.getConfig().getConfigName());
                        // A shared config older than the handler's default adds a warning line.
                        // For example, shared version 1 against default version 2 adds it; equal
                        // versions do not.
                        if (handler.getConfig().getVersion() < handler.getDefaultConfig().getVersion()) {
                            sb.append("\n\n!请注意，当前加载的配置版本较低!");
                        }
                        new ConfirmDialog(this, sb.toString()) {
                            @Override
                            public void positive() {
                                // The handler goes into the manager, then the list is redrawn and
                                // a completion message is shown before the confirm dialog closes.
                                bcHandlerManager.addHandler(handler);
                                handlerViewManager.refresh();
                                new MessageDialog(getContext()).setMessageAndShow("配置加载完成");
                                cancel();
                            }

                            @Override
                            public void negative() {
                                cancel();
                            }
                        }.show();
                    }
                }
                // Stops the spinner on every path, whether or not a shared config was found. The
                // confirm dialog is answered later, independently of this listener.
                refreshLayout.setRefreshing(false);
            });

            // Started on each onCreate that passes the permission check.
            startService(new Intent(this, BroadcastService.class));

            HandlerCountWidget.update(this);
        } else {
            // Missing permissions send the user to the gate screen, and this activity finishes so
            // back does not return to it.
            startActivity(new Intent(MainActivity.this, LoadActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (PermissionUtil.checkPermissionNotification(this) && PermissionUtil.checkPermissionWindow(this)) {
            Configuration configuration = getResources().getConfiguration();
            // Sets one column per 180dp of screen width, recomputed on every resume so a size
            // change applies. For example, 411dp gives 2 columns and 731dp gives 4.
            handlerViewManager.setSpanCount(configuration.screenWidthDp / 180);

            // Offers to re-enable reminders whenever the saved setting is disabled. Confirming
            // sets the flag, saves the setting and shows a toast.
            if (!settingManager.getSetting().isEnabled()) {
                new ConfirmDialog(this, "悄悄的提醒已被关闭，是否开启？") {
                    @Override
                    public void positive() {
                        settingManager.getSetting().setEnabled(true);
                        settingManager.saveSetting();
                        managers.getManager(ToastManager.class).showToast("已启用提醒");
                        cancel();
                    }

                    @Override
                    public void negative() {
                        cancel();
                    }
                }.show();
            }

            if (handlerViewManager != null) {
                handlerViewManager.refresh();
            }
        } else {
            startActivity(new Intent(MainActivity.this, LoadActivity.class));
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Handled on gaining focus, so the launch happens after this screen is shown. The pkg
        // extra comes from launchApp through getIntent, which onNewIntent keeps up to date.
        if (hasFocus) {
            Intent intent = getIntent();
            String pkg = intent.getStringExtra("pkg");
            if (pkg != null && pkg.length() > 0) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                // The package may have been uninstalled or have no launcher activity
                if (launchIntent != null) {
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
                finish();
                // Clearing the extra keeps a later focus gain from launching the same package
                // again.
                intent.putExtra("pkg", "");
                MainActivity.this.finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Refreshes the home-screen widget each time this screen leaves view, so the count
        // reflects changes made here.
        HandlerCountWidget.update(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the settings item is handled here; every item still goes to the superclass.
        if (id == R.id.main_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so onWindowFocusChanged reads the pkg extra of the newest
        // request rather than the one that first created the activity.
        setIntent(intent);
    }

    public static void toMain(Context context) {
        context.startActivity(toMainIntent(context));
    }

    /**
     * Starts MainActivity carrying the package name. The actual launch happens in
     * onWindowFocusChanged.
     */
    public static void launchApp(Context context, String pkg) {
        Intent intent = toMainIntent(context);
        intent.putExtra("pkg", pkg);
        context.startActivity(intent);
    }

    /**
     * NEW_TASK lets a non-activity context start this activity. ACTION_MAIN matches the action set
     * on launched apps.
     */
    public static Intent toMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Owns the RecyclerView, its adapter and its layout manager. load runs only if the view id
     * resolves, and refresh and setSpanCount use the objects that load creates.
     */
    class HandlerViewManager {

        private final RecyclerView recyclerView;
        private HandlerAdapter adapter;
        private StaggeredGridLayoutManager layoutManager;

        private HandlerViewManager(int id) {
            recyclerView = findViewById(id);
            if (recyclerView != null)
                load();
        }

        private void load() {
            // The adapter receives a new list copied from the handler set at this moment. Its
            // order is whatever the set's iteration yields.
            adapter = new HandlerAdapter(new ArrayList<>(bcHandlerManager.getHandlerSet()));
            // Starts with two columns; onResume then sets the count from the screen width.
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
        }

        public void refresh() {
            // Rebinds every row from the adapter's existing list.
            adapter.notifyDataSetChanged();
        }

        public void setSpanCount(int spanCount) {
            layoutManager.setSpanCount(spanCount);
        }

        class HandlerAdapter extends RecyclerView.Adapter<HandlerAdapter.HandlerViewHolder> {

            private final List<BroadcastHandler> handlerList;

            public HandlerAdapter(List<BroadcastHandler> handlerList) {
                this.handlerList = handlerList;
            }

            @Override
            public HandlerAdapter.HandlerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_bchandler, parent, false);
                return new HandlerViewHolder(view);
            }

            @Override
            public void onBindViewHolder(HandlerAdapter.HandlerViewHolder holder, int position) {
                // A handler counts as enabled if any of its configs is enabled. It shows the
                // new-version tip if any config's version is below the default config's version.
                // An empty config list leaves both flags false.
                BroadcastHandler handler = handlerList.get(position);
                boolean hasNewVersion = false;
                boolean enable = false;
                List<HandlerConfig> configList = handlerConfigManager.getConfig(handler);
                if (configList.size() != 0) {
                    for (HandlerConfig config : configList) {
                        if (config.isEnabled()) {
                            enable = true;
                        }
                        if (!hasNewVersion) {
                            if (config.getVersion() < handler.getDefaultConfig().getVersion()) {
                                hasNewVersion = true;
                            }
                        }
                    }
                }

                int icon = handler.getHandlerIcon();
                // An icon value of 0 means none, and a recycled row's image is cleared.
                if (icon != 0) {
                    holder.iconView.setImageResource(icon);
                } else {
                    holder.iconView.setImageDrawable(null);
                }

                String[] tags = handler.tags();
                // Old tag views are removed first because a recycled row may still hold another
                // handler's tags.
                holder.tagListView.removeAllViews();
                if (tags != null && tags.length > 0) {
                    for (String tag : tags) {
                        View itemView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_bchandler_tag, null);
                        TextView tagView = itemView.findViewById(R.id.itemBcHandler_tagList_tag);
                        tagView.setText(tag);
                        holder.tagListView.addView(itemView);
                    }
                }

                holder.itemView.setOnClickListener(v -> {
                    HandlerDetailDialog dialog = new HandlerDetailDialog(MainActivity.this, handler);
                    // Rebinds only this row when the detail dialog closes, so edits made there
                    // show up. The position used is the one captured at bind time.
                    dialog.setOnDismissListener(dialogInterface -> notifyItemChanged(position));
                    dialog.show();
                });

                if (enable) {
                    holder.iconView.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.main_accent_color));
                    holder.descView.setTextColor(Color.WHITE);
                    holder.itemContent.setBackgroundResource(R.drawable.bg_main_handler);
                } else {
                    holder.iconView.setColorFilter(Color.GRAY);
                    holder.descView.setTextColor(Color.GRAY);
                    holder.itemContent.setBackgroundResource(R.drawable.bg_main_handler_not);
                }
                // Applied after the enabled/disabled background, so an inaccessible handler gets
                // this background while its icon and text colours still follow the enabled state.
                if(!handler.accessible()) {
                    holder.itemContent.setBackgroundResource(R.drawable.bg_main_handler_dev);
                }
                if (hasNewVersion) {
                    holder.newVersionTipView.setVisibility(View.VISIBLE);
                } else {
                    holder.newVersionTipView.setVisibility(View.GONE);
                }
                holder.nameView.setText(handler.getHandlerName());
                // Descriptions longer than 25 characters are cut to the first 25 followed by six
                // dots. For example, a 30-character description shows 25 characters and then
                // "......".
                if (handler.getHandlerDesc().length() > 25) {
                    holder.descView.setText(handler.getHandlerDesc().substring(0, 25) + "......");
                } else {
                    holder.descView.setText(handler.getHandlerDesc());
                }
            }

            @Override
            public int getItemCount() {
                return handlerList.size();
            }

            /**
             * Looks up the row's child views once per inflated view so binding does not repeat the
             * lookups.
             */
            class HandlerViewHolder extends RecyclerView.ViewHolder {

                private final ImageView iconView;
                private final View itemContent;
                private final TextView nameView;
                private final TextView descView;
                private final View newVersionTipView;
                private final LinearLayout tagListView;

                public HandlerViewHolder(View itemView) {
                    super(itemView);

                    iconView = itemView.findViewById(R.id.itemMainBcHandler_icon);
                    itemContent = itemView.findViewById(R.id.itemMainBcHandler_item);
                    nameView = itemView.findViewById(R.id.itemMainBcHandler_name);
                    descView = itemView.findViewById(R.id.itemMainBcHandler_desc);
                    newVersionTipView = itemView.findViewById(R.id.itemMainBcHandler_newVersionTip);
                    tagListView = itemView.findViewById(R.id.itemMainBcHandler_tagList);
                }
            }
        }
    }
}
