package com.pelradex.idea.silencelaunch.service.tile;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.module.broadcast.TimeToEvent;
import com.pelradex.idea.silencelaunch.ui.dialog.config.ConfigDialog;

import java.lang.reflect.Method;

/**
 * 快速将特定时间转换为事件的磁贴
 *
 */
public class EventComingTile extends TileService {

    private Managers managers;

    @Override
    public void onCreate() {
        managers = Managers.getInstance();
        // The dialog and the managers it saves through need a context: the tile is one until
        // destroyed.
        managers.getManager(ContextManager.class).setContext(this);
    }

    @Override
    public void onTileAdded() {
        updateTile();
    }

    /**
     * A tap collapses the panel and opens the countdown's config dialog.
     */
    @Override
    public void onClick() {
        // collapsePanels is not a public StatusBarManager method, so it is called by reflection;
        // any failure is only logged and the tile is still refreshed and the dialog opened.
        Object statusBarService = getSystemService("statusbar");
        if (statusBarService != null) {
            try {
                // 获取到状态栏对象和收起状态栏方法：collapsePanels
                Method collapse;
                collapse = Class.forName("android.app.StatusBarManager").getMethod("collapsePanels");
                if (collapse != null) {
                    collapse.setAccessible(true);
                    // 利用反射执行collapsePanels方法
                    collapse.invoke(statusBarService);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateTile();
        showCountdownDialog();
    }

    /**
     * This tile is always shown active; it holds no on/off state.
     */
    private void updateTile() {
        Tile tile = this.getQsTile();
        tile.setState(Tile.STATE_ACTIVE);
        tile.updateTile();
    }

    /**
     * A one-shot countdown is prepared (enabled, run once, deleted after its tip) and the config
     * dialog opens.
     */
    private void showCountdownDialog() {
        TimeToEvent countdown = new TimeToEvent();
        HandlerConfig config = countdown.getDefaultConfig();
        config.getEnableType().setEnabled(true);
        config.getEnableType().setOnce(true);
        config.getEnableType().setDeleteAfterTip(true);
        countdown.setConfig(config);
        new ConfigDialog(this, countdown) {
            // Saving adds the countdown to the broadcast handlers; deleting just closes the
            // dialog, so nothing is added.
            @Override
            public void onSaved(HandlerConfig config) {
                ToastManager toastManager = managers.getManager(ToastManager.class);
                BroadcastHandlerManager bcHandlerManager = managers.getManager(BroadcastHandlerManager.class);
                countdown.setConfig(config);
                bcHandlerManager.addHandler(countdown);
                toastManager.showToast("倒计时创建完成");
                cancel();
            }

            @Override
            public void onDelete() {
                cancel();
            }
        }.show();
    }

    @Override
    public void onTileRemoved() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        managers.getManager(ContextManager.class).removeContext(this);
    }
}
