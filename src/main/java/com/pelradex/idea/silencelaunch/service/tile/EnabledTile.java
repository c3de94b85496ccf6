package com.pelradex.idea.silencelaunch.service.tile;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.pelradex.idea.silencelaunch.activity.main.MainActivity;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.SettingManager;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.ui.widget.HandlerCountWidget;

/**
 * 用于切换提醒开关的磁贴
 *
 */
public class EnabledTile extends TileService {

    private Setting setting;
    private ToastManager toastManager;
    private ContextManager contextManager;

    @Override
    public void onCreate() {
        Managers managers = Managers.getInstance();
        contextManager = (ContextManager) managers.getManager(ContextManager.class);
        // With no registered context the main screen is launched first.
        if (contextManager.getContext() == null) {
            MainActivity.toMain(this);
        }
        SettingManager settingManager = (SettingManager) managers.getManager(SettingManager.class);
        toastManager = (ToastManager) managers.getManager(ToastManager.class);
        setting = settingManager.getSetting();
    }

    @Override
    public void onTileAdded() {
        updateTile();
    }

    /**
     * A click only refreshes the tile's look; the switch itself flips in onStartListening.
     */
    @Override
    public void onClick() {
        updateTile();
    }

    private void updateTile() {
        Tile tile = this.getQsTile();
        if (setting.isEnabled()) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    /**
     * Runs each time the tile becomes visible: the tile is drawn from the current value, the value
     * is then flipped, a toast reports it and the widget is refreshed.
     */
    @Override
    public void onStartListening() {
        updateTile();
        setting.setEnabled(!setting.isEnabled());
        if (setting.isEnabled()) {
            toastManager.showToast("已启用提醒");
        } else {
            toastManager.showToast("已关闭提醒");
        }
        HandlerCountWidget.update(contextManager.getContext());
    }

    @Override
    public void onTileRemoved() {

    }
}
