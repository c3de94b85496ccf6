/*
 * Shows one broadcast handler's icon, name and description in a bottom dialog, above a list of
 * that handler's saved configurations and a button to add another. The handler list is fetched
 * from BroadcastHandlerManager once, in the constructor, and the adapter reads that list on every
 * bind, so the rows reflect its contents at bind time. Adding builds a fresh handler of the same
 * class and hands it to the manager. Tapping a row opens a ConfigDialog whose save or delete goes
 * through the manager and then refreshes the list. The enable badge toggles the flag in place and
 * persists it through HandlerConfigManager.
 */
package com.pelradex.idea.silencelaunch.ui.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.activity.setting.Setting;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.BroadcastHandlerManager;
import com.pelradex.idea.silencelaunch.manager.impl.HandlerConfigManager;
import com.pelradex.idea.silencelaunch.manager.impl.ToastManager;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;
import com.pelradex.idea.silencelaunch.ui.dialog.base.BottomDialog;
import com.pelradex.idea.silencelaunch.ui.dialog.config.ConfigDialog;

import java.util.List;

/**
 * Holds the handler whose configurations are listed, plus manager references looked up from the
 * Managers singleton; its content comes from the dialog_handler_detail layout.
 */
public class HandlerDetailDialog extends BottomDialog {

    final BroadcastHandler baseHandler;

    final BroadcastHandlerManager broadcastHandlerManager;
    private final HandlerConfigManager handlerConfigManager;
    final ToastManager toastManager;

    /**
     * The adapter reads this list directly for both its size and each row's handler, so what is
     * shown always follows this list object rather than a copy taken by the adapter.
     */
    private final List<BroadcastHandler> handlerList;

    public HandlerDetailDialog(Context context, BroadcastHandler baseHandler) {
        super(context);
        this.baseHandler = baseHandler;
        Managers managers = Managers.getInstance();
        broadcastHandlerManager =
                managers.getManager(BroadcastHandlerManager.class);
        handlerConfigManager = managers.getManager(HandlerConfigManager.class);
        toastManager = managers.getManager(ToastManager.class);
        this.handlerList = broadcastHandlerManager.getHandlerList(baseHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageView icon = findViewById(R.id.dialogHandlerDetail_icon);
        TextView name = findViewById(R.id.dialogHandlerDetail_name);
        TextView desc = findViewById(R.id.dialogHandlerDetail_desc);

        icon.setImageResource(baseHandler.getHandlerIcon());
        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue_light));
        // Each tap spins the icon one full turn over the animationDuration resource and retints it
        // with a random colour, each channel landing from 0 to 254 because Math.random() stays
        // below 1.
        icon.setOnClickListener(v -> {
            ObjectAnimator.ofFloat(v, "rotation", 0f, 360f).setDuration(
                    getContext()
                            .getResources()
                            .getInteger(R.integer.animationDuration)
            ).start();
            icon.setColorFilter(Color.rgb(
                    (int) (Math.random() * 255),
                    (int) (Math.random() * 255),
                    (int) (Math.random() * 255)
            ));
        });
        // Returning true consumes the long press, so the spin-and-recolour click listener does not
        // also fire.
        icon.setOnLongClickListener(v -> {
            toastManager.showToast("？？？干嘛？？？", Setting.Position.TOP, 0);
            return true;
        });

        name.setText(baseHandler.getHandlerName());
        desc.setText(baseHandler.getHandlerDesc());

        // Looks the RecyclerView up by id, so it only works once the layout has been set by the
        // base class's onCreate.
        final ConfigListViewManager manager = new ConfigListViewManager(R.id.dialogHandlerDetail_configList);

