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
    private SettingManager settingManager;
    private ToastManager toastManager;
    private ContextManager contextManager;

    @Override
    public void onCreate() {
        Managers managers = Managers.getInstance();
        contextManager = managers.getManager(ContextManager.class);
        // With no registered context the main screen is launched first.
        if (contextManager.getContext() == null) {
            MainActivity.toMain(this);
        }
        // The managers below read their files through a context: the tile is one until destroyed.
        contextManager.setContext(this);
        settingManager = managers.getManager(SettingManager.class);
        toastManager = managers.getManager(ToastManager.class);
        setting = settingManager.getSetting();
    }

    @Override
    public void onTileAdded() {
        updateTile();
    }

    /**
     * A click flips the switch and saves it; a toast reports it, the widget and the tile are
     * redrawn.
     */
    @Override
    public void onClick() {
        setting.setEnabled(!setting.isEnabled());
        settingManager.saveSetting();
        if (setting.isEnabled()) {
            toastManager.showToast("已启用提醒");
        } else {
            toastManager.showToast("已关闭提醒");
        }
        HandlerCountWidget.update(contextManager.getContext());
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
     * Runs each time the tile becomes visible: the tile is drawn from the current value.
     */
    @Override
    public void onStartListening() {
        updateTile();
    }

    @Override
    public void onTileRemoved() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contextManager.removeContext(this);
    }
}