        findViewById(R.id.dialogHandlerDetail_add).setOnClickListener(v -> {
            ConfigDialog configDialog = new ConfigDialog(getContext(), baseHandler) {
                @Override
                public void onSaved(HandlerConfig handlerConfig) {
                    // 保存好的配置
                    try {
                        // 实例化广播
                        BroadcastHandler broadcastHandler
                                = baseHandler.getClass().newInstance();
                        broadcastHandler.setConfig(handlerConfig);
                        broadcastHandlerManager.addHandler(broadcastHandler);
                        toastManager.showToast("添加成功");
                        manager.notifyItemInsert();
                        // Inside this anonymous ConfigDialog subclass, cancel closes the config
                        // editor, not the detail dialog.
                        cancel();
                    } catch (IllegalAccessException | InstantiationException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDelete() {
                    // Nothing has been stored yet for an unsaved config, so delete only closes the
                    // editor.
                    cancel();
                }
            };
            configDialog.show();
        });
    }

    @Override
    protected int layout() {
        return R.layout.dialog_handler_detail;
    }

    /**
     * Wraps the RecyclerView setup and exposes the refresh calls used by the add flow and by the
     * row dialogs.
     */
    class ConfigListViewManager {

        private final ConfigListViewAdapter configListViewAdapter;

        public ConfigListViewManager(int id) {
            RecyclerView recyclerView = findViewById(id);
            configListViewAdapter = new ConfigListViewAdapter();
            recyclerView.setAdapter(configListViewAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        public void notifyDataSetChanged() {
            configListViewAdapter.notifyDataSetChanged();
        }

        public void notifyItemInsert() {
            // The manager has already appended the new config to handlerList: it is the last row.
            configListViewAdapter.notifyItemInserted(configListViewAdapter.getItemCount() - 1);
        }

        class ConfigListViewAdapter extends RecyclerView.Adapter<ConfigListViewAdapter.ViewHolder> {

            private ConfigListViewAdapter() {
            }

            @Override
            public ConfigListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_handler_config_detail, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {
                // The handler and position read here are captured by the click listeners below and
                // stay fixed until this row is bound again.
                final BroadcastHandler handler = handlerList.get(position);
                HandlerConfig config = handler.getConfig();

                // 设置开启类型样式
                HandlerConfig.EnableType enableType = config.getEnableType();
                setHandlerEnable(enableType, holder.enableImage);
                // 设置新版本提示
                if (handler.getDefaultConfig().getVersion() <= config.getVersion()) {
                    holder.newVersionTipView.setVisibility(View.GONE);
                } else {
                    holder.newVersionTipView.setVisibility(View.VISIBLE);
                }
                // 设置提醒方式
                HandlerConfig.Remind remind = config.getRemind();
                // Each of the four remind icons is tinted with the accent colour when its channel
                // is allowed and grey otherwise.
                if (remind.isAllowRing()) {
                    holder.ringImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                } else {
                    holder.ringImage.setColorFilter(Color.GRAY);
                }
                if (remind.isAllowSpeak()) {
                    holder.speakImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                } else {
                    holder.speakImage.setColorFilter(Color.GRAY);
                }
                if (remind.isAllowBlink()) {
                    holder.flashLightImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                } else {
                    holder.flashLightImage.setColorFilter(Color.GRAY);
                }
                if (remind.isAllowVibrate()) {
                    holder.vibrateImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                } else {
                    holder.vibrateImage.setColorFilter(Color.GRAY);
                }
                // 设置显示类型
                switch (config.getDisplayMode()) {
                    // Any display mode other than NOTIFICATION and DIALOG falls to default and
                    // gets the first label; listing default first does not affect which case
                    // matches.
                    default:
                        holder.tipTypeView.setText("轻");
                        break;
                    case NOTIFICATION:
                        holder.tipTypeView.setText("通");
                        break;
                    case DIALOG:
                        holder.tipTypeView.setText("窗");
                        break;
                }
                // The label colour follows config.isEnabled(), while the name colour below follows
                // the enable type's own isEnabled(), a separate check.
                if (config.isEnabled()) {
                    holder.tipTypeView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                } else {
                    holder.tipTypeView.setTextColor(Color.GRAY);
                }
                // 设置配置名
                holder.configNameView.setText(config.getConfigName());
                if (enableType.isEnabled()) {
                    holder.configNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_accent_color));
                } else {
                    holder.configNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                }

                holder.itemView.setOnClickListener(v -> {
                    ConfigDialog configDialog = new ConfigDialog(getContext(), handler) {
                        @Override
                        public void onSaved(HandlerConfig handlerConfig) {
                            // 保存好的配置
                            handler.setConfig(handlerConfig);
                            // The handler object is updated in place before the manager is told,
                            // and only this row's captured position is notified.
                            broadcastHandlerManager.updateHandler(handler);
                            toastManager.showToast("保存成功");
                            notifyItemChanged(position);
                            cancel();
                        }

                        @Override
                        public void onDelete() {
                            // The handler is removed through the manager and this row is animated
                            // out before the editor closes.
                            broadcastHandlerManager.deleteHandler(handler);
                            notifyItemRemoved(position);
                            cancel();
                        }
                    };
                    // This runs on every close, including the cancel() after a save or a delete.
                    // The whole list is rebound, which realigns rows whose positions shifted. A
                    // dismiss listener, as BasicDialog takes the cancel listener for itself.
                    configDialog.setOnDismissListener(dialog -> notifyDataSetChanged());
                    configDialog.show();
                });
                holder.enableImage.setOnClickListener(v -> {
                    // Rows whose handler reports canEnabled() false ignore the tap entirely.
                    if (handler.canEnabled()) {
                        HandlerConfig c = handler.getConfig();
                        // The flag is flipped on the live config object and the row is rebound.
                        // The badge is also restyled directly on the tapped view, so it matches
                        // while the spin runs. The change is then saved through
                        // HandlerConfigManager.
                        c.setEnabled(!c.isEnabled());
                        notifyItemChanged(position);
                        // 添加动画
                        ObjectAnimator.ofFloat(v, "rotationY", 0, 360)
                                .setDuration(getContext().getResources().getInteger(R.integer.animationDuration))
                                .start();
                        setHandlerEnable(c.getEnableType(), v);
                        // 持久化配置更改
                        handlerConfigManager.saveConfigList(handler);
                    }
                });
            }

            /**
             * Picks the badge background by precedence: delete-after-tip wins over once, and only
             * a type that is neither falls back to enabled or closed. A type that is both once and
             * delete-after-tip therefore shows the delete background.
             */
            private void setHandlerEnable(HandlerConfig.EnableType enableType, View view) {
                if (enableType.isDeleteAfterTip()) {
                    view.setBackgroundResource(R.drawable.bg_enable_type_delete);
                } else if (enableType.isOnce()) {
                    view.setBackgroundResource(R.drawable.bg_enable_type_conce);
                } else {
                    if (enableType.isEnabled()) {
                        view.setBackgroundResource(R.drawable.bg_enable_type_forever);
                    } else {
                        view.setBackgroundResource(R.drawable.bg_enable_type_close);
                    }
                }
            }

            @Override
            public int getItemCount() {
                return handlerList.size();
            }

            /**
             * Caches the row's child views, found once by id when the row is inflated.
             */
            private class ViewHolder extends RecyclerView.ViewHolder {

                // 配置名
                private final TextView configNameView;
                // 新版本提示View
                private final View newVersionTipView;
                // 显示模式
                private final TextView tipTypeView;
                // 响铃
                private final ImageView ringImage;
                // 语音
                private final ImageView speakImage;
                // 灯光
                private final ImageView flashLightImage;
                // 震动
                private final ImageView vibrateImage;
                // 开启类型图标
                private final View enableImage;

                public ViewHolder(View view) {
                    super(view);
                    configNameView = view.findViewById(R.id.itemHandlerConfigDetail_name);
                    newVersionTipView = view.findViewById(R.id.itemHandlerConfigDetail_newVersionTip);
                    tipTypeView = view.findViewById(R.id.itemHandlerConfigDetail_tipType);
                    ringImage = view.findViewById(R.id.itemHandlerConfigDetail_ring);
                    speakImage = view.findViewById(R.id.itemHandlerConfigDetail_speak);
                    flashLightImage = view.findViewById(R.id.itemHandlerConfigDetail_flashLight);
                    vibrateImage = view.findViewById(R.id.itemHandlerConfigDetail_vibrate);
                    enableImage = view.findViewById(R.id.itemHandlerConfigDetail_enableType);
                }
            }
        }

    }
}
